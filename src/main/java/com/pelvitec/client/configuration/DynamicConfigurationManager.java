/*
 * Fetches branding and tuning settings from the directory service and applies them to the
 * keepalive, battery and number-validation configuration. reload() sends the request, and the
 * answer arrives through configReceived. That method moves the work onto the handler's looper
 * thread, applies each key, records the check time and reports the outcome to the
 * ReconfigurationListener. Whether a fetch is due is decided from DynamicConfiguration: the
 * feature and update flags must both be on and a full period must have passed since the last
 * recorded check. A transport NACK with reason 28 turns updates off until requestUpdate() turns
 * them back on.
 */
package com.pelvitec.client.configuration;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.service.settings.ClientTransportSettings;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.BatteryConfiguration;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.KeepaliveConfiguration;
import com.pelvitec.client.connection.validator.ConnectionValidationConfiguration;
import com.pelvitec.client.endpoint.EndpointConnection;
import com.pelvitec.client.endpoint.EndpointDataTransferListener;
import com.pelvitec.client.endpoint.Packet;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportProfile;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.List;

public class DynamicConfigurationManager implements DynamicConfigurationListener {
    
    private static final String TAG = "DynamicConfigurationManager";

	private final SystemContext m_context;

	private final EndpointConnection m_connection;
	
	/**
	 * Built from the looper passed in, so every received settings map is applied on that looper's
	 * thread, never on the caller's thread.
	 */
	private Handler m_handler;

	private final ReconfigurationListener mListener;

	private final DynamicConfiguration m_configuration;
	
	private final ConnectionValidationConfiguration validationConfiguration;
	
    private final KeepaliveConfiguration keepaliveConfiguration;

    private final BatteryConfiguration m_batteryConfiguration;
    
    private Z7TransportAddress m_directoryServiceAddress;
    
    private final ClientTransportSettings m_settings;
    
    public DynamicConfigurationManager(SystemContext context,
    			    				   EndpointConnection connection,
    			    				   Looper looper, 
									   ReconfigurationListener listener,
									   DynamicConfiguration configuration,
									   ConnectionValidationConfiguration validationConfiguration,
									   KeepaliveConfiguration keepaliveConfiguration,
									   BatteryConfiguration batteryConfiguration,
									   ClientTransportSettings settings){
		m_context = context;
		m_connection = connection;
		m_handler = new Handler(looper);
		mListener = listener;
		
		m_configuration = configuration;

        this.validationConfiguration = validationConfiguration;
        this.keepaliveConfiguration = keepaliveConfiguration;
        m_batteryConfiguration = batteryConfiguration;
        
        // directory service on the NOC: service id 1, major version 0
        m_directoryServiceAddress = new Z7TransportAddress(ConnectionContext.g_NOCId, 
																 1, 
																 (byte) 0);

        m_settings = settings;
        
        Z7Logger.i(TAG, "Instance brand settings update period is:" + m_configuration.getUpdatePeriod());
		
	}
	

   /**
    * True only when both flags are on and the delay is zero or negative; before any check has been
    * recorded, the stored time is 0, so the check is due at once.
    */
   public boolean shouldCheckConfiguration() {
      return isEnabled() && delayToNextConfigurationCheck() <= 0;
    }

    private boolean isEnabled() {
        return m_configuration.isDynamicConfigurationEnabled() && m_configuration.shouldUpdate();
    }
    
    
    /**
     * Sets the update-required flag again, which also undoes the switch-off made after a reason-28
     * NACK.
     */
    public void requestUpdate() {
        m_configuration.enableUpdates();
    }
    
    /**
     * A period of zero or less turns periodic updates off even while the feature itself is
     * enabled.
     */
    public boolean periodicUpdatesEnabled(){
        return isEnabled() && m_configuration.getUpdatePeriod() > 0;
    }
    
    public long getPeriodicUpdateInterval(){
        return m_configuration.getUpdatePeriod();
    }
    
