/*
 * Holds one account's stored properties together with the runtime objects that serve it: the
 * endpoint connection state, the settings mediator, the account data cache and one sync content
 * handler per syncable content id. Service states are tracked in three maps keyed by content id.
 * Stored states form one map. Requests sent but not yet confirmed form the second. Changes that
 * arrived while a request was still open form the third. Each confirmed state is mirrored into the
 * Android sync settings of the paired account-manager account and announced through callbacks and
 * broadcasts. A context must be attached through the new-account constructor, init or
 * initWithContext before anything that touches the connection, cache or providers runs.
 * initCoreServices must run before any settings-mediator call. Login completion drives the
 * remaining setup through finalizeLoginProcess.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvitec.Z7.app.Z7Application;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.EmailFeatureSettings;
import com.pelvitec.Z7.common.settings.NotSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfiguration;
import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.Z7Servant;
import com.pelvitec.Z7.service.attachment.AttachmentDownloader;
import com.pelvitec.Z7.service.attachment.Z7AttachmentDownloaderImpl;
import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingService;
import com.pelvitec.Z7.service.pushnotifications.Z7ClientPushNotificationsService;
import com.pelvitec.Z7.service.reporting.ReportFactory;
import com.pelvitec.Z7.service.settings.ANClientSettingsStorage;
import com.pelvitec.Z7.service.settings.SDCalendarSettingsStorage;
import com.pelvitec.Z7.service.settings.SDContactSettingsStorage;
import com.pelvitec.Z7.service.settings.SDFeedSettingsStorage;
import com.pelvitec.Z7.service.settings.SDIMSettingsStorage;
import com.pelvitec.Z7.service.settings.SDMailSettingsStorage;
import com.pelvitec.Z7.service.settings.SDServiceSettingsStorageHandler;
import com.pelvitec.Z7.service.settings.SDSettingChangeListener;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.LowPriorityChangesConfiguration;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.FilteredFolderSettings;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.Z7.util.TextUtil;
import com.pelvitec.Z7.util.UidGenerator;
import com.pelvitec.Z7.util.Z7UidGenerator;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.asimov.reporting.IReportHandler;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.Z7ClientAccountCreator;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.connection.EndpointConnectionFactory;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.client.endpoint.EndpointConnection;
import com.pelvitec.client.endpoint.EndpointState;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceProvider;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.setting.Z7ServiceSetupHandler;
import com.pelvitec.setting.Z7ServiceState;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7ClientLogChangeMergerManager;
import com.pelvitec.sync.Z7ClientSyncTxLog;
import com.pelvitec.sync.Z7LogChangeMerger;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.transport.Z7EndpointInfo;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encapsulates properties of an account.
 */
