/*
 * Holds constants shared across the program: binder URIs for remote interfaces, intent action
 * strings, numeric status and report codes, configuration key names and intent extra keys. The
 * five Uri fields are the only members built by code, once, when the interface is initialized;
 * everything else is a literal. A reader and a writer of the same setting, extra or code must use
 * the same value, so renaming a string or renumbering a code orphans anything stored or sent under
 * the old one.
 */
package com.pelvitec.Z7.shared;

import android.net.Uri;

public interface ANSharedConstants
{
    /**
     * Tag shared by log output across the program.
     */
    public static final String LOG_TAG = "Z7";
    /**
     * Single-character wildcard meaning "match everything" wherever a pattern is accepted.
     */
    public static final String WILD_ALL = "*";
    public static final String BINDER_SCHEMA = "binder";
    /**
     * Query parameter name under which a binder URI carries its interface token.
     */
    public static final String API_VERSION_KEY = "version";

    public static final Uri BINDER_URI_COMMON = new Uri.Builder().scheme(BINDER_SCHEMA)
                                                                 .authority("IZ7Common") //$NON-NLS-1$
                                                                 .appendQueryParameter(API_VERSION_KEY, String.valueOf("2ac396ab6cfa5a4aed4059f0a2a6099b"))
                                                                 .build();
    
    /**
     * Same form as the common URI with its own authority and its own version token.
     */
    public static final Uri BINDER_URI_EMAIL = new Uri.Builder().scheme(BINDER_SCHEMA)
                                                                .authority("IZ7Email") //$NON-NLS-1$
                                                                .appendQueryParameter(API_VERSION_KEY, String.valueOf("f84d0280e0f76b8f0cf3ef15e6cf1cc7"))
                                                                .build();
    
    /**
     * Same form as the email URI, with the instant messaging authority and token.
     */
    public static final Uri BINDER_URI_IM = new Uri.Builder().scheme(BINDER_SCHEMA)
                                                             .authority("IZ7DeviceInstantMessagingAPI") //$NON-NLS-1$
                                                             .appendQueryParameter(API_VERSION_KEY, String.valueOf("0b5da048b4a33a16720f3aec910cfda4"))
                                                             .build();
    
    /**
     * Carries only scheme and authority, with no version parameter.
     */
    public static final Uri BINDER_URI_FEED = new Uri.Builder().scheme(BINDER_SCHEMA)
                                                               .authority("IZ7DeviceFeedAPI") //$NON-NLS-1$
                                                               .build();
    
    /**
     * Like the feed URI, this has no version query parameter.
     */
    public static final Uri BINDER_URI_PING = new Uri.Builder().scheme(BINDER_SCHEMA)
                                                               .authority("IZ7DevicePingAPI") //$NON-NLS-1$
                                                               .build();

    /**
     * Action strings for reaching the service by intent: start it, bind to it, or broadcast to it.
     */
    public static final String ACTION_SERVICE = "com.selnorel.Z7.service.Z7SERVICE";
    public static final String ACTION_SERVICE_BIND = "com.selnorel.Z7.service.BIND";
    public static final String ACTION_SERVICE_BROADCAST = "com.selnorel.Z7.service.BROADCAST";

    // system defined broadcast actions
    public static final String ACTION_QUIET_TIME_CHANGED = "com.selnorel.Z7.QuietTimeChanged";
    /**
     * Custom broadcast action sent for battery-related events, paired with the quiet time action
     * above.
     */
    public static final String ACTION_BATTERY_EVENT = "com.selnorel.Z7.BatteryEvent";


    /**
     * Package name as a literal, for lookups that need the package without a Context.
     */
    public static final String Z7_ENGINE_PACKAGE_NAME = "com.selnorel.Z7";
    /**
     * File name used when an upgrade package is stored locally.
     */
    public static final String Z7_UPGRADE_FILENAME = "Z7.apk";
    /**
     * Custom intent actions; the prefix matches Z7_ENGINE_PACKAGE_NAME so they stay unique to this
     * package.
     */
    public static final String Z7_ACTION_RELOGIN_ACCOUNT = "com.selnorel.Z7.action.RELOGIN_ACCOUNT";
    public static final String Z7_ACTION_ATTACHMENT_DETAILS = "com.selnorel.Z7.ACTION_ATTACHMENT_DETAILS";
    public static final String Z7_ACTION_PROV_UPGRADE = "com.selnorel.Z7.ACTION_PROV_UPGRADE";
    public static final String Z7_ACTION_ADD_ACCOUNT = "com.selnorel.Z7.action.ADD_ACCOUNT";
    public static final String Z7_SENDTO_EMAIL = "com.selnorel.Z7.ACTION_SENDTO_EMAIL";

