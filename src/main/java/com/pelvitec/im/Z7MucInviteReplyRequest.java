package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/**
 * {@link Z7MucInviteReplyRequest} contain details about the request submitted
 * by the recipient of MUC invitation to accept or to decline this invitation.
 * 
 */
public class Z7MucInviteReplyRequest extends IntArrayMap {
    
	/**
	 * Constructs a new {@link Z7MucInviteReplyRequest} with list of keys/value
	 * pairs from source arrays
	 * 
	 * @param map
	 *            The {@link IntArrayMap} to initialize values.
	 */
    public Z7MucInviteReplyRequest(IntArrayMap map){
        // Builds the reply from an existing map, keeping whatever keys it holds. Fields absent
        // from that map stay absent.
        super(map);
    }
    
	/**
	 * Constructs a new {@link Z7MucInviteReplyRequest}.
	 */
    public Z7MucInviteReplyRequest(){
        super();
    }
    
    
    /**
     * Returns the room id of the MUC chat room.
     * @return the room id of the MUC chat room.
     */
    public String getRoomId(){
    	// The room id uses the same key as the other MUC requests and responses.
    	return getString(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }
    
    /**
     * Sets the room id of the MUC chat room for this invite reply.
     * 
     * @param roomId
     *            the room id of the multi-user chat room.    
     */
    public void setRoomId(String roomId){
    	put(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID, roomId);
    }
    
	/**
	 * Checks if {@link Z7MucInviteReplyRequest} has room id.
	 * 
	 * @return true if {@link Z7MucInviteReplyRequest} has room id, false
	 *         otherwise.
	 */
    public boolean hasRoomId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }
    
	/**
	 * Returns the nickname of person who sends this MUC invite reply.
	 * 
	 * @return the nickname of person who sends this MUC invite reply.
	 */
    public String getFromNickname(){
    	// There is no separate key for the sender's nickname. It shares the generic MUC nickname
    	// key, so getNickname on other MUC classes reads the same entry.
    	return getString(Z7Constants.Z7_KEY_IM_MUC_NICKNAME);
    }
    
	/**
	 * Sets the nickname of person who sends this invite reply.
	 * 
	 * @param fromNickname
	 *            the nickname of person who sends this invite reply.
	 */
    public void setFromNickname(String fromNickname){
    	put(Z7Constants.Z7_KEY_IM_MUC_NICKNAME, fromNickname);
    }
    
