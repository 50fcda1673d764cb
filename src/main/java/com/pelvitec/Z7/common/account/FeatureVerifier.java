/*
 * Lets callers ask whether a named feature is supported.
 */
package com.pelvitec.Z7.common.account;

public interface FeatureVerifier {
    public boolean isFeatureSupported(String featureName);
}
