/*
 * Shared constants for the ping UI: SQL selection strings with ? placeholders, query column
 * projections, and column-name and view-id arrays that pair by index. It also holds intent extra
 * keys, preference keys, and launch, status and result-code values. The selections are built from
 * ContactsContract column names when the class loads, so they follow the platform's Data table
 * column names.
 */
package com.pelvitec.Z7.app.ping.commons;

import android.provider.ContactsContract;

import com.pelvitec.Z7.R;

public class PingUIConstants {
	public static final int SERVICE_GALLERY_CENTER = 2;	
	public static final String UNKNOWN  = "";
	public static final String DELIM  = ",";
	/**
	 * Fragment reused inside NATIVE_CONTACTS_SERVICES_WHERE; its trailing space separates it from
	 * the closing parenthesis appended after it.
	 */
	public static final String PRESENCE_NOT_NULL ="presence.mode IS NOT NULL ";
	/**
	 * Used two ways: as a substring of the MIME type in NATIVE_CONTACTS_SERVICES_WHERE, and as an
	 * exact service value excluded by EVENT_IM_SERVICE_WHERE.
	 */
	public static final String FACEBOOK = "facebook";
	public static final class ServiceStatus{
		public static final int ON = 2;
		public static final int OFF = 3;		
	}
	public static final class IntentExtras{
		//Intent extra to retrieve chatId from intent
		public static final String EXTRA_INTENT_CHAT_ID 			= "chatId";
		//Intent extra to retrieve messageId from intent
		public static final String EXTRA_MESSAGE_ID 				= "message_id";
		//Intent extra to retrieve address of sender of message 
		public static final String EXTRA_INTENT_FROM_ADDRESS 		= "from";	
		//Intent extra to retrieve accountId from intent
		public static final String EXTRA_INTENT_ACCOUNT_ID			= "accountId";
	}
	//Launch settings
	// 	Launch always on application start
	public static final int LAUNCH_ALWAYS = 0;
	/**  Launch whenever new data is available. */
	public static final int LAUNCH_NEW_DATA = 1;
	/**  Never launch on application start. */
	public static final int LAUNCH_NEVER = 2;
	
	/**
	 * Takes one argument, the contact id. A Data row passes if its MIME type is exactly phone,
	 * email or IM, if its MIME type contains facebook anywhere, or if presence.mode is non-null.
	 * For args {"42"} it returns only such rows of contact 42, because the OR group is
	 * parenthesized and the contact-id test therefore applies to every branch.
	 */
	public static final String NATIVE_CONTACTS_SERVICES_WHERE = 
		ContactsContract.Data.CONTACT_ID +"=? AND "+
		"("+
		ContactsContract.Data.MIMETYPE + " = '"+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +"' OR "+
		ContactsContract.Data.MIMETYPE + " = '"+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE +"' OR "+
		ContactsContract.Data.MIMETYPE + " = '"+ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE +"' OR "+
		ContactsContract.Data.MIMETYPE + " like '%" + FACEBOOK + "%' OR "+
		PRESENCE_NOT_NULL+ 
		")";
    public static final String HB_APP_WHERE = "_id=?";
    public static final String[] HB_APP_PROJECTION = 
    {"_id", "app_id", "hb_status"};

     /**
      * Pairs by index with PUSH_ICONS_TO, four entries each; app_id and icon_local_path both map
      * to hb_logo.
      */
     public static final String[] PUSH_ICONS_FROM = {"app_id",
		 "icon_local_path", "title", 
		 "message" };
     
     public static final int[] PUSH_ICONS_TO = {R.id.hb_logo, R.id.hb_logo, 
       R.id.hb_title, R.id.hb_message};
        
	public static final String[] PING_EVENTS_PROJECTION = { 
		"_id", 
		"fk_contact_id", 
		"source_key", 
		"service", 
		"service_type",
		"date", 
		"message", 
		"acknowledged",
		"data1"};

     public static final String[] EVENTS_FROM = {"service", "message", "date"};
     
     public static final int[] EVENTS_TO = {R.id.event_icon, R.id.event_message, R.id.event_date};
     public static final Integer[] SOURCE_DRAWABLES = {R.drawable.email_icon, R.drawable.call_icon,  R.drawable.sms_icon, R.drawable.im_icon, R.drawable.facebook_icon};
     public static final String EVENT_WHERE = 
		"fk_contact_id = ?" ;		
	/**
	 * Two arguments in order: contact id, then service_type; events whose service is facebook are
	 * left out even when the type matches.
	 */
	public static final String EVENT_IM_SERVICE_WHERE = 
		"fk_contact_id = ? AND "+
		"(service <> '"+FACEBOOK+"' AND "+		
		"service_type=? )" ;		
	/**
	 * Three arguments in order: contact id, service, service_type. An event matches on either the
	 * service or the type, but only for that contact.
	 */
	public static final String EVENT_SERVICE_WHERE = 
		"fk_contact_id = ? AND "+
		"(service =? OR "+
		"service_type=? )" ;
	/**
	 * Pairs by index with PING_SVC_TO; HB_APP_FROM and HB_APP_TO reuse the same two view ids.
	 */
	public static final String[] PING_SVC_FROM = {"svc_id", "svc_status"};
	public static final int[] PING_SVC_TO = {R.id.main_icon, R.id.sub_icon};
			
