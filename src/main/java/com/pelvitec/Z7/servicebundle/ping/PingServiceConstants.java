package com.pelvitec.Z7.servicebundle.ping;

import android.content.IntentFilter;
import android.provider.ContactsContract.Contacts;

/**
 * Collection of common constants and definintions (private) for use in the service (all layers)
 */
public class PingServiceConstants {
    
    // Permissions
    public static final String PUSH_NOTIFY_PERMISSION = "com.selnorel.Z7.permission.ACCESS_EVENTS";
    
    // Unique prefixes
    public static final String PING_WAKELOCK_PREFIX = "com.selnorel.Z7.PING::";
    
    // Miscellaneous constants
    public static final String ACTION_CONTACTS_REVIEW = "com.selnorel.Z7.ping.contactsReview";
    /**
     * The casts make the whole product long: 1000*3600*24*1095 = 94,608,000,000 ms (1095 days),
     * far above the int limit of about 2.1 billion.
     */
    public static final long PAST_RELEVANCE_DATE_MS = (long) 1000*(long) 3600*(long) 24*(long) 1095; // 3 years
    /**
     * 1000*3600*2 = 7,200,000 ms.
     */
    public static final long TWO_HOURS_MS = (long) 1000*(long) 3600*(long) 2; //  2 hours
    /**
     * 336 hours = 14 days = 1,209,600,000 ms.
     */
    public static final long TWO_WEEKS_MS = (long) 1000*(long) 3600*(long) 336; //  2 weeks
    
    /**
     * Compared against a lowercased features string in isPingFeatureEnabled, so it must stay
     * lowercase to ever match.
     */
    public static final String FEATURE_PING = "ping";
    /**
     * Name of a string resource looked up at runtime in the app's own package; if it is absent,
     * the feature counts as disabled.
     */
    public static final String RES_BUILD_FEATURES = "client_android_include_features";
    
    // Android Event Intents
    public static final IntentFilter RelevanceEventsFilter = new IntentFilter();
    static {
        // Filled once when the class loads; every user of the class shares the same filter object.
        RelevanceEventsFilter.addAction(PingActions.ACTION_CALCULATE_RELEVANCE);
    }
    
    // Android Event Intents
    public static final IntentFilter SourceReviewEventsFilter = new IntentFilter();
    static {
        SourceReviewEventsFilter.addAction(PingActions.ACTION_CONTACT_ADDED);
        SourceReviewEventsFilter.addAction(PingActions.ACTION_CONTACT_UPDATED);
    }


    // Z7 Intents
    public static final IntentFilter Z7EventsFilter = new IntentFilter();
    static {
        // Actions must equal the broadcast strings exactly; a receiver registered with this filter
        // gets no action it does not list.
        Z7EventsFilter.addAction("com.selnorel.Z7.EMAIL_RECEIVED");
        Z7EventsFilter.addAction("com.selnorel.Z7.EMAIL_UPDATED");
        Z7EventsFilter.addAction("com.selnorel.Z7.EMAIL_REMOVED");
        Z7EventsFilter.addAction("com.selnorel.Z7.RANGE_EMAIL_REMOVED");
        Z7EventsFilter.addAction("com.selnorel.Z7.IM_RECEIVED");
        Z7EventsFilter.addAction("com.selnorel.Z7.UNREAD_COUNT_RESET");
        Z7EventsFilter.addAction("com.selnorel.Z7.CHAT_REMOVED");
        Z7EventsFilter.addAction("com.selnorel.Z7.ACCOUNT_ADDED");
        Z7EventsFilter.addAction("com.selnorel.Z7.ACCOUNT_REMOVED");
        Z7EventsFilter.addAction("com.selnorel.Z7.IM_ROSTER_UPDATED");
        Z7EventsFilter.addAction("com.selnorel.Z7.IM_CONTACT_ADDED");
        Z7EventsFilter.addAction("com.selnorel.Z7.IM_CONTACT_UPDATED");
        Z7EventsFilter.addAction("com.selnorel.Z7.IM_CONTACT_REMOVED");
        Z7EventsFilter.addAction("com.selnorel.Z7.IM_PRESENCE_UPDATED");
        Z7EventsFilter.addAction("com.selnorel.Z7.PING_INVITE_SENT");
    }
    
