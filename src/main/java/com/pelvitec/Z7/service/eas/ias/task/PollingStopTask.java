/*
 * Counterpart of the start task. execute asks the account's content handler to stop IAS polling
 * for the account id and connection address, tagged with the task token, and taskFinished reports
 * back through the ping controller's pollingStopAcknowledge.
 */
package com.pelvitec.Z7.service.eas.ias.task;

import com.pelvitec.Z7.service.eas.ias.IASPingController;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

public class PollingStopTask extends Z7IasTask {

	public PollingStopTask(
			Z7Account account,
			IASPingController iasPingController) {
		super(SDTask.Type.IAS_POLLING_STOP, account, iasPingController);
	}

	@Override
	public void execute() {
		if(Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SDTask", "executing IAS Polling stop...");
		}
		Z7Account account = getAccount();
		doWait();
		account.getServiceContext().getIntelligentActivesyncContentHandler().stopPolling(getAccount().m_id, account.getConnection().getAddress(), getToken());
	}

	@Override
	public void taskFinished(SDTask task, Z7Result res) {
		if(Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "SDTask", "Polling stop acknowledge received.");
		}
		// This override does not call super, so the result value is not inspected here and the
		// controller is notified on any outcome.
		getIasPingController().pollingStopAcknowledge(this);
	}
}
