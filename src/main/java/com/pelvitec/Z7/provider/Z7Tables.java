/*
 * Collects the table and view names, FROM-clause join strings and column projection maps that
 * query-building code in this package uses for the mail, folder, account, settings, contact and
 * chat tables. Each projection map goes from a column name a caller may request to the SQL
 * expression placed in the SELECT list; the comment in the static block describes them the same
 * way. The maps are filled once, in the static initializer, when the class is first loaded. Two
 * maps start as copies of others, so the order of steps in that block matters. Every map is a
 * mutable static field shared by all callers, so a put made anywhere changes later queries
 * everywhere. Expressions that name another table, such as folders, presence, chats, avatars or
 * accounts, resolve only when the query's FROM clause also includes that table, for example
 * through one of the join strings here.
 */
package com.pelvitec.Z7.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so callers use the names and maps directly, with no instance.
 */
class Z7Tables {

    /**
     * These plain names serve as FROM targets for single-table queries. The join strings below
     * spell the same table names out literally, so renaming a table means editing those strings as
     * well.
     */
    static final String EMAIL_TABLE_NAME = "emails";

    static final String EMAIL_EXTRA_TABLE_NAME = "email_extras";
    
    static final String ACCOUNT_TABLE_NAME = "accounts";

    static final String ATTACHMENT_TABLE_NAME = "attachments";
    
    /**
     * The inner join keeps only attachments whose email_id matches emails_renamed_id in
     * email_client_view. Attachments of emails that are not in the view drop out of the result.
     */
    static final String ATTACHMENTS_JOIN_CLIENT_ID =
        "attachments INNER JOIN email_client_view ON (attachments.email_id=emails_renamed_id)";
    
    /**
     * Same filtering as the attachments join, applied to email_extras rows by their email_id. An
     * email in the view with three extras yields three joined rows.
     */
    static final String EMAIL_EXTRA_JOIN_CLIENT_ID =
        "email_extras INNER JOIN email_client_view ON (email_extras.email_id=emails_renamed_id)";
    
    static final String MEETING_TABLE_NAME = "meetings";
    
    /**
     * This join matches on meetings._id itself, so a meeting row pairs with the email whose id in
     * the view equals the meeting's own _id.
     */
    static final String MEETINGS_JOIN_CLIENT_ID =
        "meetings INNER JOIN email_client_view ON (meetings._id=emails_renamed_id)";
    
    static final String SEARCH_TABLE_NAME = "search";
    
    static final String SYNC_TABLE_NAME = "sync";
    
    static final String FOLDER_TABLE_NAME = "folders";
    
    /**
     * A folder is kept only when its account_id appears as account_id_in_view in
     * account_client_view. Folders of other accounts are dropped by the inner join.
     */
    static final String FOLDERS_JOIN_CLIENT_ID =
        "folders INNER JOIN account_client_view ON (folders.account_id=account_client_view.account_id_in_view)";
    
    static final String CALENDAR_FOLDERS_TABLE_NAME = "calendar_folders";
    
    /**
     * The join strings above write these view names literally rather than using the constants, so
     * a rename must change both places.
     */
    static final String EMAIL_CLIENT_VIEW = "email_client_view";

    static final String ACCOUNT_CLIENT_VIEW = "account_client_view";

    /**
     * These are the renamed id columns of the two views. The join strings compare an email id or
     * an account id against exactly these names, so they must match the columns the views expose.
     */
    static final String EMAIL_CLIENT_VIEW_RENAMED_ID = "emails_renamed_id";
    static final String ACCOUNT_CLIENT_VIEW_RENAMED_ACCOUNT_ID = "account_id_in_view";

    static final String PENDING_TABLE_NAME = "pending";
    
    /**
     * A sync row joins only when sync_id equals local_key and the two account ids also agree. The
     * same local key under another account therefore never pairs up, and sync rows with no
     * easkeymap entry are dropped.
     */
    static final String SYNC_JOIN_EASKEYMAP =
        "sync inner join easkeymap on (sync.sync_id=easkeymap.local_key and sync.account_id=easkeymap.account_id)";
    
    /**
     * USING pairs each email with the account row that has the same account_id. An email whose
     * account_id has no account row is left out.
     */
    static final String EMAILS_ACCOUNTS_JOIN = "emails INNER JOIN accounts USING (account_id)";
    
    /**
     * The folder condition includes kept_in_sync=1, so only emails in folders with that flag set
     * survive. An email in a folder whose kept_in_sync is 0 is excluded before the accounts join
     * applies.
     */
    static final String EMAILS_JOIN_FOLDER_IN_SYNC =
        "emails inner join folders on (emails.folder_id=folders._id and folders.kept_in_sync=1) inner join accounts USING (account_id)";
    
