/*
 * Processes received sync packages one item per task, chaining tasks through the client task
 * manager. processData deserializes a package and either submits a PROCESS_SYNC_ITEM task or, for
 * packages of zero or one item, runs the first step inline. Each processSyncItem call handles one
 * item and builds the next task from the numbered task-data slots, until it builds an
 * END_PROCESS_SYNC_DATA task. The transaction callbacks track the current package and how many
 * packages of an item set have arrived, and getProcessedPercentage turns these into a progress
 * estimate. A separately locked counter tracks pending transactions, and itemChanged rejects
 * changes to items the sync map marks as removed.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync content handler that processes received sync packages item by item in
 * separate tasks.
 */
public class SDSyncContentHandlerImpl extends Z7SyncContentHandlerImpl {

    public final static String TAG = "SDSyncContentHandlerImpl";

    private final ClientContext m_context;

    public ClientContext getClientContext() {
        return m_context;
    }

    /*
     * Guards m_transactionPendingCount.
     */
    private final Object m_transactionPendingCountLock;

    /**
     * This is the same store handed to the superclass, kept here under its concrete type so item
     * update priority can be queried.
     */
    private final Z7ClientSyncDataStore mClientDataStore;

    /**
     * The TASK_DATA_* constants are keys for slots in an SDTask's data. processData and
     * processSyncItem write and read the same keys, so every key must stay distinct.
     */
    public static final int TASK_DATA_CALL_TYPE = 6;

    public static final int TASK_DATA_CONTENT_DATA = 5;

    public static final int TASK_DATA_CONTENT_ID = 2;

    public static final int TASK_DATA_HEADER = 4;

    public static final int TASK_DATA_RESULT = 11;

    public static final int TASK_DATA_RESULT_LIST = 7;

    public static final int TASK_DATA_SKIP_PROCESS_RESULT = 8;

    public static final int TASK_DATA_SYNC_CALL_TYPE = 10;

    public static final int TASK_DATA_SYNC_PACKAGE = 9;

    public static final int TASK_DATA_TOKEN = 3;

    /**
     * Counts the packages received in the current item set. It restarts at 1 when a non-empty
     * package begins after a set ended, and drops to 0 in endSyncTransaction once the last package
     * is done; while it is zero, getProcessedPercentage returns -1.
     */
    int m_receivedPackagesCount = 0;

    /**
     * Set in notifyObserverSyncPackageReceived and cleared in endSyncTransaction;
     * beginSyncTransaction(-1) expects it to be set.
     */
    Z7SyncPackage m_currentSyncPackage;

    /**
     * True when the latest non-empty package ended its item set. It starts true so that the first
     * package counts as 1.
     */
    public boolean m_isLastPackage = true;

    public SDSyncContentHandlerImpl(final ClientContext context,
            final short contentId, final Z7SyncMap syncMap,
            final Z7ClientSyncDataStore store,
            final Z7SyncServiceInfo syncInfo, final Z7SyncTxLog txLog,
            final boolean allowRemovedItemsUpdates) {

        super(contentId, syncMap, store, syncInfo, txLog,
                allowRemovedItemsUpdates);

        m_context = context;

        mClientDataStore = store;

        // This lock is separate from the object monitor, so pending-count updates never wait on
        // the synchronized transaction methods.
        m_transactionPendingCountLock = new Object();
    }

    @Override
    public synchronized Z7Result beginSyncTransaction(int serverDelNewCount) {

        // -1: update the package counters from the current package
        if (serverDelNewCount == -1) {
            final List<Z7SyncItem> itemList = m_currentSyncPackage
                    .getItemList();
            final int itemListSize = (itemList == null) ? 0 : itemList.size();
            // Empty packages leave both counters as they are. Example: with three non-empty
            // packages where only the third ends the set, the count goes 1, 2, 3 and
            // m_isLastPackage turns true after the third, so the next package restarts the count
            // at 1.
            if (itemListSize != 0) {
                if (m_isLastPackage) {
                    m_receivedPackagesCount = 1;
                } else {
                    ++m_receivedPackagesCount;
                }
                m_isLastPackage = m_currentSyncPackage.isEndOfItemSet();
            }
            Z7Logger.i(TAG, "current package flags:"
                    + m_currentSyncPackage.getPackageFlags() + " size="
                    + itemListSize + " remaining="
                    + m_currentSyncPackage.getRemainingItemCount()
                    + ", received packages:" + m_receivedPackagesCount);
        }

        // Any argument other than -1 goes straight to the base class without touching the
        // counters.
        return super.beginSyncTransaction(serverDelNewCount);
    }

