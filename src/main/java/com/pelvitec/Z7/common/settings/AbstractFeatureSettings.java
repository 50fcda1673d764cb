/*
 * Loads the set of features a service supports from a Configuration, keeps only those the subclass
 * accepts, and answers FeatureVerifier queries from that set. The constructor builds an
 * account-type key and a plain service key, reads the first and falls back to the second. Stored
 * values are feature names joined by "|". getServiceName and isServiceFeature are called from this
 * constructor, before any subclass constructor body runs.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.common.account.FeatureVerifier;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractFeatureSettings implements FeatureVerifier {

    protected static final String FEATURE_SETTING_BASE = "supported_features";

    private Configuration mConfigSource;
    private Set<String> mSupportedFeatures;
    private String mTypeSpecificKey;
    private String mServiceKey;

    public AbstractFeatureSettings(String accountType, Configuration config) {

        mSupportedFeatures = new HashSet<String>();
        mConfigSource = config;

        String serviceName = getServiceName();
        // Example: account type "corp" with service "email" gives "corp.supported_features.email"
        // and fallback "supported_features.email"; with an empty or null account type both keys
        // are the same.
        mTypeSpecificKey = (accountType != null) && (accountType.length() > 0) ? accountType + "."
                + FEATURE_SETTING_BASE : FEATURE_SETTING_BASE;
        mServiceKey = FEATURE_SETTING_BASE;
        if ((serviceName != null) && (serviceName.length() > 0)) {
            mTypeSpecificKey += "." + serviceName;
            mServiceKey += "." + serviceName;
        }

        String supportedFeatures = config.getValue(new StringConfigurationKey(mTypeSpecificKey), null);
        if (null == supportedFeatures) {
            supportedFeatures = config.getValue(new StringConfigurationKey(mServiceKey), null);
        }

        if ((supportedFeatures != null) && (supportedFeatures.length() > 0)) {
            init(supportedFeatures);
        }
    }

    private void init(String supportedFeatures) {
        // The "|" is escaped because split takes a regex; the set drops duplicates, so "a|b|a"
        // gives {a, b}, and the trailing "|" that addSupportedFeature writes adds no empty name
        // because split drops trailing empty strings.
        Set<String> features = new HashSet<String>(Arrays.asList(supportedFeatures.split("\\|")));
        for (String feature : features) {
            if (isServiceFeature(feature)) {
                mSupportedFeatures.add(feature);
            }
        }
    }

    /**
     * Writes only when the feature is accepted and new, and then stores the whole set under the
     * account-type key even if loading used the fallback key; HashSet order is unspecified, so the
     * stored order can change.
     */
    public void addSupportedFeature(String feature) {
        if (isServiceFeature(feature) && mSupportedFeatures.add(feature)) {
            StringBuilder features = new StringBuilder();
            for (String sFeature : mSupportedFeatures) {
                features.append(sFeature).append("|");
            }
            mConfigSource.setValue(new StringConfigurationKey(mTypeSpecificKey), features.toString());
        }
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return mSupportedFeatures.contains(feature);
    }

    protected abstract String getServiceName();

    protected abstract boolean isServiceFeature(String feature);
}
