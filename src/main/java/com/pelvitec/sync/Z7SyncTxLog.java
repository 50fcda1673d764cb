package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Transactional log of the changes made to synced items, kept per content id
 * (e.g. Contact) in a persistent store.
 */
public class Z7SyncTxLog {
    /** key to read the tx log from the store. */
    public static final String KEY_TX_LOGS = "tx_logs";

    /** The Constant m_logger. */
    private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7LogChangeMerger");

    /** m_logChangeMerger for merging changes logged for the same item. */
    protected Z7LogChangeMerger m_logChangeMerger;

    /** m_txStore contains the persistent store for the transactional log. */
    protected Map m_txStore;

    /**
     * m_txLogs contains the transaction logs for all synced folders,
     * keyed by content id.
     */
    protected IntArrayMap m_txLogs;

    /**
     * constructs the transaction log manager.
     * 
     * @param txStore the Map object that store that contains the ransaction logs
     * @param logChangeMerger the oblect that represents the rules for merging changes
     */
    public Z7SyncTxLog(Map txStore, Z7LogChangeMerger logChangeMerger) {

        m_logChangeMerger = logChangeMerger;

        if (txStore != null) {
            m_txStore = txStore;
        }
        else {

            m_txStore = new HashMap();
        }

        // The log map is taken from the store when present, so logs written through another
        // instance sharing the store are picked up again.
        m_txLogs = (IntArrayMap) m_txStore.get(KEY_TX_LOGS);
        if (m_txLogs == null) {

            // The new map is put into the store at once, so the store and this object hold the
            // same map and later edits need no copy-back.
            m_txLogs = new IntArrayMap();
            m_txStore.put(KEY_TX_LOGS, m_txLogs);
        }
    }

    /**
     * logChange is called to merge the change to a item that is
     * eventually logged.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param changeObj the changed item being logged
     * 
     * @return Z7_OK if everything went fine
     */
    public Z7Result logChange(short contentId, Z7SyncItem changeObj) {

        // This one-slot array doubles as the merger's output. It starts as the incoming change, so
        // when no merge happens the change is logged unchanged.
        Z7SyncItem changeObjToLog[] = new Z7SyncItem[] { changeObj };

        // obtain the log and find a previous logged change for this id.
        List txLog = getLog(contentId);

        boolean needs_replacement = false;
        // Only the newest entry for the item's id is considered for merging. Earlier entries for
        // the same id are left as they are.
        int prevChangeIndex = getMostRecentChange(contentId, changeObj.getId());
        if (prevChangeIndex != -1) {

            IntArrayMap prevLogEntry = (IntArrayMap) txLog.get(prevChangeIndex);

            int prevChangeState = prevLogEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);

            // Merging is tried only when the newest entry is still PENDING or SEND_PENDING. Any
            // other state, such as ERROR, makes the new change a separate entry at the end.
            if ((prevChangeState == Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING)
                    || (prevChangeState == Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING)) {

                // The last merge argument is true exactly when the previous entry is SEND_PENDING.
                Z7SyncItem prevChangeObj = (Z7SyncItem) prevLogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                // if previous and current change are mergeable the
                // previous entry gets replaced by the merged change.
                if (m_logChangeMerger.merge(contentId, prevChangeObj, changeObj, changeObjToLog,
                        (prevChangeState == Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING? true : false))) {

                    // A successful merge puts the result into the previous entry's slot, so the
                    // item keeps its position in the log.
                    needs_replacement = true;
                }
            }
        }

