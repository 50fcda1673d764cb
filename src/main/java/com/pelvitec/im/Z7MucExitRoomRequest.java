package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/**
 * {@link Z7MucExitRoomRequest} contain details about MUC room exit request.
 *
 */
public class Z7MucExitRoomRequest extends IntArrayMap {

	/**
	 * Constructs a new {@link Z7MucExitRoomRequest} with list of keys/value
	 * pairs from source arrays
	 * 
	 * @param map
	 *            The {@link IntArrayMap} to initialize Z7MucExitRoomRequest
	 *            values.
	 */
    public Z7MucExitRoomRequest(IntArrayMap map){
    	// Builds the request from an existing map, keeping whatever keys it holds.
    	super(map);
    }

	/**
	 * Constructs a new {@link Z7MucExitRoomRequest}.
	 */
    public Z7MucExitRoomRequest(){
        super();
    }
	
	/**
	 * Returns the MUC room id.
	 * 
	 * @return the MUC room id.
	 */
    public String getRoomId(){
    	// The room id uses the same key as the other MUC requests.
    	return getString(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }

	/**
	 * Sets the MUC room id.
	 * 
	 * @param roomId
	 *            the MUC room id.
	 */
    public void setRoomId(String roomId){
    	put(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID, roomId);
    }
    
	/**
	 * Checks if the {@link Z7MucExitRoomRequest} has MUC room id.
	 * 
	 * @return
	 *            true if it has MUC room id, false otherwise.
	 */
    public boolean hasRoomId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }
	
	/**
	 * Returns the nickname.
	 * 
	 *@return
	 *            the nickname.
	 */
    public String getNickname(){
    	// Uses the shared MUC nickname key, the same entry that Z7MucAttendeeEntry and
    	// Z7MucInviteReplyRequest.getFromNickname read.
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
	 * Checks if {@link Z7MucExitRoomRequest} has nickname.
	 * 
	 * @return
	 *            true if it has nickname, false otherwise.
	 */
    public boolean hasNickname(){
    	// True on key presence alone, whatever nickname was stored.
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_NICKNAME);
    }

}
