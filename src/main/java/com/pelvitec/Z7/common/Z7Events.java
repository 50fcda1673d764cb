/*
 * Names the events passed between the UI and the service, and the keys of the extra values those
 * events carry. The events are grouped by area: connection and service state, account changes,
 * email, folders, instant messaging, the feed reader and attachment downloads. Every event value
 * is the same dotted prefix plus an upper-case suffix, while extra keys are mostly short
 * lower-case words. Sender and receiver match only on the exact string, so both sides must use the
 * same constant. Nothing here sends or reads an event; the interface only holds the names.
 */
package com.pelvitec.Z7.common;

/**
 * Fields in an interface are implicitly public, static and final, and these are compile-time
 * constants, so the compiler copies each value into every class that uses it; after a value
 * changes, every user must be rebuilt or it keeps matching the old string.
 */
public interface Z7Events {
	// Events common for UI and service
	public static final String EVENT_CONNECTION_STATE_CHANGE = "com.selnorel.Z7.CONNECTION_STATE_CHANGE";
	/**
	 * Every event value in this interface differs from the others, so filtering on one constant
	 * cannot match another event declared here.
	 */
	public static final String EVENT_SERVICE_STATE_CHANGE = "com.selnorel.Z7.SERVICE_STATE_CHANGE";
	public static final String EVENT_UPDATE_ACCOUNT_CONNECTIONS = "com.selnorel.Z7.UPDATE_ACCOUNT_CONNECTIONS";
	public static final String EVENT_POLICIES_CHANGED = "com.selnorel.Z7.POLICIES_CHANGED";
    public static final String EVENT_PING_INVITE_SENT   = "com.selnorel.Z7.PING_INVITE_SENT";

    public static final String EVENT_REMOVE_ACCOUNT_DATA_COMPLETED = "com.selnorel.Z7.REMOVE_ACCOUNT_DATA_COMPLETED";
    public static final String EVENT_RESET_ACCOUNT_DATA_COMPLETED  = "com.selnorel.Z7.RESET_ACCOUNT_DATA_COMPLETED";
	public static final String EVENT_DATA_WIPED                    = "com.selnorel.Z7.DATA_WIPED";
	
	public static final String EVENT_APP_LOCK_EMAIL_DOMAINS_UPDATED = "com.selnorel.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED";

	// Account related events
	public static final String EVENT_ACCOUNT_ADDED 					= "com.selnorel.Z7.ACCOUNT_ADDED";
	public static final String EVENT_ACCOUNT_REMOVED 				= "com.selnorel.Z7.ACCOUNT_REMOVED";
	public static final String EVENT_ACCOUNT_STATUS_UPDATED 		= "com.selnorel.Z7.ACCOUNT_STATUS_UPDATED";
	public static final String EVENT_ACCOUNT_INFO_UPDATED 			= "com.selnorel.Z7.ACCOUNT_INFO_UPDATED";
	public static final String EVENT_ACCOUNT_AUTOSYNC_SETTINGS_UPDATED = "com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED";
	public static final String EVENT_ACCOUNT_AUTOSYNC_TRIGGERED     = "com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED";

    // Sms/mms relates events
    public static final String EVENT_MSISDN_VALIDATION_STATE        = "com.selnorel.Z7.MSISDN_VALIDATION_STATE";

	public static final String EVENT_FEED_DATA_FULL_REFRESH         = "com.selnorel.Z7.FEED_DATA_FULL_REFRESH";
	public static final String EVENT_SETTING_SYNC_COMPLETED         = "com.selnorel.Z7.SETTING_SYNC_COMPLETED";

	// Email related events
	public static final String EVENT_EMAIL_RECEIVED 				= "com.selnorel.Z7.EMAIL_RECEIVED";
	public static final String EVENT_EMAIL_SENT 					= "com.selnorel.Z7.EMAIL_SENT";
	public static final String EVENT_EMAIL_UPDATED 					= "com.selnorel.Z7.EMAIL_UPDATED";
    public static final String EVENT_EMAIL_REMOVED 					= "com.selnorel.Z7.EMAIL_REMOVED";
    public static final String EVENT_RANGE_EMAIL_REMOVED            = "com.selnorel.Z7.RANGE_EMAIL_REMOVED";
	public static final String EVENT_EMAIL_LOCAL_CHANGE_PROCESSED 	= "com.selnorel.Z7.EMAIL_LOCAL_CHANGE_PROCESSED";
	public static final String EVENT_EMAIL_DRAFT_SAVED              = "com.selnorel.Z7.EMAIL_DRAFT_SAVED";

