package com.pelvitec.app;

import com.pelvitec.transport.Z7TransportAddress;

/**
 * Protocol numbers shared across the app: 16-bit content IDs, per-service command IDs, trigger and
 * client-setting indices, and 32-bit keys packed from vendor, group and key code by
 * Z7_MAKE_KEY_GROUP and Z7_MAKE_KEY. The content IDs and plain int indices are compile-time
 * constants, so the compiler copies them into every class that uses them, and changing one means
 * rebuilding those classes. The packed keys come from method calls. They are computed when this
 * class initializes, are not compile-time constants, and cannot be used as switch case labels. A
 * packed constant must be declared below the group it uses, because the compiler rejects a forward
 * reference by simple name in a static initializer.
 */
public class Z7Constants
{

   /** No content. */
   public static final short Z7_CONTENT_ID_NONE = (short) 0x0000;

   /** 7Services unauthenticated content. */
   public static final short Z7_CONTENT_ID_UNAUTHENTICATED = (short) 0x0001;

   /** 7Services Directory content. */
   public static final short Z7_CONTENT_ID_DIRECTORYSERVICE = (short) 0x0002;

   /** Device Provisioning. */
   public static final short Z7_CONTENT_ID_PROVISION = (short) 0x0003;

   /** 7Services Authentication content. */
   public static final short Z7_CONTENT_ID_AUTHENTICATE = (short) 0x0004;

   /** 7Services Monitor content. */
   public static final short Z7_CONTENT_ID_MONITORSERVICE = (short) 0x0005;

   /** 7Services Resource content. */
   public static final short Z7_CONTENT_ID_RESOURCESERVICE = (short) 0x0006;

   /** Upgrade content. */
   public static final short Z7_CONTENT_ID_UPGRADESERVICE = (short) 0x0007;

   
   /** System Email Service content. */
   public static final short Z7_CONTENT_ID_SYSTEMEMAILSERVICE = (short) 0x0008;
   
   /** Administration Service content. */
   public static final short Z7_CONTENT_ID_ADMINSERVICE = (short) 0x000A;
   
   /** Diagnostics Service content. */
   public static final short Z7_CONTENT_ID_DIAGNOSTICSSERVICE = (short) 0x000B;
   
   /** Statistics Service content. */
   public static final short Z7_CONTENT_ID_STATISTICSSERVICE = (short) 0x000C;
   
   /** Connector content. */
   public static final short Z7_CONTENT_ID_CONNECTOR = (short) 0x0009;
   
   /** Notification channel content. */
   public static final short Z7_CONTENT_ID_NOTIFICATION_CHANNEL = (short) 0x000D;

   /** Connector data transfer content. */
   public static final short Z7_CONTENT_ID_DATA_TRANSFER = (short) 0x00FE;

   /** Account Setting content. */
   public static final short Z7_CONTENT_ID_ACCOUNT_SETTINGS = (short) 0x00FF;

   /** Stream Control content. */
   public static final short Z7_CONTENT_ID_STREAM_CONTROL = (short) 0x007F;

   /** Mail content. */
   public static final short Z7_CONTENT_ID_MAIL = (short) 0x0100;

   /** Calendar content. */
   public static final short Z7_CONTENT_ID_CALENDAR = (short) 0x0101;

   /** Contacts content. */
   public static final short Z7_CONTENT_ID_CONTACTS = (short) 0x0102;

   /** Task content. */
   public static final short Z7_CONTENT_ID_TASKS = (short) 0x0103;
   
   /** Trigger content. */
   public static final short Z7_CONTENT_ID_TRIGGER = (short) 0x0104;

   /** GALLookup content. */
   public static final short Z7_CONTENT_ID_GAL = (short) 0x0105;

   /** Network Operations Center. */
   public static final short Z7_CONTENT_ID_NOC = (short) 0x0106;

   /** Audio content. */
   public static final short Z7_CONTENT_ID_AUDIO = (short) 0x0110;

   /** Images content.(picture, screenshot etc) */
   public static final short Z7_CONTENT_ID_IMAGES = (short) 0x0111;

   /** Video content. */
   public static final short Z7_CONTENT_ID_VIDEO = (short) 0x0112;
   
   /** HttpProxy content. */
   public static final short Z7_CONTENT_ID_HTTP_PROXY = (short) 0x0113;
   
   /** SMS content. */
   public static final short Z7_CONTENT_ID_SMS = (short) 0x0114;

   /** Tunneling Service. */
   public static final short Z7_CONTENT_ID_TUNNELING = (short) 0x0115;
   
   /** TelephonyInterface Service. */
   public static final short Z7_CONTENT_ID_VOICEMAIL = (short) 0x0119;

   /** Feeds Service. */
   public static final short Z7_CONTENT_ID_FEED = (short)0x011A;
   
   /** SocksProxy Service. */
   public static final short Z7_CONTENT_ID_SOCKS_PROXY = (short) 0x0118;
   
   /** LocalContacts Service. */
   public static final short Z7_CONTENT_ID_LOCAL_CONTACTS = (short) 0x0116;
   
   /** RecentContacts Service. */
   public static final short Z7_CONTENT_ID_RECENT_CONTACTS = (short) 0x0117;
  
   /** INSTANT_MESSAGING Service. */
   public static final short Z7_CONTENT_ID_INSTANT_MESSAGING = (short) 0x011B;
   
   /** Ping Service. */
   public static final short Z7_CONTENT_ID_PING = (short) 0x011C;
   
   /** Billing Service. */
   public static final short Z7_CONTENT_ID_BILLING = (short) 0x011E;

   /** Traffic Harmonizer content. */
   public static final short Z7_CONTENT_ID_TRAFFIC_HARMONIZER = (short) 0x0120;

   /** Wi-Fi Call Routing Service content. */
   public static final short Z7_CONTENT_ID_CRCS = (short) 0x0121;
   
   /** Profile Policy Management content. */
   public static final short Z7_CONTENT_ID_PROFILE_POLICY_MANAGEMENT = (short) 0x0123;
   
   /** Topology content. */
   public static final short Z7_CONTENT_ID_TOPOLOGY = (short) 0x0125;
   
   /** IAS Connector content. */
   public static final short Z7_CONTENT_ID_IAS = (short) 0x0124;
   
   /** Folder content. */
   public static final short Z7_CONTENT_ID_FOLDER = (short) 0x0126;
   
   /** Test content. */
   public static final short Z7_CONTENT_ID_TEST = (short) 0x0200;

   /** Custom Service Range. */
   public static final short Z7_CONTENT_ID_CUSTOM_START = (short) 0x1000;

   /**
    * This is the upper end of the custom block that begins at Z7_CONTENT_ID_CUSTOM_START; 0x1000
    * to 0x1FFF spans 4096 values. Every fixed content ID above lies below this block, the highest
    * being 0x0200. The fixed IDs are not declared in numeric order (0x0009 comes after 0x000C, and
    * 0x007F after 0x00FF), so scan the whole list before taking a new number. Content IDs are
    * shorts, so anything from 0x8000 up turns negative after the cast. For example, (short) 0x8000
    * is -32768, and a signed comparison against this range would then fail.
    */
   public static final short Z7_CONTENT_ID_CUSTOM_END = (short) 0x1FFF;

   /**
    * Command IDs are numbered within a service, not across services. The value 1 is also
    * Z7_MEDIA_ESTABLISH_CONNECTION_COMMAND_ID, so a command ID has meaning only next to the
    * content ID it travels with.
    */
   public static final int Z7_STREAM_CONTROL_ESTABLISH_CONNECTION_COMMAND_ID = 1;

   public static final int Z7_STREAM_CONTROL_ENTRY_GET_LOCATION_COMMAND_ID = 2;

   /**
    * This has the same number as Z7_STREAM_CONTROL_ESTABLISH_CONNECTION_COMMAND_ID; only the
    * content ID tells the two apart.
    */
   public static final int Z7_MEDIA_ESTABLISH_CONNECTION_COMMAND_ID = 1;
   
   /**
    * Media command IDs jump from 1 to 16, and codes 2 to 15 carry no media name in this class.
    * Code 2 is used only by the stream-control get-location command.
    */
   public static final int Z7_MEDIA_FOLDER_LIST_COMMAND_ID = 16;
   
   public static final int Z7_MEDIA_ENTRY_LIST_COMMAND_ID = 17;

   /**
    * Trigger command codes run 0 to 3 as plain ints. Z7_KEY_NF_TRIGGER_CMDTYPE further down is a
    * packed key (1,058,825), a different kind of number from these codes.
    */
   public static final int NOTIFICATION_TRIGGER_CMD_ACTIVATE_CONNECTION = 0;
   
   public static final int NOTIFICATION_TRIGGER_CMD_WIPE_DATA = 1;
   
   public static final int NOTIFICATION_TRIGGER_CMD_APPLICATION_DATA = 2;
   
   public static final int NOTIFICATION_TRIGGER_CMD_IAS_SYNC_NOTIFICATION = 3;

   /**
    * Trigger keys are plain small ints, not built with Z7_MAKE_KEY, so they share no number space
    * with the packed keys. Codes 1 to 4 have no name here. The same small numbers appear as key
    * codes in the notification group (application data 10, original packet ID 12). However,
    * Z7_KEY_NF_ORIGINAL_PACKET_ID is the packed value 1034 * 1024 + 12 = 1,058,828, not 12, so the
    * two kinds of key cannot stand in for each other.
    */
   public static final int TRIGGER_KEY_TRIGGER_COMMAND = 0;
   
   public static final int TRIGGER_KEY_NOC_ID = 5;
   
   public static final int TRIGGER_KEY_HOST_ID = 6;
   
   public static final int TRIGGER_KEY_INSTANCE_ID = 7;
   
   public static final int TRIGGER_KEY_MSISDN = 8;
   
   public static final int TRIGGER_KEY_HARDWARE_ID = 9;
   
   public static final int TRIGGER_KEY_APPLICATION_DATA = 10;
   
   public static final int TRIGGER_KEY_ADDRESS_INFO = 11;
   
   public static final int TRIGGER_KEY_ORIGINAL_PACKET_ID = 12;
   
   /**
    * Client setting indices run 0 to 29 without gaps. Deprecated and reserved entries keep their
    * numbers, so a new setting takes 30, and no existing index should be reused for another
    * meaning.
    */
   public static final int Z7_CLIENT_SETTING_EXCLUSIVE_ACCOUNT = 0;

   public static final int Z7_CLIENT_SETTING_PUSH_HOME_NETWORK = 1;

   public static final int Z7_CLIENT_SETTING_PUSH_ROAMING = 2;

   public static final int Z7_CLIENT_SETTING_WEEKDAYS_START = 3;

   public static final int Z7_CLIENT_SETTING_WEEKDAYS_STOP = 4;

   public static final int Z7_CLIENT_SETTING_WEEKENDS_START = 5;

   public static final int Z7_CLIENT_SETTING_WEEKENDS_STOP = 6;
   
   public static final int Z7_CLIENT_SETTING_WORKING_DAYS = 7;

   public static final int Z7_CLIENT_SETTING_ALLOW_LOG_TRANSFER = 8;
   
   public static final int Z7_CLIENT_SETTING_EMAIL_ENCRYPTION = 9;
   
   /**
    *   Deprecated.
    */
   public static final int Z7_CLIENT_SETTING_PASSWORD_TYPE_DEPRECATED = 10;
   
   /**
    * Index 11 sits between the deprecated entries 10 and 13; their deprecation does not shift it.
    */
   public static final int Z7_CLIENT_SETTING_EMAIL_ENCRYPTION_LOCK_DELAY = 11;
   
   public static final int Z7_CLIENT_SETTING_SUPPORTED_PROPERTIES = 12;
   
   /**
    *   Deprecated.
    */
   public static final int Z7_CLIENT_SETTING_PASSWORD_MIN_LENGTH_DEPRECATED = 13;
   
   public static final int Z7_CLIENT_SETTING_LOG_LEVEL = 14;
   
   public static final int Z7_CLIENT_SETTING_TRIGGERS = 15;
   
   public static final int Z7_CLIENT_SETTING_EE_RECOVERY_FLAG = 16;
   
   public static final int Z7_CLIENT_SETTING_DEVICE_TIME_ZONE = 17;
   
   public static final int Z7_CLIENT_SETTING_LOW_POWER_PUSH_OFF = 18;
   
   /**
    *   Default value: false (enabled)
    *
    *   If enabled some device may have issues receiving push messages
    *   while in sleep mode.  The MNC will disable push on a normal
    *   schedule even though the client believes that push is on.
    */
   public static final int Z7_CLIENT_SETTING_DISABLE_BATTERY_LIFE_OPTIMIZATIONS = 19;
   
   /**
 * contains the offset from the universal time.
 * it is the seconds of how many second you must add to your time in UTC and subtract from local time.
 */
   public static final int Z7_CLIENT_SETTING_DEFAULT_TIME_ZONE = 20;
   
