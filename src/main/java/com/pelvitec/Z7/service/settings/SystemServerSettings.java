/*
 * Answers the server and device settings asked for through ServerSettings by reading two
 * Configuration layers: a persistent one and a debug one whose entries override it. Nearly every
 * getter goes through getValueInternal, so the debug layer wins for relay, brand, trigger and path
 * values, while the setters write only to the persistent layer. isGlobalServiceDiscoveryEnabled
 * works differently: it checks the layers step by step, and a relay host in the debug layer
 * switches discovery off. getBuild returns a fixed string and reads neither layer.
 */
package com.pelvitec.Z7.service.settings;

import android.text.TextUtils;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;
import com.pelvitec.Z7.shared.Z7Logger;

public class SystemServerSettings implements ServerSettings {
    private static final String TAG = "SystemServerSettings";

    private static final ConfigurationKey<Boolean> GSD_ENABLED = new BooleanConfigurationKey("service_discovery_enabled");
    private static final ConfigurationKey<String> GSD_ADDRESS = new StringConfigurationKey("gsd_address");
    private static final ConfigurationKey<String> BRAND_ID = new StringConfigurationKey("brand_id");
    private static final ConfigurationKey<String> RELAY_HOST = new StringConfigurationKey("relay_address");
    private static final ConfigurationKey<Integer> RELAY_PORT = new IntegerConfigurationKey("relay_port");
    private static final ConfigurationKey<Boolean> SIM_REQUIRED = new BooleanConfigurationKey("sim_card_required");
    /**
     * Public, unlike the other keys, so code outside this class can read or write the same trigger
     * flag entry.
     */
    public static final ConfigurationKey<Boolean> TRIGGERS_ENABLED = new BooleanConfigurationKey("push_android_enable_trigger");
    private static final ConfigurationKey<String> TRIGGER_PREFIX = new StringConfigurationKey("sms_trigger_prefix");
    private static final ConfigurationKey<Integer> TRIGGER_PORT = new IntegerConfigurationKey("sms_trigger_port");
    private static final ConfigurationKey<String> EXTERNAL_ATTACHMENT_PATH = new StringConfigurationKey("external_attachment_path");
    private static final ConfigurationKey<String> LOG_PATH = new StringConfigurationKey("external_log_path");
    private static final ConfigurationKey<Boolean> IS_RELAYLESS = new BooleanConfigurationKey("is_relayless");
    private static final ConfigurationKey<Boolean> IAS_ENABLED = new BooleanConfigurationKey("ias_enabled");


    /**
     * Persistent layer, and the only one the setters write to.
     */
    private final Configuration configuration;
    /**
     * Debug layer, consulted first by every read in this class.
     */
    private final Configuration debugConfiguration;

    public SystemServerSettings(Configuration preferences, Configuration debugConfiguration) {
        this.configuration = preferences;
        this.debugConfiguration = debugConfiguration;
    }

    @Override
    public String getServiceDiscoveryUrl() {
        return getValueInternal(GSD_ADDRESS, null);
    }

    @Override
    public String getBrandId() {
        return getValueInternal(BRAND_ID, null);
    }

    @Override
    public String getRelayHost() {
        return getValueInternal(RELAY_HOST, null);
    }

    @Override
    public int getRelayPort() {
        // -1 marks a port that neither layer holds.
        return getValueInternal(RELAY_PORT, -1);
    }

    @Override
    public String getRelayAddress() {
        // Joins host and port without checks, so with neither set, string concatenation gives
        // "null:-1".
        return getRelayHost() + ":" + getRelayPort();
    }



    @Override
    public boolean simCardRequired() {
        return getValueInternal(SIM_REQUIRED, false);
    }

    @Override
    public boolean setRelayHost(String hostName) {
        if(hostName == null){
            return false;
        }
        return configuration.setValue(RELAY_HOST, hostName);
    }

    @Override
    public boolean setRelayPort(int portNumber) {
        // Rejects zero and negative ports. Any positive int reaches the configuration unchanged,
        // and its boolean result is passed back.
        if(portNumber < 1){
            return false;
        }
        return configuration.setValue(RELAY_PORT, portNumber);
    }

    @Override
    public boolean setBrandId(String brandId) {
        if(brandId == null){
            return false;
        }
        return configuration.setValue(BRAND_ID, brandId);
    }

    @Override
    public String getBuild() {
        // Fixed string, not read from either configuration layer.
        return "28.49.9884.3";
    }


    @Override
    public boolean isIASEnabled() {
        return getValueInternal(IAS_ENABLED, false);
    }


    @Override
    public boolean areTriggersEnabled() {
        return getValueInternal(TRIGGERS_ENABLED, false);
    }


    @Override
    public String getTriggerUrl() {
        // Built from the two getters below, so debug overrides apply. With both defaults the
        // result is "//wma::4010 ", including the trailing space, because the prefix already ends
        // in a colon.
        return getTriggerPrefix() + ":" + getTriggerPort() + " ";
    }


    @Override
    public String getTriggerPrefix() {
        return getValueInternal(TRIGGER_PREFIX, "//wma:");
    }


    @Override
    public int getTriggerPort() {
        return getValueInternal(TRIGGER_PORT, 4010);
    }


    @Override
    public String getBrandedLogPath() {
        return getValueInternal(LOG_PATH, null);
    }


    @Override
    public boolean isGlobalServiceDiscoveryEnabled() {
        // Checks run in a fixed order and the first decisive one wins: a non-empty debug relay
        // host disables discovery, then a debug flag of false disables it, then a persistent flag
        // of true, or an absent one given the default, enables it.
        String host = debugConfiguration.getValue(RELAY_HOST, "");
        if (!TextUtils.isEmpty(host)) {
            Z7Logger.d(TAG, "Disable GSD because relay host is set in debug configuration");
            return false;
        }
        boolean enabledInDebug = debugConfiguration.getValue(GSD_ENABLED, true);
        if (!enabledInDebug) {
            Z7Logger.d(TAG, "GSD is disabled in debug configuration");
            return false;
        }
        boolean enabledInL2Config = configuration.getValue(GSD_ENABLED, true);
        if (enabledInL2Config) {
            Z7Logger.d(TAG, "GSD is enabled in brand settings");
            return true;
        }
        // Reached only when the persistent layer turned discovery off. The debug layer can still
        // enable it by supplying an address: debug relay empty, debug flag unset, persistent flag
        // false and debug address set together give true.
        String gsdAddress = debugConfiguration.getValue(GSD_ADDRESS, null);
        if (TextUtils.isEmpty(gsdAddress)) {
            Z7Logger.w(TAG, "GSD address is not set in debug configuration, so disable GSD");
            return false;
        }
        return true;

    }


    @Override
    public String getDefaultExternalAttachmentPath() {
        return getValueInternal(EXTERNAL_ATTACHMENT_PATH, null);
    }


    /**
     * The persistent value, or defaultValue, is passed as the debug layer's fallback. A debug
     * entry for the key therefore takes precedence, and the default applies only when neither
     * layer holds one.
     */
    private <T> T getValueInternal(ConfigurationKey<T> key, T defaultValue) {
        return debugConfiguration.getValue(key, configuration.getValue(key, defaultValue));
    }

    @Override
    public boolean isRelayless() {
        return getValueInternal(IS_RELAYLESS, false);
    }

}
