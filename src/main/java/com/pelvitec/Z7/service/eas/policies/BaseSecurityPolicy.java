/*
 * Merges the provisioned policy sets of the EAS accounts into one strictest set and caches it for
 * the subclasses that enforce it. getAllEasAccounts collects the accounts from the system data
 * cache, computeAggregatePolicy folds their policies together, and getAggregatePolicy keeps the
 * result in a field guarded by the instance lock. updatePolicies clears that cache so the next
 * getAggregatePolicy call recomputes it.
 */
package com.pelvitec.Z7.service.eas.policies;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.client.ClientContext;
import com.pelvitec.eas.protocol.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSecurityPolicy implements SecurityPolicy {
    
    /**
     * Cached merged result, where null means it must be recomputed; it is read and written only
     * inside synchronized methods.
     */
    private PolicySet mAggregatePolicy = null;
    /**
     * Returned when no account asks for a password mode or remote wipe; callers compare against it
     * by reference, so it must stay this one shared instance.
     */
    static final PolicySet NO_POLICY_SET = new PolicySet(0, 0, 0, 0,
            false);
    
    BaseSecurityPolicy() {
        
    }
    
    protected List<EASAccount> getAllEasAccounts(ClientContext context) {
        List<EASAccount> easAccounts = new ArrayList<EASAccount>();
        // Builds a new mutable list on each call, which computeAggregatePolicy relies on when it
        // appends the account being activated.
        for (Z7Account account : context.getSystemDataCache().getAccounts()) {
            // accounts in status 5 are skipped
            if (account.m_accountStatus != 5 && account instanceof EASAccount) {
                easAccounts.add((EASAccount) account);
            }
        }
        return easAccounts;
    }
    
    public synchronized PolicySet getAggregatePolicy(EASAccount toBeActivated,
            ClientContext sevenContext) {
        // A pending account forces a recompute, and the result that includes it stays cached for
        // later calls with null until updatePolicies clears it.
        if (mAggregatePolicy == null || toBeActivated != null) {
            mAggregatePolicy = computeAggregatePolicy(toBeActivated, sevenContext);
        }
        return mAggregatePolicy;
    }
    
    /**
     * accId is not used; the whole cache is cleared for any account.
     */
    public synchronized void updatePolicies(long accId) {
        mAggregatePolicy = null;
    }
    
    private PolicySet computeAggregatePolicy(EASAccount toBeActivated, ClientContext sevenContext) {
        boolean foundPolicies = false;
        // Start values are the identities for max and min, so the first real policy replaces them,
        // and any that survive are recognised as unset below.
        int minPasswordLength = Integer.MIN_VALUE;
        int passwordMode = Integer.MIN_VALUE;
        int maxPasswordFails = Integer.MAX_VALUE;
        int maxScreenLockTime = Integer.MAX_VALUE;
        boolean requireRemoteWipe = false;
        
        PolicySet aggr = NO_POLICY_SET;
        
        List<EASAccount> easAccounts = getAllEasAccounts(sevenContext);
        
        if (toBeActivated != null) {
            easAccounts.add(toBeActivated);
        }
        
        if (easAccounts != null) {
            for (EASAccount easAcc : easAccounts) {
                ProvisionData accountPolicy = easAcc.getEasAccountPreferences().getAccountPolicies();
                PolicySet currentPolicy = null;
                if (accountPolicy != null) {
                    currentPolicy = accountPolicy.getPolicySet();
                }
                
                if (currentPolicy != null) {
                    minPasswordLength = Math.max(currentPolicy.getMinPasswordLength(),
                            minPasswordLength);
                    passwordMode = Math.max(currentPolicy.getPasswordMode(), passwordMode);
                    // Zero or negative counts as unset, so it cannot pull the minimum down; e.g.
                    // fails of 10 and 0 give 10.
                    if (currentPolicy.getMaxPasswordFails() > 0) {
                        maxPasswordFails = Math.min(currentPolicy.getMaxPasswordFails(),
                                maxPasswordFails);
                    }
                    if (currentPolicy.getMaxScreenLockTime() > 0) {
                        maxScreenLockTime = Math.min(currentPolicy.getMaxScreenLockTime(),
                                maxScreenLockTime);
                    }
                    // One account requiring remote wipe is enough to require it for all.
                    requireRemoteWipe |= currentPolicy.isRequireRemoteWipe();
                    foundPolicies = true;
                }
            }
        }
        
        if (foundPolicies) {
            // A found policy with password mode 0 and no wipe still yields NO_POLICY_SET, even if
            // it sets a length or lock time.
            if (passwordMode != 0 || requireRemoteWipe) {
                // we have a policy, replace undefined values
                if (minPasswordLength == Integer.MIN_VALUE)
                    minPasswordLength = 0;
                if (passwordMode == Integer.MIN_VALUE)
                    passwordMode = 0;
                // Fail count and lock time stay at MAX_VALUE when every account left them at 0 or
                // below, e.g. fails 0 everywhere becomes 0 here.
                if (maxPasswordFails == Integer.MAX_VALUE)
                    maxPasswordFails = 0;
                if (maxScreenLockTime == Integer.MAX_VALUE)
                    maxScreenLockTime = 0;
                
                aggr = new PolicySet(minPasswordLength, passwordMode, maxPasswordFails,
                        maxScreenLockTime, requireRemoteWipe);
            }
        }
        
        return aggr;
    }
    
}
