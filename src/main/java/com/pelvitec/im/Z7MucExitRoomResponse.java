package com.pelvitec.im;

/**
 * {@link Z7MucExitRoomResponse} contain details about MUC room exit response.
 * 
 */
public class Z7MucExitRoomResponse extends Z7MucResponse {

}