	/**
	 * Checks if {@link Z7MucInviteReplyRequest} has from nickname.
	 * 
	 * @return true if {@link Z7MucInviteReplyRequest} has nickname, false
	 *         otherwise.
	 */
    public boolean hasFromNickname(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_NICKNAME);
    }
    
	/**
	 * Returns the user id of the person who sends this invite reply.
	 * 
	 * @return the user id of the person who sends this invite reply.
	 */
    public String getFromUserId(){
    	// The sender's user id uses the FROM user-id key, the same as
    	// Z7InstantMessageRequest.getFromUserId.
    	return getString(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }
    
	/**
	 * Sets the user id of the person who sends this invite reply.
	 * 
	 * @param userId
	 *            the user id of the person who sends this invite reply.
	 */
    public void setFromUserId(String userId){
    	put(Z7Constants.Z7_KEY_IM_FROM_USER_ID, userId);
    }
    
	/**
	 * Checks if{@link Z7MucInviteReplyRequest} has from user id.
	 * 
	 * @return true if{@link Z7MucInviteReplyRequest} has from user id, false
	 *         otherwise.
	 */

    public boolean hasFromUserId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }
    
	/**
	 * Returns the resource of the person who sends this invite reply.
	 * 
	 * @return the resource of the person who sends this invite reply.
	 */
    public String getFromResource(){
    	// The sender's resource uses the FROM resource key shared with message and attendee
    	// classes.
    	return getString(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
    }
    
	/**
	 * Sets the resource of the person who sends this invite reply.
	 * 
	 * @param resource
	 *            the resource of the person who sends this invite reply
	 */
    public void setFromResource(String resource){
    	put(Z7Constants.Z7_KEY_IM_FROM_RESOURCE, resource);
    }
    
	/**
	 * Checks if {@link Z7MucInviteReplyRequest} has from resource.
	 * 
	 * @return
	 *            true if {@link Z7MucInviteReplyRequest} has from resource, false otherwise.
	 */
    public boolean hasFromResource(){
    	return containsKey(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
    }
    
    /**
     * Returns the user id of the person to whom this invite reply is specifically directed.
     * @return the user id of the person to whom this invite reply is specifically directed.
     */
    public String getToUserId(){
    	// The recipient's user id uses the TO user-id key, the same as
    	// Z7InstantMessageRequest.getToUserId.
    	return getString(Z7Constants.Z7_KEY_IM_TO_USER_ID);
    }
    

    
    /**
     * Sets the user id of the person to whom this invite reply is specifically directed.
     * @param userId the user id of the person to whom this invite reply is specifically directed.
     */
    public void setToUserId(String userId){
    	put(Z7Constants.Z7_KEY_IM_TO_USER_ID, userId);
    }
    
	/**
	 * Checks if {@link Z7MucInviteReplyRequest} has toUserId.
	 * 
	 * @return true if {@link Z7MucInviteReplyRequest} has toUserId, false
	 *         otherwise.
	 * 
	 */
    public boolean hasToUserId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_TO_USER_ID);
    }
    
	/**
	 * Returns the resource of the person to whom this invite reply is specifically directed.
	 * 
	 * @return the resource of the person to whom this invite reply is specifically directed.
	 */
    public String getToResource(){
    	// The recipient's resource uses the TO resource key, which is separate from the sender's.
    	return getString(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
    }
    
	/**
	 * Sets the resource of the person to whom this invite reply is specifically directed.
	 * @param resource the resource of the person to whom this invite reply is specifically directed.
	 */
    public void setToResource(String resource){
    	put(Z7Constants.Z7_KEY_IM_TO_RESOURCE, resource);
    }
    
	/**
	 * Checks if {@link Z7MucInviteReplyRequest} has toResource.
	 * 
	 * @return
	 *            true if toResource has been set, false otherwise.
	 */    public boolean hasToResource(){
    	// True on key presence alone.
    	return containsKey(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
    }
    
    /**
     * Returns the reason for accepting or declining this invitation.
     * @return the reason for accepting or declining this invitation.
     */
    public String getComment(){
    	// Free text kept under the MUC comment key. It may be absent even when a reply is set.
    	return getString(Z7Constants.Z7_KEY_IM_MUC_COMMENT);
    }
    
    /**
     * Sets the reason/comment for accepting or declining this invitation.
     * @param comment the reason/comment for accepting or declining this invitation.
     */
    public void setComment(String comment){
    	put(Z7Constants.Z7_KEY_IM_MUC_COMMENT, comment);
    }
    
	/**
	 * Checks if {@link Z7MucInviteReplyRequest} has comment.
	 * 
	 * @return
	 *            true if this MUC invite reply has comment, false otherwise.
	 */
    public boolean hasComment(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_COMMENT);
    }
    
    /**
     * Returns the reply for accepting or declining this invitation.
     * @return the reply for accepting or declining this invitation.
     */
    public int getReply(){
    	// An absent reply reads as 0, which is Z7_MUC_INVITE_ACCEPTED, so a request without this
    	// entry looks accepted. Call hasReply to tell a missing reply from an explicit acceptance.
    	return getInt(Z7Constants.Z7_KEY_IM_MUC_INVITE_REPLY, 0);
    }
    
    /**
     * Sets the reply for accepting or declining this invitation.
	 * 
	 * @param reply
	 *            for accepting or declining this invitation.
	 */
    public void setReply(int reply){
    	// Values are expected from Z7_MUC_INVITE_ACCEPTED (0) or Z7_MUC_INVITE_DECLINED (1). Any
    	// int is stored as given, with no range check.
    	put(Z7Constants.Z7_KEY_IM_MUC_INVITE_REPLY, new Integer(reply));
    }
    
	/**
	 * Checks if this invitation {@link Z7MucInviteReplyRequest} has reply.
	 * 
	 * @return
	 *            true if this invitation {@link Z7MucInviteReplyRequest} has
	 *            reply, false otherwise.
	 */
    public boolean hasReply(){
    	// True on key presence alone, so an explicitly stored 0 counts as a reply.
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_INVITE_REPLY);
    }
}