    /**
     * Example: last check 1,000,000, period 86,400,000, now 50,000,000 gives 87,400,000 -
     * 50,000,000 = 37,400,000 ms still to wait.
     */
    private long delayToNextConfigurationCheck() {
        long nextUpdateTime = m_configuration.getPreviousCheckTime() + m_configuration.getUpdatePeriod();
        return nextUpdateTime - System.currentTimeMillis();
    }
    
    
    public void reload(){
    	
		// With no profile, the request goes out with an empty provisioning id.
		Z7TransportProfile profile = m_settings.getProfile();
		
		String provisioningId = "";
		if (profile != null){
			provisioningId = profile.getProvisioningId();
		}
    	
		IntArrayMap params = new IntArrayMap();
        // parameter 5: provisioning id
        params.put(5, provisioningId);
        
		Z7Logger.v(TAG, "Sending a sendGetInstanceBrandSettings request");
		
		// get instance brand settings request (version 2, operation 33)
		Packet initiatePacket = new Packet((short) 2,
                (short) 33, 
                params, 
                SDTask.getNextToken());

          // Only the immediate send result is checked here; the settings themselves are expected
          // later through configReceived.
          Z7Result result = m_connection.request(initiatePacket, m_directoryServiceAddress, new EndpointDataTransferListener() {

          	@Override
          	public void onDataEvent(Result result, Object outTag, byte qos) {
          		
          	}
          });
          
          // If sending fails, the listener hears about it at once, and no check time is recorded,
          // so shouldCheckConfiguration() stays true.
          if ( !Z7Result.Z7_SUCCEEDED(result)){
              mListener.onConfigurationFailed();
          }
    }
    
    
    @Override
    public void configReceived(final IntArrayMap newSettings){
        m_handler.post(new Runnable() {
            
            @Override
            public void run() {
                // Every failure path, including exceptions thrown by applyInstanceBrandSettings,
                // ends in onConfigurationFailed, so the listener always gets exactly one callback
                // per received map.
                try {
                    Z7Error err = newSettings.getError(1);
                    // When the map carries no error under key 1, it is treated as success.
                    Z7Result res = err != null ? err.getResultCode() : Z7Result.Z7_OK;

                    if ( Z7Result.Z7_SUCCEEDED(res)){
                        boolean changed = applyInstanceBrandSettings(newSettings);
                        // The check time is stamped only after the settings are applied
                        // successfully, which restarts the update period; failures leave the old
                        // stamp in place.
                        m_configuration.setCurrentCheckTime();
                        mListener.onConfigurationSucceeded(changed);
                    }else{
                        Z7Logger.w(TAG, "failed to get instance brand settings from server, result=" + res);

                        if(Z7Result.Z7_IS_TRANSPORT_NACK(res)) {
                            // NACK reason 28: the server does not service this request
                            if(Z7Result.Z7_GET_TRANSPORT_NACK_REASON_CODE(res) == 28) {
                                Z7Logger.w(TAG, "Server doesn't support getting dynamic configuration");
                                // Clears the update-required flag, so isEnabled() stays false and
                                // no further checks are due until requestUpdate() is called.
                                m_configuration.disableUpdates();                            
                            }
                        } 

                        mListener.onConfigurationFailed();
                    }
                }
                catch (Exception e) {
                    Z7Logger.e(TAG, "configReceived", e);
                    mListener.onConfigurationFailed();
                }
            }
        });
    }

