package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/**
 * {@link Z7MucAttendeeEntry} contain details about MUC attendee entry.
 * 
 */
public class Z7MucAttendeeEntry extends IntArrayMap {

	/**
	 * Constructs a new {@link Z7MucAttendeeEntry}.
	 */
    public Z7MucAttendeeEntry(){
        super();
    }

	/**
	 * Constructs a new {@link Z7MucAttendeeEntry}. Null values are not set.
	 * 
	 * @param userId
	 *            the user id.
	 * 
	 * @param resource
	 *            the resource
	 * 
	 * @param nickname
	 *            the nick name.
	 */

    public Z7MucAttendeeEntry(String userId, String resource, String nickname){
    	// Each null argument is skipped, so its key stays absent and the matching has-method
    	// returns false. With all three null the entry is empty.
    	super();
        if(userId != null)
        	setUserId(userId);

        if(resource != null)
        	setResource(resource);

        if(nickname != null)
        	setNickname(nickname);
    }
    
	/**
	 * Returns the user id.
	 * 
	 * @return the user id.
	 */

    public String getUserId(){
    	// The user id is kept under the FROM user-id key, the same key used for a message sender.
    	return getString(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }

	/**
	 * Sets the user id.
	 * 
	 * @param userId
	 *            the user id.
	 */

    public void setUserId(String userId){
    	put(Z7Constants.Z7_KEY_IM_FROM_USER_ID, userId);
    }
    
	/**
	 * checks if {@link Z7MucAttendeeEntry} has user id.
	 * 
	 * @return true if it has user id, false otherwise.
	 */

    public boolean hasUserId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }
    
	/**
	 * Returns the resource.
	 * 
	 * @return the resource.
	 */
    
    public String getResource(){
    	// The resource uses the FROM resource key shared with message and invite-reply senders.
    	return getString(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
    }

	/**
	 * Sets the resource.
	 * 
	 * @param resource
	 *            the resource.
	 */

    public void setResource(String resource){
    	put(Z7Constants.Z7_KEY_IM_FROM_RESOURCE, resource);
    }
    
	/**
	 * Checks if {@link Z7MucAttendeeEntry} has resource. The argument is not used.
	 * 
	 * @return true if it has resource, false otherwise.
	 */

    public boolean hasResource(String resource){
    	// Any value, null included, may be passed. Only key presence decides the result.
    	return containsKey(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
    }
    
	/**
	 * Returns the nickname.
	 * 
	 * @return the nickname.
	 */

    public String getNickname(){
    	// Same MUC nickname key as Z7MucExitRoomRequest and Z7MucInviteReplyRequest.
    	return getString(Z7Constants.Z7_KEY_IM_MUC_NICKNAME);
    }

	/**
	 * Sets the nickname.
	 * 
	 * @param nickname
	 *            the nickname.
	 */

    public void setNickname(String nickname){
    	put(Z7Constants.Z7_KEY_IM_MUC_NICKNAME, nickname);
    }
    
	/**
	 * Checks if has {@link Z7MucAttendeeEntry} nickname.
	 * 
	 * @return true if {@link Z7MucAttendeeEntry} has nickname, false otherwise.
	 */

    public boolean hasNickname(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_NICKNAME);
    }
}
