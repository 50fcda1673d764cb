/*
 * Defines the operations used to check, apply and relax device security policies, obtain the
 * device admin component and the intents that enable it or set a password, and trigger remote
 * wipe. Implementations keep one aggregate policy for all accounts, which getAggregatePolicy
 * returns and updatePolicies invalidates, and toBeActivated lets callers include an account not
 * yet stored.
 */
package com.pelvitec.Z7.service.eas.policies;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.client.ClientContext;
import com.pelvitec.eas.protocol.provision.PolicySet;

public interface SecurityPolicy {
    
    public boolean isSupported(PolicySet policies);
    
    public boolean isActive(PolicySet policies, EASAccount toBeActivated, ClientContext sevenContext);
    
    public void reducePolicies(ClientContext sevenContext);
    
    public void setActivePolicies(EASAccount toBeActivated, ClientContext sevenContext);
    
    public boolean supportsRemoteWipe();
    
    public void remoteWipe();
    
    public boolean isActiveAdmin();
    
    public ComponentName getAdminComponent();
    
    public void onAdminEnabled(boolean enabled, ClientContext sevenContext);
    
    public PolicySet getAggregatePolicy(EASAccount toBeActivated, ClientContext sevenContext);
    
    public void updatePolicies(long accountId);
    
    public Intent getDeviceAdminIntent(Bundle additionalInfo);
    
    public Intent getEnterDevicePasswordIntent(Bundle additionalInfo);
}