    /**
     * Returns whether at least one setter reported a change. A map with fewer than two entries
     * throws IllegalArgumentException, which configReceived turns into a failure.
     */
    private boolean applyInstanceBrandSettings(IntArrayMap newSettings) {
        if (newSettings == null || newSettings.size() < 2) {
            throw new IllegalArgumentException("Instance brand settings map is invalid");
        }
        
        StringBuffer logAllSettings = new StringBuffer("got new instance branding:\n");
        boolean changed = false;
        // list 0 holds the setting keys, list 1 the matching values
        List<?> vKeys = newSettings.getList(0);
        List<?> vVals = newSettings.getList(1);
        // Keys and values are read in parallel by index; a missing key list means nothing is
        // applied, and the call still succeeds with changed = false.
        for (int i = 0; vKeys != null && i < vKeys.size(); i++) {
            String key = String.valueOf(vKeys.get(i));
            // String.valueOf turns a null entry into the text "null", which then fails numeric
            // parsing for that key only.
            String val = String.valueOf(vVals.get(i));
            StringBuffer logSetting = new StringBuffer("     \"");
            logSetting.append(key).append("\"=\"").append(val).append("\"\n");
            logAllSettings.append(logSetting);
            boolean paramChanged = false;

            // Each key is parsed in its own try block, so one bad value is logged and skipped
            // while the remaining keys are still applied.
            try {
                if ("client.inactivity_timeout".equals(key)) {
                    // The server sends seconds, and they are converted to milliseconds, for
                    // example "30" becomes 30000.
                    paramChanged = keepaliveConfiguration.setInactivityTimeout(Integer.parseInt(val) * 1000);                    
                } else if ("client.inactivity_disconnect".equals(key)) {
                    paramChanged = keepaliveConfiguration.setDisconnectOnInactivity(Integer.parseInt(val) != 0);                    
                } else if ("client.keepalive_timeout".equals(key)) {
                    paramChanged = keepaliveConfiguration.setKeepaliveInterval(Integer.parseInt(val) * 1000);                    
                } else if ("client.keepalive_interval_min".equals(key)) {
                    paramChanged = keepaliveConfiguration.setKeepaliveIntervalMin(Integer.parseInt(val) * 1000);
                } else if ("client.keepalive_interval_max".equals(key)) {
                    paramChanged = keepaliveConfiguration.setKeepaliveIntervalMax(Integer.parseInt(val) * 1000);                    
                } else if ("client.push_always_on_roam".equals(key)) {
                    // The value is inverted: "true" sets quiet-when-roaming to false, and any
                    // other text, matched case-insensitively against "true", sets it to true.
                    paramChanged = m_batteryConfiguration.setQuietWhenRoaming(!Boolean.parseBoolean(val));                    
                } else if ("client.msisdn_validation_at_startup".equals(key)) {
                    // Integer flags mean true for any nonzero number, for example "2" enables and
                    // "0" disables.
                    paramChanged = validationConfiguration.setValidationAtStartup(Integer.parseInt(val) != 0);                    
                } else if ("client.msisdn_validation_protocol".equals(key)) {
                    paramChanged = validationConfiguration.setValidationProtocol(val);
                } else if ("client.msisdn_validation_url".equals(key)) {
                    paramChanged = validationConfiguration.setValidationUrl(val);
                }  else if ("client.msisdn_validation_blocks_usage".equals(key)) {
                    paramChanged = validationConfiguration.setValidationBlocksUsage(Integer.parseInt(val) != 0);
                }  else if ("client.msisdn_validation_periodic_hours".equals(key)) {
                    paramChanged = validationConfiguration.setMsisdnValidationPeriodicHours(Integer.parseInt(val));
                }  else if ("client.msisdn_validation_wait_time_minutes".equals(key)) {
                    paramChanged = validationConfiguration.setMsisdnValidationTimeoutMillis(Long.parseLong(val));
                }  else if ("client.msisdn_revalidation_sim".equals(key)) {
                    paramChanged = validationConfiguration.setRevalidateWhenSimChanged(Integer.parseInt(val) != 0);
                }  else if ("system.msisdn_validation_phonenumber".equals(key)) {
                    paramChanged = validationConfiguration.setMsisdnSmsValidationPhonenumber(val);
                } else if ("client.account_lock_domains".equals(key)) {
                    // The domain list is broadcast instead of stored, and it never counts as a
                    // change.
                    Intent intent = new Intent("com.selnorel.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED");
                    intent.putExtra("app_lock_email_domains", val);
                    m_context.getEventBroadcaster().broadcastEvent(intent, 0);
                } else {
                    Z7Logger.w(TAG, "Unknown dynamic configuration key: " + key);
                }
            } catch (Exception e) {
                Z7Logger.e(TAG, "Error parsing dynamic configuration parameter, key=" + key + ", value=" + val, e);
            }
            
            // The setter has already run before this OR, so short-circuiting cannot skip it; the
            // OR only accumulates the result.
            changed = changed || paramChanged;
        }
        
        Z7Logger.i(TAG, logAllSettings.toString());
        Z7Logger.i(TAG, "Configuration changed: " + changed);
        
        return changed;
    }
}
