/*
 * Wraps a default EAS ping controller and runs IAS polling through two slots: one request in
 * flight (mCurrentlyRunningRequest) and at most one waiting (mNextRequest), which each new start
 * or stop replaces. Starting launches the default ping and queues a PollingStartTask; the start
 * acknowledgement marks polling running, stops the default ping and submits whatever is waiting.
 * Stopping stops the default ping and queues a PollingStopTask, which its acknowledgement turns
 * into the stopped state. Subscribed folders are mapped to path keys built from their ancestor ids
 * for the start request, and EAS traffic seen while observing is forwarded to the Z7 connection
 * manager.
 */
package com.pelvitec.Z7.service.eas.ias;

import android.util.Log;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.ias.task.PollingStartTask;
import com.pelvitec.Z7.service.eas.ias.task.PollingStopTask;
import com.pelvitec.Z7.service.eas.ias.task.Z7IasTask;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.eas.network.EasTrafficObserver;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.ping.BasePingController;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.ping.IPingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The IAS ping controller.
 * This controller serves as a wrapper over the default one, which controls the IAS polling.
 * 
 */
public class IASPingController extends BasePingController implements EasTrafficObserver {

    public static final String TAG = "IASPingController";
    
    /** Z7 specific folders to be polled by IAS. It is stored as map serverId:z7SpecificValue*/
    private Map<String, String> mZ7SpecificFolderKeys;

    /** The EAS account for which the ping is instantiated */
    private EASAccount mEasAccount;
    
    /** The state of the ping controller */
    private byte mState;
    
    /** If push is disabled, the IAS polling is not started */
    private boolean mPushDisabled;
    
    /**
     * The state values of mState. STARTING and STOPPING are set when a task is submitted; RUNNING
     * and STOPPED are set only by the acknowledge callbacks.
     */
    private static final byte STATE_STOPPED = 0;
    private static final byte STATE_RUNNING = 1;
    private static final byte STATE_STARTING = 2;
    private static final byte STATE_STOPPING = 3;

    /** The default ping controller that is stopped when IAS polling is running */
    private IPingController mDefaultPingController;
    
    /** The currently running request */
    private Z7IasTask mCurrentlyRunningRequest;
    
    /** The next request */
    private Z7IasTask mNextRequest;
    
    /**
     * The timeout passed to submit() for each polling start or stop task.
     */
    public static final long POLLING_REQUEST_TIMEOUT = 20000l;
    
    /* -------------------------------- Constructor and Getter/Setters --------------------------------- */
    
    public IASPingController(EasSyncService service, EASAccount easAccount) {
        // The constructor registers this object as traffic observer on the account's EAS
        // connector, so traffic is forwarded until a start acknowledgement removes it.
        super(service);
        
        this.mPushDisabled = false;

        // list storing the Z7 specific folder serverIds
        mZ7SpecificFolderKeys = new HashMap<String, String>();
        
        // set the reference to the EAS account
        mEasAccount = easAccount;
        
        // set the initial state of the ping controller
        mState = STATE_STOPPED;
        
        // register EasTrafficObserver to the connector
        EasSyncServiceFactory
            .getInstance()
            .getEasService(mEasAccount.getAccountId())
            .getConnector()
            .addEasTrafficObserver(this);

    }

    public void setDefaultPingController(IPingController mDefaultPingController) {
        this.mDefaultPingController = mDefaultPingController;
    }

    public IPingController getDefaultPingController() {
        return mDefaultPingController;
    }

    /**
     * True only after a start has been acknowledged, not while the start request is still in
     * flight.
     */
    @Override
    public boolean isStarted() {
        return mState == STATE_RUNNING;
    }

    private boolean isStarting() {
        return mState == STATE_STARTING;
    }

    private boolean isStopped() {
        return mState == STATE_STOPPED;
    }

    private boolean isStopping() {
        return mState == STATE_STOPPING;
    }

