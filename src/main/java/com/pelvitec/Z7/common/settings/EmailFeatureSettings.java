/*
 * Feature settings for the email service: configuration keys end in ".email", and only names
 * EmailFeatures recognises are kept or added.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.EmailFeatures;

public class EmailFeatureSettings extends AbstractFeatureSettings {

    /**
     * Appended to both configuration keys read by the base constructor.
     */
    private static final String SERVICE_NAME_EMAIL = "email";

    public EmailFeatureSettings(String accountType, Configuration config) {
        super(accountType, config);
    }

    @Override
    protected String getServiceName() {
        return SERVICE_NAME_EMAIL;
    }

    @Override
    protected boolean isServiceFeature(String feature) {
        return EmailFeatures.containsFeature(feature);
    }
}
