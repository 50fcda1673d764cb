/*
 * Builds the per-client content handlers, managers and scheduler for one non-zero client id. It
 * registers those handlers on the connection's transport multiplexer and passes most other
 * services straight through to the shared ConnectionContext. The constructor does all the wiring:
 * it registers each handler by content id, attaches a download observer to the resource handler,
 * and hands the scheduler back through the caller's task-processor holder. Account work goes
 * through the SystemDataCache: service lookup by account and content id, wiping, resetting, and
 * pruning accounts whose paired Android account has gone. Sync support is decided by matching
 * Android sync adapter types against authorities mapped from content ids.
 */
package com.pelvitec.client;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.common.util.Target;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.EventBroadcaster;
import com.pelvitec.Z7.service.calendar.CalendarAvailabilityManager;
import com.pelvitec.Z7.service.calendar.CalendarColorManager;
import com.pelvitec.Z7.service.eas.ias.IASContentHandler;
import com.pelvitec.Z7.service.im.InstantMessagingConfiguration;
import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingHandler;
import com.pelvitec.Z7.service.persistence.PersistenceCore;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientService;
import com.pelvitec.Z7.service.pushnotifications.Z7ClientPushNotificationsHandler;
import com.pelvitec.Z7.service.settings.ClientTransportSettings;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.service.settings.TelephonyInformation;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.Scheduler;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskProcessor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.transport.Z7ClientDiagnosticDataProvider;
import com.pelvitec.transport.Z7TransportMultiplexer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as service factory, data wiper and client resetter for exactly one client id, which the
 * constructor requires to be non-zero.
 */
public class ClientContext implements Z7ServiceFactory, DataWipe, ClientReset  {
    static final String TAG = "ClientContext";
    private final ClientCoreProvisioningContentHandler m_provisioningContentHandler;
    private final SDSyncContentHandler m_clientSyncContentHandler;
    private final SDResourceContentHandler m_resourceContentHandler;
    private final SDUpgradeContentHandler m_upgradeContentHandler;
    private final ContactManagerCore m_contactManager;
    private final Z7ClientDataTransferServiceProvider m_simpleDataTransferServiceProvider;
    private final ConnectionContext m_connectionContext;
    private final CalendarAvailabilityManager m_calendarAvailabilityHelper;
    private final ContactSearchContentHandler m_contactSearchContentHandler;
   
    /**
     * Account store passed to most handlers built in the constructor; every account query,
     * creation and removal in this class reads or changes it.
     */
    private SystemDataCache m_cache;
    private final ContactSearchManager m_contactSearchManager;
    private final int m_clientId;
    private final Scheduler m_scheduler;
    private final CalendarColorManager m_calendarColorManager;
    private final IASContentHandler m_iasContentHandler;
    /**
     * A synchronized set, so listeners can be added or removed from other threads; duplicates
     * collapse by equality, so a listener added twice is notified once and removed by a single
     * call.
     */
    private Set<ConnectionEventListener> mConnectionEventListeners = Collections.synchronizedSet(new HashSet<ConnectionEventListener>());
    
    /**
     * Turns the resource handler's success and failure callbacks into one kind of broadcast; the
     * constructor registers an instance as the observer.
     */
    private class MyResourceDownloadObserver implements SDResourceContentHandler.ResourceDownloadObserver {

        @Override
        public void resourceDownloaded(ResourceId resourceId) {
            broadcastResourceResult(resourceId, true);
        }

        @Override
        public void resourceDownloadFailed(ResourceId resourceId) {
            broadcastResourceResult(resourceId, false);
        }

        /**
         * Both outcomes share one intent action, and the boolean extra tells them apart. Unlike
         * wipeData, which passes the client id as the second argument of broadcastEvent, this
         * passes 0.
         */
        private void broadcastResourceResult(ResourceId baseId, boolean dataStored) {
            final Intent broadcastIntent = new Intent("com.selnorel.Z7.RESOURCE_DOWNLOADED");
            broadcastIntent.putExtra("resource_id", baseId);
            broadcastIntent.putExtra("resource_stored", dataStored);
            m_connectionContext.getEventBroadcaster().broadcastEvent(broadcastIntent, 0);
        }        
    }

