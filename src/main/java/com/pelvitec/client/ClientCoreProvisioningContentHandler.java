/*
 * Drives client-side provisioning and login, and handles provisioning commands that the server
 * pushes to the device. doLogin builds a connector map from an account's login parameters and
 * submits a LOOKUP_SERVICE or REGISTER_ENDPOINT task. Callbacks from the transport hand each
 * result to the task manager by token. taskFinished then either reports the failure or lets
 * handleResultOk copy the result into the connector and submit the next phase chosen by
 * getNextPhase: LOOKUP_SERVICE, an optional ADD_ISP_SERVER, REGISTER_ENDPOINT, then LOGIN. Tasks
 * share data under integer keys: 1 holds the connector, 3 the response listener, 2 the account
 * being logged out, and RESULT_DATA the callback result or error.
 */
package com.pelvitec.client;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.Z7.common.settings.ImFeatureSettings;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.Z7CommonAdapter;
import com.pelvitec.Z7.service.Z7Servant;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicyFactory;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.provisioning.ProvisioningHelper;
import com.pelvitec.Z7.service.provisioning.Z7Connector;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.transport.Z7ClientProvisioningContentHandler;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Every task this class submits, including chained and redirected ones, names this object as its
 * core task listener, so taskFinished receives each outcome. The ResponseListener side is only the
 * empty proceed below.
 */
public class ClientCoreProvisioningContentHandler extends Z7ClientProvisioningContentHandler implements CoreTaskListener, ResponseListener{

	public static final String TAG = "ClientCoreProvisioningContentHandler"; 
	
	protected Z7TransportMultiplexer m_transport = null;
	
	/**
	 * Fixed at construction; it is the source of the task manager, connection manager, callback
	 * handler, server settings, transport settings and Android context used throughout.
	 */
	private final ConnectionContext m_context;
	
	private final TaskManager m_taskManager;
	private final SystemDataCache m_systemDataCache;
	private final CallbackHandler m_callbackHandler;
	private final Z7ClientConnectionManager m_connectionManager;
	/**
	 * Used only by handleDataWipe, and only after the wipe request's source address matches one of
	 * the accounts.
	 */
	private final DataWipe m_wipe;
	
	/**
	 * The superclass gets the transport and its settings from the same connection context that
	 * supplies the other collaborators, so all of them refer to one connection.
	 */
	public ClientCoreProvisioningContentHandler (ConnectionContext context, SystemDataCache systemDataCache, DataWipe wipe, int nocId) {
		
		super(context.getTransport(), context.getTransportSettings(), nocId);
		
		m_context = context;
		m_wipe = wipe;
		m_taskManager = context.getTaskManager();
		
		m_systemDataCache = systemDataCache;
		m_connectionManager = context.getConnectionManager();
		m_callbackHandler = context.getCallbackHandler();
	}	
	
	/**
	 * Both the complete and the invalid registration callbacks go to the same connection manager
	 * call, so only the error value tells the two cases apart.
	 */
	@Override
	public void relayRegistrationCompleteCallback(Z7Error err) {
		m_connectionManager.relayRegistrationCallback(err);
	}
	
	@Override
	public void relayRegistrationInvalidCallback(Z7Error err) {
		m_connectionManager.relayRegistrationCallback(err);
	}

	/**
	 * Like the other one-line callbacks, this passes the token, error and payload to the task
	 * manager, which finishes the task issued under that token. handleResultOk later reads the
	 * payload back from RESULT_DATA.
	 */
	@Override
	public void getAvailableConnectorsCallback(Object token,
					Z7Error err, IntArrayMap provisioningInformation) {
				m_taskManager.taskCallBack(token, err, provisioningInformation);
	}

	@Override
	public void getMigrationInfoCallback(Object token, Z7Error err, IntArrayMap migrationInfo) {
		m_taskManager.taskCallBack(token, err, migrationInfo);
	}

	@Override
	public void lookupServiceCallback(Object token, Z7Error err, IntArrayMap args) {
		m_taskManager.taskCallBack(token, err, args);
	}

	/**
	 * REGISTER_ENDPOINT finishes with a null payload; its success only moves the chain on to
	 * LOGIN.
	 */
	@Override
	public void registerEndpointCallback(Object token, Z7Error err) {
		// make no attempt to get the registered address from the EndpointAddress arraymap
		m_taskManager.taskCallBack(token, err, null);
	}
	
