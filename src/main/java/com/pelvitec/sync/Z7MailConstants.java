/*
 * Groups the integer and text codes the mail sync code shares: origin and body actions, importance
 * levels, special folder ids, follow-up states, message types, recipient kinds, setting keys, sync
 * modes, extra feature tokens and search types. Because this is an interface, every field is
 * implicitly public, static and final, and a class that implements it can use the names without a
 * prefix. Groups reuse the same small numbers, so a bare value only has meaning together with the
 * key or field it was stored under.
 */
package com.pelvitec.sync;

/**
 * Constants related to mail.
 */
public interface Z7MailConstants {
    /**
     * Origin actions are single choices from 0 to 4, not bit flags: REPLY_AND_FORWARD is its own
     * value 4, whereas REPLY | FORWARD would give 1 | 3 = 3, which is FORWARD.
     */
    public static final int  Z7_MSG_ORIG_ACTION_NONE            = 0; // No flagging
    public static final int  Z7_MSG_ORIG_ACTION_REPLY           = 1; // Flag reply
    public static final int  Z7_MSG_ORIG_ACTION_REPLY_ALL       = 2; // Flag reply all
    public static final int  Z7_MSG_ORIG_ACTION_FORWARD         = 3; // Flag forward
    public static final int  Z7_MSG_ORIG_ACTION_REPLY_AND_FORWARD       = 4; // Flag reply & forward

    /**
     * Body actions are a separate group from origin actions, so 1 here means append while 1 in the
     * group above means reply.
     */
    public static final int  Z7_MSG_ORIG_BODY_ACTION_NONE       = 0; // No body action
    public static final int  Z7_MSG_ORIG_BODY_ACTION_APPEND     = 1; // Append original body to outgoing mail
    public static final int  Z7_MSG_ORIG_BODY_ACTION_ATTACH     = 2; // Attach orginal mail

    /**
     * Importance is packed into bits 0 through 7 of the Z7MailFlags serialized value, so any level
     * must fit in 0..255; Z7MailFlags defaults to 5, which is this NORMAL level.
     */
    public static final int Z7_MSG_IMPORTANCE_LOW = 0x03;
    public static final int Z7_MSG_IMPORTANCE_NORMAL = 0x05;
    public static final int Z7_MSG_IMPORTANCE_HIGH = 0x07;

    /**
     * Negative, so it cannot be mistaken for a real byte count, which is zero or more.
     */
    public static final int Z7_MAIL_SIZE_UNKNOWN = -1;

    /*
     * Special folders
     */

    public static final int Z7_MSG_FOLDER_ID_NONE = 0x00;
    /**
     * Special folder ids run 1 through 5, with 0 meaning none; Z7MailFolderIdentifier treats a
     * special id of 0 as not predefined without asking Z7Folder.
     */
    public static final int Z7_MSG_FOLDER_ID_INBOX = 0x01;
    public static final int Z7_MSG_FOLDER_ID_OUTBOX = 0x02;
    public static final int Z7_MSG_FOLDER_ID_TRASH = 0x03;
    public static final int Z7_MSG_FOLDER_ID_DRAFTS = 0x04;
    public static final int Z7_MSG_FOLDER_ID_SENT_ITEMS = 0x05;
    /**
     * Custom folders start at 0x64, which is 100, so 6 through 99 are left unassigned by this
     * list.
     */
    public static final int Z7_MSG_FOLDER_ID_CUSTOM_START = 0x64;

    /**
     * Follow-up status is packed into bits 8 through 15 of the Z7MailFlags value, so it must stay
     * within 0..255; NONE is the default Z7MailFlags uses.
     */
    public static final int Z7_MSG_FOLLOW_UP_STATUS_NONE = 0x00;
    public static final int Z7_MSG_FOLLOW_UP_STATUS_COMPLETE = 0x01;
    public static final int Z7_MSG_FOLLOW_UP_STATUS_FOLLOW_UP = 0x02;