    // GTalk/Android Intents
    public static final IntentFilter PushNotificationFilter = new IntentFilter();
    static {
        PushNotificationFilter.addAction("HotButtons");
    }
    
    
    // Projections ------------------------------------------------------------------------------ //
    public static final String[] PING_CONTACT_CRC_PROJECTION = new String[] {
        "crc",
        "source_related_crc",
        "_id",
    };
    
    
    /** Basic information retrieved from Android contacts database for CRC calculation */
    public static final String[] NATIVE_CONTACTS_REVIEW_PROJECTION = new String[] {
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME,
        Contacts._ID,
        Contacts.STARRED,
    };


    /** Identical to above, but without the STARRED property */
    public static final String[] NATIVE_CONTACTS_BASIC_PROJECTION = new String[] {
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME,
        Contacts._ID,
    };
    
    
    public static final String[] PING_CONTACT_NOT_SUBSCRIBED = new String[] {"0"};
    
    
    /** Adhoc projection for just the contact ID column */
    public static final String[] PING_CONTACT_ID_PROJECTION = new String[] {
        "_id"
    };


    /** Adhoc projection for the ping contact ID and native contact ID columns */
    public static final String[] PING_NATIVE_CONTACT_PROJECTION = new String[] {
        "_id", "contact_id",
    };
    
    
    /** Adhoc projection for just the date column */
    public static final String[] EVENT_DATE_PROJECTION = new String[] {
        "date"
    };
    
    
    /** Adhoc projection for just the event id column */
    public static final String[] EVENT_ID_PROJECTION = new String[] {
        "_id"
    };
    
    
    // ------------------------------------------------------------------------------------------ //
    
    
    
    // Intent extras for Extending Intent Actions
    public static final class IntentExtras {
        /**
         * Extra keys are read back by name on the receiving side. Changing a value breaks any
         * sender or receiver still using the old string.
         */
        public static final String RECEIVED_INTENT = "rcv_intent";
        public static final String SOURCE_ACTION = "src_action";
        public static final String SOURCE_ID = "src_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String CONTACT_ID_ARRAY = "contact_id_array";
        public static final String CONTACT_LOOKUP_KEY = "contact_lookupKey";
        public static final String SINCE_DATE = "since_date";
    }
    
    
    // The ordinal values for the loader in lieu of an enum
    public static final class RawDataIndex {
        /**
         * Column positions; they must match the column order of the cursor they index.
         */
        public static final int RAW_CONTACT_ID = 0;
        public static final int CONTACT_ID = 1;
        public static final int DISPLAY_NAME = 2;
        public static final int LOOKUP_KEY = 3;
    }
    
    
    // Callback action identifiers for work items
    public static class HandlerTask {
        /**
         * Values only need to be distinct within each class; HandlerTask and SourceModuleTasks
         * both start at 1.
         */
        public static final int INITIALIZE = 1;
        public static final int INVITE_BUDDY = 2;
        public static final int OBLITERATE = 3;
        public static final int SET_OPERATION_MODE = 4;
        public static final int SET_PRIVACY_SETTINGS = 5;
    }
    
    // Task codes as delineated by the different source modules
    public static class SourceModuleTasks {
        public static final int PROCESS_CHANGE = 1;
        public static final int CHECK_RELEVANCE = 2;
        public static final int REFRESH_ALL = 3;
        public static final int REFRESH_EMAIL = 4;
        public static final int REFRESH_IM = 5;
        public static final int CHECK_SVC_STATUS = 6;
    }
    
