package com.pelvitec.Z7.service.eas.task;

import android.os.Bundle;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.eas.EasCalendarSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasContactsSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasEmailSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.EasSDSyncContentHandlerImpl;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Syncs the content of a queue of folders one folder at a time, then schedules a ping or folder
 * hierarchy sync when the queue is empty. Several requests can be merged into one task.
 */
public class Z7SyncTask extends Z7EasTask
{
	public static final String TAG = "Z7SyncTask";
	
	/**
	 * Pending folders in insertion order, with duplicates collapsed. The folder being synced is
	 * removed from it. Every access is synchronized on this set.
	 */
	private LinkedHashSet<Folder> mFolders = new LinkedHashSet<Folder>();
	private boolean m_triggeredFromPingController = false;
	private boolean m_folderHierarchySyncDone = false;
	private boolean m_changesExist = false;
	private EasCalendarSyncContentHandler mCalendarHandler;
    private EasContactsSyncContentHandler mContactsHandler;
    private EasEmailSyncContentHandler mEmailHandler;
	private Folder mCurrentFolder;
	private boolean mResyncNeeded = false;
	// initially this request is triggered by the given request types
	// but its meaning can be expanded after merging with other tasks of this type.
	private int mSyncReason; 
	
	/**
	 * @param syncReason - bit mask of the request types that triggered the sync
	 * 
	 * TODO: have a list of folders (potentially empty in case of initial syncing the account, and not empty otherwise)
	 * Should be called when: 
	 * 		a) account is first connected 
	 *  	b) file list is changed 
	 *      c) each folder should be synced once per X minutes		
	 *      d) some manual update should be initiated (in contact with the server)
	 * @param handler
	 */
	public Z7SyncTask(Collection<? extends Folder> folders, EasEventHandler handler, int syncReason)
	{
		super(Type.EAS_SYNC_CONTENT, handler);

		mSyncReason = syncReason;
		mFolders.addAll(folders);
		// Must be set before the task is scheduled; the value is passed through as given.
		setConnectionMode(3);
		Z7Logger.d(TAG, "The folders list:"+mFolders.toString());
	}

    public Z7SyncTask(Folder folder, EasEventHandler handler)
    {
        this(Collections.singletonList(folder), handler);
    }

	/**
	 * @param folders
	 * @param handler
	 */
	public Z7SyncTask(Collection<? extends Folder> folders, EasEventHandler handler)
	{
	    // A sync reason of 0 carries no request type bits, so this task can only absorb candidates
	    // whose mask is also 0.
	    this(folders, handler, 0);
	}
	
