/*
 * Runs the instant messaging side of one account. It keeps the operation mode, the gateway status
 * and the user's own presence, stores roster entries, messages and presence rows through content
 * providers, and sends marshalled requests over the account connection. Most work is queued as
 * local tasks on m_taskProcessor and then runs in processTask, which dispatches on task state and
 * type; public entry points such as updatePresence, setOperationMode and insertMessage mostly
 * update fields, apply a batch of database operations and queue tasks. A presence change takes two
 * steps: updatePresence stores pendingPresence and queues a send task, and that task moves it into
 * m_presence, saves it and sends command 11. Two inactivity callbacks act as timers: one lowers
 * mode 2 to mode 1 after five minutes without user activity, the other retries the operation mode
 * request up to three times before the gateway is reported unreachable.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;

import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.common.ping.shared.ABRawDataEntry;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.util.ImmutableSource;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7ClientService;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.Z7ClientScheduler;
import com.pelvitec.Z7.service.task.Z7ClientTask;
import com.pelvitec.Z7.service.task.Z7ClientTask.Z7ClientTaskState;
import com.pelvitec.Z7.service.task.Z7ClientTaskProcessor;
import com.pelvitec.Z7.service.task.Z7ClientTaskType;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.ImServiceConstants.ImCallbackType;
import com.pelvitec.Z7.shared.ImServiceConstants.ImRosterModifyAction;
import com.pelvitec.Z7.shared.ImServiceConstants.Z7IMClientSetting;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7IDLCallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.Z7.shared.Z7ServiceConstants.SystemCallbackType;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.client.endpoint.EndpointDataTransferListener;
import com.pelvitec.client.endpoint.Packet;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.im.Z7ExternalInviteEntry;
import com.pelvitec.im.Z7GatewayStatusNotification;
import com.pelvitec.im.Z7IMConstants;
import com.pelvitec.im.Z7IMOperationModeChangeRequest;
import com.pelvitec.im.Z7InstantMessageRequest;
import com.pelvitec.im.Z7PersonalInfoUpdateRequest;
import com.pelvitec.im.Z7PresenceUpdateRequest;
import com.pelvitec.im.Z7RosterEntry;
import com.pelvitec.im.Z7RosterUpdateRequest;
import com.pelvitec.im.Z7SubscribeNetworkChangeRequest;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

/**
 * One instance serves one account and holds its mode, gateway and presence state in plain fields.
 * Only initialize is synchronized; every other method reads and writes these fields without locks.
 */
public class Z7ClientInstantMessagingService extends Z7ClientService
{

	/**
	 * These values match the platform's StatusUpdates presence constants; mapPresence converts the
	 * roster's own presence types into them before syncSinglePresence writes the platform row.
	 */
	public static final int AVAILABLE					= 5;
	public static final int DO_NOT_DISTURB				= 4;
	public static final int AWAY						= 2;
	public static final int INVISIBLE					= 1;
	public static final int IDLE						= 3;
	public static final int OFFLINE						= 0;	
	/**
	 * Days to store messages on the device
	 */
	public static final int Z7_IM_DAYS_TO_STORE_MESSAGES = 7; 
	/**
	 * The approximate maximum size of a thread text file
	 */
	public static final int Z7_IM_MESSAGE_THREAD_FILE_MAX_SIZE_BYTES = 1024*1024;
	/**
	 * Interval at which threads should be pruned
	 */
	public static final int Z7_IM_MESSAGE_PRUNE_INTERVAL_MS = 43200000;
	/**
	 * Amount of time to wait during startup before pruning
	 */
	public static final int Z7_IM_MESSAGE_PRUNE_STARTUP_WAIT_MS = 40000;
	
	/**
	 * One minute, in milliseconds. processGatewayStatus waits this long before resending the mode
	 * when the account is logged in and the endpoint is up but the gateway reports a status that
	 * gets no other handling.
	 */
	public static final int GATEWAY_RECOVERY_ATTEMPT_INTERVAL = 60000;
	/**
     * A tag for logging
     */
    public static final String TAG = "Z7ClientInstantMessagingService";
    
    private static final String EMPTY_STATUS_TEXT_PLACEHOLDER = "Empty";
    
    /**
     * Limit for mOperationModeChangeRetryTimes. Once the count reaches it, the next timeout of the
     * mode change timer marks the gateway unreachable instead of queuing another resend.
     */
    private static final int OPERATION_MODE_CHANGE_RETRY_TIMES = 3;
    
    /**
     * A maximum amount of time that the system can be idle before the user is considered inactive
     */
    public static final long INACTIVITY_TIMER_DELAY = 5 * 60 * 1000; 
    
    /**
     * A maximum amount of time it can take for the operation mode change request to complete.
     */
    public static final long OPERATION_MODE_CHANGE_TIMER_DELAY = 45 * 1000;
    /**
     * The IM Client specific configuration 
     */
	private InstantMessagingConfiguration m_configuration;
    /**
     * Task processor which is responsible for scheduling IM tasks
     */
    private Z7ClientTaskProcessor m_taskProcessor;
	/**
	 * Interface for user activity, and feedback information from UI
	 */
	private InactivityCallback userInactivity;
    /**
     * Interface for operation mode change activity
     */
	private InactivityCallback operationModeInactivity;
    /**
     * Current operation mode
     */
    private int m_operationMode;
    /**
     * The gateway status. For synchronizing with the UI 
     */
    private Z7GatewayStatus m_gatewayStatus;
    
    /**
     * Android context taken from the client context and used for every content resolver query,
     * insert and batch in this class.
     */
    private Context m_androidContext;

    /**
     * Manager for contacts' avatars (user pictures)
     */
    private AvatarManager mAvatarManager;
	/**
	 * This flag indicates whether our UI is active (visible to the user) 
	 */
	private boolean mIsUIActive;
    /**
     * The username of the user with whom we're currently chatting. Used to auto-read messages.
     */
    public String mActiveChatUser = null;
    /**
     * Number of times operation mode change was retried
     */
    private int mOperationModeChangeRetryTimes = 0;
    
    /**
     * Account status seen at the end of the previous handleClientNotification call. It starts at 0
     * and is used to detect a move from status 4 to status 3.
     */
    private int m_previousAccountStatus;
    
	/**
	 * Receives system callbacks for this client id. It is registered in the constructor and
	 * unregistered in onDestory.
	 */
	private MyConnectionListener mLocalListener;

	/**
	 * Dispatches callbacks to the UI for this client id; the same handler is also passed to every
	 * Z7PendingImOperations batch.
	 */
	private CallbackHandler mCallbackHandler;

    /**
     * User ids whose presence syncSinglePresence has written to the platform status table.
     * syncPresenceToContacts with isOnlyAddNotExist skips these ids, and no code in this class
     * removes an id once added.
     */
    private List<String> mPresenceUpdatedBuddyList = new ArrayList<String>();
    
    /**
     * Login settings from setLoginInfo. They are held until a successful login callback for this
     * account, which saves them to settings and sets this field back to null.
     */
    private Z7IMLoginInfo pendingLoginInfo;
    /**
     * Current presence for the user 
     */
	private Z7ImPresence m_presence;
	
	/**
	 * Presence waiting to be applied. It is set by the public updatePresence, resendPresenceStatus
	 * and the offline mode notification, and consumed by the private updatePresence, which moves
	 * it into m_presence and clears it.
	 */
	private Z7ImPresence pendingPresence;

	long presenceUpdateTime = 0L;

	/**
     * Projection used to query the local contacts table
     */
    String [] ContactsProjection = {
            "_id",
            "username",
            "nickname",
            "contactList",
            "client_type",
            "mode",
            "status",
            "resource_map",
            "unread",
            "contact",
            "prefromSubscriptionStatus",
            "fromSubscriptionStatus",
            "toSubscriptionStatus",
    };

    /**
     * Interface for receiving notification about send status of data sent over the binary transport
     */
    public EndpointDataTransferListener mTransportDeliveryObserver = new EndpointDataTransferListener()
    {
        // Only logs the outcome of each send; it changes no task, mode or status in this class.
        @Override
        public void onDataEvent(Result result, Object token, byte errorCode)
        {
            switch (result)
            {
                case FAILED:
                    Z7Logger.w(TAG, "Send failed for task token" + token);
                    break;
                case TIMEOUT:
                    Z7Logger.w(TAG, "Send timed out for task token " + token);
                    break;
                default:
                    Z7Logger.d(TAG, "Send succeeded for task token " + token);
                    break;

            }
        }
    };
    
	/**
	 * Builds the task processor that routes back into this service, the two inactivity timers, the
	 * avatar manager and the callback listener, then loads the starting presence from settings. No
	 * task is queued here; initialize starts the login flow.
	 */
	public Z7ClientInstantMessagingService(ClientContext pContext, AccountDataCache accountData)
	{
		super(pContext, accountData.getAccount(), Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
		m_configuration = pContext.getImConfiguration();
		// Create task processor
		Z7ClientScheduler scheduler = new Z7ClientScheduler(pContext);
		// The anonymous processor sends every task to processTask. A task whose type is in
		// connectionTasks is treated as needing a connection, and it waits until both the
		// connection manager and the account endpoint report connected.
		m_taskProcessor = new Z7ClientTaskProcessor(pContext, scheduler)
		{
			@Override
			public Z7Result processTask(Z7ClientTask pTask)
			{
				return Z7ClientInstantMessagingService.this.processTask(pTask);
			}

			@Override
			protected boolean taskTypeRequiresConnection(Z7ClientTaskType nTaskType)
			{
				return Z7ClientInstantMessagingService.this.isIMConnectionTask(nTaskType);
			}

			@Override
			protected boolean isConnectionAvailable()
			{
				return Z7ClientInstantMessagingService.this.m_context.getConnectionManager().isConnected()
						&& Z7ClientInstantMessagingService.this.m_account.getEndpointState().isConnected();
			}			
		};	
		InactivityHandler inactivityHandler = pContext.getInactivityHandler();
		// Five minutes after the last onActivityObserved call this queues the inactivity timer
		// task, which lowers mode 2 to mode 1. resetInactivityTimer disables it and rearms it when
		// asked.
		userInactivity = inactivityHandler.createInactivityCallback("ImUserInactive", new ImmutableSource(INACTIVITY_TIMER_DELAY), 
				new Runnable()
				{
						@Override
						public void run()
						{
							m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_INACTIVITY_TIMER, null);
						}
				});
		// setOperationModeTimer arms this in mode 2. If 45 seconds pass without
		// cancelOperationModeTimer, the change timer task either queues a resend or reports the
		// gateway unreachable.
		operationModeInactivity = inactivityHandler.createInactivityCallback("ImOperationMode", new ImmutableSource(OPERATION_MODE_CHANGE_TIMER_DELAY), 
				new Runnable()
				{
					@Override
					public void run()
					{
						m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER, null);						
					}	
				});
        // -1 matches no mode, so the first setOperationMode call always counts as a change and
        // sends the mode request.
        m_operationMode = -1;
        m_gatewayStatus = Z7GatewayStatus.Z7_GATEWAY_OFFLINE;
		m_androidContext = pContext.getContext();
		
		// The avatar manager runs on the service handler's looper and is told by the configuration
		// whether avatars are supported.
		mAvatarManager = new AvatarManager(m_androidContext, m_account.getServiceContext().getServiceHandler().getLooper(), m_configuration.areAvatarsSupported(), m_account, this);
		mLocalListener = new MyConnectionListener();
		mCallbackHandler = pContext.getCallbackHandler();
        // Registered under this account's client id, so only callbacks for that client reach
        // MyConnectionListener.
        mCallbackHandler.register(mLocalListener, null, m_account.getClientId());	
        
