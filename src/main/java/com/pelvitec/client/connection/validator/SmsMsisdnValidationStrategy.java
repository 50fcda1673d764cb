package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;

/**
 * MSISDN Validation strategy to send validation message over SMS network.
 */
public class SmsMsisdnValidationStrategy implements MsisdnValidationStrategy {

    private static final String TAG = "SmsMsisdnValidationStrategy";

    private final SystemContext m_context;
    private final ConnectionValidationState validationState;
    private final ConnectionValidationConfiguration configuration;

    public SmsMsisdnValidationStrategy(final SystemContext context,
            final ConnectionValidationState validationState,
            final ConnectionValidationConfiguration configuration) {
        this.m_context = context;
        this.validationState = validationState;
        this.configuration = configuration;
    }

    /**
     * Sends an SMS validation request
     *
     * @param message
     *            the verification message.
     */
    @Override
    public void validate(final String msisdn, final String message) {
        smsValidation(configuration.msisdnSmsValidationPhonenumber(),
                configuration.getValidationKeyword() + " " + message);
    }

    /**
     * Sends a SMS message to given number.
     *
     * @param shortCode
     *            the phone number to be used.
     * @param validationMessage
     *            the validation message to be delivered in the payload of the SMS.
     * @return the result of sending the SMS.
     */
    private boolean smsValidation(final String shortCode, final String validationMessage) {
        Z7Logger.i(TAG, "Sending SMS validation message to " + shortCode);

        return m_context.sendSMS(shortCode, validationMessage);
    }
}
