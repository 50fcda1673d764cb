/*
 * Reads and writes the battery-related quiet time options held in a Configuration. Each accessor
 * goes straight to the Configuration with a boolean key, and reads fall back to false when a value
 * is not set.
 */
package com.pelvitec.Z7.shared;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;

public class BatteryConfiguration
{
    /**
     * Key names match the checkbox setting names, so these read the values those settings store.
     */
    private static final ConfigurationKey<Boolean> QUIET_TIME_ON_LOW_POWER = new BooleanConfigurationKey("checkbox_quiet_time_low_power");
    private static final ConfigurationKey<Boolean> QUITE_TIME_ON_ROAMING = new BooleanConfigurationKey("checkbox_quiet_time_roaming");

    private final Configuration m_configuration;


    public BatteryConfiguration(Configuration i_configuration)
    {
        m_configuration = i_configuration;
    }

    public boolean isQuietWhenLowPower()
    {
        // Returns false when no value is stored.
        return m_configuration.getValue(QUIET_TIME_ON_LOW_POWER, false);
    }

    public boolean isQuietWhenRoaming()
    {
        return m_configuration.getValue(QUITE_TIME_ON_ROAMING, false);
    }

    public boolean setQuietWhenRoaming(boolean i_value)
    {
        // Returns whatever Configuration.setValue reports for the write; there is no matching
        // setter for the low power option.
        return m_configuration.setValue(QUITE_TIME_ON_ROAMING, i_value);
    }

}
