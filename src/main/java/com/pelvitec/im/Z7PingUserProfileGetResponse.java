/*
 * Returns a requested profile nested as an inner map under Z7_KEY_IM_PING_PROFILE.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class Z7PingUserProfileGetResponse extends Z7IMResponse {
	
	public Z7PingUserProfileGetResponse() {
		super();
	}
	
	public Z7PingUserProfileGetResponse(IntArrayMap src) {
		super(src);
	}

	
	/**
	 * Each call wraps the inner map in a new Z7PingUserProfile, so the object returned is not the
	 * one given to the setter.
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
