package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

/**
 * This provides bridge for connecting relay login task to other independent tasks. It is designed
 * to create decoupling between different tasks in relay login process.
 */
public class RelayLoginNotificationInfo {
    /** Task listener who should be notified when a relay login process is done. */
    private ResponseListener mRelayLoginListener;
    
    /** The flag indicates this relay login is the first login ever for the account. */
    private boolean mFirstRegistration;
    
    /**
     * Stored as the caller's reference, so later changes made by the caller are seen here.
     */
    private List<Short> mServices;
    
    private IntArrayMap mServiceParameters;

    public RelayLoginNotificationInfo(ResponseListener relayLoginListener,
                                      List<Short> services,
                                      IntArrayMap serviceParameters,
                                      boolean isFirstRegistration) {
        // The constructor and setters keep the references as given; nothing is copied or checked
        // for null.
        mRelayLoginListener = relayLoginListener;
        mFirstRegistration = isFirstRegistration;
        mServices = services;
        mServiceParameters = serviceParameters;  
    }

    public ResponseListener getRelayLoginListener() {
        return mRelayLoginListener;
    }

    public void setRelayLoginListener(ResponseListener relayLoginListener) {
        mRelayLoginListener = relayLoginListener;
    }

    /**
     * Check whether the relay login process is trigger by the first login for the account.
     * 
     * @return true, this relay login is the first login ever for the account. false otherwise.
     */
    public boolean isFirstRegistration() {
        return mFirstRegistration;
    }

    /**
     * Read by EasEventHandler.finishRelayLogin to decide whether the login-finished notification
     * is sent.
     */
    public void setFirstRegistration(boolean firstRegistration) {
        mFirstRegistration = firstRegistration;
    }
    
    public List<Short> getServices() {
        return mServices;
    }
    
    public void setServices(List<Short> services) {
        mServices = services;
    }

    public IntArrayMap getServiceParameters() {
        return mServiceParameters;
    }
    
    public void setServiceParameters(IntArrayMap serviceParameters) {
        mServiceParameters = serviceParameters;
    }
}
