package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7CountingOutputStream;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A package is either built locally (constructor, prepareForSend, serialize) or filled from
 * received bytes (deserialize, then repeated processReceivedData calls). Processing state is kept
 * across those calls.
 */
public class Z7SyncPackage
{
    // Contents of a serialized sync package:
    //	typedef IntArrayMap Z7SyncPackage;
    //		Z7_KEY_SYNC_VERSION -> Sync version
    //		Z7_KEY_SYNC_PACKAGE_TYPE -> Sync package type
    //		Z7_KEY_SYNC_PACKAGE_FLAGS -> dynamic package attribute flags
    //		Z7_KEY_SYNC_SESSION_ID -> client/server session id
    //		Z7_KEY_SYNC_TRANSACTION_ID -> client/server transaction id
    //		Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT -> client/server sync data store change count
    //		Z7_KEY_SYNC_REMAINING_ITEM_COUNT -> number of items still to be sent after this package
    //
    //		// The following key may not be present, depending on the package type
    //		Z7_KEY_SYNC_ITEM_LIST -> List_of_Sync_Items = array of items in the sync package
    //
    //	typedef List_of_Sync_Items = array<Z7SyncItem>;
    //		Array of sync items, each representing a folder or item

    // ********************* Constants

    static final boolean SHOULD_YIELD = false;

    // Maximum size of a package.  If the package reaches this size, the package can be sent to the remote side.  Exact size calculations
    // are not performed, however, so it is possible to generate a package larger than this if it contains many large single items.
    private final static int Z7_SYNC_PACKAGE_SIZE_THRESHOLD = 65536;

    // Maximum number of elements in a package (this threshold doesn't depend on the size of each element).
    private final static int Z7_SYNC_PACKAGE_ELEMENTS_THRESHOLD = 40;

    // Maximum size of a single item.  This is calculated based on the package size threshold and used to determine whether or not
    // to discard an item that is too big
    private final static int Z7_SYNC_SINGLE_ITEM_PACKAGE_MAX_SIZE = (Z7_SYNC_PACKAGE_SIZE_THRESHOLD * 2);

    // ********************* Members

    private short m_syncVersion;
    private short m_packageType;
    private short m_packageFlags;
    private short m_sessionId;
    private int m_transactionId;
    private int m_dataStoreChangeCount;
    private int m_remainingItemCount;

    private Z7SyncContentHandler m_handler;		// Sync Content Handler requesting a Sync that is passing this package

    private List m_itemList;					  // list of items in package
    private List m_itemResultList;				  // list of items with results in package
    protected IntArrayMap m_receivedPackageMap; // Received package, as decoded map data

    private boolean m_packageIsOutdated;
    private boolean m_completedInitialProcessing;
    private boolean m_dontSendEndOfItem;			  // Suppresses the 'end of item' flag even if it would be set by default

    private Object m_token;								  // Custom data passed on to the content handler when processing the package

    /**
     * Index of the next received item to process. It persists across calls so processing can
     * resume, and it stays unchanged on a temporary-failure interrupt.
     */
    private int m_curItemIndex;

    /**
     * Running size estimate: the header measured once plus each encoded item. It stays 0 until
     * addPendingChanges first runs.
     */
    private int m_serializedSize;
    private boolean m_reachedThresholdSize;

    /**
     * Replaced by the service info's enabled call type whenever a handler is attached. For purge
     * packages, 2 selects request handling.
     */
    private int m_callType;

    // ********************* Internal objects

    private static final Logger m_logger = Logger.getLogger(Z7SyncPackage.class.getName());

    // Package is created from an passed in content handler
    public Z7SyncPackage(Z7SyncContentHandler handler, short packageType, int callType, int forServerDataStoreChangeCount)
    {
        m_syncVersion = 0;		// Filled out during processing.
        m_packageType = packageType;
        m_packageFlags = 0;
        m_sessionId = 0;		// Session and transaction ids are filled out later.
        m_transactionId = 0;
        m_dataStoreChangeCount = forServerDataStoreChangeCount;
        m_remainingItemCount = 0;

        m_receivedPackageMap = new IntArrayMap();

        m_itemList = new ArrayList<>();  // Item list is always created as many packages have inbound/outbound lists of items
        m_handler = handler;

        m_packageIsOutdated = false;
        m_completedInitialProcessing = false;
        m_dontSendEndOfItem = false;

        m_serializedSize = 0;
        m_reachedThresholdSize = false;

        m_callType = callType;
        m_token = null;

        m_curItemIndex = 0;

        // Must run after m_handler and m_callType are assigned. With a null handler, the given
        // call type stays until initialize attaches one.
        updateCallType();	// set up the default call type
    }

    /**
     * Lets the handler's service info override m_callType; it does nothing when there is no
     * handler.
     */
    protected void updateCallType()
    {
        if (m_handler != null)
        {
            // Ask the service info for the call type so that it can override the one in the package
            m_callType = m_handler.getServiceInfo().getEnabledCallType(m_callType);
        }
    }		

    // *******************************************************************************************

