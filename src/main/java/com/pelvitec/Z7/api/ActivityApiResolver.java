/*
 * Gives activity-side callers access to the Z7 services held by an ApiResolver. The constructor
 * wraps each of the resolver's four service holders in a ConnectedServiceImpl sharing one
 * connectivity handler, then builds the global PIM, instant messaging, push notification and
 * provisioning objects once on top of them. Per-account PIM and instant messaging services are
 * created lazily and cached in a two-level map keyed by account id and then by interface class, so
 * repeated requests for one account return the same instance. Account, system, quiet-time and
 * network queries are forwarded to the resolver.
 */
package com.pelvitec.Z7.api;

import com.pelvitec.Z7.api.account.AccountStatusChangeListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ProvisioningManager;
import com.pelvitec.Z7.api.account.ProvisioningManagerImpl;
import com.pelvitec.Z7.api.im.GlobalInstantMessagingService;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.api.im.InstantMessagingServiceImpl;
import com.pelvitec.Z7.api.pim.GlobalPIMService;
import com.pelvitec.Z7.api.pim.GlobalPIMServiceImpl;
import com.pelvitec.Z7.api.pim.PIMItem;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.api.pim.PIMServiceImpl;
import com.pelvitec.Z7.api.pushnotifications.GlobalPushNotifyService;
import com.pelvitec.Z7.api.pushnotifications.GlobalPushNotifyServiceImpl;
import com.pelvitec.Z7.api.system.SystemManager;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ActivityApiResolver {
    private    ApiResolver                               m_apiResolver;
    private    ConnectedServiceImpl<IZ7Common>           m_connectedCommon;
    private    ConnectedService<IZ7Email>                m_connectedEmail;
    private    ConnectedServiceImpl<IZ7DeviceInstantMessagingAPI>       m_connectedIM;
    private    ConnectedServiceImpl<IZ7DevicePingAPI>         m_connectedPushNotif;
    private    GlobalPIMServiceImpl                      m_pimService;
    private    GlobalInstantMessagingService             m_globalImService;
    private    GlobalPushNotifyServiceImpl               m_pushNotifyService;
    private    ProvisioningManagerImpl                   m_provisioningManager;
    
    /**
     * Outer key is the account id, inner key the service interface; after construction every read
     * and write happens inside a block synchronized on this map.
     */
    private     Map<Integer, Map<Class<?>, Object>> accountServiceInstanceCache;
    
    public ActivityApiResolver(ApiResolver apis,
            ConnectivityHandler connectivityHandler) {
                
        m_apiResolver = apis;
        accountServiceInstanceCache = new HashMap<Integer, Map<Class<?>,Object>>();
        
        // All four wrappers share the resolver's context and handler and the same connectivity
        // handler.
        m_connectedCommon = new ConnectedServiceImpl<IZ7Common>(m_apiResolver.m_context, m_apiResolver.m_handler,
               m_apiResolver.m_commonService, m_apiResolver, connectivityHandler);        
        m_connectedEmail = new ConnectedServiceImpl<IZ7Email>(m_apiResolver.m_context, m_apiResolver.m_handler,
                m_apiResolver.m_emailService, m_apiResolver, connectivityHandler);        
        m_connectedIM = new ConnectedServiceImpl<IZ7DeviceInstantMessagingAPI>(m_apiResolver.m_context, m_apiResolver.m_handler,
                 m_apiResolver.m_imService, m_apiResolver, connectivityHandler);        
        m_connectedPushNotif = new ConnectedServiceImpl<IZ7DevicePingAPI>(m_apiResolver.m_context, m_apiResolver.m_handler,
                m_apiResolver.m_pushNotifyService, m_apiResolver, connectivityHandler);
                
        m_pimService = new GlobalPIMServiceImpl(m_connectedEmail);
        m_globalImService = new GlobalInstantMessagingServiceImpl(m_connectedIM);
        m_pushNotifyService = new GlobalPushNotifyServiceImpl(m_connectedPushNotif);
        // Provisioning also needs the system manager and handler, so it takes them straight from
        // the resolver's fields.
        m_provisioningManager = new ProvisioningManagerImpl(m_connectedCommon, m_apiResolver.m_systemManager, m_apiResolver.m_handler);
    }
    
    /**
     * Returns null for an unknown id; otherwise a new ConnectedClientAccount wrapping the
     * resolver's account is made on each call rather than cached.
     */
    public ClientAccount getAccount(int id) {
        ClientAccount clientAccount = m_apiResolver.getAccountManager().getAccount(id);
        return (clientAccount == null) ? null :
                new ConnectedClientAccount(id, m_connectedEmail, clientAccount);
    }
    
    public GlobalPIMService getGlobalPIMService() {
        return m_pimService;
    }
    
    public GlobalInstantMessagingService getGlobalInstantMessagingService() {
        return m_globalImService;
    }
    
    public ProvisioningManager getProvisioningManager() {
        return m_provisioningManager;
    }

    /**
     * Resolves the cached per-account PIM service for the item's account, then fetches the item by
     * its id and folder.
     */
    public PIMItem getPIMItem(PIMItemId id) {
        return getPIMService(id.getAccount()).getItem(id.getId(), id.getFolder());
    }
    
    /**
     * The lock covers both lookup and insert, so two threads asking for the same account cannot
     * each create and store a different instance.
     */
    public PIMService getPIMService(int accountId) {
        synchronized (accountServiceInstanceCache) {
            PIMService service = getService(PIMService.class, accountId);
            
            if (service == null) {
                service = new PIMServiceImpl(accountId, m_connectedEmail);
                setService(PIMService.class, accountId, service);
            }
            return service;            
        }        
    }
    
    public InstantMessagingService getInstantMessagingService(int accountID) {
        synchronized (accountServiceInstanceCache) {
            InstantMessagingService manager = getService(InstantMessagingService.class, accountID);
            
            if (manager == null) {
                manager = new InstantMessagingServiceImpl(accountID, m_connectedIM);
                setService(InstantMessagingService.class, accountID, manager);
            }
            
            return manager;
        }
    }
        
    public GlobalPushNotifyService getPushNotificationsService() {
        return m_pushNotifyService;
    }
    
    /**
     * Not synchronized itself; callers hold the lock on accountServiceInstanceCache. On a miss for
     * a new account it also creates the empty inner map, so a following setService finds it. The
     * unchecked cast holds because setService only stores values typed by their class key.
     */
    @SuppressWarnings("unchecked")
    private <T> T getService(Class<T> serviceType, int accountID) {
        Map<Class<?>, Object> serviceCache = accountServiceInstanceCache.get(accountID);
        Object result = null;
        
        if (serviceCache == null) {
            serviceCache = new HashMap<Class<?>, Object>();
            accountServiceInstanceCache.put(accountID, serviceCache);
        }
        else {
            result = serviceCache.get(serviceType);
        }
        return (T) result;
    }
    
    /**
     * Creates the inner map when absent, so it works without a prior getService; a second call for
     * the same class and account replaces the earlier instance.
     */
    private <T> void  setService(Class<T> serviceType, int accountID, T serviceInstance) {
        Map<Class<?>, Object> serviceCache = accountServiceInstanceCache.get(accountID);
        if (serviceCache == null) {
            serviceCache = new HashMap<Class<?>, Object>();
            accountServiceInstanceCache.put(accountID, serviceCache);
        }
        
        serviceCache.put(serviceType, serviceInstance);
    }

    /**
     * Always returns null.
     */
    public Properties getOverrideProperties() {
    	return null;
    }

    public SystemManager getSystemManager() {
        return m_apiResolver.getSystemManager();
    }

    public QuietTimeHandler getQuietTimeHandler() {
        return m_apiResolver.getQuietTimeHandler();
    }

    public void runWhenServiceAvailable(ServiceCallback<Void> callback) {
        m_apiResolver.runWhenServiceAvailable(callback);
    }

    public boolean isNetworkAvailable() {
        return m_apiResolver.isNetworkAvailable();
    }
    
    public boolean isRelayConnected() {
        return m_apiResolver.isRelayConnected();
    }
    
    public ClientAccountManager getAccountManager() {
        return m_apiResolver.getAccountManager();
    }

    /**
     * Registration and removal are delegated to the resolver's account manager; this class keeps
     * no listener list of its own.
     */
    public void registerAccountStatusChangeListener(
            AccountStatusChangeListener accountStatusChangeListener) {
        m_apiResolver.getAccountManager().registerAccountStatusChangeListener(accountStatusChangeListener);
    }

    public void unregisterAccountStatusChangeListener(
            AccountStatusChangeListener accountsStatusChangeListener) {
        m_apiResolver.getAccountManager().unregisterAccountStatusChangeListener(accountsStatusChangeListener);
    }   
}
