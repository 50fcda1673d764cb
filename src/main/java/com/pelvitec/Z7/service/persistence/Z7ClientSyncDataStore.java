/*
 * Abstract base for a client content store that keeps the sync map: the link between server sync
 * ids, native item identifiers and their persistent records. Four in-memory maps index the same
 * map items by sync id, by normalized native id, and by persistent record id, and they must be
 * changed together. initialize() calls loadMap(), which reloads every stored record and then
 * attaches pending changes from the account's transaction log. Writes such as addMapItem,
 * updateMapItem, deleteMapItem and resetMap change memory and the persistence store under the lock
 * from getMapLock(). Most Z7SyncDataStore callbacks are defaults that return OK, nothing-to-do or
 * unsupported for subclasses to override.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.database.Cursor;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncDataStore;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapDataStore;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Z7ClientSyncDataStore extends Z7ClientService implements
		Z7SyncDataStore, Z7SyncMapDataStore {

	public static final String TAG = "Z7ClientSyncDataStore";
	/**
	 * Global switch read by updateMapItem; when false, updated map items change only in memory and
	 * are not written back to the store.
	 */
	public static boolean m_isUpdateSyncLogToDB = true;

	/**
	 * Sync id to map item; the primary index used by getMapItem(int) and by pending-change lookup.
	 */
	private final HashMap<Integer, Z7SyncMapItem> m_syncId2Item = new HashMap<Integer, Z7SyncMapItem>();
	/**
	 * Sync id to the native id last registered for it, so addItemToMap and the delete methods can
	 * find and drop the old key in m_nativeId2Item.
	 */
	private final HashMap<Integer, Z7SyncItemIdentifier> m_syncId2NativeId = new HashMap<Integer, Z7SyncItemIdentifier>();
	/**
	 * Normalized native id to map item; also serves as the monitor returned by getMapLock() and as
	 * the source for iterateItems() and the item count.
	 */
	private final HashMap<Z7SyncItemIdentifier, Z7SyncMapItem> m_nativeId2Item = new HashMap<Z7SyncItemIdentifier, Z7SyncMapItem>();
	/**
	 * Sync id to persistent record id; -1 is reported by getMapItemLocalId when an item has no
	 * record yet.
	 */
	private final HashMap<Integer, Integer> m_syncId2MapItemId = new HashMap<Integer, Integer>();
	private volatile boolean m_waitingForUpdates = false;

	/**
	 * Returned by getRetries(); stays -1 unless a subclass assigns it.
	 */
	protected int m_retries = -1;

	/**
	 * Deletes the data of this data store.
	 */
	abstract Z7Result deleteDataStore();

	/**
	 * Creates the client store.
	 * 
	 * @param cache
	 *            Cached info about an account.
	 * @param contentId
	 *            Id of the service - unique per account.
	 */
	Z7ClientSyncDataStore(ClientContext context, AccountDataCache cache,
			short contentId) {
		// The account comes from the cache, and the account id is copied once, so both stay fixed
		// for this store's lifetime.
		super(context, cache.getAccount(), contentId);
		m_cache = cache;
		m_accountId = m_cache.getAccountId();
	}

	protected final AccountDataCache m_cache;

	protected final int m_accountId;

	@Override
	protected boolean isSyncable() {
		return true;
	}

	@Override
	public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderIdentifier,
			Z7Folder itemData, Z7SyncFolderIdentifier[] newFolderIdentifier,
			Z7SyncItemChangeKey[] newChangeKey) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result checkForUpdatesRequested() {
		return Z7Result.Z7_S_NOTHING_TO_DO;
	}

	@Override
	public void dataDeliveryPending(short packageType, Object token) {
		Z7Logger.d(TAG, "[Z7SyncDataStore.dataDeliveryPending] token = "
				+ token);
	}

	@Override
	public Z7Result deleteFolder(Z7SyncFolderIdentifier folderIdentifier) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result findDuplicate(Z7SyncFolderIdentifier folderId,
			Z7SyncItemData itemData, Z7SyncItemIdentifier[] newIdentifier) {
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier,
			Z7Folder[] outItemData, Z7Folder requestedTemplate) {
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier,
			Z7Folder[] outItemData) {
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData,
			Z7SyncItemData requestedTemplate) {
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result getItemForResolve(Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData,
			Z7SyncItemData resolveTemplate) {
		// Resolve lookups reuse plain getItem with the resolve template, so overriding getItem
		// changes both paths.
		return getItem(folderIdentifier, identifier, outItemData,
				resolveTemplate);
	}

	@Override
	public Z7Result getSpecialFolderIdentifier(int id,
			Z7SyncFolderIdentifier[] folderIdentifier) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result getSyncSpecialFolderIdentifier(
			Z7SyncFolderIdentifier folderIdentifier, int[] outId) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public boolean hasFolder(Z7SyncFolderIdentifier folderIdentifier) {
		// The base getFolder leaves the slot null, so this returns false unless a subclass fills
		// it.
		Z7Folder folder[] = new Z7Folder[1];
		getFolder(folderIdentifier, folder);
		return folder[0] != null;
	}

	@Override
	public boolean hasItem(Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier) {
		return false;
	}

	@Override
	public boolean isItemUpToDateForChange(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItemChangeKey changeKey,
			Z7SyncItem receivedChange) {
		return true;
	}

	@Override
	public Z7Result mergeEntries(Z7SyncItemData primaryItemData,
			Z7SyncItemData secondaryItemData, Z7SyncItemData[] resultItemData) {
		Z7Logger.w(TAG, "TODO [Z7SyncDataStore.mergeEntries] primary = "
				+ primaryItemData + " secondary " + secondaryItemData);
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result prepareForProcessingReceivedItem(Z7SyncItem receivedItem) {
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result processReceivedItemResponse(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItemData itemData,
			Z7SyncItemIdentifier[] newIdentifier,
			Z7SyncItemChangeKey[] newChangeKey) {
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result refreshAllRequested() {
		return Z7Result.Z7_S_NOTHING_TO_DO;
	}

	@Override
	public Z7Result replaceItem(Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItemData itemData,
			Z7SyncItemIdentifier[] newIdentifier,
			Z7SyncItemChangeKey[] newChangeKey,
			Z7SyncItemIdentifier[] deletedIdentifier,
			Z7SyncItemChangeKey[] initialChangeKey) {
		// The deleted and initial change-key outputs are left untouched; only the new id and
		// change key are passed on, with null as the fourth argument.
		return updateItem(folderIdentifier, identifier, itemData, null,
				newIdentifier, newChangeKey);
	}

	@Override
	public Z7Result updateFolder(Z7SyncFolderIdentifier folderIdentifier,
			Z7Folder itemData,
			Z7SyncFolderIdentifier[] newParentFolderIdentifier,
			Z7SyncFolderIdentifier[] newFolderIdentifier,
			Z7SyncItemChangeKey[] newChangeKey) {
		// noop
		Z7Logger.d(TAG, "DEFAULT [Z7SyncDataStore.updateFolder]");
		return Z7Result.Z7_OK;
	}

	/**
	 * Prunes old items without an age limit.
	 */
	@Override
	public Z7Result pruneOldItems() {
		// call into parametrized one with no age limit
		return pruneOldItems(-1);
	}

	/**
	 * 
	 * @param maxAgeSec
	 *            the maximum age in seconds for items we would like to keep
	 */
	public Z7Result pruneOldItems(int maxAgeSec) {
		// Base implementation keeps every item whatever maxAgeSec is, including the -1 used for no
		// limit.
		Z7Logger.d(TAG, "NO PRUNING ACTION");
		return Z7Result.Z7_OK;
	}

	/**
	 * combines content id and account id into a single reference that will be
	 * used for creating an identity for the sync map
	 */
	protected int getAccountAndContentId() {
		// Shift binds tighter than OR, so content id 3 and account id 5 give 3 << 8 = 768, then
		// 768 | 5 = 773; the two parts stay separable only while the account id fits in 8 bits.
		return m_contentId << 8 | m_accountId;
	}

	/**
	 * Used when replaying the transaction log to give each pending change a change key built from
	 * its logged item data.
	 */
	public abstract Z7SyncItemChangeKey createChangeKey(Z7SyncItemData itemData);

	@Override
	protected void initialize() {
		// loadMap runs only on the first initialize; later calls do nothing here.
		if (!m_isInitialized) {
			super.initialize();
			// The sync map is loaded on initialization.
			loadMap();
		}
	}

	/**
	 * Update the sync map from the database.
	 */
	private void rebuildSyncCache() {
		// Each record's data must be a Z7SyncMapItem; its record id is remembered so later saves
		// and deletes reach the same record.
		PersistenceCore store = m_context.getStore(4,
				getAccountAndContentId());
		Z7Logger.v(TAG, "[SYNC] Rebuilding sync cache... for store " + store);
		List<PersistenceCore.Record> records = store.getRecords();
		for (PersistenceCore.Record rec : records) {
			Z7SyncMapItem smi = (Z7SyncMapItem) rec.data;
			addItemToMap(smi);
			m_syncId2MapItemId.put(smi.getItemId(), rec.id);
		}
		Z7Logger.d(TAG, m_nativeId2Item.size() + " items in sync cache");

		// Runs after all records are loaded, because a logged change is attached only to a map
		// item already in m_syncId2Item.
		loadPendingChangesFromSyncTxLog();
	}

	/**
	 * Load pending changes from sync tx log.
	 */
	private void loadPendingChangesFromSyncTxLog() {
		// The log sits under "tx_logs" in this content id's transaction store, as a list at key 0;
		// a missing store, log or list leaves the map without pending changes.
		IntArrayMap txLog = null;
		HashMap txStore = m_cache.getTxStore(m_contentId);
		if (txStore != null) {
			txLog = (IntArrayMap) txStore.get("tx_logs");
		}
		// No log entries when there is no tx log
		List<IntArrayMap> txLogs = null;
		if (txLog != null) {
			txLogs = txLog.getList(0);
		}
		// Apply each logged change to its existing map item
		if (txLogs != null) {
			for (IntArrayMap log : txLogs) {
				Z7SyncItem changeItem = (Z7SyncItem) log.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
				// Logged changes whose sync id has no map item are skipped.
				Z7SyncMapItem mapItem = m_syncId2Item.get(changeItem.getId());
				if (mapItem != null) {
					addPendingChangeToSyncMapItem(mapItem, changeItem);
				}
			}
		}
	}

	/**
	 * Add a pending change from the tx log to the sync map item.
	 */
	private void addPendingChangeToSyncMapItem(Z7SyncMapItem mapItem,
			Z7SyncItem changeItem) {
		// Clone the item identifier so the pending change gets its own copy
		int pfId = changeItem.getParentFolderId();
		// Works on a clone, so rewriting the parent folder below never changes the identifier
		// stored in the live map item.
		Z7SyncItemIdentifier nativeId = mapItem.getNativeId();
		if (nativeId != null) {
			nativeId = nativeId.clone();
		}
		if (nativeId instanceof SDSyncItemIdentifier) {
			SDSyncItemIdentifier sdiId = (SDSyncItemIdentifier) nativeId;
			int fldrId = sdiId.getParentFolderId();
			// Map the sync parent folder id to the local parent folder id
			if (Z7Folder.isPredefinedFolderId(pfId)) {
				// Predefined folder: look up the special folder identifier
				Z7SyncFolderIdentifier[] folderIdentifier = new Z7SyncFolderIdentifier[] { null };
				// Base getSpecialFolderIdentifier returns unsupported, so for predefined folders
				// fldrId keeps the identifier's own value unless a subclass resolves it.
				if (Z7Result.Z7_SUCCEEDED(getSpecialFolderIdentifier(pfId,
						folderIdentifier)) && folderIdentifier[0] != null) {
					// toNativeId() must be a decimal integer; otherwise parseInt throws
					// NumberFormatException out of the log replay.
					fldrId = Integer.parseInt(folderIdentifier[0].toNativeId());
				}
			} else {
				// Just find the map item with that id
				// and check if we can update our
				// parent folder id value
				Z7SyncMapItem folderMapItem = m_syncId2Item.get(pfId);
				if (folderMapItem != null) {
					Z7SyncFolderIdentifier folderIdentifier = (Z7SyncFolderIdentifier) folderMapItem
							.getNativeId();
					if (folderIdentifier != null) {
						fldrId = Integer.parseInt(folderIdentifier
								.toNativeId());
					}
				}
			}
			sdiId.setParentFolderId(fldrId);
		}
		// The pending item takes the logged parent folder id but keeps the map item's sync id and
		// data type.
		Z7SyncMapItem pendingItem = new Z7SyncMapItem(pfId,
				mapItem.getItemId(), nativeId,
				createChangeKey(changeItem.getItemData()),
				mapItem.getDataType());
		pendingItem.setLocalChangeCount(changeItem.getLocalChangeCount());
		pendingItem.setRemoteChangeCount(changeItem.getRemoteChangeCount());
		short flag = 0;
		// Update type maps to a single bit: add 1, update 2, delete 4, prune 16; any other type
		// adds none.
		switch (changeItem.getUpdateType()) {
		case Z7SyncCommon.Z7_SYNC_OP_ADD:
			flag = 1;
			break;
		case Z7SyncCommon.Z7_SYNC_OP_UPDATE:
			flag = 2;
			break;
		case Z7SyncCommon.Z7_SYNC_OP_DELETE:
			flag = 4;
			break;
		case Z7SyncCommon.Z7_SYNC_OP_PRUNE:
			flag = 16;
			break;
		default:
			break;
		}
		// Use state from the latest sync item
		pendingItem
				.addStateFlags((short) (mapItem.getLatestItem().getStateFlags() | flag));
		mapItem.addPendingChange(pendingItem);
	}

	/**
	 * New items have no record id (-1); setRecord returns the id actually used, which is stored so
	 * the next save updates that record instead of adding another.
	 */
	protected void saveSyncMapItem(Z7SyncMapItem smi) {
		try {
			int localId = getMapItemLocalId(smi);
			int newLocalId = m_context.getStore(4,
					getAccountAndContentId()).setRecord(localId, smi);
			if (newLocalId != localId) {
				setMapItemLocalId(smi, newLocalId);
			}
		} catch (Exception e) {
			// A store failure is only logged, so the in-memory map can hold an item the store
			// lacks.
			Z7Logger.d(TAG, "saveSyncMapItem", e);
		}
	}

	public Z7SyncMapItem getMapItem(Z7SyncItemIdentifier smi) {
		// Lookups normalize a clone the same way addItemToMap builds keys, so differently formed
		// equal ids match; null is looked up as a null key.
		return m_nativeId2Item.get(smi != null ? smi.clone().normalize() : null);
	}

	// -----------------------------------------------------------------------
	// Id generation
	// -----------------------------------------------------------------------

	@Override
	public int nextSyncId() {
		// Sync ids are counted per content id on the account, so separate content stores do not
		// share a sequence.
		return m_account.nextSyncId(m_contentId);
	}

	@Override
	public int nextTransactionId() {
		return m_cache.nextTransactionId();
	}

	// -----------------------------------------------------------------------
	// Map modification
	// -----------------------------------------------------------------------

	@Override
	public Z7Result addMapItem(Z7SyncMapItem mapItem) {
		// Memory is updated before the write, and both happen under the map lock so readers
		// holding the lock never see one without the other.
		synchronized (getMapLock()) {
			addItemToMap(mapItem);
			saveSyncMapItem(mapItem);
		}
		return Z7Result.Z7_OK;
	}

	private void addItemToMap(Z7SyncMapItem mapItem) {
		Z7Logger.i(TAG,"[Z7SyncMapDataStore(Content" + m_contentId
				+ ").addItemToMap] " + toStringZ7SyncMapItem(mapItem) + " " + mapItem.getClass().getName());
		// Replacing an existing sync id keeps this index in step; the previous native id comes
		// back from the next put.
		m_syncId2Item.put(mapItem.getItemId(), mapItem);
        Z7SyncItemIdentifier oldNativeId = m_syncId2NativeId.put(mapItem.getItemId(), mapItem.getNativeId());

        Z7SyncItemIdentifier normalizedNativeId = mapItem.getNativeId().clone().normalize();

        // When an item's native id changes, its old normalized key is dropped, so lookup by the
        // old native id no longer finds it.
        if ( oldNativeId != null ) {
            oldNativeId = oldNativeId.clone().normalize();
            if ( !oldNativeId.equals(normalizedNativeId) ) {
                // Remove the old mapping if the ids don't match.
                m_nativeId2Item.remove(oldNativeId.clone().normalize());
            }
        }
		m_nativeId2Item.put(normalizedNativeId, mapItem);
	}

	@Override
	public Z7Result deleteMapItem(int itemId) {
		Z7Logger.d(TAG,
				"[Z7SyncMapDataStore(SDDataStore).deleteMapItem] " + itemId);
		int mapItemLocalId;
		synchronized (getMapLock()) {
			Z7SyncMapItem mapItem = m_syncId2Item.remove(itemId);
			if (mapItem != null) {
				// The record id must be read before m_syncId2MapItemId is cleared below, or the
				// stored record could not be removed.
				mapItemLocalId = getMapItemLocalId(mapItem);
				m_nativeId2Item.remove(m_syncId2NativeId.remove(itemId).clone().normalize());
				m_syncId2MapItemId.remove(itemId);
				if (mapItemLocalId != -1) {
					m_context.getStore(4,
							getAccountAndContentId()).removeRecord(
							mapItemLocalId);
				}
				Z7Logger.d(TAG, "deleted mapItem =  "
						+ toStringZ7SyncMapItem(mapItem));
				return Z7Result.Z7_OK;
			}
		}
		// Unknown sync ids leave every map and the store unchanged.
		return Z7Result.Z7_E_NOT_FOUND;
	}

	/**
	 * Database rows go first; the sync ids they returned are then dropped from memory, and ids
	 * with no in-memory item are skipped.
	 */
	@Override
	public Z7Result deleteMapItemsInFolder(int folderId) {
		Z7Logger.d(TAG,
				"[Z7SyncMapDataStore(SDDataStore).deleteMapItemsInFolder] "
						+ folderId);
		synchronized (getMapLock()) {
			Collection<Integer> rowIds = deleteMapItemsFromDb(folderId);

			for (Integer id : rowIds) {
				if (m_syncId2Item.remove(id) != null) {
					m_nativeId2Item.remove(m_syncId2NativeId.remove(id).clone().normalize());
					m_syncId2MapItemId.remove(id);
				}
			}
		}
		return Z7Result.Z7_OK;
	}

	protected Collection<Integer> deleteMapItemsFromDb(int folderId) {
		HashSet<Integer> rowIds = new HashSet<Integer>();

		// Rows for this account, content and folder whose date_type differs from 1; the same
		// clause drives both the query and the delete.
		String where = "account_id" + "=? AND " + "content_id"
				+ "=? AND " + "folder_id" + "=? AND "
				+ "date_type" + "!=?";
		String[] whereArgs = new String[] { String.valueOf(m_accountId),
				String.valueOf(m_contentId), String.valueOf(folderId),
				String.valueOf(1) };

		Cursor c = m_context.getContext().getContentResolver()
				.query(Z7Content.Sync.CONTENT_URI,
						new String[] { "sync_id" }, where, whereArgs, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					int syncId = c.getInt(0);
					rowIds.add(syncId);
				}
			} catch (Exception ex) {
				// do nothing
			} finally {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		int deletedRows = m_context.getContext().getContentResolver()
				.delete(Z7Content.Sync.CONTENT_URI, where, whereArgs);
		Z7Logger.d(TAG, "Deleted " + deletedRows + " items from sync map.");
		// A count mismatch is only logged; the collected ids are still returned and used.
		if (deletedRows != rowIds.size()) {
			Z7Logger.e(TAG, "Deleted item count doesn't match: "
					+ rowIds.size() + " vs. " + deletedRows);
		}
		return rowIds;
	}

	// -----------------------------------------------------------------------
	// Map retrieval
	// -----------------------------------------------------------------------

	@Override
	public Z7Result getMapItem(int itemSyncId, Z7SyncMapItem[] item) {
		// The result goes into item[0], which is cleared to null when nothing matches; the return
		// value says NOT_FOUND in that case.
		item[0] = m_syncId2Item.get(itemSyncId);
		Z7Logger.d(TAG, "[Z7SyncMapDataStore(Content" + m_contentId
				+ ").getMapItem(itemSyncId...)] syncId = " + itemSyncId
				+ " map item " + toStringZ7SyncMapItem(item[0]));
		return item[0] == null ? Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
	}

	@Override
	public Z7Result getMapItem(String nativeId, Z7SyncMapItem[] item) {
		// Lookup by string native id is not offered by this base class.
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result getMapItem(Z7SyncItemIdentifier nativeId,
			Z7SyncMapItem[] item) {
		// Same normalized-clone lookup as getMapItem(Z7SyncItemIdentifier) but with a result code
		// and logging.
		item[0] = m_nativeId2Item.get((nativeId != null ? nativeId.clone().normalize() : null));
		Z7Logger.d(TAG, "[Z7SyncMapDataStore(Content" + m_contentId
				+ ").getMapItem(Z7SyncItemIdentifier...)] native identidier= ["
				+ nativeId + "] map item " + toStringZ7SyncMapItem(item[0]));
		return item[0] == null ? Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
	}

	@Override
	public Iterator iterateItems() {
		// Iterates the live map, so changes made through the methods here during iteration can
		// make it fail; holding getMapLock() keeps them out.
		return m_nativeId2Item.values().iterator();
	}

	public int getNumberOfItemsInMap() {
		return m_nativeId2Item.size();
	}

	// -----------------------------------------------------------------------
	// Map access locks
	// -----------------------------------------------------------------------
	public final Object getMapLock() {
		// The map object itself is the monitor, so every synchronized block in this class excludes
		// the others.
		return m_nativeId2Item;
	}

	// -----------------------------------------------------------------------
	// Map management
	// -----------------------------------------------------------------------

	@Override
	public Z7Result loadMap() {
		Z7Logger.d(TAG, "[Z7SyncMapDataStore.loadMap()]");

		synchronized (getMapLock()) {
			// Existing entries are not cleared first; loaded records overwrite entries with the
			// same sync id and leave others in place.
			rebuildSyncCache();
		}

		return Z7Result.Z7_OK;
	}

	@Override
	public final Z7Result updateDataStoreChangeCount() {
		Z7Account account = m_cache.getAccount();
		// The per-content change count is kept on the account and saved through the system data
		// cache on each change.
		account.increaseDataStoreChangeCount(m_contentId);
		m_context.getSystemDataCache().updateAccount(account);
		return Z7Result.Z7_OK;
	}

	@Override
	public final Z7Result setCurDataStoreChangeCount(int dataStoreChangeCount) {
		Z7Account account = m_cache.getAccount();
		account.setDataStoreChangeCount(m_contentId, dataStoreChangeCount);
		m_context.getSystemDataCache().updateAccount(account);
		return Z7Result.Z7_OK;
	}

	@Override
	public final int getCurDataStoreChangeCount() {
		Z7Account account = m_cache.getAccount();
		return account.getDataStoreChangeCount(m_contentId);
	}

	@Override
	public Z7Result resetMap() {
		Z7Logger.i(TAG, "[Z7SyncMapDataStore(Content" + m_contentId
				+ ").resetMap] ");
		// All four indexes are cleared together with the store, so memory and store stay in step.
		synchronized (getMapLock()) {
			m_syncId2Item.clear();
			m_syncId2NativeId.clear();
			m_nativeId2Item.clear();
			m_syncId2MapItemId.clear();

			// remove all items from the database
			m_context.getStore(4,
					getAccountAndContentId()).destroyStore();
		}
		return Z7Result.Z7_OK;
	}

	Z7Result deleteAllData() {
		// deleteDataStore runs only when resetMap succeeded; either failure gives Z7_E_FAIL.
		return (Z7Result.Z7_SUCCEEDED(resetMap())
				&& Z7Result.Z7_SUCCEEDED(deleteDataStore()) ? Z7Result.Z7_OK
				: Z7Result.Z7_E_FAIL);
	}

	// -----------------------------------------------------------------------
	// Map content modification
	// -----------------------------------------------------------------------

	@Override
	public Z7Result updateMapItem(Z7SyncMapItem mapItem) {
		Z7Logger.i(TAG,
				"updateMapItem called: item id " + mapItem.getItemId()
						+ ", folder id " + mapItem.getParentFolderId()
						+ ", is deleted: " + mapItem.isDeleted());

		// Don't allow the storage of items that have been SolidlyDeleted
		if (mapItem.isSolidlyDeleted()) {
            // Solidly deleted items are removed instead of stored; the delete result is ignored
            // and OK is returned.
            deleteMapItem(mapItem.getItemId());
		} else {
			if (mapItem.getNativeId() instanceof SDSyncItemIdentifier) {
				// Zero means no parent folder, and the identifier's parent folder id is set to 0.
				int newLocalFolderId = 0;
				// verify that the local parent folder id is still valid
				if (mapItem.getParentFolderId() != 0) {
					// predefined folders are resolved through their special
					// folder identifier
					if (Z7Folder.isPredefinedFolderId(mapItem
							.getParentFolderId())) {
						Z7MailFolderIdentifier[] tmpFolderId = new Z7MailFolderIdentifier[1];
						// Predefined parents depend on getSpecialFolderIdentifier; the base
						// version returns unsupported, so such items return NOT_FOUND here unless
						// a subclass resolves them.
						if (Z7Result.Z7_FAILED(getSpecialFolderIdentifier(
								mapItem.getParentFolderId(), tmpFolderId))) {
							Z7Logger.e(TAG,
									"Failed to get local id for special folder "
											+ mapItem.getParentFolderId());
							return Z7Result.Z7_E_NOT_FOUND;
						} else {
							newLocalFolderId = tmpFolderId[0].getId();
						}
					} else {
						// look up the parent folder's map item
						Z7SyncMapItem[] syncItem = new Z7SyncMapItem[1];
						Z7Result result = getMapItem(
								mapItem.getParentFolderId(), syncItem);
						Z7SyncItemIdentifier nativeIdObj = null;
						if (syncItem[0] != null) {
							nativeIdObj = syncItem[0].getNativeId();
						}
						if (Z7Result.Z7_FAILED(result) || nativeIdObj == null) {
							Z7Logger.e(
									TAG,
									"Failed to get sync map item parent folder local id "
											+ mapItem.getParentFolderId());
							return Z7Result.Z7_E_NOT_FOUND;
						} else {
							// The local folder id is taken from the parent's identifier type; feed
							// and mail identifiers give getId(), calendar ones getNativeId().
							if (nativeIdObj instanceof Z7FeedFolderIdentifier) {
								newLocalFolderId = ((Z7FeedFolderIdentifier) nativeIdObj)
										.getId();
							} else if (nativeIdObj instanceof Z7CalendarFolderIdentifier) {
								newLocalFolderId = ((Z7CalendarFolderIdentifier) nativeIdObj)
										.getNativeId();
							} else if (nativeIdObj instanceof Z7MailFolderIdentifier) {
								newLocalFolderId = ((Z7MailFolderIdentifier) nativeIdObj)
										.getId();
							} else {
								Z7Logger.e(
										TAG,
										"Unsupported parent folder type "
												+ mapItem.getParentFolderId());
								return Z7Result.Z7_E_UNSUPPORTED;
							}
						}
					}
				}

				SDSyncItemIdentifier identifier = (SDSyncItemIdentifier) mapItem
						.getNativeId();
				if (identifier.getParentFolderId() != newLocalFolderId) {
					Z7Logger.i(
							TAG,
							"Parent folder id changed, updating map item identifier ("
									+ identifier.getParentFolderId() + " -> "
									+ newLocalFolderId + ")");
					// Changes the identifier inside the caller's map item in place, before it is
					// re-indexed below.
					identifier.setParentFolderId(newLocalFolderId);
				}
			}

			synchronized (getMapLock()) {
				addItemToMap(mapItem);

				int mapItemLocalId = getMapItemLocalId(mapItem);
				// Only items that already have a record are written; an item never saved through
				// addMapItem stays in memory only.
				if (mapItemLocalId != -1 && m_isUpdateSyncLogToDB) {
					try {
						m_context.getStore(4,
								getAccountAndContentId()).setRecord(
								mapItemLocalId, mapItem);
					} catch (Exception ex) {
						// A write failure is logged and the method still returns OK.
						Z7Logger.e(TAG,
								"FAILED to updateMapItem in the store.", ex);
					}
				}
			}
		}
		return Z7Result.Z7_OK;
	}

	private int getMapItemLocalId(Z7SyncMapItem mapItem) {
		// Returns -1 for items with no stored record, which callers test before touching the
		// store.
		Integer id = m_syncId2MapItemId.get(mapItem.getItemId());
		return id != null ? id.intValue() : -1;
	}

	private void setMapItemLocalId(Z7SyncMapItem smi, int newLocalId) {
		m_syncId2MapItemId.put(smi.getItemId(), newLocalId);
	}

	public static String toStringZ7SyncMapItem(Z7SyncMapItem syncMapItem) {
		String result = null;
		// A null item gives a null string, so log lines print "null".
		if (syncMapItem == null) {
			result = null;
		} else {
			StringBuffer buff = new StringBuffer();
			buff.append(" [parent folder] = ");
			buff.append(syncMapItem.getParentFolderId());
			buff.append(" [sync id] = ");
			buff.append(syncMapItem.getItemId());
			buff.append(" [native id] = ");
			buff.append(syncMapItem.getNativeId().toNativeId());
			result = buff.toString();
		}
		return result;
	}

	@Override
	public Z7Result purgeFolderContents(Z7SyncFolderIdentifier folderIdentifier) {
		// Not supported.
		return Z7Result.Z7_OK;
	}

	@Override
	public void remotePurgeFolderContentsCompleted(
			Z7SyncFolderIdentifier folderIdentifier, Z7Result result) {
	}

	public int getRetries() {
		return m_retries;
	}

	public void flush() {
	}

	@Override
	public void loadMapWithSyncIds(Integer[] syncIds) {
		// nothing to do
	}

	public void releaseStore() {
	}

	public Z7Result processCommandResponse(short commandId, InputStream dis) {
		return Z7Result.Z7_S_NOTHING_TO_DO;
	}

	public void setWaitingForUpdates(boolean bWait) {
		// Volatile, so a value set on one thread is seen by reads on others without the map lock.
		m_waitingForUpdates = bWait;
	}

	public boolean isWaitingForUpdates() {
		return m_waitingForUpdates;
	}

	@Override
	public void setContentReadOnly(boolean b) {
		// do nothing
	}

	@Override
	public boolean isContentReadOnly() {
		return false;
	}

	/**
	 * Unknown and prune updates are low priority; every other type, including add, update and
	 * delete, counts as high.
	 */
	public boolean isHighPriority(int updateType) {
		// Update types 0 and 6 are not high priority
		return updateType != Z7SyncCommon.Z7_SYNC_OP_UNKNOWN && updateType != Z7SyncCommon.Z7_SYNC_OP_PRUNE;
	}
	
    /**
     * callback that is invoked when the sync client is informed that
     * an existing account has been paired with a account manager account
     */
    protected void onAccountPairedWithAccountManager(Account accountManagerAccount) {
    }

	public Map<Z7SyncFolderIdentifier, Boolean> getFolderSyncModes() {
		// A new empty, modifiable map is returned on each call; nothing here keeps it.
		Map<Z7SyncFolderIdentifier, Boolean> folderSyncModes = new HashMap<Z7SyncFolderIdentifier, Boolean>();
		return folderSyncModes;
	}
}
