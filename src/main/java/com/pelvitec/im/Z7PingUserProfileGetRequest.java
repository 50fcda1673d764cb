/*
 * Asks for one user's profile by id, stored under the same key Z7PingUserProfile uses for its own
 * id.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class Z7PingUserProfileGetRequest extends IntArrayMap {
	public Z7PingUserProfileGetRequest() {
		super();
	}
	
	public Z7PingUserProfileGetRequest(IntArrayMap src) {
		super(src);
	}

	
	public String getId() {
		return getString(Z7Constants.Z7_KEY_IM_PING_PROFILE_ID);
	}
	
	public void setId(String id) {
		put(Z7Constants.Z7_KEY_IM_PING_PROFILE_ID, id);
	}
	
	public boolean hasId() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE_ID);
	}
	
}