    /**
     * Authority of the standard Android contacts provider.
     */
    public static final String ANDROID_CONTACTS_AUTHORITY = "com.android.contacts";


    /**
     * Endpoint states stored in a byte, covering 0 to 3 with 0 as the unknown default.
     */
    public static final byte ENDPOINT_STATUS_UNKNOWN = 0;
    public static final byte ENDPOINT_STATUS_UP = 1;
    public static final byte ENDPOINT_STATUS_DOWN = 2;
    public static final byte ENDPOINT_STATUS_ERROR = 3;

    /**
     * Account lifecycle states 0 to 7 in a byte, with 0 meaning unknown; new values must stay
     * within byte range.
     */
    public static final byte ACCOUNT_STATUS_UNKNOWN = 0;
    public static final byte ACCOUNT_STATUS_NEW = 1;
    public static final byte ACCOUNT_STATUS_REGISTERED = 2;
    public static final byte ACCOUNT_STATUS_LOGGED_IN = 3;
    public static final byte ACCOUNT_STATUS_REQUIRES_RELOGIN = 4;
    public static final byte ACCOUNT_STATUS_REMOVING = 5;
    public static final byte ACCOUNT_STATUS_EXPIRED = 6;
    public static final byte ACCOUNT_STATUS_RELOGIN_NOT_POSSIBLE = 7;

    /**
     * Separator between the user and domain parts of an email address.
     */
    public static final String EMAIL_AT_DELIM = "@";
    /**
     * Joins ids into one string, so ids 4, 9 and 12 become "4,9,12"; an id containing a comma
     * cannot be stored this way.
     */
    public static final String IDLIST_DELIM = ",";

    /**
     * Result codes 1 to 5 for provisioning and authentication outcomes.
     */
    public static final int STATUS_MSISDN = 0x01;
    public static final int STATUS_PROVISIONED = 0x02;
    public static final int STATUS_AUTHENTICATION_FAILED = 0x03;
    public static final int STATUS_SUCCESS = 0x04;
    public static final int STATUS_FAIL = 0x05;

    /**
     * Icon states 0 to 4 for an account's sync indicator, starting at 0 unlike most other code
     * groups here.
     */
    public static final int ACCOUNT_STATUS_ICON_PAUSED = 0x00;
    public static final int ACCOUNT_STATUS_ICON_IN_SYNC = 0x01;
    public static final int ACCOUNT_STATUS_ICON_ERROR = 0x02;
    public static final int ACCOUNT_STATUS_ICON_NOT_PUSHING = 0x03;
    public static final int ACCOUNT_STATUS_ICON_SYNCING = 0x04;

    /**
     * Zero marks an attachment with no status yet.
     */
    public static final int ATTACHMENT_STATUS_NONE = 0x00;

    /**
     * Upload stages numbered 1 to 4, from canceled through done.
     */
    public static final int UPLOAD_STATUS_CANCELED = 0x01;
    public static final int UPLOAD_STATUS_STARTED = 0x02;
    public static final int UPLOAD_STATUS_IN_PROGRESS = 0x03;
    public static final int UPLOAD_STATUS_DONE = 0x04;

    /**
     * Identifiers for account settings of the kind named.
     */
    public static final int SETTING_VACATION_REPLY = 1;
    public static final int SETTING_ALIAS_LIST = 2;

    /**
     * Scope values 0 to 4; the four non-custom scopes carry the same names as four of the binder
     * URIs above.
     */
    public static final int CONNECTORS_LIST_SCOPE_CUSTOM = 0;
    public static final int CONNECTORS_LIST_SCOPE_EMAIL = 1;
    public static final int CONNECTORS_LIST_SCOPE_IM = 2;
    public static final int CONNECTORS_LIST_SCOPE_FEED = 3;
    public static final int CONNECTORS_LIST_SCOPE_PING = 4;

