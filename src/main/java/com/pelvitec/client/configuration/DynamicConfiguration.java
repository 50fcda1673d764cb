/*
 * Keeps the dynamic-configuration state in a shared Configuration store under four keys: the
 * feature switch (default off), an update-required flag (default on), the update period in
 * milliseconds (default one day) and the time of the last successful check (default 0). Public
 * getters read these values, and the package-private setters let the manager in this package turn
 * updates on or off and stamp each completed check.
 */
package com.pelvitec.client.configuration;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.common.settings.LongConfigurationKey;

public class DynamicConfiguration {

	
	/**
	 * 3600 * 24 * 1000 = 86,400,000 ms, one day, which still fits in an int.
	 */
	private static final int DEFAULT_UPDATE_PERIOD = (3600 * 24 * 1000);
    
    private static final ConfigurationKey<Boolean> SHOULD_UPDATE = new BooleanConfigurationKey("instance_brand_settings_update_required");
    
    private static final ConfigurationKey<Long> LAST_UPDATE_TIMESTAMP = new LongConfigurationKey("last_instance_brand_settings_update");


	private static final ConfigurationKey<Boolean> IS_DYNAMIC_UPDATE_ENABLED = new BooleanConfigurationKey("dynamic_configuration_feature_enabled");
    
	private static final ConfigurationKey<Integer> UPDATE_PERIOD = new IntegerConfigurationKey("dynamic_configuration_update_period");
    
    private final Configuration m_configuration;
    

    public DynamicConfiguration(Configuration configuration) {
        m_configuration = configuration;
    }
    
    
    public boolean isDynamicConfigurationEnabled(){
    	return m_configuration.getValue(IS_DYNAMIC_UPDATE_ENABLED, false);
    }
    
    
    public boolean shouldUpdate(){
        return m_configuration.getValue(SHOULD_UPDATE, true);
    }
    
    
    public int getUpdatePeriod(){
        return m_configuration.getValue(UPDATE_PERIOD, DEFAULT_UPDATE_PERIOD);
    }
    
    
    /*package*/ void enableUpdates(){
        m_configuration.setValue(SHOULD_UPDATE, true);
    }
    
    
    /*package*/ void disableUpdates(){
        m_configuration.setValue(SHOULD_UPDATE, false);
    }
    
    
    /*package*/ long getPreviousCheckTime(){
        return m_configuration.getValue(LAST_UPDATE_TIMESTAMP, 0L);
    }
    
    
    /*package*/ void setCurrentCheckTime(){
        // Stored as wall-clock milliseconds; the manager adds the update period to this value to
        // find when the next check is due.
        m_configuration.setValue(LAST_UPDATE_TIMESTAMP, System.currentTimeMillis());
    }
}
