/*
 * Picks the handler for each provider request by matching the URI against the UriMatcher given at
 * construction, then builds a new handler for the matched code. Every handler except the count
 * handler gets the same client configuration manager and context, which they use for caller checks
 * and client filtering. An unmatched URI yields null, so callers must check the result before use.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;

class ContentOperationHandlerFactory {
    private Context mContext;
    private ClientConfigurationManager mClientManager;
    /**
     * The codes this matcher returns must match the Z7UriMatcherConstants cases below, or requests
     * fall through to null.
     */
    private UriMatcher mMatcher;

    public ContentOperationHandlerFactory(Context context, UriMatcher matcher, ClientConfigurationManager clientManager) {
        mContext = context;
        mMatcher = matcher;
        mClientManager = clientManager;
    }

    /**
     * A fresh handler is built on every call, so per-instance state such as the client id cached
     * in BasicOperationsHandler starts unset for each handler returned.
     */
    public ContentOperationHandler getContentOperationHandler(Uri uri) {
        ContentOperationHandler handler;
        int match = mMatcher.match(uri);

        // Each case maps one matcher code to one handler class, and no case falls through to
        // another.
        switch (match) {
            case Z7UriMatcherConstants.MATCH_COUNT: {
                // The count handler receives this factory instead of the manager and context.
                handler = new CountHandler(this);
                break;
            }
            case Z7UriMatcherConstants.MATCH_EMAILS: {
                handler = new EmailsOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_EMAIL_UNIFIED: {
                handler = new UnifiedInboxOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_EMAILS_WITHOUT_SEARCH_EMAILS: {
                handler = new EmailsWithoutSearchEmailsOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_EMAIL_CONVERSATION: {
                handler = new EmailsConversationOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_EMAIL_CONVERSATION_CURRENTFOLDER: {
                handler = new EmailsConversationCurrentFolderOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_ATTACHMENT: {
                handler = new AttachmentOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_MEETINGS: {
            	handler = new MeetingsOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_FOLDERS: {
                handler = new FolderOperationHandler(mClientManager, mContext);
                break;
            }      
            case Z7UriMatcherConstants.MATCH_EMAIL_FOLDER_IN_SYNC: {
                handler = new EmailsFolderInSyncOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_RESOURCES: {
                handler = new ResourceOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_CALENDAR_FOLDERS: {
                // Calendar folders and clients use self-only handlers, checked with assertSelf for
                // both reads and writes.
                handler = new CalendarFoldersOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_SERVICE_INFO: {
                handler = new ServiceInfoOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_Z7DBPREFS: {
                handler = new DbPrefsOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_NOTIFICATION: {
                handler = new NotificationOperationHandler(mClientManager, mContext);
                break;
            }
            case Z7UriMatcherConstants.MATCH_SYNC: {
                handler = new SyncOperationHandler(mClientManager, mContext);
                break;
            }

            case Z7UriMatcherConstants.MATCH_ACCOUNTS: {
                // Accounts, like contact search below, add a bound client_id condition for callers
                // outside this process.
                handler = new AccountsOperationHandler(mClientManager, mContext);
                break;
            }

            case Z7UriMatcherConstants.MATCH_CLIENTS: {
                // Client records can only be inserted, queried and deleted here; update throws.
                handler = new ClientsOperationHandler(mClientManager, mContext);
                break;
            }
            
            case Z7UriMatcherConstants.MATCH_SYNC_JOIN_EASKEYMAP: {
                handler = new SyncEasKeyMapOperationHandler(mClientManager, mContext);
                break;
            }
            
            case Z7UriMatcherConstants.MATCH_EMAIL_EXTRA: {
                handler = new EmailExtraOperationHandler(mClientManager, mContext);
                break;
            }

            case Z7UriMatcherConstants.MATCH_SEARCH: {
                handler = new ContactSearchOperationHandler(mClientManager, mContext);
                break;
            }
            
            case Z7UriMatcherConstants.MATCH_SEARCH_EMAILS_RESULT: {
                handler = new SearchEmailsResultOperationHandler(mClientManager, mContext);
                break;
            }
             
            default:
                // Null tells the caller that the URI has no handler; no exception is thrown here.
                handler = null;
        }

        return handler;
    }

}
