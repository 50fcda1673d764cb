/*
 * Holds a sync entity's properties in one HashMap keyed by small Integer constants, alongside the
 * server, parent and client IDs inherited from SyncItem. Values go in through addItem under a
 * constant such as EMAIL_SUBJECT or PROPERTY_START_TIME and come back through typed getters that
 * cast the stored Object. A key must be read with the getter that matches the type stored under
 * it, or the cast throws ClassCastException. The overloads that take a default turn a missing key
 * into that default. setUid and getUid both use PROPERTY_CALENDAR_UID, and toString appends the
 * map only when mEnableSyncItemsToString is set.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The constants below are map keys, so each must hold a distinct value; two properties sharing a
 * number would overwrite each other in mSyncItems.
 */
public class SyncCollection extends SyncItem {

    //Incoming/Outgoing additional properties Start

    protected static final Integer EMAIL_TO = 1;
    /**
     * Keys are compared with Integer.equals by the HashMap, so any Integer with the same value
     * finds the entry, not only these constant objects.
     */
    protected static final Integer EMAIL_DISPLAY_NAME = 2;
    protected static final Integer EMAIL_FROM = 3;
    protected static final Integer EMAIL_CC = 4;
    protected static final Integer EMAIL_BCC = 5;
    protected static final Integer EMAIL_REPLY_TO = 6;
    protected static final Integer EMAIL_TIMESTAMP = 7;
    protected static final Integer EMAIL_SUBJECT = 8;
    protected static final Integer EMAIL_TEXT = 9;
    protected static final Integer EMAIL_FLAG = 10;
    protected static final Integer EMAIL_MEETING_REQUEST = 11;
    protected static final Integer EMAIL_MEETING_INFO = 12;
    protected static final Integer EMAIL_HTML = 13;
    protected static final Integer EMAIL_ATTACHMENTS = 14;
    protected static final Integer EMAIL_LOCAL_ID = 15;
    protected static final Integer EMAIL_MISSING_BODY_SIZE = 16;
    protected static final Integer EMAIL_FULL_EXPECTED_BODY_SIZE = 17;
    protected static final Integer EMAIL_EXISTING_BODY_SIZE = 18;
    protected static final Integer EMAIL_ACTION_TYPE = 19;
    protected static final Integer EMAIL_ORIGINAL_MESSAGE_ID = 20;
    protected static final Integer EMAIL_ORIGINAL_MESSAGE_HEADER = 21;
    protected static final Integer EMAIL_READ_FLAG = 22;
    protected static final Integer EMAIL_FAVORITE_FLAG = 23;
    protected static final Integer EMAIL_IMPORTANCE_FLAG = 24;

    
    
    /**
     * Folder keys continue the same numbering as the email keys, so one collection can mix entries
     * from several groups without clashes.
     */
    protected static final Integer FOLDER_TYPE = 25;
    protected static final Integer FOLDER_DISPLAY_NAME = 26;
    protected static final Integer FOLDER_IS_SYNCABLE = 27;
    
