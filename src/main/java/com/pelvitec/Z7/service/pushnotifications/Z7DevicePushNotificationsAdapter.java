package com.pelvitec.Z7.service.pushnotifications;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.shared.PushNotifyServiceConstants.PushNotifyCallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextManager;
import com.pelvitec.client.SystemContext;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

/**
 * Push notifications component.
 * Allows Z7 clients to register or unregister ping data via push notifications.
 */
public class Z7DevicePushNotificationsAdapter extends IZ7DevicePingAPI.Stub
{
    public static final String TAG = "Z7DevicePushNotificationsAdapter";

    private final Z7Service m_service;
    private final SystemContext m_context;
    private final ClientContextManager m_clientContextManager;
    private final ClientConfigurationManager mClientConfigurationManager;

    private Z7PushNotificationsAccountCreator m_accountCreator;

    public Z7DevicePushNotificationsAdapter(SystemContext client, ClientContextManager clientContextManager, Z7Service context, ClientConfigurationManager clientConfigurationManager)
    {
        m_context = client;
        m_clientContextManager = clientContextManager;
        m_service = context;
        mClientConfigurationManager = clientConfigurationManager;
    }

    /**
     * Asserts the binder caller has a valid client id before looking up its context, so every path
     * that reports back or builds a creator fails early for an unknown caller.
     */
    private ClientContext getClientContext() {
        mClientConfigurationManager.assertHasValidClientId();
        return m_clientContextManager.getClientContext(mClientConfigurationManager.getClientIdFromBinder());
    }

    // Asserts that the calling client owns the account before returning its push notifications service
    private Z7ClientPushNotificationsService getService(int account) throws RemoteException
    {
        // The client id check runs before the account ownership check.
        ClientContext clientContext = getClientContext();
        mClientConfigurationManager.assertCallerOwnsAccount(account);
        return (Z7ClientPushNotificationsService)clientContext.getService(account, Z7Constants.Z7_CONTENT_ID_PING);
    }

    private int getPushAccountId() {
        return UnsharedCommon.getPushNotificationsAccountId(m_context.getContext());
    }

    /**
     * {@link IZ7DevicePingAPI#pingRegister(String, String, String, String, String) }
     * Registers the ping data with the push notifications service. If the push account
     * does not exist yet, the account creation is started with the given data; a register
     * request received while an account creation is still in progress is rejected.
     */
    @Override
    public synchronized void pingRegister (String serviceDescriptor,
                            String serviceKey,
                            String customData,
                            String deviceType,
                            String deviceID) throws RemoteException {
        // All five values go into one map; validateData and the account creator read the
        // descriptor and key back from it under keys 20 and 15.
        IntArrayMap params = PushNotifyUtils.packagePingData(serviceDescriptor,
                                 serviceKey,
                                 customData, 
                                 deviceType,
                                 deviceID);

        if (validateData(PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER, params)) {
            // A positive id means the push account already exists and the request goes straight to
            // its service; zero or below means it has to be created first.
            int accountId = getPushAccountId();
            if (accountId > 0) {
                Z7ClientPushNotificationsService connector = getService(accountId);
                connector.doRegister(params);
            }
            else if (m_accountCreator == null) {
                m_accountCreator = new Z7PushNotificationsAccountCreator(m_context, getClientContext(), params);
            }
            else if (m_accountCreator.isComplete()) {
                m_accountCreator.startCreation(params);
            }
            else {
                reportPingStatus(PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER, params,
                                              Z7Result.Z7_E_FAIL,
                                              PushNotifyUtils.Z7ERR_ACCESS_DENIED);
            }
        }
    }

    /**
     * {@link IZ7DevicePingAPI#pingUnregister(String, String, String, String)}
     */
    @Override
    public void pingUnregister (String serviceDescriptor,
                             String serviceKey, 
                             String customData,
                             String deviceID) throws RemoteException
    {
        IntArrayMap params = PushNotifyUtils.packagePingData(serviceDescriptor,
                                 serviceKey,
                                 customData, 
                                 deviceID);
        
        // Without a push account there is nothing to unregister, and no status is reported back to
        // the caller.
        if (validateData(PushNotifyCallbackType.PN_CALLBACK_PUSH_UNREGISTER, params)) {
            int accountId = getPushAccountId();
            if (accountId > 0) {
                Z7ClientPushNotificationsService connector = getService(getPushAccountId());
                connector.doUnregister(params);
            }
        }
    }

    /**
     * Validates that the service descriptor and the service key are present,
     * reporting a failure to the caller otherwise.
     * @param api
     * @param params
     * @return true if the data is valid
     */
    private boolean validateData (PushNotifyCallbackType api, IntArrayMap params)
    {
        // Only the first problem is reported, so an invalid descriptor hides an invalid key. Empty
        // strings count as missing.
        boolean valid = false;

        String svcDescriptor = params.getString(20);
        String serviceKey = params.getString(15);
        
        if (svcDescriptor == null || svcDescriptor.length() == 0) {
            reportPingStatus(api, params, Z7Result.Z7_E_FAIL, PushNotifyUtils.Z7ERR_INVALID_DESCRIPTOR);
        }
        else if (serviceKey == null || serviceKey.length() == 0) {
            reportPingStatus(api, params, Z7Result.Z7_E_FAIL, PushNotifyUtils.Z7ERR_INVALID_SKEY);
        }
        else {
            valid = true;
        }

        return valid;
    }
    
    /**
     * Report a status back to the API caller.
     * @param api
     * @param params
     * @param res
     * @param err
     */
    public void reportPingStatus (PushNotifyCallbackType api, IntArrayMap params, Z7Result res, Z7Error err)
    {
        // The package layout is fixed: Integers at 0 and 1 for the callback message, the Bundle at
        // 2 and the log text at 3. The casts below must follow it.
        Object[] pkg = PushNotifyUtils.packageCallbackInfo (api, params, res, err);

        if (Z7Logger.isLoggable (Level.INFO)) {
            Z7Logger.log (Level.INFO, TAG, (String)pkg[3]);
        }
        
        Bundle b = m_context.getCallbackHandler().obtain ((Integer)pkg[0], (Integer)pkg[1], 0, null, (Bundle)pkg[2]);
        // The status goes to the client resolved from the calling binder, whose id is asserted
        // valid again here.
        m_context.getCallbackHandler().dispatchCallback (b, getClientContext().getClientId());
    }
}