    /* ----------------------------------------- IPingController ------------------------------------------ */

    /**
     * Start an activity that will tell the server to start IAS polling.
     */
    @Override
    public synchronized void start() {
        if (mPushDisabled) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "PUSH is disabled. Ignoring the IAS polling start");
            }
            return;
        }
        // A start that is already waiting, or running with nothing queued behind it, is not
        // duplicated.
        if (isPending(SDTask.Type.IAS_POLLING_START)) {
            mService.getLogger().i(TAG, "STARTING IAS POLLING... Polling start request already sent. Ignored...");
        } else {
            // The newer call wins: a waiting stop is discarded here before the state check.
            if (mNextRequest != null) {
                Z7IasTask request = mNextRequest;
                mNextRequest = null;
                mService.getLogger().i(TAG, "Pending request " + request.getType() + " removed");
            }
            // For example, with a start running and a stop waiting, isPending sees only the stop,
            // the stop is dropped here, and the running start is kept.
            if (isStarting() || isStarted()) {
                mService.getLogger().i(TAG, "STARTING IAS POLLING... Ping is already running. Ignored...");
            } else {
                startForced();
            }
        }
      }
    
    /**
     * Start the IAS polling regardless of the states it is in.
     */
    private void startForced() {
        // The default ping is started first and stays on until pollingStartAcknowledge stops it.
        // The start replaces any waiting request and waits itself if a request is in flight.
        mService.getLogger().d(TAG, "STARTING FORCED IAS POLLING... ");
        startOldNonIASPing();
        mNextRequest = new PollingStartTask(mEasAccount, this);
        executeNextTaskIfExistsAndThereIsNoRunningTasks();    
    }
    
    /**
     * Stop the IAS polling.
     */
    @Override
    public synchronized void stop() {
        // The default ping is stopped on every call, even when the IAS stop itself is ignored
        // below.
        stopDefaultPing();
        if (isPending(SDTask.Type.IAS_POLLING_STOP)) {
            mService.getLogger().i(TAG, "STOPPING IAS POLLING... Polling stop request already sent. Ignored...");
            return;
        }
        if (mNextRequest != null) {
            Z7IasTask request = mNextRequest;
            mNextRequest = null;
            mService.getLogger().i(TAG, "Pending request " + request.getType() + " removed");
        }
        // A stop is queued when the state is RUNNING or STARTING. In the STARTING case it waits
        // until the running start has been acknowledged.
        if (isStopped() || isStopping()) {
            mService.getLogger().i(TAG, "STOPPING IAS POLLING... Ping is stopped or stopping. Ignored...");
            return;
        }
        mService.getLogger().i(TAG, "STOPPING IAS POLLING...");
        mNextRequest = new PollingStopTask(mEasAccount, this);
        executeNextTaskIfExistsAndThereIsNoRunningTasks();
    }

    /**
     * Restart the IAS polling if it is running: stops it and then starts it again.
     */
    @Override
    public synchronized void restart() {
        // Acts only when RUNNING. stop() submits a stop, so start() then sees state STOPPING with
        // nothing waiting and queues a start; if the stop has not been acknowledged yet, that
        // start waits in mNextRequest until pollingStopAcknowledge submits it.
        if (!isStarted()) {
            mService.getLogger().i(TAG, "RESTARTING IAS POLLING... Polling is not running. Ignoring...");
        } else {
            mService.getLogger().i(TAG, "RESTARTING IAS POLLING...");
            stop();
            start();
        }
    }

    @Override
    public void restartFailedPing(long estimatedDelay) {
        // The estimated delay is ignored; a failed ping is handled by an ordinary restart.
        restart();

    }

    /**
     * Deliberately a no-op, because IAS polling has no client-side ping timeout to reset.
     */
    @Override
    public void resetPingTimeout() {
    }
 
    /**
     * Check whether a request of the given type is waiting to be executed or is currently running
     */
    private boolean isPending(SDTask.Type type) {
        // The waiting request is checked first. When a request is waiting, the running one is not
        // consulted at all.
        boolean result;
        if (mNextRequest != null) {
            result = (type == mNextRequest.getType());
        } else if (mCurrentlyRunningRequest != null) {
            result = (type == mCurrentlyRunningRequest.getType());
        } else {
            result = false;
        }
        return result;
    }
    
    @Override
    public synchronized void enablePush() {
       
        // This only clears the flag and does not start polling; a later start() or subscribe()
        // does that.
        if (!mPushDisabled) {
            mService.getLogger().d(TAG, "ENABLE PUSH... already enabled. Ignored...");
        } else {
            mPushDisabled = false;
            mService.getLogger().d(TAG, "ENABLE PUSH...");
        }
    }

    @Override
    public synchronized void disablePush() {
        
        // The flag is set before stop(), so later start() calls are ignored until push is enabled
        // again.
        if (mPushDisabled) {
            mService.getLogger().d(TAG, "DISABLE PUSH... already disabled. Ignored...");
        } else {
            mService.getLogger().d(TAG, "DISABLE PUSH...");
            mPushDisabled = true;
            stop();
        }
    }
    
    /* --------------------------- Subscription and Unsubscription --------------------------- */

    @Override
    public void subscribe(Folder[] syncableFolders) {
        // Keys are built before super.subscribe. A broken parent chain throws before anything is
        // subscribed, but keys already stored for earlier folders in the batch stay in the map.
        try {
            prepareZ7SpecificFolderKeys(syncableFolders);
            super.subscribe(syncableFolders);
            // subscribe folders in the underlying default ping controller, too
            if (mDefaultPingController != null) {
                mDefaultPingController.subscribe(syncableFolders);
            }
            // restart the polling
            if (!mPushDisabled) {
                // startForced skips start()'s pending and state checks, so a new start request is
                // queued even while polling is running.
                startForced();
            }
        } catch (EasException ex) {
            mService.getLogger().e(TAG, ex.getMessage());
            mService.getLogger().e(TAG, "The whole bunch of " + syncableFolders.length + " folders is ignored! they will never be synced!!!");          
        }
    }
    
    @Override
    public void unsubscribe(Folder[] syncableFolders) { 
        // Keys are removed by server id. The restart below has no effect unless polling is
        // RUNNING.
        super.unsubscribe(syncableFolders);
        for (Folder f : syncableFolders) {
            mZ7SpecificFolderKeys.remove(f.getServerId());
        }
        // unsubscribe folders in the underlying default ping controller, too
        if (mDefaultPingController != null) {
            mDefaultPingController.unsubscribe(syncableFolders);
        }
        // restart the polling
        this.restart();
    }

    private void prepareZ7SpecificFolderKeys(Folder[] syncableFolders) throws EasException {
        // The full stored folder list is needed to resolve parents that are not in the subscribed
        // batch.
        List<Folder> allFolders = mEasAccount.getEasAccountPreferences().getFolderSerializer().restore();
        StringBuilder z7SpecificKey = new StringBuilder();
        String serverId;
        mService.getLogger().i(TAG, "Preparing Z7 Relay specific folder keys for IAS:");
        for (Folder f : syncableFolders) {
            // Clearing the length lets one builder be reused for each folder's key.
            z7SpecificKey.setLength(0); // reuse the StringBuilder
            serverId = f.getServerId();
            // appending the folder for the first time
            z7SpecificKey.append(serverId);
            appendParent(f, allFolders, z7SpecificKey);  
            // store in the collection
            mZ7SpecificFolderKeys.put(f.getServerId(), z7SpecificKey.toString());
            // log the key
            mService.getLogger().i(TAG, " -- EAS serverId: " + f.getServerId() + ", IAS id: " + z7SpecificKey.toString());
        }   
    }
    
    /**
     * Prepends parent ids, one level per recursive call, until a parent id is null, empty or "0".
     * For example, folder 5 with parent 3, whose parent is 0, yields "3/5". A parent missing from
     * allFolders throws EasException with code 35.
     */
    private void appendParent(Folder folder, List<Folder> allFolders, StringBuilder z7SpecificKey) throws EasException {
        boolean parentFolderFound;
        String parentId = folder.getParentId();
        if (parentId != null && !(parentId.length() ==0) && !"0".equals(parentId)) {
            // insert the parent first
            z7SpecificKey.insert(0, '/').insert(0, parentId);
            // find the parent folder and call recursively appendParent()
            parentFolderFound = false;
            for (Folder parentFolder: allFolders) {
                if (parentId.equals(parentFolder.getServerId())) {
                    parentFolderFound = true;
                    appendParent(parentFolder, allFolders, z7SpecificKey);
                    break;
                } 
            }
            if (!parentFolderFound) {
                throw new EasException(
                        35, 
                        "folder with ID="+parentId+" not found! Ignoring sync of the folder: " +z7SpecificKey.toString());              
            }
        }
    }
    
    /**
     * Returns a fresh list of the key values. Its order follows HashMap iteration, not the order
     * of subscription.
     */
    public List<String> getZ7SpecificFolderKeys() {
        List<String> folderIds = new ArrayList<String>(mZ7SpecificFolderKeys.size());
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, " -- IAS polling folders:");
        }
        for (String key: mZ7SpecificFolderKeys.values()) {
            folderIds.add(key);
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "   -- " + key);
            }
        }
        return folderIds;
    }
    
    /**
     * Besides setting RUNNING, this stops the default ping and detaches the traffic observer, but
     * only when a default controller exists. A token mismatch is only logged; the running slot is
     * cleared either way, so the waiting request can be submitted.
     */
    public synchronized void pollingStartAcknowledge(PollingStartTask task) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Polling start acknowledge received");
        }        
        this.mState = STATE_RUNNING;
        if (mDefaultPingController != null) {
            // unregister EasTrafficObserver for this connector
            EasSyncServiceFactory
                .getInstance()
                .getEasService(mEasAccount.getAccountId())
                .getConnector()
                .removeEasTrafficObserver(this);
            // stop the default ping
            if (mDefaultPingController.isStarted()) {
                mDefaultPingController.stop();
            } else {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, TAG, "Cannot stop default ping! Default ping controller elready stopped!");
                }
            }
        } else {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Cannot stop default ping! Default ping controller not found!");
            }
        }
        if (mCurrentlyRunningRequest.getToken() != task.getToken()) {
            Log.e(TAG, "The token of the currently executing task (" +
                        mCurrentlyRunningRequest.getToken() + ") is not the same as the token of acknowledged task (" +
                        task.getToken() + ")");
        }
        mCurrentlyRunningRequest = null;
        executeNextTaskIfExistsAndThereIsNoRunningTasks();
    }

    /**
     * Marks the state STOPPED and frees the slot for the waiting request. Neither the default ping
     * nor the traffic observer is restored here.
     */
    public synchronized void pollingStopAcknowledge(PollingStopTask task) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Polling stop acknowledge received");
        }        
        mState = STATE_STOPPED;
        if (mCurrentlyRunningRequest.getToken() != task.getToken()) {
            Log.e(TAG, "The token of the currently executing task (" +
                        mCurrentlyRunningRequest.getToken() + ") is not the same as the token of acknowledged task (" +
                        task.getToken() + ")");
        }
        mCurrentlyRunningRequest = null;
        executeNextTaskIfExistsAndThereIsNoRunningTasks();
    }
    
    /**
     * Moves the waiting request into the running slot only when that slot is empty. The state is
     * set before submit() so that it already reflects the request in flight.
     */
    private void executeNextTaskIfExistsAndThereIsNoRunningTasks() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "Executing next polling request...");
        }
        if (mCurrentlyRunningRequest == null) {
            if (mNextRequest != null) {
                mCurrentlyRunningRequest = mNextRequest;
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, TAG, "Submitting polling task: " + mNextRequest);
                }
                mNextRequest = null;
                if (mCurrentlyRunningRequest.getType() == SDTask.Type.IAS_POLLING_START) {
                    mState = STATE_STARTING;
                } else if (mCurrentlyRunningRequest.getType() == SDTask.Type.IAS_POLLING_STOP){
                    mState = STATE_STOPPING;
                }
                mCurrentlyRunningRequest.submit(POLLING_REQUEST_TIMEOUT);
            } else {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, TAG, "No request to execute. Ignoring...");
                }
            }
        } else {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "There is currently running request: " + mCurrentlyRunningRequest);
            }
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "Waiting next request: " + mNextRequest);
            }
        }
    }
    
    /* ---------------------------------- Listeners and Identities ----------------------------------- */

    @Override
    public void setPingListener(IPingListener pingListener) {
        // Without a default controller, the listener is dropped and getPingListener returns null.
        if (mDefaultPingController != null) {
            mDefaultPingController.setPingListener(pingListener);
        }
    }

    @Override
    public IPingListener getPingListener() {
        return mDefaultPingController != null ? mDefaultPingController.getPingListener() : null;
    }

    /* ----------------------------------- OLD PING -------------------------------------- */
    
    /**
     * Start the old (non-IAS) ping controller.
     */
    private void startOldNonIASPing() {
        // The default ping is started even if it is already started; the call goes straight to the
        // wrapped controller.
        if (mDefaultPingController != null) {
            mService.getLogger().d(TAG, "STARTING DEFAULT PING...");
            mDefaultPingController.start();
        } else {
            mService.getLogger().e(TAG, "STARTING DEFAULT PING... No default Ping controller found. This must never happen!");
        }
    }
    
    /**
     * stop() is called on the default controller only when it reports being started.
     */
    private void stopDefaultPing() {
        if (mDefaultPingController != null) {
            if (mDefaultPingController.isStarted()) {
                mService.getLogger().i(TAG, "STOPPING DEFAULT PING...");
                mDefaultPingController.stop();
            } else {
                mService.getLogger().i(TAG, "Default Ping controller is already stopped");
            }
        } else {
            mService.getLogger().w(TAG, "No default Ping controller found. This must never happen!");
        }
    }

    @Override
    public void scheduleSinglePingRequest() {
        // Works only in RUNNING, when the default ping is stopped. The traffic observer removed by
        // the start acknowledgement is re-added so that the single ping's traffic reaches the
        // connection manager.
        if (isStarted()) {
            if (mDefaultPingController != null) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "Scheduling a single PING request...");
                }
                // register EasTrafficObserver to the connector
                EasSyncServiceFactory
                    .getInstance()
                    .getEasService(mEasAccount.getAccountId())
                    .getConnector()
                    .addEasTrafficObserver(this);
                
                mDefaultPingController.scheduleSinglePingRequest();                
            } else {
                Log.e(TAG, "Scheduling a single PING request... No default Ping controller found. This must never happen!");
            }
        } else {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "The IAS polling is stopped. Most probably a sync is already running. Ignored...");
            }
        }
        
    }
    
    /* ----------------------------------- EasTrafficObserver ------------------------ */

    @Override
    public void requestSend() {
        // Both traffic callbacks take the same path through easActivityObserved.
        easActivityObserved();
    }

    @Override
    public void responseReceived() {
        easActivityObserved();        
    }
    
    public void easActivityObserved() {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "EAS traffic observed. Triggering the onTransportDataSentOrReceived() on Z7 connection");
        }
        // When the account's service context has no connection manager, the observed traffic is
        // not reported.
        Z7ClientConnectionManager connMgr = mEasAccount.getServiceContext().getConnectionManager();
        if (connMgr != null) {
            connMgr.onTransportDataSentOrReceived();
        }
    }
    
}