    /**
     * Content sync events in two triples of started, completed and failed, first for folders (1 to
     * 3) then for content (4 to 6).
     */
    public static final int CONTENT_SYNC_FOLDER_STARTED = 1;
    public static final int CONTENT_SYNC_FOLDER_COMPLETED = 2;
    public static final int CONTENT_SYNC_FOLDER_FAILED = 3;
    public static final int CONTENT_SYNC_CONTENT_STARTED = 4;
    public static final int CONTENT_SYNC_CONTENT_COMPLETED = 5;
    public static final int CONTENT_SYNC_CONTENT_FAILED = 6;

    /**
     * Numeric report and message codes; the values are not contiguous, so a new code must be
     * checked against every existing one to avoid a collision.
     */
    public static final int TEST_SUBSCRIPTION_EXPIRATION_DONE = 42;
    public static final int TEST_SUBSCRIPTION_EXPIRATION = 43;
    public static final int REPORT_TASK_COMPLETED = 49;
    public static final int REPORT_SEARCH_TIMEOUT = 50;
    public static final int REPORT_SEARCH_DONE = 51;
    public static final int REPORT_DATA_WIPED = 60;
    public static final int REMOTE_CHECK_MAIL = 67;
    public static final int MSG_MAIL_BODY_CHUNK_DOWNLOADED = 68;
    public static final int MSG_SPECIAL_FOLDER_IDS_CHANGED = 71;
    public static final int REPORT_ACCOUNT_REMOVED = 80;
    public static final int REPORT_EMAIL_NOTIFICATION_REMOVED = 81;
    public static final int REPORT_UPGRADE_DOWNLOAD = 82;
    public static final int REPORT_RELOGIN_STATE_CLEARED = 88;
    public static final int REPORT_DIALOG = 93;
    public static final int REPORT_NEW_ACCOUNT = 98;
    public static final int REPORT_PROVISIONING = 99;
    /**
     * Feed reports sit in their own block from 400 to 403, apart from the lower codes.
     */
    public static final int REPORT_FEED_SERVICE_ACTIVATION = 400;
    public static final int REPORT_FEED_SUBSCRIBE = 401;
    public static final int REPORT_FEED_UNSUBSCRIBE = 402;
    public static final int REPORT_FEED_SEARCH = 403;

	/**
	 * Configuration key names for service-wide logging, notification and display settings.
	 */
	public static final String GLOBAL_SERVICE_LOG_COMPRESS_PATH = "log_compress_path";	
	public static final String GLOBAL_SERVICE_CONFIG_ENABLE_EXTERNAL_LOG = "external_logs";
	public static final String GLOBAL_SERVICE_CONFIG_ENABLE_NOTIFICATIONS = "service_notifications";

	public static final String GLOBAL_SERVICE_REVERSE_DISPLAY_NAME = "reverse_display_name";
	/**
	 * Keys recording when brand settings were last updated and whether another update is pending.
	 */
	public static final String GLOBAL_KEY_LAST_INSTANCE_BRAND_SETTINGS_UPDATE = "last_instance_brand_settings_update";
    public static final String GLOBAL_KEY_INSTANCE_BRAND_SETTINGS_UPDATE_REQUIRED = "instance_brand_settings_update_required";

	// Upgrade related vars
	public static final String GLOBAL_KEY_UPGRADE_LAST_CHECK = "upgrade_last_check";
	/**
	 * Upgrade check interval key; its name ends in _min.
	 */
	public static final String GLOBAL_KEY_UPGRADE_CHECK_INTERVAL = "settings_upgrade_check_interval_min";
	/**
	 * Keys describing the newest upgrade found: version, resource id and type.
	 */
	public static final String GLOBAL_KEY_LATEST_UPGRADE_VERSION = "latest_upgrade_version";
	public static final String GLOBAL_KEY_LATEST_UPGRADE_RESOURCE_ID = "latest_upgrade_rid";
    public static final String GLOBAL_KEY_LATEST_UPGRADE_TYPE = "latest_upgrade_type";

