package com.pelvitec.im;

/**
 * {@link Z7MucErrorNotificationResponse} contain details about MUC error
 * notification response.
 * 
 */
public class Z7MucErrorNotificationResponse extends Z7MucResponse {

}