	/**
	 * The string sent is the value, which ends in PING_MESSAGE rather than echoing the constant's
	 * own name; any code matching by literal must use the value.
	 */
	public static final String EVENT_PUSH_NOTIF_MESSAGE             = "com.selnorel.Z7.PING_MESSAGE";

	// Folder related events
	public static final String EVENT_FOLDER_ADDED                   = "com.selnorel.Z7.FOLDER_ADDED";
	public static final String EVENT_FOLDER_REMOVED                 = "com.selnorel.Z7.FOLDER_REMOVED";

	// IM related events
	public static final String EVENT_IM_SENT                    	= "com.selnorel.Z7.IM_SENT";
	public static final String EVENT_IM_RECEIVED                	= "com.selnorel.Z7.IM_RECEIVED";
	public static final String EVENT_IM_PRESENCE_UPDATED      		= "com.selnorel.Z7.IM_PRESENCE_UPDATED";
	public static final String EVENT_IM_ROSTER_UPDATED           	= "com.selnorel.Z7.IM_ROSTER_UPDATED";
	/**
	 * These two values lack the IM_ part that the neighbouring IM event strings carry, so a filter
	 * on that prefix would not catch them.
	 */
	public static final String EVENT_IM_UNREAD_COUNT_RESET 			= "com.selnorel.Z7.UNREAD_COUNT_RESET";
	public static final String EVENT_IM_CHAT_REMOVED 				= "com.selnorel.Z7.CHAT_REMOVED";
	public static final String EVENT_IM_CONTACT_ADDED 				= "com.selnorel.Z7.IM_CONTACT_ADDED";
	public static final String EVENT_IM_CONTACT_REMOVED             = "com.selnorel.Z7.IM_CONTACT_REMOVED";
	public static final String EVENT_IM_CONTACT_UPDATED             = "com.selnorel.Z7.IM_CONTACT_UPDATED";

	// Feed Reader
	public static final String EVENT_FEED_CHANNEL_ADDED 			= "com.selnorel.Z7.FEED_CHANNEL_ADDED";
	public static final String EVENT_FEED_CHANNEL_UPDATED 			= "com.selnorel.Z7.FEED_CHANNEL_UPDATED";
	public static final String EVENT_FEED_CHANNEL_DELETED 			= "com.selnorel.Z7.FEED_CHANNEL_DELETED";
	public static final String EVENT_FEED_ITEM_ADDED 				= "com.selnorel.Z7.FEED_ITEM_ADDED";
	public static final String EVENT_FEED_ITEM_UPDATED 				= "com.selnorel.Z7.FEED_ITEM_UPDATED";
	public static final String EVENT_FEED_ITEM_DELETED 				= "com.selnorel.Z7.FEED_ITEM_DELETED";
	public static final String EVENT_FEED_SYNC_PACKAGE_PROCESSED 	= "com.selnorel.Z7.FEED_SYNC_PACKAGE_PROCESSED";

	// Mail events
	public static final String EVENT_ATTACHMENT_DOWNLOAD_CANCELED = "com.selnorel.Z7.ATTACHMENT_DOWNLOAD_CANCELED";
	public static final String EVENT_ATTACHMENT_DOWNLOAD_STARTED = "com.selnorel.Z7.ATTACHMENT_DOWNLOAD_STARTED";
	public static final String EVENT_ATTACHMENT_DOWNLOAD_FAILED = "com.selnorel.Z7.ATTACHMENT_DOWNLOAD_FAILED";
	public static final String EVENT_ATTACHMENT_DOWNLOAD_COMPLETED = "com.selnorel.Z7.ATTACHMENT_DOWNLOAD_COMPLETED";
	public static final String EVENT_RESOURCE_DOWNLOADED = "com.selnorel.Z7.RESOURCE_DOWNLOADED";

	
	// Available Event extras
	
	// Common extras
	public static final String EXTRA_ACCOUNT_ID = "account_id";
	public static final String EXTRA_ACCOUNT_NAME = "account_name"; // name of the account, not service
	public static final String EXTRA_MESSAGE_ID = "message_id";
	/**
	 * account_id_int is a separate key from account_id, so both can sit side by side in one set of
	 * extras, each holding its own value.
	 */
	public static final String EXTRA_ACCOUNT_ID_INT = "account_id_int";

	// Service extras
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_SERVICE_STATE = "service_state";
	public static final String EXTRA_CONNECTION_STATUS_CONNECTED = "connection_status_connected";

    /**
     * account_status is a different key from the plain status key above, so a reader must ask for
     * the one the sender used.
     */
    public static final String EXTRA_ACCOUNT_STATUS = "account_status";

	// Setting extras
	public static final String EXTRA_IS_RETRIEVING_SETTING 			= "is_retrieving_setting";
	public static final String EXTRA_ALIAS_LIST 			        = "alias_list";
	
