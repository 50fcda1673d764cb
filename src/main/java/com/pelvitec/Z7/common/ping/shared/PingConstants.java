/*
 * Shared string and integer constants for the ping code: intent and package names, selection
 * strings and projections for provider queries, service and service-type keys, source-key indices,
 * IM modes and chat presence codes. Several are consumed by the other helpers here:
 * PING_SERVICES_PROJECTION and PING_SVC_ENABLED_WHERE drive the enabled-services query in
 * PingServicesCacheHelper, and PING_CHAT_ACCOUNT_PROJECTION and PING_CONNECTOR_STR drive the
 * account lookup in PingSharedCommons.
 */
package com.pelvitec.Z7.common.ping.shared;

public class PingConstants {
    public static final String PING_ENGINE_PACKAGE = "com.selnorel.Z7";
    public static final String Z7_SERVICE_INTENT = "com.selnorel.Z7.service.Z7SERVICE";
    public static final String PING_SERVICE_INTENT = "com.selnorel.Z7.service.PING";
    public static final String PING_SERVICE_CLASS = "com.selnorel.Z7.servicebundle.ping.PingCentralService";
    public static final String PUSH_ICONS_SVC_DESC = "HotButtons";
    public static final String PING_ACCOUNT_NAME = "Ping\u00ae";
    public static final String PING_CONNECTOR_STR = "mylife";
    public static final String PING_IM_SUFFIX = "@ping-im.example";
    public static final String FACEBOOK_IM_SUFFIX = "@chat.facebook.com";
    public static final String PING_CHECK_SUBSCRIPTIONS = "ping_check_subscriptions";
    public static final String PING_PACKAGE_NAME = "ping_package_name";
    public static final String PING_PROVISION_PAYLOAD = "ping_provision_payload";
    public static final String PING_PROVISION_USERNAME = "ping_provision_phone_number";
    public static final String SK_DELIM = "::";
    public static final String PING_SVC_ID_WHERE = "_id=?";
    /**
     * getEnabledServices uses this selection, so only service rows whose svc_status is exactly 1
     * count as enabled.
     */
    public static final String PING_SVC_ENABLED_WHERE = "svc_status=1";
    public static final String PING_SVC_SID_WHERE = "svc_id=?";
    /**
     * Column order matters: getPingChatAccountId reads index 0 as the account id and index 1 as
     * the name id, so reordering this array breaks that lookup.
     */
    public static final String[] PING_CHAT_ACCOUNT_PROJECTION = {"account_id", "name_id", "scope"};
    public static final String PING_CHAT_ACCOUNT_WHERE = "account_id = ? AND status!=5";
    /**
     * String.valueOf(5) makes this "scope=5 AND status!=5", the same condition
     * getPingChatAccountId expresses with bound arguments.
     */
    public static final String PING_CHAT_ACCOUNT_SCOPE_WHERE = "scope=" + String.valueOf(5) + " AND status!=5";
    public static final String[] PING_CONTACT_ID_PROJECTION = {"_id"};
    public static final String[] PING_SERVICES_PROJECTION = {"_id", "svc_id", "svc_status"};
    public static final String[] PING_CONTACT_DISPLAY_NAME_PROJECTION = {"contact_id", "display_name"};
    public static final int NOTIF_ID = 686822;
    public static final int Z7_IM_MODE_OFFLINE = 0;
    public static final int Z7_IM_MODE_INACTIVE = 1;
    public static final int Z7_IM_MODE_ONLINE = 2;

    public interface PingActions {
        public static final String ACTION_PING_HOME_SCREEN = "com.selnorel.Z7ml.HOME_SCREEN";
    }

    public static final class PingServiceType {
        public static final String GENERIC = "type_generic";
        public static final String EMAIL = "email";
        public static final String IM = "im";
        public static final String PHONE = "phone";
        public static final String SOCIAL = "social";
    }

    /**
     * buildEventsWClause treats CALL, SMS and FACEBOOK specially and matches them against the
     * events service column; every other enabled id goes into the service_type list.
     */
    public static final class PingService {
        public static final String AIM = "aim";
        public static final String AOL = "aol";
        public static final String CALL = "call";
        public static final String EBAY = "ebay";
        public static final String FACEBOOK = "facebook";
        public static final String GENERIC = "svc_generic";
        public static final String GMAIL = "gmail";
        public static final String ICQ = "icq";
        public static final String MSN = "msn";
        public static final String MYSPACE = "myspace";
        public static final String SMS = "sms";
        public static final String YAHOO = "yahoo";
    }

    public static final class PingInvitation {
        public static final int TYPE_EMAIL = 2;
        public static final int TYPE_PHONE = 1;
    }

    /**
     * Values repeat across groups (0 for both account ids; 1 for call, from-user, mail message and
     * SMS thread), so a value only has meaning together with the kind of event it belongs to.
     */
    public static final class SourceKeyConstants {
        public static final int CALL_ID = 1;
        public static final int IM_ACCOUNT_ID = 0;
        public static final int IM_CHAT_ID = 2;
        public static final int IM_FROM_USER = 1;
        public static final int MAIL_ACCOUNT_ID = 0;
        public static final int MAIL_MSG_ID = 1;
        public static final int SMS_THREAD_ID = 1;
    }

    /**
     * INVITED and NOT_INVITED are negative, so they can never collide with the presence codes,
     * which run from 0 to 9.
     */
    public static final class PingChatStatus {
        public static final int INVITED = -1;
        public static final int NOT_INVITED = -2;
        public static final int Z7_PRESENCE_AVAILABLE = 1;
        public static final int Z7_PRESENCE_AWAY = 2;
        public static final int Z7_PRESENCE_BE_RIGHT_BACK = 4;
        public static final int Z7_PRESENCE_BUSY = 3;
        public static final int Z7_PRESENCE_DISCONNECTED = 9;
        public static final int Z7_PRESENCE_EXTENDED_AWAY = 5;
        public static final int Z7_PRESENCE_INVISIBLE = 6;
        public static final int Z7_PRESENCE_MOBILE = 8;
        public static final int Z7_PRESENCE_OFFLINE = 7;
        public static final int Z7_PRESENCE_UNKNOWN = 0;
    }
}
