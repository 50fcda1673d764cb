/*
 * Enforces the aggregated EAS policy through Android's DevicePolicyManager, with the nested
 * PolicyAdmin receiver as the admin component. isSupported checks a policy against fixed device
 * limits, isActive compares the aggregate with what this admin enforces and with the current
 * password, and setActivePolicies writes the aggregate to the manager or, when nothing is
 * required, relaxes the password rules and removes the admin once no EAS account remains.
 * reducePolicies and onAdminEnabled(false) clear the cached aggregate so the next check recomputes
 * it.
 */
package com.pelvitec.Z7.service.eas.policies;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.eas.protocol.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;

import java.util.List;

public class FroyoSecurityPolicy extends BaseSecurityPolicy {
    
    // technical limits
    private static final int LIMIT_MIN_PASSWORD_LENGTH = 16;
    /**
     * Highest accepted password mode, the alphanumeric mode mapped in getDPManagerPasswordQuality.
     */
    private static final int LIMIT_PASSWORD_MODE = 64;
    // seconds.
    private static final int LIMIT_SCREENLOCK_TIME = 2047;
    private static final String TAG = "FroyoSecurityPolicy";
    
    private Context mAndroidContext;
    private DevicePolicyManager mDPM;
    private ComponentName mAdminName;
    
    /**
     * Its callbacks do nothing; the class supplies the component that is registered as device
     * admin.
     */
    public static class PolicyAdmin extends DeviceAdminReceiver {
        
        @Override
        public void onEnabled(Context context, Intent intent) {
        }
        
        @Override
        public void onDisabled(Context context, Intent intent) {
        }
        
        @Override
        public void onPasswordChanged(Context context, Intent intent) {
        }
        
    }
    
    public FroyoSecurityPolicy(Context context) {
        Z7Logger.i(TAG, "Creating FroyoSecurityPolicy. context=" + context.getPackageResourcePath());
        mAndroidContext = context;
        mAdminName = new ComponentName(mAndroidContext, PolicyAdmin.class);
    }
    
