/*
 * Downloads nothing itself: it sends the server an acknowledgement of provision data fetched by
 * the download step, then saves the returned data as the account's policies and policy key and
 * schedules the settings initial sync. The constructor clears the account's accepted flag, so the
 * account is not marked accepted until the acknowledgement succeeds. execute either finishes at
 * once when there is no data to acknowledge or runs an AcknowledgeProvisionTask. A failed run
 * clears the flag again before the base failure handling.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicyFactory;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.task.AcknowledgeProvisionTask;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

/**
 * Second provisioning step. It sends an acknowledgement for the provision data it is given, then
 * stores whatever result sits under key RESULT_DATA as the account policies and policy key.
 */
public class Z7AcknowledgePoliciesTask extends Z7EasProvisioningTask {
	/**
	 * Data handed over by the download step; null means there is nothing to acknowledge. Its
	 * policy set, not the acknowledged result, decides whether a remote wipe runs after finishing.
	 */
	private ProvisionData mTempProvisionData;
	
	public Z7AcknowledgePoliciesTask(RelayLoginNotificationInfo relayLoginInfo,
			EasEventHandler easEventHandler, ProvisionData tempProvisionData){
		super(SDTask.Type.EAS_ACKNOWLEDGE_POLICIES, easEventHandler, relayLoginInfo);
		getEasAccount().resetPoliciesAccepted();
		mTempProvisionData = tempProvisionData;
	}
	
	@Override
	public void execute() {
		if (mTempProvisionData == null){
			if (Z7Logger.isLoggable(Level.FINE)){
				Z7Logger.log(Level.FINE, TAG, "No policies applied. Nothing to acknowledge");
			}
			// With no data, the sync is scheduled here and the task finishes OK without a network
			// call. handleSDTaskFinished schedules the sync only for non-null data, so this path
			// does not schedule it twice.
			getEasEventHandler().scheduleSettingInitSync(getRelayLoginNotificationInfo());
			getScheduler().doDone(this, Z7Result.Z7_OK);
		}
		else {
			if (Z7Logger.isLoggable(Level.FINE)){
				Z7Logger.log(Level.FINE, TAG, "Executing acknowledge policies task");
			}
			executeEasTask(new AcknowledgeProvisionTask(mTempProvisionData));
		}
	}

	@Override
	protected void handleSDTaskFinished() {
		if (mTempProvisionData != null && mTempProvisionData.getPolicySet() != null && 
				mTempProvisionData.getPolicySet().isRequireRemoteWipe()){
			// The wipe runs before the result is stored, and only when the data passed in asks for
			// it.
			SecurityPolicyFactory.getSecurityPolicy(getEasAccount().getServiceContext().getContext()).remoteWipe();
		}
		// task data key RESULT_DATA holds the policy data
		ProvisionData provisionData = (ProvisionData)get(SDTask.RESULT_DATA);
		EASAccountPreferences prefs = getEasAccount().getEasAccountPreferences();
		prefs.setAccountPolicies(provisionData);
		// A null result clears the connection's policy key instead of keeping an older one.
		getSyncService().getConnectionInfo().setPolicyKey(provisionData == null ? null : provisionData.getPolicyKey());
		prefs.clearEasPoliciesGuiFeedbackCounters();
		
		if (mTempProvisionData != null){
			getEasEventHandler().scheduleSettingInitSync(getRelayLoginNotificationInfo());
		}
	}

	@Override
	protected boolean handleTaskSpecificExceptions(EasException ex)	throws Z7Error {
		// No EAS exception gets special handling here; false leaves each one to the shared failure
		// path.
		return false;
	}

	@Override
	protected void handleSDTaskFailed() {
		getEasAccount().resetPoliciesAccepted();
		super.handleSDTaskFailed();
	}

	
}
