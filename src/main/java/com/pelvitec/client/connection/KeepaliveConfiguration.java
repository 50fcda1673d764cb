/*
 * Gives a typed view over a shared Configuration for the keepalive and inactivity settings. Each
 * getter reads one key with a fixed default, and each setter writes it and returns the
 * Configuration's result. KeepAliveStrategyImpl reads the four keepalive values only when it is
 * built, so later writes take effect only through a new strategy.
 */
package com.pelvitec.client.connection;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.service.settings.SystemServerSettings;
import com.pelvitec.Z7.shared.Z7Logger;

public class KeepaliveConfiguration {

    private static final String TAG = KeepaliveConfiguration.class.getSimpleName();
    private final Configuration configuration;

    private static final String KEY_INACTIVITY_TIMEOUT = "inactivity_timeout";
    private static final ConfigurationKey<Integer> INACTIVITY_TIMEOUT = new IntegerConfigurationKey(KEY_INACTIVITY_TIMEOUT);
    
    private static final String KEY_INACTIVITY_DISCONNECT = "inactivity_disconnect";
    private static final ConfigurationKey<Boolean> INACTIVITY_DISCONNECT = new BooleanConfigurationKey(KEY_INACTIVITY_DISCONNECT);
    
    private static final String KEY_KEEPALIVE = "keepalive";
    private static final ConfigurationKey<Integer> KEEPALIVE_INTERVAL = new IntegerConfigurationKey(KEY_KEEPALIVE);
    
    private static final String KEY_KEEPALIVE_STEP = "keepalive_step";
    private static final ConfigurationKey<Integer> KEEPALIVE_STEP = new IntegerConfigurationKey(KEY_KEEPALIVE_STEP);

    private static final String KEY_KEEPALIVE_INTERVAL_MIN = "keepalive_interval_min";
    private static final ConfigurationKey<Integer> KEEPALIVE_INTERVAL_MIN = new IntegerConfigurationKey(KEY_KEEPALIVE_INTERVAL_MIN);
    
    private static final String KEY_KEEPALIVE_INTERVAL_MAX = "keepalive_interval_max";
    private static final ConfigurationKey<Integer> KEEPALIVE_INTERVAL_MAX = new IntegerConfigurationKey(KEY_KEEPALIVE_INTERVAL_MAX);
    
    public KeepaliveConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
    
    public int getInactivityTimeout()
    {
        // The default of 0 is treated by shouldCloseDueToInactivity as no timeout.
        return configuration.getValue(INACTIVITY_TIMEOUT, 0);
    }
    
    public boolean setInactivityTimeout(int value) {
        return configuration.setValue(INACTIVITY_TIMEOUT, value);
    }
    
    /**
     * Compares the wall-clock ms since the last socket activity with the timeout, so the stored
     * timeout is read as milliseconds. Example: timeout 600000 with last activity 700000 ms ago
     * gives true; a timeout of 0 or less always gives false.
     */
    public boolean shouldCloseDueToInactivity(long lastSocketActivityTime) {
        long sinceLastActivity = System.currentTimeMillis() - lastSocketActivityTime;
        long timeOutMs = getInactivityTimeout();

        Z7Logger.v(TAG, "shouldConnectionBeClosed " + sinceLastActivity + " > " + timeOutMs);

        return (timeOutMs > 0 && sinceLastActivity > timeOutMs);
    }
    
    public boolean areTriggersEnabled()
    {
        return configuration.getValue(SystemServerSettings.TRIGGERS_ENABLED, false);
    }
    
    public boolean disconnectOnInactivity()
    {
        // Defaults to true, so disconnecting on inactivity is on unless stored otherwise.
        return configuration.getValue(INACTIVITY_DISCONNECT, true);
    }
    
    public boolean setDisconnectOnInactivity(boolean disconnect)
    {
        return configuration.setValue(INACTIVITY_DISCONNECT, disconnect);
    }
    
    
    public int getKeepaliveInterval()
    {
        // The default of 0 leaves keepalive off, because the strategy only schedules sends for a
        // positive interval.
        return configuration.getValue(KEEPALIVE_INTERVAL, 0);
    }
    
    public boolean setKeepaliveInterval(int interval)
    {
        return configuration.setValue(KEEPALIVE_INTERVAL, interval);
    }
    
    
    public int getKeepaliveStep()
    {
        // A step of 0 means a success never changes the interval.
        return configuration.getValue(KEEPALIVE_STEP, 0);
    }
    
    public boolean setKeepaliveStep(int step)
    {
        return configuration.setValue(KEEPALIVE_STEP, step);
    }
    
    
    /**
     * Min and max both default to 0. With max 0, a positive interval never grows, and a double
     * failure at or below the initial interval resets it to min 0, which turns sending off.
     */
    public int getKeepaliveIntervalMin()
    {
        return configuration.getValue(KEEPALIVE_INTERVAL_MIN, 0);
    }
    
    public boolean setKeepaliveIntervalMin(int interval)
    {
        return configuration.setValue(KEEPALIVE_INTERVAL_MIN, interval);
    }
    
    public int getKeepaliveIntervalMax()
    {
        return configuration.getValue(KEEPALIVE_INTERVAL_MAX, 0);
    }
    
    public boolean setKeepaliveIntervalMax(int interval)
    {
        return configuration.setValue(KEEPALIVE_INTERVAL_MAX, interval);
    }
    

}
