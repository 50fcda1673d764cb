/*
 * Wraps a contact details response in an int-keyed map holding a result list and an error. Each
 * value is set under a fixed key, read back by that key and tested with containsKey.
 */
package com.pelvitec.contact;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.List;

public class Z7ContactDetailsResponse extends IntArrayMap {
	
	public Z7ContactDetailsResponse() {
		super();
	}

	public Z7ContactDetailsResponse(IntArrayMap map) {
		super(map);
	}

	public String toString() {
		return super.toString();
	}
	
	public Z7Result setResultList(List resultList) {
		put(Z7Constants.Z7_KEY_CONTACTS_DETALS_RESPONSE_RESULT_LIST, resultList);
		return Z7Result.Z7_OK;
	}
	
	public List getResultList() {
		return getList(Z7Constants.Z7_KEY_CONTACTS_DETALS_RESPONSE_RESULT_LIST);
	}

	public boolean hasResultList() {
		return containsKey(Z7Constants.Z7_KEY_CONTACTS_DETALS_RESPONSE_RESULT_LIST);
	}

	/**
	 * Always returns Z7_OK; the error is only stored, to be checked later with hasError and
	 * getError.
	 */
	public Z7Result setError(Z7Error error) {
		put(Z7Constants.Z7_KEY_CONTACTS_DETALS_RESPONSE_ERROR, error);
		return Z7Result.Z7_OK;
	}
	
	public Z7Error getError() {
		return (Z7Error)get(Z7Constants.Z7_KEY_CONTACTS_DETALS_RESPONSE_ERROR);
	}
	
	public boolean hasError() {
		return containsKey(Z7Constants.Z7_KEY_CONTACTS_DETALS_RESPONSE_ERROR);
	}
	
}
