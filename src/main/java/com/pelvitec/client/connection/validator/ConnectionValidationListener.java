/*
 * Callbacks for when an MSISDN validation is sent, succeeds or fails.
 */
package com.pelvitec.client.connection.validator;

public interface ConnectionValidationListener {

	void onValidate(String msisdn);
		
	void onValidateFailed(boolean blocking);
	
	void onValidationSent(boolean blocking);
}
