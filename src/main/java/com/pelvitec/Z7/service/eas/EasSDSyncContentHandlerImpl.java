/*
 * Connects the generic sync engine's transaction log and sync map to Exchange ActiveSync folders.
 * Outgoing work starts in the log: pending entries are filtered per item id, completed from the
 * data store when needed, and handed to a SyncPacket. Incoming work starts in handleSyncResponse:
 * results for the sent adds, changes and deletes update the key mapper and the change log, then
 * server commands go to the subclass's applyAdds, applyChanges and applyDeletes. Shared state is
 * mKeyMapper (server id to local id), mSyncKeyMapper (per-folder sync key), m_syncMap and the log.
 * Public methods synchronize on the handler instance.
 */
package com.pelvitec.Z7.service.eas;

import android.text.TextUtils;

import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymapping.SyncKeyMapper;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.BaseCommandResponse;
import com.pelvitec.eas.protocol.entity.ChangeResponse;
import com.pelvitec.eas.protocol.entity.EasSyncKeyContainer;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.protocol.entity.Responses;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.entity.SyncItem;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the content-specific parts: applying server adds, changes and deletes,
 * converting items to EAS form, and reporting client operations.
 */
public abstract class EasSDSyncContentHandlerImpl extends SDSyncContentHandlerImpl implements
        IEasContentHandler {

    /**
     * Set only in handleSyncResponse, and only when the server sent commands. It is 3 if any
     * deletes exist, else 2 if any changes, else 1. A response without commands leaves the
     * previous value in place.
     */
    protected int mLastSyncOper;

    /**
     * These are compared with Integer.equals against response statuses, so a null status never
     * matches STATUS_SUCCESS and counts as a failure.
     */
    public static final Integer STATUS_SUCCESS = 1;
    public static final Integer STATUS_MALFORMED_ITEM = 6;
    public static final Integer STATUS_CONFLICT = 7;

    protected EASAccount mAccount;
    /**
     * Maps between server ids and local sync ids. Add confirmations fill it, and successful
     * deletes and full refreshes empty it.
     */
    protected KeyMapper mKeyMapper;
    /**
     * Holds one sync key per server folder id. handleSyncResponse checks it and advances it, and
     * purgeFolderContents resets it.
     */
    protected SyncKeyMapper mSyncKeyMapper;

    public EasSDSyncContentHandlerImpl(EASAccount account, ClientContext context,
            short handlerType, Z7SyncMap syncMap, Z7ClientSyncDataStore dataStore,
            Z7SyncServiceInfo serviceInfo, Z7SyncTxLog syncTxLog,
            boolean hasInitialBackingData) {
        super(context, handlerType, syncMap, dataStore, serviceInfo, syncTxLog,
                hasInitialBackingData);

        mAccount = account;

        // Both mappers are read once here. The folder serializer, by contrast, is fetched from the
        // account preferences on each use.
        mKeyMapper = account.getEasAccountPreferences().getKeyMapper();
        mSyncKeyMapper = account.getEasAccountPreferences().getSyncKeyMapper();
    }

    public EASAccount getAccount() {
        return this.mAccount;
    }

    public short getContentId() {
        return this.getServiceInfo().getServiceContentInfo().getContentId();
    }

    /**
     * Calendar and Contacts get their own ids, and every other target falls back to the mail
     * content id.
     */
    public static short getContentIdBySyncTarget(ExchangeSyncTask.SyncTarget syncTarget) {
        short contentId;
        switch (syncTarget) {
            case Calendar:
                contentId = Z7Constants.Z7_CONTENT_ID_CALENDAR;
                break;
            case Contacts:
                contentId = Z7Constants.Z7_CONTENT_ID_CONTACTS;
                break;
            case Email:
            default:
                contentId = Z7Constants.Z7_CONTENT_ID_MAIL;
        }
        return contentId;
    }

    /**
     * The inverse mapping returns null for an unknown content id. requestFullItemRefresh passes
     * that result straight to the folder serializer.
     */
    public static ExchangeSyncTask.SyncTarget getSyncTargetByContentId(short contentId) {
        ExchangeSyncTask.SyncTarget syncTarget;
        switch (contentId) {
            case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                syncTarget = ExchangeSyncTask.SyncTarget.Calendar;
                break;
            case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                syncTarget = ExchangeSyncTask.SyncTarget.Contacts;
                break;
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                syncTarget = ExchangeSyncTask.SyncTarget.Email;
                break;
            default:
                syncTarget = null;
        }
        return syncTarget;
    }

    /**
     * These transaction hooks do no work here and always report success.
     */
    public synchronized Z7Result beginSyncTransaction(final int transactionSize) {
        return Z7Result.Z7_OK;
    }

    public synchronized Z7Result endSyncTransaction() {
        return Z7Result.Z7_OK;
    }

    /**
     * Adjusts the change counters and applies the move rule before the superclass's normal
     * processing. A null requestedChange is rejected as invalid data.
     */
    public synchronized Z7SyncItemResult processReceivedItemChangeForExistingItem(final Object context,
            final Z7SyncItem requestedChange, final Z7SyncMapItem currentItem) {
        Z7SyncItemResult ret;

        if (requestedChange == null) {
            ret = new Z7SyncItemResult(Z7Result.Z7_E_INVALID_DATA);

        } else {
            // change counts are taken over crosswise from the current map item
            requestedChange.setLocalChangeCount((short)(currentItem.getRemoteChangeCount() + 1));
            requestedChange.setRemoteChangeCount(currentItem.getLocalChangeCount());

            // moves are ignored for all update types except 1
            int updateType = requestedChange.getUpdateType();
            if (updateType != Z7SyncCommon.Z7_SYNC_OP_ADD &&
                    currentItem.getParentFolderId() != requestedChange.getParentFolderId()) {
                // The superclass is not called here, so neither the map nor the key mapper changes
                // for this item.
                ret = new Z7SyncItemResult(Z7Result.Z7_S_NOTHING_TO_DO);
            } else {
                // Normal processing
                ret = super.processReceivedItemChangeForExistingItem(context,
                        requestedChange, currentItem);

                // on successful delete of item, remove from the key mapper
                if (updateType == Z7SyncCommon.Z7_SYNC_OP_DELETE &&
                        Z7Result.Z7_SUCCEEDED(ret.getResult())) {
                    // The mapping is dropped only after the superclass reports success, so a
                    // failed delete keeps the server id mapping.
                    mKeyMapper.remove(Integer.valueOf(requestedChange.getId()));
                }
            }
        }

        return ret;
    }

    // drops pending changes and mappings and clears all items from the datastore
    public synchronized Z7Result requestFullItemRefresh() {
        // Collects every EAS folder of this handler's content type and empties each one's queue of
        // outgoing changes.
        final FolderSerializer fs = mAccount.getEasAccountPreferences().getFolderSerializer();
        final ExchangeSyncTask.SyncTarget contentTarget = getSyncTargetByContentId(getContentId());
        final List<Folder> folders = fs.getFoldersByContentTarget(contentTarget);
        for (final Folder f : folders) {
            @SuppressWarnings("unchecked")
            final ExchangeSyncContent<SyncCollection> sendPendingChanges =
                (ExchangeSyncContent<SyncCollection>) f.getSendPendingChanges();
            if (sendPendingChanges != null) {
                sendPendingChanges.removeAllChanges();
            }

        }
        // reset mappings
        if (mKeyMapper != null) {
            // Clears all server-to-local mappings, so later updates or deletes for old items find
            // no server key and are skipped when sending.
            mKeyMapper.removeAll();
        }

        // also need to reset the client data
        m_syncMap.resetAll();
        // Clears the sync map and then the native data store, so nothing from before the refresh
        // is left on either side.
        getDataStore().resetData();

        // Only a client-type handler also resets its stored data-store change count to zero.
        if (m_handlerType == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT) {
            m_syncMap.setDataStoreChangeCount(0);
        }

        // The caller gets whatever result sendFullItemRefreshResponse returns.
        return sendFullItemRefreshResponse();
    }

    /**
     * Walks the log and returns true at the first pending entry that
     * populateSyncPacketWithPendingChanges could send for this folder. A null folder means any
     * folder. The log is not changed.
     */
    public synchronized boolean hasLocalChangeToSend(Folder folder) {

        Z7SyncMapItem currentItem;
        final Z7SyncTxLog txLog = this.getTxLog();
        final int folderId;

        if (folder != null) {
            // This is the folder's local sync id, which is compared with the items' parent folder
            // ids below.
            folderId = mKeyMapper.getLocalKey(folder.getServerId());
        } else {
            // With a null folder the per-folder checks below are skipped, so this value is never
            // compared.
            folderId = 0;
        }

        // items already decided on; their further log entries are skipped
        final HashSet<Integer> ignoreSet = new HashSet<Integer>();
        // Index 0 is the same log that populateSyncPacketWithPendingChanges and updateChangeLog
        // read and change.
        final List<?> allChanges = txLog.getAllChanges((short) 0);

        for (int i=0; i < allChanges.size(); i++) {
            final IntArrayMap map = (IntArrayMap) allChanges.get(i);
            final int state = map.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);
            final Z7SyncItem item = (Z7SyncItem) map.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
            if (item == null) {
                Z7Logger.e("SDSyncContentHandlerImpl", "!!!ERROR: Null item in change log.  " +
                        "This is a critical issue and needs immediate attention");
                // A null item ends the scan, so any entries after it are never looked at and the
                // method falls through to false.
                break;
            }
            final int id = item.getId();
            // Only the first entry seen for an id decides. If item 7's first entry is
            // SEND_PENDING, then 7 is ignored and a later pending entry for 7 cannot make this
            // return true.
            if (!ignoreSet.contains(new Integer(id))) {
            	if (state != Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING) {
            		/*
            		 * Only NEW items are handled here.
            		 */
                	ignoreSet.add(id);
            	} else {
                    final int updateType = item.getUpdateType();
                    // Can be null. The deleted check below only applies when a map item exists.
                    currentItem = m_syncMap.getItem(id);

                    if ((updateType == Z7SyncCommon.Z7_SYNC_OP_ADD ||
                            updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE) &&
                            currentItem != null && currentItem.isDeleted()){
                        // new or changed items that have since been deleted are not sent
                        ignoreSet.add(id);
                        continue;
                    }
                    // Without a server key the server cannot name the item, so an update or delete
                    // has nothing to target.
                    if ((updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE ||
            				updateType == Z7SyncCommon.Z7_SYNC_OP_DELETE)
                        	&& mKeyMapper.getServerKey(Integer.valueOf(id)) == null) {
                		/*
                		 * Changed or deleted entries that are no longer mapped on the
                		 * exchange side are not sent
                		 */
                		ignoreSet.add(id);
                        continue;
                	}
                    if (folder != null) {
                        /*
                         * For deletions the folder is taken from the local map rather
                         * than from the change entry.
                         */
                    	int fldrId = item.getParentFolderId();
                    	// A delete may carry a stale folder. The map item's folder is the one that
                    	// decides.
                    	if (updateType == Z7SyncCommon.Z7_SYNC_OP_DELETE &&
                    			currentItem != null) {
                    		fldrId = currentItem.getParentFolderId();
                    	}
	                    if (fldrId != folderId) {
	                        /*
	                         * If the items are not from the same folder ignore the entry
	                         */
	                        ignoreSet.add(id);
	                        continue;
	                    } else if ((item.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE) &&
	                    		(currentItem != null) &&
	                    		(currentItem.getParentFolderId() != fldrId)) {
	                    	/*
	                    	 * Changes of items that moved to another folder are ignored
	                    	 */
	                    	ignoreSet.add(id);
	                    	continue;
	                    }
                    }
                    // A pending entry reaches this point only after passing every filter, so one
                    // such entry is enough.
                    return true;
                }
            }
        }

        return false;
    }

    // pruned items are always reported as not found
    public synchronized Z7Result itemPruned(final Z7SyncFolderIdentifier pid,
            final Z7SyncItemIdentifier id, short discardReason) {
        return Z7Result.Z7_E_NOT_FOUND;
    }

    /**
     * Moves pending log entries into the packet in log order until the packet reports full.
     * Entries that can no longer be sent are removed from the log and from the sync map's pending
     * changes. Entries the packet accepts are marked SEND_PENDING.
     */
    protected void populateSyncPacketWithPendingChanges(SyncPacket pack) {
        final Z7SyncTxLog txLog = this.getTxLog();
        Z7SyncMapItem syncMapItem;
        final HashSet<Integer> ignoreSet = new HashSet<Integer>();
        // This list is changed in place with remove(i). Each removal is followed by i-- so the
        // entry that shifts into slot i is not skipped.
        final List<?> allChanges = txLog.getAllChanges((short) 0);
        // Fullness is checked before each entry. The base SyncPacket never reports full, so unless
        // a subclass overrides isFull the whole log is walked.
        for (int i=0; i < allChanges.size() && !pack.isFull(); i++) {
            final IntArrayMap map = (IntArrayMap) allChanges.get(i);
            final int state = map.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);
            Z7SyncItem item = (Z7SyncItem) map.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
            boolean deleteEntry = false;
            if (item == null) {
                Z7Logger.e("SDSyncContentHandlerImpl", "!!!ERROR: Null item in change log.  "
                        + "This is a critical issue and needs immediate attention");

                break;
            }
            final int id = item.getId();
            // Later entries for an id that was already decided, sent or skipped are left in place
            // for a later pass.
            if (!ignoreSet.contains(new Integer(id))) {
            	if (state != Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING) {
                    /*
                     * Only NEW items are handled here.
                     */
                    ignoreSet.add(id);
                } else {
                    // Unlike hasLocalChangeToSend, this also drops adds and updates whose map item
                    // is missing entirely, not only deleted ones.
                    int updateType = item.getUpdateType();
                    syncMapItem = m_syncMap.getItem(id);

                    // new or changed entries without a live map item are dropped from the log
                    if ((updateType == Z7SyncCommon.Z7_SYNC_OP_ADD ||
                            updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE) &&
                            (syncMapItem == null || syncMapItem.isDeleted())) {
                        Z7Logger.i("SDSyncContentHandlerImpl", "Item that was reported as changed / new has already been " +
                                "deleted. Ignoring.");
                        // The actual removal is done at the end of this iteration, together with
                        // removePendingChange for this entry's counters.
                        deleteEntry = true;
                    } else {
                    	if ((updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE ||
                        		updateType == Z7SyncCommon.Z7_SYNC_OP_DELETE) &&
                            	mKeyMapper.getServerKey(Integer.valueOf(id)) == null) {
                    		/*
                    		 * The entry is no longer mapped on the exchange side, so strip
                    		 * all of its pending changes
                    		 */
                			Z7Logger.i("SDSyncContentHandlerImpl", "Item that was reported as changed / deleted is no "
                					+ "longer available. Ignoring.");
                            // Here every pending change for the id is removed, not just this
                            // entry's counters.
                            allChanges.remove(i);
                            m_syncMap.removePendingChanges(id);
                            // Steps back because the next entry now sits at index i.
                            i--;
                            continue;
                    	} else {
	                        if (updateType == Z7SyncCommon.Z7_SYNC_OP_DELETE && syncMapItem != null) {
	                            /*
	                             * Ensure that we're using the unchanged folder ID from the
	                             * local items map, rather than the folder ID from the change
	                             * request.
	                             */
	                            item.setParentFolderId(syncMapItem.getParentFolderId());
	                        }
	
	                        Z7SyncItemData itemData = item.getItemData();
	                       	// Reloads the item from the data store in two cases: an add whose data
	                       	// is missing or incomplete, or an update whose data is missing.
	                       	// Deletes never reload.
	                       	if ((updateType == Z7SyncCommon.Z7_SYNC_OP_ADD &&
	                       			(itemData == null || !itemData.isCompleteObject())) ||
	                       			(updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE && 
	                       			itemData == null)) {
	                       		/*
	                       		 * The item data is missing or incomplete, so it is
	                       		 * read from the data store.
	                       		 */
	                            Z7SyncItemIdentifier nativeId[] = new Z7SyncItemIdentifier[1];
	                            // Finds the native id for this sync id. Without it, the data store
	                            // cannot be asked for the item.
	                            Z7Result ret = m_syncMap.getNativeIdFromSyncId(id, nativeId);
	                            if (!Z7Result.Z7_SUCCEEDED(ret)) {
	                                /*
	                                 * If we can't find the item just remove it from the change log
	                                 * while reporting the error
	                                 */
	                                deleteEntry = true;
	                            	Z7Logger.e("SDSyncContentHandlerImpl", "Missing local id map for item add, removing from " +
	                                        "change log");
	                            } else {
	                            	boolean dropEntry = false;
	                            	// By this point syncMapItem is non-null for updates, because
	                            	// updates without a map item were dropped earlier. A folder
	                            	// mismatch means a move.
	                            	if (updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE &&
	                            			item.getParentFolderId() != syncMapItem.getParentFolderId()) {
	                            		/*
	                            		 * Moves are sent without reloading the item data.
	                            		 */
	                                	dropEntry = true;
	                            	}
	                        		if (!dropEntry) {
		                                Z7Result result = Z7Result.Z7_OK;
		                                // Native ids of data type 1 are treated as folder
		                                // identifiers and read as folders. Other items first need
		                                // their native parent folder id, then the item read.
		                                if (nativeId[0].getDataType() == 1) {
		                                    Z7Folder folderData[] = new Z7Folder[1];
		                                    result = getDataStore().getFolder((Z7SyncFolderIdentifier) nativeId[0], folderData);
		                                    itemData = folderData[0];
		                                } else {
		                                    Z7SyncFolderIdentifier nativeFolderId[] = new Z7SyncFolderIdentifier[1];
		                                    Z7SyncItemData itemDataCopy[] = new Z7SyncItemData[1];
		                                    result = m_syncMap.getNativeFolderIdFromSyncFolderId(item.getParentFolderId(),
		                                            nativeFolderId);
		                                    if (Z7Result.Z7_SUCCEEDED(result)) {
		                                        result = getDataStore().getItem(nativeFolderId[0], nativeId[0], itemDataCopy);
		                                        itemData = itemDataCopy[0];
		                                    }
		                                }
		                                // A lookup that fails and a lookup that succeeds but
		                                // yields no data are handled alike: the entry is dropped.
		                                if (!Z7Result.Z7_SUCCEEDED(result) || itemData == null) {
		                                    /*
		                                     * If we can't find the item just remove it from the
		                                     * change log while reporting the error
		                                     */
		                                    deleteEntry = true;
		                                    // An OK result with null data is logged as an error.
		                                    // NOT_FOUND is logged at debug level, and any other
		                                    // result as a warning.
		                                    if (result.equals(Z7Result.Z7_E_NOT_FOUND)
		                                    		|| result.equals(Z7Result.Z7_OK)) {
		                                        if (!result.equals(Z7Result.Z7_OK)) {
		                                            /*
		                                             * E_NOT_FOUND is reported as a normal
		                                             * operational condition
		                                             */
		                                            Z7Logger.d("SDSyncContentHandlerImpl", "Item that was reported as changed / " +
		                                                    "new was no longer present. Ignoring.");
		                                        } else {
		                                            Z7Logger.e("SDSyncContentHandlerImpl", "Missing data for item add, " +
		                                                    "removing from change log");
		                                        }
		                                    } else {
		                                        Z7Logger.w("SDSyncContentHandlerImpl", "Failed to retrieve item data: " +
		                                                result);
		                                    }
		                                } else {
		                                	// The local variable now points to the object from
		                                	// clone(). The log map still holds its original item
		                                	// reference, and the loaded data is set on the clone.
		                                	item = item.clone();
		                                	item.setItemData(itemData);
		                                }
	                        		}
	                            }
	                        }
	                        if (!deleteEntry) {
		                        // If the packet refuses the item, the entry stays pending, but its
		                        // id is still ignored for the rest of this pass.
		                        if (pack.addChange(item)) {
		                            /*
		                             * If the pack accepted the item, mark its log
		                             * entry as being processed in a sync packet
		                             */
		                            map.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING));
		                        }
		                        ignoreSet.add(id);
	                        }
                    	}
                    }
                    if (deleteEntry) {
                        allChanges.remove(i);
                        i--;
                        // The counters come from the entry's item, so only this entry's pending
                        // change is removed, not other changes for the same id.
                        m_syncMap.removePendingChange(id, item.getLocalChangeCount(),
                                item.getRemoteChangeCount());
                    }
                }
            }
        }
    }

    // in addition to the superclass operations we also reset the corresponding
    // folder sync key to the initial one
    public synchronized Z7Result purgeFolderContents(Z7SyncFolderIdentifier objectId) {
        // purge items for this folder
        Z7Result ret = super.purgeFolderContents(objectId);

        if (Z7Result.Z7_SUCCEEDED(ret)) {
            // reset the folder sync key
            Folder folder = getEasFolder(objectId);
            if (folder != null) {
                String serverFolderId = folder.getServerId();
                if (!TextUtils.isEmpty(serverFolderId)) {
                    final String oldSyncKey = mSyncKeyMapper.getSyncKey(serverFolderId);
                    // The key is rewritten only when it is empty or differs from the initial key,
                    // so a folder that is already reset is left alone.
                    if (TextUtils.isEmpty(oldSyncKey)
                            || !oldSyncKey.equals(EasSyncKeyContainer.INITIAL_SYNC_KEY)) {
                        Z7Logger.d("SDSyncContentHandlerImpl", "Reset sync key for folder: " + serverFolderId
                                + ". Previous sync key is: " + oldSyncKey);
                        mSyncKeyMapper.putSyncKey(serverFolderId,
                                EasSyncKeyContainer.INITIAL_SYNC_KEY);
                    }
                    @SuppressWarnings("unchecked")
                    final ExchangeSyncContent<SyncCollection> sendPendingChanges =
                        (ExchangeSyncContent<SyncCollection>) folder.getSendPendingChanges();
                    if (sendPendingChanges != null) {
                        // Also drops outgoing changes queued for this folder, since the items they
                        // refer to were just purged.
                        sendPendingChanges.removeAllChanges();
                    }
                }
            }
        }
        return ret;
    }

    protected abstract void applyChanges(Collection<? extends SyncCollection> changes,
            List<String> resultInfoList);

    protected abstract void applyDeletes(Collection<? extends SyncCollection> deletes,
            List<String> resultInfoList);

    protected abstract Collection<? extends SyncCollection> applyAdds(
            Collection<? extends SyncCollection> adds, int truncationSize,
            List<String> resultInfoList);

    /**
     * Translates native folder id to sync folder id using the sync map, then looks up the folder.
     * Returns null if the map has no entry.
     */
    public synchronized Folder getEasFolder(Z7SyncFolderIdentifier nativeFolderId) {
        int syncFolderId[] = new int[]
                {
                    0
                };
        Folder rc;
        Z7Result ret = m_syncMap.getSyncFolderIdFromNativeFolderId(nativeFolderId, syncFolderId);
        if (Z7Result.Z7_SUCCEEDED(ret)) {
            rc = getEasFolder(syncFolderId[0]);
        } else {
            rc = null;
        }
        return rc;
    }

    public synchronized Folder getEasFolder(int syncFolderId) {
        Folder rc;
        // Goes from sync folder id to server id through the key mapper, then from server id to the
        // Folder through the account's serializer.
        String serverFolderId = mKeyMapper.getServerKey(Integer.valueOf(syncFolderId));
        FolderSerializer fs = mAccount.getEasAccountPreferences().getFolderSerializer();
        rc = fs.getFolder(serverFolderId);
        return rc;
    }

    /**
     * Goes from server id to local key to native folder id, then purges that folder. If no native
     * id is found, nothing is purged and NOTHING_TO_DO is returned.
     */
    public synchronized Z7Result resetFolderSync(Folder folder) {

        int syncFolderId = mKeyMapper.getLocalKey(folder.getServerId());
        Z7SyncFolderIdentifier nativeFolderId[] = new Z7SyncFolderIdentifier[]
                {
                    null
                };
        Z7Result ret = m_syncMap.getNativeFolderIdFromSyncFolderId(syncFolderId, nativeFolderId);
        if (Z7Result.Z7_SUCCEEDED(ret)) {
            ret = purgeFolderContents(nativeFolderId[0]);
        } else {
            ret = Z7Result.Z7_S_NOTHING_TO_DO;
        }
        return ret;
    }

    public synchronized void handleSyncResponse(Folder folder, EasSyncResponse syncResponse) {
        // The folder is marked out of sync first and is set back in sync only at the end of the
        // accepted branch. A rejected response leaves it out of sync.
        folder.setOutOfSync();
        String syncKey = mSyncKeyMapper.getSyncKey(folder.getServerId());
        // A response counts only if the key it was sent with is still the stored one. A stale or
        // repeated response changes nothing, including the stored key.
        if (folder.isSyncable() && syncResponse.getOriginalSyncKey().equals(syncKey)) {

            // Server results for the sent local changes are handled before the server's own
            // commands are applied.
            handleResponses(folder, syncResponse.getResponses(), (Z7ExchangeSyncContent) syncResponse.getSentLocalChanges());

            ExchangeSyncContent<SyncCollection> serverChanges = syncResponse.getCommands();
            // apply server changes
            List<String> result = new LinkedList<String>();
            if (serverChanges != null && serverChanges.hasChanges()) {
            	int cmdOper;
            	
            	// Deletes win over changes, which win over adds. A response with adds and deletes
            	// records 3.
            	if (!serverChanges.getDeleted().isEmpty()) {
            		cmdOper = 3;
            	} else if (!serverChanges.getChanged().isEmpty()) {
            		cmdOper = 2;
            	} else {
            		cmdOper = 1;
            	}
            	setLastSyncOper(cmdOper);
            	if (!serverChanges.getNewItems().isEmpty()) {
                    // Adds are applied first. Items the subclass reports as clashing are moved
                    // into the changed list, so applyChanges handles them in this same pass.
                    Collection<? extends SyncCollection> clashingItems = applyAdds(serverChanges.getNewItems(),
                            syncResponse.getTruncationSize(), result);
                    if (clashingItems != null) {
                        // clashing items are treated as changes instead of adds
                        ((Collection<SyncCollection>) serverChanges.getChanged()).addAll(clashingItems);
                    }
                }
                if (!serverChanges.getChanged().isEmpty()) {
                    applyChanges(serverChanges.getChanged(), result);
                }
                if (!serverChanges.getDeleted().isEmpty()) {
                    applyDeletes(serverChanges.getDeleted(), result);
                }
                // The scheduler is notified with the mail content id whatever this handler's
                // content type is.
                mAccount.getServiceContext().getScheduler().notifyNewSync(this.getAccount(),
                        Z7Constants.Z7_CONTENT_ID_MAIL);
            }

            // The subclasses append one entry per failure to result. Failures are only logged, and
            // the new sync key is still stored below.
            if (result.size() > 0) {
                Z7Logger.e("SDSyncContentHandlerImpl", "Failed to apply server changes:\n" + result);
            }

            // Advancing the key means the next response must carry this key as its original key to
            // be accepted.
            mSyncKeyMapper.putSyncKey(folder.getServerId(), syncResponse.getSyncKey());
            folder.setInSync();
        }
    }

    private void setLastSyncOper(int cmdOper) {
    	mLastSyncOper = cmdOper;
    }

    /**
     * Handles the server's per-item results in three phases: adds matched by client id, then
     * changes and deletes matched by server id. Each phase hands its failures to updateChangeLog
     * with operation 1, 2 or 3. Finally the sent batch is removed from the folder's send queue.
     */
    private void handleResponses(Folder folder, Responses responses,
    		Z7ExchangeSyncContent sentLocalChanges) {
        if (sentLocalChanges != null && sentLocalChanges.hasChanges()) {
            List<SyncCollection> failedItems = new ArrayList<SyncCollection>();
            // Every sent add starts out as failed and leaves this list only on a success status.
            // An add the server never answered is therefore handled as a failure.
            failedItems.addAll(sentLocalChanges.getNewItems());
            /*
             * All sent adds count as failed unless the server confirms them
             */
            for (final AddResponse response : responses.getAdds()) {
                SyncCollection newItem = findSentItemByClientId(sentLocalChanges.getNewItems(),
                        response.getLocalId());
                if (newItem == null) {
                    Z7Logger.e("SDSyncContentHandlerImpl", "Change log item not found. clientId: "
                            + response.getLocalId());
                    continue;
                }

                Integer responseStatus = response.getStatus();
                if (STATUS_SUCCESS.equals(responseStatus)) {
                    // add new entry to key mapper
                    Integer localId = new Integer(response.getLocalId());
                    String uid = newItem.getUid();
                    // The client id is turned into an integer local key and linked to the new
                    // server id and the item's uid. Later updates and deletes of this item need
                    // this mapping to be sent.
                    mKeyMapper.mapKeys(response.getServerId(), localId, uid);
                    failedItems.remove(newItem);
                    Z7Logger.d("SDSyncContentHandlerImpl", "Item (localId:'" + response.getLocalId()
                            + "'; serverId:'" + response.getServerId() + "') added to server");
                } else if (STATUS_MALFORMED_ITEM.equals(responseStatus)) {
                    Z7Logger.e("SDSyncContentHandlerImpl", "Add failed for malformed item "
                            + "(localId:'" + response.getLocalId() + "'");
                } else {
                    Z7Logger.e("SDSyncContentHandlerImpl", "Add failed for item "
                            + "(localId:'" + response.getLocalId() + "'");
                }
            }
            updateChangeLog((short) 1, sentLocalChanges, failedItems);

            // For changes the list starts empty, so a change the server did not answer counts as
            // done and is removed from the log.
            failedItems = new ArrayList<SyncCollection>();
            for (final ChangeResponse response : responses.getChanges()) {
                SyncCollection changedItem = findSentItemByServerId(
                        sentLocalChanges.getChanged(), response.getServerId());
                if (changedItem == null) {
                    Z7Logger.e("SDSyncContentHandlerImpl", "Change log item not found. serverId: "
                            + response.getServerId());
                    continue;
                }

                // conflicts are only logged, other failures are recorded as failed
                Integer responseStatus = response.getStatus();
                // A conflict is only logged. It is never added to failedItems, so its log entry is
                // completed just like a success.
                if (!STATUS_SUCCESS.equals(responseStatus)) {
                    if (STATUS_CONFLICT.equals(responseStatus)) {
                        Z7Logger.w("SDSyncContentHandlerImpl", "Conflict for item "
                                + "(serverId:'" + response.getServerId() + "'");
                    } else if (STATUS_MALFORMED_ITEM.equals(responseStatus)) {
                        Z7Logger.e("SDSyncContentHandlerImpl", "Change failed for malformed item "
                                + "(serverId:'" + response.getServerId() + "'");
                        failedItems.add(changedItem);
                    } else {
                        Z7Logger.e("SDSyncContentHandlerImpl", "Change failed for item "
                                + "(serverId:'" + response.getServerId() + "'");
                        failedItems.add(changedItem);
                    }
                } else {
                    Z7Logger.d("SDSyncContentHandlerImpl", "Item (serverId:'" + response.getServerId()
                            + "') updated to server");
                }
            }
            updateChangeLog((short) 2, sentLocalChanges, failedItems);

            // Delete failures are logged but never added to this list. Every sent delete is
            // therefore completed, and its key mapping removed, whatever the status.
            failedItems = new ArrayList<SyncCollection>();
            for (final BaseCommandResponse response : responses.getDeletions()) {
                SyncCollection deletedItem = findSentItemByServerId(
                        sentLocalChanges.getDeleted(), response.getServerId());
                if (deletedItem == null) {
                    Z7Logger.e("SDSyncContentHandlerImpl", "Change log item not found. serverId: "
                            + response.getServerId());
                    continue;
                }
                Integer responseStatus = response.getStatus();
                if (!STATUS_SUCCESS.equals(responseStatus)) {
                    Z7Logger.e("SDSyncContentHandlerImpl", "Deletion failed for item " + "(serverId:'"
                            + response.getServerId() + "'");
                } else {

                    Z7Logger.d("SDSyncContentHandlerImpl", "Item (serverId:'" + response.getServerId()
                            + "') deleted from server");
                }
            }
            updateChangeLog((short) 3, sentLocalChanges, failedItems);

            ExchangeSyncContent sendPendingContent = folder.getSendPendingChanges();
            if (sendPendingContent != null) {
                // Drops exactly the batch that was sent, so changes queued after it stay for the
                // next sync.
                sendPendingContent.removeChanges(sentLocalChanges);
            }
        }
    }

    /**
     * Failed items are reported as FAIL and have an internal error logged against their log entry.
     * Every other sent item of the given operation is reported OK, completed in the sync map and
     * removed from the log.
     */
    private void updateChangeLog(short cmdOper,
                                  Z7ExchangeSyncContent<SyncCollection> changedItems,
                                  List<SyncCollection> errorItems) {
        final Z7SyncTxLog txLog = this.getTxLog();

        // Record all error changes
		for (SyncCollection cltData : errorItems) {
	        reportClientOperation(cmdOper, ReportStatus.FAIL, cltData);
            Z7SyncItem changeItem = changedItems.getChangeLogItem(cltData);
            txLog.logError((short) 0, changeItem,
    				new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
        }

		// Remove all the successful changes
        List<SyncCollection> itemsToRemove = new ArrayList<SyncCollection>();
		// The operation code chooses which list of the sent batch is treated as done. Any other
		// code leaves nothing to remove.
		switch (cmdOper) {
        case 1:
        	itemsToRemove.addAll(changedItems.getNewItems());
			break;
		case 2:
        	itemsToRemove.addAll(changedItems.getChanged());
			break;
		case 3:
        	itemsToRemove.addAll(changedItems.getDeleted());
			break;
		default:
			break;
		}
		// Subtraction uses SyncCollection equality, matching the failed objects taken from the
		// same sent batch.
		itemsToRemove.removeAll(errorItems);
		
		for (SyncCollection cltData : itemsToRemove) {
            reportClientOperation(cmdOper, ReportStatus.OK, cltData);
			Z7SyncItem changeItem = changedItems.getChangeLogItem(cltData);
            // Completes the pending change with the same counters the entry was logged with, then
            // drops the entry from log 0.
            m_syncMap.pendingChangeComplete(changeItem.getId(),
                                            changeItem.getLocalChangeCount(),
                                            changeItem.getRemoteChangeCount());
            txLog.removeChange((short) 0, changeItem, 0);
            // For deletes the server no longer has the item, so its id mapping is removed as well.
            if (cmdOper == 3) {
                mKeyMapper.remove(Integer.valueOf(changeItem.getId()));
            }
		}
    }

    /**
     * Linear search returning the first sent item whose client id matches. Returns null for a null
     * list or no match.
     */
    private SyncCollection findSentItemByClientId(List<SyncCollection> changedItems, String clientId) {
	    if (changedItems != null) {
    	    for (SyncCollection changedItem : changedItems) {
    	        if (clientId.equals(changedItem.getClientId())) {
    	            return changedItem;
    	        }
    	    }
    	}
	    return null;
	}

	/**
	 * Same search, matching on server id instead.
	 */
	private SyncCollection findSentItemByServerId(List<SyncCollection> changedItems, String serverId) {
	    if (changedItems != null) {
	        for (SyncCollection changedItem : changedItems) {
	            if (serverId.equals(changedItem.getServerId())) {
	                return changedItem;
	            }
	        }
	    }
	    return null;
	}

    /**
     * Collects items for one outgoing sync. addChange returns whether the item was accepted.
     * isFull can be overridden to stop populateSyncPacketWithPendingChanges early.
     */
    protected static abstract class SyncPacket {

        public abstract boolean addChange(Z7SyncItem item);

        public boolean isFull() {
            return false;
        }
    }

    /**
     * A one-way flag: once setNotified is called, isNotified stays true for the object's lifetime.
     */
    class NotifiableObject {
        private boolean mNotified = false;

        public void setNotified() {
            mNotified = true;
        }

        public boolean isNotified() {
            return mNotified;
        }
    }

    /**
     * Converts a local sync item to the protocol's SyncItem form. Each subclass implements it for
     * its content type.
     */
    protected abstract SyncItem z7SyncItemToEas(Z7SyncItem syncItem);

    // reports the outcome of a client operation sent in a sync packet
    protected abstract void reportClientOperation(short operation, ReportStatus status,
            SyncCollection clientData);

}
