package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;

/**
 * {@link Z7InstantMessageResponse} contain details about instant message
 * response.
 * 
 */

public class Z7InstantMessageResponse extends Z7IMResponse {
    
	/**
	 * Returns the thread id.
	 * 
	 * @return the thread id.
	 */
   
    public String getThreadId(){
        // Has only the implicit no-argument constructor, unlike the other classes here, so it
        // cannot be built from an existing map. The thread id uses the same key as
        // Z7InstantMessageRequest.
        return getString(Z7Constants.Z7_KEY_IM_THREAD_ID);
    }

	/**
	 * Sets the thread id.
	 * 
	 * @param threadId
	 *            the thread id.
	 */

    public void setThreadId(String threadId){
        put(Z7Constants.Z7_KEY_IM_THREAD_ID, threadId);
    }

	/**
	 * Checks if the {@link Z7InstantMessageResponse} has thread id.
	 * 
	 * @return true if it has thread id, false otherwise.
	 */     
    
    public boolean hasThreadId(){
        return containsKey(Z7Constants.Z7_KEY_IM_THREAD_ID);
    }
    
	/**
	 * Returns the MUC room id.
	 * 
	 * @return the MUC room id.
	 */
    
    public String getRoomId(){
        // Uses the same room-id key as the MUC requests, so a room id set there is read back here
        // unchanged.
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
	 * Checks if the {@link Z7InstantMessageResponse} has MUC room id.
	 * 
	 * @return
	 *            true if {@link Z7InstantMessageResponse} has MUC room id,
	 *            false otherwise.
	 */
    public boolean hasRoomId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }
}
