/*
 * Connects an EAS email account's local change log and sync map to the server. A scan of pending
 * changes turns new items in folder 2 into queued email sends and folder changes that touch a
 * syncable folder into batched MoveItems requests; the remaining changes are built into per-folder
 * sync packets by getLocalChanges. Sends move from mPendingSends to mSendingItems, and moves from
 * mPendingMoves to mSendingMoves, until a callback (sendSucceeded/sendFailed/sendCanceled,
 * handleEasReponse or the move task listener) settles them. Failures put changes back for resend
 * with growing delays, and one delayed resend at a time is armed in mScheduledResend. Server
 * changes to existing mail are merged with the stored local mail before the base class applies
 * them.
 */
package com.pelvitec.Z7.service.eas;

import android.content.Intent;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.util.ImmutableSource;
import com.pelvitec.Z7.service.eas.entity.AttachmentUtils;
import com.pelvitec.Z7.service.eas.entity.EmailDAO;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymapping.SyncKeyMapper;
import com.pelvitec.Z7.service.eas.task.EasMoveItemsTask;
import com.pelvitec.Z7.service.eas.task.IZ7TaskResultListener;
import com.pelvitec.Z7.service.eas.task.Z7SimpleEasTask;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.EmailReportHelper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.util.RetryInterval;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.service.response.IEasMoveItemsResponseHandler;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.eas.util.TempFile;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemResult;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.sync.Z7SyncTxLog;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Most public entry points and all send/move callbacks are synchronized on this instance, because
 * the send and move maps and mScheduledResend are changed from task callbacks as well as from sync
 * calls.
 */
