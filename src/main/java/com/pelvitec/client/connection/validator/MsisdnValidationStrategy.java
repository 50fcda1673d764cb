/*
 * Implemented by the SMS and HTTP strategies, each sending a message for an MSISDN.
 */
package com.pelvitec.client.connection.validator;

public interface MsisdnValidationStrategy {

    public void validate(String msisdn, String message);
}