    /**
     * Calendar, meeting and attendee keys; setUid and getUid use PROPERTY_CALENDAR_UID from this
     * group.
     */
    protected static final Integer PROPERTY_RESPONSE_REQUESTED = 28;
    protected static final Integer PROEPRTY_INSTANCE_TYPE = 29;
    protected static final Integer PROPERTY_TIME_ZONE = 30;
    protected static final Integer PROPERTY_CALENDAR_UID = 31;
    protected static final Integer PROPERTY_ORGANIZER = 32;
    protected static final Integer PROPERTY_RECURRENC_ID = 33;
    protected static final Integer PROPERTY_EVENT_STATUS = 34;
    protected static final Integer PROPERTY_MEETING_STATUS = 35;
    protected static final Integer PROPERTY_REMINDER = 36;
    protected static final Integer PROPERTY_DTSTAMP = 37;
    protected static final Integer PROPERTY_BUSY_STATUS = 38;
    protected static final Integer PROPERTY_SUBJECT = 39;
    protected static final Integer PROPERTY_START_TIME = 40;
    protected static final Integer PROPERTY_DESCRIPTION = 41;
    protected static final Integer PROPERTY_LOCATION = 42;
    protected static final Integer PROPERTY_END_TIME = 43;
    protected static final Integer PROPERTY_ALL_DAY_EVENT = 44;
    protected static final Integer PROPERTY_SENSITIVITY = 45;
    protected static final Integer PROPERTY_RECURRENCE = 46;
    protected static final Integer PROPERTY_DEVICE_INFORMATION = 47;
    protected static final Integer PROPERTY_ATTENDEE_STATUS = 48;
    protected static final Integer PROPERTY_EMAIL = 49;
    protected static final Integer PROPERTY_NAME = 50;
    protected static final Integer PROPERTY_TYPE = 51;
    protected static final Integer PROPERTY_RELATIONSHIP = 52;
    protected static final Integer PROPERTY_REQUEST_ID = 53;
    protected static final Integer PROPERTY_COLLECTION_ID = 54;
    protected static final Integer PROPERTY_USER_RESPONSE = 55;
    protected static final Integer PROPERTY_DURATION = 56;
    /**
     * This key (57) is separate from PROPERTY_TIME_ZONE (30), so a value stored under one is not
     * returned when reading the other.
     */
    protected static final Integer PROPERTY_TIMEZONE = 57;
    protected static final Integer PROPERTY_ORGANIZER_NAME = 58;
    protected static final Integer PROPERTY_ORGANIZER_EMAIL = 59;
    protected static final Integer PROPERTY_STATUS = 60;
    protected static final Integer PROPERTY_SERVER_ID = 61;
    protected static final Integer PROPERTY_CLASS = 62;
    protected static final Integer PROPERTY_EXCEPTION_START_TIME = 63;
    protected static final Integer PROPERTY_DELETED = 64;    
    
    protected static final Integer PROPERTY_DEVICE_INFORMATION_STATUS = 66;    
    protected static final Integer PROPERTY_EMAIL_ADDRESSES_LIST = 67;
	
    /**
     * Contact field keys follow, without a group prefix.
     */
    protected static final Integer FIRST_NAME= 68;
    protected static final Integer LAST_NAME= 69;
    protected static final Integer MIDDLE_NAME= 70;
    protected static final Integer FILE_AS= 71;
    protected static final Integer SUFFIX= 72;
    protected static final Integer COMPANY_NAME= 73;
    protected static final Integer JOB_TITLE= 74;
    protected static final Integer EMAIL1_ADDRESS= 75;
    protected static final Integer EMAIL2_ADDRESS= 76;
    protected static final Integer EMAIL3_ADDRESS= 77;    
    protected static final Integer BUSINESS_TELEPHONE_NUMBER= 78;
    protected static final Integer BUSINESS2_TELEPHONE_NUMBER= 79;
    protected static final Integer MMS= 80;
    protected static final Integer BUSINESS_FAX_NUMBER= 81;
    protected static final Integer COMPANY_MAIN_PHONE= 82;
    protected static final Integer HOME_FAX_NUMBER= 83;
    protected static final Integer HOME2_TELEPHONE_NUMBER= 84;
    protected static final Integer HOME_TELEPHONE_NUMBER= 85;
    protected static final Integer MOBILE_TELEPHONE_NUMBER= 86;
    protected static final Integer CAR_TELEPHONE_NUMBER= 87;
    protected static final Integer RADIO_TELEPHONE_NUMBER= 88;
    protected static final Integer PAGER_NUMBER= 89;
    protected static final Integer ASSISTANT_TELEPHONE_NUMBER= 90;
    protected static final Integer IM_ADDRESS= 91;
    protected static final Integer IM_ADDRESS_2= 92;
    protected static final Integer IM_ADDRESS_3= 93; 
    protected static final Integer BUSINESS_ADDRESS_CITY= 94;
    protected static final Integer BUSINESS_ADDRESS_COUNTRY= 95;
    protected static final Integer BUSINESS_ADDRESS_POSTAL_CODE= 96;
    protected static final Integer BUSINESS_ADDRESS_STATE= 97;
    protected static final Integer BUSINESS_ADDRESS_STREET= 98;
    protected static final Integer HOME_ADDRESS_CITY= 99;
    protected static final Integer HOME_ADDRESS_COUNTRY= 100;
    protected static final Integer HOME_ADDRESS_POSTAL_CODE= 101;
    protected static final Integer HOME_ADDRESS_STATE= 102;
    protected static final Integer HOME_ADDRESS_STREET= 103;
    protected static final Integer OTHER_ADDRESS_CITY= 104;
    protected static final Integer OTHER_ADDRESS_COUNTRY= 105;
    protected static final Integer OTHER_ADDRESS_POSTAL_CODE= 106;
    protected static final Integer OTHER_ADDRESS_STATE= 107;
    protected static final Integer OTHER_ADDRESS_STREET= 108;  
    protected static final Integer YOMI_COMPANY_NAME= 109;
    protected static final Integer YOMI_FIRST_NAME= 110;
    protected static final Integer YOMI_LAST_NAME= 111;    
    protected static final Integer NICKNAME= 112;
    protected static final Integer ASSISTANT_NAME= 113;
    protected static final Integer MANAGER_NAME= 114;   
    protected static final Integer SPOUSE= 115;
    protected static final Integer DEPARTMENT= 116;
    protected static final Integer TITLE= 117;
    protected static final Integer OFFICE_LOCATION= 118;
    protected static final Integer CUSTOMER_ID= 119;
    protected static final Integer GOVERNMENT_ID= 120;
    protected static final Integer ACCOUNT_NAME= 121;   
    protected static final Integer ANNIVERSARY= 122;
    protected static final Integer BIRTHDAY= 123; 
    protected static final Integer WEBPAGE= 124;
    protected static final Integer PICTURE= 125;    
    
