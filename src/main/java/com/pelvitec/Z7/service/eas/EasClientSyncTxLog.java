package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7ClientSyncTxLog;
import com.pelvitec.sync.Z7LogChangeMerger;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Transaction log that, on top of the base log, folds a new change into earlier unsent changes of
 * the same item and keeps folder moves in order. Each entry is an IntArrayMap holding the item and
 * its state; per the comments below, state 1 is pending (not sent), 2 is a pending send and 3 is
 * an error.
 */
public class EasClientSyncTxLog extends Z7ClientSyncTxLog
{
	private final String TAG = "EasClientSyncTxLog";
	/**
	 * Gives the parent folder an item had before any logged change, which decides whether a chain
	 * of moves brings the item back to where it started.
	 */
	private Z7SyncMap mSyncMap;

	public EasClientSyncTxLog(	Z7SyncMap syncMap, AccountDataCache txLogStore,
								Z7LogChangeMerger svrChangeMerger, short folderType)
	{
		super(txLogStore, svrChangeMerger, folderType);

		mSyncMap = syncMap;
	}

	/**
	 * Logs a current non-server change (client or local) to the sync tx log
	 * 
	 * @param folderType
	 *            the type of the folder the item being changed is in
	 * @param changeObj
	 *            The change to the object
	 * 
	 * @return the result of writing the log if the change was logged,
	 *         Z7_E_FAIL if the change is null
	 */
	@Override
	public Z7Result logChange(short folderType, Z7SyncItem changeObj)
	{
		Z7Result result = Z7Result.Z7_E_FAIL;

		if (changeObj != null)
		{
			List txLog = getLog(folderType);
			// Defaults to appending at the end. A merge sets it to the index of the entry it
			// replaces, so the combined change keeps the earlier position; -1 means the changes
			// cancelled and nothing is inserted.
			int changeIndex = txLog.size();
			// One-element array used as an out parameter: the merger may put a different item
			// here, and whatever is in slot 0 is what gets logged.
			Z7SyncItem[] changeObjToLog = new Z7SyncItem[] { changeObj };
			int syncId = changeObj.getId();

			int recentChangeIndex = getMostRecentChange(folderType, syncId);

			if (recentChangeIndex != -1)
			{
				IntArrayMap recentLogEntry = (IntArrayMap) txLog.get(recentChangeIndex);
				int recentChangeState = recentLogEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);

				// Only pending (not sent) or error entries can be combined
				if ((Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING == recentChangeState) || (Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == recentChangeState))
				{
					Z7SyncItem recentChangeObj = (Z7SyncItem) recentLogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

					// Folder ids are compared only when both changes have update type 2; every
					// other pair goes to the plain merge further down.
					if ((Z7SyncCommon.Z7_SYNC_OP_UPDATE == changeObj.getUpdateType()) && (Z7SyncCommon.Z7_SYNC_OP_UPDATE == recentChangeObj.getUpdateType()))
					{
						// Check for a folder change
						Z7SyncMapItem mapItem = mSyncMap.getItem(syncId);
						int orgFolderId = mapItem.getParentFolderId();
						int lastFolderId = recentChangeObj.getParentFolderId();
						int curFolderId = changeObj.getParentFolderId();
						// With no earlier logged change, the folder before the recent change is
						// the one recorded in the sync map.
						int oldFolderId = orgFolderId;

						// Searching from recentChangeIndex - 1 finds the change before the recent
						// one, which gives the folder the item was in before it.
						int oldChangeIndex = getPrevChange(folderType, syncId, recentChangeIndex - 1);

						IntArrayMap oldLogEntry = null;

						if (oldChangeIndex != -1)
						{
							oldLogEntry = (IntArrayMap) txLog.get(oldChangeIndex);
							Z7SyncItem oldChangeObj = (Z7SyncItem) oldLogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

							oldFolderId = oldChangeObj.getParentFolderId();
						}

						// The current change leaves the item where the recent one put it. If the
						// recent one also kept the folder, the two merge; if the recent one was a
						// move, nothing merges and the current change is appended.
						if (curFolderId == lastFolderId)
						{
							if (lastFolderId == oldFolderId)
							{
								// Combine last change with current change. But
								// if the last item is
								// in an error state, mark the new item in an
								// error state.
								if (m_logChangeMerger.merge(folderType, recentChangeObj, changeObj, changeObjToLog, Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == recentChangeState))
								{
									txLog.remove(recentChangeIndex);
									changeIndex = recentChangeIndex;
								}
							}
						}
						else if (lastFolderId != oldFolderId)
						{
							// Example: the item starts in folder 5, the recent change moved it to
							// 7 and the current one moves it to 5. The pair cancels, so the recent
							// entry is removed and the current one is not logged.
							if (curFolderId == oldFolderId)
							{
								// Back to the original folder, just remove the
								// log
								txLog.remove(recentChangeIndex);
								changeIndex = -1;
							}
							else
							{
								// Combine the changes. But if the last
								// item is in an error state, mark the
								// combined item in an error state.
								if (m_logChangeMerger.merge(folderType, recentChangeObj, changeObj, changeObjToLog, Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == recentChangeState))
								{
									txLog.remove(recentChangeIndex);
									changeIndex = recentChangeIndex;
								}
							}
						}
						else
						{
							// The last change kept the item in its folder
							// while the current change moves it. Swap the
							// log entries so the move is logged before the
							// last change.
							changeIndex = recentChangeIndex;

							// Saved before the recent item takes the current counts, so they can
							// be handed to the current item.
							short lastLocalChangeCount = recentChangeObj.getLocalChangeCount();
							short lastRemoteChangeCount = recentChangeObj.getRemoteChangeCount();

							// First log entry is now the change counts from
							// second entry
							recentChangeObj.setLocalChangeCount(changeObj.getLocalChangeCount());
							recentChangeObj.setRemoteChangeCount(changeObj.getRemoteChangeCount());
							recentChangeObj.setParentFolderId(curFolderId);

							// Second entry is now the change counts from
							// first
							changeObj.setLocalChangeCount(lastLocalChangeCount);
							changeObj.setRemoteChangeCount(lastRemoteChangeCount);

							// We currently have a move pending in the sync
							// map from this last operation. Update the
							// move's new item to get all changes from the
							// current operation.
							Z7SyncMapItem updateMapItem = mapItem.getPendingItem(lastLocalChangeCount);

							if (null != updateMapItem)
							{
								updateMapItem.setParentFolderId(curFolderId);

								Z7SyncMapItem moveMapItem = updateMapItem.getPendingItem(recentChangeObj.getLocalChangeCount());

								if (null != moveMapItem)
								{
									updateMapItem.setNativeId(moveMapItem.getNativeId());
								}
							}

							// Also check the change before the last one to
							// see if there are further merges possible. This
							// is needed in case of undos that move to the
							// original folder.
							if (-1 != oldChangeIndex)
							{
								int oldChangeState = oldLogEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);

								if ((Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING == oldChangeState) || (Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == oldChangeState))
								{
									Z7SyncItem oldChangeObj = (Z7SyncItem) oldLogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

									if (Z7SyncCommon.Z7_SYNC_OP_UPDATE == oldChangeObj.getUpdateType())
									{
										int olderFolderId = orgFolderId;

										int olderChangeIndex = getPrevChange(folderType, syncId, oldChangeIndex - 1);

										if (olderChangeIndex != -1)
										{
											IntArrayMap olderLogEntry = (IntArrayMap) txLog.get(olderChangeIndex);
											Z7SyncItem olderChangeObj = (Z7SyncItem) olderLogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

											olderFolderId = olderChangeObj.getParentFolderId();
										}

										if (oldFolderId != olderFolderId)
										{
											if (curFolderId == olderFolderId)
											{
												// Back to the original folder, just
												// remove the
												// log.
												txLog.remove(oldChangeIndex);
												// oldChangeIndex is below recentChangeIndex, so
												// removing it shifts the recent entry down by one;
												// the current change is not inserted.
												changeIndex = -1;
											}
											else
											{
												// Combine the changes. But if the
												// last
												// item is in an error state, mark
												// the
												// combined item in an error state.
												if (m_logChangeMerger.merge(folderType, oldChangeObj, changeObj, changeObjToLog, Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == oldChangeState))
												{
													txLog.remove(oldChangeIndex);
													// Being below recentChangeIndex, this index places
													// the merged entry ahead of the recent one.
													changeIndex = oldChangeIndex;
												}
											}
										}
									}
									else if (m_logChangeMerger.merge(folderType, oldChangeObj, changeObj, changeObjToLog, Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == oldChangeState))
									{
										txLog.remove(oldChangeIndex);
										changeIndex = oldChangeIndex;
									}
								}
							}
						}
					}
					else
					{
						// Combine the changes. But if the last item is in an
						// error state, mark the combined item in an
						// error state.
						if (m_logChangeMerger.merge(folderType, recentChangeObj, changeObj, changeObjToLog, Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == recentChangeState))
						{
							changeIndex = recentChangeIndex;
							txLog.remove(recentChangeIndex);
						}
					}
				}
			}

