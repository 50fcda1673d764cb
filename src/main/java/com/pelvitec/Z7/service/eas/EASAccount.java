/*
 * Runs one Exchange ActiveSync account on top of the generic Z7Account. It builds the EAS data
 * stores, sync handlers and task queue, fills the connection info from the account fields, and
 * creates the sync service with its ping controller. Login flows from init or finalizeLoginProcess
 * into initEASSyncProcess, which starts account validation or policy download, or sets status 3,
 * which schedules a ping. A ping goes through executePing, which starts a folder sync, an initial
 * content sync or the ping controller. Ping, reconnect and ping-timeout alarms share reusable
 * inactivity callbacks, and changes to mReconnectScheduled and the reconnect backoff happen while
 * holding mReconnectionInterval.
 */
package com.pelvitec.Z7.service.eas;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.microsoft.live.LiveLogManager;
import com.microsoft.live.OAuthLogger;
import com.microsoft.live.OAuthLoginUserInfo;
import com.microsoft.live.OAuthManager;
import com.microsoft.live.OAuthRefreshTokenListener;
import com.pelvitec.Z7.app.Z7Application;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.account.EASRemoteSearchCache;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.settings.EmailFeatureSettings;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.attachment.AttachmentDownloader;
import com.pelvitec.Z7.service.attachment.EASAttachmentDownloaderImpl;
import com.pelvitec.Z7.service.eas.dao.IZ7AppointmentDao;
import com.pelvitec.Z7.service.eas.dao.impl.Z7AppointmentDaoImpl;
import com.pelvitec.Z7.service.eas.entity.CalendarFolderMapper;
import com.pelvitec.Z7.service.eas.entity.FolderMapper;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.ias.IASPingController;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymapping.SyncKeyMapper;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicy;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicyFactory;
import com.pelvitec.Z7.service.eas.task.EasLegacyTaskExecutor;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientService;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.AccountSQLiteReportHandler;
import com.pelvitec.Z7.service.reporting.ReportingStrategy;
import com.pelvitec.Z7.service.reporting.SQLiteReportHandler;
import com.pelvitec.Z7.service.reporting.SchedulerReportExecutor;
import com.pelvitec.Z7.service.reporting.eas.reporting.mapping.EasReportingEntityMapper;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.Z7.util.UidGenerator;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.asimov.reporting.IReportHandler;
import com.pelvitec.asimov.reporting.ReportingAgent;
import com.pelvitec.asimov.reporting.protocol.SevenTPReportProtocol;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ConnectionEventListener;
import com.pelvitec.client.connection.AlwaysConnectedHandler;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.client.util.RetryInterval;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.entity.EasSyncKeyContainer;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.settings.DeviceInformation;
import com.pelvitec.eas.protocol.entity.settings.OofMessage;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.ping.IPingListener;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.service.ExchangeActiveSyncServiceImpl;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasResponseHandlerFactory;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.setting.Z7ServiceSetupHandler;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7ClientSyncTxLog;
import com.pelvitec.sync.Z7LogChangeMerger;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportMultiplexerLastSocketActivity;
import com.pelvitec.transport.Z7TransportProfile;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 *	EAS account implementation
 */
public class EASAccount extends Z7Account {
    
    private static final String TAG = "EASAccount";

    /**
     * 15 * 60 * 1000 = 900000 ms (fifteen minutes). scheduleEasDelayedReconnect passes it as a
     * fixed delay, which bypasses the backoff in mReconnectionInterval.
     */
    public static final long DELAYED_RECONNECT_TIMEOUT = 15 * 60 * 1000;
    /**
     * 8 * 60 * 1000 = 480000 ms. It is the starting delay of mDelayedPingSource and the delay used
     * by scheduleDelayedPing().
     */
    public static final long DELAYED_PING_TIMEOUT = 8 * 60 * 1000;
    /**
     * 60000 ms. A reconnect or delayed ping whose delay is above this marks the account offline at
     * once; shorter delays leave mIsOnline as it is.
     */
    private static final long IS_ONLINE_TIMEOUT = 60*1000;
    
    /**
     * 8 * 60 * 60 * 1000 = 28800000 ms. When sync is enabled or user-requested, executePing asks
     * for a folder sync once the last folder sync is older than this.
     */
    private static final long FOLDER_SYNC_INTERVAL = 8 * 60 * 60 * 1000;

    /**
     * Names for the three inactivity alarms. Each callback is created on its first scheduling and
     * reused after that.
     */
    private static final String ALARM_TASK_EAS_RECONNECT = "easReconnect";
    private static final String ALARM_TASK_DELAYED_PING = "delayedPing";
    private static final String ALARM_TASK_EAS_PING_TIMEOUT = "easPingTimeout";

    /**
     * Values of mPoliciesApprovalStatus. NOT_DEFINED makes currentPoliciesAccepted check the
     * stored policies again, and it then caches ACCEPTED or NOT_ACCEPTED.
     */
    private static final byte POLICIES_APPROVAL_STATUS_NOT_DEFINED = 0;
    private static final byte POLICIES_DOWNLOAD_PENDING = 1;
    private static final byte POLICIES_APPROVAL_STATUS_ACCEPTED = 2;
    private static final byte POLICIES_APPROVAL_STATUS_NOT_ACCEPTED = 3;

    /**
     * Global preference key read by getReportHandler. A value of 1, which is also the default,
     * keeps reporting on.
     */
    private static final String KEY_EAS_REPORTING_ENABLED = "enable_eas_reporting";
    
    static {
        // Runs once per class load and sends both the EAS protocol log and the Live OAuth library
        // log through Z7Logger.
        EasLogger.setDefaultLogger(EasAndroidLogger.getInstance());

        // Each level forwards tag and text unchanged to the Z7Logger method of the same level.
        LiveLogManager.setLogger(new OAuthLogger() {
            @Override
            public void i(String tag, String text) {
                Z7Logger.i(tag, text);
            }

            @Override
            public void e(String tag, String text) {
                Z7Logger.e(tag, text);
            }

            @Override
            public void w(String tag, String text) {
                Z7Logger.w(tag, text);
            }

            @Override
            public void d(String tag, String text) {
                Z7Logger.d(tag, text);
            }

            @Override
            public void v(String tag, String text) {
                Z7Logger.v(tag, text);
            }});
    }
    /**
     * Task types that go to the inherited relay queue. getTaskQueue sends every other type to
     * mEasTaskQueue.
     */
    private static final Set<SDTask.Type> RELAY_TASKS = EnumSet.of(
            SDTask.Type.ACTIVATE_SERVICE,
            SDTask.Type.REPORT_TRANSFER,
            SDTask.Type.LOGIN);

    /**
     * Created lazily in getConnectionManager under mConnectionManagerLock. initEASSyncProcess and
     * setPassword write account data into its EasConnectionInfo.
     */
    private ConnectionManager mConnectionManager;
    /**
     * Set only by initEASSyncProcess, and only when the factory has no sync service for this
     * account yet. It is null before that, which setPassword checks for.
     */
    private IActiveSyncService mAsService;

    /**
     * Created lazily with default settings. deleteAccountData clears it so the next access builds
     * fresh preferences.
     */
    private EASAccountPreferences mEASAccountPreferences;
    private EasEventHandler mEasEventHandler;
    /**
     * Second queue built next to the inherited one in createTaskQueue, with an
     * AlwaysConnectedHandler. It stays null until that runs.
     */
    private TaskQueue mEasTaskQueue;
    /**
     * Created once in initWithContext and returned by getTaskExecutor.
     */
    private LegacyTaskExecutor mTaskExecutor;
    /**
     * Started by initEASSyncProcess only while null. logout stops it and sets it to null, so a
     * later login starts a new one.
     */
    private ValidateAccountManager mValidateAccountManager;
    /**
     * Same lifecycle as mValidateAccountManager: started once per login and stopped and cleared in
     * logout.
     */
    private EasSettingSyncManager mSettingSyncManager;
    
    /**
     * Created together with mAsService, so it stays null until the first initEASSyncProcess that
     * builds a service.
     */
    private IEasResponseHandlerFactory mResponseHandlerFactory;

    /**
     * Gives growing reconnect delays when scheduleEasReconnect gets no timeout, and
     * handleSuccessfulConnection resets it. The object also serves as the lock for
     * mReconnectScheduled and for the online-state updates.
     */
    private final RetryInterval mReconnectionInterval = new RetryInterval();

    /* guarded by mReconnectionInterval */
    private boolean mReconnectScheduled = false;
    /**
     * Guards only the lazy creation of mConnectionManager.
     */
    private Object mConnectionManagerLock = new Object();

    //EAS specific alarm tasks
    private InactivityCallback mEasReconnectCallback;
    /**
     * Alarm callbacks stay null until first scheduled and are then reused. The cancel methods
     * disable them but keep the reference, so the next schedule re-arms the same callback.
     */
    private InactivityCallback mDelayedPingCallback;
    private InactivityCallback mEasPingTimeoutCallback;

    /**
     * Starts undefined, so the first currentPoliciesAccepted call checks the stored provision
     * data.
     */
    private byte mPoliciesApprovalStatus =
        POLICIES_APPROVAL_STATUS_NOT_DEFINED;

    
    /**
     * Each delay source is handed to its callback when the callback is created, and every schedule
     * call updates the delay before re-arming. The ping source starts at 8 minutes; the other two
     * hold null until their first setDelay.
     */
    private AdjustableDelaySource mDelayedPingSource = new AdjustableDelaySource(DELAYED_PING_TIMEOUT);
    private AdjustableDelaySource mEasReconnectDelaySource = new AdjustableDelaySource();
    private AdjustableDelaySource mEasPingTimeoutSource = new AdjustableDelaySource();

    /**
     * Indicates if EAS service connection is online (i.e. we managed to receive some response on ping etc. or it is still too early to have
     * some disruption)
     */
    private boolean mIsOnline = true;
    /**
     * Network state as last seen by the connection listener. Only a change of this flag tells the
     * connector and switches push on or off.
     */
    protected boolean mNetworkAvailable = true;
    
    /**
     * Static, so it is shared by every account in the process. Once a read finds reporting off, no
     * account reads the preference again.
     */
    private static boolean sReportingEnabled = true;
    
    /**
     * Null means the resource has not been read yet; isOAuthEnabled caches the answer here.
     */
    protected Boolean mOAuthIsEnabled = null;
    /**
     * Error code of the last token refresh. It is reset to 0 by a successful refresh.
     */
    protected int mOAuthTokenErrCode = 0;
    /**
     * Built lazily under mOAuthManagerLock. It stays null when the client id or scopes resource is
     * missing, and each later call tries to build it again.
     */
    private OAuthManager mOAuthManager = null;
    private Object mOAuthManagerLock = new Object();

    /**
     * Built at most once per account, by getReportHandler.
     */
    private IReportHandler mReportHandler;