    /*
     * We have out-of-bound message types. They are as follows:
     *    0 - Normal message
     *    1 - Meeting message
     *    2 - Delivery report
     *    3 - Negative delivery report
     *    4 - Read receipt
     *    5 - Negative read receipt
     *    6 - voicemail
     */
    public static final int Z7_MSG_TYPE_NORMAL_MESSAGE           = 0;
    public static final int Z7_MSG_TYPE_MEETING_MESSAGE          = 1;
    public static final int Z7_MSG_TYPE_DELIVERY_REPORT          = 2;
    public static final int Z7_MSG_TYPE_NEGATIVE_DELIVERY_REPORT = 3;
    public static final int Z7_MSG_TYPE_READ_RECEIPT             = 4;
    public static final int Z7_MSG_TYPE_NEGATIVE_READ_RECEIPT    = 5;
    public static final int Z7_MSG_TYPE_VOICEMAIL                = 6;

    public static final int Z7_MAIL_SYNC_FLAG_SYNC               = 0;
    public static final int Z7_MAIL_SYNC_FLAG_SERVER             = 1;

    public static final int Z7_MSG_RECIPIENT_TO         = 0;
    public static final int Z7_MSG_RECIPIENT_CC         = 1;
    public static final int Z7_MSG_RECIPIENT_BCC        = 2;

    // Keys used for folder settings
    public static final int Z7_SYNC_FOLDER_OFF = 0;
    public static final int Z7_SYNC_FOLDER_ON = 1;
    public static final int Z7_SYNC_FOLDER_ON_DEMAND = 2;

    /**
     * Setting keys run from 0 through 35 with no gaps or repeats; a new key needs an unused
     * number, since two keys sharing a value would address the same setting.
     */
    public static final int Z7_MAIL_SETTING_CONTEXT                   = 0;
    public static final int Z7_MAIL_SETTING_MAX_AGE                   = 1;
    public static final int Z7_MAIL_SETTING_TRUNCATION_LIMIT          = 2;
    public static final int Z7_MAIL_SETTING_EMAIL_ADDRESS             = 3;
    public static final int Z7_MAIL_SETTING_FOLDER_SYNC_MODE          = 4;
    public static final int Z7_MAIL_SETTING_SYNC_FOLDER               = 5;
    public static final int Z7_MAIL_SETTING_SIGNATURE                 = 6;
    public static final int Z7_MAIL_SETTING_USE_SIGNATURE             = 7;
    public static final int Z7_MAIL_SETTING_SUPPORTED_CONTENT_TYPES_CLIENT   = 8;
    public static final int Z7_MAIL_SETTING_SUPPORTED_CONTENT_TYPES_SERVER   = 9;
    public static final int Z7_MAIL_SETTING_MAX_RECIPIENTS            = 10;
    public static final int Z7_MAIL_SETTING_BLOCK_MAILING_LISTS       = 11;
    public static final int Z7_MAIL_SETTING_BLOCK_SENDER_LIST         = 12;
    public static final int Z7_MAIL_SETTING_CONNECTOR_SUPPORTED_SPECIAL_FOLDER_IDS  = 13;
    public static final int Z7_MAIL_SETTING_CLIENT_SUPPORTED_SPECIAL_FOLDER_IDS  = 14;
    public static final int Z7_MAIL_SETTING_TO_ONLY                   = 15;
    public static final int Z7_MAIL_SETTING_CONNECTOR_SUPPORTED_EXTRA_FEATURES  = 16;
    public static final int Z7_MAIL_SETTING_CLIENT_SUPPORTED_EXTRA_FEATURES  = 17;
    public static final int Z7_MAIL_SETTING_MAX_MAIL_LIMIT_SERVER  = 18;
    public static final int Z7_MAIL_SETTING_MAX_ATTACHMENT_SIZE  = 19;
    public static final int Z7_MAIL_SETTING_ACCOUNT_AWARED_EXTRA_FEATURES  = 20;
    public static final int Z7_MAIL_SETTING_FOLDER_SYNC_TYPE  = 21;
    public static final int Z7_MAIL_SETTING_NO_OF_MESSAGES  = 22;
    public static final int Z7_MAIL_SETTING_SYNC_FOLDER_STATE  = 23;
    public static final int Z7_MAIL_SETTING_SENDER_NAME  = 24;
    public static final int Z7_MAIL_SETTING_NICK_NAME  = 25;
    public static final int Z7_MAIL_SETTING_REPLY_TO  = 26;
    public static final int Z7_MAIL_SETTING_LOAD_IMAGES  = 27;
    /**
     * Keys 28 through 35 together hold the out-of-office settings.
     */
    public static final int Z7_MAIL_SETTING_OOF_STATE  = 28;
    public static final int Z7_MAIL_SETTING_OOF_REPLY_MESSAGE  = 29;
    public static final int Z7_MAIL_SETTING_OOF_MESSAGE_FORMAT  = 30;
    public static final int Z7_MAIL_SETTING_OOF_ONLY_REPLY_TO_CONTACTS = 31;
    public static final int Z7_MAIL_SETTING_OOF_DIRTY_FLAG  = 32;
    public static final int Z7_MAIL_SETTING_OOF_ENABLE_TIMER  = 33;
    public static final int Z7_MAIL_SETTING_OOF_START_TIME  = 34;
    public static final int Z7_MAIL_SETTING_OOF_END_TIME  = 35;

