/*
 * Receives ping controller callbacks for one account and maps them onto the EAS task machinery. It
 * is built as an EAS_PING task to reuse the base task's exception handling, while execute and
 * handleSDTaskFinished do nothing. After each finish, cancel or failure it pushes the account's
 * current subscribed folders back to the ping controller. Change notifications become
 * ping-triggered syncs on the event handler, and timeout and delayed-ping callbacks go to the
 * account.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.task.Z7EasTask;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.ping.IPingListener;
import com.pelvitec.util.Z7Error;

import java.util.Arrays;
import java.util.List;

/**
 * The Ping Listener interface implementation.
 *
 */
public class PingListenerImpl extends Z7EasTask implements IPingListener {

    /**
     * Constructor for the PingListenerImpl class.
     *
     * @param deligate EAS event handler.
     */
    public PingListenerImpl(EasEventHandler deligate) {
        super(SDTask.Type.EAS_PING, deligate);
    }

    @Override
    public void pingFinished(Object handle) {
        // Reports a successful connection with this task's EAS_PING type before the folder
        // refresh.
        getEasEventHandler().getAccount().handleSuccessfulConnection(getType());
        refreshPingSubscribeFolders();
    }

    @Override
    public void pingCanceled() {
        refreshPingSubscribeFolders();
    }

    @Override
    public void pingFailed(EasException easException) {
        // Refreshed first, so the subscription is updated even when the method returns early after
        // a token refresh.
        refreshPingSubscribeFolders();
        if (easException != null) {
            // On a 401 with token auth, a forced token refresh that succeeds reschedules the ping
            // and returns, skipping the failure handling below. If the refresh fails with token
            // error code 6, the exception is replaced by a connector exception with code 2, and
            // the handling below gets that exception instead of the 401.
            if (easException.getCode() == 401) {
                Z7Logger.e("Z7EasTask", "unauthorized error is detected while performing ping task. auth type: " + getEasAccount().getAuthType());
                if (getEasAccount().getAuthType() == EasConnectionInfo.AuthType.AUTH_TYPE_TOKEN) {
                    Z7Logger.i("Z7EasTask", "refresh access token before re-schedule the ping task.");
                    if (getEasAccount().refreshOAuthToken(true)) {
                        getEasAccount().schedulePing();
                        return;
                    } else if (getEasAccount().getOAuthTokenErrCode() == 6) {
                        Z7Logger.e("Z7EasTask", "Ping refresh OAuthToken failed, generate EasConnectionException with UNKNOWN_IO issue");
                        easException = new EasConnectorException(
                                2,
                                "connection error during refreshing OAuth token");
                    }
                }
            }
        }

        Z7Logger.w("Z7EasTask", "task failed: " + getType(), easException);
        
        // Process EAS exception - provisioning required or connection broken exception.
        setEasException(easException);
        super.handleEasException(easException);

        // If provisioning is not required, drop the task.
        if (!super.isProvisioningRequired()) {
            // The failure is reported only when the base handling found that provisioning is not
            // required.
            super.handleSDTaskFailed();
        }
    }

    @Override
    public void sync(Folder[] folders) {
        // The ping already covered the hierarchy, so folderHierarchySyncDone is true and
        // alreadyHasChanges is false.
        getEasEventHandler().scheduleSyncFromPingController(Arrays.asList(folders), false, true);
    }

    @Override
    public void syncWithFolderHierarchy(Folder[] folders) {
        getEasEventHandler().scheduleFolderSyncFromPingController(folders);
    }

    
    @Override
    public void execute() {
        // The PingTask is not supposed to execute. This method is left empty by purpose.
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException easException) throws Z7Error {
        return false;
    }
    
    @Override
    protected void handleSDTaskFinished() {
        //Empty - the function should never be executed.
    }

    @Override
    public void pingFinishedOrHalted() {
        getEasAccount().cancelPingTimeoutEvent();
    }

    @Override
    public void pingStarted(long longTimeout) {
        // do refresh OAuth token first before schedule ping.
        getEasAccount().refreshOAuthToken();
        // The token refresh comes before the timeout event, which uses the timeout supplied by the
        // ping controller.
        getEasAccount().schedulePingTimeoutEvent(longTimeout);
    }

    @Override
    public void scheduleDelayedPing(long delay) {
        getEasAccount().scheduleDelayedPing(delay, 0);
    }

    @Override
    public void cancelDelayedPing() {
        getEasAccount().cancelDelayedPing();
    }
    
    private void refreshPingSubscribeFolders() {
        // Does nothing when the sync service or its ping controller is missing; otherwise the
        // subscribed list is copied into an array of the same size.
        if (getEasAccount().getEasService() != null) {
            IPingController pingController = getEasAccount().getEasService().getPingController();
            if (pingController != null) {
                List<Folder> folders = getEasAccount().getSubscribedFolderList();
                pingController.refreshSubscribeFolders(folders.toArray(new Folder[folders.size()]));
            }
        }
    }
}
