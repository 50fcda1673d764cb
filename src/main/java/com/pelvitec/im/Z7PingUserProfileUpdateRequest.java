/*
 * Sends a changed profile nested under the same key the get response uses, so both read and write
 * it the same way.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class Z7PingUserProfileUpdateRequest extends IntArrayMap {

	public Z7PingUserProfileUpdateRequest() {
		super();
	}
	
	public Z7PingUserProfileUpdateRequest(IntArrayMap src) {
		super(src);
	}
	
	/**
	 * Builds a fresh Z7PingUserProfile around the inner map on every call.
	 */
	public Z7PingUserProfile getPingUserProfile(){
		return new Z7PingUserProfile(getIntArrayMap(Z7Constants.Z7_KEY_IM_PING_PROFILE));
	}
	
	public void setPingUserProfile(Z7PingUserProfile profile){
		put(Z7Constants.Z7_KEY_IM_PING_PROFILE, profile);
	}
	
	public boolean hadPingUserProfile(){
		return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE);
	}
	
}