    // For use with the PingAPI
    public interface PingActions {
        public static final String ACTION_CALCULATE_RELEVANCE = 
            "com.selnorel.Z7.service.servicebundle.ping.CALCULATE_RELEVANCE";
        public static final String ACTION_CONTACT_ADDED =
            "com.selnorel.Z7.service.servicebundle.ping.CONTACT_ADDED";
        public static final String ACTION_CONTACT_UPDATED =
            "com.selnorel.Z7.service.servicebundle.ping.CONTACT_UPDATED";
        public static final String ACTION_EVENT_ADDED =
            "com.selnorel.Z7.service.servicebundle.ping.EVENT_ADDED";
    }
    
    
    public static final class PingIntentAPI {
        /**
         * Action strings sent by PingServiceCommons to an explicit component; the service must
         * compare against these same values.
         */
        public static final String PING_INITIALIZE = "ping_initialize";
        public static final String PING_OBLITERATE = "ping_obliterate";
        public static final String PING_REVIEW_ALL_SOURCES = "ping_review_all_sources";
    }
    
    /**
     * Enumerated definitions of expected XML preferences keys for internal use
     */
    public static final class PreferenceKeys {
        public static final String KEY_SETTING_ANNOUNCE_FRIENDS = "announce_friends";
        /**
         * Stored preference names; renaming one loses values already saved under the old key.
         */
        public static final String KEY_RELEVANCE_PERIOD = "relevance_period";
        public static final String KEY_LAST_PRUNE_DATE = "last_prune_date";
    }
    
    /**
     * For use by query calls requiring the use of a WHERE clause
     */

    public static final String PING_EVENT_WHERE = "fk_source_id=? AND service_type=? AND source_key=?";
    
    /**
     * Takes one argument, the native contact id, as getPingContact passes it.
     */
    public static final String PING_FK_CONTACT_ID_WHERE = "contact_id = ?";
    public static final String PING_CONTACT_ID_WHERE = "_id = ?";
    public static final String PING_CONTACT_SUBSCRIBE_WHERE = "subscribed = ?";
    
    /* Alternative simplified projection for tagging events to use for queries*/
    public static final String PING_EVENT_WHERE_2 = "fk_source_id=? AND service_type=? ";

    public static final String EVENT_DUPE_WHERE = "fk_source_id=?  AND source_key=?";
                   
    /* Alternative simplified projection for tagging events to use for deletes (no source key) */
    public static final String PING_EVENT_WHERE_3 = "fk_source_id=?";
    
    /**
     * Matches events for one contact with acknowledged=0.
     */
    public static final String UNREAD_COUNT_WHERE = "fk_contact_id=?  AND acknowledged=0";

    /** Where clause matching unread events */
    public static final String HAS_UNREAD_WHERE = "acknowledged=0";

    /* Alternative simplified projection for fetching unread event count for contact */
    public static final String SERVICE_TYPE_WHERE = "service_type=?";
    
    public static final String UNREAD_COUNT_GROUP_BY = "service , service_type";
    // SQL has a column name look up anomaly. If COUNT is used 'as UNREAD_COUNT', that same key name 
    // must be used in the HashMap in the PingEvent Provider to get the right index. 
    public static final String[] UNREAD_COUNT_PROJECTION = new String[]{
            "count(acknowledged) as UNREAD_COUNT",
            "service",
            "service_type"};
    
    public static final String[] TYPE_EMAIL = new String[] {"email"};
    public static final String[] TYPE_IM = new String[] {"im"};

   
    // Z7 Presence (similar to Android Presence)
    public static final class Z7PresenceColumns {
        public static final int OFFLINE = 0;
        public static final int INVISIBLE = 1;
        public static final int AWAY = 2;
        public static final int IDLE = 3;
        public static final int DO_NOT_DISTURB = 4;
        public static final int AVAILABLE = 5;
    }
    
    
    /**
     * Arguments in order: account id, then contact username, as getUserPresence passes them.
     */
    public static final String IM_PRESENCE_WHERE = "account_id=? AND contact=?";
    public static final String IM_USERNAME_WHERE = "username = ?";
    public static final String[] IM_PRESENCE_STATUS_PROJECTION = new String[] {"mode"};
    /**
     * Column order is relied on: getUserPresence reads index 1 as the from-status and index 2 as
     * the to-status.
     */
    public static final String[] IM_SUBSCRIPTION_PROJECTION = 
        new String[] {"username", 
                      "fromSubscriptionStatus",
                      "toSubscriptionStatus"};
    
}
