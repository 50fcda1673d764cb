/*
 * Keeps one client's link to a relay up or down as client demand, network state, inactivity,
 * server triggers and MSISDN validation require. Every state change runs as a message on mHandler,
 * on the connection looper, so that connect, disconnect and status updates happen one at a time;
 * other threads only post messages or read status under stateLock. Timed work runs on callbacks
 * from the shared InactivityHandler: reconnect retries, periodic reconfiguration, validation
 * timeout and revalidation, the inactivity trigger check, the delayed close and the call home
 * timer. A connection passes through connect(), the transport connect, relay registration, the
 * dynamic configuration check and validation before it is marked validated. shouldBeConnected()
 * combines the acquire flag with the DisconnectedState flags and decides whether a dropped link is
 * retried.
 */
package com.pelvitec.client.connection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.network.Network.ConnectionType;
import com.pelvitec.Z7.common.util.ImmutableSource;
import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.WakelockHandlerCallback;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.Z7ServicePointDiscoverer;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.settings.ClientTransportSettings;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.service.settings.TelephonyInformation;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.configuration.DynamicConfigurationManager;
import com.pelvitec.client.configuration.ReconfigurationListener;
import com.pelvitec.client.connection.validator.ConnectionValidationConfiguration;
import com.pelvitec.client.connection.validator.ConnectionValidationListener;
import com.pelvitec.client.connection.validator.ConnectionValidationState;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.client.util.RetryInterval;
import com.pelvitec.transport.Z7TransportMultiplexerLastSocketActivity;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

/**
 * Controller for the connection/transport; handles connection status, connects/disconnects transport
 * (based on idle time etc to reduce power consumption).
 */