	/**
	 * Keys for the upgrade currently downloading; downloaded bytes against total size gives its
	 * progress.
	 */
	public static final String GLOBAL_KEY_ACTIVE_UPGRADE_VERSION = "active_upgrade_version";
	public static final String GLOBAL_KEY_ACTIVE_UPGRADE_TOTAL_SIZE = "active_upgrade_size";
	public static final String GLOBAL_KEY_ACTIVE_UPGRADE_DOWNLOADED_BYTES = "active_upgrade_downloaded_bytes";
	public static final String GLOBAL_KEY_ACTIVE_UPGRADE_RESOURCE_ID = "active_upgrade_rid";
	public static final String GLOBAL_KEY_ACTIVE_UPGRADE_TYPE = "active_upgrade_type";
	
	/**
	 * Account id key, plus the highest account id handed out so far.
	 */
	public static final String USERDATA_ACCOUNT_ID = "account_internal_id";
	public static final String GLOBAL_HIGHEST_USED_ACCOUNT_ID = "highest_used_account_id";
	public static final String GLOBAL_KEY_DOWNLOAD_PROGRESS = "downloadProgress";
	public static final String GLOBAL_KEY_PUSH_WEEKDAYS = "push_weekdays";
	public static final String GLOBAL_KEY_PUSH_DEFAULT_ALWAYS_ON_HOME = "push_default_always_on_home";
	public static final String GLOBAL_KEY_ROAMING = "roaming";
	public static final String GLOBAL_KEY_POSITION = "position";
	public static final String GLOBAL_KEY_MSISDN = "msisdn";
	public static final String GLOBAL_KEY_MESSAGE_ID = "messageId";
	public static final String GLOBAL_KEY_LOCAL_ADDRESS = "local_address";
	public static final String GLOBAL_KEY_LOCALE = "locale";
	/**
	 * Pause and quiet time each have a flag key and a companion "since" key for when the state
	 * began.
	 */
	public static final String GLOBAL_KEY_PAUSED = "paused";
	public static final String GLOBAL_KEY_PAUSED_SINCE = "paused_since";
	public static final String GLOBAL_KEY_QUIETED = "is_quiet_time";
	public static final String GLOBAL_KEY_QUIET_SINCE = "quiet_since";	


	/**
	 * Key for a counter from which sync ids are drawn.
	 */
	public static final String GLOBAL_KEY_SYNC_ID_COUNTER = "sync_id_counter";

	/**
	 * Keys for external storage locations of logs and attachments.
	 */
	public static final String GLOBAL_KEY_LOG_PATH = "external_log_path";
	public static final String GLOBAL_KEY_EXTERNAL_ATTACHMENT_PATH = "external_attachment_path";
    /**
     * Key recording whether the terms were accepted.
     */
    public static final String GLOBAL_KEY_WAS_TNC_ACCEPTED = "tnc_accepted";

	/**
	 * Keys naming the folder and email currently being synced.
	 */
	public static final String GLOBAL_KEY_SYNCING_FOLDER = "syncing_folder";
	public static final String GLOBAL_KEY_SYNCING_EMAIL = "syncing_email";

	/**
	 * Two separate keys for the low and OK battery states.
	 */
	public static final String GLOBAL_KEY_BATTERY_LOW = "battery_low";
	public static final String GLOBAL_KEY_BATTERY_OK = "battery_ok";
	
	/**
	 * Key name under which an encryption key is stored.
	 */
	public static final String GLOBAL_SERVICE_ENCRYPTION_KEY = "enc_key";
    public static final String GLOBAL_KEY_MSISDN_FAILED = "msisdn_failed";

    /**
     * Key holding the time of the last prune.
     */
    public static final String GLOBAL_KEY_LAST_PRUNE_TIMESTAMP = "prune_last_timestamp";

    /**
     * Short lowercase identifiers for account provider types, compared as literal strings.
     */
    public static final String ISP_TYPE_GMAIL = "gmail";
    public static final String ISP_TYPE_YAHOO = "yahoo";
    public static final String ISP_TYPE_WORK = "work";
    public static final String ISP_TYPE_AOL = "aol";
    public static final String ISP_TYPE_MSN = "msn";
    public static final String ISP_TYPE_FACEBOOK = "fb";
    public static final String ISP_TYPE_OWA = "owa";
    public static final String ISP_TYPE_EAS = "eas";


    /**
     * Download states 5 to 7, numbered apart from the 1 to 4 upload states.
     */
    public static final int DOWNLOAD_STATUS_COMPLETED = 5;
    public static final int DOWNLOAD_STATUS_CANCELED = 6;
    public static final int DOWNLOAD_STATUS_INPROGRESS = 7;

