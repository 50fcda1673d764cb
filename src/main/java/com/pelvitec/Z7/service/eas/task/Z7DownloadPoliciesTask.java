/*
 * Fetches the server's security policies, stores them on the account, and then chooses one of four
 * outcomes: go on to the acknowledge step, ask the user to activate device admin, ask the user for
 * a device password, or fail. execute has three paths. If the server does not support
 * provisioning, it finishes OK. On a re-run after user feedback, it reuses the stored policies.
 * Otherwise it downloads them with a CanProvisionTask. setPoliciesFromResult reads whatever sits
 * under RESULT_DATA. Two GUI-feedback counters, kind 1 for admin and kind 2 for password, allow
 * each prompt once; a second hit fails the task with a Z7Error under RESULT_DATA.
 */
package com.pelvitec.Z7.service.eas.task;

import android.content.Intent;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicy;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicyFactory;
import com.pelvitec.Z7.service.persistence.AccountFactory;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.task.CanProvisionTask;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

public class Z7DownloadPoliciesTask extends Z7EasProvisioningTask {
	/**
	 * True when the task re-runs after the user answered a prompt; the policies are then read back
	 * from preferences instead of being downloaded again.
	 */
	private boolean mPoliciesAlreadyDownloaded;
	
	private static final String TAG = "Z7DownloadPoliciesTask";
	
	public Z7DownloadPoliciesTask(RelayLoginNotificationInfo relayLoginInfo,
			EasEventHandler easEventHandler){	
		this(relayLoginInfo, easEventHandler, false);
	}
	
	public Z7DownloadPoliciesTask(RelayLoginNotificationInfo relayLoginInfo,
			EasEventHandler easEventHandler, boolean policiesAlreadyDownloaded){	
		super(SDTask.Type.EAS_DOWNLOAD_POLICIES, easEventHandler, 
				relayLoginInfo);
		getEasAccount().setPoliciesDownloadPending();
		mPoliciesAlreadyDownloaded = policiesAlreadyDownloaded;
	}

