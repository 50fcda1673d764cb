/*
 * Wraps one instant message as an IntArrayMap, storing each field under its own Z7Constants key:
 * gateway, message type, sender and recipient, timestamp, thread, content type, subject, body, MUC
 * room and error. Each field has a getter, a setter that puts the value and a has method that only
 * tests whether the key exists. getGatewayId and getInstantMessageType return fallback values when
 * their key is missing, so callers use the has methods to tell an absent field from a real one.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

import java.util.Date;

/**
 * {@link Z7InstantMessageRequest} contain details about IM request.
 * 
 */
public class Z7InstantMessageRequest extends IntArrayMap {

    public Z7InstantMessageRequest(){
        super();
    }

    /**
     * Lets an existing generic IntArrayMap be read and written through the typed accessors below.
     */
    public Z7InstantMessageRequest(IntArrayMap map){
        super(map);
    }

    /**
     * Returns -1 when no gateway id is stored; call hasGatewayId first if -1 could also be a real
     * id.
     */
    public int getGatewayId(){
    	return getInt(Z7Constants.Z7_KEY_IM_GATEWAY_ID, -1);
    }
    
    public void setGatewayId(int gatewayId){
    	// The value is boxed as an Integer because the map holds objects; getInt reads it back as
    	// an int.
    	put(Z7Constants.Z7_KEY_IM_GATEWAY_ID, new Integer(gatewayId));
    }
    
    public boolean hasGatewayId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_GATEWAY_ID);
    }

    /**
     * With no type key, this returns Z7_INSTANT_MESSAGE_CHAT (1) rather than NORMAL (0), so an
     * untyped request reads as a chat message.
     */
    public int getInstantMessageType(){
    	return getInt(Z7Constants.Z7_KEY_IM_MESSAGE_TYPE, Z7IMConstants.Z7_INSTANT_MESSAGE_CHAT);
    }

    public void setInstantMessageType(int instantMessageType){
    	put(Z7Constants.Z7_KEY_IM_MESSAGE_TYPE, new Integer(instantMessageType));
    }

    public boolean hasInstantMessageType(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MESSAGE_TYPE);
    }

    /**
     * The sender is split into a user id and a resource under separate keys, so either one may be
     * present without the other.
     */
    public String getFromUserId(){
    	return getString(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }

    public void setFromUserId(String userId){
    	put(Z7Constants.Z7_KEY_IM_FROM_USER_ID, userId);
    }
    
    public boolean hasFromUserId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }
    
    public String getFromResource(){
    	return getString(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
    }

    public void setFromResource(String resource){
    	put(Z7Constants.Z7_KEY_IM_FROM_RESOURCE, resource);
    }
    
    public boolean hasFromResource(){
    	return containsKey(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
    }
    
    public String getToUserId(){
    	return getString(Z7Constants.Z7_KEY_IM_TO_USER_ID);
    }

    public void setToUserId(String userId){
    	put(Z7Constants.Z7_KEY_IM_TO_USER_ID, userId);
    }
    
    public boolean hasToUserId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_TO_USER_ID);
    }
    
    public String getToResource(){
    	return getString(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
    }

    public void setToResource(String resource){
    	put(Z7Constants.Z7_KEY_IM_TO_RESOURCE, resource);
    }
    
    public boolean hasToResource(){
    	return containsKey(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
    }
    
    /**
     * The stored value is cast straight to Date, so an object of another type under this key makes
     * the call throw ClassCastException.
     */
    public Date getTimestamp(){
    	return (Date)get(Z7Constants.Z7_KEY_IM_TIMESTAMP);
    }

    public void setTimestamp(Date timestamp){
    	put(Z7Constants.Z7_KEY_IM_TIMESTAMP, timestamp);
    }
    
    public boolean hasTimestamp(){
    	return containsKey(Z7Constants.Z7_KEY_IM_TIMESTAMP);
    }
    
    /**
     * Z7InstantMessageResponse uses the same thread and room keys, so these values can be moved
     * into a response under unchanged keys.
     */
    public String getThreadId(){
    	return getString(Z7Constants.Z7_KEY_IM_THREAD_ID);
    }

    public void setThreadId(String threadId){
    	put(Z7Constants.Z7_KEY_IM_THREAD_ID, threadId);
    }
    
    public boolean hasThreadId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_THREAD_ID);
    }
    
    public String getContentType(){
    	return getString(Z7Constants.Z7_KEY_IM_CONTENT_TYPE);
    }

    public void setContentType(String contentType){
    	put(Z7Constants.Z7_KEY_IM_CONTENT_TYPE, contentType);
    }
    
    public boolean hasContentType(){
    	return containsKey(Z7Constants.Z7_KEY_IM_CONTENT_TYPE);
    }
    
    public String getSubject(){
    	return getString(Z7Constants.Z7_KEY_IM_SUBJECT);
    }

    public void setSubject(String subject){
    	put(Z7Constants.Z7_KEY_IM_SUBJECT, subject);
    }
    
    public boolean hasSubject(){
    	return containsKey(Z7Constants.Z7_KEY_IM_SUBJECT);
    }
    
    public String getBody(){
    	return getString(Z7Constants.Z7_KEY_IM_BODY);
    }

    public void setBody(String body){
    	put(Z7Constants.Z7_KEY_IM_BODY, body);
    }
    
    public boolean hasBody(){
    	return containsKey(Z7Constants.Z7_KEY_IM_BODY);
    }
    
    /**
     * Uses the same room key as the MUC classes, such as Z7MucExitRoomRequest and
     * Z7MucInviteReplyRequest.
     */
    public String getRoomId(){
    	return getString(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }

    public void setRoomId(String roomId){
    	put(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID, roomId);
    }
    
    public boolean hasRoomId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }
    
    /**
     * The no-argument form passes the IM error key to the inherited getError(int); Z7IMResponse
     * reads its error the same way.
     */
    public Z7Error getError(){
    	return getError(Z7Constants.Z7_KEY_IM_ERROR);
    }

    public void setError(Z7Error error){
    	put(Z7Constants.Z7_KEY_IM_ERROR, error);
    }
    
    public boolean hasError(){
    	return containsKey(Z7Constants.Z7_KEY_IM_ERROR);
    }
}
