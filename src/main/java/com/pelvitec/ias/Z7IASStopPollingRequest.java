package com.pelvitec.ias;

import com.pelvitec.util.IntArrayMap;

/**
 * This is the request structure for IAS calls to stop polling.
 *
 ***/
public class Z7IASStopPollingRequest extends IntArrayMap {

	/*** Default constructor for a Z7IASStopPollingRequest structure ***/
	public Z7IASStopPollingRequest() {
	}
	
	/**
	 * The request carries no fields of its own and only wraps the given map.
	 */
	public Z7IASStopPollingRequest(IntArrayMap obj) {
		super(obj);
	}

}
