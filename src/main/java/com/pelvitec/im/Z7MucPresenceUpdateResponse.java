/*
 * Marks the reply to a room presence update, inheriting Z7MucResponse's room-id accessors.
 */
package com.pelvitec.im;

public class Z7MucPresenceUpdateResponse extends Z7MucResponse {

}