   /*
    * Night Push Timer (delay for push notifications, not for polling)
    * with "nightStart", "nightEnd" and "nightFrequency" options.
    *
    * Format: epoch timestamp value.
    *
    * The last epoch timestamp value is followed by "nightFrequency" value.
    */
   public static final int Z7_CLIENT_SETTING_NIGHT_QUIET = 21;
   
   /*
    * Weekend Push Timer (delay for push notifications, not for polling)
    * with "weekendStart", "weekendEnd" and "weekendFrequency" options.
    *
    * Format: epoch timestamp value.
    *
    * The last epoch timestamp value is followed by "weekendFrequency" value.
    */
   public static final int Z7_CLIENT_SETTING_WEEKEND_QUIET = 22;
   
   /**
    * Push Weekend Default (delay for push notifications, not for polling)
    *
    * UINT delay value
    */
   public static final int Z7_CLIENT_SETTING_PUSH_WEEKENDS = 23;
   
   /**
    * Push Night Default (delay for push notifications, not for polling)
    * This should be used when push is enabled but NOT scheduled.
    * It replaces "nightFrequency" in account protocol changes message.
    *
    * UINT delay value
    */
   public static final int Z7_CLIENT_SETTING_PUSH_NIGHTS = 24;
   
   /**
    * Indices 25 and 26 are adjacent: the enabled flag first, then the URL setting with the same
    * prefix.
    */
   public static final int Z7_CLIENT_SETTING_GLOBAL_SERVICE_DISOVERY_LOOKUP_ENABLED = 25;
   
   public static final int Z7_CLIENT_SETTING_GLOBAL_SERVICE_DISOVERY_LOOKUP_URL = 26;
   
   public static final int Z7_CLIENT_SETTING_ILS_LOOKUP_URL = 27;
   
   /**
    * This entry keeps index 28 visibly taken; Z7_CLIENT_SETTING_ENABLE_ON_DEMAND_MODE follows at
    * 29.
    */
   public static final int Z7_CLIENT_SETTING_RESERVED_DEPRECATED = 28;
   
   public static final int Z7_CLIENT_SETTING_ENABLE_ON_DEMAND_MODE = 29;
   
   /**
    * A virtual/dummy ID for internally locally managed groups.
    */
	public static final int Z7_VENDOR_UNKNOWN = 0;
	
	/**
	 * 7 specific vendor ID.
	 */
	public static final int Z7_VENDOR_SEVEN = 1;
	
	
	/**
	 * Packs the vendor into bit 10 and above and the group code into bits 0 to 9. The parts are
	 * joined with + rather than |, so a group code of 1024 or more is not masked off; it carries
	 * into the vendor bits. For example, vendor 1 with code 1024 gives 2048, the same as vendor 2
	 * with code 0. Vendor 1 with code 3 gives 1024 + 3 = 1027.
	 */
	private static int Z7_MAKE_KEY_GROUP(int vendor, int groupcode){
		return ((vendor << 10) + groupcode );		
	}
	
	/**
	 * Moves an already packed group up another 10 bits and adds the key code. While each code
	 * stays under 1024, the full key reads as vendor << 20, then group code << 10, then key code.
	 * Example: the sync group 1027 with key code 1 gives 1027 * 1024 + 1 = 1,051,649. A key code
	 * of 1024 spills into the next group: sync with code 1024 gives 1,052,672, which is exactly
	 * Z7_KEY_SETTINGS_BASE. A vendor of 2048 or more reaches bit 31 and turns every key of that
	 * vendor negative. To split a key back, key >> 20 is the vendor, (key >> 10) & 0x3FF the group
	 * code and key & 0x3FF the key code.
	 */
	private static int Z7_MAKE_KEY(int group, int keycode){
		return  (group << 10) + keycode;
	}
	
