/*
 * Runs one folder hierarchy sync for an account. execute cancels pending pings and reconnects,
 * stops the ping controller and sends a request carrying the stored hierarchy sync key. When the
 * run ends, handleSDTaskFinished takes one of two paths. If handleTaskSpecificExceptions flagged a
 * bad key or code 400, it reschedules the hierarchy sync. Otherwise it stores the new key, applies
 * added, changed and deleted folders through a mapper picked per folder, and schedules content
 * sync. mSyncReason is a bit set that goes into every status callback and every rescheduled sync,
 * and isDuplicate and merge compare or combine queued tasks by those bits.
 */
package com.pelvitec.Z7.service.eas.task;

import android.os.Bundle;
import android.util.Log;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.entity.CalendarFolderMapper;
import com.pelvitec.Z7.service.eas.entity.FolderMapper;
import com.pelvitec.Z7.service.eas.keymapping.SyncKeyMapper;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.EmailReportHelper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.protocol.entity.EasSyncKeyContainer;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class Z7FolderSyncTask extends Z7EasTask {

    /**
     * Bit set of sync reasons; merge ORs other tasks' bits into it, and it is passed unchanged to
     * rescheduled syncs and to every callback bundle.
     */
    private int mSyncReason;
    /**
     * Set only by handleTaskSpecificExceptions; read when the task finishes to choose rescheduling
     * over reading the response.
     */
    private boolean mResyncNeeded = false;
    private final EASAccountPreferences mPrefs;
    /**
     * General mapper; selectFolderMapper returns it for every folder type except 8 and 13, which
     * go to m_calendarFolderMapper.
     */
    private FolderMapper m_folderMapper;
    private FolderMapper m_calendarFolderMapper;
    
    /**
     * May be null; it is called only when the response carries a command list.
     */
    private EasFolderSyncListener m_easFolderSynclistener; 
    
    public Z7FolderSyncTask(EasEventHandler easEventHandler, EasFolderSyncListener folderSyncListener) {
        // Reason 0 sets no bits, so isDuplicate on any other folder sync task the base class
        // accepts treats this task as already covered.
        this(easEventHandler, folderSyncListener, 0);
    }
    public Z7FolderSyncTask(EasEventHandler easEventHandler, EasFolderSyncListener folderSyncListener, int syncReason) {
        super(SDTask.Type.EAS_FOLDER_SYNC, easEventHandler);
        mSyncReason =  syncReason;
        mPrefs = getEasAccount().getEasAccountPreferences();

        m_folderMapper = new FolderMapper(getEasAccount());
        m_calendarFolderMapper = new CalendarFolderMapper(getEasAccount());
        
        m_easFolderSynclistener = folderSyncListener;
    }

    @Override
    public void execute() {
    	// cancel any pending pings and reconnects
    	getEasAccount().cancelDelayedPing();
    	getEasAccount().cancelDelayedReconnect();
    	
        final EasSyncRequest<Folder> folderHierarchyRequest = new EasSyncRequest<Folder>();
        // The key is read fresh on each execute, so a rescheduled task picks up whatever key was
        // stored after the previous failure.
        folderHierarchyRequest.setSyncKey(mPrefs.getSyncKeyMapper().getFolderHierarchySyncKey());
        
        final EasSyncService syncService = getSyncService();
        
        // If the service or its ping controller is missing, no request is sent, no callback is
        // dispatched and handleSDTaskFinished has nothing to read.
        if (syncService != null && syncService.getPingController() != null) {
        	// Status 1 is sent before the ping controller is stopped and the request is queued.
        	dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED, 1);
        	syncService.getPingController().stop();

        	ExchangeSyncTask folderSyncTask = new ExchangeSyncTask(folderHierarchyRequest);
        	if (getEasAccount().isHotmail()) {
        		folderSyncTask.setAttachmentPathCalculator(new AttachmentPathCalculator(getEasAccount()));
        	}
        	executeEasTask(folderSyncTask);
        } else {
            if (Z7Logger.isLoggable(Level.FINE))
                Z7Logger.log(Level.FINE, "Z7EasTask", "account was probably deleted. Cannot find sync service or ping controller");
        }
    }

    @Override
    protected void handleSDTaskFinished() {
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, "Z7EasTask", "Folder hierarchy sync finished.");
        
        // On this path the response is never read, so neither the hierarchy key nor any folder is
        // changed.
        if (mResyncNeeded) {
            if (Z7Logger.isLoggable(Level.FINE))
                Z7Logger.log(Level.FINE, "Z7EasTask", "resync of the folder hierarchy needed");
            //schedule folder hierarchy sync with correct sync key (either 0 or correct)
            getEasEventHandler().scheduleFolderSync(mSyncReason);
            dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED, 3);
        } else {
            // set sync time
            // we still set sync key here, in spite of invalid sync key procedure.
            // it's possible, that the sync was performed, but the reply has lost.
            // we could get it only by registering for result, but currently it's
            // not required, so proceed simpler here.
            getEasAccount().setLastFolderSyncTime(System.currentTimeMillis());
        
            // Assumes the base task stored an EasSyncResponse<Folder> under RESULT_DATA; its key
            // is saved even when the command list turns out to be null.
            final EasSyncResponse<Folder> response = (EasSyncResponse<Folder>) get(SDTask.RESULT_DATA);
            mPrefs.getSyncKeyMapper().putFolderHierarchySyncKey(response.getSyncKey());
    
            final ExchangeSyncContent<Folder> foldersList = response.getCommands();
            // A null command list is treated as an invalid response; the new key has already been
            // stored by then.
            if (foldersList != null) {
            	
            	// Core services and the mail data store are initialised on every response with
            	// commands, even one with no changes, before folders are saved.
            	getEasAccount().initCoreServices();
				getAccount().initDataStoreAndSyncHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
				
                if (foldersList.hasChanges()) {
                	saveContent(foldersList);
                }
                
				if (m_easFolderSynclistener != null) {
					// The listener learns only whether this batch had changes, after they are
					// saved.
					m_easFolderSynclistener.folderSyncFinished(foldersList.hasChanges());
				}
                
                //schedule sync for each folder (without processing new sync keys)
                if (Z7Logger.isLoggable(Level.FINE))
                    Z7Logger.log(Level.FINE, "Z7EasTask", "Schedule content sync...");
                getEasEventHandler().scheduleContentSync(false, false, true, mSyncReason);
                // Status 2 is dispatched only on this path, after content sync is scheduled.
                dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED, 2);
                
            } else {
                if (Z7Logger.isLoggable(Level.WARNING))
                    Z7Logger.log(Level.WARNING, "Z7EasTask", "folder sync received invalid response, schedule delayed reconnect.");
                // A delayed reconnect plus status 3 is the only reaction here; no new hierarchy
                // sync is scheduled.
                getEasAccount().scheduleEasDelayedReconnect();
                dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED, 3);
            }
        }
    }
    
    /**
     * Applies new items, then changes, then deletions, each through the mapper for its folder
     * type, and only then passes the whole batch to the folder serializer and reports the new
     * folders.
     */
    private void saveContent(final ExchangeSyncContent<Folder> foldersList) {
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "Z7EasTask", "Folder hierarchy has changed. Saving...");
        final SyncKeyMapper syncKeyMapper = getEasAccount().getEasAccountPreferences().getSyncKeyMapper();
        for (Folder folder : foldersList.getNewItems()) {
            if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO, "Z7EasTask", " -- folder remotely added. " + folder.getServerId() + ", " + folder.getCollectionClass());
            final FolderMapper folderMapper = selectFolderMapper(folder);
            folderMapper.addItem(folder);
            // since we are not ensure, if we received all new folders in one ExchangeSyncContent<> object,
            // set initial SyncKey for a new folder here, to be sure, that it exists.
            syncKeyMapper.putSyncKey(folder.getServerId(), EasSyncKeyContainer.INITIAL_SYNC_KEY);
        }
        
        for (final Folder folder : foldersList.getChanged()) {
            if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO, "Z7EasTask", " -- folder remotely changed. " + folder.getServerId() + ", " + folder.getCollectionClass());
            final FolderMapper folderMapper = selectFolderMapper(folder);
            folderMapper.changeItem(folder);
        }
        
        for (Folder deletedFolder : foldersList.getDeleted()) {
            if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO, "Z7EasTask", " -- folder remotely deleted. " + deletedFolder.getServerId());

            // The mapper for a deletion is chosen from the stored copy of the folder, looked up by
            // server id; folders with no stored copy are skipped without error.
            final Folder dbFolder = getEasAccount().getEasAccountPreferences().getFolderSerializer().getFolder(deletedFolder.getServerId());
            if (dbFolder != null) {
                final FolderMapper folderMapper = selectFolderMapper(dbFolder);
                folderMapper.deleteItem(deletedFolder);
            }
        }

        // Runs once per batch after all mapper calls, with the same content object the mappers
        // saw.
        mPrefs.getFolderSerializer().update(foldersList);

        reportFolderReceived(ReportStatus.OK, foldersList.getNewItems());

    }

    /**
     * Example: a folder of type 13 gets m_calendarFolderMapper, and a folder of type 1 gets
     * m_folderMapper.
     */
    private FolderMapper selectFolderMapper(final Folder folder) {
        final FolderMapper folderMapper;
        // calendar folder types use the calendar mapper
        switch (folder.getType()) {
            case 8:
            case 13:
                folderMapper = m_calendarFolderMapper;
                break;
            default:
                folderMapper = m_folderMapper;
                break;
        }
        return folderMapper;
    }

    private void reportFolderReceived(ReportStatus status, List<Folder> newFolders) {

        // A null or empty list returns at once, without reading the serializer.
        if (newFolders != null && !newFolders.isEmpty()) {
            // If no stored folders are available, every new email folder is reported
            final List<Folder> seenFolders =  mPrefs.getFolderSerializer().restore();

            final EmailReportHelper emailReportHelper = getAccount().getReportFactory().createEmailReport();

            // Report new folders
            for (Folder folder : newFolders) {
                // Each new regular email folder that is not in the stored list, compared with
                // contains and so with Folder.equals, produces one report call with the same
                // status; three such folders give three calls.
                if(folder.isRegularEmailFolder() &&
                        (seenFolders == null || !seenFolders.contains(folder))) {
                    emailReportHelper.reportNewEmailFolderReceived(status);
                }
            }
        }
    }
    
    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error {
        boolean handled = false;
        // A null exception, or any other code, returns false so the base task handles it; the
        // check also matches code 400 on a non-sync-key exception.
        if (ex != null && ((ex instanceof EasInvalidSyncKeyException) || ex.getCode() == 400)) {
            handled = true;
            Log.e("Z7EasTask", "Invalid sync key or error 400 caught during folder hierarchy sync key. code=" + ex.getCode());
            // The account is refreshed before the flag is set; the flag takes effect in
            // handleSDTaskFinished.
            getEasAccount().refresh();
            mResyncNeeded = true;
        }
        return handled;
    }

    @Override
    public void taskFinished(SDTask task, Z7Result result) {
    	// Any result other than Z7_OK sends status 3 before the base class handles the result.
    	if (!Z7Result.Z7_OK.equals(result)) {
    		dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED, 3);
    	}
    	
    	super.taskFinished(task, result);
    }
    
    private void dispatchCallback(Z7ServiceConstants.SystemCallbackType type, int eventStatus) {
    	// Every status callback carries the account id, the current reason bits and the status
    	// value, so merged reasons appear in later callbacks.
    	Bundle params = new Bundle();
    	params.putInt("account_id", getAccount().getAccountId()); 
    	params.putInt("sync_reason", mSyncReason);
    	params.putInt("content_sync_status", eventStatus);
    	super.dispatchCallback(type, params);
    }
    
    @Override
    public boolean isDuplicate(SDTask task) {
        boolean duplicate = false;
        if (super.isDuplicate(task) && (task instanceof Z7FolderSyncTask)) {
            final Z7FolderSyncTask folderSyncTask = (Z7FolderSyncTask)task;
            // check, if task reasons are already present in current task.
            duplicate = ((mSyncReason & folderSyncTask.mSyncReason) == folderSyncTask.mSyncReason);
        }
        return duplicate;
    }
    
    @Override
    public boolean merge(SDTask task) {
        boolean merged = false;
        // Unlike isDuplicate, this does not check the reason bits, so any folder sync task the
        // base class accepts is merged; for example, 001 merged with 100 gives 101.
        if (super.isDuplicate(task) && (task instanceof Z7FolderSyncTask)) {
            merged = true;
            Z7FolderSyncTask folderSyncTask = (Z7FolderSyncTask)task;
            mSyncReason |= folderSyncTask.mSyncReason;
        }
        return merged;
    }
}
