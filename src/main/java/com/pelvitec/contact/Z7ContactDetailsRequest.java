/*
 * Carries a contact details request as an int-keyed map, with typed accessors for object ids,
 * requested result fields and a password. Each setter stores its value under a fixed key and
 * always returns Z7_OK, while the task id is kept in a plain field instead.
 */
package com.pelvitec.contact;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.List;

public class Z7ContactDetailsRequest extends IntArrayMap {

	/**
	 * Not part of the map, so the map-copy constructor leaves it at 0. hasTaskId treats 0 as
	 * unset, so a task id of 0 reads as absent.
	 */
	protected int m_taskId = 0;
	
	public Z7ContactDetailsRequest() {
		super();
	}
	
	public Z7ContactDetailsRequest(IntArrayMap map) {
		super(map);
	}

	public Z7Result setObjectIds(List objectIds) {
		put(Z7Constants.Z7_KEY_CONTACTS_DETAILS_REQUEST_OBJECT_IDS, objectIds);
		return Z7Result.Z7_OK;
	}
	
	public List getObjectIds() {
		return getList(Z7Constants.Z7_KEY_CONTACTS_DETAILS_REQUEST_OBJECT_IDS);
	}
	
	public boolean hasObjectIds() {
		return containsKey(Z7Constants.Z7_KEY_CONTACTS_DETAILS_REQUEST_OBJECT_IDS);
	}
	
	public Z7Result setResultFields(Z7Contact resultFields) {
		put(Z7Constants.Z7_KEY_CONTACTS_DETAILS_REQUEST_RESULT_FIELDS, resultFields);
		return Z7Result.Z7_OK;
	}
	
	public Z7Contact getResultFields() {
		return (Z7Contact)getIntArrayMap(Z7Constants.Z7_KEY_CONTACTS_DETAILS_REQUEST_RESULT_FIELDS);
	}
	
	public boolean hasResultFields() {
		return containsKey(Z7Constants.Z7_KEY_CONTACTS_DETAILS_REQUEST_RESULT_FIELDS);
	}

	/**
	 * Stored under the ISP password settings key rather than under a contact-request key.
	 */
	public Z7Result setPassword(String password) {
		put(Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD, password);
		return Z7Result.Z7_OK;
	}

	public String getPassword() {
		return getString(Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD);
	}

	public boolean hasPassword() {
		return containsKey(Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD);
	}

	public Z7Result setTaskId(int taskId) {
		m_taskId = taskId;
		return Z7Result.Z7_OK;
	}

	public int getTaskId() {
		return m_taskId;
	}
	
	public boolean hasTaskId() {
		return m_taskId != 0;
	}
}
