package com.pelvitec.Z7.service;

import android.content.Context;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

/**
 * Utility class for accessing Service configuration.  Configuration is global unless the
 * client id is specified in the routing calls.
 */
public class ConfigurationManager {

    private final Context mContext;

    public ConfigurationManager(Context context) {
        mContext = context;
    }

    // Global service configuration
    public Configuration getGlobalConfiguration() {
        return createConfiguration(Z7EngineDBSharedPreferenceCache.getGlobalSharedPreferences(mContext));
    }

    /**
     * A new SharedPreferencesConfiguration is built on each call; nothing is cached here.
     */
    private Configuration createConfiguration(Z7DBSharedPreferences sharedPreferences) {
        return new SharedPreferencesConfiguration(sharedPreferences);
    }

    // Client service configuration
    public Configuration getClientConfiguration(int clientId) {
        return createConfiguration(Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(mContext, clientId));
    }
}
