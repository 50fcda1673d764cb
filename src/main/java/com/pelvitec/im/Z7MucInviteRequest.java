/*
 * Carries the fields of an invitation into a multi-user chat room as entries of the inherited
 * IntArrayMap, each keyed by a Z7Constants value. Every property has a getter, a setter and a
 * has-check. The has-check asks only whether the key is present, so callers can tell an unset
 * field apart before reading it. The object can be filled field by field through the no-argument
 * constructor, or built around a map received from elsewhere.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class Z7MucInviteRequest extends IntArrayMap {

	public Z7MucInviteRequest(IntArrayMap src) {
		super(src);		
	}
	
	public Z7MucInviteRequest() {
		super();
	}
	
	public String getRoomId() {
		return getString(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
	}
	
	public void setRoomId(String jid) {
		put(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID, jid);
	}
	
	public boolean hasRoomId() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
	}
	
	public String getFromNickname() {
		return getString(Z7Constants.Z7_KEY_IM_MUC_NICKNAME);
	}
	
	public void setFromNickname(String nickname) {
		put(Z7Constants.Z7_KEY_IM_MUC_NICKNAME, nickname);
	}
	
	public boolean hasFromNickname() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_NICKNAME);
	}
	
	public String getFromUserId() {
		return getString(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
	}
	
	public void setFromUserId(String from) {
		put(Z7Constants.Z7_KEY_IM_FROM_USER_ID, from);
	}
	
	public boolean hasFromUserId() {
		return containsKey(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
	}
	
	public String getFromResource() {
		return getString(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
	}
	
	public void setFromResource(String resource) {
		put(Z7Constants.Z7_KEY_IM_FROM_RESOURCE, resource);
	}
	
	public boolean hasFromResource() {
		return containsKey(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
	}
	
	/**
	 * The stored value is cast to a raw List, so the element type is never checked. A non-List
	 * value under this key raises ClassCastException.
	 */
	public List getInvitees() {
		return (List) get(Z7Constants.Z7_KEY_IM_MUC_INVITEES);
	}
	
	public void setInvitees(List invitees) {
		put(Z7Constants.Z7_KEY_IM_MUC_INVITEES, invitees);	
	}
	
	public boolean hasInvitees() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_INVITEES);
	}
	
	public String getThreadId() {
		return getString(Z7Constants.Z7_KEY_IM_MUC_THREAD_ID);
	}
	
	public void setThreadId(String threadId) {
		put(Z7Constants.Z7_KEY_IM_MUC_THREAD_ID, threadId);
	}
	
	public boolean hasThreadId() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_THREAD_ID);
	}
	
	public String getComment() {
		return getString(Z7Constants.Z7_KEY_IM_MUC_COMMENT);
	}
	
	public void setComment(String comment) {
		put(Z7Constants.Z7_KEY_IM_MUC_COMMENT, comment);
	}
	
	public boolean hasComment() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_COMMENT);
	}
	
}
