package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.Z7Result;

/**
 * The Class EASClientSettingsMediator.
 */
public class EASClientSettingsMediator extends Z7ClientSettingsMediator {

    /**
     * Instantiates a new eAS client settings mediator.
     * 
     * @param context the context
     * @param account the account
     * @param addr the addr
     */
    public EASClientSettingsMediator(ClientContext context, EASAccount account, Z7TransportAddress addr) {
        super(context, account, addr);
    }

    /* (non-Javadoc)
     * @see com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator#requestServiceStateChange(short, byte)
     */
    public Z7Result requestServiceStateChange(short serviceID, byte newState) {

        // Service 292 is not stored in the account's service state
        if (serviceID != Z7Constants.Z7_CONTENT_ID_IAS) {
            // The byte is sign-extended, so newState -1 is stored as -1, not 255.
            m_account.setServiceState(serviceID, (short) newState);
        }
        // Service 292 still goes to the base class; for it, only the account update is skipped.
        return super.requestServiceStateChange(serviceID, newState);
    }
}
