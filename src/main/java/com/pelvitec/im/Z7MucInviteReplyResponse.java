package com.pelvitec.im;

/**
 * {@link Z7MucInviteReplyResponse} contain details about MUC invite response.
 * 
 */
public class Z7MucInviteReplyResponse extends Z7MucResponse {
}