	public static final String[] NATIVE_CONTACTS_SERVICES_PROJECTION = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
    /**
     * Matches by app_id, where HB_APP_WHERE matches by row _id; takes one argument.
     */
    public static final String HB_APP_ID_WHERE = "app_id=?";
    
	public static final String[] PING_CONTACT_CHAT_STATUS_PROJECTION = {"chat_status"};
	public static final String[] CONTACTS_PROJECTION = {ContactsContract.Contacts.DISPLAY_NAME};
	public static final String[] IM_DATA_COLUMNS = { ContactsContract.CommonDataKinds.Im.DATA,	ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL };

	public static final String[] PING_CONTACTS_GALLERY_PROJECTION = {
		"_id",
		"contact_id", 
		"chat_status",
	};

	/**
	 * Thirteen columns: the ten in PUSH_EVENTS_FROM plus _ID, sender icon and sender name, which
	 * have no entry in PUSH_EVENTS_TO.
	 */
	public static final String[] PUSH_EVENTS_PROJECTION = {
		PushEvent.PingMessage._ID, 
		PushEvent.PingMessage.SENDER_ICON,
		PushEvent.PingMessage.SENDER_NAME,
		PushEvent.PingMessage.PING_DATETIME,
		PushEvent.PingMessage.PING_TITLE,
		PushEvent.PingMessage.PING_TEXT,
		PushEvent.PingMessage.PING_PHONE,
		PushEvent.PingMessage.PING_EMAIL,
		PushEvent.PingMessage.PING_URL,
		PushEvent.PingMessage.PING_URI,
		PushEvent.PingMessage.PING_IMAGE,
		PushEvent.PingMessage.PING_VIDEO,
		PushEvent.PingMessage.PING_AUDIO
		};
	
	/**
	 * Ten entries, pairing by index with PUSH_EVENTS_FROM. Datetime goes to push_time and title to
	 * push_title; text, phone, email, URL and URI all go to push_text; image, video and audio all
	 * go to push_image. Several columns therefore target one view.
	 */
	public static final int[] PUSH_EVENTS_TO = {R.id.push_time, R.id.push_title, 
		R.id.push_text,R.id.push_text, R.id.push_text,
		R.id.push_text, R.id.push_text,
		R.id.push_image, R.id.push_image, R.id.push_image};

	public static final String[] PUSH_EVENTS_FROM = {PushEvent.PingMessage.PING_DATETIME,
		PushEvent.PingMessage.PING_TITLE,
		PushEvent.PingMessage.PING_TEXT,
		PushEvent.PingMessage.PING_PHONE,
		PushEvent.PingMessage.PING_EMAIL,
		PushEvent.PingMessage.PING_URL,
		PushEvent.PingMessage.PING_URI,
		PushEvent.PingMessage.PING_IMAGE,
		PushEvent.PingMessage.PING_VIDEO,
		PushEvent.PingMessage.PING_AUDIO};

	 public static final String[] HB_APP_FROM = 
	    {
       "app_id",
       "hb_status"
       };
	 public static final int[] HB_APP_TO = {R.id.main_icon, R.id.sub_icon};
	 public static final String[] HB_PROJECTION = 
     {
		"_id",
   		"app_id", 
   		"icon_local_path",
		"title",
		"message", 	
		"action"
		};
    
    public final static class PreferenceKeys {
		// Preference file name	
		public static final String PING_PREF_FILE_NAME= "ping_ui_global";
		// Preference key to launch the application on start
		public static final String GLOBAL_KEY_LAUNCH_SETTING = "launch_setting";
		//Preference key to keep past registered phone info
		public static final String GLOBAL_KEY_REGISTERED_PHONE = "registered_phone";
		//Preference key to keep setting for transparent layer
		public static final String GLOBAL_KEY_TRANSPARENCY = "transparency";		
	}
	
    //activity return code
    public final static class ActivityResultCodes {
    	//activity request return success
    	public final static int SUCCESS = 2;
    	//activity request return failure
    	public final static int FAIL 	= 3;
    	//activity request canceled
    	public final static int CANCEL 	= 4;    	    	    	
    }
}