    /**
     * Created together with the sync service and attached to its ping controller, passing ping
     * events to the event handler.
     */
    private IPingListener mPingListener;
    /**
     * Registered with the client context in initEASSyncProcess. An earlier listener is removed
     * before it is replaced, and logout removes it.
     */
    private ConnectionEventListener mConnectionEventListener;
    /**
     * Whether push should run. A new login or onConnect sets it, and onDisconnect clears it.
     * Losing the network turns push off but leaves this flag set, so push comes back when the
     * network does.
     */
    protected boolean mPushEnabled;
    /**
     * Null until the first setRemoteSearchCache call.
     */
    protected EASRemoteSearchCache mRemoteSearchCache = null;

    /**
     * Only passes on to Z7Account; EAS state is built later by initWithContext, init and login.
     */
    public EASAccount(ClientContext context, boolean startOnline, int id, int clientId)
    {
        super(context, startOnline, id, clientId);
    }

    public EASAccount(String name, int id, int recordId, boolean allowPasswordSave, boolean needsPasswordSave, String username, String password,
                    Date passwordExpiration, String passwordRefreshToken, Z7TransportAddress endpoint, String email, String enterprise,
                    byte status, String logoId, int scope, String url, long lastsync, int ispServerId, int mode, boolean certs,
                    boolean isExclusive, String provName, int clientId, String amType, String amName)
    {
        super(name, id, recordId, allowPasswordSave, needsPasswordSave, username, password, passwordExpiration,
            passwordRefreshToken, endpoint, email, enterprise, status, logoId, scope, url, lastsync,
            ispServerId, mode, certs, isExclusive, provName, clientId, amType, amName);
    }

    @Override
    public void init(ClientContext context) {
        // Base init runs first so the context and account fields are in place before the EAS setup
        // reads them.
        super.init(context);

        // Statuses 1 and 0 skip setup. Any other status rebuilds the sync process with no relay
        // listener as an existing login: status 4 goes through validation or policy download, and
        // other statuses are set to 3 and pinged.
        if (m_accountStatus != 1 &&
            m_accountStatus != 0) {
            initEASSyncProcess(null, null, null, false);

            // When the stored preference says IAS is on, the IAS ping controller is put in place.
            // switchOnIASService returns early if it is already there.
            if (getEasAccountPreferences().isIASenabled()) {
                switchOnIASService();
            }
        }
    }

    @Override
    protected void initWithContext(ClientContext context) {
        super.initWithContext(context);

        // The null check keeps a repeated initWithContext from replacing the executor.
        if(mTaskExecutor == null) {
            mTaskExecutor = new EasLegacyTaskExecutor(m_context.getTaskManager());
        }
    }

    /*
     * createClientService() - return service specific for syncing to cache
     */
    @Override
    public Z7ClientService createClientService(short contentType) {
        // Mail, calendar and contacts each get an EAS data store over the shared cache. Any other
        // content type throws IllegalArgumentException, so callers may pass only these three.
        Z7ClientService ds = null;
        switch (contentType) {
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                ds = new EasClientMailSyncDataStore(m_context, m_cache);
                break;
            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                ds = new EasClientCalendarSyncDataStore(m_context, m_cache);
                break;
            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                ds = new EasClientContactSyncDataStore(m_context, m_cache);
                break;
            default:
                throw new IllegalArgumentException("Incompatible content id:"+contentType);
        }


        return ds;
    }

    @Override
    protected Z7ClientSyncTxLog createClientSyncTxLog(AccountDataCache txLogStore, Z7LogChangeMerger logChangeMerger, short contentType, Z7SyncServiceInfo syncServiceInfo) {
        // The transaction log uses the sync map of the given service info, plus the store, merger
        // and content type passed in.
        return new EasClientSyncTxLog(syncServiceInfo.getSyncMap(), txLogStore, logChangeMerger, contentType);

    }


    @Override
    protected TaskQueue createTaskQueue(ConnectionContext connectionContext) {
        // The inherited queue is returned and still serves relay tasks. The EAS queue shares its
        // looper and wakelock owner and is kept in mEasTaskQueue for getTaskQueue.
        TaskQueue l_tq = super.createTaskQueue(connectionContext);

        mEasTaskQueue = new TaskQueue(connectionContext.getLooper(), connectionContext.getWakelockOwner(), new AlwaysConnectedHandler());

        return l_tq;
    }

    @Override
    protected boolean isAlwaysOnline() {
        // Returns true unless the client's trigger preference is set; it defaults to false, so the
        // account is always online by default.
        return ! Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(getServiceContext().getContext(), getClientId()).getBoolean("push_android_enable_trigger", false);
    }

    @Override
    protected SDSyncContentHandlerImpl getSDSyncContentHandler(short contentType, Z7ClientSyncDataStore ds, SDSyncServiceInfo serviceInfo, Z7SyncMap syncMap, Z7ClientSyncTxLog syncTxLog) {
        // Every handler gets this account, the client handler kind and the flag true. Only the
        // class depends on the content type.
        EasSDSyncContentHandlerImpl sch;

        switch (contentType) {
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                sch = new EasEmailSyncContentHandler(this, m_context, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT, syncMap, ds, serviceInfo, syncTxLog, true);
                break;
            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                sch = new EasCalendarSyncContentHandler(this, m_context, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT, syncMap, ds, serviceInfo, syncTxLog, true);
                break;
            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                sch = new EasContactsSyncContentHandler(this, m_context, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT, syncMap, ds, serviceInfo, syncTxLog, true);
                break;
            default:
                //We're using email sync handler here as a mock for indentifying account status.
                //Specific content services handling will happen appropriately inside mock handler.
                sch = new EasEmailSyncContentHandler(this, m_context, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT, syncMap, ds, serviceInfo, syncTxLog, true);
                break;
        }
        return sch;
    }

    @Override
    public String toString() {
        return "[EASAccount][" + m_name + " id:" + m_id + "]";
    }

    @Override
    protected Z7ClientSettingsMediator createSettingsMediator(ClientContext context, Z7TransportAddress endPointAddress) {

        // The mediator comes from internalCreateSettingsMediator and gets an
        // EASServiceSetupHandler, which sends setup callbacks back to this account's own methods.
        Z7ClientSettingsMediator settingMediator = internalCreateSettingsMediator(context, endPointAddress);
        settingMediator.setServiceSetupHandler(createServiceSetupHandler());

        return settingMediator;
    }

    Z7ClientSettingsMediator internalCreateSettingsMediator(ClientContext context, Z7TransportAddress endPointAddress) {
        return new EASClientSettingsMediator(context, this, endPointAddress);
    }


    EASServiceSetupHandler createServiceSetupHandler() {
        return new EASServiceSetupHandler();
    }

    public ConnectionManager getConnectionManager() {
        // The lock makes sure only one connection manager is built even when threads race. A
        // device id saved at an earlier login is applied, so the connection keeps using the same
        // id; on a new login initEASSyncProcess saves the id the connection info holds.
        synchronized (mConnectionManagerLock) {
            if(mConnectionManager == null) {
                mConnectionManager = new AndroidConnectionManager(m_context.getContext());

                // set device id
                String easDeviceId = getEasAccountPreferences().getEasDeviceId();
                if (easDeviceId != null) {
                    mConnectionManager.getEasConnectionInfo().setDeviceId(easDeviceId);
                }
            }
        }
        // Read outside the lock. The field is never reset in this class, so once built the same
        // manager is always returned.
        return mConnectionManager;
    }

    @Override
    public void activateService(short contentType, boolean state) {
        // Each of the three state methods clears the active requests and then sets state 1, 4 or 0
        // through setServiceState, which also updates the folder sync modes.
        m_activeRequests.clear();
        setServiceState(contentType, (short) 1);
    }

    @Override
    public void pauseService(short contentType, boolean pauseParent) {
        m_activeRequests.clear();
        setServiceState(contentType, (short) 4);
    }

    @Override
    public void disableService(short contentType, boolean disableParent) {
        m_activeRequests.clear();
        setServiceState(contentType, (short) 0);
    }

    //Should not be used for Eas protocol
    @Override
    protected void holdServerUpdateContactsService(boolean doHold) {
      //DO NOTHING for Eas
    }

    @Override
    public void updateServiceStatesFromExternalStates() {
        // The request lists are cleared only after the base class has applied the external states.
        super.updateServiceStatesFromExternalStates();
        m_activeRequests.clear();
        m_pendingRequests.clear();
    }

    @Override
    protected void onPreferredTruncationTimeChanged(final int oldValue, final int newValue) {

        // The change is run through ClientConfigurationManager.runAsSelf.
        ClientConfigurationManager.runAsSelf(new Runnable() {

            @Override
            public void run() {
                doPreferredTruncationTimeChange(oldValue, newValue);
            }
        });
    }

    private void doPreferredTruncationTimeChange(int oldValue, int newValue) {
        // Equal values return without work. Otherwise each subscribed email folder that has both a
        // local sync key and a Z7 folder id is switched off and then on again, each pass going
        // through updateEmailFolderSyncMode. Example: folders with ids 5 and 9 give {5:false,
        // 9:false}, then {5:true, 9:true}.
        if(oldValue != newValue) {

            List<Folder> syncFolders = getSubscribedFolderList(ExchangeSyncTask.SyncTarget.Email);

            if(!syncFolders.isEmpty()) {
                KeyMapper easKeyMapper = getEasAccountPreferences().getKeyMapper();
                FolderMapper folderMapper = new FolderMapper(this);

                int folderId;
                int syncId;
                Map<Integer, Boolean> syncModes = new HashMap<Integer, Boolean>();
                for(Folder folder : syncFolders) {
                    syncId = easKeyMapper.getLocalKey(folder.getServerId());
                    // A folder is skipped when its server id maps to no positive sync key or its
                    // Z7 folder id is not positive.
                    if(syncId > 0) {
                        folderId = folderMapper.getZ7FolderLocalId(folder);
                        if(folderId > 0) {
                            syncModes.put(folderId, false);
                        }
                    }
                }

                if(!syncModes.isEmpty()) {
                    this.updateEmailFolderSyncMode(syncModes);

                    // The same map is flipped in place through setValue, so the second call covers
                    // exactly the same folder ids.
                    Iterator<Map.Entry<Integer, Boolean>> iter = syncModes.entrySet().iterator();
                    while(iter.hasNext()) {
                        Map.Entry<Integer, Boolean> syncMode = iter.next();
                        syncMode.setValue(true);
                    }

                    this.updateEmailFolderSyncMode(syncModes);
                }
            }
        }
    }

