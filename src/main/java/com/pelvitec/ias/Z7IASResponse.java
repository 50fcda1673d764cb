package com.pelvitec.ias;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

/** This is the response structure for IAS operations.

 **/
public class Z7IASResponse extends IntArrayMap {

	/*** Default constructor for a Z7IASResponse structure ***/
	public Z7IASResponse() {
	}
	
	public Z7IASResponse(IntArrayMap obj) {
		super(obj);
	}

	/**
	 * Returns the error, if any.
	 * */
	public Z7Error getError() {
		// This reads through the map's error accessor rather than casting the raw value.
		return getError(Z7Constants.Z7_KEY_IAS_ERROR);
	}

	/**
	 * Sets the error
	 * */
	public void setError(Z7Error error) {
		put(Z7Constants.Z7_KEY_IAS_ERROR, error);
	}

	/**
	 * Returns true if the error object has been initialized, otherwise false.
	 * */
	public boolean hasError() {
		// This tests only whether the error key is present.
		return containsKey(Z7Constants.Z7_KEY_IAS_ERROR);
	}

}
