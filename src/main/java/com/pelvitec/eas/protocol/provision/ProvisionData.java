/*
 * Pairs a PolicySet with its policy key; both start null and change only through the setters, so
 * either getter may return null.
 */
package com.pelvitec.eas.protocol.provision;

public class ProvisionData {

    private PolicySet mPolicySet = null;
    private String mPolicyKey = null;

    public ProvisionData() {
    }

    public PolicySet getPolicySet() {
        return mPolicySet;
    }

    public void setPolicySet(PolicySet pset) {
        mPolicySet = pset;
    }

    public String getPolicyKey() {
        return mPolicyKey;
    }

    public void setPolicyKey(String key) {
        mPolicyKey = key;
    }
}
