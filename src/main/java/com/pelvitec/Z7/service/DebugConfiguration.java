package com.pelvitec.Z7.service;

import android.text.TextUtils;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Properties;

/**
 * Service configurations loaded from a source, overriding the original configuration values.
 */
public abstract class DebugConfiguration implements Configuration {
    private static final String TAG = "DebugConfig";
    private boolean mConfigurationInitialized = false;
    protected Properties mDebugProperties = new Properties();

    /**
     * Get the value specified in the debug properties, or the given default.
     */
    @Override
    public <T> T getValue(ConfigurationKey<T> key, T def) {
        // Values are loaded on the first read. If initialize returns false the flag stays clear,
        // and the next read tries again.
        if (!mConfigurationInitialized) {
            doInitialize();
        }
        return key.getValueFromProperties(mDebugProperties, def);
    }

    /**
     * Debug configurations can't be mutated.
     * {@inheritDoc}
     */
    @Override
    public final <T> boolean setValue(ConfigurationKey<T> key, T value) {
        throw new UnsupportedOperationException("Can't set debug configuration values");
    }

    /**
     * The method is synchronized and the flag is checked again inside it, so concurrent first
     * reads load only once. dumpToLog runs on every call, including retries after a failed load.
     */
    private synchronized void doInitialize() {
        Z7Logger.i(TAG, "initializing debug settings");
        if (!mConfigurationInitialized) {
            // Call the implementations initialization to load the configuration.
            mConfigurationInitialized = initialize();
            if (mConfigurationInitialized) {
                // Apply the log level given in the debug properties, if any.
                resetLogLevelFromDebugging();
            }
        }
        // Log the loaded values (none if not initialized).
        dumpToLog();
    }

    protected void dumpToLog() {
        Z7Logger.i(TAG, "Debug configurations (" + mDebugProperties.size() + " total):");
        for (Object key : mDebugProperties.keySet()) {
            Z7Logger.i(TAG, "   - " + key + "=" + mDebugProperties.get(key));
        }
    }

    protected abstract boolean initialize();

    private void resetLogLevelFromDebugging() {
        String loglvl = mDebugProperties.getProperty("log_level");
        if (!TextUtils.isEmpty(loglvl)) {
            try {
                // The value is trimmed first, so " 3 " gives 3. A non-numeric value keeps the
                // current log level.
                int intlvl = Integer.parseInt(loglvl.trim());
                Z7Logger.setLogLevel(intlvl);
            } catch (NumberFormatException nfe) {
                Z7Logger.w(TAG, "Badly formatted log level in debug file '" + loglvl + "'");
            }
        }
    }
}