    protected static final Integer NOTE= 128;    
    protected static final Integer CHILDREN= 129;

    protected static final Integer CATEGORIES= 130;
    protected static final Integer SYNC_CLIENT_ID= 131;

    /**
     * Device information keys, read and written through the same map as every other group.
     */
    protected static final Integer PROPERTY_OS_LANGUAGE = 132;
    protected static final Integer PROPERTY_IMEI = 133;
    protected static final Integer PROPERTY_OS = 134;
    protected static final Integer PROPERTY_PHONE_NUMBER = 135;
    protected static final Integer PROPERTY_FRIENDLY_NAME = 136;
    protected static final Integer PROPERTY_MODEL = 137;
    
    /**
     * Keys for the source and destination folder and message IDs of a move.
     */
    protected static final Integer PROPERTY_DST_FLD_ID = 138;
    protected static final Integer PROPERTY_SRC_FLD_ID = 139;
    protected static final Integer PROPERTY_DST_MSG_ID = 140;
    protected static final Integer PROPERTY_SRC_MSG_ID = 141;
    protected static final Integer PROPERTY_CLIENT_ID = 142;
    
    protected static final Integer PROPERTY_MEETING_UID = 143;
    
    protected static final Integer PROPERTY_VISIBILITY = 144;
    
    protected static final Integer EMAIL_VOICE_MESSAGE = 145;
    
    protected static final Integer EMAIL_CONVERSATION_ID = 146;
    protected static final Integer EMAIL_CONVERSATION_INDEX = 147;
    protected static final Integer EMAIL_PREVIEW = 148;

    protected static final Integer EMAIL_CUSTOMIZED_FOLDER_TYPE = 149;
    
    protected static final Integer EMAIL_ESTIMATED_BODY_SIZE = 150;
    
    protected static final Integer PROPERTY_SYNC_FROM_SEARCH = 151;

    /**
     * Out-of-office keys; the start and end times here can be read with getDate when a Date was
     * stored.
     */
    protected static final Integer PROPERTY_OOF = 152;
    protected static final Integer PROPERTY_OOF_RESPONSE_STATUS = 153;
    protected static final Integer PROPERTY_OOF_STATE = 154;
    protected static final Integer PROPERTY_OOF_START_TIME = 155;
    protected static final Integer PROPERTY_OOF_END_TIME = 156;
    protected static final Integer PROPERTY_OOF_MSG_APPLIES_TO_INTERNAL = 157;
    protected static final Integer PROPERTY_OOF_MSG_APPLIES_TO_EXTERNAL_KNOWN = 158;
    protected static final Integer PROPERTY_OOF_MSG_APPLIES_TO_EXTERNAL_UNKNOWN = 159;
    protected static final Integer PROPERTY_OOF_ALLOW_FLAG = 160;
    
    protected static final Integer EMAIL_SENDER = 161;
    
    protected static final Integer PROPERTY_EMAIL_ADDRESSES_LIST_RESPONSE_STATUS = 162;
    
    //Incoming/Outgoing additional properties Finish
    
    private Map<Integer, Object> mSyncItems = new HashMap<Integer, Object>();
    
