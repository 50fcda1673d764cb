/*
 * Runs queued SDTask objects for the task manager. process calls doRun, which checks the task's
 * status and the upgrade gate, then dispatches on the task type to provisioning, upgrade, data
 * transfer, sync, EAS and IAS handlers, or to local account and data store operations. Many
 * request-sending branches call doWait, so process leaves the task registered until a transport
 * callback looks it up by its Integer token and calls doDone, directly or through
 * handleTransferResult. A branch's local result is stored under key RESULT only when that slot is
 * still empty. process then turns it into the doDone status.
 */
package com.pelvitec.Z7.service.task;

import android.content.ContentUris;
import android.content.Context;
import android.text.TextUtils;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.service.Z7LogFileHelper;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.attachment.Z7DownloadAttachmentTask;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.ias.task.Z7IasTask;
import com.pelvitec.Z7.service.eas.task.Z7AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7EasProvisioningTask;
import com.pelvitec.Z7.service.eas.task.Z7EasTask;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientContactSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientFeedSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientService;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientCoreProvisioningContentHandler;
import com.pelvitec.client.SDResourceContentHandler;
import com.pelvitec.client.SDUpgradeContentHandler;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.client.endpoint.EndpointDataTransferListener;
import com.pelvitec.client.endpoint.Packet;
import com.pelvitec.datatransfer.Chunk;
import com.pelvitec.datatransfer.SDDataTransfer;
import com.pelvitec.datatransfer.Z7DataTransferDownloadObserver;
import com.pelvitec.datatransfer.Z7DataTransferUploadObserver;
import com.pelvitec.datatransfer.Z7SimpleDataTransferService;
import com.pelvitec.setting.Z7AccountSettingsMediator;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * One instance takes its task manager, settings source and Android context from the
 * ConnectionContext given at construction. process is the entry point called for each task, and it
 * returns true on every path, including when doRun throws.
 */
public class Scheduler implements TaskProcessor {


	
	/**
	 * Shared by every log call here, including those in the static nested AccountRemoveObserver.
	 */
	protected final static String TAG = "Scheduler";
	// Constants
	static public final int WHAT_RUN_TASK = 1;
	
	// Actions
	static public final int RUN_ACTION_DONE = 1;	// Done
	static public final int RUN_ACTION_POSTPONE = 4; //postpone
	/**
	 * process treats any action other than DONE by calling removeTask without doDone. doRun
	 * returns CANCEL when the task's status was not NONE.
	 */
	static public final int RUN_ACTION_CANCEL = 5; //Remove from run queue
	/**
	 * Returned only by the upload-chunk branch, after that branch has already resubmitted the same
	 * task with a delay.
	 */
	static public final int RUN_ACTION_RESCHEDULER = 6; //re-scheduler

	
	// Members
	private TaskManager m_taskManager;
	/**
	 * May be null, in which case the constructor only logs a warning. PRUNE_DATA passes it to the
	 * preference cache when it records the prune time.
	 */
	private Context m_androidContext;
	
	/*
	 * a set for the EAS task types
	 */
	private static final Set<SDTask.Type> EAS_TASKS = EnumSet.of(SDTask.Type.EAS_VALIDATE_ACCOUNT,
			                                                     SDTask.Type.EAS_DOWNLOAD_POLICIES,
			                                                     SDTask.Type.EAS_ACKNOWLEDGE_POLICIES,
			                                                     SDTask.Type.EAS_FOLDER_SYNC,
			                                                     SDTask.Type.EAS_SYNC_CONTENT,
			                                                     SDTask.Type.EAS_SEND_EMAIL,
			                                                     SDTask.Type.EAS_FETCH_ITEM,
			                                                     SDTask.Type.EAS_SIMPLE_TASK,
			                                                     SDTask.Type.EAS_CHAINED_TASK,
			                                                     SDTask.Type.EAS_GAL_TASK,
			                                                     SDTask.Type.EAS_DELAYED_PING_TASK,
			                                                     SDTask.Type.EAS_SETTINGS_INIT_SYNC,
			                                                     SDTask.Type.EAS_CLEAR_FOLDERS,
			                                                     SDTask.Type.EAS_SEARCH_MAIL,
			                                                     SDTask.Type.EAS_PING,
			                                                     SDTask.Type.EAS_SETTING_SYNC);

	/*
	 * a set for the IAS polling task types
	 */
	private static final Set<SDTask.Type> IAS_TASKS = EnumSet.of(SDTask.Type.IAS_POLLING_START, SDTask.Type.IAS_POLLING_STOP);

	/**
	 * Read by canRunTask. When the context supplies null, no task is held back by the upgrade
	 * check.
	 */
	private UpgradeConfiguration upgradeConfiguration;
	/**
	 * Provisioning requests go through this handler: login, profile update, connectors, lookup,
	 * endpoint registration, logout and others.
	 */
	private final ClientCoreProvisioningContentHandler m_provisioningContentHandler;
	/**
	 * Used by CHECK_FOR_UPGRADE and DOWNLOAD_NEXT_UPGRADE_PIECE, both of which report through
	 * mTransportDeliveryObserver.
	 */
	private final SDUpgradeContentHandler m_upgradeContentHandler;

	// Observers
	
	private EndpointDataTransferListener mEndpointTransportObserver = new EndpointDataTransferListener() {
		
		@Override
		public void onDataEvent(Result result, Object token, byte reasonCode) {
			// Passes doDone true, so even a SUCCESS result completes the task with Z7_OK.
			// PING_UNREGISTER sends through this listener.
			handleTransferResult(token, result, true);
		}
	};
	
	/**
	 * Differs from the listener above only in the doDone flag it hands to handleTransferResult.
	 * CONTACT_SEARCH is the branch that uses it.
	 */
	private EndpointDataTransferListener mEndpointTransportObserverNoResultOnSuccess = new EndpointDataTransferListener() {
		
		@Override
		public void onDataEvent(Result result, Object token, byte reasonCode) {
			handleTransferResult(token, result, false);
		}
	};
	
	/**
	 * Supplies the task manager, server and transport settings, the connection manager, the task
	 * executor and the client id used throughout doRun.
	 */
	private final ConnectionContext m_context;
	/**
	 * PRUNE_DATA iterates its accounts when the task carries no account.
	 */
	private final SystemDataCache m_cache;
	Z7Service.WakelockOwner mWakelockOwner;
	
	/**
	 * this is the callback for nocc send result. 
	 * it is used for sending the send results back to send tasks
	 * 
	 */
	private Z7TransportDeliveryObserver mTransportDeliveryObserver = new Z7TransportDeliveryObserver() {
		
		@Override
		public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
			Z7Logger.w(TAG, "Send Failed");
			// FAILED maps to Z7_ERR_SEND_FAILED in getErrorCode, so the task gets that error under
			// key RESULT_DATA and completes with Z7_E_FAIL.
			handleTransferResult(token, EndpointDataTransferListener.Result.FAILED, true);
		}
		
