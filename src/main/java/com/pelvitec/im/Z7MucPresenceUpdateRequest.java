/*
 * Wraps a presence change for a chat room's attendees as keyed IntArrayMap entries: room id,
 * attendee list, an integer presence type and a comment. It declares no constructors, so only the
 * implicit no-argument one exists. Unlike the sibling request classes, it cannot be built around
 * an existing map.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class Z7MucPresenceUpdateRequest extends IntArrayMap {
		
	public String getRoomId() {
		return getString(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
	}
	
	public void setRoomId(String jid) {
		put(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID, jid);
	}
	
	public boolean hasRoomId() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
	}
	
	public List getAttendees() {
		return (List) get(Z7Constants.Z7_KEY_IM_MUC_ATTENDEES);
	}
	
	public void setAttendees(List attendees) {
		put(Z7Constants.Z7_KEY_IM_MUC_ATTENDEES, attendees);	
	}
	
	public boolean hasAttendees() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_ATTENDEES);
	}
	
	public void setPresenceType(int presenceType) {
		put(Z7Constants.Z7_KEY_IM_MUC_PRESENCE_TYPE, new Integer(presenceType));
	}

	/**
	 * getInt is given 0 to fall back on, so check hasPresenceType to tell an unset type from a
	 * stored 0.
	 */
	public int getPresenceType() {
		return getInt(Z7Constants.Z7_KEY_IM_MUC_PRESENCE_TYPE, 0);
	}

	public boolean hasPresenceType() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_PRESENCE_TYPE);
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
