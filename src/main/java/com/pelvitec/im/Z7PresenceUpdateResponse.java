/*
 * Marks the reply to a presence update and adds nothing to Z7IMResponse.
 */
package com.pelvitec.im;

public class Z7PresenceUpdateResponse extends Z7IMResponse {

}
