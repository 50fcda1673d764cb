/*
 * Builds and wires one client's runtime context. The constructor creates the data cache, reads the
 * client and debug configuration, builds the telephony, server and transport settings, then the
 * connection context and the ClientContext that ties them together, each step feeding the next. It
 * then initializes every cached account and checks the Android accounts registered by this
 * client's package against the cache. It applies policy reduction and schedules a daily prune
 * task, log rolling and, when an interval is configured, a recurring upgrade check. Prune and
 * upgrade timing both keep their last timestamp in the client's shared preferences, so delays
 * carry over across restarts.
 */
package com.pelvitec.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.ClientConfiguration;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.DebugConfigurationCreator;
import com.pelvitec.Z7.service.eas.policies.AccountPolicyHelper;
import com.pelvitec.Z7.service.persistence.AccountFactory;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.settings.ClientTransportSettings;
import com.pelvitec.Z7.service.settings.SystemServerSettings;
import com.pelvitec.Z7.service.settings.TelephonyInformation;
import com.pelvitec.Z7.service.settings.TelephonyInformationImpl;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.QueuingTaskProcessor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7IDLCallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.setting.Z7ServiceSettingsStorageHandler;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.transport.Z7ClientTransportManager;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.util.Z7TimeZone;

import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class ClientContextHolder
{
    private static final String TAG = "ClientContextHolder";
    public static final long UPGRADE_CHECK_INTERVAL = 90000000;// 25 hours
    /**
     * Client id this holder was built for; it also keys the per-client shared preferences read by
     * scheduleUpgradeCheck.
     */
    private final int clientId;
    // the client context
    private ClientContext m_clientContext;

    // cache manager for the client
    private SystemDataCache m_cache;
    /**
     * Created only by scheduleUpgradeCheck, so it stays null when the configured upgrade interval
     * is not positive.
     */
    private UpgradeCheckManager mUpgradeCheckManager;

    public void onDestroy()
    {
        // The null check is needed because no upgrade manager exists when no upgrade check was
        // scheduled.
        if (mUpgradeCheckManager != null)
        {
            mUpgradeCheckManager.onDestroy();
        }
    }

    /**
     * Performs all start-up work on the calling thread, including account initialization;
     * schedulerLooper is only passed through to the connection context.
     */
    public ClientContextHolder(int clientId, final SystemContext systemContext, Looper schedulerLooper)
    {
        this.clientId = clientId;
        // The same task processor instance goes to both the connection context and the client
        // context, so both submit through one queue.
        QueuingTaskProcessor taskExecutor = new QueuingTaskProcessor();

        // creating cache and client context
        AccountFactory accountFactory = new AccountFactory(this);
        // The cache is created first because the transport settings, the connection context and
        // the client context are all built on it.
        m_cache = new SystemDataCache(clientId, systemContext.getContext(), systemContext.getEventBroadcaster(), systemContext.getCallbackHandler(),
                accountFactory);
        ClientConfigurationManager configMan = ClientConfigurationManager.get(systemContext.getContext());
        ClientConfiguration clientConfig = configMan.getClientConfiguration(clientId);
        Uri debugConfigUri = clientConfig.getDebugUri();
        // The debug configuration built from the client's debug URI is handed to both the
        // telephony information and the server settings, so both read the same values.
        Configuration debugConfig = DebugConfigurationCreator.create(debugConfigUri);
        TelephonyInformation telephonyInfo = new TelephonyInformationImpl(
            (TelephonyManager)systemContext.getContext().getSystemService(Context.TELEPHONY_SERVICE),
            debugConfig);
        SystemServerSettings serverSettings = new SystemServerSettings(
            systemContext.getConfigurationManager().getClientConfiguration(clientId),
            debugConfig);
        ClientTransportSettings transportSettings = new ClientTransportSettings(clientId,
            systemContext,
            serverSettings,
            telephonyInfo,
            m_cache,
            ConnectionContext.g_NOCId);
        ConnectionContext connectionManager = new ConnectionContext(clientId,
            systemContext,
            serverSettings,
            transportSettings,
            m_cache,
            taskExecutor,
            schedulerLooper, telephonyInfo);

        m_clientContext = new ClientContext(clientId,
            connectionManager,
            m_cache,
            taskExecutor);

        // The reset handler can only be set now, because the ClientContext it points to is itself
        // built from this connection context.
        connectionManager.setClientResetHandler(m_clientContext);
        Z7TransportMultiplexer multiplexer = connectionManager.getTransport();

        SystemDataCache cache = m_clientContext.getSystemDataCache();

        // setup traffic observer
        multiplexer.setTrafficObserver(
            new Z7ClientTransportManager(connectionManager, cache, m_clientContext.getProvisioningContentHandler()));

        // init accounts and update calendar data stores for current time zone
        Z7TimeZone z7tz = new Z7TimeZone((short)(Utils.getDeviceTimeZone().getRawOffset() / 60000));
        Collection<Z7Account> accounts = cache.getAccounts();
        for (Z7Account acc : accounts)
        {
            // Order per account: bind it to the client context, load its cache, start core
            // services, then sync the device time zone into its settings.
            acc.init(m_clientContext);
            acc.getCache(); // reading cache
            acc.initCoreServices();
            // The zone passed here is the device's raw UTC offset in minutes, without daylight
            // saving; for UTC+2 that is 7,200,000 / 60,000 = 120.
            initClientSettings(acc, z7tz);
            if (acc.isCalendarEnabled())
            {
                // The calendar store is created first, then fetched and cast to the calendar type,
                // and both calendar and event change processing are queued to run at once.
                acc.initDataStoreAndSyncHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
                ((Z7ClientCalendarSyncDataStore)acc.getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_CALENDAR))
                    .scheduleImmediateCalendarChangeProcessing();
                ((Z7ClientCalendarSyncDataStore)acc.getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_CALENDAR))
                    .scheduleImmediateEventChangeProcessing();
            }
            // Accounts with status 5 still go through the full initialization above and are only
            // then logged out.
            if (acc.m_accountStatus == 5)
                acc.logout();
        }

        // Runs after every cached account is loaded, since it looks accounts up by id in the
        // cache.
        checkPairedExternalAccounts(clientConfig);

        AccountPolicyHelper.reducePoliciesIfRequired(cache.getAccounts(), m_clientContext);

        Z7DBSharedPreferences cspref = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(systemContext.getContext(), clientId);

        // Zero means no prune time has been stored for this client yet.
        long pruneLastTimestamp = cspref.getLong("prune_last_timestamp", 0);
        SDTask pruneTask = new SDTask(SDTask.Type.PRUNE_DATA, null);
        pruneTask.setConnectionMode(1);
        Date now = new Date();
        if (pruneLastTimestamp == 0L)
        {
            Random rand = new Random();
            // On first run the stored time is set to a random moment up to 86,399 seconds in the
            // past, so the first prune lands at a random point within the next 24 hours.
            pruneLastTimestamp = now.getTime() - (rand.nextInt(24 * 60 * 60) * 1000);
            Z7Logger.v(TAG, "Setting first virtual prune task time to " + new Date(pruneLastTimestamp));
            cspref.edit().putLong("prune_last_timestamp", pruneLastTimestamp).commit();
        }

        long delta = now.getTime() - pruneLastTimestamp;
        long pruneDelay;
        // Example: a last prune 20 hours ago gives a delta of 72,000,000 ms and a delay of
        // 86,400,000 − 72,000,000 = 14,400,000 ms (4 hours); anything older than 24 hours runs at
        // once.
        if (delta > (24 * 60 * 60 * 1000))
            pruneDelay = 0L;
        else
            pruneDelay = (24 * 60 * 60 * 1000) - delta;
        connectionManager.getTaskManager().submitTaskDelayed(pruneTask, pruneDelay);

        connectionManager.getTaskExecutor().submitRollLogsTask(systemContext.getContext());

        // Only a positive configured interval leads to scheduling, which is why
        // mUpgradeCheckManager may stay null.
        if (shouldScheduleUpgradeCheck())
        {
            scheduleUpgradeCheck();
        }

        Z7Logger.i(TAG, connectionManager.generateBasicSystemInfoDescription());
    }

    /**
     * Looks at the Android accounts registered by authenticators from this client's own package.
     * Any account that carries an account_internal_id without a matching Z7Account in the cache is
     * reported to the client through an ACCOUNT_REMOVED broadcast with the id, the name and the
     * type.
     */
    private void checkPairedExternalAccounts(ClientConfiguration clientConfig)
    {

        Z7Logger.v(TAG, "checking paired external accounts...");

        Context ctx = m_clientContext.getContext();

        AccountManager accountManager = AccountManager.get(ctx);
        AuthenticatorDescription[] accountTypes = accountManager.getAuthenticatorTypes();

        for (AuthenticatorDescription accountType : accountTypes)
        {
            if (clientConfig.getPackageName().equals(accountType.packageName))
            {
                Account[] accounts = accountManager.getAccountsByType(accountType.type);
                if (accounts != null)
                {
                    for (Account account : accounts)
                    {
                        String id = accountManager.getUserData(account, "account_internal_id");
                        // Accounts without the internal id user data are not paired and are
                        // skipped.
                        if (id != null)
                        {
                            Z7Logger.d(TAG, ("found external account paired to Z7Account " + id + ": " + account));
                            int z7AccountId;
                            try
                            {
                                // A non-numeric id is logged and that account skipped; the loop
                                // goes on with the rest.
                                z7AccountId = Integer.parseInt(id);
                            }
                            catch (NumberFormatException e)
                            {
                                Z7Logger.w(TAG, ("illegal Z7 ID: " + id));
                                continue;
                            }

                            Z7Account z7Account = m_clientContext.getSystemDataCache().getAccountById(z7AccountId);
                            if (z7Account == null)
                            {
                                Z7Logger.w(TAG, String.format("Z7Account with id %d not found! Notifying client...", z7AccountId));
                                // tell client to remove this account.
                                Intent removeIntent = new Intent("com.selnorel.Z7.ACCOUNT_REMOVED");
                                removeIntent.putExtra("account_id", z7AccountId);
                                removeIntent.putExtra("am_account_name", account.name);
                                removeIntent.putExtra("am_account_type", account.type);
                                m_clientContext.getEventBroadcaster().broadcastEvent(removeIntent, m_clientContext.getClientId());
                            }
                            else
                            {
                                Z7Logger.d(TAG, "paired Z7Account exists - OK!");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The configured interval is in minutes, since scheduleUpgradeCheck multiplies it by 60,000;
     * zero or a negative value turns the check off.
     */
    private boolean shouldScheduleUpgradeCheck()
    {
        return m_clientContext.getUpgradeConfiguration().getUpgradeCheckInterval() > 0;
    }

    /**
     * Currently just syncs time zone.
     */
    protected void initClientSettings(Z7Account account, Z7TimeZone deviceTimeZone)
    {
        // we need to check time zone here
        Z7ClientSettingsMediator mediator = account.getLocalMediator();
        // Storage 0 holds the stored device time zone; without it nothing is compared or synced.
        Z7ServiceSettingsStorageHandler handler = mediator.getStorage((short)0);

        if (handler == null) return; // no settings storage available

        Object[] values = new Object[1];
        handler.getValue(new Z7Setting((short)0,
            0,
            Z7Constants.Z7_CLIENT_SETTING_DEVICE_TIME_ZONE), values, new short[1]);
        // The value comes back through the one-element array that getValue fills.
        Z7TimeZone storedTimeZone = (Z7TimeZone)values[0];
        // On a mismatch the new zone is written through the account's settings mediator, and only
        // that mediator is queued for a setting sync.
        if (!deviceTimeZone.isEqual(storedTimeZone))
        {
            // time zone has changed
            account.getSettingsMediator((short)0).setValue(
                0,
                Z7Constants.Z7_CLIENT_SETTING_DEVICE_TIME_ZONE,
                deviceTimeZone,
                false);
            Vector mediators = new Vector();
            mediators.addElement(account.getSettingsMediator((short)0));
            account.getServiceContext().getTaskExecutor().submitSettingSyncTask(mediators);
        }
    }

    /**
     * Writes the default only when the key is absent, so an existing value, even false, is kept;
     * commit writes synchronously.
     */
    private void setDefaultBoolean(SharedPreferences pref, String prefName, boolean defaultValue)
    {
        if (!pref.contains(prefName))
            pref.edit().putBoolean(prefName, defaultValue).commit();
    }

    /**
     * Same rule as setDefaultBoolean, for string values.
     */
    private void setDefaultString(SharedPreferences pref, String prefName, String defaultValue)
    {
        if (!pref.contains(prefName))
            pref.edit().putString(prefName, defaultValue).commit();
    }

    /**
     * Computes the first alarm delay from the last stored check time and hands it, with the
     * interval in milliseconds, to a new UpgradeCheckManager.
     */
    private void scheduleUpgradeCheck()
    {
        Z7DBSharedPreferences cspref = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(
            m_clientContext.getContext(),
            this.clientId);
        long delay = 0L;

        long lastCheckTime = cspref.getLong("upgrade_last_check", 0L);
        long now = System.currentTimeMillis();
        // With no stored time, now is stored, so the first check waits a full interval instead of
        // firing at once.
        if (lastCheckTime == 0L)
        {
            lastCheckTime = now;
            cspref.edit().putLong("upgrade_last_check", lastCheckTime).commit();
        }
        long interval = m_clientContext.getUpgradeConfiguration().getUpgradeCheckInterval();
        // Zero falls back to 25 hours (90,000,000 ms); any other value is taken as minutes and
        // converted to milliseconds.
        if (interval == 0L)
        {
            interval = 25 * 60 * 60 * 1000;// 25hrs
        }
        else
        {
            // convert to milliseconds
            interval *= (60 * 1000);
        }
        Z7Logger.i(TAG, "Upgrade check interval is " + (interval / 60 / 1000) + " minutes");

        // Example: 1,440 minutes becomes 86,400,000 ms; a last check 10 hours ago leaves a delay
        // of 86,400,000 − 36,000,000 = 50,400,000 ms (14 hours).
        if ((now - lastCheckTime) >= interval)
        {
            delay = 0L;
        }
        else
        {
            delay = interval - (now - lastCheckTime);
        }
        mUpgradeCheckManager = new UpgradeCheckManager(m_clientContext, interval);
        mUpgradeCheckManager.setInitialAlarmDelay(delay);
    }

    /**
     * Returns the context built in the constructor, which is not reassigned anywhere else in this
     * class.
     */
    public ClientContext getServiceContext()
    {
        return m_clientContext;
    }

    /**
     * Callback for client notifications, given the callback type and its payload object.
     */
    public interface Z7ClientObserver
    {
        public void handleClientNotification(Z7IDLCallbackType type, Object notification);
    }
}