    /**
     * Here the folder must match both the account's account_id and the email's folder_id. A folder
     * _id that belongs to a different account therefore never pairs with the email.
     */
    static final String EMAILS_ACCOUNTS_FOLDERS_JOIN =
        "emails INNER JOIN accounts USING (account_id) INNER JOIN folders ON accounts.account_id=folders.account_id AND emails.folder_id=folders._id";
    
    static final String FIELD_MAP_TABLE_NAME = "fieldmap";
    
    static final String SETTINGS_TABLE_NAME = "settings";

    static final String NOTIFICATION_TABLE_NAME = "notification";
    
    static final String SERVICE_INFO_TABLE_NAME = "service_info";

    static final String TABLE_AVATARS = "avatars";
    static final String TABLE_MESSAGES = "messages";
    static final String TABLE_CHATS = "chats";
    static final String TABLE_CONTACTS = "contacts";
    static final String TABLE_CONTACT_LIST = "contactList";
    static final String TABLE_PRESENCE = "presence";
    static final String TABLE_EAS_KEY_MAP = "easkeymap";
    static final String TABLE_RESOURCES = "resources";

    static final String TABLE_BLOCKED_LIST = "blockedList";
    
    static final String TABLE_DBPREFS = "dbprefs";

    static final String TABLE_INVITATIONS = "invitations";

    static final String TABLE_CLIENTS = "clients";
    static final String TABLE_SEARCH_EMAILS = "search_emails";
    /**
     * The inner join keeps only emails that have a search_emails row. An email referenced by two
     * search_emails rows appears twice.
     */
    static final String EMAILS_JOIN_SEARCH_EMAILS =
        "emails inner join search_emails on (emails._id=search_emails.email_id)";

    /**
     * This correlated scalar subquery runs once per email row and needs emails in the outer FROM.
     * It yields NULL when no folder has that _id: an email with folder_id 42 and no folder 42 gets
     * a NULL folder_name.
     */
    private static final String EMAIL_FOLDER_NAME_QUERY =
        "(SELECT name FROM folders WHERE emails.folder_id = folders._id) AS folder_name";

    /**
     * Same shape as the folder-name subquery, but it returns the folder's special_id under the
     * alias special_folder_id.
     */
    private static final String EMAIL_SPECIAL_FOLDER_ID_QUERY =
        "(SELECT special_id FROM folders WHERE emails.folder_id = folders._id) AS special_folder_id";

    /**
     * This correlated count needs folders in the outer FROM. It counts only emails of that folder
     * and account whose sync_flag is 0, so a folder holding five emails, two of them with
     * sync_flag 1, reports 3.
     */
    private static final String FOLDER_ACCOUNTS_MAIL_COUNT_QUERY =
        "(SELECT count(*) FROM emails WHERE emails.account_id = folders.account_id"
            + " AND emails.folder_id = folders._id AND emails.sync_flag=0) AS mail_count";

    /**
     * Adds is_unread = 1 to the mail-count filter. In the folder above, if one of the three emails
     * with sync_flag 0 is unread, unread_count is 1.
     */
    private static final String FOLDER_ACCOUNTS_UNREAD_MAIL_COUNT_QUERY =
        "(SELECT count(*) FROM emails WHERE emails.account_id = folders.account_id"
            + " AND emails.folder_id = folders._id AND emails.is_unread = 1 AND emails.sync_flag=0) AS unread_count";
    
    static final String FOLDER_ACCOUNT_EMAIL_VIEW = "folder_account_email_view";
    
    /**
     * Projection for email queries. Its folder_name and special_folder_id entries use the
     * correlated subqueries, so those two columns come back even when the query does not join
     * folders.
     */
    @Deprecated
    static Map<String, String> sEmailsProjectionMap;
    
    /**
     * Projection for queries over EMAILS_ACCOUNTS_JOIN. Its folder_name and special_folder_id also
     * come from the subqueries rather than a folders join.
     */
    static Map<String, String> sEmailsAccountsJoinProjectionMap;

    /**
     * Built as a copy of the accounts-join map, then extended with folder and account columns for
     * queries over EMAILS_ACCOUNTS_FOLDERS_JOIN.
     */
    static Map<String, String> sEmailsFoldersAccountsJoinProjectionMap;
    
    /**
     * Every key maps to the same bare name, including mail_count and unread_count. The table or
     * view a query reads must therefore provide those columns itself.
     */
    static Map<String, String> sFoldersAccountsJoinProjectionMap;
    
    /**
     * The field is set to null here and then replaced in the static block. Static initializers run
     * in textual order, so the block's assignment is the one that remains.
     */
    public static Map<String, String> sEmailsConversationProjectionMap = null;

