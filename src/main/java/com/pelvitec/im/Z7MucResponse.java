/*
 * Base for chat-room replies that adds room-id accessors on top of Z7IMResponse. Both constructors
 * pass straight through to it.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class Z7MucResponse extends Z7IMResponse {

	public Z7MucResponse() {
		super();
	}
	
	public Z7MucResponse(IntArrayMap src) {
		super(src);
	}

	/*-- Getters and Setters --*/
	
	public String getRoomId() {
		return getString(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
	}
	
	public void setRoomId(String jid) {
		put(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID, jid);
	}
	
	public boolean hasRoomId() {
		return containsKey(Z7Constants.Z7_KEY_IM_MUC_ROOM_ID);
	}
}
