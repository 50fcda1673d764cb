/*
 * Starts MSISDN connection validation. It first marks the shared validation state as starting,
 * then on the service handler builds a verification message from the local transport address. It
 * passes that message and the MSISDN to the injected strategy, SMS or HTTP, and then marks the
 * state as sent. The message masks the address with a random byte chosen on each call.
 */
package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.common.util.Base64;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportSettings;

import java.util.Random;

/**
 * Validates the connection using the MSISDN. Either SMS or HTTP protocol is used to send the
 * validation message.
 */
class MsisdnConnectionValidator {
    private static final String TAG = "MSISDNConnectionValidator";

    private final SystemContext m_context;
    private final ConnectionValidationState validationState;
    private MsisdnValidationStrategy msisdnValidator;
    private final String msisdn;
    private final Z7TransportSettings m_settings;

    MsisdnConnectionValidator(final SystemContext context,
            final ConnectionValidationState validationState,
            final MsisdnValidationStrategy strategy,
            final String msisdn, final Z7TransportSettings settings) {
        this.m_context = context;
        this.validationState = validationState;
        this.msisdnValidator = strategy;
        this.msisdn = msisdn;
        this.m_settings = settings;
    }

    /**
     * Sends the connection validation message.
     */
    public void validateConnection() {
        validationState.validationStarting();
        // The work is posted, so validateConnection returns right after validationStarting.
        // validationSent runs once the strategy's validate call returns, which may be before any
        // reply arrives.
        m_context.getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                Z7Logger.i(TAG, "MSISDN validation required");
                String message = getMSISDNVerificationMessage(m_settings.getLocalAddress());
                msisdnValidator.validate(msisdn, message);
                validationState.validationSent();
            }
        });

    }

    /**
     * Builds the verification message: a random XOR byte followed by the serialized local
     * address XORed with it, Base64 encoded.
     */
    private static String getMSISDNVerificationMessage(Z7TransportAddress addr) {
        // Nine bytes: the key at index 0, then the eight serialized address bytes at 1 to 8, each
        // XORed with the key; for example, key 0x5A and address byte 0x01 give 0x5B.
        byte[] crypto= new byte[9];
        byte key = (byte)(new Random()).nextInt();
        crypto[0] = key;
        byte[] addr_bytes = new byte[8];
        addr.serialize(addr_bytes, 0);
        int i;
        for(i=0;i<8;i++)
        crypto[i+1] = (byte)(addr_bytes[i] ^ key);
        return new String(Base64.encode(crypto));
    }
}
