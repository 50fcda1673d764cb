package com.pelvitec.Z7.common.ping.shared;

import android.net.Uri;
import android.provider.BaseColumns;

public class PingContent {

    /**
     * Every CONTENT_URI below is built from this value, and applyPingDBOpsBatch acquires its
     * provider client with it, so changing it moves all of them at once.
     */
    public static final String AUTHORITY = "com.selnorel.Z7.PingContentProvider";

    public interface PingServiceColumns extends BaseColumns {
        public static final String SERVICE_ID = "svc_id";
        public static final String SERVICE_STATUS = "svc_status";
    }

    public static final class PingServices implements PingServiceColumns {
        /**
         * PATH repeats the last segment of this URI; when renaming a table, keep the two in step.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pingservices");
        /**
         * The "vnd.android.cursor.dir" prefix is the platform convention for a cursor holding any
         * number of rows rather than a single item.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.pingservices";
        public static final String PATH = "pingservices";

        /**
         * Private constructor: the class only holds constants.
         */
        private PingServices() {
        }
    }

    public interface HotButtonAppColumns extends BaseColumns {
        public static final String APP_ID = "app_id";
        public static final String APP_NAME = "app_name";
        public static final String PRIORITY = "priority";
        /**
         * The Java name is STATUS but the column itself is "hb_status", so queries built from the
         * constant and queries built from literal strings must use different spellings.
         */
        public static final String STATUS = "hb_status";
    }

    public static final class HotButtonApp implements HotButtonAppColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/hotbuttonapp");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.hotbuttonapp";
        public static final String PATH = "hotbuttonapp";

        private HotButtonApp() {
        }
    }

    public interface HotButtonColumns extends BaseColumns {
        // appid within table app
        public static final String APP_ID = "app_id";
        public static final String TITLE = "title";
        public static final String MESSAGE = "message";
        // list of packed/serialized actions
        public static final String ACTION = "action";
        public static final String DATE_RECEIVED = "date_received";

        public static final String DOWNLOAD_ATTEMPTS = "download_attempts";

        // download a local icon for display in push notification
        public static final String ICON_LOCAL_PATH = "icon_local_path";

        public static final String ICON_LINK = "icon_link";

        public static final String NOTIFICATION_KEY = "notification_key";

    }

    public static final class HotButton implements HotButtonColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/hotbutton");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.hotbutton";
        public static final String PATH = "hotbutton";

        private HotButton() {
        }
    }

    public interface PingContactsColumns extends BaseColumns {
        public static final String CONTACT_ID = "contact_id";
        public static final String LOOKUP_KEY = "lookup_key";
        public static final String CRC = "crc";
        public static final String DISPLAY_NAME = "display_name";
        public static final String CHAT_STATUS = "chat_status";
        public static final String RELEVANCE = "relevance";
        public static final String RELEVANCE_STATE = "relevance_state";
        public static final String SUBSCRIBED = "subscribed";
        public static final String FAVORITE = "favorite";
        public static final String SOURCE_RELATED_CRC = "source_related_crc";
    }

    public static final class PingContacts implements PingContactsColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pingcontacts");
        /**
         * Each extra URI adds one segment under the pingcontacts path, so all of them share
         * CONTENT_URI as a prefix.
         */
        public static final Uri CONTENT_URI_CONTACT_ID = Uri.parse("content://" + AUTHORITY
                + "/pingcontacts/contactid");
        public static final Uri CONTENT_URI_DELETE_ALL = Uri.parse("content://" + AUTHORITY
                + "/pingcontacts/deleteall");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.pingcontacts";
        public static final String PATH = "pingcontacts";

        private PingContacts() {
        }

    }

    public interface PingSourcesColumns extends BaseColumns {
        public static final String SOURCE_IDSTR = "source_idstr";
        public static final String LAST_EVENT_DATE = "last_event_date";
    }

    public static final class PingSources implements PingSourcesColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pingsources");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.pingsources";
        public static final String PATH = "pingsources";

        private PingSources() {
        }

    }

    public interface PingEventsColumns extends BaseColumns {
        public static final String FK_CONTACT_ID = "fk_contact_id";
        public static final String FK_SOURCE_ID = "fk_source_id";
        /**
         * SERVICE and SERVICE_TYPE are the two columns buildEventsWClause filters on.
         */
        public static final String SERVICE = "service";
        public static final String SERVICE_TYPE = "service_type";
        public static final String ACKNOWLEDGED = "acknowledged";
        public static final String DATE = "date";
        public static final String MESSAGE = "message";
        public static final String SOURCE_KEY = "source_key";
        public static final String DATA1 = "data1";
    }

    public static final class PingEvents implements PingEventsColumns {
        /**
         * Every variant below adds one segment under /pingevents; which rows each returns depends
         * on the provider that handles it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pingevents");
        public static final Uri CONTENT_URI_UNIQUE_CONTACTS = Uri.parse("content://" + AUTHORITY
                + "/pingevents/contacts");
        public static final Uri CONTENT_URI_SOURCE_KEY = Uri.parse("content://" + AUTHORITY
                + "/pingevents/sourcekey");
        public static final Uri CONTENT_URI_CONTACT_ID = Uri.parse("content://" + AUTHORITY
                + "/pingevents/id");
        public static final Uri CONTENT_URI_UNREAD = Uri.parse("content://" + AUTHORITY
                + "/pingevents/unread");
        public static final Uri CONTENT_URI_TOP_N = Uri.parse("content://" + AUTHORITY
                + "/pingevents/topn");
        public static final Uri CONTENT_URI_HAS_UNREAD = Uri.parse("content://" + AUTHORITY
                + "/pingevents/hasunread");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.pingevents";
        public static final String PATH = "pingevents";

        private PingEvents() {
        }
    }
}
