package com.pelvitec.Z7.service.eas.policies;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.client.ClientContext;

import java.util.Collection;

public class AccountPolicyHelper {
    
    /**
     * Checks if we have any EAS accounts and reduces policies if not.
     * 
     * @param accounts accounts list to be checked
     * @param sevenContext context
     */
    public static void reducePoliciesIfRequired(Collection<Z7Account> accounts,
            ClientContext sevenContext) {
        // Policies are reduced only when no account here has EAS scope; an empty collection counts
        // as having none and also triggers the reduction.
        if (!hasEasAccount(accounts)) {
            SecurityPolicy security = SecurityPolicyFactory.getSecurityPolicy(sevenContext
                    .getContext());
            security.reducePolicies(sevenContext);
        }
    }
    
    private static boolean hasEasAccount(Collection<Z7Account> accounts) {
        for (Z7Account acc : accounts) {
            if (acc.isEASScope()) {
                return true;
            }
        }
        return false;
    }
}
