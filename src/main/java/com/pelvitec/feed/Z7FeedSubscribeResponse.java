package com.pelvitec.feed;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

public class Z7FeedSubscribeResponse extends IntArrayMap {
	public Z7FeedSubscribeResponse() {
	}
	
	public Z7FeedSubscribeResponse(IntArrayMap obj) {
		super(obj);
	}
	
	/**
	 *	Sets the subscription URL for the feed that was just subscribed.
	 */
	public void setSubscriptionURL(String uri) {
		// The URL is stored under the same feed href key that Z7FeedItem uses for its href.
		put(Z7Constants.Z7_KEY_FEED_HREF, uri);
	}
	
	/**
	 *	Gets the subscription URL for the feed that was just subscribed.
	 */
	public String getSubscriptionURL() {
		return (String) get(Z7Constants.Z7_KEY_FEED_HREF);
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
