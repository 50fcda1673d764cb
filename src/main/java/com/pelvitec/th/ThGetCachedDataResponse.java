/*
 * Response carrying a client subscription id under the poll-response-id key and the cached bytes
 * under the cached-data key. The long constructor boxes the id before storing it, and the getters
 * cast the stored values back.
 */
package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class ThGetCachedDataResponse extends ThResponse {

	public ThGetCachedDataResponse(IntArrayMap test) {
		super(test);
	}
	public ThGetCachedDataResponse(){	}
	public ThGetCachedDataResponse(long  clientSubscriptionId){
		this.setClientSubscriptionId(new Long(clientSubscriptionId));
	}
	public Long getClientSubscriptionId() {
		return (Long)get(Z7Constants.Z7_KEY_TH_POLL_RESPONSE_ID);
	}
	public void setClientSubscriptionId(Long clientSubscriptionId) {
		put(Z7Constants.Z7_KEY_TH_POLL_RESPONSE_ID, clientSubscriptionId);
	}
	public byte[] getData() {
		return (byte[])get(Z7Constants.Z7_KEY_TH_RESPONSE_CACHED_DATA);
	}
	public void setData(byte[] val) {
		put(Z7Constants.Z7_KEY_TH_RESPONSE_CACHED_DATA, val);
	}

}
