/*
 * Builds ContentValues rows for the Ping database: source modules, services, ping events,
 * contacts, hot button messages and hot button apps. Every method returns a new ContentValues
 * keyed by literal column names and does not touch a database itself; the caller passes the result
 * to an insert or update. The per-source and per-service methods only fix constant arguments and
 * delegate, to getSourceModuleCV for source rows and to getPingEventCV for event rows, so the
 * column names for those two tables are kept in one place. The nested constant classes supply each
 * source's id string and its starting values.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.ContentValues;

/**
 * A utility class for common DB interactions with Ping database.
 */
public class PingDBUtility {
    
    // Source table utility methods
    
    public static ContentValues getSMSCV(){
        // Builds the SMS source row from SMSSourceConstants, so it holds "com.android.mms" with a
        // last event date of 0; the other three getters work the same way with their own constant
        // class.
        return getSourceModuleCV(SMSSourceConstants.S_IDSTR, SMSSourceConstants.LAST_EVENT_DATE, SMSSourceConstants.STATE);
    }
    public static ContentValues getCallLogCV(){
        return getSourceModuleCV(CallLogSourceConstants.S_IDSTR, CallLogSourceConstants.LAST_EVENT_DATE, CallLogSourceConstants.STATE);
    }
    public static ContentValues getZ7CV(){
        return getSourceModuleCV(Z7SourceConstants.S_IDSTR, Z7SourceConstants.LAST_EVENT_DATE, Z7SourceConstants.STATE);
    }
    public static ContentValues getHotButtonCV(){
        return getSourceModuleCV(HotButtonSourceConstants.S_IDSTR, HotButtonSourceConstants.LAST_EVENT_DATE, HotButtonSourceConstants.STATE);
    }
    
    
    /**
     * Writes only source_idstr and last_event_date. For example, getCallLogCV yields source_idstr
     * "com.android.calllog" and last_event_date 0.
     */
    public static ContentValues getSourceModuleCV(String sIdStr, long lastEventDate, int state){
        ContentValues cv = new ContentValues();
        cv.put("source_idstr", sIdStr);
        cv.put("last_event_date", lastEventDate);
        return cv;
    }
    
    /**
     * A service row is built with svc_status set to true, whatever service id is given.
     */
    public static ContentValues getSvcCV(String svcId){
        ContentValues cv = new ContentValues();
        cv.put("svc_id", svcId );
        cv.put("svc_status", true);
        return cv;
    }
    
    //Utility methods for Ping Event Table
    public static ContentValues getFacebookIMPingEventCV(long cid, 
                                               long sid, 
                                               String source_key, 
                                               long date, 
                                               String msg, 
                                               boolean ack){
        // Facebook IM events reuse the generic event row with service "facebook" and service_type
        // "im"; data1 is 0 because only call log events pass a type.
        return getPingEventCV(cid, sid, "facebook", "im", source_key, date, msg, ack, 0);
    }
    
    public static ContentValues getFacebookEmailPingEventCV(long cid, 
                                               long sid, 
                                               String source_key, 
                                               long date, 
                                               String msg, 
                                               boolean ack ){
        return getPingEventCV(cid, sid, "facebook", "email", source_key, date, msg, ack, 0);
    }
    
    /**
     * Same as the Facebook IM row except that the service name comes from the caller, while
     * service_type stays fixed at "im".
     */
    public static ContentValues getIMPingEventCV(long cid, 
                                               long sid,
                                               String svc,
                                               String source_key, 
                                               long date, 
                                               String msg, 
                                               boolean ack){
        return getPingEventCV(cid, sid, svc, "im", source_key, date, msg, ack, 0);
    }
    
    public static ContentValues getEmailPingEventCV(long cid, 
                                               long sid, 
                                               String svc,
                                               String source_key, 
                                               long date, 
                                               String msg, 
                                               boolean ack ){
        return getPingEventCV(cid, sid, svc, "email", source_key, date, msg, ack, 0);
    }
    /**
     * Call log events are the only wrapper that passes its own type into data1; their service is
     * "call" and their service_type is "phone", the same service_type that SMS events use.
     */
    public static ContentValues getCallLogEventCV(long cid, 
                                                 long sid, 
                                                 String source_key, 
                                                 long date, 
                                                 String msg, 
                                                 boolean ack,
                                                 int type ){
        return getPingEventCV(cid, sid, "call", "phone", source_key, date, msg, ack, type);
    }
    
    public static ContentValues getSMSEventCV(long cid, 
                                               long sid, 
                                               String source_key, 
                                               long date, 
                                               String msg, 
                                               boolean ack ){
        return getPingEventCV(cid, sid, "sms", "phone", source_key, date, msg, ack, 0);
    }
    