    /**
     * Precondition: clientId is non-zero, or construction fails at once. Creation order matters:
     * the contact manager must exist before the search manager, and the provisioning and upgrade
     * handlers before the scheduler, which takes both.
     */
    public ClientContext(int clientId, ConnectionContext connectionContext, SystemDataCache cache, Target<TaskProcessor> taskProcessorHolder) {
        if (clientId == 0) {
            throw new RuntimeException("Engine should not use client context");
        }

        // Set client data;
        m_clientId = clientId;
        m_connectionContext = connectionContext;
        m_cache = cache;
        Context androidContext = connectionContext.getContext();
        m_contactManager = new ContactManagerCore(androidContext);
        m_contactSearchManager = new ContactSearchManager(connectionContext,m_contactManager, m_cache, getClientId());
        m_contactSearchContentHandler = new ContactSearchContentHandler(m_connectionContext.getTaskManager());
        
        m_calendarAvailabilityHelper = new CalendarAvailabilityManager(androidContext);
        // Colour settings are read from shared preferences chosen by this client id, so each
        // client keeps its own calendar colours.
        Configuration configuration = new SharedPreferencesConfiguration(
                Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(androidContext, clientId));
        m_calendarColorManager = new CalendarColorManager(configuration);
    
        Z7TransportMultiplexer transport = connectionContext.getTransport();
        
        // Receives this context as an argument, so the provisioning handler can call back into it.
        m_provisioningContentHandler = new ClientCoreProvisioningContentHandler(connectionContext, m_cache, this, ConnectionContext.g_NOCId);
        m_clientSyncContentHandler = new SDSyncContentHandler(connectionContext, m_cache);
        m_resourceContentHandler = new SDResourceContentHandler(connectionContext);
        m_upgradeContentHandler = new SDUpgradeContentHandler(connectionContext, ConnectionContext.g_NOCId);
        // This scheduler is also the task processor published at the end of the constructor.
        m_scheduler = new Scheduler(connectionContext, m_cache, m_provisioningContentHandler, m_upgradeContentHandler);
        m_iasContentHandler = new IASContentHandler(connectionContext, m_cache);
        
        m_simpleDataTransferServiceProvider = new Z7ClientDataTransferServiceProvider( transport, m_connectionContext.getTaskManager());
        // Attaches a diagnostic data provider, built from the client id and branded log path, to
        // the data-transfer service selected by the value 11.
        m_simpleDataTransferServiceProvider.getSimpleDataTransferService((short) 11).addDataProvider(
                new Z7ClientDiagnosticDataProvider(androidContext, clientId, connectionContext.getBrandedLogPath()));
        
        // Content handlers
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_MAIL, m_clientSyncContentHandler);
        // Contacts, calendar, voicemail and feed, like mail just above, go to the same sync
        // handler; each registration from the resource service onward gets its own handler.
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_CONTACTS, m_clientSyncContentHandler);
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_CALENDAR, m_clientSyncContentHandler);
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_VOICEMAIL, m_clientSyncContentHandler);
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_FEED, m_clientSyncContentHandler);
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_RESOURCESERVICE, m_resourceContentHandler);
        transport.setContentHandler((byte) 0, (short) 7, m_upgradeContentHandler);
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, m_simpleDataTransferServiceProvider);
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_GAL, m_contactSearchContentHandler);
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_IAS, m_iasContentHandler);
        // The instant-messaging and push handlers are created inline and not kept in fields, so no
        // getter here returns them.
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING, new Z7ClientInstantMessagingHandler(connectionContext, m_cache, this));
        transport.setContentHandler((byte) 0, Z7Constants.Z7_CONTENT_ID_PING, new Z7ClientPushNotificationsHandler(connectionContext, m_cache));
        // Without this observer, resource download results would produce no broadcast.
        m_resourceContentHandler.setResourceDownloadObserver(new MyResourceDownloadObserver());        
        
        // The last step: the caller's holder receives the scheduler only after every handler has
        // been registered.
        taskProcessorHolder.set(m_scheduler);
    }

    public Scheduler getScheduler() {
        return m_scheduler;
    }

    public int getClientId() {
        return m_clientId;
    }

    /**
     * Account ids come from the connection context, not from this client's cache.
     */
    public int getNextAccountId() {
        return m_connectionContext.getNextAccountId();
    }

    /**
     * Calls remove on each cached account. Unlike wipeData, it sends no logout, clears no tables
     * and broadcasts nothing.
     */
    public void removeData() {
        Collection<Z7Account> accounts = getSystemDataCache().getAccounts();
        for (Z7Account account : accounts) {
            account.remove();
        }
    }

    public ClientCoreProvisioningContentHandler getProvisioningContentHandler() {
        return m_provisioningContentHandler;
    }

    public SDResourceContentHandler getResourceContentHandler() {
        return m_resourceContentHandler;
    }
    
    public SDUpgradeContentHandler getUpgradeContentHandler() {
        return m_upgradeContentHandler;
    }

    public IASContentHandler getIntelligentActivesyncContentHandler() {
        return m_iasContentHandler;
    }
    
    public ContactSearchManager getContactSearchManager() {
        return m_contactSearchManager;
    }

    public Context getContext() {
        return m_connectionContext.getContext();
    }

    public TelephonyInformation getTelephonyInformation() {
        return m_connectionContext.getTelephonyInformation();
    }

    public SystemDataCache getSystemDataCache() {
        return m_cache;
    }

    public ContactManagerCore getContactManager() {
        return m_contactManager;
    }

    public TaskManager getTaskManager() {
        return m_connectionContext.getTaskManager();
    }

    public LegacyTaskExecutor getTaskExecutor() {
        return m_connectionContext.getTaskExecutor();
    }

    public PersistenceCore getStore(int storageId, int accountId) {
        return m_connectionContext.getStore(storageId, accountId);
    }

    public CallbackHandler getCallbackHandler() {
        return m_connectionContext.getCallbackHandler();
    }

    public InactivityHandler getInactivityHandler() {
        return m_connectionContext.getInactivityHandler();
    }

    public Handler getServiceHandler() {
        return m_connectionContext.getServiceHandler();
    }

    public EventBroadcaster getEventBroadcaster() {
        return m_connectionContext.getEventBroadcaster();
    }

    public ClientTransportSettings getTransportSettings() {
        return m_connectionContext.getTransportSettings();
    }

    public Z7ClientConnectionManager getConnectionManager() {
        return m_connectionContext.getConnectionManager();
    }

    public String decryptPassword(String password) {
        return m_connectionContext.decryptPassword(password);
    }

    public AlarmRegister getAlarmRegistry() {
        return m_connectionContext.getAlarmRegistry();
    }

    public ServerSettings getServerSettings() {
        return m_connectionContext.getServerSettings();
    }
    
    public UpgradeConfiguration getUpgradeConfiguration() {
        return m_connectionContext.getUpgradeConfiguration();
    }

    public InstantMessagingConfiguration getImConfiguration() {
        return m_connectionContext.getImConfiguration();
    }
    
    public CalendarColorManager getCalendarColorManager() {
        return m_calendarColorManager;
    }
    
    @Override
    public Z7ClientService getService(int accountId, short contentId) throws RemoteException {
        return getAccountService(accountId, contentId);
    }

    /**
     * Never returns null. It throws RemoteException when the account id is unknown, the account
     * has no cache, or that cache holds no service for the content type.
     */
    private Z7ClientService getAccountService(int accountId, short contentTypeId) throws RemoteException {
        Z7Account account = getSystemDataCache().getAccountById(accountId);
        if (account == null || account.getCache() == null) {
            // The account may be null here; string concatenation then logs the text "null".
            Z7Logger.v(TAG, "getClientService " + account);
            throw new RemoteException();
        }
        
        Z7ClientService service = account.getCache().getClientService(contentTypeId);
        if(service == null) {
            Z7Logger.e(TAG, "getClientService. Service not found: " + contentTypeId);
            throw new RemoteException();
        }
        
        return service;
    }
    
    /**
     * Removes only accounts whose email-scope flag is set; all other accounts stay in the cache.
     */
    public void wipeEmailData() {
        for (Z7Account account : getSystemDataCache().getAccounts()) {
            if (account.isEmailScope()) {
                account.remove();
            }
        }
    }

    @Override
    public void wipeData() {
        for (Z7Account a : m_cache.getAccounts()) {
            a.getConnection().sendLogout();
            m_cache.deleteAccount(a);
        }
        
        getConnectionManager().scheduleDisconnect(false);

        final Context context = getContext();

        // cleanup DB tables
        ContentResolver cr = context.getContentResolver();
        // Null selection and arguments ask each provider to delete every row of its table, not a
        // filtered subset.
        cr.delete(Z7Content.Attachment.CONTENT_URI, null, null);
        cr.delete(Z7Content.Emails.CONTENT_URI, null, null);
        cr.delete(Z7Content.PendingTransactions.CONTENT_URI, null, null);
        cr.delete(Z7Content.Folders.CONTENT_URI, null, null);
        cr.delete(Z7Content.Sync.CONTENT_URI, null, null);
        cr.delete(Z7Content.Accounts.CONTENT_URI, null, null);
        cr.delete(Z7Content.Settings.CONTENT_URI, null, null);
        cr.delete(Z7Content.Search.CONTENT_URI, null, null);

        // Runs after the tables are emptied, dropping every queued task for this task manager.
        getTaskManager().clearAllTasks();

        // Create new transport keys
        getTransportSettings().createTransportKeys();

        // Clears the list after the per-account deleteAccount calls, dropping anything left in it.
        m_cache.clearAccountsList();

        EventBroadcaster eventBroadcaster = getEventBroadcaster();
        // Unlike the resource broadcast, this event passes the client id as its second argument.
        eventBroadcaster.broadcastEvent(new Intent("com.selnorel.Z7.DATA_WIPED"), m_clientId);
    }

    /**
     * Passes this context so the cache can build the account against this client.
     */
    public Z7Account createAccount(int accountScope) {
        return m_cache.createAccount(this, accountScope);
    }

    /**
     * Drops Z7 accounts whose paired Android account is no longer in the given array. Example: the
     * account manager holds only A; Z7 accounts are paired with A and B, with B's status not 5; B
     * is removed and A is kept. Accounts with no pairing are never removed here.
     */
    public void onAccountsUpdated(Account[] accountArray) {
        Z7Logger.d(TAG,  "onAccountchanged. AM #" + accountArray.length + " Z7 #" + m_cache.getAccountsCount());
        
        // Arrays.asList wraps the array as a fixed-size list without copying it; it is only read
        // in the membership scan.
        final List<Account> amAccounts = Arrays.asList(accountArray);
        
        for (Z7Account account : m_cache.getAccounts()) {
            if (shouldAccountBeRemoved(account, amAccounts)) {
                Z7Logger.w(TAG, "Native account " + account.getAccount() + " paired with Z7 account " + account.m_id + " was removed");
                account.remove();
            }
        }
    }

    /**
     * Account is being removed if its status is not 5, it is paired with a
     * native (android) account and that native account is absent.
     * 
     * @param account        Checked account
     * @param amAccounts     List of <b>all</b> accounts known by account manager service
     */
    private boolean shouldAccountBeRemoved(Z7Account account, List<Account> amAccounts) {
        final Account accountPaired = account.getAccount();
        return account.m_accountStatus != 5 && accountPaired != null && 
             !isAccountInManager(accountPaired, amAccounts);
    }

    /**
     * Linear scan using Account.equals, which compares name and type. Pruning therefore costs one
     * pass over the Android accounts for each Z7 account.
     */
    private boolean isAccountInManager(Account account, final List<Account> amAccounts) {
        for (Account accountFromManager : amAccounts) {
            if (accountFromManager.equals(account)) {
                return true;
            }
        }
        return false;
    }

    public ConnectionContext getConnectionContext() {
        return m_connectionContext;
    }

    @Override
    public void resetClient() {
        Z7Logger.i(TAG, "Resetting client...");
        if (m_cache.getAccountsCount() > 0) {
            Z7Logger.i(TAG, "Removing all accounts");
            for (Z7Account a : m_cache.getAccounts()) {
                a.getConnection().sendLogout();
                a.deleteAccountData();
                a.finalizeAccountRemoval();
            }
            m_cache.clearAccountsList();
        }
    }
    
    public void updateProfile() {
        // The profile update is submitted only when the server settings are not relayless;
        // otherwise the call has no effect.
        if(!getServerSettings().isRelayless()) {
            getTaskExecutor().submitUpdateProfile();
        }

    }

    /**
     * Check if device should support calendar synchronization feature to according to account data. 
     * 
     * @param androidAccountType Android account type.
     * @return <code>true</code> if calendar sync support is on a suitable level, <code>false</code> otherwise.
     */
    public boolean canSupportCalendarSync(String androidAccountType) {
        // Comma-separated list of device models without calendar sync
        final String calendarSyncDisableModels = "Kindle Fire";
        // The flag is true whenever the model list is non-empty, so with the list as written the
        // model check always runs.
        boolean calendarSyncForced = TextUtils.isEmpty(calendarSyncDisableModels) ? false : true;
        if (calendarSyncForced) {
            // Entries are split on commas and trimmed during comparison. For example, a list "X,
            // Y" matches a device model "Y" even with the space after the comma.
            final String[] syncDisableModels = calendarSyncDisableModels.split(",");
            for (String model : syncDisableModels) {
                if (model.trim().equals(Build.MODEL.trim())) {
                    return false;
                }
            }
        }
        
        // If the device model is not listed, the answer depends on whether this account type has a
        // sync adapter for the calendar authority.
        return isSyncSupportedByAccount(androidAccountType, getAuthorityForContentId(Z7Constants.Z7_CONTENT_ID_CALENDAR));
    }
    
    /**
     * Returns false when either argument is null or no adapter matches both account type and
     * authority. The first matching adapter decides: calendar matches defer to the availability
     * manager, and any other match returns true.
     */
    public boolean isSyncSupportedByAccount(String androidAccountType, String androidAuthority) {
        if(androidAccountType == null || androidAuthority == null) {
            return false;
        }
        
        final SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType saType : syncAdapterTypes) {
            if (saType.accountType.equals(androidAccountType)
                    && saType.authority.equals(androidAuthority)) {
                // Maps the authority back to a content id, so only the calendar authority takes
                // the extra availability check.
                if(getContentIdForAuthority(androidAuthority) == Z7Constants.Z7_CONTENT_ID_CALENDAR) {
                    return m_calendarAvailabilityHelper.isCalendarAvailable(androidAccountType);
                } else {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Only calendar and contacts have authorities; any other content id yields null, which makes
     * isSyncSupportedByAccount return false.
     */
    public String getAuthorityForContentId(short contentId) {
        String authority = null;
        
        switch (contentId) {
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
            authority = Z7ClientCalendarSyncDataStore.CALENDAR_AUTHORITY;
            break;
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
            authority = ContactsContract.AUTHORITY;
            break;
        }
        
        return authority;
    }
    
    /**
     * Inverse of getAuthorityForContentId. Any other authority, including null, maps to 0 because
     * equals is called on the constants.
     */
    public short getContentIdForAuthority(String authority) {
        if(ContactsContract.AUTHORITY.equals(authority)) { 
            return Z7Constants.Z7_CONTENT_ID_CONTACTS;
        } else if (Z7ClientCalendarSyncDataStore.CALENDAR_AUTHORITY.equals(authority)) {
            return Z7Constants.Z7_CONTENT_ID_CALENDAR;
        } else {
            return 0;
        }
        
    }
    
    public void testSupportCalendarSync(String androidAccountType) {
        m_calendarAvailabilityHelper.testCalendarAvailability(androidAccountType);
    }

    /**
     * Schedules the connection state on the connection manager before notifying listeners.
     */
    void setConnected(boolean isConnected, Network.ConnectionType connectionType) {
        getConnectionManager().scheduleConnectionState(isConnected, connectionType);
        // toArray on a synchronized set takes its lock, so listeners iterate over a snapshot and
        // can add or remove listeners during the callback without breaking the loop.
        ConnectionEventListener[] listeners = mConnectionEventListeners.toArray(new ConnectionEventListener[0]);
        for (ConnectionEventListener listener : listeners) {
            listener.onConnectionEvent(isConnected, connectionType);
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        mConnectionEventListeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        mConnectionEventListeners.remove(listener);
    }
}