	@Override
	public void execute()
	{
		Z7Logger.d(TAG, "starting EAS sync for account: " + getEasAccount().m_email);
		
		if ( !isFinished() )
		{
		    dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED, 4);
		    
			// Pending delayed ping and reconnect are cancelled so they cannot fire during the
			// sync; handleSDTaskFinished schedules the next ping.
			getEasAccount().cancelDelayedPing();
			getEasAccount().cancelDelayedReconnect();

			// TODO think of whether the folders collection might be modified from outside during the sync.
			// it's not good if new folders come to the collection - they'll be ignored now!
			
			synchronized (mFolders) 
	        {
	            // list of folders to sync can be empty. After initial sync and subsequent add new folders it's not, but the list can become empty later.
	            // the Hotmail folder list is updated by a separate task for performance reasons, so the folder list can be empty temporarily
	            if(!mFolders.isEmpty())
	            {
	                Iterator<Folder> itr = mFolders.iterator();
	                if ( itr == null || !itr.hasNext() )
	                {
	                	//TODO: indicate error???
	                } else
	                {
		                // The folder is taken off the queue so the set holds only folders still
		                // pending, which is what merge() and isDuplicate() work on.
		                mCurrentFolder = itr.next();
		                itr.remove();
	                }
	            }
	        }
		
			if ( mCurrentFolder != null )
			{
				// The ping controller is stopped once, before the first folder; later folders are
				// started from taskFinished(Object).
				getSyncService().getPingController().stop();
				executeFolderSync(mCurrentFolder);
			}
			else
			{
				// TODO: handle here the following case: for hotmail account, the task should be postponed several seconds,
				// and then try to execute again 
				Z7Logger.w(TAG, "No folder to sync.");
				// An empty queue completes the task with OK without contacting the server.
				getScheduler().doDone(this, Z7Result.Z7_OK);
			}
		}
		else
		{
			Z7Logger.w(TAG, "Sync is canceled.");
		}
	}
	
	/**
	 * Reports the content sync status and passes the result on
	 */
	@Override
	public void taskFinished(SDTask task, Z7Result res)
	{
	    // Status 5 on Z7_OK and 6 on any other result; execute() reports 4 when the sync starts.
	    dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED, 
                Z7Result.Z7_OK.equals(res) ? 5 : 6);

		super.taskFinished(task, res);
	}
	
	/**
	 * Called when the sync operation for the current folder is finished.
	 * If more folders need to be synced, starts the sync of the next one.
	 */
	@Override
	public void taskFinished(Object result)
	{
		Z7Logger.d(TAG, "sync of the folder content finished");
		getEasEventHandler().getAccount().handleSuccessfulConnection(getType());
		// A null result skips response handling, but the next folder is still synced.
		if ( result != null )
		{
			EasSyncResponse easSyncResponse = (EasSyncResponse)result;

			// Responses already processed elsewhere skip the handler, yet their changes still
			// count below.
			if ( !easSyncResponse.isAlreadyHandled() )
			{
				IEasContentHandler easContentHandler = getEasContentHandler(mCurrentFolder.getContentTarget());
				if ( easContentHandler != null )
				{
					easContentHandler.handleSyncResponse(mCurrentFolder, easSyncResponse);
				}
				else
				{
					// Folder targets other than email, calendar and contacts fail here.
					throw new RuntimeException("Content processing is not implemented");
				}
			}
			
			// remember whether something changed
			ExchangeSyncContent content = easSyncResponse.getCommands();
			if (content != null && content.hasChanges() )
			{
				// Set only to true, never reset, so one folder with changes makes the whole run
				// count as changed.
				m_changesExist = true;
			}			
		}
		if ( !isFinished() )
		{
			// Cleared first so that null after the lock means no folder is left to sync.
			mCurrentFolder = null;
			synchronized (mFolders) {
                if ( !mFolders.isEmpty() )
                {
                    Iterator<Folder> itr = mFolders.iterator();
                    if ( itr == null || !itr.hasNext() )
                    {
                        //TODO: handle....
                    } else
                    {
                        mCurrentFolder = itr.next();
                        itr.remove();
                    }
                }
            }
			
			if ( mCurrentFolder != null ) // TODO rethink
			{
				executeFolderSync(mCurrentFolder);
			}
			else
			{
				// TODO: handle here the following case: for hotmail account, the task should be postponed several seconds,
				// and then try to execute again

				super.taskFinished(result); // this will call handleSDTaskFinished, and if fails - the scheduler will retry with delay
			}
		}
		else
		{
			Z7Logger.w(TAG, "Sync is canceled.");
		}
	}
	
    private void dispatchCallback(Z7ServiceConstants.SystemCallbackType callbackType, int status)
    {
        Bundle data = new Bundle();
        data.putInt("account_id", getAccount().getAccountId());
        data.putInt("sync_reason", mSyncReason);
        data.putInt("content_sync_status", status);
        super.dispatchCallback(callbackType, data);
    }
	
	/**
	 * Starts the sync of the content of the given folder.
	 * @param folder The folder to sync.
	 */
	private void executeFolderSync(Folder folder) 
	{
		Z7Logger.d(TAG, "syncing folder content: "+folder.getDisplayName());

		EasSyncRequest<SyncCollection> syncRequest = new EasSyncRequest<SyncCollection>();
		syncRequest.setSyncFolder(folder);
		// The handler is null for unsupported targets.
		syncRequest.setContentHandler(getEasContentHandler(folder.getContentTarget()));

		ExchangeSyncTask task = new ExchangeSyncTask(syncRequest);

		// attachment path calculator for Hotmail accounts
		if (getEasAccount().isHotmail())
		{
			task.setAttachmentPathCalculator(new AttachmentPathCalculator(getEasAccount()));
		}
		executeEasTask(task);
	}
	
	/**
	 * Called when the whole sync procedure (sync of all requested folders) is finished.
	 * Schedules a ping, a folder hierarchy sync or a delayed ping.
	 */
	@Override
	protected void handleSDTaskFinished()
	{
        // After a sync-key reset, a ping is scheduled so the folder is fetched again. The
        // sync-done callback was already sent from handleTaskSpecificExceptions.
        if(mResyncNeeded)
        {
            Z7Logger.d(TAG, "resync of the folder content needed");
            // if resync exception is caught, we in fact needed not to just reload the folder content, but the folder hierarchy too
            // but it's not easily recognized what to do, as for Hotmail there is no folder hierarchy sync actually
            // And if to perform quick folder hierarchy sync - we'll need to sync by-FID, but if resync happened,
            // we may need to sync by-CLASS (if the folder with given FID does not exists anymore)
            // so it's better to simulate the situation when new mail arrived.
            // But it's also a workaround, so the root cause should be tracked and handled smarter
            getEasAccount().schedulePing(mSyncReason);
        }
        else
        {
            
            Z7Logger.d(TAG, "sync of all folders content finished.");

            CallbackHandler cbH = getAccount().getServiceContext().getCallbackHandler();
            cbH.dispatchCallback(cbH.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getEventId(), getAccount().getAccountId()), getAccount().getClientId());

            // A ping-triggered sync that found no changes first tries a folder hierarchy sync. If
            // that was already done, the ping is delayed instead of repeated at once.
            if(m_triggeredFromPingController && !m_changesExist)
            {
                if (!m_folderHierarchySyncDone) {
                    Z7Logger.d(TAG, "no changes in folder. Most probably the folder hierarchy has changed.");
                    getEasEventHandler().scheduleFolderSyncFromPingController(null);
                } else
                {
                    Z7Logger.d(TAG, "Microsoft's bug 'http://support.microsoft.com/kb/923282' occured. delaying ping");
                    getEasEventHandler().scheduleDelayedPing();
                }
            }
            else
            {
                getEasAccount().schedulePing(mSyncReason);
            }
        }
	}
	
	/**
	 * Returns the (cached) content handler responsible for handling sync commands
	 * of the given target, or null if the target is not supported
	 * @return
	 */
	private IEasContentHandler getEasContentHandler(ExchangeSyncTask.SyncTarget target) { 

		// Each handler is fetched from the account on first use and then reused for the rest of
		// this task.
		IEasContentHandler ech = null;
		switch(target)
		{
		case Email:
			if (mEmailHandler == null)
			{
			    mEmailHandler = (EasEmailSyncContentHandler) getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
			}
			ech = mEmailHandler;
			break;
		case Calendar:
			if (mCalendarHandler == null)
			{
			    mCalendarHandler = (EasCalendarSyncContentHandler) getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
			}
			ech = mCalendarHandler;
			break;
		case Contacts:
			if (mContactsHandler == null)
			{
			    mContactsHandler = (EasContactsSyncContentHandler) getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CONTACTS);
			}
			ech = mContactsHandler;
			break;
		// Any other target yields null.
		default:
			break;
		}
		return ech;
	}


	@Override
	protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error
	{
		CallbackHandler cbH = getAccount().getServiceContext().getCallbackHandler();
        // The sync-done callback is sent for every exception, whether handled here or not.
        cbH.dispatchCallback(cbH.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getEventId(), getAccount().getAccountId()), getAccount().getClientId());
        
        boolean handled = true;
		// An invalid sync key or code 400 resets the sync state of the current folder;
		// mCurrentFolder must be non-null here.
		if (ex != null && (ex instanceof EasInvalidSyncKeyException || ex.getCode() == 400))
		{        
			Z7Logger.d(TAG, "invalid sync key or error 400 caught during folder '" + mCurrentFolder.getServerId() + "' sync key. code=" + ex.getCode());
			short folderType = EasSDSyncContentHandlerImpl.getContentIdBySyncTarget(mCurrentFolder.getContentTarget());
			
			EasSDSyncContentHandlerImpl easSyncHandler = (EasSDSyncContentHandlerImpl) getEasAccount().getSyncContentHandler(folderType);
			if (Z7Result.Z7_SUCCEEDED(easSyncHandler.resetFolderSync(mCurrentFolder)))
			{
				mResyncNeeded = true;
			}
			else
			{
				// If the reset fails, the exception is left to the caller's handling.
				handled = false;
			}
		}
		else
		{
			handled = false;
		}
		return handled;
	}


	@Override
	public boolean isDuplicate(SDTask o) {
		//just a guess - if contains current folder - it's already synced, no need to schedule
		boolean isDuplicate = false;
		// A candidate's reason bits must be a subset of ours: ours 0b110 covers 0b010, because
		// 0b110 & 0b010 = 0b010, but not 0b001.
		if (super.isDuplicate(o) && o instanceof Z7SyncTask)
        {
            // Only this task's set is locked; the candidate's set is read without taking its lock.
            synchronized (mFolders) 
            {
            	Z7SyncTask candidate = (Z7SyncTask)o;
            	// the first time this task is created, mFolders may be empty, but meaning - sync all folders
	            if(mFolders.isEmpty())
	            {
	                // the second task is checked to avoid deadlock
	                if(candidate.mFolders.isEmpty() && (mSyncReason & candidate.mSyncReason) == candidate.mSyncReason)
	                {
	                    isDuplicate = true;
	                }
	            }
	            else
	            {
	                if ((mSyncReason & candidate.mSyncReason) == candidate.mSyncReason && candidate.mFolders != null)
	                {
	                    // A candidate with an empty folder list counts as duplicate here, since
	                    // containsAll of an empty set is true. The folder currently being synced
	                    // is no longer in mFolders, so a candidate for it is not a duplicate.
	                    isDuplicate = mFolders.containsAll(candidate.mFolders);
	                }
	            }
            }
        }
        return isDuplicate;
	}
	
	@Override
	public boolean merge(SDTask task) 
	{
		boolean isMerged = true;
		
		// The base duplicate test is used here, not this class's folder and reason comparison.
		if (super.isDuplicate(task) && task instanceof Z7SyncTask)
		{
		    synchronized (mFolders) 
	        {
		        Z7SyncTask newTask = (Z7SyncTask) task;
		        // consider adding to the list only when specified,
	            // don't merge with an empty list, because it means all folders will be synced, and the initial task may already be in progress
	            //the second task is checked in 'isDuplicate()' to avoid deadlock
	            if(!mFolders.isEmpty())
	            {
	                // New folders queue behind the pending ones; folders already queued are not
	                // added twice.
	                mFolders.addAll(newTask.mFolders);
	                mSyncReason |= newTask.mSyncReason;
	                //having ctor parameter would solve the issue of final variable definition
	                if(newTask.m_triggeredFromPingController)
	                {
	                    // Ping flags are taken over only from a ping-triggered task;
	                    // m_changesExist is never merged.
	                    m_triggeredFromPingController = true;
	                    //folder list also?
	                    m_folderHierarchySyncDone = newTask.m_folderHierarchySyncDone;
	                }
	            }
	            else
	            {
	                isMerged = false;
	            }
	        }
		}else
		{
		    isMerged = false;
		}


		return isMerged;
	}
	
	@Override
	public String toString() {
		return mFolders == null ? "Z7SyncTask" : "Z7SyncTask {folders=" + mFolders.toString() + "}";
	}

    /**
     * Must be called before execute(); it overwrites any changes already recorded.
     */
    public void setTriggeredFromPingController(boolean triggeredFromPingController, boolean changesAlreadyExist,
            boolean folderHierarchySyncDone)
    {
        m_triggeredFromPingController = triggeredFromPingController;
        m_folderHierarchySyncDone = folderHierarchySyncDone;
        m_changesExist = changesAlreadyExist;
    }
}
