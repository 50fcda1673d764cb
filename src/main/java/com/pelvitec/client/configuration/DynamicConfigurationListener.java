/*
 * Callback that receives a settings map sent for this client.
 */
package com.pelvitec.client.configuration;

import com.pelvitec.util.IntArrayMap;

public interface DynamicConfigurationListener {

    public void configReceived(IntArrayMap instanceBrandingSettings );
    
}
