/*
 * Marks the reply to a room invite and inherits Z7MucResponse's room-id accessors unchanged.
 */
package com.pelvitec.im;

public class Z7MucInviteResponse extends Z7MucResponse {
	
}