	@Override
	public void execute() {
		if (!getSyncService().getConnectionInfo().isProvisionSupported()) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "Provisioning is not supported by the Exchange server.");
			}
			getScheduler().doDone(this, Z7Result.Z7_OK);
		} 
		else if (mPoliciesAlreadyDownloaded){
			if (Z7Logger.isLoggable(Level.FINE)){
				Z7Logger.log(Level.FINE, TAG, "trying to apply downloaded policies after GUI feedback");
			}
			ProvisionData provisionData = getEasAccount().
				getEasAccountPreferences().getAccountPolicies();
			// The stored policies go under RESULT_DATA, so setPoliciesFromResult sees them just as
			// it would a fresh download.
			put(SDTask.RESULT_DATA, provisionData);
			getScheduler().doDone(this, Z7Result.Z7_OK);
		}
		else {
			if (Z7Logger.isLoggable(Level.FINE)){
				Z7Logger.log(Level.FINE, TAG, "downloading policies from Exchange server");
			}
			// A fresh download resets both counters, so each prompt may be shown once again.
			getEasAccount().getEasAccountPreferences().clearEasPoliciesGuiFeedbackCounters();
			executeEasTask(new CanProvisionTask());
		}
	}

	@Override
	protected void handleSDTaskFinished() {
		if (getSyncService().getConnectionInfo().isProvisionSupported()){
			setPoliciesFromResult();
		} else {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "Provisioning skipped because it is not supported by the Exchange server");
			}
			// Even without provisioning, the chain still moves on to the acknowledge step.
			getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
		}
	}
	
	@Override
	protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error {
		// Authorization failures are thrown as a login-failed Z7Error; every other exception
		// returns false and is not handled here.
		if (ex instanceof EasAuthorizationException){
			Z7Error error = getZ7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED_CE, ex);
			throw error;
		}
		return false;
	}

	@Override
	protected void handleSDTaskFailed() {
		getEasAccount().resetPoliciesAccepted();
		super.handleSDTaskFailed();
	}

	/**
	 * Saves the policies and key first, whatever happens next, so a later re-run with
	 * policiesAlreadyDownloaded can read them back. Then it checks device admin, null data or a
	 * null policy set, and remote wipe. Last, it activates the policies and either acknowledges
	 * them or prompts for a password.
	 */
	protected void setPoliciesFromResult() {
		ProvisionData provisionData = (ProvisionData)get(SDTask.RESULT_DATA);
		EASAccount easAccount = getEasAccount();
		SecurityPolicy secPolicy = SecurityPolicyFactory.getSecurityPolicy(easAccount.getServiceContext().getContext());
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "Security policy: " + (secPolicy == null ? "NULL" : secPolicy.getClass().getName()));
		}
		
		easAccount.getEasAccountPreferences().setAccountPolicies(provisionData);
		getSyncService().getConnectionInfo().setPolicyKey(provisionData == null ? null : provisionData.getPolicyKey());
		
		// Admin rights are checked even if the policy data is NULL
		if (!secPolicy.isActiveAdmin()){
			if (Z7Logger.isLoggable(Level.FINE)){
				Z7Logger.log(Level.FINE, TAG, "Admin rights not active. Need the customer confirmation");
			}
			// Example: admin is inactive and the counter is 0, so it is raised to 1 and the
			// SET_DEVICE_ADMIN callback is sent. If the task runs again and admin is still
			// inactive, 1 > 0 and the task fails.
			int counter = easAccount.getEasAccountPreferences().getEasPoliciesGuiFeedbackCounter((byte) 1);
			if (counter > 0){
				//TODO: Localization
				String msg = "Device admin activation required to sign in to this account";
				// This replaces the ProvisionData under RESULT_DATA with a Z7Error, which the base
				// failure handler casts to Z7Error.
				put(SDTask.RESULT_DATA, new Z7Error(
					Z7ErrorCode.Z7_ERR_PROVIDE_TEMP_PASSWORD, Z7Result.Z7_E_FAIL, msg, null));
				// Code 30 is neither 28, 29 nor 401, so the base failure handler forwards the
				// error. On a first registration, that makes it call handleProvisioningFailed with
				// this Z7Error.
				mEasException = new EasException(30, msg);
				handleSDTaskFailed();
			}
			else {
				easAccount.getEasAccountPreferences().increaseEasPoliciesGuiFeedbackCounter((byte) 1);
				if (getRelayLoginNotificationInfo() != null){
					AccountFactory.preserveTempAccount(easAccount, 
							getRelayLoginNotificationInfo());
				}
				CallbackHandler callbackHandler = getAccount().getServiceContext().getCallbackHandler();
				callbackHandler.dispatchCallback(callbackHandler.obtain(
					Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId(), 
					getAccount().getAccountId()), getAccount().getClientId());
			}
			// Whether prompting or failing, nothing further is scheduled here; the stored policies
			// stay in place for the re-run.
			return;
		}
		
		if (provisionData == null){
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG,
						"Provision data to apply: NULL");
			}
			// No data means nothing to apply, so the chain goes straight to the acknowledge step.
			getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
			return;
		}
		else {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG,
						"Provision data to apply: policyKey="
								+ provisionData.getPolicyKey());
			}
			PolicySet policySet = provisionData.getPolicySet();
			if (policySet == null){
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, TAG,
					"Provision data to apply: policySet=NULL");					
				}
				getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());	
			}
			else {				
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, TAG,
					"Provision data to apply: policySet=" + policySet.toString());
				}
				if (policySet.isRequireRemoteWipe()){
					// A required wipe is accepted only when the device's security policy supports
					// it. The acknowledge task performs the actual wipe after it finishes.
					if (secPolicy.supportsRemoteWipe()){
						getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
					}
					else {
						// remote wipe is not supported, so return an error
						put(SDTask.RESULT_DATA, new Z7Error(
							Z7ErrorCode.Z7_ERR_API_SOAP_AUTHENTICATION_BLOCKED, 
							Z7Result.Z7_E_FAIL, 
							"Exchange server requires remote wipe, but this is not supported", null));
						// The account's email, in single quotes, is stored under this key next to
						// the error.
						put(21934, "'" + easAccount.m_email + "'");
						mEasException = new EasException(30, 
								"Exchange server requires remote wipe, but this is not supported");
						handleSDTaskFailed();
					}
				}
				else { // no remote wipe is required
					boolean applyPoliciesSilently;
					// The policies count as already satisfied if they are active for this set or
					// for no particular set (null).
					if (secPolicy.isActive(policySet, easAccount, easAccount.getServiceContext()) || 
							secPolicy.isActive(null, easAccount, easAccount.getServiceContext())){
						applyPoliciesSilently = true;
					}
					else {
						applyPoliciesSilently = false;
					}
					// do not check here return value, just activate security policies
					secPolicy.setActivePolicies(easAccount, easAccount.getServiceContext());
					if (applyPoliciesSilently || 
							secPolicy.isActive(null, easAccount, easAccount.getServiceContext())){
						getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
					}
					else {
						if (getRelayLoginNotificationInfo() != null){
							AccountFactory.preserveTempAccount(easAccount, 
								getRelayLoginNotificationInfo());
						}
						// The kind-2 counter allows the password prompt once, the same way the
						// admin prompt is limited above.
						int counter = easAccount.getEasAccountPreferences().getEasPoliciesGuiFeedbackCounter((byte) 2);
						if (counter > 0){
							// TODO: Localization
							String msg = "Device password required to sign in to this account";
							put(SDTask.RESULT_DATA, new Z7Error(
								Z7ErrorCode.Z7_ERR_PROVIDE_TEMP_PASSWORD, Z7Result.Z7_E_FAIL, msg, null));
							mEasException = new EasException(30, msg);
							handleSDTaskFailed();
						}
						else {
							easAccount.getEasAccountPreferences().increaseEasPoliciesGuiFeedbackCounter((byte) 2);
							// ask password from customer
							if (easAccount.m_accountStatus == 1){
								CallbackHandler callbackHandler = getAccount().getServiceContext().getCallbackHandler();
								callbackHandler.dispatchCallback(callbackHandler.obtain(
										Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getEventId(),
										getAccount().getAccountId()), getAccount().getClientId());
							}
							else {
								Intent i = new Intent ("com.selnorel.Z7.POLICIES_CHANGED");
								i.putExtra("account_id", getAccount().m_id);
								easAccount.getServiceContext().getEventBroadcaster()
								.broadcastEvent(i, easAccount.getClientId());
							}
						}
					}
				}
			}
		}
	}

	
}
