/*
 * Creates the push notifications account for a client that asked to register ping data before any
 * push account existed, and keeps that register request as the login parameters. The base account
 * creator drives the creation and calls the overrides here. The temporary account gets a fixed id,
 * each failure is logged and reported, and success records the service descriptor and key before
 * reporting OK. Every outcome goes back to the requesting client as a push-register callback.
 */
package com.pelvitec.Z7.service.pushnotifications;

import android.os.Bundle;

import com.pelvitec.Z7.service.Z7CommonAdapter;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.PushNotifyServiceConstants.PushNotifyCallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.Z7ClientAccountCreator;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

/**
 * Responsible for creating the push notifications account.
 */
public class Z7PushNotificationsAccountCreator extends Z7ClientAccountCreator
{
    public static final String TAG = "Z7PushNotificationsAccountCreator";
    
    /**
     * Every callback from this class is a register result, because creation only ever starts from
     * a register request.
     */
    private static final PushNotifyCallbackType API = PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER;
            
    public Z7PushNotificationsAccountCreator (SystemContext sysCtx, ClientContext clientCtx, IntArrayMap loginParams) 
    {
        super(sysCtx, clientCtx, Z7CommonAdapter.PingScope, TAG, loginParams);
    }

    @Override
    protected void setAccountId(Z7Account tmpAccount) {
        // The temporary account is given the fixed id 252.
        tmpAccount.m_id = 252;
    }
    
    @Override
    public void reportGetConnectorsError(Z7Error err)
    {
        super.reportGetConnectorsError (err);
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log (Level.SEVERE, TAG, "PushNotify Account Get Connectors Failed.");
        }
        // The caller learns of the failure through the same register callback that a validation
        // error uses, carrying the error passed in by the base class.
        reportPingStatus (API, mLoginParams, Z7Result.Z7_E_FAIL, err);
    }

    @Override
    public void reportLoginError(Z7Error err)
    {
        super.reportLoginError (err);
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log (Level.SEVERE, TAG, "PushNotify Account Login Failed.");
        }
        reportPingStatus (API, mLoginParams, Z7Result.Z7_E_FAIL, err);
    }
    
    @Override
    public void accountCreated()
    {
        super.accountCreated();

        // Keys 20 and 15 hold the service descriptor and service key, the same keys the adapter
        // checks before starting creation.
        String svcDesc = mLoginParams.getString(20);
        String svcKey = mLoginParams.getString(15);

        Z7ClientPushRegistrationsTracker.saveToPingList(mSysCtx.getContext(), svcDesc, svcKey);

        // The OK status is sent only after the descriptor and key are stored in the ping list.
        reportPingStatus(API, mLoginParams, Z7Result.Z7_OK, null);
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
        Object[] pkg = PushNotifyUtils.packageCallbackInfo (api, params, res, err);

        if (Z7Logger.isLoggable (Level.INFO)) {
            Z7Logger.log (Level.INFO, TAG, (String)pkg[3]);
        }
        
        // pkg holds two integers and a bundle for the callback message, plus at index 3 the text
        // logged above; the message goes to the client of the context given at construction.
        Bundle b = mSysCtx.getCallbackHandler().obtain ((Integer)pkg[0], (Integer)pkg[1], 0, null, (Bundle)pkg[2]);
        mSysCtx.getCallbackHandler().dispatchCallback (b, mClientCtx.getClientId());
    }    
}