public class EasEmailSyncContentHandler extends EasSDSyncContentHandlerImpl
		implements IEasMoveItemsResponseHandler {

	public static final String TAG = "EasSDSyncContentHandlerImpl";

	/**
	 * Resend delays in milliseconds (5 s, 15 s, 60 s, 15 min), returned from initIntervals of
	 * mResendInterval below.
	 */
	private static final long[] INIT_RESEND_INTERVALS = new long[] { 5 * 1000L, 15 * 1000L, 60 * 1000L,
			15 * 60 * 1000L, };

	/**
	 * Twelve hours in milliseconds, returned from maxInterval of mResendInterval.
	 */
	private static final long MAX_RESEND_INTERVAL = 12 * 60 * 60 * 1000L;
	
	/**
	 * Caps both how many moves one change-log scan collects in doSendsAndMovements and how many
	 * MoveItemDTOs go into one EasMoveItemsTask in sendPendingMoves.
	 */
	private static final int MAX_MOVEMENTS_IN_ONE_PACKET = 100;
	
	/**
	 * Pairs the converted EAS message with the change-log clone; the clone's id keys mSendingItems
	 * and the clone itself is what is removed from or reset in the tx log once the send settles.
	 */
	private static class SendItem {
		public final EmailMessage email;
		public final Z7SyncItem changeLogItem;
		
		public SendItem(EmailMessage email, Z7SyncItem changeLogItem) {
			this.email = email;
			this.changeLogItem = changeLogItem;
		}
	}

	private EmailDAO mEmailMapper;
	private SyncKeyMapper mSyncKeyMapper;

	private ClientContext mContext;

	/**
	 * Sends handed to the event handler and awaiting a result, keyed by sync id; a second send
	 * with the same sync id replaces the first entry.
	 */
	private HashMap<Integer, SendItem> mSendingItems = new HashMap<Integer, SendItem>();
    /**
     * Sends collected during a change-log scan; drained into mSendingItems by sendPendingSends.
     */
    private List<SendItem> mPendingSends = new ArrayList<SendItem>();
    /**
     * Identity-keyed, so a response can only be matched using the very MoveItemDTO object that
     * went into the request list; equal-looking DTOs built elsewhere will not match.
     */
    private IdentityHashMap<MoveItemDTO, Z7SyncItem> mSendingMoves = new IdentityHashMap<MoveItemDTO, Z7SyncItem>();
    /**
     * Moves collected during a scan and not yet submitted; also used briefly by resetSendingMoves
     * to gather ids before it clears the map again.
     */
    private IdentityHashMap<MoveItemDTO, Z7SyncItem> mPendingMoves = new IdentityHashMap<MoveItemDTO, Z7SyncItem>();
    /**
     * Non-null only while a delayed resend is armed; executeSync disables it and the resend
     * runnable clears it, so at most one is outstanding.
     */
    private InactivityCallback mScheduledResend = null;
    /**
     * Delay source for scheduleResend; reset after any successful send or move.
     */
    private RetryInterval mResendInterval = new RetryInterval() {

		@Override
		protected long[] initIntervals() {
			return INIT_RESEND_INTERVALS;
		}

		@Override
		protected long maxInterval() {
			return MAX_RESEND_INTERVAL;
		}
	};
	
	public EasEmailSyncContentHandler(EASAccount easAccount,
			ClientContext context, short handlerType, Z7SyncMap syncMap,
			Z7ClientSyncDataStore dataStore, Z7SyncServiceInfo serviceInfo,
			Z7SyncTxLog txLog, boolean keepData) {
		// The base class keeps the account, sync map, data store and tx log used below through
		// mAccount, m_syncMap, mKeyMapper and getTxLog().
		super(easAccount, context, handlerType, syncMap, dataStore, serviceInfo, txLog,
				keepData);
		mContext = context;
		mEmailMapper = new EmailDAO(easAccount);
		mSyncKeyMapper = easAccount.getEasAccountPreferences().getSyncKeyMapper();
		
		// Points TempFile at the app cache directory; the setter is static, so this affects every
		// TempFile user in the process.
		TempFile.setTempDirectory(mContext.getContext().getCacheDir());
	}

	@Override
	public Z7Result processData(Object itemId, byte[] data, int localUpdateType,
			SDTask asyncItemRequest) {
		// Pushed item data is not applied here; email changes reach the store through
		// applyAdds/applyChanges/applyDeletes instead.
		Z7Logger.d(TAG, "processData - ignored");
		return Z7Result.Z7_OK;
	}

	@Override
	public synchronized Z7Result checkForUpdates(int checkReason) {
		Z7Logger.d(TAG, "checkForUpdates - execute sync, reason:" + checkReason);
		// Account status 3 is the only state in which a sync is started; any other returns
		// Z7_E_INVALID_STATE without scheduling anything.
		if (getAccount().m_accountStatus != 3) {
			Z7Logger.d(TAG, "Not sending data, account is not logged in");
			return Z7Result.Z7_E_INVALID_STATE;
		}
		// A folder sync is scheduled before the item sync so the folder list can be refreshed by
		// the same check.
		mAccount.getEasEventHandler().scheduleFolderSync(checkReason);
		executeSync(checkReason, false);
		return Z7Result.Z7_OK;
	}

	@Override
	public synchronized boolean sendPendingChanges(boolean immediately) {
    	Z7Logger.d(TAG, "sendPendingChanges - execute sync");
    	// Passes immediately=true so only folders holding local changes are synced; the method
    	// reports false whatever happens.
    	executeSync(0, true);
    	return false;
	}
	
	/**
	 * Runs sends and moves first, then schedules an EAS sync over either all syncable email
	 * folders or, when immediately is set, only those with local changes to send.
	 */
	private void executeSync(int syncReason, boolean immediately) {
		if (getAccount().m_accountStatus != 3) {
			Z7Logger.d(TAG, "Sync aborted as the account is not logged-in");
			return;
		}

		// Cancels an armed resend because this pass submits every pending send and move anyway;
		// leaving it armed would cause a second pass.
		if (mScheduledResend != null) {
			mScheduledResend.disable();;
			mScheduledResend = null;
		}
		
		List<Folder> syncFolders = getSyncFolders();
		// Called before the immediate-mode filter, so sends and moves are submitted even when no
		// folder ends up in the scheduled sync.
		doSendsAndMovements(syncFolders);
		
		// Example: syncable folders A and B, only B has a cached packet or change-log entry; with
		// immediately=true only B is passed to scheduleSync.
		if (immediately) {
			List<Folder> ourSyncFolders = new LinkedList<Folder>();
			for (Folder f: syncFolders) {
				if (hasLocalChangeToSend(f)) {
					ourSyncFolders.add(f);
				}
			}
			syncFolders = ourSyncFolders;
		}
		
		if (!syncFolders.isEmpty()) {
			getAccount().getEasEventHandler().scheduleSync(syncFolders, syncReason);
		}
		else {
			Z7Logger.d(TAG, "Folder is not syncable, or has no pending change to send.");
		}
		
	}
	
	/**
	 * Collects email-target folders that report isSyncable and orders them so folders of type 2
	 * come first.
	 */
	private List<Folder> getSyncFolders() {
		List<Folder> allFolders = getAccount().getEasAccountPreferences()
				.getFolderSerializer()
				.getFoldersByContentTarget(ExchangeSyncTask.SyncTarget.Email);
		List<Folder> syncFolders = new LinkedList<Folder>();
		for (Folder f : allFolders) {
			if (f.isSyncable()) {
				syncFolders.add(f);
			}
		}
		// Folders of type 2 come first
		Collections.sort(syncFolders, new Comparator<Folder>() {

			@Override
			public int compare(Folder f1, Folder f2) {
				boolean first1 = f1.getType() == 2;
				boolean first2 = f2.getType() == 2;
				if (first1 == first2) {
					return 0;
				}
				return first1 ? -1 : 1;
			}
		});
		return syncFolders;
	}
	
    /**
     * Converts the local server ids of the sync folders into local keys, then walks the change log
     * claiming new items in folder 2 as sends and folder changes as moves; claimed entries return
     * true from addChange.
     */
    private synchronized void doSendsAndMovements(List<Folder> syncFolders) {
    	if (syncFolders.isEmpty()) {
    		return;
    	}

    	final HashSet<Integer> syncFolderIds = new HashSet<Integer>();
    	for (Folder f: syncFolders) {
    		// Local keys are needed because change-log items and sync-map items carry local folder
    		// ids, not server ids.
    		syncFolderIds.add(mKeyMapper.getLocalKey(f.getServerId()));
    	}
    	
	    populateSyncPacketWithPendingChanges(new SyncPacket() {
	
	        @Override
	        public boolean addChange(Z7SyncItem syncChangeLogItem) {
	            boolean changeAdded = false;
	            int parentFolderId = syncChangeLogItem.getParentFolderId();
	            int syncId = syncChangeLogItem.getId();
	            // The stored clone has its data cleared so the queued record does not hold the
	            // mail body; the original, still holding data, is what gets converted to EAS.
	            Z7SyncItem changeLogItem = syncChangeLogItem.clone();
	            changeLogItem.setItemData(null);
	
	            switch (syncChangeLogItem.getUpdateType()) {
	            case Z7SyncCommon.Z7_SYNC_OP_ADD:
	                // New item: items in folder 2 are to be sent
	            	if (parentFolderId == 2) {
		                changeAdded = true;
	                    EmailMessage emailMessage = z7SyncItemToEas(syncChangeLogItem);
	                    SendItem sendItem = new SendItem(emailMessage, changeLogItem);
	                    mPendingSends.add(sendItem);
	            	}
	            	break;
	            case Z7SyncCommon.Z7_SYNC_OP_UPDATE:
	            	// Updated item: if it was moved from or to a sync folder, send the move to server.
	            	if (mPendingMoves.size() < MAX_MOVEMENTS_IN_ONE_PACKET) {
		            	Z7SyncMapItem syncItem = m_syncMap.getItem(syncChangeLogItem.getId());
		        		if (syncItem != null) {
		        			// Check if the src or the dst folder is a sync folder
		        			int srcFolderId = syncItem.getParentFolderId();
		        			// The sync map holds the last synced parent and the change-log item
		        			// holds the current one. Example: synced in local folder 7 (a sync
		        			// folder) and now in 9 (not one) gives a move from the server id of 7
		        			// to the server id of 9; a move between two non-sync folders is not
		        			// claimed.
		        			if (parentFolderId != srcFolderId
		        						&& (syncFolderIds.contains(new Integer(srcFolderId))
		        								|| syncFolderIds.contains(new Integer(parentFolderId)))) {
		        				String itemId = mKeyMapper.getServerKey(syncId);
		        				String srcFolderServerId = mKeyMapper.getServerKey(syncItem.getParentFolderId());
		        				String dstFolderServerId = mKeyMapper.getServerKey(parentFolderId);
	
		        				MoveItemDTO moveItem = new MoveItemDTO(itemId, srcFolderServerId, dstFolderServerId);
		        						
		        				mPendingMoves.put(moveItem, changeLogItem);
		        				changeAdded = true;
		        			}
		        		}
	            	}
	            	break;
	            default:
	            	break;
	            }
	
	            return changeAdded;
	        }
	    });
	
	    sendPendingSendsAndMoves();
	}

    /**
     * Sends are handed off before moves are batched.
     */
    private void sendPendingSendsAndMoves() {
        sendPendingSends();
        sendPendingMoves();
    }
    
    private void sendPendingSends() {
        for (SendItem sendItem: mPendingSends) {
            int syncId = sendItem.changeLogItem.getId();
            // Registered in mSendingItems before scheduling, so a quick callback for this sync id
            // can always find the entry.
            mSendingItems.put(syncId, sendItem);
                
            getAccount().getEasEventHandler().scheduleEmailSend(sendItem.email, syncId);
        }
                
        mPendingSends.clear();
    }
    
    private void sendPendingMoves() {
		// All pending moves are marked as sending before any batch is submitted, so a callback for
		// the first batch sees the later ones as in flight.
		mSendingMoves.putAll(mPendingMoves);

		List<MoveItemDTO> moveItems = new ArrayList<MoveItemDTO>();
		// Example: 250 pending moves give batches of 100, 100 and 50; which DTOs share a batch
		// follows identity-map iteration order.
		for (MoveItemDTO moveItem : mPendingMoves.keySet()) {
			moveItems.add(moveItem);
			if (moveItems.size() >= MAX_MOVEMENTS_IN_ONE_PACKET) {
				sendMovements(moveItems);
				moveItems = new ArrayList<MoveItemDTO>();
			}
		}

		// Cleared before the last partial batch goes out; the DTOs remain tracked in
		// mSendingMoves.
		mPendingMoves.clear();

		if (!moveItems.isEmpty()) {
			sendMovements(moveItems);
		}
    }

    /**
     * Arms one delayed resend when the network is up, using the next delay from mResendInterval;
     * without network nothing is armed and the changes stay reset in the tx log until the next
     * sync.
     */
    private synchronized void scheduleResend() {
        Z7Logger.d(TAG, "Schedule resend...");
        
        if (mAccount.mNetworkAvailable) {
	        if (mScheduledResend == null) {
	            mScheduledResend = mAccount.scheduleDelayedTaskWithAlarmManager(null, "Resend", new Runnable() {
	                    @Override
	                    public void run() {
	                        Z7Logger.d(TAG, "Resend pending changes...");
	                        
		                    // Clears the field under the handler lock before resending, so the new
		                    // pass does not see itself as an armed resend and scheduleResend can
		                    // arm again.
		                    synchronized (EasEmailSyncContentHandler.this) {
		                	    mScheduledResend = null;
		                	    sendPendingChanges(true);
		                	}
	                    }
	                },
	                new ImmutableSource<Long>(mResendInterval.get()));
	        }
	        else {
	        	Z7Logger.d(TAG, "Resend already scheduled.");
	        }
        }
        else {
        	Z7Logger.w(TAG, "Network is not available, no resend is scheduled.");
        }
    }
    
    /**
     * Submits one MoveItems batch; success and failure of individual items are handled in
     * handleEasReponse, while this listener covers the whole task.
     */
    private void sendMovements(final List<MoveItemDTO> moveItems) {
    	IZ7TaskResultListener listener = new IZ7TaskResultListener() {
			
			@Override
			public void taskFailed(EasException e) {
				synchronized (EasEmailSyncContentHandler.this) {
					// On task failure every DTO of this batch still in mSendingMoves is reset for
					// resend and a retry is armed; a cancel only resets them and waits for the
					// next sync.
					resetSendingMoves(moveItems);
					scheduleResend();
					mAccount.getReportFactory().createEmailReport().reportEmailMove(ReportStatus.FAIL);
				}
			}
			
			@Override
			public void taskCompleted() {
				synchronized (EasEmailSyncContentHandler.this) {
					mAccount.getReportFactory().createEmailReport().reportEmailMove(ReportStatus.OK);
					// Starts another pass only when no other batch is in flight and no retry is
					// armed, so a finished batch does not race moves that failed and are waiting
					// for their resend.
					if (mSendingMoves.isEmpty() && mScheduledResend == null) { // check resend to make sure the move failures are cleaned
						sendPendingChanges(true);
					}
				}
			}
			
			@Override
			public void taskCanceled() {
				synchronized (EasEmailSyncContentHandler.this) {
					resetSendingMoves(moveItems);
				}
			}
		};
		
		// This handler is passed as the IEasMoveItemsResponseHandler, so per-item results arrive
		// in handleEasReponse.
		EasMoveItemsTask task = new EasMoveItemsTask(mAccount.getActiveSyncService(), this, moveItems);
		Z7SimpleEasTask moveTask = new Z7SimpleEasTask(mAccount, task, listener);
		moveTask.submit();
    }

    /**
     * Lazily creates and caches the packet on the folder; the cast assumes anything already stored
     * there was created by this method.
     */
    private Z7ExchangeSyncContent<EmailMessage> getSendPendingChanges(Folder folder) {
		ExchangeSyncContent<? extends SyncCollection> exchangeSyncContent = folder.getSendPendingChanges();
		if (exchangeSyncContent == null) {
			exchangeSyncContent = new Z7ExchangeSyncContent<EmailMessage>();
			folder.setSendPendingChanges(exchangeSyncContent);
		}
		return (Z7ExchangeSyncContent<EmailMessage>) exchangeSyncContent;
	}

	@Override
	public synchronized boolean hasLocalChangeToSend(final Folder folder) {
	    ExchangeSyncContent<?> sendPendingChanges = folder.getSendPendingChanges();
	    if (sendPendingChanges != null && sendPendingChanges.hasChanges()) {
	    	return true;
	    }
	    else {
	    	return super.hasLocalChangeToSend(folder);
	    }
	}
	
	@Override
	public synchronized ExchangeSyncContent<EmailMessage> getLocalChanges(final Folder folder) {
	    final int folderId = mKeyMapper.getLocalKey(folder.getServerId());
	    final Z7ExchangeSyncContent<EmailMessage> sendPendingChanges = getSendPendingChanges(folder);
	    	
	    if (!sendPendingChanges.hasChanges()) {
		    populateSyncPacketWithPendingChanges(new SyncPacket() {
		
		        @Override
		        public boolean addChange(Z7SyncItem syncChangeLogItem) {
		            boolean changeAdded = false;
		            // Only change-log items whose current parent is this folder are added; folder
		            // 2 adds claimed by doSendsAndMovements do not reach this scan.
		            if (syncChangeLogItem.getParentFolderId() == folderId) {
		                Z7SyncItem changeLogItem = syncChangeLogItem.clone();
		                changeLogItem.setItemData(null);
		
		                switch (syncChangeLogItem.getUpdateType()) {
		                case Z7SyncCommon.Z7_SYNC_OP_ADD:
		                    EmailMessage emailMessage = z7SyncItemToEas(syncChangeLogItem);
		                    sendPendingChanges.addNewItem(emailMessage, changeLogItem);
		                    changeAdded = true;
		                    break;
		                case Z7SyncCommon.Z7_SYNC_OP_UPDATE:
		                	// Skip items whose synced parent folder is another folder
		                	Z7SyncMapItem syncItem = m_syncMap.getItem(syncChangeLogItem.getId());
		            		if (syncItem == null || syncItem.getParentFolderId() == folderId) {
		                		EmailMessage updateEmailMessage = updatedZ7SyncItemToEas(syncChangeLogItem);
		                		sendPendingChanges.addUpdate(updateEmailMessage, changeLogItem);
		                		changeAdded = true;
		            		}
		                    break;
		                case Z7SyncCommon.Z7_SYNC_OP_DELETE:
		            		EmailMessage deleteEmailMessage = deletedZ7SyncItemToEas(syncChangeLogItem);
		            		sendPendingChanges.addDeleted(deleteEmailMessage, changeLogItem);
		                    changeAdded = true;
		            		break;
		                default:
		                    // An unknown update type is logged and left unclaimed by returning
		                    // false.
		                    Z7Logger.e(TAG, "Unexpected updateType");
		                }
		            }
		
		            return changeAdded;
		        }
		    });
	    }
	
	    return sendPendingChanges;
	}

	@Override
	protected EmailMessage z7SyncItemToEas(Z7SyncItem z7Item) {
		int syncId = z7Item.getId();
		Z7Mail z7Mail = new Z7Mail(z7Item.getItemData());
		EmailMessage emailMessage = mEmailMapper.convertToEas(z7Mail, syncId,
				z7Item.getParentFolderId());
				
		SDSyncItemIdentifier[] nativeId = new SDSyncItemIdentifier[]{null};
		if (Z7Result.Z7_SUCCEEDED(m_syncMap.getNativeIdFromSyncId(z7Item.getId(),
				nativeId)) && nativeId[0] != null) {
			AttachmentUtils.setAttachmentsContent(emailMessage,
					mContext.getContext(),
					Integer.parseInt(nativeId[0].toNativeId()));
		}
		
		return emailMessage;
	}
	
	/**
	 * Builds the EAS form of a changed item from the mail data carried by the change-log item.
	 */
	private EmailMessage updatedZ7SyncItemToEas(Z7SyncItem z7Item) {
		Z7Mail z7Mail = new Z7Mail(z7Item.getItemData());
		return mEmailMapper.convertUpdatedToEas(z7Mail, z7Item.getId(), z7Item.getParentFolderId());
	}

	/**
	 * A delete only needs the server key and the client id, so no mail data is read.
	 */
	private EmailMessage deletedZ7SyncItemToEas(Z7SyncItem z7sitem) {
		EmailMessage message = new EmailMessage(mEmailMapper.getKeyMapper().getServerKey(z7sitem.getId()));
		message.setClientId(Integer.toString(z7sitem.getId()));
		return message;
	}

	public KeyMapper getKeyMapper() {
		return getAccount().getEasAccountPreferences().getKeyMapper();
	}

	/**
	 * Linear search by server id; returns null for a null list or no match.
	 */
	private Folder getFolder(List<Folder> folders, String folderId) {
		if (folders != null) {
			for (Folder folder : folders) {
				if (folder.getServerId().equals(folderId)) {
					return folder;
				}
			}
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
    protected Collection<EmailMessage> applyAdds(Collection<? extends SyncCollection> list, int emailTruncationSize, List<String> bodyParts) {
		// Passes whether the content type is text, the truncation size and whether the last sync
		// operation code was 1; the method returns null after delegating.
		mEmailMapper.applyAdds((Collection<EmailMessage>)list, getSyncProperties().getContentType().isText(), emailTruncationSize,
				mLastSyncOper==1);
		return null;
	}

	/** {@inheritDoc} */
	@Override
    protected void applyChanges(Collection<? extends SyncCollection> list, List<String> bodyParts) {
		// Same pattern as applyAdds, with the flag set when the last sync operation code was 2.
		mEmailMapper.applyChanges((Collection<EmailMessage>)list,
				mLastSyncOper==2);
	}

	/** {@inheritDoc} */
	@Override
    protected void applyDeletes(Collection<? extends SyncCollection> list, List<String> bodyParts) {
		// Same pattern as applyAdds, with the flag set when the last sync operation code was 3.
		mEmailMapper.applyDeletes((Collection<EmailMessage>)list,
				mLastSyncOper==3);
	}

	/** {@inheritDoc} */
	@Override
    protected void reportClientOperation(short operation, ReportStatus status, SyncCollection change) {
		EmailReportHelper emailReportHelper = mAccount.getReportFactory().createEmailReport();
		// Operation 1 reports a new email, 2 an update with the message's read flag, 3 a delete;
		// any other code is not reported.
		switch (operation) {
		case 1:
			emailReportHelper.reportNewEmail(status);
			break;
		case 2:
			EmailMessage message = (EmailMessage)change;
			emailReportHelper.reportUpdated(status, message.isReadFlag());
			break;
		case 3:
			emailReportHelper.reportDeleted(status);
			break;
		}
	}

	public synchronized void deleteFromChangeLog(short updateType, int sdChangeId) {
		
		// Iterates over an array snapshot so removing an entry from the live log does not disturb
		// the loop; only the first entry matching both id and update type is removed, along with
		// its pending change in the sync map.
		IntArrayMap[] txLogList = (IntArrayMap[]) getTxLog().getLog((short)0).toArray(new IntArrayMap[0]);

		for (int i = 0; i < txLogList.length; ++i)
		{
			Z7SyncItem nchi = (Z7SyncItem)txLogList[i].get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
			if (nchi.getId() == sdChangeId && nchi.getUpdateType() == updateType)
			{
				getTxLog().getLog((short)0).remove(txLogList[i]);
				m_syncMap.removePendingChange(nchi.getId(), nchi.getLocalChangeCount(), nchi.getRemoteChangeCount());
				break;
			}
		}
	}

	@Override
    public synchronized Z7SyncItemResult processReceivedItemChangeForExistingItem(Object itemId, Z7SyncItem item, Z7SyncMapItem sdSyncItem) {
		if (sdSyncItem.getNativeId().getDataType() == 1) {
			return super.processReceivedItemChangeForExistingItem(itemId, item, sdSyncItem);
		}
		
		if (item == null) {
			 return new Z7SyncItemResult(Z7Result.Z7_E_INVALID_DATA);
		}
		
		boolean unreadChanged = false;
		boolean followUpChanged = false;
		boolean newUnreadFlag = true;
		int newFollowUpStatus = 0;
		
		int oldFolderId = sdSyncItem.getParentFolderId();
		int newFolderId = item.getParentFolderId();
		
		SDSyncItemIdentifier localMailIdentifier = (SDSyncItemIdentifier)sdSyncItem.getNativeId();

		Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore)getDataStore();
		
		int updateType = item.getUpdateType();
		if ((updateType == Z7SyncCommon.Z7_SYNC_OP_ADD || updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE)
				&& !sdSyncItem.isRemoved()) {		
			Z7SyncFolderIdentifier[] localFolderIdentifier = new Z7SyncFolderIdentifier[] {null};
			Z7Mail[] localMail = new Z7Mail[] {null};
			
			// When the local folder or mail cannot be loaded, an ADD is handled as a new item,
			// while an UPDATE falls through to the base class with the data as received.
			if (!Z7Result.Z7_SUCCEEDED(m_syncMap.getNativeFolderIdFromSyncFolderId(sdSyncItem.getLatestParentFolderId(), localFolderIdentifier))
					|| !Z7Result.Z7_SUCCEEDED(dataStore.getItem(localFolderIdentifier[0], localMailIdentifier, localMail))) {
				if (updateType == Z7SyncCommon.Z7_SYNC_OP_ADD) {
					// A different folder re-parents the map item and drops its pending local
					// changes and tx-log entries; the same folder with a different latest parent
					// means a local move is pending, so the server add is skipped.
					if (oldFolderId != newFolderId) {
						sdSyncItem.setParentFolderId(newFolderId);
						sdSyncItem.removePendingChanges();
						getTxLog().removeChanges((short)0, sdSyncItem.getItemId());
					}
					else if (sdSyncItem.getLatestParentFolderId() != oldFolderId) {
						return new Z7SyncItemResult(Z7Result.Z7_S_NOTHING_TO_DO);
					}
					return super.processReceivedItemChangeForNewItem(itemId, item);
				}
			}
			else {
				
				Z7Mail itemData = new Z7Mail(item.getItemData());
				if (itemData.isEmpty()) {
					return new Z7SyncItemResult(Z7Result.Z7_E_INVALID_DATA);
				}
				
				if (oldFolderId == newFolderId) {
					// With unsent local changes, a server ADD keeps the local unread and follow-up
					// values so they are not overwritten before they are sent.
					if (sdSyncItem.hasPendingChanges() && updateType == Z7SyncCommon.Z7_SYNC_OP_ADD) {
						itemData.setUnread(localMail[0].getUnread());
						itemData.setFollowUpStatus(localMail[0].getFollowUpStatus());
					}
					// Folders are compared against the latest local parent, so both ids become
					// equal and a same-folder change never counts as a move.
					oldFolderId = sdSyncItem.getLatestParentFolderId();
					newFolderId = oldFolderId;
				}
				
				boolean oldUnreadFlag = localMail[0].getUnread();
				newUnreadFlag = oldUnreadFlag;
				
				if (itemData.containsKey(Z7Constants.Z7_KEY_MAIL_UNREAD)) {
					newUnreadFlag = itemData.getUnread();
					if (oldUnreadFlag != newUnreadFlag) {
						unreadChanged = true;
					}
				}
				
				int oldFollowUpStatus = localMail[0].getFollowUpStatus();
				newFollowUpStatus = oldFollowUpStatus;
				
				if (itemData.containsKey(Z7Constants.Z7_KEY_MAIL_FOLLOW_UP_STATUS)) {
					newFollowUpStatus = itemData.getFollowUpStatus();
					if (newFollowUpStatus != oldFollowUpStatus) {
						followUpChanged = true;
					}
				}
				
				boolean syncFlagChanged = false;
				if (itemData.containsKey(Z7Constants.Z7_KEY_MAIL_SYNC_FLAG)) {
					if (localMail[0].getSyncFlag() != itemData.getSyncFlag()) {
						syncFlagChanged = true;
					}
				}
				
				// Example: the server sends unread=true for mail already unread with no follow-up
				// or sync-flag change, so nothing is written.
				if (oldFolderId == newFolderId && !unreadChanged && !followUpChanged && !syncFlagChanged) {
					return new Z7SyncItemResult(Z7Result.Z7_S_NOTHING_TO_DO);
				}
		
				// Server fields overwrite the local copy, and the merged mail becomes the item
				// data so the base class writes a complete record.
				localMail[0].putAll(itemData);
				item.setItemData(localMail[0]);
			}
		}

		Z7SyncItemResult ret = super.processReceivedItemChangeForExistingItem(itemId, item, sdSyncItem);
		// Events are sent only when the base class reports Z7_OK.
		if (ret.getResult().equals(Z7Result.Z7_OK)) {
			
			if (unreadChanged) {			
				Intent intent = new Intent("com.selnorel.Z7.EMAIL_UPDATED");
				intent.putExtra("account_id", mAccount.getAccountId());
				intent.putExtra("message_id", localMailIdentifier.getId());
				// The folder id is sent only when the data store has a special-folder local id for
				// it; otherwise 0 is sent.
				if (dataStore.getSpecialFolderLocalId(newFolderId) != null) {
					intent.putExtra("folder_special_id", newFolderId);
				}
				else {
					intent.putExtra("folder_special_id", 0);
				}
				intent.putExtra("is_read", !newUnreadFlag);
				getClientContext().getEventBroadcaster().broadcastEvent(intent, mAccount.getClientId());
			}
			
			if (followUpChanged) {			
				Intent intent = new Intent("com.selnorel.Z7.EMAIL_UPDATED");
				intent.putExtra("account_id", mAccount.getAccountId());
				intent.putExtra("message_id", localMailIdentifier.getId());
				// Follow-up status 2 is sent as favorite; any other value as not favorite.
				intent.putExtra("is_favorite", newFollowUpStatus == 2);
				getClientContext().getEventBroadcaster().broadcastEvent(intent, mAccount.getClientId());
			}
		}				
		
		return ret;
	}

	@Override
    protected boolean itemDataDeliveryNotification(Z7SyncItem item, Z7Result result) {
		// Every item-data delivery is accepted without further handling.
		return true;
	}

	@Override
	public SyncProperties getSyncProperties() {
		EASAccountPreferences prefs = getAccount().getEasAccountPreferences();
		return prefs.getEmailSyncProperties();
	}

	@Override
	public synchronized Z7Result requestFullItemRefresh() {
	    mSendingItems.clear();
	    mPendingSends.clear();
	    mSendingMoves.clear();
	    mPendingMoves.clear();
	    return super.requestFullItemRefresh();
	}
	
	private FolderSerializer getFolderSerializer() {
		return getAccount().getEasAccountPreferences()
				.getFolderSerializer();
	}

	@Override
	public String getSyncKey(Folder folder) {
		return mSyncKeyMapper.getSyncKey(folder.getServerId());
	}

    /**
     * Action type 0 is reported as a sent mail, 1 and 2 as replies, 3 as a forward, others without
     * a send report; attachments are reported one by one in every case.
     */
    private void reportEmailSent(EmailMessage email, ReportStatus status) {
        EmailReportHelper emailReportHelper = getAccount().getReportFactory().createEmailReport();
        switch (email.getActionType()) {
        case 0:
            emailReportHelper.reportEmailSent(status, email.getExistingBodySize());
            break;
        case 1:
        case 2:
            emailReportHelper.reportEmailReply(status, email.getExistingBodySize());
            break;
        case 3:
            emailReportHelper.reportEmailForward(status, email.getExistingBodySize());
            break;
        }
        
        List<Attachment> attachments = email.getAttachments();
        if (attachments != null) {
            for (Attachment attachment: attachments) {
                emailReportHelper.reportEmailAttachmentSent(status, attachment.mSize, attachment.getExtension());
            }
        }
    }

	/**
	 * Resets the resend delay, deletes the local copy from its latest parent folder, drops the
	 * sync-map item and tx-log entry, then reports success.
	 */
	public synchronized void sendSucceeded(int syncId) {
	    Z7Logger.d(TAG, "Email is sent successfully. ID: " + syncId);

	    mResendInterval.reset();
	    
	    SendItem sendItem = mSendingItems.remove(syncId);
	    if (sendItem != null) {
          Z7SyncMapItem syncMapItem = m_syncMap.getItem(syncId);
          if (syncMapItem != null) {
              Z7MailFolderIdentifier[] localFolderIdentifier = new Z7MailFolderIdentifier[] {null};
              if (Z7Result.Z7_SUCCEEDED(m_syncMap.getNativeFolderIdFromSyncFolderId(syncMapItem.getLatestParentFolderId(), localFolderIdentifier))) {
                  SDSyncItemIdentifier[] localMailIdentifier = new SDSyncItemIdentifier[] {null};
                  if (Z7Result.Z7_SUCCEEDED(m_syncMap.getNativeIdFromSyncId(syncId, localMailIdentifier))) {
                      Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore)getDataStore();
                      try {
                          // A failed local delete is only logged; the sync-map item and tx-log
                          // entry are still removed, so the send is not repeated.
                          dataStore.deleteMailLocal(localFolderIdentifier[0].getId(), localMailIdentifier[0].getId(), false);
                      }
                      catch (Exception e) {
                          Z7Logger.e(TAG, "Failed to remove the sent mail " + syncId, e);
                      }
                  }
              }

              m_syncMap.removeItem(syncId);
          }
	
	        // Remove from tx log
	        getTxLog().removeChange((short)0, sendItem.changeLogItem, 0);
	
	        reportEmailSent(sendItem.email, ReportStatus.OK);
	    }
	    else {
	    	Z7Logger.e(TAG, "Can't find the sent item: " + syncId);
	    }
	}

	/**
	 * With resend set, the change is reset in the tx log and a retry is armed; otherwise the mail
	 * is moved from the folder mapped to sync folder 2 into special folder 4 and its sync-map item
	 * and tx-log entry are dropped.
	 */
	public synchronized void sendFailed(int syncId, boolean resend) {
	    Z7Logger.d(TAG, "Failed to sent email: " + syncId);

	    SendItem sendItem = mSendingItems.remove(syncId);
	    if (sendItem != null) {
    	    if (resend) {
    	    	getTxLog().resetForResendToRemote((short)0, sendItem.changeLogItem.getId());
    	        scheduleResend();
    	    }
    	    else {
	            Z7SyncMapItem syncMapItem = m_syncMap.getItem(syncId);
	            if (syncMapItem != null) {
	                Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore)getDataStore();
	                SDSyncItemIdentifier emailId = (SDSyncItemIdentifier)syncMapItem.getNativeId();
	                Z7MailFolderIdentifier[] outFolderIdentifier = new Z7MailFolderIdentifier[] {null};
	                if (Z7Result.Z7_SUCCEEDED(m_syncMap.getNativeFolderIdFromSyncFolderId(2, outFolderIdentifier))
	            	    && outFolderIdentifier[0] != null) {
	                    Z7EmailId nativeEmailId = new Z7EmailId(mAccount.getAccountId(), outFolderIdentifier[0].getId(), (int)emailId.getId());
	                    dataStore.moveEmailsLocallyToSpecialFolder(Collections.singletonList(nativeEmailId), 4);
	                }
	
	                m_syncMap.removeItem(syncId);
	            }
	
	            // Remove from tx log
	            getTxLog().removeChange((short)0, sendItem.changeLogItem, 0);
	
    	        reportEmailSent(sendItem.email, ReportStatus.FAIL);
    	    }
	    }
	    else {
	    	Z7Logger.e(TAG, "Can't find the sent item: " + syncId);
	    }
	}

    /**
     * The change is reset for resend but no retry is armed; it goes out again on the next sync
     * pass.
     */
    public synchronized void sendCanceled(int syncId) {
        Z7Logger.d(TAG, "Canceled sending email: " + syncId);
        
        SendItem sendItem = mSendingItems.remove(syncId);
        if (sendItem != null) {
        	getTxLog().resetForResendToRemote((short)0, sendItem.changeLogItem.getId());

        	Z7Logger.d(TAG, "retry send later.");
        }
        else {
        	Z7Logger.e(TAG, "Can't find the sent item: " + syncId);
        }
	}

    /**
     * Moves one mail locally from its latest parent to the target sync folder, then records the
     * change under an identifier for the target folder; returns Z7_E_NOT_FOUND with no map item
     * and Z7_E_FAIL when a folder cannot be resolved or nothing was moved.
     */
    private Z7Result moveEmail(int syncId, int targetSyncFolderId) {
        Z7SyncMapItem syncMapItem = m_syncMap.getItem(syncId);
        if (syncMapItem == null) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        
        int sourceSyncFolderId = syncMapItem.getLatestParentFolderId();
        Z7MailFolderIdentifier[] sourceLocalFolderIdentifier = new Z7MailFolderIdentifier[] {null};
        if (!Z7Result.Z7_SUCCEEDED(m_syncMap.getNativeFolderIdFromSyncFolderId(sourceSyncFolderId, sourceLocalFolderIdentifier))
        		|| sourceLocalFolderIdentifier[0] == null) {
        	return Z7Result.Z7_E_FAIL;
        }
        
        Z7MailFolderIdentifier[] targetLocalFolderIdentifier = new Z7MailFolderIdentifier[] {null};
        if (!Z7Result.Z7_SUCCEEDED(m_syncMap.getNativeFolderIdFromSyncFolderId(targetSyncFolderId, targetLocalFolderIdentifier))
        		|| targetLocalFolderIdentifier[0] == null) {
        	return Z7Result.Z7_E_FAIL;
        }
        
        int sourceLocalFolderId = sourceLocalFolderIdentifier[0].getId();
        int targetLocalFolderId = targetLocalFolderIdentifier[0].getId();
        
        int localMailId = ((SDSyncItemIdentifier)syncMapItem.getNativeId()).getId();
        
        Z7EmailId zemailId = new Z7EmailId(mAccount.getAccountId(), sourceLocalFolderId, localMailId);
        Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore)getDataStore();
        List<?> emails = dataStore.moveEmailsLocally(Collections.singletonList(zemailId), targetLocalFolderId);
        if (emails.isEmpty()) {
            return Z7Result.Z7_E_FAIL;
        }

        return itemChanged(targetLocalFolderIdentifier[0], 
                new SDSyncItemIdentifier(localMailId, targetLocalFolderIdentifier[0].getId(),
                		Z7Constants.Z7_CONTENT_ID_MAIL, mAccount.getAccountId()),
                dataStore.createChangeKey(null), null,
                null, 0);
    }

	@Override
	public synchronized void handleEasReponse(List<MoveItemResponse> moveItemResponses,
			List<MoveItemDTO> moveItems) {
		// Index the requested move items by source message id
		HashMap<String, MoveItemDTO> pendingMoveItems = new HashMap<String, MoveItemDTO>();
		// A request with two DTOs sharing a source id keeps only the later one in this index.
		for(MoveItemDTO moveItem: moveItems) {
			pendingMoveItems.put(moveItem.getSourceMessageId(), moveItem);
		}
		
		// Folders are removed from this list once marked out of sync, so several moves into one
		// folder mark it only once.
		List<Folder> syncFolders = getSyncFolders();

		Z7SyncTxLog txLog = getTxLog();
		
		for (MoveItemResponse moveItemResponse: moveItemResponses) {
			String srcMsgId = moveItemResponse.getSrcMsgId();
			
			// Each matched response removes its DTO from the index, so whatever is left at the end
			// received no response.
			MoveItemDTO moveItem = pendingMoveItems.remove(srcMsgId);
			if (moveItem == null) {
				Z7Logger.e(TAG, "Response item " + srcMsgId
						+ " not found in MoveItems request");
				continue;
			}

			Z7SyncItem changeLogItem = mSendingMoves.remove(moveItem);
			if (changeLogItem == null) {
				Z7Logger.e(TAG, "Response item " + srcMsgId
						+ " is not in send-pending status");
				continue;
			}

			// Status 3 is the success path. Statuses 5 and 7 put the DTO back into the index and
			// into mSendingMoves so the closing resetSendingMoves requeues it; any other status
			// logs an error in the tx log and drops the move.
			if (moveItemResponse.getStatus().intValue() != 3) {
				if (moveItemResponse.getStatus().intValue() == 5
						|| moveItemResponse.getStatus().intValue() == 7) {
					pendingMoveItems.put(srcMsgId, moveItem);
					mSendingMoves.put(moveItem, changeLogItem);
					Z7Logger.w(TAG, "Move item " + srcMsgId
							+ " failed with trancient server error: "
							+ moveItemResponse.getStatus());
				} else {
					txLog.logError(
							(short) 0,
							changeLogItem,
							new Z7Error(
									Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
					Z7Logger.e(TAG, "Move item " + srcMsgId
							+ " failed with status: "
							+ moveItemResponse.getStatus());
				}
				continue;
			}			
			
			// Update server key in key mapper
			String dstMsgId = moveItemResponse.getDstMsgId();
			if (!TextUtils.isEmpty(dstMsgId)) {
				// The moved item gets a new server id, so the key mapping is switched to it when
				// one is returned.
				mKeyMapper.updateByServerKey(srcMsgId, dstMsgId, null);
			}
			
			// Move succeeded, remove it from pending move list
			m_syncMap.pendingChangeComplete(changeLogItem.getId(),
					changeLogItem.getLocalChangeCount(),
					changeLogItem.getRemoteChangeCount());

			// Remove from tx log
			txLog.removeChange((short) 0, changeLogItem, 0);
			
			if (!syncFolders.isEmpty()) {
				// Reset synckey so as to re-sync target folder
				for(Iterator<Folder> itr = syncFolders.iterator(); itr != null && itr.hasNext();) {
					Folder f = itr.next();
					if (moveItem.getDestinationFolderId().equals(f.getServerId())) {
						// Marking the destination out of sync makes its next sync fetch the moved
						// item there.
						f.setOutOfSync();
						itr.remove();
						break;
					}
				}
			}
			
			mResendInterval.reset();
		}
		
		// Example: request A, B, C; A gets status 3, B gets 5, C gets no response; A completes, B
		// and C are reset for resend and a retry is armed.
		if (!pendingMoveItems.isEmpty()) {
			resetSendingMoves(pendingMoveItems.values());

			scheduleResend();
		}
		else {
			mResendInterval.reset();
		}
	}
	
	/**
	 * Moves each DTO still in flight back to pending, then resets the tx log for every pending
	 * change id and clears the pending map, so the next change-log scan rebuilds these moves from
	 * scratch.
	 */
	private void resetSendingMoves(Collection<MoveItemDTO> moveItems) {
		// Move back to pending
		for(MoveItemDTO moveItem: moveItems) {
			Z7SyncItem changeLogItem = mSendingMoves.remove(moveItem);
			if (changeLogItem != null) {
				mPendingMoves.put(moveItem, changeLogItem);
			}
		}
		
		if (!mPendingMoves.isEmpty()) {
			List<Integer> changeIds = new ArrayList<Integer>(mPendingMoves.size());
			for(Z7SyncItem changeItem: mPendingMoves.values()) {
				changeIds.add(changeItem.getId());
			}
			
			getTxLog().resetForResendToRemote((short)0, changeIds);
			
			mPendingMoves.clear();
		}
	}

	/**
	 * A null result list is ignored; each message is stored with the given account id and email
	 * size.
	 */
	public synchronized void handleSearchMailResult(int account_id, ArrayList<EmailMessage> results, int emailSize) {
		 if(results != null){
			 for(EmailMessage msg: results){
				 mEmailMapper.addSearchMailItem(account_id, msg,emailSize);
			 }
		 }
	}
	

}
