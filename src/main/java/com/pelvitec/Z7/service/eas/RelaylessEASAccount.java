package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.settings.RelaylessEASClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.connection.EndpointConnectionFactory;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.transport.Z7TransportAddress;

import java.util.Date;

/**
 * Class RelaylessEASAccount is EAS account implementation that works
 * without a relay, over a connectionless endpoint.
 */
public class RelaylessEASAccount extends EASAccount {
    private static final String TAG = "RelaylessEASAccount"; 

    public RelaylessEASAccount(ClientContext ctx, boolean startOnline,
                      int id, int clientId) {
        super(ctx, startOnline, id, clientId);

        // Set after super() returns, so it replaces any logo id the superclass assigned. The long
        // constructor keeps the logoId it is given.
        m_logoId = "eas";
    }

    public RelaylessEASAccount(String name,int id,int recordId,
            boolean allowPasswordSave,boolean needsPasswordSave,
            String username,String password,Date passwordExpiration, String passwordRefreshToken,
                      Z7TransportAddress endpoint,String email,
            String enterprise,byte status,String logoId,
            int scope, String url,long lastsync,
            int ispServerId, int mode, boolean certs,
            boolean isExclusive,
            String provName, int clientId,
            String amType, String amName) {
        
        // Every argument is passed to EASAccount unchanged; this class adds no state of its own.
        super(name,id,recordId,allowPasswordSave,needsPasswordSave,
                username,password,passwordExpiration,passwordRefreshToken,
                endpoint,email,enterprise,status,logoId,
                scope, url,lastsync,
                ispServerId,mode,certs,
                isExclusive, provName, clientId,
                amType, amName);
    }

    /* (non-Javadoc)
     * @see com.pelvitec.Z7.service.eas.EASAccount
     * #internalCreateSettingsMediator(com.pelvitec.client.ClientContext, com.pelvitec.transport.Z7TransportAddress)
     */
    @Override
    Z7ClientSettingsMediator internalCreateSettingsMediator(
            ClientContext clientContext, Z7TransportAddress endPointAddress) {
        // Relayless accounts get the relayless settings mediator for the given endpoint.
        return new RelaylessEASClientSettingsMediator(clientContext, this, endPointAddress);
    }
    
    /**
     * Does nothing for relayless accounts.
     */
    @Override
    public void updateProfile() {
    }

    /**
     * @return completely connectionless type..
     */
    @Override
    public EndpointConnectionFactory.EndpointType getEndpointConnectionType() {
        // Always the connectionless endpoint type, whatever the account settings.
        return EndpointConnectionFactory.EndpointType.CONNECTIONLESS;
    }

    /**
     * Enables push and updates the endpoint status.
     * 
     * @param service the sync service passed by EASAccount to store push status information.
     */
    @Override
    protected void enablePush(EasSyncService service) {
        // The superclass updates push state first, and only then is the endpoint status set to 1.
        super.enablePush(service);
        setEndpointStatus((byte) 1);
        Z7Logger.d(TAG, "enablePush called: mPushEnabled = " + mPushEnabled + " and mNetworkAvailable = " + mNetworkAvailable);
    }

    /**
     * Disables push and updates the endpoint status.
     * 
     * @param service the sync service passed by EASAccount to store push status information.
     */
    @Override
    protected void disablePush(EasSyncService service) {
        super.disablePush(service);
        // Mirrors enablePush: the superclass disables push first, then the endpoint status is set
        // to 2.
        setEndpointStatus((byte) 2);
        Z7Logger.d(TAG, "disablePush called: mPushEnabled = " + mPushEnabled + " and mNetworkAvailable = " + mNetworkAvailable);
    }

}
