/*
 * Runs the sync engine as an Android service: onCreate builds the shared runtime (a "Z7Service"
 * handler thread, a "Scheduler" thread, a callback handler, CoreContext, SystemContext and
 * ClientContextManager) and hooks account and sync-setting changes to every client context. The
 * first onStartCommand or onBind then runs the one-time start work: the shared wakelock,
 * receivers, a locale check and a connection broadcast. Start intents flow through handleIntent,
 * which handles package-removal broadcasts and acts on extras (upgrade migration, triggers, chat
 * registration, notification removal). Binds return an adapter chosen by URI, and unknown URIs get
 * an incompatible-version adapter. onDestroy undoes the registrations and quits both threads.
 */
package com.pelvitec.Z7.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.service.eas.AndroidEmailAddressHelper;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicyFactory;
import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingService;
import com.pelvitec.Z7.service.im.Z7DeviceInstanceMessagingAdapter;
import com.pelvitec.Z7.service.pushnotifications.Z7DevicePushNotificationsAdapter;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.triggers.Trigger;
import com.pelvitec.Z7.service.upgrade.UpgradeMigrationHelper;
import com.pelvitec.Z7.servicebundle.ping.Z7PingChatAccountCreator;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextManager;
import com.pelvitec.client.CoreContext;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.util.IntArrayMap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Main point of interaction with the sync service
 */
public class Z7Service extends Service {

    public static final String ACTION_BROADCASTED_EVENT = "com.selnorel.Z7.action.SERVICE_AUTO_START";
    public static final String TAG = "Z7Service";
    public static final String EXTRA_TRIGGER = "trigger";
    /**
     * Trigger command that processTrigger turns into a single EAS ping request; commands 0 and 1
     * go to the connection manager instead.
     */
    protected static final int TRIGGER_COMMAND_ID_IAS = 3;
    protected static final int REGISTER_LOCAL_LISTENER = 502;
    protected static final int UNREGISTER_LOCAL_LISTENER = 503;
    // this is used as extra when starting the service with new engine version installed (upgrade)
    public static final String UPGRADE_FROM_ENGINE_VERSION = "handle_upgrade";
    /**
     * Fetched in doServiceStart; onDestroy uses it to cancel pendingAlarm when both are non-null.
     */
    AlarmManager alarmManager;
    /**
     * Handler on the "Z7Service" thread made by initHandler. Work posted here (upgrade migration,
     * triggers, profile updates, callback messages) runs one item at a time on that single thread.
     */
    private Handler mHandler;
    /**
     * Handle from addStatusChangeListener, kept only so onDestroy can remove the observer.
     */
    private Object mStatusChangeListenerHandle;

    /**
     * Made by the first registration request. Later requests reuse it only once isComplete reports
     * true, so a request that arrives mid-creation is ignored.
     */
    private Z7PingChatAccountCreator mPCAccountCreator;

    /**
     * Shared binder for the common URI, created lazily under the service lock in getServiceBinder.
     * onDestroy tears it down.
     */
    private Z7CommonAdapter mCommonAdapter;
    private Z7CallbackHandler m_callbackHandler;
    private ClientConfigurationManager mClientConfigurationManager;
    private SystemContext m_systemContext;
    private ClientContextManager m_clientContextManager;
    /**
     * Locale string last saved under "locale" in the global preferences. A different current
     * locale means every client profile must be refreshed.
     */
    private String mLocale;
    /**
     * Partial wakelock created in doServiceStart. Until then it is null, and acquireWakeLock and
     * releaseWakeLock return false.
     */
    private PowerManager.WakeLock mSharedWakeLock;
    private PendingIntent pendingAlarm;
    private HandlerThread mSchedulerThread;