    /**
     * Projection for folder queries. Its mail_count is computed per row by a subquery rather than
     * stored.
     */
    static Map<String, String> sFoldersProjectionMap;
    
    /**
     * Reads mode and status from presence, so queries using this map must join presence with
     * accounts.
     */
    static Map<String, String> sAccountsPresenceProjectionMap;

    /**
     * Every key maps to the same bare column of the search table.
     */
    static Map<String, String> sSearchProjectionMap;
    
    /**
     * Every key maps to the same bare column of the attachments table.
     */
    static Map<String, String> sAttachmentsProjectionMap;

    static Map<String, String> sAttachmentsAccountsJoinProjectionMap;
    
    /**
     * Three columns per extra: the owning email id plus a key and a value.
     */
    static Map<String, String> sEmailExtrasProjectionMap;
    
    /**
     * Projection for the meetings table, with bare column names.
     */
    static Map<String, String> sMeetingsProjectionMap;
    
    /**
     * Projection for the settings table, with bare column names.
     */
    static Map<String, String> sSettingsProjectionMap;
    
    /**
     * Projection for the pending table, with bare column names.
     */
    static Map<String, String> sPendingTransactionProjectionMap;
    
    /**
     * Projection for the notification table. It has no _id entry.
     */
    static Map<String, String> sNotificationsProjectionMap;
    
    static Map<String, String> sSyncProjectionMap;
    
    /**
     * Projection for the fieldmap table, with bare column names.
     */
    static Map<String, String> sFieldMapProjectionMap;
    
    static Map<String, String> sServiceInfoProjectionMap;
    
    /**
     * Declared as HashMap rather than Map so that HashMap.clone can copy it when the account-name
     * variant is built.
     */
    static HashMap<String,String> sContactsProjectionMap;
    
    /**
     * A copy of the contacts map plus an account_name column, which requires a join with accounts.
     */
    static HashMap<String,String> sContactsProjectionMapWithAccountName;
    
    /**
     * Projection for contactList queries. It qualifies _id and offers a _count aggregate.
     */
    static Map<String, String> sContactListProjectionMap;
    
    /**
     * Projection for blockedList queries. Its avatars_data entry needs an avatars join.
     */
    static Map<String, String> sBlockedListProjectionMap;

    /**
     * Projection for the resources table. It has no _id entry.
     */
    static Map<String, String> sResourcesProjectionMap;

