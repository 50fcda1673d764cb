package com.pelvitec.Z7.app.ping.commons;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Push events content provider definition
 */
public final class PushEvent {
	/**
	 * Private so this holder of provider constants cannot be instantiated.
	 */
	private PushEvent() {		
	}

    /**
     * Ping Push message content provider definition
     */
    public static final class PingMessage implements BaseColumns {
        private PingMessage() {
            
        }
        /**
         * Must equal the authority inside CONTENT_URI. The two strings are written separately, so
         * change them together.
         */
        public static final String AUTHORITY = "com.pelvitec.pingui";
        /**
         * Sender icon column
         */
        public static final String SENDER_ICON = "sender_icon";        
        /**
         * Sender name column
         */
        public static final String SENDER_NAME = "sender_name";
        /**
         * PingMessage datetime column
         */
        public static final String PING_DATETIME = "ping_datetime";
        /**
         * Ping title column
         */
        public static final String PING_TITLE = "ping_title";        
        /**
         * Ping text column
         */
        public static final String PING_TEXT = "ping_text";        
        /**
         * Ping phone column
         */
        public static final String PING_PHONE = "ping_phone";        
        /**
         * Ping email column
         */
        public static final String PING_EMAIL = "ping_email";
        /**
         * Ping URL column
         */
        public static final String PING_URL = "ping_url";
        /**
         * Ping URI column
         */
        public static final String PING_URI = "ping_uri";
        /**
         * Ping image column
         */
        public static final String PING_IMAGE = "ping_image";
        /**
         * Ping video column
         */
        public static final String PING_VIDEO = "ping_video";
        /**
         * Ping audio column
         */
        public static final String PING_AUDIO = "ping_audio";
        
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.pingui/Messages");
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = PingMessage._ID + " DESC";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of messages.
         */
        public static final String MESSAGE_TYPE = "vnd.android.cursor.dir/vnd.google.message";


        /**
         * The MIME type of a single message.
         */
        public static final String MESSAGE_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.message";
    }
}