    /**
     * Collects the sync_id of every Sync row with this folder id, this account id and date_type
     * 101. The list is empty when the query returns no cursor or no rows.
     */
    private List<Integer> getNativeId(long folderId) {
        List<Integer> result = new LinkedList<Integer>();

        String selection = "folder_id=" + folderId + " AND account_id=" + m_id
        + " AND date_type=101";

        Cursor c = m_context.getContext().getContentResolver().query(Z7Content.Sync.CONTENT_URI,
            new String[] {"sync_id"}, selection, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        result.add(c.getInt(0));
                    } while (c.moveToNext());
                }
            }
            finally {
                // Closing in finally releases the cursor even when reading a row throws.
                c.close();
            }
        }
        return result;
    }

    @Override
    public Z7Result setServiceState(short contentType, short sstate) {
        Z7Logger.v(TAG, "setServiceState");

        // The EAS follow-up runs only when the base call did not fail.
        Z7Result res = super.setServiceState(contentType, sstate);
        if (!Z7Result.Z7_FAILED(res)) {

            // Only calendar and contacts map to a sync target. For any other content type the
            // target is null and no folder update happens here; for states 0, 1 and 4 the folder
            // sync modes are pushed again.
            ExchangeSyncTask.SyncTarget folderSyncTarget = getSyncTargetFromContentId(contentType);

            if(folderSyncTarget != null) {
                switch (sstate) {
                    case 0:
                    case 1:
                    case 4:
                        updateFolderSyncStatus(contentType);
                        break; 
                }    
            }            
        }

        return res;
    }

    private void updateFolderSyncStatus(short contentType) {

        // Reads the content type's current folder sync modes. Mail ids are unwrapped to int keys,
        // calendar passes the identifiers as they are, and contacts only re-checks the ping
        // subscriptions.
        Z7ClientSyncDataStore clientSyncDataStore = m_cache.getDataStore(contentType);
        Map<Z7SyncFolderIdentifier, Boolean> folderSyncModes = clientSyncDataStore.getFolderSyncModes();

        switch (contentType) {
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                Map<Integer, Boolean> emailFolderSyncModes = new HashMap<Integer, Boolean>();

                // Each key is cast to Z7MailFolderIdentifier; a key of another type would throw
                // ClassCastException.
                for (Map.Entry<Z7SyncFolderIdentifier, Boolean> syncMode : folderSyncModes.entrySet())
                    emailFolderSyncModes.put(((Z7MailFolderIdentifier)syncMode.getKey()).getId(), syncMode.getValue());

                updateEmailFolderSyncMode(emailFolderSyncModes);
                break;

            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                updateCalendarFolderSyncMode(folderSyncModes);
                break;

            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                updateFolderSubscriptions(ExchangeSyncTask.SyncTarget.Contacts);
                break;
        }
    }
    
    /**
     * Get subscribed folders (e.g. folders whose sync mode is on)
     * 
     * @return syncable folders
     */
    public List<Folder> getSubscribedFolderList() {
        
        // Restores the whole stored folder list and keeps only syncable folders. A null restore
        // gives an empty list, never null.
        FolderSerializer fs = getEasAccountPreferences().getFolderSerializer();
        List<Folder> allFolders = fs.restore();
        List<Folder> syncFolders = new ArrayList<Folder>();
        
        if (allFolders != null) {
            for (Folder f : allFolders) {
                if (f.isSyncable()) {
                    syncFolders.add(f);
                }
            }            
        }
        return syncFolders;
    }
    
    /**
     * Get subscribed folders (e.g. folders whose sync mode is on)
     * 
     * @return syncable folders
     */
    private List<Folder> getSubscribedFolderList(ExchangeSyncTask.SyncTarget contentTarget) {
        
        // Same syncable filter as above, applied only to the folders of one sync target.
        List<Folder> folderList = new ArrayList<Folder>();
        
        List<Folder> folders = getFolderListByTarget(contentTarget);
        
        for (Folder f : folders) {
            if (f.isSyncable()) {
                folderList.add(f);
            }
        }
        return folderList;
    }

    /**
     * Get unsubscribed folders (e.g. folders whose sync mode is off)
     * 
     * @return non-syncable folders
     */
    private List<Folder> getUnsubscribedFolderList(ExchangeSyncTask.SyncTarget contentTarget) {
        
        // The complement of getSubscribedFolderList(target): only folders whose sync mode is off.
        List<Folder> folderList = new ArrayList<Folder>();
        
        List<Folder> folders = getFolderListByTarget(contentTarget);
        
        for (Folder f : folders) {
            if (!f.isSyncable()) {
                folderList.add(f);
            }
        }
        return folderList;
    }

    /**
     * @param contentTarget
     * @return list of folders
     */
    private List<Folder> getFolderListByTarget(ExchangeSyncTask.SyncTarget contentTarget) {
        FolderSerializer fs = getEasAccountPreferences().getFolderSerializer();
        return fs.getFoldersByContentTarget(contentTarget);
    }

    private ExchangeSyncTask.SyncTarget getSyncTargetFromContentId(short contentId) {
        // Mail and every other content id give null, which callers read as no folder-based target.
        ExchangeSyncTask.SyncTarget contentTarget = null;

        switch (contentId) {
            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                contentTarget = ExchangeSyncTask.SyncTarget.Calendar;
                break;
            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                contentTarget = ExchangeSyncTask.SyncTarget.Contacts;
                break;
        }   
        return contentTarget;
    }

    /**
     * Empty and without a super call, so enabling calendar clears no calendar data for EAS
     * accounts.
     */
    @Override
    protected void clearCalendarDataOnServiceEnable() {
    }

    @Override
    public void createServiceStates(byte[] bytes) {
        super.createServiceStates(bytes);
    }

    public EASAccountPreferences getEasAccountPreferences() {
        // The first access calls initDefaultSettings on the new preferences. Creation is not
        // synchronized.
        if(mEASAccountPreferences == null) {
            mEASAccountPreferences = new EASAccountPreferences(m_context.getContext(), this);
            mEASAccountPreferences.initDefaultSettings();
        }
        return mEASAccountPreferences;
    }

    public EasEventHandler getEasEventHandler() {
        if(mEasEventHandler == null) {
            // Created lazily; deleteAccountData sets it to null so a later access builds a new
            // handler.
            mEasEventHandler = new EasEventHandler(this);
        }
        return mEasEventHandler;
    }

    public IActiveSyncService getActiveSyncService() {
        // Null until initEASSyncProcess has created the service.
        return mAsService;
    }

    @Override
    /**
     * Entry point for finalizing login process
     */
    public void finalizeLoginProcess(ResponseListener relayLoginListener, List<Short> services, IntArrayMap serviceParameters, boolean isNewLogin) {
        //update account info in prefs db
        m_context.getSystemDataCache().saveOrUpdateDbAccount(this);

        // The EAS setup always runs. For an existing login with token auth, the base finalization
        // also runs here with isNewLogin false. In the other cases the base finalization waits for
        // finalizeEasLoginProcess.
        initEASSyncProcess(relayLoginListener, services, serviceParameters, isNewLogin);
        
        if (!isNewLogin && getAuthType() == EasConnectionInfo.AuthType.AUTH_TYPE_TOKEN) {
            super.finalizeLoginProcess(relayLoginListener, services, serviceParameters, false);
        }
    }

    private void initEASSyncProcess(ResponseListener relayLoginListener, List<Short> services, IntArrayMap serviceParameters, boolean isNewLogin) {
        // Any exception during setup is logged and turned into a provisioning failure, which logs
        // the account out and dispatches a failure callback.
        try {

            Z7Logger.d(TAG, "initEASSyncProcess");

            // create relay login notification info

            RelayLoginNotificationInfo relayLoginInfo = createRelayLoginNofificationInfo(relayLoginListener, services, serviceParameters, isNewLogin);

            // set connection info
            EasConnectionInfo easConfig = getConnectionManager().getEasConnectionInfo();
            // Connection info is reloaded from the account fields on every call. No stored refresh
            // token means basic auth, otherwise token auth. The policy key comes from stored
            // provision data and is null when there is none.
            easConfig.setHostName(m_url);
            easConfig.setLogin(m_username);
            easConfig.setPassword(getPassword(), TextUtils.isEmpty(m_passwordRefreshToken) ? EasConnectionInfo.AuthType.AUTH_TYPE_BASIC : EasConnectionInfo.AuthType.AUTH_TYPE_TOKEN);
            easConfig.setTrustSsl(m_doCerts);
            ProvisionData provisionData = getEasAccountPreferences().getAccountPolicies();
            easConfig.setPolicyKey(provisionData == null ? null : provisionData.getPolicyKey());

            // Protocol version and command list are applied only once the account is validated. An
            // empty or unusable value is logged and the connection info keeps what it had.
            if (getEasAccountPreferences().isAccountValidated()) {
                String supportedVersions = getEasAccountPreferences().getSupportedVersions();
                if(!TextUtils.isEmpty(supportedVersions)) {
                    Z7Logger.d(TAG, "Server supports EAS version: " + supportedVersions);
                    try {
                        easConfig.setupProtocolVersion(supportedVersions);
                    } catch (EasException e) {
                        Z7Logger.e(TAG, "Can't determine EAS version.", e);
                    }
                }else {
                    Z7Logger.e(TAG, "Can't determine EAS version.");
                }
                //Get EAS commands supported by server
                String supportedCommands = getEasAccountPreferences().getSupportedCommands();
                // An empty command string leaves the supported commands in the connection info
                // unchanged.
                if(!TextUtils.isEmpty(supportedCommands)) {
                    Z7Logger.d(TAG, "Server supports EAS commands: " + supportedCommands);
                    easConfig.setupSupportedCommands(supportedCommands);
                }else {
                    Z7Logger.e(TAG, "Can't determine supported EAS commands.");
                }
            }

            // obtain eas service
            final EasSyncService easService;
            // Looked up by account id in the factory. An existing service is reused, so its
            // listeners and traffic observer are not registered a second time.
            EasSyncService service = getEasService();

            if(service == null) {
                ConnectionManager connectionManager = getConnectionManager();
                this.mAsService = new ExchangeActiveSyncServiceImpl(connectionManager);
                this.mResponseHandlerFactory = new Z7EasResponseHandlerFactory(this);
                easService = EasSyncServiceFactory.getInstance().createEasService(connectionManager, getAccountId());
                mPingListener = new PingListenerImpl(getEasEventHandler());

                final IPingController pingController = easService.getPingController();
                pingController.setPingListener(mPingListener);

                if (mConnectionEventListener != null) {
                    m_context.removeConnectionEventListener(mConnectionEventListener);
                }
                // The listener remembers the last event. Any change in the connected flag or
                // connection type resets the ping timeout, and only a change of mNetworkAvailable
                // reaches the connector and switches push.
                mConnectionEventListener = new ConnectionEventListener() {
                    // Start as false and null, so the first event is compared against these
                    // defaults.
                    boolean isConnected;
                    Network.ConnectionType connectionType;
                    @Override
                    public void onConnectionEvent(boolean isConnected, Network.ConnectionType connection_type) {
                        if (this.isConnected != isConnected
                            || connectionType != connection_type) {
                            pingController.resetPingTimeout();
                        }
                        this.isConnected = isConnected;
                        this.connectionType = connection_type;
                        // trigger EAS-specific state change actions
                        if (isConnected && connection_type != Network.ConnectionType.NOT_CONNECTED) {
                            // Connected means the flag is true and the type is not NOT_CONNECTED.
                            // Push is started again only when mPushEnabled is set; losing the
                            // network always turns push off.
                            if (!mNetworkAvailable) {
                                mNetworkAvailable = true;
                                easService.getConnector().networkAvailable(true);

                                if (mPushEnabled) {
                                    enablePush(easService);
                                }
                            }
                        } else {
                            if (mNetworkAvailable) {
                                mNetworkAvailable = false;
                                easService.getConnector().networkAvailable(false);

                                disablePush(easService);
                            }
                        }
                    }
                };
                m_context.addConnectionEventListener(mConnectionEventListener);
                // The endpoint state observes EAS traffic on the connector.
                easService.getConnector().addEasTrafficObserver(getEndpointState());
            } else {
                easService = service;
            }

            // A new login turns push on. The ping controller is enabled at once only when the
            // network is up; otherwise the connection listener enables it when the network
            // returns.
            if (isNewLogin) {
                this.mPushEnabled = true;

                if(mNetworkAvailable) {
                    easService.getPingController().enablePush();
                }
            }

            if(isNewLogin) {
                // Saves the device id now in the connection info, so getConnectionManager applies
                // it again after a restart.
                getEasAccountPreferences().setEasDeviceId(easConfig.getDeviceId());
            }

            // A new login or status 4 goes to policy download when the account is already
            // validated, and to server validation otherwise; both carry relayLoginInfo so the end
            // of login can reach the listener.
            if (isNewLogin || m_accountStatus == 4) {
                if (getEasAccountPreferences().isAccountValidated()) {
                    // Start policies downloading
                    getEasEventHandler().scheduleDownloadPolicies(relayLoginInfo);
                }
                else {
                    // validate account on server
                    getEasEventHandler().scheduleValidateAccount(relayLoginInfo);
                }

            } else {
                // Any other status becomes 3 and gets a ping. setStatus schedules its own ping
                // only when the status changes, so the explicit call covers an account that is
                // already at 3.
                setStatus((byte) 3);
                schedulePing();
            }

            // Both managers are started only if missing, so calling setup again does not start
            // duplicates.
            if(mValidateAccountManager == null) {
                mValidateAccountManager = new ValidateAccountManager(this);
                mValidateAccountManager.start();
            }

            if(mSettingSyncManager == null) {
                mSettingSyncManager = new EasSettingSyncManager(this);
                mSettingSyncManager.start();
            }

            // The always-online flag is read again from the client preference on each setup.
            getEndpointState().setAlwaysOnline(isAlwaysOnline());
        } catch (Exception ex) {
            ex.printStackTrace();
            handleProvisioningFailed(new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
                Z7Result.Z7_E_FAIL, ex.getMessage(), ex));
        }
    }

    /**
     * Here we create relay login notification info. This notification may be used later for notifying UI about
     * login or 1st full sync or any other important event.
     *
     * @param relayLoginListener UI object which is the listener of the event
     * @param services the list of subscribed for services
     * @param isNewLogin is a new or existing account
     */
    private RelayLoginNotificationInfo createRelayLoginNofificationInfo(ResponseListener relayLoginListener, List<Short> services, IntArrayMap serviceParameters, boolean isNewLogin) {
        // Normalizes the service list. Null becomes a new list, mail, calendar, contacts and GAL
        // are added when missing, and IAS is added or removed to match the server settings. A
        // non-null list is changed in place. Example: [mail, IAS] with IAS off becomes [mail,
        // calendar, contacts, GAL].
        if (services == null) {
            services = new ArrayList<Short>(5);
        }

        if (!services.contains(Z7Constants.Z7_CONTENT_ID_MAIL)) {
            services.add(Z7Constants.Z7_CONTENT_ID_MAIL);
        }

        if (!services.contains(Z7Constants.Z7_CONTENT_ID_CALENDAR)) {
            services.add(Z7Constants.Z7_CONTENT_ID_CALENDAR);
        }

        if (!services.contains(Z7Constants.Z7_CONTENT_ID_CONTACTS)) {
            services.add(Z7Constants.Z7_CONTENT_ID_CONTACTS);
        }

        if (!services.contains(Z7Constants.Z7_CONTENT_ID_GAL)) {
            services.add(Z7Constants.Z7_CONTENT_ID_GAL);
        }

        if (services.contains(Z7Constants.Z7_CONTENT_ID_IAS)) {
            if (!m_context.getServerSettings().isIASEnabled()) {
                Z7Logger.d(TAG, "IAS is not activated in branding. removing IAS service");
                // Short.valueOf makes this List.remove(Object), which removes the element; a plain
                // short would widen to int and call remove(index).
                services.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_IAS));
            }
        } else {
            if (m_context.getServerSettings().isIASEnabled()) {
                Z7Logger.d(TAG, "adding IAS service to the list of activating services");
                services.add(Short.valueOf(Z7Constants.Z7_CONTENT_ID_IAS));
            }
        }

       return new RelayLoginNotificationInfo(relayLoginListener, services, serviceParameters,isNewLogin);
    }

    @Override
    protected boolean isServiceSupported(short contentType) {
        // check to see if its GAL service and if it is supported by server

        if (contentType == Z7Constants.Z7_CONTENT_ID_GAL && !getEasService().getConnectionInfo().isGalSupported()) {
            return false;
        } else {
            return super.isServiceSupported(contentType);
        }
    }

    /*
     * initAccountFeatures() - used to collect any account specific features that may be included based on exchange versions, etc.
     */
    @Override
    protected void initAccountFeatures() {

        // The HTML feature depends on server support. The follow-up feature needs protocol 2007 or
        // later, since isFollowUpFeatureSupported always returns true.
        if (getEasService().getConnectionInfo().supportsHtml()) {
            addHtmlFeature();
        }

        if(!getEasService().getConnectionInfo().isProtocolVersionUnder2007()) {
            if (isFollowUpFeatureSupported()) {                
                addFollowUpFeature();
            }
        }
    }

    private void addFollowUpFeature() {
          // Records "favorite" as a supported feature for this account's logo id in the account's
          // shared preferences.
          Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id);
          EmailFeatureSettings followupFeaturesSettings = new EmailFeatureSettings(m_logoId,
            new SharedPreferencesConfiguration(prefs));
          followupFeaturesSettings.addSupportedFeature("favorite");
    }

    private boolean isFollowUpFeatureSupported() {
        return true;
    }
    
    public boolean isHotmail() {
        // Reads from the sync service's connection info, so it needs the service to exist.
        return getEasService().getConnectionInfo().isHotmail();
    }

    public void handleProvisioningFailed(Z7Error err) {

        // Logs out first, which stops the managers, cancels alarms and destroys the sync service.
        // It then dispatches a provisioning-failed callback, using the error code's hashCode both
        // in the bundle and as the message argument, and finishes login as failed.
        logout();

        Bundle b = new Bundle();

        b.putParcelable("errorResult", new ErrorResult(err.getErrorCode().hashCode(), err.getMessage(), err.getDescription()));

        CallbackHandler callbackHandler = getServiceContext().getCallbackHandler();

        callbackHandler.dispatchCallback(callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getEventId(),
            err.getErrorCode().hashCode(), 0, null, b), getClientId());

        notifyEasLoginProcessFinished(false);
    }

    @Override
    public void notifyLoginProcessFinished(boolean success) {
        // Only status 4 lets the base notification through here. Other flows report through
        // notifyEasLoginProcessFinished.
        if (m_accountStatus == 4) {
            super.notifyLoginProcessFinished(success);
        }
    }

    public void finalizeEasLoginProcess(RelayLoginNotificationInfo relayLoginInfo) {
        // First registrations and non-token auth get the base finalization with isNewLogin true
        // and then status 3, which schedules a ping when the status changes. Token-auth relogins
        // skip it because finalizeLoginProcess already ran it.
        if (relayLoginInfo.isFirstRegistration() || getAuthType() != EasConnectionInfo.AuthType.AUTH_TYPE_TOKEN) {
            super.finalizeLoginProcess(relayLoginInfo.getRelayLoginListener(), relayLoginInfo.getServices(), relayLoginInfo.getServiceParameters(), true);
            setStatus((byte) 3);
        }
    }

    public void notifyEasLoginProcessFinished(boolean success) {
        // A failed login while the status is 1 removes the account before listeners are told.
        if (!success && m_accountStatus == 1) {
            remove();
        }
        super.notifyLoginProcessFinished(success);
    }

    @Override
    public void updateEmailFolderSyncMode(Map<Integer, Boolean> folderSyncModes) {

        // The base update runs first. Each id is then mapped to its EAS folder with sub-id 0;
        // unmapped ids are dropped, the remaining modes are stored, and the email ping
        // subscription is checked against them.
        super.updateEmailFolderSyncMode(folderSyncModes);

        Map<Folder, Boolean> emailFolderSyncModes = new HashMap<Folder, Boolean>();
        FolderMapper folderMapper = new FolderMapper(this);

        for (int id : folderSyncModes.keySet()) {

            Folder folder = findFolderByZ7ID(new Z7MailFolderIdentifier(id, 0), folderMapper);

            if(folder != null) {
                emailFolderSyncModes.put(folder, folderSyncModes.get(id));
            }
        }

        if(!emailFolderSyncModes.isEmpty()) {
            updateFolderSyncModes(emailFolderSyncModes);
        }

        updateFolderSubscriptions(ExchangeSyncTask.SyncTarget.Email);
    }

    private void updateFolderSubscriptions(ExchangeSyncTask.SyncTarget contentTarget) {

        // Compares the ping controller's subscribed folders for one target with the stored
        // syncable flags. The first mismatch cancels the running EAS sync, drops all subscriptions
        // and pings with reason 2. executePing then subscribes every syncable folder, because the
        // controller has none left.
        boolean subscriptionIsOutOfDate = false;

        Folder[] folders = getEasService().getPingController().getSubscribedFolders();
        HashMap<String, Folder> subscribedFolders = new HashMap<String, Folder>();

        for(Folder folder : folders) {
            if(folder.getContentTarget() == contentTarget) {
                subscribedFolders.put(folder.getServerId(), folder);
            }
        }

        FolderSerializer fs = getEasAccountPreferences().getFolderSerializer();
        List<Folder> emailFolders = fs.getFoldersByContentTarget(contentTarget);

        boolean isSubscribed;

        for(Folder folder : emailFolders) {
            // Only stored folders are checked. A subscribed folder missing from the stored list
            // does not count as a mismatch here.
            isSubscribed = subscribedFolders.get(folder.getServerId()) != null;
            if(folder.isSyncable() != isSubscribed) {
                subscriptionIsOutOfDate = true;
                break;
            }
        }
        // If folder subscriptions is out of date, we have just unsubscribe and resubscribe to all folders.
        if(subscriptionIsOutOfDate) {
            getServiceContext().getTaskManager().cancelEASSync(this);
            getEasService().getPingController().unsubscribeAll();
            schedulePing(2);
        }
    }

    private void updateFolderSyncModes(Map<Folder, Boolean> folderSyncModes) {
        Map.Entry<Folder, Boolean> entry;

        // Each new mode is written through the folder serializer, which getSubscribedFolderList
        // and updateFolderSubscriptions read back later.
        FolderSerializer fs = getEasAccountPreferences().getFolderSerializer();

        for(Iterator<Map.Entry<Folder, Boolean>> iterator = folderSyncModes.entrySet().iterator(); iterator.hasNext();) {

            entry = iterator.next();
            Folder folder = entry.getKey();

            fs.setFolderSyncMode(folder, entry.getValue());
        }
    }

    @Override
    public void updateCalendarFolderSyncMode(
            Map<Z7SyncFolderIdentifier, Boolean> folderSyncModes) {
        // Calendar modes go through a CalendarFolderMapper. Only folders whose mode really changes
        // are written, and ids without a mode or without a folder are skipped.
        super.updateCalendarFolderSyncMode(folderSyncModes);

        FolderMapper folderMapper = new CalendarFolderMapper(this);
        Map<Folder, Boolean> emailFolderSyncModes = new HashMap<Folder, Boolean>();

        // While the calendar service is disabled, all calendar folders are switched off.
        boolean isCalendarEnabled = isServiceEnabled(Z7Constants.Z7_CONTENT_ID_CALENDAR);
        for(Z7SyncFolderIdentifier id : folderSyncModes.keySet()) {
            Folder folder = findFolderByZ7ID(id, folderMapper);

            // Example: with calendar disabled, an entry {id: true} gives false, and the folder is
            // written only if it is still syncable.
            Boolean newFolderSyncMode = isCalendarEnabled ? folderSyncModes.get(id) : false;

            if(newFolderSyncMode != null && folder != null) {
                // The Boolean is unboxed to compare with the primitive, so values are compared
                // rather than references.
                if(newFolderSyncMode != folder.isSyncable()) {
                    emailFolderSyncModes.put(folder, newFolderSyncMode);
                }
            }
        }

        if(!emailFolderSyncModes.isEmpty()) {
            updateFolderSyncModes(emailFolderSyncModes);
        }

        updateFolderSubscriptions(ExchangeSyncTask.SyncTarget.Calendar);
    }

    public EasSyncService getEasService() {
        // Looked up by account id on each call. It returns null after logout destroys the service,
        // which some callers check for.
        return EasSyncServiceFactory.getInstance().getEasService(m_id);
    }

    public IZ7AppointmentDao getAppointmentDao() {
        // A new DAO is built on every call over the calendar sync store, which is cast to the
        // calendar store type.
        IZ7AppointmentDao appointmentDao = new Z7AppointmentDaoImpl(
                (Z7ClientCalendarSyncDataStore)getCache().getSyncDataStore(Z7Constants.Z7_CONTENT_ID_CALENDAR));
        return appointmentDao;
    }

    
    public Z7ClientMailSyncDataStore getEmailSyncDataStore() {
        // Builds the mail store and handler on demand when the cache has none yet.
        Z7ClientSyncDataStore ds = getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
        if ( ds == null ) {
            initDataStoreAndSyncHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
            ds = getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
        }
        return ((Z7ClientMailSyncDataStore)ds);
    }

    /**
     * Helper method for finding an Eas folder by Z7SyncFolderIdentifier id
     *
     * @param id a Z7SyncFolderIdentifier for a folder that we searching for
     * @return EasFolder object if the search returned a folder. Null otherwise
     */
    private Folder findFolderByZ7ID(Z7SyncFolderIdentifier id, FolderMapper folderMapper) {
        //The method tries to find a match between Z7SyncFolderIdentifier and
        //a folder by mapping local Z7 id to server key and then by getting a folder by server key

        Folder result = null;
        String key;

        // The mapper turns the Z7 id into an EAS server key, and the serializer looks up that key.
        // The result is null when no stored folder has the key.
        key = folderMapper.getEasServerKey(id);
        result = getEasAccountPreferences().getFolderSerializer().getFolder(key);

        return result;
    }

    public void handleSuccessfulConnection(SDTask.Type successTaskType) {
        Z7Logger.d(TAG, "handleSuccessfulConnection.");

        // Under the reconnect lock the account is marked online, the backoff is reset and the
        // transport activity time is reset.
        synchronized(mReconnectionInterval) {

            mIsOnline = true;
            updateOnlineState();

            mReconnectionInterval.reset();

            //Reset the transport's last activity time
            getClientContext().getConnectionContext().getConnectionManager().getTransport().getTransport().resetlastActivityTime();

            // A pending reconnect is cancelled. A ping follows unless the successful task was a
            // folder sync or content sync.
            if(mReconnectScheduled) {
                cancelDelayedReconnect();

                /*
                 * Ping is not run here if the successful task was a FolderSync or content sync.
                 */
                if(!(successTaskType == SDTask.Type.EAS_FOLDER_SYNC ||
                    successTaskType == SDTask.Type.EAS_SYNC_CONTENT)) {
                    schedulePing();
                }
            }
        }
    }

    @Override
    public ContentValues createMeetingResponse(int folderId, int messageId, int action, String subject) {
        // Passes 0 as the extra last argument of the base five-argument method.
        return super.createMeetingResponse(folderId, messageId, action, subject, 0);
    }

    /**
     * This helper method initiates ping timeout event to be executed after spacified estimatedDelay
     * (this estimate delay is usually taken from ping controller requesting us to reschedule a ping).
     *
     * @param estimatedDelay
     */
    public void schedulePingTimeoutEvent(long estimatedDelay) {
        Z7Logger.d(TAG, "Scheduling Ping timeout... delay=" + estimatedDelay+"ms (" + (estimatedDelay/1000) + "s)");
        
        // The delay goes into the source the callback was created with, and the same value is
        // given to restartFailedPing when the alarm fires.
        mEasPingTimeoutSource.setDelay(estimatedDelay);

        this.mEasPingTimeoutCallback = scheduleDelayedTaskWithAlarmManager(
            mEasPingTimeoutCallback,
            ALARM_TASK_EAS_PING_TIMEOUT,
            new Runnable() {
                @Override
                public void run() {
                    Z7Logger.d(TAG, "EAS ping timeout triggered. restarting ping...");
                    getEasService().restartFailedPing(mEasPingTimeoutSource.get());
                }
            },
            mEasPingTimeoutSource);
    }

    public void cancelPingTimeoutEvent() {
        // Disables only an enabled callback and keeps the object so it can be re-armed later.
        if(this.mEasPingTimeoutCallback != null && this.mEasPingTimeoutCallback.isEnabled()) {
            Z7Logger.i(TAG, "Cancelling ping timeout alarm...");
            this.mEasPingTimeoutCallback.disable();
        }
    }

    /**
     * Schedule EAS reconnect with the default delayed reconnect timeout
     */
    public void scheduleEasDelayedReconnect() {
        // Always 900000 ms, whatever the backoff state.
        scheduleEasReconnect(Long.valueOf(DELAYED_RECONNECT_TIMEOUT));
    }

    public void cancelDelayedReconnect() {
        synchronized (mReconnectionInterval) {
            // Clearing the flag under the lock turns an already fired reconnect runnable into a
            // no-op.
            mReconnectScheduled = false;

            if(mEasReconnectCallback != null && mEasReconnectCallback.isEnabled()) {
                Z7Logger.i(TAG, "Pending delayed reconnect found. disabling...");
                mEasReconnectCallback.disable();
            }
        }
    }

    public void scheduleEasReconnect() {
        scheduleEasReconnect(null);
    }

    public void scheduleEasReconnect(Long timeout) {
        Z7Logger.d(TAG, "Scheduling EAS reconnect...");

        // All three alarms are cancelled first, so at most one of ping, reconnect or timeout is
        // pending. cancelDelayedReconnect clears mReconnectScheduled, which is set again just
        // below.
        cancelPingTimeoutEvent();
        cancelDelayedPing();
        cancelDelayedReconnect();

        synchronized(mReconnectionInterval) {
            this.mReconnectScheduled = true;

            // A null timeout takes the next backoff delay. An explicit timeout leaves the backoff
            // unchanged.
            if(timeout == null) {
                // calculate retry intervals
                timeout = this.mReconnectionInterval.get();
            }

            // Example: the 900000 ms delayed reconnect marks the account offline at once, while a
            // 30000 ms backoff delay keeps it online.
            if(timeout.longValue() > IS_ONLINE_TIMEOUT) {
                mIsOnline = false;
                updateOnlineState();
            }

            mEasReconnectDelaySource.setDelay(timeout);

            Z7Logger.i(TAG, "EAS reconnect delay=" + timeout+"ms ("+(timeout/1000)+"s)");
            this.mEasReconnectCallback = scheduleDelayedTaskWithAlarmManager(
                mEasReconnectCallback,
                ALARM_TASK_EAS_RECONNECT,
                new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked again under the lock, so a cancel or a successful
                        // connection between arming and firing makes this run do nothing.
                        synchronized(mReconnectionInterval) {
                            if(!mReconnectScheduled) {
                                return;
                            }
                            mReconnectScheduled = false;
                        }

                        Z7Logger.d(TAG, "EAS reconnect triggered. Re-connecting...");
                        schedulePing();
                    }
                },
                mEasReconnectDelaySource);
        }
    }

    /**
     * Schedule ping with immediate execution
     */
    public void schedulePing() {
        // Reason 0 leaves the user-request bits clear.
        schedulePing(0);
    }

    /**
     * Schedule ping with immediate execution
     */
    public void schedulePing(int syncReason) {
        // A delay of 0 makes scheduleDelayedPing run executePing on the calling thread.
        scheduleDelayedPing(0, syncReason);
    }

    /**
     * Schedule ping with default timeout (~8 mins)
     */
    public void scheduleDelayedPing() {
        scheduleDelayedPing(DELAYED_PING_TIMEOUT, 0);
    }

    /**
     * Schedule ping with specified timeout and some sync reason
     */
    public void scheduleDelayedPing(long timeout, final int syncReason) {
        Z7Logger.i(TAG, "Scheduling delayed ping. timeout=" + timeout+"ms ("+(timeout/1000)+"s)");
        
        // The reconnect is cancelled too, which clears mReconnectScheduled, so a ping and a
        // reconnect are never pending together.
        cancelPingTimeoutEvent();
        cancelDelayedPing();
        cancelDelayedReconnect();

        if(timeout == 0) {
            executePing(syncReason);
        } else {
            synchronized(mReconnectionInterval) {
                // The same 60 s rule as for reconnects: a 480000 ms delayed ping marks the account
                // offline.
                if(timeout > IS_ONLINE_TIMEOUT) {
                    mIsOnline = false;
                    updateOnlineState();
                }
            }

            mDelayedPingSource.setDelay(timeout);

            mDelayedPingCallback = scheduleDelayedTaskWithAlarmManager(
                mDelayedPingCallback,
                ALARM_TASK_DELAYED_PING,
                new Runnable() {
                    @Override
                    public void run() {
                        Z7Logger.i(TAG, "Delayed ping alarm triggered");
                        executePing(syncReason);
                    }
                },
                mDelayedPingSource);
        }
    }

    public void cancelDelayedPing() {
        if(this.mDelayedPingCallback != null && this.mDelayedPingCallback.isEnabled()) {
            Z7Logger.i(TAG, "Pending delayed ping found. disabling...");

            this.mDelayedPingCallback.disable();
        }
    }

    public InactivityCallback scheduleDelayedTaskWithAlarmManager(
        InactivityCallback existingInactivityCallback,
        final String name,
        final Runnable task,
        Source<Long> delaySource) {
        Z7Logger.i(TAG, "Scheduling delayed task with alarm: "+name);

        // The first call creates the callback with this name, delay source and a logging wrapper.
        // Later calls reuse it, so only the runnable given on first creation is ever run and later
        // task arguments are not used. Both branches call onActivityObserved.
        if(existingInactivityCallback == null) {
            InactivityHandler inactivityHandler = getServiceContext().getInactivityHandler();

            existingInactivityCallback = inactivityHandler.createInactivityCallback(name, delaySource, new Runnable() {
                @Override
                public void run() {
                    Z7Logger.i(TAG, "EAS Alarm triggered: "+name);
                    task.run();
                }
            });
            existingInactivityCallback.onActivityObserved();
        } else {
            existingInactivityCallback.onActivityObserved();
        }

        return existingInactivityCallback;
    }

    @Override
    public UidGenerator getUidGenerator() {
        // EAS accounts share the single EasUidGenerator instance.
        return EasUidGenerator.getInstance();
    }

    public IEasResponseHandlerFactory getResponseHandlerFactory() {
        // Null until initEASSyncProcess has built the sync service.
        return mResponseHandlerFactory;
    }
    
    @Override
    protected IReportHandler getReportHandler() {
        // Double-checked under the class lock. The preference is read only while the handler is
        // null and the static flag is still on. A disabled reading makes every account return null
        // from then on without reading again.
        if (mReportHandler == null && sReportingEnabled) {
            synchronized (EASAccount.class) {
                if (mReportHandler == null) {
                    sReportingEnabled = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(
                            getServiceContext().getContext()).getInt(KEY_EAS_REPORTING_ENABLED, 1) == 1;
                    
                    if (sReportingEnabled) {
                        mReportHandler = initReportHandler();       
                    }
                }
            }
        }
        return mReportHandler;
    }
    
    private IReportHandler initReportHandler() {
        // Sets up the mapper, a per-account SQLite handler, an executor on the task manager and an
        // agent that sends reports over the transport with the NOC id and the account id cast to
        // byte. The agent also gets the connection strategy, and only the SQLite handler is
        // returned.
        EasReportingEntityMapper.init();
        
        SQLiteReportHandler reportHandler = new AccountSQLiteReportHandler(getServiceContext().getContext(), m_id);
        
        SchedulerReportExecutor executor = new SchedulerReportExecutor(this, getServiceContext().getTaskManager());
        
        Z7TransportMultiplexerLastSocketActivity transport = getServiceContext().getConnectionManager().getTransport().getTransport();
        ReportingAgent agent = new ReportingAgent(
                executor,
                new SevenTPReportProtocol(transport, ConnectionContext.g_NOCId, (byte)m_id), reportHandler);
        agent.addStrategy(ReportingStrategy.getConnectionStrategy(getServiceContext().getConnectionManager()));
        
        return reportHandler;
    }
       
    @Override
    public void deleteAccountData() {
        // Stored EAS data is cleared and the cached preferences and event handler are dropped, so
        // later access rebuilds them. The base class then deletes its data and the security
        // policies are reduced.
        getEasAccountPreferences().clearAccountData();
        mEASAccountPreferences = null;
        mEasEventHandler = null;
        super.deleteAccountData();

        SecurityPolicyFactory.getSecurityPolicy(getServiceContext().getContext()).reducePolicies(getServiceContext());
    }

    @Override
    public int logout() {
        // Teardown order: stop both managers, remove the connection listener, cancel the three
        // alarms, destroy the sync service, then the base logout. After this getEasService returns
        // null.
        if(mValidateAccountManager != null) {
            mValidateAccountManager.stop();
            mValidateAccountManager = null;
        }
        if(mSettingSyncManager != null) {
            mSettingSyncManager.stop();
            mSettingSyncManager = null;
        }

        if (mConnectionEventListener != null) {
            m_context.removeConnectionEventListener(mConnectionEventListener);
        }

        cancelPingTimeoutEvent();
        cancelDelayedPing();
        cancelDelayedReconnect();

        EasSyncServiceFactory.getInstance().destroyService(m_id);
        return super.logout();
    }

    public void resetPoliciesAccepted() {
        // Back to undefined, so the next currentPoliciesAccepted checks the stored policies again.
        this.mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_NOT_DEFINED;
    }

    public void setPoliciesDownloadPending() {
        this.mPoliciesApprovalStatus = POLICIES_DOWNLOAD_PENDING;
    }

    /**
     * While a download is pending, currentPoliciesAccepted returns false without checking.
     */
    public boolean isPoliciesDownloadPending() {
        return this.mPoliciesApprovalStatus == POLICIES_DOWNLOAD_PENDING;
    }

    public boolean currentPoliciesAccepted() {
        // Checked only when undefined. No stored policies counts as accepted; otherwise the device
        // security policy must report the policy set active. The result stays cached until a reset
        // or pending call.
        if(this.mPoliciesApprovalStatus == POLICIES_APPROVAL_STATUS_NOT_DEFINED) {
            ProvisionData policies = getEasAccountPreferences().getAccountPolicies();
            if(policies == null) {
                mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_ACCEPTED;
            } else {
                SecurityPolicy sp = SecurityPolicyFactory.getSecurityPolicy(getServiceContext().getContext());

                if(sp.isActive(policies.getPolicySet(),null, getServiceContext())) {
                    this.mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_ACCEPTED;
                } else {
                    this.mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_NOT_ACCEPTED;
                }
            }
        }

        return this.mPoliciesApprovalStatus == POLICIES_APPROVAL_STATUS_ACCEPTED;
    }
    public DeviceInformation getDeviceInfo() {

        // Values are read from the transport profile by numeric key, and the OS and its version
        // are joined with a space.
        Z7TransportProfile profile = m_context.getTransportSettings().getProfile();

        DeviceInformation devInfo = new DeviceInformation();
        devInfo.setModel(profile.getString(103));
        String os = profile.getString(6);
        String osVersion = profile.getString(7);
        devInfo.setOs(os +" "+ osVersion);
        devInfo.setOsLanguage(Locale.getDefault().getLanguage());

        String deviceId = profile.getString(104);

        devInfo.setImei(deviceId);

        String model = profile.getString(103);

        // Build.MANUFACTURER is added in front unless the model already starts with it. Example:
        // maker "abc" and model "x1" give "abc x1", while model "abc x1" stays as it is.
        if (!model.startsWith(Build.MANUFACTURER))
        {
            devInfo.setFriendlyName(Build.MANUFACTURER + " " + model);
        }
        else
        {
            devInfo.setFriendlyName(model);
        }

        String phoneNumber = profile.getString(105);

        devInfo.setPhoneNumber(phoneNumber);
        return devInfo;
    }

    @Override
    public void setPassword(String newPassword, Date pwdExpiration, String pwdRefreshToken) {
        // After the base stores the password, the live connection info is updated as well when a
        // service exists. The auth type follows the new refresh token: empty means basic.
        super.setPassword(newPassword, pwdExpiration, pwdRefreshToken);
        // update EAS service config:
        IActiveSyncService easService = getActiveSyncService();
        if(easService != null) {
            EasConnectionInfo easConfig = easService.getConnectionManager().getEasConnectionInfo();
            easConfig.setPassword(newPassword, TextUtils.isEmpty(pwdRefreshToken) ? EasConnectionInfo.AuthType.AUTH_TYPE_BASIC : EasConnectionInfo.AuthType.AUTH_TYPE_TOKEN);
        }
    }

    @Override
    public AttachmentDownloader getAttachmentDownloader() {
        // Created once and then reused for this account.
        if(mAttachmentDownloader == null) {
                Z7Logger.i(TAG, "creating new EASAttachmentDownloader...");
            mAttachmentDownloader = new EASAttachmentDownloaderImpl(this);
        }
        return mAttachmentDownloader;
    }
    
    @Override
    public boolean isExtraFeatureAvailable(String featureName, short mailFolderType) {
        Z7Logger.v(TAG, "EAS Checking extra feature '" + featureName + "' availability for content " + mailFolderType);
        // The disabled check comes first, then the enabled check, then the base class. Example:
        // "sender-name" for mail is false whatever the base says.
        return 
            isEasDisabledFeature(featureName, mailFolderType) ? false :
                isEasEnabledFeature(featureName, mailFolderType) ? true :
                super.isExtraFeatureAvailable(featureName, mailFolderType);
    }

    @Override
    public boolean isExtraFeatureAvailableOnConnector(String feature, short contentType) {
        // Calendar folders are always reported as available; any other pair is left to the base
        // class.
        if(contentType == Z7Constants.Z7_CONTENT_ID_CALENDAR
                && "folders".equals(feature)) {

            return true;
        }

        return super.isExtraFeatureAvailableOnConnector(feature, contentType);
    }


    private boolean isEasEnabledFeature(String feature, short mailFolderType) {
        // "follow-up" is enabled for any content type, while "reply-to" is enabled only for mail.
        return "follow-up".equals(feature) ? isFollowUpFeatureSupported()
                : mailFolderType == Z7Constants.Z7_CONTENT_ID_MAIL
                    && "reply-to".equals(feature);
    }

    private boolean isEasDisabledFeature(String feature, short mailFolderType) {
        return mailFolderType == Z7Constants.Z7_CONTENT_ID_MAIL
                && "sender-name".equals(feature);
    }

    public TaskManager getScheduler() {
        return getServiceContext().getTaskManager();
    }
    

    @Override
    public Z7SyncContentHandler getSyncContentHandler(short contentType) {
        // Falls back to building the data store and handler when the base class has none for this
        // type.
        Z7SyncContentHandler syncContentHandler = super.getSyncContentHandler(contentType);
        if (syncContentHandler == null) {            
            syncContentHandler = initDataStoreAndSyncHandler(contentType);
        }
        return syncContentHandler;
    }

    @Override
    public LegacyTaskExecutor getTaskExecutor() {
        return mTaskExecutor;
    }

    @Override
    public void onDisconnect() {
        // Offline and push-off are set before the base disconnect runs.
        mIsOnline = false;
        changePushMode(false);
        super.onDisconnect();
    }

    @Override
    public void onConnect() {
        // Online and push-on are set before the base connect runs.
        mIsOnline = true;
        changePushMode(true);
        super.onConnect();
    }

    /**
     * Push state changes only on a real transition. A connect enables push when it is off, and
     * starts the controller only if the network is up. A disconnect turns push off when it is on.
     * Without a service, only a warning is logged.
     */
    private void changePushMode(boolean connected) {
        final EasSyncService easService = getEasService();

        if(easService != null) {
            if (shouldEnablePush(connected)) {
                this.mPushEnabled = true;

                if(mNetworkAvailable) {
                    enablePush(easService);
                }
            } else if(shouldDisablePush(connected)) {
                this.mPushEnabled = false;
                disablePush(easService);
            }
        } else {
            Z7Logger.w(TAG, "CANNOT STOP OR START PING! EAS account seems to be removed!");
        }
    }


    protected void disablePush(EasSyncService easService) {
        // Turning push off also cancels all three pending alarms, so no timer starts a ping
        // afterwards.
        easService.getPingController().disablePush();

        cancelPingTimeoutEvent();
        cancelDelayedPing();
        cancelDelayedReconnect();
    }

    protected void enablePush(EasSyncService easService) {
        // A ping is scheduled right away after the controller enables push.
        easService.getPingController().enablePush();
        schedulePing();
    }

    protected boolean shouldDisablePush(boolean connected) {
        return !connected && mPushEnabled;
    }

    protected boolean shouldEnablePush(boolean connected) {
        return connected && !mPushEnabled;
    }

    @Override
    public Z7Result processServiceStateChange(short contentType, short serviceState) {
        // The IAS preference is saved either way. Enabling also installs the IAS controller;
        // disabling only clears the preference and leaves the current controller in place.
        if(Z7Constants.Z7_CONTENT_ID_IAS == contentType) {
            if(serviceState == 1) {
                getEasAccountPreferences().setIASEnabled(true);
                switchOnIASService();
            } else {
                getEasAccountPreferences().setIASEnabled(false);
            }
        }
        return super.processServiceStateChange(contentType, serviceState);
    }

    private void switchOnIASService() {
        final EasSyncService easService = getEasService();
        if (easService == null) {
            Z7Logger.w(TAG, "Cannot turn on IAS service. EAS sync service not found.");
            return;
        }

        // The IAS controller wraps the current controller as its default, copies its subscriptions
        // and takes its place. A second call sees the IAS controller and returns.
        final IPingController currentPingController = easService.getPingController();
        Z7Logger.i(TAG, "Turning on IAS service. Default ping controller: " +currentPingController);
        if (currentPingController instanceof IASPingController) { //IAS is already enabled, nothing to do
            Z7Logger.i(TAG, "The IAS service already switched on. Ignored. The current ping controller: " + currentPingController);
            return;
        }

        final IASPingController iasPingController = new IASPingController(easService, this);
        iasPingController.setDefaultPingController(currentPingController);
        iasPingController.subscribe(currentPingController.getSubscribedFolders());
        easService.setPingController(iasPingController);
        Z7Logger.i(TAG, "The IAS service has been switched on. The new ping controller: " + iasPingController);
    }

    public void switchOffIASService() {
        final EasSyncService easService = getEasService();
        Z7Logger.i(TAG, "Turning off IAS service.");
        final IPingController currentPingController = easService.getPingController();
        // Puts back the default controller the IAS controller kept. If no IAS controller is
        // installed, it only logs.
        if (currentPingController instanceof IASPingController) { //IAS is enabled, restore the default ping controller
            final IASPingController iasPingController = (IASPingController)currentPingController;
            final IPingController defaultPingController = iasPingController.getDefaultPingController();
            easService.setPingController(defaultPingController);
            Z7Logger.i(TAG, "The IAS service has been switched off. The new ping controller: " + defaultPingController);
            return;
        }
        Z7Logger.i(TAG, "The IAS service already switched off. Ignored. The current ping controller: " + currentPingController);
    }
    
    @Override
    public boolean isPushEnabled() {
        // Reports the online flag, not mPushEnabled; isEASPushEnabled returns the push flag.
        return mIsOnline;
    }

    public boolean isEASPushEnabled() {
        return this.mPushEnabled;
    }
    
    @Override
    public synchronized SDSyncContentHandlerImpl initDataStoreAndSyncHandler(short contentType) {
       // Synchronized on the account, so concurrent lazy calls from getSyncContentHandler and
       // getEmailSyncDataStore build one store and handler.
       return super.initDataStoreAndSyncHandler(contentType);
    }
    

    @Override
    public boolean supportsSeparateMailBodyUpload() {
        return false;
    }

    @Override
    public TaskQueue getTaskQueue(SDTask.Type taskType) {
        // mEasTaskQueue is null until createTaskQueue has run.
        return RELAY_TASKS.contains(taskType) ? super.getTaskQueue(taskType) : mEasTaskQueue;
    }

    @Override
    public void setStatus(byte status) {
        // The old status is captured before the base change, so a ping is scheduled only when the
        // status really changes to 3.
        byte prevStatus = m_accountStatus;
        super.setStatus(status);

        // Start ping only when the status actually changes to 3
        if(status != prevStatus && (status == 3)) {
            schedulePing();
        }
    }

    public void setURL(String url) {
        // Writes only when the URL changes, updating the account row and logging how many rows
        // were updated.
        if ((m_url == null) || !m_url.equals(url)) {
            m_url = url;
            ContentValues values = new ContentValues();
            values.put("url", url);
            int result = m_context.getContext().getContentResolver().update(Z7Content.Accounts.CONTENT_URI,
                values, "account_id=" + m_id, null);

            Z7Logger.i(TAG, "server url updated for account " + m_id + " with result:" + result);
        }
    }

    /**
     * Helper method for getting the time of last successful folder sync in milliseconds
     *
     * @return the time of last successful folder sync in milliseconds
     */
    public long getLastFolderSyncTime() {
        // Returns 0 when no folder sync has been recorded, which executePing sees as a very old
        // sync.
        return Z7DBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id)
                .getLong("folder_sync_done_time", 0);
    }

    /**
     * helper method for setting last folder sync time to a new value
     *
     * @param timeMillis new time of last folder sync
     */
    public void setLastFolderSyncTime(long timeMillis) {
        // commit writes the time synchronously before returning.
        Z7DBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id).edit()
                .putLong("folder_sync_done_time", timeMillis).commit();
    }

    protected void executePing(final int syncReason) {
        // Pings are skipped unless the status is 3 and no EAS sync is running.
        if(m_accountStatus != 3) {
            Z7Logger.d(TAG, "Account is not logged in (status: "+m_accountStatus+"). Ignore ping.");
        } else if (getServiceContext().getTaskManager().isEASSyncRunning(this)) {
            Z7Logger.d(TAG,"Sync in progress. Igore ping.");
        } else {
            SyncKeyMapper syncKeyMapper = getEasAccountPreferences().getSyncKeyMapper();

            boolean forceFolderSync;

            //Folder sync is forced when the folder hierarchy sync key is missing or initial.
            //It is also requested while sync is enabled and the last folder sync is older than FOLDER_SYNC_INTERVAL.
            String folderHierarchySyncKey = syncKeyMapper.getFolderHierarchySyncKey();
            // Age of the last folder sync. It is negative when the stored time is later than the
            // current clock.
            long lastSyncTime = getLastFolderSyncTime();
            long now = System.currentTimeMillis();
            long lastFolderSyncDoneDelay = now - lastSyncTime;
            // A missing, empty or initial hierarchy sync key forces a folder sync, whatever the
            // push state.
            if (folderHierarchySyncKey == null || folderHierarchySyncKey.length() == 0 ||
                    folderHierarchySyncKey.equals(EasSyncKeyContainer.INITIAL_SYNC_KEY)) {
                forceFolderSync = true;
            } else {
                forceFolderSync = false;
            }

            // Reasons with bit 1 or 2 set count as user requests: reasons 1 and 2 do, reason 4
            // does not.
            boolean userRequestedSync = (syncReason & 3) != 0;

            boolean isEasPushEnabled = isEASPushEnabled() || userRequestedSync;

            // Example: with push on and the last folder sync nine hours ago, 32400000 is above
            // 28800000, so a folder sync is scheduled instead of a ping. A negative age also
            // triggers it.
            if(forceFolderSync
                    || (isEasPushEnabled
                            && (lastFolderSyncDoneDelay < 0
                                    || lastFolderSyncDoneDelay > FOLDER_SYNC_INTERVAL))) {
                Z7Logger.d(TAG, "executePing - Schedule folder sync...");
                getEasEventHandler().scheduleFolderSync(syncReason);
            } else if (!isEasPushEnabled) {
                Z7Logger.d(TAG, "executePing - Nothing to be done. Sync disabled.");
            } else if(!getEasEventHandler().scheduleInitContentSync(syncReason)) {
                Z7Logger.d(TAG, "executePing - Start ping...");
                EasSyncService easService = getEasService();
                if(easService == null || easService.getPingController() == null) {
                    Z7Logger.d(TAG, "account was probably deleted. Cannot find sync service or ping controller");
                    return;
                }
                IPingController pingController = easService.getPingController();

                // Every syncable folder, across all targets, is subscribed only when the
                // controller has no subscriptions.
                if (pingController.getSubscribedFolders().length == 0) {
                    List<Folder> syncFolderList = getSubscribedFolderList();
                    pingController.subscribe(syncFolderList.toArray(new Folder[syncFolderList.size()]));
                }

                pingController.start();
            }
        }
    }
    /**
     * Mutable delay source shared with an inactivity callback. The no-argument constructor leaves
     * the delay null until setDelay.
     */
    static class AdjustableDelaySource implements Source<Long> {

        private Long mDelay;

        public AdjustableDelaySource() {}

        public AdjustableDelaySource(long timeout) {
            this.mDelay = timeout;
        }

        void setDelay(Long delay) {
            this.mDelay = delay;
        }

        @Override
        public Long get() {
            return mDelay;
        }
    }

    public boolean refreshOAuthToken(boolean force) {
        // Works only when an OAuthManager could be built. Under its lock, it refreshes when forced
        // or when the password expires within 30 seconds and returns the manager's result; every
        // other path returns false.
        OAuthManager mgr = getOAuthManager();
        if (mgr != null) {
            synchronized(mgr) {
                if (force || willPasswordExpireInSecs(30)) {
                    return mgr.refreshToken(getPasswordRefreshToken(),
                            new OAuthRefreshTokenListener() {
                        @Override
                        public void onSuccess(OAuthLoginUserInfo.OAuthToken token) {
                            // On success the new token, expiry and refresh token are stored and
                            // saved, and the error code is cleared.
                            setPassword(token.accessToken, token.expiration, token.refreshToken);
                            m_context.getSystemDataCache().saveAccountPassword(EASAccount.this);
                            setOAuthTokenErrCode(0);
                        }
                        @Override
                        public void onFailure(int errCode) {
                            setOAuthTokenErrCode(errCode);
                            Z7Logger.e(TAG, "Failed to refresh access token - errcode:"+errCode);
                        }
                    });
                }
            }
        }
        return false;
    }
    
    protected void setOAuthTokenErrCode(int errCode) {
        this.mOAuthTokenErrCode = errCode;
    }
    
    public int getOAuthTokenErrCode() {
        return this.mOAuthTokenErrCode;
    }
    
    public boolean refreshOAuthToken() {
        return refreshOAuthToken(false);
    }
    
    private OAuthManager getOAuthManager() {
        // Each setting is read from a string resource looked up by name in the package, and a
        // missing resource stays null. Without a client id and scopes it only logs and stays null,
        // so the next call tries again.
        synchronized(mOAuthManagerLock) {
            if (mOAuthManager == null) {

                Context context = Z7Application.getAppContext();
                String packageName = m_context.getContext().getPackageName();

                String clientId = null;
                String scopes = null;
                String authorizeUrl = null;
                String desktopUrl = null;
                String tokenUrl = null;
                String logoutUrl = null;

                Resources res = context.getResources();
                int resId = res.getIdentifier("microsoft_oauth_client_id", "string", packageName);
                if (resId != 0) {
                    clientId = res.getString(resId); 
                }

                resId = res.getIdentifier("microsoft_oauth_scopes", "string", packageName);
                if (resId != 0) {
                    scopes = res.getString(resId); 
                }

                resId = res.getIdentifier("microsoft_oauth_authorize_url", "string", packageName);
                if (resId != 0) {
                    authorizeUrl = res.getString(resId); 
                }

                resId = res.getIdentifier("microsoft_oauth_desktop_url", "string", packageName);
                if (resId != 0) {
                    desktopUrl = res.getString(resId); 
                }

                resId = res.getIdentifier("microsoft_oauth_token_url", "string", packageName);
                if (resId != 0) {
                    tokenUrl = res.getString(resId); 
                }

                resId = res.getIdentifier("microsoft_oauth_logout_url", "string", packageName);
                if (resId != 0) {
                    logoutUrl = res.getString(resId); 
                }

                if (clientId != null && scopes != null) {
                    OAuthManager.Configuration conf = new OAuthManager.Configuration(clientId, scopes, authorizeUrl, desktopUrl, tokenUrl, logoutUrl); 
                    mOAuthManager = OAuthManager.getInstance(context, conf);
                }
                else {
                    Z7Logger.e(TAG, "Failed to create OAuthManager. client id: "+clientId+" scopes: "+scopes);
                }
            }
            return mOAuthManager;
        }
    }
    
    @Override
    public void refresh() {
        // All ping subscriptions are dropped before the base refresh.
        getEasService().getPingController().unsubscribeAll();
        super.refresh();
    }
    
    @Override
    public void doRefreshTask() {
        // Order: cancel the EAS sync, run the base refresh, clear stored EAS data, reset both sync
        // id counters, then force the folder hierarchy to sync again.
        m_context.getTaskManager().cancelEASSync(this);

        super.doRefreshTask();

        EASAccountPreferences accountPreferences = getEasAccountPreferences();
        accountPreferences.clearAccountData();
        mNextClientSyncId.reset();
        mNextServerSyncId.reset();
        
        refreshFolderHierarchy();
    }

    private void refreshFolderHierarchy() {
        SyncKeyMapper syncKeyMapper = getEasAccountPreferences().getSyncKeyMapper();
        // With the initial key stored, executePing would also force a folder sync. One is
        // scheduled here right away with reason 1.
        syncKeyMapper.putFolderHierarchySyncKey(EasSyncKeyContainer.INITIAL_SYNC_KEY);

        getEasEventHandler().scheduleFolderSync(1);
    }

    @Override
    public void pruneOldItems(){
        Z7Logger.d(TAG, "Prune old items - Do nothing for EAS account.");
    }
    
    public void setRemoteSearchCache(EASRemoteSearchCache.State state, int status, int[] folderIds, int total, String range) {
        // Built lazily. For folder ids only whether any were given is kept.
        if (mRemoteSearchCache == null) {
            mRemoteSearchCache = new EASRemoteSearchCache();
        }
        mRemoteSearchCache.state = state;
        mRemoteSearchCache.status = status;
        mRemoteSearchCache.hasFolder = folderIds != null;
        mRemoteSearchCache.total = total;
        mRemoteSearchCache.range = range;
    }
    
    public EASRemoteSearchCache getRemoteSearchCache() {
        return mRemoteSearchCache;
    }
    
    public EasSettingSyncManager getEasSettingSyncManager() {
        return mSettingSyncManager;
    }
    
    public void retrieveSettings(int contentType) {
        // Schedules a setting sync that retrieves settings for the given content type.
        getEasEventHandler().scheduleSettingSync(true, true, contentType);
    }
    
    public void updateOof(boolean enable, boolean repliedContacts, String msg) {

        VacationReply vacationReply = new VacationReply();
        VacationReply stored = getEasAccountPreferences().getVacationReply();
        // State 1 enables the reply and 0 disables it; a disabled reply sends the same message to
        // every audience. A reply scheduled on the server (state 2) stays scheduled, with its
        // start and end times.
        if(!enable) {
            vacationReply.setState(0);
        }else if(stored.getState() == 2) {
            vacationReply.setState(2);
            vacationReply.setStartTime(stored.getStartTime());
            vacationReply.setEndTime(stored.getEndTime());
        }else {
            vacationReply.setState(1);
        }

        // The main message is plain text and is enabled only when the reply is enabled. Internal
        // senders always get it, and a disabled reply gives it to both external audiences too.
        OofMessage m = new OofMessage();
        m.setBodyType("Text");
        m.setRelyMessage(msg);
        m.setEnabled(enable);

        vacationReply.setMsgAppliesToInternal(m);
        if (!enable) {
            vacationReply.setMsgAppliesToExternalUnknown(m);
            vacationReply.setMsgAppliesToExternalKnown(m);
        } else {
            if(repliedContacts) {
                // unknown external senders get a separate, disabled message
                OofMessage unknownM = new OofMessage();
                // Known external senders get the main message; unknown ones get this disabled copy
                // with the same text.
                unknownM.setBodyType("Text");
                unknownM.setRelyMessage(msg);
                unknownM.setEnabled(false);
                vacationReply.setMsgAppliesToExternalUnknown(unknownM);
                vacationReply.setMsgAppliesToExternalKnown(m);
            }else {
                vacationReply.setMsgAppliesToExternalUnknown(m);
                vacationReply.setMsgAppliesToExternalKnown(m);
            }
        }
        // The allow flag is always set, and the reply goes out as a setting sync with arguments
        // false, true and 1.
        vacationReply.setAllowFlag(true);

        getEasEventHandler().scheduleSettingSync(false, true, 1, vacationReply);
    }

    public boolean isOAuthEnabled() {
        // The integer resource is read once; a value of 1 means enabled and is cached for later
        // calls.
        if(mOAuthIsEnabled == null) {

            Resources res = m_context.getContext().getResources();
            int resId = res.getIdentifier("microsoft_oauth_enabled", "integer", m_context.getContext().getPackageName());
            int enabled = res.getInteger(resId);

            mOAuthIsEnabled = new Boolean(enabled == 1);

        }
        return mOAuthIsEnabled;
    }
    
    public EasConnectionInfo.AuthType getAuthType() {
        // Reads the auth type that initEASSyncProcess or setPassword last wrote into the
        // connection info.
        return getConnectionManager().getEasConnectionInfo().getAuthType();
    }

    /**
     * Client ids count down from the stored value and server ids count up, and every step is saved
     * to the preferences. Example: if the stored client value is -5, get returns -6 and stores -6.
     */
    NextClientSyncId mNextClientSyncId = new NextClientSyncId();
    private class NextClientSyncId {
        private Integer syncId = null;

        /**
         * The stored value is read once and cached. Each call then steps the cache and saves it,
         * and reset clears both the cache and the stored value.
         */
        public synchronized int get() {
            EASAccountPreferences acctPref = getEasAccountPreferences();

            if (syncId == null) {
                syncId = acctPref.getNextClientSyncId();
            }
            syncId = syncId-1;
            acctPref.setNextClientSyncId(syncId);
            return syncId;
        }

        public synchronized void reset() {
            syncId = null;
            getEasAccountPreferences().resetNextClientSyncId();
        }
    }

    NextServerSyncId mNextServerSyncId = new NextServerSyncId();
    private class NextServerSyncId {
        private Integer syncId = null;

        /**
         * Synchronized per counter, so two threads never get the same server id; a stored 10 gives
         * 11.
         */
        public synchronized int get() {
            EASAccountPreferences acctPref = getEasAccountPreferences();

            if (syncId == null) {
                syncId = acctPref.getNextServerSyncId();
            }
            syncId = syncId+1;
            acctPref.setNextServerSyncId(syncId);
            return syncId;
        }

        public synchronized void reset() {
            syncId = null;
            getEasAccountPreferences().resetNextServerSyncId();
        }
    }

    @Override
    public int nextSyncId(short contentType) {
        // The content type is not used, so every content type draws from the same client counter.
        return mNextClientSyncId.get();
    }

    public int nextServerSyncId() {
        return mNextServerSyncId.get();
    }

    /**
     * Forwards setup callbacks to this account's own methods. getServiceState always returns -1.
     */
    private final class EASServiceSetupHandler implements Z7ServiceSetupHandler {

        @Override
        public void settingsPacketReceived() {
            EASAccount.this.settingsPacketReceived();
        }

        @Override
        public byte getServiceState(short contentId) {
            //Not used right now for EAS as there is no migration needed for such protocol as EAS.
            return -1;
        }

        @Override
        public Z7Result setServiceState(short contentId, short serviceState) {
            return EASAccount.this.setServiceState(contentId, serviceState);
        }

        @Override
        public Z7Result processServiceStateChange(short contentId, short state) {
            return EASAccount.this.processServiceStateChange(contentId, state);
        }

        @Override
        public Z7Result processServiceAdvertisement(List serviceList) {
            return EASAccount.this.processServiceAdvertisement(serviceList);
        }
        
        @Override
        public Z7Result buildServiceAdvertisement(List advertisedServices) {
            return EASAccount.this.buildServiceAdvertisement(advertisedServices);
        }
    }
}