    // task IDs occupy (0, 256] range - custom tasks have IDs over 256
    public static final int SCHEDULER_HIGHEST_POSSIBLE_TASK_ID = 256;
    /**
     * Custom task ids start at 257, one above SCHEDULER_HIGHEST_POSSIBLE_TASK_ID, so they never
     * clash with scheduler task ids.
     */
    public static final int TASK_TYPE_RESEND_CONTACTS = 257;
    public static final int TASK_TYPE_WIPEOUT_CONTACT_STORE = 258;

    /** Integer identifier for duplex content sync reason **/
    public static final int SYNC_REASON_AUTO = 0;
    /**
     * Sync reasons: 0 automatic, 1 manual, 2 settings changed.
     */
    public static final int SYNC_REASON_MANUAL = 1;
    public static final int SYNC_REASON_SETTINGS_CHANGED = 2;

    /**
     * Nested interface holding the key strings for intent extras and account data, kept apart from
     * the configuration keys above.
     */
    public static interface Z7IntentExtras
    {
        /**
         * Flag marking whether an intent targets the email scope.
         */
        public static final String EXTRA_IS_EMAIL_SCOPE = "is_email_scope";

        /**
         * Account id and scope extras travel together to identify an account within a scope.
         */
        public static final String EXTRA_ACCOUNT_ID = "account_id";
        public static final String EXTRA_ACCOUNT_SCOPE = "account_scope";

        // uninstall receiver extras
        public static final String EXTRA_HAS_ACCOUNT = "has_account";
        /**
         * Extras checked by the uninstall receiver to decide whether an account exists, should be
         * created, and with which provider, password handling and address.
         */
        public static final String EXTRA_CREATE_ACCOUNT = "create_am_account";
        public static final String EXTRA_ISP = "isp";
        public static final String EXTRA_STORING_PWD = "storing_pwd";
        public static final String EXTRA_EMAIL = "email";

        public static final String EXTRA_MESSAGE_ID = "message_id";
        /**
         * Second key for a message id; code reading a message id may need to check both this and
         * EXTRA_MESSAGE_ID.
         */
        public static final String EXTRA_MESSAGE_ID_ALT = "msgId";
        /**
         * Extras describing one email and how it was reached: folder, sender, subject, drafts
         * origin, and body download flags.
         */
        public static final String EXTRA_FOLDER_SPECIAL_ID = "folder_special_id";
        public static final String EXTRA_FROM_ADDRESS = "from_address";
        public static final String EXTRA_SUBJECT = "subject";
        public static final String EXTRA_FROM_DRAFTS = "from_drafts";
        public static final String EXTRA_DOWNLOAD_BODY = "downloadBody";
        public static final String EXTRA_DOWNLOAD_BODY_CONFIRM = "downloadBodyConfirm";
        /**
         * Extras reporting that an email was moved and which items moved.
         */
        public static final String EXTRA_EMAIL_IS_MOVED = "email_is_moved";
        public static final String EXTRA_MOVED_ITEMS = "moved_items";

        public static final String EXTRA_IS_REMOTE_MESSAGE = "is_remote_message";

        /**
         * Carries the reply to a meeting request.
         */
        public static final String EXTRA_MEETING_RESPONSE = "meeting_response";

        /**
         * Id of the notification an intent came from, so it can be cleared or updated.
         */
        public static final String EXTRA_NOTIFICATION_ID = "notification_id";

        /**
         * General-purpose extras for a URL, message text, message action, folder name and error
         * code.
         */
        public static final String EXTRA_URL = "url";
        public static final String EXTRA_MESSAGE = "message";
        public static final String EXTRA_MESSAGE_ACTION = "message_action";
        public static final String EXTRA_FOLDER_NAME = "folder_name";
        public static final String EXTRA_ERR_CODE = "err_code";
        public static final String EXTRA_FOLDER_IS_SYNCED = "folder_is_synced";
        public static final String EXTRA_ACCOUNT_TYPE = "am_type";
        /**
         * Carries one of the CONTENT_SYNC values from the outer interface.
         */
        public static final String EXTRA_CONTENT_SYNC_STATUS = "content_sync_status";
        /**
         * Asks the receiver to show a prompt dialog.
         */
        public static final String EXTRA_SHOW_PROMPT_DIALOG = "prompt";