    /**
     * Registered in doServiceInit with mHandler, so updates arrive on the service thread. Each
     * client context gets the full new account array.
     */
    public OnAccountsUpdateListener mAccountChanageListener = new OnAccountsUpdateListener() {

        @Override
        public void onAccountsUpdated(Account[] accounts) {
            Z7Logger.v(TAG, "onAccountsUpdated " + Arrays.toString(accounts));
            List<ClientContext> allClientContexts = m_clientContextManager.getAllClientContexts();
            for (ClientContext clientContext : allClientContexts) {
                clientContext.onAccountsUpdated(accounts);
            }
        }
    };
    /**
     * Set inside the synchronized doServiceStart, so its one-time work runs once per service
     * instance even though both onStartCommand and onBind call it.
     */
    protected boolean isInitialized = false;
    private Z7BroadcastReceiverHelper mReceivers;
    /**
     * Count of outstanding acquireWakeLock calls. The real lock is held only while this is above
     * zero.
     */
    private int mWakelockCounter = 0;

    /**
     * Builds every context in doServiceInit before any start or bind request can reach
     * m_clientContextManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        doServiceInit();
    }

    /**
     * Builds the runtime objects that later lifecycle calls depend on. Each step needs the ones
     * before it: the handler for loopers, the scheduler thread for CoreContext and
     * ClientContextManager, and SystemContext for ClientContextManager.
     */
    private void doServiceInit() {
        Context context = getApplicationContext();

        mClientConfigurationManager = ClientConfigurationManager.get(context);
        // init fields in the correct order from here on
        initHandler();
        // Depends on initHandler having run, because it is bound to mHandler's looper.
        m_callbackHandler = new Z7CallbackHandler(mHandler.getLooper());
        ConfigurationManager configMgr = new ConfigurationManager(context);

        // A second looper, separate from mHandler, that CoreContext and ClientContextManager use
        // for scheduled work. onDestroy quits it.
        HandlerThread schedulerThread = new HandlerThread("Scheduler");
        schedulerThread.start();
        mSchedulerThread = schedulerThread;

        // Gives core code the service's counted wakelock through two calls. Both delegate to
        // synchronized methods, so the counter stays consistent across threads.
        WakelockOwner wakelockOwner = new WakelockOwner() {

            @Override
            public boolean releaseWakelock() {
                return Z7Service.this.releaseWakeLock();
            }

            @Override
            public boolean acquireWakelock() {
                return Z7Service.this.acquireWakeLock();
            }
        };
        Z7EventBroadcaster eventBroadcaster = new Z7EventBroadcaster(context,
                mClientConfigurationManager, mHandler.getLooper());

        CoreContext coreContext = new CoreContext(context, configMgr, m_callbackHandler,
                schedulerThread.getLooper(), wakelockOwner, eventBroadcaster);

        m_systemContext = new SystemContext(coreContext, mHandler);

        m_clientContextManager = new ClientContextManager(m_systemContext,
                mClientConfigurationManager, schedulerThread.getLooper());

        // The final false is updateImmediately, so the listener fires only on later account
        // changes and not with the current list at registration.
        AccountManager.get(context).addOnAccountsUpdatedListener(mAccountChanageListener, mHandler,
                false);
        mStatusChangeListenerHandle = android.content.ContentResolver.addStatusChangeListener(
                android.content.ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncStatusObserver() {

                    @Override
                    public void onStatusChanged(int which) {
                        // The observer mask is tested again so that only settings changes refresh
                        // each context's account services from external state.
                        if ((which & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
                            if (Z7Logger.isLoggable(Level.FINEST)) {
                                Z7Logger.log(Level.FINEST, TAG, "SYNC_OBSERVER_TYPE_SETTINGS");
                            }

                            // update all the services based on external states now
                            List<ClientContext> allClientContexts = m_clientContextManager.getAllClientContexts();
                            for (ClientContext clientContext : allClientContexts) {
                                clientContext.getSystemDataCache().updateAccountServicesFromExternalStates();
                            }
                        }
                    }
                });

        // Static setter, so every Address user in the process parses through the Android helper
        // from here on.
        Address.setAddressHelper(new AndroidEmailAddressHelper());
    }

    /**
     * A boot start asks the security policy of the first client context to reduce policies. With
     * no account it stops the service and returns START_NOT_STICKY, so the system does not
     * recreate it. Otherwise it runs the one-time start and the intent handling, then returns
     * START_STICKY. A sticky restart delivers a null intent, which the null checks downstream
     * accept.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Z7Logger.v(TAG, "onStartCommand " + " " + intent + " startId:" + startId);
        if (isBootCompletedIntent(intent)) {
            Z7Logger.v(TAG, "***** ServiceStart *****: auto-start");
            // we treat this as BOOT event so process security policy
            List<ClientContext> clientContexts = m_clientContextManager.getAllClientContexts();
            if (!clientContexts.isEmpty()) {
                // TODO: it is wrong to get first; don't know now
                ClientContext clientContext = clientContexts.get(0);
                SecurityPolicyFactory.getSecurityPolicy(this).reducePolicies(clientContext);
            }
            if (!UnsharedCommon.hasAccount(this)) {
                boolean result = stopSelfResult(startId);
                Z7Logger.w(TAG, "no account. stopSelf. Result:" + result);
                return START_NOT_STICKY;
            }
        }
        doServiceStart();
        handleIntent(intent);
        return START_STICKY;
    }

    /**
     * Boot is read from the wrapped intent in the "original_intent" extra, not from the start
     * intent's own action, so a start without that extra never counts as boot.
     */
    private boolean isBootCompletedIntent(Intent intent) {
        if (intent != null) {
            Intent origIntent = getOriginalBroadcastIntent(intent);
            if (origIntent != null) {
                return Intent.ACTION_BOOT_COMPLETED.equals(origIntent.getAction());
            }
        }
        return false;
    }

    /**
     * Returns null when the intent is null or has no "original_intent" parcelable.
     */
    private Intent getOriginalBroadcastIntent(Intent intent) {
        if (intent != null) {
            return (Intent) intent.getParcelableExtra("original_intent");
        }
        return null;
    }

    /**
     * Sent once, at the end of the first doServiceStart.
     */
    private void broadcastUpdateAccountConnections() {
        Intent intent = new Intent("com.selnorel.Z7.UPDATE_ACCOUNT_CONNECTIONS");
        sendBroadcast(intent);
    }

    /**
     * Does nothing until doServiceStart creates mReceivers. onDestroy undoes each of these four
     * registrations.
     */
    private void registerReceivers() {
        if (mReceivers != null) {
            mReceivers.registerForOngoingEvents();
            mReceivers.registerForBatteryChanged();
            mReceivers.registerForMediaRemovedEvents();
            mReceivers.registerForStorageLow();
        }
    }

    /**
     * Only the BROADCAST action is unwrapped as a forwarded broadcast. Extras are processed for
     * every non-null intent, broadcast or not.
     */
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.selnorel.Z7.service.BROADCAST".equals(action)) {
                Intent b_intent = getOriginalBroadcastIntent(intent);
                handleBroadcastIntent(b_intent);
            }
            handleIntentExtras(intent.getExtras());
        }
    }

    /**
     * For package removal it always invalidates the uid, even during a replace. The client context
     * is dropped only on a true uninstall of a package that PackageManager can no longer resolve.
     * PACKAGE_ADDED is accepted silently, and any other action is only logged.
     */
    private void handleBroadcastIntent(Intent b_intent) {
        String action = b_intent.getAction();
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // getIntExtra falls back to 0 when the uid extra is absent.
            int uid = b_intent.getIntExtra(Intent.EXTRA_UID, 0);
            mClientConfigurationManager.invalidateUid(uid);
            // REPLACING is true during an update, when removal is followed by re-add, so the
            // registered client is kept.
            boolean isReplacing = b_intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            if (!isReplacing) {

                // For package broadcasts the data URI's scheme-specific part is the package name.
                String packageName = b_intent.getData().getSchemeSpecificPart();
                if (isPackageInstalled(packageName)) {
                    Z7Logger.w(TAG, "Package removal ignored, package still installed: " + packageName);
                    return;
                }
                int clientId = mClientConfigurationManager.packageRemoved(packageName, uid);
                // -1 means no client was registered for the package
                if (clientId != -1) {
                    m_clientContextManager.removeClientContext(clientId);
                }
            }
        } else if (!Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Z7Logger.w(TAG, "Broadcast not handled, action=" + action);
        }

    }

    /**
     * Flags 0 asks for minimal info; only the NameNotFoundException case is turned into false.
     */
    private boolean isPackageInstalled(String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Upgrade and trigger work is posted to mHandler, so it runs later on the service thread.
     * Registration and subscription checks run right away on the calling thread. Extras is final
     * because the posted runnables read it after this method returns.
     */
    private void handleIntentExtras(final Bundle extras) {
        if (extras != null) {
            boolean engineUpgrade = extras.containsKey(UPGRADE_FROM_ENGINE_VERSION);
            if (engineUpgrade) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<ClientContext> allClientContexts = m_clientContextManager.getAllClientContexts();
                        for (ClientContext syncContext : allClientContexts) {
                            // getInt returns 0 when the stored value is missing or not an int, so
                            // migration then runs as if from version 0.
                            UpgradeMigrationHelper.handleVersionChange(syncContext,
                                    extras.getInt(UPGRADE_FROM_ENGINE_VERSION, 0));
                        }
                    }
                });
            }

            if (extras.containsKey(EXTRA_TRIGGER)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processTrigger((Trigger) extras.getParcelable(EXTRA_TRIGGER));
                    }
                });
            }

            if (extras.containsKey("ping_provision_phone_number")) {
                processPingRegistration(extras.getString("ping_provision_phone_number"), extras.getString("ping_package_name"));
            }
            // getBoolean is false when the key is absent, so the check runs only on an explicit
            // true.
            if (extras.getBoolean("ping_check_subscriptions")) {
                checkSubscriptions(extras.getString("ping_package_name"));
            }

            if (extras.containsKey("notification_id")) {
                Z7Logger.v(TAG, "Notification cleared from bar");
                final int notificationId = extras.getInt("notification_id", 0);
                if (mHandler != null) {
                    // Sends what=REPORT_EMAIL_NOTIFICATION_REMOVED with arg1=the id. MyHandler has
                    // no case for it, so it is only forwarded to the callback handler.
                    mHandler.obtainMessage(ANSharedConstants.REPORT_EMAIL_NOTIFICATION_REMOVED, notificationId, 0).sendToTarget();
                }
            }
        }
    }

    /**
     * Process the received Trigger.
     *
     * @param trigger
     */
    public void processTrigger(Trigger trigger) {
        // Resolves the client context and account from the trigger's ids, then switches on the
        // command. For example, command 1 calls updateFromSmsTrigger(true), command 0 calls it
        // with false, command 3 schedules an EAS ping, and any other value does nothing.
        ClientContext clientContext = m_clientContextManager.getClientContext(trigger.clientId);
        Z7Account account = clientContext.getSystemDataCache().getAccountById(trigger.accountId);
        Z7ClientConnectionManager connectionManager = clientContext.getConnectionManager();
        switch (trigger.command) {
            case 0:
            case 1:
                connectionManager.updateFromSmsTrigger(trigger.command == 1);
                break;
            case TRIGGER_COMMAND_ID_IAS:
                // Process IAS Trigger
                triggerEasSync(account);
                break;
            default:
                // Intentionally Empty
        }
    }

    /**
     * instanceof is false for null and for non-EAS accounts, so those accounts are silently
     * skipped.
     */
    private void triggerEasSync(Z7Account account) {
        //FIXME this needs to go via some interface rather than direct downcasting to EAS impl
        if (account instanceof EASAccount) {
            ((EASAccount) account).getEasEventHandler().scheduleSinglePingRequest();
        }
    }

    /**
     * Stores the number as "msisdn" only when it differs from the device's line number, then
     * refreshes the profile. It then builds a connector and either creates the account creator or
     * restarts a finished one. Any exception is logged and the request dropped.
     */
    private void processPingRegistration(String phoneNumber, String packageName) {
        try {
            int clientId = mClientConfigurationManager.getClientIdForPackage(packageName);
            ClientContext cc = m_clientContextManager.getClientContext(clientId);

            TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Appending "" turns a null line number into the text "null", so equals compares
            // strings instead of failing on null.
            if ((telMgr != null) && !phoneNumber.equals(telMgr.getLine1Number() + "")) {
                try {
                    // commit writes synchronously, so the new msisdn is stored before
                    // updateProfile runs.
                    Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_systemContext.getContext(), clientId)
                            .edit().putString("msisdn", phoneNumber).commit();
                    cc.updateProfile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Settings map handed to the creator. Key 15 is the same key that connectorToString
            // masks.
            IntArrayMap connector = new IntArrayMap();
            connector.put(74, "Ping\u00ae");
            connector.put(12, phoneNumber + "@chat.example");
            connector.put(20, phoneNumber + "@chat.example");
            connector.put(15, "7");

            if (mPCAccountCreator == null) {
                mPCAccountCreator = new Z7PingChatAccountCreator(m_systemContext, cc, connector);
            } else {
                if (mPCAccountCreator.isComplete()) {
                    mPCAccountCreator.startCreation(connector);
                }
            }
        } catch (Exception e) {
            Z7Logger.e(TAG, "Error in processPingRegistration", e);
        }
    }

    /**
     * Finds the client by package and the IM service for the stored chat account id, then
     * subscribes it to network changes. A failed lookup or cast surfaces as an exception that is
     * logged here.
     */
    private void checkSubscriptions(String packageName) {
        try {
            int clientId = mClientConfigurationManager.getClientIdForPackage(packageName);
            ClientContext clientContext = m_clientContextManager.getClientContext(clientId);
            int pcAccountId = PingSharedCommons.getPingChatAccountId(getApplicationContext());
            Z7ClientInstantMessagingService imService = (Z7ClientInstantMessagingService) clientContext.getService(
                    pcAccountId, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
            imService.subscribeNetworkChanges();
        } catch (Exception e) {
            Z7Logger.e(TAG, "Error in checkSubscriptions", e);
        }
    }

    /**
     * Acts only when the locale string differs from mLocale: it saves the new value, then posts a
     * profile refresh for every client.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Z7Logger.d(TAG, "Config changed, old locale: " + mLocale + " new locale:" + newConfig.locale.toString());
        if ((newConfig != null) && (newConfig.locale != null) && !newConfig.locale.toString().equals(mLocale)) {
            initLocale(newConfig.locale);
            updateAllProfiles();
        }
    }

    /**
     * This should be create only once but we also need
     * to check its state dynamically
     */
    private synchronized void initHandler() {
        // Recreates the thread if the old one has died. The sleep loop waits until the thread is
        // alive, and getLooper then blocks until its looper is ready. Synchronized so two callers
        // cannot each start a thread.
        if (mHandler == null || !mHandler.getLooper().getThread().isAlive()) {
            HandlerThread ht = new HandlerThread("Z7Service");
            ht.start();
            while (!ht.isAlive()) {
                //sleep here until the thread is started
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    //nothing for now
                }
            }
            mHandler = new MyHandler(ht.getLooper());
        }
    }

    /**
     * One-time start work: the shared wakelock, the alarm manager, the receiver helper and its
     * callbacks, and a locale check that may refresh profiles. It then registers the receivers and
     * broadcasts the connection update.
     */
    private synchronized void doServiceStart() {
        if (!isInitialized) {
            isInitialized = true;
            Z7Logger.i(TAG, "doServiceStart running");
            long start = System.currentTimeMillis();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mSharedWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.selnorel.Z7.WakeLock.SHARED");

            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Battery events are rebroadcast with a "battery_ok" extra, and connection events go
            // to every client through setConnected. Media and storage events are ignored.
            mReceivers = new Z7BroadcastReceiverHelper(getApplicationContext(), new Z7BroadcastReceiverHelper.Receiver() {

                @Override
                public boolean onBatteryEvent(boolean state) {
                    Context ctx = m_systemContext.getContext();
                    Intent intent = new Intent("com.selnorel.Z7.BatteryEvent");
                    intent.putExtra("battery_ok", state);
                    ctx.sendBroadcast(intent);
                    return true;
                }

                @Override
                public void onConnectionEvent(boolean connected, Network.ConnectionType connectionType) {
                    Z7Logger.v(TAG, "onConnectionEvent " + connected);
                    setConnected(connected, connectionType);
                }

                @Override
                public void onMediaEvent(String data) {
                }

                @Override
                public void onStorageEvent(boolean ok) {
                }
            });
            // if locale has changed, store it and update all profiles
            mLocale = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getString("locale", null);
            if (!Locale.getDefault().toString().equals(mLocale)) {
                initLocale(Locale.getDefault());
                updateAllProfiles();
            }
            registerReceivers();
            broadcastUpdateAccountConnections();

            long end = System.currentTimeMillis();
            Z7Logger.i(TAG, "doServiceStart took " + (end - start) + "ms");
        }
    }

    /**
     * Updates the in-memory and stored copies together; commit writes synchronously.
     */
    private void initLocale(Locale locale) {
        mLocale = locale.toString();
        Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).edit().putString(
                "locale", mLocale).commit();
    }

    /**
     * Posted to mHandler, so the refresh runs on the service thread. It is skipped when no handler
     * exists.
     */
    private void updateAllProfiles() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    m_clientContextManager.updateAllProfiles();
                }
            });
        }
    }

    /**
     * Releases in turn the common adapter, the sync observer, the receivers, any pending alarm,
     * the callbacks and the account listener. It then quits both loopers, and Looper.quit drops
     * messages still queued, so posted work that has not run is lost.
     */
    @Override
    public void onDestroy() {
        Z7Logger.v(TAG, "***** onDestroy *****");
        if (mCommonAdapter != null) {
            mCommonAdapter.onDestroy();
        }
        if (mStatusChangeListenerHandle != null) {
            android.content.ContentResolver.removeStatusChangeListener(mStatusChangeListenerHandle);
        }
        if (mReceivers != null) {
            mReceivers.unregisterForOngoingEvents();
            mReceivers.unregisterBatteryReceiver();
            mReceivers.unregisterStorageReceiver();
            mReceivers.unregisterForMediaEvents();
        }
        if ((alarmManager != null) && (pendingAlarm != null)) {
            Z7Logger.v(TAG, "releasing pending alarm " + pendingAlarm);
            alarmManager.cancel(pendingAlarm);
        }
        if (m_callbackHandler != null) {
            m_callbackHandler.unregisterAll();
        }
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        accountManager.removeOnAccountsUpdatedListener(mAccountChanageListener);
        if (mSchedulerThread != null) {
            mSchedulerThread.quit();
        }
        if (mHandler != null) {
            mHandler.getLooper().quit();
        }
    }

    /**
     * Only the BIND action returns a binder; any other action returns null, so the client gets no
     * connection. The caller's packages and extras are logged, and the service is started before
     * the adapter is chosen. A known URI also triggers startService, so the service keeps running
     * after clients unbind. An unknown URI gets the incompatible-version adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {

        IBinder binder = null;
        String action = intent.getAction();
        Z7Logger.d(TAG, "onBind " + action + " data:" + intent.getDataString());
        Z7Logger.d(TAG, "calling pId:" + Binder.getCallingPid() + " uId:" + Binder.getCallingUid());
        if ("com.selnorel.Z7.service.BIND".equals(action)) {
            String[] clientPackages = getPackageManager().
                    getPackagesForUid(Binder.getCallingUid());
            for (String cp : clientPackages) {
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(cp, PackageManager.GET_PERMISSIONS);
                } catch (PackageManager.NameNotFoundException e) {
                    Z7Logger.e(TAG, "err", e);
                }
                Z7Logger.d(TAG, "calling package:" + cp + " " + pInfo);
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Z7Logger.d(TAG, "Extras " + extras.size() + "," + extras);
                for (String extra : extras.keySet()) {
                    Z7Logger.d(TAG, extra + " " + extras.get(extra));
                }
            }
            Uri bindingUri = intent.getData();
            Z7Logger.d(TAG, "Trying to bind to uri " + bindingUri);
            // bind also immediately does doServiceStart so then you can call get email accounts.
            doServiceStart();
            binder = getServiceBinder(bindingUri);

            Z7Logger.d(TAG, "Returning binder = " + binder);

            // Incompatible version of API used by client application, so passing
            // Incompatible adapter to avoid crash of the client
            if (binder == null) {
                binder = getIncompatibleAdapter(bindingUri);
            } else {
                // also start the service so that it is not only bound
                startService(new Intent("com.selnorel.Z7.service.Z7SERVICE"));
            }
        } else {
            Z7Logger.e(TAG, "Received bind with unrecognized action " + action);
        }
        return binder;
    }

    /**
     * The URI must match one of the four constants exactly. The common URI returns the one shared
     * adapter, and email, IM and push URIs each get a new adapter per bind. Anything else returns
     * null.
     */
    private IBinder getServiceBinder(Uri bindingUri) {
        IBinder binder = null;
        if (ANSharedConstants.BINDER_URI_COMMON.equals(bindingUri)) {
            synchronized (this) {
                if (mCommonAdapter == null) {
                    mCommonAdapter = new Z7CommonAdapter(m_systemContext, m_clientContextManager,
                            this, mClientConfigurationManager);
                }
            }
            binder = mCommonAdapter;

        } else if (ANSharedConstants.BINDER_URI_EMAIL.equals(bindingUri)) {
            binder = new Z7EmailAdapter(m_systemContext, m_clientContextManager, this, mHandler,
                    mClientConfigurationManager);
        } else if (ANSharedConstants.BINDER_URI_IM.equals(bindingUri)) {
            binder = new Z7DeviceInstanceMessagingAdapter(m_systemContext, m_clientContextManager, this,
                    mClientConfigurationManager);
        } else if (ANSharedConstants.BINDER_URI_PING.equals(bindingUri)) {
            binder = new Z7DevicePushNotificationsAdapter(m_systemContext, m_clientContextManager, this,
                    mClientConfigurationManager);
        } else {
            binder = null;
        }
        return binder;
    }

    /**
     * The authority is used only to pick a URI for the warning: common, then email, and anything
     * else is reported as IM. Every case returns a new Z7IncompatibleVersionAdapter.
     */
    private IBinder getIncompatibleAdapter(Uri bindingUri) {

        Uri apiUri;
        if (ANSharedConstants.BINDER_URI_COMMON.getAuthority().equals(bindingUri.getAuthority())) {
            apiUri = ANSharedConstants.BINDER_URI_COMMON;
        } else if (ANSharedConstants.BINDER_URI_EMAIL.getAuthority().equals(bindingUri.getAuthority())) {
            apiUri = ANSharedConstants.BINDER_URI_EMAIL;
        } else {
            apiUri = ANSharedConstants.BINDER_URI_IM;
        }

        Z7Logger.w(TAG, "Binding failed due to incompatible api version. API uri = " + bindingUri + " vs Engine URI = " + apiUri);
        IBinder binder = new Z7IncompatibleVersionAdapter();

        return binder;
    }

    /**
     * The base onUnbind returns false, so onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Z7Logger.i(TAG, "onUnbind, intent=" + intent);
        return super.onUnbind(intent);
    }

    /**
     * Returns string representation of the IntMap that is filled with settings
     * (SyncServiceConnector). Password fields are masked.
     */
    public static String connectorToString(IntArrayMap connector) {
        // settings password key
        int key = 15;
        // Masks each password key present by overwriting it in the caller's map, formats the map,
        // then puts the saved values back. For example, with {15:"abc"} the result shows 15 as
        // "********" and the map holds "abc" again on return.
        String savePwd = null;
        if (connector.containsKey(key)) {
            savePwd = connector.getString(key);
            connector.put(key, "********");
        }
        key = Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD;
        String saveIspPwd = null;
        if (connector.containsKey(key)) {
            saveIspPwd = connector.getString(key);
            connector.put(key, "********");
        }
        key = Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD;
        String saveIspSmtpPwd = null;
        if (connector.containsKey(key)) {
            saveIspSmtpPwd = connector.getString(key);
            connector.put(key, "********");
        }

        String res = connector.toString();
        if (savePwd != null) {
            connector.put(15, savePwd);
        }
        if (saveIspPwd != null) {
            connector.put(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD, saveIspPwd);
        }
        if (saveIspSmtpPwd != null) {
            connector.put(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD, saveIspSmtpPwd);
        }
        return res;
    }

    /**
     * Callback pair that lets core code hold the service's shared wakelock.
     */
    public interface WakelockOwner {

        boolean releaseWakelock();

        boolean acquireWakelock();
    }

    /**
     * Forwards the receiver's connectivity state to every client through the ClientContextManager.
     */
    void setConnected(boolean addressIsValid, Network.ConnectionType connectionType) {
        m_clientContextManager.setConnected(addressIsValid, connectionType);
    }

    /**
     * Acquires the CPU wakelock to keep the phone awake while other services need it,
     * call releaseWakeLock() to release it!
     *
     * @return true if the wakelock has been acquired
     */
    synchronized boolean acquireWakeLock() {
        // Reference counted: only the first acquire takes the real lock. For example, two calls
        // take the lock once and leave the counter at 2.
        boolean success = true;
        if (mSharedWakeLock != null) {
            if (mWakelockCounter == 0) {
                mSharedWakeLock.acquire();
            }
            mWakelockCounter++;
            Z7Logger.i(TAG, "wakelock acquired: " + mWakelockCounter);
        } else {
            Z7Logger.w(TAG, "wakelock acquire called for null object");
            success = false;
        }
        return success;
    }

    /**
     * Releases the CPU wakelock and allows the phone to go to sleep.
     *
     * @return false if there is no wakelock
     */
    synchronized boolean releaseWakeLock() {
        // Decrements the counter and releases the real lock on reaching 0. From 2, two calls bring
        // it to 0 and release it. An extra release at 0 is only logged and still returns true.
        boolean success = true;
        if (mSharedWakeLock != null) {
            if (mWakelockCounter > 0) {
                mWakelockCounter--;
                Z7Logger.i(TAG, "wakelock released: " + mWakelockCounter);
                if (mWakelockCounter == 0) {
                    mSharedWakeLock.release();
                }
            } else {
                Z7Logger.w(TAG, "wakelock release called for not acquired wakelock");
            }
        } else {
            Z7Logger.w(TAG, "wakelock release called for null object");
            success = false;
        }

        return success;
    }

    /**
     * Runs on the "Z7Service" thread and handles the messages sent to mHandler.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {
            // Catches every exception so that a failing message is logged instead of ending the
            // handler thread.
            try {
                internalHandleMessage(msg);
            } catch (Exception e) {
                Z7Logger.w(TAG, "Error in service handler", e);
            }
        }

        //Silly to have this extra method but want to guarantee that all exceptions are caught
        private void internalHandleMessage(Message msg) {
            Z7Logger.v(TAG, "callback message " + msg + "   Data:" + msg.getData());
            // What 43 makes each client's expired accounts ping their endpoint with true. After
            // the switch, every message, 43 included, is repackaged and dispatched through the
            // callback handler.
            switch (msg.what) {
                case 43:
                    List<ClientContext> allClientContexts = m_clientContextManager.getAllClientContexts();
                    for (ClientContext synCtx : allClientContexts) {
                        for (Z7Account account : synCtx.getSystemDataCache().getExpiredAccounts()) {
                            account.pingEndpoint(true);
                        }
                    }
                    break;
                default:
                    break;
            }

            Z7CallbackHandler callbackHandler = m_systemContext.getCallbackHandler();
            Bundle msgToSend = callbackHandler.obtain(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
            callbackHandler.dispatchCallback(msgToSend, 0);
        }
    }
}