		@Override
		public void sendTimedOut(Z7TransportAddress source, Object token) {
			Z7Logger.w(TAG, "Send TimeOut");
			if (token != null) {
				// The token is cast to Integer, so it must be the task token that doRun passed
				// with the request.
				SDTask task = m_taskManager.getTask( (Integer) token);
				if (task != null) {
					// The timeout is stored under key RESULT_DATA and the task is completed as
					// Z7_E_FAIL. A null token or unknown task is ignored.
					task.put(SDTask.RESULT_DATA, new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT));
					m_taskManager.doDone( task, Z7Result.Z7_E_FAIL);
				}
			}
		}
		
		@Override
		public void sendSucceeded(Z7TransportAddress source, Object token) {
			// Only logs. The task is not completed here, so a task that called doWait stays in the
			// manager until some other doDone call for its token.
			SDTask task = m_taskManager.getTask((Integer) token);			
			Z7Logger.v(TAG, "Send Succeeded " + task);
		}
	};

	/**
	 * Creates new Scheduler
	 * 
	 * @param context
	 * @param cache
	 * @param provisioningContentHandler
	 * @param upgradeHandler
	 */
	public Scheduler(ConnectionContext context, SystemDataCache cache, ClientCoreProvisioningContentHandler provisioningContentHandler,
			SDUpgradeContentHandler upgradeHandler) {
		m_context = context;
		// The scheduler uses whatever task manager the context returns, and every getTask, doDone,
		// removeTask and delayed submit in this class goes to it.
		m_taskManager = context.getTaskManager();
		m_provisioningContentHandler = provisioningContentHandler;
		m_upgradeContentHandler = upgradeHandler;
		m_cache = cache;
		m_androidContext = context.getContext();
		if (m_androidContext == null)
		Z7Logger.w(TAG, "Context not set in Scheduler.");
		// Both values are read once here. Later changes to what the context returns are not seen
		// by this instance.
		mWakelockOwner = context.getWakelockOwner();
		upgradeConfiguration = context.getUpgradeConfiguration();
	}
	
	
	
	// Helper
	
	private String runActionString( int runAction)
	{
		// Used only to build process's log message. An action with no case here, such as
		// RUN_ACTION_POSTPONE, is printed as RUN_ACTION_UNKNOWN.
		String s;
		
		switch( runAction)
		{
		case RUN_ACTION_DONE: 
			s = "RUN_ACTION_DONE"; 
			break;
			
		case RUN_ACTION_CANCEL: 
			s = "RUN_ACTION_CANCEL"; 
			break;
			
		case RUN_ACTION_RESCHEDULER: 
			s = "RUN_ACTION_RESCHEDULER"; 
			break;
	
		default:
			s = "RUN_ACTION_UNKNOWN";
			break;
		}
		
		return s;
	}



	
	/**
	 * Runs a task.
	 * 
	 * @param task
	 */
	@Override
    public boolean process( SDTask task)
    {
		// doRun picks the run action. For DONE, a task that is not waiting is completed with the
		// status taken from key RESULT. Any other action removes the task without completing it.
		Z7Logger.d(TAG, "processing task #" + task.getToken());
		Z7Logger.v(TAG, m_taskManager.dump());

		try
		{
			Z7Logger.i(TAG, "executing task " + task);
			
			// May throw from any branch, for example on a wrong cast of a task slot. The catch
			// below turns that into a completed task rather than an escaped exception.
			int runAction = doRun( task);

			Z7Logger.i(TAG, "task " + task + " execution succeeded: (" + runActionString( runAction) + ") " + 
						   (task.isWaiting() ? "waiting for callback" : "removing"));
			
			switch( runAction)
			{
			case RUN_ACTION_DONE:
				// A task that called doWait is left registered, so a later callback can still find
				// it through m_taskManager.getTask by token.
				if ( !task.isWaiting() ) //task will get done later if it's waiting for response
				{
					// see if an error should be set to task
					Object object = task.get(SDTask.RESULT);
					// Example: RESULT holding Z7_E_CANCELED completes with that value. A Z7Error
					// completes with its own result code. null or any other type completes with
					// Z7_OK.
					Z7Result result = Z7Result.Z7_OK;
					if (object instanceof Z7Result)
						result = (Z7Result) object;
					else if (object instanceof Z7Error)
						result = ((Z7Error) object).getResultCode();

					m_taskManager.doDone( task, result);
				}
				break;
				
			default:
				// The task leaves the manager without doDone, so nothing stored under RESULT is
				// reported for it.
				m_taskManager.removeTask( task);
				break;
			}
		}
		catch ( Exception e)
		{
			Z7Logger.e(TAG, "task " + task + " execution failed ", e);
			// Z7Error.asZ7Error wraps any exception. For example, a ClassCastException from a task
			// slot of the wrong type completes the task with the converted code.
			m_taskManager.doDone( task, Z7Error.asZ7Error( e).getResultCode());
		}

		return true;
	}
	
	protected int doRun( SDTask task) throws Exception
	{
		// CANCEL survives only when the status is not NONE. The refused and executed paths set
		// DONE, and the upload-chunk branch returns RESCHEDULER directly.
		int runAction = RUN_ACTION_CANCEL;
		
		SDTask.Status s = task.getStatus();
		// Only a task whose status is NONE is executed. Any other status is logged and returned as
		// CANCEL, which makes process remove the task.
		if (s != SDTask.Status.NONE) {
			Z7Logger.w(TAG, "task should not be executed with status " + s);
		} else if (!canRunTask(task)) {
		    Z7Logger.i(TAG, "cannot run task " + task);
		    runAction = RUN_ACTION_DONE;
		} else {
			SDTask.Type type = task.getType();

			// May be null. Branches that dereference it without a check, such as NACK_DETAILS,
			// PROCESS_SYNC_ITEM or CHECK_FOR_UPDATES, throw on a null account, and process
			// completes the task with the converted error.
			Z7Account account = task.getAccount();

			// Branches that never assign this value end with Z7_OK, which is stored under RESULT
			// below if that slot is still empty.
			Z7Result result = Z7Result.Z7_OK;
			
			if (type == SDTask.Type.SETTING_SYNC)
			{	
				// Commit each changed mediator
				Enumeration<?> elements = ((Vector<?>) task.get(1)).elements();

				Object mediator;
				while (elements.hasMoreElements()) {
					mediator = elements.nextElement();
					if (mediator instanceof Z7AccountSettingsMediator)
						((Z7AccountSettingsMediator) mediator).commit();
					else if (mediator instanceof Z7SettingsMediator)
						((Z7SettingsMediator) mediator).commit();
					else
						Z7Logger.w(TAG, "Unidentified mediator type " + mediator);
				}
			} else if (type == SDTask.Type.LOG_SYSTEM_INFORMATION) {
            // Log basic system information and then submit task to log larger system information
            if (UnsharedCommon.hasAccount(m_context.getContext())) {
                String systemInfo = m_context.generateBasicSystemInfoDescription();
                Z7Logger.i(TAG, systemInfo);
                m_context.getTaskExecutor().submitLogSystemInfoTask();
            }
			} else if (type == SDTask.Type.REQUEST_RESOURCE_INFO) {
				SDResourceContentHandler resourceHandler = (SDResourceContentHandler) task.get(1);
				List<ResourceId> r = (List<ResourceId>) task.get(2);
				// The task is marked waiting before the request goes out. Process then leaves
				// completion to a later doDone for this token, such as one from
				// mTransportDeliveryObserver.
				task.doWait();
				result = resourceHandler.sendResourceInfoRequest(task.getToken(), r, mTransportDeliveryObserver);
			} else if (type == SDTask.Type.REQUEST_RESOURCE_DATA) {
				SDResourceContentHandler resourceHandler = (SDResourceContentHandler) task.get(1);
				List<ResourceId> r = (List<ResourceId>) task.get(2);
				task.doWait();
				result = resourceHandler.sendResourceDataRequest(task.getToken(), r, mTransportDeliveryObserver);
			} else if (type == SDTask.Type.REFRESH_DATA) {
				account.doRefreshTask();
			} else if (type == SDTask.Type.SEND_UPDATE_PROFILE) {
				// Slot 1 may carry a caller's observer, and null falls back to the scheduler's
				// own. This branch never calls doWait, so process completes the task right away
				// with the send result.
				Z7TransportDeliveryObserver transportObserver = (Z7TransportDeliveryObserver)task.get(1);
				if (transportObserver == null) {
					transportObserver = mTransportDeliveryObserver;
				}
				if ( account != null ) {
					result = m_provisioningContentHandler.sendUpdateProfile(
							(byte) account.getAccountId(),
							transportObserver,  
							task.getToken(),
							account.getConnection().getAddress(), 
							m_context.getTransportSettings().getProfile());
				}
				else { //account might be null
					// Without an account, the request goes out with id byte 0 and a null target
					// address.
					result = m_provisioningContentHandler.sendUpdateProfile(
							(byte) 0,
							transportObserver,  
							task.getToken(), 
							null, 
							m_context.getTransportSettings().getProfile());
				}
			}else if (type == SDTask.Type.GET_AVAILABLE_CONNECTORS) {
				task.doWait();
				// Slot 1 holds the requested scope list, and slot 2 holds a flag read as false
				// when absent. No delivery observer is passed to this send.
				List<Integer> reqScope = task.getList(1);
				boolean prov = task.getBoolean(2, false);
				Z7Logger.v(TAG, "doRun. GET_AVAILABLE_CONNECTORS " + reqScope + " " + prov);
				result = m_provisioningContentHandler.sendGetAvailableConnectors( (byte) 0,
						Integer.valueOf(task.getToken()), null, reqScope, prov);
				Z7Logger.v(TAG, "doRun. GET_AVAILABLE_CONNECTORS " + result);
			}else if (type == SDTask.Type.GET_MIGRATION_INFORMATION) {
				task.doWait();
				// Slots 1 and 2 hold the two strings for the request, taken as given with no empty
				// check.
				String msisdn = task.getString(1);
				String imsi = task.getString(2);
				result = m_provisioningContentHandler.sendGetMigrationInfo( (byte) 0, task.getToken(), msisdn, imsi);
			} else if (type == SDTask.Type.TIMEOUT) {
				Z7Error error = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT, Z7Result.Z7_E_TIMEOUT);
				// The reference id is the token of the task to expire. When it equals this task's
				// own token nothing is expired, and in both cases the TIMEOUT task itself
				// completes with Z7_OK.
				Integer token = task.getReferenceId();
				if (token.intValue() != task.getToken() ) {
					m_taskManager.timeout(token, error);
				}
			} else if (type == SDTask.Type.ADD_ISP_SERVER) {
				IntArrayMap connector = task.getIntArrayMap(1);
				task.doWait();
				// The int under connector key 54, or 0 when absent, is cast to a byte, so for
				// example 300 becomes 44. The send's return value is not kept, and result stays
				// Z7_OK.
				m_provisioningContentHandler.sendAddIspServer((byte)connector.getInt(54, 0),task.getToken(),connector);
			} else if (type == SDTask.Type.VALIDATE_URL && !m_context.getServerSettings().isRelayless()) {
				task.doWait();
				result = m_provisioningContentHandler.sendValidateURL((byte) 0, task.getToken(), task.getIntArrayMap(1).getString(24));
			} else if (type == SDTask.Type.LOOKUP_SERVICE) {
				// Relayless mode answers Z7_OK without waiting or sending. Otherwise the short
				// under key 10 defaults to 1, and the string under key 22 is sent as given.
				if (!m_context.getServerSettings().isRelayless()) {
				    IntArrayMap connector = task.getIntArrayMap(1);
                    task.doWait();
                    result = m_provisioningContentHandler.sendLookupService((byte) connector.getInt(54, 0),
						    task.getToken(), connector.getShort(10, (short) 1), connector.getString(22));
				}else{
					result = Z7Result.Z7_OK;
				}
			} else if (type == SDTask.Type.NACK_DETAILS) {
				task.doWait();
				// Slot 1 must hold a Byte. The account is required here for its id and connection
				// address.
				Byte nackCode = (Byte) task.get(1);
				result = m_provisioningContentHandler.sendGetNackCodeDetails((byte)account.m_id, task.getToken(), account.getConnection().getAddress(), nackCode);
			} else if (type == SDTask.Type.REGISTER_ENDPOINT) {
				if (!m_context.getServerSettings().isRelayless()) {
					task.doWait();				
					IntArrayMap connector = task.getIntArrayMap(1);
					// Keys 16 and 17 each default to -1 when missing, and the target is built with
					// instance byte 0.
					int snid = connector.getInt(16, -1);
					int wnid = connector.getInt(17, -1);
					Z7TransportAddress target = new Z7TransportAddress( snid, wnid, (byte)0);
	
					result = m_provisioningContentHandler.sendRegisterEndpoint((byte) connector.getInt(54, 0), 
													  task.getToken(),
													  target);
				}else{
					result = Z7Result.Z7_OK;
				}
			} else if (type == SDTask.Type.LOGIN) {
				// In relayless mode, and for EAS accounts without IAS, login succeeds locally with
				// no request. Key RESULT_DATA gets the same three-element answer in both cases.
				if (m_context.getServerSettings().isRelayless()) {
					result = Z7Result.Z7_OK;
					task.put(SDTask.RESULT_DATA, new Object[] { false, null, null });
					account.setEndpointAddress(new Z7TransportAddress());
				} else {
					// Login to service
					IntArrayMap connector = task.getIntArrayMap(1);
					
					if (connector == null) {
						// Validate account if server settings don't support IAS
						if ((account instanceof EASAccount) && !m_context.getServerSettings().isIASEnabled()) {
							result = Z7Result.Z7_OK;
							task.put(SDTask.RESULT_DATA, new Object[] { false, null, null });
						} else {
							task.doWait();
							
							// With no connector map, slot 1 is read again as a Boolean, so it must
							// hold a non-null Boolean. Empty email or URL strings are sent as
							// null.
							boolean resetConnection = (Boolean) task.get(1);
							
							result = m_provisioningContentHandler.sendLogin(
									(byte) account.m_id,
									Integer.valueOf(task.getToken()), 
									account.getConnection().getAddress(),
									account.m_enterprise,
									(short) account.m_scope,
									account.m_username,
									account.getPassword(),
									TextUtils.isEmpty(account.m_email) ? null : account.m_email,
									account.m_ispServerId,
									TextUtils.isEmpty(account.m_url) ? null : account.m_url,
									null,
									null,
									account.m_mode,
									account.m_doCerts,
									resetConnection); 
						}
					} else {
						Z7Logger.v(TAG, "Sending login:" + Z7Service.connectorToString(connector));
						task.doWait();
						int snid = connector.getInt(16, -1);
						int wnid = connector.getInt(17, -1);
						// The target address is built from connector keys 16 and 17, each -1 when
						// missing, and from the short under key 30, defaulting to 0 and narrowed
						// to a byte.
						byte instance = (byte) connector.getShort(30, (short) 0);
		
						Z7TransportAddress target = new Z7TransportAddress( snid, wnid, instance);
						result = m_provisioningContentHandler.sendLogin( (byte) connector.getInt(54, 0), 
								Integer.valueOf(task.getToken()), target, connector);
					}
				}
			} else if ( type == SDTask.Type.REMOVE_ACCOUNT_DATA ) {
				// The account status is changed before its data is deleted. RESULT is then set
				// explicitly, so the generic result store further down is skipped.
				Z7Logger.v(TAG, "[Scheduler] remove account");
				//Set status to inactive
				account.setStatus((byte) 5);
				//Clear the account's data
				account.deleteAccountData();
				//done the task
				task.put(SDTask.RESULT, Z7Result.Z7_OK);
			} else if (type == SDTask.Type.LOGOUT) {
				// The account is taken from slot 2 and replaces task.getAccount(). When sending,
				// removal is finalized by AccountRemoveObserver after success or failure, and a
				// timeout leaves it unfinalized.
				account = (Z7Account)task.get(2);
				if (!m_context.getServerSettings().isRelayless()) {
					Z7Result r = m_provisioningContentHandler.sendLogout((byte) account.m_id, 
							new AccountRemoveObserver(account),
							task.getToken(),
							account.getConnection().getAddress());
					task.put(SDTask.RESULT, r);
				}else{
					//Indicate that it is done with success
					account.finalizeAccountRemoval();
					result = Z7Result.Z7_OK;
				}
			} else if (type == SDTask.Type.CHECK_FOR_UPGRADE) {
				// Sends the upgrade check and marks the task waiting. Exceptions from the handler
				// propagate to process.
				checkUpdate(task);
			} else if (type == SDTask.Type.DOWNLOAD_NEXT_UPGRADE_PIECE) {
				// The task waits only when the request succeeded. A failed request completes
				// immediately with the failure code as its status.
				result = m_upgradeContentHandler.downloadNextUpgradePiece(task.getToken(), mTransportDeliveryObserver);
				if (Z7Result.Z7_SUCCEEDED( result)) {
					task.doWait();
				}
			} else if (type == SDTask.Type.DOWNLOAD_MAIL_BODY ) {
				if ( task.getStatus() != SDTask.Status.CANCELED )
				{
				    Z7Logger.v(TAG, "[Scheduler] Downloading mail body");
                    result = SDDataTransfer.downloadMailBody(task, m_taskManager);
                    if ( Z7Result.Z7_SUCCEEDED( result)) {
                        if ( task.getStatus() != SDTask.Status.CANCELED )
                            task.doWait();
                        // The local result becomes Z7_S_NOT_FINISHED and is stored under RESULT if
                        // empty. If the task was canceled during the download, it does not wait,
                        // and process completes it with that status.
                        result = Z7Result.Z7_S_NOT_FINISHED;
                    } else
                        Z7Logger.i(TAG, "Mail chunk download failed, result; " + result);
				}
				
			} else if (type == SDTask.Type.SEND_MARKETING_MAIL) {
				// The send's return value is ignored, and doWait follows the send rather than
				// preceding it. Slot 4 holds the string argument.
				m_provisioningContentHandler.sendMarketingMail((byte) 0, task.getToken(), task.getString(4));
				task.doWait();
			} else if (type == SDTask.Type.PING_SEND_EMAIL_INVITE) {
				// Slots 5 and 4 are passed in that order, and as with the marketing mail, the send
				// result is ignored.
				m_provisioningContentHandler.sendPingEmailInvite((byte) 0, task.getToken(), task.getString(5), task.getString(4));
				task.doWait();
			} else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD_CHUNK) {
				if ( task.getStatus() == SDTask.Status.CANCELED )
					result = Z7Result.Z7_E_CANCELED;
				else
				{
					// Slots: 3 holds the transfer service, 1 holds the Chunk and 2 holds the
					// attachment map. There is no doWait, so the task completes with
					// downloadChunk's result.
					Z7SimpleDataTransferService service = (Z7SimpleDataTransferService)task.get(3);
					Chunk chunk = (Chunk) task.get(1);
					IntArrayMap attachmentMap = (IntArrayMap) task.get(2);
					
					result = service.downloadChunk(attachmentMap, chunk.offset, chunk.length);
				}
			} else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD_INFO) {
				Z7SimpleDataTransferService service = (Z7SimpleDataTransferService)task.get(3);
				IntArrayMap attachmentMap = (IntArrayMap) task.get(2);

				// Only a successful request leaves the task waiting. A failure completes it at
				// once with the failure code.
				result = service.downloadInfo(attachmentMap);
				if ( Z7Result.Z7_SUCCEEDED( result)) {
					// Info is acknowledged. Scheduler is now waiting for the info to be received
					task.doWait();
				}
			} else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD_CANCEL) {
				Z7SimpleDataTransferService service = (Z7SimpleDataTransferService)task.get(3);
				IntArrayMap attachmentMap  = (IntArrayMap) task.get(2);

				// Same pattern as the info request: the task waits only when the cancel request
				// succeeded.
				result = service.cancelDownload(attachmentMap);
				if ( Z7Result.Z7_SUCCEEDED( result)) {
					// Cancel is acknowledged. Scheduler is now waiting for the response
					task.doWait();
				}
			} else if (type == SDTask.Type.ATTACHMENT_UPLOAD_CHUNK) {
				if ( task.getStatus() == SDTask.Status.CANCELED )
					result = Z7Result.Z7_E_CANCELED;
				else
				{
					// Until the account's endpoint is up, the same task is resubmitted after 3000
					// ms and RESULT is not touched. A null account skips this check and uploads
					// immediately.
					if (account != null && account.m_endpointStatus != ANSharedConstants.ENDPOINT_STATUS_UP) {
						m_taskManager.submitTaskDelayed(task, 3000L);
						Z7Logger.v(TAG,"account status not up. delay to submit " + task);
						return RUN_ACTION_RESCHEDULER;						
					}
					Z7SimpleDataTransferService service = (Z7SimpleDataTransferService)task.get(3);
					Chunk chunk = (Chunk) task.get(1);
					IntArrayMap attachmentMap = (IntArrayMap) task.get(2);
					
					// The full size defaults to 0 when the map lacks it. readFromTarget supplies
					// this chunk's bytes starting at chunk.offset.
					int fullSize = attachmentMap.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
					

					result = service.uploadChunk(attachmentMap, chunk.offset, chunk.readFromTarget(), fullSize, false);
				}
			} else if (type == SDTask.Type.ATTACHMENT_UPLOAD_INFO) {
				Z7SimpleDataTransferService service = (Z7SimpleDataTransferService)task.get(3);
				IntArrayMap attachmentMap = (IntArrayMap) task.get(2);
				int fullSize = attachmentMap.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
				// Slot 4 is handed to uploadInfo untouched and may hold any object type.
				Object data = task.get(4);

				result = service.uploadInfo(attachmentMap, fullSize, data);
				if ( Z7Result.Z7_SUCCEEDED( result)) {
					// Info is acknowledged. Scheduler is now waiting for the response
					task.doWait();
				}
			} else if (type == SDTask.Type.ATTACHMENT_UPLOAD_CANCEL) {
				Z7SimpleDataTransferService service = (Z7SimpleDataTransferService)task.get(3);
				IntArrayMap attachmentMap  = (IntArrayMap) task.get(2);

				result = service.cancelUpload(attachmentMap);
				if ( Z7Result.Z7_SUCCEEDED( result)) {
					// Cancel is acknowledged. Scheduler is now waiting for the response
					task.doWait();
				}
			} else if (type == SDTask.Type.CHECK_FOR_UPDATES) {
				// CONTENT_ID must hold a Short for this cast. Slot 2 gives the pending item count,
				// defaulting to 0, and the account is required.
				short conId = (Short) task.get(SDTask.CONTENT_ID);
				int pendingItems = task.getInt(2, 0);

				account.getTaskExecutor().checkForUpdates(account, conId, pendingItems);
			} else if (type == SDTask.Type.SYNC_SEND_PENDING_CHANGES) {
				// The task must be a SyncPendingChangesTask. When sendPendingChanges returns true,
				// the service schedules another send.
				SDSyncServiceInfo service = ((SyncPendingChangesTask) task).getService();
				Z7SyncContentHandler syncHandler = account.getSyncContentHandler(service
						.getServiceContentInfo().getContentId());

				if(syncHandler.sendPendingChanges(true)){
					//scheduler next send
					service.scheduleSend(true);					
				}
			} else if (type == SDTask.Type.CONTACT_SEARCH) {
				task.doWait();
				// The search string defaults to empty. The task waits before the request is built,
				// so a failure below still leaves it for the listener or an exception path.
				String name = task.getString(2, "");
			

				// Each result field is requested with value 0. The request asks for at most 25
				// results, starting at index 0, with personal contacts included.
				IntArrayMap fields = new IntArrayMap();
				fields.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_FN, 0);
				fields.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_TEL, 0);
				fields.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_EMAIL, 0);
				
				IntArrayMap data = new IntArrayMap();
				data.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING, name);
			
				data.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_FIELDS, fields);
				data.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT, 25);
				data.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_PERSONAL_CONTACTS, true);
				data.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_START_INDEX, 0);
	
				// NOTE: Setting Isp Server Password
				String pw = account.getPassword();
				// The password is added only when it is non-empty and the account allows saving
				// it.
				if( pw != null && pw.length() != 0 && account.m_allowPasswordSave) {
					
					data.put(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD, pw);
				}
				else
				{
					if(data.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD))
					{
						data.remove(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD);
					}
					
				}
				// The task token travels as the packet's correlation object, which the listener
				// casts back to Integer.
				Packet packet = new Packet(Z7Constants.Z7_CONTENT_ID_GAL,
                        (short) 0,
                        data,
                        Integer.valueOf(task.getToken()));
				// This observer does not call doDone on success. A failed or timed-out send stores
				// an error under key RESULT_DATA and completes the task.
				account.getConnection().request(packet, mEndpointTransportObserverNoResultOnSuccess);
			} else if (type == SDTask.Type.PENDING_DELETE) {
				// The four pending-item handlers run synchronously on this thread, so an exception
				// from them fails the task through process.
				pendingDelete(task);
			} else if (type == SDTask.Type.PENDING_ADD) {
				pendingAdd(task);
			} else if (type == SDTask.Type.PENDING_CHANGE) {
				pendingChange(task);
			} else if (type == SDTask.Type.PENDING_MOVE) {
				pendingMove(task);
			} else if (type == SDTask.Type.PRUNE_DATA) {
				// With an account, only that account is pruned. Without one, every cached account
				// is pruned, the time is saved, and a new account-less PRUNE_DATA task with the
				// same connection mode is submitted 86,400,000 ms (24 h) later.
				if ( task.getAccount() != null )
				{
							task.getAccount().pruneOldItems();
				}				
				else
				{
					for ( Z7Account myAccount : m_cache.getAccounts() )
					{
						myAccount.pruneOldItems();
					}
					//save the last prune time
					Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_androidContext, m_context.getClientId())
						.edit()
						.putLong("prune_last_timestamp", System.currentTimeMillis())
						.commit();
		            SDTask pruneTask = new SDTask(SDTask.Type.PRUNE_DATA, null);
		            pruneTask.setConnectionMode(task.getConnectionMode());
		            //run it again after 1 day
		            m_taskManager.submitTaskDelayed(pruneTask, 1000*60*60*24);
				}
			} else if (type == SDTask.Type.HANDLE_CONTACT_CHANGE) {
				// A null account, or a store of another type, does nothing and still completes
				// with Z7_OK. The two calendar branches below follow the same rule.
				if (account != null) {
					Z7ClientService service = account.getCache().getClientService(Z7Constants.Z7_CONTENT_ID_CONTACTS);
					if (service != null && service instanceof Z7ClientContactSyncDataStore) {
						((Z7ClientContactSyncDataStore)service).handleContactChange();
					}
				}
				result = Z7Result.Z7_OK;
			} else if (type == SDTask.Type.HANDLE_EVENT_CHANGES) {
				if (account != null) {
					Z7ClientService service = account.getCache().getClientService(Z7Constants.Z7_CONTENT_ID_CALENDAR);
					if (service != null && service instanceof Z7ClientCalendarSyncDataStore) {
						((Z7ClientCalendarSyncDataStore)service).handleEventChanges();
					}
				}
				result = Z7Result.Z7_OK;
			} else if (type == SDTask.Type.HANDLE_CALENDAR_CHANGES) {
				if (account != null) {
					Z7ClientService service = account.getCache().getClientService(Z7Constants.Z7_CONTENT_ID_CALENDAR);
					if (service != null && service instanceof Z7ClientCalendarSyncDataStore) {
						((Z7ClientCalendarSyncDataStore)service).handleCalendarChanges();
					}
				}
				result = Z7Result.Z7_OK;
			} else if (type == SDTask.Type.HANDLE_MEETING_REQUEST_ACTION) {
				if (account != null) {
					// Key ITEM_ID must hold a Long, which is narrowed to an int mail id.
					int id = ((Long)task.get(SDTask.ITEM_ID)).intValue();
					AccountDataCache dataCache = account.getCache();
					// The mail data store must be a Z7ClientMailSyncDataStore, and getMail must
					// find the mail, since its meeting request is read without a null check.
					Z7ClientMailSyncDataStore mailDataStore = (Z7ClientMailSyncDataStore)dataCache.getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
					Z7EmailData mail = mailDataStore.getMail(id);
					// The AUX slot holds the new status. The meeting row is updated through the
					// content resolver before the calendar entry, and each step is skipped when
					// its object is missing.
					int newStatus = task.getInt(SDTask.AUX);
					Z7MeetingRequestData meeting = mail.getMeetingRequest();

					Z7Appointment appt = null;
					if (meeting != null) {
						appt = (Z7Appointment)meeting.getAppointment();
					}
					
					// update meeting first
					if (meeting != null) {
						meeting.setStatus(newStatus);
						m_context.getContext().getContentResolver().update(ContentUris.withAppendedId(Z7Content.Meetings.CONTENT_URI, meeting.getId()), meeting.asContentValues(), null, null);						
					}
					
					// then calendar
					if (appt != null) {
						Z7ClientService service = account.getCache().getClientService(Z7Constants.Z7_CONTENT_ID_CALENDAR);
						if (service != null && service instanceof Z7ClientCalendarSyncDataStore) {
							((Z7ClientCalendarSyncDataStore)service).updateMeetingToCalendar(newStatus, appt);
						}
					}
				}
				result = Z7Result.Z7_OK;
			} else if (type == SDTask.Type.ROLL_LOGS) {
				Object o = task.get(1);
				// Any non-Context value in slot 1, including null, only logs a warning and
				// completes with Z7_OK.
				if (o instanceof Context) {
					Context ctx = (Context) o;
					new Z7LogFileHelper(ctx, m_context.getServerSettings().getBrandedLogPath()).rollLogs();
				} else {
					Z7Logger.w(TAG, "Not running task " + type + ". Task does not contain a valid context");
				}
			} else if (type == SDTask.Type.ACTIVATE_SERVICE) {	
				int contentId = task.getInt(SDTask.CONTENT_ID);
				// Pause state 1 activates, 4 pauses, and any other value disables. For example, a
				// missing slot 3 reads as 0 and disables the service. Slot 4 decides commit and
				// defaults to false. A null account does nothing.
				int pauseState = task.getInt(3, 0);
				boolean commit = task.getBoolean(4 ,false);
				
				if (account != null) {
					if (pauseState == 1) {
						// active service
						account.activateService((short) contentId, commit);
					} else if (pauseState == 4) {
						// pause service
						account.pauseService((short) contentId, commit);
					} else {
						// stop service
						account.disableService((short) contentId, commit);
					}
				}
			} else if (type == SDTask.Type.PROCESS_SYNC_ITEM) {
				// The int in slot 2 is narrowed to a short content id. The account is required,
				// and its handler must be an SDSyncContentHandlerImpl.
				short conId = (short) task.getInt(2);
				if(account.isFeedScope()){
					Z7Logger.i(TAG, "[SyncTrack] " + conId + " Process_Sync_Item " + task.getSubPriority());
				}
				SDSyncContentHandlerImpl contentHandler = (SDSyncContentHandlerImpl) account.getSyncContentHandler(conId);
				contentHandler.processSyncItem(task);
			} else if (type == SDTask.Type.START_PROCESS_SYNC_DATA) {
				short conId = (short) task.getInt(2);
				if(account.isFeedScope()){
					Z7Logger.i(TAG, "[SyncTrack] " + conId + " Start_Sync " + task.getSubPriority());
				}
				SDSyncContentHandlerImpl contentHandler = (SDSyncContentHandlerImpl) account.getSyncContentHandler(conId);
				Object data = task.get(3);
				// Slot 3 holds the raw data, slot 5 the processed bytes and slot 6 the call type.
				// A Z7_S_NOT_FINISHED status skips finishing here, and the END_PROCESS_SYNC_DATA
				// branch is the other caller of finishSyncDataProcessing.
				byte[] processedData = (byte[]) task.get(5);
				int callType = task.getInt(6);
				// An exception from processData is logged, the finishing steps still run if they
				// have not run yet, and the task completes with Z7_E_FAIL.
				boolean finished = false;
				try {
					Z7Result status = contentHandler.processData(data, processedData, callType, task);
					 if(status != Z7Result.Z7_S_NOT_FINISHED){
						 finished = true;
						 finishSyncDataProcessing(account, task);
	                }
				} catch (Exception ex) {
					Z7Logger.e(TAG, "Error in processing Sync package for " + account.m_name, ex);
					result = Z7Result.Z7_E_FAIL;
					if (!finished) {
						finishSyncDataProcessing(account, task);
					}
				}
			} else if (type == SDTask.Type.END_PROCESS_SYNC_DATA) {
				finishSyncDataProcessing(account, task);
			} else if (type == SDTask.Type.NOTIFY_UPLOAD_OBSERVERS_UPLOADED) {
				Z7Logger.v(TAG, "Notifying upload observers");				
				// Slots: 5 holds the observer list, 1 the identifier, 2 the offset, 3 the size and
				// 4 the completion Boolean. Observers are called in list order with the same
				// values.
				List<Z7DataTransferUploadObserver> observers = (List<Z7DataTransferUploadObserver>) task.get(5);
				Object objIdentifier = task.get(1);
				int offset = task.getInt(2);
				int size = task.getInt(3);
				boolean complete = (Boolean) task.get(4);
				
				for (int i = 0; i < observers.size(); i++) {
					Z7DataTransferUploadObserver observer = observers.get(i);
					observer.chunkUploaded(objIdentifier, offset, size, complete);
				}
			} else if (type == SDTask.Type.NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED) {
				Z7Logger.v(TAG, "Notifying download observers");			
				List<Z7DataTransferDownloadObserver> observers = (List<Z7DataTransferDownloadObserver>) task.get(5);
				Object status = task.get(1);
				int offset = task.getInt(2);
				int size = task.getInt(3);
				// Download observers also receive the bytes from slot 6. Slot 4 must be a non-null
				// Boolean marking the last chunk.
				byte[] data = task.getBytes(6);
				boolean last = (Boolean) task.get(4);
				for (int i = 0; i < observers.size(); i++) {
					Z7DataTransferDownloadObserver observer = observers.get(i);
					observer.chunkDownloaded(status, offset, data, size, last);	
				}
			} else if (type == SDTask.Type.PING_REGISTER) {
				task.doWait();
				IntArrayMap stateMap = task.getIntArrayMap(1);
				// The state map in slot 1 is sent through sendLogin to the account's current
				// connection address.
				Z7TransportAddress target = account.getConnection().getAddress();
				// NOTE: Use provisioning handler for ping register as it will handle login state 
				result = m_provisioningContentHandler.sendLogin((byte) account.m_id, Integer.valueOf(task.getToken()), target, stateMap);
			} else if (type == SDTask.Type.PING_UNREGISTER) {
				task.doWait();
				IntArrayMap stateMap = task.getIntArrayMap(1);
				Packet p = new Packet((short) 4, (short) 3, stateMap, task.getToken());
				// Sent through the listener that completes the task on every result, including
				// SUCCESS.
				account.getConnection().data(p, mEndpointTransportObserver);
			} else if (EAS_TASKS.contains(type)) {
				result = handleEasTask(task);
			} else if (IAS_TASKS.contains(type)) {
				result = handleIasTask(task);
			} else if ((type == SDTask.Type.RUNNABLE_TASK) || (type == SDTask.Type.REPORT_TRANSFER)) {
				Runnable r = (Runnable) task.get(1);
				if (r != null) {
					try {
						// The runnable executes on the scheduler's thread. Its exception sets
						// Z7_E_FAIL without reaching process, and a null runnable simply completes
						// with Z7_OK.
						r.run();
					} catch (Exception ex) {
						result = Z7Result.Z7_E_FAIL;
						Z7Logger.e(TAG, "Exception when executing runnable task", ex);
					}
				}
			} else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD) {
				// Completion and any waiting for this type are left to the helper, which receives
				// the connection context and the task.
				Z7DownloadAttachmentTask.handleAttachmentDownload(m_context, task);
			} else {
				Z7Logger.w(TAG, "unhandled task: " + task.getType());
			}
			Z7ClientConnectionManager cnManager = m_context.getConnectionManager();
			// Only the local result is checked, so a failure stored directly under RESULT, such as
			// LOGOUT's send result, does not trigger the disconnect.
			if (Z7Result.Z7_E_SOCKET_SEND_FAILED.equals(result)) {
				//reset default socket
				Z7Logger.w(TAG,"Attempting to reset socket...");
				cnManager.scheduleDisconnect(false);
			}
			// The result slot (key RESULT) is only filled when empty. Branches that store their own
			// value there, such as LOGOUT, REMOVE_ACCOUNT_DATA or canRunTask's cancel, keep it
			// over the local result, which then only drives the socket reset check.
			if (task.get(SDTask.RESULT) == null) {
				task.put(SDTask.RESULT, result);
			}

			// Reached for every executed branch, including unhandled types, except the
			// upload-chunk early return.
			runAction = RUN_ACTION_DONE;
		}
		
		return runAction;
	}

	/**
	 * A task of another class returns Z7_E_INVALID_PARAMETER without waiting, so process completes
	 * it with that code. Otherwise the task waits, and its completion depends on a later doDone.
	 */
	private Z7Result handleEasTask(SDTask task) {
		Z7Result result;

		if (!(task instanceof Z7EasTask)) {
			result = Z7Result.Z7_E_INVALID_PARAMETER;
		} else {
			Z7Logger.d(TAG, "+++++++++++++++++++++++ EAS task marked as waiting: " + task.getClass().getName() + ", " + task.hashCode());
			task.doWait();
			Z7EasTask easTask = (Z7EasTask) task;
			EASAccount account = easTask.getEasAccount();

			// trigger a policy download if this is not a download/acknowledge policy task and there are policy changes to accept
			boolean  needsPolicies = true;
			// These two task kinds are themselves the policy exchange, so they skip the policy
			// check.
			if (easTask instanceof Z7DownloadPoliciesTask || easTask instanceof Z7AcknowledgePoliciesTask) {
				// policies will be downloaded by nature of the task
				needsPolicies = false;
			}
			// no policy check for provisioning tasks carrying relay login notification info
			if (easTask instanceof Z7EasProvisioningTask && ((Z7EasProvisioningTask)easTask).getRelayLoginNotificationInfo() != null) {
				needsPolicies = false;
			}
			
			// Scheduling a policy download does not block: the current EAS task still executes
			// immediately afterwards.
			if (needsPolicies && !account.currentPoliciesAccepted()) {
				account.getEasEventHandler().scheduleDownloadPolicies(null); 
			}			
			
			// run the task
			easTask.execute();
			Z7Logger.d(TAG, "+++++++++++++++++++++++ EAS task execute method finished. waiting for result: " + task.getClass().getName() + ", " + task.hashCode());

			result = Z7Result.Z7_OK;
		}		
		
	    return result;
	}

	private Z7Result handleIasTask(SDTask task) {
		// The task must be a Z7IasTask. No doWait is called, so process completes it with Z7_OK
		// once execute returns.
		Z7IasTask iasTask = (Z7IasTask) task;
		iasTask.execute();
		return Z7Result.Z7_OK;
	}
	
	private boolean canRunTask(SDTask task) {
		boolean canRun = true;

		// latest upgrade type 0 means a forced upgrade is available
		if (upgradeConfiguration != null && upgradeConfiguration.getLatestUpgradeType() == 0 && !task.isUpgradeTask()) {
			Z7Logger.i(TAG, "Not executing task because forced upgrade is available");
			task.put(SDTask.RESULT, Z7Result.Z7_E_CANCELED);
			canRun = false;
		}
		
		return canRun;
	}


	/**
	 * complete the process sync task
	 * @param account
	 * @param task
	 */
	private void finishSyncDataProcessing(Z7Account account, SDTask task){
		// Reads the same slots as START_PROCESS_SYNC_DATA: 2 holds the content id, 3 the packet
		// tag and 6 the call type. Slot 4 must be a Z7TransportPacketHeader or null.
		short conId = (short) task.getInt(2);
		SDSyncContentHandlerImpl contentHandler = (SDSyncContentHandlerImpl) account.getSyncContentHandler(conId);
		Object tag = task.get(3);
		Z7TransportPacketHeader pH = (Z7TransportPacketHeader) task.get(4);

		int callType = task.getInt(6);

		byte accIdAsByte = (byte)account.m_id;

		if (account.isFeedScope()){
			SyncTaskPriorityTracker syncTracker = m_context.getTaskExecutor().getFeedSyncTracker();
			// Under the tracker's lock, one running-task count is released, and at most one queued
			// task is taken and resubmitted 5 ms later.
			synchronized (syncTracker) {
				syncTracker.decrementTaskCount();
				Z7Logger.i(TAG, "[SyncTrack] " + conId + " End_Sync" + task.getSubPriority());
				SDTask pendingTask = syncTracker.takeTask();
				if(pendingTask != null){
					//submit the pending task
					m_taskManager.submitTaskDelayed(pendingTask, 5);
				}
			}
		}
		
		if (callType == 1) {
			// Call type 1 acknowledges the packet tag on the account's connection.
			account.getConnection().acknowledge(tag);
		}
		

		Z7Logger.v(TAG, "Sync package processing STATUS_DONE for " + account.m_name);
		
		boolean hasMailTxLog = false;	  
		// Both flags query the same content handler's log, with second argument 1 and 2. A null
		// log leaves both false.
		if (account.getSyncContentHandler(conId).getTxLog() != null) {
            hasMailTxLog = account.getSyncContentHandler(conId).getTxLog().hasChanges((short) 0, 1);
        }
		boolean hasCalTxLog = false;
         if (account.getSyncContentHandler(conId).getTxLog() != null) {
            hasCalTxLog = account.getSyncContentHandler(conId).getTxLog().hasChanges((short) 0, 2);
         }
		
		// For an async contacts payload with the sync-type flag set and no pending
		// type 2 changes, reset the flag and sync the setting
		Z7SettingsMediator m = account.getSettingsMediator(Z7Constants.Z7_CONTENT_ID_CONTACTS);
		// Short-circuiting means the mediator is dereferenced only for the contacts id with call
		// type 3. The stored flag is then cleared and sent through a SETTING_SYNC task, whose
		// branch commits it.
		if (conId == Z7Constants.Z7_CONTENT_ID_CONTACTS && callType == 3 &&
		    	(Boolean)m.getLatestValue(0, 4, false) &&
		    	!hasCalTxLog) {
		    	m.setValue(0, 4, false, false);
		    	final Vector<Z7SettingsMediator> v = new Vector<Z7SettingsMediator>(1);
    			v.addElement(m);
			m_context.getTaskExecutor().submitSettingSyncTask(v);
		}

		// Only finished mail packages update the account's last-sync time.
		if ( conId == Z7Constants.Z7_CONTENT_ID_MAIL )
            account.m_lastSync = System.currentTimeMillis();

		notifyNewSync(account, conId);
		
		// Setting the endpoint status to up here lets waiting ATTACHMENT_UPLOAD_CHUNK retries
		// proceed on their next attempt.
		account.setEndpointStatus(ANSharedConstants.ENDPOINT_STATUS_UP);

		// Only logs, and no task is submitted for this case.
		if (callType == 3 && !hasCalTxLog) {
			Z7Logger.w(TAG, "submitPendingTxTask ???");
		}
	}
	
    /**
     * Public and reached from finishSyncDataProcessing. A missing store does nothing. Every store
     * has its waiting flag cleared, and only feed and mail stores get a further notification.
     */
    public void notifyNewSync(Z7Account account, int conId) {
    	
    	Z7Logger.d(TAG, "notifyNewSync A:" + account + " id:" + conId + "  :" + (int) account.m_accountStatus);
    	Z7ClientSyncDataStore dataStore = account.getCache().getDataStore((short)conId);
    	if (dataStore != null) {
            if (dataStore.isWaitingForUpdates()) {
                dataStore.setWaitingForUpdates(false);
            }

            if (dataStore instanceof Z7ClientFeedSyncDataStore) {    		    	
                ((Z7ClientFeedSyncDataStore)dataStore).sendSyncNotification();		
            }	
            else if (dataStore instanceof Z7ClientMailSyncDataStore)
                ((Z7ClientMailSyncDataStore)dataStore).notifySyncDataProcessed();
        }
    }
    
    private void checkUpdate(SDTask task) throws Exception {
		// Slot 1 gives the request flag, defaulting to false. The task is marked waiting after the
		// send, and an exception from the send propagates to process.
		m_upgradeContentHandler.checkUpgrades(task.getToken(), task.getBoolean(1, false), mTransportDeliveryObserver);
		task.doWait();
    }



	/**
	 * Has an empty body.
	 */
	public void onDestroy() {
	}
	
	/**
	 * Attached by the LOGOUT branch. Removal is finalized on success or failure of the logout
	 * send, while a timeout only logs and leaves the account unfinalized.
	 */
	static public class AccountRemoveObserver implements Z7TransportDeliveryObserver {
		
		private Z7Account mAccount;
	
		public AccountRemoveObserver(Z7Account account) {
			mAccount = account;
		}
		
		@Override
		public void sendTimedOut(Z7TransportAddress source, Object token) {
			Z7Logger.v(TAG, "AccountRemoveObserver.sendTimedOut");
		}
		
		@Override
		public void sendSucceeded(Z7TransportAddress source, Object token) {
			Z7Logger.v(TAG, "AccountRemoveObserver.sendSucceeded");
			mAccount.finalizeAccountRemoval();
		}
		
		@Override
		public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
			//Allow to clear account any way when fail
			mAccount.finalizeAccountRemoval();
		}
		
	}
	
	protected void pendingDelete(SDTask task) {
		Z7Account account = task.getAccount();
		// Only the mail content id is handled. Any other id logs an error and still completes with
		// Z7_OK.
		short contentId = (short)task.getInt(SDTask.CONTENT_ID);
		
		if (contentId == Z7Constants.Z7_CONTENT_ID_MAIL) {
			List<Z7EmailId> emailIdList = (List<Z7EmailId>) task.get(SDTask.EMAIL_IDS);
			account.deleteEmails(emailIdList);
		} else {
			Z7Logger.e(TAG, "Unexpected content id " + contentId + ", only email supported");
		}
	}
	
	protected void pendingAdd(SDTask task) {
		
		Z7Account account = task.getAccount();
		// The content id defaults to 0. The data store is fetched before the switch, and ids other
		// than mail throw, which process turns into a failed task.
		final short contentId = task.getShort(SDTask.CONTENT_ID, (short) 0);
		
		final int newItemId = task.getInt(SDTask.ITEM_ID);
		
		final AccountDataCache dataCache = account.getCache();
		final Z7ClientSyncDataStore dataStore = dataCache.getDataStore(contentId);
		
		
		switch (contentId) {
		    case Z7Constants.Z7_CONTENT_ID_MAIL:
		    	Z7ClientMailSyncDataStore mds = (Z7ClientMailSyncDataStore) dataStore;
		    	mds.saveNewMail(newItemId);
		         break;
		         
		    default:
		        // Throw an exception to catch these errors
		        throw new IllegalArgumentException("add item for " + contentId + " not supported here.");

		}
	}
	
	protected void pendingChange(SDTask task) {
		Z7Account account = task.getAccount();
		// The content id is read but not used, so the EMAIL_IDS list and the EMAIL_FLAG updates go
		// straight to the task's account, which must not be null.
		task.getShort(SDTask.CONTENT_ID, (short) 0);
		
		List<Z7EmailId> emailIdList = (List<Z7EmailId>) task.get(SDTask.EMAIL_IDS);
		Z7Mail updates = (Z7Mail) task.get(SDTask.EMAIL_FLAG);
		// The updates in key EMAIL_FLAG are applied to every id in key EMAIL_IDS.
		account.markItemsFlaged(emailIdList, updates);
	}
	
	protected void pendingMove(SDTask task) {
		// Example: moving item 7 from folder 3 to folder 9 moves it locally, looks up the map item
		// by item 7 and folder 3, then reports a change with folder 9 and its special id.
		short contentId = task.getShort(SDTask.CONTENT_ID, (short) 0);
		if (contentId == Z7Constants.Z7_CONTENT_ID_MAIL) {
			int newFolderId, oldFolderId;
			Z7Account account = task.getAccount();
			AccountDataCache cache = account.getCache();
			Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore) cache.getDataStore(contentId);
			List<Z7EmailId> emails;
			// Key EMAIL_IDS holds a list for a multi-item move. Otherwise a single id is built from
			// key ITEM_ID, which must be a Long, and the source folder in key FOLDER_ID.
			if (task.containsKey(SDTask.EMAIL_IDS)) {
				// multiple mode
				emails = task.getList(SDTask.EMAIL_IDS);
			} else {
				// single mode
				int itemId = ((Long)task.get(SDTask.ITEM_ID)).intValue();
				oldFolderId = task.getInt(SDTask.FOLDER_ID);
				Z7EmailId emailId = new Z7EmailId(account.getAccountId(), oldFolderId, itemId);
				emails = Collections.singletonList(emailId);
			}
			newFolderId = task.getInt(SDTask.DESTINATION_FOLDER_ID);
			// The local move happens first for the whole list. Each item then looks up its map
			// entry with its old folder id, and items with no map entry or mail are logged and
			// skipped.
			dataStore.moveEmailsLocally(emails, newFolderId);
			for (Z7EmailId emailId : emails) {
				int itemId = (int) emailId.getId();
				oldFolderId = emailId.getFolderId();
				Z7SyncMapItem mapItem = dataStore.getMapItem(new SDSyncItemIdentifier(itemId, oldFolderId, contentId, account.getAccountId()));
				if (mapItem == null) {
					Z7Logger.i(TAG, "Failed to get sync map item for item " + itemId + ", folder " + oldFolderId);
					continue;
				}
				Z7EmailData mail = dataStore.getMail(itemId);
				if (mail == null) {
					Z7Logger.e(TAG, "Failed to get mail " + itemId);
					continue;
				}
				Z7ClientMailChangeKey key = dataStore.createChangeKey(mail.asZ7Mail());
		
				cache.itemChanged(Z7Constants.Z7_CONTENT_ID_MAIL, mapItem, key, new Z7MailFolderIdentifier(newFolderId, dataStore.getSpecialId(newFolderId)), null);
			}			
		} else {
			Z7Logger.e(TAG, "Move for unexpected content id " + contentId);
		}
	}	
	
	private void handleTransferResult(Object token, EndpointDataTransferListener.Result result, boolean doDone) {
		if (token != null) {			
			// The token must be the Integer task token. A token whose task has already left the
			// manager makes the callback a no-op.
			SDTask task = m_taskManager.getTask((Integer) token);
			if (task != null) {
				Z7Result z7r = Z7Result.Z7_OK;
				//if result is not success and has an error code then set the error to task result
				Z7ErrorCode ec = getErrorCode(result);
				if (ec != null) {
					task.put(SDTask.RESULT_DATA, new Z7Error(ec));
					z7r = Z7Result.Z7_E_FAIL;
				}
				// An error is recorded under key RESULT_DATA and always completes the task. With doDone
				// true, a SUCCESS result completes the task with Z7_OK.
				if (doDone || ec != null) {
					m_taskManager.doDone( task, z7r);
				}
			}
		}
	}
	
	/**
	 * Maps FAILED and TIMEOUT to send error codes. Any other result, SUCCESS included, gives null,
	 * which handleTransferResult treats as no error.
	 */
	private Z7ErrorCode getErrorCode(EndpointDataTransferListener.Result result) {
		Z7ErrorCode ec = null;
		switch (result) {
		case FAILED:
			ec = Z7ErrorCode.Z7_ERR_SEND_FAILED;
			break;
		case TIMEOUT:
			ec = Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT;
			break;
		default:
			break;
		}
		return ec;
	}
	
}
