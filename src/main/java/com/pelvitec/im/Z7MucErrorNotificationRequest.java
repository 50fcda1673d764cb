/*
 * Carries a MUC error notice as an IntArrayMap with two fields, a room id and a Z7Error, each with
 * get, set and has methods using the same keys as the other IM classes. No constructor is
 * declared, so only the implicit no-argument one exists.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

/**
 * {@link Z7MucErrorNotificationRequest} contain details about MUC error
 * notification request.
 * 
 */
public class Z7MucErrorNotificationRequest extends IntArrayMap {

    public String getRoomId(){
    	return getString(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }

    public void setRoomId(String roomId){
    	put(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID, roomId);
    }
    
    
    public boolean hasRoomId(){
    	return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
    }
    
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