	/** Base key group. */
	public static final int Z7_KEY_GROUP_BASE = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 0);
	
	/** Transport service keys. Keys within this group are used by Transport Services. 
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x1. */
	public static final int Z7_KEY_GROUP_TRANSPORT = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 1);
   
	/** Provision service keys. Keys within this group are used by Provision Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x2. */
	public static final int Z7_KEY_GROUP_PROVISION = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 2);
	
	/** Synchronize service keys. Keys within this group are used by Synchronize Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x3. */
	public static final int  Z7_KEY_GROUP_SYNC = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 3);
	
	/** Account Setting service keys. Keys within this group are used by Account Setting Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x4. */
	public static final int  Z7_KEY_GROUP_SETTINGS = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 4);
	
	/**  Config service keys. Keys within this group are used by Config Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x5. */
	public static final int  Z7_KEY_GROUP_CONFIG = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN,5);
	
	/** Mail service keys. Keys within this group are used by Mail Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x6. */
	public static final int  Z7_KEY_GROUP_MAIL = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 6);
	
	/** Calendar service keys. Keys within this group are used by Calendar Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x7. */
	public static final int  Z7_KEY_GROUP_CALENDAR = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 7);
	
	/** Contacts service keys. Keys within this group are used by Contacts Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x8. */
	public static final int  Z7_KEY_GROUP_CONTACTS = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 8);
	
	/** Synchronize Transaction Log service keys. Keys within this group are used by Synchronize Transaction Log Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x9. */
	public static final int  Z7_KEY_GROUP_SYNC_TX_LOG = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 9);
	
	/** Notification service keys. Keys within this group are used by Notification Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0xA. */
	public static final int  Z7_KEY_GROUP_NOTIFICATION = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 10);
	
	/** Network Operations Center keys. Keys within this group are used by NOC Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0xB. */
	public static final int  Z7_KEY_GROUP_NOC = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 11);
	
	/** Media service keys. Keys within this group are used by Media Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0xE. */
	public static final int  Z7_KEY_GROUP_MEDIA = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 14);
	
	/** Audio service keys. Keys within this group are used by Audio Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0xF. */
	public static final int  Z7_KEY_GROUP_AUDIO = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 15);
	
	/** Images service keys. Keys within this group are used by Images Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x10. */
	public static final int  Z7_KEY_GROUP_IMAGES = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 16);
	
	/** Video service keys. Keys within this group are used by Video Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x11. */
	public static final int  Z7_KEY_GROUP_VIDEO = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 17);
	
	/** Stream Control Service keys. Keys within this group are used by Stream Control Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x12. */
	public static final int  Z7_KEY_GROUP_STREAM_CONTROL = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 18);
	
	/** Http Proxy Service keys. Keys within this group are used by Http Proxy Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x13. */
	public static final int  Z7_KEY_GROUP_HTTP_PROXY = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 19);
	
	/** Task service keys. Keys within this group are used by Task Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x14. */
	public static final int  Z7_KEY_GROUP_TASKS = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 20);
	
	/** Sms service keys. Keys within this group are used by SMS Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x15. */
	public static final int Z7_KEY_GROUP_SMS = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 21);
	
	/** Folder service keys. Keys within this group are used by Folder Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x16. */
	public static final int Z7_KEY_GROUP_FOLDER = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 22);
	
	/** NotificationChannel service keys. Keys within this group are used by NotificationChannel Service.
	   They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x17. */
	public static final int Z7_KEY_GROUP_NOTIFICATION_CHANNEL = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 23);
	
	/** Tunneling service keys. Keys within this group are used by Tunneling service. 
	 * They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x18. */
	public static final int Z7_KEY_GROUP_TUNNELING = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN ,24);
	
	/** VoiceMail service keys. Keys within this group are used by VoiceMail service. 
	 * They have Z7 defined meanings, as described in the communication protocol specification.
	   Key Group ID = 0x19. */
	public static final int Z7_KEY_GROUP_VOICEMAIL = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 25);

	/** Feed Service keys. Keys within this group are used by Feed Service.   
	    They have Z7 defined meanings, as described in the communication protocol specification.
	    Key Group ID = 0x1A. */
	public static final int Z7_KEY_GROUP_FEED = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 26);
	
	/**  HTTP Push Cache Service content ID . Keys within this group are used by HTTP Push Cache Service.
	All Responses and Notifications (locally or from server) will have this content ID .
	They have Z7 defined meanings, as described in the communication protocol specification.
	Key Group ID = 0x1B */
	public static final int Z7_KEY_GROUP_HTTP_PUSH_CACHE = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN,27);
	
	/**  Billing Service keys. Keys within this group are used by Billing Service. 
	They have Z7 defined meanings, as described in the communication protocol specification.
	Key Group ID = 0x1B */
	public static final int Z7_KEY_GROUP_BILLING = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN,27);
	
	/** Instant Messaging Service keys. Keys within this group are used by the Instant 
	Messaging Service. Key Group ID = 0x1D */
	public static final int Z7_KEY_GROUP_INSTANT_MESSAGING = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 29);
	
	/** Wi-Fi Call Routing Service keys. Keys within this group are used by the 
	Wi-Fi Call Routing Service. Key Group ID = 0x1F */
	public static final int Z7_KEY_GROUP_CRCS = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN,31);
	
	/**  Profile Policy Management keys. Keys within this group are used by Profile Policy Management Service.
	They have Z7 defined meanings, as described in the communication protocol specification.
	Key Group ID = 0x21 */
	public static final int Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN,33);
	
	/**  Topology Service content ID . Keys within this group are used by Topology Service.
	All Notifications (locally or from server) will have this content ID.
	They have Z7 defined meanings, as described in the communication protocol specification.
	Key Group ID = 0x22 */
	public static final int Z7_KEY_GROUP_TOPOLOGY = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN,34);
	
	/** Custom keys.
	   Key Group ID = 0x1E. */
	public static final int  Z7_KEY_GROUP_CUSTOM = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 30);
   
	
	/**
	 * Group code 100 is far above the other group codes but still fits the 10-bit field. It packs
	 * to 1024 + 100 = 1124, so Z7_KEY_PING_PACKAGE_LIST is 1124 * 1024 = 1,150,976, well above
	 * every other key in this class.
	 */
	public static final int Z7_KEY_GROUP_PING = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN,100);
	
	/** IASConnector keys. Keys within this group are used by IASConnector.
	   Key Group ID = 0x22. */
	public static final int Z7_KEY_GROUP_IAS = Z7_MAKE_KEY_GROUP(Z7_VENDOR_SEVEN, 34);
	
	 /* Transport service keys. Keys within this group are used by Transport Services. They have
	     Z7 defined meanings, as described in the communication protocol specification.
	     Key Group ID = 0x1. */
	public static final int Z7_KEY_TRANSPORT_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_TRANSPORT, 0);
 
	/* Provision service keys. Keys within this group are used by the Provision Service. They have
	     Z7 defined meanings, as described in the communication protocol specification.
	     Key Group ID = 0x2. */
	public static final int Z7_KEY_PROVISION_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_PROVISION, 0);
		
	/* Unique identifier of provisioned services. List of Ints type, with each id denoting one provisioned service. */
	public static final int Z7_KEY_PROVISION_SERVICES_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_PROVISION, 1);

	/* EE staged info map type. Key is StagedBundle Identifier (Z7_KEY_SETTINGS_MIME_TYPE) and value is the staged info embedded map */
	public static final int Z7_KEY_PROVISION_STAGED_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_PROVISION, 2);
	
	/* Rekeyed Endpoint Id Different from original endpoint id. New Endpoint Id in this field*/
	public static final int Z7_KEY_PROVISION_REKEYED_ENDPOINT = Z7_MAKE_KEY(Z7_KEY_GROUP_PROVISION, 3);
	
	/* Synchronize service keys. Keys within this group are used by the Synchronize Service.
	     They have Z7 defined meanings, as described in the communication
	     protocol specification.
	     Key Group ID = 0x3. */

	public static final int Z7_KEY_SYNC_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 0);
	
	/* Unique identifier for synchronize service synchronizations. Unsigned Long Int type. */
	public static final int Z7_KEY_SYNC_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 1);
	
	/* Identifies the number of locally changed objects from Dev to Z7Server and changes that to Z7Server to Dev. The type of this field is a ApplicationChangeCount which contains number of added, modified and deleted objects separately */
	public static final int Z7_KEY_SYNC_LOCAL_CHANGE_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 2);
	
	/* Identifies the number of remotely changed objects. Unsigned Int type. */
	public static final int Z7_KEY_SYNC_REMOTE_CHANGE_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 3);

	/* Object Update type. */
	public static final int Z7_KEY_SYNC_UPDATE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 4);

	/* Update object data. */
	public static final int Z7_KEY_SYNC_ITEM_DATA = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 5);

	/* Control flags. */
	public static final int Z7_KEY_SYNC_DATA_FLAGS = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 6);

	/* Update priority. */
	public static final int Z7_KEY_SYNC_UPDATE_PRIORITY = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 7);

	/* Update flags. */
	public static final int Z7_KEY_SYNC_UPDATE_FLAGS = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 8);

	/* Sync Package type. */
	public static final int Z7_KEY_SYNC_PACKAGE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 9);

	/* Sync Package Flags. */
	public static final int Z7_KEY_SYNC_PACKAGE_FLAGS = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 10);

	/* Sync Session ID. */
	public static final int Z7_KEY_SYNC_SESSION_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 11);

	/* Sync Transaction ID. */
	public static final int Z7_KEY_SYNC_TRANSACTION_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 12);

	/* User provided list of items to synchronize. */
	public static final int Z7_KEY_SYNC_ITEM_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 13);

	/* HASh Value of last synchronized item.  Does not need to be sent if Timestamp
	     mode is being used.  Sent in the response package items if Timestamp mode is
	     used, ItemResult is not used. Sent in the source package response items when HASH mode
	     is used and ActionType == Z7_UPDATE_TYPE_UPDATELOCAL is set in the item data
	     set on the source package.  And only sent when needed (when item has a native
	     change hash and changed flag is set as source_total - source_handled != 0). */
	public static final int Z7_KEY_SYNC_CHANGE_KEY_HASH = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 14);

	/* Preferred ID of item, e.g.  Cal ID. */
	public static final int Z7_KEY_SYNC_NATIVE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 15);

	/* Indication that items were updated after a Sync, and error occurred locally
	     on the same batch. (Generated on server). */
	public static final int Z7_KEY_SYNC_UPDATED_AFTER_ERRORS = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 16);

	/* Attachment File Name Key- (IA5String type). */
	public static final int Z7_KEY_SYNC_FILENAME = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 17);
	
	/* Attachment Content Type- (IA5String type). */
	public static final int Z7_KEY_SYNC_CONTENT_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 18);

	/* Attachment List- There is an Attachment on this Key List- (IntVector8Map type). */
	public static final int Z7_KEY_SYNC_ATTACHMENT_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 19);
	
	/* Attachment Data- (BoolVector8 type). */
	public static final int Z7_KEY_SYNC_ATTACHMENT_DATA = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 20);

	/* Attachment Data Info- This key is exist on EmbeddedAttachment or AttachData list (IntVector8Map type) */
	public static final int Z7_KEY_SYNC_ATTACHMENT_DATA_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 21);

	/* Request ID used to associate Response to Request- (PduID type). */
	public static final int Z7_KEY_SYNC_REQUEST_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 22);

	/* IndicatesEnd of response. A value of true indicates the end of the
	     response and false otherwise (Boolean type). */
	public static final int Z7_KEY_SYNC_IS_RESPONSE_END = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 23);

	/* Application data type (UShort type). */
	public static final int Z7_KEY_SYNC_DATA_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 24);

	/* Parent Folder ID (For IM old protocol only) */
	public static final int Z7_KEY_SYNC_PARENT_FOLDER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 25);
	
	/* New Folder Name (IA5String). (For IM only) */
	public static final int Z7_KEY_SYNC_FOLDER_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 26);

	/* Attachment stream */
	/* Content type: Octets */
	public static final int Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 27);
	
	/* Synchronize service version parameter. (It means, each Synchronize Service supports this version.) Unsigned Short type. */
	public static final int Z7_KEY_SYNC_VERSION = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC,28);
	
	/* Client Update's Start index in total local update change. (Client Daxis Contact Calendar...). */
	public static final int Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC,29);
	
	/* Defines the SYNC API to support initial sync */
	/* Sync Package Result */
	public static final int Z7_KEY_SYNC_ITEM_RESULT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC,30);
	/* Remote ID of Last Update */
	public static final int Z7_KEY_SYNC_ITEM_RESULT_REMOTE_ITEM = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC,31);

    /* Remaining Update Batch Request Items */
	public static final int Z7_KEY_SYNC_REMAINING_ITEM_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC,32);
	
	/* Identifies the total number of items in a data store (in case of initial sync). The type of this field is a ApplicationChangeCount which contains number of modified objects only*/
	public static final int Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 33);
	
	/* Id of DocLib Object */
	public static final int Z7_KEY_SYNC_CONTENT_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 34);
	
	/* Attachment location */
	public static final int Z7_KEY_SYNC_CONTENT_LOCATION = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 35);
	
	/* If a Content Item can be downloaded or not */
	public static final int Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 36);
	
	/* To know if the Content Item has been downloaded */
	public static final int Z7_KEY_SYNC_IS_DOWNLOADED = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 37);
	
	/* To Content Item download URL */
	public static final int Z7_KEY_SYNC_CONTENT_URI = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 38);

	/* partial sync */
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 50);
	/**
	 * Partial-sync keys begin at code 50, and codes 39 to 49 in the sync group have no name here.
	 * This one is 1027 * 1024 + 51 = 1,051,699.
	 */
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_START_POS = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 51);
	public static final int Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 52);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 53);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 54);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 55);
	/**
	 * Code 56 closes the run of partial-sync fields, and Z7_KEY_SYNC_LOCAL_DATA continues at 57
	 * (1,051,705).
	 */
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 56);
	
	/* Partial sync to parse partial data. */
	public static final int Z7_KEY_SYNC_LOCAL_DATA = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 57);

	/**
	 * Code 58 gives 1,051,648 + 58 = 1,051,706.
	 */
	public static final int Z7_KEY_SYNC_PASSTHROUGH_ITEM_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 58);
	
	/* Native ID of the source item. */
	public static final int Z7_KEY_SYNC_SOURCE_NATIVE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 59);
	
	/* attachment name */
	public static final int Z7_KEY_SYNC_ATTACHMENT_DISPLAY_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 60);
	
	/* Holds Local Change data info. */
	public static final int Z7_KEY_SYNC_LOCAL_DATA_PLATFORM = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 61);

	/* Holds information for item to be set to Copy To Sent Items */
	public static final int Z7_KEY_SYNC_LOCAL_DATA_COPY_TO_SENT = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 62);
	
	/**
	 * Code 63 gives 1,051,711. Z7_KEY_SYNC_ATTACHMENT_SAVE_ALL takes 64 right after, so the next
	 * sync key is 65.
	 */
	public static final int Z7_KEY_SYNC_ATTACHMENT_LOCKER = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 63);
	
	/* Item result attachment list option. Passed as part of response package to indicate that both the metadata and the data of the attachment deleted are to be saved*/
	public static final int Z7_KEY_SYNC_ATTACHMENT_SAVE_ALL = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC, 64);
	
	 /* Account Setting service keys. Keys within this group are used by Account Setting Service.
	    They have Z7 defined meanings, as described in the communication protocol specification.
	    Key Group ID = 0x4*/

	    /** Base settings key. */
	public static final int Z7_KEY_SETTINGS_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS,  0);
    
    /**
     * Account Service object type
     * List of Map<UInt32, Octets>
     */
	public static final int Z7_KEY_SETTINGS_ACCOUNT_GLOBAL = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 1);

    /**
     * Account Service object type
     * Map<UInt32, Octets>
     */
	public static final int Z7_KEY_SETTINGS_ACCOUNT_SERVICE = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 2);

    /* Key for service(mail/cal/cnt) setting */	
    /**
     * Account Service object type
     * Octets[] 
     */
	public static final int Z7_KEY_SETTINGS_ISP_CONNECTION_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 3);
    /**
     * Account Service object type
     * IA5String - email address
     */
	public static final int Z7_KEY_SETTINGS_ISP_EMAIL_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 4);
    /**
     * Account Service object type
     * IA5String
     */
	public static final int Z7_KEY_SETTINGS_ISP_INCOMING_SERVER = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 5);
    /**
     * Account Service object type
     * IA5String
     */
	public static final int Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 6);
    /**
     * Account Service object type
     * IA5String
     */
	public static final int Z7_KEY_SETTINGS_ISP_PASSWORD = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 7);
    /**
     * Account Service object type
     * IA5String
     */
	public static final int Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 8);
    /**
     * Account Service object type
     * IA5String
     */
	public static final int Z7_KEY_SETTINGS_ISP_SMTP_USERNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 9);
    /**
     * Account Service object type
     * BOOLEAN
     */
	public static final int Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 10);
    /**
     * Account Service object type
     * BOOLEAN
     */
	public static final int Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 11);
    /**
     * Account Service object type
     * BOOLEAN
     */
	public static final int Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 12);
    /**
     * Account Service object type
     * IA5String
     */
	public static final int Z7_KEY_SETTINGS_ISP_USERNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 13);

    /**
     * Account Service object type
     * Int
     */
	public static final int Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 14);
    /**
     * Account Service object type
     * Int
     */
	public static final int Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 15);

	/**
	 * Settings group code 4 packs to 1028, so this key is 1028 * 1024 + 16 = 1,052,688.
	 */
	public static final int Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 16);
    /**
     * Account Service object type
     * BOOLEAN
     */
	public static final int Z7_KEY_SETTINGS_SUPPORTS_FETCH_PASSWORD = Z7_MAKE_KEY(Z7_KEY_GROUP_SETTINGS, 17);
   
    /* Config service keys. Keys within this group are used by the Config Service.
	    They have Z7 defined meanings, as described in the communication protocol specification. 
	    Key Group ID = 0x5. */

	/** Base config key. */
	public static final int Z7_KEY_CONFIG_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_CONFIG, 0);	

	/**
	 * Config group code 5 packs to 1029. Keys 1 to 4 are 1,053,697 to 1,053,700, which lie between
	 * Z7_KEY_SETTINGS_BASE (1,052,672) and Z7_KEY_MAIL_BASE (1,054,720).
	 */
	public static final int Z7_KEY_CONFIG_STORE_PWD_ON_DEVICE = Z7_MAKE_KEY(Z7_KEY_GROUP_CONFIG, 1);
	
	public static final int Z7_KEY_CONFIG_IS_SUPPORT_PRIORITY = Z7_MAKE_KEY(Z7_KEY_GROUP_CONFIG, 2);
	
	public static final int Z7_KEY_CONFIG_EMAILACCT = Z7_MAKE_KEY(Z7_KEY_GROUP_CONFIG, 3);
	
	public static final int Z7_KEY_CONFIG_NICKNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_CONFIG, 4);

	/** Mail service keys. Keys within this group are used by Mail Service.
	    They have Z7 defined meanings, as described in the communication protocol specification.
	    Key Group ID = 0x6. */

	/** Base mail key. */	
	public static final int Z7_KEY_MAIL_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 0);
	/* Subject of mail (IA5String type). */
	public static final int Z7_KEY_MAIL_SUBJECT = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 1);

	/* Body of mail (Unicode String type). */
	public static final int Z7_KEY_MAIL_BODY = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 2);

	/* Mail delivery time (In case of Task Service, this key is used to Start Date).*/
	public static final int Z7_KEY_MAIL_DELIVERY_TIME = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 3);

	/* Read mail indicator.	Boolean type.*/
	public static final int Z7_KEY_MAIL_UNREAD = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 4);

	/* Sender's address (IA5String type).*/
	/*
	   * Either Address or DisplayName field is required in RecipientInfo type of Source package.
	   *   From the response package, Address on the Internet is sent.
	 */
	public static final int Z7_KEY_MAIL_SENDER = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 5);

	/* Receiver's address (array of IA5 String type). */
	public static final int Z7_KEY_MAIL_RECIPIENT_TO = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 6);
	/**
	 * Codes 7 and 8 follow TO at 6. Code 9 has no name in the mail group, and
	 * Z7_KEY_MAIL_CONTENT_TYPE resumes at 10. CC is 1030 * 1024 + 7 = 1,054,727.
	 */
	public static final int Z7_KEY_MAIL_RECIPIENT_CC = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 7);
	public static final int Z7_KEY_MAIL_RECIPIENT_BCC = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 8);

	/* Body Type of Email */
	public static final int Z7_KEY_MAIL_CONTENT_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 10);

	/* Sent mail delivery time (Unsigned Long Type). */
	public static final int Z7_KEY_MAIL_SENT_TIME = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 11);

	/* Message Importance (Unsigned Int type).*/
	public static final int Z7_KEY_MAIL_IMPORTANCE = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 12);

	/* On 7CCP, ACreateReply, or MIME original Message ID is used as PduID while
	     on Mail Sync key, Z7_KEY_MAIL_ORIGNAL_MSG_ID is used. This Mail Sync key element has the
	     value of original PduID (The same ID as the associated ACreateReply).
	     M2E Adapter copies Z7_KEY_MAIL_ORIGNALMSG_ID's value into PduID (7CCP spec) so that Sync
	     client can match the associated ACreateReply when processing the response (UPDATE) of its Sync
	     request. */

	/* Defined from here to Z7_KEY_MAIL_ADDRESS_ID	*/
	/*
	   * Requested Format  Resulted Data	
	   *		Present		Absent
	   *	IA5 String		TO	  FORMAT_ERROR
	   *	IA5 Vector8		TO	  TO Formatted
	   *	IA5 Vector8 Map 	K:Name V:DisplayName K:Address V:Address K:Type if any V:Type
	   *  NOTE :
	   *	Format_Error occurs when there are multiple(more than 1) TO(or CC, BCC if the format is IA5String) list
	 */
    
	public static final int Z7_KEY_MAIL_ORIGINAL_MSG_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 13);

	/* Request/Response Format for To Array. */
	public static final int Z7_KEY_MAIL_RECIPIENT_INFO_TO = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 14);

	/* Request/Response Format for Cc Array. */
	public static final int Z7_KEY_MAIL_RECIPIENT_INFO_CC = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 15);

	/* Request/Response Format for Bcc Array. */
	public static final int Z7_KEY_MAIL_RECIPIENT_INFO_BCC = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 16);

	/*
	   * Requested Format  Resulted Data
	   *		  Present	Absent
	   *	Plain String      Str   FORMAT_ERROR(STRING)
	   *   Unicode Vector8   Str   Str
	   */
	   /* Plain String is required or Unicode Octets next to UnicodeOctets contains plain body or Streamed UnicodeOctets */
	public static final int Z7_KEY_MAIL_BODY_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 17);

	/* Original message action of this message. */
	public static final int Z7_KEY_MAIL_ORIGINAL_MSG_ACTION = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 18);
	
	/* Mail body stream. */
	public static final int Z7_KEY_SYNC_MAIL_BODY_STREAM = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 19);

	/* Key for Mail Address Type. */
	public static final int Z7_KEY_MAIL_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 20);

	/* Key for Mail Address Display name. */
	public static final int Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 21);

	/* Key for Mail Address Address Type. */
	public static final int Z7_KEY_MAIL_ADDRESS_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 22);

	/* Key for Mail Address Address ID. */
	public static final int Z7_KEY_MAIL_ADDRESS_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 23);
	/* Defined to here */

	/* Meeting request Data */
	public static final int Z7_KEY_MAIL_MEETING_DATA = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 25);
	/* Body stream encoding key. Defines actual encoding type of streamed octet data. Byte value*/
	public static final int Z7_KEY_MAIL_BODY_STREAM_ENCODING = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 26);

    /* message type */
	public static final int Z7_KEY_MAIL_MESSAGE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 27);

	/* Available Mail body format (UINT type) */
	public static final int Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 28);
	
	/* RecipientInfo Format */
	/* Combine the recipients for the optimization of UI/memory/disk usage */
	public static final int Z7_KEY_MAIL_RECIPIENT_INFO_ALL = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 29);
	
	/* Follow up flags (UInt type)*/
	public static final int Z7_KEY_MAIL_FOLLOW_UP_STATUS = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 30);
	
	/* Read Receipt option (Boolean type) */
	public static final int Z7_KEY_MAIL_READ_RECEIPT_PENDING = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 31);

	/* Omit Read Receipt option (Boolean type) */
	public static final int Z7_KEY_MAIL_OMIT_READ_RECEIPT = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 32);
	
	/* Unicode Reply-To information in mailMessage array format (UnicodeVector8Map type) */
	public static final int Z7_KEY_MAIL_REPLY_TO_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 33);
	
	/* Used to specify Reply To address of a mail. View Mail Address in 7CCP spec document for detail. Octets type*/
	public static final int Z7_KEY_MAIL_REPLYTO_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 34);
	
	 /* original message id*/
	public static final int Z7_KEY_MAIL_SOURCE_MSG_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 35);
	
	/* source mail isp */
	public static final int Z7_KEY_MAIL_SOURCE_ISP = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 36);
	
	/* mail user name */
	public static final int Z7_KEY_MAIL_USERNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 37);

	/* mail source uid */
	public static final int Z7_KEY_MAIL_SOURCE_UID = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 38);

	/* Original message body action of this message. */
	public static final int Z7_KEY_MAIL_ORIGINAL_BODY_ACTION = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 39);

	/* content encoding is unknown in pdu of this mail. */
	public static final int Z7_KEY_MAIL_IS_ENCODING_UNKNOWN = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 40);

	/* The size (in Kilobytes) of the original mail message. */
	public static final int Z7_KEY_MAIL_SIZE = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 41);

	/*
		 * Message UID for this message, unique withinthe folder only. To uniquely
		 * identify a message it is necessary to useMessageUID along with the
		* FolderID and Server.
	 */
	public static final int Z7_KEY_MAIL_UID = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 42);

	/* Reserved Ones :  43 ~ 46 */
    	
	/* The mail external id */
	public static final int Z7_KEY_MAIL_INTERNET_MESSAGE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 47);
	/**
	 * Codes 48 and 49 follow Z7_KEY_MAIL_INTERNET_MESSAGE_ID at 47. Codes 43 to 46 are marked
	 * reserved above and 50 has no name, so the search keys start at 51.
	 */
	public static final int Z7_KEY_MAIL_IN_REPLY_TO = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 48);
	public static final int Z7_KEY_MAIL_REFERENCES = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 49);
    
	/**
	 * Search keys take codes 51 to 57 in the mail group: this one is 1,054,771, and
	 * Z7_KEY_MAIL_SEARCH_RESULT_ERROR is 1,054,777.
	 */
	public static final int Z7_KEY_MAIL_SEARCH_STRING = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 51);
	public static final int Z7_KEY_MAIL_SEARCH_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 52);
	public static final int Z7_KEY_MAIL_SEARCH_RESULT_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 53);
	public static final int Z7_KEY_MAIL_SEARCH_RESULT_EARLIEST = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 54);
	public static final int Z7_KEY_MAIL_SEARCH_FOLDER = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 55);
	public static final int Z7_KEY_MAIL_SEARCH_RESULT_LIMIT = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 56);
	public static final int Z7_KEY_MAIL_SEARCH_RESULT_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 57);
	
	/**
	 * Codes 58 to 61 are followed by Z7_KEY_MAIL_SYNC_FLAG at 62, so the next mail key is 63.
	 */
	public static final int Z7_KEY_MAIL_CONVERSATION_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 58);
	public static final int Z7_KEY_MAIL_CONVERSATION_INDEX = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 59);
	public static final int Z7_KEY_MAIL_PREVIEW = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 60);
	public static final int Z7_KEY_MAIL_AGENT_SENDER = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL,61);
	
	/* Mail change flags: Contains information about recent synch actions
	 *                    performed on MailMessage object
	 * 
	 *                    Possible values:
	 *                    Z7_MAIL_UPDATE_CHANGE_FLAGS_READ_STATE_CHANGED;
	 *                    Z7_MAIL_UPDATE_CHANGE_FLAGS_FOLLOW_UP_STATUS_CHANGED;
	 *                    Z7_MAIL_UPDATE_CHANGE_FLAGS_RECEIPT_READ_PENDING_CHANGED;*/
	public static final int Z7_KEY_MAIL_SYNC_FLAG = Z7_MAKE_KEY(Z7_KEY_GROUP_MAIL, 62);
	
	/**Calendar service keys. Keys within this group are used by Calendar	Service.
    They have Z7 defined meanings, as described in the communication	protocol specification.
    Key Group ID = 0x7.*/
	public static final int Z7_KEY_CALENDAR_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,0);			 

	/* Summary for the event(String16). */
	public static final int Z7_KEY_CALENDAR_SUMMARY = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,1);

	/* Description for the event(String16). */
	public static final int Z7_KEY_CALENDAR_DESCRIPTION = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,2);

	/* Description Info for the event(String16, Array) (It follows MailBodyInfo Format). */
	public static final int Z7_KEY_CALENDAR_DESCRIPTION_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,3);

	/* Location for the event(String16). */
	public static final int Z7_KEY_CALENDAR_LOCATION = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,4);

	/* Start date/time that this event begins (IA5String).
     * Time is no longer supported and always zero.
     *
     * Example format: 20130814T134700Z
	*/
	public static final int Z7_KEY_CALENDAR_START_TIME = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,5);

	/* Priority for the event(UByte). */
	public static final int Z7_KEY_CALENDAR_PRIORITY = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,7);

	/* To define the access classification for an event(UByte).
	   * Public for outside UI, Private for Outbox UI
	*/
	public static final int Z7_KEY_CALENDAR_CLASS = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,8);

	/* Status of the event(UByte). */
	public static final int Z7_KEY_CALENDAR_STATUS = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,9);

	/* Busy type for the event(UByte). */
	public static final int Z7_KEY_CALENDAR_BUSY_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,10);

	/* An event reminder(UByte).
	*/
	public static final int Z7_KEY_CALENDAR_REMINDER = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,11);

	/* An event reminder minutes(Unsigned Long).
        * Determines the difference,
	   * in minutes, between the start time and when the reminder is to occur.
	*/
	public static final int Z7_KEY_CALENDAR_REMINDER_MINUTES = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,12);

	/* Ture if All day event, False otherwise(Boolean).
	*/
	public static final int Z7_KEY_CALENDAR_ALL_DAY = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,13);

	/* Anniversary for the event(UByte).
	*/
	public static final int Z7_KEY_CALENDAR_ANNIVERSARY = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,14);

	/* List of Categories (STExpl String8 - UInt8Vector list of Ua().
	*/
	public static final int Z7_KEY_CALENDAR_CATEGORIES = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,15);

	/* Represents the Organinzer of a calendar item. You can use only the fields 'DisplayName'
     * and 'Address' in the 'RecipientInfo' type of the 'Source' package.
     * From Server side responses, 'OrganizerName' and 'OrganizerAddress' are returned respectively.
	   * (IsCalOrganizer type).
	*/
	public static final int Z7_KEY_CALENDAR_ORGANIZER = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,16);

	/* The list of attendees and resources assigned to the calendar event.
	   * You can  only the fields 'DisplayName' and 'Address' in the 'IsCalAttendee' type of 
	   * the 'Source' package.
	*/
	public static final int Z7_KEY_CALENDAR_ATTENDEES = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,17);
     
	/* Attendee/ Resource information (IsCalAttendee type). */
	   /* Resource Attendees can be distiguished by 'Type' filed of IsCalAttendee*/
	public static final int Z7_KEY_CALENDAR_ATTENDEE_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,18);

	/*  on 1.0 version, this key only used for normal exception
	   * GlobalMeeting ID, UniqueID of Global AppointmentID(Appt, task). 
	*/
	public static final int Z7_KEY_CALENDAR_GLOBAL_MEETING_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,19);

	/* meeting status */
	public static final int Z7_KEY_CALENDAR_MEETING_STATUS = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,20);

	/* Critical time(NULL for an all-day event)
	  * In case of Task recurring, this represents RecuringNextTaskDate of PIMItem000.
	  * Only In case of RecuringNextTaskDate of using this field if modified type :
	  * Server modify the last date of recurring pattern when it receives modified various importance field
	  * of a task recurring.
	*/
	public static final int Z7_KEY_CALENDAR_CRITICAL_TIME = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,21);

	/* Recurrence ID(Unsigned int).
	  * This element uniquely identify an occurrence within a repeating calendar item series.
	*/
	public static final int Z7_KEY_CALENDAR_RECURRENCE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,22);

	/* Set of recurrence dates.
	  * This Element may repeat as many times as necessary within the Recurrence element.
	  * This element is used with recurrence rules to specify additional occurrences of a repeating item.
	  * This value should be set as one of the field of Exception Information quad
	  * (Original Recurrence ID, Recurrence Dates, Deleted Occurrences, Exceptions)
	*/
	public static final int Z7_KEY_CALENDAR_RECURRENCE_DATES = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,23);
	
	/* Deleted Occurrences (Sequence Time(IA5String) Array).
	 *  This Element may repeat as many times as necessary within the Recurrence element.
	  * This element is used with recurrence rules to specify additional occurrences of a repeating item.
	  * This value should be set as one of the field of Exception Information quad
	  * (Original Recurrence ID, Recurrence Dates, Deleted Occurrences, Exceptions)
	 */
	 public static final int Z7_KEY_CALENDAR_DELETED_OCCURRENCES = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,24);

	/* Recurrence Rule
	*/
	public static final int Z7_KEY_CALENDAR_RECURRENCE_RULE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,25);

	/* Exception Information list of exception properties (IsException mapped Array).
	  * Abstraction of ExtendedException which is ContainersList( double-Array of IntVector8Map ).
	*/
	public static final int Z7_KEY_CALENDAR_EXCEPTIONS = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,26);

	/* Time Zone (IsCalTimeZone type).
	  * This field is time zone of StandardTime
	*/
	public static final int Z7_KEY_CALENDAR_TIME_ZONE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,27);

	/* Boolean type - True if an event is created by a recurring rule
	*/
	public static final int Z7_KEY_CALENDAR_RECURRING = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,28);

	/* Date/time for which this event ends (IA5String).Time is no longer supported and always zero.
	*/
	public static final int Z7_KEY_CALENDAR_END_TIME = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR,29);

	/* The time stamp at which the calendar item was created, updated, or deleted on the server (IA5string).
	*/
	public static final int Z7_KEY_CALENDAR_DATE_TIME_STAMP = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 30);

	/* indicates that the calendar item has a scheduling conflict.
	*/
	public static final int Z7_KEY_CALENDAR_HAS_CONFLICT = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 31);

	/* color id - contains a String which represents the color code of the calendar.
	*/
	public static final int Z7_KEY_CALENDAR_COLOR_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 32);

	/* folder title - contains a String which represent the folder's name.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_TITLE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 33);

	/* folder access level - is a byte which represents the rights to the folder.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_ACCESS_LEVEL = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 34);

	/* folder hidden - is a boolean which indicates if the folder is hidden.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_HIDDEN = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 35);

	/* folder selected - is a boolean which indicates if the folder is selected for viewing.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_SELECTED = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 36);

	/* folder can edit - is a boolean which indicates if the folder can be edited.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_CAN_EDIT = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 37);

	/* source id - this is a reference to the calendar source (PIM source).
	*/
	public static final int Z7_KEY_CALENDAR_SOURCE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 38);

	/* is default - is a boolean which indicates if the calendar is the default one.
	*/
	public static final int Z7_KEY_CALENDAR_IS_DEFAULT = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 39);

	/* folder summary - contains a String which represents the folder summary.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_SUMMARY = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 40);

	/* folder location - contains a String which represents the folder location.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_LOCATION = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 41);

	/* folder time zone - contains a String which represents the folder's  time zone.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_TIME_ZONE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 42);

	/* folder color id - contains the folder color.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_COLOR_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 43);

	/* authors - contains a string with all folder authors email addresses.
	*/
	public static final int Z7_KEY_CALENDAR_FOLDER_AUTHORS = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 44);

	/* Recurrence rule frequency(Ubyte type)
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_FREQUENCY = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 100);

	/* Recurrence rule day of week(unsigned int type)
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_DOW_MASK = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 101);

	/* Recurrence rule  by month day
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 102);

	/* Recurrence rule by month
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_BY_MONTH = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 103);

	/* Recurrence rule day instance
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 104);

	/* Recurrence rule interval
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_INTERVAL = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 105);

	/* Recurrence rule first day of week
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 106);

	/* Recurrence rule count
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 107);

	/* Recurrence rule until
	*/
	public static final int Z7_KEY_CALENDAR_RRULE_UNTIL = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 108);

	 /* Participant display name
	*/
	public static final int Z7_KEY_CALENDAR_PART_DISPLAY_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 200);

	 /* Participant email address
	*/
	public static final int Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 201);

	 /* Participant Role (chairman / part)
	*/
	public static final int Z7_KEY_CALENDAR_PART_ROLE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 202);

	 /* Participant type ( UByte 0 - attendee , 1 - resource )
	*/
	public static final int Z7_KEY_CALENDAR_PART_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 203);

	 /* Participant status ( who answered according to microsoft answering options )
	*/
	public static final int Z7_KEY_CALENDAR_PART_STATUS = Z7_MAKE_KEY(Z7_KEY_GROUP_CALENDAR, 204);

	/* Contacts Service Keys */
	public static final int Z7_KEY_CONTACTS_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 0);

	/* FULL NAME */
	public static final int Z7_KEY_CONTACTS_FN = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 1);

	/* Text attachment to the contact */
	public static final int Z7_KEY_CONTACTS_FILE = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 2);
	
	/* Nickname */
	public static final int Z7_KEY_CONTACTS_NICKNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 3);
	
	/* Telephone number including Home and Work TEL Home and Work Telephone are Separated 
		 *  by time-off flag as LocalTimeOff enum 0 - Do not Sync, 2-work.
		 */
		public static final int Z7_KEY_CONTACTS_TEL = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 4);
		
	/* Electronic Mail address. */
	public static final int Z7_KEY_CONTACTS_EMAIL = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 5);

	/* Title */
	public static final int Z7_KEY_CONTACTS_TITLE = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 6);

	/* Organization name */
	public static final int Z7_KEY_CONTACTS_ORG = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 7);
	
	/* Address including Home and Work Address. There are other values like STATE, ZIP CODE,
		 * Country but in many locations where order matters, the order will be :
		 * [ POBox, ExtendedAddress, StreetAddress, Locality, Region, PostalCode, Country]
		 */
		 /* Address(to handle multiple TEL/EMAIL/EXIST/DELETE) vectors8 0 is work and 1 is home*/
		public static final int Z7_KEY_CONTACTS_ADR = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 8);

		/* URL */
		public static final int Z7_KEY_CONTACTS_URL = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 9);
		
		/* Agent relationship includes 3 values currently
	     *  Each value's size must be less than 64 characters.
		 */
		public static final int Z7_KEY_CONTACTS_AGENT = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 10);
		
		/* Spouse relationship. It contains only one value
		 *  Value's size must be less than 64 characters.
		 */ 
		public static final int Z7_KEY_CONTACTS_SPOUSE = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 11);
		
		/* Children relationship includes multiple values
		 *  Each value's size must be less than 64 characters.
		 */
		public static final int Z7_KEY_CONTACTS_CHILDREN = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 12);
		
		/* Notes */
		public static final int Z7_KEY_CONTACTS_NOTE = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 13);
		
		/**
		 * Contacts group code 8 packs to 1032, so this key is 1032 * 1024 + 14 = 1,056,782.
		 */
		public static final int Z7_KEY_CONTACTS_BDAY = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 14);
		
		/**
		 * Code 15 gives 1,056,783. The contacts group then continues at 16 to 18, leaves 19 to 41
		 * unnamed, and resumes with Z7_KEY_CONTACTS_IS_CATEGORY at 42.
		 */
		public static final int Z7_KEY_CONTACTS_ANNIVER = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 15);
		
		 /* type : isp_Vector8 Map */ 
		public static final int Z7_KEY_CONTACTS_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 16);

		/* Contacts Categories */ 
		/* Category format is STExp String with 3 charset - UTF_8 */
		public static final int Z7_KEY_CONTACTS_CATEGORIES = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 17);
		
        /* This key is used for request/response */
		public static final int Z7_KEY_CONTACTS_CLASS = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 18);
		
