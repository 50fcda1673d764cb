package com.pelvitec.Z7.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;

class ContentOperationHandlerFactory {
    private Context mContext;
    private ClientConfigurationManager mClientManager;
    private UriMatcher mMatcher;

    public ContentOperationHandlerFactory(Context context, UriMatcher matcher, ClientConfigurationManager clientManager) {
        mContext = context;
        mMatcher = matcher;
        mClientManager = clientManager;
    }

    public ContentOperationHandler getContentOperationHandler(Uri uri) {
        ContentOperationHandler handler;
        int match = mMatcher.match(uri);

        switch (match) {
            case 9000: {
                handler = new CountHandler(this);
                break;
            }
            case 1001: {
                handler = new EmailsOperationHandler(mClientManager, mContext);
                break;
            }
            case 1003: {
                handler = new UnifiedInboxOperationHandler(mClientManager, mContext);
                break;
            }
            case 1008: {
                handler = new EmailsWithoutSearchEmailsOperationHandler(mClientManager, mContext);
                break;
            }
            case 1005: {
                handler = new EmailsConversationOperationHandler(mClientManager, mContext);
                break;
            }
            case 1006: {
                handler = new EmailsConversationCurrentFolderOperationHandler(mClientManager, mContext);
                break;
            }
            case 1040: {
                handler = new AttachmentOperationHandler(mClientManager, mContext);
                break;
            }
            case 1002: {
            	handler = new MeetingsOperationHandler(mClientManager, mContext);
                break;
            }
            case 1010: {
                handler = new FolderOperationHandler(mClientManager, mContext);
                break;
            }      
            case 1007: {
                handler = new EmailsFolderInSyncOperationHandler(mClientManager, mContext);
                break;
            }
            case 1220: {
                handler = new ResourceOperationHandler(mClientManager, mContext);
                break;
            }
            case 1015: {
                handler = new CalendarFoldersOperationHandler(mClientManager, mContext);
                break;
            }
            case 1070: {
                handler = new ServiceInfoOperationHandler(mClientManager, mContext);
                break;
            }
            case 1210: {
                handler = new DbPrefsOperationHandler(mClientManager, mContext);
                break;
            }
            case 1080: {
                handler = new NotificationOperationHandler(mClientManager, mContext);
                break;
            }
            case 1050: {
                handler = new SyncOperationHandler(mClientManager, mContext);
                break;
            }

            case 1020: {
                handler = new AccountsOperationHandler(mClientManager, mContext);
                break;
            }

            case 1200: {
                handler = new ClientsOperationHandler(mClientManager, mContext);
                break;
            }
            
            case 1301: {
                handler = new SyncEasKeyMapOperationHandler(mClientManager, mContext);
                break;
            }
            
            case 1041: {
                handler = new EmailExtraOperationHandler(mClientManager, mContext);
                break;
            }

            case 1031: {
                handler = new ContactSearchOperationHandler(mClientManager, mContext);
                break;
            }
            
            case 1302: {
                handler = new SearchEmailsResultOperationHandler(mClientManager, mContext);
                break;
            }
             
            default:
                handler = null;
        }

        return handler;
    }

}
