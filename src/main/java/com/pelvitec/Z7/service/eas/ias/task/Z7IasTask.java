/*
 * Common base for the IAS start and stop tasks. It keeps the ping controller, registers itself as
 * its own core task listener, and offers submit, which queues the task on the account's
 * TaskManager and arms a timeout. Subclasses supply execute.
 */
package com.pelvitec.Z7.service.eas.ias.task;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.ias.IASPingController;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

public abstract class Z7IasTask extends SDTask implements CoreTaskListener {

	private IASPingController mIasPingController = null;

	public Z7IasTask(SDTask.Type type,
			Z7Account account,
			IASPingController iasPingController) {
		super(type, account);
		mIasPingController = iasPingController;
		setConnectionMode(3);
		// With this registration the task receives its own completion callback, which is how the
		// taskFinished overrides get called.
		setCoreTaskListener(this);
	}

	abstract public void execute();
	
	public void submit(long timeout) {
		TaskManager taskManager = getAccount().getServiceContext().getTaskManager();
		// The task is queued first and its timeout is registered afterwards, using the given value.
		taskManager.submitTask(this);
		taskManager.addTaskTimeout(this, timeout);
	}
	
	public IASPingController getIasPingController() {
		return mIasPingController;
	}
	
	@Override
	public void taskFinished(SDTask task, Z7Result res) {
		// Only a Z7_E_TIMEOUT result acts here; Z7_OK and any other failure leave IAS running. On
		// a timeout the account is cast to EASAccount, so it must be one, and IAS is switched off.
		if(!Z7Result.Z7_OK.equals(res) && Z7Result.Z7_E_TIMEOUT.equals(res)) {
			if(Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "SDTask", "Task has been timed out: " + getClass().getName() + ". Switching back from IAS to PING");
			}
			((EASAccount)getAccount()).switchOffIASService();
		}
	}

}