public class Z7ClientConnectionManager implements ConnectionValidationListener, ConnectionListener,
        ConnectedHandler, ReconfigurationListener, Handler.Callback, TransportListener {

    private static final String TAG = "Z7ClientConnectionManager";

    /**
     * Keys in the global shared preferences: an int flag (0 means off), a timeout in seconds, and
     * the wall-clock time of the last disconnect in milliseconds.
     */
    private static final String KEY_CALL_HOME_ENABLED = "call_home_enabled";
    private static final String KEY_CALL_HOME_TIMEOUT = "call_home_timeout";
    private static final String KEY_LAST_DISCONNECT = "call_home_last_disconnect";

    /**
     * Used to mark, that there is no disconnect. Also for example if service was started without any clients.
     */
    private static final long LAST_DISCONNECT_INACTIVE = 0;

    /**
     * Minimum time-out for call home functionality.
     */
    private static final long CALL_HOME_MINIMUM_TIMEOUT = 10*1000;

    /**
     * Call home functionality is switched off
     */
    private static final int CALL_HOME_OFF = 0;

    /**
     * Connects to the relay after a period of being disconnected ("call home") and disconnects again afterwards.
     */
    private class CallHome{

        /**
         * Flag, that indicates, that call home is in active state at the moment
         */
        private boolean mActive;

        /**
         * Executes during call home operation, when forcing client to connect.
         * We skip all incoming connection events to not cause unneeded actions.
         */
        private final ConnectionListener mDummyConnectionListener = new ConnectionListener() {
            // Both methods are empty, so while this listener overrides the connection status
            // listener, status changes caused by a call home produce no broadcasts or other
            // reactions here.
            @Override public void onDisconnect() {}
            @Override public void onConnect() {}
        };

        /**
         * Executes during call home operation, when forcing client to connect.
         * We wait until call home operation is done and restart timer
         */
        private final ConnectionListener mTransportConnectionListener = new ConnectionListener() {
            // When the call home link drops, the override is removed and a new call home countdown
            // starts.
            @Override
            public void onDisconnect() {
                Z7Logger.i(TAG, "'Call home': Disconnect done. Restarting timer");

                // The time is stored before the timer is re-armed because the callHome delay
                // source measures from this stored value; with a 86400 s timeout and a fresh
                // timestamp, the next delay is about 86,400,000 ms.
                saveDisconnectLastTime();
                restartTimer();
            }

            // Nothing happens on connect; the end of a call home is detected in
            // WHAT_RELAY_REGISTRATION, which calls done().
            @Override public void onConnect() {}
        };

        /**
         * Runs when the callHome timer fires. While roaming, it only re-arms the timer. The delay
         * formula gives max(timeout - elapsed, 10000) ms, so once the full timeout has passed
         * since the stored disconnect, each check while roaming uses the 10 s floor.
         */
        public void doCallHome(){
            if (Network.isRoaming(m_context.getContext())) {
                Z7Logger.d(TAG, "'Call home': not done since we are in roaming. Restarting timer");
                mCallHomeCallback.onActivityObserved();
            } else {
                Z7Logger.i(TAG, "'Call home': connecting");
                // mActive is set before connect() so that a failed connect and a later relay
                // registration both see that a call home is running.
                mActive = true;

                // Override the regular listeners so that the call home connection
                // does not trigger the usual connection handling
                getConnectionStatus().setOverridingListener(mDummyConnectionListener);
                m_connection.setOverridingListener(mTransportConnectionListener);

                // This calls connect() directly rather than through a handler message. If the
                // transport connect fails, connect() itself calls done() because mActive is
                // already true.
                connect();
            }
        }

        /**
         * mActive is cleared first, so that connect() failures and registrations after this point
         * take the normal path.
         */
        public void done() {
            Z7Logger.d(TAG, "'Call home': done. Disconnecting from relay");
            mActive = false;

            // A relay link is closed silently; its transport disconnect then reaches
            // mTransportConnectionListener, which saves the time and restarts the timer. Without a
            // link no such event would arrive, so the same two steps are done here.
            if(getConnectionStatus().isRelayConnected()) {
                disconnect(true);
            } else {
                // not connected to the relay: store the disconnect time and restart the timer
                saveDisconnectLastTime();
                restartTimer();
            }
        }

        public boolean isActive(){
            return mActive;
        }

        /**
         * Both overrides are removed before the timer restarts, so that regular listeners again
         * receive connection events.
         */
        private void restartTimer(){
            // We de-override our artificial "listening"
            getConnectionStatus().setOverridingListener(null);
            m_connection.setOverridingListener(null);
            mCallHomeCallback.onActivityObserved();
        }

    }

    /**
     * Encapsulates the various disconnected reasons, and makes it easy to
     * reason about them
     */
    public class DisconnectedState
    {
        /**
         * Set when the inactivity trigger check decides to drop the link; cleared by an SMS
         * trigger or by connect().
         */
        private boolean isTriggersDisconnected;
        /**
         * Set while the network reports no connectivity; cleared by WHAT_STATE_CONNECTED.
         */
        private boolean isNoConnectionDisconnected;
        
        public void clearTriggers()
        {
            Z7Logger.v(TAG, "clearTriggers");
            isTriggersDisconnected = false;
        }

        /**
         * An incoming trigger lifts the trigger-based reason for staying disconnected.
         */
        public void triggerReceived()
        {
            Z7Logger.v(TAG, "triggerReceived");
            clearTriggers();
        }
        
        /**
         * True means there is no reason to stay disconnected, not that a link is up;
         * shouldBeConnected() combines it with the acquire flag.
         */
        public boolean isConnected()
        {
            return !isNoConnectionDisconnected && !isTriggersDisconnected;
        }

        /**
         * The flag is set before anything else, so shouldBeConnected() is already false for the
         * decisions that follow. With disconnectOnInactivity the link is closed at once and
         * silently; otherwise the keepalive manager is only told to disconnect.
         */
        public void triggerDisconnect()
        {
            Z7Logger.v(TAG, "triggerDisconnect");
            isTriggersDisconnected = true;

            if (mKeepaliveConfiguration.disconnectOnInactivity())
            {
                scheduleDisconnect(true);
            }
            else
            {
                mKeepaliveManager.onDisconnect();
            }        
        }

        public boolean isTriggerDisconnected()
        {
            return isTriggersDisconnected;
        }
        
        /**
         * Closes through connectionClosed directly with Z7_E_SOCKET_NOT_CONNECTED, not through
         * WHAT_CONNECTION_CLOSED, so no reconnect timer is armed while the network is gone.
         */
        public void noConnection()
        {
            Z7Logger.v(TAG, "noConnection");
            isNoConnectionDisconnected = true;

            connectionClosed(Z7Result.Z7_E_SOCKET_NOT_CONNECTED);
        }

        /**
         * Only clears the flag; whether to reconnect is decided by the WHAT_STATE_CONNECTED
         * handler that calls this.
         */
        public void connectionAvailable()
        {
            Z7Logger.v(TAG, "connectionAvailable");
            isNoConnectionDisconnected = false;
        }

        /**
         * Ignores the trigger flag and reports only the network condition.
         */
        public boolean isNetworkAvailable()
        {
            return !isNoConnectionDisconnected;
        }
    }

	public static final boolean isDebugConnectionState = true;

	/**
	 * Messages posted here from any thread are handled in order on the connection looper.
	 * handleMessage is reached through WakelockHandlerCallback rather than directly.
	 */
	protected Handler mHandler;
    
    Z7Service.WakelockOwner mWakelockOwner;

    /**
     * Decides, on every inactivity, release or trigger path, whether the link is really
     * disconnected or the keepalive manager is only notified.
     */
    private final KeepaliveConfiguration mKeepaliveConfiguration;
	/**
	 * The same InactivityHandler the constructor obtains again from the context for the other
	 * callbacks.
	 */
	private final InactivityHandler callbackManager;
	private final CallHome mCallHomeExecutor = new CallHome();

	/**
	 * Key for per-client preferences, legacy callbacks and broadcast events.
	 */
	private final int clientId;
	/**
	 * True from scheduleDisconnect(false) until disconnect(). While it is set, transport traffic
	 * re-arms the connectionInactivity callback, and a failed connect still arms the reconnect
	 * timer.
	 */
	private boolean m_disconnectionScheduled;
	/**
	 * Set by doAcquireConnection and cleared by doReleaseConnection; one half of
	 * shouldBeConnected().
	 */
	private boolean m_hasBeenAcquired = false;
	private final SystemContext m_context;
	/**
	 * Guards status checks that are followed by a decision, such as in doConnect and the network
	 * state messages, against concurrent callers of isConnected().
	 */
	private final Object stateLock = new Object();
	private final InactivityCallback reconnectCallback;
	private final InactivityCallback periodicalReconfigurationCallback;
	private final InactivityCallback validationTimeoutCallback;
	private final InactivityCallback periodicRevalidationCallback;
	
	private final InactivityCallback mInactivityTriggerCallback;
	
	/**
	 * Delay source for reconnectCallback; it is reset whenever the transport connects.
	 */
	private final RetryInterval reconnectionInterval = new RetryInterval();

	private DisconnectedState m_disconnectedReason = new DisconnectedState();
    
	/**
	 * -1 (INACTIVE) after close(); set to the wall-clock time when relay registration succeeds.
	 */
	protected long m_connectedSince = INACTIVE;

    /**
     * Last network type from WHAT_CONNECTION_TYPE_CHANGE; while it is NOT_CONNECTED,
     * WHAT_RECONNECT makes no connection attempt.
     */
    private Network.ConnectionType m_connectionType = ConnectionType.NOT_CONNECTED;
    private ConnectionValidationState validationState;
    /**
     * Makes the next validation check run even when validationState.shouldValidate() is false;
     * consumed when validation launches.
     */
    private boolean m_connectionValidationIsForced;
    /**
     * Set when a blocking validation fails; connect() refuses to connect while it is set. It is
     * cleared by a network type change, a successful validation, or a retry or forced validation.
     */
    private boolean mConnectionBlockedByValidationFailure;
	private Z7ServicePointDiscoverer servicePointDiscoverer;
	private TransportConnection m_connection;
	private ConnectionStatus m_connectionStatus;
	private DynamicConfigurationManager m_dynamicConfigurationManager;
	/**
	 * Performs the delayed close after inactivity; created disabled and armed only by
	 * scheduleDisconnect(false).
	 */
	private InactivityCallback m_connectionCloseCallback;
    private ServerSettings m_server;
	/**
	 * Stays null when call home is switched off or the server is relayless; CallHome only uses it
	 * after the timer has fired.
	 */
	private InactivityCallback mCallHomeCallback;
    /**
     * True only during disconnected(reason, true), so code reached from that close can tell a
     * silent disconnect through isReconnectingQuietly().
     */
    private boolean isSilentDisconnected;
    private static final long INACTIVE = -1;
	private KeepaliveManager mKeepaliveManager;

	// Message types
	private static final int WHAT_RECONNECT = 1;
	/**
	 * Codes for mHandler messages. For WHAT_RECONNECT, arg1 == 1 forces the reconnect; for
	 * WHAT_DISCONNECT, arg1 == 1 means silent; WHAT_CONNECTION_TYPE_CHANGE carries availability in
	 * arg1 and the type in obj.
	 */
	private static final int WHAT_CONNECT = 6;
	private static final int WHAT_DISCONNECT = 9;
	private static final int WHAT_STATE_CONNECTED = 10;
  private static final int WHAT_STATE_DISCONNECTED = 11;
	private static final int WHAT_CONNECTION_CLOSED = 14;
	private static final int WHAT_CONNECTION_TYPE_CHANGE = 17;
   
    /**
     *  triggered to discovery service point.
     */
    private static final int WHAT_PERFORM_SERVICE_DISCOVERY = 18;
	private static final int WHAT_RELAY_REGISTRATION = 20;
	private static final int WHAT_RELAY_REGISTRATION_TIMEOUT = 21;
	private static final int WHAT_DYNAMIC_CONFIGURATION = 22;
	private static final int WHAT_CHECK_CONNECTION_VALIDATION = 24;
	private static final int WHAT_VALIDATE_CONNECTION = 25;
	private static final int WHAT_VALIDATE_CONNECTION_SUCCESSFUL = 26;
	private static final int WHAT_VALIDATE_CONNECTION_TIMEOUT = 27;

    /**
     * Posted with a delay by the output stream monitor set in connect(); on arrival it forces a
     * silent disconnect.
     */
    public static final int WHAT_TRANSPORT_OUTPUTSTREAM_WRITE_BLOCKED = 60; 	

	// Messages received from other parts of the system
	private static final int SMS_TRIGGER = 40;

	/**
	 * 30,000 ms allowed between a successful transport connect and the relay registration result.
	 */
	private static final int Z7_RELAY_REGISTRATION_TIMEOUT = 30000;
    
	/**
	 * 120,000 ms, or two minutes, allowed for a single output stream write before the link is
	 * dropped.
	 */
	private static final int OUTPUTSTREAM_WRITE_TIME_OUT = 120000;

    
	/**
	 * Sets all final collaborators to null or zero and creates no handler, transport or status;
	 * only the field initializers for CallHome, RetryInterval and DisconnectedState run.
	 */
	protected Z7ClientConnectionManager() {
	  clientId=0;
	  m_context=null;
	  callbackManager=null;
	  mKeepaliveConfiguration = null;
	  reconnectCallback=null;
	  periodicalReconfigurationCallback=null;
	  validationTimeoutCallback=null;
	  periodicRevalidationCallback=null;
	  mInactivityTriggerCallback = null;
    }
    
	/**
	 * Relayless servers get AlwaysConnectedStatus. This reads m_server, so it must run after
	 * m_server is assigned, as the constructor does.
	 */
	protected ConnectionStatus createConnectionStatus()
	{
        return m_server.isRelayless() ? new AlwaysConnectedStatus() : new ConnectionStatus();
    }

    /**
     * Order matters here: m_server is set before the status is created, validationState exists
     * before its timeout is read, and m_connection is assigned before initCallHome and the
     * transport listener use it. The callback sources only reach m_connection and
     * mKeepaliveManager when they run, so those can be assigned afterwards.
     */
    public Z7ClientConnectionManager(final int clientId, final SystemContext context, ServerSettings server,
                                     LegacyTaskExecutor taskExecutor, KeepaliveConfiguration keepaliveConfiguration,
                                     ConnectionValidationConfiguration configuration,
                                     DynamicConfigurationManager dynamicConfigurationManager,
                                     ClientTransportSettings clientTransportSettings,
                                     TransportConnection connection,
                                     SystemDataCache systemDataCache,
                                     Looper connectionLooper,
                                     TelephonyInformation telephony
                                     )
	{
		this.clientId = clientId;
		m_context = context;
		m_server = server;
		callbackManager = m_context.getInactivityHandler();
		mWakelockOwner = m_context.getWakelockOwner();
		mKeepaliveConfiguration = keepaliveConfiguration;
		mHandler = new Handler(connectionLooper, new WakelockHandlerCallback(mWakelockOwner, this));
        servicePointDiscoverer=new Z7ServicePointDiscoverer(clientId,context,server,systemDataCache,clientTransportSettings,telephony);
        m_dynamicConfigurationManager = dynamicConfigurationManager;
        validationState = new ConnectionValidationState(context, taskExecutor, configuration, clientTransportSettings, telephony);
        // Routes onValidate, onValidateFailed and onValidationSent to this manager.
        validationState.addConnectionValidationListener(this);
        m_connectionStatus = createConnectionStatus();
		// Status changes reach onConnect and onDisconnect here, which broadcast the new state.
		getConnectionStatus().addListener(this);

		InactivityHandler inactivityHandler = context.getInactivityHandler();
		// The delay is re-read from the configuration manager. When it fires while connected it
		// posts WHAT_DYNAMIC_CONFIGURATION; otherwise it re-arms itself and waits.
		periodicalReconfigurationCallback = inactivityHandler.createInactivityCallback(
                "dynamicConfiguration",
                new Source<Long>() {
						@Override
                        public Long get() {
                            return m_dynamicConfigurationManager.getPeriodicUpdateInterval();
                        }
                    },
                        new Runnable() {
							@Override
                            public void run() {
							    if ( getConnectionStatus().isConnected() )
                                {
								    mHandler.sendEmptyMessage(WHAT_DYNAMIC_CONFIGURATION);
							    }
                                else
                                {
								    periodicalReconfigurationCallback.onActivityObserved();
							    }
                            }
                        });
		// Kept off until a configuration result arrives in onConfigurationSucceeded or
		// onConfigurationFailed.
		periodicalReconfigurationCallback.disable();
		
		// The timeout is read once, at construction, into an ImmutableSource. The callback is
		// armed when validation launches, and on firing it ends the validation with a null result.
		validationTimeoutCallback = inactivityHandler.createInactivityCallback(
                "validationTimeout",
                new ImmutableSource<Long>(validationState.msisdnValidationTimeoutMillis()),
                new Runnable() {
					@Override
                    public void run() {
						mHandler.sendEmptyMessage(WHAT_VALIDATE_CONNECTION_TIMEOUT);
					}
                });

		// The delay comes from reconnectionInterval. The message carries arg1 0, so this reconnect
		// is not forced.
		reconnectCallback = inactivityHandler.createInactivityCallback(
                "reconnectHandler",
                reconnectionInterval,
                new Runnable() {
					@Override
                    public void run() {
						mHandler.sendEmptyMessage(WHAT_RECONNECT);
					}
                });
		
		// When it fires, validation runs only if the link is up and validation is due. The timer
		// is then re-armed or stopped according to the current revalidation setting.
		periodicRevalidationCallback = inactivityHandler.createInactivityCallback(
                "periodicRevalidation",
                new Source<Long>() {
					@Override
                    public Long get() {
						return validationState.msisdnValidationPeriodMillis();
					}
                },
                new Runnable() {
					@Override
                    public void run() {
					    if ( getConnectionStatus().isConnected() &&
                             validationState.shouldValidate() )
                        {
						    mHandler.sendEmptyMessage(WHAT_CHECK_CONNECTION_VALIDATION);
                        }
                        // else we are either disconnected or validation is in progress
                        //
                        // Either reschedule the validation or not, depending on wether periodic
                        // revalidation is enabled or not
                        updatePeriodicRevalidation();
					}
                });



		// The delay is the part of the inactivity timeout still left since the last transport
		// activity. Example: timeout 600,000 ms and last activity 200,000 ms ago gives 400,000;
		// last activity 700,000 ms ago gives -100,000, which is replaced by the full 600,000. The
		// callback starts enabled only when triggers are enabled.
		mInactivityTriggerCallback = callbackManager
				.createInactivityCallback("inactivityTrigger",
						new Source<Long>() {
							@Override
                            public Long get() {
								long timeout = mKeepaliveConfiguration.getInactivityTimeout();

								long timeOfLastActivity = m_connection
										.getLastTransportActivityTime();

								long timesince = System.currentTimeMillis()
										- timeOfLastActivity;

								long nextTimeout = timeout - timesince;

								// If we have negative nextTimeout, we choose
								// default timeout
								if (nextTimeout < 0) {
									nextTimeout = timeout;
								}

								
							    Z7Logger.i(TAG, "inactivityTrigger next timeout: "+nextTimeout + 
										", interval since activity: " + timesince);
								
								return nextTimeout;
							}
						}, new Runnable() {
							@Override
                            public void run() {
								checkForTriggerDisconnect();
							}
						}, mKeepaliveConfiguration.areTriggersEnabled());
		
		// Fixed delay of one inactivity timeout; created disabled. On firing it either disconnects
		// with notification or only informs the keepalive manager.
		m_connectionCloseCallback = callbackManager
				.createInactivityCallback(
						"connectionInactivity",
						new Source<Long>() {
							@Override
                            public Long get() {
								return (long)mKeepaliveConfiguration.getInactivityTimeout();
							}
						},
						new Runnable() {
							@Override
                            public void run() {
								if (mKeepaliveConfiguration.disconnectOnInactivity())
                                {
									disconnect(false);
								}
                                else
                                {
                                    mKeepaliveManager.onDisconnect();
								}							
							}
						}, false);
		// Assigned before initCallHome, which adds its own listener to this transport.
		m_connection = connection;
        initCallHome(inactivityHandler);

		// A transport drop posts WHAT_CONNECTION_CLOSED with Z7_E_CONNECTION_RESET, which can arm
		// a reconnect, but only while the status still reports connected. A transport connect
		// resets the retry interval, stops retries, marks the relay link and starts the trigger
		// check.
		m_connection.addListener(new ConnectionListener() {

			@Override
			public void onDisconnect() {
				if ( getConnectionStatus().isConnected() )
                {
					Message.obtain(mHandler, WHAT_CONNECTION_CLOSED, Z7Result.Z7_E_CONNECTION_RESET)
							.sendToTarget();
				}
			}

			@Override
			public void onConnect() {
			    reconnectionInterval.reset();
				reconnectCallback.disable();
				getConnectionStatus().connectedToRelay();
				if (m_server.areTriggersEnabled())
                {
					mInactivityTriggerCallback.onActivityObserved();
				}
			}
		});


		// Shares the handler's looper and wakelock owner, so keepalive work runs on the same
		// thread as this manager's messages.
		mKeepaliveManager = new KeepaliveManager(m_context,
				m_connection,
				callbackManager,	
				mHandler.getLooper(),
				mKeepaliveConfiguration,
				mWakelockOwner);
	
        m_connectionType = ConnectionType.NOT_CONNECTED;
	}

    /**
     * Returns false for unknown codes and, while m_connection is null, for every code except
     * WHAT_CONNECTION_TYPE_CHANGE. A failed relay registration returns true early.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {

    	boolean retVal = true; // ok also if not handled
    	
	    if (m_connection == null && msg.what != WHAT_CONNECTION_TYPE_CHANGE) {
	        Z7Logger.w(TAG, "Not processing requests while service is not yet ready: " + msg.what);
	        retVal = false;
	    } else {
			
			Z7Logger.v(TAG, "handleMessage"+ msg);
			switch (msg.what) {
			// The discoverer is reset and the retry timer stopped on every reconnect. A forced
			// reconnect (arg1 1) first drops an existing link silently; nothing is attempted while
			// the network type is NOT_CONNECTED.
			case WHAT_RECONNECT:
			    servicePointDiscoverer.reset();

				reconnectCallback.disable();
    			if(m_connectionType!=ConnectionType.NOT_CONNECTED)
    			{
    				boolean forceReconnect = msg.arg1 == 1;
    				if (forceReconnect && getConnectionStatus().isConnected()) {
    					Z7Logger.v(TAG, "force disconnect before reconnecting");
    					// Calls disconnected directly rather than posting WHAT_CONNECTION_CLOSED,
    					// so this drop arms no reconnect timer.
    					disconnected(Z7Result.Z7_OK, true);					
    				}
    				
                    Z7Logger.i(TAG, "Attempting reconnection");
    				if (!connect())
    				{
    					Z7Logger.i(TAG, "reconnect failed.");
    				}
    			}
    			
                break;
			// Closes with Z7_E_CONNECTION_RESET, but reconnect arming lives only in
			// WHAT_CONNECTION_CLOSED, so a requested disconnect schedules no retry by itself.
			case WHAT_DISCONNECT:
			    boolean silent = msg.arg1 == 1;
                Z7Logger.i(TAG, "WHAT_DISCONNECT silent:" + silent);
				disconnected(Z7Result.Z7_E_CONNECTION_RESET, silent);

				break;

			case WHAT_CONNECT:
                connect();
				break;

            // Network back: the no-connection flag is cleared first so shouldBeConnected() can be
            // true, and a reconnect is posted only when the link is down, the client has acquired
            // it and no trigger disconnect is in force.
            case WHAT_STATE_CONNECTED:
            {
                 m_disconnectedReason.connectionAvailable();
                  synchronized ( stateLock )
                   {
                      if ( !getConnectionStatus().isConnected() && shouldBeConnected() )
                      {
                          mHandler.sendEmptyMessage(Z7ClientConnectionManager.WHAT_RECONNECT);
                      }
                   }
                  break;
            }
            // noConnection() sets its flag and closes the link.
            case WHAT_STATE_DISCONNECTED:
            {
                  synchronized ( stateLock )
                   {
                     Z7Logger.v(TAG, "WHAT_STATE_DISCONNECTED force close? "+ !getConnectionStatus().isDisconnected());
                     m_disconnectedReason.noConnection();
                   }
                  break;
            }
            
            // Example: a change from WIFI to MOBILE, available, drops the old link silently and
            // then posts WHAT_STATE_CONNECTED, which may reconnect. A change from NOT_CONNECTED to
            // WIFI skips the drop. The state message is queued, so it runs after this drop.
            case WHAT_CONNECTION_TYPE_CHANGE: {
                boolean connectionAvailable = msg.arg1 != 0;
                ConnectionType connType = (ConnectionType)msg.obj;
                Z7Logger.v(TAG, "WHAT_CONNECTION_TYPE_CHANGE " + connectionAvailable + " " +
                        "from " + m_connectionType + " to " + connType);
				
				if ( connType != m_connectionType ) {
					ConnectionType prevConnectionType = m_connectionType;
					setConnectionType(connType);
				
					// if away from disconnected state, disconnect from the old endpoint
					if ( prevConnectionType != ConnectionType.NOT_CONNECTED)
					{
						synchronized ( stateLock ) {
							disconnected(Z7Result.Z7_OK, true);
						}
					}
				}
				
				mHandler.sendEmptyMessage(connectionAvailable ? WHAT_STATE_CONNECTED : WHAT_STATE_DISCONNECTED);

				break;
            }
            // Posted by connect() when the discoverer cannot proceed yet; at most one is queued at
            // a time.
            case WHAT_PERFORM_SERVICE_DISCOVERY: {
                servicePointDiscoverer.discoverServicePoint();
                break;
            }
			// Either reloads the configuration, whose result arrives in onConfigurationSucceeded
			// or onConfigurationFailed, or goes straight to the validation check.
			case WHAT_DYNAMIC_CONFIGURATION: {
				if ( m_dynamicConfigurationManager.shouldCheckConfiguration() )
                {
					m_dynamicConfigurationManager.reload();
				}
                else
                {
					// no need to check configuration, let's go to next step, validation
					mHandler.sendEmptyMessage(WHAT_CHECK_CONNECTION_VALIDATION);
				}
				
				break;
			}
			
			// A disconnected link is connected first. A link waiting for authentication is left
			// alone. Otherwise validation is skipped, or it is launched one second later, which
			// happens only while the relay link is up.
			case WHAT_CHECK_CONNECTION_VALIDATION: {
				if ( getConnectionStatus().isDisconnected() )
                {
    				Z7Logger.i(TAG, "CHECK_VALIDATION, connecting for validation");
    				// cast a connect
    				mHandler.sendEmptyMessage(WHAT_CONNECT);
    			}
                else if ( !getConnectionStatus().isWaitingForAuthentication() )
                {
                    if ( !validationState.shouldValidate() && !m_connectionValidationIsForced )
                    {
                        // no validation needed, the connection can be considered validated
                        mHandler.sendEmptyMessage(WHAT_VALIDATE_CONNECTION_SUCCESSFUL);
                    }
                    else
                    {
                        if ( getConnectionStatus().isRelayConnected() )
                        {
                            // we can run the validation now, but for sake of avoiding hammering
                            // the backend, let's wait one second
                            mHandler.sendEmptyMessageDelayed(WHAT_VALIDATE_CONNECTION, 1000);
                        }
                    }
                }
				break;
			}
			// The timeout is armed before validation starts, so a validation that never reports
			// still ends. The forced flag is consumed here.
			case WHAT_VALIDATE_CONNECTION: {
				Z7Logger.i(TAG, "Launching MSISDN validation");
				validationTimeoutCallback.onActivityObserved();
                validationState.validateConnection();
				m_connectionValidationIsForced = false;
				break;
			}
			// Final setup step: the status becomes validated and the transport timeout timer is
			// updated.
			case WHAT_VALIDATE_CONNECTION_SUCCESSFUL: {
				getConnectionStatus().connectionValidated();

				Z7Logger.v(TAG, "relayRegistration complete.");

				m_connection.updateTransportTimeoutTimer();
				break;
			}
			// Ends the validation with a null result.
			case WHAT_VALIDATE_CONNECTION_TIMEOUT: {
				Z7Logger.i(TAG, "Validation timeout triggered");
				validationState.validationCompleted(null);
				break;
			}
			// obj is a Z7Error on failure and null on success. The pending registration timeout is
			// removed first in both cases. Success records m_connectedSince and then either ends a
			// call home or starts the configuration and validation steps.
			case WHAT_RELAY_REGISTRATION: {

				mHandler.removeMessages(WHAT_RELAY_REGISTRATION_TIMEOUT);

				if (msg.obj != null ) {
					Z7Logger.w(TAG, "relayRegistration failed err = "+msg.obj);
					connectionClosed(Z7Result.Z7_E_CONNECTION_RESET);
					return true;
				}
                
				m_connectedSince = System.currentTimeMillis();
    		    getConnectionStatus().registeredToRelay();
                if ( mCallHomeExecutor.isActive() )
                {
                    // We have been waiting for Relay registration after call home procedure.
                    // Now, disconnecting
                    mCallHomeExecutor.done();
                }
                else
                {
                    // Ok, we start to perform dynamic configuration check only after
                    // we are registered to the Relay.
                    mHandler.sendEmptyMessage(WHAT_DYNAMIC_CONFIGURATION);
    		    }
			}
			break;

			// Runs 30 s after a transport connect. The reconnect timer is armed before the silent
			// disconnect because WHAT_DISCONNECT does not arm it.
			case WHAT_RELAY_REGISTRATION_TIMEOUT: {
				
				if ( !getConnectionStatus().isRelayConnected() ) {

					Z7Logger.w(TAG, "Relay didn't send the challenge within 30s. Making reconnection");
					reconnectCallback.onActivityObserved();
					scheduleDisconnect(true);
				}
				break;
			}

			// A null obj counts as Z7_OK. Only Z7_E_CONNECTION_RESET, posted by the transport
			// listener or a disconnect, leads to a retry when the client should be connected, and
			// it also resets the keepalive interval.
			case WHAT_CONNECTION_CLOSED: {
				Z7Result msgResult = Z7Result.Z7_OK;
				if (msg.obj != null) {
					msgResult = (Z7Result) msg.obj;
				}
				
				disconnected(msgResult, false);
				Z7Result result = msgResult;

				if (result == Z7Result.Z7_E_CONNECTION_RESET) {
          if ( shouldBeConnected() )
          {
            reconnectCallback.onActivityObserved();
          }
          else
          {
            reconnectCallback.disable();
          }
      
					mKeepaliveManager.resetKeepaliveIntervalDueToConnectionError();
				}				
			}
			break;

			// The trigger lifts any trigger disconnect. A sticky trigger (arg1 1) forces a
			// reconnect even when no client has acquired the connection.
			case SMS_TRIGGER: {
				m_disconnectedReason.triggerReceived();

				Z7Logger.v(TAG, "trigger received: connected=" + m_disconnectedReason.isConnected() + 
											  "; acquired=" + m_hasBeenAcquired);
                final boolean sticky = msg.arg1 == 1;
				if ((sticky || shouldBeConnected())) {
				    sendConnectEvent(true);
				}
				break;
			} // case SMS_TRIGGER
			case WHAT_TRANSPORT_OUTPUTSTREAM_WRITE_BLOCKED: {
				// The output stream write did not finish in time; force the transport layer to disconnect
		        scheduleDisconnect(true);
		        break;						
			}

			default: {
				retVal = false; // unhandled message
				Z7Logger.w(TAG, "message not handled."+msg.what);
				break;
			}

			}
	    }
		
		return retVal;
	}
	
    /**
     * The silent flag is set only around this close and is cleared again afterwards.
     */
    private void disconnected( Z7Result reason, boolean isSilent )
    {
    	isSilentDisconnected = isSilent;
    	connectionClosed(reason);
    	isSilentDisconnected = false;
    }
    
    /**
     * True only if a client acquired the connection and neither the network nor a trigger is
     * keeping it down.
     */
    private boolean shouldBeConnected()
    {
    	return m_hasBeenAcquired && m_disconnectedReason.isConnected();
    }
    
    @Deprecated
	public TransportConnection getTransport() {
		return m_connection;
	}

	/**
	 * Retrieve last disconnect time (from shared preference) and connect
	 * in case of lack of time
	 * 
	 */
	private void initCallHome( InactivityHandler inactivityHandler )
	{
        final Z7DBSharedPreferences globalSharedPreferences =
            Z7DBSharedPreferenceCache.getGlobalSharedPreferences( m_context.getContext() );
        
        // A missing key reads as CALL_HOME_OFF, so call home is off unless configured.
        if (globalSharedPreferences.getInt(KEY_CALL_HOME_ENABLED, CALL_HOME_OFF) == CALL_HOME_OFF) {
            Z7Logger.i(TAG, "'Call home': functionality is switched off from configuration");
            return;
        }
        
        if ( m_server.isRelayless() ) {
            Z7Logger.i(TAG, "'Call home': functionality is switched off because connection is relayless");
            return;
    }
        
        // Defaults to 86,400 s.
        final int callHomeTimeoutSeconds = globalSharedPreferences.getInt(KEY_CALL_HOME_TIMEOUT,
	                                                                      86400 /*24 hours*/);

        // Multiplying by 1000L keeps the product in long. In int, any timeout above 2,147,483 s
        // would overflow.
        final long defaultCallHomeTimeout = callHomeTimeoutSeconds * 1000L;
        
        Z7Logger.d(TAG, "'Call home': timeout is set to " +callHomeTimeoutSeconds+ " seconds");       
        
	    mCallHomeCallback = inactivityHandler.createInactivityCallback(
	            "callHome",
                new Source<Long>() {

	                @Override
	                public Long get() {
                        // Example with an 86,400,000 ms timeout: a disconnect 86,000,000 ms ago
                        // gives 400,000 ms; one 90,000,000 ms ago gives -3,600,000, raised to the
                        // 10,000 ms floor. With no stored disconnect, the full timeout is used.
                        final long lastDisconnect = getLastDisconnectTime(globalSharedPreferences);
                        if (lastDisconnect == LAST_DISCONNECT_INACTIVE) {
                            return defaultCallHomeTimeout;
                        }
                        return Math.max(defaultCallHomeTimeout - System.currentTimeMillis() + lastDisconnect,
                                        CALL_HOME_MINIMUM_TIMEOUT);
	                }
	            },
	            new Runnable() {
	                @Override
	                public void run() {
	                    mCallHomeExecutor.doCallHome();
	                }
	            },
	            false);

        // Start timer only if service is not connected
        if (!getConnectionStatus().isConnected()) {
            // It may happen, so that service was killed by OS, but inner time was not written
            // to SharedPreference's.
            if (getLastDisconnectTime(globalSharedPreferences) == LAST_DISCONNECT_INACTIVE) {
                // Storing now makes later re-arms count down from this moment instead of
                // restarting from the full timeout on each read.
                saveDisconnectLastTime();
            }
            mCallHomeCallback.onActivityObserved();
        }

        // Timer must be active only after disconnect case
        m_connection.addListener(new ConnectionListener() {

            // Reset timer
            @Override
            public void onConnect() {
                Z7Logger.d(TAG, "'Call home': timer disabled");

                // say that we are inactive and disable timer
                saveDisconnectLastTime( LAST_DISCONNECT_INACTIVE );
                mCallHomeCallback.disable();
            }
            
            // Set fresh disconnect time stamp and start timer
            @Override
            public void onDisconnect() {
                Z7Logger.d(TAG, "'Call home': starting timer");

                saveDisconnectLastTime();
                mCallHomeCallback.onActivityObserved();
            }
        });
	}
    
    /**
     * Retrieve last disconnection time from SharedPreferences and return it 
     * 
     * @param globalSharedPreferences
     *            preferences holding the disconnection time
     * @return last disconnection time
     */
    private long getLastDisconnectTime( Z7DBSharedPreferences globalSharedPreferences )
    {
        return globalSharedPreferences.getLong( KEY_LAST_DISCONNECT, LAST_DISCONNECT_INACTIVE );
    }

    /**
     * Save current time to SharedPreference 
     * @return true in case of success, false otherwise 
     */
    private boolean saveDisconnectLastTime()
    {
        long currentTime = System.currentTimeMillis();
        return saveDisconnectLastTime(currentTime);
    }

    /**
     * Save disconnection time to SharedPreference 
     * @return true in case of success, false otherwise 
     */
    private boolean saveDisconnectLastTime( long newVal )
    {
        final Z7DBSharedPreferences globalSharedPreferences =
            Z7DBSharedPreferenceCache.getGlobalSharedPreferences( m_context.getContext() );

        return globalSharedPreferences.edit().putLong(KEY_LAST_DISCONNECT, 
            newVal ).commit();
    }
	

	/**
	 * Returns false only when validation blocks the connection or the transport connect fails. It
	 * returns true when already connected, while waiting for service discovery and while a connect
	 * is in progress.
	 */
	protected boolean connect()
	{
        boolean connected = true;
        // Don't try to reconnect if we're already connected.
        boolean isConnected = getConnectionStatus().isConnected();
        Z7Logger.i(TAG, "connect() connected? " + isConnected + ", TransportStatus: " + getConnectionStatus());
        
        if ( !isConnected )
		{
            // When the discoverer is ready, any queued discovery is dropped. Otherwise one
            // discovery message is queued and the method returns without connecting.
            if ( servicePointDiscoverer.canProceedWithConnection() )
            {
                mHandler.removeMessages(WHAT_PERFORM_SERVICE_DISCOVERY);
            }
            else
            {
                if ( !mHandler.hasMessages(WHAT_PERFORM_SERVICE_DISCOVERY) )
                {
                    mHandler.sendEmptyMessage(WHAT_PERFORM_SERVICE_DISCOVERY);
                }
                return connected;
            }
			
            // Tells listeners that validation blocks the connection, with no MSISDN.
            if ( mConnectionBlockedByValidationFailure )
            {
				broadcastValidationRequiredNotification(true, null);
				Z7Logger.i(TAG,
						"Blocking validation failed, connection not allowed");
				connected = false;
            }
            else
            {
                // An explicit connect overrides an earlier trigger disconnect.
                m_disconnectedReason.clearTriggers();

            	// Don't connect again while we are waiting for the relay registration
            	if (isInConnectionLimbo()) {
            		Z7Logger.d(TAG, "connect - true (waiting for relay registration)");
            		return true;
            	} else {
                    connected = m_connection.connect();

                    if (connected)
                    {
				// Each write start re-arms the 120,000 ms blocked-write timer and each write end
				// cancels it, so only a single write lasting two minutes triggers a disconnect.
				m_connection.getTransport().setOutputStreamMonitor( new Z7TransportMultiplexerLastSocketActivity.OutputStreamMonitor() {

						@Override
						public void startWrite() {
							Z7Logger.v(TAG, "outputstream: start to write");
							mHandler.removeMessages(Z7ClientConnectionManager.WHAT_TRANSPORT_OUTPUTSTREAM_WRITE_BLOCKED);
							mHandler.sendEmptyMessageDelayed(Z7ClientConnectionManager.WHAT_TRANSPORT_OUTPUTSTREAM_WRITE_BLOCKED, OUTPUTSTREAM_WRITE_TIME_OUT);        
						}

						@Override
						public void endWrite() {
							Z7Logger.v(TAG, "outputstream: end to write");
							mHandler.removeMessages(Z7ClientConnectionManager.WHAT_TRANSPORT_OUTPUTSTREAM_WRITE_BLOCKED);						
						}
					});

                        // The old timeout is removed before the new one is posted, so only one
                        // registration timeout is pending per attempt.
                        mHandler.removeMessages(Z7ClientConnectionManager.WHAT_RELAY_REGISTRATION_TIMEOUT);

                        // this message really indicates timeout - because
                        // it will be removed if relayRegistration() comes with success
                        mHandler.sendEmptyMessageDelayed(
								WHAT_RELAY_REGISTRATION_TIMEOUT, Z7_RELAY_REGISTRATION_TIMEOUT);
                    }
                    else
                    {// if connect failed?
                        // A failed call home ends through done(), which stores the time and
                        // restarts the call home timer because no relay link exists. Otherwise a
                        // retry is armed if the client wants the link or a close was scheduled.
                        if ( mCallHomeExecutor.isActive() )
                        {
                            // Call home connection failed; end it and restart the call home timer
                            Z7Logger.i(TAG, "'Call home': not successful. Reason: connect() failed.");
                            mCallHomeExecutor.done();
                        }
                        else
                        {
                            Z7Logger.i(TAG, "connect() failed. shoudBeConnected() = " + shouldBeConnected()
                                    + " and m_disconnectionScheduled = " + m_disconnectionScheduled);
                            if ( shouldBeConnected() || m_disconnectionScheduled )
                            {
                                reconnectCallback.onActivityObserved();
                            }
                        }
                    }
                }
            }
        }
        // else we are already connected and there's nothing to do
        
        return connected;
	}

	/**
	 * The check and the post of WHAT_CONNECT are made under stateLock; the connect itself runs on
	 * the handler. True means the link closes again after a period of inactivity; false cancels
	 * any pending inactivity close.
	 */
	public void doConnect( boolean shouldCloseAfterInactivity ) {
	    synchronized ( stateLock )
	    {
	        if ( !getConnectionStatus().isConnected() )
	        {
	            sendConnectEvent(false);
	        }
        }
	    
        // Whenever we connect, we will (with some delay)
        // disconnect again after inactivity, unless
        // the connection should be kept
        if (shouldCloseAfterInactivity) {
            scheduleDisconnect(false);
        } else {
            // we might need to cancel a scheduled disconnect
            // in case there's a new client launch while we are
            // in inactivity state
        	m_disconnectionScheduled = false;
        	m_connectionCloseCallback.disable();
        }
	        
    }
	
    /**
     * The queued WHAT_DISCONNECT is removed after the flag is set and before connecting, and
     * doConnect(false) also cancels a pending inactivity close.
     */
    public void doAcquireConnection() {
        Z7Logger.v(TAG, "doAcquireConnection");
        m_hasBeenAcquired = true;
		
        // Drops a queued disconnect so that it cannot close the link after the acquire.
        mHandler.removeMessages(WHAT_DISCONNECT);
        doConnect(false);
    }
    
    /**
     * Pending connects are dropped. The disconnect is posted at once and with notification, not
     * scheduled after inactivity, unless the keepalive configuration keeps the link.
     */
    public void doReleaseConnection() {
        Z7Logger.v(TAG, "doReleaseConnection");
        Thread.dumpStack();
        m_hasBeenAcquired = false;
        mHandler.removeMessages(WHAT_CONNECT);
        
        if (mKeepaliveConfiguration.disconnectOnInactivity())
        {
        	disconnect(false);
        }
        else
        {
            mKeepaliveManager.onDisconnect();
        }
    }

	/**
	 * Either marks a trigger disconnect or re-arms itself with a delay computed from the remaining
	 * inactivity time.
	 */
	private void checkForTriggerDisconnect() {
		Z7Logger.v(TAG, "checkForTriggerDisconnect");
		
		if (mKeepaliveConfiguration.shouldCloseDueToInactivity(m_connection.getLastTransportActivityTime()))
		{
			m_disconnectedReason.triggerDisconnect();
        }
        else
        {
			mInactivityTriggerCallback.onActivityObserved();
		}
	}

	
	/**
	 * The status changes before the transport disconnect. The transport listener in the
	 * constructor posts WHAT_CONNECTION_CLOSED only while the status reports connected.
	 */
	protected void close(Z7Result reason) {
	    Z7Logger.i(TAG, "Z7ClientConnectionManager.close() start ( " + reason + " )");
	    
		m_connectedSince = INACTIVE;
	    getConnectionStatus().disconnected();
		m_connection.disconnect();
		Z7Logger.i(TAG, "Z7ClientConnectionManager.close() end");
	}
	
	/**
	 * A link closed before registration finished is reported as a failed registration. That posts
	 * WHAT_RELAY_REGISTRATION with the error, which later closes again with Z7_E_CONNECTION_RESET.
	 */
	private void connectionClosed(Z7Result reason) {

		Z7Logger.v(TAG, "Connection lost. Reason = " + reason);
		
		if (isInConnectionLimbo() && !getConnectionStatus().isRelayConnected())
		{
			// the connection was closed before the relay registration completed
			relayRegistrationCallback(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, reason, "failed "));
		}

		
		close(reason);

	}
	
	/**
	 * Reports the same connected flag twice for clientId: once as a legacy callback bundle and
	 * once as a broadcast intent.
	 */
	@SuppressWarnings("deprecation")
    private void sendConnectionStatusEvent()
	{
        final boolean isConnected = getConnectionStatus().isConnected();
        
        Bundle b;
        
        // Legacy callback
        b = m_context.getCallbackHandler().obtain(
                Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONNECT_STATE_CHANGED.getEventId(), 0);
        b.putBoolean("is_connected", isConnected);
        m_context.getCallbackHandler().dispatchCallback(b, clientId);
        
        Intent eventIntent = new Intent("com.selnorel.Z7.CONNECTION_STATE_CHANGE");
        eventIntent.putExtra("connection_status_connected", isConnected);
        
        m_context.getEventBroadcaster().broadcastEvent(eventIntent, clientId);
    }
	
    /**
     * A forced request becomes WHAT_RECONNECT with arg1 1; otherwise it becomes WHAT_CONNECT. In
     * both cases the transport timeout timer is cancelled where possible.
     */
    private void sendConnectEvent(boolean forceReconnect) {
        Z7Logger.v(TAG, "sendConnectEvent: force:" + forceReconnect);
        if ( forceReconnect ) {
            mHandler.obtainMessage(WHAT_RECONNECT, 1, 0).sendToTarget();
        } else {
            // Connect, the reconnection callback will take care or reconnections
            mHandler.sendEmptyMessage(WHAT_CONNECT);
        }
        if (m_connection != null)
            m_connection.cancelTransportTimeoutTimerIfPossible();
    }

    /**
     * A null err means success. Callbacks that arrive once the relay link is up are only logged.
     */
    public void relayRegistrationCallback(Z7Error err) {
    	if ( !getConnectionStatus().isRelayConnected() )
    	{
    		Message.obtain(mHandler, WHAT_RELAY_REGISTRATION, err).sendToTarget();
    	}
    	else
    	{
    		Z7Logger.d(
				TAG,
				"Received relay registration callback with Status "
                        + getConnectionStatus() +
				        " and err == " + ((err==null) ? null : err ));
    	}
    }
    
	
	public boolean isConnected() 
	{
	    synchronized( stateLock )
	    {
	        return getConnectionStatus().isConnected();
	    }
	}
	
	/**
	 * True between a started connect and a connected status.
	 */
	public boolean isInConnectionLimbo()
	{
		return !getConnectionStatus().isConnected() && 
		       !getConnectionStatus().isDisconnected();
	}
	
	/**
	 * Returns the transport's last socket activity time; onDisconnect stores this value under the
	 * client's last_disconnect key.
	 */
	public long getLastDisconnectionTimestamp() {
		return m_connection.getLastSocketActivityTime();
    }

	/**
	 * A configuration update is requested, then the new address is set on the transport.
	 */
	public void setRelayAddress( String address ) {
		m_dynamicConfigurationManager.requestUpdate();
		m_connection.setAddress(address);
		if ( getConnectionStatus().isRelayConnected() ) {
			// Let's schedule a disconnect in order for the new relay address to be applied
			scheduleDisconnect(true);
		}
	}

    private void setConnectionType(ConnectionType connectionType) {
        Z7Logger.v(TAG, "setConnectionType: " + connectionType);
        
        // On network conditions change, we reset the past validation failures
        mConnectionBlockedByValidationFailure = false;
        m_connectionType = connectionType;
    }

    public ConnectionValidationState getValidationState() {
		return validationState;
	}
	
	public boolean isConnectionBlockedByValidationFailure() {
		return mConnectionBlockedByValidationFailure;
	}


	/**
	 * Acts only while validation blocks the connection: it lifts the block and re-runs the
	 * validation check.
	 */
	public boolean retryMsisdnValidation() {
		Z7Logger.i(
				TAG,
				"MSISDN validation retry requested by UI, connectionStatus="
						+ getConnectionStatus() + ", blocked="
						+ mConnectionBlockedByValidationFailure);

		if (mConnectionBlockedByValidationFailure) {
			mConnectionBlockedByValidationFailure = false;
			mHandler.sendEmptyMessage(WHAT_CHECK_CONNECTION_VALIDATION);
		}

		return false;
	}
	
    /**
     * Always lifts the block and sets the forced flag, so the next check validates even when none
     * is due, provided the relay link is up.
     */
    public boolean forceMsisdnValidation() {
        Z7Logger.i(
			TAG,
			"Forced MSISDN validation retry requested by UI, connectionStatus="
				+ m_connectionStatus + ", blocked=" + mConnectionBlockedByValidationFailure);

        mConnectionBlockedByValidationFailure = false;
        m_connectionValidationIsForced = true;
        mHandler.sendEmptyMessage(WHAT_CHECK_CONNECTION_VALIDATION);

        return false;
    }

	/**
	 * msisdn is null for failure and block notices and is the validated number after success.
	 */
	private void broadcastValidationRequiredNotification(boolean blocked, String msisdn) {
		final Intent intent = new Intent("com.selnorel.Z7.MSISDN_VALIDATION_STATE");

		intent.putExtra("validation_blocked", blocked);
		intent.putExtra("validation_msisdn", msisdn);
		m_context.getEventBroadcaster().broadcastEvent(intent, clientId);
	}

	/**
	 * Re-arms the revalidation timer when periodic revalidation is enabled and stops it otherwise.
	 */
	private void updatePeriodicRevalidation() {
		if ( validationState.isPeriodicRevalidationEnabled() )
        {
			periodicRevalidationCallback.onActivityObserved();

        }
        else
        {
			periodicRevalidationCallback.disable();
		}
	}
	
	/**
	 * A non-blocking validation counts as validated at once. A blocking one waits for onValidate,
	 * onValidateFailed or the timeout.
	 */
	@Override
    public void onValidationSent( boolean waitForAck ) {
		if (!waitForAck) {
			Z7Logger.d(TAG, "Non-blocking validation sent, allow connection setup to continue");
			mHandler.sendEmptyMessage(WHAT_VALIDATE_CONNECTION_SUCCESSFUL);
        }
	}
	
	/**
	 * Stops the timeout, lifts any block, announces the MSISDN and completes setup.
	 */
	@Override
    public void onValidate(String msisdn) {
		validationTimeoutCallback.disable();
		mConnectionBlockedByValidationFailure = false;

		broadcastValidationRequiredNotification(false, msisdn);
		mHandler.sendEmptyMessage(WHAT_VALIDATE_CONNECTION_SUCCESSFUL);

		updatePeriodicRevalidation();
    }

	/**
	 * A failure that stops the connection blocks future connects and schedules an inactivity close
	 * rather than an immediate one.
	 */
	@Override
    public void onValidateFailed(boolean stopConnection) {
		validationTimeoutCallback.disable();

		mConnectionBlockedByValidationFailure = stopConnection;
		broadcastValidationRequiredNotification(stopConnection, null);

		if (stopConnection) {
			scheduleDisconnect(false);
		}

		updatePeriodicRevalidation();
    }
	
	/**
	 * Before broadcasting the change, stores the transport's last socket activity time as this
	 * client's last_disconnect.
	 */
	@Override
	public void onDisconnect() {
		Z7Logger.v(TAG, "onDisconnect");
		
		Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context.getContext(), clientId)
				.edit()
				.putLong("last_disconnect",
						getLastDisconnectionTimestamp()).commit();

		sendConnectionStatusEvent();
	}
	
	/**
	 * Resets the discoverer after a successful connection, then notifies the service handler and
	 * broadcasts the change.
	 */
	@Override
    public void onConnect() {
		Z7Logger.v(TAG, "onConnect");
		
        /*
         * Service point caching stuff: we connected successfully,
         * so for MSISDN there is no need to use this service point
         * from cache in future
         */
        servicePointDiscoverer.reset();
        
        // notify the service that the transport has been established
        android.os.Message.obtain(m_context.getServiceHandler(), 43)
            .sendToTarget();
		sendConnectionStatusEvent();
	}

	/**
	 * The finally block re-arms periodic reconfiguration even if a step throws. A connected link
	 * that needs a disconnect is closed silently; a link still being set up continues to the
	 * validation check.
	 */
	@Override
    public void onConfigurationSucceeded( boolean disconnectedRequired ) {
		try {
    		mKeepaliveManager.onConfigurationSucceeded(disconnectedRequired);
    
    		if (disconnectedRequired && !mKeepaliveConfiguration.areTriggersEnabled()) {
    		    mInactivityTriggerCallback.disable();
    		}
    		
    		if ( getConnectionStatus().isConnected() ) {
    			if ( disconnectedRequired )
                {
                    scheduleDisconnect(true);
                }
            }
            else if ( isInConnectionLimbo() )
            {
                mHandler.sendEmptyMessage(WHAT_CHECK_CONNECTION_VALIDATION);
    		}
        } finally {
            periodicalReconfigurationCallback.onActivityObserved();
        }
	}

	/**
	 * The retry timer is re-armed only when periodic updates are enabled.
	 */
	@Override
    public void onConfigurationFailed() {
		mKeepaliveManager.onConfigurationFailed();
		if ( m_dynamicConfigurationManager.periodicUpdatesEnabled() ) {
			periodicalReconfigurationCallback.onActivityObserved();
		}
	}

	public Z7TransportMultiplexerLastSocketActivity.KeepAliveListener getKeepaliveListener() {
		return mKeepaliveManager;
	}

    /**
     * Traffic postpones a scheduled inactivity close, feeds the keepalive manager and restarts the
     * trigger check.
     */
    public void onTransportDataSentOrReceived()
    {
        // We notify the transport !
        m_connection.updateTransportTimeoutTimer();
        if (m_disconnectionScheduled) {
            m_connectionCloseCallback.onActivityObserved();
        }
        mKeepaliveManager.onTransportDataSentOrReceived();
        if (mKeepaliveConfiguration.areTriggersEnabled()) {
            mInactivityTriggerCallback.onActivityObserved();
        }
    }

    /**
     * True only while the link is down and a silent disconnect is in progress.
     */
    public boolean isReconnectingQuietly() {
    	
    	return !isConnected() && isSilentDisconnected;
    }

    /**
     * Safe to call from any thread because it only posts; the change is applied on the connection
     * looper.
     */
    public void scheduleConnectionState(boolean connected, ConnectionType connectionType)
    {
    	Z7Logger.v(TAG, "scheduleConnectionState");
    	Message.obtain(mHandler, WHAT_CONNECTION_TYPE_CHANGE, connected ? 1 : 0, 0, connectionType).sendToTarget();
    }

    /**
     * true posts an immediate silent disconnect. false waits one inactivity timeout, and transport
     * traffic pushes that deadline back.
     */
    public void scheduleDisconnect( boolean noNotification )
    {
    	Z7Logger.v(TAG, "scheduleDisconnect: " + noNotification);
    	
        if (noNotification) {
        	disconnect(true);
        }
        else
        {
        	m_disconnectionScheduled = true;
        	m_connectionCloseCallback.onActivityObserved();
        }

    }

    /**
     * Clearing the flag stops traffic from re-arming the close callback; arg1 1 marks the
     * disconnect as silent.
     */
    public void disconnect( boolean noNotification )
    {
    	Z7Logger.v(TAG, "disconnect: " + noNotification);

    	m_disconnectionScheduled = false;
    	mHandler.obtainMessage(WHAT_DISCONNECT, noNotification ? 1 : 0, 0).sendToTarget();
    }
    
    /**
     * arg1 1 marks a sticky trigger.
     */
    public void updateFromSmsTrigger(final boolean sticky) {
        mHandler.obtainMessage(SMS_TRIGGER, sticky ? 1 : 0, 0).sendToTarget();
    }
    
	public ConnectionStatus getConnectionStatus() {
		return m_connectionStatus;
	}
	
    public DisconnectedState getDisconnectedState()
    {
        return m_disconnectedReason;
    }

	public boolean isNetworkAvailable() {
		return m_disconnectedReason.isNetworkAvailable();
	}
	
    /**
     * The message is queued on the status to run once connected. A connect starts only if the
     * network is up, the link is fully disconnected, and either the caller allows it during relay
     * authentication or the client should be connected. If the client has not acquired the link,
     * it closes again after inactivity.
     */
    @Override
    public void runConnected(Message msg, boolean execInRelayAuthentication)
    {
        getConnectionStatus().runWhenConnected(msg);

        if ( m_disconnectedReason.isNetworkAvailable() &&
             ( execInRelayAuthentication || shouldBeConnected() ) &&
             getConnectionStatus().isDisconnected() )
        {
            // We need to connect in order to send out the requested message
            doConnect(!shouldBeConnected());
        }
    }

	/**
	 * A failed send drops the link with notification.
	 */
	@Override
	public void onSendFailed() {
		Z7Logger.v(TAG, "onSendFailed");
		disconnect(false);
	}

}