			// The log is committed even when nothing is inserted, because entries may have been
			// removed above.
			if (-1 != changeIndex)
			{
				IntArrayMap logEntry = new IntArrayMap();
				// Every new or merged entry starts as pending; an earlier error state is passed to
				// the merger instead of being kept here.
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, changeObjToLog[0]);

				txLog.add(changeIndex, logEntry);
			}

			// Write the tx log to the persistence store
			result = commit();
		}
		else
		{
			Z7Logger.e(TAG, "Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
		}

		return result;
	}

	/**
	 * Logs an error for a sync item
	 * 
	 * @param folderType
	 *            the type of folder the object is in
	 * @param changeObj
	 *            the sync item that encountered the error
	 * @param errorObj
	 *            details on the error
	 * 
	 * @return the result of writing the log if the error was logged,
	 *         Z7_E_NOT_FOUND if the item could not be found
	 */
	@Override
	public Z7Result logError(short folderType, Z7SyncItem changeObj, Z7Error errorObj)
	{
		Z7Result result;
		// One-element array that hasChangeObj fills with the index of the matching entry.
		int[] index = { -1 };

		List txLog = getLog(folderType);

		if (hasChangeObj(txLog, changeObj, index, 0))
		{
			IntArrayMap logEntry = (IntArrayMap) txLog.get(index[0]);
			Z7SyncItem loggedChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

			int syncId = loggedChangeObj.getId();
			// Stays in the error state unless a following change is merged into this entry, which
			// makes it pending again.
			int syncItemStateToLog = Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR;
			Z7SyncItem[] syncItemToLog = new Z7SyncItem[] { loggedChangeObj };

			// Looks only after the failed entry, for the next change to the same item.
			int nextChangeIndex = getNextChange(folderType, syncId, index[0] + 1);

			if (nextChangeIndex != -1)
			{
				IntArrayMap nextlogEntry = (IntArrayMap) txLog.get(nextChangeIndex);
				Z7SyncItem nextChangeObj = (Z7SyncItem) nextlogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

				// Check for a parent folder change
				int folderId = loggedChangeObj.getParentFolderId();
				int orgFolderId = folderId;
				int newFolderId = nextChangeObj.getParentFolderId();

				Z7SyncMapItem mapItem = mSyncMap.getItem(syncId);

				// Without a sync map item the original folder equals the logged folder, so the
				// move handling below is skipped and the next change is merged.
				if (null != mapItem)
				{
					orgFolderId = mapItem.getParentFolderId();
				}

				// If it's an item move, then we have to watch out for moving
				// back to the original folder
				if ((folderId != orgFolderId) && (Z7SyncCommon.Z7_SYNC_OP_UPDATE == loggedChangeObj.getUpdateType()) && (Z7SyncCommon.Z7_SYNC_OP_UPDATE == nextChangeObj.getUpdateType()))
				{
					// If we are moving back to the original folder, we can
					// remove both current log items
					if (newFolderId != folderId)
					{
						// Reached only when the next change moves the item again. When it leaves
						// the folder unchanged, nothing merges and the entry stays in the error
						// state.
						if (newFolderId != orgFolderId)
						{
							// We aren't moving back to the original folder, so
							// just copy the next change over to the current item
							if (m_logChangeMerger.merge(folderType, loggedChangeObj, nextChangeObj, syncItemToLog, true))
							{
								// Delete next change.
								txLog.remove(nextChangeIndex);
								// The combined entry goes back to pending without the error.
								syncItemStateToLog = Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING;
							}
						}
						else
						{
							// Moving back to the original folder. Remove both
							// items and continue processing with the
							// original item.
							txLog.remove(nextChangeIndex);
							// nextChangeIndex is above index[0], so it is removed first; removing
							// index[0] first would shift the next entry down by one.
							txLog.remove(index[0]);
						}
					}
				}
				else
				{
					// Just copy the next change over to the current item
					if (m_logChangeMerger.merge(folderType, loggedChangeObj, nextChangeObj, syncItemToLog, true))
					{
						// Delete next change.
						txLog.remove(nextChangeIndex);
						syncItemStateToLog = Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING;
					}
				}
			}

			logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(syncItemStateToLog));
			logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, syncItemToLog[0]);

			// Only an entry left in the error state gets the error
			if (Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == syncItemStateToLog)
			{
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ERROR, errorObj);
			}

			// Write the tx log to the persistence store
			result = commit();
		}
		else
		{
			result = Z7Result.Z7_E_NOT_FOUND;
		}

		return result;
	}

	/**
	 * Looks for pending sends and reports if any are found. Converts pending
	 * sends to changes since there is no guarantee that they made it to the
	 * server.
	 * 
	 * @return true if pending sends were found
	 */
	@Override
	public boolean resetPendingSends(short folderType)
	{
		boolean pendingSendsFound = false;
		List txLog = getLog(folderType);

		// The size is read on every pass because entries are removed and moved inside the loop.
		for (int i = 0; i < txLog.size(); i++)
		{
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

			// If this has a pending send flag, change the state
			if (Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE))
			{
				Z7SyncItem changeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

				int syncId = changeObj.getId();
				Z7SyncItem[] syncItemToLog = new Z7SyncItem[] { changeObj };

				int nextChangeIndex = getNextChange(folderType, syncId, i + 1);

				if (nextChangeIndex != -1)
				{
					IntArrayMap nextlogEntry = (IntArrayMap) txLog.get(nextChangeIndex);
					Z7SyncItem nextChangeObj = (Z7SyncItem) nextlogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

					if ((Z7SyncCommon.Z7_SYNC_OP_UPDATE == changeObj.getUpdateType()) && (Z7SyncCommon.Z7_SYNC_OP_UPDATE == nextChangeObj.getUpdateType()))
					{
						// Check for a parent folder change
						int folderId = changeObj.getParentFolderId();
						// Defaults to the logged folder, so without a sync map item the item is
						// treated as not moved.
						int orgFolderId = folderId;
						int newFolderId = nextChangeObj.getParentFolderId();

						Z7SyncMapItem mapItem = mSyncMap.getItem(syncId);

						if (null != mapItem)
						{
							orgFolderId = mapItem.getParentFolderId();
						}

						if (folderId != orgFolderId)
						{
							// If move should occur before the next change
							// (change to another folder will come after), perform the move
							if (newFolderId != folderId)
							{
								if (newFolderId != orgFolderId)
								{
									// We aren't moving back to the original
									// folder, so just copy the next change over
									// to the current item
									if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
									{
										// Delete next change.
										txLog.remove(nextChangeIndex);
									}
								} else
								{
									// Moving back to the original folder. Remove
									// both items and continue processing with
									// the original item.
									txLog.remove(nextChangeIndex);
									// The higher index was removed first so that this lower one
									// has not shifted.
									txLog.remove(i);
									// Steps back so the entry that slid into position i is visited
									// next.
									i--;
								}
							}
						}
						// Move shouldn't occur before the next change, simply
						// peform the minimum number of changes needed
						else
						{
							// Check to see if in the same folder, some changes
							// can merge to produce a single change
							if (newFolderId == folderId)
							{
								if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
								{
									// Delete next change.
									txLog.remove(nextChangeIndex);
								}
							}
							// Transfer all changes following this one to the
							// next change, except for the folder id which should
							// come after that change
							else
							{
								// Swap the log entries
								short lastLocalChangeCount = changeObj.getLocalChangeCount();
								short lastRemoteChangeCount = changeObj.getRemoteChangeCount();

								// First log entry is now the change counts from
								// second entry
								changeObj.setLocalChangeCount(nextChangeObj.getLocalChangeCount());
								changeObj.setRemoteChangeCount(nextChangeObj.getRemoteChangeCount());
								// The first entry now carries the next change's folder, and it is
								// placed after that change below.
								changeObj.setParentFolderId(newFolderId);

								// Second entry is now the change counts from
								// first
								nextChangeObj.setLocalChangeCount(lastLocalChangeCount);
								nextChangeObj.setRemoteChangeCount(lastRemoteChangeCount);

								// We currently have a move pending in the sync
								// map from this last operation. Update the
								// move's new item to get all changes from the
								// current operation.
								Z7SyncMapItem updateMapItem;

								if (null != mapItem)
								{
									// Pending sync map items are keyed by local change count, so
									// this uses the first entry's count from before the swap.
									updateMapItem = mapItem.getPendingItem(lastLocalChangeCount);
								} else
								{
									updateMapItem = null;
								}

								if (null != updateMapItem)
								{
									updateMapItem.setParentFolderId(newFolderId);

									Z7SyncMapItem moveMapItem = updateMapItem.getPendingItem(changeObj.getLocalChangeCount());

									if (null != moveMapItem)
									{
										updateMapItem.setNativeId(moveMapItem.getNativeId());
									}
								}

								// Remove the first change and insert it before the next change
								txLog.remove(i);
								// After removing i, the next change sits at nextChangeIndex - 1,
								// so this puts the entry straight after it. Example: i = 2, next =
								// 5; the removal moves the next change to 4 and the entry is
								// inserted at 5.
								txLog.add(nextChangeIndex, logEntry);

								// Merge the new change with other changes to the next folder
								int laterChangeIndex = getNextChange(folderType, syncId, nextChangeIndex + 1);

								if (laterChangeIndex != -1)
								{
									IntArrayMap laterlogEntry = (IntArrayMap) txLog.get(laterChangeIndex);
									Z7SyncItem laterChangeObj = (Z7SyncItem) laterlogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

									// If no more folder moves, or explicitly moving to the new folder again, then
									// merge the two changes
									if ((laterChangeObj.getParentFolderId() == newFolderId) || (Z7SyncCommon.Z7_SYNC_OP_UPDATE != laterChangeObj.getUpdateType()))
									{
										if (m_logChangeMerger.merge(folderType, changeObj, laterChangeObj, syncItemToLog, false))
										{
											txLog.remove(laterChangeIndex);
										}
									}
								}

								// Revisits i, which now holds the entry that followed the moved
								// one. The moved entry is set to state 1 below, so it is not reset
								// again when the loop reaches it.
								i--;
							}
						}
					}
					else
					{
						// Just copy the next change over to the current item
						if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
						{
							// Delete next change.
							txLog.remove(nextChangeIndex);
						}
					}
				}

				// Set the item back to pending (not sent)
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));
				// The entry is updated in place, so this still applies after it was moved in the
				// list.
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, syncItemToLog[0]);
				pendingSendsFound = true;
			}
		}

		// Every removal or move in the loop happens in a branch that sets this flag, so skipping
		// the commit loses nothing.
		if (pendingSendsFound)
		{
			// Write the tx log to the persistence store
			commit();
		}

		return pendingSendsFound;
	}

	/**
	 * Resets a sync item state in the tx log so it will be sent to the server on the next sync
	 * 
	 * @param folderType
	 *            the folderType to reset
	 * @param syncId
	 *            the sync id to reset
	 * 
	 * @return true if the item was found and reset, false otherwise
	 */
	@Override
	public boolean resetForResendToRemote(short folderType, int syncId)
	{
		boolean pendingSendsFound = false;
		List txLog = getLog(folderType);

		for (int i = 0; i < txLog.size(); i++)
		{
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);
			Z7SyncItem changeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

			int changeSyncId = changeObj.getId();

			// Only the first entry for this sync id is examined; the loop breaks after it whether
			// or not its state is 2 or 3.
			if (changeSyncId == syncId)
			{
				// If this has a pending send or error flag, change the state
				int changeState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);

				if ((Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING == changeState) || (Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == changeState))
				{
					Z7SyncItem[] syncItemToLog = new Z7SyncItem[] { changeObj };

					int nextChangeIndex = getNextChange(folderType, changeSyncId, i + 1);

					if (nextChangeIndex != -1)
					{
						IntArrayMap nextlogEntry = (IntArrayMap) txLog.get(nextChangeIndex);
						Z7SyncItem nextChangeObj = (Z7SyncItem) nextlogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

						if ((Z7SyncCommon.Z7_SYNC_OP_UPDATE == changeObj.getUpdateType()) && (Z7SyncCommon.Z7_SYNC_OP_UPDATE == nextChangeObj.getUpdateType()))
						{
							// Check for a parent folder change
							int folderId = changeObj.getParentFolderId();
							int orgFolderId = folderId;
							int newFolderId = nextChangeObj.getParentFolderId();

							Z7SyncMapItem mapItem = mSyncMap.getItem(changeSyncId);

							if (null != mapItem)
							{
								orgFolderId = mapItem.getParentFolderId();
							}

							if (folderId != orgFolderId)
							{
								// If move should occur before the next change
								// (change to another folder will come after), perform the move
								if (newFolderId != folderId)
								{
									if (newFolderId != orgFolderId)
									{
										// We aren't moving back to the original
										// folder, so just copy the next change over
										// to the current item
										if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
										{
											// Delete next change.
											txLog.remove(nextChangeIndex);
										}
									} else
									{
										// Moving back to the original folder. Remove
										// both items.
										txLog.remove(nextChangeIndex);
										// No step back is needed since the loop ends right after.
										txLog.remove(i);
									}
								}
							}
							// Move shouldn't occur before the next change,
							// simply peform the minimum number of changes
							// needed
							else
							{
								// Check to see if in the same folder, some changes
								// can merge to produce a single change
								if (newFolderId == folderId)
								{
									if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
									{
										// Delete next change.
										txLog.remove(nextChangeIndex);
									}
								}
								// Transfer all changes following this one to the
								// next change, except for the folder id which should
								// come after that change
								else
								{
									// Swap the log entries
									short lastLocalChangeCount = changeObj.getLocalChangeCount();
									short lastRemoteChangeCount = changeObj.getRemoteChangeCount();

									// First log entry is now the change counts from
									// second entry
									changeObj.setLocalChangeCount(nextChangeObj.getLocalChangeCount());
									changeObj.setRemoteChangeCount(nextChangeObj.getRemoteChangeCount());
									changeObj.setParentFolderId(newFolderId);

									// Second entry is now the change counts from
									// first
									nextChangeObj.setLocalChangeCount(lastLocalChangeCount);
									nextChangeObj.setRemoteChangeCount(lastRemoteChangeCount);

									// We currently have a move pending in the sync
									// map from this last operation. Update the
									// move's new item to get all changes from the
									// current operation.
									Z7SyncMapItem updateMapItem;

									if (null != mapItem)
									{
										updateMapItem = mapItem.getPendingItem(lastLocalChangeCount);
									} else
									{
										updateMapItem = null;
									}

									if (null != updateMapItem)
									{
										updateMapItem.setParentFolderId(newFolderId);

										Z7SyncMapItem moveMapItem = updateMapItem.getPendingItem(changeObj.getLocalChangeCount());

										if (null != moveMapItem)
										{
											updateMapItem.setNativeId(moveMapItem.getNativeId());
										}
									}

									// Remove the first change and insert it before the next change
									txLog.remove(i);
									txLog.add(nextChangeIndex, logEntry);

									// Merge the new change with other changes to the next folder
									int laterChangeIndex = getNextChange(folderType, changeSyncId, nextChangeIndex + 1);

									if (laterChangeIndex != -1)
									{
										IntArrayMap laterlogEntry = (IntArrayMap) txLog.get(laterChangeIndex);
										Z7SyncItem laterChangeObj = (Z7SyncItem) laterlogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

										// If no more folder moves, or explicitly moving to the new folder again, then
										// merge the two changes
										if ((laterChangeObj.getParentFolderId() == newFolderId) || (Z7SyncCommon.Z7_SYNC_OP_UPDATE != laterChangeObj.getUpdateType()))
										{
											if (m_logChangeMerger.merge(folderType, changeObj, laterChangeObj, syncItemToLog, false))
											{
												txLog.remove(laterChangeIndex);
											}
										}
									}
								}
							}
						}
						else
						{
							// Just copy the next change over to the current item
							if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
							{
								// Delete next change.
								txLog.remove(nextChangeIndex);
							}
						}
					}

					// Set the item back to pending (not sent)
					logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));
					logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, syncItemToLog[0]);
					pendingSendsFound = true;
				}

				// Only the first entry for this sync id is considered
				break;
			}
		}

		if (pendingSendsFound)
		{
			// Write the tx log to the persistence store
			commit();
		}

		return(pendingSendsFound);
	}

	/**
	 * Resets multiple items state in the tx log so they will be sent to the server on the next sync
	 * 
	 * @param folderType
	 *            the folderType to reset
	 * @param syncIds
	 *            the list of sync ids to reset
	 * 
	 * @return true if any items were found and reset, false otherwise
	 */
	@Override
	public boolean resetForResendToRemote(short folderType, Collection<Integer> syncIds)
	{
		boolean pendingSendsFound = false;
		List txLog = getLog(folderType);
		// Make copy of the ids that we can modify. Ids are removed from the
		// set once processed.
		HashSet<Integer> syncIdSet = new HashSet<Integer>(syncIds);

		// The loop also stops as soon as every id has been handled; duplicate ids were collapsed
		// by the set.
		for (int i = 0; (i < txLog.size()) && !syncIdSet.isEmpty(); i++)
		{
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);
			Z7SyncItem changeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

			// If this has a pending send or error flag, change the state
			int changeState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);

			if ((Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING == changeState) || (Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == changeState))
			{
				// See if this sync id is in our set of items
				int changeSyncId = changeObj.getId();

				// remove will return true if the element existed in the set
				if (syncIdSet.remove(new Integer(changeSyncId)))
				{
					// Each id is reset at most once, at its first entry in state 2 or 3; an entry
					// in state 1 does not use up the id.
					Z7SyncItem[] syncItemToLog = new Z7SyncItem[] { changeObj };

					int nextChangeIndex = getNextChange(folderType, changeSyncId, i + 1);

					if (nextChangeIndex != -1)
					{
						IntArrayMap nextlogEntry = (IntArrayMap) txLog.get(nextChangeIndex);
						Z7SyncItem nextChangeObj = (Z7SyncItem) nextlogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

						if ((Z7SyncCommon.Z7_SYNC_OP_UPDATE == changeObj.getUpdateType()) && (Z7SyncCommon.Z7_SYNC_OP_UPDATE == nextChangeObj.getUpdateType()))
						{
							// Check for a parent folder change
							int folderId = changeObj.getParentFolderId();
							int orgFolderId = folderId;
							int newFolderId = nextChangeObj.getParentFolderId();

							Z7SyncMapItem mapItem = mSyncMap.getItem(changeSyncId);

							if (null != mapItem)
							{
								orgFolderId = mapItem.getParentFolderId();
							}

							if (folderId != orgFolderId)
							{
								// If move should occur before the next change
								// (change to another folder will come after), perform the move
								if (newFolderId != folderId)
								{
									if (newFolderId != orgFolderId)
									{
										// We aren't moving back to the original
										// folder, so just copy the next change over
										// to the current item
										if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
										{
											// Delete next change.
											txLog.remove(nextChangeIndex);
										}
									} else
									{
										// Moving back to the original folder. Remove
										// both items and continue processing with
										// the original item.
										txLog.remove(nextChangeIndex);
										txLog.remove(i);
										// Steps back so the entry that slid into position i is
										// visited next.
										i--;
									}
								}
							}
							// Move shouldn't occur before the next change, simply
							// peform the minimum number of changes needed
							else
							{
								// Check to see if in the same folder, some changes
								// can merge to produce a single change
								if (newFolderId == folderId)
								{
									if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
									{
										// Delete next change.
										txLog.remove(nextChangeIndex);
									}
								}
								// Transfer all changes following this one to the
								// next change, except for the folder id which should
								// come after that change
								else
								{
									// Swap the log entries
									short lastLocalChangeCount = changeObj.getLocalChangeCount();
									short lastRemoteChangeCount = changeObj.getRemoteChangeCount();

									// First log entry is now the change counts from
									// second entry
									changeObj.setLocalChangeCount(nextChangeObj.getLocalChangeCount());
									changeObj.setRemoteChangeCount(nextChangeObj.getRemoteChangeCount());
									changeObj.setParentFolderId(newFolderId);

									// Second entry is now the change counts from
									// first
									nextChangeObj.setLocalChangeCount(lastLocalChangeCount);
									nextChangeObj.setRemoteChangeCount(lastRemoteChangeCount);

									// We currently have a move pending in the sync
									// map from this last operation. Update the
									// move's new item to get all changes from the
									// current operation.
									Z7SyncMapItem updateMapItem;

									if (null != mapItem)
									{
										updateMapItem = mapItem.getPendingItem(lastLocalChangeCount);
									} else
									{
										updateMapItem = null;
									}

									if (null != updateMapItem)
									{
										updateMapItem.setParentFolderId(newFolderId);

										Z7SyncMapItem moveMapItem = updateMapItem.getPendingItem(changeObj.getLocalChangeCount());

										if (null != moveMapItem)
										{
											updateMapItem.setNativeId(moveMapItem.getNativeId());
										}
									}

									// Remove the first change and insert it before the next change
									txLog.remove(i);
									txLog.add(nextChangeIndex, logEntry);

									// Merge the new change with other changes to the next folder
									int laterChangeIndex = getNextChange(folderType, changeSyncId, nextChangeIndex + 1);

									if (laterChangeIndex != -1)
									{
										IntArrayMap laterlogEntry = (IntArrayMap) txLog.get(laterChangeIndex);
										Z7SyncItem laterChangeObj = (Z7SyncItem) laterlogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

										// If no more folder moves, or explicitly moving to the new folder again, then
										// merge the two changes
										if ((laterChangeObj.getParentFolderId() == newFolderId) || (Z7SyncCommon.Z7_SYNC_OP_UPDATE != laterChangeObj.getUpdateType()))
										{
											if (m_logChangeMerger.merge(folderType, changeObj, laterChangeObj, syncItemToLog, false))
											{
												txLog.remove(laterChangeIndex);
											}
										}
									}

									// Revisits i, which now holds the entry that followed the
									// moved one. Its id is already out of the set, so the moved
									// entry is not reset twice.
									i--;
								}
							}
						}
						else
						{
							// Just copy the next change over to the current item
							if (m_logChangeMerger.merge(folderType, changeObj, nextChangeObj, syncItemToLog, false))
							{
								// Delete next change.
								txLog.remove(nextChangeIndex);
							}
						}
					}

					// Set the item back to pending (not sent)
					logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));
					logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, syncItemToLog[0]);
					pendingSendsFound = true;
				}
			}
		}

		if (pendingSendsFound)
		{
			// Write the tx log to the persistence store
			commit();
		}

		return(pendingSendsFound);
	}
}
