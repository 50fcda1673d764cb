/*
 * Stores upgrade bookkeeping in one Configuration: how often to check, the latest upgrade offered
 * and the upgrade currently in progress. The latest and active records each keep a version, type
 * and resource id. The active record also tracks total size and downloaded bytes, so a download's
 * progress is kept in configuration. Every getter supplies a default for a missing entry, and
 * every setter returns the configuration's own success flag without checking the value.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.common.settings.LongConfigurationKey;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;

public class UpgradeConfiguration {

    private final String TAG = "UpgradeConfiguration";

    /**
     * Keys are package-private instance fields, so each instance builds its own key objects over
     * the same entry names.
     */
    ConfigurationKey<Integer> UPGRADE_CHECK_INTERVAL = new IntegerConfigurationKey("settings_upgrade_check_interval_min");
    ConfigurationKey<String> LATEST_UPGRADE_VERSION = new StringConfigurationKey("latest_upgrade_version");
    ConfigurationKey<Integer> LATEST_UPGRADE_TYPE = new IntegerConfigurationKey("latest_upgrade_type");
    ConfigurationKey<Long> LATEST_UPGRADE_RESOURCE_ID = new LongConfigurationKey("latest_upgrade_rid");
    ConfigurationKey<String> ACTIVE_UPGRADE_VERSION = new StringConfigurationKey("active_upgrade_version");
    ConfigurationKey<Integer> ACTIVE_UPGRADE_TYPE = new IntegerConfigurationKey("active_upgrade_type");
    ConfigurationKey<Long> ACTIVE_UPGRADE_RESOURCE_ID = new LongConfigurationKey("active_upgrade_rid");
    /**
     * Size and progress are ints, so only downloads of up to Integer.MAX_VALUE bytes fit.
     */
    ConfigurationKey<Integer> ACTIVE_UPGRADE_TOTAL_SIZE = new IntegerConfigurationKey("active_upgrade_size");
    ConfigurationKey<Integer> ACTIVE_UPGRADE_DOWNLOADED_BYTES = new IntegerConfigurationKey("active_upgrade_downloaded_bytes");
    private Configuration configuration;


    public UpgradeConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }


    public int getUpgradeCheckInterval() {
        // Returns 0 when the entry is missing.
        return configuration.getValue(UPGRADE_CHECK_INTERVAL, 0);
    }


    public String getLatestUpgradeVersion() {
        return configuration.getValue(LATEST_UPGRADE_VERSION, "");
    }


    public boolean setLatestUpgradeVersion(String latestVersion) {
        return configuration.setValue(LATEST_UPGRADE_VERSION, latestVersion);
    }


    public int getLatestUpgradeType() {
        // -1 stands for "no type stored", unlike the ids, sizes and check interval, which default
        // to 0.
        return configuration.getValue(LATEST_UPGRADE_TYPE, -1);
    }


    public boolean setLatestUpgradeType(int upgradeType) {
        return configuration.setValue(LATEST_UPGRADE_TYPE, upgradeType);
    }


    public long getLatestUpgradeResourceId() {
        return configuration.getValue(LATEST_UPGRADE_RESOURCE_ID, 0L);
    }


    public boolean setLatestUpgradeResourceId(long upgradeResourceId) {
        return configuration.setValue(LATEST_UPGRADE_RESOURCE_ID, upgradeResourceId);
    }


    public String getActiveUpgradeVersion() {
        return configuration.getValue(ACTIVE_UPGRADE_VERSION, "");
    }


    public boolean setActiveUpgradeVersion(String latestActiveVersion) {
        return configuration.setValue(ACTIVE_UPGRADE_VERSION, latestActiveVersion);
    }


    public int getActiveUpgradeType() {
        return configuration.getValue(ACTIVE_UPGRADE_TYPE, -1);
    }


    public boolean setActiveUpgradeType(int activeUpgradeType) {
        return configuration.setValue(ACTIVE_UPGRADE_TYPE, activeUpgradeType);
    }


    public long getActiveUpgradeResourceId() {
        return configuration.getValue(ACTIVE_UPGRADE_RESOURCE_ID, 0L);
    }


    public boolean setActiveUpgradeResourceId(long activeUpgradeResourceId) {
        return configuration.setValue(ACTIVE_UPGRADE_RESOURCE_ID, activeUpgradeResourceId);
    }


    public int getActiveUpgradeTotalSize() {
        return configuration.getValue(ACTIVE_UPGRADE_TOTAL_SIZE, 0);
    }


    public boolean setActiveUpgradeTotalSize(int activeUpgradeTotalSize) {
        return configuration.setValue(ACTIVE_UPGRADE_TOTAL_SIZE, activeUpgradeTotalSize);
    }


    public int getActiveUpgradeDownloadedBytes() {
        // Together with getActiveUpgradeTotalSize this gives progress: 512 of 2048 bytes is a
        // quarter. Both read 0 before any active download is recorded.
        return configuration.getValue(ACTIVE_UPGRADE_DOWNLOADED_BYTES, 0);
    }


    public boolean setActiveUpgradeDownloadedBytes(int activeUpgradeDownloadedBytes) {
        return configuration.setValue(ACTIVE_UPGRADE_DOWNLOADED_BYTES, activeUpgradeDownloadedBytes);
    }

}
