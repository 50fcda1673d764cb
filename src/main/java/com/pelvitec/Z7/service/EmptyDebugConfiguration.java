package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.settings.ConfigurationKey;

/**
 * Empty debug configuration where all values must be provided by the original configuration.
 */
public class EmptyDebugConfiguration extends DebugConfiguration {
    /**
     * This overrides getValue, so initialize and the log dump never run, and every key returns its
     * default.
     */
    @Override
    public <T> T getValue(ConfigurationKey<T> key, T def) {
        return def;
    }

    @Override
    protected boolean initialize() {
        // Always initialized because no debug settings are ever made.
        return true;
    }
}