        // If there is no presence setting yet, start with the offline presence
        Integer status = (Integer) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER);
        // getZ7SettingsValue returns -1 for an integer setting that was never written, so null and
        // -1 both count as no stored presence.
        if (status == null || status == -1)  {
        	status = 7;
        }
	  
        String statusText = (String) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_STATUS_STRING);
        
        Integer inactiveStatus = (Integer) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER);
        // Same -1 default for the inactive presence; 2 is used when no inactive presence was ever
        // saved.
        if (inactiveStatus == -1) {
        	inactiveStatus = 2;
        }
        
        String inactiveStatusText = (String) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING);
        // Load up the present presence
        m_presence = new Z7ImPresence(status, statusText, inactiveStatus, inactiveStatusText);
        
        this.mCallbackHandler = m_context.getCallbackHandler();
	}
	
	/**
	 * Starts the login flow. Without the save-password flag nothing else happens. Otherwise the
	 * mode and the login presence are chosen from the auto-login flag and the stored mode, then
	 * applied through setOperationMode and updatePresence.
	 */
	@Override
	protected synchronized void initialize()
	{
		super.initialize();
		
		Z7IMLoginInfo loginInfo = getLoginInfo();
		if (!loginInfo.hasSavePasswordFlag())
		{
			Z7Logger.d(TAG, m_account.m_name + ": password not saved. Quit.");
			return;
		}

		// Auto login
		Integer operationMode = (Integer) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER);
		Integer newLoginPresence;
		// A stored mode of -1 means no mode was ever saved, so a first run is handled like
		// auto-login. Invisible sign-in picks presence 6 instead of 1.
		if (loginInfo.getAutoLoginFlag() || operationMode == -1) // first time to run
		{
			operationMode = 2;
			Boolean invisibleSignin = (Boolean) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN);
			if (invisibleSignin) {
				newLoginPresence = 6;
			}
			else {
				newLoginPresence = 1;
			}
			// schedule a task to notify rows in the buddy list of our presence
			m_taskProcessor.addLocalAsyncTask(
					Z7ClientIMTaskType.Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS, null);
			Z7Logger.d(TAG, m_account.m_name + ": auto login true. Starting mode online.");
		}
		else
		{
			operationMode = 0;
			newLoginPresence = 7;
			Z7Logger.d(TAG, m_account.m_name + ": auto login false. Starting mode offline.");
		}
		// Any mode other than 0 is applied as mode 1 here. updatePresence below then moves the
		// mode to 2 when the login presence differs from the stored presence status.
		if (operationMode != 0)
		{
			operationMode = 1;
		}
	    Z7Logger.d(TAG, "start() operationMode: "+ operationMode);

	    // The mode is set before updatePresence, because updatePresence checks the current mode:
	    // its new-login check runs only while the mode is 0 and the stored status is 7.
	    setOperationMode(operationMode.intValue());
	    updatePresence(newLoginPresence, m_presence.getStatusText(), m_presence.getInactiveStatus(),
	    		m_presence.getInactiveStatusText(), true);
	    
	}

    /**
     * Interface indicating network presence
     */
    public enum Z7GatewayStatus
    {
        /**
         * Only the ordinal is exchanged: getImContantsValue and fromImConstantsValue use the
         * position in this list, so inserting or reordering constants changes the numbers sent in
         * gateway notifications.
         */
        Z7_GATEWAY_UNKNOWN,
        Z7_GATEWAY_ONLINE,
        Z7_GATEWAY_OFFLINE,
        Z7_GATEWAY_OVER_TAKEN,
        Z7_GATEWAY_UNREACHABLE,
        Z7_GATEWAY_ERROR,
        Z7_GATEWAY_CLIENT_PAUSED,
        Z7_GATEWAY_CLIENT_ROAMING,
        Z7_GATEWAY_CLIENT_LOW_BATTERY,
        Z7_GATEWAY_CLIENT_OUTSIDE_PUSH_WINDOW,
        ;

        /**
         * Indexes values() directly, so any value outside 0 to 9 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Z7GatewayStatus fromImConstantsValue(int s) {
        	Z7Logger.e(TAG, "fromImConstantsValue("+s+")->"+Z7GatewayStatus.values()[s]);
			return Z7GatewayStatus.values()[s];
		}
        public int getImContantsValue() {
        	Z7Logger.e(TAG, "getImContantsValue("+this.ordinal()+"/"+this+"->"+this.ordinal());
        	return this.ordinal();
        }
    }

    /**
     * Applies a gateway status reported for this account. A status equal to the current one is
     * ignored. Otherwise the status is stored and dispatched and then acted on: ONLINE arms the
     * mode change timer, and OVER_TAKEN, OFFLINE and ERROR force mode 0 with a matching reason.
     * Any other status, when the account is logged in and the endpoint is up, schedules a resend
     * of the mode one minute later.
     */
    void processGatewayStatus(Z7GatewayStatus gatewayStatus)
    {
    	Z7Logger.d(TAG, "processGatewayStatus "+gatewayStatus+" was:"+m_gatewayStatus);
    	// Only logged; an update that arrives in mode 0 is still processed below.
    	if (m_operationMode == 0)
    	{
    		Z7Logger.w(TAG, "gateway update while mode is offline "+gatewayStatus);
    	}
    	
    	if ( m_gatewayStatus != gatewayStatus )
        {
            // In mode 1 an ONLINE report is stored as UNKNOWN. Tasks that require ONLINE, such as
            // sending a message or modifying the roster, are rejected while this holds.
            if ( (gatewayStatus == Z7GatewayStatus.Z7_GATEWAY_ONLINE) && (m_operationMode == 1) )
            {
                // Remain in the unknown state for this operation mode
                m_gatewayStatus = Z7GatewayStatus.Z7_GATEWAY_UNKNOWN;
            }
            else
            {
                m_gatewayStatus = gatewayStatus;
            }
            dispatchGatewayStatusNotification(m_gatewayStatus);
            // Tested on the stored value, so an ONLINE report received in mode 1 does not arm the
            // timer.
            if ( m_gatewayStatus == Z7GatewayStatus.Z7_GATEWAY_ONLINE )
            {
            	setOperationModeTimer();
            }
            else if ( m_gatewayStatus == Z7GatewayStatus.Z7_GATEWAY_OVER_TAKEN )
            {
				Z7Logger.v(TAG, "Gateway overtaken, setting operation mode to offline for account " + m_account);
				setOperationMode(0, Z7OperationModeChangeReason.Z7_REASON_GATEWAY_OVERTAKEN);
            }
            else if ( m_gatewayStatus == Z7GatewayStatus.Z7_GATEWAY_OFFLINE )
            {
				Z7Logger.v(TAG, "Gateway offline, setting operation mode to offline for account " + m_account);
				// When the account needs relogin, a gateway going offline is reported with the
				// invalid password reason instead of the gateway offline reason.
				setOperationMode(0, getAccount().m_accountStatus == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN ? Z7OperationModeChangeReason.Z7_REASON_INVALID_PASSWORD : Z7OperationModeChangeReason.Z7_REASON_GATEWAY_OFFLINE);
            }
            else if ( m_gatewayStatus == Z7GatewayStatus.Z7_GATEWAY_ERROR )
            {
				Z7Logger.v(TAG, "Gateway error, setting operation mode to offline for account " + m_account);
				setOperationMode(0, Z7OperationModeChangeReason.Z7_REASON_GATEWAY_ERROR);
            }
            else if (m_account.m_accountStatus == ANSharedConstants.ACCOUNT_STATUS_LOGGED_IN && m_account.m_endpointStatus == ANSharedConstants.ENDPOINT_STATUS_UP)
            {
            	// account and endpoint are fine but the gateway is not: resend the operation mode in a minute
            	Z7IMOperationModeChangeRequest request = new Z7IMOperationModeChangeRequest();
                request.setOperationMode(m_operationMode);
                // The third argument delays the task by GATEWAY_RECOVERY_ATTEMPT_INTERVAL instead
                // of running it at once.
                m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, request, GATEWAY_RECOVERY_ATTEMPT_INTERVAL);
                Z7Logger.i(TAG, "processGatewayStatus. Schedule retry in a minute. the account "+m_account+" is fine but the gateway is not.");
            }
            else
            {
                Z7Logger.i(TAG, "GatewayStatus " + m_gatewayStatus + " requires no action.");
            }
        }
    }
    
	/**
	 * Stops any mode change timer and resets the retry count. Outside mode 0 it moves the gateway
	 * to the status expected for the mode: UNKNOWN for mode 1 and ONLINE otherwise. It then queues
	 * a resend of the current mode. It is reached through delayAttemptGatewayRecovery.
	 */
	void attemptGatewayRecovery()
	{
	    Z7Logger.i(TAG, "Attempting gateway recovery for account " + m_account);
	    cancelOperationModeTimer();
		Z7Logger.d(TAG, "attemptGatewayRecovery. OpMode "+m_operationMode);
		if( m_operationMode != 0 )
		{
			Z7GatewayStatus newGatewayStatus = m_operationMode == 1 ? Z7GatewayStatus.Z7_GATEWAY_UNKNOWN : Z7GatewayStatus.Z7_GATEWAY_ONLINE;
			if (m_gatewayStatus != newGatewayStatus)
			{
				setGatewayStatus(newGatewayStatus);
			}
		}
		// Resend the current operation mode to the gateway
		Z7IMOperationModeChangeRequest request = new Z7IMOperationModeChangeRequest();
	    request.setOperationMode(m_operationMode);
	    m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, request);  
	}
	
    /**
     * For a non-null id this always returns an entry, creating an unsaved one when none is stored;
     * insertMessage, sendMessage and the new message task rely on that.
     */
    public Z7ClientRosterEntry getRosterEntry(String fromUserId)
    {
        return getRosterEntry(fromUserId,true);
    }

    /**
     * Looks the user up by exact id and account in the contacts view that includes presence. With
     * bAdd and no matching row it returns a new entry with both subscription statuses set to 0, a
     * lower-cased user id and no internal id; insertMessage uses the missing internal id to choose
     * insert over update. A null id returns null.
     */
    public Z7ClientRosterEntry getRosterEntry(String fromUserId, boolean bAdd)
    {
    	Z7ClientRosterEntry ret = null;
        if(fromUserId != null)
        {
        	String selection = "username=? AND account=?";
            Cursor c =  m_androidContext.getContentResolver().query(
                    Z7ImContent.Contacts.CONTENT_URI_WITH_PRESENCE,
                    ContactsProjection,
                    selection,
                    new String [] {fromUserId, String.valueOf(m_account.m_id)},
                    null);
            try
            {
	            // Only the first matching row is used. The finally block closes the cursor even on
	            // this early return.
	            if(c != null && c.moveToFirst())
	            {
	            	ret = getZ7ClientRosterEntry(c);
	            	return ret;
	            }
            }
            finally
            {
            	if (c!=null)
            	{
            		c.close();
            	}
            }
             
            if (bAdd)
            {
            	ret = new Z7ClientRosterEntry();
            	ret.setFromSubscriptionStatus(0);
            	ret.setToSubscriptionStatus(0);
                ret.setUserId(fromUserId.toLowerCase());
            }
        }
		return ret;
	}

	/**
	 * Converts one cursor row in ContactsProjection order into an entry, reading columns by
	 * position, so the projection and these indexes must change together. For example, column 3
	 * holds a contact list row id that another query turns into a group name; 0 means no group.
	 */
	protected Z7ClientRosterEntry getZ7ClientRosterEntry(Cursor c)
	{
		Z7ClientRosterEntry ret = new Z7ClientRosterEntry();
		
		ret.setInternalId(c.getInt(0));
		String userId = c.getString(1);
		ret.setUserId(userId);
		String nickname = c.getString(2);
		ret.setNickname(nickname);
		int group= c.getInt(3);
		// A group id with no matching contact list name is logged and leaves the entry without
		// groups.
		if(group != 0)
		{
			ArrayList<String> groupList = new ArrayList<String>();
			String groupName =  getContactListAsString(group);
			if(groupName != null)
			{
				groupList.add(groupName);
				ret.setGroups(groupList);
			}
			else
			{
				Z7Logger.w(TAG, "getContactListAsString(group) method have returned a null value!");
			}
		}
		c.getInt(4);
		int pStatus = c.getInt(5);
		ret.setPresenceType(pStatus);
		String pText = c.getString(6);
		// A null or empty status text leaves the entry without one.
		if(!TextUtils.isEmpty(pText))
		{
			ret.setStatusText(pText);
		}
		// The resource map is stored as a Marshaller blob. A decode failure is logged and the
		// entry gets no map.
		byte [] blob = c.getBlob(7);
		if(blob != null)
		{
			try {
				final ArrayMap map = (ArrayMap)Marshaller.decode(blob);
				ret.setResourcePresenceMap(map);
			} catch (IOException e) {
				Z7Logger.e(TAG, "canot decode map.", e);
			}
		}
		// An unread count of zero leaves the field unset, so hasUnreadMessageCount is false for
		// such rows.
		int unread= c.getInt(8);
		if(unread != 0)
		{
			ret.setUnreadMessageCount(unread);
		}
		// A non-empty contact column means a presence row exists for the user; updatePresenceOp
		// reads this flag to choose between updating and inserting that row.
		String presenceContact = c.getString(9);
		if(presenceContact!= null && presenceContact.length() >0)
		{
			ret.setHasPresence(true);
		}
		else
		{
			ret.setHasPresence(false);
		}
        
		int preFromSubscriptionStatus = c.getInt(10);
		ret.setPreFromSubscriptionStatus(preFromSubscriptionStatus);
		
		int fromSubscriptionStatus = c.getInt(11);
		ret.setFromSubscriptionStatus(fromSubscriptionStatus);
		
		// The stored to-subscription status is recorded both as the current value and as the local
		// value.
		int toSubscriptionStatus = c.getInt(12);		
		ret.setToSubscriptionStatus(toSubscriptionStatus);
		ret.setLocalToSubscriptionStatus(toSubscriptionStatus);
		
		return ret;
	}

	/**
	 * Sends a partial roster holding one entry as command 15, after adjusting its to-subscription
	 * status from the stored entry. Example: with stored from-status 2 and outgoing from-status 1,
	 * the stored to-status is copied; with stored from-status 3 and outgoing from-status 1,
	 * to-status 3 is set only when the stored entry has no to-status. An entry that is not stored
	 * is sent unchanged.
	 */
	Z7Result sendRosterUpdateRequest(Z7RosterEntry rosterEntry, int nTaskToken)
    {
        // Adjust the to subscription status based on the stored entry
        Z7ClientRosterEntry rosterDbEntry = getRosterEntry(rosterEntry.getUserId(), false);
        if (rosterDbEntry != null)
        {
            if ( (rosterDbEntry.getFromSubscriptionStatus() == 2) && (rosterEntry.getFromSubscriptionStatus() == 1) )
            {
                rosterEntry.setToSubscriptionStatus(rosterDbEntry.getToSubscriptionStatus());
            }
            else if ( (rosterDbEntry.getFromSubscriptionStatus() == 3) && (rosterEntry.getFromSubscriptionStatus() == 1) )
            {
                if ( !rosterDbEntry.hasToSubscriptionStatus() )
                {
                    rosterEntry.setToSubscriptionStatus(3);
                }
            }
        }       
        Z7RosterUpdateRequest roster = new Z7RosterUpdateRequest();
        // Marked as not complete because the roster carries only this one changed entry.
        roster.setComplete(false); 
        ArrayList<Z7RosterEntry> partialRoster = new ArrayList<Z7RosterEntry>(); 
        partialRoster.add(rosterEntry); 
        roster.setRoster(partialRoster);
        
        return sendRequest((short) 15, roster, nTaskToken);
    }

    /**
     * Writes a roster entry from a confirmed change to the local database and queues a roster
     * notification. A delete request removes the contact. Any other entry is written as an update
     * keyed by user id and account, with its last message; when no row is stored, the
     * from-subscription status is first reset to 0, and the update path creates no contact row. An
     * entry without a user id is logged and ignored.
     */
    public void modifyRosterEntry(Z7RosterEntry pEntry)
	{
    	if (pEntry==null || !pEntry.hasUserId() || pEntry.getUserId()==null)
    	{
    		Z7Logger.e(TAG, "modifyRosterEntry not handled with "+pEntry);
    		return;
    	}
		// The delete path builds its entry from pEntry alone, with no database lookup, so only the
		// fields carried by pEntry are used.
		if (pEntry.isDeleteRequest())
		{
		    Z7ClientRosterEntry oldEntry = new Z7ClientRosterEntry(pEntry);
			deleteContact(oldEntry);
		}
		else
		{
		    Z7ClientRosterEntry oldEntry = getRosterEntry(pEntry.getUserId(), false);
		    if (oldEntry == null)
		    {
		        Z7Logger.e(TAG, "modifyRosterEntry - entry not found " + pEntry);
		        pEntry.setFromSubscriptionStatus(0);
		    }
		    
			Z7PendingImOperations ops = new Z7PendingImOperations(m_androidContext, getAccount(), m_context.getCallbackHandler());
            insertOrUpdateContactOp(ops, new Z7ClientRosterEntry(pEntry), true, true);
			ops.applyBatch();
    		ArrayList<String> changedRoster = new ArrayList<String>();
    		changedRoster.add(pEntry.getUserId());
            m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
		}
	}
    
	/**
	 * Marshals pData and sends it as a packet with the IM content id, the command and the task
	 * token, which is 0 when none is given; delivery is reported to mTransportDeliveryObserver.
	 * Any exception from encoding or sending is logged and returned as Z7_E_INVALID_STATE, so
	 * callers get a result and not an exception.
	 */
	Z7Result sendRequest(short cmd, Object pData, Integer nTaskToken)
	{
		int token = 0;
		if(nTaskToken != null)
			token = nTaskToken.intValue();
		// Command 30, the network change subscription, is left out of the debug log.
		if(cmd != 30)
		{
			Z7Logger.d(TAG, String.format("sendRequest for command %d with message %s for task token %d", cmd, pData, nTaskToken));
		}
		Z7Result ret = null;
		try
		{
			byte[] bytes = Marshaller.encode(pData);
			ret = m_account.getConnection().request(new Packet(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING, cmd, bytes, token), mTransportDeliveryObserver);    					
        }
        catch (Exception e)
        {
			Z7Logger.e(TAG, e.getMessage(), e);
			ret = Z7Result.Z7_E_INVALID_STATE;
		}
		return ret;
	}
	
	void handleSendSucceed(Z7TransportAddress pSource, Object token) {
	}

	void handleSendFailed(Z7TransportAddress pSource, Object token, byte reasonCode) {
	}

	void handleSendTimedOut(Z7TransportAddress pSource, Object token) {
	}

	/**
	 * The chat the user has open; messages from that user add no unread count.
	 */
	public void setActiveChatUser(String user, boolean isActive) {
		// Marking a chat active replaces the stored user. Marking a chat inactive clears it only
		// when the user matches the stored one, ignoring case, so closing another chat leaves the
		// current user set.
		if (isActive) {
			mActiveChatUser = user;
		} else if (user != null && user.equalsIgnoreCase(mActiveChatUser)) {
			mActiveChatUser = null;
		}
	}

	/**
	 * Does nothing for a user that is not stored. Otherwise it writes an unread count of 0 as an
	 * update without the last message, queues a roster notification, and broadcasts the reset with
	 * the account id and the user.
	 */
	public void resetUnreadMessageCount(String from) {
		Z7ClientRosterEntry entry = getRosterEntry(from, false);
		if (entry != null) {
			entry.setUnreadMessageCount(0);
			Z7PendingImOperations ops = new Z7PendingImOperations(m_androidContext, getAccount(), m_context.getCallbackHandler());
			insertOrUpdateContactOp(ops, entry, true, false);
			ops.applyBatch();
			ArrayList<String> changedRoster = new ArrayList<String>();
			changedRoster.add(from);
			m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
			Intent intent = new Intent("com.selnorel.Z7.UNREAD_COUNT_RESET");
			intent.putExtra("account_id", m_account.m_id);
            intent.putExtra("email", from);
            m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
		}
	}

	public void setOperationMode(int operationMode) {
        setOperationMode(operationMode, Z7OperationModeChangeReason.Z7_REASON_UNSPECIFIED);		
	}
	
	/**
	 * A real change stores the mode, runs updateOperationMode (gateway status, timers, send
	 * request, settings) and queues the mode notification with the reason; an unchanged mode does
	 * neither. In mode 2 it always ends with activityObserved(true), which in that mode only
	 * rearms the inactivity timer.
	 */
	public void setOperationMode(int operationMode, Z7OperationModeChangeReason reason) {
        if (m_operationMode != operationMode)
        {
            Z7Logger.i(TAG, String.format("Setting operation mode from %s to %s for account %s, reason: %s", Z7IMConstants.getModeText(m_operationMode), Z7IMConstants.getModeText(operationMode), m_account, 
            		reason));
            m_operationMode = operationMode;
            updateOperationMode();
            notifyOperationModeChange(reason);
        }
        if ( m_operationMode == 2 )
        {
        	activityObserved(true);
        }
    }

	/**
	 * Update the operation mode change timer and notification gateway status
	 * based on class internal mode. Also send the operation mode request
	 * notification to registered listeners
	 */
	private void updateOperationMode()
	{
		boolean isOperationModeOffline = m_operationMode == 0;
		// The gateway status is driven from here only when it is not already OFFLINE, ERROR or
		// OVER_TAKEN. Mode 0 sets OFFLINE, mode 1 sets UNKNOWN unless the gateway is UNREACHABLE,
		// and mode 2 leaves the status as it is.
		if (!isGatewayOfflineOrOverTaken(m_gatewayStatus))
		{
			if (isOperationModeOffline)
			{
				setGatewayStatus(Z7GatewayStatus.Z7_GATEWAY_OFFLINE);
			}
			else if (m_operationMode == 1 && m_gatewayStatus != Z7GatewayStatus.Z7_GATEWAY_UNREACHABLE)
			{
				setGatewayStatus(Z7GatewayStatus.Z7_GATEWAY_UNKNOWN);
			}
		}

		// UNREACHABLE is chosen only when the gateway is OFFLINE or ERROR, the mode is not 0 and
		// the endpoint is down; in that case the mode change timer is not touched.
		boolean isGatewayUnreachable = isGatewayOffline(m_gatewayStatus) && !isOperationModeOffline
				&& m_account.m_endpointStatus == ANSharedConstants.ENDPOINT_STATUS_DOWN;

		// Otherwise restart the operation mode change timer which triggers the retries
		if (isGatewayUnreachable)
		{
			setGatewayStatus(Z7GatewayStatus.Z7_GATEWAY_UNREACHABLE);
		}
		else
		{
			// Cancelling first resets the retry count; setOperationModeTimer then rearms the timer
			// only in mode 2.
			cancelOperationModeTimer();
			setOperationModeTimer();
		}

		Z7IMOperationModeChangeRequest request = new Z7IMOperationModeChangeRequest();
		request.setOperationMode(m_operationMode);
		
		// state reset is requested on sign out unless auto login is enabled
		if (m_operationMode == 0
				&& ( m_account.m_logoId.startsWith("msn") || m_account.m_logoId.startsWith("hotmail")))
		{
			// For logo ids with either prefix, going to mode 0 without auto-login marks the
			// request for a state reset; a null setting counts as auto-login off.
			Boolean autoLogin = (Boolean) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN);
			if (autoLogin == null || !autoLogin.booleanValue())
			{
				Z7Logger.d(TAG, "autoLogin is false, so, set StateReset to true, to ensure server disconnect the old connection to MSP server");
				request.setStateReset(true);
			}
		}
		
		// The request waits in the task processor for a connection like every type in
		// connectionTasks, while the new mode is saved to settings at once.
		m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, request);
		setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER, m_operationMode);
		if (isOperationModeOffline)
		{
		    //if we go offline we cancel all pending invitations
            clearUnsavedThreads(true);
            removePendingInvitations();
		}
	}

	/**
	 * Starts the timer for the operation mode notification retry when online.
	 */
	private void setOperationModeTimer()
	{
		// onActivityObserved starts the 45-second countdown again. Only mode 2 arms it, so a
		// request sent in mode 1 is never timed.
		if (m_operationMode == 2)
		{
			Z7Logger.d(TAG, "Setting operation mode change timer");
			operationModeInactivity.onActivityObserved();
		}
	}
	
	/**
	 * Stores and dispatches the status without the equality check and mode changes of
	 * processGatewayStatus.
	 */
	private void setGatewayStatus(Z7GatewayStatus newGatewayStatus)
	{
		Z7Logger.d(TAG, m_operationMode+ " setGatewayStatus to "+newGatewayStatus+" was:"+m_gatewayStatus);
		m_gatewayStatus = newGatewayStatus;
		dispatchGatewayStatusNotification(m_gatewayStatus);
	}

	/**
	 * Send the notification to registered listeners that the operation mode has changed
	 * 
	 * @param reason the reason for the operation mode change
	 */
	private void notifyOperationModeChange(Z7OperationModeChangeReason reason)
	{
    	// Parameters are keyed by position: key 0 holds the mode and key 1 the reason name. The
    	// NOTIFY_OPERATION_MODE handler reads key 0 with a default of 0.
    	IntArrayMap parameters = new IntArrayMap();
    	parameters.put(0, m_operationMode);
    	parameters.put(1, reason.toString());		    	
        m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_OPERATION_MODE, parameters);
	}
	
	private boolean isGatewayOfflineOrOverTaken(Z7GatewayStatus mGatewayStatus)
	{
		return isGatewayOffline(mGatewayStatus) || mGatewayStatus == Z7GatewayStatus.Z7_GATEWAY_OVER_TAKEN;
	}

	private boolean isGatewayOffline(Z7GatewayStatus mGatewayStatus)
	{
		return mGatewayStatus == Z7GatewayStatus.Z7_GATEWAY_OFFLINE	|| mGatewayStatus == Z7GatewayStatus.Z7_GATEWAY_ERROR;
	}

    /**
     * Builds login info from settings on each call. A missing auto-login or save-password value
     * becomes false, and the password is set only when one is stored.
     */
    public Z7IMLoginInfo getLoginInfo() {
    	Z7IMLoginInfo ret = new Z7IMLoginInfo();
        Boolean bOut = (Boolean)this.getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN);
        if(bOut != null)
        	ret.setAutoLoginFlag(bOut);
        else
        	ret.setAutoLoginFlag(false);
        bOut = (Boolean)this.getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN);
        if(bOut != null)
        	ret.setSavePasswordFlag(bOut);
        else
        	ret.setSavePasswordFlag(false);
        String pass = (String)this.getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_PASSWORD_STRING);
        if(pass != null)
        	ret.setPassword(pass);
        
        bOut = (Boolean)this.getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN);
		ret.setInvisibleSingin(bOut);
        return ret;
    }

    /**
     * Keeps loginInfo for the login result callback, applies its password to the account, saves
     * the account, then logs in with or without a connection reset. The flags reach settings only
     * when MyConnectionListener receives a successful login for this account.
     */
    public void setLoginInfo(Z7IMLoginInfo loginInfo, boolean isResetConnection)
	{ 
    	pendingLoginInfo = loginInfo;
    	
    	m_account.setPassword(loginInfo.getPassword(), null, null);
		m_context.getSystemDataCache().updateAccount(m_account);
		
		if (isResetConnection) {
			m_account.loginWithReset();
		}
		else {
			m_account.login();
		}
	}
	
	/**
	 * Mode 0 ignores activity. Any other mode except 2, including mode 1 and the -1 start value,
	 * is switched to mode 2 first and then falls through. In mode 2, user activity rearms the
	 * inactivity timer only while the UI is not active, because resetInactivityTimer receives
	 * !mIsUIActive.
	 */
	public void activityObserved(boolean bUser)
	{
		switch(m_operationMode)
		{
			case 0:
				Z7Logger.i(TAG, "activityObserved but mode is Z7_IM_MODE_OFFLINE for account " + m_account);
				break;
			default:
				// any activity while not online puts the client back into online mode
				setOperationMode(2, Z7OperationModeChangeReason.Z7_REASON_ACTIVITY_DETECTED);
				// fall through
			case 2:
				if (bUser)
				{
					resetInactivityTimer(!mIsUIActive);
				}
				break;
		}
	}
	/**
	 * Always disables the timer, and rearms it only when bUser is true; with the UI visible, no
	 * inactivity timeout runs.
	 */
	private void resetInactivityTimer(boolean bUser) {
        userInactivity.disable();
        if(bUser)
        {
        	userInactivity.onActivityObserved();
        }
    }

	/**
	 * Returns false for a user that is not stored or has no saved-thread flag.
	 */
	public boolean getSaveThreadFlag(String from) {
		boolean ret = false;
		Z7ClientRosterEntry entry =  getRosterEntry(from, false);
        if( entry != null && entry.hasSaveThreadFlag() )
        	ret = entry.getSaveThreadFlag();
        return ret;
	}

	public void setSaveThreadFlag(String from, boolean saveThread) {	
		Z7ClientRosterEntry entry =  getRosterEntry(from, false);
        if( entry != null )
        	entry.setSaveThreadFlag(saveThread);
	}

	/**
	 * Walks the stored roster. With deletePresence, each entry whose clearPresence reports a
	 * change is set to presence 7 and its presence rows are rewritten through updatePresenceOp.
	 * Only such presence changes mark an entry as changed, so the batch is applied and a roster
	 * notification queued only when at least one presence was cleared.
	 */
	public void clearUnsavedThreads(boolean deletePresence) {
        Z7Logger.v(TAG, "clearUnsavedThreads "+deletePresence);
    	Z7PendingImOperations ops = new Z7PendingImOperations(m_androidContext, getAccount(), m_context.getCallbackHandler());
    	ArrayList<String> changedRoster = new ArrayList<String>();
    	HashMap<String, Z7ClientRosterEntry> roster = getRoster();
    	for (Z7ClientRosterEntry entry : roster.values())
    	{
    		boolean changed = false;
    		if (!entry.hasSaveThreadFlag() || !entry.getSaveThreadFlag())
    		{
    			entry.setUnreadMessageCount(0);
    		}
    		if (deletePresence)
    		{
    			if (entry.clearPresence())
    			{
    				changed = true;
    				entry.setPresenceType(7);
    				Z7Logger.d(TAG, "clear presence for "+entry);
    			}
    		}
    		if (changed)
    		{
    			changedRoster.add(entry.getUserId());
    			updatePresenceOp(ops, entry);
    		}
		}
		if (!changedRoster.isEmpty())
		{
			ops.applyBatch();
			m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
		}	
	}

	public boolean isIMTaskType(Z7ClientTaskType nTaskType)
	{
		return nTaskType instanceof Z7ClientIMTaskType;
	}

	/**
	 * Defines the IM specific local task types supported by this client
	 */
	public enum Z7ClientIMTaskType implements Z7ClientTaskType
	{
		/**
		 * Send instant message to buddy
		 */
		Z7_TASK_IM_SEND_MESSAGE(),
		/**
		 * Update once own presence
		 */
		Z7_TASK_IM_SEND_PRESENCE_UPDATE(),
		/**
		 * Notify user of an incoming message
		 */
		Z7_TASK_IM_NOTIFY_NEW_MESSAGE(),
		/**
		 * Notify user that the roster has changed
		 */
		Z7_TASK_IM_NOTIFY_ROSTER_UPDATED(),
		/**
		 * Fetch message thread for a buddy
		 */
		Z7_TASK_IM_GET_MESSAGE_THREAD(),	
		/**
		 * Fetch updated roster from server
		 */
		Z7_TASK_IM_GET_ROSTER(),	
		/**
		 * Delete old message threads from the device
		 */
		Z7_TASK_IM_PRUNE_MESSAGE_THREADS(),
		/**
		 * Change user's IM operation mode (offline, online or inactive)
		 */
		Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE(),
		/**
		 * User was inactive for a whole set of minutes
		 */
		Z7_TASK_IM_INACTIVITY_TIMER(),
		/**
		 * Change in the gateway connection status
		 */
		Z7_TASK_IM_NOTIFY_GATEWAY_STATUS(),
		/**
		 * Modify roster entry (i.e. add, delete with UI side values)
		 */
		Z7_TASK_IM_MODIFY_ROSTER_ENTRY(),
		/**
		 * A notification with current operation mode and reason (used to keep the UI in sync)
		 */
		Z7_TASK_IM_NOTIFY_OPERATION_MODE(),
		/**
		 * Used locally to notify the UI of an incoming message
		 */
		Z7_TASK_IM_VIBRATION_NOTIFICATION(),
		/**
		 * Used locally to notify the UI of an incoming message
		 */
		Z7_TASK_IM_AUDIO_NOTIFICATION(),
		/**
		 * Used locally to notify the UI of a buddy signing in
		 */
		Z7_TASK_IM_NOTIFY_NEW_BUDDY_SIGNED_IN(),
		/**
		 * The timer checking if the operation mode change succeeded
		 */
		Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER(),
		/**
		 * Update own presence
		 */
		Z7_TASK_IM_UPDATE_PRESENCE(),
		
		/**
        * Create presence notifications for the contact list
         */
		Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS(),

		/**
		 * Queued by subscribeNetworkChanges. Its handler sends the phone numbers of unsubscribed
		 * contacts as command 30.
		 */
		Z7_TASK_IM_SEND_SUBSCRIBE_NETWORK_CHANGE(),
		/**
		 * End of IM task types
		 */
		Z7_TASK_IM_END(),
		/**
		 * Send a change of the owner's roster entry
		 */
		Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE();
	};
	
	/** Constants for reasons associated with a change of operation mode */
	public enum Z7OperationModeChangeReason
	{
		/** unspecified */
		Z7_REASON_UNSPECIFIED,
		/** The gateway was overtaken by another client */
		Z7_REASON_GATEWAY_OVERTAKEN,
		/** It was not possible to notify the gateway of an operation mode change */
		Z7_REASON_GATEWAY_UNAVAILABLE,
		/** The gateway became available after it previously became unavailable */
		Z7_REASON_GATEWAY_RECOVERED,
		/** The operation mode was initiated from the UI */
		Z7_REASON_UI_ORIGINATED,
		/** The inactivity timer has run out */
		Z7_REASON_INACTIVITY_TIMER,
		/** Activity was detected, possibly reverting the operation mode from offline to online */
		Z7_REASON_ACTIVITY_DETECTED,
		/** The gateway is offline */
		Z7_REASON_GATEWAY_OFFLINE,
		/** Invalid password */
		Z7_REASON_INVALID_PASSWORD,
		/** The gateway suffered an error */
		Z7_REASON_GATEWAY_ERROR,
		/** The account expired */
		Z7_REASON_ACCOUNT_EXPIRED,
		/** The service is being shut down */
		Z7_REASON_SERVICE_SHUTDOWN;
	}

	/**
	 * Linear search over connectionTasks; the task processor uses the result to hold these types
	 * until a connection is available.
	 */
	public boolean isIMConnectionTask(Z7ClientTaskType nTaskType)
	{
		return Arrays.asList(connectionTasks).contains(nTaskType);
	}
	
	/**
	 * Adding a type here makes the task processor wait for both the connection manager and the
	 * endpoint before running that type.
	 */
	public static Z7ClientIMTaskType [] connectionTasks = new Z7ClientIMTaskType[] 
	{
		Z7ClientIMTaskType.Z7_TASK_IM_SEND_MESSAGE,
		Z7ClientIMTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE,
		Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE,
		Z7ClientIMTaskType.Z7_TASK_IM_MODIFY_ROSTER_ENTRY,
	};

	/**
	 * Single dispatch point for every task of this service, keyed on task state. NEW tasks run the
	 * work of their type and usually end with taskFinished, with sysTaskFinished on failure, or
	 * with taskInProgress for 60000 ms when a server answer is awaited. ERROR tasks report
	 * send-message and presence failures through callbacks, CANCELLING becomes CANCELLED, and OK
	 * finishes the task after applying a confirmed roster change. Any task left unhandled, such as
	 * one in WAITING, goes to processSuperTask.
	 */
	public Z7Result processTask(Z7ClientTask pTask)
	{
		Z7ClientTaskState nInitialState = pTask.getTaskState();
		boolean bHandled = false;
		if (nInitialState == Z7ClientTaskState.Z7_TASK_STATE_NEW)
		{
			// Attempt to process the task
			if(!isIMTaskType(pTask.getTaskType()))
			{
				Z7Logger.w(TAG, "wrong type for this processor "+pTask);
				return Z7Result.Z7_E_UNSUPPORTED;
			}
			Z7ClientIMTaskType type = (Z7ClientIMTaskType) pTask.getTaskType();
            switch(type)
            {
                case Z7_TASK_IM_SEND_MESSAGE:    
                	Z7InstantMessage pSendMessage = (Z7InstantMessage)pTask.getTaskRequestData();
                	// A message is sent only while the gateway is ONLINE. Otherwise the UI gets a
                	// send error callback with the message body and the task ends with
                	// Z7_E_INVALID_STATE.
                	if ( m_gatewayStatus != Z7GatewayStatus.Z7_GATEWAY_ONLINE )
                	{
                		Z7Logger.w(TAG, "Z7_TASK_IM_SEND_MESSAGE skipped. Gateway status "+m_gatewayStatus);
                		mCallbackHandler.dispatchCallback(mCallbackHandler.obtain(ImCallbackType.IM_CALLBACK_SEND_MESSAGE_ERROR.getEventId(),
                                0, 0, pSendMessage.getBody(), null), m_account.getClientId());
                		m_taskProcessor.sysTaskFinished(pTask, Z7Result.Z7_E_INVALID_STATE);
                		bHandled = true;
                	}
                	else
                	{
                    Z7Result nResult = sendMessage(pTask);
                    if (!Z7Result.Z7_FAILED(nResult))
                    {
                        // Keeps the task open for up to 60000 ms while the server answer is
                        // awaited.
                        m_taskProcessor.taskInProgress(pTask, 60000);
                        bHandled = true;
                    }
                    else
                    {
                        m_taskProcessor.sysTaskFinished(pTask, nResult);
                        bHandled = true;
                    }
                	}
                	// Each send attempt counts as user activity, whether or not the message went
                	// out.
                	activityObserved(true);
                    bHandled = true;
                    break;
                case Z7_TASK_IM_UPDATE_PRESENCE:
                {
                	// Carries a full presence from the UI. updatePresence only records it and
                	// queues the send task, and this change is not counted as user activity.
                	Z7ImPresence presence = (Z7ImPresence) pTask.getTaskRequestData();
                	int status = presence.getStatus();
	        		String statusText = presence.getStatusText();
	        		int inactiveStatus = presence.getInactiveStatus();
	        		String inactiveStatusText = presence.getInactiveStatusText();
                    updatePresence(status, statusText, inactiveStatus, inactiveStatusText, presence.isLogin());
                    activityObserved(false);
                    m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
                	break;
                }
                case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
                	// The Boolean task data decides whether a request is sent in mode 0; null
                	// counts as false, which is what a status-text-only update queues. The task is
                	// not finished here: the private updatePresence either marks it OK and
                	// schedules its callback, or sends it with its task id.
                	Boolean bCheckLogin = (Boolean) pTask.getTaskRequestData();
					boolean bSendRequest = false;
					if (bCheckLogin != null) {
						bSendRequest = bCheckLogin.booleanValue();
					}
	                updatePresence(bSendRequest, pTask);
	                activityObserved(true);
                    bHandled = true;
	                break;
                case Z7_TASK_IM_NOTIFY_NEW_MESSAGE:
                	Z7InstantMessage pMessage = (Z7InstantMessage)pTask.getTaskRequestData();
                	// A message with a sender is incoming; otherwise the buddy is the recipient.
                	// The one-argument getRosterEntry returns a non-null entry, so the buddy id
                	// comes from the database when the user is stored.
                	boolean isIncoming = pMessage.hasFromUserId();
        			String buddy = isIncoming? pMessage.getFromUserId(): pMessage.getToUserId();
        			Z7ClientRosterEntry buddyEntry = getRosterEntry(buddy);
        			int buddyId = buddyEntry.getInternalId();
                	Intent intent = new Intent(isIncoming ? "com.selnorel.Z7.IM_RECEIVED": "com.selnorel.Z7.IM_SENT");
                    intent.putExtra("account_id", m_account.m_id);
                    intent.putExtra("account_name", m_account.m_username);
                    intent.putExtra("isp_type", Z7ImContent.ImProviders.get(m_account.m_logoId).id);
                    intent.putExtra("message", pMessage.getBody());
                    intent.putExtra("email", buddy);
                    intent.putExtra("buddy_id", buddyId);
                    intent.putExtra("message_id", pMessage.getInternalId());
                    intent.putExtra("is_ping_chat", m_account.isPingChatAccount());
                    if (pMessage.hasTimestamp()) {
                    	intent.putExtra("EXTRA_DATE", pMessage.getTimestamp().getTime());
                    }
                    
                    m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
                    m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
                    
                    Bundle params = new Bundle();
                    params.putInt("message_id", pMessage.getInternalId());
                    params.putString("message", pMessage.getBody());
					// Besides the broadcast, listeners for this client id get a callback with the
					// message id and body; it is dispatched for sent and received messages alike.
					mCallbackHandler.dispatchCallback(mCallbackHandler.obtain(ImCallbackType.IM_CALLBACK_INCOMING_MESSAGE.getEventId(), m_account.m_id, 0, 
							pMessage.getFromUserId(), params), m_account.getClientId());
                    break;
                case Z7_TASK_IM_NOTIFY_ROSTER_UPDATED:
                    // The task data is the list of changed user ids; the same list goes both to
                    // the callback and to the roster broadcast.
                    IMRosterCallbackData callbackData = new IMRosterCallbackData(m_account.m_id,
                            (ArrayList<String>)pTask.getTaskRequestData());

                    mCallbackHandler.dispatchCallback(mCallbackHandler.obtain(ImCallbackType.IM_CALLBACK_ROSTER_UPDATED.getEventId(), 0, 0, 
                    		callbackData, null), m_account.getClientId());

                    m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
                	intent = new Intent("com.selnorel.Z7.IM_ROSTER_UPDATED");
                    intent.putExtra("account_id", m_account.m_id);
                    intent.putExtra("roster", (ArrayList<String>)pTask.getTaskRequestData());
                    intent.putExtra("is_ping_chat", m_account.isPingChatAccount());
                    m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());

                	break;
                case Z7_TASK_IM_PRUNE_MESSAGE_THREADS:
                    // not implemented yet
                	Calendar cutoffTime = Calendar.getInstance();
        			cutoffTime.add(Calendar.DAY_OF_YEAR, -Z7_IM_DAYS_TO_STORE_MESSAGES);
                    bHandled = true;
                    break;    
                case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE:
                	Z7IMOperationModeChangeRequest request = (Z7IMOperationModeChangeRequest)pTask.getTaskRequestData();
                	// Every mode request is sent as command 8 with version 1.1. This branch does
                	// not finish the task; the OK branch below logs the confirmed mode and
                	// finishes it.
                	request.setVersion("1.1");
                	sendRequest((short) 8, request, pTask.getTaskId());
                    bHandled = true;
                	break;
                case Z7_TASK_IM_INACTIVITY_TIMER:
                	// The timer lowers only mode 2 to mode 1; in any other mode the task just
                	// ends.
                	if (m_operationMode == 2)
                	{
                		setOperationMode(1, Z7OperationModeChangeReason.Z7_REASON_INACTIVITY_TIMER);
                	}
                	m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
                	break;
                case Z7_TASK_IM_NOTIFY_GATEWAY_STATUS:
                	// Only finishes the task. dispatchGatewayStatusNotification keeps the task id
                	// so that a newer status can cancel an older pending task.
                	m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
                	break;
                case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
                    Z7IMModifyRosterEntryOperation roRosterEntryOperation = (Z7IMModifyRosterEntryOperation) pTask.getTaskRequestData();
                    Z7ClientRosterEntry rosterEntry = roRosterEntryOperation.getRosterEntry();

                    // Roster changes need an ONLINE gateway; otherwise nothing is written and the
                    // task fails with Z7_E_INVALID_STATE.
                    if (m_gatewayStatus != Z7GatewayStatus.Z7_GATEWAY_ONLINE) 
                    {
                        Z7Logger.w(TAG, "Roster entry ignored as gateway status is " + m_gatewayStatus);
                        m_taskProcessor.sysTaskFinished(pTask, Z7Result.Z7_E_INVALID_STATE);
                    }
                    else
                    {
	                    Z7ExternalInviteEntry externalInviteEntry = rosterEntry.getExternalInviteEntry();
	                    // The invite message is removed from the entry before it is stored locally
	                    // and sent.
	                    if (externalInviteEntry != null && externalInviteEntry.hasInviteMessage())
	                    {
	                    	rosterEntry.getExternalInviteEntry().remove(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_MESSAGE);
	                    }
	                    
	                    Z7ClientRosterEntry oldEntry = getRosterEntry(rosterEntry.getUserId(), false);
	                    Z7PendingImOperations ops = new Z7PendingImOperations(m_androidContext, getAccount(), m_context.getCallbackHandler());
	
	                    // The local write happens before the server answers: a user that is not
	                    // stored is inserted, and a stored one is merged with the new values.
	                    insertOrUpdateContactOp(ops, rosterEntry, oldEntry);
	                	
	                    IMRosterCallbackData imCallbackData = new IMRosterCallbackData(m_account.m_id, rosterEntry.getUserId());
	                    Intent modifyIntent;
	                    // Whether the user was stored before decides between the contact added and
	                    // contact changed callback and broadcast.
	                    if (oldEntry == null)
	                    {
	                    	ops.addCallback(ImCallbackType.IM_CALLBACK_CONTACT_ADDED, imCallbackData);
	                    	modifyIntent = new Intent("com.selnorel.Z7.IM_CONTACT_ADDED");
	                    }
	                    else // notify changed
	                    {
	                    	ops.addCallback(ImCallbackType.IM_CALLBACK_CONTACT_CHANGED, imCallbackData);
	                    	modifyIntent = new Intent("com.selnorel.Z7.IM_CONTACT_UPDATED");
	                    }
	                    ops.applyBatch();
	
	                    modifyIntent.putExtra("account_id", m_account.m_id);
	                    modifyIntent.putExtra("email", rosterEntry.getUserId());
	                    if (rosterEntry.hasExternalInviteEntry() && rosterEntry.getExternalInviteEntry().hasOpaqueString())
	                    {
	                        modifyIntent.putExtra("text_payload", rosterEntry.getExternalInviteEntry().getOpaqueString());
	                    }
	
	                    m_context.getEventBroadcaster().broadcastEvent(modifyIntent, m_account.getClientId());
	
	                    // Send the change to the server
	                    Z7RosterEntry rosterEntryUpdate = new Z7RosterEntry(rosterEntry);
	                    // For an unblock only the outgoing copy is changed: it gets from-status 1
	                    // and, when it has none, to-status 0. The row written above keeps its own
	                    // values.
	                    if (roRosterEntryOperation.getAction() == ImRosterModifyAction.IM_ROSTER_UNBLOCK)
	                    {
	                        if (!rosterEntryUpdate.hasToSubscriptionStatus())
	                            rosterEntryUpdate.setToSubscriptionStatus(0);
	                         rosterEntryUpdate.setFromSubscriptionStatus(1);
	                    }
                        
	                    Z7Result nResult = sendRosterUpdateRequest(rosterEntryUpdate, pTask.getTaskId());
	                    if (!Z7Result.Z7_FAILED(nResult))
	                    {
	                        m_taskProcessor.taskInProgress(pTask, 60000);
	                        Z7Logger.w(TAG, "taskInProgress 60 sec callback.");
	                    }
	                    else
	                    {
	                        m_taskProcessor.sysTaskFinished(pTask, nResult);
	                    }
                    }

                    activityObserved(false);
                    bHandled = true;
                    break;
                case Z7_TASK_IM_NOTIFY_OPERATION_MODE:
					IntArrayMap operationModeChangeNotificationData = (IntArrayMap) pTask
							.getTaskRequestData();
					int operationMode = operationModeChangeNotificationData.getInt(0, 0);
					// Only mode 0 needs work. A pending presence of 7 for both statuses is built
					// from the current texts and applied locally without a request; in other modes
					// the task just finishes.
					if (operationMode == 0) {
						String statusText = "";
						String inactiveStatusText = "";
						if (m_presence != null) {
							statusText = m_presence.getStatusText();
							inactiveStatusText = m_presence
									.getInactiveStatusText();
						}

						Z7Logger.i(TAG,
								"Z7_TASK_IM_NOTIFY_OPERATION_MODE: Operation mode is "
										+ operationMode
										+ ", setting local presence to offline");
						pendingPresence = new Z7ImPresence(
								7, statusText,
								7, inactiveStatusText);
						updatePresence(false, null);
					}
					m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
					break;
				case Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER:
					Z7Logger.i(TAG,
							"Operation mode change timed out for account " + m_account);
					// Example with the limit of 3: the first three timeouts each queue a resend
					// and raise the count to 1, 2 and 3, and the fourth sets UNREACHABLE. The
					// count is reset only by cancelOperationModeTimer.
					if (mOperationModeChangeRetryTimes >= OPERATION_MODE_CHANGE_RETRY_TIMES)
					{
						// Retries exhausted: report the gateway as unreachable
						m_gatewayStatus = Z7GatewayStatus.Z7_GATEWAY_UNREACHABLE;
						// Set directly instead of through processGatewayStatus, so the mode is not
						// changed and no resend is scheduled.
						dispatchGatewayStatusNotification(m_gatewayStatus);
					}
					else
					{
						mOperationModeChangeRetryTimes++;
						Z7Logger.i(TAG, "Re-schedule Operation mode change task, retry times:" + mOperationModeChangeRetryTimes);
		            	Z7IMOperationModeChangeRequest requestChange = new Z7IMOperationModeChangeRequest();
					    requestChange.setOperationMode(m_operationMode);
					    m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, requestChange);  
					}
                	m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
					break;
				case Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS:
					// Writes platform presence rows only for users not yet recorded in
					// mPresenceUpdatedBuddyList.
					syncPresenceToContacts(false, true);
					m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
					break;
				case Z7_TASK_IM_SEND_SUBSCRIBE_NETWORK_CHANGE:
					ArrayList<String> phoneList = checkContactSubscriptions();
					
					// A request is sent only when at least one phone number was collected; the
					// task finishes either way.
					if (phoneList.size() > 0) {
						Z7SubscribeNetworkChangeRequest subscribe = new Z7SubscribeNetworkChangeRequest();
						subscribe.setUserId(getAccount().m_username);
						subscribe.setPhoneList(phoneList);
						sendRequest((short) 30, subscribe, pTask.getTaskId());
					}
					
					m_taskProcessor.taskFinished(pTask);
                    bHandled = true;
					break;
				case Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE:
					Z7RosterEntry ownerRoster = (Z7RosterEntry)pTask.getTaskRequestData();
					Z7Result nResult = updateOwnerRosterEntry(ownerRoster, pTask);
					if (!Z7Result.Z7_FAILED(nResult))
					{
						m_taskProcessor.taskInProgress(pTask, 60000);
					}
					else
					{
						m_taskProcessor.sysTaskFinished(pTask, nResult);
					}
					
					activityObserved(false);      
					bHandled = true;
					break;
				default:
					break;
			}
		}
		else if (nInitialState == Z7ClientTaskState.Z7_TASK_STATE_WAITING)
		{

		}
		else if (nInitialState == Z7ClientTaskState.Z7_TASK_STATE_ERROR)
		{
			// Only send-message and presence-update failures produce a UI callback; every failed
			// task is then finished.
			Z7ClientIMTaskType type = (Z7ClientIMTaskType) pTask.getTaskType();
			if(type == Z7ClientIMTaskType.Z7_TASK_IM_SEND_MESSAGE)
			{
			    Z7Logger.d(TAG, "Message was NOT sent: "+pTask.getTaskRequestData());

                try
                {
                    Z7InstantMessage message = (Z7InstantMessage)pTask.getTaskRequestData();
                    // Callback for failure to send messages
                    mCallbackHandler.dispatchCallback(mCallbackHandler.obtain(ImCallbackType.IM_CALLBACK_SEND_MESSAGE_ERROR.getEventId(),
                            0, 0, message.getBody(), null), m_account.getClientId());
                }
                catch(ClassCastException e)
                {
                    Z7Logger.e(TAG, "Error casting task data to Z7InstantMessage: " + e);
                }            
			}
			else if(type == Z7ClientIMTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE)
			{
			    // The private updatePresence moved the pending presence into m_presence before
			    // sending, so this error callback reports the presence that failed to send.
			    int status = m_presence.getStatus();
			    String statusText = m_presence.getStatusText();
			    mCallbackHandler.dispatchCallback(mCallbackHandler.obtain(ImCallbackType.IM_CALLBACK_PRESENCE_UPDATE_ERROR.getEventId(),
			            m_account.m_id, status, statusText, null), m_account.getClientId());
			}
			m_taskProcessor.taskFinished(pTask);
            bHandled = true;
		}
		else if (nInitialState == Z7ClientTaskState.Z7_TASK_STATE_CANCELLING)
		{
			pTask.updateTaskState(Z7ClientTaskState.Z7_TASK_STATE_CANCELLED);
			m_taskProcessor.taskFinished(pTask);
            bHandled = true;
		}
		else if (nInitialState == Z7ClientTaskState.Z7_TASK_STATE_TIMED_OUT)
		{
			// Timed-out tasks are only finished; no error callback is sent for them.
			m_taskProcessor.taskFinished(pTask);
            bHandled = true;
		}
		else if (nInitialState == Z7ClientTaskState.Z7_TASK_STATE_OK)
		{
			// Remove processed internal tasks here
			switch ((Z7ClientIMTaskType)pTask.getTaskType())
			{
				case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE:
			    	// Only logged; m_operationMode was already set when the request was queued.
			    	Z7IMOperationModeChangeRequest requstData = (Z7IMOperationModeChangeRequest)pTask.getTaskRequestData();
			    	int operationMode = requstData.getOperationMode();
			    	Z7Logger.i(TAG, "Operation mode is now set to " + operationMode);
			        break;
			    case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
			    	// Once the server confirms a roster change, its entry is written again through
			    	// modifyRosterEntry.
			    	Z7IMModifyRosterEntryOperation requestData = (Z7IMModifyRosterEntryOperation)pTask.getTaskRequestData();
			    	IntArrayMap rosterEntryData = requestData.getRosterEntry();
					// Once the server accepts the change, the roster entry of the operation is
					// written to the local database through modifyRosterEntry.
					Z7RosterEntry rosterEntry = new Z7RosterEntry(rosterEntryData);
					modifyRosterEntry(rosterEntry);
			    	break;
				default: break; 
			}
			m_taskProcessor.taskFinished(pTask);
            bHandled = true;
		}
		// Only tasks not handled above reach processSuperTask, which finishes them according to
		// their state.
		if(bHandled == false)
			return processSuperTask(pTask);
		return Z7Result.Z7_OK;
	}

    /**
     * The setting's name picks the preference type: a name containing _STRING reads a string with
     * a null default, _BOOLEAN or checkbox a boolean with a false default, and _INTEGER an int
     * with a -1 default; any other name throws. Callers cast the result, so each name must match
     * the type the caller expects.
     */
    public Object getZ7SettingsValue(Z7IMClientSetting setting)
    {
        Z7DBSharedPreferences r = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(),m_account.m_id, m_account.getClientId());
        Object value;
        String xVal = setting.toString();
        if (xVal.contains("_STRING"))
        {
            value = r.getString(setting.toString(), null);
        }
        else if (xVal.contains("_BOOLEAN") || xVal.contains("checkbox"))
        {
            value = r.getBoolean(setting.toString(),false);
        }
        else if (xVal.contains("_INTEGER"))
        {
            value = r.getInt(setting.toString(),-1);
        }
        else
        {
            throw new RuntimeException("setting not handled "+setting);
        }
        return value;
    }

    /**
     * Get the current gateway status
     *
     * @return the gateway status
     */
    public Z7GatewayStatus getGatewayStatus() {
        return m_gatewayStatus;
    }

    public int getOperationMode() {
        return m_operationMode;
    }

    /**
     * Reacts to account and endpoint status changes. The branches are tried in order and the first
     * match wins: account 6 with endpoint 2 forces mode 0; a move from account 4 to account 3 sets
     * the gateway ONLINE and the mode to 2; account 3 or 2 with endpoint 1 posts a gateway
     * recovery; endpoint 2 with an ONLINE or UNKNOWN gateway marks it unreachable; account 4
     * forces mode 0. The account status is then stored for the next call.
     */
    public void handleClientNotification(Z7IDLCallbackType nNotificationType, Object pData)
    {
        Z7Logger.v(TAG, "handleClientNotification. Account " + m_account
                + " status: " + (int) m_account.m_accountStatus
                + " , endpoint status: " + (int) m_account.m_endpointStatus);
        // If account has expired set status offline
        if (m_account.m_accountStatus == 6 && m_account.m_endpointStatus == 2)
        {
            setOperationMode(0, Z7OperationModeChangeReason.Z7_REASON_ACCOUNT_EXPIRED);                
        }
        else if (m_previousAccountStatus == 4 && m_account.m_accountStatus == 3)
        {
            // Set directly so that setOperationMode(2) runs with the gateway already ONLINE;
            // updateOperationMode leaves the status unchanged in mode 2.
            m_gatewayStatus = Z7GatewayStatus.Z7_GATEWAY_ONLINE;
            setOperationMode(2);                
        }
        else if ((m_account.m_accountStatus == 3 || m_account.m_accountStatus == 2) && m_account.m_endpointStatus == 1)
        {
            // Notify service that an attempt at gateway recovery may be made
            delayAttemptGatewayRecovery();                
        }
        else if (m_account.m_endpointStatus == 2
                && (m_gatewayStatus==Z7GatewayStatus.Z7_GATEWAY_ONLINE || m_gatewayStatus==Z7GatewayStatus.Z7_GATEWAY_UNKNOWN))
        {
            processGatewayStatus(Z7GatewayStatus.Z7_GATEWAY_UNREACHABLE);
        }
        else if (m_account.m_accountStatus == 4)
        {
            setOperationMode(0, Z7OperationModeChangeReason.Z7_REASON_INVALID_PASSWORD);          
        }
        m_previousAccountStatus = m_account.m_accountStatus;
    }
    
	@Override
	protected void onDestory()
	{
		mCallbackHandler.unregister(mLocalListener, m_account.getClientId());
	}
	
	/**
	 * Binder callback for system events sent to this client id; only the Bundle form is handled.
	 */
	protected class MyConnectionListener extends IZ7ServiceCallback.Stub
    {
		
        @Override
        public void callback2(Z7ServiceCallback callback) throws RemoteException
        {
        }

        @Override
        public void callback(Bundle callback) throws RemoteException
        {
            // The event-id value picks the type; an unknown id gives null and the callback is
            // ignored.
            SystemCallbackType type = Z7ServiceConstants.SystemCallbackType.fromId(callback.getInt("event-id"));
            if(type != null)
            {
            	Z7Logger.v(TAG,"Z7ClientInstantMessagingService.onCallback "+type);
                switch(type)
                {
                    case Z7_NOTIFY_ENDPOINT_STATUS_CHANGED:
                    case Z7_NOTIFY_ACCOUNT_STATUS_CHANGED:
                        // The result field carries the account id, and events for other accounts
                        // are dropped.
                        int nAccountId = callback.getInt("result");
                        if(nAccountId == m_account.getAccountId())
                        {
                            handleClientNotification(type, null);
                        }
                        break;
                    case Z7_CALLBACK_RELOGIN_REQUIRED:
                    	m_context.getProvisioningContentHandler().reloginRequiredNotification(
                    			new Z7TransportAddress(),
        						new Z7TransportAddress(),
        						false, null);
                        break;
                    case Z7_CALLBACK_LOGIN_RESULT:
                    	// Only a successful login for this account applies the pending settings.
                    	// The password is saved as given, or as an empty string when absent, and
                    	// pendingLoginInfo is then cleared so a later login does not apply it
                    	// again.
                    	boolean loginResult = callback.getBoolean("obj", false);
                    	if (loginResult) {
                    		int billingId = callback.getInt("result");
                    		
                    		if (billingId == m_account.getAccountId()) {
                    			if (pendingLoginInfo != null) {
                    				if (pendingLoginInfo.hasAutoLoginFlag()) {
                            			setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN, pendingLoginInfo.getAutoLoginFlag());
                            		}
                    				if (pendingLoginInfo.hasInvisibleSigninFlag()) {
                    					setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN, pendingLoginInfo.getInvisibleSingin());
                            		}
                    				if (pendingLoginInfo.hasSavePasswordFlag()) {
                    					setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN, pendingLoginInfo.getSavePasswordFlag());
                            		}
                    				if (pendingLoginInfo.hasPassword()) {
                    					setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_PASSWORD_STRING, pendingLoginInfo.getPassword());
                    				} else {
                    					setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_PASSWORD_STRING, "");
                    				}
                    				pendingLoginInfo = null;
                    			}
                    			
                    			// After login the presence is 6 for both statuses with invisible
                    			// sign-in, otherwise 1 active and 2 inactive. It is applied as a
                    			// login, so no relogin callback can be raised.
                    			Boolean invisibleSignin = (Boolean) getZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN);
                    			int newPresence;
                    			if (invisibleSignin) {
                        			newPresence = 6;
                        		}
                        		else {
                        			newPresence = 1;
                        		}
                    			int newInactivePresence = invisibleSignin ? 6 : 2;
                    			
                    			updatePresence(newPresence, "", newInactivePresence, "", true);
                    		}
                    	}
                    	break;
                    default:
                    	break;
                        
                }
            }
        }        
    }
	
	/**
	 * A change of UI visibility counts as user activity. In mode 2, a UI that becomes active
	 * disables the inactivity timer, and a UI that goes inactive rearms it.
	 */
	public void setUIStateActive(boolean isActive)
	{
		if ( isActive != mIsUIActive )
		{
			Z7Logger.v(TAG, "setUIStateActive: mIsUIActive=" + mIsUIActive + "; isActive=" + isActive);
			mIsUIActive = isActive;
			activityObserved(true);
		}
	}

    /**
     * Also resets the retry count, so each cancellation starts a fresh set of retries.
     */
    protected void cancelOperationModeTimer() {
        Z7Logger.v(TAG, "About to cancel operation mode change timer if exists");
        operationModeInactivity.disable();
        mOperationModeChangeRetryTimes = 0;
    }

    /**
     * Called when the operation mode goes offline.
     * It will find all pending invitations and remove those from the database
     */
    void removePendingInvitations() {
        // Each stored entry with from-subscription status 3 is deleted at once through
        // deleteContact, each in its own batch; a single roster notification then lists them all.
        ArrayList<String> changedRoster = new ArrayList<String>();
        HashMap<String, Z7ClientRosterEntry> roster = this.getRoster();
        for (Z7ClientRosterEntry entry : roster.values()) {
            if(entry.getFromSubscriptionStatus() == 3 )
            {
                changedRoster.add(entry.getUserId()); 
                entry.setDeleteRequest(true);
                deleteContact(entry);
            }
        }
        // Send notification of database change if roster was changed
        if (!changedRoster.isEmpty()) {
            m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
        }
    }
    
    /**
     * Id of the last queued gateway notification task, -1 before the first one; each new dispatch
     * cancels the previous task, so only the latest status stays queued.
     */
    int mNotifyGatewayTaskId = -1;
    /**
     * The notification is built from m_gatewayStatus, and the argument appears only in the log, so
     * callers store the new status in the field before calling.
     */
    public void dispatchGatewayStatusNotification(Z7GatewayStatus gatewayStatus)
    {
   		m_taskProcessor.cancelTask(mNotifyGatewayTaskId);
    	Z7Logger.i(TAG, String.format("Scheduling gateway status notification for account %s: %s", m_account, gatewayStatus.toString()));		
        Z7GatewayStatusNotification notification = new Z7GatewayStatusNotification();
        notification.setGatewayStatus(m_gatewayStatus.getImContantsValue());
        mNotifyGatewayTaskId = m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_GATEWAY_STATUS, notification);
    }

	/**
	 * Only a stored contact with to-subscription status 0 is changed: it is deleted from the
	 * database, its thread fields are reset on the entry, and a roster notification is queued. Any
	 * other contact is left unchanged.
	 */
	public void clearThread(String buddy) {
		Z7ClientRosterEntry entry = getRosterEntry(buddy, false);
		if (entry != null)
		{
			if(entry.getToSubscriptionStatus() == 0)
			{ // Not subscribed: the contact is removed together with its thread
				entry.setDeleteRequest(true);
				deleteContact(entry);

                entry.setUnreadMessageCount(0);
				entry.removeLastMessage();
				entry.setSaveThreadFlag(false);

				ArrayList<String> changedRoster = new ArrayList<String>();
				changedRoster.add(buddy);
	            m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
			}
		}
	}

	/**
	 * Stores an incoming message. Routing fields are stripped and a missing timestamp becomes the
	 * current time. The sender's entry is created if needed, and its unread count grows unless its
	 * chat is open. The contact and the message are written in one batch before the roster and new
	 * message tasks are queued. Always returns true.
	 */
	public boolean insertMessage(Z7InstantMessageRequest message) {
        Z7Logger.i(TAG, String.format("Account %s received instant message from %s, length: %d", m_account, message.getFromUserId(), message.getBody().length()));
		message.remove(Z7Constants.Z7_KEY_IM_MESSAGE_TYPE);
		message.remove(Z7Constants.Z7_KEY_IM_TO_USER_ID);
		message.remove(Z7Constants.Z7_KEY_IM_SUBJECT);
		message.remove(Z7Constants.Z7_KEY_IM_THREAD_ID);
		if(!message.hasTimestamp()) {
			message.setTimestamp(new Date());
		}

        // Creates the entry when it is missing, so it is never null; hasInternalId below then
        // decides between an update and an insert.
        Z7ClientRosterEntry entry = getRosterEntry(message.getFromUserId());
		entry.setLastMessage(message);
        String userId = message.getFromUserId();
        String nickName = entry.getNickname();
        if (TextUtils.isEmpty(nickName)) {
        }
        
        //If the account is current active chat user, not add unread count
        if (mActiveChatUser != null && mActiveChatUser.equalsIgnoreCase(userId)) {
        	entry.setUnreadMessageCount(0);
        }
        else {
        	// Example: a stored count of 2 becomes 3, and an entry with no count starts at 1.
        	entry.setUnreadMessageCount((entry.hasUnreadMessageCount() ? entry.getUnreadMessageCount() + 1 : 1));
        }

        Z7PendingImOperations ops = new Z7PendingImOperations(m_androidContext, getAccount(), m_context.getCallbackHandler());
        if(!entry.hasPresenceType())
        {
        	// A new entry gets presence 7 so that insertOrUpdateContactOp also writes a presence
        	// row for it.
        	entry.setPresenceType(7);
        }
        // withMessage is false, so the contact write does not add the message row; insertMessageOp
        // below adds it exactly once, and its batch callback stores the new row id in the message.
        insertOrUpdateContactOp(ops, entry, entry.hasInternalId(), false);
        
        Z7InstantMessage lastMessage = entry.getLastMessage();
        insertMessageOp(ops, lastMessage);
        
        ops.applyBatch();

        ArrayList<String> changedRoster = new ArrayList<String>();
        changedRoster.add(userId);
        m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
        m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_NEW_MESSAGE, lastMessage);
        
        return true;
	}

	public AvatarManager getAvatarManager()
	{
		return mAvatarManager;
	}

	public Z7ClientTaskProcessor getTaskProcessor() {
		return m_taskProcessor;
	}

	/**
	 * Posts attemptGatewayRecovery to the service handler instead of running it inside the
	 * notification handling; with no handler nothing happens.
	 */
	public void delayAttemptGatewayRecovery()
	{
	    Handler handler = m_context.getServiceHandler();
	    if (handler != null)
        {
	        final int actId = getAccount().m_id;
	        final Z7ClientInstantMessagingService service = this;
            handler.post(new Runnable()
            {
				@Override
				public void run() {
					Z7Logger.d(TAG, "delay to call attemptGatewayRecovery() for account: " + actId);
					service.attemptGatewayRecovery();					
				}
            });
        }
	}

    /**
     * Sends an invite for one native contact and reports it with a broadcast that carries
     * nativeContactId.
     */
    public void pingInviteBuddy(int inviteMode, final String inviteInfo,
            final String invitorName, String contactDisplayName,
            final long nativeContactId, String userId, final ArrayList<String> phoneList, final ArrayList<String> emailList,
            String inviteMessage, String userName)
    {
        // Mode 2 submits an email invite task, which broadcasts once the relay accepts it. Any
        // other mode sends an SMS and broadcasts at once.
        if (inviteMode == 2)
        {
        	SDTask inviteTask = new SDTask(SDTask.Type.PING_SEND_EMAIL_INVITE, null);
		    inviteTask.setCoreTaskListener(new CoreTaskListener()
		    {
				@Override
				public void taskFinished(SDTask task, Z7Result res)
				{
					if(task.getType() == SDTask.Type.PING_SEND_EMAIL_INVITE)
					{
						if(res != null && Z7Result.Z7_SUCCEEDED(res))
						{
						    Intent intent = new Intent("com.selnorel.Z7.PING_INVITE_SENT");
				            intent.putExtra("native_contact_id", nativeContactId);
				            m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
						}
					}                        
				}
			});
			// Keys 4 and 5 of the task carry the invite info and the inviter's name.
			inviteTask.put(4, inviteInfo);
			inviteTask.put(5, invitorName);
			m_context.getTaskManager().submitTask(inviteTask);
        }
        else
        {                
            String inviteMsg = "";
            inviteMsg = inviteMessage + "?u=" + userName.split("@")[0];
            // move the link to the front of the message
            int index = inviteMsg.indexOf("http://");
            if (index >= 0)
            {
                String inviteMsgLineOne = inviteMsg.substring(0,index);
                String inviteMsgLineTwo = inviteMsg.substring(index);
                inviteMsg = inviteMsgLineTwo + " " + inviteMsgLineOne;
            }
            sendSMSInvite(userId, inviteMsg);
            Intent intent = new Intent("com.selnorel.Z7.PING_INVITE_SENT");
            intent.putExtra("native_contact_id", nativeContactId);
            m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
        }
    }

	/**
	 * Collects phone numbers from the native contacts of every ping contact marked not subscribed,
	 * and marks each visited contact subscribed in one batch. The loop stops after the contact
	 * that brings the list to 100 numbers or more, so the list can go past 100, and contacts not
	 * reached stay unsubscribed for a later call. Any failure is logged and the numbers gathered
	 * so far are returned.
	 */
	public ArrayList<String> checkContactSubscriptions() {
		ArrayList<String> phoneList = new ArrayList<String>();

		Cursor c = null;
		try {
			// Get the phone numbers for all contacts marked as unsubscribed 
			c = m_androidContext.getContentResolver().query(
					PingContent.PingContacts.CONTENT_URI, 
				PingServiceConstants.PING_NATIVE_CONTACT_PROJECTION,
				"subscribed = ?", 
				PingServiceConstants.PING_CONTACT_NOT_SUBSCRIBED, 
				null);
	
			if (c != null && c.moveToFirst()) {
				ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
				long nativeContactId;
				do {
					nativeContactId = c.getLong(1);
					String myPhoneNumber = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context.getContext(),m_context.getClientId()).getString("msisdn", "");
					// Get all phone numbers from the native contact
					ArrayList<String> phones = AddressBookUtils.getContactPhoneNumbersStr(nativeContactId, true, true, m_androidContext, myPhoneNumber);
					if (phones.size() > 0)
						phoneList.addAll(phones);
						
					// Mark the contact as being subscribed and do not include it in future requests, even if they fail 
					
					long pingContactId = c.getLong(0);
					
					// Build the operation to update the PingContact to "subscribed"
					ContentValues cv = new ContentValues();
					cv.put("subscribed", 1);
					ContentProviderOperation updateOp = ContentProviderOperation.newUpdate
		            		(PingContent.PingContacts.CONTENT_URI).
		            		withValues(cv).
		            		withSelection("_id = ?", new String [] {String.valueOf(pingContactId)}).build();
					
					opsList.add(updateOp);
					
				} while(c.moveToNext() && phoneList.size() < 100);
					
				// Update the database
				if (opsList.size() > 0) {
					ContentProviderClient providerClient  = m_androidContext.getContentResolver()
							.acquireContentProviderClient("com.selnorel.Z7.PingContentProvider");
					// Without a provider client the updates are skipped, and those contacts stay
					// marked not subscribed.
					if (providerClient!=null)
					try
					{
						providerClient.applyBatch(opsList);
					}
					catch (Exception e)
					{
						Z7Logger.e(TAG, "Error in applyBatch ", e);
					}
					finally
					{
						providerClient.release();
					}
				}
			}
		} catch (Exception e) {
			Z7Logger.e(TAG, "exception while checking for deleted contacts: ", e);
		} finally {
			if (c != null)
				c.close();
		}
		
		return phoneList;
	}

    public void subscribeNetworkChanges() {
    	
    	m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_SUBSCRIBE_NETWORK_CHANGE, null);
    }
 	
    /**
     * An IM row is written to the native address book only when the ping feature is enabled and
     * the user id contains one of the two domains checked.
     */
    private void saveToAddressBook(String userId, String nickName) 
    {
    	if (PingServiceCommons.isPingFeatureEnabled(m_androidContext))
    	{
    		if(userId.contains("@chat.facebook.com")) 
    	    { 
    			insertFacebookIMEntry(userId, nickName);
    	    }  
    		else if (userId.contains("@pelvitec.com"))
    		{    			
    			insertPingIMEntry(userId);
    		}
    	}
    }

	/**
	 * Matches by name only when no raw contact already has this IM handle; a null or blank name is
	 * skipped.
	 */
	private void insertFacebookIMEntry(String userId, String name) {
		if (name!=null && name.trim().length() !=0) {		   
		    // If there is no raw contact data for the userId yet, add an IM row
		    // to each address book entry with the same name
		    ABRawDataEntry rawData = AddressBookUtils.getRawContactDataByIM(userId, m_androidContext);
		    if (rawData == null) {
		    	ArrayList<ABRawDataEntry> list = AddressBookUtils.getRawContactDataByName(name, m_androidContext);
		    	if (list != null && !list.isEmpty()) {  
		            // Each raw contact is updated only once
		    		ArrayList <Long> seen = new ArrayList <Long> ();
		    		int pInt = mapProtocol(getAccount().m_logoId);
		    		String pStr = Z7ImContent.ImProviders.get(getAccount().m_logoId).host;
		    		for (ABRawDataEntry entry : list) {
		    			long rid = entry.getRawContactId();
		    			if (!seen.contains(rid)) {
		    				// update the RAW_CONTACTS_DATA to Address Book
		    				AddressBookUtils.saveImRawDataEntry(rid, userId, pInt, pStr, m_androidContext);
	    					seen.add(Long.valueOf(rid));
		    			}
		    		}
		    	} else {
		    	    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, TAG, "No Raw Contact found for " + name);
                    }
		    	}                
			}
		}
    }
    
    /**
     * Treats the part of the user id before @ as a phone number and takes the display name of the
     * matching native contact; with no match, the nickname is kept.
     */
    protected void updatePingNickName(Z7ClientRosterEntry entry) 
    {
    	String phone = entry.getUserId();
    	int index = phone.indexOf('@');
    	if (index >= 0) {
    		phone = phone.substring(0, index);
    	}
    	ABRawDataEntry rawData = AddressBookUtils.getRawContactDataByPhone(phone, m_androidContext);
		if (rawData != null) {
			entry.setNickname(rawData.getDisplayName());
		}
    }

    /**
     * Acts only when no raw contact has this IM handle yet, and then only if a contact is found by
     * phone number.
     */
    private void insertPingIMEntry(String userId) 
    { 
    	// If we could not find the contact by IM address in native book we have to try to find it by phone in addressbook
        ABRawDataEntry rawData = AddressBookUtils.getRawContactDataByIM(userId, m_androidContext);
        // Try to find the contact by the phone
        if (rawData == null) {
        	String phone = userId;
        	int index = userId.indexOf('@');
        	if (index >= 0) {
        		phone = phone.substring(0, index);
        	}
        	rawData = AddressBookUtils.getRawContactDataByPhone(phone, m_androidContext);
        	if (rawData == null) {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, TAG,
							"No Raw Contact found for Phone " + phone);
				}
			} else {
				// update the RAW_CONTACTS_DATA to Address Book
				AddressBookUtils.saveImRawDataEntry(rawData.getRawContactId(), userId, 
						mapProtocol(getAccount().m_logoId), Z7ImContent.ImProviders.
						get(getAccount().m_logoId).host, m_androidContext);
			}
        }        	
    }
    
    /**
     * The part before @ is the number, and a plus sign is prefixed when missing; for example
     * ddd@host becomes +ddd.
     */
    public void sendSMSInvite(String userId, String inviteMessage) 
    { 
    	String phoneNumber = userId.split("@")[0];        
        if (!phoneNumber.startsWith("+")) {
        	phoneNumber = "+" + phoneNumber;        
        }
        
        PingServiceCommons.sendPingInviteSMS(phoneNumber, inviteMessage);
	}

	public void syncPresenceToContacts(boolean clear)
    {
    	syncPresenceToContacts(clear, false);
    }

	/**
	 * Writes each stored roster entry's presence to the platform status table. isClear first sets
	 * each entry to presence 0 with no text, on the entries only; isOnlyAddNotExist skips users
	 * already recorded in mPresenceUpdatedBuddyList.
	 */
	public void syncPresenceToContacts(boolean isClear, boolean isOnlyAddNotExist)
	{
		Z7Logger.d(TAG,
				"Sync presence to contacts, current account:"
						+ m_account.getAccountId() + ", isClear:" + isClear
						+ ", isOnlyAddNotExist:" + isOnlyAddNotExist);

		HashMap<String, Z7ClientRosterEntry> roster = getRoster();
		for (Z7ClientRosterEntry entry : roster.values())
		{
			if (isClear)
			{
				entry.setPresenceType(0);
				entry.setStatusText(null);
			}

			if (isOnlyAddNotExist)
			{
				if (!mPresenceUpdatedBuddyList.contains(entry.getUserId()))
				{
					syncSinglePresence(entry);
				} else
				{
					Z7Logger.d(TAG,
							"Buddy[" + entry.getUserId() + "] has synced");
				}
			} else
			{
				syncSinglePresence(entry);
			}
		}
	}

	/**
	 * Inserts one platform status row for the user's IM handle with the mapped presence and the
	 * status text, or the literal Empty when there is no text. An insert failure is logged and
	 * does not stop the caller, and the user is recorded as synced either way.
	 */
	private void syncSinglePresence(Z7ClientRosterEntry entry)
	{
		String imHandle = entry.getUserId();

		int newPresence = mapPresence(entry.getPresenceType());
		String newStatus = "Empty";
		if (!TextUtils.isEmpty(entry.getStatusText()))
		{
			newStatus = entry.getStatusText();
		}

		Z7Logger.i(TAG, "syncPresenceToContacts, presnece for " + imHandle + " changed. newPresence("
						+ newPresence + " / " + newStatus + ")");

		ContentValues values = new ContentValues();

		// -1 is the platform's custom protocol value, which needs a custom protocol name; the
		// provider host is used for it.
		int protocol = mapProtocol(getAccount().m_logoId);
		values.put(StatusUpdates.PROTOCOL, protocol);

		if (protocol == -1)
		{
			String protocolName = Z7ImContent.ImProviders.get(getAccount().m_logoId).host;
			values.put(StatusUpdates.CUSTOM_PROTOCOL, protocolName);
		}

		values.put(StatusUpdates.IM_HANDLE, imHandle);
		values.put(StatusUpdates.PRESENCE, newPresence);
		values.put(StatusUpdates.STATUS, newStatus);

		try
		{
			m_androidContext.getContentResolver().insert(StatusUpdates.CONTENT_URI, values);
		} catch (Exception e)
		{
			Z7Logger.e(TAG, "syncSinglePresence encounter exception - ", e);
		}

		if (!mPresenceUpdatedBuddyList.contains(entry.getUserId()))
		{
			mPresenceUpdatedBuddyList.add(entry.getUserId());
		}

	}
    
    
    /**
     * Reads every contact list row of the account into a new table on each call and returns the
     * name for the given id, or null when there is none.
     */
    private String getContactListAsString(int group) { 
    	Hashtable<Integer, String> contactListStringCache = new Hashtable<Integer, String>(); 
		Cursor c =  m_androidContext.getContentResolver().query(
				Z7ImContent.ContactList.CONTENT_URI, new String [] {"_id", "name"}, 
				"account="+m_account.m_id, null, null);
		try
		{
			if(c != null && c.moveToFirst()) 
			{
				do
				{
					contactListStringCache.put(c.getInt(0), c.getString(1));

				} while (c.moveToNext());
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return contactListStringCache.get(group);
	}

	/**
	 * Maps a group name to its contact list id, reading all lists of the account on each call and
	 * inserting a new list row when the name is missing. The insert happens at once, outside any
	 * batch, and -1 is returned when it fails. The cache is local, so nothing is kept between
	 * calls.
	 */
	private int getContactList(String group) {
		HashMap<String, Integer> contactListCache = new HashMap<String, Integer>(); 
		Cursor c =  m_androidContext.getContentResolver().query(
				Z7ImContent.ContactList.CONTENT_URI, new String [] {"_id", "name"}, 
				"account="+m_account.m_id, null, null);
		try
		{
			if(c != null && c.moveToFirst()) 
			{
				do
				{
					contactListCache.put(c.getString(1), c.getInt(0));

				} while (c.moveToNext());
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		int gId;
		if (contactListCache.containsKey(group)) 
			gId = contactListCache.get(group);
		else {
			// create the missing contact list
			Uri uri = Z7ImContent.ContactList.CONTENT_URI;
			ContentValues cv = new ContentValues();
			cv.put("name", group);
			cv.put("account", m_account.m_id);
			Uri ret =  m_androidContext.getContentResolver().insert(uri, cv);
			if (ret == null) {
				Z7Logger.e(TAG, "insert failed for "+uri+" "+cv);
				gId = -1;
			} else {
				gId = (int) ContentUris.parseId(ret);
				contactListCache.put(group, gId);
			}
		}
		return gId;
	}
    
    /**
     * Loads every contact of this account into a map keyed by user id; if two rows share a user
     * id, the last one read wins.
     */
    public HashMap<String, Z7ClientRosterEntry> getRoster()
	{
    	HashMap<String, Z7ClientRosterEntry> ret = new HashMap<String, Z7ClientRosterEntry>();
    	Uri uri = Z7ImContent.Contacts.CONTENT_URI_CONTACTS_BY;
    	uri = ContentUris.withAppendedId(uri, m_account.m_id);
    	String selection = null;
		Cursor c = m_androidContext.getContentResolver().query(uri, ContactsProjection, selection, null, null);    	
    	try
    	{
			if (c != null && c.moveToFirst())
			{
				do
				{
					Z7ClientRosterEntry entry = getZ7ClientRosterEntry(c); 
					ret.put(entry.getUserId(), entry);
				} while (c.moveToNext());
			}
    	}
    	finally
    	{
	        if (c!=null)
	        {
	            c.close();
	        }
    	}
        return ret;
	}

	public Z7ImPresence getPresence() {
		return m_presence;
	}
	
	/**
	 * Adds one message insert to the batch. Type 1 marks an incoming message, one with a sender,
	 * and 0 an outgoing one; contact is the other party. The batch callback stores the new row id
	 * in the message.
	 */
	private void insertMessageOp(Z7PendingImOperations ops, final Z7InstantMessage im)
	{
		long ts;
		if (im.hasTimestamp())
		{
			ts = im.getTimestamp().getTime();
		}
		else
		{
			ts = System.currentTimeMillis();
		}		
		// incoming messages have a from user id
		final int type = im.hasFromUserId() ? 1 : 0;
        final String contact = im.hasFromUserId() ? im.getFromUserId() : im.getToUserId();
		ContentValues values = new ContentValues();
		values.put("account", m_account.m_id);
		values.put("contact", contact);
		values.put("body", im.getBody());
		// set the UI timestamp and message type for the message thread
		values.put("date", ts);
		values.put("type", type);
		
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(Z7ImContent.Messages.CONTENT_URI).withValues(values); 
        final Z7InstantMessage finalMsg = im; 
		ops.add(op.build(), 
                new Z7ImBatchResultCallback()
				{
					@Override
					public void onResult(int id)
					{
						finalMsg.setInternalId(id);					
					}
				});
	}

	/**
	 * Merges a roster entry into the stored one. A user that is not stored is inserted as given,
	 * and a delete request becomes delete operations. Otherwise every key of entry is copied into
	 * oldEntry, a null value removes the key, and the resource presence map is merged resource by
	 * resource; oldEntry is written only when something changed. A null user id throws.
	 */
	public void insertOrUpdateContactOp(Z7PendingImOperations ops, Z7ClientRosterEntry entry, Z7ClientRosterEntry oldEntry)
	{
		String userId = entry.getUserId();
		if (userId==null)
		{
			throw new RuntimeException("insertOrUpdateContact with no userId");
		}
		if (oldEntry == null)
		{
			Z7ClientRosterEntry newEntry = new Z7ClientRosterEntry(entry);
			if (getAccount().m_logoId.equals("mylife"))
			{
				updatePingNickName(newEntry);
			}
			newEntry.setUserId(userId);
			// Inserts entry itself, with its last message.
			insertOrUpdateContactOp(ops, entry, false, true);
			return;
		}
		if (entry.isDeleteRequest())
		{
			deleteContactOp(ops, entry);
			return;
		}
		// merge the new values into the stored entry
		boolean oldEntryChanged = false;
		boolean resourceMapUpdated = false;
		boolean resourceMapCleared = false;
		for (int key : entry.getKeys())
		{
			Object value = entry.get(key);
			// Resources whose presence type is 7 are removed and the others replace their stored
			// presence. Example: stored phone and desk with an update of desk at 7 leaves only
			// phone. If no resource remains, the key is dropped and the contact is set to presence
			// 7; otherwise choosePresence picks the contact presence from the remaining resources.
			if (key == Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP && value != null)
			{
				if (value instanceof ArrayMap)
				{
					ArrayMap map = (ArrayMap) value;
					if (!map.isEmpty())
					{
						ArrayMap oldMap = (ArrayMap) oldEntry.get(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP);
						if (oldMap == null)
						{
							oldMap = new ArrayMap();
							oldEntry.put(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP, oldMap);
						}
						for (Object o : map.getKeys())
						{
							String resource = (String) o;
							Z7PresenceUpdateRequest presenceUpdate = new Z7PresenceUpdateRequest((IntArrayMap) map.get(resource));
							if (presenceUpdate.getPresenceType() == 7)
							{
								// offline resources are dropped from the map
								oldMap.remove(resource);
								Z7Logger.d(TAG, "presence map removed. " + entry.getUserId());
								continue;
							}
							oldMap.put(resource, presenceUpdate);
							Z7Logger.d(TAG, "presence map updated. " + resource + "->" + presenceUpdate + ": " + entry.getUserId());
						}
						if (oldMap == null || oldMap.isEmpty())
						{
							oldEntry.remove(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP);
							resourceMapCleared = true;
							Z7Logger.d(TAG, "resource map cleared. " + entry.getUserId());
						}
						resourceMapUpdated = true;
						oldEntryChanged = true;
					}
				}
				else
				{
					Z7Logger.w(TAG, "resource map not ArrayMap." + String.valueOf(value.getClass()));
				}
			}
			// The user id key is never copied onto the stored entry.
			if (key != Z7Constants.Z7_KEY_IM_USER_ID)
			{
				if (value == null)
				{
					// remove returns the previous value, so a change is recorded only when the key
					// was present.
					if (oldEntry.remove(key) != null)
					{
						oldEntryChanged = true;
					}
				}
				else
				{
					Object oldValue = oldEntry.put(key, value);
					// Compared with the previous value, so a key that was absent before counts as
					// a change.
					if (!value.equals(oldValue))
					{
						oldEntryChanged = true;
					}
				}
			}
		}
		if (resourceMapCleared)
		{
			oldEntry.setPresenceType(7);
			Z7Logger.v(TAG, "resource map cleared. setting to offline " + entry.getUserId());
		}
		else if (resourceMapUpdated)
		{
			oldEntry.choosePresence();
		}
		// The pre-from subscription status is copied separately and counts as a change when it
		// differs.
		if (entry.getPreFromSubscriptionStatus() != oldEntry.getPreFromSubscriptionStatus())
		{
			oldEntryChanged = true;
			oldEntry.setPreFromSubscriptionStatus(entry.getPreFromSubscriptionStatus());
		}
		// For this logo id the nickname is refreshed from the address book, and a different name
		// counts as a change.
		if (getAccount().m_logoId.equals("mylife"))
		{
			String nickname = oldEntry.getNickname();
			updatePingNickName(oldEntry);
			if (!nickname.equals(oldEntry.getNickname()))
			{
				oldEntryChanged = true;
			}
		}
		if (oldEntryChanged)
		{
			insertOrUpdateContactOp(ops, oldEntry, true, true);
		}
	}
	
	/**
	 * Builds the contact insert or update for one entry, plus its side writes. update=false
	 * inserts with both subscription statuses defaulting to 0 and the user id; update=true matches
	 * by user id and account. Only the first group is stored, or the configured default group when
	 * there is none. The last message becomes a message row only when withMessage is set, and a
	 * presence row follows whenever the entry has a presence type.
	 */
	protected void insertOrUpdateContactOp(Z7PendingImOperations batchOps, Z7ClientRosterEntry entry, boolean update, boolean withMessage)
	{
		String userId = entry.getUserId();
		if (userId==null)
		{
			throw new RuntimeException("insertOrUpdateContact with no userId");
		}
		String where=null;
		String [] whereArgs = null;
		ContentValues cv = new ContentValues();
		cv.put("account", m_account.m_id);
		if (update)
		{
			where = "username=? AND account=?";
			whereArgs = new String [] {userId, String.valueOf(m_account.m_id)};
		}
		else
		{
			cv.put("toSubscriptionStatus", 0);
			cv.put("fromSubscriptionStatus", 0);
		}
		List<String> groups; 
		if (entry.hasGroups())
		{
			groups = entry.getGroups();
		}
		else
		{
			groups = new ArrayList<String>(1);
		}
		// ensure that there is at least one group
		if (groups.isEmpty())
		{
			String m_logoId = m_account.m_logoId;
			String defaultGroupName = m_configuration.getDefaultGroupName();
			groups.add(defaultGroupName);
		}
		// only the first group is stored
		for (String group : groups)
		{
			// getContactList may insert a contact list row at once, before this batch is applied.
			int id = getContactList(group);
			cv.put("contactList", id);
			break;
		}
		if (!update)
		{
			cv.put("username", userId);
		}
		if (getAccount().m_logoId.equals("mylife") && !update)
		{
			updatePingNickName(entry);
		}
		// On insert a missing nickname falls back to the user id; on update the stored nickname is
		// kept.
		if (entry.getNickname()!=null)
		{
			cv.put("nickname", entry.getNickname());
		}
		else if (!update)
		{
            cv.put("nickname", userId);
		}
		if (entry.hasFromSubscriptionStatus())
		{
		    Z7Logger.i(TAG,"getFromSubscriptionStatus :" + entry.getFromSubscriptionStatus() + " from " +  userId);
            cv.put("fromSubscriptionStatus", entry.getFromSubscriptionStatus());
		}
		if (entry.hasToSubscriptionStatus())
		{
            Z7Logger.i(TAG,"getToSubscriptionStatus :" + entry.getToSubscriptionStatus());
            cv.put("toSubscriptionStatus", entry.getToSubscriptionStatus());
		}
		if (entry.hasTimestamp())
		{
		    Z7Logger.w(TAG,"getTimestamp :" + entry.getTimestamp());
		}
        if (entry.hasUnreadMessageCount())
        {
            cv.put("unread", entry.getUnreadMessageCount());
        }
		if (entry.hasAvatarHash())
		{
			mAvatarManager.avatarHashReceived(entry.getUserId(), entry.getAvatarHash());
		}
		if (cv.size()==0)
		{
			//no contact info. contact is not inserted and message not updated
		}
		else
		{
			if (!update)
			{
				ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(Z7ImContent.Contacts.CONTENT_URI).withValues(cv); 
		        op.withYieldAllowed(true);
		        final Z7ClientRosterEntry finalEntry = entry; 
				// The returned index is saved on the entry so the new row's place in the batch
				// results is known; the callback stores the new row id as the entry's internal id.
				int index = batchOps.add(op.build(), 
		                new Z7ImBatchResultCallback()
						{
							@Override
							public void onResult(int id)
							{
	                            Z7Logger.d(TAG,"New internalId is:"+id);
								finalEntry.setInternalId(id);					
							}
						});
				
				if (entry.hasLastMessage()) {
					Z7InstantMessage im = entry.getLastMessage();
					if (im.size()!=0 && withMessage)
					{
						insertMessageOp(batchOps, im);
					}
				}
				
				entry.setBatchInsertResultIndex(index);
				
				//save contacts to IM service provider addressbooks			
				saveToAddressBook(userId, entry.getNickname());
				saveToAddressBook(userId, entry.getNickname());			
			}
			else
			{
				batchOps.add(ContentProviderOperation.newUpdate(
	                    Z7ImContent.Contacts.CONTENT_URI)
						.withValues(cv).withSelection(where, whereArgs).build());
			    // On update a non-empty last message also writes the chat row when the internal id
			    // is known, and becomes a message row only with withMessage.
			    if (entry.hasLastMessage()) {
	                Z7InstantMessage im = entry.getLastMessage();
	                if (im.size()==0)
	                {
	                    Z7Logger.w(TAG,"fixthis. lastMessage is empty for "+entry);
	                }
	                else
	                {
	                	if (entry.hasInternalId()) {
	                		insertOrUpdateChatOp(batchOps,im,entry.getInternalId());	                		
	                    } 
	                	if (withMessage)
	                	{
	                		insertMessageOp(batchOps, im);
	                	}
	                }
	            }
			}
			// User ids in the two domains checked also get a native address book IM row, as in
			// saveToAddressBook but without the feature check.
			if ( userId.contains("@chat.facebook.com") ) { 
				insertFacebookIMEntry(userId, entry.getNickname());
			} else if ( userId.contains("@pelvitec.com") ){    			
				insertPingIMEntry(userId);
			}
		}
		
		if (entry.hasPresenceType())
		{
			updatePresenceOp(batchOps,entry);
		}
			
	}
	
	/**
	 * Writes the platform status row at once, then adds an update of the presence row when the
	 * contact already has one (isHasPresence), or an insert otherwise. It broadcasts the presence
	 * change at once and registers a presence callback on the batch.
	 */
	protected void updatePresenceOp(Z7PendingImOperations ops, Z7ClientRosterEntry entry)
	{
		Z7Logger.i(TAG,"updatePresenceOp, presence type "+entry.getPresenceType()+", status text "+entry.getStatusText());
		syncSinglePresence(entry);
		
		ContentValues values = new ContentValues();
        values.put("status", entry.getStatusText());
        values.put("mode", entry.getPresenceType());
        values.put("contact", entry.getUserId());
        values.put("account_id", m_account.m_id);
		values.put("prefromSubscriptionStatus", entry.getPreFromSubscriptionStatus());

        // Without a resource map the column is set to null; an encode failure is logged and leaves
        // the column out of the values.
        if(entry.hasResourcePresenceMap())
        {
			ArrayMap map = entry.getResourcePresenceMap();

			Z7Logger.v(TAG, "updatePresence: resourcePresenceMap contents: "+map);
			try {
				byte[] sMap = Marshaller.encode(map);
				values.put("resource_map", sMap);
			} catch (Exception e) {
				Z7Logger.w(TAG, e.getMessage(), e);
			}
        }
        else
        {
            values.putNull("resource_map");
        }  
        
        if(entry.isHasPresence())
		{
			String where = "contact=? AND account_id=?";
			ContentProviderOperation.Builder op = ContentProviderOperation
					.newUpdate(Z7ImContent.Presence.CONTENT_URI).withValues(
							values).withSelection(where, new String [] {entry.getUserId(), String.valueOf(m_account.m_id)});
            ops.add(op.build());
		}
		else
		{
			ContentProviderOperation.Builder op = ContentProviderOperation
			.newInsert(Z7ImContent.Presence.CONTENT_URI);
			op.withValues(values);
			ops.add(op.build());
		}
	    
        // The broadcast goes out when the operation is added, before the caller applies the batch.
        Intent intent = new Intent("com.selnorel.Z7.IM_PRESENCE_UPDATED");
        intent.putExtra("account_id", m_account.m_id);
        intent.putExtra("email", entry.getUserId());
        intent.putExtra("status", entry.getPresenceType()); 
        m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
        ops.addCallback(ImCallbackType.IM_CALLBACK_CONTACT_PRESENCE_UPDATED, entry.getUserId());
        
	}

	/**
	 * Inserts at the chat URI with the contact's internal id appended, recording the sender
	 * resource and the body as the last unread message. The date is the current time, or null when
	 * there is no body.
	 */
	public void insertOrUpdateChatOp(Z7PendingImOperations ops, Z7InstantMessage im, int contactInternalId)
	{
		ContentValues values  = new ContentValues();
		values.put("groupchat", 0);
		values.put("jid_resource", im.getFromResource());
		String lastMessage = im.getBody();
		// no date is stored for an empty message
		values.put("last_message_date", lastMessage == null ? null : Long.valueOf(System.currentTimeMillis()));
		values.put("last_unread_message", lastMessage);
		
		Uri chatUri = ContentUris.withAppendedId(Z7ImContent.Chats.CONTENT_URI, contactInternalId);
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(chatUri).withValues(values);			
        ops.add(op.build());	    
	}
    
	
	/**
	 * An unknown logo id is logged and mapped to 5.
	 */
	private int mapProtocol(String brand) {
    	int protocol;
    	Z7ImContent.ImProviders ipro = Z7ImContent.ImProviders.get(brand);
    	if(ipro == null) {
			Z7Logger.e(TAG, "could not map protocol "+brand);
    		protocol = 5;
    	}
    	else
    		protocol = ipro.id;

		return protocol;
	}


    /**
     * Example: roster types 2, 4 and 5 map to AWAY; 1 maps to AVAILABLE, 3 to DO_NOT_DISTURB and 6
     * to INVISIBLE; anything else, including 0 and 7, maps to OFFLINE.
     */
    private int mapPresence(int  presence) {
    	int xmppPresence = OFFLINE;
		switch (presence) {
			case 1:
				xmppPresence = AVAILABLE;
				break;
			case 2:
			case 4:
			case 5:
				xmppPresence = AWAY;
				break;
			case 3:
				xmppPresence = DO_NOT_DISTURB;
				break;
			case 6:
				xmppPresence = INVISIBLE;
				break;
			default:
				xmppPresence = OFFLINE;
				break;
		}

		return xmppPresence;
	}

	/**
	 * Queues the current mode again without changing the mode, the gateway status or the timers.
	 */
	public void resendOperationMode() {
		Z7Logger.i(TAG, String.format("Sending(repeat) operation mode for account %s: %d", m_account, getOperationMode()));
    	Z7IMOperationModeChangeRequest omRequest = new Z7IMOperationModeChangeRequest();
		omRequest.setOperationMode(getOperationMode());
        m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, omRequest);
	}

	/**
	 * Copies m_presence into pendingPresence and queues a send that goes out even in mode 0; it
	 * does nothing while no presence exists.
	 */
	public void resendPresenceStatus() {
		if (m_presence != null)
		{
			Z7Logger.i(TAG, String.format("Sending(repeat) status update for account %s: %s", m_account, (!TextUtils.isEmpty(m_presence.getStatusText())) ? m_presence.getStatusText() : "Empty"));
			pendingPresence = new Z7ImPresence(m_presence.getStatus(), m_presence.getStatusText(), m_presence.getInactiveStatus(), m_presence.getInactiveStatusText());
			m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE, new Boolean(true));		
		}
	}

	/**
	 * A change of status queues a full send and also sets the mode: status 7 gives mode 0 and any
	 * other status gives mode 2. When only a non-null text differs, a text update is queued that
	 * is not sent in mode 0. An equal status with an equal or null text does nothing.
	 */
	public void updatePresence(int status, String statusText, int inactiveStatus, String inactiveStatusText, boolean isLogin) {
		if (status != m_presence.getStatus())
		{
			pendingPresence = new Z7ImPresence(status, statusText, inactiveStatus, inactiveStatusText);
			// Signing in from the stored offline state without a login flag: without auto-login,
			// or when the account needs relogin, a relogin callback is raised and nothing else
			// happens; with auto-login and invisible sign-in, the pending presence becomes 6 for
			// both statuses.
			if (m_presence.getStatus() == 7 && getOperationMode()==0)
			{
				//new login
				Z7IMLoginInfo info = getLoginInfo();
				
				if (!isLogin)
				{
					if ( !info.getAutoLoginFlag() || m_account.m_accountStatus == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN)
					{
						Bundle b = mCallbackHandler.obtain(SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getEventId(), m_account.m_id, 0, m_account.m_username, null);
						mCallbackHandler.dispatchCallback(b, m_account.getClientId());
						Z7Logger.i(TAG, "updatePresence: password not saved, dispatching relogin callback");
						return;
					}
					
					// sign in invisibly
					else if (info.getAutoLoginFlag() && info.getInvisibleSingin())
					{
						pendingPresence.setStatus(6);
						pendingPresence.setInactiveStatus(6);
					}
				}
			}

			// Example: status 1 from offline gives mode 2, and status 7 gives mode 0, both with
			// the UI originated reason.
			int operationMode = status==7 ? 0 : 2;
			setOperationMode(operationMode, Z7OperationModeChangeReason.Z7_REASON_UI_ORIGINATED);
			
			Z7Logger.i(TAG, String.format("Sending presence update from account %s: from (%d, %s) to (%d, %s)", 
					m_account, 
					m_presence.getStatus(), (!TextUtils.isEmpty(m_presence.getStatusText())) ? m_presence.getStatusText() : "Empty", 
							status, TextUtils.isEmpty(statusText) ? "Empty"  : statusText));
			
			// The true flag makes the send go out even in mode 0.
			m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE, new Boolean(true));
		}
		else if ((statusText != null) && (!statusText.equals(m_presence.getStatusText())))
		{
			pendingPresence = new Z7ImPresence(status, statusText, inactiveStatus, inactiveStatusText);
			Z7Logger.i(TAG, String.format("Sending status text update from account %s: from %s to %s", 
					m_account, 
					(!TextUtils.isEmpty(m_presence.getStatusText())) ? m_presence.getStatusText() : "Empty", 
							TextUtils.isEmpty(statusText) ? "Empty"  : statusText));
			
			m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE, null);
		}
	}
	
	/**
	 * Applies the pending presence: it becomes m_presence and is saved to the accounts table and
	 * to settings. It is then sent as command 11, unless the mode is 0 and bSendRequest is false,
	 * in which case the task is marked OK and its callback scheduled. Without a pending presence
	 * it only logs and leaves the task as it is.
	 */
	private void updatePresence(boolean bSendRequest, Z7ClientTask pTask) {
		if (pendingPresence == null)
		{
			Z7Logger.e(TAG, "no pending presence.");
			return;
		}
		m_presence = pendingPresence;
		pendingPresence = null;
		int status = m_presence.getStatus();
		String statusText = m_presence.getStatusText();
		// This variable holds the inactive status text. Null texts are not saved, so the
		// previously saved texts stay in settings.
		String inactiveStatus = m_presence.getInactiveStatusText();
        setPresenceToDatabase(m_presence);
	            
		setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER, status);
		setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER, m_presence.getInactiveStatus());
	            
	    if (inactiveStatus != null)
	    {
	    	setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING, inactiveStatus);
	    }
	                
		if (statusText != null)
		{
			setZ7SettingsValue(Z7IMClientSetting.Z7_IM_CLIENT_SETTING_STATUS_STRING, statusText);
		}
		if (m_operationMode == 0 && bSendRequest==false)
		{
	                Z7Logger.v(TAG, "operationMode OFFLINE");
			if (pTask != null)
			{
				pTask.updateTaskState(Z7ClientTaskState.Z7_TASK_STATE_OK);
				pTask.scheduleCallback();
			}
		}
	    else
	    {
	    	Z7PresenceUpdateRequest request = new Z7PresenceUpdateRequest();
			request.setPresenceType(status);
			if (statusText != null)
			{
				request.setStatusText(statusText);
			}
			sendRequest((short) 11, request, pTask != null ? Integer.valueOf(pTask.getTaskId()) : null);
		}
	}

	public Z7Result updateOwnerRosterEntry(Z7RosterEntry roRosterEntry, Z7ClientTask pTask)
	{
		Z7PersonalInfoUpdateRequest request = new Z7PersonalInfoUpdateRequest();
		request.putRoster(roRosterEntry);
		
		return sendRequest((short) 19, request, pTask.getTaskId());
	}
	
    /**
     * Stores an outgoing message before sending it. The recipient's entry, created if absent,
     * records it as the last message; the chat row is written when the contact is stored, and the
     * message row is inserted. Roster and new message tasks are queued, and only then is the
     * message sent as command 13. With no task or no data it returns Z7_E_INVALID_DATA.
     */
    public Z7Result sendMessage(Z7ClientTask pTask)
	{
    	Z7Result nResult = Z7Result.Z7_E_INVALID_DATA;
    	if(pTask != null)
    	{
	    	if(pTask.getTaskRequestData() != null)
	    	{
		    	Z7InstantMessage pMessage = (Z7InstantMessage)pTask.getTaskRequestData();

                Z7Logger.i(TAG, String.format("Sending instant message from account %s to buddy %s, length: %d", m_account, pMessage.getToUserId(), pMessage.getBody().length()));
                
                Z7ClientRosterEntry entry = this.getRosterEntry(pMessage.getToUserId());
	    		entry.setLastMessage(pMessage);
				entry.setUnreadMessageCount((entry.hasUnreadMessageCount() ? entry.getUnreadMessageCount() + 1 : 1));

                Z7PendingImOperations ops = new Z7PendingImOperations(m_androidContext, getAccount(), m_context.getCallbackHandler());
				if (entry.hasInternalId()) {
					insertOrUpdateChatOp(ops, pMessage, entry.getInternalId());
				}
				else {
            		Z7Logger.w(TAG, "entry not in roster. chat is not being udpated - "+entry);
                }
				insertMessageOp(ops,pMessage);
				ops.applyBatch();

				ArrayList<String> changedRoster = new ArrayList<String>(); 
				changedRoster.add(pMessage.getToUserId()); 
	            m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);

				m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_NEW_MESSAGE, pMessage);
				
				nResult = sendRequest((short) 13, pMessage, pTask.getTaskId());
	    	}
    	}
		return nResult;
	}
    
	/**
	 * Queues an owner roster change carrying only the new nickname; its handler sends it as
	 * command 19.
	 */
	public void setAccountNickName(int accountId, String newName)
	{
		Z7RosterEntry entry = new Z7RosterEntry();
		entry.setNickname(newName);
		m_taskProcessor.addLocalAsyncTask(Z7ClientIMTaskType.Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE, entry);
	}
    
	/**
	 * Runs deleteContactOp in its own batch and logs whether applyBatch succeeded; a null entry
	 * does nothing.
	 */
	public void deleteContact(Z7ClientRosterEntry entry)
	{
		if (entry!=null)
		{
			Z7PendingImOperations ops = new Z7PendingImOperations(m_androidContext, getAccount(), m_context.getCallbackHandler());
			deleteContactOp(ops, entry );
			boolean opRet = ops.applyBatch();
			
			if (opRet)
			{
			   Z7Logger.i(TAG, String.format("Deleted buddy %s from account %s", entry.getUserId(), m_account));
			}
			else
			{
			    Z7Logger.w(TAG, String.format("Could not delete buddy %s from account %s", entry.getUserId(), m_account));
			}
		}
		
	}
	
	/**
	 * Adds the contact delete. For a stored contact, one with an internal id, it also sets
	 * presence 7 with empty text, updates the presence row and deletes the contact's chat rows. It
	 * then registers the removal callback, broadcasts the removal at once and tells the avatar
	 * manager.
	 */
	private void deleteContactOp(Z7PendingImOperations ops, Z7ClientRosterEntry entry)
	{
		String where = "username=? AND account=?";
		ops.add(ContentProviderOperation.newDelete(Z7ImContent.Contacts.CONTENT_URI).withSelection(where, new String [] {
				entry.getUserId(),
				String.valueOf(m_account.m_id)
				}
		).build());
		
		if(entry.hasInternalId())
		{
			entry.setPresenceType(7);
			entry.setStatusText("");
			updatePresenceOp(ops, entry);
			ContentProviderOperation.Builder chatOp = ContentProviderOperation.newDelete(Z7ImContent.Chats.CONTENT_URI).withSelection("contact_id="+entry.getInternalId(), null);
			ops.add(chatOp.build());		
		}
		
		IMRosterCallbackData callbackData = new IMRosterCallbackData(m_account.m_id, entry.getUserId());
		ops.addCallback(ImCallbackType.IM_CALLBACK_CONTACT_REMOVED, callbackData);

		Intent intent = new Intent("com.selnorel.Z7.IM_CONTACT_REMOVED");
        intent.putExtra("account_id", m_account.m_id);
        intent.putExtra("email", entry.getUserId());
        if (entry.hasExternalInviteEntry() && entry.getExternalInviteEntry().hasOpaqueString())
        {
            intent.putExtra("text_payload", entry.getExternalInviteEntry().getOpaqueString());
        }
		m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
		
		mAvatarManager.contactDeleted(entry.getUserId());		
	}
	   
	/**
	 * Writes the mode, and the status text when present, to this account's row in the accounts
	 * table directly, outside any batch.
	 */
	private void setPresenceToDatabase(Z7ImPresence presence)
    {
        ContentValues cv = new ContentValues();
        cv.put("im_mode", presence.getStatus());
        if (presence.getStatusText() != null)
        {
        	cv.put("im_status", presence.getStatusText());
        }
        m_androidContext.getContentResolver().update(Z7Content.Accounts.CONTENT_URI, 
                                         cv, 
                                         "account_id=" + m_account.m_id, null);
    }
	
	/**
	 * Uses the same name-based typing as getZ7SettingsValue. The value must be a Boolean, Integer
	 * or String that matches the type its name indicates, or a RuntimeException or
	 * ClassCastException is thrown. Each call commits at once.
	 */
	public void setZ7SettingsValue(Z7IMClientSetting setting, Object value)
	{
		if (value == null 
				|| !( (value instanceof Boolean) 
						|| (value instanceof Integer) 
						|| (value instanceof String) 
						))
		{
			throw new RuntimeException("setting value cannot be handled "+value);
		}
		Z7DBPrefsEditor ed = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(),m_account.m_id,m_account.getClientId()).edit();
		String key = setting.toString();
		if (key.contains("_STRING"))
		{
			ed.putString(key, (String)value);
		}
		else if (key.contains("_BOOLEAN") || key.contains("checkbox"))
		{
			ed.putBoolean(key, (Boolean)value);
		}
		else if (key.contains("_INTEGER"))
		{
			ed.putInt(key, (Integer)value);
		}
		else
		{
			throw new RuntimeException("setting must indicate the type string/boolean/integer "+setting);
		}
        ed.commit();
	}
	
    /**
     * Fallback for tasks that processTask did not handle. WAITING becomes OK and CANCELLING
     * becomes CANCELLED, and both are finished; OK, ERROR, CANCELLED and TIMED_OUT are finished as
     * they are; NEW is left untouched. The result is always Z7_OK.
     */
    public Z7Result processSuperTask(Z7ClientTask task)
    {
    	Z7Logger.v(TAG, "Z7ClientService::processTask - start");
        Z7Result result = Z7Result.Z7_OK;
        
        Z7ClientTaskState nInitialState = task.getTaskState();
        if(nInitialState == Z7ClientTaskState.Z7_TASK_STATE_NEW)
        {
        }
        else if(nInitialState == Z7ClientTaskState.Z7_TASK_STATE_WAITING)
        {
        	task.updateTaskState(Z7ClientTaskState.Z7_TASK_STATE_OK);
            m_taskProcessor.taskFinished(task);
        }
        else if(nInitialState == Z7ClientTaskState.Z7_TASK_STATE_BUSY)
        {
        	assert(false);
        }
        else if(nInitialState == Z7ClientTaskState.Z7_TASK_STATE_CANCELLING)
        {
        	task.updateTaskState(Z7ClientTaskState.Z7_TASK_STATE_CANCELLED);
            m_taskProcessor.taskFinished(task);
        }
        else if(nInitialState == Z7ClientTaskState.Z7_TASK_STATE_OK)
        {
            m_taskProcessor.taskFinished(task);
        }
        else if(nInitialState == Z7ClientTaskState.Z7_TASK_STATE_ERROR
        		|| nInitialState == Z7ClientTaskState.Z7_TASK_STATE_CANCELLED 
        		|| nInitialState == Z7ClientTaskState.Z7_TASK_STATE_TIMED_OUT)
        {
            m_taskProcessor.taskFinished(task);
        }
        Z7Logger.v(TAG, "Z7ClientService::processTask - end");
        return result;
    }
    
}
