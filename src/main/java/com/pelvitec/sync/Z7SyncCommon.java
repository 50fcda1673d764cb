package com.pelvitec.sync;

/**
 * The Z7SyncCommon class defines some basic types used
 * by the sync system.
 */
public class Z7SyncCommon
{
	// public: constants

    /**
     * No sync state
     */
	public static final int SYNC_STATE_NONE = 0;

    /**
     * Sync pending
     */
	public static final int SYNC_STATE_PENDING = 1;

    /**
     * Send sync pending
     */
	public static final int SYNC_STATE_SEND_PENDING = 2;

    /**
     * Sync error
     */
	public static final int SYNC_STATE_ERROR = 3;

   /**
    * Version of the sync protocol.
    */
	public static final int Z7_SYNC_VERSION = 1;

   /**
    * Types of Sync Packages
	 * A sync package is used to wrap any sync data that is sent between the device and the
	 * Z7 Server
    */
	public static final byte Z7_SYNC_PKG_TYPE_UNKNOWN = 0;                      /*unknown package*/

	/**
	 * Package types are bytes, so any new type must stay within -128..127. The list currently runs
	 * from 0 to 12 with no gaps.
	 */
	public static final byte Z7_SYNC_PKG_TYPE_GET_UPDATES = 1;                  /*request for updates to specified folders*/
	public static final byte Z7_SYNC_PKG_TYPE_UPDATES = 2;                      /*change set for folders*/
	public static final byte Z7_SYNC_PKG_TYPE_START_FULL_ITEM_REFRESH = 3;      /*server to server*/
	public static final byte Z7_SYNC_PKG_TYPE_FULL_ITEM_REFRESH = 4;            /*full items for specified folders (add without removing)*/
	public static final byte Z7_SYNC_PKG_TYPE_RESULTS = 5;                      /*results for set of item changes (returns new timestamps, etc.)*/
	public static final byte Z7_SYNC_PKG_TYPE_GET_ITEM_DATA = 6;                /*request for data for specified item(s)*/
	public static final byte Z7_SYNC_PKG_TYPE_ITEM_DATA = 7;                    /*data for item(s)*/
	public static final byte Z7_SYNC_PKG_TYPE_CHECK_FOR_UPDATES = 8;            /*add, update, delete, and (based on mapIn) query for updates (multi-phase)*/
	public static final byte Z7_SYNC_PKG_TYPE_GET_INCONSISTENT_ITEMS = 9;       /*multi phase: first phase - request items that do not match digest values*/
	public static final byte Z7_SYNC_PKG_TYPE_INCONSISTENT_ITEMS = 10;          /*multi phase: second phase - data for items that do not match digest values*/
	public static final byte Z7_SYNC_PKG_TYPE_PURGE_FOLDER = 11;
	public static final byte Z7_SYNC_PKG_TYPE_PASSTHROUGH_DATA = 12; 
	

   /**
    * General types of sync data passed as an Object
	 */
	public static final int Z7_SYNC_CALL_TYPE_UNKNOWN = 0; 						/*Unknown call type*/
	public static final int Z7_SYNC_CALL_TYPE_DATA = 1; 							/*Data should be processed as a sync package*/
	public static final int Z7_SYNC_CALL_TYPE_REQUEST = 2; 						/*Data should be processed as a sync request*/
	public static final int Z7_SYNC_CALL_TYPE_RESPONSE = 3; 					/*Data should be processed as a sync response*/
	public static final int Z7_SYNC_CALL_TYPE_NON_ACKED_DATA = 4; 			/*Data should be processed as a sync package without any sync level ACK*/

   /**
    * Used to represent the default (i.e. top-level) sync folder.
	 */
	public static final int Z7_SYNC_FOLDER_ID_NONE = 0;

