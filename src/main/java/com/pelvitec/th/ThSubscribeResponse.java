/*
 * Response carrying a client subscription id and a caching-supported flag. Only the no-argument
 * constructor stores the flag explicitly.
 */
package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class ThSubscribeResponse extends ThResponse {

	public ThSubscribeResponse(IntArrayMap test) {
		super(test);
	}

	public ThSubscribeResponse() {
	    setCachingSupported(true);
	}

	public ThSubscribeResponse(long clientSubscriptionId) {
		setClientSubscriptionId(clientSubscriptionId);
	}

	public void setClientSubscriptionId(long clientSubscriptionId) {
		put(Z7Constants.Z7_KEY_TH_POLL_RESPONSE_ID, new Long(clientSubscriptionId));
	}

	public void setCachingSupported(boolean val) {
		put(Z7Constants.Z7_KEY_TH_RESPONSE_DATA_CACHING_SUPPORTED, new Boolean(val));
	}

	/**
	 * Falls back to true when the flag is absent, as after the long or map constructor.
	 */
	public boolean isCachingSupported() {
		return getBoolean(Z7Constants.Z7_KEY_TH_RESPONSE_DATA_CACHING_SUPPORTED, true);
	}

	public Long getClientSubscriptionId() {
		return (Long) get(Z7Constants.Z7_KEY_TH_POLL_RESPONSE_ID);
	}

}
