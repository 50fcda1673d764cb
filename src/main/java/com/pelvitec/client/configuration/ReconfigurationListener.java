/*
 * Notified when a configuration attempt ends in success or failure.
 */
package com.pelvitec.client.configuration;

public interface ReconfigurationListener {
    
    public void onConfigurationSucceeded(boolean configChanged);
    
    public void onConfigurationFailed();

}
