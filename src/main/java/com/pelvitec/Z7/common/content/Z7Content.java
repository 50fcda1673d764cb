package com.pelvitec.Z7.common.content;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Content URIs of the email provider. The paths are those of provider.Z7UriMatcher; a
 * "count/&lt;path&gt;" URI answers one row holding the number of matching rows.
 */
public final class Z7Content
{
    public static final String AUTHORITY = "com.selnorel.Z7.provider.email";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private Z7Content()
    {
    }

    private static Uri uri(String path)
    {
        return Uri.withAppendedPath(AUTHORITY_URI, path);
    }

    public static final class Accounts
    {
        public static final Uri CONTENT_URI = uri("accounts");
        public static final Uri COUNT_URI = uri("count/accounts");
    }

    public static final class Attachment
    {
        public static final Uri CONTENT_URI = uri("attachments");
        public static final Uri COUNT_URI = uri("count/attachments");
    }

    public static final class CalendarFolders
    {
        public static final Uri CONTENT_URI = uri("calendarFolders");
    }

    public static final class Clients
    {
        public static final Uri CONTENT_URI = uri("clients");
    }

    public static final class ContactFieldMapping
    {
        public static final Uri CONTENT_URI = uri("fieldmap");
    }

    public static final class EasKeyMap
    {
        public static final Uri CONTENT_URI = uri("easkeymap");
    }

    public static final class EmailExtra
    {
        public static final Uri CONTENT_URI = uri("emailextras");
    }

    public static final class Emails
    {
        public static final Uri CONTENT_URI = uri("emails");
        public static final Uri CONTENT_URI_UNIFIED_INBOX = uri("emails/unified");
        public static final Uri CONTENT_URI_CONVERSATION = uri("emails/conversation");
        public static final Uri CONTENT_URI_CONVERSATION_CURRENTFOLDER = uri("emails/conversation/currentfolder");
        public static final Uri CONTENT_URI_FOLDER_IN_SYNC = uri("emails/folderinsync");
        public static final Uri CONTENT_URI_WITHOUT_SEARCH_EMAILS = uri("emails_without_search_emails");
        /** Notification only: the provider notifies it plus "/&lt;account id&gt;" after local changes. */
        public static final Uri CONTENT_URI_EMAILS_PROCESSED = uri("emails_processed");

        /**
         * The emails URI of a client's account. The provider reads client_id (for calls of its own
         * process) and account_id (to notify the account's processed URIs) from the query.
         */
        public static Uri getUri(int clientId, int accountId)
        {
            return CONTENT_URI.buildUpon().appendQueryParameter("client_id", String.valueOf(clientId))
                              .appendQueryParameter("account_id", String.valueOf(accountId)).build();
        }

        public static Uri getUri(int clientId, int accountId, long id)
        {
            return ContentUris.withAppendedId(getUri(clientId, accountId), id);
        }
    }

    public static final class Folders
    {
        public static final Uri CONTENT_URI = uri("folders");
        /** Notified with "/&lt;account id&gt;" appended after local email changes. */
        public static final Uri CONTENT_URI_UPDATED_WITH_EMAILS_PROCESSED = uri("folders_updated_with_emails_processed");
    }

    public static final class Meetings
    {
        public static final Uri CONTENT_URI = uri("meetings");
    }

    public static final class PendingTransactions
    {
        public static final Uri CONTENT_URI = uri("pending");
    }

    public static final class Search
    {
        public static final Uri CONTENT_URI = uri("search");
    }

    public static final class SearchEmails
    {
        public static final Uri CONTENT_URI = uri("search_emails");
        public static final Uri CONTENT_URI_SEARCH_EMAILS_RESULT = uri("search_emails_result");
        public static final Uri CONTENT_URI_SYNC_EASKEYMAP = uri("sync_easkeymap");
    }

    public static final class ServiceInfo
    {
        public static final Uri CONTENT_URI = uri("serviceinfo");
    }

    public static final class Settings
    {
        public static final Uri CONTENT_URI = uri("settings");
    }

    public static final class Sync
    {
        public static final Uri CONTENT_URI = uri("sync");
    }

    public static final class Z7Resources
    {
        public static final Uri CONTENT_URI = uri("resources");
    }
}