    /**
     * Every event wrapper above ends here, so renaming an event column only needs a change in this
     * method.
     */
    public static ContentValues getPingEventCV(long cid, 
                                               long sid, 
                                               String svc,
                                               String svcType,
                                               String source_key, 
                                               long date, 
                                               String msg, 
                                               boolean ack,
                                               int type ){
        ContentValues cv = new ContentValues();
        cv.put("fk_contact_id", cid);
        cv.put("fk_source_id", sid);
        cv.put("service", svc );
        cv.put("service_type", svcType );
        cv.put("source_key", source_key );
        cv.put("date", date );
        cv.put("message", msg );
        // ack is stored through the Boolean overload of ContentValues.put, and type goes into the
        // generic data1 column.
        cv.put("acknowledged", ack);
        cv.put("data1", type);
        
        return cv;
    }
    
    //Utility methods for Ping contacts Table
    public static ContentValues getPingContactUpdateCV(long crcValue, long crcValueSource, String displayName, String lookupKey, boolean starred, int relevanceState, boolean sourceChangeDetected){
        // Update row for a contact that already exists; it always overwrites crc,
        // source_related_crc, display_name, lookup_key, favorite and relevance_state.
        ContentValues cv = new ContentValues();
        cv.put("crc", crcValue );
        cv.put("source_related_crc", crcValueSource);
        cv.put("display_name",displayName);
        cv.put("lookup_key", lookupKey);
        cv.put("favorite", starred);
        cv.put("relevance_state", relevanceState);
        // When sourceChangeDetected is false, the subscribed key is left out entirely. An update
        // made with this row then keeps the stored subscription value instead of resetting it to
        // 0.
        if (sourceChangeDetected) {
        	//invalidate subscription if a contact has been changed on some of the sources
        	cv.put("subscribed", 0);
        }
        return cv;
    }
    
    public static ContentValues getPingContactInsertCV(String lookupKey, 
                                                         long contactId,
                                                         String displayName, 
                                                         int chatStatus,
                                                         long crcValue,
                                                         long crcValueSource,
                                                         boolean favorite){
        // Insert row for a new contact. Unlike the update row, it sets contact_id and chat_status.
        // It does not set relevance_state or subscribed, so those columns get whatever value the
        // table gives to omitted columns.
        ContentValues cv = new ContentValues();
        cv.put("lookup_key", lookupKey);
        cv.put("contact_id", contactId);
        cv.put("display_name",displayName);
        cv.put("chat_status", chatStatus);
        cv.put("crc", crcValue);
        cv.put("source_related_crc", crcValueSource);
        cv.put("favorite", favorite);
        return cv;
    }
    
    /**
     * Constants for each source module. Each class gives the id string stored in source_idstr,
     * plus a starting last event date and a state, both 0.
     */
    public static final class Z7SourceConstants{
        public static final String S_IDSTR = "com.selnorel.Z7";
        public static final long LAST_EVENT_DATE = 0;
        public static final int STATE = 0;
    }
    
    public static final class CallLogSourceConstants{
        public static final String S_IDSTR = "com.android.calllog";
        public static final long LAST_EVENT_DATE = 0;
        public static final int STATE = 0;
    }
    
    public static final class SMSSourceConstants{
        public static final String S_IDSTR = "com.android.mms";
        public static final long LAST_EVENT_DATE = 0;
        public static final int STATE = 0;
    }
    
    public static final class HotButtonSourceConstants{
        public static final String S_IDSTR = "com.pelvitec.hotbutton";
        public static final long LAST_EVENT_DATE = 0;
        public static final int STATE = 0;
    }
    
    //Utility methods for Hot Button Table
    public static ContentValues getHotButtonInsertCV(String appId, String message, String action, String iconLink){
        ContentValues cv = new ContentValues();
        cv.put("app_id", appId);
        cv.put("message", message);
        cv.put("action", action);
        cv.put("icon_link", iconLink);
        // The received time is the current time in milliseconds since the epoch, taken when this
        // row is built rather than when it is inserted.
        cv.put("date_received", System.currentTimeMillis());
        return cv;
    }
    
    /**
     * Sets only icon_local_path, so an update made with this row leaves every other hot button
     * column as it was inserted.
     */
    public static ContentValues getHotButtonUpdateCV(String localPath){
        ContentValues cv = new ContentValues();
        cv.put("icon_local_path", localPath);
        return cv;
    }
    
    //Utility methods for Hot Button App Table
    public static ContentValues getHotButtonAppInsertCV(String appName, String appId, boolean status){
        ContentValues cv = new ContentValues();
        cv.put("app_name", appName);
        cv.put("app_id", appId);
        // The boolean status is stored through the Boolean overload of put, in the same way as the
        // acknowledged and favorite columns.
        cv.put("hb_status", status);
        return cv;
    }
}
