/*
 * Sync task that sends pending changes for one sync service and reports its end to that service.
 * It listens to itself, so when TaskManager.doDone notifies the listener, taskFinished tells the
 * service by this task's token.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.util.Z7Result;

public class SyncPendingChangesTask extends SDTask implements CoreTaskListener {

    public SyncPendingChangesTask(Z7Account account, SDSyncServiceInfo service) {
        super(SDTask.Type.SYNC_SEND_PENDING_CHANGES, account);
        setService(service);
        setCoreTaskListener(this);
    }

    public void setService(SDSyncServiceInfo serviceInfo) {
        // Key 2 of the parameter map holds the service; getService reads it back.
        put(2, serviceInfo);
    }

    public SDSyncServiceInfo getService() {
        return (SDSyncServiceInfo) get(2);
    }

    @Override
    public boolean isDuplicate(SDTask another) {
        // Duplicates also need the very same service instance, compared by reference.
        return super.isDuplicate(another)
                && getService() == ((SyncPendingChangesTask) another).getService();
    }

    @Override
    public void taskFinished(SDTask task, Z7Result error) {
        // Only Z7_E_CANCELED counts as canceled; any other result, errors included, reports done.
        if (error == Z7Result.Z7_E_CANCELED) {
            getService().syncCanceled(getToken());
        }
        else {
            getService().syncDone(getToken());
        }
    }
}
