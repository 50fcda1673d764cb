/*
 * Reads the inactivity timeout for low-priority operations from the injected Configuration under a
 * single integer key, using 0 when no value is stored.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;

public class LowPriorityChangesConfiguration {

    private static final String KEY_INACTIVITY_LOW_PRIORITY_OPERATION="inactivity_low_priority_operation_sec";
    private static final ConfigurationKey<Integer> INACTIVITY_LOW_PRIORITY_OPERATION = new IntegerConfigurationKey(KEY_INACTIVITY_LOW_PRIORITY_OPERATION);
    private final Configuration configuration;

    public LowPriorityChangesConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
    
    public int getLowPriorityTimeout() {
        // The default 0 is used when the key has no value.
        return configuration.getValue(INACTIVITY_LOW_PRIORITY_OPERATION, 0).intValue();
    }
}