        /**
         * Carries one of the SYNC_REASON values from the outer interface.
         */
        public static final String EXTRA_SYNC_REASON = "sync_reason";

        // progress dialog's flags
        public static final String EXTRA_PROGRESS_ALERT_ON_CANCEL = "is_alert";
        /**
         * Text and error-suppression settings for a progress dialog, alongside the alert-on-cancel
         * flag.
         */
        public static final String EXTRA_PROGRESS_TEXT = "progress_text";
        public static final String EXTRA_PROGRESS_CANCEL_TEXT = "progress_cancel_text";
        public static final String EXTRA_PROGRESS_DISABLE_ERRORS = "disable_errors";

        /**
         * Identify content and an attachment within it, plus the attachment's position.
         */
        public static final String EXTRA_CONTENT_ID = "content_id";
        public static final String EXTRA_ATTACHMENT_ID = "attachment_id";
        public static final String EXTRA_POSITION = "attachment_pos";
        public static final String EXTRA_ISP_TYPE = "isp_type";
        /**
         * Carries the upgrade type, the same kind of value stored under the upgrade type keys.
         */
        public static final String EXTRA_UPGRADE_TYPE = "upg_type";
        /**
         * Set when the intent follows an account removal.
         */
        public static final String EXTRA_ACCOUNT_REMOVED = "account_removed";
        // this is the original message id. after obligatory operations are done,
        // this message id is attempted to be opened on agent side
        public static final String EXTRA_ORIGINAL_MESSAGE_ID = "orig_message_id";

        /**
         * Key and descriptor of a service, sent as a pair.
         */
        public static final String EXTRA_SVC_KEY = "service_key";
        public static final String EXTRA_SVC_DESC = "service_descriptor";

        /**
         * Marks an intent launched from the notification bar.
         */
        public static final String EXTRA_FROM_NOTIFICATION_BAR = "from_notification_bar";

        // NOTE that EXTRA_ORIGINAL_INTENT should be used for checks only
        public static final String EXTRA_ORIGINAL_INTENT = "original_intent";

        /**
         * Key for a connector in extras; its leading underscore keeps it distinct from
         * KEY_CONNECTOR.
         */
        public static final String EXTRA_CONNECTOR = "_connector";

        /**
         * Key under which a password is passed in account data.
         */
        public static final String KEY_PASSWORD = "password";

        /**
         * Key for a staged id in account data.
         */
        public static final String KEY_STAGEDID = "stagedID";

        // keys for additional accounts information storage
        public static final String KEY_USERNAME = "username";

        /**
         * Keys stored with an account to record its name, id, relogin need and first-time-use
         * state.
         */
        public static final String KEY_ACCOUNT_NAME = "account_name";
        public static final String KEY_ACCOUNT_ID = "account_id";
        public static final String KEY_RELOGIN = "relogin";
        public static final String KEY_IS_FTU = "isFirstTimeUse";
        /**
         * Tells provisioning to open the inbox when it finishes.
         */
        public static final String KEY_GO_TO_INBOX_AFTER_PROVISIONING = "prov_go_to_inbox";

        /**
         * Provisioning id, and a flag allowing a certificate to be ignored.
         */
        public static final String KEY_PROVISIONING_ID = "prov_id";
        public static final String KEY_IGNORE_CERT = "ignore_cert";

        public static final String KEY_PROVIDER_NAME = "provider_name";

        /**
         * Keys for connector setup data: name id, folder, action, nickname, server and connector.
         */
        public static final String KEY_NAME_ID = "name_id";
        public static final String KEY_FOLDER_ID = "folder";
        public static final String KEY_ACTION = "action";
        public static final String KEY_NICKNAME = "nickname";
        public static final String KEY_SERVER = "server";
        public static final String KEY_CONNECTOR = "connector";

        /**
         * Key holding a scope filter.
         */
        public static final String KEY_SCOPE_FILTER = "filter";

        //--------------------------- Not for public consumption.
        public static final String KEY_SERVER_POS = "server_pos"; // Internal key. Not meant to be used by connectors.

        /**
         * Refresh token and expiration stored beside the password in account data.
         */
        public static final String KEY_PASSWORD_REFRESH_TOKEN = "password_refresh_token";
        public static final String KEY_PASSWORD_EXPIRATION = "password_expiration";
    }

}
