/*
 * Turns account events into task submissions for one EAS account. These cover the login steps,
 * folder hierarchy and content syncs, sending email, GAL and remote mail search, single pings and
 * settings sync. Most schedule methods build a task that holds this handler and submit it, and the
 * tasks reach account state through getAccount. Content-sync methods read the stored folder list
 * from the folder serializer, keep the syncable folders and sort folders of type 2 to the front.
 * For a ping-triggered change, a hierarchy sync runs first, and its listener then schedules the
 * content sync with folderHierarchySyncDone set to true.
 */
package com.pelvitec.Z7.service.eas;

import android.text.TextUtils;

import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymapping.SyncKeyMapper;
import com.pelvitec.Z7.service.eas.task.EasFolderSyncListener;
import com.pelvitec.Z7.service.eas.task.Z7AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7FolderSyncTask;
import com.pelvitec.Z7.service.eas.task.Z7GalTask;
import com.pelvitec.Z7.service.eas.task.Z7SearchMailTask;
import com.pelvitec.Z7.service.eas.task.Z7SendEmailTask;
import com.pelvitec.Z7.service.eas.task.Z7SettingInitSyncTask;
import com.pelvitec.Z7.service.eas.task.Z7SettingSyncTask;
import com.pelvitec.Z7.service.eas.task.Z7SyncTask;
import com.pelvitec.Z7.service.eas.task.Z7ValidateAccountTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.eas.protocol.entity.EasSyncKeyContainer;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.provision.ProvisionData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class EasEventHandler {
    private static final String TAG = "EasEventHandler";
    
    /**
     * The only state the handler holds; every task built here reaches preferences, the task
     * manager and the sync service through it.
     */
    private EASAccount mEasAccount;

    protected EasEventHandler(EASAccount easAccount) {
        mEasAccount = easAccount;
    }
    
    public EASAccount getAccount() {
        return mEasAccount;
    }
    
    public void scheduleValidateAccount(RelayLoginNotificationInfo relayLoginNotificationInfo) {
        new Z7ValidateAccountTask(relayLoginNotificationInfo, this).submit();
    }

    /**
     * Pull policies from the Exchange server.
     */
    public void scheduleDownloadPolicies(RelayLoginNotificationInfo relayLoginNotificationInfo) {
        new Z7DownloadPoliciesTask(relayLoginNotificationInfo, this).submit();
    }

    /**
     * Acknowledge to Exchange server that policies were applied successfully.
     */
    public void scheduleAcknowledgePolicies(RelayLoginNotificationInfo relayLoginNotificationInfo) {
        // The policies are read from account preferences when this is scheduled, so the
        // acknowledge task carries whatever was stored at that moment.
        ProvisionData provisionData = getAccount().getEasAccountPreferences().getAccountPolicies();
        new Z7AcknowledgePoliciesTask(relayLoginNotificationInfo, this, provisionData).submit();
    }

    /**
     * Prepare for client settings synchronization.
     */
    public void scheduleSettingInitSync(RelayLoginNotificationInfo relayLoginNotificationInfo) {
        // Servers at protocol 2007 or later get a setting init sync task, which receives the login
        // info to continue the chain; older servers skip it and finalize the login here.
        if (!mEasAccount.getActiveSyncService().getConnectionManager().getEasConnectionInfo()
                .isProtocolVersionUnder2007()) {
            new Z7SettingInitSyncTask(relayLoginNotificationInfo, this).submit();
        } else {
            // For EAS protocol under 2007, just go through to remain login process.
            finishRelayLogin(relayLoginNotificationInfo);
        }
    }

    /**
     * The login always finalizes, but the login-finished notification is raised only when the info
     * marks a first registration, so later logins finish without it.
     */
    protected void finishRelayLogin(RelayLoginNotificationInfo relayLoginNotificationInfo) {
        mEasAccount.finalizeEasLoginProcess(relayLoginNotificationInfo);
        if (relayLoginNotificationInfo.isFirstRegistration()) {
            mEasAccount.notifyLoginProcessFinished(true);
        }
    }

    /**
     * It schedules performing folder hierarchy sync task and notifies the listener object
     * after the task has finished its execution.
     * 
     * @see Z7FolderSyncTask
     * @param folderSyncListener is the listener object that gets notification about the folder sync task.
     */
    public void scheduleFolderSync(EasFolderSyncListener folderSyncListener) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folder hierarchy sync.");
        }
        
        (new Z7FolderSyncTask(this, folderSyncListener)).submit();
    }

    public void scheduleFolderSync() {
        // A request source of 0 is the default used by the no-argument form.
        scheduleFolderSync(0);
    }

    public void scheduleFolderSync(int requestSource) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folder hierarchy sync.");
        }
        
        (new Z7FolderSyncTask(this, null, requestSource)).submit();
    }

    public void scheduleFolderSyncFromPingController(Folder[] folders) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folder hierarchy sync from PING controller");
        }

        // The listener keeps the ping's folders so that, once the hierarchy sync ends, content
        // sync targets just those folders.
        Z7FolderSyncTask sdFolderSyncTask = new Z7FolderSyncTask(this, new FolderSyncListenerTriggeredFromPingController(folders));
        sdFolderSyncTask.submit();
    }

    /**
     * This method is supposed to be used only by the PING controller to perform synchronization of the subscribed folders after getting notification from the server.
     * 
     * @param list is the list of the subscribed folders that should be sync.
     * @param alreadyHasChanges indicates if there was changes in any of the subscribed folders.
     * @param folderHierarchySyncDone indicates if the system has already executed the folder hierarchy sync and does not need to repeat it.
     */
    public void scheduleSyncFromPingController(Collection<? extends  Folder> list, boolean alreadyHasChanges, boolean folderHierarchySyncDone) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folders array sync from PING controller: alreadyHasChanges=" + alreadyHasChanges + ", folderHierarchySyncDone=" + folderHierarchySyncDone);
        }

        Z7SyncTask syncTask = new Z7SyncTask(list, this);
        // Marks the task as ping-triggered and hands it the two flags so the task can decide
        // whether the hierarchy sync or a change check can be skipped.
        syncTask.setTriggeredFromPingController(true, alreadyHasChanges, folderHierarchySyncDone);
        syncTask.submit();
    }

    public void scheduleSync(Collection<? extends Folder> list) {
        scheduleSync(list, 0);
    }

    public void scheduleSync(Collection<? extends Folder> list, int requestSource) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folder content sync");
        }
        
        new Z7SyncTask(list, this, requestSource).submit();
    }

    public boolean scheduleInitContentSync(int requestSource) {
        // A folder is queued when it is syncable and either has no usable sync key (null, empty or
        // the initial key), meaning it needs an initial sync, or has a real key but is flagged out
        // of sync. For example, syncable folders A with the initial key, B with a real key and out
        // of sync, and C with a real key and in sync give a list of A and B.
        List<Folder> list = getFolderSerializer().restore();
        if (list != null) {
            LinkedList<Folder> syncList = new LinkedList<Folder>();
            SyncKeyMapper keyMapper = getAccount().getEasAccountPreferences().getSyncKeyMapper();
            for (Folder folder : list) {
                if (folder.isSyncable()) {
                    String syncKey = keyMapper.getSyncKey(folder.getServerId());
                    // TextUtils.isEmpty treats both null and the empty string as missing, so a
                    // folder never synced before falls into the initial-sync branch.
                    if (!TextUtils.isEmpty(syncKey) && !syncKey.equals(EasSyncKeyContainer.INITIAL_SYNC_KEY)) {
                        if (folder.isOutofSync()) {
                            if (Z7Logger.isLoggable(Level.FINE)) {
                                Z7Logger.log(Level.FINE, TAG, "folder '" + folder.getDisplayName() + "' is out of sync.");
                            }
                            syncList.add(folder);
                        }
                    } else {
                        if (Z7Logger.isLoggable(Level.FINE)) {
                            Z7Logger.log(Level.FINE, TAG, "schedule initial sync for folder '" + folder.getDisplayName() + "'");
                        }
                        syncList.add(folder);
                    }
                }
            }
            // Move primary inbox in front of others.
            Collections.sort(syncList, new Comparator<Folder>() {
                @Override
                public int compare(Folder f1, Folder f2) {
                    // Folders of type 2 map to 0 and all others to 1, so the difference is -1, 0
                    // or 1. Collections.sort is stable, so for [X, type 2 folder, Y] the result is
                    // [type 2 folder, X, Y], with the other folders keeping their stored order.
                    return (f1.getType() == 2 ? 0 : 1) - (f2.getType() == 2 ? 0 : 1);
                }
            });
            // Returns true only when at least one folder was queued; a null stored list or a list
            // with nothing to sync submits no task and returns false.
            if (!syncList.isEmpty()) {
                scheduleSync(syncList, requestSource);
                return true;
            }
        }
        return false;
    }

    public void scheduleContentSync(boolean triggeredFromPingController, boolean alreadyHasChanges, boolean folderHierarchySyncDone) {
        scheduleContentSync(triggeredFromPingController, alreadyHasChanges, folderHierarchySyncDone, 0);
    }

    public void scheduleContentSync(boolean triggeredFromPingController, boolean alreadyHasChanges, boolean folderHierarchySyncDone, int requestSource) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - execute sync of all syncable folders");
        }

        // A null list means no folder hierarchy has been stored yet.
        List<Folder> list = getFolderSerializer().restore();

        if (list == null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "To syncable folders found. Probably the first sync attempt.");
            }
            // Passing null selects the listener overload, because an int parameter cannot take
            // null, so the hierarchy sync is submitted with no listener.
            scheduleFolderSync(null);
        } else {
            LinkedList<Folder> syncList = new LinkedList<Folder>();
            // Unlike scheduleInitContentSync, every syncable folder is queued regardless of its
            // sync key or out-of-sync flag.
            for (Folder folder : list) {
                if (folder.isSyncable()) {
                    syncList.add(folder);
                }
            }
            // Move primary inbox in front of others.
            Collections.sort(syncList, new Comparator<Folder>() {
                @Override
                public int compare(Folder f1, Folder f2) {
                    return (f1.getType() == 2 ? 0 : 1) - (f2.getType() == 2 ? 0 : 1);
                }
            });
            
            // Ping-triggered requests go through the ping path with their flags; the request
            // source is used only on the other path.
            if (triggeredFromPingController) {
                scheduleSyncFromPingController(syncList, alreadyHasChanges, folderHierarchySyncDone);
            } else {
                scheduleSync(syncList, requestSource);
            }
        }
    }

    private FolderSerializer getFolderSerializer() {
        // Looked up from preferences on every call rather than cached here.
        return getAccount().getEasAccountPreferences().getFolderSerializer();
    }

    /**
     * Implementation of the <code>EasFolderSyncListener</code> to perform email sync for the subscribed
     * folders. The class is used for performing email sync of the subscribed folders triggered by the
     * PING controller.
     * 
     * @see {@link EasFolderSyncListener}, and {@link EasEventHandler#scheduleFolderSync(EasFolderSyncListener)}.
     */
    private class FolderSyncListenerTriggeredFromPingController implements EasFolderSyncListener {

        /**
         * May be null or contain null entries; setSyncFolders only logs them, and
         * folderSyncFinished treats a null or empty array as "sync all".
         */
        private Folder[] m_syncList;

        public FolderSyncListenerTriggeredFromPingController(Folder[] folders) {
            setSyncFolders(folders);
        }

        public void setSyncFolders(Folder[] syncList) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "setSyncFolders()");
            }
            
            if (syncList == null) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "The folders list is NULL");
                }
            } else {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "The folders list:");
                }
                
                for (Folder f : syncList) {
                    // Null entries are logged but kept in the stored array.
                    if (f == null) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, TAG, " -- Folder is NULL in List!");
                        }
                    } else {
                        if (Z7Logger.isLoggable(Level.FINE)) {
                            Z7Logger.log(Level.FINE, TAG, " -- " + f.getServerId() + ", " + f.getCollectionClass());
                        }
                    }                   
                }
            }
            
            m_syncList = syncList;
        }

        @Override
        public void folderSyncFinished(boolean hasChanges) {
            // With no specific folders, every syncable folder is synced through the ping path;
            // otherwise only the given ones are. Both calls forward hasChanges as
            // alreadyHasChanges and mark the hierarchy sync as done, since this runs after it.
            if (m_syncList == null || m_syncList.length == 0) {
                scheduleContentSync(true, hasChanges, true);
            } else {
                scheduleSyncFromPingController(Arrays.asList(m_syncList), hasChanges, true);
            }
        }
    }

    public void scheduleEmailSend(EmailMessage email, int sourceMessageId) {
        new Z7SendEmailTask(email, sourceMessageId, this).submit();
    }

    /**
     * Submits a Z7GalTask task for execution with its connection mode set.
     * 
     * @param query the data that will be used to search the GAL
     */
    public int scheduleGalRequest(String query) {
        Z7GalTask task = new Z7GalTask(this, query);
        // The connection mode is set before submit so the task runs with it.
        task.setConnectionMode(3);
        task.submit();
        // The token is read after submission and returned so the caller can match later results to
        // this request.
        return task.getToken();
    }

    /**
     * Submit task to perform remote search in specific mailboxes or all mailboxes.
     * 
     * @param query is the string used for query.
     * @param requestedFolders is the array of folder ids of the Exchange folders to search into.
     * @return is the search task id.
     * @see Z7SearchMailTask
     */
    public int scheduleRemoteEmailSearch(String query, int[] requestedFolders, boolean rebuildResults, boolean deepTraversal, String bodyPreferenceRule) {        
        Z7SearchMailTask searchTask = new Z7SearchMailTask(query, requestedFolders, this);
        searchTask.setRebuildResultsOption(rebuildResults);
        searchTask.setDeepTraversalOption(deepTraversal);
        searchTask.setRangeOption(bodyPreferenceRule);
        // The search is always configured with both HTML content options off, whatever the caller
        // asked for.
        searchTask.setHtmlContent(false, false);
        searchTask.setConnectionMode(3);
        
        TaskManager taskManager = getAccount().getServiceContext().getTaskManager();
        // The search goes straight to the task manager, and then a 135000 ms (135 second) timeout
        // is registered for it; the timeout registration follows submission.
        taskManager.submitTask(searchTask);
        taskManager.addTaskTimeout(searchTask, 135000L);
        
        return searchTask.getToken();
    }

    public int scheduleRemoteEmailSearch(String query, int[] requestedFolders, String conversationId, String from, String to, boolean rebuildResults, boolean deepTraversal, String bodyPreferenceRule, int mimeTruncation, boolean mimeSupported, boolean attachments) {        
        Z7SearchMailTask searchTask = new Z7SearchMailTask(query, requestedFolders, conversationId, from, to, this);

        // This overload passes all result options in one call and also narrows the search by
        // conversation, sender and recipient.
        searchTask.setOptions(rebuildResults, deepTraversal, bodyPreferenceRule, mimeTruncation, mimeSupported, attachments);

        searchTask.setConnectionMode(3);
        
        TaskManager taskManager = getAccount().getServiceContext().getTaskManager();
        taskManager.submitTask(searchTask);
        taskManager.addTaskTimeout(searchTask, 135000L);
        
        return searchTask.getToken();
    }

    /**
     * Cancel schedule remote email search.
     */
    public boolean scheduleCancelRemoteEmailSearch() {
        TaskManager taskManager = getAccount().getServiceContext().getTaskManager();
        // Returns the task manager's result for cancelling the EAS email search.
        return taskManager.cancelEASSearchEmail();
    }

    /**
     * Submits a schedule for delayed connection to the server.
     */
    public void scheduleDelayedPing() {
        getAccount().scheduleDelayedPing();
    }

    /**
     * Starts a task to make single PING request.
     */
    public void scheduleSinglePingRequest() {
        TaskManager taskManager = getAccount().getServiceContext().getTaskManager();
        
        // When an EAS sync is already running for this account, the request is only logged and no
        // ping is started.
        if (taskManager.isEASSyncRunning(getAccount())){
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "EAS sync is already running. IAS notification ignored.");
            }
        }
        else {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "Scheduling a single PING request");
            }

            // The sync service is looked up by this account's id in the shared factory, and its
            // ping controller issues the single request.
            EasSyncService easService = EasSyncServiceFactory.getInstance().getEasService(mEasAccount.m_id);
            IPingController pingController = easService.getPingController();
            pingController.scheduleSinglePingRequest();
        }
    }

    /**
     * Schedule the task of EAS client setting synchronization.
     */
    public void scheduleSettingSync(boolean isRetrieving, boolean isManual, int contentType) {
        new Z7SettingSyncTask(this, isRetrieving, isManual, contentType)
                .submit();
    }

    /**
     * Schedule setting sync for EAS vacation reply command.
     * 
     * @see EasEventHandler#scheduleSettingSync(boolean, boolean, int)
     */
    public void scheduleSettingSync(boolean isRetrieving, boolean isManual, int contentType, VacationReply vacationReply) {
        new Z7SettingSyncTask(this, isRetrieving, isManual, contentType, vacationReply)
                .submit();
    }
}
