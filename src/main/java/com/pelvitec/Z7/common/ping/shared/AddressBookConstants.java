package com.pelvitec.Z7.common.ping.shared;

import android.provider.ContactsContract;

import java.util.HashMap;

/**
 * Constants for Android device storage address book.
 */
public class AddressBookConstants {
    public static final String PRESENCE_NOT_NULL = "presence.mode IS NOT NULL ";
    /**
     * Maps IM protocol numbers to the authority used in imto URIs. The keys follow
     * ContactsContract Im.PROTOCOL_* values 0 to 8. It is filled in the static block below.
     */
    public static final HashMap<Integer, String> IM_AUTHORITY_MAP = new HashMap<Integer, String>();

    /**
     * Constants for Cursor for retrieving data.
     */
    public static final class ABWhereClauses {
    	
    	/**
    	 * Selection criteria to find contact by id.
    	 */
        public final static String AB_CONTACT_ID_WHERE     = ContactsContract.Data.CONTACT_ID + "=?";
        
    	/**
    	 * Selection criteria to extract contact entries by type.
    	 */
        public final static String AB_CONTACT_MIME_WHERE   = ContactsContract.Data.MIMETYPE + "=?";
     
    	/**
    	 * Selection criteria to find contact's entry by type 
    	 */
        public final static String AB_CONTACT_ID_MIME_WHERE = AB_CONTACT_ID_WHERE + " AND " + AB_CONTACT_MIME_WHERE;
        
        /**
         * Selection criteria for extracting IM related entries of specific 
         * contact including presence status
         */
        public final static String AB_IM_DATA_WHERE        = AB_CONTACT_ID_WHERE + " AND ( " + AB_CONTACT_MIME_WHERE + " OR " + PRESENCE_NOT_NULL + " ) ";
        
        /**
         * Selection criteria for extracting contact data by id from native contacts table
         */
        public final static String NATIVE_CONTACTS_ID_WHERE           = ContactsContract.Contacts._ID + "= ?";

        /**
         * Sort order for the query
         */
        public static final String NATIVE_CONTACTS_DISPLAY_NAME_SORT_ORDER = 
        	"DISPLAY_NAME ASC";
        
        /**
         * Query constraints for contacts available for display. At the moment it means the 
         * contact must have a non-empty display name
         */
        public static final String NATIVE_CONTACTS_DISPLAY_NAME_WHERE = 
        	"DISPLAY_NAME != ''";
        
        public ABWhereClauses() {
        }
    }

    /**
     * Constants for Cursor for any projection map that might be needed for cursors.
     */
    public static final class ABProjections {

        /**
    	 * Specify which columns we want returned. Note this varies
    	 * depending on the contacts type we're looking for.
         * All definitions are same for all types of data for IM source
         */
        public static final String[] IM_DATA_COLUMNS = new String[] {
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA5,
            ContactsContract.Data.DATA6,
            "mode",
        };

        /**
    	 * Specify which columns we want returned. Note this varies
    	 * depending on the contacts type we're looking for.
         * All definitions are same for all types of data for EMAIL source
         */
        public static final String[] EMAIL_DATA_COLUMNS = new String[] {
        	ContactsContract.CommonDataKinds.Email.DATA1,
        	ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY,
        	ContactsContract.CommonDataKinds.Email.IS_PRIMARY
        };

        /**
    	 * Specify which columns we want returned. Note this varies
    	 * depending on the contacts type we're looking for.
         * All definitions are same for all types of data for PHONE source
         */
        public static final String[] PHONE_DATA_COLUMNS = new String[] {
        	ContactsContract.CommonDataKinds.Phone.DATA1, 
        	ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
        	ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
        	ContactsContract.CommonDataKinds.Phone.TYPE
        };

        /**
         * Custom projection to extract contact's id from pim
         */
        public static final String[] NATIVE_CONTACTS_ID_PROJECTION = new String[] {
        	ContactsContract.Contacts._ID,
        };
        
        /**
         * Custom projection to extract contact's data from pim 
         */
        public static final String[] NATIVE_CONTACTS_DATA_PROJECTION = new String[] {
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.LOOKUP_KEY
        };

        /**
         * Custom projection to extract contact's name from pim
         */
        public static final String[] NATIVE_CONTACTS_DISPLAY_NAME_PROJECTION = new String[] {
            ContactsContract.Data.DISPLAY_NAME
        };

        public ABProjections() {
        }
    }

    static {
        // A key missing here makes AddressBookDataEntry fall back to the gtalk entry, key 5.
        IM_AUTHORITY_MAP.put(0, "aim");
        IM_AUTHORITY_MAP.put(1, "msn");
        IM_AUTHORITY_MAP.put(2, "yahoo");
        IM_AUTHORITY_MAP.put(3, "skype");
        IM_AUTHORITY_MAP.put(4, "qq");
        IM_AUTHORITY_MAP.put(5, "gtalk");
        IM_AUTHORITY_MAP.put(6, "icq");
        IM_AUTHORITY_MAP.put(7, "jabber");
        IM_AUTHORITY_MAP.put(8, "netmeeting");
    }


    /**
     * CTOR. Prevent instantiation.
     */
    private AddressBookConstants(){}
}
