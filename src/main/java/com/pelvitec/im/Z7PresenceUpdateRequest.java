/*
 * Describes one contact's presence change as keyed IntArrayMap entries: gateway id, user id,
 * resource, timestamp, presence type, status text and avatar hash. Integer fields are boxed on the
 * way in and read back through getInt with a fallback value. The timestamp is stored as a Date
 * object and cast back on reading. Each has-check reports only whether its key exists, which is
 * how a caller tells an unset numeric field from its fallback.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.Date;

public class Z7PresenceUpdateRequest extends IntArrayMap {

	public Z7PresenceUpdateRequest() {
		super();
	}

	public Z7PresenceUpdateRequest(IntArrayMap src) {
		super(src);
	}
	
	/*-- Getters and Setters --*/

	public int getGatewayId() {
		// -1 is handed to getInt as the fallback here, against 0 for the presence type.
		return getInt(Z7Constants.Z7_KEY_IM_GATEWAY_ID, -1);
	}

	public void setGatewayId(int protocol) {
		put(Z7Constants.Z7_KEY_IM_GATEWAY_ID, new Integer(protocol));
	}
	
	public boolean hasGatewayId() {
		return containsKey(Z7Constants.Z7_KEY_IM_GATEWAY_ID);
	}

	public String getUserId() {
		return getString(Z7Constants.Z7_KEY_IM_USER_ID);
	}
	
	public void setUserId(String contactId) {
		put(Z7Constants.Z7_KEY_IM_USER_ID, contactId);
	}

	public boolean hasUserId() {
		return containsKey(Z7Constants.Z7_KEY_IM_USER_ID);
	}

	public String getResource() {
		return getString(Z7Constants.Z7_KEY_IM_RESOURCE);
	}
	
	public void setResource(String resource) {
		put(Z7Constants.Z7_KEY_IM_RESOURCE, resource);
	}
	
	public boolean hasResource() {
		return containsKey(Z7Constants.Z7_KEY_IM_RESOURCE);
	}
	
	/**
	 * A value of any other type under this key raises ClassCastException on the cast.
	 */
	public Date getTimestamp() {
		return (Date) get(Z7Constants.Z7_KEY_IM_TIMESTAMP);
	}

	public void setTimestamp(Date timestamp) {
		put(Z7Constants.Z7_KEY_IM_TIMESTAMP, timestamp);
	}

	public boolean hasTimestamp() {
		return containsKey(Z7Constants.Z7_KEY_IM_TIMESTAMP);
	}

	/**
	 * With 0 as the fallback, only hasPresenceType tells an unset type from a stored 0.
	 */
	public int getPresenceType() {
		return getInt(Z7Constants.Z7_KEY_IM_PRESENCE_TYPE, 0);
	}
	
	public void setPresenceType(int presenceType) {
		put(Z7Constants.Z7_KEY_IM_PRESENCE_TYPE, new Integer(presenceType));
	}

	public boolean hasPresenceType() {
		return containsKey(Z7Constants.Z7_KEY_IM_PRESENCE_TYPE);
	}
	
	public String getStatusText() {
		return getString(Z7Constants.Z7_KEY_IM_STATUS_TEXT);
	}
	
	public void setStatusText(String statusText) {
		put(Z7Constants.Z7_KEY_IM_STATUS_TEXT, statusText);
	}

	public boolean hasStatusText() {
		return containsKey(Z7Constants.Z7_KEY_IM_STATUS_TEXT);
	}
	
	public String getAvatarHash(){
		return getString(Z7Constants.Z7_KEY_IM_AVATAR_HASH);
	}
	
	public void setAvatarHash(String avatarHash){
		put(Z7Constants.Z7_KEY_IM_AVATAR_HASH, avatarHash);
	}

	public boolean hasAvatarHash() {
		return containsKey(Z7Constants.Z7_KEY_IM_AVATAR_HASH);
	}
	
}