	/**
	 * The token is the Integer returned by the submit methods. Example outcomes: a canceled task
	 * finishes as Z7_E_CANCELED and sends no notification; an error finishes as Z7_E_FAIL with the
	 * Z7Error under RESULT_DATA; otherwise it finishes as Z7_OK with the result array.
	 */
	@Override
	public void loginStatusCallback(Object token, Z7TransportAddress address,
			Z7Error err, List availableServices,
			IntArrayMap contentParams, boolean exclusiveAccount, List alreadyActivatedServices) {

		Z7Logger.i(TAG, "loginStatusCallback t#" + token + " for " + address + " err:" + err);

		// A null token is ignored, and so is a token with no task behind it, apart from a log
		// line.
		if(token != null){
			SDTask task = m_taskManager.getTask((Integer)token);
			if (task != null) {
				Z7Account account = task.getAccount();
				SDTask.Status status = task.getStatus();
				Z7Result res = Z7Result.Z7_OK; //default to success
				if (status == SDTask.Status.CANCELED) {
					// login should fail if it was canceled
					res = Z7Result.Z7_E_CANCELED;
				} else if (err != null) {
					// Follow the standard for tasks and put the special error property in the SDTask.
					task.put(SDTask.RESULT_DATA, err);
					// the login failed
					res = Z7Result.Z7_E_FAIL;
				} else {
					// squirl all the relevant data away into the task as well
					Object[] resultData = new Object[] {exclusiveAccount, availableServices, contentParams};
					// Success stores an Object[] of {exclusiveAccount, availableServices,
					// contentParams} under RESULT_DATA, while failure stores the Z7Error there.
					// handleResultOk reads index 0 as the cookie, 1 as the services and 2 as the
					// content parameters, so this order must match.
					task.put(SDTask.RESULT_DATA, resultData);	
				}
				
				// The address is stored on the account and under key 10003 whatever the outcome,
				// before the task is marked done.
				if (account != null) {
					account.setEndpointAddress(address);
				}
				task.put(10003, address);

				m_taskManager.doDone(task, res);				
				// After a non-canceled login, either a login-result callback with "obj" set to the
				// success flag is broadcast, for tasks without an account, or the account itself
				// is told whether login succeeded.
				if ( status != SDTask.Status.CANCELED) {
					if (account == null) {
						Bundle b = m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_LOGIN_RESULT.getEventId() , 0);
						b.putBoolean("obj", (err==null));
						m_callbackHandler.dispatchCallback(b,0);
					} else {
						account.notifyLoginProcessFinished(err==null);
					}
				}
			} else {
				Z7Logger.i(TAG, "loginStatusCallback: didn't find task with token" + token);
			}
		}
	}

	/**
	 * Unlike most callbacks here, this one does not pass through taskCallBack. It tells the task's
	 * listener the stage 3 result directly and does not finish the task.
	 */
	@Override
	public void sendMarketingMailCallback(Object token, Z7Error err) {
		Z7Logger.e(TAG, "TODO marketing mail callback");
		if (token != null) {
			SDTask task = m_taskManager.getTask((Integer)token);
			ResponseListener rListener = (task != null) ? getResponseListener(task) : null;
			if (rListener != null) {
				rListener.proceed(3, err==null);
			}
		}
	}
	
	@Override
	public void sendPingInviteEmailCallback(Object token, Z7Error err) {
		m_taskManager.taskCallBack(token, err, null);
	}

	/**
	 * The account is found by the instance id of the destination address. Notifications for
	 * unknown ids are dropped.
	 */
	@Override
	public void reloginRequiredNotification(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, boolean silent, Z7Error error) {
		Z7Logger.d(TAG, "Relogin " + sourceAddress + "->" + destinationAddress + " silent:" + silent + " error:" + error);

		Z7Account account = m_systemDataCache.getAccountById(destinationAddress.getInstanceId());
		if (account != null) {
			// When useRelayInfo reports true for the source, the account's current connection
			// address replaces it for a later silent relogin.
			if (Z7Constants.useRelayInfo(sourceAddress)) {
				Z7Logger.d(TAG, "Ignoring sourceAddress");
				sourceAddress = account.getConnection().getAddress();
			}
			
			// The order of checks matters. A silent request is ignored while a relogin is already
			// running; a relogin-not-possible error sets status 7 and stops; only after that is a
			// prompt or a silent relogin chosen.
			if (account.isProcessingRelogin() && silent) {
				Z7Logger.d(TAG, "Already processing relogin");
			} else if (error != null && error.getErrorCode().equals(Z7ErrorCode.Z7_ERR_RELOGIN_NOT_POSSIBLE)) {
				// there is no point to retry relogin at this point
				account.setStatus((byte) 7);
			}
			else {
				// The msn check calls getPassword().length(), so it assumes the account returns a
				// non-null password string.
				String accountName = account.m_logoId;
				// an MSN account with IM enabled and no stored password always needs the password dialog
				if ((silent && "msn".equals(accountName) && account.isServiceEnabled(Z7Constants.Z7_CONTENT_ID_CONTACTS)) && (account.getPassword().length() <= 0 )) {
					silent = false; // Change silent to false so password dialog will be shown
				}
				// A non-silent relogin sets status 4 and asks the client to prompt for a password.
				// A certificate error sets status 6 and asks about the certificate. Anything else
				// relogs in silently with the source address.
				if (!silent) {
					// W'll have to ask the user for the password
					account.setStatus((byte) 4);
					Bundle b = m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getEventId() , account.m_id , 0 , account.m_username , null);
					m_callbackHandler.dispatchCallback(b, account.getClientId());
				} else if (error != null && error.getErrorCode().equals(Z7ErrorCode.Z7_ERR_SSL_PEER_UNVERIFIED)) {
					// ask the user about the certificate
					account.setStatus((byte) 6);
					Bundle b = m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_IGNORE_CERT_REQUIRED.getEventId(), account.m_id);
					m_callbackHandler.dispatchCallback(b, account.getClientId());				
				} else {
					doSilentRelogin(account, sourceAddress);
				}
			}			
		}
	}

	/**
	 * The processing flag makes later silent notifications be ignored until taskFinished clears it
	 * when the LOGIN fails. The account is saved with the new address before the login task is
	 * submitted.
	 */
	public void doSilentRelogin(Z7Account account, Z7TransportAddress newAddress) {
		// update address and save account
		account.setEndpointAddress(newAddress);
		account.setProcessingRelogin(true);
		m_systemDataCache.updateAccount(account);
		
		submitLoginTask(account);	
	}
	
	/**
	 * The new password, its expiry and refresh token are saved to the cache before the login task
	 * is queued, so the login uses the updated credentials.
	 */
	public void doRelogin(Z7Account account, String newPassword, Date passwordExpiration, String passwordRefreshToken) {
		account.setPassword(newPassword, passwordExpiration, passwordRefreshToken);
		m_systemDataCache.updateAccount(account);
		submitLoginTask(account);	
	}
	
	
	/**
	 * An invalid relay challenge ends the connection through a scheduled disconnect instead of
	 * completing any task.
	 */
	@Override
	public void relayChallengeInvalidCallback(Z7Error err) {
		Z7Logger.e(TAG, "relayChallengeInvalidCallback " + err);
		m_connectionManager.scheduleDisconnect(false);
	}

	@Override
	public void addIspServerCallback(Object token, Z7Error err,
			IntArrayMap ispInfo) {
		m_taskManager.taskCallBack(token, err, ispInfo);
	}

	@Override
	public void validateURLCallback(Object token, Z7Error err, String url) {
		m_taskManager.taskCallBack(token, err, url);
	}

	/**
	 * The task is finished with a null payload, so it completes without any blacklist data.
	 */
	@Override
	public void refreshBlacklistCallback(Object token, Z7Error err) {
		Z7Logger.w(TAG, "refreshBlacklistCallback not implemented!");
		m_taskManager.taskCallBack(token, err, null);
	}

	/**
	 * Handle the request for Data Wipe - erase all the data from the device
	 */
	@Override
	protected void handleDataWipe(Z7TransportPacketHeader header, IntArrayMap args){
		Z7Logger.i(TAG, "Wiping device");
		
		// wipe only if the request came from the address of one of our accounts
		boolean proceed = false;
		// The wipe runs only if some account's connection address equals the packet source. The
		// loop stops at the first match, and with no accounts nothing is wiped.
		for (Z7Account a : m_systemDataCache.getAccounts()) {
			if (a.getConnection().getAddress().equals(header.getSourceAddress())) {
				proceed = true;
				break;
			}			
		}
		if (proceed) {
			m_wipe.wipeData();
		}
	}
	
	
	@Override
	protected void handleSetMsisdn(Z7TransportPacketHeader header, IntArrayMap args){
		
		Z7Logger.d(TAG, "MSISDN set command received: " + header + " ARGS: " + args);
		String msisdn = null;
		// An error under key 1 means validation failed and the MSISDN stays null.
		// validationCompleted is called in both cases, so the validation state always finishes.
		Z7Error err = args.getError(1);
		if(err == null){
			msisdn = args.getString(26);
		}else{
			Z7Logger.i(TAG, "MSISDN Validation failed with error: " + err);
		}
		m_connectionManager.getValidationState().validationCompleted(msisdn);
	}
	
	@Override
	protected void handleFullDataRecovery(Z7TransportPacketHeader header, Object command_token, IntArrayMap args){
		
		// The account comes from the destination instance id. Content id key 76 defaults to 0,
		// which means every content type.
		int local_id = header.getDestinationAddress().getInstanceId();
		short content_id = args.getShort(76, (short)0);
		Z7Account acc = m_systemDataCache.getAccountById(local_id);
		if (acc != null) {
			Z7Logger.i(TAG, "Full data recovery for account " + local_id + (content_id!=0?" content " + content_id:""));
			
			// Mail and calendar also reset their data stores, while contacts only drop pending
			// changes and sync state. Each content type is reset only when its service state is 1;
			// contactsHandled records whether contacts were reset, for sendAllSettings.
			boolean contactsHandled = false;
		
			// content 256 is mail
			if ((content_id == 0 || content_id == Z7Constants.Z7_CONTENT_ID_MAIL) && acc.getServiceState(Z7Constants.Z7_CONTENT_ID_MAIL) == 1) {
				Z7Logger.d(TAG, "Doing reset for mail");
				Z7SyncContentHandler sch = acc.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
				sch.clearPendingChanges();	// discard any pending change
				sch.getSyncMap().resetAll();
				sch.getSyncMap().setDataStoreChangeCount(0);
				sch.getDataStore().resetData();
			}

			// content 258 is contacts
			if ((content_id == 0 || content_id == Z7Constants.Z7_CONTENT_ID_CONTACTS) && acc.getServiceState(Z7Constants.Z7_CONTENT_ID_CONTACTS) == 1) {
				Z7Logger.d(TAG, "Doing reset for contacts");
				contactsHandled = true;
				Z7SyncContentHandler sch = acc.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CONTACTS);
				sch.clearPendingChanges();	// discard any pending change
				sch.getSyncMap().resetAll();
				sch.getSyncMap().setDataStoreChangeCount(0);
			}

			// content 257 is calendar
			if ((content_id == 0 || content_id == Z7Constants.Z7_CONTENT_ID_CALENDAR) && acc.getServiceState(Z7Constants.Z7_CONTENT_ID_CALENDAR) == 1) {
				Z7Logger.d(TAG, "Doing reset for calendar");
				Z7SyncContentHandler sch = acc.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
				sch.clearPendingChanges();	// discard any pending change
				sch.getSyncMap().resetAll();
				sch.getSyncMap().setDataStoreChangeCount(0);
				sch.getDataStore().resetData();
			}
			
			// Settings are resent and committed only for a full recovery (content id 0), not for a
			// single-content recovery.
			if (content_id == 0) {
				Z7Logger.d(TAG, "Sending all settings for account " + acc.m_name + " (id=" + local_id + ")");
				acc.getLocalMediator().sendAllSettings(true, contactsHandled);
				acc.getLocalMediator().commit();
			}
			
			// responding explicitly to the recovery request being serviced
			acc.getConnection().acknowledge(command_token);
			
		} else {
			Z7Logger.w(TAG, "Full data recovery received for unknown local id:" + local_id);
		}
				
	}
	
	/**
	 * logs the user in
	 * @param tmpAccount
	 * @param listener
	 * @return the token of the submitted task, or -1 if no usable connector was found
	 */
	public int doLogin(Z7Account tmpAccount, ResponseListener listener){
		// Returns -1 when the account names no usable connector or the connector is already
		// provisioned; otherwise returns the token of the first submitted task.
		int ret = -1; 
		
		IntArrayMap connector = initConnector(tmpAccount);
		
		// The provisioned check keeps an account that is already set up from being provisioned a
		// second time.
		if((connector != null) && !m_systemDataCache.isAccountProvisioned(connector)){
			Z7Logger.w(TAG, "sending login with " + Z7Service.connectorToString(connector));
			
			// the connector token is also used as the enterprise id
			Object connectorToken = connector.get(38);
			if(connectorToken != null){
				connector.put(22, connectorToken);
			}
			// Scope key 10 defaults to 1. A non-ISP connector gets brand "work" when its scope is
			// 0, 1 or 3 or it has no brand. Example: scope 2 with brand "msn" keeps it, but scope
			// 2 without a brand becomes "work".
			short scope = connector.getShort(10, (short) 1);
			if(connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_CONNECTION_TYPE) == null &&
					(scope == 0 || scope == 3 || scope == 1 || connector.getString(49)==null)){
				Z7Logger.d(TAG, "WORK BRAND:" + connector.getString(49));
				connector.put(49, "work");
			}
			// The temporary account id goes under key 54, and key 82 is set true for every login
			// sent from here.
			connector.put(54, tmpAccount.m_id);
			connector.put(82, true);
			
			// This blanking and the "work" branding above are exclusive, because the branding
			// requires the ISP connection type to be absent.
			if (connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_CONNECTION_TYPE) != null) {
				// if isp account, change brand to avoid work logic
				connector.put(49, "");
			}

			ret = doLogin(connector, tmpAccount, listener);
		}
		
		return ret;
	}
	
	
	/**
	 * Key 22 equal to "default.im", ignoring case, skips the lookup and registers the endpoint
	 * directly. A missing key reads as "" and goes to the lookup. Both paths return the submitted
	 * task's token.
	 */
	public int doLogin(IntArrayMap connector, Z7Account tmpAccount, ResponseListener listener){
		int ret = 0;
		if(connector.getString(22, "").equalsIgnoreCase("default.im")){
			ret = submitRegisterEndpointTask(connector,tmpAccount, listener);
		}else{
			// add task to go get IPs and ports and then register
			ret = submitLookupService(connector, tmpAccount, listener);
			
		}
		return ret;
	}
	
	
	
	@Override
	public void proceed(int uiStage, boolean proceed) {
		// don't need to do anything right now.
	}
	
	
	
	

	/**
	 * Synchronized on this, like handleResultOk, so outcomes of different tasks are handled one at
	 * a time.
	 */
	@Override    
	public synchronized void taskFinished(SDTask task, Z7Result res) {		
		Z7Logger.i(TAG, "ClientCoreProvisioningContentHandler notified with task " + task + ", result: " + res);
		SDTask.Type type = null;
		
		if (task != null) {
			type = task.getType();				
		}

		// LOGOUT tasks are created with a null account and carry the account under key 2, so it is
		// read from there.
		Z7Account account = task.getAccount();
		if (task.getType() == SDTask.Type.LOGOUT) {
			account = (Z7Account) task.get(2);
		}
		
		// Z7_OK goes to handleResultOk and chains the next phase. Z7_E_CANCELED only logs the
		// account out if it was a LOGIN. Any other result goes to the failure handling below.
		if (Z7Result.Z7_OK.equals(res)) {
			//Case of success;
			handleResultOk(task);
		} else if (Z7Result.Z7_E_CANCELED.equals(res)) {
			//Case of canceled task;
			Z7Logger.d(TAG, task.getToken() + " has been canceled. Task type is " + task.getType());
			if (type == SDTask.Type.LOGIN){
				//logging out account in "Logging in" state
				task.getAccount().logout();
			}
			
		} else { 
			//Case of failure;
			boolean isSilentRelogin = false;
			// When the task holds no Z7Error under RESULT_DATA, Z7_ERR_INTERNAL_ERROR is used and
			// wrapped in a new Z7Error, so err is never null below.
			ResponseListener rListener = getResponseListener(task);
			Z7ErrorCode errCode = Z7ErrorCode.Z7_ERR_INTERNAL_ERROR;			
			Z7Error err = task.getError(SDTask.RESULT_DATA);
			if (err != null) {
				errCode = task.getError(SDTask.RESULT_DATA).getErrorCode();
			} else {
				err = new Z7Error(errCode);
			}
			
			Z7Logger.d(TAG, type + " Received error:" + errCode);				
			
			// Listener stages used on failure: 2 for URL validation, 3 for marketing mail.
			// ADD_ISP_SERVER sends 7 for a login failure and 4 for mail-other or no-ISP-match
			// errors; its other errors call no listener.
			if (type == SDTask.Type.VALIDATE_URL) {
				rListener.proceed(2, false);
			} else if (type == SDTask.Type.SEND_MARKETING_MAIL) {
				rListener.proceed(3, false);
			} else if (type == SDTask.Type.ADD_ISP_SERVER) {
				IntArrayMap acct = task.getIntArrayMap(1);
				String logoId = "";
				if(acct != null){
					logoId = acct.getString(49, "");
				}
				if(errCode.equals(Z7ErrorCode.Z7_ERR_LOGIN_FAILED)){
					rListener.proceed(7, false);
				}else if (errCode.equals(Z7ErrorCode.Z7_ERR_MAIL_OTHER_ERROR) ||
						errCode.equals(Z7ErrorCode.Z7_ERR_NO_ISP_MATCH)){
					rListener.proceed(4, false);
				}
			} else if (type == SDTask.Type.LOGIN) {
				// A LOGIN without a connector map under key 1 is a relogin. If one was marked as
				// processing, it is treated as a silent relogin and the flag is cleared here.
				IntArrayMap acct = task.getIntArrayMap(1);
				Z7TransportAddress address = account.getConnection().getAddress();
				String logoId = "";
				if(acct != null){
					logoId = acct.getString(49, "work");
				} else {
						if (account.isProcessingRelogin()) {
							isSilentRelogin = true;
							account.setProcessingRelogin(false);
						}
						logoId = account.m_logoId;
				}
				
				// These two errors return early, so the common reporting at the end of the method
				// is skipped.
				if (errCode.equals(Z7ErrorCode.Z7_ERR_MAIL_OTHER_ERROR) ||
						errCode.equals(Z7ErrorCode.Z7_ERR_NO_ISP_MATCH)){
					if (rListener != null) {
						rListener.proceed(4, false);
					}
					return;
				} else if(errCode.equals(Z7ErrorCode.Z7_ERR_SSL_PEER_UNVERIFIED)) {
					if (rListener != null) {
						rListener.proceed(6, false);
					}
					return;
				} else if (errCode.equals(Z7ErrorCode.Z7_ERR_INSTANCE_REDIRECT)) {
					// A redirect retries LOGIN as a new task. The connector gets the instance id
					// (key 30), NOC id (16) and host id (17) of the account's current address.
					// Connector and listener are copied only when both the connector and the
					// address exist.
					Z7Logger.d(TAG, "REDIRECT");
					SDTask newTask = new SDTask(type, account);

					if(acct != null && address != null) {
						acct.put(30, new Short((short) address.getInstanceId()));
						acct.put(16, address.getNOCId());
						acct.put(17, address.getHostId());

						newTask.put(1, task.get(1));
						newTask.put(3, task.get(3));
					}
					
					newTask.setConnectionMode(task.getConnectionMode()); 
					newTask.setCoreTaskListener(this);

					m_taskManager.submitTask(newTask);
					// The retry waits 135000 ms, that is 135 seconds, the same timeout the submit
					// methods use.
					m_taskManager.addTaskTimeout(newTask, 135000L);
					
				} else {				
					// For other login errors, an account whose status is 1 is logged out.
					if((account != null) && (account.m_accountStatus == 1)){
						submitLogoutTask(account);
					}
				}
			}
			
			// Final reporting, skipped for redirects. A silent relogin only sets status 4. A send
			// failure whose description is exactly "nack reason code: 68" is ignored. Otherwise an
			// IM-scope login failure asks for relogin, and the error goes to an account-creator
			// listener, for non-LOGOUT tasks, or to ProvisioningHelper.
			if(!errCode.equals(Z7ErrorCode.Z7_ERR_INSTANCE_REDIRECT)) {
				if (isSilentRelogin) {
					account.setStatus((byte) 4);
				} else if (errCode.equals(Z7ErrorCode.Z7_ERR_SEND_FAILED) && err.getDescription().equals("nack reason code: 68")) {
					;// do nothing for now
				} else {
					if (account!=null && account.isIMScope() && errCode.equals(Z7ErrorCode.Z7_ERR_LOGIN_FAILED)){
						account.setStatus((byte) 4);
						Bundle b = m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getEventId() , account.m_id , 0 , account.m_username , null);
						m_callbackHandler.dispatchCallback(b, account.getClientId());
					}
					
					if(rListener instanceof Z7ClientAccountCreator && (task != null && task.getType() != SDTask.Type.LOGOUT)){
						rListener = (Z7ClientAccountCreator)rListener;
						((Z7ClientAccountCreator)rListener).reportLoginError(err);
					} else {
						ProvisioningHelper.notifyOnProvisionError(account, err);
					}
				}
			}
		}	 	
	}
	
	/**
	 * Handles a successfully finished task and schedules the next provisioning phase.
	 */
	private synchronized void handleResultOk(SDTask task) {
		// The reference id and keys 1 and 3 are carried over to the next phase. con is the
		// connector map under key 1, so changes made to it here are seen by later phases.
		int referenceID = task.getReferenceId(); 
		IntArrayMap con = task.getIntArrayMap(1);
		ResponseListener rListener = getResponseListener(task);
		SDTask.Type type = task.getType();
		Z7Account account = task.getAccount();
		
		if (type == SDTask.Type.LOGOUT) {
			Z7Account logoutAccount = (Z7Account) task.get(2);
			// The endpoint entry is removed under the account id cast to a byte, together with its
			// address.
			m_context.getTransportSettings().removeEndpointInfo((byte) logoutAccount.m_id, logoutAccount.getConnection().getAddress());
			Z7Logger.v(TAG, "endpoint removed");
		} else if (type == SDTask.Type.LOOKUP_SERVICE) {
			// Core id key 16 and host id key 17 default to -1. The address built from them is only
			// logged.
			IntArrayMap args = task.getIntArrayMap(SDTask.RESULT_DATA);
			if (args != null) {
				int core_id = args.getInt(16, -1);
				int host_id = args.getInt(17, -1);
				Z7TransportAddress address = new Z7TransportAddress(core_id, host_id, (byte)0);
				Z7Logger.d(TAG, "address:"+address);

				Z7Logger.d(TAG, "ARGS:" + args);

				// check if trying to login in EASecure and already account provisioned
				short scope = args.getShort(10, (short)-1);
				// For scope 1, an existing account with scope 1 and a status other than 5 stops
				// provisioning. An error is reported, stage 7 is sent, and the method returns
				// before any next phase is submitted.
				if(scope == 1){
					
					Cursor c = m_context.getContext().getContentResolver().query(Z7Content.Accounts.COUNT_URI, new String[]{"scope"}, "scope=1 AND status!=5", null, null);
					if (c!=null) {
						try {
							// A cursor with no rows counts as 0. The finally block closes the
							// cursor on every path, including the early return.
							long eeProvisioned = c.moveToFirst() ? c.getLong(0) : 0;
							Z7Logger.d(TAG, "EE provisioned?" + eeProvisioned);
							if (eeProvisioned != 0) {
								// an enterprise account already exists
								Z7Servant.reportableError(this.m_context.getServiceHandler(), this.m_context.getContext(), Z7ErrorCode.Z7_ERR_ENTERPRISE_NOT_UNIQUE);
								rListener.proceed(7, false);
								return;
							}
						} finally {
							c.close();
						}
					}
				}
				
				// Store scope, core and host to connector
				if (scope != -1) {
					// Scope, host and core are copied into the connector only when the lookup
					// returned a scope.
					con.put(10, scope);
					con.put(17, args.get(17));
					con.put(16, args.get(16));
				}
			}			
		} else if (type == SDTask.Type.LOGIN) {
			// Status 5 ends the login quietly; nothing is chained after LOGIN in any case.
			if (account.m_accountStatus == 5) {
				//provisioning stopped by user
				Z7Logger.d(TAG, "User cancel the login process for " + account.m_name);
				return;
			} else if (con != null) {
				
				// The nickname is computed from the connector before initializeAccount changes the
				// account fields.
				account.m_name = getDefaultNickname(con);
				
				// The array layout is the one written by loginStatusCallback: index 0 cookie, 1
				// services, 2 content parameters.
				Object[] array = (Object[]) task.get(SDTask.RESULT_DATA);
				con.put(66, array[0]); // cookie
				List services = (List) array[1]; // services
				IntArrayMap serviceParameters = (IntArrayMap) array[2]; //contentParams
				if (serviceParameters != null && serviceParameters.containsKey(Z7Constants.Z7_KEY_CONFIG_EMAILACCT)) {
					account.m_email = serviceParameters.getString(Z7Constants.Z7_KEY_CONFIG_EMAILACCT, "");
					Z7Logger.i(TAG, "Email address received in Login Callback: " + account.m_email);
				} else {
					Z7Logger.w(TAG, "Email address NOT Received in Login Callback");
				}
				
				// Order matters. The account fields are filled from the connector first, then the
				// name is made unique, and only then is login finalized with the services and
				// parameters.
				Connector z7Connector = Z7Connector.create(con);
				initializeAccount(con, account, z7Connector);
				
				m_systemDataCache.makeUniqueAccountName(account);
				account.finalizeLoginProcess(rListener, services, serviceParameters, true);
				
				// For IM accounts whose connector supports it, the invisible sign-in feature is
				// recorded in the account's shared preferences.
				if(account.isIMScope() && z7Connector.isSupportsInvisibibleSignIn()) {
					Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), account.m_id);
					
					//add invisible sign in feature
					ImFeatureSettings settings = new ImFeatureSettings(account.m_logoId, new SharedPreferencesConfiguration(prefs));
					settings.addSupportedFeature("invisible-sign-in");
				}
			} else {
				// A relogin task has no connector, so login is finalized without services or
				// parameters.
				account.finalizeLoginProcess(rListener, null, null, false);
			}
		} else if (type == SDTask.Type.ADD_ISP_SERVER) {
			// The ISP server result is merged into the shared connector, so the REGISTER_ENDPOINT
			// phase that follows sees it.
			IntArrayMap result = (IntArrayMap)task.get(SDTask.RESULT_DATA);
			con.putAll(result);
		} else if (type == SDTask.Type.VALIDATE_URL) {
			// The validated URL is written under connector key 24. getNextPhase returns null for
			// VALIDATE_URL, so nothing is chained.
			Z7Logger.d(TAG, "Got URL:" + task.get(SDTask.RESULT_DATA));
			// update the connector with the new url
			con.put(24, task.get(SDTask.RESULT_DATA));
			rListener.proceed(2, true);			
		} else if (type == SDTask.Type.SEND_MARKETING_MAIL) {
			rListener.proceed(3, true);
		} else if (task.getType() == SDTask.Type.NACK_DETAILS) {
			// RESULT_DATA holds the Integer boxed by getNackCodeDetailsCallback, and key 1 must
			// hold a Byte for this cast.
			Integer i = (Integer) task.get(SDTask.RESULT_DATA);
			// Key 1 of a NACK_DETAILS task holds the NACK byte. RESULT_DATA holds the detail code stored
			// by getNackCodeDetailsCallback.
			byte nack = (Byte)task.get(1);
			Z7Logger.d(TAG, "Received detail for NACK " + nack + ": " + i);
			if (i != null) {
				// Detail codes 5 and 3 report user-not-found and remove the account. Any other
				// code sets status 6, reports an expired subscription and marks the connection
				// down. A null detail changes nothing.
				switch (i) {

				case 5:
					reportableError(account, Z7ErrorCode.Z7_ERR_API_USER_NOT_FOUND);

					account.remove();
					break;		
				
				case 3:
					Z7Logger.d(TAG, "Nack reason: Subscription " + account.m_name + " not found");
					reportableError(account, Z7ErrorCode.Z7_ERR_API_USER_NOT_FOUND);
					
					account.remove();
					break;		

				default:
					Z7Logger.d(TAG, "Nack reason: Account " + account.m_name + " expired");
					account.setStatus((byte) 6);
					reportableError(account, Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED);
					account.setAccountConnectionUp(false, true);
					break;
				}
			}
		}
		
        if (con != null) {
			// Mode key 50 defaults to 1. The ISP server phase is added only for mode 2 or 3 with a
			// non-empty incoming server. Example: mode 1 goes from LOOKUP_SERVICE straight to
			// REGISTER_ENDPOINT.
			int mode = con.getInt(50, 1);
			// POP/IMAP accounts with a custom incoming server need the ISP server phase
			boolean ispServerNeeded = ((mode == 2 || mode == 3)
					&& !TextUtils.isEmpty((String)con.get(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER)));
			
			SDTask.Type newType = getNextPhase(task.getType(), ispServerNeeded);

			if (newType != null) {
				// The chained task copies the listener, connector, reference id and connection
				// mode. Unlike the submit methods, it gets no timeout here.
				SDTask newTask = new SDTask(newType, task.getAccount());
				newTask.put(1, task.get(1));
				newTask.put(3, task.get(3));
				newTask.setReferenceId(referenceID);
				newTask.setCoreTaskListener(this);
				Z7Logger.d(TAG, "Re-Scheduling task " + task + " with new type " + newTask);				
				newTask.setConnectionMode(task.getConnectionMode());
				m_taskManager.submitTask(newTask);
			}
		}		
	}
	
	/**
	 * Reports through the account's own service context and tags the error with the account's logo
	 * id.
	 */
	private static void reportableError(Z7Account acc, Z7ErrorCode err) {
		Z7Servant.reportableError(acc.getServiceContext().getServiceHandler(), acc.getServiceContext().getContext(), new Z7Error(err), acc.m_logoId);
	}
	
	// Use a previously agreed upon sequence of steps to figure out what the next phase should be.
	private SDTask.Type getNextPhase(SDTask.Type taskType, boolean ispServerNeeded) {
		// Types outside the four listed return null, so their success chains nothing.
		SDTask.Type newType = null;
		
		if (taskType == SDTask.Type.LOOKUP_SERVICE){
			newType = ispServerNeeded?SDTask.Type.ADD_ISP_SERVER:SDTask.Type.REGISTER_ENDPOINT;
		} else if (taskType == SDTask.Type.ADD_ISP_SERVER){
			newType = SDTask.Type.REGISTER_ENDPOINT;
		} else if (taskType == SDTask.Type.REGISTER_ENDPOINT) {
			newType = SDTask.Type.LOGIN;
		} else if (taskType == SDTask.Type.LOGIN) {
			newType = null; // nothing after login
		}
		
		return newType;
	}
	
	/**
	 * extracts a response listener from a task
	 * @param task
	 * @return the listener, or null if the task holds none
	 */
	private ResponseListener getResponseListener (SDTask task){
		// Returns null when key 3 holds anything other than a ResponseListener, for example on the
		// login tasks from submitLoginTask, which set no key 3.
		Object rObj = task.get(3);
		ResponseListener rListener = null;
		if(rObj instanceof ResponseListener){
			rListener = (ResponseListener) rObj;
		}
		return rListener;
	}
	
	/**
	 * Fetches the connector named in the login parameters of the account
	 * and returns a copy of it filled with those login parameters.
	 */
	private IntArrayMap initConnector(Z7Account account) {
		IntArrayMap connector;
		// Without a "_connector" login parameter the result is null, and doLogin then returns -1.
		Bundle params = account.getLoginParameters();
		
		String connectorName = params.getString("_connector");
		Z7Logger.v(TAG,"Fetching connector :" + connectorName);
		
		if(connectorName == null){
			Z7Logger.e(TAG,"connector fetch failed.");
			connector = null;
		}else{
			// the "_connector" parameter is only used internally
			params.remove("_connector");
			
			
			//Search for the connector and the subconnector
			IntArrayMap c = findConnector(connectorName);
			// No cached connector with that name fails, unless the server is relayless. Then a
			// minimal connector holding only the account's scope and logo id is used.
			if (c == null) {
				if (!m_context.getServerSettings().isRelayless()) {
					Z7Logger.e(TAG,"service fetch failed.");
					connector = null;
					return connector;
				} else {
					//This is a relayless connection: add a fake connector
					c = new IntArrayMap();
					c.put(10, (short)account.m_scope);
					c.put(49, account.m_logoId);
				}
			}
			
			// All later writes go to the result of deepClone rather than to the map found in the
			// cache.
			connector = c.deepClone();
			// A "url" parameter switches to the first sub-connector under key 63 and carries over
			// the outer connector's URL.
			if (params.containsKey("url")) {
				String url = connector.getString(24);
				if (connector.containsKey(63)) { 
					List<?> list = connector.getList(63);
					connector = (IntArrayMap) list.get(0);
					connector.put(24, url);
					Z7Logger.w(TAG, "switched to found sub-connector! " + connector + " list size was " + list.size());
				} else {
					Z7Logger.e(TAG, "OWA indicatoin but no sub-connectors.");
				}
			}
			
			// These are read after any sub-connector switch, so they are written into the map that
			// is finally returned.
			String username = params.getString("username");
			String password = params.getString("password");
			long pass_expiration = params.getLong("password_expiration", 0);
			String refresh_token = params.getString("password_refresh_token");
			String email_address = params.getString("email");
			int isp_type = params.getInt("isp_type");
			
			String nickname = params.getString("nickname");
			
			if (nickname != null) {
				connector.put(74, nickname);
			}
			// A username without "@" gets the server appended: "user" with server "host" becomes
			// "user@host".
			if (params.containsKey("server") && username != null && !username.contains("@")) {
				username = username + "@" + params.getString("server");
			}
			
			// An email address fills an empty username. isp_type 6, 2 or 3 marks an ISP
			// connection: type 0 for 2 and 1 otherwise, with the brand blanked.
			if (email_address != null) {
				if (username == null || username.length() == 0) {
					username = email_address;
				}
				if(isp_type == 6 
						|| isp_type == 2 
						|| isp_type == 3){
					connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_CONNECTION_TYPE, isp_type == 2 ? 0 : 1);		
					connector.put(49,"");
					// Without an outgoing server parameter, defaults apply: an empty incoming
					// server, incoming port 110 for isp_type 2 and 143 otherwise, outgoing port
					// 25, and SSL, SMTP auth and NTLM all off.
					if (
							params.getString(""+Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER) == null ) {
						// no server settings given: use defaults
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER, "");
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT, ((isp_type == 2) ? 110:143) + "");
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT, "25");
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING, false);
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING, false);
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH, false);
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH, false);
					} else {
						//update connection parameters
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_EMAIL_ADDRESS, email_address);
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USERNAME, username);
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD, password);
						
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER));
						// Ports are given as strings; a missing or non-numeric value makes
						// Integer.valueOf throw NumberFormatException.
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT, Integer.valueOf(params.getString(""+Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT)));
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING));
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH));
						
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER));
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT, Integer.valueOf(params.getString(""+Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT)));
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING));
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH));
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME));
						connector.put(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD, params.get(""+Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD));		
						// Only this explicit-settings branch sets mode key 50. handleResultOk adds
						// the ISP server phase only for modes 2 and 3.
						connector.put(50,isp_type);
					}
				}
				connector.put(12, email_address);
				}
			// Username and password are always written, and may be null when the parameters lack
			// them.
			connector.put(20, username);
			connector.put(15, password);
			// An expiration of 0, the default when the parameter is absent, means no expiry date
			// is stored.
			if (pass_expiration != 0) {
				connector.put(106, new Date(pass_expiration));
			}
			if(!TextUtils.isEmpty(refresh_token)) {
				connector.put(107, refresh_token);
			}
			
			// allow password saving for msn and for scopes 3 and 8
			if(connector.getString(49) != null && connector.getString(49).equals("msn")){
				connector.put(89, true);
			}else{
				int scope =connector.getInt(10, -1);
				if(scope == 3 || scope == 8) {
					connector.put(89, true);
				}
			}
			
			// The "url" parameter fills key 24 only when the connector has no URL of its own.
			if(params.containsKey("url") 
					&& 
					(!connector.containsKey(24)||connector.get(24) == null)){
				
				connector.put(24, params.getString("url"));		
			}
			// An explicit "connector" parameter overrides both keys 22 and 38 and drops the
			// sub-connector list.
			if(params.containsKey("connector")){
				connector.put(22, params.getString("connector"));
				connector.put(38, params.getString("connector"));
				connector.remove(63);
			}
			
			
			List<?> serversUnderISP = connector.getList(46);
			Z7Logger.v(TAG, "servers under isp found :"+serversUnderISP);
			if(serversUnderISP != null){
				// server_pos defaults to 0; the "other" entry that ProvLogin adds after the ISP
				// server list picks none of them.
				int selected = params.getInt("server_pos", 0);
				// An index beyond the list picks no server, so key 34 stays unset.
				if (selected < serversUnderISP.size()) {
					IntArrayMap sel_server = (IntArrayMap)serversUnderISP.get(selected);
					connector.put(34, sel_server.get(34));
				}
			}
			
			if(params.containsKey("ignore_cert")){
				connector.put(59, params.getBoolean("ignore_cert"));
			}
			
			if(params.containsKey("stagedID")) {
				connector.put(28, params.getLong("stagedID"));
			}
			
			// A value under key 38 overwrites key 22 and is then removed, so it wins over any
			// earlier key 22.
			if(connector.get(38)!=null){
				connector.put(22, connector.get(38));
				connector.remove(38);
				Z7Logger.v(TAG, "fornow");
			}
			
			// request additional transformer instructions only for EAS accounts when IAS is enabled
			if (m_context.getServerSettings().isIASEnabled() && account instanceof EASAccount) {
				// Key 104 is set only for EAS accounts when the server settings enable IAS.
				connector.put(104, true);
			}
		}
		return connector;
	}
	
	/**
	 * The email scope is searched first, so a name present in both scopes resolves to the email
	 * connector.
	 */
	private IntArrayMap findConnector(String connectorName) {
		IntArrayMap c = getScopeConnector(Z7CommonAdapter.EmailScope,connectorName);
		if(c==null) {
			c = getScopeConnector(Z7CommonAdapter.ImScope,connectorName);
		}
		return c;
	}
	
	private IntArrayMap getScopeConnector(List<Integer> emailScope,
			String connectorName) {
		// When no cached response exists for the scope list, null is returned.
		Z7GACResponse response = m_systemDataCache.getCachedGACResponse(emailScope);
		return (response!=null)?findConnector(connectorName, response.getConnectors()):null;
	}
	
	/**
	 * Names match key 11, ignoring case, and the first match wins. An outer connector is checked
	 * only when it has no inner list; otherwise only inner connectors of scope 8 are checked.
	 */
	private static IntArrayMap findConnector(String connName, List connectors){
		if (connectors != null) {
			for (Iterator i = connectors.iterator(); i.hasNext();) {
				IntArrayMap m = (IntArrayMap) i.next();
				
				List<IntArrayMap> innerList = (List<IntArrayMap>) m.getList(63);
				// if there are no inner connectors try the outer one, otherwise only the inner ones
				if (innerList == null || innerList.isEmpty()){
					if (connName.equalsIgnoreCase(m.getString(11))){
						return m;
					}
					continue;
				}
				
				Iterator<?> it = innerList.iterator();
				while (it.hasNext()) {
					IntArrayMap inner = (IntArrayMap) it.next();
					// only inner connectors of scope 8 are matched
					if (inner.getInt(10, -1) != 8)
						continue;
					if (connName.equalsIgnoreCase(inner.getString(11)))
						return inner;
				} 
			} 
		}
		return null;
	}
	
	/**
	 * This method initializes the Account with the data from the
	 * login Parameter and its current self
	 * 
	 */
	private static void initializeAccount(IntArrayMap loginParams, Z7Account account, Connector serviceSpec){
		// The account id is written back into the connector under key 54 before the account fields
		// are copied out of it.
		loginParams.put(54, account.m_id);
		
		// A null brand becomes "work" and an empty one "other"; a scope of -1 becomes 1.
		String logoId = serviceSpec.getBrand();
		if(logoId == null){
			logoId = "work";
		}else if(logoId.length() <=0){
			logoId = "other";
		}
		account.m_logoId=logoId;
		
		String name = serviceSpec.getName();
		name = (name==null)?"":name;
		account.m_provisionName = name;
		
		account.m_mode = serviceSpec.getIspType();
		short scope = serviceSpec.getScope();
		if(scope == -1){
			scope = 1;
		}
		account.m_scope = scope;
		
		// Key 22 becomes the enterprise value, "" if missing; ISP server id key 34 defaults to -1.
		account.m_enterprise = loginParams.getString(22, ""); 
		account.m_ispServerId = loginParams.getInt(34, -1);
		// fall back to the first ISP server of the connector
		if (account.m_ispServerId == -1) {
			// With no chosen server, the first server of the connector's ISP list is used; an
			// empty or null list leaves -1.
			List<ISPServer> ispServers = serviceSpec.getIspServers();
			if (ispServers != null && ispServers.size() >0) {
				account.m_ispServerId = ispServers.get(0).getServerId();
			}
		}
		
		account.m_url = loginParams.getString(24);
		// An email set earlier, such as the one received in the login callback, is kept.
		if (TextUtils.isEmpty(account.m_email)) {
			account.m_email = loginParams.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_EMAIL_ADDRESS, "");
		}
		
		account.m_username = loginParams.getString(20, "");
		account.m_allowPasswordSave = loginParams.getBoolean(89, false);

		String  password = loginParams.getString(15, "");
		Date expiration = loginParams.getDate(106);
		String refresh_token = loginParams.getString(107, null);
		account.setPassword(password, expiration, refresh_token);
		
		Z7Logger.d(TAG, "Initialized temp account with id : " + account.m_id);
	}
	
	/**
	 * Builds the default account name from the nickname or user name
	 * and a scope specific suffix.
	 * 
	 * @param connector
	 * @return
	 */
	private static String getDefaultNickname(IntArrayMap connector){
		// Starts from nickname key 74, or from username key 20 cut at the first "@". Example:
		// username "ann" plus "@" and host, with scope 1 and key 22 "corp", gives "ann (corp)".
		String ret = null;
		if(connector.containsKey(74)) {
			ret = connector.getString(74);
		} else {
			ret = connector.getString(20, "");
			if(ret.contains("@")) {
				ret = ret.substring(0,ret.indexOf('@'));
			}
		}
		// The scope defaults to 1. Scopes other than 0 to 3 get no suffix.
		switch(connector.getShort(10, (short) 1)){
		case 0:
		case 1:
			ret+=" ("+connector.getString(22)+")";
			break;
		case 2:
		{
			int mode = connector.getInt(50, 1);
			if((mode == 1)) {
				ret+=" ("+connector.getString(11)+")";
			} else {
				String email_address = 	connector.getString(12);
				// With no "@", indexOf returns -1, so substring(0) keeps the whole address.
				email_address = email_address.substring(email_address.indexOf('@')+1);
				ret+=" ("+email_address+")";
			}
		}
		break;

		case 3:
			// Drops everything up to and including "//", then everything from the next "/",
			// leaving only the host part of the URL.
			String beautyURL = connector.getString(24);
			if (beautyURL.contains("//")) {
				beautyURL = beautyURL.substring(beautyURL.indexOf("//") + "//".length());
			}
			if (beautyURL.contains("/")) {
				beautyURL = beautyURL.substring(0,beautyURL.indexOf("/"));
			}
			ret+=" ("+beautyURL+")";
			break;
		
			default:
			// no domain or url appended
		}
		return ret;
	}
	
	
	
	
	
	/**
	 * Passes the NACK detail code on to the waiting task.
	 * 
	 * @param token
	 * @param err
	 * @param detailCode
	 */
	@Override
	public void getNackCodeDetailsCallback(Object token, Z7Error err, int detailCode) {
		// The detail code is boxed as an Integer so the NACK_DETAILS branch of handleResultOk can
		// read it from RESULT_DATA.
		Z7Logger.v(TAG, "getNackCodeDetailsCallback: Token=" + token + ", Error=" + err + ", detailCode=" + detailCode);
		m_taskManager.taskCallBack(token, err, new Integer(detailCode));
	}

	/**
	 * Named task keys. The code above uses the literals 1, 2 and 3 with the same meanings as the
	 * first three.
	 */
	public static class ProvisionHandlerKeys{
		public static final int KEY_CONNECTOR 		= 	1;
		public static final int KEY_ACCOUNT 		= 	2;
		public static final int KEY_RESPONSE_LISTENER= 	3;
		public static final int KEY_EMAIL			= 	4;
		public static final int KEY_USERNAME		=	5;
	}
	
	
	

	@Override
	protected Z7Result responseReceived(Object commandToken,
			Z7TransportPacketHeader header, short content_id, short command_id,
			IntArrayMap args) {
		
		// Content 2 with command 34 is treated as configuration and handled here with Z7_OK. Every
		// other response goes to the superclass.
		Z7Result res = Z7Result.Z7_OK;
		
		// try to see if configuration related and handle
		if(content_id == 2 && command_id == 34) {
			m_context.configReceived(args);
		} else {
			res = super.responseReceived(commandToken, header, content_id, command_id, args);
		}
		
		return res;
	}


	/**
	 * Connection mode 3 with a 135-second timeout. The returned token is what the callbacks
	 * receive to find this task.
	 */
	public int submitRegisterEndpointTask(IntArrayMap connector, Z7Account tmpAccount, ResponseListener listener) {
		SDTask task =  new SDTask(SDTask.Type.REGISTER_ENDPOINT, tmpAccount);
		task.put(1, connector);
		task.put(3, listener);
		task.setCoreTaskListener(this);
		task.setConnectionMode(3);
		m_taskManager.submitTask(task);
		m_taskManager.addTaskTimeout(task, 135000L);
		return task.getToken();
		
	}


	/**
	 * Same setup as endpoint registration, but starts the chain at LOOKUP_SERVICE.
	 */
	public int submitLookupService(IntArrayMap connector, Z7Account tmpAccount,	ResponseListener listener) {
		SDTask task = new SDTask(SDTask.Type.LOOKUP_SERVICE, tmpAccount);
		task.put(1, connector);
		task.put(3, listener);	
		task.setConnectionMode(3);
		task.setCoreTaskListener(this);
		m_taskManager.submitTask(task);
		m_taskManager.addTaskTimeout(task, 135000L);
		return task.getToken();
	}

	/**
	 * This task has no account and no timeout; its outcome reaches the listener as stage 2.
	 */
	public int submitValidateUrlTask(IntArrayMap connector, ResponseListener rListener){
		SDTask task = new SDTask(SDTask.Type.VALIDATE_URL, null);
		task.put(1, connector);
		task.getToken();
		task.put(3, rListener);
		task.setCoreTaskListener(this);
		task.setConnectionMode(3);
		m_taskManager.submitTask(task);
		return task.getToken();
	}
	
	
	/**
	 * A plain login without connection reset, used by both silent and password relogin.
	 */
	public int submitLoginTask(Z7Account account){
		return submitLoginTask(account, false);
	}
	
	/**
	 * @param account
	 * @param isResetConnection 
	 * @return
	 */
	public int submitLoginTask(Z7Account account, boolean isResetConnection) {
		// Key 1 holds the reset flag here, not a connector, and no listener or timeout is set.
		SDTask task = new SDTask(SDTask.Type.LOGIN, account );
		task.put(1, isResetConnection);
		task.setCoreTaskListener(this);
		task.setConnectionMode(3);
		m_taskManager.submitTask(task);
		return task.getToken();
	}
	


	/**
	 * A null account throws IllegalArgumentException instead of returning a token.
	 */
	public int submitRemoveAccountTask(Z7Account account) {
		if(account != null){
			SDTask task = new SDTask(SDTask.Type.REMOVE_ACCOUNT_DATA, account);
			task.setConnectionMode(0);
			task.setCoreTaskListener(this);
			m_taskManager.submitTask(task);
			return task.getToken();			
		}
		throw new IllegalArgumentException("can't logout a null account");
	}



	/**
	 * The account goes under key 2 and the task's own account is null, which is why taskFinished
	 * and handleResultOk read key 2 for LOGOUT.
	 */
	public int submitLogoutTask(Z7Account account) {
		if(account != null){
			SDTask task = new SDTask(SDTask.Type.LOGOUT, null);
			task.setConnectionMode(1);
			task.setCoreTaskListener(this);
			task.put(2, account);
			m_taskManager.submitTask(task);
			// EAS security policies are reduced right after the logout is queued, without waiting
			// for its result.
			if(account instanceof EASAccount){
				// lets reduce the policies here for this account, as we are logging out of it now.
				SecurityPolicyFactory.getSecurityPolicy(account.getServiceContext().getContext()).reducePolicies(account.getServiceContext());
			}
			return task.getToken();
		}
		throw new IllegalArgumentException("can't logout a null account");
	}


}
