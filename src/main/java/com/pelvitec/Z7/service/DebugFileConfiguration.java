/*
 * Loads debug configuration values from a local file named by a file-scheme URI into the inherited
 * properties, which the base class then reads for every key lookup. Loading happens once, through
 * initialize, on the first value request.
 */
package com.pelvitec.Z7.service;

import android.net.Uri;

import com.pelvitec.Z7.common.SDTools;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Create the Debug Configuration from a file at the given path.
 */
public class DebugFileConfiguration extends DebugConfiguration {
    private static final String TAG = "DebugFileConfiguration";
    private Uri mConfigurationUri;

    public DebugFileConfiguration(Uri configurationUri) {
        mConfigurationUri = configurationUri;
    }

    @Override
    protected void dumpToLog() {
        // Adds the source URI after the inherited dump of the loaded key and value pairs.
        super.dumpToLog();
        Z7Logger.d(TAG, "  Debug configuration source uri: " + mConfigurationUri);
    }

    @Override
    protected boolean initialize() {
        File configurationFile;
        try {
            // The Android Uri is turned into a java.net.URI because the File constructor only
            // accepts the latter.
            configurationFile = new File(new URI(mConfigurationUri.toString()));
        } catch (URISyntaxException e) {
            Z7Logger.w(TAG, "Badly formatted Uri for file scheme: " + mConfigurationUri);
            return true; // Intentionally set to true so we don't keep trying
        }
        // A file on external storage is skipped while the SD card is unavailable, leaving the
        // properties empty.
        if (SDTools.isFileOnExternalDrive(configurationFile) && !SDTools.isSDCardAvailable()) {
            Z7Logger.w(TAG, "Can't initialize debug configurations because SDCard is not available.");
        } else 
            if (configurationFile.exists() && configurationFile.canRead()) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(configurationFile);
                    // Reads key=value lines, so every later getValue call answers from these
                    // entries or falls back to its default.
                    mDebugProperties.load(inputStream);
                } catch (FileNotFoundException e) {
                    Z7Logger.w(TAG, "Configuration " + configurationFile + " ("+mConfigurationUri+") not found", e);
                } catch (IOException e) {
                    Z7Logger.w(TAG, "Failed to read " + configurationFile + " ("+mConfigurationUri+") not found", e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {} // ignore
                    }
                }
            }
        // Every path returns true, so the base class marks itself initialized and never retries,
        // even after a missing file or an unavailable SD card.
        return true;
    }
}