    // Fill package with pending changes from the tx log until a size or element threshold is reached
    // or no more changes are pending
    public Z7Result addPendingChanges(boolean[] bOutMoreToSend)
    {
        // Needs a non-null handler. Fills m_itemList from the tx log until 65536 bytes or 40 items
        // are reached or the log runs dry. bOutMoreToSend[0] receives whether more remain.
        Z7Result result = Z7Result.Z7_OK;

        Z7SyncMap syncMap = m_handler.getSyncMap();
        Z7SyncTxLog txLog = m_handler.getTxLog();

        boolean canSendAll = true;
        // A one-element buffer filled by getFirstChange and passed back to removeChange and
        // setState so they act on the same log entry.
        int[] lastPendingChangeIntBuf = new int[1];
        lastPendingChangeIntBuf[0] = 0;

        // The loop ends only by break, by return, or when an item is rejected as too large. Every
        // continue path first removes the change from the log; otherwise getFirstChange would hand
        // back the same change forever.
        while (canSendAll)
        {
            // Reset on every pass so the result of a skipped item does not carry over.
            result = Z7Result.Z7_OK;
            Z7SyncItem item = txLog.getFirstChange((short)0, 1, lastPendingChangeIntBuf);

            if (item == null)
            {
                //no more items to read - break out of loop
                //if there are still pending items, the change log is inconsistent - that's a critical error
                if (txLog.hasChanges((short)0, 1))
                {
                    m_logger.error("ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
                }
                break;
            }

            int updateType = item.getUpdateType();

            // Skip adds / updates for items that have been deleted in the meantime
            if ((updateType == Z7SyncCommon.Z7_SYNC_OP_ADD) ||
                    (updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE))
            {
                // dumpToLog names update types 1 and 2 "add" and "update". A missing or deleted
                // map entry means the item is gone, so the change is dropped from both the log and
                // the sync map's pending changes.
                Z7SyncMapItem mapItem = syncMap.getItem(item.getId());
                if (mapItem == null || mapItem.isDeleted())
                {
                    //the item was changed, then deleted before we sent it
                    //
                    //we can now forget it completely
                    m_logger.info("Item that was reported as changed / new has already been deleted. Ignoring.");
                    txLog.removeChange((short)0, item, lastPendingChangeIntBuf[0]);
                    syncMap.removePendingChange(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
                    continue;
                }
            }

            Z7SyncItemData itemData = item.getItemData();

            // If a database add or update is requested, and no item data present, fetch the item data
            if (((updateType == Z7SyncCommon.Z7_SYNC_OP_ADD) && ((itemData == null) || (itemData.isCompleteObject() == false))) ||
                    ((updateType == Z7SyncCommon.Z7_SYNC_OP_UPDATE) && (itemData == null)))
            {
                // Get item data.
                // Note: removing action on failure below will be gated on the failure result being Z7_E_NOT_FOUND.

                // Need to map data type to 'list' id, then call getItem with data type specific id and appropriate item/folder data store method
                Z7SyncItemIdentifier[] rawIdentifier = new Z7SyncItemIdentifier[1];
                // Data is fetched only for adds without a complete object and updates without any
                // data. Other update types are sent with whatever data they hold.
                if (Z7Result.Z7_FAILED(syncMap.getNativeIdFromSyncId(item.getId(), rawIdentifier)))
                {
                    //No sync map item for this id and we can't continue without one
                    //
                    //we'll just remove this change since we can't process it anyways
                    m_logger.error("Missing local id map for item add, removing from change log");
                    // Only the log entry is removed on this path; the sync map is left as it is.
                    txLog.removeChange((short)0, item, lastPendingChangeIntBuf[0]);
                    // Analyze use case of cleaning up sync map entry
                    result = Z7Result.Z7_OK;
                    continue;
                }

                Z7SyncItemIdentifier identifier = rawIdentifier[0];

                // dumpToLog names data type 1 "Folder". Folders are fetched by their own
                // identifier; other items first need the parent folder's native id.
                if (identifier.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER)
                {
                    Z7Folder[] folderData = new Z7Folder[1];
                    result = m_handler.getDataStore().getFolder((Z7SyncFolderIdentifier)identifier, folderData);
                    itemData = folderData[0];
                }
                else
                {
                    Z7SyncFolderIdentifier[] parentFolderIdentifier = new Z7SyncFolderIdentifier[1];
                    Z7SyncItemData[] itemDataRaw = new Z7SyncItemData[1];
                    // If the parent lookup fails, getItem is skipped and that failure result goes
                    // into the handling below.
                    result = syncMap.getNativeFolderIdFromSyncFolderId(item.getParentFolderId(), parentFolderIdentifier);
                    if (Z7Result.Z7_FAILED(result) == false)
                    {
                        result = m_handler.getDataStore().getItem(parentFolderIdentifier[0], identifier, itemDataRaw);
                        itemData = itemDataRaw[0];
                    }
                }

                // Not found, or success with no data, drops the change and moves on. Any other
                // failure returns at once and leaves the change in the log. Items already added
                // stay in m_itemList, and bOutMoreToSend[0] is not written on that path.
                if (Z7Result.Z7_FAILED(result) || (itemData == null))
                {
                    if (result.equals(Z7Result.Z7_E_NOT_FOUND) || result.equals(Z7Result.Z7_OK))
                    {
                        if (result.equals(Z7Result.Z7_OK))
                        {
                            m_logger.error("Missing data for item add, removing from change log");
                        }
                        else
                        {
                            if (m_logger.isDebugEnabled())
                                m_logger.debug("Item that was reported as changed / new was no longer present. Ignoring.");
                        }
                        // TODO analyze cleaning up sync map entry - if not a temporary error
                        txLog.removeChange((short)0, item, lastPendingChangeIntBuf[0]);
                        syncMap.removePendingChange(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
                        result = Z7Result.Z7_OK;
                        continue;
                    }
                    m_logger.warn("Failed to retrieve item data: " + result);
                    return result;
                }

                // The fetched data is attached to a clone, not to the item object returned by the
                // log.
                item = item.clone();
                item.setItemData(itemData);
            }

            // first time check. we will take the size of the package contents and account that for all others.
            if (m_serializedSize == 0)
            {
                // The header is measured only once, on the first pass, and includes any items
                // already in the list at that moment.
                Z7CountingOutputStream countingStream = new Z7CountingOutputStream();
                this.serialize(countingStream);
                m_serializedSize = countingStream.getSize();
            }

            // Each item's encoded size is added on its own; list framing is not counted, so the
            // total is an estimate.
            Z7CountingOutputStream countingStream = new Z7CountingOutputStream();
            try
            {
                Marshaller.encode(item, countingStream);
            }
            catch (IOException ioe)
            {                		
                result = Z7Result.Z7_E_FAIL;
                return result;
            }

            // The limit is 2 × 65536 = 131072 bytes. A 140000-byte item is dropped from the log
            // and ends filling, which makes bOutMoreToSend true, and the call returns
            // Z7_E_SYNC_SINGLE_ITEM_TOO_LARGE. A 100000-byte item is accepted, and on its own it
            // pushes the package past the threshold.
            if (countingStream.getSize() > Z7_SYNC_SINGLE_ITEM_PACKAGE_MAX_SIZE)
            {
                // If an item is greater than the max single item package size, we report an error and remove the change to avoid trying to send this item again
                result = Z7Result.Z7_E_SYNC_SINGLE_ITEM_TOO_LARGE;
                m_logger.error("Error: Single serialized sync item in package would be " + countingStream.getSize() + " bytes which is larger than destination limit of: " + Z7_SYNC_SINGLE_ITEM_PACKAGE_MAX_SIZE + " bytes");
                txLog.removeChange((short)0, item, lastPendingChangeIntBuf[0]);
                canSendAll = false;
            }
            else
            {
                // Add selected item to item list and add serialized size to package size running total
                m_itemList.add(item);

                // The next getFirstChange call asks for state 1 again, so moving this entry to
                // state 2 is what lets the loop reach a different change.
                txLog.setState((short)0, item, 2, lastPendingChangeIntBuf[0]);
                m_serializedSize += countingStream.getSize();
                // Keeps the handler's batch estimate current; it serves as the floor for the
                // remaining count below.
                m_handler.decreaseCurChangeBatchSizeEst(1);

                // Uses >= so hitting 65536 exactly counts. For example, a 120-byte header plus two
                // 30000-byte items gives 60120 and filling continues. An 8000-byte item then gives
                // 68120 and filling stops, so a package can overshoot by up to one item.
                if (m_serializedSize >= Z7_SYNC_PACKAGE_SIZE_THRESHOLD)
                {
                    m_reachedThresholdSize = true;
                    break;
                }
            }

            // Also checked after an oversized item, which was not added. The 40th added item stops
            // filling.
            if (m_itemList.size() >= Z7_SYNC_PACKAGE_ELEMENTS_THRESHOLD)
            {
                // Stop once the package holds the maximum number of elements
                m_reachedThresholdSize = true;
                break;
            }
        }

        boolean hasChanges = txLog.hasChanges((short)0, 1);
        // More remains when an item was rejected as too large or when the log still holds state-1
        // changes.
        bOutMoreToSend[0] = !canSendAll || hasChanges;

        if (m_logger.isDebugEnabled())
            m_logger.debug("addPendingChanges, bOutMoreToSend[0]=" + bOutMoreToSend[0] + " canSendAll=" + canSendAll + " txLog.hasChanges=" + hasChanges);

        // If no more changes and not waiting for result of pending transaction and we have not reached
        // a threshold size (indicating there are/may be more items to send) and we haven't flagged
        // for not sending 'end of item', mark end of item
        if (bOutMoreToSend[0] == false && m_handler.isTransactionPending() == false && m_reachedThresholdSize == false && m_dontSendEndOfItem == false)
        {
            setEndOfItemSet();
        }
        else
        {
            // Report the number of pending changes in the change log, but at least
            // the current change batch size estimate
            int nRemainingItemCount = txLog.getChangeCount((short)0, 1);
            // Reports at least the batch estimate. For example, a log count of 3 with an estimate
            // of 10 reports 10, and 12 with 10 reports 12. If both are 0, the value is raised to 1
            // below.
            if (nRemainingItemCount < m_handler.getCurChangeBatchSizeEst())
            {
                nRemainingItemCount = m_handler.getCurChangeBatchSizeEst();
            }

            // if the client requires we follow up with another flush of data, make 
            // sure we don't suppress the flush due to the 0 value
            if (nRemainingItemCount == 0)
            {
                nRemainingItemCount = 1;
            }

            setRemainingItemCount(nRemainingItemCount);
        }

        return result;
    }

    /**
     * Items added here are counted in m_serializedSize only if they are present when
     * addPendingChanges first measures the package.
     */
    public Z7Result addItem(Z7SyncItem item)
    {
        if (item == null)
        {
            return Z7Result.Z7_E_UTILITY_ERROR;
        }

        m_itemList.add(item);
        return Z7Result.Z7_OK;
    }

    // Do any work to prepare the package for sending.
    // In most cases, this does nothing. For update packages, this will scan for
    // pending updates to report and mark end of item, etc
    // 
    // Arguments: bOutMoreToSend - true if more data needs to be sent after this package (e.g. additional updates
    //                         that didn't fit in this package)
    //
    // Returns: Z7Result
    public Z7Result prepareForSend(boolean[] bOutMoreToSend)
    {
        // Set only here, so serializing before prepareForSend sends version 0 from the
        // constructor.
        m_syncVersion = 1;		// protocol version
        Z7Result result = Z7Result.Z7_OK;

        // Cleared first so that every type except 2 reports nothing more to send.
        bOutMoreToSend[0] = false;

        switch (m_packageType)
        {
            case 1:
                // Request updates package. No additional work needed.
                break;
            case 2:
                // Add pending changes to the item list
                result = addPendingChanges(bOutMoreToSend);
                break;

            case 3:
                // Start full item refresh package. No additional work needed.
                break;

            case 4:
                // Full item refresh package
                break;

            case 5:
                // Results package - no additional work needed
                break;

            case 6:
                // Request item data package. No additional work needed.
                break;

            case 7:
                // Response to get item data package. No additional work needed.
                break;

            case 8:
                // Request to check for updates. No additional work needed.
                break;

            case 9:
                // Get inconsistent items package
                break;

            case 10:
                // Inconsistent items package
                break;

            case 11:
                // Purge folder package
                break;

            // Type 12, which is handled on receive, is not listed here and so fails when prepared
            // for sending.
            default:
                m_logger.error("Package type " + m_packageType + " unknown.");
                result = Z7Result.Z7_E_FAIL;
                break;
        }

        return result;
    }

    // Serializes the package into the given serialized output stream
    public Z7Result serialize(OutputStream outputStream)
    {
        // A fresh map is built on each call. The boxed types must match what isSyncPackageValid
        // demands on the receiving side: Short for version, type, flags and session id, Integer
        // for the other three. Widening a field breaks validation. The item list is put in as the
        // live m_itemList, so it is encoded as it stands at call time.
        IntArrayMap packageMap = new IntArrayMap();

        // Load package map list items
        packageMap.put(Z7Constants.Z7_KEY_SYNC_VERSION, new Short(m_syncVersion));
        packageMap.put(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, new Short(m_packageType));
        packageMap.put(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS, new Short(m_packageFlags));
        packageMap.put(Z7Constants.Z7_KEY_SYNC_SESSION_ID, new Short(m_sessionId));
        packageMap.put(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID, new Integer(m_transactionId));
        packageMap.put(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, new Integer(m_dataStoreChangeCount));
        packageMap.put(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, new Integer(m_remainingItemCount));

        if (m_logger.isTraceEnabled())
            m_logger.trace("Z7SyncPackage::serialize type=" + m_packageType);

        switch (m_packageType)
        {
            case 1:
                // get updates: no additional data required
                break;

            case 2:
                // updates: add package list items
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            case 3:
                // start full item refresh: no additional data required
                break;

            case 4:
                // full item refresh: add package list items
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            case 5:
                // results: add package list items - items & their results
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            case 6:
                // get item data: add package list items - items without data (obviously)
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            case 7:
                // item data: add package list items
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            case 8:
                // check for updates: no additional data required
                break;

            case 9:
                // get inconsistent items: add package list items
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            case 10:
                // inconsistent items: add package list items
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            case 11:
                // purge folder: add package list items - items without data (obviously)
                packageMap.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, m_itemList);
                break;

            // An unknown type is still encoded with the header only, and Z7_OK is returned.
            default:
                m_logger.error("Package type " + m_packageType + " unknown.");
                break;
        }

        try
        {
            Marshaller.encode(packageMap, outputStream);
        }
        catch (IOException ioe)
        {                		
            return Z7Result.Z7_E_FAIL;
        }

        return Z7Result.Z7_OK;
    }

    // Restores the received package map from the serialized source
    public Z7Result deserialize(InputStream inputStream)
    {
        Z7Result result = Z7Result.Z7_OK;

        try
        {
            // On IOException the previous map is kept. Nothing is validated here; validation
            // happens in initialize on first processing.
            m_receivedPackageMap = (IntArrayMap)Marshaller.decode(inputStream);
        }
        catch (IOException ioe)
        {                		
            result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }

        return result;
    }
    public Z7Result deserialize(byte[] bytes){
        Z7Result result = Z7Result.Z7_OK;

        try
        {
            // Same as the stream variant, decoding from a byte array.
            m_receivedPackageMap = (IntArrayMap)Marshaller.fastDecode(bytes);
        }
        catch (IOException ioe)
        {                		
            result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }

        return result;
    }
    // *******************************************************************************************

    // Process package (base on package type field)
    // Here, we just change the map data into a list of items
    // and pass off the list to the content handler so that it can process it
    //
    // Argument: results  Receives the list of item results once all items have been processed
    public boolean processReceivedData(Z7SyncContentHandler contentHandler, Z7Result[] result, List[] results, Z7SyncItemResult[] skipProcessWithResult)
    {
        // Delegates with no interruption on temporary failures.
        return processReceivedData(contentHandler, result, results, false, skipProcessWithResult);
    }

    /**
     * Performs one step of processing. Call it repeatedly while it returns true; item-bearing
     * types handle at most one item per call. bItemListResults[0] receives the whole result list
     * after the last item, or a single Z7_E_INVALID_DATA result when validation fails. result[0]
     * is written only by some package types.
     */
    public boolean processReceivedData(Z7SyncContentHandler contentHandler, 
            Z7Result[] result, 
            List[] bItemListResults,
            boolean interruptOnTemporaryFailure, 
            Z7SyncItemResult[] skipProcessWithResult)
    {
        if (m_logger.isTraceEnabled())
            m_logger.trace("Z7SyncPackage::processReceivedData");
        
        // Full validation and header parsing happen only on the first call. Later calls only check
        // the handler again.
        if(!initialize(contentHandler))
        {
            //that happens if the package is not validated.
            //we return an error result telling the caller that the entire sync package is corrupt

            List<Z7SyncItemResult> itemResultList = new ArrayList<Z7SyncItemResult>();

            Z7SyncItemResult itemResult = new Z7SyncItemResult(Z7Result.Z7_E_INVALID_DATA);
            itemResultList.add(itemResult);

            //give back the item result for the package so the caller knows why the package is being rejected
            bItemListResults[0] = itemResultList;
            // A false return here looks the same as a finished package. The caller tells them
            // apart by the single invalid-data result.
            return false;
        }

        boolean byres = false;			// true if there are more items in the package to process

        // Process package depending on package type by sending the item list to the
        // content handler for processing
        switch (m_packageType)
        {
            case 1:
                // Request updates package. Respond by sending any needed updates
                result[0] = m_handler.sendFullItemRefreshResponse();
                break;

            case 2:
                byres = processItemDataPackageType(result, bItemListResults, interruptOnTemporaryFailure, skipProcessWithResult);
                break;

            case 3:
                result[0] = m_handler.sendFullItemRefreshResponse(); 
                break;

            case 4:
                byres = processItemDataPackageType(result, bItemListResults, interruptOnTemporaryFailure, skipProcessWithResult);
                break;

            case 5:
                // The result list is taken from the received map only once, and the index is reset
                // only then. The handler gets this package and reads items through it. The call
                // returns false, so the caller makes just one pass.
                if (m_itemResultList == null)
                {
                    m_itemResultList = m_receivedPackageMap.getList(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);
                    if (m_itemResultList != null)
                    {
                        m_curItemIndex = 0;
                    }
                }

                m_handler.processReceivedItemResults(m_token, this);
                break;

            case 6:
                byres = processItemDataPackageType(result, bItemListResults, interruptOnTemporaryFailure, skipProcessWithResult);
                break;

            case 7:
                byres = processItemDataPackageType(result, bItemListResults, interruptOnTemporaryFailure, skipProcessWithResult);
                break;

            case 8:
                result[0] = m_handler.sendCheckForUpdatesResponse();
                break;

            // Types 9 and 10 are accepted but do nothing, and result[0] is left as the caller set
            // it.
            case 9:
                break;

            case 10:
                break;

            case 11:
                // m_itemList is replaced with the received list on each call. Call type 2 takes
                // the request path and returns its result; any other call type takes the response
                // path and reports Z7_OK.
                m_itemList = m_receivedPackageMap.getList(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);

                if (m_callType == 2)
                {
                    result[0] = m_handler.processPurgeFolderContentsRequest(m_token, this);
                }
                else
                {
                    m_handler.processPurgeFolderContentsResponse(m_token, this);
                    result[0] = Z7Result.Z7_OK;
                }

                break;

            // Type 12 reads its items from the passthrough key, not the item list.
            case 12:
                byres = processItemPassthroughDataPackageType(result, bItemListResults, interruptOnTemporaryFailure);
                break;

            default:
                result[0] = Z7Result.Z7_E_UNSUPPORTED;
                m_logger.error("Package type " + m_packageType + " unknown.");
                break;
        }
        return byres;
    }

    /**
     * Validates the received package and reads its header on the first call.
     * @return false if there is no content handler or the received package is missing or invalid
     */
    public boolean initialize(Z7SyncContentHandler contentHandler)
    {
        // The first non-null handler sticks. A different handler passed later only draws a warning
        // and is not used.
        if (m_handler == null)
        {
            if (contentHandler == null)
            {
                m_logger.error("Error, trying to process received sync data with a null content handler");
                return false;
            }
            m_handler = contentHandler;
            updateCallType();
        }
        else if (m_handler != contentHandler)
        {
            m_logger.warn("Warning, trying to change sync content handler during the processing of a single sync package");
        }

        // Set to null after a failed validation, so every later call fails here at once without
        // validating again.
        if (m_receivedPackageMap == null)
        {
            return false;
        }

        if (m_completedInitialProcessing == false)
        {
            // The handler must already be set here, because validation reads its service info.
            if (isSyncPackageValid(m_receivedPackageMap) == false)
            {
                m_logger.error("The received sync package contains invalid entries.");
                if (m_logger.isTraceEnabled())
                {
                    m_logger.trace("Sync package data: " + m_receivedPackageMap);
                }
                m_receivedPackageMap = null;
                return false;
            }

            // Fill out package header data
            m_syncVersion = m_receivedPackageMap.getShort(Z7Constants.Z7_KEY_SYNC_VERSION, (short)0);
            m_packageType = m_receivedPackageMap.getShort(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, (short)0);
            m_packageFlags = m_receivedPackageMap.getShort(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS, (short)0);
            m_sessionId = m_receivedPackageMap.getShort(Z7Constants.Z7_KEY_SYNC_SESSION_ID, (short)0);
            m_transactionId = m_receivedPackageMap.getInt(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID, 0);
            m_dataStoreChangeCount = m_receivedPackageMap.getInt(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, 0);
            m_remainingItemCount = m_receivedPackageMap.getInt(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, 0);
            // Cleared so that the item-processing methods find null and load from the received map
            // on their first call. The list created by the constructor is discarded.
            m_itemList = null;			// will be explicitly filled out by processReceivedData as needed
            m_itemResultList = null;

            // Runs before the change-count check so outdated packages are logged too. With
            // m_itemList now null, dumpToLog reads the items from the received map.
            dumpToLog(m_handler.getServiceInfo(), false, m_handler.getServiceInfo().getDestinationAddress(), false, false);

            int nLocalDataStoreChangeCount = m_handler.getSyncMap().getDataStoreChangeCount();

            // Only client handlers compare change counts. With local 5, a package count of 3 or 5
            // marks the package outdated only when it is lower, since equal counts skip this
            // block. A package count of 0 never marks it outdated. Any other mismatch (local 5,
            // package 0 or 8) resets the client stores.
            if(m_handler.getHandlerType() == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT && nLocalDataStoreChangeCount != m_dataStoreChangeCount)
            {
                //check for a redundant package
                if(nLocalDataStoreChangeCount >= m_dataStoreChangeCount && m_dataStoreChangeCount != 0)
                {
                    //an older or redundant package; its changes are ignored

                    m_packageIsOutdated = true;
                }
                else
                {
                    m_logger.info("Server data store version changed from: " + nLocalDataStoreChangeCount + " to " + m_dataStoreChangeCount + "  need to reset client data stores and maps in preparation for new server data");

                    //the data store version on the server does not match our records, so we need to reset 
                    //and wait for new server data
                    m_handler.getSyncMap().setDataStoreChangeCount(m_dataStoreChangeCount);

                    // reset both the data store and related maps
                    m_handler.getSyncMap().resetAll();
                    m_handler.getDataStore().resetData();

                    // Continuing to process package right away
                }
            }

            // Notify Observer of package arrival prior to processing of items
            if (m_packageIsOutdated == false)
            {
                // Outdated packages skip the notification but still finish initial processing
                // below.
                m_handler.notifyObserverSyncPackageReceived(this);
            }

            // Set only after validation passes. Later calls go straight to returning true.
            m_completedInitialProcessing = true;
        }

        return true;
    }

    /**
     * returns version of this sync package
     * @return sync version
     */     
    public short getSyncVersion()
    {
        return m_syncVersion;
    }

    public short getPackageType()
    {
        return m_packageType;
    }

    public short getPackageFlags()
    {
        return m_packageFlags;
    }

    public void setPackageFlags(short nFlags)
    {
        m_packageFlags = nFlags;
    }

    /**
     * Combines bits by OR; setPackageFlags replaces the whole value.
     */
    public void addPackageFlags(short nFlags)
    {
        m_packageFlags |= nFlags;
    }

    /**
     * Tests bit 1 of the flags.
     */
    public boolean requiresAppAck()
    {
        return (((m_packageFlags & 1) != 0) ? true : false);
    }

    public short getSessionId()
    {
        return m_sessionId;
    }

    public int getTransactionId()
    {
        return m_transactionId;
    }

    public int getDataStoreChangeCount()
    {
        return m_dataStoreChangeCount;
    }

    public Z7SyncContentHandler getContentHandler()
    {
        return m_handler;
    }

    public List getItemList()
    {
        return m_itemList;
    }

    public List getReceivedItemList()
    {
        // Reads the raw received list. getItemList returns null after initialize until processing
        // loads it.
        return (m_receivedPackageMap != null) ? (List)m_receivedPackageMap.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) : null;
    }

    public List getItemResultList()
    {
        return m_itemResultList;
    }

    public int getSerializedSize()
    {
        return m_serializedSize;
    }

    public boolean reachedThresholdSize()
    {
        return m_reachedThresholdSize;
    }

    public void setCallType(int nCallType)
    {
        m_callType = nCallType;
    }

    public int getCallType()
    {
        return m_callType;
    }

    public void setToken(Object token)
    {
        m_token = token;
    }

    public Object getToken()
    {
        return m_token;
    }

    public void setRemainingItemCount(int nCount)
    {
        m_remainingItemCount = nCount;
    }

    public int getRemainingItemCount()
    {
        return m_remainingItemCount;
    }

    // Marks the package as the last one of the item set
    public void setEndOfItemSet()
    {
        // Sets flag bit 2 and zeroes the remaining count. isEndOfItemSet and dumpToLog test the
        // same bit.
        addPackageFlags((short) 2);
        setRemainingItemCount(0);
    }

    public boolean isEndOfItemSet()
    {
        return (((m_packageFlags & 2) != 0) ? true : false);
    }

    boolean isPackageOutdated()
    {
        return m_packageIsOutdated;	
    }

    int getCurItemIndex()
    {
        return m_curItemIndex;	
    }

    /**
     * Only addPendingChanges honours this flag.
     */
    public void flagDontSendEndOfItem()
    {
        m_dontSendEndOfItem = true;
    }

    // Logs the package header and its items
    public void dumpToLog(Z7SyncServiceInfo destServiceInfo, boolean bOutbound, Z7TransportAddress destAddr, boolean bFromTrigger, boolean bForceSend)
    {
        // Does anything only at info level. Needs non-null destination info and address. When
        // m_itemList is empty, m_receivedPackageMap must not be null.
        if (m_logger.isInfoEnabled())
        {
            List packageItems = m_itemList;

            // outbound packages will contain the list pointer directly in the Z7SyncPackage object
            if (packageItems == null || packageItems.size() == 0)
            {
                Object packageItemsArray = m_receivedPackageMap.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);
                if (packageItemsArray instanceof List)
                {
                    packageItems = (List)packageItemsArray;
                }
            }

            {
                String strPackageType = null; 

                switch (getPackageType())
                {
                    case 1:
                        strPackageType = "get updates";
                        break;

                    case 2:
                        strPackageType = "updates";
                        break;

                    case 3:
                        strPackageType = "start full item refresh";
                        break;

                    case 4:
                        strPackageType = "full item refresh";
                        break;

                    case 5:
                        strPackageType = "results";
                        break;

                    case 6:
                        strPackageType = "get item data";
                        break;

                    case 7:
                        strPackageType = "item data";
                        break;

                    case 8:
                        strPackageType = "check for updates";
                        break;

                    case 9:
                        strPackageType = "get inconsistent items";
                        break;

                    case 10:
                        strPackageType = "inconsistent items";
                        break;

                    case 11:
                        strPackageType = "purge folder";
                        break;

                    default:
                        strPackageType = "unknown (" + getPackageType() + ")";
                        break;
                }


                if (bOutbound)
                {
                    String strEndOfData = (((getPackageFlags() & 2) != 0) ? ", end of data" : "");

                    String strSendReason;
                    if(bForceSend && reachedThresholdSize())
                    {
                        strSendReason = "forced send (threshold also reached)";
                    }
                    else if(bForceSend)
                    {
                        strSendReason = "forced send";
                    }
                    else if(bForceSend==false && reachedThresholdSize())
                    {
                        strSendReason = "reached threshold";
                    }
                    else
                    {
                        strSendReason = "non-forced send";
                    }

                    String strSize = "";
                    if (m_serializedSize > 0)
                        strSize = " (" + m_serializedSize  + " bytes)";

                    m_logger.info("===> Sending sync package '" + strPackageType + "'" + strSize + ", content id " + AbstractZ7TransportMultiplexer.contentIdToString(destServiceInfo.getServiceContentInfo().getContentId()) + " to " + destAddr.toString() + 
                            ", version " + getSyncVersion() + ", session id " + getSessionId() + ", transaction id " + getTransactionId() + 
                            ", data store change count " + getDataStoreChangeCount() + ", " + (packageItems == null ? 0 : packageItems.size()) + " items in package" + strEndOfData 
                            + ", send reason: "+strSendReason);
                }
                else
                {
                    String strEndOfData = (((getPackageFlags() & 2) != 0) ? ", end of data" : "");

                    m_logger.info("<=== Received sync package '" + strPackageType + "', content id " + AbstractZ7TransportMultiplexer.contentIdToString(destServiceInfo.getServiceContentInfo().getContentId()) + " from " + destAddr.toString() + 
                            ", version " + getSyncVersion() + ", session id " + getSessionId() + ", transaction id " + getTransactionId() + 
                            ", data store change count " + getDataStoreChangeCount() + ", " + (packageItems == null ? 0 : packageItems.size()) + " items in package" + strEndOfData);
                }
            }

            int nItemListSize = packageItems != null ? packageItems.size() : 0;
            for (int i = 0; i < nItemListSize; i++)
            {
                Z7SyncItem syncItem = new Z7SyncItem((IntArrayMap)packageItems.get(i));

                String strItem = null;		// Text desscription of the data item for log output
                String strUpdateType = null;
                String strDataType = null;		// Text desscription of the data type for log output
                String strVersions = null;		// Text description of the package entry versions for log output

                switch (syncItem.getUpdateType())
                {
                    case 1:
                        strUpdateType = "add";
                        break;

                    case 2:
                        strUpdateType = "update";
                        break;

                    case 3:
                        strUpdateType = "delete";
                        break;

                    case 4:
                        strUpdateType = "item request";
                        break;

                    case 5:
                        strUpdateType = "item response";
                        break;

                    case 6:
                        strUpdateType = "prune";
                        break;

                    case 7:
                        strUpdateType = "status";
                        break;

                    case 8:
                        strUpdateType = "result";
                        break;

                    default:
                        strUpdateType = "unknown (" + syncItem.getUpdateType() + ")";
                        break;
                }

                Z7SyncItemData syncItemData = syncItem.getItemData();
                if (syncItemData == null)
                {
                    strItem = "<null>";
                }
                else
                {
                    strItem = destServiceInfo.getServiceContentInfo().toShortString(syncItemData, syncItem.getDataType());
                }
                short dataType = syncItem.getDataType();
                switch (dataType)
                {
                    case 1:
                        strDataType = "Folder";
                        break;
                    case 101:
                        strDataType = "PIM Item";
                        break;
                    default:
                        strDataType = "unknown (" + dataType + ")";
                        break;
                }

                Z7SyncMapItem syncMapItem = null;

                // The sender's local count is the receiver's remote count, so the item's local
                // count is labelled rc for inbound packages and lc for outbound ones.
                if (!bOutbound)
                {
                    if (syncMapItem == null)
                    {
                        strVersions = "rc=" + syncItem.getLocalChangeCount() + ", rlc=" + syncItem.getRemoteChangeCount();
                    }
                    else
                    {
                        strVersions = "rc=" + syncItem.getLocalChangeCount() + ", lrc=" + syncMapItem.getRemoteChangeCount() + ", rlc=" + syncItem.getRemoteChangeCount()
                                + ", lc=" + syncMapItem.getLocalChangeCount();
                    }
                }
                else
                {
                    strVersions = "lc=" + syncItem.getLocalChangeCount() + ", rc=" + syncItem.getRemoteChangeCount();
                }

                // Items of update type 8 ("result") are re-read as item results so their result
                // code can be printed.
                if (syncItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_RESULT)
                {
                    Z7SyncItemResult syncItemResult = new Z7SyncItemResult(syncItem);

                    m_logger.info("    item id " + syncItem.getId() + ", type " + strUpdateType + ", " + strVersions + ", result 0x" + syncItemResult.getResult().toString());
                }
                else
                {
                    m_logger.info("    item id " + syncItem.getId() + ", data type " + strDataType + ", type '" + strUpdateType + "': " + strItem + ", " + strVersions 
                            + ", folder id: " + syncItem.getParentFolderId());
                }
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Sync version:").append(m_syncVersion);
        buf.append("Package Type:").append(m_packageType);
        buf.append("Package Flags:").append("0x"+Integer.toHexString(m_packageFlags));
        buf.append("Session id:").append(m_sessionId);
        buf.append("Transaction Id:").append(m_transactionId);
        buf.append("Data Store change count:").append(m_dataStoreChangeCount);
        buf.append("Serialized Size:").append(m_serializedSize);
        buf.append("Reached Threshold Size:").append(m_reachedThresholdSize);
        return buf.toString();
    }
    
    /**
     * Requires m_handler to be set, because each item is checked against the handler's service
     * content info. Header values must be exactly Short or Integer; other numeric boxes fail. A
     * results package (type 5) must carry a list. For all other types the list may be absent, but
     * when present every entry must be an IntArrayMap that forms a valid Z7SyncItem.
     */
    public boolean isSyncPackageValid(Object object)
    {

        if (!(object instanceof IntArrayMap))
        {
            m_logger.error("Sync package type is incorrect");
            return false;
        }

        IntArrayMap syncPackage = (IntArrayMap)object;
        if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_VERSION) instanceof Short))
        {
            m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_VERSION) type is incorrect");
            return false;
        }

        if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE) instanceof Short))
        {
            m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE) type is incorrect");
            return false;
        }

        if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS) instanceof Short))
        {
            m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS) type is incorrect");
            return false;
        }

        if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_SESSION_ID) instanceof Short))
        {
            m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_SESSION_ID) type is incorrect");
            return false;
        }

        if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID) instanceof Integer))
        {
            m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID) type is incorrect");
            return false;
        }

        if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT) instanceof Integer))
        {
            m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT) type is incorrect");
            return false;
        }

        if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT) instanceof Integer))
        {
            m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT) type is incorrect");
            return false;
        }

        // Results packages carry item results, all other packages carry sync items
        if (syncPackage.getShort(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, (short)0) != 5)
        {
            // For packages other than results, an absent list is allowed.
            if (syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) != null && !(syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) instanceof List)) {
                m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
                return false;
            }

            List itemList = (List)syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);
            if (itemList != null)
            {
                int size = itemList.size();
                for (int i = 0; i < size; i++)
                {
                    if (!(itemList.get(i) instanceof IntArrayMap))
                    {
                        m_logger.error("syncPackage itemList entry type is incorrect");
                        return false;
                    }
                    IntArrayMap map = (IntArrayMap)itemList.get(i);
                    if (map == null)
                    {
                        return false;
                    }
                    Z7SyncItem syncItem = new Z7SyncItem(map);
                    if (!syncItem.isValidObject(m_handler.getServiceInfo().getServiceContentInfo()))
                    {
                        return false;
                    }
                }
            }
        }
        else 
        {
            // Unlike the branch above, a missing list fails here, because null is never an
            // instance of List.
            if (!(syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) instanceof List))
            {
                m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
                return false;
            }

            List itemList = (List)syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);
            if (itemList != null)
            {
                int size = itemList.size();
                for (int i = 0; i < size; i++)
                {
                    if (!(itemList.get(i) instanceof IntArrayMap))
                    {
                        m_logger.error("syncPackage itemList entry type is incorrect");
                        return false;
                    }
                    IntArrayMap map = (IntArrayMap)itemList.get(i);
                    if (map == null)
                    {
                        return false;
                    }
                    Z7SyncItemResult syncItem = new Z7SyncItemResult(map);
                    if (!syncItem.isValidObject(m_handler.getServiceInfo().getServiceContentInfo()))
                    {
                        return false;
                    }
                }
            }
        }

        // Passthrough packages carry their sync items under a separate key
        if (syncPackage.getShort(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, (short)0) == 12)
        {
            // This check is in addition to the item-list check above.
            Object passthroughList = syncPackage.get(Z7Constants.Z7_KEY_SYNC_PASSTHROUGH_ITEM_LIST);
            if (passthroughList != null && !(passthroughList instanceof List))
            {
                m_logger.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PASSTHROUGH_ITEM_LIST) type is incorrect");
                return false;
            }

            List itemList = (List)passthroughList;
            if (itemList != null)
            {
                int size = itemList.size();
                for (int i = 0; i < size; i++)
                {
                    if (!(itemList.get(i) instanceof IntArrayMap))
                    {
                        m_logger.error("syncPackage passthrough itemList entry type is incorrect");
                        return false;
                    }
                    Z7SyncItem syncItem = new Z7SyncItem((IntArrayMap)itemList.get(i));
                    if (!syncItem.isValidObject(m_handler.getServiceInfo().getServiceContentInfo()))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Processes the next item of the package; returns true if there are more items to process
    protected boolean processItemDataPackageType(Z7Result[] result, List[] bItemListResults, boolean interruptOnTemporaryFailure, Z7SyncItemResult[] skipProcessWithResult)
    {
        // Begin process items on first call to processItemDataPackageType() for this package,
        // and set up the result list
        if (m_itemList == null)
        {
            // The first call loads the list and begins the transaction. When the package has no
            // item list, no transaction is begun or ended, false is returned and bItemListResults
            // is left untouched.
            m_itemList = (List)m_receivedPackageMap.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);
            if (m_itemList != null)
            {
                m_curItemIndex = 0;
                m_handler.beginSyncTransaction(-1);
                m_itemResultList = new ArrayList<>(m_itemList.size());
            }
        }

        // Process next item when there is an item yet to process
        if (m_itemList != null)
        {
            if (m_curItemIndex < m_itemList.size())
            {
                // Get sync item to process by wrapping the received item IntArrayMap data in a Z7SyncItem
                Z7SyncItem curIntArrayMapItem = new Z7SyncItem((IntArrayMap)m_itemList.get(m_curItemIndex));
                if (curIntArrayMapItem != null)
                {
                    // Outdated packages keep this default, so each of their items is reported as
                    // Z7_OK without being applied.
                    Z7SyncItemResult itemResult = new Z7SyncItemResult(Z7Result.Z7_OK);

                    // If we've determined this package is outdated, we don't process it
                    if (m_packageIsOutdated == false)
                    {
                        // once an item has failed with a password error, the remaining items
                        // of the package fail with a temporary error
                        if (skipProcessWithResult[0] != null)
                        {
                            m_logger.info("Processing of previous item failed, requested to skip the current item with temp failure.");
                            itemResult = new Z7SyncItemResult(Z7Result.Z7_E_TEMPORARY_FAILURE);
                        }
                        else
                        {
                            // Process received item (could be add/change/etc.), get result from receiver
                            itemResult = m_handler.processReceivedItem(m_token, curIntArrayMapItem);

                            // A password failure becomes a temporary failure, and it is stored in
                            // the caller-owned skipProcessWithResult. That array outlives this
                            // call, so every later item of the package is reported as a temporary
                            // failure without being processed.
                            if (Z7Result.Z7_E_PASSWORD_REQUIRED.equals(itemResult.getResult()))
                            {
                                m_logger.info("Processing item failed with password failure.  replacing result with temp failure.");
                                itemResult = new Z7SyncItemResult(Z7Result.Z7_E_TEMPORARY_FAILURE);
                                skipProcessWithResult[0] = itemResult;
                            }
                        }
                    }
                    else
                    {
                        m_logger.warn("Received outdated package, ignoring changes for item " + curIntArrayMapItem.getId());
                    }

                    if (itemResult != null)
                    {
                        // Returns true without advancing m_curItemIndex and without recording a
                        // result, so the next call retries this same item. result[0] is only
                        // written on this path.
                        if (interruptOnTemporaryFailure && Z7Result.Z7_IS_TEMPORARY_DATA_ERROR(itemResult.getResult()))
                        {
                            m_logger.warn("Temporary error processing sync package item, aborting processing for now");
                            result[0] = Z7Result.Z7_E_TEMPORARY_FAILURE;
                            return true;
                        }

                        // Copy parent folder, item and map item identifiers to result data
                        // so that the item can be identified later when reporting that result
                        itemResult.copyItemPropertiesForResult(curIntArrayMapItem);

                        // Add item result to result array
                        m_itemResultList.add(itemResult);

                        // Resolved conflicts and old updates count as failures but are logged only
                        // at debug level. Like other results, they are still recorded in the list.
                        if (Z7Result.Z7_FAILED(itemResult.getResult()))
                        {
                            if (itemResult.getResult() != null && itemResult.getResult().equals(Z7Result.Z7_E_SYNC_CONFLICT_RESOLVED))
                            {
                                if (m_logger.isDebugEnabled())
                                    m_logger.debug("processReceivedItem call resolved a sync conflict");
                            }
                            else if (itemResult.getResult() != null && itemResult.getResult().equals(Z7Result.Z7_E_SYNC_OLD_UDPATE))
                            {
                                if (m_logger.isDebugEnabled())
                                    m_logger.debug("processReceivedItem call processed an old update");
                            }
                            else
                            {
                                m_logger.warn("processReceivedItem call failed for '" + curIntArrayMapItem.getId() + "', result: " + itemResult.getResult());
                            }
                        }
                    }
                    else
                    {
                        m_logger.warn("processReceivedItem did not return result for item" + curIntArrayMapItem.getId());
                    }
                }
            }

            // Move to next item and return true to suggest there is more to process if there are more
            // items in the package yet to process
            if (++m_curItemIndex < m_itemList.size())
            {
                // The index advances even when the handler returned no result, so the result list
                // can end up shorter than the item list. With an empty list, the first call goes
                // from index 0 to 1, finds the size to be 0, and ends the transaction straight
                // away.
                return true;
            }
            else
            {
                // Verify number of item results coming back is reasonable (equal to the number of received items)
                if (m_curItemIndex == m_itemList.size() || m_itemList.size() == 0)
                {
                    // End of item results
                    // Replace result with supplied result list
                    bItemListResults[0] = m_itemResultList;
                    m_itemResultList = null; // remove original reference to avoid double-processing of the results

                    // Notify the content handler that the sync item transaction has completed
                    m_handler.endSyncTransaction();
                }
                else
                {
                    m_logger.error("Error, m_curItemIndex=" + m_curItemIndex + " and m_itemList.size()=" + m_itemList.size());
                }
            }
        }

        return false;
    }
    
    // Processes the next passthrough item of the package; returns true if there are more items to process
    protected boolean processItemPassthroughDataPackageType(Z7Result[] result, List[] bItemListResults, boolean interruptOnTemporaryFailure)
    {
        // Begin process items on first call for this package,
        // and set up the result list
        if (m_itemList == null)
        {
            // Same flow as processItemDataPackageType, but the items come from the passthrough key
            // and there is no password handling or skipping.
            m_itemList = (List)m_receivedPackageMap.get(Z7Constants.Z7_KEY_SYNC_PASSTHROUGH_ITEM_LIST);
            if (m_itemList != null)
            {
                m_curItemIndex = 0;
                m_handler.beginSyncTransaction(-1);
                m_itemResultList = new ArrayList<>(m_itemList.size());
            }
        }

        // Process next item when there is an item yet to process
        if (m_itemList != null)
        {
            if (m_curItemIndex < m_itemList.size())
            {
                // Get sync item to process by wrapping the received item IntArrayMap data in a Z7SyncItem
                Z7SyncItem curIntArrayMapItem = new Z7SyncItem((IntArrayMap)m_itemList.get(m_curItemIndex));
                if (curIntArrayMapItem != null)
                {
                    Z7SyncItemResult itemResult = new Z7SyncItemResult(Z7Result.Z7_OK);

                    // If we've determined this package is outdated, we don't process it
                    if (m_packageIsOutdated == false)
                    {
                        // Process received item (could be add/change/etc.), get result from receiver
                        itemResult = m_handler.processReceivedItem(m_token, 
                        		curIntArrayMapItem);
                    }
                    else
                    {
                        m_logger.warn("Received outdated package, ignoring changes for item " + curIntArrayMapItem.getId());
                    }

                    if (itemResult != null)
                    {
                        if (interruptOnTemporaryFailure && Z7Result.Z7_IS_TEMPORARY_DATA_ERROR(itemResult.getResult()))
                        {
                            m_logger.warn("Temporary error processing sync package item, aborting processing for now");
                            result[0] = Z7Result.Z7_E_TEMPORARY_FAILURE;
                            return true;
                        }

                        // Copy parent folder, item and map item identifiers to result data
                        // so that the item can be identified later when reporting that result
                        itemResult.copyItemPropertiesForResult(curIntArrayMapItem);

                        // Add item result to result array
                        m_itemResultList.add(itemResult);

                        if (Z7Result.Z7_FAILED(itemResult.getResult()))
                        {
                            if (itemResult.getResult() != null && itemResult.getResult().equals(Z7Result.Z7_E_SYNC_CONFLICT_RESOLVED))
                            {
                                if (m_logger.isDebugEnabled())
                                    m_logger.debug("processReceivedItem call resolved a sync conflict");
                            }
                            else if (itemResult.getResult() != null && itemResult.getResult().equals(Z7Result.Z7_E_SYNC_OLD_UDPATE))
                            {
                                if (m_logger.isDebugEnabled())
                                    m_logger.debug("processReceivedItem call processed an old update");
                            }
                            else
                            {
                                m_logger.warn("processReceivedItem call failed for '" + curIntArrayMapItem.getId() + "', result: " + itemResult.getResult());
                            }
                        }
                    }
                    else
                    {
                        m_logger.warn("processReceivedItem did not return result for item" + curIntArrayMapItem.getId());
                    }
                }
            }

            // Move to next item and return true to suggest there is more to process if there are more
            // items in the package yet to process
            if (++m_curItemIndex < m_itemList.size())
            {
                return true;
            }
            else
            {
                // Verify number of item results coming back is reasonable (equal to the number of received items)
                if (m_curItemIndex == m_itemList.size() || m_itemList.size() == 0)
                {
                    // End of item results
                    // Replace result with supplied result list
                    bItemListResults[0] = m_itemResultList;
                    m_itemResultList = null; // remove original reference to avoid double-processing of the results

                    // Notify the content handler that the sync item transaction has completed
                    m_handler.endSyncTransaction();
                }
                else
                {
                    m_logger.error("Error, m_curItemIndex=" + m_curItemIndex + " and m_itemList.size()=" + m_itemList.size());
                }
            }
        }

        return false;
    }
}