    // maps from client column names to the SQL expressions used in queries
    static {
        // Bare values such as subject or body rely on that column name being unambiguous across
        // every table in the query's FROM. _id, folder_id, bb, account_id, importance,
        // delivery_time and modified are written with emails. so they still resolve when other
        // tables are joined.
        sEmailsProjectionMap = new HashMap<String, String>();
        sEmailsProjectionMap.put("_id", "emails._id");
        sEmailsProjectionMap.put("folder_id", "emails.folder_id");
        sEmailsProjectionMap.put("bb", "emails.bb");
        sEmailsProjectionMap.put("account_id", "emails.account_id");
        sEmailsProjectionMap.put("_from", "emails._from");
        sEmailsProjectionMap.put("_from_email", "emails._from_email");
        sEmailsProjectionMap.put("mesage_type", "emails.mesage_type");
        sEmailsProjectionMap.put("delivery_time", "emails.delivery_time");
        sEmailsProjectionMap.put("_to", "_to");
        sEmailsProjectionMap.put("cc", "cc");
        sEmailsProjectionMap.put("bcc", "bcc");
        sEmailsProjectionMap.put("subject", "subject");
        sEmailsProjectionMap.put("body", "body");
        sEmailsProjectionMap.put("has_attachments", "has_attachments");
        sEmailsProjectionMap.put("meet_state", "meet_state");
        sEmailsProjectionMap.put("message_content_type", "message_content_type");
        sEmailsProjectionMap.put("org_action", "org_action");
        sEmailsProjectionMap.put("show_action", "show_action");
        sEmailsProjectionMap.put("is_unread", "is_unread");
        sEmailsProjectionMap.put("importance", "emails.importance");
        sEmailsProjectionMap.put("org_id", "org_id");
        sEmailsProjectionMap.put("followup_status", "followup_status");
        sEmailsProjectionMap.put("is_receipt_pending", "is_receipt_pending");
        sEmailsProjectionMap.put("is_omit_receipt", "is_omit_receipt");
        sEmailsProjectionMap.put("missing_body", "missing_body");
        sEmailsProjectionMap.put("reply_to", "reply_to");
        sEmailsProjectionMap.put("modified", "emails.modified");
        sEmailsProjectionMap.put("html_body", "html_body");
        sEmailsProjectionMap.put("missing_html_body", "missing_html_body");
        sEmailsProjectionMap.put("unk_encoding", "unk_encoding");
        sEmailsProjectionMap.put("pr_userdata_native_email_id", "pr_userdata_native_email_id");
        sEmailsProjectionMap.put("conversation_id", "conversation_id");
        sEmailsProjectionMap.put("conversation_index", "conversation_index");
        sEmailsProjectionMap.put("preview", "preview");
        // These two entries use the subqueries, so folder data comes back without a folders join,
        // at the cost of one folder lookup per returned email.
        sEmailsProjectionMap.put("folder_name", EMAIL_FOLDER_NAME_QUERY);
        sEmailsProjectionMap.put("special_folder_id", EMAIL_SPECIAL_FOLDER_ID_QUERY);
        sEmailsProjectionMap.put("sender", "sender");        
        sEmailsProjectionMap.put("sync_flag", "sync_flag");
        
        // _id and account_id exist in both emails (qualified here) and accounts, as accounts._id
        // and the USING clause show. Qualifying them with emails. keeps them unambiguous in the
        // join.
        sEmailsAccountsJoinProjectionMap = new HashMap<String, String>();
        sEmailsAccountsJoinProjectionMap.put("_id", "emails._id");
        sEmailsAccountsJoinProjectionMap.put("folder_id", "emails.folder_id");
        sEmailsAccountsJoinProjectionMap.put("bb", "emails.bb");
        sEmailsAccountsJoinProjectionMap.put("account_id", "emails.account_id");
        sEmailsAccountsJoinProjectionMap.put("_from", "_from");
        sEmailsAccountsJoinProjectionMap.put("_from_email", "_from_email");
        sEmailsAccountsJoinProjectionMap.put("mesage_type", "mesage_type");
        sEmailsAccountsJoinProjectionMap.put("delivery_time", "delivery_time");
        sEmailsAccountsJoinProjectionMap.put("_to", "_to");
        sEmailsAccountsJoinProjectionMap.put("cc", "cc");
        sEmailsAccountsJoinProjectionMap.put("bcc", "bcc");
        sEmailsAccountsJoinProjectionMap.put("subject", "subject");
        sEmailsAccountsJoinProjectionMap.put("body", "body");
        sEmailsAccountsJoinProjectionMap.put("has_attachments", "has_attachments");
        sEmailsAccountsJoinProjectionMap.put("meet_state", "meet_state");
        sEmailsAccountsJoinProjectionMap.put("message_content_type", "message_content_type");
        sEmailsAccountsJoinProjectionMap.put("org_action", "org_action");
        sEmailsAccountsJoinProjectionMap.put("show_action", "show_action");
        sEmailsAccountsJoinProjectionMap.put("is_unread", "is_unread");
        sEmailsAccountsJoinProjectionMap.put("importance", "importance");
        sEmailsAccountsJoinProjectionMap.put("org_id", "org_id");
        sEmailsAccountsJoinProjectionMap.put("followup_status", "followup_status");
        sEmailsAccountsJoinProjectionMap.put("is_receipt_pending", "is_receipt_pending");
        sEmailsAccountsJoinProjectionMap.put("is_omit_receipt", "is_omit_receipt");
        sEmailsAccountsJoinProjectionMap.put("missing_body", "missing_body");
        sEmailsAccountsJoinProjectionMap.put("reply_to", "reply_to");
        sEmailsAccountsJoinProjectionMap.put("created", "emails.created");
        sEmailsAccountsJoinProjectionMap.put("modified", "emails.modified");
        sEmailsAccountsJoinProjectionMap.put("html_body", "html_body");
        sEmailsAccountsJoinProjectionMap.put("missing_html_body", "missing_html_body");
        sEmailsAccountsJoinProjectionMap.put("unk_encoding", "unk_encoding");
        sEmailsAccountsJoinProjectionMap.put("pr_userdata_native_email_id", "pr_userdata_native_email_id");
        sEmailsAccountsJoinProjectionMap.put("conversation_id", "conversation_id");
        sEmailsAccountsJoinProjectionMap.put("conversation_index", "conversation_index");
        sEmailsAccountsJoinProjectionMap.put("preview", "preview");
        sEmailsAccountsJoinProjectionMap.put("sender", "sender");
        sEmailsAccountsJoinProjectionMap.put("sync_flag", "sync_flag");
        // _count is an aggregate. A query that requests it with no GROUP BY collapses to a single
        // row holding the total, for example 12 when twelve emails match.
        sEmailsAccountsJoinProjectionMap.put("_count", "COUNT(*) AS _count");
        sEmailsAccountsJoinProjectionMap.put("folder_name", EMAIL_FOLDER_NAME_QUERY);
        sEmailsAccountsJoinProjectionMap.put("special_folder_id", EMAIL_SPECIAL_FOLDER_ID_QUERY);
        // The account's own _id and account_id come back under distinct aliases, so they can
        // appear beside emails._id and emails.account_id in one result row.
        sEmailsAccountsJoinProjectionMap.put("accounts__id", "accounts._id AS accounts__id");
        sEmailsAccountsJoinProjectionMap.put("accounts_account_id", "accounts.account_id AS accounts_account_id");

        // The copy constructor makes an independent map, so this step must run after the
        // accounts-join map is complete. Entries added to either map later do not reach the other.
        sEmailsFoldersAccountsJoinProjectionMap = new HashMap<String, String>(sEmailsAccountsJoinProjectionMap);
        sEmailsFoldersAccountsJoinProjectionMap.put("client_id", "accounts.client_id");
        sEmailsFoldersAccountsJoinProjectionMap.put("special_id", "folders.special_id");
        // In this map name means the folder's name. The account's name is available only as
        // accounts_name.
        sEmailsFoldersAccountsJoinProjectionMap.put("name", "folders.name");
        sEmailsFoldersAccountsJoinProjectionMap.put("name_id", "accounts.name_id");
        sEmailsFoldersAccountsJoinProjectionMap.put("accounts_name", "accounts.name AS accounts_name");
        sEmailsFoldersAccountsJoinProjectionMap.put("folders__id", "folders._id AS folders__id");
        sEmailsFoldersAccountsJoinProjectionMap.put("folders_account_id", "folders.account_id AS folders_account_id");

        
        sFoldersProjectionMap = new HashMap<String, String>();
        sFoldersProjectionMap.put("_id", "folders._id");
        sFoldersProjectionMap.put("folder_id", "folders.folder_id");
        sFoldersProjectionMap.put("account_id", "folders.account_id");
        sFoldersProjectionMap.put("special_id", "folders.special_id");
        sFoldersProjectionMap.put("name", "folders.name");
        sFoldersProjectionMap.put("kept_in_sync", "folders.kept_in_sync");
        // This subquery counts every email of the folder and account whatever its sync_flag or
        // is_unread. It differs from the two private count subqueries above, which require
        // sync_flag=0.
        sFoldersProjectionMap.put("mail_count", 
                "(select count() from emails where account_id=folders.account_id"
                        + " AND folder_id=folders._id) as mail_count");
        sFoldersProjectionMap.put("created", "folders.created");
        sFoldersProjectionMap.put("modified", "folders.modified");

        // _id is qualified with accounts. The other bare names resolve against whichever joined
        // table holds them.
        sAccountsPresenceProjectionMap = new HashMap<String, String>();
        sAccountsPresenceProjectionMap.put("_id", "accounts._id");
        sAccountsPresenceProjectionMap.put("account_id", "account_id");
        sAccountsPresenceProjectionMap.put("name", "name");
        sAccountsPresenceProjectionMap.put("mode", "presence.mode");
        sAccountsPresenceProjectionMap.put("status", "presence.status");
        sAccountsPresenceProjectionMap.put("name_id", "name_id");
        sAccountsPresenceProjectionMap.put("scope", "scope");
        sAccountsPresenceProjectionMap.put("user_name", "user_name");

        // Identity mapping: every key maps to the same bare column of the search table.
        sSearchProjectionMap = new HashMap<String, String>();
        sSearchProjectionMap.put("_id", "_id");
        sSearchProjectionMap.put("source", "source");
        sSearchProjectionMap.put("source_id", "source_id");
        sSearchProjectionMap.put("blob", "blob");
        sSearchProjectionMap.put("name", "name");
        sSearchProjectionMap.put("phone", "phone");
        sSearchProjectionMap.put("email", "email");
        
        // Identity mapping over the attachments columns. offset and size are requested and
        // returned under the same names.
        sAttachmentsProjectionMap = new HashMap<String, String>();
        sAttachmentsProjectionMap.put("_id", "_id");
        sAttachmentsProjectionMap.put("file_name", "file_name");
        sAttachmentsProjectionMap.put("display_name", "display_name");
        sAttachmentsProjectionMap.put("mime_type", "mime_type");
        sAttachmentsProjectionMap.put("offset", "offset");
        sAttachmentsProjectionMap.put("uri", "uri");
        sAttachmentsProjectionMap.put("email_id", "email_id");
        sAttachmentsProjectionMap.put("size", "size");
        sAttachmentsProjectionMap.put("est_size", "est_size");
        sAttachmentsProjectionMap.put("bb", "bb");
        sAttachmentsProjectionMap.put("pos", "pos");
        sAttachmentsProjectionMap.put("status", "status");
        sAttachmentsProjectionMap.put("created", "created");
        sAttachmentsProjectionMap.put("modified", "modified");
        sAttachmentsProjectionMap.put("content_id", "content_id");
        sAttachmentsProjectionMap.put("can_download", "can_download");
        sAttachmentsProjectionMap.put("remote_location", "remote_location");
        
        // email_extras rows are key/value pairs tied to an email through email_id.
        sEmailExtrasProjectionMap = new HashMap<String, String>();
        sEmailExtrasProjectionMap.put("email_id", "email_id");
        sEmailExtrasProjectionMap.put("key", "key");
        sEmailExtrasProjectionMap.put("value", "value");
        
        // Meeting columns keep their mixed-case names, such as startTime, as both key and value.
        sMeetingsProjectionMap = new HashMap<String, String>();
        sMeetingsProjectionMap.put("_id", "_id");
        sMeetingsProjectionMap.put("status", "status");
        sMeetingsProjectionMap.put("startTime", "startTime");
        sMeetingsProjectionMap.put("location", "location");
        sMeetingsProjectionMap.put("appointment", "appointment");
        
        // Settings rows carry two value columns, value and value2, next to property and type.
        sSettingsProjectionMap = new HashMap<String, String>();
        sSettingsProjectionMap.put("_id", "_id");
        sSettingsProjectionMap.put("account_id", "account_id");
        sSettingsProjectionMap.put("content_id", "content_id");
        sSettingsProjectionMap.put("context_id", "context_id");
        sSettingsProjectionMap.put("property", "property");
        sSettingsProjectionMap.put("type", "type");
        sSettingsProjectionMap.put("value", "value");
        sSettingsProjectionMap.put("value2", "value2");
        sSettingsProjectionMap.put("desc", "desc");
        sSettingsProjectionMap.put("created", "created");
        sSettingsProjectionMap.put("modified", "modified");
        
        // Pending rows are tied to an account and a folder through account_id and folder_id.
        sPendingTransactionProjectionMap = new HashMap<String, String>();
        sPendingTransactionProjectionMap.put("_id", "_id");
        sPendingTransactionProjectionMap.put("account_id", "account_id");
        sPendingTransactionProjectionMap.put("type", "type");
        sPendingTransactionProjectionMap.put("folder_id", "folder_id");
        sPendingTransactionProjectionMap.put("si_id", "si_id");
        sPendingTransactionProjectionMap.put("si_item", "si_item");
        sPendingTransactionProjectionMap.put("si_ck", "si_ck");
        sPendingTransactionProjectionMap.put("created", "created");
        sPendingTransactionProjectionMap.put("modified", "modified");
        
        // A notification row has no _id in this map, so a caller cannot request one through it.
        sNotificationsProjectionMap = new HashMap<String, String>();
        sNotificationsProjectionMap.put("account_id", "account_id");
        sNotificationsProjectionMap.put("date", "date");
        sNotificationsProjectionMap.put("title", "title");
        sNotificationsProjectionMap.put("desc", "desc");
        sNotificationsProjectionMap.put("type", "type");
        sNotificationsProjectionMap.put("m_id", "m_id");
        sNotificationsProjectionMap.put("created", "created");
        sNotificationsProjectionMap.put("modified", "modified");
                
        // fieldmap rows link an account_id and a contact_id to a mappings value.
        sFieldMapProjectionMap = new HashMap<String, String>();
        sFieldMapProjectionMap.put("_id", "_id");
        sFieldMapProjectionMap.put("account_id", "account_id");
        sFieldMapProjectionMap.put("contact_id", "contact_id");
        sFieldMapProjectionMap.put("mappings", "mappings");
        
        // Plain columns here sit beside aggregate expressions. The aggregates summarise whatever
        // groups the query forms, and without a GROUP BY they fold every matching row into one.
        sEmailsConversationProjectionMap = new HashMap<String, String>();
        sEmailsConversationProjectionMap.put("_id", "emails._id");
        sEmailsConversationProjectionMap.put("folder_id", "emails.folder_id");
        sEmailsConversationProjectionMap.put("bb", "bb");
        sEmailsConversationProjectionMap.put("account_id", "emails.account_id");
        sEmailsConversationProjectionMap.put("_from", "_from");
        sEmailsConversationProjectionMap.put("_from_email", "_from_email");
        sEmailsConversationProjectionMap.put("mesage_type", "mesage_type");
        sEmailsConversationProjectionMap.put("delivery_time", "delivery_time");
        sEmailsConversationProjectionMap.put("_to", "_to");
        sEmailsConversationProjectionMap.put("cc", "cc");
        sEmailsConversationProjectionMap.put("bcc", "bcc");
        sEmailsConversationProjectionMap.put("subject", "subject");
        sEmailsConversationProjectionMap.put("body", "body");
        sEmailsConversationProjectionMap.put("has_attachments", "has_attachments");
        sEmailsConversationProjectionMap.put("meet_state", "meet_state");
        sEmailsConversationProjectionMap.put("message_content_type", "message_content_type");
        sEmailsConversationProjectionMap.put("org_action", "org_action");
        sEmailsConversationProjectionMap.put("show_action", "show_action");
        sEmailsConversationProjectionMap.put("is_unread", "is_unread");
        sEmailsConversationProjectionMap.put("importance", "importance");
        sEmailsConversationProjectionMap.put("org_id", "org_id");
        sEmailsConversationProjectionMap.put("followup_status", "followup_status");
        sEmailsConversationProjectionMap.put("is_receipt_pending", "is_receipt_pending");
        sEmailsConversationProjectionMap.put("is_omit_receipt", "is_omit_receipt");
        sEmailsConversationProjectionMap.put("missing_body", "missing_body");
        sEmailsConversationProjectionMap.put("reply_to", "reply_to");
        sEmailsConversationProjectionMap.put("created", "created");
        sEmailsConversationProjectionMap.put("modified", "modified");
        sEmailsConversationProjectionMap.put("html_body", "html_body");
        sEmailsConversationProjectionMap.put("missing_html_body", "missing_html_body");
        sEmailsConversationProjectionMap.put("unk_encoding", "unk_encoding");
        sEmailsConversationProjectionMap.put("pr_userdata_native_email_id", "pr_userdata_native_email_id");
        sEmailsConversationProjectionMap.put("conversation_id", "conversation_id");
        sEmailsConversationProjectionMap.put("conversation_index", "conversation_index");
        sEmailsConversationProjectionMap.put("preview", "preview");
        sEmailsConversationProjectionMap.put("sender", "sender");
        sEmailsConversationProjectionMap.put("sync_flag", "sync_flag");
        // Worked example: a group of three emails with is_unread 1, 0, 1 and has_attachments 1, 1,
        // 0 gives mail_count 3, unread_count 2 and attachments_count 2.
        sEmailsConversationProjectionMap.put("mail_count", "count(*) as mail_count");
        sEmailsConversationProjectionMap.put("unread_count", "sum(case when is_unread then 1 else 0 end) as unread_count");
        sEmailsConversationProjectionMap.put("attachments_count", "sum(has_attachments) as attachments_count");
        // These two entries count rows whose importance is exactly 7 and exactly 3. Any other
        // value falls into neither, so importance values 7, 3 and 5 give a high count of 1 and a
        // low count of 1.
        sEmailsConversationProjectionMap.put("importance_high_count", "sum(case when importance=7 then 1 else 0 end) as importance_high_count");
        sEmailsConversationProjectionMap.put("importance_low_count", "sum(case when importance=3 then 1 else 0 end) as importance_low_count");
        // Adds the raw followup_status values, so statuses of 2 and 1 in one group give 3.
        sEmailsConversationProjectionMap.put("followup_status_count", "sum(followup_status) as followup_status_count");
        // Unlike the other email maps, these two read folders directly, so the query must join
        // folders.
        sEmailsConversationProjectionMap.put("folder_name", "folders.name AS folder_name");
        sEmailsConversationProjectionMap.put("special_folder_id", "folders.special_id AS special_folder_id");
        
        // All bare names, including content_id, unread_count and mail_count. The table or view
        // that a folder-with-account query reads must supply each of them.
        sFoldersAccountsJoinProjectionMap = new HashMap<String, String>();
        sFoldersAccountsJoinProjectionMap.put("content_id", "content_id");
        sFoldersAccountsJoinProjectionMap.put("_id", "_id");
        sFoldersAccountsJoinProjectionMap.put("folder_id", "folder_id");
        sFoldersAccountsJoinProjectionMap.put("account_id", "account_id");
        sFoldersAccountsJoinProjectionMap.put("special_id", "special_id");
        sFoldersAccountsJoinProjectionMap.put("name", "name");
        sFoldersAccountsJoinProjectionMap.put("kept_in_sync", "kept_in_sync");
        sFoldersAccountsJoinProjectionMap.put("created", "created");
        sFoldersAccountsJoinProjectionMap.put("modified", "modified");
        sFoldersAccountsJoinProjectionMap.put("unread_count", "unread_count");
        sFoldersAccountsJoinProjectionMap.put("mail_count", "mail_count");
        
        // Values draw on the contacts, presence, chats and avatars tables, so a query using this
        // map must join all four.
        sContactsProjectionMap = new HashMap<String, String>();
        // The second put for _id below replaces this entry. Both select contacts._id under the
        // alias _id.
        sContactsProjectionMap.put("_id", "contacts._id AS _id");
        sContactsProjectionMap.put("_count", "COUNT(*) AS _count");
        sContactsProjectionMap.put("_id", "contacts._id as _id");
        sContactsProjectionMap.put("username", "contacts.username as username");
        sContactsProjectionMap.put("nickname", "contacts.nickname as nickname");
        sContactsProjectionMap.put("account", "contacts.account as account");
        sContactsProjectionMap.put("contactList", "contacts.contactList as contactList");
        sContactsProjectionMap.put("fromSubscriptionStatus", "contacts.FromSubscriptionStatus as FromSubscriptionStatus");
        sContactsProjectionMap.put("toSubscriptionStatus", "contacts.ToSubscriptionStatus as ToSubscriptionStatus");
        sContactsProjectionMap.put("rejected", "contacts.rejected as rejected");
        sContactsProjectionMap.put("unread", "contacts.unread AS unread");
        sContactsProjectionMap.put("mode", "presence.mode AS mode");
        sContactsProjectionMap.put("status", "presence.status AS status");
        sContactsProjectionMap.put("client_type", "presence.client_type AS client_type");
        sContactsProjectionMap.put("resource_map", "presence.resource_map AS resource_map");
        sContactsProjectionMap.put("contact", "presence.contact AS contact");
        sContactsProjectionMap.put("prefromSubscriptionStatus", 
                "presence.prefromSubscriptionStatus AS prefromSubscriptionStatus");

        // The key is chats_contact, but the returned column is aliased chats_contact_id.
        sContactsProjectionMap.put("chats_contact", 
                "chats.contact_id AS chats_contact_id");
        
        sContactsProjectionMap.put("jid_resource", 
                "chats.jid_resource AS jid_resource");
        sContactsProjectionMap.put("groupchat", 
                "chats.groupchat AS groupchat");
        sContactsProjectionMap.put("last_unread_message", 
                "chats.last_unread_message AS last_unread_message");
        sContactsProjectionMap.put("last_message_date", 
                "chats.last_message_date AS last_message_date");
        sContactsProjectionMap.put("unsent_composed_message", 
                "chats.unsent_composed_message AS unsent_composed_message");
        sContactsProjectionMap.put("shortcut", 
                "chats.SHORTCUT AS shortcut");
        
        // Avatar hash and data come from the avatars table under prefixed aliases.
        sContactsProjectionMap.put("avatars_hash", 
                "avatars.hash AS avatars_hash");
        sContactsProjectionMap.put("avatars_data", 
                "avatars.data AS avatars_data");
        
        // clone gives a shallow copy of the fully built contacts map and returns Object, hence the
        // cast. It runs after every contact entry is added, so the copy holds them all.
        sContactsProjectionMapWithAccountName = (HashMap<String, String>)sContactsProjectionMap.clone();
        // account_name reads accounts.name_id, so queries using this map must also join accounts.
        sContactsProjectionMapWithAccountName.put("account_name", 
        		"accounts.name_id AS account_name");

        // _id is qualified with contactList, and _count counts the matching rows.
        sContactListProjectionMap = new HashMap<String, String>();
        sContactListProjectionMap.put("_id", "contactList._id AS _id");
        sContactListProjectionMap.put("_count", "COUNT(*) AS _count");
        sContactListProjectionMap.put("name", "name");
        sContactListProjectionMap.put("account", "account");
        
        // avatars_data needs an avatars join. _count behaves as in the contact list map.
        sBlockedListProjectionMap = new HashMap<String, String>();
        sBlockedListProjectionMap.put("_id", "blockedList._id AS _id");
        sBlockedListProjectionMap.put("_count", "COUNT(*) AS _count");
        sBlockedListProjectionMap.put("username", "username");
        sBlockedListProjectionMap.put("nickname", "nickname");
        sBlockedListProjectionMap.put("account", "account");
        sBlockedListProjectionMap.put("avatars_data", 
                "avatars.data AS avatars_data");


        // Identity mapping for the resources table. These are the last entries built by the static
        // block.
        sResourcesProjectionMap = new HashMap<String, String>();
        sResourcesProjectionMap.put("resource_uid", "resource_uid");
        sResourcesProjectionMap.put("resource_base_id", "resource_base_id");
        sResourcesProjectionMap.put("content_type", "content_type");
        sResourcesProjectionMap.put("timestamp", "timestamp");
        sResourcesProjectionMap.put("locale", "locale");
        sResourcesProjectionMap.put("provisioning_id", "provisioning_id");
    }

}
