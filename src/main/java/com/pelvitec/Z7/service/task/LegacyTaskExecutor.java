/*
 * Builds SDTask objects for engine jobs, fills their numbered slots and connection mode, and hands
 * them to the TaskManager, returning each task's token. Some tasks are delayed, and feed sync
 * tasks are ordered through a shared priority tracker before they are queued.
 * getAvailableConnectors chains two steps: it cancels a running update-profile task, sends a
 * high-priority one, and submits the connectors task with a 60 second timeout only when that send
 * is delivered. Transport delivery callbacks look tasks up by casting the token to Integer and
 * finish them with an error result. The remote email search methods only log a warning and return
 * -1 or false.
 */
package com.pelvitec.Z7.service.task;

import android.content.Context;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.client.endpoint.EndpointDataTransferListener;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncEventObserver;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncPackage;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

public class LegacyTaskExecutor {

    private static final String TAG = "LegacyTaskExecutor";

    /**
     * Every submit, lookup, cancel and completion in this class goes through this manager.
     */
    private final TaskManager m_taskManager;

    public LegacyTaskExecutor(TaskManager taskManager) {
        m_taskManager = taskManager;
    }

    public SDTask submitSettingSyncTask(Vector dirtyMediators) {
        // Mode 3 is the same value submitUpdateProfile builds for a high-priority task (1 | 2).
        // Slot 1 holds the vector of dirty mediators.
        SDTask task = new SDTask(SDTask.Type.SETTING_SYNC, null);
        task.put(1, dirtyMediators);
        task.setConnectionMode(3);
        m_taskManager.submitTask(task);
        return task;
    }

    public int submitLogSystemInfoTask() {
        SDTask logSystemInfoTask = new SDTask(SDTask.Type.LOG_SYSTEM_INFORMATION, null);
        
        // Run in 15 minutes.
        m_taskManager.submitTaskDelayed(logSystemInfoTask, 1000*60*15);
        
        // The token exists as soon as the task is constructed, so it can be returned before the
        // delayed task runs.
        return logSystemInfoTask.getToken();
     }
    
    public int submitUpdateProfile() {
        // The no-argument form sends no account, observer or listener, at normal priority, which
        // gives connection mode 1.
        return submitUpdateProfile(null, null, null, false);
    }

    public int submitRunnableTask(Runnable runnable) {
    	SDTask task = new SDTask(SDTask.Type.RUNNABLE_TASK, null);
    	// The task needs no connection. The runnable goes in slot 1.
    	task.setConnectionMode(SDTask.NO_CONNECTION);
    	task.put(1, runnable);
    	m_taskManager.submitTask(task);
    	return task.getToken();
    }
    
    
    private int submitUpdateProfile(Z7Account account,
            Z7TransportDeliveryObserver obs /* =null */, CoreTaskListener listener, boolean isHighPriority) {
        SDTask task = new SDTask(SDTask.Type.SEND_UPDATE_PROFILE, account);
        // Bit 2 is added for high priority. For example, isHighPriority true gives 1 | 2 = 3, and
        // false gives 1.
        task.setConnectionMode(1
                | (isHighPriority ? 2 : 0));

        // The observer goes in slot 1 only when one is given, so the task never carries a null
        // observer.
        if (obs != null) {
            task.put(1, obs);
        }

        if (listener != null) {
            task.setCoreTaskListener(listener);
        }

        m_taskManager.submitTask(task);

        return task.getToken();
    }
    