    // Keys used for synch folder settings
    public static final int Z7_MAIL_SETTING_SYNC_TYPE_SYNC_WINDOW       = 0;
    public static final int Z7_MAIL_SETTING_SYNC_TYPE_NO_OF_MESSAGE     = 1;


    // Keys used for connection handling
    public static final int Z7_MAIL_SETTING_CONNECTION_TYPE_POP         = 0;
    public static final int Z7_MAIL_SETTING_CONNECTION_TYPE_IMAP        = 1;

    // keys used for extra functionality
    public static final String Z7_MAIL_EXTRA_FEATURE_IMPORTANCE         = "importance";
    public static final String Z7_MAIL_EXTRA_FEATURE_ASYN_ATTACHMENT    = "async-attachment";
    public static final String Z7_MAIL_EXTRA_FEATURE_SEARCH             = "search";
    public static final String Z7_MAIL_EXTRA_FEATURE_UP_SYNC            = "up-sync";
    public static final String Z7_MAIL_EXTRA_FEATURE_FOLLOW_UP          = "follow-up";
    public static final String Z7_MAIL_EXTRA_FEATURE_IDENTIFICATION_FIELDS  = "id-fields";
    public static final String Z7_MAIL_EXTRA_FEATURE_PURGE_FOLDER  = "purge";
    public static final String Z7_MAIL_EXTRA_FEATURE_NO_PRIORITY_FLAG  = "no-priority-flag";
    public static final String Z7_MAIL_EXTRA_FEATURE_SENDER_NAME  = "sender-name";
    public static final String Z7_MAIL_EXTRA_FEATURE_REPLY_FORWARD_FLAG  = "reply_forward_flag";
    public static final String Z7_MAIL_EXTRA_FEATURE_REPLY_TO  = "reply-to";
    public static final String Z7_MAIL_EXTRA_FEATURE_READ_RECEIPT = "read-receipt";

    /*
     * The Account ID used for Mail Accounts. 
     * The only valid account ID 
     */
    public static final int Z7_MSG_ACCOUNT_ID_NONE = 0x00;

    /* Folder sync modes */
    public static final int Z7_MAIL_FOLDER_SYNC_MODE_INBOX_ONLY = 0;
    /**
     * Folder sync modes are single choices from 0 to 4 and cannot be combined as bits.
     */
    public static final int Z7_MAIL_FOLDER_SYNC_MODE_INBOX_PLUS_SELECTED_FOLDERS = 1;
    public static final int Z7_MAIL_FOLDER_SYNC_MODE_FULL = 2;
    public static final int Z7_MAIL_FOLDER_SYNC_MODE_FILE_AND_FORGET = 3;
    public static final int Z7_MAIL_FOLDER_SYNC_MODE_FULL_INCLUDING_SPECIAL_FOLDERS = 4;
    
    
    /* search type */
    public static final int Z7_MAIL_SEARCH_TYPE_SENDER = 0x01;
    /**
     * SENDER and SUBJECT are single bits, 1 and 2, so they can be combined with a bitwise OR.
     */
    public static final int Z7_MAIL_SEARCH_TYPE_SUBJECT = 0x02;
    /**
     * BOTH is 1 | 2 = 3, and Z7MailSearchRequest.getSearchType returns it when no type was set, so
     * a request without a type searches sender and subject together.
     */
    public static final int Z7_MAIL_SEARCH_TYPE_BOTH =
            Z7_MAIL_SEARCH_TYPE_SENDER | Z7_MAIL_SEARCH_TYPE_SUBJECT;
}
