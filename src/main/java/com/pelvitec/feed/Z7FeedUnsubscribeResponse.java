package com.pelvitec.feed;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

public class Z7FeedUnsubscribeResponse extends IntArrayMap {
	public Z7FeedUnsubscribeResponse() {
	}
	
	public Z7FeedUnsubscribeResponse(IntArrayMap obj) {
		super(obj);
	}
	
	/**
	 *	Sets the Feed Sync Id of the unsubscribed Feed Sync Engine.
	 */
	public void setSyncId(Integer id) {
		put(Z7Constants.Z7_KEY_SYNC_ID, id);
	}
	
	/**
	 *	Returns the sync Id of the unsubscribed Feed Sync Engine.
	 */
	public Integer getSyncId() {
		// The boxed Integer lets a missing id be told apart from any int id value.
		return (Integer) get(Z7Constants.Z7_KEY_SYNC_ID);
	}
	
	/**
	 *	Sets the error.
	 */
	public Z7Result setError(Z7Error error) {
		put(Z7Constants.Z7_KEY_FEED_RESPONSE_ERROR, error);
	
		return Z7Result.Z7_OK;
	}
	
	/*** Returns response error ***/
	public Z7Error getError() {
		return (Z7Error) get(Z7Constants.Z7_KEY_FEED_RESPONSE_ERROR);
	}

	public boolean hasError() {
		// This tests only whether the error key is present. It does not read the stored value.
		return containsKey(Z7Constants.Z7_KEY_FEED_RESPONSE_ERROR);
	}

}