/** If the content is a category or not.
		 *  Valid value is 0 (Category) or 1 (Contact)
		 */
		public static final int Z7_KEY_CONTACTS_IS_CATEGORY = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 42);
		
	    /** Request Search Fields
	     */
	    public static final int Z7_KEY_CONTACTS_REQUEST_SEARCH_FIELDS = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 100);
	    
	    /**
	     * String
	     */
	    public static final int Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 101);
	    
	    /**
	     * Vector of 8-bits Utf-8
	     */
	    public static final int Z7_KEY_CONTACTS_REQUEST_RESULT_FIELDS = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 102);
	    
	    /**
	     * uint32
	     */
	    public static final int Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 103);
	    
	    /**
	     * uint32
	     */
	    public static final int Z7_KEY_CONTACTS_REQUEST_START_INDEX = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 104);
	    
	    /**
	     * boolean
	     */
	    public static final int Z7_KEY_CONTACTS_REQUEST_PERSONAL_CONTACTS = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 105);
	    
	    /** Response Search Fields
	     */
	    
	    /**
	     * Contact
	     */
	    public static final int Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 200);
	    
	    /**
	     * uint32
	     */
	    public static final int Z7_KEY_CONTACTS_RESPONSE_RESULT_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 201);
	    
	    /**
	     * uint32
	     */
	    public static final int Z7_KEY_CONTACTS_RESPONSE_START_INDEX = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 202);
	    
	    /**
	     * uint32
	     */
	    public static final int Z7_KEY_CONTACTS_RESPONSE_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 203);
	    
	    /** Details Request Fields
	     */
	    
	    /**
	     * uint32
	     */
	    public static final int Z7_KEY_CONTACTS_DETAILS_REQUEST_OBJECT_IDS = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 301); 
	    
	    /**
	     * Details SearchRequestFields
	     */
	    public static final int Z7_KEY_CONTACTS_DETAILS_REQUEST_RESULT_FIELDS = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 302);
	    
	    /** Details Response Fields
	     */
	    
	    /**
	     * Details InformationVector
	     */
	    public static final int Z7_KEY_CONTACTS_DETALS_RESPONSE_RESULT_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 401);  
	    
	    /**
	     * uint32 
	     */
	    public static final int Z7_KEY_CONTACTS_DETALS_RESPONSE_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_CONTACTS, 402); 
	    
	    /**
	     * Http Proxy	
	     */
	    public static final int Z7_KEY_HTTP_PROXY_USERNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PROXY, 1);
	    /**
	     * HTTP proxy group code 19 packs to 1043, so the password key is 1043 * 1024 + 2 =
	     * 1,068,034. These two are the only keys in that group here.
	     */
	    public static final int Z7_KEY_HTTP_PROXY_PASSWORD = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PROXY, 2);
		

	    /** Synchronize Transaction Log service keys. Keys within this group are used by the Synchronize Transaction Log 
	    	Service. They have Z7 defined meanings, as described in the communication protocol specification. 
	        Key Group ID = 0x9.      
	    */

	    /** Base synchronize transaction log key. */
	    public static final int Z7_KEY_SYNC_TX_LOG_BASE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC_TX_LOG, 0);

	    /** Defines the type of change that occurred on the Data Store. */
	    public static final int Z7_KEY_SYNC_TX_LOG_CHANGE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC_TX_LOG, 1);

	    /** PIM item affected by the change. */
	    public static final int Z7_KEY_SYNC_TX_LOG_ITEM = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC_TX_LOG, 2);
	    
	    /**
	     * Transaction-log group code 9 packs to 1033. Codes 3 and 4 give 1,057,795 and 1,057,796.
	     */
	    public static final int Z7_KEY_SYNC_TX_LOG_ITEM_STATE = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC_TX_LOG, 3);
	    
	    public static final int Z7_KEY_SYNC_TX_LOG_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_SYNC_TX_LOG, 4);

	    /** Item states stored under Z7_KEY_SYNC_TX_LOG_ITEM_STATE, as Z7SyncCommon.SYNC_STATE_*. */
	    public static final int Z7_SYNC_TX_LOG_STATE_NONE = 0;
	    public static final int Z7_SYNC_TX_LOG_STATE_PENDING = 1;
	    public static final int Z7_SYNC_TX_LOG_STATE_SEND_PENDING = 2;
	    public static final int Z7_SYNC_TX_LOG_STATE_ERROR = 3;
	    
	    /**
	     *  Notification service keys. Key Group ID = 0xA
	     */
	    public static final int Z7_KEY_NF_DEST_TRANSPORT_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 1);
	    /**
	     * Notification keys 1 to 12 sit in group code 10 (packed 1034), so this key is 1,058,816 +
	     * 2 = 1,058,818. Codes 13 to 19 have no name, and the endpoint fields start at 20.
	     */
	    public static final int Z7_KEY_NF_SRC_TRANSPORT_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 2);
	    public static final int Z7_KEY_NF_CARRIER_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 3);
	    public static final int Z7_KEY_NF_DELIVERY_OPTION = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 4);
	    public static final int Z7_KEY_NF_MOBILE_INFORMATION_NUMBER = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 5);
	    public static final int Z7_KEY_NF_MOBILE_INFORMATION_PORT = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 6);
	    public static final int Z7_KEY_NF_MESSAGE_TEXT = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 7);
	    public static final int Z7_KEY_NF_MESSAGE_PARAM_MAP = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 8);
	    /**
	     * Code 9 gives the packed key 1,058,825, which is not one of the
	     * NOTIFICATION_TRIGGER_CMD_* values 0 to 3.
	     */
	    public static final int Z7_KEY_NF_TRIGGER_CMDTYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 9);
	    public static final int Z7_KEY_NF_APPLICATION_DATA = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 10);
	    public static final int Z7_KEY_NF_TIMESTAMP = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 11);
	    public static final int Z7_KEY_NF_ORIGINAL_PACKET_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 12);
	    
	    /** Endpoint information carried in a notification. */
	    public static final int Z7_KEY_NF_HAS_ENDPOINT_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 20);
	    /**
	     * The endpoint fields take codes 21 to 29 under Z7_KEY_NF_HAS_ENDPOINT_INFO at 20, and
	     * their values run from 1,058,837 to 1,058,845.
	     */
	    public static final int Z7_KEY_NF_ENDPOINT_BRAND_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 21);
	    public static final int Z7_KEY_NF_ENDPOINT_EKEY = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 22);
	    public static final int Z7_KEY_NF_ENDPOINT_IMEI = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 23);
	    public static final int Z7_KEY_NF_ENDPOINT_IP = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 24);
	    public static final int Z7_KEY_NF_ENDPOINT_MSISDN = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 25);
	    public static final int Z7_KEY_NF_ENDPOINT_TRIGGER_DELIVERY_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 26);
	    public static final int Z7_KEY_NF_ENDPOINT_TRIGGER_GATEWAY_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 27);
	    public static final int Z7_KEY_NF_ENDPOINT_TRIGGER_PORT = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 28);
	    public static final int Z7_KEY_NF_ENDPOINT_TRIGGER_PREFIX = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION, 29);
	    
	    /**
	     *  Media service keys. Key Group ID = 0xE
	     */
	    public static final int Z7_KEY_MEDIA_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 100);
	    /**
	     * Media group code 14 packs to 1038. The group uses no codes below 100: entry fields are
	     * 100 to 104, request fields 200 to 203, and the response list is 300. This key is
	     * 1,062,912 + 101 = 1,063,013.
	     */
	    public static final int Z7_KEY_MEDIA_FOLDER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 101);
	    public static final int Z7_KEY_MEDIA_PARENT_FOLDER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 102);
	    public static final int Z7_KEY_MEDIA_FILENAME = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 103);
	    public static final int Z7_KEY_MEDIA_FOLDER_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 104);
	    
	    /** Media request fields */
	    public static final int Z7_KEY_MEDIA_REQUEST_PARENT_FOLDER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 200);
	    /**
	     * Z7_KEY_MEDIA_REQUEST_PARENT_FOLDER_ID (200) and Z7_KEY_MEDIA_PARENT_FOLDER_ID (102) are
	     * separate keys. The request fields run from 1,063,112 to 1,063,115.
	     */
	    public static final int Z7_KEY_MEDIA_REQUEST_MAX_SUB_LEVELS = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 201);
	    public static final int Z7_KEY_MEDIA_REQUEST_START_INDEX = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 202);
	    public static final int Z7_KEY_MEDIA_REQUEST_MAX_ITEMS = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 203);
	    
	    /** Media response fields */
	    public static final int Z7_KEY_MEDIA_RESPONSE_ENTRY_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_MEDIA, 300);
	    
	    /**
	     *  Audio service keys. Key Group ID = 0xF
	     */
	    public static final int Z7_KEY_AUDIO_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_AUDIO, 0);
	    /**
	     * Audio group code 15 packs to 1039. Z7_KEY_AUDIO_TYPE uses code 0, so its value 1,063,936
	     * is also the bare group times 1024. There is no separate audio base constant. This key is
	     * 1,063,937.
	     */
	    public static final int Z7_KEY_AUDIO_TITLE = Z7_MAKE_KEY(Z7_KEY_GROUP_AUDIO, 1);
	    public static final int Z7_KEY_AUDIO_ARTIST = Z7_MAKE_KEY(Z7_KEY_GROUP_AUDIO, 2);
	    public static final int Z7_KEY_AUDIO_ALBUM = Z7_MAKE_KEY(Z7_KEY_GROUP_AUDIO, 3);
	    public static final int Z7_KEY_AUDIO_YEAR = Z7_MAKE_KEY(Z7_KEY_GROUP_AUDIO, 4);
	    public static final int Z7_KEY_AUDIO_SIZE = Z7_MAKE_KEY(Z7_KEY_GROUP_AUDIO, 5);
	    
	    /**
	     *  Stream Control service keys. Key Group ID = 0x12
	     */
	    public static final int Z7_KEY_STREAM_CONTROL_ORIGINATOR_7TP_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 0);
	    /**
	     * Stream control group code 18 packs to 1042. Codes 0 to 7 come first, request fields are
	     * 204 to 206 with 200 to 203 left unnamed, and response fields are 301 and 302. This key
	     * is 1,067,009.
	     */
	    public static final int Z7_KEY_STREAM_CONTROL_CONNECTOR_7TP_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 1);
	    public static final int Z7_KEY_STREAM_CONTROL_SUPPORTED_METHODS = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 2);
	    public static final int Z7_KEY_STREAM_CONTROL_PROTOCOL = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 3);
	    public static final int Z7_KEY_STREAM_CONTROL_RESOURCE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 4);
	    public static final int Z7_KEY_STREAM_CONTROL_CONNECTION_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 5);
	    public static final int Z7_KEY_STREAM_CONTROL_CONNECTION_PORT = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 6);
	    public static final int Z7_KEY_STREAM_CONTROL_SESSION_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 7);
	    
	    /** Stream Control request fields */
	    public static final int Z7_KEY_STREAM_CONTROL_REQUEST_SERVER_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 204);
	    /**
	     * Code 205 gives 1,067,008 + 205 = 1,067,213.
	     */
	    public static final int Z7_KEY_STREAM_CONTROL_REQUEST_CONTENT_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 205);
	    public static final int Z7_KEY_STREAM_CONTROL_REQUEST_CONNECTION_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 206);
	    
	    /** Stream Control response fields */
	    public static final int Z7_KEY_STREAM_CONTROL_RESPONSE_DATA_URL = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 301);
	    /**
	     * Code 302 gives 1,067,310. It is a different key from Z7_KEY_STREAM_CONTROL_SESSION_ID at
	     * code 7 (1,067,015).
	     */
	    public static final int Z7_KEY_STREAM_CONTROL_RESPONSE_SESSION_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_STREAM_CONTROL, 302);
	    
	    /**
	     *  VoiceMail service keys. Key Group ID = 0x19
	     */
	    public static final int Z7_KEY_VOICEMAIL_FROM = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 0);
	    /**
	     * Voicemail group code 25 packs to 1049. Codes 0 to 9 run without gaps, and this key is
	     * 1049 * 1024 + 1 = 1,074,177.
	     */
	    public static final int Z7_KEY_VOICEMAIL_TO = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 1);
	    public static final int Z7_KEY_VOICEMAIL_DATE_RECEIVED = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 2);
	    public static final int Z7_KEY_VOICEMAIL_BODY = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 3);
	    public static final int Z7_KEY_VOICEMAIL_ANSWERED = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 4);
	    public static final int Z7_KEY_VOICEMAIL_FLAGGED = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 5);
	    public static final int Z7_KEY_VOICEMAIL_DRAFT = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 6);
	    public static final int Z7_KEY_VOICEMAIL_DELETED = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 7);
	    public static final int Z7_KEY_VOICEMAIL_SEEN = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 8);
	    public static final int Z7_KEY_VOICEMAIL_BODY_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_VOICEMAIL, 9);
	    
	    /**
	     *  Billing service keys. Key Group ID = 0x1B
	     */
	    public static final int Z7_KEY_BILLING_DISPLAY_AOC = Z7_MAKE_KEY(Z7_KEY_GROUP_BILLING, 0);
	    
	    
	    /**
	     *  FEED service keys. Keys within this group are used by the Feed Service.
	     *  They have Z7 defined meanings, as described in the communication protocol specification.
	     *  Key Group ID = 0x1A
	     */
	    
	    /** HREF link to the actual feed article/item */
	    public static final int Z7_KEY_FEED_HREF = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 0);
	    
	    /** Mandatory title of the Feed article/item represented as a U_String */
	    public static final int Z7_KEY_FEED_TITLE = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 1);
	    
	    /** The actual Feed article/item body represented as a STExp. */
	    public static final int Z7_KEY_FEED_BODY = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 2);
	    
	    /**
	     * The Feed Article Body 
	     */
	    public static final int Z7_KEY_FEED_BODY_INFO = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 3);
	    
	    /** Content type of the Feed article/item. */
	    public static final int Z7_KEY_FEED_CONTENT_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 4);
	    
	    /** The Publication Date of the Feed Article/Item. */
	    public static final int Z7_KEY_FEED_PUBLICATION_DATE = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 5);
	    
	    /** The categories of the Feed Article/Item represented in the form of an vector of STExps. */
	    public static final int Z7_KEY_FEED_CATEGORIES = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 6);
	    
	    /** The href link to the feed image. */
	    public static final int Z7_KEY_FEED_IMAGE_HREF = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 7);
	    
	    /** Date time when the Feed was last built. */
	    public static final int Z7_KEY_FEED_LAST_BUILD_DATE = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 8);
	    
	    /** The language of the feed */
	    public static final int Z7_KEY_FEED_LANGUAGE = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 9);
	    
	    /** The Copyright information of the Feed */
	    public static final int Z7_KEY_FEED_COPYRIGHT = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 10);
	    
	    /** Feed time to live */
	    public static final int Z7_KEY_FEED_TTL = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 11);
	    
	    /**
	     * Feed group code 26 packs to 1050. Codes 12 to 15 give 1,075,212 to 1,075,215, and the
	     * feed codes run from 0 to 19 without gaps.
	     */
	    public static final int Z7_KEY_FEED_RESPONSE_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 12);
	    
	    public static final int Z7_KEY_FEED_SUBSCRIPTION_DATE = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 13);
	    
	    public static final int Z7_KEY_FEED_UNREAD_STATUS = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 14);
	    
	    public static final int Z7_KEY_FEED_SEARCH_TERM = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 15);
	    
	    /**
	     * Start index from which the search result has to start.
	     * uint32
	     */
	    public static final int Z7_KEY_FEED_SEARCH_RESPONSE_START_INDEX = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 16);
	    
	    /** Number of search results. */
	    public static final int Z7_KEY_FEED_SEARCH_RESULT_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 17);
	    
	    /** Search Result List represented in Vector format. 
	     * Feed Info map constructed for each article result matching the search criteria.
	     * Vector of Maps
	     */ 
	    public static final int Z7_KEY_FEED_SEARCH_RESULT_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 18);
	    
	    /**
	     * Max results to be sent back to the client in response per search request
	     * uint32
	     */
	    public static final int Z7_KEY_FEED_SEARCH_RESPONSE_MAX_RESULT = Z7_MAKE_KEY(Z7_KEY_GROUP_FEED, 19);

	    
	    
	    /**
	     * INSTANT_MESSAGING service keys. Keys within this group are used by 
	     * Instant Messaging Service. They have Z7 defined meanings, as described 
	     * in the communication protocol specification. * Key Group ID = 0x1D
	     */
	    
	    /** 
	     * Gateway type id to identify the gateway type
	     * uint
	     */
	    public static final int Z7_KEY_IM_GATEWAY_TYPE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 1);
	    
	    /**
	     * Instant Messaging Gateway capabilities
	     * Vector_Of_Uint  
	     */
	    public static final int Z7_KEY_IM_CAPABILITIES = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 2);
	    
	    /**
	     * Gateway id for the registered im account gateways
	     * CustomOctets
	     */
	    public static final int Z7_KEY_IM_GATEWAY_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 3);
	    
	    /**
	     * Instant Messaging Gateway parameters
	     */
	    public static final int Z7_KEY_IM_GATEWAY_PARAMETERS = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 4);
	    
	    /**
	     * This is used to identify if it is a delete request or a normal request 
	     * for the account update query
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_IS_DELETE_REQUEST = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 5);
	    
	    /**
	     * User Id used to identify the user
	     * Octets
	     */
	    public static final int Z7_KEY_IM_USER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 6);
	    
	    /**
	     * User Nick Name to represent the user
	     * CustomOctets	
	     */
	    public static final int Z7_KEY_IM_NICKNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 7);
	    
	    /**
	     * TimeStamp
	     * Octets(64)
	     */
	    public static final int Z7_KEY_IM_TIMESTAMP = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 8);
	    
	    /**
	     * Presence Type (Available & Unavailable)
	     * UByte
	     */
	    public static final int Z7_KEY_IM_PRESENCE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 9);
	    
	    /**
	     * Short Text about the presence type
	     * Octets(256)
	     */
	    public static final int Z7_KEY_IM_STATUS_TEXT = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 10);
	    
	    /**
	     * Is subscription approved from friend or not
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_FROM_SUBSCRIPTION = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 11);
	    
	    /**
	     * Is subscription request was sent to friend or not
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_TO_SUBSCRIPTION = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 12);
	    
        /**
	     * Groups List
	     * Vector of Octets
	     */
	    public static final int Z7_KEY_IM_GROUPS = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 13);
	    
	    /**
	     * Supported gateways  
	     * map (Key is gateway type id and value is the supported configuration parameters and this can be null for some gateway types)
	     * Map of Common Package with Vector of Int
	     */
	    public static final int Z7_KEY_IM_SUPPORTED_GATEWAYS = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 14);
	    
	    /**
	     * Flag set by 7server if the contact detail bodies are completed or not
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_IS_COMPLETE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 15);
	    
	    /**
	     * Configured Gateways  
	     * map (Key is gateway id and value is the configured parameters for the gateway)
	     * Map of map with key Uc and value String
	     */
	    public static final int Z7_KEY_IM_CONFIGURED_GATEWAYS = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 16);
	    
	    /**
	     * Error for some specific operation like add contact error
	     * UInt
	     */
	    public static final int Z7_KEY_IM_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 17);
	    
	    /**
	     * Gateway Status (Online, Offline, Unknown)
	     * UByte
	     */
	    public static final int Z7_KEY_IM_GATEWAY_STATUS = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 18);
	    
	    /**
	     * Operation mode  
	     * UByte
	     */
	    public static final int Z7_KEY_IM_OPERATION_MODE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 19);
	    
	    /**
	     * Type of a message. Is it a Received or Sent Message
	     * UByte
	     */
	    public static final int Z7_KEY_IM_MESSAGE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 20);
	    
	    /**
	     * User ID of a Sender
	     * Octets
	     */
	    public static final int Z7_KEY_IM_FROM_USER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 21);
	    
	    /**
	     * User Id of a Receiver
	     * Octets
	     */
	    public static final int Z7_KEY_IM_TO_USER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 22);
	    
	    /**
	     * Thread Id of each message
	     * CustomOctets
	     */
	    public static final int Z7_KEY_IM_THREAD_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 23);
	    
	    /**
	     * The content Type
	     * String
	     */
	    public static final int Z7_KEY_IM_CONTENT_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 24);
	    
	    /**
	     * Subject of a Message
	     * Octets(64)
	     */
	    public static final int Z7_KEY_IM_SUBJECT = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 25);

	    /**
	     * Body of a Message
	     * Octets(512)
	     */
	    public static final int Z7_KEY_IM_BODY = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 26);
	    
	    /**
	     * Roster List for the user
	     * VectorMap
	     */
	    public static final int Z7_KEY_IM_ROSTER = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 27);
	    
	    /**
	     * Resource
	     * Octets(256)
	     */
	    public static final int Z7_KEY_IM_RESOURCE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 28);
	    
	    /**
	     * Sender User Resource  
	     * Octets(256)
	     */
	    public static final int Z7_KEY_IM_FROM_RESOURCE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 29);
	    
	    /**
	     * Receiver User Resource
	     * Octets(256)
	     */
	    public static final int Z7_KEY_IM_TO_RESOURCE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 30);
	    
	    /**
	     * To set a flag if its the last message in a thread
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_LAST_MESSAGE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 31);
	    
	    /**
	     * Unread Count of messages in a thread
	     * Uint32
	     */
	    public static final int Z7_KEY_IM_UNREAD_MESSAGE_COUNT = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 32);
	    
	    /**
	     * InActive Presence type such as Away, Idle etc
	     * UByte
	     */
	    public static final int Z7_KEY_IM_INACTIVE_PRESENCE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 33);
	    
	    /**
	     * Short Text to show the inactive status
	     * Octets(256)
	     */
	    public static final int Z7_KEY_IM_INACTIVE_STATUS_TEXT = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 34);
	    
	    /**
	     * Is Auto login is enabled or not
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_AUTO_LOGIN = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 35);
	    
	    /**
	     * Is Save Password enabled or not
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_SAVE_PASSWORD = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 36);
	    
	    /**
	     * Password for the Chat Account
	     * CustomOctets
	     */
	    public static final int Z7_KEY_IM_PASSWORD = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 37);
	   
	    /**
	     * Operation mode change Reason 
	     * UByte
	     */
	    public static final int Z7_KEY_IM_OPERATION_MODE_CHANGE_REASON = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 38);
	    
	    /**
	     * Flag to set thread saving  
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_SAVE_THREAD_FLAG = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 39);
	    
	    /**
	     * Resource map which contains each resource and its corresponding presence details 
	     * entity map contains 2 String keys, i) resource, ii) status code, iii) type, iv) status Text 
	     * map with key  Uc and value map entity
	     */
	    public static final int Z7_KEY_IM_RESOURCE_PRESENCE_MAP = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 40);
	    
	    /**
	     * Avater MD5 Hash Value
	     * binary buffer
	     */
	    public static final int Z7_KEY_IM_AVATAR_HASH = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 41);

	    /**
	     * Image Type
	     * Octets
	     */
	    public static final int Z7_KEY_IM_IMAGE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 42);

	    /**
	     * Image Data
	     * binary buffer
	     */
	    public static final int Z7_KEY_IM_IMAGE_DATA = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 43);

	    /**
	     * Store Avatar file Path  
	     * String
	     */
	    public static final int Z7_KEY_IM_AVATAR_FILE_PATH = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 44);

	    /**
	     * IM contact State reset flag
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_STATE_RESET_FLAG = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 45);

	    /**
	     * OwnRoster if this roster is my OwnRoster.
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_OWN_ROSTER = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 46);

	    /**
	     * The IM group code 29 packs to 1053, so this key is 1053 * 1024 + 47 = 1,078,319. The IM
	     * block is not declared in numeric order: 111 to 116 come before 100 to 110. Codes 72 to
	     * 74, 76 to 79, 82 to 99 and 105 to 109 have no name, so check the whole block before
	     * picking a code.
	     */
	    public static final int Z7_KEY_IM_PROTOCOL_VERSION = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 47);
	    
	    /**
	     * ISP Session Id (Format: 7TP session id/isp session id as 10/12 character string)
	     * map with key Uc and value map entity
	     */
	    public static final int Z7_KEY_IM_FILE_TRANSFER_SESSION_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 48);
	    
	    /**
	     * For sending the ISP file information List in the notification .
	     * map of a map with key Uc and value map entity
	     */
	    public static final int Z7_KEY_IM_FILE_TRANSFER_FILELIST = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 49);
	    
	    /**
	     * This is used to provide a sequence no for each file meta data 
	     * UInt
	     */
	    public static final int Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 50);
	    
	    /**
	     * Code 51 gives 1,078,323. This is a different key from Z7_KEY_IM_FILE_TRANSFER_SESSION_ID
	     * at code 48.
	     */
	    public static final int Z7_KEY_IM_FILE_TRANSFER_ISP_SESSION_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 51);
	    
	    /**
	     * Option for client confirmation for starting the file transfer
	     * UB
	     */
	    public static final int Z7_KEY_IM_FILE_TRANSFER_OPTION = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 52);
	    
	    /**
	     * To Accept or Reject the externap Invite from Client
	     * 	0 Accept -> Invite_Reply_Accept
            1 Reject -> INVITE_REPLY_REJECT
	     * UB
	     */
	    public static final int Z7_KEY_IM_FILE_TRANSFER_INVITE_REPLY = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 53);
	    
	    /**
	     * MUC Room Id
	     * String
	     */
	    public static final int Z7_KEY_IM_MUC_ROOM_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 54);
	    
	    /**
	     * MUC Nickname
	     * Octets
	     */
	    public static final int Z7_KEY_IM_MUC_NICKNAME = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 55);
	    
	    /**
	     * MUC Invitees
	     * VectorMap
	     */
	    public static final int Z7_KEY_IM_MUC_INVITEES = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 56);
	    
	    /**
	     * MUC Thread ID
	     * String
	     */
	    public static final int Z7_KEY_IM_MUC_THREAD_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 57);
	    
	    /**
	     * MUC Comment
	     * String
	     */
	    public static final int Z7_KEY_IM_MUC_COMMENT = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 58);
	    
	    /**
	     * MUC Invite Reply
	     * String
	     */
	    public static final int Z7_KEY_IM_MUC_INVITE_REPLY = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 59);
	    
	    /**
	     * MUC Presence Type
	     * UB
	     */
	    public static final int Z7_KEY_IM_MUC_PRESENCE_TYPE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 60);
	    
	    /**
	     * MUC External Invite Entry with its respective Ids in xml format and Invite Message
	     * String
	     */
	    public static final int Z7_KEY_IM_EXTERNAL_INVITE_ENTRY = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 61);
	    
	    /**
	     * External Invite Phone List
	     * VectorMap
	     */
	    public static final int Z7_KEY_IM_EXTERNAL_INVITE_PHONE_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 62);
	    
	    /**
	     * Email List for External Invite 
	     * VectorMap
	     */
	    public static final int Z7_KEY_IM_EXTERNAL_INVITE_EMAIL_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 63);
	    
	    /**
	     * Invitors Name for MUC invite
	     * String
	     */
	    public static final int Z7_KEY_IM_EXTERNAL_INVITE_INVITORS_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 64);
	    
	    /**
	     * Stores External Invite String
	     * String
	     */
	    public static final int Z7_KEY_IM_EXTERNAL_INVITE_OPAQUE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 65);
	    
	    /**
	     * Stores list of msisdn numbers of Phone Book numbers which are IM users in different networks from current network.
	     * UCVectorMap
	     */
	    public static final int Z7_KEY_IM_SUBSCRIBE_NETWORK_CHANGE_PHONE_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 66);
	    
	    /**
	     * SignIn Invisible
	     * Boolean
	     */
	    public static final int Z7_KEY_IM_SIGNIN_INVISIBLE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 67);
	    
	    /**
	     * MUC Attendees
	     * VectorMap with key as userId and type as value
	     */
	    public static final int Z7_KEY_IM_MUC_ATTENDEES= Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 68);
	    
	    /**
	     * status a particular room currently stores to check if a room is a Favorite Room or UnFavorite Room
	     * 
	     */
	    public static final int Z7_KEY_IM_MUC_ROOM_STATUS= Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 69);
	    
	    /**
	     * summarytype for Favorites and UnFavorites
	     * 
	     */
	    public static final int Z7_KEY_IM_SUMMARY= Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 70);
	    
	    /**
	     * operation mode sent to 7 Server
	     * 
	     */
	    public static final int Z7_KEY_IM_PREV_OPERATION_MODE= Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 71);
	    
	    /**
	     * Ecom Name/Nick Name of User to display in UI
	     * string
	     */
	    public static final int Z7_KEY_IM_DISPLAYNAME= Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 75);
	    
	    /**
	     * MUC External Invite Entry Out of Band with its respective Ids in xml format and Invite Message
	     * String
	     */
	    public static final int Z7_KEY_IM_INVITE_OUT_BAND = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 80);
	    
	    /**
	     * MUC External Invite Message
	     * String
	     */
	    public static final int Z7_KEY_IM_EXTERNAL_INVITE_MESSAGE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 81);
	    
	    /**
	     * Stores String of all Ping IDs of Users of an Address book
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_ADDR_BOOK_USER_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 111);
	    
	    /**
	     * Stores String of all Contact Ids of Users of an Address Book
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_ADDR_BOOK_CONTACT_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 112);
	    
	    /**
	     * stores a Hashtable where Keys = Phone Number of Users and Value = Display Name of User
	     */
	    public static final int Z7_KEY_IM_PING_ADDR_BOOK_PHONE_NUMBER = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 113);
	    
	    /**
	     * stores a Hashtable where Keys = EMail Address of Users and Value = Display Name of User
	     */
	    public static final int Z7_KEY_IM_PING_ADDR_BOOK_EMAIL = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 114);
	    
	    /**	
	     * Boolean to check A Livenote Request or Post of Addr Book	
	     * boolean	
	     */	
	    public static final int Z7_KEY_IM_PING_USER_ADDR_BOOK_ADD_AND_UPDATE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 115);	
	    	
	    /**	
	     * Boolean to check A Delete Request or Post of Addr Book	
	     * boolean	
	     */	
	    public static final int Z7_KEY_IM_PING_USER_ADDR_BOOK_DELETE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 116);
	    
	    
	    /**
	     * Key Element for Profile ID 
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_PROFILE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 100);
	    
	    /**
	     * Key Element for Profile Phone Number
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_PROFILE_PHONE_NUMBER = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 101);
	    
	    /**
	     * Key Element for Profile Email Address
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_PROFILE_EMAIL = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 102);
	    
	    /**
	     * Key Element for Profile First Name
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_PROFILE_FIRST_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 103);
	    
	    /**
	     * Key Element for Profile Last Name
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_PROFILE_LAST_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 104);
	    
	    /**
	     * Key Element for Profile from People Profile Info
	     * String
	     */
	    public static final int Z7_KEY_IM_PING_PROFILE = Z7_MAKE_KEY(Z7_KEY_GROUP_INSTANT_MESSAGING, 110);
	    
	    /** 
	     * PING service keys. Keys within this group are used by the PING Service.
	     * They have Z7 defined meanings, as described in the communication protocol specification.
	     * Key Group ID = 0x64
	     */
	    
	    /**
	     * Versions of the parent Service
	     * VectorUint
	     */
	    public static final int Z7_KEY_PING_PACKAGE_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_PING, 0);
	    
	    /**
	     * Version
	     * UInt
	     */
	    public static final int Z7_KEY_PING_VERSION = Z7_MAKE_KEY(Z7_KEY_GROUP_PING, 1);
	    
	    /**
	     * Actual Content or binary data
	     * binary buffer
	     */
	    public static final int Z7_KEY_PING_BINARY_PAYLOAD = Z7_MAKE_KEY(Z7_KEY_GROUP_PING, 10);
	    
	    /**
	     * Actual Content or Text data
	     * String
	     */
	    public static final int Z7_KEY_PING_TEXT_PAYLOAD = Z7_MAKE_KEY(Z7_KEY_GROUP_PING, 11);
	    
	    /**
	     * Service descriptor
	     * String
	     */
	    public static final int Z7_KEY_PING_SERVICE_DESCRIPTOR = Z7_MAKE_KEY(Z7_KEY_GROUP_PING, 12);
	    
	    /**
	     * Key identifying the data
	     * String
	     */
	    public static final int Z7_KEY_PING_SERVICE_KEY = Z7_MAKE_KEY(Z7_KEY_GROUP_PING, 13); 

	    
	    /**
	     * HTTP Push Cache Service content ID . Keys within this group are used by HTTP Push Cache Service. All Responses and Notifications (locally or from server) will have this content ID . They have Z7 defined meanings, as described in the communication protocol specification. Key Group ID = 0x1B */
	    /**
	     * Poll Request for url to be polled
	     * String
	     */
	    public static final int Z7_KEY_TH_POLL_REQUEST_URL = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 101);
	    
	    /**
	     * Poll Request for headers. Encoding (binary, text) is deduced from the specific header value:
	     * Content-Type is expected to contain text headers. Cookie header is expected to contain binary headers.
	     * Any other header type is also interpreted as text.
	     * A value not used for PollRequest Item (treated as NULL).
	     * map with ey String and value Vector 8 (of Strings)
	     */
	    public static final int Z7_KEY_TH_POLL_REQUEST_HEADER_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 102);
	    
	    /**
	     * Poll Request Id: binary buffer of ID string.
	     * Can be null and will be generated locally in such case if not sent in a request.
	     * CustomOctets
	     */
	    public static final int Z7_KEY_TH_POLL_REQUEST_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 103);
	    
	    /**
	     * The content of the poll response ID.
	     * binary buffer of ID string.
	     * CustomOctets
	     */
	    public static final int Z7_KEY_TH_POLL_RESPONSE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 104);
	    
	    /**
	     * Describes to which client the request/response data is addressed.
	     * Format: "," separated list of client IDs
	     * VectorMap of 8-bit VectorMap 
	     */
	    public static final int Z7_KEY_TH_CLIENT_ID_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 105);

	    /**
	     * Time in seconds the request is considered being sent from client.
	     * The value is used to stop the request if response cannot be received within that time.
	     * Additionally, it is used as minimal interval between the push request fetching from cache in server.
	     * UInt
	     */
	     public static final int Z7_KEY_TH_POLL_REQUEST_TIME_TO_LIVE_IN_SECONDS = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 106);
	     
	     /**
	      * The interval between two consecutive server polls in seconds.
	      * UInt
	      */
	     public static final int Z7_KEY_TH_POLL_REQUEST_INTERVAL_IN_SECONDS = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 107);
	     
	     /**
	      * The request body corresponding to the request header.
	      * binary buffer.
	      * CustomOctets
	      */
	     public static final int Z7_KEY_TH_POLL_REQUEST_BODY = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 108);
	     
	     /**
	      * The most recent timestamp the heartbeat was sent
	      * Long
	      */
	     public static final int Z7_KEY_TH_HEARTBEAT_TIMESTAMP = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 109);
	     
	     /**
	      * Poll Response error
	      */
	     public static final int Z7_KEY_TH_RESPONSE_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 110);
	      
	     /**
	      * HTTP push cache keys live in group code 27 (packed 1051) and use key codes 101 to 130.
	      * Z7_KEY_GROUP_BILLING packs to the same 1051, and its only key uses code 0, so a new key
	      * in either set must take a code the other does not use. This key is 1051 * 1024 + 111 =
	      * 1,076,335.
	      */
	     public static final int Z7_KEY_TH_POLL_REQUEST_CACHE_CONTENT = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 111);
	     
	     /**
	      * Code 112 gives 1,076,336.
	      */
	     public static final int Z7_KEY_TH_RESPONSE_CACHED_DATA = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 112);
	     
	     /**
	      * Response read timeout in seconds.
	      * UInt
	      */
	     public static final int Z7_KEY_TH_POLL_REQUEST_READ_TIMEOUT = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 113);
	     
	     /**
	      * Crc32 response data hash.
	      * Crc32
	      */
	     public static final int Z7_KEY_TH_RESPONSE_DATA_HASH = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 114);
	     
	     /**
	      * The delay interval in seconds used in long polling requests.
	      * UInt
	      */
	     public static final int Z7_KEY_TH_POLL_LONG_DELAY_IN_SECONDS = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 115);
	     
	     /**
	      * Id of the task if Poll response contains this task item - 
	      * inside this task id, MailSyncMessage is to be extracted
	      * uint32
	      */
	     public static final int Z7_KEY_TH_POLL_TASK_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 116);
	     
	     /**
	     * Boolean which indicated whether data caching is supported by server or not
	     */
	     public static final int Z7_KEY_TH_RESPONSE_DATA_CACHING_SUPPORTED = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 117);

	     /**
	     * The max clumping delay value that is used for server push
	     * uint32
	     */
	     public static final int Z7_KEY_TH_POLL_REQUEST_MAX_NOTIFICATION_DELAY_IN_SECONDS = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 118);
	     
	     /**
	      * This is a boolean which will denote 7C side clumping enable/disable
	     */
	     public static final int Z7_KEY_TH_SET_CLUMPING_REQUEST_ENABLED = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 119);
	     
	     /**
	     * This is a boolean which will denote 7Server side clumping enable/disable
	      */
	     public static final int Z7_KEY_TH_SET_CLUMPING_RESPONSE_ENABLED = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 120);

	     /**
	      * The temporary-poll request and response keys are adjacent, at codes 121 and 122
	      * (1,076,345 and 1,076,346).
	      */
	     public static final int Z7_KEY_TH_POLL_REQUEST_TEMPORARY_POLL = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 121);

	     public static final int Z7_KEY_TH_POLL_RESPONSE_TEMPORARY_POLL = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 122);
	     
	     public static final int Z7_KEY_TH_POLL_REQUEST_EXCEPTION_HANDLING_PARAMS = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 123);
	     
	     /**
	      * Codes 124 to 130 run in one unbroken sequence. The group can take codes up to 1023
	      * before a key spills into group code 28.
	      */
	     public static final int Z7_KEY_TH_CONTENT_HANDLERS = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 124);
	     
	     public static final int Z7_KEY_TH_CONTENT_HANDLER_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 125);

	     public static final int Z7_KEY_TH_CONTENT_HANDLER_PROPERTY_SECRET = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 126);
	     
	     public static final int Z7_KEY_TH_CONTENT_HANDLER_PROPERTY_PATTERN = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 127);
	     
	     public static final int Z7_KEY_TH_CONTENT_HANDLER_PROPERTY_ENCODING = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 128);
	     
	     public static final int Z7_KEY_TH_CONTENT_HANDLER_PROPERTY_TIME_PARAMETER = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 129);
	     
	     public static final int Z7_KEY_TH_CONTENT_HANDLER_PROPERTY_TIME_HEADER = Z7_MAKE_KEY(Z7_KEY_GROUP_HTTP_PUSH_CACHE, 130);
	      
		 /** Profile Policy Management service keys. Keys within this group are used by the Profile Policy Management Service.
		     They have Z7 defined meanings, as described in the communication protocol specification.
		     Key Group ID = 0x21. */
		 public static final int Z7_KEY_PM_ERROR = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 1);
		 
		 /**
		  * Profile policy group code 33 packs to 1057. Codes 1 to 10 run without gaps, and this
		  * key is 1057 * 1024 + 2 = 1,082,370.
		  */
		 public static final int Z7_KEY_PM_PROFILE = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 2);
		 
		 public static final int Z7_KEY_PM_IMPORTANCE = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 3);
		 
		 public static final int Z7_KEY_PM_POLICY_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 4);
		 
		 public static final int Z7_KEY_PM_POLICY_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 5);
		 
		 public static final int Z7_KEY_PM_POLICY_VALUE = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 6);
		 
		 public static final int Z7_KEY_PM_POLICY_KEY = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 7);
		 
		 public static final int Z7_KEY_PM_CACHE_INVALIDATE = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 8);
		 
		 public static final int Z7_KEY_PM_PROFILE_NAME = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 9);
		 
		 public static final int Z7_KEY_PM_PROFILE_APPS = Z7_MAKE_KEY(Z7_KEY_GROUP_PROFILE_POLICY_MANAGEMENT, 10);
		 
		 /** Topology service keys. Keys within this group are used by Topology Service.
		     They have Z7 defined meanings, as described in the communication protocol specification.
		     Key Group ID = 0x22. */
		 public static final int Z7_KEY_TOPOLOGY_SRC_ADDRESS = Z7_MAKE_KEY(Z7_KEY_GROUP_TOPOLOGY, 1);
		 
		 /** Wi-Fi Call Routing Service keys. Keys within this group are used by CRCS Service.
		     They have Z7 defined meanings, as described in the communication protocol specification.
		     Key Group ID = 0x1f. */
		 public static final int Z7_KEY_CRCS_LAST_BLOCK = Z7_MAKE_KEY(Z7_KEY_GROUP_CRCS, 1);
		 /**
		  * CRCS group code 31 packs to 1055, so this key is 1,080,320 + 2 = 1,080,322.
		  */
		 public static final int Z7_KEY_CRCS_LAST_RECORD = Z7_MAKE_KEY(Z7_KEY_GROUP_CRCS, 2);
		 
		 /** Custom keys. Keys within this group are used by 
		 Customer Extension Services. Key Group ID = 0x1E
		 */
		    
		 /** 
		 * Local Attachment Path
		 * String
		 */
		 public static final int Z7_KEY_CUSTOM_ATTACHMENT_LOCAL_PATH = Z7_MAKE_KEY(Z7_KEY_GROUP_CUSTOM, 101);
		 
		 /** IAS service keys. Keys within this group are used by IASConnector.
		  *  They have Z7 defined meanings, as described in the communication protocol specification.
		  *  Key Group ID = 0x22 */	     
		 public static final int Z7_KEY_IAS_ERROR= Z7_MAKE_KEY(Z7_KEY_GROUP_IAS, 1);
		 
		 /**
		  * The IAS group packs to 1058, so code 2 gives 1058 * 1024 + 2 = 1,083,394.
		  */
		 public static final int Z7_KEY_IAS_FOLDER_LIST = Z7_MAKE_KEY(Z7_KEY_GROUP_IAS, 2);
		 		 
		 public static final int Z7_KEY_IAS_NOTIF_TIMESTAMP= Z7_MAKE_KEY(Z7_KEY_GROUP_IAS, 3);
		
		/** Notification channel wait period. */
		public static final int Z7_KEY_NOTIFICATION_CHANNEL_WAIT_PERIOD = Z7_MAKE_KEY(Z7_KEY_GROUP_NOTIFICATION_CHANNEL, 0);
		 
		/* NOC keys. Keys within this group are used by NOC.
		     They have Z7 defined meanings, as described in the communication
		     protocol specification.
		     Key Group ID = 0xB. */
		public static final int Z7_KEY_NOC_NODE_STATUS = Z7_MAKE_KEY(Z7_KEY_GROUP_NOC, 1);
		
		/**
		 * NOC group code 11 packs to 1035. Host and instance IDs are 1,059,842 and 1,059,843. They
		 * differ from the plain ints TRIGGER_KEY_HOST_ID (6) and TRIGGER_KEY_INSTANCE_ID (7).
		 */
		public static final int Z7_KEY_NOC_HOST_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_NOC, 2);
		
		public static final int Z7_KEY_NOC_INSTANCE_ID = Z7_MAKE_KEY(Z7_KEY_GROUP_NOC, 3);

		/** Utility method to check if it needed to relay . Consider only the NOs which uses SMS as a default transport */
		public static boolean useRelayInfo(Z7TransportAddress address) {

			// A null address returns true rather than throwing. For a non-null address, the result
			// is true only when the host ID is 18 or less and is none of 4, 9, 14 or 15. Zero and
			// negative host IDs therefore also return true. Examples: host 3 gives true, host 4
			// gives false, and host 19 gives false.
			return (address == null || ((address.getHostId() <= 18) && (address
					.getHostId() != 4) && (address.getHostId() != 9 )
					&& (address.getHostId() != 14)
					&& (address.getHostId() != 15)));

		}
	    
	    /** IAP recognized update types */
		 public static final int UPGRADE_TYPE_NONE = -1;
		 /**
		  * UPGRADE_TYPE_NONE is -1, outside the range 0 to 2, so any non-negative value from this
		  * set names an actual upgrade type.
		  */
		 public static final int UPGRADE_TYPE_FORCED = 0;
		 public static final int UPGRADE_TYPE_OPTIONAL = 1;
		 public static final int UPGRADE_TYPE_SILENT = 2;
}
