package com.pelvitec.Z7.app;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.account.FeatureVerifier;

/**
 * Provides helper functions related to the feature verifiers
 */
public final class FeatureVerifierHelper
{
    /** Default feature verifier for an enabled feature */
    public static final FeatureVerifier DEFAULT_FEATURE_ENABLED = new FeatureVerifier() {
        public boolean isFeatureSupported(String feature) {
            return true;
        }
    };

    /** Default feature verifier for a disabled feature */
    public static final FeatureVerifier DEFAULT_FEATURE_DISABLED = new FeatureVerifier() {
        public boolean isFeatureSupported(String feature) {
            return false;
        }
    };

    /**
     * Returns the account's verifier for contentId, or defaultVerifier when the account is null or
     * has none for that content; the result is null only if defaultVerifier is.
     */
    public static final FeatureVerifier getFeatureVerifier(ClientAccount account, int contentId,
                                                  FeatureVerifier defaultVerifier) {
        FeatureVerifier verifier = null;
        if (account != null) {
            verifier = account.getFeatureVerifier(contentId);
        }

        return verifier != null ? verifier : defaultVerifier;
    }
}