    /**
     * The shared delivery observer. A failure goes through handleTransferResult with FAILED, which
     * attaches SEND_FAILED and finishes the task with Z7_E_FAIL. A timeout attaches SEND_TIMEDOUT
     * directly and finishes the same way. Each token must be an Integer task token.
     */
    private Z7TransportDeliveryObserver mTransportDeliveryObserver = new Z7TransportDeliveryObserver() {
        @Override
        public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "Send Failed");
            }
            handleTransferResult(token, EndpointDataTransferListener.Result.FAILED, true);

        }

        @Override
        public void sendTimedOut(Z7TransportAddress source, Object token) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "Send TimeOut");
            }

            // A null token or a token with no matching task is ignored.
            if (token != null) {
                SDTask task = m_taskManager.getTask((Integer)token);
                if (task != null) {
                    task.put(SDTask.RESULT_DATA, new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT));
                    m_taskManager.doDone(task, Z7Result.Z7_E_FAIL);
                }
            }
        }

        @Override
        public void sendSucceeded(Z7TransportAddress source, Object token) {
            // A successful delivery does not complete the task here. The task is looked up only
            // for the log message.
            SDTask task = m_taskManager.getTask((Integer)token);
            
            if( Z7Logger.isLoggable(Level.FINEST) ) {
                Z7Logger.log(Level.FINEST, TAG, "Send Succeeded " + task);
            }
        }
    };    

    /**
     * t is not submitted by this call. It is queued only from the observer's sendSucceeded, so
     * when the send fails or times out the failure goes to the shared observer and t is never
     * queued.
     */
    public int getAvailableConnectors(final SDTask t, final boolean bSupportsCombinedOther, 
            final List<Integer> requestedScopes) {
        // Send the update profile task first
        
        Z7TransportDeliveryObserver obs = new Z7TransportDeliveryObserver() {
            @Override
            public void sendTimedOut(Z7TransportAddress source, Object token) {                
                mTransportDeliveryObserver.sendTimedOut(source, token);
                
            }
            
            @Override
            public void sendSucceeded(Z7TransportAddress source, Object token) {
                mTransportDeliveryObserver.sendSucceeded(source, token);
                
                // The update profile was delivered, so submit the connectors task.
                    t.put(1, new ArrayList<Integer>(requestedScopes)); 
                    
                    // Whether this connection supports combined "Other" data.
                    t.put(2, bSupportsCombinedOther);
                    m_taskManager.submitTask(t);
                    
                    // Let's add the timeout to this task - 60 seconds.
                    m_taskManager.addTaskTimeout(t, 60000); // Timeout after 60 seconds.   
            }
            
            @Override
            public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
                mTransportDeliveryObserver.sendFailed(source, token, reasonCode);
            }
        };

        // Cancel any update profiles that are currently running.
        SDTask updateTask = m_taskManager.getTaskByType(new SDTask(SDTask.Type.SEND_UPDATE_PROFILE, null));
        // A throwaway task of type SEND_UPDATE_PROFILE is used only as the lookup key. At most one
        // found task is finished as Z7_E_CANCELED.
        if (updateTask != null) {
            m_taskManager.doDone(updateTask, Z7Result.Z7_E_CANCELED);
        }

        // Submit the update profile as high priority.
        submitUpdateProfile(null, obs, t.getListener(), true);

        // The caller gets t's token, not the update-profile token, so it tracks the connectors
        // task.
        return t.getToken();
    }
    
    public int submitUpgradeCheck(boolean requiresResponse,
            boolean includeSilent, boolean forceConnection,
            ServerSettings serverSettings, CoreTaskListener l) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "submitUpgradeCheck l:" + (l != null ? l.getClass().getName() : "null"));
        }
        // A forced check first cancels the queued upgrade check, passing the type's ordinal.
        // Forcing also sets bit 2, giving mode 3 instead of 1.
        if ( forceConnection ) {
            m_taskManager.cancel(SDTask.Type.CHECK_FOR_UPGRADE.ordinal());
        }
        
        SDTask task = new SDTask(SDTask.Type.CHECK_FOR_UPGRADE, null);
            
        // Slot 1 holds includeSilent, slot 2 requiresResponse and slot 3 the server settings.
        task.put(1, includeSilent);
        task.put(2, requiresResponse);
        task.put(3, serverSettings);
        task.setConnectionMode(1 | (forceConnection?2:0) );
        task.setCoreTaskListener(l);
        
        m_taskManager.submitTask(task);
        return task.getToken();
    }

    public int submitCheckForUpdates(Z7Account account, short contentId, CoreTaskListener l) {
        // The short form passes reason 0.
        return submitCheckForUpdates(account, contentId, 0, l);
    }

    public int submitCheckForUpdates(Z7Account account, short contentId, int reason, CoreTaskListener l) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "submitCheckForUpdates: " + contentIdToString(contentId) + " for account " + account);
        }
    
        SDTask task = createCheckForUpdatesTask(account, contentId, reason, l);
        m_taskManager.submitTask(task);
        return task.getToken();
    }

    private String contentIdToString(short contentId) {
        // For example, content id 7 logs as the multiplexer's name for 7 followed by "(7)".
        return Z7TransportMultiplexer.contentIdToString(contentId) + "(" + contentId +")";
    }

    /**
     * Builds the task without queueing it. submitCheckForUpdates does the submit.
     */
    protected SDTask createCheckForUpdatesTask(Z7Account account, short contentId, CoreTaskListener l) {
        return createCheckForUpdatesTask(account, contentId, 0, l);
    }

    protected SDTask createCheckForUpdatesTask(Z7Account account, short contentId, int reason, CoreTaskListener l) {
        SDTask task = new SDTask( SDTask.Type.CHECK_FOR_UPDATES, account);
        // The account is stored both as the task owner and in slot 1. The reason is stored as an
        // int in slot 2 and the content id under CONTENT_ID.
        task.put(1, account);
        task.putInt(2, reason);
        task.put(SDTask.CONTENT_ID, contentId);
        task.setCoreTaskListener(l);
        task.setConnectionMode(3);
        return task;
    }

    public int submitDownloadMailBodyTask(OutputStream os, Z7Account account, long messageId,
        Z7SyncItemIdentifier nativeId, Z7PartialSyncDataInfo bodyInfo, int offset, int chunkSize,
        boolean downloadFully, String contentType, CoreTaskListener l) {

        return submitDownloadMailBodyTask(os, account, messageId, nativeId, bodyInfo, offset, chunkSize,
                downloadFully, contentType, l, 0);
    }

    public int submitDownloadMailBodyTask(OutputStream os, Z7Account account, long messageId,
        Z7SyncItemIdentifier nativeId, Z7PartialSyncDataInfo bodyInfo, int offset, int chunkSize,
        boolean downloadFully, String contentType, CoreTaskListener l, long delayMillis) {

        SDTask task = createDownloadMailBodyTask(os, account, messageId, nativeId, bodyInfo, offset, chunkSize,
                downloadFully, contentType, l);
        // Zero or a negative delay submits at once. The overload without a delay passes 0.
        if ( delayMillis <= 0 ) {
            m_taskManager.submitTask(task);
        } else {
            m_taskManager.submitTaskDelayed(task, delayMillis);
        }
        return task.getToken();
    }

    protected SDTask createDownloadMailBodyTask(
        OutputStream os, Z7Account account, long messageId, Z7SyncItemIdentifier nativeId,
        Z7PartialSyncDataInfo bodyInfo, int offset, int chunkSize, boolean downloadFully,
        String contentType, CoreTaskListener l) {

        SDTask task = new SDTask( SDTask.Type.DOWNLOAD_MAIL_BODY, account);
        // Slot layout: 14 native id, 15 message id, 13 body info, 4 offset, 5 chunk size, 6 output
        // stream, 12 downloadFully, 16 content type.
        task.put(14, nativeId);
        task.put(15, Long.valueOf(messageId));
        task.put(13, bodyInfo);
        task.put(4, Integer.valueOf(offset));
        task.put(5, Integer.valueOf(chunkSize));
        task.put(6, os);
        task.put(12, downloadFully);
        task.put(16, contentType);
        task.setConnectionMode(3);
        task.setCoreTaskListener(l);        
        return task;
    }

    public int submitDownloadAttachmentTask(Z7Account account, int messageId, int attachmentId,
            int attachmentPos, String path) {
        SDTask task = new SDTask(SDTask.Type.ATTACHMENT_DOWNLOAD, account);
        // account is dereferenced here, so it must not be null. Slots 1 to 5 hold the account id,
        // message id, attachment id, position and path.
        task.put(1, account.getAccountId());
        task.put(2, messageId);
        task.put(3, attachmentId);
        task.put(4, attachmentPos);
        task.put(5, path);
        task.setConnectionMode(3);
        m_taskManager.submitTask(task);
        return task.getToken();
    }
    
    /**
    * Sends a nack details GET request.
    *
    * @param nack the nack code.
    * @return task token.
    */
    public int submitGetNackDetails(Z7Account account, byte nack)  {
        SDTask task = new SDTask(SDTask.Type.NACK_DETAILS, account);
        // The listener comes from the account's provisioning content handler, so account must not
        // be null.
        task.put(1, new Byte(nack));
        task.setConnectionMode(SDTask.USE_CONNECTION);
        task.setCoreTaskListener(account.getServiceContext().getProvisioningContentHandler());
        m_taskManager.submitTask(task);
        return task.getToken();
    }

    public int submitSyncPendingChanges(Z7Account account, SDSyncServiceInfo service, boolean highPriorityChange) {
        SDTask task = createSyncPendingChangesTask(account, service, highPriorityChange);
        m_taskManager.submitTask(task);

        return task.getToken();
    }

    protected SDTask createSyncPendingChangesTask(Z7Account account, SDSyncServiceInfo service, boolean highPriorityChange) {
        SDTask task = new SyncPendingChangesTask(account, service);
        // High priority uses mode 3. Otherwise the task uses the plain USE_CONNECTION mode.
        if (highPriorityChange) {
            task.setConnectionMode(3);
        } else {
            task.setConnectionMode(SDTask.USE_CONNECTION);
        }

        return task;
    }

    public int submitContactSearchTask(Z7Account account, String searchString, CoreTaskListener listener) {
        SDTask task = new SDTask(SDTask.Type.CONTACT_SEARCH, account);
        task.setCoreTaskListener(listener);
        task.put(2, searchString);
        task.setConnectionMode(3);
        m_taskManager.submitTask(task);
        return task.getToken();
    }

    public int submitRemoteEmailSearchTask(Z7Account account, String text, int[] folderId, boolean rebuild,
            boolean deepTraversal, String range) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, TAG, "Not Supported");
        }
        // -1 is returned in place of a token.
        return -1;
    }
    
    public int submitRemoteEmailSearchTask(Z7Account account, String text, int[] folderId, 
        String conversationId, String minDate, String maxDate,
        boolean rebuild, boolean deepTraversal, String range, int truncSize, boolean htmlBody, boolean needAllOrNone) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, TAG, "Not Supported");
        }
        return -1;
    }
    
    public void clearRemoteEmailSearchResult(Z7Account account) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, TAG, "Not Supported");
        }
    }

    public boolean cancelRemoteEmailSearch(Z7Account account) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, TAG, "Not Supported");
        }
        return false;
    }
    
    public int submitRollLogsTask(Context context) {
        SDTask task = new SDTask(SDTask.Type.ROLL_LOGS, null);
        task.setConnectionMode(SDTask.NO_CONNECTION);
        task.put(1, context);
        m_taskManager.submitTask(task);
        return task.getToken();
    }

    /**
     * A null token or an unknown task is ignored. When getErrorCode gives null, the result stays
     * Z7_OK. For example, FAILED maps to Z7_ERR_SEND_FAILED and finishes the task with Z7_E_FAIL.
     * With shouldDoDone false, only the error is attached.
     */
    private void handleTransferResult(Object token, EndpointDataTransferListener.Result r, boolean shouldDoDone) {
        if (token != null) {
            SDTask task = m_taskManager.getTask((Integer)token);
            if (task != null) {
                Z7Result result = Z7Result.Z7_OK;
                Z7ErrorCode error = getErrorCode(r);
                if (error != null) {
                    task.put(SDTask.RESULT_DATA, new Z7Error(error));
                    result = Z7Result.Z7_E_FAIL;
                }
                if (shouldDoDone) {
                    m_taskManager.doDone(task, result);
                }
            }
        }
    }

    private Z7ErrorCode getErrorCode(EndpointDataTransferListener.Result result) {
        Z7ErrorCode ret = null;
        // Any Result other than FAILED or TIMEOUT yields null, which handleTransferResult treats
        // as success.
        switch (result) {
            case FAILED :
                ret = Z7ErrorCode.Z7_ERR_SEND_FAILED;
                break;
            case TIMEOUT :
                ret = Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT;
                break;
        }
        return ret;
    }
    
    /**
     * Shared with outside code through getFeedSyncTracker. submitStartSyncDataTask locks on this
     * object while it uses it.
     */
    private SyncTaskPriorityTracker m_FeedSyncTracker = new SyncTaskPriorityTracker();
    
    @Deprecated
    public SyncTaskPriorityTracker getFeedSyncTracker() {
        return m_FeedSyncTracker;
    }
    
    /**
     * Add a START SYNC DATA task to the queue.
     * Feed tasks get a sub-priority from the feed tracker; only the highest
     * priority is submitted right away, the others are handed to the tracker.
     */
    public synchronized int submitStartSyncDataTask(Z7Account currAcct, short contentId, Object token,
            Z7TransportPacketHeader header,
            byte[] contentData, int callType) {


        // Slot 2 holds the content id widened to int, slot 3 the transport token, slot 4 the
        // header, slot 5 the raw data and slot 6 the call type.
        SDTask task = new SDTask(SDTask.Type.START_PROCESS_SYNC_DATA, currAcct);
        task.putInt(2, (int)contentId);
        task.put(3, token);
        task.put(4, header);
        task.put(5, contentData);
        task.putInt(6, callType);
        
        
        // If this is a feed, package the priority.
        if( currAcct.isFeedScope() ) {
            // The method already locks this executor. Locking the tracker as well, since it is
            // handed out by getFeedSyncTracker, keeps the count increment, priority read and
            // hand-off together as one step.
            synchronized(m_FeedSyncTracker)
            {
                // Increase the task count.
                m_FeedSyncTracker.incrementTaskCount();
                int nxtP = m_FeedSyncTracker.getNextPriority();
                task.setSubPriority(nxtP);

                Z7Logger.i(TAG, "[SyncTrack] " + contentId + " Next Priority " + nxtP );

                // If it's the highest priority just submit it.
                if( nxtP == 100 ) {
                    // Only sub-priority 100 is queued here. Any other value, for example 90, is
                    // left with the tracker and is not submitted by this method.
                    m_taskManager.submitTask(task);
                }
                else
                {
                    m_FeedSyncTracker.addTask(task);
                }
            }
        }
        else
        {            
            // If we're not a feed, just submit the task.
            m_taskManager.submitTask(task);
        }
        
        // The token is returned even when the tracker holds the task.
        return task.getToken();
    }
    
    
    public int activateService(Z7Account accunt, int contentId, int toState, boolean isCommit) { 
        SDTask task = new SDTask (SDTask.Type.ACTIVATE_SERVICE, accunt);
        // Mode 3 is used. The content id is stored under CONTENT_ID as a boxed int here, not a
        // short.
        task.setConnectionMode(3);
        
        task.put(SDTask.CONTENT_ID, contentId);
        task.put(3, toState);
        task.put(4, isCommit);
        
        m_taskManager.submitTask(task);
        return task.getToken();
    }
    
    /**
     * This is the internal method called when we receive a check for update request.
     */
    protected final void checkForUpdates(Z7Account account, short contentId, final int updateReason) {
        Z7Logger.v(TAG, "Checking updates for account " + account.m_name);

        // Each Short id is unboxed when compared with contentId, so values are compared, not
        // references. For contentId 3, only handler 3 reaches doCheckForUpdates.
        for (Short handlerId : account.getSyncContentHandlerIds()) {
            // A content id of 0 means all services; otherwise only the requested one.
            if (contentId != 0 && handlerId != contentId) {
                Z7Logger.v(TAG, "skipping checkUpdate to service " + handlerId + "requested:" + contentId);
                continue;
            }

            // Each matching handler gets its own call, and so its own observer and its own done
            // callback.
            doCheckForUpdates(account, handlerId, updateReason);
        }
    }

    protected void doCheckForUpdates(final Z7Account account, final short contentId, final int reason) {
        Z7Logger.v(TAG, "doCheckForUpdates: account=" + account + "; contentId="
            + contentId + "; reason=" + reason);

        // Attach observer for sync-package-delivery, dispatching the sync done callback once
        final SDSyncContentHandlerImpl syncContentHandler = (SDSyncContentHandlerImpl) account
                .getSyncContentHandler(contentId);
        // When the account has no handler for this id, nothing is checked and no callback is sent.
        if (syncContentHandler != null) {
            final ClientContext context = account.getClientContext();
                // The observer is attached before checkForUpdates runs, so a delivery notification
                // raised by that call can reach it.
                syncContentHandler.addSyncEventObserver(new Z7SyncEventObserver() {
                    @Override
                    public void syncPackageReceived(Z7SyncPackage syncPackage) {
                    }

                    @Override
                    public void syncPackageDeliveryNotification(
                            Z7SyncPackage syncPackage, Z7Result res) {
                        Z7Logger.d(TAG, "syncPackageDeliveryNotification " + res);
                        CallbackHandler cbHandler = context.getCallbackHandler();
                        // The SYNC_DONE event carries account.m_id and is dispatched to the
                        // account's client id.
                        cbHandler.dispatchCallback(
                            cbHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getEventId(), account.m_id),
                            account.getClientId());
                        // The observer removes itself after the first delivery notification, so
                        // each doCheckForUpdates call sends at most one done callback. Received
                        // packages are ignored.
                        syncContentHandler.removeSyncEventObserver(this);
                    }
                });
                syncContentHandler.checkForUpdates(reason);
        }
    }
}
