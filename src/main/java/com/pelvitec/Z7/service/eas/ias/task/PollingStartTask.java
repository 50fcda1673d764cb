/*
 * Requests that IAS polling start for one account. execute builds a map holding the ping
 * controller's folder keys and hands it to the account's content handler, together with the
 * account id, the connection address and the task token. When the task finishes, the controller is
 * told through pollingStartAcknowledge.
 */
package com.pelvitec.Z7.service.eas.ias.task;

import com.pelvitec.Z7.service.eas.ias.IASPingController;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

public class PollingStartTask extends Z7IasTask {
	
	public static final String TAG = "PollingStartTask"; 

	public PollingStartTask(
			Z7Account account,
			IASPingController iasPingController) {
		super(SDTask.Type.IAS_POLLING_START, account, iasPingController);
	}

	@Override
	public void execute() {
		if(Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, "executing IAS Polling start...");
		}
		Z7Account account = getAccount();
		doWait();
		@SuppressWarnings("rawtypes")
		IntArrayMap content = new IntArrayMap();
		// The folder list is read from the controller when the task runs, not when it is built, so
		// it reflects the controller's state at execute time.
		content.put(Z7Constants.Z7_KEY_IAS_FOLDER_LIST, getIasPingController().getZ7SpecificFolderKeys());
		account.getServiceContext().getIntelligentActivesyncContentHandler().startPolling(getAccount().m_id, account.getConnection().getAddress(), content, getToken());
	}

	@Override
	public void taskFinished(SDTask task, Z7Result res) {
		if(Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "Polling start acknowledge received.");
		}
		getIasPingController().pollingStartAcknowledge(this);
	}
}
