/*
 * Builds and owns one client's connection stack and hands its parts to the rest of the client. The
 * constructor reads the client's preferences into configuration objects and creates the transport
 * multiplexer and a dedicated connection-management thread. It then builds the transport
 * connection, task queue and manager, relay endpoint, dynamic configuration manager and connection
 * manager, passing each into the next. After construction, most methods are getters or forward to
 * the connection manager, the dynamic configuration manager or the system context. Preference
 * changes to relay or brand settings reset the transport keys and pass the relay address on to the
 * connection manager.
 */
package com.pelvitec.client.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelvitec.Z7.common.UpgradeUtility;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.EventBroadcaster;
import com.pelvitec.Z7.service.Z7LogFileHelper;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.im.InstantMessagingConfiguration;
import com.pelvitec.Z7.service.persistence.PersistenceCore;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.settings.ClientTransportSettings;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.service.settings.TelephonyInformation;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskProcessor;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.BatteryConfiguration;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.TextUtil;
import com.pelvitec.client.ClientReset;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.configuration.DynamicConfiguration;
import com.pelvitec.client.configuration.DynamicConfigurationListener;
import com.pelvitec.client.configuration.DynamicConfigurationManager;
import com.pelvitec.client.configuration.ReconfigurationListener;
import com.pelvitec.client.connection.validator.ConnectionValidationConfiguration;
import com.pelvitec.client.endpoint.ConnectedEndpointConnection;
import com.pelvitec.client.endpoint.EndpointConnection;
import com.pelvitec.client.endpoint.EndpointConnectionManager;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportMultiplexerLastSocketActivity;
import com.pelvitec.util.IntArrayMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ConnectionContext
  implements DynamicConfigurationListener, ReconfigurationListener, ConnectedHandler, SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "ConnectionContext";

	public static int g_NOCId = 15;

	/**
	 * These three values are applied to the transport in the constructor as its delivery timeout,
	 * partial acknowledgement interval and maximum processing time.
	 */
	public static final int Z7_TRANSPORT_PACKET_TIMEOUT = 135000;
	public static final int Z7_TRANSPORT_PARTIAL_ACK_TIMEOUT = 44000;
	public static final int Z7_TRANSPORT_MAX_PROCESSING_TIME = 1800000;

	private final Z7TransportMultiplexerLastSocketActivity transport;
	
  	private TransportConnection m_connection;

  	private final ServerSettings m_serverSettings;
  	
	private final ClientTransportSettings m_transportSettings;
	
	private final TelephonyInformation m_telephonyInformation;

	private final TaskQueue m_taskQueue;

	private final TaskManager m_taskManager;

	private final LegacyTaskExecutor m_taskExecutor;

	private final EndpointConnectionManager m_endpointConnectionManager;

	private final EndpointConnection m_relayConnection;

	private final DynamicConfigurationManager m_dynamicConfigurationManager;

	private final Z7ClientConnectionManager m_connectionManager;

	private final InstantMessagingConfiguration m_imConfiguration;

	private final Source<Long> m_inactivitySource;

	private ClientReset m_clientResetHandler;

	private final SystemContext m_systemContext;

	private int m_clientId;

	private Looper mLooper;

	private final KeepaliveConfiguration m_keepaliveConfiguration;

	private final UpgradeConfiguration mUpgradeConfiguration;

	private EndpointConnectionFactory mEndpointConnectionFactory;

	/**
	 * Preference keys that onSharedPreferenceChanged treats as connection-related; a change to any
	 * other key is ignored there.
	 */
	private static final ArrayList<String> connectionKeys = new ArrayList<String>( Arrays.asList(
            "brand_id",
            "relay_address",
            "relay_port",
            "gsd_address",
            "service_discovery_enabled"
                                                                      ));
	private static final int BRAND_CHANGED = 2;
    private static final int RELAY_CHANGED = 1;
    private static final int GSD_CHANGED = 3;
    private static final int GSD_ENABLED = 4;

	public ConnectionContext(int clientId, SystemContext systemContext, ServerSettings serverSettings,
			ClientTransportSettings transportSettings, SystemDataCache storeRegistry, TaskProcessor taskProcessor, 
			Looper looper, TelephonyInformation telephonyInformation) 
	{ 
		m_clientId = clientId;
		m_systemContext = systemContext;
		m_serverSettings = serverSettings;
		m_transportSettings = transportSettings;
		m_telephonyInformation = telephonyInformation;
        mLooper = looper;

        // This one preference store feeds every configuration object built below, and it is also
        // the store this object listens to for relay and brand changes.
        Z7DBSharedPreferences clientPrefs = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(systemContext.getContext(),clientId);
   
		Configuration clientConfiguration = new SharedPreferencesConfiguration(clientPrefs);
		m_keepaliveConfiguration = new KeepaliveConfiguration(clientConfiguration);
		m_imConfiguration = new InstantMessagingConfiguration(clientConfiguration);
		BatteryConfiguration batteryConfiguration = new BatteryConfiguration(clientConfiguration);
		DynamicConfiguration dynamicConfiguration = new DynamicConfiguration(clientConfiguration);

		ConnectionValidationConfiguration connectionValidationConfiguration = new ConnectionValidationConfiguration(clientConfiguration);

		// A log level of 0 deletes all existing log files once, at construction; any other value,
		// including the default of 4 when the key is unset, leaves them in place.
		int logLevel = clientPrefs.getInt("list_log_level", 4);

		if(logLevel == 0){
			Z7Logger.i(TAG, "Log level is 0. Deleting all log files");
		
			Z7LogFileHelper logHelper = new Z7LogFileHelper(systemContext.getContext(),
							clientPrefs.getString("external_log_path", null));
			logHelper.cleanupAllLogs();
		
			Z7Logger.i(TAG, "All log files deleted");
		}

		clientPrefs.registerOnSharedPreferenceChangeListener(this);
		
		// Each get() reads the keepalive configuration again, so a changed inactivity timeout is
		// seen by anything holding this source without rebuilding it.
		m_inactivitySource = new Source<Long>() {
			@Override
			public Long get() {
				return (long) m_keepaliveConfiguration.getInactivityTimeout();
			}
		};

		// The listeners are attached further down, once the connection manager exists; it cannot
		// exist yet because it needs the connection built on this transport.
		transport = new Z7TransportMultiplexerLastSocketActivity(null, null, m_transportSettings);
		transport.setPartialAckInterval(Z7_TRANSPORT_PARTIAL_ACK_TIMEOUT);
		transport.setDeliveryTimeout(Z7_TRANSPORT_PACKET_TIMEOUT);
		transport.setMaxProcessingTime(Z7_TRANSPORT_MAX_PROCESSING_TIME);
		transport.setWakelockOwner(m_systemContext.getWakelockOwner());

		// Each client gets its own named thread, and its looper is shared by the transport
		// connection and the connection manager; HandlerThread.getLooper() waits until the started
		// thread has prepared its looper, so the looper is ready on return.
		HandlerThread connectionManagerLooperThread = new HandlerThread("Z7ClientConnectionManager." + clientId);
		connectionManagerLooperThread.start();
		Looper connectionManagerLooper = connectionManagerLooperThread.getLooper();

		ClientConnection clientConnection = new ClientConnection(m_serverSettings);
		m_connection = new TransportConnection(clientConnection, transport, connectionManagerLooper, m_systemContext.getWakelockOwner());
		// The task queue receives this object as its ConnectedHandler, so its deferred work goes
		// through runConnected and ends up in the connection manager.
		m_taskQueue = new TaskQueue(looper, m_systemContext.getWakelockOwner(), this);
		m_taskManager = new TaskManager(m_taskQueue, taskProcessor, looper, m_systemContext.getWakelockOwner());
		m_taskExecutor = new LegacyTaskExecutor(m_taskManager);
		m_endpointConnectionManager = new EndpointConnectionManager();
		// The relay endpoint uses subscriber id 0 and is handed to the dynamic configuration
		// manager, to which this object later forwards received configuration through
		// configReceived.
		m_relayConnection = new ConnectedEndpointConnection(m_endpointConnectionManager, m_connection, m_taskManager, m_inactivitySource, 
				m_systemContext.getInactivityHandler(), (byte)0);
		m_dynamicConfigurationManager = new DynamicConfigurationManager(m_systemContext, m_relayConnection, 
				looper, this,dynamicConfiguration, connectionValidationConfiguration, 
				m_keepaliveConfiguration, batteryConfiguration, m_transportSettings);
		// Until the setters that follow run, the transport and the endpoint connection manager
		// hold no reference to this manager.
		m_connectionManager = new Z7ClientConnectionManager(clientId, m_systemContext, serverSettings, m_taskExecutor, 
				m_keepaliveConfiguration, connectionValidationConfiguration,
				m_dynamicConfigurationManager, m_transportSettings, m_connection, storeRegistry, connectionManagerLooper, telephonyInformation);

		transport.setTransportConnectionListener(m_connectionManager);
		m_endpointConnectionManager.setConnectionManager(m_connectionManager);

		transport.setKeepAliveListener(m_connectionManager.getKeepaliveListener());

		// Upgrade settings come from the configuration manager's client configuration rather than
		// from the preference store above, and they are passed to the upgrade utility's reset
		// check straight away.
		mUpgradeConfiguration = new UpgradeConfiguration(m_systemContext.getConfigurationManager().getClientConfiguration(m_clientId));		
		UpgradeUtility.resetUpgradeConfigurationIfAlreadyUpgraded(mUpgradeConfiguration);

		// The factory receives the same endpoint manager, task manager, inactivity source and
		// transport connection as the relay endpoint, so the connected endpoints it creates share
		// that transport with the relay one.
		mEndpointConnectionFactory = new EndpointConnectionFactory(m_endpointConnectionManager, m_systemContext.getInactivityHandler(), 
		        										m_taskManager, m_inactivitySource, m_connection);
	}

	/**
	 * Only asks the connection manager to disconnect, passing true; anything that happens
	 * afterwards is up to that manager.
	 */
	public void reconnect() {
		m_connectionManager.disconnect(true);
	}

        
    public int getTriggerPort() {
    	return m_serverSettings.getTriggerPort();
    }
    
    public Z7TransportMultiplexer getTransport() {
        return transport;
    }
    
	public ClientTransportSettings getTransportSettings() {
		return m_transportSettings;
	}
	
	public Z7ClientConnectionManager getConnectionManager() {
		return m_connectionManager;
	}
	
	/**
	 * @return the {@link TaskQueue}
	 */
    public TaskQueue getTaskQueue() {
    	return m_taskQueue;
    }
    
    public TaskManager getTaskManager() {
        return m_taskManager;
    }

    public EndpointConnectionFactory getEndpointConnectionFactory() {
        return mEndpointConnectionFactory;
    }
    
    /**
     * Returns the input unchanged when it is null or empty. Otherwise it converts the input to
     * bytes with TextUtil.toByte and decrypts them with the transport's private key. If decryption
     * returns null, the result is the empty string rather than null or an exception. Decrypted
     * bytes become a String using the platform default charset.
     */
    public String decryptPassword(String encryptedPassword) {
        byte[] privateKey = m_transportSettings.getPrivateKey();
        
        if (!TextUtils.isEmpty(encryptedPassword)) {
        	String decrypted = "";
        	byte[] password = TextUtil.toByte(encryptedPassword);
        	byte[] result = SecurityUtil.decrypt(privateKey, password);
        	if (result != null) {
        		decrypted = new String(result);
        	}
        	encryptedPassword = decrypted;
        }
        
        return encryptedPassword;
    }
    
    public Context getContext() {
    	return m_systemContext.getContext();
    }
    
    public TelephonyInformation getTelephonyInformation() {
    	return m_telephonyInformation;
    }
    
    public ServerSettings getServerSettings() {
    	return m_serverSettings;
    }
    
    public PersistenceCore getStore(int accountId, int serviceType) {
    	return m_systemContext.getStore(accountId, serviceType);
    }
    
    public CallbackHandler getCallbackHandler() {
    	return m_systemContext.getCallbackHandler();
    }
    
    public InactivityHandler getInactivityHandler() {
    	return m_systemContext.getInactivityHandler();
    }

    public Handler getServiceHandler() {
        return m_systemContext.getServiceHandler();
    }
    
    public EventBroadcaster getEventBroadcaster() {
    	return m_systemContext.getEventBroadcaster();
    }
    
    public UpgradeConfiguration getUpgradeConfiguration() {
        return mUpgradeConfiguration;
    }
    
    public Z7Service.WakelockOwner getWakelockOwner() {
    	return m_systemContext.getWakelockOwner();
    }

    public LegacyTaskExecutor getTaskExecutor() {
    	return m_taskExecutor;
    }

    /**
     * Creates basic system information for a branded log.
     * 
     * @return Basic system info
     */
    @Deprecated
    public String generateBasicSystemInfoDescription()
    {
        // Builds a multi-line text report with a timestamped header; the build, brand, relay
        // host:port, service discovery URL, locale, device model and OS version; then one line per
        // account from the accounts content provider.
        StringBuilder result = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        result.append("Z7 client information, generated at ");
        result.append(sdf.format(new Date()));
        result.append(":\n");

        Context context = this.getContext();   
        result.append("Version: ").append(m_serverSettings.getBuild()).append("\n");
        result.append("Brand: " ). append(m_serverSettings.getBrandId()).append("\n");
        String address = m_serverSettings.getRelayHost();
        int port = m_serverSettings.getRelayPort();
        result.append("Relay address: ").append(address).append(":").append(port).append("\n");
        result.append("GSD URL: ").append(m_serverSettings.getServiceDiscoveryUrl()).append("\n");
        result.append("Phone locale: ").append(Locale.getDefault()).append("\n");

        result.append("Phone model: " ).append(Build.MODEL).append("\n");
        result.append("Phone OS version: " ).append(Build.VERSION.RELEASE).append("\n");
        result.append("Feed/SNS Service Date: 2010-08-10").append("\n");

        result.append("Accounts:\n");
        // The cursor is read by position, so the indices below depend on this order: 0 name, 1
        // user_name, 2 endpoint, 3 email, 4 status, 5 status2, 6 scope, 7 account_id, 8 mode.
        // Reordering or inserting a column changes what every getInt/getString call reads.
        String []columns = new String[] {
                                            "name",
                                            "user_name", 
                                            "endpoint",
                                            "email", 
                                            "status",
                                            "status2",
                                            "scope",
                                            "account_id",
                                            "mode"
                                        };
        
        Cursor accounts = 
            context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, columns, null, null, null);
        
        // A null cursor skips the account rows, leaving only the "Accounts:" heading. The finally
        // block closes the cursor even if reading a row throws.
        if (accounts != null) {
            
            try {
                
                if (accounts.moveToFirst()) {
            		
                    do {
                        
                        // scope 5 marks an IM account
                        boolean isIM = 
                            accounts.getInt(6) == 5; 
                            
                        result.append("  Account id ").append(accounts.getInt(7))
                              .append(", connector 7TP ")
                              .append(accounts.getString(2) + ": ")
                              .append(accounts.getString(0));
                        
                        // IM accounts show user_name in parentheses and email accounts show email.
                        // For example, a row with scope 5 ends with ", IM", while a row with scope
                        // 2 ends with ", Email: Scope: 2, Type: " followed by its mode.
                        result.append(" (")
                              .append(accounts.getString(isIM ? 1:3))
                              .append(")");
                        
                        result.append(", status: ")
                              .append(accounts.getInt(4))
                              .append(", is account online ")
                              .append(accounts.getInt(5));
                        
                        if(isIM) {
                            result.append(", IM");
                        }
                        else {
                            result.append(", Email: Scope: ")
                                  .append(accounts.getInt(6))
                                  .append(", Type: ")
                                  .append(accounts.getInt(8));
                        }
                        
                        result.append("\n");
                        
                    } while (accounts.moveToNext());
                }  
                
            } finally {
                accounts.close();
            }
        }
        
        return result.toString();
    }
    
    public AlarmRegister getAlarmRegistry() {
    	return m_systemContext.getAlarmRegistry();
    }
    public String getBrandedLogPath() {
        return m_serverSettings.getBrandedLogPath();
    }
    
    public InstantMessagingConfiguration getImConfiguration() {
    	return m_imConfiguration;
    }

    /**
     * Received configuration goes straight to the dynamic configuration manager, while the success
     * and failure callbacks below are forwarded to the connection manager instead.
     */
    @Override
    public void configReceived(IntArrayMap configItems) {
        m_dynamicConfigurationManager.configReceived(configItems);
    }

    @Override
    public void onConfigurationFailed() {
        m_connectionManager.onConfigurationFailed();
    }
    
    @Override
    public void onConfigurationSucceeded(boolean initialize) {
        m_connectionManager.onConfigurationSucceeded(initialize);
    }
    
    /**
     * Lets this object act as the task queue's ConnectedHandler; the connection manager decides
     * when the message is sent.
     */
    @Override
	public void runConnected(Message r, boolean executeAlways) {
		m_connectionManager.runConnected(r, executeAlways);
	}
    
    public int getClientId(){
    	return m_clientId;
    }
    
    /**
     * Sets reset handler that can be used to reset some of the client's functionality.
     * @param resetHandler
     */
    public void setClientResetHandler(ClientReset resetHandler) {
    	m_clientResetHandler = resetHandler;
    }
    /**
     * Only keys in connectionKeys are acted on. For relay_address and brand_id, this runs the
     * reset handler if one is set and clears the transport keys and relay info first. Every
     * matching key, including relay_port, gsd_address and service_discovery_enabled, then pushes
     * the server settings' relay address to the connection manager. For example, changing brand_id
     * resets the client and keys and then sets the relay address even though the address itself
     * did not change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
    	final boolean anyChange = connectionKeys.contains(key);
    	
    	if( anyChange )
    	{
    		Z7Logger.i(TAG,"Relay address has changed.");
    		boolean brandOrRelayChange = ("relay_address".equals(key) || "brand_id".equals(key));
    		if( brandOrRelayChange )
    		{
        		// The reset handler is optional and exists only after setClientResetHandler has
        		// been called; a change before that still clears the keys.
        		if(m_clientResetHandler!=null){
        			m_clientResetHandler.resetClient();
        		}
        		
    			Z7Logger.i(TAG, "Resetting relay keys.");
    			
    			m_transportSettings.resetKeys();
    			m_transportSettings.resetRelayInfo();
    			
    		}
    		// The address is read from the server settings, not from the changed preference passed
    		// in.
    		m_connectionManager.setRelayAddress(m_serverSettings.getRelayAddress());
    	}

    }
    
    public int getNextAccountId() {
        return m_systemContext.getNextAccountId();
    }
    
    /**
     * Returns the looper passed to the constructor, which the task queue and task manager use, not
     * the looper of the connection-management thread.
     */
    public Looper getLooper() {
        return mLooper;
    }
}
