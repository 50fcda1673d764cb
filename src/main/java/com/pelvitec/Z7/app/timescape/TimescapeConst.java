package com.pelvitec.Z7.app.timescape;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TimescapeConst {

    static final String AUTHORITY = "com.selnorel.Z7.provider.timescape";

    static final String TIMESCAPE_PACKAGE = "com.sonyericsson.android.timescape.plugin";

    static final String ACTION_ITEM_SELECTED = "com.sonyericsson.android.timescape.plugin.intent.action.ITEM_SELECTED";
    static final String ACTION_SETTINGS = "com.sonyericsson.android.timescape.plugin.intent.action.SETTINGS";
    static final String ACTION_ACTIVATE = "com.sonyericsson.android.timescape.plugin.intent.action.ACTIVATE";
    static final String SOURCE_ID_EXTRA = "com.sonyericsson.android.timescape.plugin.intent.extra.SOURCE_ID";
    static final String MODE_EXTRA = "com.sonyericsson.android.timescape.plugin.intent.extra.MODE";

    static final String EVENT_PIVOT_ITEM_UPDATED = "com.selnorel.Z7.PIVOT_ITEM_UPDATED";
    static final String PIVOT_ITEM_SELECTED = "com.sonyericsson.android.timescape.plugin" +
            ".intent.action.PIVOT_ITEM_SELECTED";
    static final int UPDATE_DB_QUEUE_DELAY = 2500;

    static final Uri ACCOUNT_NOTIFICATION_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    static final Uri EMAIL_NOTIFICATION_URI = Uri.parse("content://" + AUTHORITY + "/emails");
    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/timescape");
    static final Uri UNIFIED_CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/timescape/emails");

    static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.timescape";
    static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.seven.timescape";

    static final String[] TIMESCAPE_COLUMN_NAMES = {
            TimescapeColumns.EMAIL_ID,
            TimescapeColumns.FROM_EMAIL,
            TimescapeColumns.FROM_NAME,
            TimescapeColumns.SUBJECT,
            TimescapeColumns.BODY,
            TimescapeColumns.DELIVERY_TIME,
            TimescapeColumns.CREATED,
            TimescapeColumns.MODIFIED,
            TimescapeColumns.UNREAD,
            TimescapeColumns.HAS_ATTACHMENTS,
    };

    static final String[] EMAILS_PROJECTION = {
            "_id",
            "folder_id",
            "_from_email",
            "_from",
            "subject",
            "body",
            "delivery_time",
            "is_unread",
            "has_attachments",
            "created",
            "modified",

    };

    static final String[] UNREAD_COUNT_COLUMN = {
            TimescapeColumns.UNREAD_COUNT
    };

    static final String[] SETTINGS_COLUMN = {
            TimescapeColumns.SETTING_TEXT
    };

    static final String[] SETUP_COMPLETED_COLUMN = {
            TimescapeColumns.SETUP_COMPLETED
    };

    static final String[] EMAIL_ID_PROJECTION = {
            TimescapeColumns.EMAIL_ID
    };

    public interface TimescapeColumns extends BaseColumns {
        /**
         * The email id
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String EMAIL_ID = "_id";

        /**
         * The email address
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String FROM_EMAIL = "from_email";

        /**
         * The user name that is associated with an email address
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String FROM_NAME = "from_name";

        /**
         * Subject
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String SUBJECT = "subject";

        /**
         * Body (usually the first snippet)
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String BODY = "body";

        /**
         * Delivery time
         * <P>
         * Type: INTEGER (long from System.curentTimeMillis())
         * </P>
         */
        static final String DELIVERY_TIME = "delivery_time";

        /**
         * Creation time
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String CREATED = "created";

        /**
         * Modification time
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String MODIFIED = "modified";

        /**
         * Has attachments
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String HAS_ATTACHMENTS = "attachments";

        /**
         * Email read status
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String UNREAD = "is_unread";

        /**
         * The description of status
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String SETTING_TEXT = "setting_text";

        /**
         * Setup completed
         * <P>
         * Type: INTEGER
         */
        static final String SETUP_COMPLETED = "setup_completed";

        /**
         * Number of unread emails
         * <P>
         * Type: INTEGER
         */
        static final String UNREAD_COUNT = "unread_count";
    };
}