    @Override
    protected int increaseTransactionPendingCount() {
        // m_transactionPendingCount is inherited; the increment and decrement each return the new
        // value while holding the dedicated lock.
        synchronized (m_transactionPendingCountLock) {

            return ++m_transactionPendingCount;
        }
    }

    @Override
    protected int decreaseTransactionPendingCount() {
        synchronized (m_transactionPendingCountLock) {

            return --m_transactionPendingCount;
        }
    }

    @Override
    public boolean isTransactionPending() {
        synchronized (m_transactionPendingCountLock) {

            // Pending while increases outnumber decreases.
            return m_transactionPendingCount > 0;
        }
    }

    @Override
    public synchronized void notifyObserverSyncPackageReceived(
            final Z7SyncPackage message) {

        super.notifyObserverSyncPackageReceived(message);

        // Stored after the base notification, so it becomes the package that the next
        // beginSyncTransaction(-1) reads.
        m_currentSyncPackage = message;
    }

    @Override
    public synchronized Z7Result endSyncTransaction() {

        m_currentSyncPackage = null;

        // While more packages of the set are expected, the count survives into the next
        // transaction so progress accumulates; it is cleared once the set is complete.
        if (m_isLastPackage) {
            m_receivedPackagesCount = 0;
        }

        return super.endSyncTransaction();
    }

    /**
     * Method to retrieve total processed items percentage according to current
     * item index and number of received packages
     * 
     * @return processed percentage, or -1 if no package has been received
     */
    public int getProcessedPercentage() {
        int transactionPercentage = -1;
        if (m_receivedPackagesCount != 0) {
            // The total package count is unknown, so a package that is not the last is treated as
            // covering half of what remains.
            final int totalPackages = (m_isLastPackage) ? 1 : 2;
            List<Z7SyncItem> itemList = null;
            int itemListSize = 0;
            // Read once into a local, so the null check and the later use refer to the same
            // package.
            final Z7SyncPackage currentSyncPackage = m_currentSyncPackage;
            if (currentSyncPackage != null) {
                itemList = currentSyncPackage.getItemList();
                itemListSize = (itemList == null) ? 0 : itemList.size();
            }

            if (itemListSize != 0) {
                // Each earlier package halves the share left, which is why the current package's
                // share is divided by 2^(count-1); all arithmetic is integer division. Example:
                // count 2, not last, item 5 of 10: 5*100/10/2 = 25, 100-25 = 75, 75/2 = 37, result
                // 63. For a single last package at item 3 of 4: 3*100/4/1 = 75, 100-75 = 25,
                // result 75.
                transactionPercentage = 100
                        - ((100 - currentSyncPackage.getCurItemIndex() * 100
                                / itemListSize / totalPackages) / (int) (Math
                                .pow(2, m_receivedPackagesCount - 1)));
            } else {
                // With no items to measure, a finished set reports 99. An unfinished set reports
                // the boundary for the count, e.g. count 2 gives 100 - 100/4 = 75.
                if (m_isLastPackage) {
                    transactionPercentage = 99;
                } else {
                    transactionPercentage = 100 - 100
                            / (int) (Math.pow(2, m_receivedPackagesCount));
                }
            }

            Z7Logger.v(TAG, "transaction percentage=" + transactionPercentage
                    + " package size:" + itemListSize);
        }
        return transactionPercentage;
    }