        // if the current change is still not a no-op (is got generated
        // after the the previous changes were merged) we need to add a
        // log entry
        if (changeObjToLog[0] != null) {

            IntArrayMap logEntry = new IntArrayMap();

            // Every entry written here is PENDING, even when it replaces a SEND_PENDING entry.
            // Example: slot 3 is SEND_PENDING for id 9, and a new change for id 9 merges, so slot
            // 3 becomes PENDING holding the merged item.
            logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));
            logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, changeObjToLog[0]);

            if (needs_replacement) {

                // replace the previous entry with the merged change
                txLog.set(prevChangeIndex, logEntry);
            }
            else {

                txLog.add(logEntry);
            }
        }
        else {

            // This is reached when the merger leaves the output slot null. Nothing is added or
            // replaced, so the previous entry stays as it was.
            m_logger.error("Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
        }

        // commit runs whether or not an entry was written.
        return commit();
    }

    /**
     * removes the logged change matching the change object, searching from the start index.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param changeObj the change to be removed
     * @param startIndex the index in the transaction log to start searching from.
     * 
     * @return Z7_OK if everything went fine
     */
    public Z7Result removeChange(short contentId, Z7SyncItem changeObj, int startIndex) {

        int index[] = new int[] { -1 };

        List txLog = getLog(contentId);

        Z7Result result = null;

        // find the logged entry for the change and remove it
        if (hasChangeObj(txLog, changeObj, index, startIndex)) {

            // index[0] holds the first entry from startIndex whose id and both change counts
            // match. Only that one entry is removed.
            txLog.remove(index[0]);

            result = commit();
        }
        else {

            // no logged change for this id
            result = Z7Result.Z7_E_NOT_FOUND;
        }

        return result;
    }

    /**
     * obtains the next change after start index for the sync item identified by its id.
     * the data store should be locked to avoid the same operation syhchoroniously on the ID !!!
     * 
     * @param contentId the id for the data store used by the sync source
     * @param syncId the change id (managed by the sync source initialized by the
     *        CT store)
     * @param changeObj the change object
     * @param startIndex the index in the transaction log, set to the index of the found change.
     * 
     * @return Z7_OK if everything went fine
     */
    public Z7Result getChange(short contentId, int syncId, Z7SyncItem changeObj[], int startIndex[]) {

        List txLog = getLog(contentId);

        Z7Result result = null;

        // An out-of-range start index, like a scan without a match, returns NOT_FOUND and leaves
        // both output arrays untouched.
        if ((startIndex[0] >= 0) && (startIndex[0] < txLog.size())) {

            // find the first change for the sync id from the start index
            for (int i = startIndex[0], count = txLog.size(); i < count; i++) {

                IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

                Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                if (syncId == curChangeObj.getId()) {

                    changeObj[0] = curChangeObj;

                    // startIndex[0] is moved to the found entry, so a caller can pass that index
                    // plus one to continue past it.
                    startIndex[0] = i;

                    return Z7Result.Z7_OK;
                }
            }
        }

        // no logged change for this id
        result = Z7Result.Z7_E_NOT_FOUND;

        return result;
    }

    /**
     * obtains most recent change for the sync item identified by its id.
     * the data store should be locked to avoid the same operation syhchoroniously on the ID !!!
     * 
     * @param contentId the id for the data store used by the sync source
     * @param syncId the change id (managed by the sync source initialized by the
     *        CT store)
     * 
     * @return index of the most recent change otherwise -1
     */
    public int getMostRecentChange(short contentId, int syncId) {

        List txLog = getLog(contentId);

        // The scan runs from the end, so the highest index, which is the newest entry for the id,
        // is returned. An empty log gives -1.
        if (txLog.size() > 0) {

            // find the most recent change for the sync id
            for (int i = (txLog.size() - 1); i >= 0; i--) {

                IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

                Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                if (syncId == curChangeObj.getId()) {

                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * getNextChange finds the next change from the start index for the sync item identified by its id.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param syncId the change id (managed by the sync source initialized by the
     *        CT store)
     * @param startIdx the index in the transaction log.
     * 
     * @return index of the change, -1 if not found
     */
    public int getNextChange(short contentId, int syncId, int startIdx) {

        List txLog = getLog(contentId);

        // A start index at or past the end returns -1 without any scan.
        for(int i=startIdx, c=txLog.size(); i<c; i++) {
            
            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

            if (syncId == curChangeObj.getId()) {
                
                return i;
            }
        }
        
        return -1;
    }

    /**
     * getPrevChange finds the previous change from the start index backwards for the sync item identified by its id.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param syncId the change id (managed by the sync source initialized by the
     *        CT store)
     * @param startIdx the index in the transaction log.
     * 
     * @return index of the change, -1 if not found
     */
    public int getPrevChange(short contentId, int syncId, int startIdx) {

        List txLog = getLog(contentId);

        // A start index at or beyond the size returns -1, and a negative one skips the loop and
        // also gives -1. The entry at the start index is checked first.
        if(startIdx < txLog.size()) {

            for(;startIdx>=0;startIdx--) {
                
                IntArrayMap logEntry = (IntArrayMap) txLog.get(startIdx);
    
                Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
    
                if (syncId == curChangeObj.getId()) {
                    
                    return startIdx;
                }
            }

            return -1;
        }
        
        return -1;
    }

    /**
     * setState is called to set the state of a change to the item.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param changeObj the changed item being logged
     * @param itemState the state to mark the tx log entry with
     * @param startIndex the index in the log from when to start seacrhing for the entry
     * 
     * @return Z7_OK if everything went fine
     */
    public Z7Result setState(short contentId, Z7SyncItem changeObj, int itemState, int startIndex) {

        int index[] = new int[] { -1 };

        List txLog = getLog(contentId);

        Z7Result result = null;

        // find the logged entry for the change
        if (hasChangeObj(txLog, changeObj, index, startIndex)) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(index[0]);
            // The state is changed on the live entry, so commit only has to put the same map
            // again.
            logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(itemState));
            result = commit();
        }
        else {

            result = Z7Result.Z7_E_NOT_FOUND;
        }

        return result;
    }

    /**
     * getState is called to get the state of a change to the item starting from index.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param changeObj the changed item being logged
     * @param startIndex the index in the log from when to start seacrhing for the entry
     * 
     * @return state of the entery if found otherwise SYNC_TX_STATE_NONE.
     */
    public int getState(short contentId, Z7SyncItem changeObj, int startIndex) {

        int syncItemState = Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE;

        int index[] = new int[] { -1 };

        List txLog = getLog(contentId);

        // find the logged entry for the change
        if (hasChangeObj(txLog, changeObj, index, startIndex)) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(index[0]);

            // An entry without a state reads as NONE, the same value returned when nothing
            // matches, so the two cases look alike to the caller.
            syncItemState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);
        }

        return syncItemState;
    }

    /**
     * getFirstChange is called to get the first item in the given state, starting
     * from the log index.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param itemState the state of the entry required
     * @param logIndex the index to start from, set to the index of the found entry
     * 
     * @return the first item in the given state in the log if there is one, else returns null
     */
    public Z7SyncItem getFirstChange(short contentId, int itemState, int[] logIndex) {

        List txLog = getLog(contentId);

        // get the first item entry for which the state matches
        if (logIndex[0] < txLog.size()) {

            // logIndex[0] advances together with i, so on success it points at the returned entry,
            // and on a miss it ends equal to the log size. Example: start 0 with the first match
            // at 3 leaves logIndex[0] at 3.
            for (int i = logIndex[0], count = txLog.size(); i < count; i++) {

                IntArrayMap logEntry = (IntArrayMap) txLog.get(logIndex[0]);

                int prevChangeState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);
                if (itemState == prevChangeState) {

                    return (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
                }

                // next entry
                logIndex[0]++;
            }
        }

        return null;
    }

    /**
     * logError is called to mark the transaction log item as errored.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param changeObj the item being marked in error
     * @param errorObj the error as received in the reply by the remote
     * end that should be set on the marked item
     * 
     * @return Z7_OK if everything went fine, Z7_E_NOT_FOUND if the change is not logged
     */
    public Z7Result logError(short contentId, Z7SyncItem changeObj, Z7Error errorObj) {

        int index[] = new int[] { -1 };

        List txLog = getLog(contentId);

        Z7Result result = null;

        // get the relevant entry in the list for the change
        if (hasChangeObj(txLog, changeObj, index, 0)) {

            // The entry is looked up from index 0 by id and both change counts, so an entry whose
            // counts have since changed is not found.
            IntArrayMap logEntry = (IntArrayMap) txLog.get(index[0]);

            // since error does not get sent its stated as erroed
            int syncItemStateToLog = Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR;

            // obtain the relevant change
            Z7SyncItem syncItems[] = new Z7SyncItem[] { (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM) };

            // Keep indexes of mergeable send pending entries so
            // that they can be removed after the loop, so problems
            // with shuffling the index is avoided.
            ArrayList mergedList = new ArrayList();

            // merge all later send pending entries for the same item into this one
            for (int i = (index[0] + 1), count = txLog.size(); i < count; i++) {

                logEntry = (IntArrayMap) txLog.get(i);

                if ((Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE,
                        Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE))) {

                    Z7SyncItem syncItem = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                    if (syncItem.getId() == changeObj.getId()) {

                        // syncItems[0] is both the earlier change and the merge output, so each
                        // later SEND_PENDING change is folded onto the running result. The merge
                        // result is not checked, and the entry is always queued for removal.
                        m_logChangeMerger.merge(contentId, syncItems[0], syncItem, syncItems, true);

                        // must be explicit here
                        syncItemStateToLog = Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR;

                        mergedList.add(new Integer(i));
                    }
                }
            }

            // merge the first later pending change for the same item, which
            // makes the merged entry pending again
            for (int i = (index[0] + 1), count = txLog.size(); i < count; i++) {

                logEntry = (IntArrayMap) txLog.get(i);

                if ((Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE,
                        Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE))) {

                    Z7SyncItem syncItem = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                    if (syncItem.getId() == changeObj.getId()) {

                        m_logChangeMerger.merge(contentId, syncItems[0], syncItem, syncItems, true);

                        // Folding in a PENDING change makes the merged entry PENDING, and then no
                        // error object is stored for it.
                        syncItemStateToLog = Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING;

                        mergedList.add(new Integer(i));

                        // Only the first later PENDING entry for the item is folded in. Any
                        // further PENDING entries stay in the log.
                        break;
                    }
                }
            }

            // save the item itself
            logEntry = (IntArrayMap) txLog.get(index[0]);

            // logEntry is read again because both loops reused the variable for later entries.
            // Example: errored entry at 2, SEND_PENDING entries for the same id at 4 and 6, and a
            // PENDING one at 7. Entries 4, 6 and 7 are folded into 2, which ends PENDING with
            // three entries removed. Without the entry at 7, entry 2 ends ERROR with errorObj
            // attached.
            logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(syncItemStateToLog));

            logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, syncItems[0]);

            if (Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR == syncItemStateToLog) {

                // set the error
                logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ERROR, errorObj);
            }

            // delete any later entries that were merged, highest index first
            Collections.sort(mergedList);
            for (int i = (mergedList.size() - 1); i >= 0; i--) {
                txLog.remove(((Integer) mergedList.get(i)).intValue());
            }

            // commit the changes
            result = commit();
        }
        else {

            // no logged change for this id
            result = Z7Result.Z7_E_NOT_FOUND;
        }

        return result;
    }

    /**
     * hasChanges checks if changes exist in the transaction log beign in
     * a specific state.
     * 
     * @param contentId the id for the data store used by the sync source
     * @param itemState the change state being requested
     * 
     * @return true if changes exist in the transaction log
     */
    public boolean hasChanges(short contentId, int itemState) {

        boolean found = false;

        // there may be changes in the log waiting for sync
        List txLog = getLog(contentId);

        // The scan stops at the first entry in the requested state.
        for (int i = 0, count = txLog.size(); i < count; i++) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            int prevChangeState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);
            if (itemState == prevChangeState) {

                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Counts the entries for the content id whose state equals itemState. Entries stored without a
     * state count as NONE.
     */
    public int getChangeCount(short contentId, int itemState) {

        int changeCount = 0;

        // there may be changes in the log waiting for sync
        List txLog = getLog(contentId);

        for (int i = 0, count = txLog.size(); i < count; i++) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            int prevChangeState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);
            if (itemState == prevChangeState) {

                changeCount++;
            }
        }

        return changeCount;
    }

    /**
     * getAllChanges is called to obtain the list of logged items in the
     * transactional log.
     * 
     * @param contentId the id for the data store used by the sync source
     * 
     * @return list of logged items in the transactional log.
     */
    public List getAllChanges(short contentId) {

        // there may be changes in the log waiting for sync
        List txLog = getLog(contentId);

        // This is the live list from getLog, not a copy, so caller changes alter the log. An
        // unknown content id registers an empty list.
        return txLog;
    }

    /**
     * Obliterate is called to delete the entire transactional log.
     * 
     * @return Z7_OK if everything went fine
     */
    public Z7Result obliterate() {

        // Clears the logs of every content id, not only one.
        m_txLogs.clear();

        return commit();
    }

    /**
     * resetPendingSends restets the entries in send pending to pending so that they
     * can be reprocessed correctly, merging each with a later change for the same item.
     * 
     * @param contentId the id for the data store used by the sync source
     * 
     * @return true if a send pending entry was found in the log, false otherwise
     */
    public boolean resetPendingSends(short contentId) {

        boolean pendingSendsFound = false;

        List txLog = getLog(contentId);
        // The size is re-read on each pass because a later entry may be removed inside the loop.
        // The removed entry always lies after i, so i stays valid.
        for (int i = 0; i < txLog.size(); i++) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            if (Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE,
                    Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE)) {

                // obtain the item
                Z7SyncItem changeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                // look for a later change for the same item
                int changeIdx[] = new int[] { i + 1 };

                Z7SyncItem[] recentChangeObj = new Z7SyncItem[1];

                // The search starts at i + 1, so the entry is never matched against itself. A
                // start past the end just gives NOT_FOUND and no merge.
                if (Z7Result.Z7_SUCCEEDED(getChange(contentId, changeObj.getId(), recentChangeObj, changeIdx))) {

                    Z7SyncItem changeObjToLog[] = new Z7SyncItem[1];

                    // Here the flag is false. On a successful merge the later entry is dropped and
                    // the merged item is stored in this entry.
                    if (m_logChangeMerger.merge(contentId, changeObj, recentChangeObj[0], changeObjToLog, false)) {

                        // the later change is merged into this entry
                        txLog.remove(changeIdx[0]);

                        // set this as the changeObj
                        logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, changeObjToLog[0]);
                    }
                }

                // now set this to pending
                logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));

                pendingSendsFound = true;
            }
        }

        return pendingSendsFound;
    }

    /**
     * resetForResendToRemote resets an item in the store for queueing for the remote end
     * 
     * @param contentId the id for the data store used by the sync source to be reset
     * @param syncId used to identify the item for the item to be reset
     * 
     * @return true if a syncId was found and reset
     */
    public boolean resetForResendToRemote(short contentId, int syncId) {

        boolean pendingSendsFound = false;

        // short for fast field access
        List txLog = getLog(contentId);

        // Every entry with the id becomes PENDING whatever its state, including ERROR and
        // SEND_PENDING. The result is true if at least one entry matched.
        for (int i = 0, count = txLog.size(); i < count; i++) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

            if (syncId == curChangeObj.getId()) {

                logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));

                pendingSendsFound = true;
            }
        }

        return pendingSendsFound;
    }

    /**
     * resetForResendToRemote resets items in the store for queueing for the remote end
     * 
     * @param contentId the id for the data store used by the sync source to be reset
     * @param syncIds used to identify the items to be reset
     * 
     * @return true if a syncId was found and reset
     */
    public boolean resetForResendToRemote(short contentId, Collection<Integer> syncIds) {

        boolean pendingSendsFound = false;

        // short for fast field access
        List txLog = getLog(contentId);

        for (int i = 0, count = txLog.size(); i < count; i++) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

            // contains compares Integer values, so ids match by value rather than by identity.
            if (syncIds.contains(new Integer(curChangeObj.getId()))) {

                logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));

                pendingSendsFound = true;
            }
        }

        return pendingSendsFound;
    }

    
    
    /**
     * resetForResendToRemote resets an item in the store for queueing for the remote end
     * and updates the remote change counter for that item.
     * 
     * @param contentId the id for the data store used by the sync source to be reset
     * @param syncId used to identify the item for the item to be reset
     * @param nRemoteChangeCount the remote change count to set on the item
     */
    public void resetForResendToRemote(short contentId, int syncId, short nRemoteChangeCount) {

        // short for fast field access
        List txLog = getLog(contentId);

        for (int i = 0, count = txLog.size(); i < count; i++) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

            if (syncId == curChangeObj.getId()) {

                logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING));

                // The remote change count is set on the stored item itself. This changes what
                // hasChangeObj matches for later lookups of this entry.
                curChangeObj.setRemoteChangeCount(nRemoteChangeCount);
            }
        }
    }

    /**
     * checks the transactional log for more than one pending change
     * for the item.
     * 
     * @param txLog the log that is to be verified
     * @param changeObj the change obj for the item
     * @param firstChangeIndex the first change in the log for that is encountered
     * having a pending change.
     * 
     * @return true if the log contains more than one pending change for the item.
     */
    private boolean hasMultiplePendingChanges(List txLog, Z7SyncItem changeObj, int firstChangeIndex[]) {

        // The index is reset first, so on false it is -1 when no pending change exists, or the
        // index of the only one.
        firstChangeIndex[0] = -1;

        // check for multiple changes to the same item
        for (int i = 0, count = txLog.size(); i < count; i++) {

            IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

            int prevItemState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE);
            if (prevItemState == Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING) {

                Z7SyncItem prevChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                if (changeObj.getId() == prevChangeObj.getId()) {

                    // more than one change for the item
                    if (firstChangeIndex[0] != -1) {

                        return true;
                    }

                    // else left open in case this the only occurance, if there is
                    // another it will return
                    firstChangeIndex[0] = i;
                }
            }
        }

        return false;
    }

    /**
     * hasChangeObj returns true if there is an entry in the log
     * with the same id and change counts as the change obj.
     * 
     * @param txLog the pending log from which the set is required
     * @param changeObj the change obj for the item
     * @param index the index in the tx logs
     * @param startIndex from the index in the txLog to test for the item
     * 
     * @return true if the changed object is already in the log
     */
    protected boolean hasChangeObj(List txLog, Z7SyncItem changeObj, int index[], int startIndex) {

        boolean found = false;

        // The index is reset so that a miss leaves -1.
        index[0] = -1;

        if (startIndex < txLog.size()) {

            for (int i = startIndex, count = txLog.size(); i < count; i++) {

                IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

                Z7SyncItem prevChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                // A match needs the id and both change counts to be equal. A change for the same
                // id with other counts is passed over.
                if ((changeObj.getId() == prevChangeObj.getId()) && (changeObj.getLocalChangeCount() == prevChangeObj.getLocalChangeCount())
                        && (changeObj.getRemoteChangeCount() == prevChangeObj.getRemoteChangeCount())) {

                    index[0] = i;
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * getLog returns the log if any for that content type.
     * 
     * @param contentId the id for the data store used by the sync
     * source
     * 
     * @return a List contiang changes made to the logged
     * content
     */
    public ArrayList getLog(short contentId) {

        // The cast expects each stored value to be an ArrayList, which is why setLog takes an
        // ArrayList.
        ArrayList list = (ArrayList) m_txLogs.get(contentId);
        if (list == null) {

            // A missing log is created and registered, so edits through the returned list reach
            // the map.
            list = new ArrayList();

            m_txLogs.put(contentId, list);
        }

        return list;
    }

    /**
     * setLog sets the log for that content type.
     * 
     * @param contentId the id for the data store used by the sync
     * source
     * @param txLog a List contiang changes made to the logged
     * content
     */
    public void setLog(short contentId, ArrayList txLog) {

        // The list is stored by reference, so later edits to txLog change the log.
        m_txLogs.put(contentId, txLog);
    }

    /**
     * commit is called to commit any outstanding changes made to the
     * store.
     * 
     * @return Z7_OK if the commit was successful.
     */
    public Z7Result commit() {

        // This puts the same map into the store again and always returns Z7_OK.
        m_txStore.put(KEY_TX_LOGS, m_txLogs);

        return Z7Result.Z7_OK;
    }

    @Override
    public String toString() {

        // getLog registers an empty list for content id 0 if none exists, so calling toString can
        // raise m_txLogs.size by one.
        List txLog = getLog((short) 0);

        return "<txlog m_txStore.size=" + m_txStore.size() + " m_txLogs.size=" + m_txLogs.size() + " getLog(0).size=" + (txLog != null? txLog.size() : 0)
                + " getChangeCount(0, SYNC_STATE_NONE)=" + getChangeCount((short) 0, Z7Constants.Z7_SYNC_TX_LOG_STATE_NONE)
                + " getChangeCount(0, SYNC_STATE_PENDING)=" + getChangeCount((short) 0, Z7Constants.Z7_SYNC_TX_LOG_STATE_PENDING)
                + " getChangeCount(0, SYNC_STATE_SEND_PENDING)=" + getChangeCount((short) 0, Z7Constants.Z7_SYNC_TX_LOG_STATE_SEND_PENDING)
                + " getChangeCount(0, SYNC_STATE_ERROR)=" + getChangeCount((short) 0, Z7Constants.Z7_SYNC_TX_LOG_STATE_ERROR) + "/>";
    }

    /**
     * Removes every logged change for the sync id within the content id, whatever its state.
     */
    public void removeChanges(short contentId, int syncId) {

        boolean hasChanges = false;

        // short for fast field access
        List txLog = getLog(contentId);

        // The iterator's remove drops entries during the scan without skipping the entry that
        // follows, as index-based removal in a forward loop would.
        Iterator<IntArrayMap> itr = txLog.iterator();
        
        if (itr != null) {

            while (itr.hasNext()) {
                
                IntArrayMap logEntry = itr.next();
                
                Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

                if (syncId == curChangeObj.getId()) {
                
                    itr.remove();
                    
                    hasChanges = true;
                }
            }
        }

        // commit runs only when at least one entry was removed.
        if(hasChanges) {
            
            commit();
        }
    }
}