	public static final String EXTRA_OOF_IS_ENABLED 				= "oof_is_enabled";
	public static final String EXTRA_OOF_REPLY_MESSAGE              = "oof_reply_message";
	public static final String EXTRA_OOF_IS_ONLY_REPLIED_TO_CONTACTS = "oof_is_only_replied_to_contacts";
	public static final String EXTRA_OOF_IS_ALLOWED 				= "oof_is_allowed";

	// App lock extras
	public static final String EXTRA_APP_LOCK_EMAIL_DOMAINS			= "app_lock_email_domains";
	
	// Email related extras
	public static final String EXTRA_HAS_ATTACHMENTS 				= "has_attachments";
	public static final String EXTRA_IS_INCOMING 					= "is_incoming";
	public static final String EXTRA_IS_READ 						= "is_read";
	public static final String EXTRA_IS_PING_CHAT 					= "is_ping_chat";
	
	public static final String EXTRA_FOLDER_ID 						= "folder_id";
	public static final String EXTRA_PARENT_FOLDER_ID 				= "parent_folder_id";
	public static final String EXTRA_FOLDER_SPECIAL_ID              = "folder_special_id";
	public static final String EXTRA_ATTACHMENT_ID                  = "attachment_id";
    public static final String EXTRA_ATTACHMENT_POS                 = "attachment_pos";

	public static final String EXTRA_SUBJECT 						= "subject";
	public static final String EXTRA_SENDER_DISPLAYNAME 			= "sender_displayname";
	/**
	 * Unlike its neighbours, this key's value is upper-case and repeats the constant's name; keys
	 * are case-sensitive, so it is a different entry from the "date" key that Z7ServiceCallback
	 * uses in putDate.
	 */
	public static final String EXTRA_DATE                           = "EXTRA_DATE";
	public static final String EXTRA_FOLDER_NAME 					= "folder_name";
	/**
	 * The stored key is delete_timestamp, without the range wording of the constant's name.
	 */
	public static final String EXTRA_RANGE_DELETE_TIMESTAMP			= "delete_timestamp";
	
	public static final String EXTRA_BUDDY_ID                       = "buddy_id";
	/**
	 * message differs from message_id above, so the two never overwrite each other in one set of
	 * extras.
	 */
	public static final String EXTRA_MESSAGE                        = "message";

	// Feed Reader related extras
	public static final String EXTRA_CHANNEL_ID 					= "channel_id";
	/**
	 * The key string is feed_link, not a url-based name, so literal lookups must use feed_link.
	 */
	public static final String EXTRA_CHANNEL_FEED_URL				= "feed_link";
	public static final String EXTRA_FEED_ITEM_ID 					= "feed_item_id";
	
	// IM related extras
	public static final String EXTRA_IM_ISP_TYPE 					= "isp_type";
	
	// Service extras
	public static final String EXTRA_ISP 							= "isp";
	/**
	 * isp, service_key, service_descriptor and service_id are four separate keys; this second
	 * Service extras group adds to the first and reuses none of its strings.
	 */
	public static final String EXTRA_SVC_KEY 						= "service_key";
	public static final String EXTRA_SVC_DESC 						= "service_descriptor";
	public static final String EXTRA_SERVICE_ID						= "service_id";

    // Misc
	public static final String EXTRA_IS_FAVORITE                   = "is_favorite";

    // Alias (SMS/MMS) related extras
    public static final String EXTRA_VALIDATION_MSISDN             = "validation_msisdn";
    public static final String EXTRA_VALIDATION_BLOCKED            = "validation_blocked";

    public static final String EXTRA_AM_ACCOUNT_NAME                = "am_account_name";
    public static final String EXTRA_AM_ACCOUNT_TYPE                = "am_account_type";

    /**
     * binary_payload and text_payload are separate entries, so one event can carry both without
     * one replacing the other.
     */
    public static final String EXTRA_BINARY_PAYLOAD                  = "binary_payload";
    public static final String EXTRA_TEXT_PAYLOAD                   = "text_payload";

    public static final String EXTRA_RESOURCE_ID                    = "resource_id";
    /**
     * The value is resource_stored, shorter than the constant's name.
     */
    public static final String EXTRA_RESOURCE_DATA_STORED           = "resource_stored";

    // Contact related extras
    public static final String EXTRA_NATIVE_CONTACT_ID = "native_contact_id";
    public static final String EXTRA_ROSTER = "roster";


	/**
	 * Same string as the error code key in Z7ServiceCallback, and account_id likewise matches its
	 * account key, so values put under either name land in one shared Bundle entry.
	 */
	public static final String EXTRA_ERROR_CODE = "error_code";
}
