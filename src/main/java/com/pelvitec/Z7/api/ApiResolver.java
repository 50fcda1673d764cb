/*
 * Owns the process-side connections to the Z7 services and the objects built on them. The
 * constructor creates one ServiceHolder per remote interface from its service source, then the
 * alarm register, the autosync and quiet-time handlers, the system manager, and an account events
 * handler that subscribes to system callbacks. Network and relay checks query the common service
 * only while it is connected, and per-account remote managers are created on first request and
 * cached. The package-private holder, context, handler and system manager fields are read directly
 * by ActivityApiResolver.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.pelvitec.Z7.api.account.RemoteAccountManager;
import com.pelvitec.Z7.api.account.RemoteAccountManagerImpl;
import com.pelvitec.Z7.api.autosync.AutoSyncHandler;
import com.pelvitec.Z7.api.autosync.AutosyncStrategyFactory;
import com.pelvitec.Z7.api.system.SystemManager;
import com.pelvitec.Z7.api.system.SystemManagerImpl;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ApiResolver {
    private static final String TAG = "ApiResolver";
    
    final ServiceHolder<IZ7Common>              m_commonService            ;
    final ServiceHolder<IZ7Email>               m_emailService      ;
    final ServiceHolder<IZ7DeviceInstantMessagingAPI>            m_imService    ;
    final ServiceHolder<IZ7DevicePingAPI>      m_pushNotifyService   ;
    
    /**
     * Created up front so a connectivity handler set later through setConnectivityHandler is
     * forwarded into this existing object.
     */
    private DefaultConnectivityHandler m_connectivityHandler = new DefaultConnectivityHandler();
    
    private ClientAccountManager                m_accountManager   ;
    private Map<Integer, RemoteAccountManager>  remoteAccountCache;
    final Context                               m_context          ;
    Handler                                     m_handler          ;
    final SystemManager                         m_systemManager;

    private final AlarmRegister                 m_alarmRegistry;
    private final QuietTimeHandler              m_quietTimeHandler;
    private final AutoSyncHandler               mAutoSyncHandler;
    private AutosyncStrategyFactory mAutoSyncStrategyFactory;
    private final AccountEventsHandler mAccountEventsHandler;
    
    public ApiResolver(Context context, Looper looper) {
        m_context            = context.getApplicationContext();
        // The account manager receives this resolver before the handler, service holders and
        // system manager below are assigned.
        m_accountManager     = new ClientAccountManager(m_context, this);
        // The handler runs on the caller's looper and is shared with the system manager, the
        // account events handler and the remote account managers.
        m_handler            = new Handler(looper);
        
        CommonServiceSource 		commonSource    = new CommonServiceSource(m_context)            ;
        EmailServiceSource 		emailSource = new EmailServiceSource(m_context)              ;
        // The instant messaging source is also given the common source.
        InstantMessagingServiceSource 		imSource    = new InstantMessagingServiceSource(m_context, commonSource)            ;
        PushNotificationsServiceSource 	pushNotifySource = new PushNotificationsServiceSource(m_context) ;
        
        m_commonService      = new ServiceHolder< IZ7Common >(m_context, commonSource)                   ;
        m_emailService = new ServiceHolder< IZ7Email >(m_context, emailSource)                    ;
        m_imService          = new ServiceHolder< IZ7DeviceInstantMessagingAPI >(m_context, imSource)                  ;
        m_pushNotifyService   = new ServiceHolder< IZ7DevicePingAPI >(m_context, pushNotifySource)      ;
        m_alarmRegistry = new AlarmRegister(looper, m_context);
        
        // The quiet-time handler below reads the accounts, whose remote managers come from this cache.
        remoteAccountCache = new HashMap<Integer, RemoteAccountManager>();
        mAutoSyncStrategyFactory = new AutosyncStrategyFactory(this);
        mAutoSyncHandler = new AutoSyncHandler(m_alarmRegistry, m_accountManager);
        m_quietTimeHandler = new QuietTimeHandler(m_alarmRegistry, m_accountManager, m_context);
        m_systemManager = new SystemManagerImpl(m_handler, m_commonService, m_context);
        
        // Built last because its constructor registers a callback with the system manager, which
        // must already exist.
        mAccountEventsHandler = new AccountEventsHandler(m_handler, m_systemManager, m_accountManager);
    }
    
    void setConnectivityHandler(ConnectivityHandler connectivityHandler){
        m_connectivityHandler.setConnectivityHanlder(connectivityHandler);
    }
    
    public ClientAccountManager getAccountManager(){
        return m_accountManager;
    }
    
    Properties getOverrideProperties() {
    	return null;
    }
    
    public SystemManager getSystemManager() {
        return m_systemManager;
    }
    
    public QuietTimeHandler getQuietTimeHandler() {
        return m_quietTimeHandler;
    }
    
    boolean isServiceConnected() {
        return m_commonService.isConnected();
    }

    public boolean isNetworkAvailable() {
        boolean networkAvailable = false;
        try {
            // The remote call is made only when the common service is connected; otherwise, or on
            // RemoteException, the result is false.
            networkAvailable = (isServiceConnected() && m_commonService.getService().isNetworkAvailable());
        }
        catch(RemoteException e) {            
            Z7Logger.e(TAG, e.getMessage(), e);
        }
        
        return networkAvailable;
    }
    
    /**
     * Read from the global preference cache rather than from a service, so it answers even when no
     * service is connected; defaults to false.
     */
    public boolean isRelayless() {
       return Z7DBSharedPreferenceCache.getGlobalSharedPreferences(m_context).getBoolean("is_relayless", false);
    }
    
    public boolean isRelayConnected() {
        boolean relayConnected = false;
        try {
            relayConnected = (isServiceConnected() && m_commonService.getService().isRelayConnected());
        }
        catch(RemoteException e) {            
            Z7Logger.e(TAG, e.getMessage(), e);
        }
        
        return relayConnected;
    }
    
    /**
     * Lookup and insert share one lock on the cache, so each account id gets exactly one
     * RemoteAccountManager for the life of this resolver.
     */
    public RemoteAccountManager getRemoteAccountManager(int accountID) {
        synchronized (remoteAccountCache) {
            RemoteAccountManager result = remoteAccountCache.get(accountID);
            
            if (result == null) {
                result = new RemoteAccountManagerImpl(accountID, m_context, m_emailService, m_commonService,
                        m_handler);
                remoteAccountCache.put(accountID, result);
            }
            
            return result;
        }        
    }
    
    /**
     * The callback receives null once the common service is connected, run through runConnected
     * with this resolver's handler.
     */
    public void runWhenServiceAvailable(final ServiceCallback<Void> callback) {
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {

            public void use(IZ7Common service) throws RemoteException {
                callback.onComplete(null);                
            }            
        });               
    } 
    
    public AccountEventsHandler getAccountEventsHandler() {
        return mAccountEventsHandler;
    }

    public AutoSyncHandler getAutoSyncHandler() {
        return mAutoSyncHandler;
    }
    
    public AutosyncStrategyFactory getAutosyncStrategyFactory() {
        return mAutoSyncStrategyFactory;
    }
}