    /**
     * Check if there are pending high priority changes for current content.
     * 
     * @return true if a pending change in state 1 or 2 has a high priority
     *         update type
     */
    public boolean hasPendingHighPriorityChanges() {
        Z7SyncTxLog changeLog = getTxLog();
        if (changeLog != null) {
            List<IntArrayMap> pendingChanges = changeLog
                    .getAllChanges((short) 0);
            for (int i = 0; i < pendingChanges.size(); i++) {
                IntArrayMap entry = pendingChanges.get(i);

                // The state is read with default 0, so entries without a state key never match;
                // only states 1 and 2 are checked.
                if (2 == entry.getInt(
                        Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)
                        || 1 == entry.getInt(
                                Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) {
                    Z7SyncItem item = (Z7SyncItem) entry
                            .get(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
                    // The data store decides priority from the item's update type, and the loop
                    // returns on the first match.
                    if (mClientDataStore.isHighPriority(item.getUpdateType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean processSyncItem(final SDTask previousTask) {
        // This overload always submits a follow-up task, including the end task after the last
        // item.
        return processSyncItem(previousTask, false);
    }

    @SuppressWarnings("unchecked")
    public boolean processSyncItem(final SDTask previousTask,
            final boolean skipTaskCreationIfCompleted) {
        boolean moreData = true;
        // Single-element arrays act as holders filled by processReceivedData. resultList and
        // skipProcessWithResult are passed by reference from task to task, so the results of one
        // package build up across all its steps.
        final Z7Result[] processingResult = new Z7Result[] { Z7Result.Z7_OK };
        final List<Z7SyncItemResult>[] resultList = (List<Z7SyncItemResult>[]) previousTask
                .get(TASK_DATA_RESULT_LIST);
        final Z7SyncItemResult[] skipProcessWithResult = (Z7SyncItemResult[]) previousTask
                .get(TASK_DATA_SKIP_PROCESS_RESULT);
        final Object token = previousTask.get(TASK_DATA_TOKEN);
        final int callType = previousTask.getInt(TASK_DATA_SYNC_CALL_TYPE);
        // Carried forward from the previous task and replaced only by a failing step result, so a
        // failure reaches the end task even if later items succeed.
        Z7Result overallResult = (Z7Result) previousTask.get(TASK_DATA_RESULT);

        final Z7SyncPackage cSyncPackage = (Z7SyncPackage) previousTask
                .get(TASK_DATA_SYNC_PACKAGE);

        Z7Logger.i(TAG, "processing one sync item");
        moreData = cSyncPackage.processReceivedData(this, processingResult,
                resultList, skipProcessWithResult);
        SDTask newTask = null;
        int taskDelay = 0;
        if (Z7Result.Z7_FAILED(processingResult[0])) {

            // keep the failure as the overall result
            overallResult = processingResult[0];
        }
        // When no data is left, the collected item results are sent, and the end task carries only
        // the overall result, not the package or the lists.
        if (!moreData) {
            sendAllSyncItemResultsIfNeeded(token, callType, resultList);
            newTask = new SDTask(SDTask.Type.END_PROCESS_SYNC_DATA,
                    previousTask.getAccount());
            newTask.put(TASK_DATA_RESULT, overallResult);
            Z7Logger.i(TAG, "end process all sync data");

        } else {

            newTask = new SDTask(SDTask.Type.PROCESS_SYNC_ITEM,
                    previousTask.getAccount());
            newTask.put(TASK_DATA_RESULT_LIST, resultList);
            newTask.put(TASK_DATA_SKIP_PROCESS_RESULT, skipProcessWithResult);
            newTask.put(TASK_DATA_SYNC_CALL_TYPE, callType);
            newTask.put(TASK_DATA_RESULT, overallResult);
            newTask.put(TASK_DATA_SYNC_PACKAGE, cSyncPackage);
            // The next item task is delayed by 1 in the task manager's units; the end task uses
            // delay 0.
            taskDelay = 1;
        }
        // With skipTaskCreationIfCompleted set and processing finished, no end task is submitted,
        // and processData reports Z7_OK itself. Otherwise sub-priority, content id, token, header
        // and call type are copied onto whichever task was built.
        if (moreData || !skipTaskCreationIfCompleted) {
            newTask.setSubPriority(previousTask.getSubPriority());
            newTask.putInt(TASK_DATA_CONTENT_ID, (short) previousTask
                    .getInt(TASK_DATA_CONTENT_ID));
            newTask.put(TASK_DATA_TOKEN, previousTask.get(TASK_DATA_TOKEN));
            newTask.put(TASK_DATA_HEADER, (Z7TransportPacketHeader) previousTask
                    .get(TASK_DATA_HEADER));
            newTask.put(TASK_DATA_CALL_TYPE, previousTask
                    .getInt(TASK_DATA_CALL_TYPE));
            m_context.getTaskManager().submitTaskDelayed(newTask, taskDelay);
        }
        return moreData;
    }

    public synchronized Z7Result processData(final Object token,
            final byte[] message, final int callType,
            final SDTask previousTask) {

        Z7Logger.i(TAG, "start to process whole sync package");
        // Item tasks carry this narrowed call type in TASK_DATA_SYNC_CALL_TYPE, while
        // TASK_DATA_CALL_TYPE keeps the previous task's value.
        final int enabledCallType = m_serviceInfo.getEnabledCallType(callType);
        // create package
        final Z7SyncPackage cSyncPackage = new Z7SyncPackage(this, (short) 0,
                enabledCallType, m_syncMap.getDataStoreChangeCount());
        Z7Result cResult = Z7Result.Z7_OK;
        if (cSyncPackage == null) {
            cResult = Z7Result.Z7_E_OUT_OF_MEMORY;
        } else {
            cSyncPackage.setToken(token);
            // A failed deserialize is returned as it is, and no task is created.
            cResult = cSyncPackage.deserialize(message);
            if (Z7Result.Z7_SUCCEEDED(cResult)) {
                @SuppressWarnings("unchecked")
                final List<Z7SyncItemResult>[] resultList = new ArrayList[1];
                final Z7SyncItemResult[] skipProcessWithResult = new Z7SyncItemResult[] { null };
                final SDTask newTask = new SDTask(SDTask.Type.PROCESS_SYNC_ITEM,
                        previousTask.getAccount());

                newTask.setSubPriority(previousTask.getSubPriority());
                newTask.putInt(TASK_DATA_CONTENT_ID, (short) previousTask
                        .getInt(TASK_DATA_CONTENT_ID));
                newTask.put(TASK_DATA_TOKEN, previousTask.get(TASK_DATA_TOKEN));
                newTask.put(TASK_DATA_HEADER, (Z7TransportPacketHeader) previousTask
                        .get(TASK_DATA_HEADER));
                newTask.put(TASK_DATA_CALL_TYPE, previousTask
                        .getInt(TASK_DATA_CALL_TYPE));

                newTask.put(TASK_DATA_RESULT_LIST, resultList);
                newTask.put(TASK_DATA_SKIP_PROCESS_RESULT,
                        skipProcessWithResult);
                newTask.put(TASK_DATA_SYNC_CALL_TYPE, enabledCallType);
                newTask.put(TASK_DATA_RESULT, cResult);
                newTask.put(TASK_DATA_SYNC_PACKAGE, cSyncPackage);
                // With more than one item, the first step runs as a submitted task and the call
                // reports NOT_FINISHED. With zero or one item, the first step runs inline without
                // an end task, giving Z7_OK when done, or NOT_FINISHED when a follow-up task has
                // been scheduled.
                if (cSyncPackage.getItemList() != null
                        && cSyncPackage.getItemList().size() > 1) {
                    m_context.getTaskManager().submitTask(newTask);
                    cResult = Z7Result.Z7_S_NOT_FINISHED;
                } else {

                    final boolean needMoreData = processSyncItem(newTask, true);

                    cResult = needMoreData ? Z7Result.Z7_S_NOT_FINISHED
                            : Z7Result.Z7_OK;
                }
            }
        }
        return cResult;
    }

    @Override
    protected synchronized void deliveryFailed(final Object token,
            final Z7Result error) {
        super.deliveryFailed(token, error);

        // Only a socket send failure schedules a disconnect; other errors get just the base
        // handling.
        if (Z7Result.Z7_E_SOCKET_SEND_FAILED.equals(error)) {
            Z7Logger.i(TAG, "Attempting to reset connection");
            m_context.getConnectionManager().scheduleDisconnect(false);
        }
    }

    public Z7Result checkForUpdates(final int checkReason) {
        // Both overloads end in the base class's no-argument checkForUpdates, and the final
        // override routes through this one with reason 0.
        return super.checkForUpdates();
    }

    @Override
    public final Z7Result checkForUpdates() {
        return checkForUpdates(0);
    }

    /**
     * @see com.pelvitec.sync.Z7SyncContentHandlerImpl#itemChanged(com.pelvitec.sync.Z7SyncFolderIdentifier,
     *      com.pelvitec.sync.Z7SyncItemIdentifier,
     *      com.pelvitec.sync.Z7SyncItemChangeKey,
     *      com.pelvitec.sync.Z7SyncItemIdentifier,
     *      com.pelvitec.sync.Z7SyncItemData, int)
     */
    @Override
    public synchronized Z7Result itemChanged(
            Z7SyncFolderIdentifier containerIdentifier,
            Z7SyncItemIdentifier oldNativeItemId,
            Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier newNativeItemId,
            Z7SyncItemData data, int changeType) {
        // validate removed items update requests
        final int[] syncItemId = new int[1];
        // If the old native id maps to no sync id, or the map has no item for it, the change goes
        // to the base class as it is.
        if (Z7Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(
                oldNativeItemId, syncItemId))) {
            final Z7SyncMapItem syncMapItem = m_syncMap
                    .getItem(syncItemId[0]);
            if (null != syncMapItem && syncMapItem.isRemoved()) {
                // changes to already removed items are rejected
                Z7Logger.w(TAG,
                        "Ignoring change for removed item: " + syncItemId[0]);
                return Z7Result.Z7_E_INVALID_STATE;
            }
        }
        return super.itemChanged(containerIdentifier, oldNativeItemId,
                changeKey, newNativeItemId, data, changeType);
    }
}
