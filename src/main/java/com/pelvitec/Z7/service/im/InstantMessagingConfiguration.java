/*
 * Wraps a Configuration and reads two instant messaging settings from it, each with its own
 * fallback: avatar loading off, and "buddies" as the default group name.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;

public class InstantMessagingConfiguration {
    private static ConfigurationKey<Boolean> SUPPORTS_AVATARS = new BooleanConfigurationKey("im_load_avatars");
    private static ConfigurationKey<String> DEFAULT_GROUP_NAME = new StringConfigurationKey("default_group_name");

    private final Configuration m_conf;

    public InstantMessagingConfiguration(Configuration conf)
    {
        m_conf = conf;
    }

    public boolean areAvatarsSupported(){
        // Returns false unless the configuration holds a value for "im_load_avatars".
        return m_conf.getValue(SUPPORTS_AVATARS, false);
    }

    public String getDefaultGroupName(){
        return m_conf.getValue(DEFAULT_GROUP_NAME, "buddies");
    }
}