    /**
     * Leaves the inherited server ID null until setServerId is called.
     */
    public SyncCollection(){
    }
    
    /**
     * Off by default; subclasses set it to make toString append the whole property map.
     */
    protected boolean mEnableSyncItemsToString = false;
    
    /**
     * Passes the ID to SyncItem, which stores it through setServerId.
     */
    public SyncCollection(String serverId){
        super(serverId);
    }
    
    /**
     * A second call with the same key replaces the earlier value, and HashMap accepts a null
     * value, which getItem then cannot tell apart from a missing key.
     */
    public void addItem(Integer key, Object value){
    	mSyncItems.put(key, value);        
    }
    
    /**
     * Returns null both for an absent key and for a key stored with null; containsKey tells the
     * two apart.
     */
    public Object getItem(Integer key){
        return mSyncItems.get(key);
    }
    
    public boolean containsKey(Integer key) {
    	return mSyncItems.containsKey(key);
    }
    
    /**
     * Stops at the first key found, so {EMAIL_TO, EMAIL_CC} returns true as soon as EMAIL_TO is
     * present; an empty array returns false, and a null array throws NullPointerException in the
     * for-each.
     */
    protected boolean containsOneOfKeys(Integer []keys) {
    	for (Integer key : keys) {
    		if (containsKey(key)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * The cast throws ClassCastException if a non-String was stored under the key; a missing key
     * gives null.
     */
    public String getString(Integer key) {
    	return (String)mSyncItems.get(key);
    }
    
    /**
     * Returns the boxed value, so a missing key yields null rather than 0.
     */
    public Integer getInt(Integer key) {
    	return (Integer)getItem(key);
    }
    
    /**
     * With no entry, getInt(k, 0) returns 0; with Integer 5 stored it returns 5. A Long stored
     * under the key still fails in the cast inside getInt.
     */
    protected int getInt(Integer key, int defaultValue) {
    	Integer value = getInt(key);
    	
    	return value != null ? value : defaultValue;
    }
    
    /**
     * Integer and Long do not convert through this cast: storing Integer 5 and calling getLong
     * throws ClassCastException.
     */
    public Long getLong(Integer key) {
    	return (Long)getItem(key);
    }
    
    /**
     * Works like the int overload: a missing key, or one stored with null, returns defaultValue.
     */
    protected long getLong(Integer key, long defaultValue) {
    	Long value = getLong(key);
    	
    	return value != null ? value : defaultValue;
    }
    
    /**
     * A missing key gives null; a stored String such as "true" is not parsed and fails the cast.
     */
    public Boolean getBoolean(Integer key) {
    	return (Boolean)getItem(key);
    }
    
    /**
     * getBoolean(k, false) returns false when nothing is stored, and the stored value otherwise.
     */
    protected boolean getBoolean(Integer key, boolean defaultValue) {
    	Boolean value = getBoolean(key);
    	
    	return value != null ? value : defaultValue;
    }

    /**
     * The containsKey check returns null for a missing key before any cast; a stored value that is
     * not a Date throws ClassCastException.
     */
    protected Date getDate(Integer key) {
    	return containsKey(key) ? (Date)getItem(key) : null;
    }
    
    /**
     * Same pattern as getDate, for values stored as java.util.TimeZone.
     */
    protected TimeZone getTimeZone(Integer key) {
    	return containsKey(key) ? (TimeZone)getItem(key) : null;
    }
    
    /**
     * Writes under PROPERTY_CALENDAR_UID, replacing any UID already stored there.
     */
    public void setUid(String value) {
        addItem(PROPERTY_CALENDAR_UID, value);
    }
    
    /**
     * Returns null until setUid or addItem has stored a value under PROPERTY_CALENDAR_UID.
     */
    public String getUid() {
    	return getString(PROPERTY_CALENDAR_UID);
    }
    
	@Override
	public String toString() {
		// The initial capacity of 200 only sizes the buffer; longer output still grows it.
		StringBuilder sb = new StringBuilder(200);
		// Starts with the inherited server and parent IDs, then a newline, whether or not the map
		// is added.
		sb.append(super.toString());
		sb.append('\n');
		// When enabled, the entries appear in HashMap iteration order, which does not follow the
		// numeric order of the keys.
		if (mEnableSyncItemsToString) {
			sb.append(mSyncItems.toString());
		}
		
		return sb.toString();	
	}
}
