/*
 * Holds one user's profile as keyed IntArrayMap entries: id, a single phone number, a list of
 * email addresses, and first and last names. It is the value nested inside
 * Z7PingUserProfileGetResponse and Z7PingUserProfileUpdateRequest, which rebuild it from their
 * inner map on each read. The id uses the same key as Z7PingUserProfileGetRequest.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class Z7PingUserProfile  extends IntArrayMap {

	public Z7PingUserProfile() {
		super();
	}

	public Z7PingUserProfile(IntArrayMap src) {
		super(src);
	}
	
	/*-- Getters and Setters --*/
	
	public String getId() {
		return getString(Z7Constants.Z7_KEY_IM_PING_PROFILE_ID);
	}
	
	public void setId(String id) {
		put(Z7Constants.Z7_KEY_IM_PING_PROFILE_ID, id);
	}
	
	public boolean hasId() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE_ID);
	}
	
	/**
	 * A single String, whereas Z7PingUserAddressBook keeps phone numbers as a List.
	 */
	public String getPhoneNumber() {
		return getString(Z7Constants.Z7_KEY_IM_PING_PROFILE_PHONE_NUMBER);
	}
	
	public void setPhoneNumber(String phoneNumber) {
		put(Z7Constants.Z7_KEY_IM_PING_PROFILE_PHONE_NUMBER, phoneNumber);
	}
	
	public boolean hasPhoneNumber() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE_PHONE_NUMBER);
	}

	/**
	 * Cast to a raw List, so element types are not checked. A non-List value raises
	 * ClassCastException.
	 */
	public List getEmail() {
		return (List) get(Z7Constants.Z7_KEY_IM_PING_PROFILE_EMAIL);
	}
	
	public void setEmail(List email) {
		put(Z7Constants.Z7_KEY_IM_PING_PROFILE_EMAIL, email);
	}
	
	public boolean hasEmail() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE_EMAIL);
	}

	public String getFirstName() {
		return getString(Z7Constants.Z7_KEY_IM_PING_PROFILE_FIRST_NAME);
	}
	
	public void setFirstName(String firstName) {
		put(Z7Constants.Z7_KEY_IM_PING_PROFILE_FIRST_NAME, firstName);
	}
	
	public boolean hasFirstName() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE_FIRST_NAME);
	}
	
	public String getLastName() {
		return getString(Z7Constants.Z7_KEY_IM_PING_PROFILE_LAST_NAME);
	}
	
	public void setLastName(String lastName) {
		put(Z7Constants.Z7_KEY_IM_PING_PROFILE_LAST_NAME, lastName);
	}
	
	public boolean hasLastName() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE_LAST_NAME);
	}
	
}