   /**
    * Default (primary) IDs for common client folders
	 */
	public static final int Z7_SYNC_FOLDER_ID_INBOX = Z7_SYNC_FOLDER_ID_NONE + 1;
	/**
	 * Each default folder ID is an offset from Z7_SYNC_FOLDER_ID_NONE, so changing NONE shifts
	 * them all. With NONE = 0, INBOX is 1 and SAVED is 7.
	 */
	public static final int Z7_SYNC_FOLDER_ID_OUTBOX = Z7_SYNC_FOLDER_ID_NONE + 2;
	public static final int Z7_SYNC_FOLDER_ID_TRASH = Z7_SYNC_FOLDER_ID_NONE + 3;
	public static final int Z7_SYNC_FOLDER_ID_DRAFTS = Z7_SYNC_FOLDER_ID_NONE + 4;
	public static final int Z7_SYNC_FOLDER_ID_SENT = Z7_SYNC_FOLDER_ID_NONE + 5;
	public static final int Z7_SYNC_FOLDER_ID_JUNK = Z7_SYNC_FOLDER_ID_NONE + 6;
	public static final int Z7_SYNC_FOLDER_ID_SAVED = Z7_SYNC_FOLDER_ID_NONE +7;
	
	
   /**
    * Predefined IDs for the sync system in the range from Z7_SYNC_PREDEFINED_ID_START (inclusive) to
    * Z7_SYNC_PREDEFINED_ID_END (exclusive).
    * <br><br>
    * Do not make assumptions of the following value.
    * Just consider anything under the following as predefined.
    *
    */
	public static final int Z7_SYNC_PREDEFINED_ID_START = 0;
	/**
	 * The range is start-inclusive and end-exclusive, so 4095 is the last predefined ID and 4096
	 * is the first ID outside it.
	 */
	public static final int Z7_SYNC_PREDEFINED_ID_END = 4096;

   /**
    * Predefined folder IDs for the sync system in the range from Z7_SYNC_PREDEFINED_FOLDER_ID_START (inclusive)
    * to Z7_SYNC_PREDEFINED_FOLDER_ID_END (exclusive).
    * <br><br>
    * Do not make assumptions of the following value.
    * Just consider anything under the following as predefined.
    *
    */
	public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_START = 0;
	/**
	 * The default folder IDs above (1 to 7) all lie inside this 0..99 range. A new default folder
	 * ID must stay below 100 to count as predefined.
	 */
	public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_END = 100;
	
   /**
    * Types of sync data handlers
    */
	public static short Z7_SYNC_HANDLER_CLIENT = 0x0000;
	public static short Z7_SYNC_HANDLER_SERVER = 0x0001;
	
   /**
    * Types of item updates
	 */
	public static final short Z7_SYNC_OP_UNKNOWN = 0; 								/*unknown operation*/
	/**
	 * Operation codes are consecutive ordinals from 0 to 9, not bits. DELETE_HARD (9) is a
	 * separate code from DELETE (3).
	 */
	public static final short Z7_SYNC_OP_ADD = 1; 									/*add item*/
	public static final short Z7_SYNC_OP_UPDATE = 2; 								/*update item*/
	public static final short Z7_SYNC_OP_DELETE = 3; 								/*delete item*/
	public static final short Z7_SYNC_OP_ITEM_REQUEST = 4; 							/*request item data*/
	public static final short Z7_SYNC_OP_ITEM_RESPONSE = 5; 							/*response with item data*/
	public static final short Z7_SYNC_OP_PRUNE = 6; 									/*prune item*/
	public static final short Z7_SYNC_OP_STATUS = 7; 									/*update item status (e.g. read/flagged)*/
	public static final short 	Z7_SYNC_OP_RESULT = 8;
	public static final short Z7_SYNC_OP_DELETE_HARD = 9; 							/*delete item*/	

           
       /**
    * Types of item state
	 */
	public final static  short Z7_SYNC_ITEM_STATE_NONE          =0x0000;
	/**
	 * Item states are single bits (0x01 up to 0x20), so several can be held in one short. For
	 * example, ADDED | UPDATED = 0x0003 and DELETED | PRUNED = 0x0014.
	 */
	public final static  short Z7_SYNC_ITEM_STATE_ADDED         =0x0001;        // Item was previously added during a sync operation
	public final static  short Z7_SYNC_ITEM_STATE_UPDATED       =0x0002;        // Item has been updated at least once
	public final static  short Z7_SYNC_ITEM_STATE_DELETED       =0x0004;
	public final static  short Z7_SYNC_ITEM_STATE_BAD           =0x0008;
	public final static  short Z7_SYNC_ITEM_STATE_PRUNED        =0x0010;
	public final static  short Z7_SYNC_ITEM_STATE_QUEUED        =0x0020;
       

   /**
    * Types of conflict resolution
	 */
	public static final int Z7_SYNC_RESOLVE_CLIENT_WINS = 0x0000;
	/**
	 * These are ordinals, with CLIENT_WINS as the zero value.
	 */
	public static final int Z7_SYNC_RESOLVE_SERVER_WINS = 0x0001;
	public static final int Z7_SYNC_RESOLVE_PROMPT = 0x0002;
	
