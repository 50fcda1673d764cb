/*
 * Batches address-book changes into two raw lists kept under separate keys: one for entries to add
 * or update, one for entries to delete. Both kinds of change travel together in one map.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class Z7PingUserAddressBookUpdateRequest extends IntArrayMap {

	public Z7PingUserAddressBookUpdateRequest() {
		super();
	}

	public Z7PingUserAddressBookUpdateRequest(IntArrayMap src) {
		super(src);
	}

	
	/*-- Getters and Setters --*/
	
	public List getPingUserAddressBookAddAndUpdate() {
		return (List) get(Z7Constants.Z7_KEY_IM_PING_USER_ADDR_BOOK_ADD_AND_UPDATE);
	}
	
	public void setPingUserAddressBookAddAndUpdate(List addressBook) {
		put(Z7Constants.Z7_KEY_IM_PING_USER_ADDR_BOOK_ADD_AND_UPDATE, addressBook);
	}
	
	/**
	 * Like hadPingUserAddressBookDelete, this reports only whether the key is present. A present
	 * key may still hold an empty list.
	 */
	public boolean hadPingUserAddressBookAddAndUpdate() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_USER_ADDR_BOOK_ADD_AND_UPDATE);
	}
	
	public List getPingUserAddressBookDelete() {
		return (List) get(Z7Constants.Z7_KEY_IM_PING_USER_ADDR_BOOK_DELETE);
	}
	
	public void setPingUserAddressBookDelete(List addressBook) {
		put(Z7Constants.Z7_KEY_IM_PING_USER_ADDR_BOOK_DELETE, addressBook);
	}
	
	public boolean hadPingUserAddressBookDelete() {
		return containsKey(Z7Constants.Z7_KEY_IM_PING_USER_ADDR_BOOK_DELETE);
	}	
}