public class Z7Account
  implements Z7ServiceSetupHandler, ConnectionListener
{
  private static final String TAG = "Z7Account";

  /** Content ids of services known to the account. */
  public static final List<Short> KNOWN_SERVICE_TYPES = Collections
      .unmodifiableList(Arrays.asList(new Short[] { Z7Constants.Z7_CONTENT_ID_MAIL, Z7Constants.Z7_CONTENT_ID_GAL, Z7Constants.Z7_CONTENT_ID_CONTACTS,
          Z7Constants.Z7_CONTENT_ID_CALENDAR, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING, Z7Constants.Z7_CONTENT_ID_FEED, Z7Constants.Z7_CONTENT_ID_PING }));

  /**
   * Content ids of services whose state is mirrored to the Android sync framework.
   */
  public static final List<Short> EXTERNAL_SERVICES = Collections.unmodifiableList(Arrays
      .asList(new Short[] { Z7Constants.Z7_CONTENT_ID_CONTACTS, Z7Constants.Z7_CONTENT_ID_CALENDAR }));

  public static String ACCOUNT_STORE = "Z7Accounts";

  /**
   * Row id of the stored record; the stored-values constructor fills it from localId, and it stays
   * -1 for accounts built with the new-account constructor.
   */
  public int m_recordId = -1;

  public boolean m_allowPasswordSave = false;

  /**
   * Set by queryServiceActivations from a service parameter. When set and the logo id matches one
   * specific value, updateServiceStatesFromExternalStates broadcasts a relogin request instead of
   * activating the service.
   */
  public boolean m_needsPasswordSave = false;

  /**
   * Account id used in every provider selection ("account_id=..."), callback and broadcast. It is
   * also cast to a byte when the endpoint connection and the account-settings content handler are
   * registered, so only its low eight bits identify the account on the transport.
   */
  public int m_id = -1;

  public String m_username;

  /**
   * Holds the hex string of the encrypted password bytes produced by setPassword; getPassword
   * decrypts it through the context, getAccountPw returns it as stored.
   */
  private String m_password;

  /**
   * setPassword keeps this only together with a non-empty refresh token, and clears both
   * otherwise.
   */
  public Date m_passwordExpiration;

  public String m_passwordRefreshToken;

  public String m_email;

  public String m_enterprise = "";

  public String m_accountManagerType;

  public String m_accountManagerName;

  public String m_name;

  /**
   * Account status byte, with names given by getAccountStatusString: new accounts start at 1
   * (NEW), the stored-values constructor first sets 2 and then overwrites it with the stored
   * status.
   */
  public byte m_accountStatus;

  public String m_logoId = "";

  /**
   * Selects the scope predicates: 0 to 3 and 8 count as email scope, 5 as instant messaging, 6 as
   * push notification and 7 as feed.
   */
  public int m_scope;

  public String m_url;

  /**
   * doRefreshTask resets this to 0 after asking every handler for a full refresh.
   */
  public long m_lastSync;

  public int m_ispServerId;

  public int m_mode;

  public boolean m_doCerts;

  public String m_provisionName = "";

  /**
   * Address handed over by the stored-values constructor; initWithContext copies it into the
   * connection, after which the connection holds the live address and setEndpointAddress no longer
   * touches this field.
   */
  private Z7TransportAddress m_endpoint;

  /**
   * State per content id. A missing entry reads as -1 in getServiceState, which the rest of the
   * class treats as "service not available".
   */
  protected HashMap<Short, Z7ServiceState> m_serviceStates;

  /**
   * Content id to the state that was requested from the server but not yet confirmed;
   * setServiceState removes the entry once a matching state arrives, and a failed commit removes
   * it at once.
   */
  protected HashMap<Short, Byte> m_activeRequests;

  /**
   * A later external change that came in while an active request for the same service was still
   * open; setServiceState consumes it on the next confirmation.
   */
  protected HashMap<Short, Byte> m_pendingRequests;

  /**
   * Endpoint status: 1 when the connection is up, 2 when it is down, 0 before the first update.
   */
  public byte m_endpointStatus;

  private boolean m_coreServicesInitalized;

  /**
   * Created in initWithContext; getConnection, updateConnection, pingEndpoint and isPushEnabled
   * dereference it, so a context must be attached first.
   */
  private EndpointState m_state;

  public Z7EndpointInfo m_endpointInfo;

  private Bundle m_loginParameters;

  protected ClientContext m_context;

  /**
   * Created in initWithContext and initialized lazily by getCache; stays null for stored accounts
   * until init runs.
   */
  protected AccountDataCache m_cache;

  private CallbackHandler m_callbackHandler;

  /**
   * Created once by initCoreServices; activateServices, getSettingsMediator and
   * requestServiceStateChange dereference it, so they need core services to be set up.
   */
  private Z7ClientSettingsMediator m_settingMediator;

  private Z7SimpleDataTransferServiceProvider m_dataServiceProvider;

  /**
   * Content id to sync handler; only syncable data stores get an entry, created by
   * initializeServiceHandler and dropped by removeServiceHandler. The map itself has no locking.
   */
  private final HashMap<Short, Z7SyncContentHandler> m_syncHandlers;

  /**
   * Read and written only through the synchronized accessors, which share the lock on this
   * account.
   */
  private boolean m_processingRelogin;

  /**
   * Package-private; isPaused compares it with the PAUSED constant.
   */
  Z7AccountOnlineState m_nOnlineState;

  /**
   * Backs the inactivity timeout that the endpoint state reads through the Source built in
   * initWithContext.
   */
  private LowPriorityChangesConfiguration mLPconfig;

  /**
   * In-memory copy of the datastore_count column of the service-info rows, keyed by content id.
   * getDataStoreChangeCount fills it lazily. Disabling a service drops the entry, and enabling it
   * resets the entry to 0.
   */
  private final ConcurrentHashMap<Integer, Integer> m_dataStoreChangeCount;

  /**
   * Id of the client that created the account; routes every callback and broadcast of this class
   * to that client and selects its preference store.
   */
  private int m_clientId;

  /**
   * Obtained from the connection context in initWithContext and returned by getTaskQueue for every
   * task type.
   */
  private TaskQueue mTaskQueue;

  protected AttachmentDownloader mAttachmentDownloader;

  private ReportFactory mReportFactory;

  private Z7UidGenerator mUidGenerator;

  /**
   * Account-manager account, resolved lazily under the lock on this account by getAccount or set
   * once by setAMaccount.
   */
  private Account mAmAccount;

  /**
   * Name of an account status for log output. For example, 6 gives "EXPIRED" and any value outside
   * 0 to 7, such as 9, gives "unknown value".
   */
  public static String getAccountStatusString(byte status)
  {
    String s;
    switch (status)
    {
      case 0:
        s = "UNKNOWN";
        break;
      case 1:
        s = "NEW";
        break;
      case 2:
        s = "REGISTERED";
        break;
      case 3:
        s = "LOGGED_IN";
        break;
      case 4:
        s = "REQUIRES_RELOGIN";
        break;
      case 5:
        s = "REMOVING";
        break;
      case 6:
        s = "EXPIRED";
        break;
      case 7:
        s = "RELOGIN_NOT_POSSIBLE";
        break;
      default:
        s = "unknown value";
        break;
    }
    return s;
  }

  /**
   * Constructs an account from stored values.
   */
  public Z7Account(String name, int id, int localId, boolean allowPasswordSave,
      boolean needsPasswordSave, String username, String password, Date passwordExpiration,
      String passwordRefreshToken, Z7TransportAddress endpoint, String email, String enterprise,
      byte status, String logoId, int scope, String url, long lastSync, int ispServerId, int mode,
      boolean doCerts, boolean exclusiveFlag, String provisionName, int clientId,
      String accountManagerType, String accountManagerName)
  {
    // Stored accounts start offline with a provisional status of 2 that is overwritten below with
    // the stored status. No ClientContext is attached here, so init must run before any method
    // that uses m_context.
    this(false, id, clientId, (byte) 2);
    m_accountManagerType = accountManagerType;
    m_accountManagerName = accountManagerName;
    m_name = name;
    m_provisionName = provisionName;
    m_recordId = localId;
    m_allowPasswordSave = allowPasswordSave;
    m_needsPasswordSave = needsPasswordSave;
    m_username = username;
    m_password = password;
    m_passwordExpiration = passwordExpiration;
    m_passwordRefreshToken = passwordRefreshToken;
    m_email = email;
    m_enterprise = enterprise;
    m_accountStatus = status;
    m_logoId = logoId;
    m_scope = scope;
    m_url = url;
    m_lastSync = lastSync;
    m_ispServerId = ispServerId;
    m_mode = mode;
    m_doCerts = doCerts;
    // Kept only until initWithContext hands it to the connection.
    m_endpoint = endpoint;
  }

  /**
   * Constructs a new account.
   * 
   * @param id Account Id.
   * @param clientId Client ID of the client who created this account.
   */
  public Z7Account(ClientContext context, boolean startOnline, int id, int clientId)
  {
    // A new account starts with status 1 (NEW) and gets its context right away, so its connection,
    // cache and listeners exist once construction returns.
    this(startOnline, id, clientId, (byte) 1);
    initWithContext(context);
  }

  /**
   * Shared base: sets up the empty service maps and change-count cache. m_url starts empty so
   * matches can call equals on it, and the ISP server id starts at -1.
   */
  private Z7Account(boolean startOnline, int id, int clientId, byte status)
  {
    m_url = "";
    m_serviceStates = new HashMap<Short, Z7ServiceState>();
    m_activeRequests = new HashMap<Short, Byte>();
    m_pendingRequests = new HashMap<Short, Byte>();
    m_ispServerId = -1;
    m_id = id;
    m_clientId = clientId;
    m_accountStatus = status;
    m_startOnline = startOnline;
    m_syncHandlers = new HashMap<Short, Z7SyncContentHandler>(3);
    m_dataStoreChangeCount = new ConcurrentHashMap<Integer, Integer>();
  }

  /**
   * Returns the account manager account of this account, looking up the paired account when only
   * the type is known.
   */
  public Account getAccount()
  {
    synchronized (this)
    {
      // Resolution is attempted only while no account is cached and a type is known; a failed
      // lookup leaves mAmAccount null, so the next call searches again.
      if (mAmAccount == null && !TextUtils.isEmpty(m_accountManagerType))
      {
        if (!TextUtils.isEmpty(m_accountManagerName))
        {
          mAmAccount = new Account(m_accountManagerName, m_accountManagerType);
        }
        else
        {
          // Without a stored name the account manager is searched. A name found there is written
          // back into m_accountManagerName and persisted through the system data cache, so later
          // runs can build the Account directly.
          mAmAccount = getPairedAndroidAccount();
          if (mAmAccount != null)
          {
            m_accountManagerName = mAmAccount.name;
            // The update of the stored account record is wrapped in
            // ClientConfigurationManager.runAsSelf.
            ClientConfigurationManager.runAsSelf(new Runnable()
            {
              @Override
              public void run()
              {
                m_context.getSystemDataCache().updateAccount(Z7Account.this);
              }
            });
          }
        }
      }
    }
    return mAmAccount;
  }

  protected Account getPairedAndroidAccount()
  {
    // Returns the first account of m_accountManagerType whose "account_internal_id" user data
    // parses to this account's id. For example, user data "42" matches account id 42. Non-numeric
    // values are skipped, and accounts that raise a SecurityException are logged and passed over.
    // Returns null when nothing matches.
    AccountManager am = AccountManager.get(Z7Application.getAppContext());
    if (am != null)
    {
      for (Account acct : am.getAccountsByType(m_accountManagerType))
      {
        try
        {
          String internalId = am.getUserData(acct, "account_internal_id");
          if (internalId != null)
          {
            try
            {
              if (Integer.parseInt(internalId) == getAccountId())
              {
                return acct;
              }
            }
            catch (NumberFormatException e)
            {
              // not an id of ours
            }
          }
        }
        catch (SecurityException e)
        {
          Z7Logger.w(TAG, "Account not defined by this process." + acct, e);
        }
      }
    }
    return null;
  }

  public String toString()
  {
    return "[Z7Account][" + m_name + " id:" + m_id + "]";
  }

  public EndpointState getEndpointState()
  {
    return m_state;
  }

  public EndpointConnection getConnection()
  {
    return m_state.getConnection();
  }

  /**
   * Expired accounts (status 6) are skipped unless the caller forces the ping; setStatus pings all
   * accounts without forcing, so expired ones stay quiet.
   */
  public void pingEndpoint(boolean pingExpiredAccounts)
  {
    if (pingExpiredAccounts || !isExpired())
    {
      getConnection().sendPing();
    }
  }

  private boolean isExpired()
  {
    return m_accountStatus == 6;
  }

  /**
   * Maps true to endpoint status 1 and false to 2; setEndpointStatus reacts only when that differs
   * from the current value.
   */
  public void setAccountConnectionUp(boolean connectionUp, boolean timeoutDeliveriesIfNeeded)
  {
    if (!connectionUp)
    {
      setEndpointStatus((byte) 2);
    }
    else
    {
      setEndpointStatus((byte) 1);
    }
  }

  /**
   * Sets the status of the endpoint without updating the status of the device
   * 
   * @param status the new status
   */
  public void setEndpointStatusSilent(byte status)
  {
    // Stores the value without the logging, service activation, pending-data send or status
    // callback that setEndpointStatus performs.
    if (m_endpointStatus != status)
    {
      m_endpointStatus = status;
    }
  }

  /**
   * Send pending transactions and attachment download requests
   */
  private void sendPendingData()
  {
    // Each sync handler's service info is asked to schedule a send with false; null entries are
    // skipped.
    Z7Logger.d(TAG, "Sending pending TXs and attachments for " + m_name);
    Collection<Z7SyncContentHandler> syncContentHandlers = getSyncContentHandlers();
    for (Z7SyncContentHandler scHandler : syncContentHandlers)
    {
      if (scHandler != null)
      {
        scHandler.getServiceInfo().scheduleSend(false);
      }
    }
  }

  public void setEndpointStatus(byte status)
  {
    // A down status on a connected IM, feed or ping account is only logged as an error; the status
    // is still applied below.
    if (status == 2 && m_context.getConnectionManager().isConnected()
        && (isIMScope() || isFeedScope() || isPushNotificationScope()))
    {
      Z7Logger.e(TAG, "should not silence IM/Feed/Ping endpoint if connection is up " + this);
    }
    // Everything below runs only on an actual change, so repeating the current status has no
    // effect at all.
    if (m_endpointStatus != status)
    {
      final byte prevStatus = m_endpointStatus;
      m_endpointStatus = status;
      if (m_endpointStatus == 1 && (prevStatus == 2 || prevStatus == 0))
      {
        Z7Logger.i(TAG, "Endpoint corresponding to account " + m_name + " is up, account status "
            + getAccountStatusString(m_accountStatus));
      }
      else if (m_endpointStatus == 2 && (prevStatus == 1 || prevStatus == 0))
      {
        Z7Logger.i(TAG, "Endpoint corresponding to account " + m_name + " is down");
      }
      // When the endpoint comes up, services that provisioning should have activated are activated
      // now. An email-scope account without a mail handler gets mail and GAL. Otherwise an
      // IM-scope account without an IM client service gets IM. The branches exclude each other, so
      // at most one list is activated.
      if (status == 1)
      {
        ArrayList<Short> toBeActivatedServices = null;
        if (isEmailScope() && !m_syncHandlers.containsKey(Z7Constants.Z7_CONTENT_ID_MAIL))
        {
          toBeActivatedServices = new ArrayList<Short>();
          toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_MAIL);
          toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_GAL);
        }
        else if (isIMScope() && m_cache.getClientService(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING) == null)
        {
          toBeActivatedServices = new ArrayList<Short>();
          toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
        }
        if (toBeActivatedServices != null)
        {
          Z7Logger.i(TAG,
              "the required services were not activated during the provision. Services: "
                  + toBeActivatedServices);
          activateServices(toBeActivatedServices);
        }
      }
      // Pending data is sent when the endpoint is up and the account is LOGGED_IN (3). setStatus
      // covers the opposite order, in which the account logs in while the endpoint is already up.
      if (status == 1 && m_accountStatus == 3)
      {
        sendPendingData();
      }
      // The owning client is told about every endpoint status change, after the activation and
      // send steps above.
      m_callbackHandler.dispatchCallback(m_callbackHandler.obtain(
          Z7ServiceConstants.SystemCallbackType.Z7_NOTIFY_ENDPOINT_STATUS_CHANGED.getEventId(),
          m_id), m_clientId);
    }
  }

  /**
   * Sets the account status.
   * 
   * @param status Account status.
   */
  public void setStatus(byte status)
  {
    // The new status is stored before any listener runs, so callbacks and broadcasts read the new
    // value.
    final byte prevStatus = m_accountStatus;
    m_accountStatus = status;
    // Status 4 (REQUIRES_RELOGIN) passes this check even when unchanged. accountStatusChanged
    // ignores equal values, so a repeated 4 only reaches broadcastStatusUpdated at the end.
    if (prevStatus != status || status == 4)
    {
      Z7Logger.v(TAG, "account status changed " + getAccountStatusString(status) + " prev:"
          + prevStatus);
      accountStatusChanged(status, prevStatus);
      if (m_endpointStatus == 1 && m_accountStatus == 3)
      {
        sendPendingData();
      }
      else if (isExpired())
      {
        // Entering EXPIRED pings every account with forcing off, which skips the expired ones
        // including this one, then reports the subscription-expired error once.
        for (Z7Account acc : m_context.getSystemDataCache().getAccounts())
        {
          acc.pingEndpoint(false);
        }

        Z7Servant.reportableError(m_context.getServiceHandler(), m_context.getContext(),
            Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED);
      }
      // Runs for every transition out of status 6, including to 4 and to 3.
      if (prevStatus == 6)
      {
        // leaving the expired state requests a reset from the service handler
        Message.obtain(m_context.getServiceHandler(), 43).sendToTarget();
      }
      // Broadcast last, after the database row, callbacks and service-handler message are already
      // updated.
      broadcastStatusUpdated();
    }
  }

  /**
   * The intent carries the account id and the current status byte and goes only to the owning
   * client.
   */
  public void broadcastStatusUpdated()
  {
    Z7Logger.v(TAG, "broadcastStatusUpdated");
    Intent intent = new Intent("com.selnorel.Z7.ACCOUNT_STATUS_UPDATED");
    intent.putExtra("account_id", m_id);
    intent.putExtra("account_status", m_accountStatus);
    m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
  }

  /**
   * Sent by doRefreshTask after every handler was asked for a full refresh.
   */
  public void broadcastResetAccountDataProgress()
  {
    // reset data completed
    Intent intent = new Intent("com.selnorel.Z7.RESET_ACCOUNT_DATA_COMPLETED");
    intent.putExtra("account_id", m_id);
    m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
    Z7Logger.d(TAG, "broadcastResetAccountDataProgress, accountId = " + m_id);
  }

  /**
   * Sent by deleteAccountData whether or not a cache existed.
   */
  public void broadcastRemoveAccountDataProgress()
  {
    // remove data completed
    Intent intent = new Intent("com.selnorel.Z7.REMOVE_ACCOUNT_DATA_COMPLETED");
    intent.putExtra("account_id", m_id);
    m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
    Z7Logger.d(TAG, "broadcastRemoveAccountDataProgress, accountId = " + m_id);
  }

  /**
   * Called by setEmail and setNickname only when the provider update changed at least one row.
   */
  private void broadcastInfoUpdated()
  {
    Z7Logger.v(TAG, "broadcastInfoUpdated");
    Intent intent = new Intent("com.selnorel.Z7.ACCOUNT_INFO_UPDATED");
    intent.putExtra("account_id", m_id);
    m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
  }

  /**
   * Should be called by the engine when the account status has changed.
   * 
   * @param newStatus
   * @param oldStatus
   */
  private void accountStatusChanged(byte newStatus, byte oldStatus)
  {
    Z7Logger.v(TAG, "accountStatusChanged : " + oldStatus + " -> " + newStatus + " Account:" + this);
    CallbackHandler cbHandler = m_callbackHandler;

    // Guard for callers such as setStatus with a repeated 4: nothing is dispatched or written when
    // the status is unchanged.
    if (newStatus == oldStatus)
    {
      Z7Logger.v(TAG, "status did not change.:" + newStatus);
    }
    else
    {

      // send out event regarding the account status.
      m_callbackHandler.dispatchCallback(m_callbackHandler.obtain(
          Z7ServiceConstants.SystemCallbackType.Z7_NOTIFY_ACCOUNT_STATUS_CHANGED.getEventId(), m_id),
          m_clientId);
      // The accounts row stores the new status and, in "status2", 1 when the endpoint is online
      // and 0 otherwise; updateOnlineState keeps "status2" current afterwards.
      ContentValues values = new ContentValues();
      values.put("status", newStatus);

      // store the push state as well.
      values.put("status2", isPushEnabled() ? 1 : 0);

      m_context.getContext().getContentResolver()
          .update(Z7Content.Accounts.CONTENT_URI, values, "account_id=" + m_id, null);

      // Status 2 (REGISTERED) tells the UI a login finished. Feed and push-notification accounts
      // get no callbacks here. Other accounts get callback 98 and an account-added callback, both
      // built from the same account fields.
      if (newStatus == 2)
      {
        Z7Logger.d(TAG, "Login completed.");
        if (!isFeedScope() && !isPushNotificationScope())
        {
          // Here we are creating two callbacks one with specific to UI and
          // another applies to general ones.
          Bundle b = new Bundle();
          b.putString("nickname", m_name);
          b.putString("username", m_username);
          b.putString("email", m_email);
          b.putInt("account_id", m_id);

          b.putString("isp", m_logoId);
          b.putString("email", m_email);
          b.putBoolean("is_email_scope", isEmailScope());
          b = cbHandler.obtain(98, 4, m_id, null, b);
          cbHandler.dispatchCallback(b, getClientId());

          // The account-added callback receives a clone of the bundle already dispatched, so it
          // gets its own Bundle instance.
          Bundle accountAddedData = (Bundle) b.clone();

          Bundle bundle = cbHandler.obtain(
              Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_ADDED.getEventId(), 4, m_id,
              accountAddedData, null);
          cbHandler.dispatchCallback(bundle, getClientId());
        }
      }
      else if (newStatus == 5)
      {
        // Status 5 (REMOVING) sends the account-removed callback and callback 80.
        cbHandler.dispatchCallback(cbHandler.obtain(
            Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED.getEventId(), m_id),
            getClientId());

        cbHandler.dispatchCallback(cbHandler.obtain(80, m_id), getClientId());
      }

      // send the notification that the relogin is done
      if (oldStatus == 4)
      {
        // Callback 88 fires when leaving REQUIRES_RELOGIN and also, below, when entering it. Both
        // cannot fire at once because the two statuses differ here.
        cbHandler.dispatchCallback(cbHandler.obtain(88, m_id), getClientId());
      }

      if (newStatus == 4)
      {
        cbHandler.dispatchCallback(cbHandler.obtain(88, m_id), getClientId());
      }

    }
  }

  /**
   * Sets the TransportAddress used to communicate with this endpoint.
   * 
   * @param newAddress TransportAddress.
   */
  public void setEndpointAddress(Z7TransportAddress newAddress)
  {
    // The connection is updated first because the propagation step reads the address back from the
    // connection, not from the argument.
    getConnection().setAddress(newAddress);
    updateEndpointAddressesInsideServices();
  }

  /**
   * Connects or disconnects the endpoint.
   * 
   * @return The given connectionRequired value.
   */
  public boolean updateConnection(boolean connectionRequired)
  {
    // Returns its argument so the feed branch of setServiceState can log the decision.
    if (connectionRequired)
    {
      m_state.connect();
    }
    else
    {
      m_state.disconnect(true);
    }
    return connectionRequired;
  }

  public void initCoreServices()
  {
    Z7Logger.d(TAG, "initCoreServices begin: m_coreServicesInitalized: "
        + m_coreServicesInitalized);
    // One-shot setup that needs initWithContext to have run, since it reads the connection address
    // and the transport. It creates the settings mediator and registers this account as its setup
    // handler. The mediator then becomes the content handler for account-settings packets under
    // this account's byte id. The account connects here only when it was built with startOnline.
    if (!m_coreServicesInitalized)
    {
      m_settingMediator = createSettingsMediator(m_context, getConnection().getAddress());
      final Z7TransportMultiplexer mux = m_context.getConnectionContext().getTransport();
      m_settingMediator.initialize(null, mux);
      m_settingMediator.setServiceSetupHandler(this);
      mux.setContentHandler((byte) m_id, Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS, m_settingMediator);
      if (m_startOnline)
      {
        m_state.connect();
      }
      m_coreServicesInitalized = true;

      Z7Logger
          .d(TAG, "initCoreServices end: m_coreServicesInitalized: " + m_coreServicesInitalized);
    }
  }

  /**
   * Factory hook for the settings mediator used by initCoreServices.
   */
  protected Z7ClientSettingsMediator createSettingsMediator(ClientContext context,
      Z7TransportAddress endPointAddress)
  {
    return new Z7ClientSettingsMediator(context, this, endPointAddress);
  }

  /**
   * Checks whether all prerequisites for account's operation has been completions.
   * 
   * @return True if account has been fully setup.
   */
  public boolean isInitialSetupCompleted()
  {
    Z7Logger.d(TAG, "isInitialSetupCompleted: m_coreServicesInitalized: "
        + m_coreServicesInitalized);
    if (m_cache != null)
    {
      Z7Logger.d(TAG, "isInitialSetupCompleted: m_cache.m_initialized: " + m_cache.m_initialized);
    }
    else
    {
      Z7Logger.d(TAG, "isInitialSetupCompleted: m_cache is null");
    }

    // Both conditions are needed: core services give the settings mediator, and an initialized
    // cache gives the data stores; getCache performs the lazy initialization.
    return m_coreServicesInitalized && m_cache != null && m_cache.m_initialized;
  }

  private void initializeServiceHandler(short contentId)
  {
    // No-op when a handler already exists. Otherwise a handler is built only for an existing,
    // syncable data store: service info, sync map, transaction log and content handler, in that
    // order.
    if (!m_syncHandlers.containsKey(contentId))
    {
      final Z7ClientService service = m_cache.getDataStore(contentId);
      Z7Logger.d(TAG, "DataStore:" + service);
      if (service != null && service.isSyncable())
      {
        Z7ClientSyncDataStore syncDataStore = (Z7ClientSyncDataStore) service;

        SDSyncServiceInfo serviceInfo = new SDSyncServiceInfo(m_context.getSystemDataCache(),
            m_context.getConnectionContext().getTransport(), getConnection().getAddress(), this,
            contentId, null, syncDataStore, syncDataStore, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT);
        Z7SyncMap syncMap = serviceInfo.getSyncMap();
        Z7ClientSyncTxLog txLog = createClientSyncTxLog(m_cache, getLogChangeMerger(contentId),
            contentId, serviceInfo);
        Z7SyncContentHandler syncHandler = getSDSyncContentHandler(contentId, syncDataStore,
            serviceInfo, syncMap, txLog);
        m_syncHandlers.put(contentId, syncHandler);
      }
    }
  }

  /**
   * Hook returning the change merger for the given content id from the shared merger manager.
   */
  protected Z7LogChangeMerger getLogChangeMerger(short contentId)
  {
    return Z7ClientLogChangeMergerManager.getMerger(contentId);
  }

  /**
   * Hook that builds the transaction log over the account data cache.
   */
  protected Z7ClientSyncTxLog createClientSyncTxLog(AccountDataCache txLogStore,
      Z7LogChangeMerger logChangeMerger, short contentId, Z7SyncServiceInfo serviceInfo)
  {
    return new Z7ClientSyncTxLog(txLogStore, logChangeMerger, contentId);
  }

  /**
   * Hook that builds the client-side sync content handler; initDataStoreAndSyncHandler casts the
   * stored handler to this return type.
   */
  protected SDSyncContentHandlerImpl getSDSyncContentHandler(short contentId,
      Z7ClientSyncDataStore syncDataStore, SDSyncServiceInfo serviceInfo, Z7SyncMap syncMap,
      Z7ClientSyncTxLog txLog)
  {
    return new SDSyncContentHandlerImpl(m_context, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT, syncMap,
        syncDataStore, serviceInfo, txLog, true);
  }

  /**
   * Only the handler is dropped; the data store stays in the cache unless the caller destroys it,
   * as setServiceState does for contacts and calendar.
   */
  public void removeServiceHandler(short contentId)
  {
    m_syncHandlers.remove(contentId);
  }

  /**
   * Activates Account services as viable communication channels between the client and the server.
   */
  public void activateServices(List<Short> services)
  {
    // Services and global settings are sent first. Each listed service that is not already enabled
    // (state 1) is then requested without a commit. A single setting-sync task finally commits all
    // requests through the local mediator. For example, with mail already enabled, [mail, GAL]
    // requests only GAL.
    m_settingMediator.advertiseServices();
    m_settingMediator.sendGlobalSettings();

    Iterator<Short> iter = services.iterator();
    while (iter.hasNext())
    {
      final short contentId = iter.next();
      Z7Logger.d(TAG, "ACTIVATING SERVICE:" + Z7TransportMultiplexer.contentIdToString(contentId));
      if (isServiceEnabled(contentId))
      {
        Z7Logger.w(TAG, contentId + " was already activated.");
        continue;
      }
      activateService(contentId, false);
    }

    Z7Logger.d(TAG, "Committing service activations");
    final Vector v = new Vector();
    v.addElement(getLocalMediator());
    m_context.getTaskExecutor().submitSettingSyncTask(v);
  }

  public void activateService(final short contentId, boolean commit)
  {
    // Silently does nothing before initCoreServices has created the mediator.
    if (m_settingMediator != null)
    {
      Z7Logger.i(TAG, "ACTIVATING service " + Z7TransportMultiplexer.contentIdToString(contentId)
          + " for account " + m_id);
      switch (contentId)
      {
        case Z7Constants.Z7_CONTENT_ID_MAIL:
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        case Z7Constants.Z7_CONTENT_ID_GAL:
        case Z7Constants.Z7_CONTENT_ID_VOICEMAIL:
        case Z7Constants.Z7_CONTENT_ID_FEED:
        case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
        case Z7Constants.Z7_CONTENT_ID_PING:
        case Z7Constants.Z7_CONTENT_ID_IAS:
          break;
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
          // Contacts activation first sets local value (0, 4) of the contacts mediator to true;
          // setServiceState sets it back to false once the enable is confirmed.
          getSettingsMediator(Z7Constants.Z7_CONTENT_ID_CONTACTS).setLocalValue(0, 4, true, false);
          break;
        default:
          Z7Logger.w(TAG, "FAILED Attempting to activate unsupported service content id="
              + contentId + " supported=[261,256]");
          return;
      }
      // Content ids outside the listed cases return above without any request.
      requestServiceStateChange(contentId, (byte) 1, commit);
    }
  }

  public void disableService(final short contentId, boolean commit)
  {
    // The sync map is reset before the request, so the mapping is cleared even if the server never
    // confirms the disable.
    Z7SyncContentHandler syncContentHandler = getSyncContentHandler(contentId);
    if (syncContentHandler != null && syncContentHandler.getSyncMap() != null)
    {
      syncContentHandler.getSyncMap().resetAll();
    }

    requestServiceStateChange(contentId, (byte) 0, commit);
  }

  public void pauseService(final short contentId, boolean commit)
  {
    // Pausing requests state 4 and leaves the sync map untouched, unlike disableService.
    requestServiceStateChange(contentId, (byte) 4, commit);
  }

  /**
   * Initializes account for usage by the server and sets up data stores of active services.
   * 
   * @param context Context for the account.
   */
  public void init(ClientContext context)
  {
    Z7Logger.d(TAG, "init()");
    // Attaches the context, then creates data stores and sync handlers for services whose stored
    // state is neither -1 nor 0. Only mail, calendar, contacts and feed qualify. IM and ping are
    // explicitly excluded, and GAL has no case, so it stays unsupported too.
    initWithContext(context);

    Iterator<Short> iter = KNOWN_SERVICE_TYPES.iterator();
    while (iter.hasNext())
    {
      final short contentId = iter.next();

      byte state = getServiceState(contentId);
      Z7Logger.v(TAG, "handling ServiceState:" + contentId + " State:" + state);
      if (state != -1 && state != 0)
      {
        boolean supported = false;
        switch (contentId)
        {
          case Z7Constants.Z7_CONTENT_ID_MAIL:
          case Z7Constants.Z7_CONTENT_ID_CALENDAR:
          case Z7Constants.Z7_CONTENT_ID_CONTACTS:
          case Z7Constants.Z7_CONTENT_ID_FEED:
            supported = true;
            break;
          case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
            supported = false;
            break;
          case Z7Constants.Z7_CONTENT_ID_PING:
            supported = false;
            break;
        }
        if (supported)
        {
          initDataStoreAndSyncHandler(contentId);
        }

      }
    }

  }

  protected void initWithContext(ClientContext context)
  {
    // Runs once; later calls with any context are ignored.
    if (m_context == null)
    {
      m_context = context;
      // The truncation-time listener takes its baseline value here, which needs m_context already
      // set, because its getValue returns Integer.MAX_VALUE while the context is null.
      mailMaxAgeChangeListener.init();
      ConnectionContext connectionContext = m_context.getConnectionContext();
      mTaskQueue = createTaskQueue(connectionContext);
      Z7DBSharedPreferences prefs = Z7EngineDBSharedPreferenceCache
          .getClientSharedPreferences(m_context.getContext(), m_clientId);
      mLPconfig = new LowPriorityChangesConfiguration(new SharedPreferencesConfiguration(prefs));
      // The timeout is read on every get, so changes to the low-priority configuration take effect
      // without rebuilding the endpoint state.
      final Source<Long> inactivitySource = new Source<Long>()
      {
        @Override
        public Long get()
        {
          return (long) mLPconfig.getLowPriorityTimeout();
        }
      };

      EndpointConnectionFactory endpointConnectionFactory = connectionContext
          .getEndpointConnectionFactory();
      // The endpoint connection is created for this account's byte id with the type from
      // getEndpointConnectionType, and this account becomes its connection listener.
      m_state = new EndpointState(endpointConnectionFactory.create(getEndpointConnectionType(),
          (byte) m_id), this, inactivitySource, connectionContext.getInactivityHandler());
      m_callbackHandler = m_context.getCallbackHandler();
      getConnection().setAddress(m_endpoint);
      m_state.setAlwaysOnline(isAlwaysOnline());
      // The cache is created here but initialized lazily by getCache; the preference listeners are
      // registered after it exists.
      m_cache = new AccountDataCache(m_context, this);
      registerPreferenceListener();
    }
  }

  public Z7ClientService createClientService(short contentId)
  {
    final Z7ClientService service;
    // Factory for the client service of a content id; any id without a case, such as GAL, throws
    // IllegalArgumentException.
    switch (contentId)
    {
      case Z7Constants.Z7_CONTENT_ID_MAIL:
        service = new Z7ClientMailSyncDataStore(m_context, m_cache);
        break;
      case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        service = new Z7ClientCalendarSyncDataStore(m_context, m_cache);
        break;
      case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        service = new Z7ClientContactSyncDataStore(m_context, m_cache);
        break;
      case Z7Constants.Z7_CONTENT_ID_FEED:
        service = new Z7ClientFeedSyncDataStore(m_context, m_cache);
        break;
      case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
        service = new Z7ClientInstantMessagingService(m_context, m_cache);
        break;
      case Z7Constants.Z7_CONTENT_ID_PING:
        service = new Z7ClientPushNotificationsService(m_context, m_cache);
        break;
      default:
        throw new IllegalArgumentException("Incompatible content id:" + contentId);
    }
    return service;
  }

  protected TaskQueue createTaskQueue(ConnectionContext connectionContext)
  {
    return connectionContext.getTaskQueue();
  }

  /**
   * Override this to make isOnline() constant.
   */
  protected boolean isAlwaysOnline()
  {
    return true;
  }

  public void setExternalServiceStatesFromInternalStates()
  {
    // External states are pushed only when an account-manager account can be resolved; contacts
    // and calendar are the services handled.
    Account acc = getAccount();
    if (acc != null)
    {
      for (short contentId : EXTERNAL_SERVICES)
      {
        byte state = getServiceState(contentId);
        setServiceStateExternal(contentId, state);
      }
    }
  }

  /**
   * Returns the data cache of this account, initializing it if needed.
   * 
   * @return Data cache for this account.
   */
  public AccountDataCache getCache()
  {

    AccountDataCache cache = null;

    // Returns null with a warning when no context was attached; otherwise the first call
    // initializes the cache.
    if (m_cache == null)
    {
      Z7Logger.w(TAG, "Account hasn't been initialized");
    }
    else
    {
      if (!m_cache.m_initialized)
      {
        m_cache.init();
      }
      cache = m_cache;
    }

    return cache;
  }

  public final boolean isEmailScope()
  {
    // Scopes 0 to 3 and 8 count as email scope.
    return m_scope == 1 || m_scope == 2 || m_scope == 3 || m_scope == 0 || isEASScope();
  }

  public final boolean isIMScope()
  {
    return m_scope == 5;
  }

  public final boolean isFeedScope()
  {
    return m_scope == 7;
  }

  public final boolean isPushNotificationScope()
  {
    return m_scope == 6;
  }

  public final boolean isEASScope()
  {
    return (m_scope == 8);
  }

  public final boolean isPingChatAccount()
  {
    // IM scope combined with one particular logo id, compared without regard to letter case.
    return isIMScope() && "mylife".equalsIgnoreCase(m_logoId);
  }

  public boolean equals(Object o)
  {
    // Accounts are equal when their ids are equal; no other field is compared.
    return (this == o) || ((o instanceof Z7Account) && ((Z7Account) o).m_id == m_id);
  }

  /**
   * Checks whether given account matches this account. Accounts match if their email addresses
   * match, or if isp, username, url and scope of the accounts match.
   * 
   * @param acc Account to match.
   * @return True if accounts match.
   */
  public boolean matches(Z7Account acc)
  {
    // When this account has a non-empty email, addresses that differ only in letter case match.
    // Otherwise the logo id, username, URL and scope must all be equal.
    return ((m_email != null && m_email.length() != 0 && m_email.toLowerCase().equals(
        acc.m_email.toLowerCase())) || (m_logoId.equals(acc.m_logoId)
        && m_username.equals(acc.m_username) && m_url.equals(acc.m_url) && m_scope == acc.m_scope));
  }

  /**
   * Gets settings mediator for a given service. This method doesn't have any synchronization on the
   * service state. Make sure that service state eligibility is checked first.
   */
  public Z7SettingsMediator getSettingsMediator(short contentId)
  {
    // Needs initCoreServices, since the local mediator is created there.
    return m_settingMediator.getSettingsMediator(contentId);
  }

  public Z7ClientSettingsMediator getLocalMediator()
  {
    return m_settingMediator;
  }

  public Set<Short> getSyncContentHandlerIds()
  {
    // keySet and values of the handler map are live views, so callers see handlers added or
    // removed later.
    return m_syncHandlers.keySet();
  }

  public Collection<Z7SyncContentHandler> getSyncContentHandlers()
  {
    return m_syncHandlers.values();
  }

  public Z7SyncContentHandler getSyncContentHandler(short contentId)
  {
    return m_syncHandlers.get(contentId);
  }

  /**
   * The live request map, not a copy.
   */
  public HashMap<Short, Byte> getActiveRequests()
  {
    return m_activeRequests;
  }

  /**
   * Populates list of services associated with this account.
   * 
   * @param advertisementList List to populate.
   */
  public Z7Result buildServiceAdvertisement(List advertisementList)
  {

    // Every known content id that isServiceSupported accepts is advertised with its stored state.
    // An unknown one gets a placeholder of state 0 that is not stored in the map. The result is
    // always Z7_OK.
    Iterator<Short> iter = KNOWN_SERVICE_TYPES.iterator();
    while (iter.hasNext())
    {
      final short contentId = iter.next();
      if (isServiceSupported(contentId))
      {
        Z7ServiceState s = m_serviceStates.get(contentId);
        if (s == null)
        {
          s = new Z7ServiceState(contentId, (byte) 0);
        }

        advertisementList.add(s);
      }
    }

    return Z7Result.Z7_OK;
  }

  /**
   * @param contentId
   * @return The state of the service, or -1 if the service is unknown.
   */
  public byte getServiceState(short contentId)
  {
    // For example, a content id that was never recorded gives -1.
    Z7ServiceState state = m_serviceStates.get(contentId);
    return (state == null ? (byte) -1 : state.getState());
  }

  /**
   * @param contentId
   * @return True if service is enabled, false otherwise
   */
  public boolean isServiceEnabled(short contentId)
  {
    return getServiceState(contentId) == 1;
  }

  /**
   * @param contentId
   * @return True if service is paused, false otherwise
   */
  public boolean isServicePaused(short contentId)
  {
    return getServiceState(contentId) == 4;
  }

  /**
   * @param contentId
   * @return True if service is available, false otherwise
   */
  public boolean isServiceAvailable(short contentId)
  {
    // Available means any recorded state, so a disabled service (0) is still available.
    return getServiceState(contentId) != -1;
  }

  private void setServiceStateInternal(short contentId, short nstate)
  {
    // Calendar states are ignored entirely when the context cannot support calendar sync for this
    // account-manager type.
    final boolean isCalendar = (contentId == Z7Constants.Z7_CONTENT_ID_CALENDAR);
    if (!isCalendar || m_context.canSupportCalendarSync(m_accountManagerType))
    {
      // Ping is always stored as enabled whatever state was given; for example, initializeServices
      // writing 0 leaves ping at 1.
      if (contentId == Z7Constants.Z7_CONTENT_ID_PING)
      {
        nstate = 1;
      }
      byte state = (byte) nstate;

      Z7ServiceState s = m_serviceStates.get(contentId);
      Z7Logger.i(TAG, "Setting service state internal. ContentId=" + contentId + ", state=" + state);
      if (s == null)
      {
        s = new Z7ServiceState(contentId, state);
        m_serviceStates.put(contentId, s);
      }
      else
      {
        s.setState(state);
      }
    }
  }

  /**
   * Mirrors the service state to the sync settings of the account manager account.
   * 
   * @param contentId
   * @param sstate
   */
  public void setServiceStateExternal(short contentId, short sstate)
  {
    // Internal states map to the isSyncable flag: -1 gives 0, 0 to 4 give 1, and any other value
    // stays -1. Sync-automatically is on only for state 1 of a supported service. For example,
    // paused (4) gives syncable 1 with automatic sync off. Services without an authority are left
    // alone.
    Account ac = getAccount();
    if (ac != null)
    {
      int syncable = -1;
      switch (sstate)
      {
        case -1:
          syncable = 0;
          break;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          syncable = 1;
          break;
      }
      Z7Logger.d(TAG, String.format("setServiceStateExternal %s(%d) -> %d/%d",
          Z7TransportMultiplexer.contentIdToString(contentId), contentId, sstate, syncable));
      String authority = m_context.getAuthorityForContentId(contentId);
      if (authority != null)
      {
        Z7Logger.d(TAG, "setServiceStateExternal account: " + ac + ", authority: " + authority);
        boolean enabled = false;

        // Supported services only log their current and new values here; the actual writes follow
        // below for both branches.
        if (isServiceSupported(contentId))
        {
          enabled = (sstate == 1);
          final int currentSyncable = ContentResolver.getIsSyncable(ac, authority);
          final boolean currentState = ContentResolver.getSyncAutomatically(ac, authority);
          Z7Logger.d(
              TAG,
              String.format("setServiceStateExternal %s(%d) syncable: %d->%d",
                  Z7TransportMultiplexer.contentIdToString(contentId), contentId,
                  currentSyncable, syncable));
          Z7Logger.d(
              TAG,
              String.format("setServiceStateExternal %s(%d) enabled: %s->%s",
                  Z7TransportMultiplexer.contentIdToString(contentId), contentId,
                  String.valueOf(currentState), String.valueOf(enabled)));
        }
        else
        {
          // An unsupported service is made non-syncable with automatic sync off, whatever its
          // internal state.
          syncable = 0;
          Z7Logger.d(TAG,
              String.format("disabling serviceStateExternal %s(%d) ",
                  Z7TransportMultiplexer.contentIdToString(contentId), contentId));
        }

        ContentResolver.setIsSyncable(ac, authority, syncable);
        ContentResolver.setSyncAutomatically(ac, authority, enabled);
      }
    }
  }

  public boolean setEmail(String emailAddress)
  {
    boolean changed = false;
    Z7Logger.v(TAG, "setEmail: " + emailAddress);
    // Empty or unchanged addresses are ignored. The field changes before the provider update, and
    // true is returned only when a row was updated.
    if (!TextUtils.isEmpty(emailAddress) && !emailAddress.equals(m_email))
    {
      m_email = emailAddress;
      ContentValues m_values = new ContentValues();
      m_values.put("email", m_email);
      final ContentResolver crr = m_context.getContext().getContentResolver();
      final int result = crr.update(Z7Content.Accounts.CONTENT_URI, m_values, "account_id=" + m_id,
          null);
      Z7Logger.i(TAG, "email updated for account " + m_id + " with result:" + result);
      if (result > 0)
      {
        broadcastInfoUpdated();
        changed = true;
      }
    }
    else
    {
      Z7Logger.v(TAG, "No action for setEmail:" + emailAddress);
    }
    return changed;
  }

  /**
   * Requests internal service state changes for external services whose sync setting differs from
   * the internal state.
   */
  public void updateServiceStatesFromExternalStates()
  {
    Z7Logger.v(TAG, "updateServiceStatesFromExternalStates " + m_name);

    // Reconciles contacts and calendar with the user's sync toggles. Only available services are
    // considered. The external state comes from the sync-automatically flag of the paired account.
    for (short serviceId : EXTERNAL_SERVICES)
    {
      final boolean isServiceAvailable = isServiceAvailable(serviceId);
      if (isServiceAvailable)
      {
        short state = getServiceStateExternal(serviceId);
        final Byte activeRequest = m_activeRequests.get(serviceId);
        final Byte pendingRequest = m_pendingRequests.get(serviceId);
        // With a request still open, an external state equal to it cancels any pending change. A
        // different state is queued as pending, mapping anything but 1 to 4. For example, with
        // enable (1) open and the toggle turned off, 4 is queued.
        if (activeRequest != null)
        {
          Z7Logger.i(TAG, "Service " + serviceId + " has already active ->" + activeRequest
              + " and pending ->" + pendingRequest);
          if (state == activeRequest)
          {
            Z7Logger.i(TAG, "Service " + serviceId + ". Cancelling pending.");
            m_pendingRequests.remove(serviceId);
          }
          else
          {
            if (state != 1)
            {
              state = 4;
            }
            Z7Logger.i(TAG, "Service " + serviceId + ". Adding pending ->" + state);
            m_pendingRequests.put(serviceId, (byte) state);
          }
          continue;
        }
        // Acts only when the external toggle disagrees with the stored enabled state. A
        // switched-off toggle becomes a pause (4), not a disable.
        if ((state == 1) != isServiceEnabled(serviceId))
        {
          Z7Logger.v(TAG, "updateServiceStateExternal for " + serviceId + " to " + state + "(act:"
              + activeRequest + " pnd:" + pendingRequest + ")");
          if (state != 1)
          {
            state = 4;
          }

          // In this case contacts auto-sync is switched off, even when calendar triggered the
          // check. A relogin broadcast asks for the password, and no activation is submitted.
          if (m_needsPasswordSave && m_logoId.equals("msn"))
          {
            final Account account = getAccount();
            if (account != null)
            {
              ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
            }

            final Intent intent = new Intent("com.selnorel.Z7.action.RELOGIN_ACCOUNT");
            intent.putExtra("account_id", m_id);
            intent.putExtra("username", m_username);
            intent.putExtra("storing_pwd", true);
            m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
          }
          else
          {
            // Recorded as active before the task is submitted, so a toggle during the round trip
            // lands in the pending map above.
            m_activeRequests.put(serviceId, (byte) state);
            getTaskExecutor().activateService(this, serviceId, state, true);
          }

        }
        else
        {
          Z7Logger.v(TAG, "skipping " + serviceId + " - state already " + state);
        }
      }
      else
      {
        Z7Logger.v(TAG, "skipping " + serviceId + " - not available");
      }
    }
  }

  public static String getServiceAuthority(int contentId)
  {
    String authority;
    // Authorities exist only for mail, calendar and contacts; every other content id gives null.
    switch (contentId)
    {
      case Z7Constants.Z7_CONTENT_ID_MAIL:
        authority = "com.selnorel.Z7.provider.email";
        break;
      case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        authority = Z7ClientCalendarSyncDataStore.CALENDAR_AUTHORITY;
        break;
      case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        authority = ContactsContract.AUTHORITY;
        break;
      default:
        authority = null;
    }
    return authority;
  }

  /**
   * Gets service state from the sync settings of the account manager account.
   * 
   * @param contentId Content id for the service type
   * @return 1 if sync is enabled, 0 if it is disabled or there is no account manager account, -1
   *         for services without an external state
   */
  public short getServiceStateExternal(int contentId)
  {
    // Defaults to 0 when no account-manager account can be resolved, so a missing pairing reads as
    // "sync off".
    short state = 0;
    Account ac = getAccount();
    if (ac == null)
    {
      Z7Logger.w(TAG, "Account email address is not initialized!");
    }
    else
    {
      // Mail, calendar and contacts read the sync-automatically flag of their authority; any other
      // content id gives -1.
      switch (contentId)
      {
        case Z7Constants.Z7_CONTENT_ID_MAIL:
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
          final boolean isEnabled = ContentResolver.getSyncAutomatically(ac,
              getServiceAuthority(contentId));
          state = (short) (isEnabled ? 1 : 0);
          break;
        default:
          state = -1;
          break;
      }
    }
    return state;
  }

  protected boolean isServiceSupported(short contentId)
  {
    // Only calendar and contacts depend on the account-manager type; every other content id counts
    // as supported.
    boolean result = true;
    String authority = m_context.getAuthorityForContentId(contentId);
    switch (contentId)
    {
      case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        result = m_context.canSupportCalendarSync(m_accountManagerType);
        break;
      case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        result = m_context.isSyncSupportedByAccount(m_accountManagerType, authority);
        break;
    }
    return result;
  }

  /**
   * Requests a service state change and records it as an active request. If commit is set, the
   * change is committed at once and on failure the external state is set back.
   * 
   * @param contentId of the service.
   * @param state the service state specified in Z7ServiceState
   */
  private void requestServiceStateChange(short contentId, byte state, boolean commit)
  {
    // The request is recorded as active before it is sent. isServicePendingReenable tells the
    // mediator whether the service is waiting for re-enable.
    assert m_settingMediator != null;
    m_activeRequests.put(contentId, state);
    m_settingMediator.requestServiceStateChange(contentId, state,
        isServicePendingReenable(contentId));

    // With commit set, a failed commit drops the active request and writes the current internal
    // state back to the sync settings, so the system toggle returns to match the stored state.
    if (commit)
    {
      Z7Result result = m_settingMediator.commit();
      if (Z7Result.Z7_FAILED(result))
      {
        m_activeRequests.remove(contentId);
        short oldState = getServiceState(contentId);
        setServiceStateExternal(contentId, oldState);
        Z7Logger.v(TAG, "requestServiceStateChange failed to change to " + state
            + ". setting external state back to " + oldState);
      }
    }
  }

  /**
   * Sets service state locally.
   * 
   * @param contentId of the service.
   * @param sstate of the service specified in Z7ServiceState
   */
  public Z7Result setServiceState(final short contentId, final short sstate)
  {
    // Applies a state confirmed for a service. An unsupported service returns Z7_E_UNSUPPORTED
    // without any change.
    final byte state = (byte) sstate;
    Z7Logger.i(TAG, "Setting service state of " + Z7TransportMultiplexer.contentIdToString(contentId)
        + " from " + getServiceState(contentId) + " to " + state);
    // if contentId is not supported, then don't update the state...
    if (!isServiceSupported(contentId))
    {
      Z7Logger.e(TAG, "Trying to set service state for UNSUPPORTED service "
          + Z7TransportMultiplexer.contentIdToString(contentId));
      return Z7Result.Z7_E_UNSUPPORTED;
    }

    // A confirmation equal to the open request closes it; a different confirmation leaves the
    // request open.
    Byte activeRequest = m_activeRequests.get(contentId);
    if (activeRequest != null && activeRequest.byteValue() == state)
    {
      Z7Logger.i(TAG, "Service state change request for "
          + Z7TransportMultiplexer.contentIdToString(contentId) + " completed");
      m_activeRequests.remove(contentId);
    }
    // Any pending change is always consumed here, whether or not it conflicts.
    final Byte pendingRequest = m_pendingRequests.remove(contentId);
    // There is a pending request for service
    // Check if pending request is different
    // from new state. If yes, there is a conflict
    // and service state change is ignored
    if (pendingRequest != null && pendingRequest.byteValue() != state)
    {
      // A conflicting pending change is re-requested with a commit, and the confirmed state is not
      // applied. For example, with pause (4) open and 1 pending, a confirmed 4 closes the request,
      // requests 1 and returns Z7_E_FAIL.
      requestServiceStateChange(contentId, pendingRequest, true);
      Z7Logger.w(TAG, "Setting service state of "
          + Z7TransportMultiplexer.contentIdToString(contentId) + " failed. " + pendingRequest);
      return Z7Result.Z7_E_FAIL;
    }

    // The old state is read before the internal update so the transition checks below compare
    // against the previous value.
    final SystemDataCache sdc = m_context.getSystemDataCache();
    final byte oldState = getServiceState(contentId);
    setServiceStateInternal(contentId, (short) state);
    // Internal and external states, the broadcast and the callback are all updated for every
    // applied call, even when the state did not change.
    setServiceStateExternal(contentId, (short) state);

    // Broadcast the service state change event...
    final Intent intent = new Intent("com.selnorel.Z7.SERVICE_STATE_CHANGE");
    intent.putExtra("service_id", (int) contentId);
    intent.putExtra("service_state", state);
    m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);

    // Dispatch callback for service state change notification.
    Bundle b = m_callbackHandler.obtain(
        Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SERVICE_STATE_CHANGED.getEventId(),
        contentId, state, Integer.valueOf(m_id), null);
    m_callbackHandler.dispatchCallback(b, m_clientId);
    // Database bookkeeping runs only on an actual change. Disabling deletes the service-info row
    // and drops the cached change count.
    if (oldState != state)
    {
      if (state == 0)
      {
        ContentResolver cr = m_context.getContext().getContentResolver();
        int deleted = cr.delete(Z7Content.ServiceInfo.CONTENT_URI, "account_id=" + m_id
            + " AND content_id=" + contentId, null);
        Z7Logger.v(TAG, "disableService " + contentId + ", db removed records:" + deleted);
        m_dataStoreChangeCount.remove(Integer.valueOf(contentId));
      }
      else if (state == 1 && oldState != 4)
      {
        // Enabling from any state except paused (4) inserts a fresh service-info row with count 0;
        // resuming from pause keeps the existing row and count.
        try
        {
          ContentValues cv = new ContentValues();
          cv.put("account_id", m_id);
          cv.put("content_id", contentId);
          cv.put("datastore_count", 0);
          ContentResolver cr = m_context.getContext().getContentResolver();
          Uri uri = cr.insert(Z7Content.ServiceInfo.CONTENT_URI, cv);
          m_dataStoreChangeCount.put(Integer.valueOf(contentId), Integer.valueOf(0));
          Z7Logger.v(TAG, "ServiceInfo added " + uri);
          // integration to native calendar is done whenever calendar is enabled.
          if (Z7Constants.Z7_CONTENT_ID_CALENDAR == contentId)
          {
            // These calendar steps run only when a calendar handler already exists at this point.
            Z7SyncContentHandler sh = getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
            if (sh != null)
            {
              Z7ClientCalendarSyncDataStore ds = (Z7ClientCalendarSyncDataStore) sh.getDataStore();
              if (ds != null)
              {
                ds.createPrecreatedCalendarIfNeeded();
                ds.integrateToNativeCalendar();
              }
            }
          }
        }
        catch (Exception todo)
        {
          // Any exception during the enable bookkeeping is logged and the method carries on.
          Z7Logger.e(TAG, "todo - ", todo);
        }
      }

    }

    // service became active and needs its data store and sync handler
    boolean isJustEnabled = (state == 1)
        && (oldState == 0 || oldState == -1 || !m_syncHandlers.containsKey(contentId));

    switch (contentId)
    {
      // Contacts write a settings row for the paired account: ungrouped contacts visible, and
      // should_sync following the state. Enabling also resets the local value that activateService
      // set to true.
      case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        final Account account = getAccount();
        if (account == null)
        {
          Z7Logger.w(TAG, "Native account not available");
        }
        else
        {
          ContentValues cv = new ContentValues();
          cv.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
          cv.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
          cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
          cv.put(ContactsContract.Settings.SHOULD_SYNC, (state == 1 ? 1 : 0));
          try
          {
            m_context.getContext().getContentResolver()
                .insert(ContactsContract.Settings.CONTENT_URI, cv);
          }
          catch (Exception e)
          {
            Z7Logger.w(TAG, "Failed to insert setting telling to show ungrouped contacts", e);
          }

          if (state == 1)
          {
            holdServerUpdateContactsService(false);
          }
        }
        break;
    }

    // "Just enabled" means state 1 coming from 0 or -1, or state 1 with no handler yet. For
    // example, a service already stored as 1 at startup but without a handler also counts.
    if (isJustEnabled)
    {
      // Calendar data is cleared when the calendar service is enabled.
      if (contentId == Z7Constants.Z7_CONTENT_ID_CALENDAR)
      {
        // The calendar is cleared first, through the handler that exists at this point; data store
        // and handler initialization follow below.
        clearCalendarDataOnServiceEnable();
      }
      // Only the listed content ids get a data store and sync handler; GAL, voicemail and IAS get
      // none here.
      switch (contentId)
      {
        case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        case Z7Constants.Z7_CONTENT_ID_MAIL:
        case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
        case Z7Constants.Z7_CONTENT_ID_FEED:
        case Z7Constants.Z7_CONTENT_ID_PING:
          initDataStoreAndSyncHandler(contentId);
      }
    }

    // If contacts or calendar service is disabled now, then also
    // destroy the data store
    if (state == 0 && (contentId == Z7Constants.Z7_CONTENT_ID_CONTACTS || contentId == Z7Constants.Z7_CONTENT_ID_CALENDAR))
    {
      // Disabling contacts or calendar resets the map, deletes the data, destroys the store and
      // drops the handler; other services keep their data when disabled.
      Z7SyncContentHandler sch = getSyncContentHandler(contentId);
      if (sch != null)
      {
        Z7ClientSyncDataStore ds = (Z7ClientSyncDataStore) sch.getDataStore();
        if (ds != null)
        {
          ds.resetMap();
        }
      }
      m_cache.deleteData(contentId, false);
      m_cache.destroyDataStore(contentId);
      removeServiceHandler(contentId);
    }

    // Resuming from pause schedules a send with true through the existing handler.
    if (oldState == 4 && state == 1)
    {
      Z7SyncContentHandler handler = getSyncContentHandler(contentId);
      if (handler != null)
      {
        handler.getServiceInfo().scheduleSend(true);
      }
    }

    // feed accounts stay connected only while the feed service runs and feeds are subscribed
    if (isFeedScope())
    {
      // A feed account stays connected only when the feed service is not paused and at least one
      // feed is subscribed. For example, pausing the feed service disconnects it.
      final boolean servicePaused = isServiceAvailable(Z7Constants.Z7_CONTENT_ID_FEED)
          && isServicePaused(Z7Constants.Z7_CONTENT_ID_FEED);
      final boolean hasFeeds = Z7ClientFeedSyncDataStore.hasSubscribedFeeds(m_context.getContext());
      final boolean needsConnection = updateConnection(!servicePaused && hasFeeds);
      Z7Logger.i(TAG, "[Feed]  Needs Connection: " + needsConnection);
    }

    // The account is persisted through the system data cache after every applied change.
    sdc.updateAccount(this);
    return Z7Result.Z7_OK;
  }

  protected void clearCalendarDataOnServiceEnable()
  {
    // Deletes the calendar store's data and re-creates the precreated calendar; does nothing
    // without a calendar handler or store.
    Z7SyncContentHandler sh = getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
    if (sh != null)
    {
      Z7ClientCalendarSyncDataStore ds = (Z7ClientCalendarSyncDataStore) sh.getDataStore();
      if (ds != null)
      {
        ds.deleteDataStore();
        ds.createPrecreatedCalendarIfNeeded();
      }
    }
  }

  protected void holdServerUpdateContactsService(boolean val)
  {
    // Sets value (0, 4) of the contacts mediator and submits a setting-sync task for that mediator
    // alone.
    getSettingsMediator(Z7Constants.Z7_CONTENT_ID_CONTACTS).setValue(0, 4, val, false);
    final Vector<Z7SettingsMediator> dirtyMediator = new Vector<Z7SettingsMediator>();
    dirtyMediator.add(getSettingsMediator(Z7Constants.Z7_CONTENT_ID_CONTACTS));
    m_context.getTaskExecutor().submitSettingSyncTask(dirtyMediator);
  }

  /**
   * Initializes the data store if necessary and then creates a synchronization handler.
   * 
   * @param contentId of the sync handler
   * @return Sync handler if one was created or null if data store doesn't exist or is not
   *         synchronizable datastore.
   */
  public SDSyncContentHandlerImpl initDataStoreAndSyncHandler(short contentId)
  {
    // The cache may still be null, in which case only the handler step runs. Handlers are created
    // only for syncable stores, so the return value can be null.
    if (m_cache != null)
    {
      m_cache.initializeDataStore(contentId);
    }
    initializeServiceHandler(contentId);
    return (SDSyncContentHandlerImpl) m_syncHandlers.get(contentId);
  }

  /**
   * Marks the given services as disabled.
   * 
   * @param services
   */
  public void initializeServices(List<Short> services)
  {
    // Each listed service is recorded as 0 without touching external state. Calendar is skipped
    // when unsupported, and ping ends up as 1.
    if (services != null)
    {
      for (short contentId : services)
      {
        setServiceStateInternal(contentId, (short) 0);
      }
    }
  }

  /**
   * Takes over the states of the advertised services.
   * 
   * @param serviceList List of advertised service states.
   */
  public Z7Result processServiceAdvertisement(List serviceList)
  {
    Z7Logger.d(TAG, "Z7ServiceSetupHandler.processServiceAdvertisement " + serviceList);
    // go through advertised services
    final Iterator iter = serviceList.iterator();
    while (iter.hasNext())
    {
      final Z7ServiceState s = (Z7ServiceState) iter.next();
      // Advertised -1 entries are skipped, so existing states stay. Other entries are stored
      // internally only, without external sync or broadcasts. Entries must be Z7ServiceState
      // objects.
      if (s.getState() == -1)
      {
        continue;
      }
      setServiceStateInternal(s.getContentId(), s.getState());
    }
    return Z7Result.Z7_OK;
  }

  public Z7Result processServiceStateChange(short contentId, short state)
  {
    // Returns Z7_OK without changing anything; confirmed states are applied through
    // setServiceState.
    return Z7Result.Z7_OK;
  }

  /**
   * Returns simple data transfer service provider for this account.
   * 
   * @return SimpleDataTransferServiceProvider
   */
  public synchronized Z7SimpleDataTransferServiceProvider getSimpleDataTransferServiceProvider()
  {
    // Taken from the connection on first use and cached; the lock is the same one getAccount uses.
    if (m_dataServiceProvider == null)
    {
      m_dataServiceProvider = getConnection().getDataTransferService();
    }
    return m_dataServiceProvider;
  }

  public synchronized boolean isProcessingRelogin()
  {
    return m_processingRelogin;
  }

  public synchronized void setProcessingRelogin(boolean relogin)
  {
    m_processingRelogin = relogin;
  }

  /**
   * Id of this account.
   * 
   * @return Id of this account.
   */
  public int getAccountId()
  {
    return m_id;
  }

  /**
   * Returns encrypted password in form of hex string
   */
  public String getAccountPw()
  {
    // The stored hex string, still encrypted.
    return m_password;
  }

  /**
   * Returns the decrypted password.
   */
  public String getPassword()
  {
    return m_context.decryptPassword(m_password);
  }

  public String getPasswordRefreshToken()
  {
    return this.m_passwordRefreshToken;
  }

  public boolean willPasswordExpireInSecs(int time)
  {
    boolean result = false;
    // if there's no expiration data that would indicate
    // that token cannot expire
    if (m_passwordExpiration != null && !TextUtils.isEmpty(m_passwordRefreshToken))
    {
      // True when the expiry falls within the next time seconds. For example, with 60 seconds
      // left, time 300 gives true and time 30 gives false. Without an expiry or a refresh token
      // the result is false.
      Calendar soon = Calendar.getInstance();
      soon.add(Calendar.SECOND, time);
      Date futureTime = soon.getTime();
      result = futureTime.after(m_passwordExpiration);
    }
    return result;
  }

  /**
   * Encrypts and stores the new password.
   * 
   * @param newPassword New password.
   */
  public void setPassword(String newPassword, Date passwordExpiration, String passwordRefreshToken)
  {
    // The password is encrypted with the transport private key and stored as hex; getBytes uses
    // the platform default charset.
    byte[] key = m_context.getTransportSettings().getPrivateKey();
    byte[] encryptedPW = SecurityUtil.encrypt(key, newPassword.getBytes());
    String encrypted = TextUtil.toHex(encryptedPW);
    m_password = encrypted;

    // Expiry and refresh token are kept together; without a token both are cleared and the expiry
    // argument is dropped.
    if (!TextUtils.isEmpty(passwordRefreshToken))
    {
      m_passwordExpiration = passwordExpiration;
      m_passwordRefreshToken = passwordRefreshToken;
    }
    else
    {
      m_passwordExpiration = null;
      m_passwordRefreshToken = null;
    }
  }

  /**
   * Checks whether account is exclusive.
   * 
   * @return True if account is exclusive, false otherwise.
   */
  public boolean isExclusive()
  {
    boolean result = false;

    // Reads setting (0, 0) of the mediator for content id 0; false before initCoreServices or when
    // unset, and the stored value must be a Boolean.
    if (m_settingMediator != null)
    {
      Object value = getSettingsMediator((short) 0).getLatestValue(0, 0, false);
      if (value != null)
      {
        result = (Boolean) value;
      }
    }

    return result;
  }

  /**
   * Handles a change of the exclusive flag.
   * 
   * @return True if the flag changed.
   */
  public boolean setExclusive(boolean isExclusive, boolean oldExclusive, boolean commit)
  {
    boolean result = false;
    // Returns true exactly when the two flags differ, after logging which way the flag moved.
    if (isExclusive != oldExclusive)
    {
      if (isExclusive)
      {
        Z7Logger.d(TAG, "Exclusive account enabled, deleting other accounts");
        SystemDataCache sdc = m_context.getSystemDataCache();
        for (Z7Account acct : sdc.getAccounts())
        {
          if (!equals(acct))
          {
          }
        }
      }
      else
      {
        // Other accounts are enabled on server
        Z7Logger.d(TAG, "Exclusive account disabled, extra accounts enabled");
      }
      result = true;
    }

    return result;
  }

  public void setAMaccount(Account account)
  {
    // A mismatched account type throws RuntimeException before anything changes.
    if (!account.type.equals(m_accountManagerType))
    {
      throw new RuntimeException("Expected AM account type: " + m_accountManagerType + ", got: "
          + account.type);
    }
    synchronized (this)
    {
      // Only the first pairing is stored and persisted; later calls keep the existing account.
      if (mAmAccount == null)
      {
        this.mAmAccount = account;
        m_accountManagerName = account.name;
        m_context.getSystemDataCache().updateAccount(this);
      }
    }
    // External states and data stores are updated on every call, always with the stored account
    // rather than necessarily the argument.
    setExternalServiceStatesFromInternalStates();
    notifyDatastoresOfAccountPaired();
  }

  private void notifyDatastoresOfAccountPaired()
  {
    // Every handler's data store must be a Z7ClientSyncDataStore, since each one is cast.
    for (final Z7SyncContentHandler syncContentHandler : getSyncContentHandlers())
    {
      final Z7ClientSyncDataStore dataStore = (Z7ClientSyncDataStore) syncContentHandler
          .getDataStore();
      dataStore.onAccountPairedWithAccountManager(mAmAccount);
    }
  }

  public final boolean isCalendarEnabled()
  {
    // Besides state 1, the account must still be registered in the system data cache; without a
    // cache the state alone decides.
    byte state = getServiceState(Z7Constants.Z7_CONTENT_ID_CALENDAR);
    boolean ret = (state == 1);
    if (ret)
    {
      SystemDataCache sdc = m_context.getSystemDataCache();
      if (sdc != null)
      {
        Z7Account acc = sdc.getAccountById(m_id);
        ret = (acc != null);
      }
    }
    return ret;
  }

  public void pruneOldItems(final int maxAge)
  {
    // Passed to the cache's pruneStores; the no-argument overload passes -1.
    if (m_cache != null)
    {
      m_cache.pruneStores(maxAge);
    }
  }

  public void pruneOldItems()
  {
    pruneOldItems(-1);
  }

  @Override
  public void settingsPacketReceived()
  {
    // Settings packets need no handling here beyond the log entry.
    Z7Logger.w(TAG, "setting packet received.");

  }

  public void setDataStoreChangeCount(int contentId, int dataStoreChangeCount)
  {
    ContentValues cv;
    ContentResolver cr;
    // The database row is written first, then the in-memory copy; when no row exists the update
    // changes nothing, but memory still holds the value.
    cr = m_context.getContext().getContentResolver();
    cv = new ContentValues();
    cv.put("datastore_count", dataStoreChangeCount);
    cr.update(Z7Content.ServiceInfo.CONTENT_URI, cv, "account_id = " + m_id
        + " AND content_id = " + contentId, null);

    m_dataStoreChangeCount.put(Integer.valueOf(contentId), Integer.valueOf(dataStoreChangeCount));
  }

  public void increaseDataStoreChangeCount(int contentId)
  {
    // For example, a count of 4 is written back as 5.
    setDataStoreChangeCount(contentId, getDataStoreChangeCount(contentId) + 1);
  }

  public int getDataStoreChangeCount(int contentId)
  {
    // The in-memory copy wins when present; otherwise the service-info row is queried.
    Integer changeCountInMemory = m_dataStoreChangeCount.get(Integer.valueOf(contentId));
    int ret;

    if (changeCountInMemory != null)
    {
      ret = changeCountInMemory.intValue();
    }
    else
    {
      ret = 0;
      ContentResolver cr = m_context.getContext().getContentResolver();
      final String[] PROJECTIONS =
      { "datastore_count" };
      Cursor c = cr.query(Z7Content.ServiceInfo.CONTENT_URI, PROJECTIONS,
          "account_id=" + m_id + " AND content_id=" + contentId, null, "account_id ASC");
      try
      {
        // Exactly one row is expected; zero or several rows give 0 with a warning.
        if (c != null && c.getCount() == 1 && c.moveToFirst())
        {
          ret = c.getInt(0);
        }
        else
        {
          Z7Logger
              .w(
                  TAG,
                  "getDataStoreChangeCount " + contentId + " for acc " + m_name + "(" + m_id
                      + ") returned " + (c == null ? "null" : c.getCount()) + " results");
        }
      }
      finally
      {
        if (c != null)
        {
          c.close();
        }
      }
      // The result is cached even when it is the fallback 0, so later calls skip the query.
      m_dataStoreChangeCount.put(Integer.valueOf(contentId), Integer.valueOf(ret));
    }
    return ret;
  }

  private void updateEndpointAddressesInsideServices()
  {
    // The address is read back from the connection and pushed to the local mediator, the data
    // transfer provider and every sync handler's service info.
    final Z7TransportAddress address = getConnection().getAddress();
    final Z7ClientSettingsMediator localMediator = getLocalMediator();
    if (localMediator != null)
    {
      localMediator.setPeerAddress(address);
    }
    // Creates the data transfer provider on first use as a side effect.
    final Z7SimpleDataTransferServiceProvider provider = getSimpleDataTransferServiceProvider();
    if (provider != null)
    {
      provider.updateCompletePeerAddress(address);
    }
    Collection<Z7SyncContentHandler> synchs = getSyncContentHandlers();
    for (Z7SyncContentHandler h : synchs)
    {
      h.getServiceInfo().setDestinationAddress(address);
    }
  }

  public SDServiceSettingsStorageHandler createSettingsStorageHandler(short contentId)
  {
    // Builds the settings storage for one content id on this account's preferences. Content id 0
    // holds account-level settings. Ping and voicemail share a non-synchronized configuration. Any
    // other id without a case gives null.
    final Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache
        .getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId);

    SynchronizedConfiguration c = null;
    switch (contentId)
    {
      case 0:
        c = new ANClientSettingsStorage(dbSP);
        break;
      case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        c = new SDCalendarSettingsStorage(dbSP);
        break;
      case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        c = new SDContactSettingsStorage(dbSP);
        break;
      case Z7Constants.Z7_CONTENT_ID_MAIL:
        c = new SDMailSettingsStorage(dbSP);
        break;
      case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
        c = new SDIMSettingsStorage(dbSP);
        break;
      case Z7Constants.Z7_CONTENT_ID_FEED:
        c = new SDFeedSettingsStorage(dbSP);
        break;
      case Z7Constants.Z7_CONTENT_ID_PING:
      case Z7Constants.Z7_CONTENT_ID_VOICEMAIL:
        c = NotSynchronizedConfiguration.instance;
        break;
    }
    final SDServiceSettingsStorageHandler h;
    if (c == null)
    {
      h = null;
    }
    else
    {
      h = new SDServiceSettingsStorageHandler(c);
      // Mail storage gets a listener: a new value for property 3 updates the account email through
      // setEmail.
      if (contentId == Z7Constants.Z7_CONTENT_ID_MAIL)
      {
        h.addListener(new SDSettingChangeListener()
        {
          public void settingChanged(Z7Setting oldSetting, Z7Setting newSetting)
          {
            Z7Logger.v(TAG, "settingChanged. old:" + oldSetting + ", new:" + newSetting);
            if (newSetting instanceof Z7SettingValue)
            {
              if (newSetting.getProperty() == 3)
              {
                setEmail((String) ((Z7SettingValue) newSetting).getValue());
              }
            }
          }
        });
      }
      // The commit happens after the listener is attached.
      h.commit();
    }
    return h;
  }

  public boolean isExtraFeatureAvailable(String feature, short contentId)
  {
    Z7Logger.v(TAG, "Checking extra feature '" + feature + "' availability for content "
        + contentId);
    // Both the client list and the connector list must contain the feature name; the client list
    // is checked first.
    return isExtraFeatureAvailableOnClient(feature, contentId)
        && isExtraFeatureAvailableOnConnector(feature, contentId);
  }

  public boolean isExtraFeatureAvailableOnConnector(String feature, short contentId)
  {
    // Reads the connector feature list at context 0 and the connector setting id. Without a
    // mediator the result is false, and a missing list counts as not supported.
    boolean ret = false;
    Z7SettingsMediator m = getSettingsMediator(contentId);
    if (m == null)
    {
      Z7Logger.v(TAG, "... Settings mediator not found for " + contentId + " -> false");
    }
    else
    {
      // The setting id is 9 for contacts, 8 for calendar and 16 for mail; other content ids use
      // -1.
      ArrayList<String> connectorFeatures = (ArrayList<String>) m.getLatestValue(
          getContentContextId(contentId), getConnectorExtraFeatureSettingId(contentId), false);
      Z7Logger.d(TAG, "Supported connector features: " + connectorFeatures);
      if (connectorFeatures != null)
      {
        ret = connectorFeatures.contains(feature);
      }
    }
    return ret;
  }

  public boolean isExtraFeatureAvailableOnClient(String feature, short contentId)
  {
    boolean ret = false;
    Z7SettingsMediator m = getSettingsMediator(contentId);
    if (m == null)
    {
      Z7Logger.v(TAG, "... Settings mediator not found for " + contentId + " -> false");
    }
    else
    {
      ArrayList<String> clientFeatures = (ArrayList<String>) m.getLatestValue(
          getContentContextId(contentId), getClientExtraFeatureSettingId(contentId), false);
      Z7Logger.d(TAG, "Supported client features: " + clientFeatures);
      if (clientFeatures != null)
      {
        ret = clientFeatures.contains(feature);
      }
    }
    return ret;
  }

  public void addExtraFeatureToConnectorLocally(String feature, short contentId)
  {
    // Adds the feature to the connector list when absent. The list from the mediator is extended
    // in place and set back as a local value.
    Z7SettingsMediator m = getSettingsMediator(contentId);
    if (m == null)
    {
      Z7Logger.v(TAG, "... Settings mediator not found for " + contentId);
    }
    else
    {
      final int csId = getContentContextId(contentId);
      final int id = getConnectorExtraFeatureSettingId(contentId);
      ArrayList<Object> features = (ArrayList<Object>) m.getLatestValue(csId, id, false);
      if (features == null)
      {
        features = new ArrayList<Object>();
      }
      if (!features.contains(feature))
      {
        features.add(feature);
        // the setting is only set locally and not published to the server
        m.setLocalValue(csId, id, features, false);
      }
    }
  }

  private int getContentContextId(short contentId)
  {
    // Every content id maps to context 0.
    int ret = 0;
    switch (contentId)
    {
      default:
        ret = 0;
    }
    return ret;
  }

  private int getConnectorExtraFeatureSettingId(short contentId)
  {
    // Connector setting ids: contacts 9, calendar 8, mail 16; any other content id gives -1.
    int ret = -1;
    switch (contentId)
    {
      case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        ret = 9;
        break;
      case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        ret = 8;
        break;
      case Z7Constants.Z7_CONTENT_ID_MAIL:
        ret = 16;
        break;
    }
    return ret;
  }

  private int getClientExtraFeatureSettingId(short contentId)
  {
    // Client setting ids: contacts 10, calendar 9, mail 17; any other content id gives -1.
    int ret = -1;
    switch (contentId)
    {
      case Z7Constants.Z7_CONTENT_ID_CONTACTS:
        ret = 10;
        break;
      case Z7Constants.Z7_CONTENT_ID_CALENDAR:
        ret = 9;
        break;
      case Z7Constants.Z7_CONTENT_ID_MAIL:
        ret = 17;
        break;
    }
    return ret;
  }

  /**
   * Returns all service states of the account as a byte array that can be stored.
   */
  public byte[] getSerializedServiceStates()
  {
    // Format: one version byte with value 1, an int count, then a short content id and a state
    // byte per entry, all big-endian. For example, two services take 1 + 4 + 2 × 3 = 11 bytes.
    // Entry order follows the hash map, and failure returns null.
    byte[] value = null;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(1);
      dos.writeInt(m_serviceStates.size());
      for (Short contentId : m_serviceStates.keySet())
      {
        dos.writeShort(contentId);
        dos.writeByte(m_serviceStates.get(contentId).getState());
      }
      value = baos.toByteArray();
    }
    catch (Exception e)
    {
      Z7Logger.e(TAG, "Failed to serialize service states", e);
    }
    return value;
  }

  /**
   * Creates (internal) service states from serialized service state values.
   * 
   * @param serializedData
   */
  public void createServiceStates(byte[] serializedData)
  {
    try
    {
      // The map is cleared before parsing. A failure stops the loop and keeps the entries read so
      // far; a null array leaves the map empty.
      m_serviceStates.clear();
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(serializedData));
      // version
      dis.readByte();
      // The leading version byte is read and ignored, so only the version-1 layout is understood.
      int size = dis.readInt();
      for (int i = 0; i < size; i++)
      {
        short contentId = dis.readShort();
        byte state = dis.readByte();
        Z7Logger.i(TAG, " ---- service state: content=" + contentId + ", state=" + state);
        m_serviceStates.put(contentId, new Z7ServiceState(contentId, state));
      }
    }
    catch (Exception e)
    {
      Z7Logger.e(TAG, "Failed to deserialize service states", e);
    }
  }

  /**
   * Changes local name of the account.
   * 
   * @param newName
   * @return True if name was changed, otherwise false.
   */
  public boolean setNickname(String newName)
  {
    // Returns true whenever the name differs, even if the provider update changed no rows; the
    // info broadcast needs an updated row.
    boolean result = false;
    if (m_name == null || !m_name.equals(newName))
    {
      m_name = newName;
      ContentValues values = new ContentValues();
      values.put("name", newName);

      int updated = m_context.getContext().getContentResolver()
          .update(Z7Content.Accounts.CONTENT_URI, values, "account_id=" + m_id, null);
      Z7Logger.i(TAG, "nickname updated for account " + m_id + " with result:" + updated);
      if (updated > 0)
      {
        broadcastInfoUpdated();
      }
      result = true;
    }
    return result;
  }

  /**
   * Releases the account data cache.
   */
  public void onDestroy()
  {
    // Without a cache there is nothing to release.
    if (m_cache != null)
    {
      m_cache.onDestroy();
    }
  }

  public void deleteAccountData()
  {
    // Data is deleted before the stores are destroyed, and the cache is released last. The
    // completion broadcast is sent even without a cache.
    if (m_cache != null)
    {
      // clean up the data at first
      m_cache.deleteAllData();
      m_cache.destroyDataStores();
      // then destroy reference to data cache
      m_cache.onDestroy();
    }
    Z7Logger.d(TAG, "Completed to remove account data, send out the broadcast to client");
    // remove data completed
    broadcastRemoveAccountDataProgress();
  }

  public void finalizeAccountRemoval()
  {
    // The endpoint is disconnected before the account leaves the system data cache.
    getEndpointState().disconnect(true);
    m_context.getSystemDataCache().deleteAccount(this);
  }

  public boolean isPaused()
  {
    return (m_nOnlineState == Z7AccountOnlineState.Z7_ACCOUNT_PAUSED);
  }

  public boolean isValid()
  {
    // Only status 5 (REMOVING) counts as invalid.
    return (m_accountStatus != 5);
  }

  public void deleteEmails(final List<Z7EmailId> emails)
  {
    // Needs the mail data store and handler, and does nothing for a null or empty list.
    if (emails != null && !emails.isEmpty())
    {
      final AccountDataCache adc = this.getCache();
      Z7ClientMailSyncDataStore syncDataStore = (Z7ClientMailSyncDataStore) adc
          .getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
      Z7SyncContentHandler syncContentHandler = getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
      Z7MailFolderIdentifier[] trashFolderId = new Z7MailFolderIdentifier[1];
      trashFolderId[0] = null;
      // Looks up special folder 3, the trash folder targeted by the moves below.
      syncDataStore.getSpecialFolderIdentifier(3, trashFolderId);

      Map<Z7EmailId, Z7SyncMapItem> emailsToDelete = new HashMap<Z7EmailId, Z7SyncMapItem>(
          emails.size());
      Map<Z7EmailId, Z7SyncMapItem> emailsToMove = new HashMap<Z7EmailId, Z7SyncMapItem>(
          emails.size());

      int syncMailCount = 0;
      Z7SyncMapItem syncMapItem;
      // Mapped emails outside trash are moved to trash, mapped ones already in trash are deleted,
      // and unmapped ones are deleted locally only. Example: a mapped inbox email A, mapped trash
      // email B and unmapped C give one move (A), three local deletes announced (B, C) and a
      // two-item transaction.
      for (Z7EmailId email : emails)
      {
        syncMapItem = syncDataStore.getMapItem(email);
        if (syncMapItem != null)
        {
          if (email.getFolderId() != trashFolderId[0].getId())
          {
            emailsToMove.put(email, syncMapItem);
          }
          else
          {
            emailsToDelete.put(email, syncMapItem);
          }
          syncMailCount++;
        }
        else
        {
          emailsToDelete.put(email, null);
        }
      }

      // delete the emails locally
      Z7Logger.d(TAG, "deleting " + emails.size() + " items, " + syncMailCount
          + " of which are in sync map");

      // delete emails directly
      if (emailsToDelete.size() > 0)
      {
        // Local deletes cover mapped and unmapped emails alike.
        syncDataStore.deleteEmailsLocally(emailsToDelete.keySet(), false);
      }
      // move emails to trash folder
      if (emailsToMove.size() > 0)
      {
        // Only moved emails produce removal broadcasts.
        List<Z7EmailId> moved = syncDataStore.moveEmailsLocallyToSpecialFolder(
            emailsToMove.keySet(), 3);
        broadcastDeleteNotification(moved);
      }

      // report the changes through a sync transaction
      if (syncMailCount > 0)
      {
        Z7Logger.d(TAG, "Starting sync transaction to delete emails");
        // The transaction is sized by the mapped count, and the finally block ends it even if
        // reporting throws.
        syncContentHandler.beginSyncTransaction(syncMailCount);
        try
        {
          for (Z7SyncMapItem deleteMapItem : emailsToDelete.values())
          {
            if (deleteMapItem != null)
            {
              adc.itemDeleted(Z7Constants.Z7_CONTENT_ID_MAIL, deleteMapItem);
            }
          }
          if (!emailsToMove.isEmpty())
          {
            for (Z7SyncMapItem moveMapItem : emailsToMove.values())
            {
              // Moves are reported as changes into the trash folder with a change key built from
              // null flags.
              adc.itemChanged(Z7Constants.Z7_CONTENT_ID_MAIL, moveMapItem, syncDataStore.createChangeKey(null),
                  trashFolderId[0], null);
            }
          }
        }
        finally
        {
          syncContentHandler.endSyncTransaction();
          Z7Logger.d(TAG, "Ending sync transaction to delete emails");
        }
      }
    }
  }

  private void broadcastDeleteNotification(List<Z7EmailId> moved)
  {
    // One broadcast per moved email, with the message id cast to int.
    for (Z7EmailId email : moved)
    {
      final Intent intent = new Intent("com.selnorel.Z7.EMAIL_REMOVED");
      intent.putExtra("account_id", m_id);
      intent.putExtra("account_id_int", m_id);
      intent.putExtra("message_id", (int) email.getId());
      m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
    }
  }

  public void markItemsFlaged(final List<Z7EmailId> emails, final Z7Mail flags)
  {
    // Flags are applied to the local store first, then reported through one transaction sized by
    // the whole list; unmapped emails are logged and skipped.
    final AccountDataCache adc = this.getCache();
    Z7ClientMailSyncDataStore syncDataStore = (Z7ClientMailSyncDataStore) adc
        .getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
    Z7SyncContentHandler syncContentHandler = getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);

    // mark the emails locally
    syncDataStore.markEmailsFlagedLocally(emails, flags);

    // mark emails flaged on server
    Z7Logger.d(TAG, "Starting sync transaction to mark emails flags");
    // The finally block closes the transaction even if a change report throws.
    syncContentHandler.beginSyncTransaction(emails.size());
    try
    {
      Z7SyncMapItem syncMapItem;
      for (Z7EmailId email : emails)
      {
        syncMapItem = syncDataStore.getMapItem(new SDSyncItemIdentifier((int) email.getId(), email
            .getFolderId(), Z7Constants.Z7_CONTENT_ID_MAIL, email.getAccountId()));
        if (syncMapItem != null)
        {
          // When the follow-up feature is unavailable, the follow-up key is removed from the
          // caller's flags object. Later emails in the loop therefore see it removed too. The
          // local store already received the flags with follow-up.
          if (flags.hasFollowUpStatus() && !isExtraFeatureAvailable("follow-up", Z7Constants.Z7_CONTENT_ID_MAIL))
          {
            // remove the follow up flag
            flags.remove(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_FOLLOW_UP_STATUS);
            Z7Logger.i(TAG,
                "follow up feature is not supported for account:" + m_id + " in markItemsFlaged");
          }
          adc.itemChanged(Z7Constants.Z7_CONTENT_ID_MAIL, syncMapItem, syncDataStore.createChangeKey(flags), flags);
        }
        else
        {
          Z7Logger.e(TAG, "Failed to get sync map item for item " + email);
        }
      }
    }
    finally
    {
      syncContentHandler.endSyncTransaction();
      Z7Logger.d(TAG, "Ending sync transaction to mark emails flags");
    }
  }

  public void setLoginParameters(Bundle info)
  {
    // The ignore_cert flag is copied into m_doCerts; an absent key gives false.
    m_loginParameters = info;

    m_doCerts = m_loginParameters.getBoolean("ignore_cert");
  }

  public Bundle getLoginParameters()
  {
    return m_loginParameters;
  }

  public int getClientId()
  {
    return m_clientId;
  }

  /**
   * Logs into Z7
   */
  public int login()
  {
    // Returns whatever the provisioning handler returns for the submitted login task; the reset
    // variant differs only in its flag.
    return m_context.getProvisioningContentHandler().submitLoginTask(this, false);
  }

  /**
   * Logs into the Account again with a reset.
   */
  public int loginWithReset()
  {
    return m_context.getProvisioningContentHandler().submitLoginTask(this, true);
  }

  /**
   * Logs out of Z7
   */
  public int logout()
  {
    return m_context.getProvisioningContentHandler().submitLogoutTask(this);
  }

  /**
   * Submits the account removal task and logs out.
   */
  public void remove()
  {
    // The removal task is submitted before the logout task.
    m_context.getProvisioningContentHandler().submitRemoveAccountTask(this);
    logout();
  }

  /**
   * Submits a task that refreshes the account data.
   */
  public void refresh()
  {
    // Refresh runs as a task with connection mode 3 and no core listener.
    final SDTask task = new SDTask(SDTask.Type.REFRESH_DATA, this);
    task.setCoreTaskListener(null);
    task.setConnectionMode(3);
    m_context.getTaskManager().submitTask(task);
  }

  public void doRefreshTask()
  {
    // Every handler is asked for a full item refresh, and the last sync time is reset.
    for (Z7SyncContentHandler handler : getSyncContentHandlers())
    {
      Z7Result res = handler.requestFullItemRefresh();
      Z7Logger.v(TAG, "Full refresh " + res);
    }
    m_lastSync = 0;

    Z7Logger.d(TAG, "Completed to reset account data, send out the broadcast to client");
    // reset data completed
    broadcastResetAccountDataProgress();

    Context ctx = Z7Application.getAppContext();
    NotificationManager notificationManager = (NotificationManager) ctx
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Both notification types are cancelled with their enum name as tag and the account id as
    // notification id.
    notificationManager.cancel(NotificationType.NEW_EMAIL.name(), m_id);
    notificationManager.cancel(NotificationType.EMAIL_SEND_FAILED.name(), m_id);

    // The per-account notification preferences, named by the prefix plus the account id, drop
    // their entries for the same two types.
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_NOTIFICATION_PREFERENCES_PREFIX
        + m_id, Context.MODE_MULTI_PROCESS);
    prefs.edit().remove(NotificationType.NEW_EMAIL.name())
        .remove(NotificationType.EMAIL_SEND_FAILED.name()).commit();
  }

  public ClientContext getServiceContext()
  {
    return m_context;
  }

  public AttachmentDownloader getAttachmentDownloader()
  {
    // Created on first use and reused.
    if (mAttachmentDownloader == null)
    {
      mAttachmentDownloader = new Z7AttachmentDownloaderImpl(this);
    }
    return mAttachmentDownloader;
  }

  public ReportFactory getReportFactory()
  {
    // Without a report handler the shared null-handler factory is returned and not cached, so
    // later calls check again. The base getReportHandler returns null, so the base class always
    // gets that shared factory.
    if (mReportFactory == null)
    {
      final IReportHandler reportHandler = getReportHandler();
      if (reportHandler == null)
      {
        return sNullReportFactory;
      }
      else
      {
        mReportFactory = new ReportFactory(reportHandler);
      }
    }
    return mReportFactory;
  }

  protected IReportHandler getReportHandler()
  {
    // Hook for subclasses; the base class has no report handler.
    return null;
  }

  public void updateProfile()
  {
    // Profile updates go out as a task with connection mode 3.
    SDTask task = new SDTask(SDTask.Type.SEND_UPDATE_PROFILE, this);
    task.setConnectionMode(3);
    m_context.getTaskManager().submitTask(task);
  }

  public void updateCalendarFolderSyncMode(
      Map<Z7SyncFolderIdentifier, Boolean> newFolderSyncModes)
  {
    // Compares each requested folder mode with the database's is_synced value, keyed by the
    // folder's native id. Changed folders get setting (sync id, 5) and a database update, and one
    // setting-sync task commits them. Keys must be Z7CalendarFolderIdentifier. A folder with no
    // database row counts as changed.
    Z7SettingsMediator m = getSettingsMediator(Z7Constants.Z7_CONTENT_ID_CALENDAR);
    final Map<Integer, Boolean> currentSyncModes = getRemoteCalendarSyncModes();
    boolean needCommit = false;
    for (Z7SyncFolderIdentifier id : newFolderSyncModes.keySet())
    {
      int[] pOutItemId = new int[1];
      // Folders not found in the calendar sync map are logged and skipped.
      if (Z7Result
          .Z7_FAILED(getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR).getSyncMap()
              .getSyncIdFromNativeId(id, pOutItemId)))
      {
        Z7Logger.w(TAG, "Couldn't update calendar sync mode for " + id
            + "; not found in sync map");
      }
      else
      {
        final int folderSyncId = pOutItemId[0];
        final Boolean newMode = newFolderSyncModes.get(id);
        final Boolean oldMode = currentSyncModes.get(((Z7CalendarFolderIdentifier) id)
            .getNativeId());
        // For example, native folder 12 stored as synced and requested false gives setting
        // (syncId, 5) = false and is_synced 0.
        if (!newMode.equals(oldMode))
        {
          m.setValue(folderSyncId, 5, newMode, false);
          needCommit = true;
          updateCalendarFolderSyncModeInDb(((Z7CalendarFolderIdentifier) id).getNativeId(), newMode);
        }
      }
    }
    if (needCommit)
    {
      final Vector<Z7SettingsMediator> dirtyMediators = new Vector<Z7SettingsMediator>();
      dirtyMediators.add(m);
      getServiceContext().getTaskExecutor().submitSettingSyncTask(dirtyMediators);
    }
  }

  private void updateCalendarFolderSyncModeInDb(int nativeId, Boolean newMode)
  {
    // Writes is_synced as 1 or 0 for one native folder of this account.
    ContentValues values = new ContentValues();
    values.put("is_synced", (newMode ? 1 : 0));
    final String where = "local_id=" + nativeId + " AND account_id=" + m_id;
    m_context.getContext().getContentResolver()
        .update(Z7Content.CalendarFolders.CONTENT_URI, values, where, null);
  }

  private Map<Integer, Boolean> getRemoteCalendarSyncModes()
  {
    // Native folder id to synced flag for every calendar folder row of this account.
    Map<Integer, Boolean> m = new HashMap<Integer, Boolean>();
    final String[] projection =
    { "local_id", "is_synced" };
    final String selection = "account_id=" + m_id;
    final Cursor c = m_context.getContext().getContentResolver()
        .query(Z7Content.CalendarFolders.CONTENT_URI, projection, selection, null, null);
    if (c != null)
    {
      try
      {
        while (c.moveToNext())
        {
          int key = c.getInt(c.getColumnIndexOrThrow("local_id"));
          boolean isSynced = (c.getInt(c.getColumnIndexOrThrow("is_synced")) != 0);
          m.put(key, isSynced);
        }
      }
      finally
      {
        c.close();
      }
    }
    return m;
  }

  public void updateEmailFolderSyncMode(Map<Integer, Boolean> newFolderSyncModes)
  {
    // A folder-sync callback goes out for each folder whose update succeeded. The setting-sync
    // task for the mail mediator is submitted even when none did.
    final Set<Integer> keys = newFolderSyncModes.keySet();
    final Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore) getCache().getDataStore(
        Z7Constants.Z7_CONTENT_ID_MAIL);
    final Z7SettingsMediator mailMediator = getSettingsMediator(Z7Constants.Z7_CONTENT_ID_MAIL);
    Bundle data;

    for (Integer folderId : keys)
    {
      if (updateEmailFolderSyncMode(dataStore, mailMediator, folderId,
          newFolderSyncModes.get(folderId)))
      {
        data = m_callbackHandler.obtain(
            Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_FOLDER_SYNC_STATUS_CHANGED.getEventId(),
            this.m_id);
        data.putInt("account_id", this.m_id);
        data.putInt("folder", folderId);
        data.putBoolean("folder_is_synced", newFolderSyncModes.get(folderId));
        m_callbackHandler.dispatchCallback(data, m_clientId);
      }
    }

    final Vector<Z7SettingsMediator> dirtyMediators = new Vector<Z7SettingsMediator>();
    dirtyMediators.add(mailMediator);
    getServiceContext().getTaskExecutor().submitSettingSyncTask(dirtyMediators);
  }

  private boolean updateEmailFolderSyncMode(Z7ClientMailSyncDataStore ds,
      Z7SettingsMediator mediator, int folderId, Boolean enableSync)
  {
    // Special id 0 marks an ordinary folder, whose sync id comes from its sync map item. For any
    // other value the special id itself is the sync id. Returns false only when the map item
    // lookup fails.
    final boolean needCommit = false;
    final int syncId;
    final int specialId = ds.getSpecialId(folderId);
    if (specialId == 0)
    {
      Z7SyncMapItem mapItem = ds.getMapItem(new Z7MailFolderIdentifier(folderId, specialId));
      if (mapItem == null)
      {
        Z7Logger.e(TAG, "Failed to fetch sync map item for folder " + folderId);
        return needCommit;
      }
      else
      {
        syncId = mapItem.getItemId();
      }
    }
    else
    {
      syncId = specialId;
    }
    mediator.setValue(syncId, 5, enableSync, false);

    // If disabled folder, then delete all existing contents from
    // container
    if (!enableSync)
    {
      // Disabling sync prunes the folder with reason 3 and purges its contents from the container.
      final SDSyncContentHandlerImpl handler = (SDSyncContentHandlerImpl) getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);

      final Z7MailFolderIdentifier folderIdentifier = new Z7MailFolderIdentifier(folderId, syncId);
      final Z7Result result1 = handler.folderPruned(folderIdentifier, (short) 3);
      Z7Logger.d(TAG, "Pruning folder returned " + result1);
      handler.purgeFolderContents(folderIdentifier);
    }

    // update the client folder database as well.
    final ContentValues values = new ContentValues(1);
    // The client folder row records the new kept_in_sync value.
    values.put("kept_in_sync", enableSync);
    this.m_context.getContext().getContentResolver().update(Z7Content.Folders.CONTENT_URI, values,
        "account_id=" + this.getAccountId() + " AND _id=" + folderId, null);

    return true;
  }

  public void finalizeLoginProcess(ResponseListener relayLoginListener,
      List<Short> serviceList, IntArrayMap serviceParameters,
      boolean isFirstRegistration)
  {
    // First registration records the services, picks and activates them, and informs an account
    // creator. It initializes the ping store for push-notification accounts, sets status 2 and
    // connects. Relogin instead sets status 3 and the endpoint to up, which sends pending data,
    // then lets the listener proceed.
    if (isFirstRegistration)
    {
      initializeServices(serviceList);
      queryServiceActivations(serviceList, serviceParameters);
      if (relayLoginListener instanceof Z7ClientAccountCreator)
      {
        ((Z7ClientAccountCreator) relayLoginListener).accountCreated(m_id);
      }
      if (isPushNotificationScope())// ping
      {
        initDataStoreAndSyncHandler(Z7Constants.Z7_CONTENT_ID_PING);
      }
      setStatus((byte) 2);
      getEndpointState().connect();
    }
    else
    {
      // The relogin flag is cleared before the status change, so listeners triggered by setStatus
      // already see it cleared.
      setProcessingRelogin(false);

      setStatus((byte) 3);
      setEndpointStatus((byte) 1);
      if (relayLoginListener != null)
      {
        relayLoginListener.proceed(5, true);
      }
    }

    // Account features are added after both paths.
    initAccountFeatures();
  }

  protected void initAccountFeatures()
  {
    // Hook; the base class adds only the HTML feature.
    addHtmlFeature();
  }

  /**
   * Adds HTML feature for this account.
   */
  protected final void addHtmlFeature()
  {
    // Records "html" as a supported email feature in this account's preferences under its logo id.
    final Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(
        m_context.getContext(), m_id);
    final EmailFeatureSettings emailFeature = new EmailFeatureSettings(m_logoId,
        new SharedPreferencesConfiguration(prefs));
    // Enable HTML by default
    emailFeature.addSupportedFeature("html");
  }

  private synchronized void queryServiceActivations(List<Short> serviceList,
      IntArrayMap serviceParameters)
  {
    // Picks GAL, mail, voicemail, IM, feed and IAS, in that order, for activation. Those and ping
    // are removed from the caller's list. For example, [mail, contacts, ping] gives activations
    // [mail] and leaves [contacts].
    List<Short> m_toBeActivatedServices = new ArrayList<Short>();
    Z7Logger.d(TAG, "services:" + serviceList + " parameters:" + serviceParameters);
    // Go through the available services list and select the services the client supports.
    // Remove the selected services from the available services list.
    final List<Short> m_availableServices;
    if (serviceList.contains(Z7Constants.Z7_CONTENT_ID_GAL))
    {
      m_toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_GAL);
      serviceList.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_GAL));
    }
    if (serviceList.contains(Z7Constants.Z7_CONTENT_ID_MAIL))
    {
      m_toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_MAIL);
      serviceList.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_MAIL));
    }
    if (serviceList.contains(Z7Constants.Z7_CONTENT_ID_VOICEMAIL))
    {
      m_toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_VOICEMAIL);
      serviceList.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_VOICEMAIL));
    }
    if (serviceList.contains(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING))
    {
      m_toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
      serviceList.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING));
    }
    if (serviceList.contains(Z7Constants.Z7_CONTENT_ID_FEED))
    {
      m_toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_FEED);
      serviceList.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_FEED));
    }
    if (serviceList.contains(Z7Constants.Z7_CONTENT_ID_IAS))
    {
      m_toBeActivatedServices.add(Z7Constants.Z7_CONTENT_ID_IAS);
      serviceList.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_IAS));
    }
    if (serviceList.contains(Z7Constants.Z7_CONTENT_ID_PING))
    {
      serviceList.remove(Short.valueOf(Z7Constants.Z7_CONTENT_ID_PING));
    }
    m_availableServices = serviceList;

    // Go through the services parameters, and if they contain key for storing password
    // on the device, then set internal boolean for handling it.
    if (serviceParameters != null)
    {
      // Each remaining service's parameters are checked for the store-password key. The first true
      // value ends the search, and a false value can be overwritten by a later service.
      for (short sValue : m_availableServices)
      {
        if (serviceParameters.containsKey(sValue))
        {
          final IntArrayMap params = (IntArrayMap) serviceParameters.getIntArrayMap(sValue);
          if (params.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CONFIG_STORE_PWD_ON_DEVICE))
          {
            m_needsPasswordSave = params.getBoolean(
                Z7ExtConstants.Z7Constants.Z7_KEY_CONFIG_STORE_PWD_ON_DEVICE, false);
            if (m_needsPasswordSave)
            {
              break;
            }
          }
        }
      }
    }

    Z7Logger.d(TAG, "Moving to service queries");

    // The account is added to the system data cache before core services start and the activations
    // are sent.
    m_context.getSystemDataCache().addAccount(this);

    initCoreServices();
    // Queue all service activations through transaction queue
    if (isPushNotificationScope())
    {
      Z7Logger.i(TAG, "No Activation Required for Ping.");
    }
    else
    {
      activateServices(m_toBeActivatedServices);
    }
    // Called for its side effect of initializing the cache.
    getCache();

    Z7Logger.v(TAG, "Login done");
  }

  public void notifyLoginProcessFinished(boolean result)
  {
    // The login result is dispatched as a boolean under "obj".
    final Bundle b = m_callbackHandler.obtain(
        Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_LOGIN_RESULT.getEventId(), this.m_id);
    b.putBoolean("obj", result);
    m_callbackHandler.dispatchCallback(b, m_clientId);
  }

  public UidGenerator getUidGenerator()
  {
    // Created on first use from the device hardware id.
    if (mUidGenerator == null)
    {
      mUidGenerator = new Z7UidGenerator(m_context.getTelephonyInformation().getHardwareId());
    }
    return mUidGenerator;
  }

  public Z7FolderSettings getFolderSettings()
  {
    // A new settings object on each call, over this account's preferences and logo id.
    Configuration prefs = new SharedPreferencesConfiguration(Z7DBSharedPreferenceCache
        .getAccountSharedPreferences(m_context.getContext(), m_id));

    return new FilteredFolderSettings(m_logoId, prefs);
  }

  public LegacyTaskExecutor getTaskExecutor()
  {
    return m_context.getTaskExecutor();
  }

  @Override
  public void onDisconnect()
  {
    // Connect and disconnect events share one handler, since it recomputes the state from the
    // endpoint.
    updateOnlineState();
  }

  @Override
  public void onConnect()
  {
    updateOnlineState();
  }

  protected void updateOnlineState()
  {
    // The stored "status2" value is read and written only when it differs from the current push
    // state; a missing row reads as 0. The status callback and the broadcast fire on every call.
    ClientConfigurationManager.runAsSelf(new Runnable()
    {
      public void run()
      {
        Cursor accCursor = m_context
            .getContext()
            .getContentResolver()
            .query(Z7Content.Accounts.CONTENT_URI, new String[]
            { "status2" }, "account_id=" + m_id, null, null);
        int accountStatus = 0;
        if (accCursor != null)
        {
          try
          {
            if (accCursor.moveToFirst())
            {
              accountStatus = accCursor.getInt(0);
            }
          }
          finally
          {
            accCursor.close();
          }
        }
        final int newStatus = isPushEnabled() ? 1 : 0;
        if (newStatus != accountStatus)
        {
          ContentValues values = new ContentValues();
          values.put("status2", newStatus);
          m_context
              .getContext()
              .getContentResolver()
              .update(Z7Content.Accounts.CONTENT_URI, values, "account_id=" + m_id, null);
        }
      }
    });

    CallbackHandler callbackHandler = m_context.getCallbackHandler();
    Z7ServiceCallback callback = new Z7ServiceCallback(
        Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED, this.m_id);
    callbackHandler.dispatchCallback(callback, getClientId());
    broadcastStatusUpdated();
  }

  public ContentValues createMeetingResponse(final int folderId, final int messageId,
      final int action, final String subject)
  {
    // Uses message action 1.
    return createMeetingResponse(folderId, messageId, action, subject, 1);
  }

  protected final ContentValues createMeetingResponse(final int folderId, final int messageId,
      final int action, final String subject, int messageAction)
  {
    // get meeting request source mail
    final Z7ClientMailSyncDataStore ds = (Z7ClientMailSyncDataStore) getCache().getClientService(
        Z7Constants.Z7_CONTENT_ID_MAIL);
    // Returns null when no mail service exists.
    final ContentValues cv;
    if (ds == null)
    {
      cv = null;
    }
    else
    {
      final Z7EmailData meetingRequest = (Z7EmailData) ds.getMail(messageId);
      Z7MeetingRequestData meetingData = meetingRequest.getMeetingRequest();
      // create content values to be inserted
      cv = new ContentValues();
      final String subjectString = (subject != null ? subject : "");
      final String strRequest = meetingRequest.getSubject();
      final String meetingSubject = (strRequest != null ? strRequest : "");
      cv.put("subject", subjectString + (meetingSubject != null ? "" : ""));
      cv.put("org_action", messageAction);
      cv.put("org_id", messageId);
      // The response is addressed to the sender of the meeting request.
      cv.put("_to", meetingRequest.getFrom());
      cv.put("meet_state", 1);
      // The action becomes the meeting status of both the request data and its appointment before
      // the appointment is marshalled.
      meetingData.setStatus(action);
      IntArrayMap blob = new IntArrayMap();
      Z7Appointment appointment = meetingData.getAppointment();
      appointment.setMeetingStatus(action);
      blob.put(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA, appointment);
      try
      {
        // A marshalling failure is logged and the "bb" value is left out.
        cv.put("bb", Marshaller.encode(blob));
      }
      catch (Exception e)
      {
        Z7Logger.e(TAG, "serialize failed,", e);
      }
      cv.put("account_id", getAccountId());
      cv.put("folder_id", folderId);
    }
    return cv;
  }

  public void setServiceReenablePending(short serviceContentId)
  {
    // Pending services are kept as a comma-separated list in the account preferences; an id
    // already listed is not added again.
    List<Short> services = getServicesPendingReenable();
    if (!services.contains(serviceContentId))
    {
      services.add(serviceContentId);
      saveServicesPendingReenable(services);
    }
  }

  public void removePendingReenableService(short serviceContentId)
  {
    // Writes the list back only when the id was present.
    List<Short> services = getServicesPendingReenable();
    if (services.contains(serviceContentId))
    {
      services.remove(Short.valueOf(serviceContentId));
      saveServicesPendingReenable(services);
    }
  }

  public boolean isServicePendingReenable(short service)
  {
    List<Short> servicesPendingReenable = getServicesPendingReenable();
    return servicesPendingReenable.contains(service);
  }

  public List<Short> getServicesPendingReenable()
  {
    Context context = m_context.getContext();
    Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(
        context, m_id, m_clientId);

    // Parts that do not parse as a short are skipped, so "5,x,7" gives [5, 7] and an absent key
    // gives an empty list.
    final String serviceString = dbSP.getString(KEY_SERVICES_PENDING_REENABLE, "");

    String[] parts = serviceString.split(",");
    List<String> mStrings = Arrays.asList(parts);

    List<Short> services = new ArrayList<Short>();
    for (String part : mStrings)
    {
      try
      {
        final short serviceId = Short.parseShort(part);
        services.add(serviceId);
      }
      catch (NumberFormatException e)
      {
        continue;
      }
    }
    return services;
  }

  private void saveServicesPendingReenable(List<Short> services)
  {
    Context context = m_context.getContext();
    Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(
        context, m_id, m_clientId);

    // The list is stored joined with commas.
    final String serviceString = TextUtils.join(",", services.toArray(new Short[services.size()]));

    dbSP.edit().putString(KEY_SERVICES_PENDING_REENABLE, serviceString).commit();
  }

  public void syncDone(short contentId)
  {
    // Only calendar acts on a finished sync. It leaves the pending list, all calendar settings are
    // resent and a setting-sync task is submitted. Other services stay listed.
    if (isServicePendingReenable(contentId))
    {
      if (contentId == Z7Constants.Z7_CONTENT_ID_CALENDAR)
      {
        removePendingReenableService(contentId);
        getLocalMediator().sendAllSettings(contentId);
        final Vector v = new Vector();
        v.add(getLocalMediator());
        m_context.getTaskExecutor().submitSettingSyncTask(v);
      }
    }
  }

  public boolean isPushEnabled()
  {
    // Push counts as enabled while the endpoint state reports online.
    return getEndpointState().isOnline();
  }

  public EndpointConnectionFactory.EndpointType getEndpointConnectionType()
  {
    // Hook; the base class always uses a connected endpoint.
    return EndpointConnectionFactory.EndpointType.CONNECTED;
  }

  public boolean supportsSeparateMailBodyUpload()
  {
    return true;
  }

  public Z7ClientConnectionManager getZ7ConnectionManager()
  {
    return m_context.getConnectionManager();
  }

  public TaskQueue getTaskQueue(SDTask.Type type)
  {
    // The same queue serves every task type.
    return mTaskQueue;
  }

  protected void onPreferredTruncationTimeChanged(int oldValue, int newValue)
  {
    // Any change of the truncation time submits a prune task with connection mode 0.
    SDTask task = new SDTask(SDTask.Type.PRUNE_DATA, this);
    task.setConnectionMode(0);
    m_context.getTaskManager().submitTask(task);
  }

  /**
   * Tracks the account's "pref_truc_time" value so a change reports both old and new values.
   */
  private final class MailMaxAgeChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
  {
    /**
     * Starts at Integer.MAX_VALUE until init reads the stored value.
     */
    protected Integer mOldValue = Integer.MAX_VALUE;

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      // For example, with a baseline of 7 and a new value of 3, the hook receives (7, 3) and the
      // baseline becomes 3.
      if ("pref_truc_time".equals(key))
      {
        final int newValue = getValue();
        onPreferredTruncationTimeChanged(mOldValue, newValue);
        mOldValue = newValue;
      }
    }

    public void init()
    {
      mOldValue = getValue();
    }

    /**
     * Returns Integer.MAX_VALUE if m_context is null.
     */
    private int getValue()
    {
      // An absent preference also reads as Integer.MAX_VALUE.
      return (m_context != null ? Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(
          m_context.getContext(), m_id, m_clientId).getInt("pref_truc_time", Integer.MAX_VALUE)
          : Integer.MAX_VALUE);
    }
  }

  private void registerPreferenceListener()
  {
    // Both listeners watch this account's preferences for this client.
    final Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache
        .getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId);
    dbSP.registerOnSharedPreferenceChangeListener(mailMaxAgeChangeListener);
    dbSP.registerOnSharedPreferenceChangeListener(autosyncSettingsChangeListener);
  }

  private void unregisterPreferenceListener()
  {
    final Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache
        .getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId);
    dbSP.unregisterOnSharedPreferenceChangeListener(mailMaxAgeChangeListener);
    dbSP.unregisterOnSharedPreferenceChangeListener(autosyncSettingsChangeListener);
  }

  public void onAccountRemoved()
  {
    // Listeners are removed before the preferences are cleared, so the clearing reaches neither of
    // them.
    unregisterPreferenceListener();
    Z7EngineDBSharedPreferenceCache
        .getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId).edit().clear()
        .commit();
  }

  public ClientContext getClientContext()
  {
    return m_context;
  }

  public int nextSyncId(short contentId)
  {
    // Needs a context attached, since the cache is dereferenced.
    return m_cache.nextSyncId(contentId);
  }

  /**
   * Shared factory returned by getReportFactory when no report handler exists.
   */
  private static final ReportFactory sNullReportFactory = new ReportFactory(null);

  private static final String SHARED_NOTIFICATION_PREFERENCES_PREFIX = "z7_notifications-";

  /**
   * Names serve as notification tags and preference keys in doRefreshTask.
   */
  private enum NotificationType
  {
    NEW_EMAIL, EMAIL_SEND_FAILED
  }

  /**
   * Online states; isPaused compares m_nOnlineState with the PAUSED value.
   */
  enum Z7AccountOnlineState
  {
    Z7_ACCOUNT_UNKNOWN_ONLINE_STATE, Z7_ACCOUNT_OFFLINE, Z7_ACCOUNT_PAUSED, Z7_ACCOUNT_WAITING_FOR_TRANSORT_SILENCE, Z7_ACCOUNT_ONLINE_ON_DEMAND, Z7_ACCOUNT_IN_PUSH_HOURS,

  }

  /**
   * Given by the constructors and read by initCoreServices to decide whether to connect at once.
   */
  private boolean m_startOnline;

  private static final int AUTOSYNC_SETTINGS_CHANGE_NOTIFICATION_DELAY = 5000; // 5 sec

  private static final String KEY_SERVICES_PENDING_REENABLE = "services_pending_reenable";

  private MailMaxAgeChangeListener mailMaxAgeChangeListener = new MailMaxAgeChangeListener();

  /**
   * Reacts only to the keys in the auto-sync key set.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener autosyncSettingsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
  {
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
      if (PreferenceConstants.EmailAccountPreferences.AUTOSYNC_KEYS.contains(key))
      {
        Z7Logger.v("AutosyncSettingsChangeListener", "Account auto sync setting (" + key
            + ") changed -> sending broadcast: com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
        final Intent intent = new Intent("com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
        intent.putExtra("account_id", m_id);
        // The broadcast carries a key built from the account id and client id, the delay constant
        // and a true flag.
        m_context.getEventBroadcaster().broadcastEvent(intent,
            "com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED_" + m_id + "_" + m_clientId,
            m_clientId, AUTOSYNC_SETTINGS_CHANGE_NOTIFICATION_DELAY, true);
      }
    }
  };
}