   /**
    * Types of item change flags
	 */    
	public static final int Z7_SYNC_ITEM_CHANGE_FLAG_NONE           = 0x0000;
	/**
	 * Change flags are single bits meant to be OR-ed. FORCE_UPDATE | FORCE_IF_PRUNED gives 0x0003,
	 * and adding STORE_ONLY gives 0x000B.
	 */
	public static final int Z7_SYNC_ITEM_CHANGE_FLAG_FORCE_UPDATE   = 0x0001;  // Force the update, even if the items is normally good
	public static final int Z7_SYNC_ITEM_CHANGE_FLAG_FORCE_IF_PRUNED= 0x0002;  // Force the update ONLY if the item is normally pruned (probably use with the force flag)
	public static final int Z7_SYNC_ITEM_CHANGE_FLAG_DETECT_DUPLICATES=0x0004;  // Scan the sync map after the sync event occurs to determine if the same item has been synced more than once
	public static final int Z7_SYNC_ITEM_CHANGE_FLAG_STORE_ONLY     =0x0008;  // Store the item in the sync DB but do not update the GUI	

   /**
    * Types of Update flags
	 */
	public static final int Z7_SYNC_UPD_FLAG_DETECT_DUPLICATES = 0x0001;
	/**
	 * Update flags are bits as well, and all three together give 0x0007. A new flag needs the next
	 * unused bit, 0x0008, not the next integer.
	 */
	public static final int Z7_SYNC_UPD_FLAG_MERGE_DUPLICATES = 0x0002;
	public static final int Z7_SYNC_UPD_FLAG_RECEIVER_ENTRY_WINS= 0x0004;
	
	
	public static final short Z7_SYNC_PKG_FLAG_NONE = 0;                 /*no flags*/
	
	/**
	 * Package flags are bits. A package that needs an app-layer ack and also ends its item set
	 * carries 0x03.
	 */
	public static final short Z7_SYNC_PKG_FLAG_REQUIRES_APP_ACK = 0x01;  /*data was sent from the app layer, so it should be acked in the app layer, not as an object call*/
	public static final short Z7_SYNC_PKG_FLAG_END_OF_ITEM_SET = 0x02;  /*indicates this was the last package associated with this set of items*/

	   /**
		* Item data flags
		*/
	public static final int Z7_SYNC_DATA_FLAG_COMPLETE_OBJECT  = 0x0001;  /* The item data contains all data necessary for sync operations (e.g. the item still exists on the server)*/
	/**
	 * Data flags are bit values, not ordinals, so a new flag takes 0x0004.
	 */
	public static final int Z7_SYNC_DATA_FLAG_EMPTY_OBJECT     = 0x0002;  /* The item data is empty (i.e. the item has been deleted on the server)*/

	   /**
		* Folder content types
		*/
	public static final short Z7_SYNC_DATA_TYPE_UNKNOWN = 0;     /*unknown data type*/
	/**
	 * Folder data is type 1, and message data types start at 101.
	 */
	public static final short Z7_SYNC_DATA_TYPE_FOLDER = 1;      /*folder data*/

   /**
    * Message data types
    */
	public static final short Z7_SYNC_DATA_TYPE_MESSAGE_NORMAL = 101;  /* Normal message*/

	
   /**
	* Magic denotes a new data type not defined in this file.  This is used when the
	* actual type is not known at compile time
    */
	public static final short Z7_SYNC_DATA_TYPE_MAGIC = 32767;

   /**
	* Possible sync package priorities.  Higher priority requests are sent
	* first.
    */
	public static final short Z7_SYNC_UPDATE_PRIORITY_NONE = 0;        /* No priority specified*/
	/**
	 * Priorities compare by size, not by position in the list. HIGH (10) outranks MEDIUM (4),
	 * which outranks LOW (1), and NONE is 0.
	 */
	public static final short Z7_SYNC_UPDATE_PRIORITY_LOW = 1;         /* For items that are normally low priority*/
	public static final short Z7_SYNC_UPDATE_PRIORITY_MEDIUM = 4;      /* Default priority*/
	public static final short Z7_SYNC_UPDATE_PRIORITY_HIGH = 10;       /* For items that should be sent before all others*/

	/**
	* Possible discard reasons
	*/
	public final static short Z7_SYNC_DISCARD_REASON_MISC                       = 0;
	/**
	 * These shorts are the reason codes taken by itemPruned in the content handler.
	 */
	public final static short Z7_SYNC_DISCARD_REASON_ITEM_OUTSIDE_SYNC_WINDOW   = 1;
	public final static short Z7_SYNC_DISCARD_REASON_NOT_ENOUGH_SPACE           = 2;
	public final static short Z7_SYNC_DISCARD_REASON_FOLDER_NO_LONGER_SYNCED    = 3;
	
	
}