    /**
     * Looks the service up once and reuses it; synchronized so the field is set under the lock.
     */
    private synchronized DevicePolicyManager getDPM() {
        if (mDPM == null) {
            mDPM = (DevicePolicyManager) mAndroidContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        return mDPM;
    }
    
    /**
     * Only length, mode and lock time are limited; fail count and remote wipe are always accepted.
     */
    public boolean isSupported(PolicySet policies) {
        return policies.getMinPasswordLength() <= LIMIT_MIN_PASSWORD_LENGTH
                && policies.getPasswordMode() <= LIMIT_PASSWORD_MODE
                && policies.getMaxScreenLockTime() <= LIMIT_SCREENLOCK_TIME;
    }
    
    /**
     * Clearing the cache first makes setActivePolicies recompute from the remaining accounts only.
     */
    public void reducePolicies(ClientContext sevenContext) {
        updatePolicies(-1);
        setActivePolicies(null, sevenContext);
    }
    
    public boolean isActive(PolicySet policies, EASAccount toBeActivated, ClientContext sevenContext) {
        boolean active = true;
        
        if (policies == null) {
            policies = getAggregatePolicy(toBeActivated, sevenContext);
        }
        
        if (policies != NO_POLICY_SET) {
            // Policies without a password mode or remote wipe count as already met, the same rule
            // the aggregation uses.
            if (policies.getPasswordMode() != 0 || policies.isRequireRemoteWipe()) {
                DevicePolicyManager dpm = getDPM();
                if (dpm.isAdminActive(mAdminName)) {
                    // Compares against the values this admin set, not any other admin's.
                    if (policies.getMinPasswordLength() > 0
                            && dpm.getPasswordMinimumLength(mAdminName) < policies
                                    .getMinPasswordLength()) {
                        active = false;
                    } else {
                        if (policies.getPasswordMode() > 0) {
                            // Mode 32 needs numeric and 64 alphanumeric quality; other modes map
                            // to unspecified, so only the password check below can fail them.
                            if (dpm.getPasswordQuality(mAdminName) < getDPManagerPasswordQuality(policies
                                    .getPasswordMode())) {
                                return false;
                            }
                            if (!dpm.isActivePasswordSufficient()) {
                                return false;
                            }
                        }
                        // Seconds versus milliseconds: a 300 second policy fails when the admin
                        // allows 600000 ms.
                        if (policies.getMaxScreenLockTime() > 0
                                && dpm.getMaximumTimeToLock(mAdminName) > (policies
                                        .getMaxScreenLockTime() * 1000)) {
                            active = false;
                        }
                    }
                } else {
                    active = false;
                }
            }
        }
        return active;
    }
    
    // maps the EAS password mode to a DevicePolicyManager password quality
    private int getDPManagerPasswordQuality(int easPasswordMode) {
        switch (easPasswordMode) {
            case 32:
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            case 64:
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            default:
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
    }
    
    /**
     * Ensures that all policies are active.
     * 
     * @param sevenContext context
     */
    public void setActivePolicies(EASAccount toBeActivated, ClientContext sevenContext) {
        DevicePolicyManager dpm = getDPM();
        PolicySet policies = getAggregatePolicy(toBeActivated, sevenContext);
        // When the admin is inactive this branch is taken but the inner check fails, so nothing is
        // changed.
        if (policies != NO_POLICY_SET || !dpm.isAdminActive(mAdminName)) {
            if (dpm.isAdminActive(mAdminName)) {
                // set up password policies
                dpm.setPasswordQuality(mAdminName,
                        getDPManagerPasswordQuality(policies.getPasswordMode()));
                dpm.setPasswordMinimumLength(mAdminName, policies.getMinPasswordLength());
                // Seconds are converted to milliseconds; an aggregate value of 0 means no limit
                // for this call and for the failed password count.
                dpm.setMaximumTimeToLock(mAdminName, policies.getMaxScreenLockTime() * 1000);
                dpm.setMaximumFailedPasswordsForWipe(mAdminName, policies.getMaxPasswordFails());
            }
        } else {
            // Reached only with NO_POLICY_SET and an active admin, so requirements are relaxed
            // rather than the admin dropped outright.
            dpm.setPasswordMinimumLength(mAdminName, 0);
            dpm.setPasswordQuality(mAdminName,
                    getDPManagerPasswordQuality(0));
            // remove device admin only if no EAS account exists
            List<EASAccount> easAccs = getAllEasAccounts(sevenContext);
            // A pending account counts only when isValid is true; a stored one counts if it is any
            // EAS account outside status 5.
            boolean easExists = (easAccs != null && !easAccs.isEmpty())
                    || (toBeActivated != null && toBeActivated.isValid());
            if (!easExists) {
                Z7Logger.d(TAG,
                        "No EAS accounts found. removing device admin. context=" + mAndroidContext.getPackageResourcePath());
                // A SecurityException is logged and swallowed, leaving the admin in place.
                try {
                    dpm.removeActiveAdmin(mAdminName);
                    
                } catch (SecurityException e) {
                    Z7Logger.e(TAG, "Exception during removing DeviceAdmin", e);
                }
            }
        }
    }
    
    public boolean supportsRemoteWipe() {
        return true;
    }
    
    public void remoteWipe() {
        DevicePolicyManager dpm = getDPM();
        // Flags 0 requests a plain wipe of the device data.
        dpm.wipeData(0);
    }
    
    public boolean isActiveAdmin() {
        return getDPM().isAdminActive(mAdminName);
    }
    
    public ComponentName getAdminComponent() {
        return mAdminName;
    }
    
    /**
     * When the admin is disabled, each account's stored policies are dropped and the cache
     * cleared, so the next aggregate carries none of them.
     */
    public void onAdminEnabled(boolean enabled, ClientContext sevenContext) {
        if (!enabled) {
            List<EASAccount> accounts = getAllEasAccounts(sevenContext);
            // clear the stored policies of every EAS account
            for (EASAccount easAcc : accounts) {
                ProvisionData accPolicy = easAcc.getEasAccountPreferences().getAccountPolicies();
                if (accPolicy != null) {
                    easAcc.getEasAccountPreferences().setAccountPolicies(null);
                }
            }
            updatePolicies(-1);
        }
    }
    
    @Override
    public Intent getDeviceAdminIntent(Bundle additionalInfo) {
        Z7Logger.d(TAG, "getDeviceAdminIntent");
        Intent activateDPMIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        activateDPMIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent());
        // additionalInfo must not be null; the explanation text is optional.
        String explanation = additionalInfo
                .getString("extra_security_policy_explanation_message");
        if (explanation != null) {
            activateDPMIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        }
        
        return activateDPMIntent;
    }
    
    @Override
    public Intent getEnterDevicePasswordIntent(Bundle additionalInfo) {
        Z7Logger.d(TAG, "getEnterDevicePasswordIntent");
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        // The account id is copied as an int only when the key is present.
        if (additionalInfo.containsKey("extra_account_id")) {
            intent.putExtra("extra_account_id",
                    additionalInfo.getInt("extra_account_id"));
        }
        
        return intent;
    }
}
