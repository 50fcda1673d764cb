package com.pelvitec.Z7.service;

import android.net.Uri;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Build a debug configuration from the given URI.
 * If no URI is given then will return an empty debug configuration.
 *
 */
public class DebugConfigurationCreator {
    private static final String TAG = "DebugConfigCreator";

    /**
     * Never returns null. A null Uri, or any scheme other than "file" (including none), gives an
     * empty configuration that returns each default.
     */
    public static DebugConfiguration create(Uri configurationUri) {
        Z7Logger.d(TAG, "Creating debug configuration with URI: " + configurationUri);
        DebugConfiguration configuration;
        if (configurationUri == null) {
            // Use empty configuration if there's no configuration source found.
            configuration = new EmptyDebugConfiguration();
        } else {
            // Check the type of Uri and choose the right creation method.
            String scheme = configurationUri.getScheme();
            if ("file".equals(scheme)) {
                configuration = new DebugFileConfiguration(configurationUri);
            } else {
                // If unknown scheme then use the empty configuration as a safe fallback.
                configuration = new EmptyDebugConfiguration();
            }
        }
        return configuration;
    }
}
