/*
 * Describes one address-book contact as keyed IntArrayMap entries: a user id, a contact id, and
 * lists of phone numbers and email addresses. Each field has a getter, a setter and a presence
 * check. The check is based only on whether the key exists.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class Z7PingUserAddressBook extends IntArrayMap {
	
	public Z7PingUserAddressBook() {
		super();
	}

	public Z7PingUserAddressBook(IntArrayMap src) {
		super(src);
	}
	
	public String getUserId() {
		return getString(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_USER_ID);
	}
	
	public void setUserId(String userId) {
		put(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_USER_ID, userId);
	}
	
	public boolean hasUserId() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_USER_ID);
	}
	
	public String getContactId() {
		return getString(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_CONTACT_ID);
	}
	
	public void setContactId(String contactId) {
		put(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_CONTACT_ID, contactId);
	}
	
	public boolean hasContactId() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_CONTACT_ID);
	}
	
	/**
	 * Phone numbers are held as a raw List here, unlike the single String in Z7PingUserProfile. A
	 * non-List value under the key raises ClassCastException on the cast.
	 */
	public List getPhoneNumber() {
		return (List) get(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_PHONE_NUMBER);
	}
	
	public void setPhoneNumber(List phoneNumber) {
		put(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_PHONE_NUMBER, phoneNumber);
	}
	
	public boolean hasPhoneNumber() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_PHONE_NUMBER);
	}
	
	public List getEmail() {
		return (List) get(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_EMAIL);
	}
	
	public void setEmail(List email) {
		put(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_EMAIL, email);
	}
	
	public boolean hasEmail() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_ADDR_BOOK_EMAIL);
	}
}
