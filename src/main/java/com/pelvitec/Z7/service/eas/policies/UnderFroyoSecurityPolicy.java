/*
 * Supplies a SecurityPolicy that enforces nothing: every policy is reported supported and active,
 * the admin is reported active, applying, reducing, wiping and admin notifications do nothing, and
 * the component and both intents are null, so callers must handle null. Aggregate computation and
 * caching still come from BaseSecurityPolicy.
 */
package com.pelvitec.Z7.service.eas.policies;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.client.ClientContext;
import com.pelvitec.eas.protocol.provision.PolicySet;

public class UnderFroyoSecurityPolicy extends BaseSecurityPolicy {
    
    UnderFroyoSecurityPolicy() {
    }
    
    public boolean isSupported(PolicySet policies) {
        return true;
    }
    
    public boolean isActive(PolicySet policies, EASAccount toBeActivated, ClientContext sevenContext) {
        return true;
    }
    
    public void reducePolicies(ClientContext sevenContext) {
    }
    
    public void setActivePolicies(EASAccount toBeActivated, ClientContext sevenContext) {
    }
    
    /**
     * Remote wipe is reported unsupported, and remoteWipe below does nothing.
     */
    public boolean supportsRemoteWipe() {
        return false;
    }
    
    public void remoteWipe() {
    }
    
    public boolean isActiveAdmin() {
        return true;
    }
    
    public ComponentName getAdminComponent() {
        return null;
    }
    
    public void onAdminEnabled(boolean enabled, ClientContext sevenContext) {
        
    }
    
    @Override
    public Intent getDeviceAdminIntent(Bundle additionalInfo) {
        return null;
    }
    
    @Override
    public Intent getEnterDevicePasswordIntent(Bundle additionalInfo) {
        return null;
    }
    
}
