/*
 * Feature settings for the im service: configuration keys end in ".im", and only names ImFeatures
 * recognises are kept or added.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.ImFeatures;

public class ImFeatureSettings extends AbstractFeatureSettings {

    public ImFeatureSettings(String accountType, Configuration config) {
        super(accountType, config);
    }

    @Override
    protected String getServiceName() {
        return "im";
    }

    @Override
    protected boolean isServiceFeature(String feature) {
        return ImFeatures.containsFeature(feature);
    }
}
