package com.pelvitec.sync;

import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Content handler that synchronizes items between the local data store and a
 * remote endpoint.
 */
public class Z7SyncContentHandlerImpl implements Z7SyncContentHandler,
		Z7TransportDeliveryObserver {
	private static final Logger m_logger = Logger
			.getLogger("com.pelvitec.sync.Z7SyncContentHandlerImpl");

	/**
	 * The handler type (client or server).
	 */
	protected int m_handlerType;

	/**
	 * The data store associated with this instance
	 */
	private Z7SyncDataStore m_dataStore;

	/**
	 * The service configuration info associated with this instance
	 */
	protected Z7SyncServiceInfo m_serviceInfo;

	/**
	 * The transaction log associated with this instance
	 */
	private Z7SyncTxLog m_txLog;

	/**
	 * The current sync package being built for sending out
	 */
	private Z7SyncPackage m_curSyncPackage;

	/**
	 * Whether or not a change batch has been started
	 */
	private boolean m_changeBatchInProgress;

	/**
	 * The folder that is currently in a beginChangeBatch block or null if a
	 * general change batch is in place or if we are not currently in a change
	 * batch
	 */
	private Z7SyncFolderIdentifier m_curBatchFolderIdentifier;

	/**
	 * The estimated item count for the current transaction, accumulated from
	 * the estimates passed in to beginSyncTransaction.
	 */
	private int m_curBatchCountEst;

	/**
	 * The estimated size of the current change batch
	 */
	private int m_curChangeBatchSizeEst;

	/**
	 * The count of pending transactions. If this count > 0 changes are not
	 * flushed immediately.
	 */
	protected int m_transactionPendingCount;

	/**
	 * The highest priority operation pending for all pending transactions.
	 */
	protected int m_highestPriorityTransactionOp;

	/**
	 * Flag indicating whether or not data has been queued that need to be sent
	 * in the pending transaction
	 */
	private boolean m_dataToSendInTransaction;

	/**
	 * Flag indicating whether or not data has been queued or already sent
	 * previously that needs to be sent in the pending transaction
	 */
	private boolean m_dataToSendOrAlreadySentInTransaction;

	/**
	 * Flag indicating whether the sync content handler should keep data that
	 * was unable to be delivered to the remote endpoint.
	 * <p>
	 * A setting of false results in the sync content handler purging pending
	 * changes when delivery fails. A setting of true causes the changes that
	 * could not be delivered to be retained and scheduled for resending.
	 */
	private boolean m_keepData;

	/**
	 * Flag indicating that the end of items should always be sent once
	 * current transactions have completed, even if no items were synchronized
	 */
	private boolean m_alwaysSendEndOfItems;

	/** Flag indicating whether local updates should be ignored if already processed */
	private boolean m_ignoreLocalUpdatesIfAlreadyProcessed;

	/**
	 * The sync packages pending delivery or acknowledgement, keyed by their
	 * delivery token
	 */
	private Map m_pendingPackages;

	/**
	 * The observers notified of sync package events
	 */
	private HashSet m_syncEventObservers;

	/**
	 * Count of temporary failures per item. The key is the Integer sync
	 * identifier of the item.
	 */
	private HashMap m_temporaryErrorCount;

	/**
	 * The sync map that tracks sync state for items associated with this
	 * instance.
	 */
	protected Z7SyncMap m_syncMap;

	/**
	 * Check if we are transaction pending or already sent out data
	 *
	 * @return current state <true, false>
	 */
	@Override
	public boolean hasOrSentData() {
		// Set when a change joins a current package during a transaction. It is cleared only when
		// the outermost transaction sends.
		return m_dataToSendOrAlreadySentInTransaction;
	}

	/**
	 * Constructor
	 *
	 * @param handlerType
	 *            The handler type (client or server)
	 * @param syncMap
	 *            The sync map implementation that tracks the mapping of
	 *            identifier objects to internal sync ID's
	 * @param dataStore
	 *            The data store the receives changes from and delivers changes
	 *            to this content handler
	 * @param serviceInfo
	 *            The service configuration information
	 * @param txLog
	 *            The log for changes not yet delivered
	 * @param keepData
	 *            Whether to keep data when delivery fails (see description in
	 *            m_keepData above for more information)
	 */
	public Z7SyncContentHandlerImpl(short handlerType, Z7SyncMap syncMap,
			Z7SyncDataStore dataStore, Z7SyncServiceInfo serviceInfo,
			Z7SyncTxLog txLog, boolean keepData) {
		// Initialize all members
		m_handlerType = handlerType;
		m_dataStore = dataStore;
		m_serviceInfo = serviceInfo;
		m_txLog = txLog;
		m_curSyncPackage = null;
		m_changeBatchInProgress = false;
		m_curBatchFolderIdentifier = null;
		m_curBatchCountEst = 0;
		m_curChangeBatchSizeEst = 0;
		m_transactionPendingCount = 0;
		m_highestPriorityTransactionOp = 0;
		m_dataToSendInTransaction = false;
		m_dataToSendOrAlreadySentInTransaction = false;
		m_keepData = keepData;
		m_alwaysSendEndOfItems = false;
		m_ignoreLocalUpdatesIfAlreadyProcessed = false;
		m_pendingPackages = new HashMap();
		m_syncEventObservers = new HashSet();
		m_temporaryErrorCount = new HashMap();
		m_syncMap = syncMap;

		// Any items left in pending delivery should be removed from pending
		// delivery
		if (m_txLog.resetPendingSends((short) 0)) {
			m_logger
					.warn("Recovering items that were in delivery during last shutdown");
		}
	}

	/**
	 * Atomically get the queued results if any and send them to the remote
	 * endpoint
	 * <p>
	 * @param token The token of the packet the data results originated from
	 * @param callType The type of operation performed for the data
	 * @param itemResultList A list object containing a list of Z7SyncItem
	 *            result objects for each associated sync item. The function
	 *            sets the list item to null once the results have been sent
	 * @return Z7_OK
	 */
	@Override
	public synchronized Z7Result sendAllSyncItemResultsIfNeeded(Object token,
			int callType, List[] itemResultList) {
		// Results are only sent back for call type 2, the request call type. For any other type
		// the list is left as it is.
		if (callType == 2) {
			if (itemResultList[0] != null) {
				// sendSyncItemResults always returns false, so the loop body never runs and the
				// send happens once.
				while (sendSyncItemResults(token, itemResultList)) {
					;
				}

				// Clearing the entry marks the results as sent, so a second call sends nothing.
				itemResultList[0] = null;
			}
		}

		return Z7Result.Z7_OK;
	}

	/**
	 * Adds an observer to the list of observer of sync package events
	 * <p>
	 * @param observer
	 *            The object that wants to be notified of sync package events
	 * @return Z7_OK if successful or an error
	 */
	@Override
	public synchronized Z7Result addSyncEventObserver(
			Z7SyncEventObserver observer) {
		// Adding an observer that is already registered, or removing one that is not, gives
		// Z7_E_UTILITY_ERROR.
		return (m_syncEventObservers.add(observer)) ? Z7Result.Z7_OK
				: Z7Result.Z7_E_UTILITY_ERROR;
	}

	/**
	 * Removes an observer to the list of observer of sync package events
	 * <p>
	 * @param observer
	 *            The object that wants to no longer be notified of sync package
	 *            events
	 * @return Z7_OK if successful or an error
	 */
	@Override
	public synchronized Z7Result removeSyncEventObserver(
			Z7SyncEventObserver observer) {
		return (m_syncEventObservers.remove(observer)) ? Z7Result.Z7_OK
				: Z7Result.Z7_E_UTILITY_ERROR;
	}

	/**
	 * Process a block of data received from the remote endpoint.
	 *
	 * @param token
	 *            An opaque object provided by the sending side that can be used
	 *            to identify the data in a receive callback on the remote
	 *            endpoint.
	 * @param contentStream
	 *            An InputStream object holding the data sent from a remote
	 *            endpoint instance
	 * @param callType
	 *            The type of data being received
	 * @return The result of the operation
	 */
	@Override
	public synchronized Z7Result processData(Object token,
			InputStream contentStream, int callType) {
		Z7Result result;
		if (m_logger.isTraceEnabled()) {
			try {
				m_logger.trace(contentStream.available()
						+ " bytes data received");
			} catch (IOException e) {
			}
		}

		// Map the call type to the one enabled for this service
		int enabledCallType = m_serviceInfo.getEnabledCallType(callType);
		// Received packages are built with package type 0. The call type is the one enabled for
		// this service, and it also decides below whether results are sent back.
		Z7SyncPackage syncPackage = new Z7SyncPackage(this,
				(short) 0, enabledCallType,
				m_syncMap.getDataStoreChangeCount());
		if (syncPackage == null) {
			result = Z7Result.Z7_E_OUT_OF_MEMORY;
		} else {
			syncPackage.setToken(token);
			if (Z7Result.Z7_SUCCEEDED(result = syncPackage
					.deserialize(contentStream))) {
				Z7Result[] itemResult = { Z7Result.Z7_OK };
				List[] itemResultList = new ArrayList[1];
				Z7SyncItemResult[] skipProcessWithResult = { null };

				// The loop runs until the package reports no more data. Any failed item result
				// becomes the method's result, so the last failure wins.
				while (syncPackage.processReceivedData(this, itemResult,
						itemResultList, skipProcessWithResult)) {
					if (Z7Result.Z7_FAILED(itemResult[0])) {
						result = itemResult[0];
					}
				}

				// Results go back as a response carrying the received token, and only for request
				// packages.
				sendAllSyncItemResultsIfNeeded(token, enabledCallType,
						itemResultList);
			}
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	// Z7SyncContentHandler interface methods
	// Z7SyncContentHandler processing incoming data
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Process a given sync item received from the remote endpoint and return
	 * the result. Requests and responses are handled separately from changes.
	 * <p>
	 * @param token
	 *            An opaque object provided by the sending side that can be used
	 *            to identify the data in a receive callback on the remote
	 *            endpoint.
	 * @param item
	 *            The sync data object to be processed
	 * @return the result of the operation
	 */
	@Override
	public synchronized Z7SyncItemResult processReceivedItem(Object token,
			Z7SyncItem item) {
		Z7SyncItemResult itemResult;
		// The data store may refuse the item before any routing. Update type 4 is a request, 5 a
		// response, and everything else a change.
		Z7Result result = m_dataStore.prepareForProcessingReceivedItem(item);
		if (Z7Result.Z7_FAILED(result)) {
			itemResult = new Z7SyncItemResult(result);
		} else if (item.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ITEM_REQUEST) {
			itemResult = processReceivedItemRequest(token, item);
		} else if (item.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ITEM_RESPONSE) {
			itemResult = processReceivedItemResponse(token, item);
		} else {
			itemResult = processReceivedItemChange(token, item);
		}

		return itemResult;
	}

	/**
	 * Process an item using native id passthrough support
	 * <p>
	 * @param token
	 *            The token object that can be used to identify the item
	 * @param item
	 *            The sync data object to be processed
	 * @return The result of the operation
	 */
	public synchronized Z7SyncItemResult processReceivedItemForPassthrough(
			Object token, Z7SyncItem item) {
		Z7SyncItemResult result;

		if (m_logger.isTraceEnabled()) {
			m_logger
					.trace("Z7SyncContentHandler processReceivedItemForPassthrough called with native ID "
							+ item.getSourceNativeId());
		}

		Z7Result opResult;
		Z7SyncItem curItem = item;
		Z7SyncFolderIdentifier[] updatedFolderIdentifierRaw = new Z7SyncFolderIdentifier[1];
		// The target folder comes from the received parent folder id. Every data store call in
		// this path uses the source native id directly.
		opResult = m_syncMap.getNativeFolderIdFromSyncFolderId(curItem
				.getParentFolderId(), updatedFolderIdentifierRaw);
		if (Z7Result.Z7_FAILED(opResult)) {
			m_logger
					.warn("[itm="
							+ curItem.getSourceNativeId()
							+ "], failed to get native updated folder id from updated sync folder id, result: "
							+ opResult);
			result = new Z7SyncItemResult(opResult);
		} else {
			Z7SyncFolderIdentifier updatedFolderIdentifier = updatedFolderIdentifierRaw[0];
			if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD) {
				// Not handled yet...
				m_logger.warn("Unable to handle sync ADD via native ID passthrough:"
						+ curItem.getSourceNativeId());
			} else if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE) {
				Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
				Z7SyncFolderIdentifier[] newFolderIdRaw = new Z7SyncFolderIdentifier[1];
				Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
				if (curItem.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
					opResult = m_dataStore.updateFolder(curItem
							.getSourceNativeId(), new Z7Folder(curItem
							.getItemData()), updatedFolderIdentifierRaw,
							newFolderIdRaw, newKeyRaw);
					if (Z7Result.Z7_FAILED(opResult)) {
						m_logger
								.warn("[itm="
										+ curItem.getSourceNativeId()
										+ "], updateFolder call failed, result: "
										+ opResult);
						return new Z7SyncItemResult(opResult);
					}
					newIdRaw[0] = newFolderIdRaw[0];
				} else {
					opResult = m_dataStore.updateItem(updatedFolderIdentifier,
							curItem.getSourceNativeId(),
							curItem.getItemData(),
							newIdRaw, newKeyRaw);
					if (Z7Result.Z7_FAILED(opResult)) {
						m_logger.warn("[itm=" + curItem.getId()
								+ "], updateItem call failed, result: "
								+ opResult);
						return new Z7SyncItemResult(opResult);
					}
				}
			} else if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE
					|| curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE_HARD) {
				if (curItem.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
					if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE_HARD) {
						m_logger
								.warn("Update type Z7_SYNC_OP_DELETE_HARD not expected for folder delete - assuming Z7_SYNC_OP_DELETE");
					}

					// Mark the contents of the folder deleted before deleting
					// the folder itself
					Z7SyncMapItem[] folderItem = new Z7SyncMapItem[1];
					// Contents are marked deleted as local changes through the entry found in the
					// map data store by native id. A folder with no such entry is deleted without
					// that step.
					getServiceInfo().getMapDataStore().getMapItem(
							curItem.getSourceNativeId(), folderItem);
					if (folderItem[0] != null) {
						markContentsDeleted(folderItem[0].getItemId(),
								true);
					}

					opResult = m_dataStore.deleteFolder(curItem
							.getSourceNativeId());
					if (Z7Result.Z7_FAILED(opResult)) {
						m_logger
								.warn("[itm="
										+ curItem.getSourceNativeId()
										+ "], deleteFolder failed, result: "
										+ opResult);
						return new Z7SyncItemResult(opResult);
					}
				} else {
					boolean moveToTrash = true;

					if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE_HARD) {
						m_logger.debug("Update type is Z7_SYNC_OP_DELETE_HARD");
						moveToTrash = false;
					}

					opResult = m_dataStore.deleteItem(updatedFolderIdentifier,
							curItem.getSourceNativeId(), moveToTrash);
					if (Z7Result.Z7_FAILED(opResult)) {
						if (m_logger.isInfoEnabled()) {
							m_logger.info("[itm="
									+ curItem.getSourceNativeId()
									+ "], deleteItem failed, result: "
									+ opResult);
						}

						return new Z7SyncItemResult(opResult);
					}
				}
			} else {
				m_logger
						.warn("Unknown sync update type for passthrough processing:"
								+ curItem.getUpdateType());
			}

			result = new Z7SyncItemResult(opResult);
		}

		return result;
	}

	/**
	 * Process a sync item received from the remote endpoint representing a
	 * request for item data. The requested item is sent back if it exists.
	 * <p>
	 * @param token
	 *            The token object that can be used to identify the
	 *            operation request in any operation result callbacks
	 * @param queryItem
	 *            The sync item used for the request
	 * @return the result of the operation
	 */
	@Override
	public synchronized Z7SyncItemResult processReceivedItemRequest(
			Object token, Z7SyncItem queryItem) {
		Z7Result result = Z7Result.Z7_OK;
		Z7SyncMapItem mapItem = null;
		Z7SyncFolderIdentifier curFolderId;
		Z7SyncItem resultItem;

		// Given ID or native ID...
		if (queryItem.hasId()) {
			mapItem = m_syncMap.getItem(queryItem.getId());
		}
		// Otherwise look the item up by its native identifier
		else if (queryItem.hasSourceNativeId()) {
			mapItem = m_syncMap.getItem(queryItem.getSourceNativeId());
		}

		// Check if item exists
		if (mapItem == null) {
			// An unknown item is answered with Z7_OK and no data is sent back. A known item
			// without a native id is Z7_E_NOT_FOUND.
			return new Z7SyncItemResult(result);
		}

		// Check if item has no native identifier
		if (mapItem.getNativeId() == null) {
			return new Z7SyncItemResult(Z7Result.Z7_E_NOT_FOUND);
		}

		Z7SyncFolderIdentifier[] rawCurFolderId = new Z7SyncFolderIdentifier[1];
		result = m_syncMap.getNativeFolderIdFromSyncFolderId(queryItem
				.getParentFolderId(), rawCurFolderId);
		if (Z7Result.Z7_FAILED(result)) {
			return new Z7SyncItemResult(result);
		}

		// Retrieve the item's data
		curFolderId = rawCurFolderId[0];
		Z7SyncItemData[] retrievedItemData = new Z7SyncItemData[1];

		// The request's item data serves as the template of what to retrieve.
		result = m_dataStore.getItem(curFolderId, mapItem.getNativeId(),
				retrievedItemData, queryItem.getItemData());
		if (Z7Result.Z7_FAILED(result)) {
			return new Z7SyncItemResult(result);
		}

		// Build a resultant item and send it.
		resultItem = new Z7SyncItem(queryItem.getParentFolderId(), mapItem
				.getItemId(), mapItem.getLocalChangeCount(), mapItem
				.getRemoteChangeCount(), mapItem.getDataType());
		resultItem.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_ITEM_RESPONSE);
		resultItem.setItemData(retrievedItemData[0]);
		// Packages of a type other than 7 are flushed first, so the response can join a pending
		// type 7 package.
		if (Z7Result.Z7_FAILED(result = sendAllCurPackageData(6, 7))) {
			return new Z7SyncItemResult(result);
		}
		if (m_curSyncPackage == null) {
			// Call type 3 sends the package as a response carrying the request's token.
			m_curSyncPackage = new Z7SyncPackage(this,
					(short) 7,
					3, m_syncMap
							.getDataStoreChangeCount());
			if (m_curSyncPackage == null) {
				return new Z7SyncItemResult(Z7Result.Z7_E_OUT_OF_MEMORY);
			}
			m_curSyncPackage.setToken(token);
		}
		m_curSyncPackage.addItem(resultItem);
		// Flag 2 sends the response immediately.
		result = sendAllCurPackageData(2);

		return new Z7SyncItemResult(result);
	}

	/**
	 * Process a sync item received from the remote endpoint representing an
	 * operation response for a previously sent operation request. This
	 * updates the item with the new data.
	 * <p>
	 * @param token
	 *            The token object that can be used to identify the
	 *            operation request in any operation result callbacks
	 * @param queryItem
	 *            The sync item used to generate the response
	 * @return the result of the operation
	 */
	@Override
	public synchronized Z7SyncItemResult processReceivedItemResponse(
			Object token, Z7SyncItem queryItem) {
		Z7Result result = Z7Result.Z7_OK;
		Z7Result opResult;
		Z7SyncMapItem mapItem = m_syncMap.getItem(queryItem.getId());

		// Check if item exists
		if (mapItem == null) {
			return new Z7SyncItemResult(Z7Result.Z7_E_FAIL);
		}

		// Check if item has no native identifier
		if (mapItem.getNativeId() == null) {
			return new Z7SyncItemResult(Z7Result.Z7_E_NOT_FOUND);
		}

		Z7SyncFolderIdentifier[] rawCurFolderId = new Z7SyncFolderIdentifier[1];
		opResult = m_syncMap.getNativeFolderIdFromSyncFolderId(queryItem
				.getParentFolderId(), rawCurFolderId);
		if (Z7Result.Z7_FAILED(opResult)) {
			return new Z7SyncItemResult(opResult);
		}

		// Update the item's data
		Z7SyncFolderIdentifier curFolderIdentifier = rawCurFolderId[0];
		Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
		Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
		opResult = m_dataStore.processReceivedItemResponse(
				curFolderIdentifier, mapItem.getNativeId(), queryItem
						.getItemData(), newIdRaw, newKeyRaw);
		if (Z7Result.Z7_FAILED(opResult)) {
			return new Z7SyncItemResult(opResult);
		}

		Z7SyncItemIdentifier newId;
		Z7SyncItemChangeKey newKey;

		newId = newIdRaw[0];
		newKey = newKeyRaw[0];

		// Update the map
		opResult = m_syncMap.itemRemotelyChanged(queryItem
				.getParentFolderId(), queryItem.getId(), newId, newKey,
				queryItem.getLocalChangeCount());

		// A failed map update is logged and returned after the data store has already been
		// changed.
		if (Z7Result.Z7_FAILED(opResult)) {
			m_logger
					.warn("itemRemotelyChanged failed in "
							+ "processReceivedItemResponse, result: "
							+ opResult);
		}

		return new Z7SyncItemResult(opResult);
	}

	/**
	 * Process a received conflict. On the client side the change is rejected
	 * so that the server resolves the conflict; on the server side the local
	 * version wins and an update is sent back.
	 * <p>
	 * @param curItem current item that is being processed
	 * @param mapItem map item as retrieved from the sync map
	 * @param bConflictResolved set to true if this is a conflict resolved immediately
	 * @param bSendUpdateForConflict set to true if an update must be sent to resolve
	 * 		conflict with remote side
	 * @return the results of the processing (Z7_OK or Z7_E_SYNC_CONFLICT_DETECTED)
	 */
	@Override
	public synchronized Z7SyncItemResult processReceivedConflict(Z7SyncItem curItem,
			Z7SyncMapItem mapItem, boolean[] bConflictResolved,
			boolean[] bSendUpdateForConflict) {
		bConflictResolved[0] = false;
		bSendUpdateForConflict[0] = false;
		// A locally removed item, or a received delete (3) or prune (6), resolves at once. The
		// received item's remote change count is set to the local count and the change is allowed
		// through.
		if (mapItem.isRemoved() ||
				curItem.getUpdateType()==Z7SyncCommon.Z7_SYNC_OP_DELETE ||
				curItem.getUpdateType()==Z7SyncCommon.Z7_SYNC_OP_PRUNE) {
			// If the item has been locally removed, update 
			// rc so it matches lrc and drop change.
			// If the item is locally active and change is a delete or prune
			//	allow change to go through.
			if (mapItem.isRemoved()) {
				m_logger.info("Received conflict for item that was locally removed, ignoring change.");
			} else if (curItem.getUpdateType()==Z7SyncCommon.Z7_SYNC_OP_DELETE ||
					curItem.getUpdateType()==Z7SyncCommon.Z7_SYNC_OP_PRUNE) {
				m_logger.info("Received conflict of delete or prune for item that was not locally removed, allowing change to go through.");
			}
			
			curItem.setRemoteChangeCount(mapItem.getLocalChangeCount());
			bConflictResolved[0] = true;
			return new Z7SyncItemResult(Z7Result.Z7_OK);
		} else {
			// On the client side, ignore the change so the server
			//	can resolve the conflict.
			if (m_handlerType == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT) {
				m_logger
				.info("[itm="
						+ curItem.getId()
						+ " rc="
						+ curItem
								.getLocalChangeCount()
						+ " lrc="
						+ mapItem
								.getRemoteChangeCount()
						+ " rlc="
						+ curItem
								.getRemoteChangeCount()
						+ " lc="
						+ mapItem
								.getLocalChangeCount()
						+ "], detected conflict.  Ignoring change so that it can be resolved on the server first.");
				// The result item carries the counts in the receiver's view: the local count from
				// the map and the remote count from the received change.
				// processReceivedItemResults adopts that local count when it gets
				// Z7_E_SYNC_CONFLICT_DETECTED back.
				Z7SyncItem conflictResultItem = new Z7SyncItem(
						curItem
								.getParentFolderId(),
						curItem
								.getId(),
						mapItem
								.getLocalChangeCount(),
						curItem
								.getLocalChangeCount(),
						curItem
								.getDataType());
				return new Z7SyncItemResult(
						Z7Result.Z7_E_SYNC_CONFLICT_DETECTED,
						conflictResultItem);
			} else {
				// We are on the server side so local side wins and update to
				//	resolve is pushed back to the client
				bConflictResolved[0] = true;
				// The caller applies the received change and then resends the local version as an
				// update.
				bSendUpdateForConflict[0] = true;
				return new Z7SyncItemResult(Z7Result.Z7_OK);
			}			
		}
	}
	
	/**
	 * Process a changed received item for which there is a mapping item
	 * already defined.
	 * @param token The processing token to use
	 * @param item The item as received from the remote endpoint
	 * @param mapItem The local map item
	 * @return The result of the processing
	 */
	@Override
	public synchronized Z7SyncItemResult processReceivedItemChangeForExistingItem(
			Object token, Z7SyncItem item, Z7SyncMapItem mapItem) {
		Z7Result result = Z7Result.Z7_OK;
		if (m_logger.isTraceEnabled()) {
			m_logger
					.trace("Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id "
							+ item.getId());
		}

		Z7Result opResult;
		Z7SyncItem curItem = item;
		// rc is the count the remote endpoint sent and lrc the count last received from it.
		// Example: rc 3 with lrc 3 is a repeat and is ignored. The check applies only when the map
		// item has nonzero state flags, so without them even an old count is processed.
		if (curItem.getLocalChangeCount() <= mapItem.getRemoteChangeCount()
				&& mapItem.getStateFlags() != 0) {
			m_logger
					.info("[itm="
							+ curItem.getId()
							+ " rc="
							+ curItem
									.getLocalChangeCount()
							+ " lrc="
							+ mapItem
									.getRemoteChangeCount()
							+ " rlc="
							+ curItem
									.getRemoteChangeCount()
							+ " lc="
							+ mapItem
									.getLocalChangeCount()
							+ "], rc <= lrc, received obsolete update, ignoring");
			// An obsolete change for a removed item is treated as consumed
			return new Z7SyncItemResult(mapItem.isRemoved() ? Z7Result.Z7_S_CONSUMED
					: Z7Result.Z7_E_SYNC_OLD_UDPATE);
		} else if (mapItem.getNativeId() == null) {
			// No native id means the item was dissociated locally. The change is answered with
			// Z7_S_CONSUMED without touching the data store.
			if (m_logger.isDebugEnabled()) {
				m_logger
						.debug("[itm="
								+ curItem.getId()
								+ " rc="
								+ curItem
										.getLocalChangeCount()
								+ " lrc="
								+ mapItem
										.getRemoteChangeCount()
								+ " rlc="
								+ curItem
										.getRemoteChangeCount()
								+ " lc="
								+ mapItem
										.getLocalChangeCount()
								+ "], was dissociated locally, informing remote server");
			}
			return new Z7SyncItemResult(Z7Result.Z7_S_CONSUMED);
		} else {
			boolean[] bConflictResolved = new boolean[1];
			bConflictResolved[0] = false;
			boolean[] bSendUpdateForConflict = new boolean[1];
			bSendUpdateForConflict[0] = false;
			Z7SyncFolderIdentifier[] rawCurFolderId = new Z7SyncFolderIdentifier[1];
			rawCurFolderId[0] = null;
			// The current native folder comes from the map item's latest parent folder, which may
			// differ from the folder the change names.
			opResult = m_syncMap.getNativeFolderIdFromSyncFolderId(mapItem
					.getLatestParentFolderId(), rawCurFolderId);
			if (Z7Result.Z7_FAILED(opResult)) {
				m_logger
						.warn("[itm="
								+ curItem.getId()
								+ " rc="
								+ curItem
										.getLocalChangeCount()
								+ " lrc="
								+ mapItem
										.getRemoteChangeCount()
								+ " rlc="
								+ curItem
										.getRemoteChangeCount()
								+ " lc="
								+ mapItem
										.getLocalChangeCount()
								+ "], failed to get native folder id from sync folder id, result: "
								+ opResult);
				return new Z7SyncItemResult(opResult);
			} else {
				Z7SyncFolderIdentifier curFolderIdentifier = rawCurFolderId[0];

				// If the remote side has not seen the latest local change or
				// the local item is not up to date for the change, this is a
				// conflict
				boolean bItemIsUpToDate = m_dataStore
						.isItemUpToDateForChange(
								curFolderIdentifier, mapItem
										.getNativeId(),
								mapItem.getChangeKey(), curItem);
				// rlc below lc means the remote endpoint changed the item without having seen the
				// latest local change, and a stale local item counts the same. Example: lc 5 with
				// rlc 4 is a conflict, while lc 5 with rlc 5 and an up-to-date local item is a
				// plain update.
				if (curItem.getRemoteChangeCount() < mapItem
						.getLocalChangeCount()
						|| !bItemIsUpToDate) {
					// A change without item data skips conflict handling and is applied as it
					// stands.
					if (curItem.getItemData() != null) {
						Z7SyncItemResult conflictResult = processReceivedConflict(
								curItem, mapItem,
								bConflictResolved, bSendUpdateForConflict);
						// A failed conflict result, which the client side returns, rejects the
						// change before the data store is touched.
						if (Z7Result.Z7_FAILED(conflictResult.getResult())) {
							return conflictResult;
						}
					}
				} else if (curItem.getRemoteChangeCount() > mapItem
						.getLocalChangeCount()) {
					// The remote side claims to have seen more local changes
					// than were made, which is an invalid state
					m_logger
					.warn("[itm="
							+ curItem.getId()
							+ " rc="
							+ curItem
									.getLocalChangeCount()
							+ " lrc="
							+ mapItem
									.getRemoteChangeCount()
							+ " rlc="
							+ curItem
									.getRemoteChangeCount()
							+ " lc="
							+ mapItem
									.getLocalChangeCount()
							+ "], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.");
					// For a removed item the invalid state is reported as consumed instead of
					// invalid.
					return new Z7SyncItemResult(mapItem.isRemoved() ? Z7Result.Z7_S_CONSUMED
							: Z7Result.Z7_E_SYNC_INVALID_UPDATE);
				}

				// Get the native folder the change targets
				Z7SyncFolderIdentifier[] updatedFolderIdentifierRaw = new Z7SyncFolderIdentifier[1];
				opResult = m_syncMap
						.getNativeFolderIdFromSyncFolderId(
								curItem.getParentFolderId(),
								updatedFolderIdentifierRaw);
				if (Z7Result.Z7_FAILED(opResult)) {
					m_logger
							.warn("[itm="
									+ curItem.getId()
									+ " rc="
									+ curItem
											.getLocalChangeCount()
									+ " lrc="
									+ mapItem
											.getRemoteChangeCount()
									+ " rlc="
									+ curItem
											.getRemoteChangeCount()
									+ " lc="
									+ mapItem
											.getLocalChangeCount()
									+ "], failed to get native updated folder id from updated sync folder id, result: "
									+ opResult);
					return new Z7SyncItemResult(opResult);
				}

				Z7SyncFolderIdentifier updatedFolderIdentifier = updatedFolderIdentifierRaw[0];

				// Keep the current folder unless the change moves the item
				// to another parent folder
				Z7SyncFolderIdentifier finalFolderIdentifier;
				// Sync folder ids are compared by value. When they differ the change moves the
				// item to another folder.
				if (curItem.getParentFolderId() == mapItem
						.getParentFolderId()) {
					finalFolderIdentifier = curFolderIdentifier;
				} else {
					finalFolderIdentifier = updatedFolderIdentifier;
				}

				Z7SyncItemIdentifier itemIdentifier = mapItem
						.getNativeId();

				if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD
						|| curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE) {
					// This compares references and holds only when the move branch above picked
					// the updated folder identifier.
					if (finalFolderIdentifier != curFolderIdentifier) {
						// The item moved, record the new parent folder
						mapItem
								.setParentFolderId(curItem
										.getParentFolderId());
						// After a move, the local changes still pending for an item that is not
						// removed are dropped from both the map and the tx log.
						if (!mapItem.isRemoved()) {
							mapItem.removePendingChanges();

							// Remove any local changes logged for this item
							getTxLog().removeChanges(
									(short) 0,
									mapItem.getItemId());
						}
					}

					if (!mapItem.isRemoved()) {
						Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
						newIdRaw[0] = null;
						Z7SyncFolderIdentifier[] newFolderIdRaw = { null };
						Z7SyncItemChangeKey[] newKeyRaw = { null };
						if (itemIdentifier.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
							// The folder update gets whichever array holds the folder identifier
							// the item should end up in.
							opResult = m_dataStore
									.updateFolder(
											(Z7SyncFolderIdentifier) itemIdentifier,
											new Z7Folder(
													curItem
															.getItemData()),
											finalFolderIdentifier == curFolderIdentifier ? rawCurFolderId
													: updatedFolderIdentifierRaw,
											newFolderIdRaw,
											newKeyRaw);
							if (Z7Result.Z7_FAILED(opResult)) {
								m_logger
										.warn("[itm="
												+ curItem
														.getId()
												+ " rc="
												+ curItem
														.getLocalChangeCount()
												+ " lrc="
												+ mapItem
														.getRemoteChangeCount()
												+ " rlc="
												+ curItem
														.getRemoteChangeCount()
												+ " lc="
												+ mapItem
														.getLocalChangeCount()
												+ "], updateFolder call failed, result: "
												+ opResult);
								return new Z7SyncItemResult(
										opResult);
							}
							newIdRaw[0] = newFolderIdRaw[0];
						} else {
							// The item is updated from its current folder and moved to the final
							// folder in the same call.
							opResult = m_dataStore
									.updateItem(
											curFolderIdentifier,
											itemIdentifier,
											curItem
													.getItemData(),
											finalFolderIdentifier,
											newIdRaw, newKeyRaw);
							if (Z7Result.Z7_FAILED(opResult)) {
								m_logger
										.warn("[itm="
												+ curItem
														.getId()
												+ " rc="
												+ curItem
														.getLocalChangeCount()
												+ " lrc="
												+ mapItem
														.getRemoteChangeCount()
												+ " rlc="
												+ curItem
														.getRemoteChangeCount()
												+ " lc="
												+ mapItem
														.getLocalChangeCount()
												+ "], updateItem call failed, result: "
												+ opResult);
								return new Z7SyncItemResult(
										opResult);
							}
						}

						Z7SyncItemIdentifier newId;
						Z7SyncItemChangeKey newKey;

						newId = newIdRaw[0];
						newKey = newKeyRaw[0];

						// Update the map
						Z7Result mapResult = Z7Result.Z7_OK;
						// The map records the received count as the new remote count, together
						// with any new id and key the data store returned.
						mapResult = m_syncMap
								.itemRemotelyChanged(curItem
										.getParentFolderId(),
										curItem.getId(), newId,
										newKey, curItem
												.getLocalChangeCount());
						if (Z7Result.Z7_FAILED(mapResult)) {
							m_logger
							.warn("[itm="
									+ curItem.getId()
									+ " rc="
									+ curItem
											.getLocalChangeCount()
									+ " lrc="
									+ mapItem
											.getRemoteChangeCount()
									+ " rlc="
									+ curItem
											.getRemoteChangeCount()
									+ " lc="
									+ mapItem
											.getLocalChangeCount()
									+ "], itemRemotelyChanged failed, result: "
									+ mapResult);
							return new Z7SyncItemResult(mapResult);
						}
						// A data store answer of Z7_S_CONSUMED marks the item pruned in the map
						// after the change is recorded.
						if (opResult
								.equals(Z7Result.Z7_S_CONSUMED)) {
							Z7Result itemPrunedResult = m_syncMap.itemPruned(
									mapItem.getItemId(), true);
							if (Z7Result
									.Z7_FAILED(itemPrunedResult)) {
								m_logger
										.warn("[itm="
												+ curItem.getId()
												+ ", failed to mark existing item as pruned in sync map; result: "
												+ itemPrunedResult);
								return new Z7SyncItemResult(
										itemPrunedResult);
							}
						}
					} else {
						// The item has already been removed locally, so the
						// update or add is ignored and reported as consumed
						m_logger
								.info("[itm="
										+ curItem.getId()
										+ " rc="
										+ curItem
												.getLocalChangeCount()
										+ " lrc="
										+ mapItem
												.getRemoteChangeCount()
										+ " rlc="
										+ curItem
												.getRemoteChangeCount()
										+ " lc="
										+ mapItem
												.getLocalChangeCount()
										+ "], received update or add for item that has already been removed, ignoring");
						// Consumed also keeps the conflict handling below from reporting the
						// change as resolved.
						opResult = Z7Result.Z7_S_CONSUMED;
					}
				} else if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE_HARD
						|| curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE) {
					// If not deleted yet, delete...
					if (!mapItem.isDeleted()) {
						if (itemIdentifier.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
							if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE_HARD) {
								m_logger
										.warn("Update type Z7_SYNC_OP_DELETE_HARD not expected for folder delete - assuming Z7_SYNC_OP_DELETE");
							}

							// First mark the contents of the folder deleted
							markContentsDeleted(
											curItem.getId(), false);

							// The folder's contents were marked remotely deleted first, each with
							// its own remote change count. A failure there is not checked and does
							// not stop the folder delete.
							opResult = m_dataStore
									.deleteFolder((Z7SyncFolderIdentifier) itemIdentifier);
							if (Z7Result.Z7_FAILED(opResult)) {
								m_logger
										.warn("[itm="
												+ curItem
														.getId()
												+ " rc="
												+ curItem
														.getLocalChangeCount()
												+ " lrc="
												+ mapItem
														.getRemoteChangeCount()
												+ " rlc="
												+ curItem
														.getRemoteChangeCount()
												+ " lc="
												+ mapItem
														.getLocalChangeCount()
												+ "], deleteFolder failed, result: "
												+ opResult);
								return new Z7SyncItemResult(
										opResult);
							}
						} else {
							boolean moveToTrash = true;

							// Update type 9 is a hard delete, so the item is not moved to trash.
							if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE_HARD) {
								m_logger
										.debug("Update type is Z7_SYNC_OP_DELETE_HARD");
								moveToTrash = false;
							}

							opResult = m_dataStore.deleteItem(
									curFolderIdentifier,
									itemIdentifier, moveToTrash);
							if (Z7Result.Z7_FAILED(opResult)) {
								if (m_logger.isInfoEnabled()) {
									m_logger
											.info("[itm="
													+ curItem
															.getId()
													+ " rc="
													+ curItem
															.getLocalChangeCount()
													+ " lrc="
													+ mapItem
															.getRemoteChangeCount()
													+ " rlc="
													+ curItem
															.getRemoteChangeCount()
													+ " lc="
													+ mapItem
															.getLocalChangeCount()
													+ "], deleteItem failed, result: "
													+ opResult);
								}

								return new Z7SyncItemResult(
										opResult);
							}
						}

						// Update the map
						Z7Result mapResult = m_syncMap
								.itemRemotelyDeleted(curItem
										.getId(), curItem
										.getLocalChangeCount());
						if (Z7Result.Z7_FAILED(mapResult)) {
							m_logger
									.warn("[itm="
											+ curItem
													.getId()
											+ " rc="
											+ curItem
													.getLocalChangeCount()
											+ " lrc="
											+ mapItem
													.getRemoteChangeCount()
											+ " rlc="
											+ curItem
													.getRemoteChangeCount()
											+ " lc="
											+ mapItem
													.getLocalChangeCount()
											+ "], itemRemotelyDeleted failed, result: "
											+ mapResult);
							return new Z7SyncItemResult(
									mapResult);
						}
					} else {
						m_logger
								.info("[itm="
										+ curItem.getId()
										+ " rc="
										+ curItem
												.getLocalChangeCount()
										+ " lrc="
										+ mapItem
												.getRemoteChangeCount()
										+ " rlc="
										+ curItem
												.getRemoteChangeCount()
										+ " lc="
										+ mapItem
												.getLocalChangeCount()
										+ "], received delete for item that has already been deleted, ignoring");
						// A repeated delete succeeds without another data store call.
						opResult = Z7Result.Z7_OK;
					}
				} else if (curItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_PRUNE) {
					// If not pruned yet, prune...
					if (!mapItem.isPruned()) {
						// A folder prune marks only its non-folder contents pruned and returns
						// that result. The folder's own map entry is not changed here.
						if (itemIdentifier.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
							// Prune the contents of the folder
							opResult = markContentsPruned(curItem
									.getId());
						} else {
							// Item prunes change only the sync map. The data store is not called.
							opResult = m_syncMap.itemRemotelyPruned(
									curItem.getId(), curItem
											.getLocalChangeCount());
							if (Z7Result.Z7_FAILED(opResult)) {
								m_logger
										.warn("[itm="
												+ curItem
														.getId()
												+ " rc="
												+ curItem
														.getLocalChangeCount()
												+ " lrc="
												+ mapItem
														.getRemoteChangeCount()
												+ " rlc="
												+ curItem
														.getRemoteChangeCount()
												+ " lc="
												+ mapItem
														.getLocalChangeCount()
												+ "], itemRemotelyPruned failed, result: "
												+ opResult);
								return new Z7SyncItemResult(
										opResult);
							}
						}
					} else {
						m_logger
								.info("[itm="
										+ curItem.getId()
										+ " rc="
										+ curItem
												.getLocalChangeCount()
										+ " lrc="
										+ mapItem
												.getRemoteChangeCount()
										+ " rlc="
										+ curItem
												.getRemoteChangeCount()
										+ " lc="
										+ mapItem
												.getLocalChangeCount()
										+ "], received prune for item that has already been pruned, ignoring");
						opResult = Z7Result.Z7_OK;
					}
				} else {
					m_logger
							.warn("[itm="
									+ curItem.getId()
									+ " rc="
									+ curItem
											.getLocalChangeCount()
									+ " lrc="
									+ mapItem
											.getRemoteChangeCount()
									+ " rlc="
									+ curItem
											.getRemoteChangeCount()
									+ " lc="
									+ mapItem
											.getLocalChangeCount()
									+ "], item received with unknown operation type "
									+ curItem
											.getUpdateType()
									+ ", ignoring");
					return new Z7SyncItemResult(
							Z7Result.Z7_E_SYNC_INVALID_UPDATE);
				}

				// A resolved conflict ends as Z7_E_SYNC_CONFLICT_RESOLVED even after the change
				// was applied, unless the data store consumed it.
				if (bConflictResolved[0]
						&& opResult != Z7Result.Z7_S_CONSUMED) {
					// Server side: the local version wins. The tx log entry is reset to the
					// received count, and itemChanged with force flag 1 logs the local data again
					// so it is sent back.
					if (bSendUpdateForConflict[0]) {
						// Reset state so that the local version is resent as
						//	an update to the remote side 
						m_txLog.resetForResendToRemote((short) 0, 
								mapItem.getItemId(), curItem
								.getLocalChangeCount());
						Z7SyncItemData[] localItemData = new Z7SyncItemData[1];
						m_dataStore
								.getItemForResolve(
										finalFolderIdentifier,
										itemIdentifier,
										localItemData,
										null);
						if (Z7Result
								.Z7_FAILED(itemChanged(
										finalFolderIdentifier,
										itemIdentifier,
										mapItem
												.getLatestItem().m_changeKey,
										null,
										localItemData[0],
										1))) {
							m_logger
									.error(
											"Error trying to notify of local change for conflict resolution."
													+ "  Change shouldn't be lost but a problem has been encountered.");
						}
					}

					opResult = Z7Result.Z7_E_SYNC_CONFLICT_RESOLVED;
				}

				return new Z7SyncItemResult(opResult);
			}
		}
	}

	/**
	 * Process a changed received item for which there is no mapping item
	 * already defined.
	 * @param token The processing token for this operation
	 * @param item The item that contains the change
	 * @return the result of the operation
	 */
	@Override
	public synchronized Z7SyncItemResult processReceivedItemChangeForNewItem(
			Object token, Z7SyncItem item) {
		Z7Result result = Z7Result.Z7_OK;
		if (m_logger.isTraceEnabled()) {
			m_logger
					.trace("Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id "
							+ item.getId());
		}

		// A new item must carry data and be an add, and anything else is rejected as invalid.
		if (item.getItemData() == null) {
			m_logger.warn("[itm=" + item.getId() + " rc="
					+ item.getLocalChangeCount() + " rlc="
					+ item.getRemoteChangeCount()
					+ "], item data was null, update invalid");
			return new Z7SyncItemResult(Z7Result.Z7_E_SYNC_INVALID_UPDATE);
		}

		Z7Result opResult;
		if (item.getUpdateType() != Z7SyncCommon.Z7_SYNC_OP_ADD) {
			m_logger.warn("[itm=" + item.getId() + " rc="
					+ item.getLocalChangeCount() + " rlc="
					+ item.getRemoteChangeCount() + "], update type: "
					+ item.getUpdateType()
					+ " not an add in the add case, update invalid");
			return new Z7SyncItemResult(Z7Result.Z7_E_SYNC_INVALID_UPDATE);
		}

		if (m_logger.isDebugEnabled()
				&& item.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
			String tmpStr = (new Z7Folder(item.getItemData())).getFolderName();
			m_logger.debug("About to try adding folder name=" + tmpStr + " id="
					+ item.getId() + " parent_id=" + item.getParentFolderId());
		}

		// This is a new item so find the parent directory and add it...
		Z7SyncFolderIdentifier[] rawFolderIdentifer = new Z7SyncFolderIdentifier[1];
		opResult = m_syncMap.getNativeFolderIdFromSyncFolderId(item
				.getParentFolderId(), rawFolderIdentifer);
		if (Z7Result.Z7_FAILED(opResult)) {
			m_logger
					.warn("[itm="
							+ item.getId()
							+ " rc="
							+ item.getLocalChangeCount()
							+ " rlc="
							+ item.getRemoteChangeCount()
							+ "], failed to get native folder id from sync folder id, result: "
							+ opResult);
			return new Z7SyncItemResult(opResult);
		} else {
			Z7SyncFolderIdentifier folderIdentifier = rawFolderIdentifer[0];
			Z7SyncItemIdentifier[] duplicateIdentifierRaw = new Z7SyncItemIdentifier[1];

			// Search for a local duplicate if requested by the update flags
			int updateFlags = item.getUpdateFlags();
			// Update flag bit 1 asks for a local duplicate to be reused instead of adding a second
			// copy.
			if ((updateFlags & 1) != 0) {
				opResult = m_dataStore.findDuplicate(folderIdentifier, item
						.getItemData(), duplicateIdentifierRaw);

				if (Z7Result.Z7_FAILED(opResult)) {
					m_logger
							.warn("[itm="
									+ item.getId()
									+ " rc="
									+ item
											.getLocalChangeCount()
									+ " rlc="
									+ item
											.getRemoteChangeCount()
									+ "], failed to search for a duplicate item, result: "
									+ opResult);
					return new Z7SyncItemResult(opResult);
				}
			}

			Z7SyncItemIdentifier duplicateIdentifier = duplicateIdentifierRaw[0];

			// The duplicate is first reported as a local delete. Z7_E_NOT_FOUND is accepted
			// because the duplicate need not be in the sync map.
			if (duplicateIdentifier != null) {
				// Mark the local duplicate as deleted
				opResult = itemDeleted(folderIdentifier,
						duplicateIdentifier);
				if (Z7Result.Z7_FAILED(opResult)
						&& !opResult.equals(Z7Result.Z7_E_NOT_FOUND)) {
					m_logger
							.warn("[itm="
									+ item.getId()
									+ " rc="
									+ item
											.getLocalChangeCount()
									+ " rlc="
									+ item
											.getRemoteChangeCount()
									+ "], failed to mark the duplicate item as deleted in the client side, result: "
									+ opResult);
					return new Z7SyncItemResult(opResult);
				}

				// Retrieve the local data for the duplicate item
				Z7SyncItemData[] duplicateDataRaw = new Z7SyncItemData[1];
				opResult = m_dataStore.getItem(folderIdentifier,
						duplicateIdentifier, duplicateDataRaw);
				if (Z7Result.Z7_FAILED(opResult)) {
					m_logger
							.warn("[itm="
									+ item.getId()
									+ " rc="
									+ item
											.getLocalChangeCount()
									+ " rlc="
									+ item
											.getRemoteChangeCount()
									+ "], failed to retrieve the data of local duplicate item, result: "
									+ opResult);
					return new Z7SyncItemResult(opResult);
				}
				Z7SyncItemData duplicateData = duplicateDataRaw[0];

				// Merge the received and the duplicate data if requested,
				// otherwise pick one of them depending on the update flags
				Z7SyncItemData[] mergedItemData = new Z7SyncItemData[1];
				// Bit 2 merges the two, with bit 4 deciding which data is passed first to
				// mergeEntries. Without bit 2, bit 4 keeps the local duplicate's data and its
				// absence keeps the received data.
				if ((updateFlags & 2) != 0) {
					if ((updateFlags & 4) != 0) {
						m_dataStore.mergeEntries(duplicateData, item
								.getItemData(), mergedItemData);
					} else {
						m_dataStore.mergeEntries(item.getItemData(),
								duplicateData, mergedItemData);
					}
				} else {
					if ((updateFlags & 4) == 0) {
						duplicateData = item.getItemData();
					}
					mergedItemData[0] = duplicateData;
				}

				// Replace the duplicate item with the resulting data
				Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
				Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
				Z7SyncItemIdentifier[] deletedIdRaw = new Z7SyncItemIdentifier[1];
				Z7SyncItemChangeKey[] initialKeyRaw = new Z7SyncItemChangeKey[1];
				Z7SyncItemData itemData = mergedItemData[0];
				// The duplicate is replaced in place. newId and initialKey may come back null, so
				// the map entry below falls back to the duplicate id and newKey.
				opResult = m_dataStore.replaceItem(folderIdentifier,
						duplicateIdentifier, itemData, newIdRaw, newKeyRaw,
						deletedIdRaw, initialKeyRaw);
				if (Z7Result.Z7_FAILED(opResult)) {
					m_logger
							.warn("[itm="
									+ item.getId()
									+ " rc="
									+ item
											.getLocalChangeCount()
									+ " rlc="
									+ item
											.getRemoteChangeCount()
									+ "], failed to update item, result: "
									+ opResult);
					return new Z7SyncItemResult(opResult);
				}
				Z7SyncItemIdentifier newId = newIdRaw[0];
				Z7SyncItemChangeKey newKey = newKeyRaw[0];
				Z7SyncItemIdentifier deletedId = deletedIdRaw[0];
				Z7SyncItemChangeKey initialKey = initialKeyRaw[0];
				// The item stays under the duplicate's id unless the data store gave a new one.
				Z7SyncItemIdentifier itemId = newId != null ? newId : duplicateIdentifier;

				// Re-associate the map entry of the duplicate item
				Z7Result mapResult = Z7Result.Z7_OK;
				// The map entry that pointed at the duplicate is moved to the deleted id.
				// Z7_E_NOT_FOUND is accepted when the duplicate had no entry.
				mapResult = m_syncMap.reassociateItem(duplicateIdentifier,
						deletedId);
				if (Z7Result.Z7_FAILED(mapResult)
						&& !mapResult.equals(Z7Result.Z7_E_NOT_FOUND)) {
					m_logger
							.warn("[itm="
									+ item.getId()
									+ " rc="
									+ item
											.getLocalChangeCount()
									+ " rlc="
									+ item
											.getRemoteChangeCount()
									+ "], Failed to re-associate duplicate item, result: "
									+ mapResult);
					return new Z7SyncItemResult(mapResult);
				}

				// Add/update the map with new identifier and clear queued state
				mapResult = m_syncMap
						.itemRemotelyAdded(
								item.getParentFolderId(),
								item.getId(),
								itemId,
								initialKey != null ? initialKey : newKey,
								item.getDataType(),
								item.getLocalChangeCount(), false);
				if (Z7Result.Z7_FAILED(mapResult)) {
					m_logger
							.warn("[itm="
									+ item.getId()
									+ " rc="
									+ item
											.getLocalChangeCount()
									+ " rlc="
									+ item
											.getRemoteChangeCount()
									+ "], failed to update item in the sync map, result: "
									+ mapResult);
					return new Z7SyncItemResult(mapResult);
				}
				if (opResult.equals(Z7Result.Z7_S_CONSUMED)) {
					Z7Result itemPrunedResult = m_syncMap.itemPruned(item
							.getId(), true);
					if (Z7Result.Z7_FAILED(itemPrunedResult)) {
						m_logger
								.warn("[itm="
										+ item.getId()
										+ ", failed to mark new item as pruned in sync map; result: "
										+ itemPrunedResult);
						return new Z7SyncItemResult(itemPrunedResult);
					}
				}

				// Get the reformatted data from the data store and report
				// it as a local change
				Z7SyncItemData[] updatedData = new Z7SyncItemData[1];
				// The stored data is read back and reported as a forced local change (flag 1), so
				// the remote endpoint receives the version the data store kept.
				if (!Z7Result.Z7_FAILED(opResult = m_dataStore.getItem(
						folderIdentifier, itemId, updatedData))) {
					opResult = itemChanged(folderIdentifier,
							itemId, newKey, null, updatedData[0],
							1);
				} else {
					m_logger
							.warn("Failed to retrieve the reformatted data from data store, result: "
									+ opResult);
					return new Z7SyncItemResult(opResult);
				}
			} else {
				Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
				Z7SyncFolderIdentifier[] newFolderIdRaw = new Z7SyncFolderIdentifier[1];
				Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];

				if (item.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
					opResult = m_dataStore
							.addFolder(folderIdentifier, new Z7Folder(item
									.getItemData()), newFolderIdRaw, newKeyRaw);

					if (Z7Result.Z7_FAILED(opResult)) {
						m_logger
								.warn("[itm="
										+ item.getId()
										+ " rc="
										+ item
												.getLocalChangeCount()
										+ " rlc="
										+ item
												.getRemoteChangeCount()
										+ "], addFolder failed");
						return new Z7SyncItemResult(opResult);
					}
					newIdRaw[0] = newFolderIdRaw[0];
				} else {
					opResult = m_dataStore.addItem(folderIdentifier, item
							.getItemData(), newIdRaw, newKeyRaw);

					if (Z7Result.Z7_FAILED(opResult)) {
						m_logger
								.warn("[itm="
										+ item.getId()
										+ " rc="
										+ item
												.getLocalChangeCount()
										+ " rlc="
										+ item
												.getRemoteChangeCount()
										+ "], addItem failed");
						return new Z7SyncItemResult(opResult);
					}
				}

				Z7SyncItemIdentifier newId;
				Z7SyncItemChangeKey newKey;

				newId = newIdRaw[0];
				newKey = newKeyRaw[0];

				// The map can only be updated if a change key was returned
				if (newKey != null) {
					// Add/update the map
					Z7Result mapResult = Z7Result.Z7_OK;
					// A Z7_S_QUEUED answer is recorded as a queued add. Such an entry takes the
					// new-item path again when a later add for it arrives.
					mapResult = m_syncMap
							.itemRemotelyAdded(item.getParentFolderId(), item
									.getId(), newId, newKey, newId
									.getDataType(), item.getLocalChangeCount(),
									opResult.equals(Z7Result.Z7_S_QUEUED));
					if (Z7Result.Z7_FAILED(mapResult)) {
						m_logger
								.warn("[itm="
										+ item.getId()
										+ " rc="
										+ item
												.getLocalChangeCount()
										+ " rlc="
										+ item
												.getRemoteChangeCount()
										+ "], itemRemotelyAdded failed, result: "
										+ mapResult);
						return new Z7SyncItemResult(mapResult);
					}
					if (opResult.equals(Z7Result.Z7_S_CONSUMED)) {
						Z7Result itemPrunedResult = m_syncMap.itemPruned(item
								.getId(), true);
						if (Z7Result.Z7_FAILED(itemPrunedResult)) {
							m_logger
									.warn("[itm="
											+ item.getId()
											+ ", failed to mark new item as pruned in sync map; result: "
											+ itemPrunedResult);
							return new Z7SyncItemResult(itemPrunedResult);
						}
					}
				} else {
					// Without a change key the item stays unmapped, yet the data store's result is
					// still returned.
					m_logger
							.warn("Adding a new item did not yield a change key - could not add mapping for the item");
				}
			}

			return new Z7SyncItemResult(opResult);
		}
	}

	/**
	 * Process a changed received item.  The actual processing depends on whether the 
	 * item is a new item or an existing item as represented by the item id.
	 * @param token The processing token to use during the processing procedure
	 * @param item The received item to be processed
	 * @return The result of the processing
	 */
	@Override
	public synchronized Z7SyncItemResult processReceivedItemChange(Object token,
			Z7SyncItem item) {
		Z7SyncItemResult result;
		if (m_logger.isTraceEnabled() && item != null) {
			m_logger
					.trace("Z7SyncContentHandler::processReceivedItemChange called with item id "
							+ item.getId());
		}

		if (item == null) {
			m_logger.warn("Warning, received invalid (null) change item, ignoring.");
			result = new Z7SyncItemResult(Z7Result.Z7_E_SYNC_INVALID_UPDATE);
		} else {
			Z7SyncMapItem mapItem = m_syncMap.getItem(item.getId());
			// An existing map entry takes the new-item path only while it is queued and the change
			// is an add. Every other change to a known item goes to the existing-item handling.
			if (mapItem != null
					&& (!mapItem.isQueued() || (item.getUpdateType() != Z7SyncCommon.Z7_SYNC_OP_ADD))) {
				m_logger
						.info("[itm="
								+ item.getId()
								+ " rc="
								+ item.getLocalChangeCount()
								+ " lrc="
								+ mapItem.getRemoteChangeCount()
								+ " rlc="
								+ item.getRemoteChangeCount()
								+ " lc="
								+ mapItem.getLocalChangeCount()
								+ "], processing received change");
				result = processReceivedItemChangeForExistingItem(token, item,
						mapItem);
			}
			// A new item to process
			else {
				// A change that names a source native id goes straight to the data store through
				// the passthrough path.
				if (item.hasSourceNativeId()) {
					result = processReceivedItemForPassthrough(token, item);
				} else if (item.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_PRUNE
						|| item.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE) {
					m_logger
							.info("[itm="
									+ item.getId()
									+ " rc="
									+ item.getLocalChangeCount()
									+ " rlc="
									+ item.getRemoteChangeCount()
									+ "], got prune or delete for unknown item, ignoring as obsolete");
					// A delete or prune for an item the map does not know counts as success.
					return new Z7SyncItemResult(Z7Result.Z7_OK);
				} else {
					m_logger.info("[itm=" + item.getId() + " rc="
							+ item.getLocalChangeCount() + " rlc="
							+ item.getRemoteChangeCount()
							+ "], processing received change for yet unknown item");
					result = processReceivedItemChangeForNewItem(token, item);
				}
			}
		}

		return result;
	}

	/**
	 * Resets the local sync state and data and requests a full refresh of all
	 * items from the remote endpoint.
	 *
	 * @return Z7_OK on success
	 */
	@Override
	public synchronized Z7Result requestFullItemRefresh() {
		// The map and data store are reset before anything is sent, so a failed send still leaves
		// them empty.
		m_syncMap.resetAll();
		m_dataStore.resetData();

		Z7Result result2 = sendAllCurPackageData(6, 3);
		if (!Z7Result.Z7_FAILED(result2)) {
			// A client restarts its data store change count at 0 before the refresh package
			// captures it.
			if (m_handlerType == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT) {
				m_syncMap.setDataStoreChangeCount(0);
			}

			// A pending type 3 package is reused as the refresh request.
			if (m_curSyncPackage == null) {
				m_curSyncPackage = new Z7SyncPackage(
						this,
						(short) 3,
						1, m_syncMap
								.getDataStoreChangeCount());
			}

			result2 = sendAllCurPackageData(2);
		}
		return result2;
	}

	/**
	 * Clears all sync state and notifies the data store that a full refresh
	 * was requested.
	 * <p>
	 * @return the result of the data store notification
	 */
	@Override
	public synchronized Z7Result sendFullItemRefreshResponse() {
		// Prepare for a full refresh by clearing all sync state.
		m_syncMap.resetAll();
		// Pending transactions, the current batch and the current package are dropped without
		// being ended, so no end-of-transaction send follows for them.
		m_txLog.obliterate();
		m_transactionPendingCount = 0;
		m_changeBatchInProgress = false;
		m_curBatchFolderIdentifier = null;
		m_curSyncPackage = null;
		return m_dataStore.refreshAllRequested();
	}

	@Override
	public synchronized Z7Result sendCheckForUpdatesResponse() {
		return m_dataStore.checkForUpdatesRequested();
	}

	@Override
	public synchronized Z7Result sendPurgeFolderContents(Z7SyncFolderIdentifier folderIdentifier) {
		int[] itemId = new int[1];
		// A folder without a sync id returns the lookup failure and nothing is sent.
		Z7Result nResult = m_syncMap.getSyncIdFromNativeId(folderIdentifier, itemId);
		if (!Z7Result.Z7_FAILED(nResult)) {
			nResult = sendAllCurPackageData(6, 11);
			if (!Z7Result.Z7_FAILED(nResult)) {
				if (m_curSyncPackage == null) {
					m_curSyncPackage = new Z7SyncPackage(this, (short) 11, 2, m_syncMap.getDataStoreChangeCount());
				}
				// The purge item carries only the folder's sync id with counts 0 and data type 1.
				// The call type 2 package is tracked, so its answer arrives in
				// processPurgeFolderContentsResponse and a failed delivery in deliveryFailed.
				m_curSyncPackage.addPackageFlags(
						(short) 1);
				m_curSyncPackage.addItem(new Z7SyncItem(
						0,
						itemId[0], (short) 0, (short) 0,
						(short) 1));
				nResult = sendAllCurPackageData(2);
			}
		}
		return nResult;
	}

	/**
	 * Flushes pending data and sends a check for updates request to the
	 * remote endpoint.
	 *
	 * @return Z7_OK on success
	 */
	@Override
	public synchronized Z7Result checkForUpdates() {
		// Packages of other types are flushed first, then a type 8 package is sent at once. A
		// pending type 8 package is reused.
		Z7Result result = sendAllCurPackageData(6, 8);
		if (!Z7Result.Z7_FAILED(result)) {
			if (m_curSyncPackage == null) {
				m_curSyncPackage = new Z7SyncPackage(this,
						(short) 8,
						1, m_syncMap
								.getDataStoreChangeCount());
			}

			result = sendAllCurPackageData(2);
		}
		return result;
	}

	/**
	 * Begin a set of data store changes. Changes are not flushed for delivery
	 * until the matching endSyncTransaction call. Calls to this method nest
	 * with calls to endSyncTransaction.
	 * <p>
	 * @param batchCountEst
	 *            The estimated number of items that will be committed. Can be
	 *            zero if unknown.
	 * @return Z7_OK
	 */
	@Override
	public synchronized Z7Result beginSyncTransaction(int batchCountEst) {
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("beginSyncTransaction(" + batchCountEst
					+ "), pending(" + m_transactionPendingCount + ")");
		}

		// Only the outermost begin resets the estimates and the priority op and starts a
		// processing pass, while nested begins only add to the estimate. Example: begin(10) then
		// begin(5) leaves an estimate of 15 and a pending count of 2.
		if (!isTransactionPending()) {
			m_curChangeBatchSizeEst = 0;
			m_curBatchCountEst = 0;
			m_highestPriorityTransactionOp = 0;

			// Start a new processing pass
			m_syncMap.beginProcessingPass();
		}

		m_curBatchCountEst += batchCountEst;

		increaseTransactionPendingCount();
		return Z7Result.Z7_OK;
	}

	/**
	 * Flag the current sync package so that no end of items notification is
	 * sent with it.
	 */
	@Override
	public void flagSyncPackageForPartialPoll() {
		if (m_curSyncPackage != null) {
			m_curSyncPackage.flagDontSendEndOfItem();
		}
	}

	/**
	 * End a set of data store changes. Calls to this method nest with calls to
	 * beginSyncTransaction.
	 *
	 * @return Z7_OK
	 */
	@Override
	public Z7Result endSyncTransaction() {
		return endSyncTransaction(false);
	}

	/**
	 * End a set of data store changes. Calls to this method nest with calls to
	 * beginSyncTransaction. When the outermost transaction ends, queued data is
	 * sent.
	 * <p>
	 * @param alwaysSendEndOfItemsNotification
	 *            Set to true to always send the data when the outermost
	 *            transaction ends, even if no items were queued
	 *
	 * @return Z7_OK
	 */
	@Override
	public synchronized Z7Result endSyncTransaction(
			boolean alwaysSendEndOfItemsNotification) {
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("endSyncTransaction() ("
					+ m_transactionPendingCount + ")");
		}

		// This is a one way switch until the data is sent
		if (alwaysSendEndOfItemsNotification) {
			m_alwaysSendEndOfItems = true;
		}

		// The count never drops below zero, and an unmatched end only logs.
		if (isTransactionPending()) {
			// Only the outermost end sends, and only when a change joined a package during the
			// transaction or an end of items is owed.
			if (decreaseTransactionPendingCount() == 0
					&& (m_dataToSendInTransaction || m_alwaysSendEndOfItems)) {
				sendData(true);
				// The flags are cleared as soon as the send is scheduled, not when it completes.
				m_dataToSendInTransaction = false;
				m_dataToSendOrAlreadySentInTransaction = false;
				m_alwaysSendEndOfItems = false;
				m_highestPriorityTransactionOp = 0;
			}
		} else {
			m_logger
					.warn("Warning: endSyncTransaction called when there were no more pending transactions to end");
		}

		return Z7Result.Z7_OK;
	}

	/**
	 * Tracks a nested call to beginSyncTransaction.
	 * <p>
	 * @return The new pending count
	 */
	protected int increaseTransactionPendingCount() {
		return ++m_transactionPendingCount;
	}

	/**
	 * Tracks a nested call to endSyncTransaction.
	 * <p>
	 * @return The new pending count
	 */
	protected int decreaseTransactionPendingCount() {
		return --m_transactionPendingCount;
	}

	/**
	 * See if a transaction is currently open.
	 * <p>
	 * @return true if at least one transaction is pending
	 */
	@Override
	public boolean isTransactionPending() {
		return m_transactionPendingCount > 0;
	}

	/**
	 * See how many packages are pending delivery or app level acknowledgement.
	 * <p>
	 * @return count as an int
	 */
	@Override
	public int getPendingPackagesWaitingForAckCount() {
		return m_pendingPackages.size();
	}

	/**
	 * Begin a batch of data store changes for the given folder. Calls for the
	 * folder of the batch already in progress have no effect and return
	 * Z7_S_NOTHING_TO_DO. Calls do not nest; endChangeBatch ends the batch.
	 * <p>
	 *
	 * @param changeBatchSizeEst
	 *            The estimated number of items that will be committed. Can be
	 *            zero if unknown.
	 * @param folderIdentifier
	 *            The parent folder identifier for the batch.
	 * @return Z7_OK on success, Z7_S_NOTHING_TO_DO if no work done
	 */
	@Override
	public synchronized Z7Result beginChangeBatch(int changeBatchSizeEst,
			Z7SyncFolderIdentifier folderIdentifier) {
		Z7Result result;
		if (m_logger.isTraceEnabled()) {
			m_logger
					.trace("Z7SyncContentHandler::beginChangeBatch("
							+ changeBatchSizeEst + ", " + folderIdentifier
							+ ")");
		}

		// A second begin for the folder already in the batch, or a second general (null folder)
		// begin, changes nothing. A different folder replaces the batch and its estimate without
		// endChangeBatch.
		if (m_changeBatchInProgress
				&& ((m_curBatchFolderIdentifier != null && m_curBatchFolderIdentifier
						.equals(folderIdentifier)) || (m_curBatchFolderIdentifier == null && folderIdentifier == null))) {
			result = Z7Result.Z7_S_NOTHING_TO_DO;
		}
		// Update the currently known batch information...
		else {
			m_curChangeBatchSizeEst = changeBatchSizeEst;
			m_curBatchFolderIdentifier = folderIdentifier;
			m_changeBatchInProgress = true;
			result = Z7Result.Z7_OK;
		}

		return result;
	}

	/**
	 * End the current batch.
	 * <p>
	 *
	 * @return Z7_OK
	 */
	@Override
	public synchronized Z7Result endChangeBatch() {
		if (m_logger.isTraceEnabled()) {
			m_logger.trace("Z7SyncContentHandler::endChangeBatch");
		}

		m_changeBatchInProgress = false;
		m_curBatchFolderIdentifier = null;
		return Z7Result.Z7_OK;
	}

	/**
	 * Get the estimated size of the current change batch
	 *
	 * @return size estimation in total
	 */
	@Override
	public synchronized int getCurChangeBatchSizeEst() {
		return m_curChangeBatchSizeEst;
	}

	/**
	 * Decrease the estimated size of the current change batch, not going
	 * below zero
	 *
	 * @param changeAmount decrease value
	 */
	@Override
	public synchronized void decreaseCurChangeBatchSizeEst(int changeAmount) {
		// Example: an estimate of 3 decreased by 5 ends at 0.
		if ((m_curChangeBatchSizeEst -= changeAmount) < 0) {
			m_curChangeBatchSizeEst = 0;
		}
	}

	/**
	 * Delete the items which haven't been processed during the current
	 * processing pass.
	 *
	 * @param folderIdentifier
	 *            The parent folder of the items being deleted
	 * @return Z7_OK on success, Z7_E_TEMPORARY_FAILURE if the current pass
	 *         had an error
	 */
	@Override
	public synchronized Z7Result deleteUnprocessedItems(
			Z7SyncFolderIdentifier folderIdentifier) {
		Z7Result result = Z7Result.Z7_OK;
		// A folder the map cannot resolve returns that lookup failure and nothing is deleted.
		Iterator iter = m_syncMap.getMapIterator();
		int[] syncFolderId = new int[1];
		Z7Result opResult = m_syncMap.getSyncFolderIdFromNativeFolderId(
				folderIdentifier, syncFolderId);
		if (!Z7Result.Z7_FAILED(opResult)) {
			Z7SyncItemIdentifier[] curId = new Z7SyncItemIdentifier[1];
			int curProcessingId = m_syncMap.getCurProcessingId();

			if (m_logger.isDebugEnabled()) {
				m_logger
						.debug("Deleting items not processed in processing pass "
								+ curProcessingId);
			}

			// Only delete if there was no error during the processing pass
			if (curProcessingId != m_syncMap
					.getLatestProcessPassIdWithError()) {
				while (iter != null && iter.hasNext()) {
					Z7SyncMapItem item = (Z7SyncMapItem) iter.next();

					if (item != null
							&& item.getParentFolderId() == syncFolderId[0]) {
						int lastItemProcessingId = m_syncMap
								.getLastProcessingId(item);

						// Items last seen in an earlier pass that are not already removed are
						// reported as local deletes through itemDeleted, which logs a delete for
						// the remote endpoint.
						if (lastItemProcessingId != curProcessingId
								&& !item.isRemoved()) {
							opResult = m_syncMap.getNativeIdFromSyncId(item
									.getItemId(), curId);
							if (Z7Result.Z7_FAILED(opResult)) {
								// The first failure stops the scan, and items deleted before it
								// stay deleted.
								return opResult;
							} else {
								m_logger.info("Item " + item.getItemId()
										+ " not seen in processing pass "
										+ curProcessingId
										+ ", deleting item");
								opResult = itemDeleted(folderIdentifier,
										curId[0]);
								if (Z7Result.Z7_FAILED(opResult)) {
									return opResult;
								}
							}
						}
					}
				}
			} else {
				opResult = Z7Result.Z7_E_TEMPORARY_FAILURE;
			}
		}

		return opResult;
	}

	/**
	 * Request the data for an item from the remote endpoint. The data arrives
	 * as a response item.
	 * <p>
	 * @param folderIdentifier
	 *            The parent folder of the item
	 * @param identifier
	 *            The native identifier of the item
	 * @param requestedTemplate
	 *            The attributes of the item data to be retrieved
	 * @return Z7_OK if successfully dispatched
	 */
	@Override
	public synchronized Z7Result getRemoteItemData(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier,
			Z7SyncItemData requestedTemplate) {
		// An unknown item or folder id, or a missing map entry, ends in Z7_E_UTILITY_ERROR.
		int[] itemId = new int[1];
		if (Z7Result.Z7_FAILED(m_syncMap.getSyncIdFromNativeId(identifier,
				itemId))) {
			return Z7Result.Z7_E_UTILITY_ERROR;
		} else {
			int[] folderId = new int[1];
			if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(
					folderIdentifier, folderId))) {
				return Z7Result.Z7_E_UTILITY_ERROR;
			} else {
				Z7SyncMapItem info = m_syncMap.getItem(itemId[0]);
				if (info != null) {
					Z7SyncItem item = new Z7SyncItem(folderId[0], itemId[0],
							info.getLocalChangeCount(), info
									.getRemoteChangeCount(), info.getDataType());
					// Sent as update type 4 in a type 6 request package (call type 2). The data
					// comes back later as a response item.
					item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_ITEM_REQUEST);
					item.setItemData(requestedTemplate);
					Z7Result result;
					if (!Z7Result
							.Z7_FAILED(result = sendAllCurPackageData(6, 6))) {
						if (m_curSyncPackage == null) {
							m_curSyncPackage = new Z7SyncPackage(
									this,
									(short) 6,
									2, m_syncMap
											.getDataStoreChangeCount());
						}
						m_curSyncPackage.addItem(item);
						result = sendAllCurPackageData(2);

					}

					return result;
				}
			}
		}

		return Z7Result.Z7_E_UTILITY_ERROR;
	}

	/**
	 * Request a part of an attachment of a synchronized item. Builds the
	 * request template and calls getRemoteItemData.
	 * <p>
	 * @param folderIdentifier The folder containing the item
	 * @param identifier The identifier of the item
	 * @param requestId The request Id set on the requested item data
	 * @param fileName The filename of the target attachment
	 * @param startPos The requested starting position for the data
	 * @param requestedSize The size of the requested data
	 * @param fullSize The full size if known, may be zero if unknown
	 * @param estSize The estimated size if known, may be zero if unknown
	 * @return A result code from the standard set of result codes.
	 */
	@Override
	public synchronized Z7Result getRemoteAttachment(Z7SyncFolderIdentifier folderIdentifier,
				Z7SyncItemIdentifier identifier, int requestId, String fileName, int startPos,
				int requestedSize, int fullSize, int estSize) {
		Z7SyncItemData requestedTemplate = new Z7SyncItemData();
		requestedTemplate.setRequestId(requestId);
		Z7SyncAttachment requestedAttachment = new Z7SyncAttachment();
		requestedAttachment.setFilename(fileName);
		Z7PartialSyncDataInfo requestedInfo = new Z7PartialSyncDataInfo();
		requestedInfo.setStartPos(startPos);
		requestedInfo.setRequestedSize(requestedSize);
		// Zero or negative sizes mean unknown and are left unset.
		if (fullSize > 0) {
			requestedInfo.setFullSize(fullSize);
		}
		if (estSize > 0) {
			requestedInfo.setEstSize(estSize);
		}
		requestedAttachment.setDataInfo(requestedInfo);
		requestedTemplate.addAttachment(requestedAttachment);
		return getRemoteItemData(folderIdentifier, identifier, requestedTemplate);
	}
		
	///////////////////////////////////////////////////////////////////////////
	// Z7SyncDataStore interface methods
	// Z7SyncDataStore dispatches changed data via changed methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Notifies the handler that an item was added in the local data store.
	 * Handled the same way as itemChanged.
	 * <p>
	 * @param folderIdentifier
	 *            The parent folder of the item
	 * @param identifier
	 *            The native identifier of the item
	 * @param changeKey
	 *            The change key of the item
	 * @param newIdentifier
	 *            The new optional (NULL) identifier of the item
	 * @param itemData
	 *            The item data
	 * @param flags
	 *            The change flags, see itemChanged
	 * @return A result code from the standard set of result codes.
	 */
	@Override
	public synchronized Z7Result itemAdded(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItemChangeKey changeKey,
			Z7SyncItemIdentifier newIdentifier, Z7SyncItemData itemData, int flags) {
		return itemChanged(folderIdentifier, identifier, changeKey,
				newIdentifier, itemData, flags);
	}

	/**
	 * Notifies the handler that an item was added or changed in the local
	 * data store. The change is recorded in the sync map and logged for
	 * delivery to the remote endpoint.
	 * <p>
	 * Flag bit 1 forces the change even for pruned or deleted items, bit 2
	 * also forces it for pruned items, bit 4 marks the sent item for a forced
	 * update and bit 8 makes the change silent, so that it is recorded in the
	 * sync map but not sent.
	 *
	 * @param folderIdentifier
	 *            The parent folder of the item
	 * @param identifier
	 *            The native identifier of the item
	 * @param changeKey
	 *            The change key of the item after the change
	 * @param newIdentifier
	 *            The new optional (NULL) identifier of the item
	 * @param itemData
	 *            The item data
	 * @param flags
	 *            The change flags
	 * @return Z7_S_SYNC_ITEM_ADDED or Z7_S_SYNC_ITEM_UPDATED on success, or
	 *         another result code
	 */
	@Override
	public synchronized Z7Result itemChanged(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItemChangeKey changeKey,
			Z7SyncItemIdentifier newIdentifier, Z7SyncItemData itemData, int flags) {
		int[] folderId = new int[1];
		if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(
				folderIdentifier, folderId))) {
			return Z7Result.Z7_E_UTILITY_ERROR;
		} else {
			Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
			int[] itemId = new int[1];
			Z7SyncMapItem info = null;
			if (Z7Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(
					identifier, itemId))) {
				info = m_syncMap.getItem(itemId[0]);
				if (m_logger.isDebugEnabled()) {
					m_logger
							.debug("Existing item, sync ID found in the map "
									+ (info == null ? "-1" : ("" + info
											.getItemId() + " ("
											+ info.getParentFolderId() + ")")));
				}
			} else if (m_logger.isDebugEnabled()) {
				m_logger.debug("New item, sync ID not found in the map");
			}

			Z7SyncItemIdentifier effectiveIdentifier;
			// When a new identifier is given, it is what the map stores for the item.
			if (newIdentifier != null) {
				effectiveIdentifier = newIdentifier;
			} else {
				effectiveIdentifier = identifier;
			}

			// Ignore the local update if configured to do so and the sync
			// map reports that the item was already processed
			if (m_ignoreLocalUpdatesIfAlreadyProcessed
					&& isTransactionPending()
					&& info != null
					&& m_syncMap.shouldIgnoreLocalUpdateForItem(info
							.getItemId())) {
				// Ignoring applies only inside an open transaction and returns Z7_OK rather than
				// an added or updated code.
				result = Z7Result.Z7_OK;
			} else {
				if ((info != null) && info.isPruned()) {
					// Pruned items are only changed when forced, by
					// dissociating the old mapping
					if ((flags & 1) != 0
							|| (flags & 2) != 0) {
						if (m_logger.isDebugEnabled()) {
							m_logger.debug("Forcing update by dissociating "
									+ "the item " + identifier);
						}

						// Flag bit 1 or 2 forces a change to a pruned item, while only bit 1 does
						// so for a deleted item. Dissociation drops the old mapping, so the item
						// is added below under a fresh sync id.
						result = m_syncMap.dissociateItem(identifier);

						// No mapping at this point
						info = null;
					} else {
						if (m_logger.isDebugEnabled()) {
							m_logger.debug("Item: " + itemId[0] + "("
									+ folderId[0]
									+ ") ignoring change for pruned item");
						}

						// Unforced changes to pruned or deleted items return here, before any
						// transaction flag is touched.
						result = Z7Result.Z7_S_NOTHING_TO_DO;
						return result;
					}
				} else if (info != null && info.isDeleted()) {
					// Deleted items are only changed when forced, by
					// dissociating the old mapping
					if ((flags & 1) != 0) {
						if (m_logger.isInfoEnabled()) {
							m_logger.info("Forcing update of deleted item "
									+ "by dissociating " + "the item "
									+ identifier);
						}

						result = m_syncMap.dissociateItem(identifier);

						// No mapping at this point
						info = null;
					} else {
						if (m_logger.isDebugEnabled()) {
							m_logger.debug("Item: " + itemId[0] + "("
									+ folderId[0]
									+ ") ignoring change for deleted item");
						}

						result = Z7Result.Z7_S_NOTHING_TO_DO;
						return result;
					}
				}

				if (Z7Result.Z7_FAILED(result)) {
					if (m_logger.isInfoEnabled()) {
						m_logger.info("Operation failed: " + result);
					}
				} else {
					// A normal item change
					Z7Result addOrUpdate = Z7Result.Z7_S_SYNC_ITEM_UPDATED;
					// Only an entry the map holds as added takes the update path. Any other
					// existing entry is added again under its current sync id.
					if (info != null
							&& info.isAdded()) {
						// The count is read before the map change, so the comparison below tells
						// whether the map counted a new local change.
						short oldLocalChangeCount = info
								.getLocalChangeCount();

						// Flag bits 1 and 8 go to the map as force and silent.
						Z7Result itemChangedResult = m_syncMap
								.itemChanged(
										folderId[0],
										itemId[0],
										effectiveIdentifier,
										changeKey,
										(flags & 1) != 0,
										(flags & 8) != 0);

						if (Z7Result.Z7_FAILED(itemChangedResult)) {
							if (m_logger.isInfoEnabled()) {
								m_logger.info("Update operation failed: "
										+ itemChangedResult);
							}

							result = itemChangedResult;
							return result;
						}

						if (m_logger.isDebugEnabled()) {
							m_logger
									.debug("Item "
											+ itemId[0]
											+ " ("
											+ folderId[0]
											+ ") of type "
											+ (effectiveIdentifier == null ? -1
													: (int) effectiveIdentifier
															.getDataType())
											+ " was changed");
						}

						// Only send an update if the local change count changed
						if (oldLocalChangeCount != info
										.getLocalChangeCount()) {
							// If the map did not raise the count, nothing is logged and result
							// stays Z7_S_NOTHING_TO_DO.
							Z7SyncItem item = new Z7SyncItem(folderId[0],
									itemId[0], info.getLocalChangeCount(),
									info.getRemoteChangeCount(), info
											.getDataType());
							item
									.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_UPDATE);
							item.setItemData(itemData);
							// Flag bit 4 adds update flag 1 to the service's update flags on the
							// sent item.
							if ((flags & 4) != 0) {
								item
										.setUpdateFlags(m_serviceInfo
												.getUpdateFlags()
												| 1);
							}

							// Only queue for change if not silent change
							if ((flags & 8) == 0) {
								if (m_logger.isTraceEnabled()) {
									m_logger.trace("Logging update for item "
											+ item.getId());
								}

								// The tx log entry is what later delivery results, failures and
								// resends act on.
								m_txLog
										.logChange(
												(short) 0,
												item);
								result = sendData(false,
										2);
							}
						}
					} else {
						if (info == null) {
							// Get the new item ID
							result = m_syncMap.getNextSyncId(itemId);
							if (Z7Result.Z7_FAILED(result)) {
								return result;
							}
						}

						Z7Result itemAddedResult = m_syncMap
								.itemAdded(folderId[0], itemId[0],
										effectiveIdentifier, changeKey,
										effectiveIdentifier.getDataType());
						if (Z7Result.Z7_FAILED(itemAddedResult)) {
							if (m_logger.isInfoEnabled()) {
								m_logger.info("Add operation failed: " + itemAddedResult);
							}
							result = itemAddedResult;
							return result;
						}
						addOrUpdate = Z7Result.Z7_S_SYNC_ITEM_ADDED;

						if (m_logger.isDebugEnabled()) {
							m_logger.debug("Item "
									+ itemId[0]
									+ " ("
									+ folderId[0]
									+ ") of type "
									+ (int) effectiveIdentifier.getDataType()
									+ " was added");
						}

						info = m_syncMap.getItem(itemId[0]);
						if (info != null) {
							Z7SyncItem item = new Z7SyncItem(folderId[0],
									itemId[0], info.getLocalChangeCount(),
									info.getRemoteChangeCount(), info
											.getDataType());
							item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_ADD);

							// Only send the item data along if it is complete
							if (itemData != null && itemData.isCompleteObject()) {
								item.setItemData(itemData);
							}
							if ((flags & 4) != 0) {
								item
										.setUpdateFlags(m_serviceInfo
												.getUpdateFlags()
												| 1);
							}

							// Only queue for change if not silent change
							if ((flags & 8) == 0) {
								if (m_logger.isTraceEnabled()) {
									m_logger.trace("Logging add for item "
											+ item.getId());
								}

								m_txLog
										.logChange(
												(short) 0,
												item);
								result = sendData(false,
										1);
							}
						}
					}

					// A change made while no current package exists sets m_dataToSendInTransaction
					// to false. This check runs before result becomes addOrUpdate. An unchanged
					// count therefore leaves the flags alone yet still returns
					// Z7_S_SYNC_ITEM_UPDATED.
					if (!result.equals(Z7Result.Z7_S_NOTHING_TO_DO)
							&& isTransactionPending()) {
						if (m_curSyncPackage == null) {
							m_dataToSendInTransaction = false;
						} else {
							m_dataToSendInTransaction = true;
							m_dataToSendOrAlreadySentInTransaction = true;
						}
					}

					if (!Z7Result.Z7_FAILED(result)) {
						result = addOrUpdate;
					}
				}
			}

			return result;
		}
	}

	/**
	 * Notifies the handler that an item was deleted in the local data store.
	 * The delete is recorded in the sync map and logged for delivery to the
	 * remote endpoint.
	 * <p>
	 * @param folderIdentifier
	 *            The parent folder of the item
	 * @param identifier
	 *            The native identifier of the item
	 * @return A result code from the standard set of result codes,
	 *         Z7_E_NOT_FOUND if the item is not in the sync map
	 */
	@Override
	public synchronized Z7Result itemDeleted(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier) {
		int[] folderId = new int[1];
		if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(
				folderIdentifier, folderId))) {
			return Z7Result.Z7_E_UTILITY_ERROR;
		} else {
			Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
			int[] itemId = new int[1];
			if (Z7Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(
					identifier, itemId))) {
				Z7SyncMapItem info = m_syncMap.getItem(itemId[0]);

				// Ignore the local update if configured to do so and the
				// sync map reports that the item was already processed
				if (m_ignoreLocalUpdatesIfAlreadyProcessed
						&& isTransactionPending()
						&& info != null
						&& m_syncMap.shouldIgnoreLocalUpdateForItem(info
								.getItemId())) {
					result = Z7Result.Z7_OK;
				} else {
					// If the item is already removed then no need to delete it.
					if (info != null && !info.isRemoved()) {
						result = m_syncMap.itemDeleted(itemId[0]);
						if (Z7Result.Z7_FAILED(result)) {
							if (m_logger.isInfoEnabled()) {
								m_logger.info("Delete operation failed: " + result);
							}
							return result;
						}

						Z7SyncItem item = new Z7SyncItem(folderId[0], itemId[0],
								info.getLocalChangeCount(), info
										.getRemoteChangeCount(), info.getDataType());
						item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_DELETE);
						m_txLog.logChange(
								(short) 0,
								item);
						result = sendData(false, 3);
					}

					if (m_logger.isDebugEnabled()) {
						m_logger.debug("Item: " + itemId[0] + " removed");
					}

					if (!result.equals(Z7Result.Z7_S_NOTHING_TO_DO)
							&& isTransactionPending()) {
						if (m_curSyncPackage == null) {
							m_dataToSendInTransaction = false;
						} else {
							m_dataToSendInTransaction = true;
							m_dataToSendOrAlreadySentInTransaction = true;
						}
					}
				}
			} else {
				// An identifier the map does not know gives Z7_E_NOT_FOUND, which the duplicate
				// handling accepts.
				result = Z7Result.Z7_E_NOT_FOUND;
			}

			return result;
		}
	}

	/**
	 * Notifies the handler that an item was pruned in the local data store.
	 * The prune is recorded in the sync map and logged for delivery to the
	 * remote endpoint. For folders, the contents are marked pruned.
	 * <p>
	 * @param folderIdentifier
	 *            The parent folder of the item
	 * @param identifier
	 *            The native identifier of the item
	 * @param discardReason
	 *            The reason for the prune
	 * @return A result code from the standard set of result codes,
	 *         Z7_E_NOT_FOUND if the item is not in the sync map
	 */
	@Override
	public synchronized Z7Result itemPruned(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, short discardReason) {
		int[] folderId = new int[1];
		if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(
				folderIdentifier, folderId))) {
			return Z7Result.Z7_E_UTILITY_ERROR;
		} else {
			Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
			int[] itemId = new int[1];
			if (Z7Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(
					identifier, itemId))) {
				Z7SyncMapItem info = m_syncMap.getItem(itemId[0]);

				// Nothing to do if the item is already removed
				if (info != null && !info.isRemoved()) {
					// A folder prune marks its non-folder contents pruned and records a plain
					// change for the folder itself. A failure while marking the contents is not
					// returned.
					if (info.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
						markContentsPruned(itemId[0]);

						result = m_syncMap.itemChanged(folderId[0], itemId[0],
								null, null);
						if (Z7Result.Z7_FAILED(result)) {
							if (m_logger.isInfoEnabled()) {
								m_logger.info("Update operation failed: "
										+ result);
							}

							return result;
						}
					}
					else {
						result = m_syncMap.itemPruned(itemId[0], false);

						if (Z7Result.Z7_FAILED(result)) {
							if (m_logger.isInfoEnabled()) {
								m_logger.info("Prune operation failed: "
										+ result);
							}

							return result;
						}
					}

					Z7SyncItem item = new Z7SyncItem(folderId[0], itemId[0],
							info.getLocalChangeCount(), info
									.getRemoteChangeCount(), info.getDataType());
					// Folders and items alike send a prune (6) change to the remote endpoint.
					item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_PRUNE);
					m_txLog.logChange(
							(short) 0,
							item);
					result = sendData(false, 6);
				}

				if (m_logger.isDebugEnabled()) {
					m_logger.debug("Item: " + itemId[0] + " pruned");
				}

				if (!result.equals(Z7Result.Z7_S_NOTHING_TO_DO)
						&& isTransactionPending()) {
					if (m_curSyncPackage == null) {
						m_dataToSendInTransaction = false;
					} else {
						m_dataToSendInTransaction = true;
						m_dataToSendOrAlreadySentInTransaction = true;
					}
				}
			} else {
				result = Z7Result.Z7_E_NOT_FOUND;
			}

			return result;
		}
	}

	/**
	 * Notifies the handler that a folder was added or changed. Predefined
	 * folders are ignored.
	 * <p>
	 * @param parentFolderIdentifier
	 *            the parent folder of the folder
	 * @param folderIdentifier
	 *            the folder to operate on
	 * @param changeKey
	 *            the change key for the folder after the change
	 * @param newFolderIdentifier
	 *            the new folder identifier for this operation
	 * @param itemData
	 *            an object representing fields for this folder
	 * @return A result code from the standard set of result codes.
	 */
	@Override
	public synchronized Z7Result folderChanged(
			Z7SyncFolderIdentifier parentFolderIdentifier,
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemChangeKey changeKey,
			Z7SyncFolderIdentifier newFolderIdentifier, Z7Folder itemData) {
		// Predefined folders never reach the sync map.
		if (folderIdentifier.isFolderPredefined()) {
			return Z7Result.Z7_S_NOTHING_TO_DO;
		} else {
			return itemChanged(parentFolderIdentifier, folderIdentifier,
					changeKey, newFolderIdentifier, itemData, 0);
		}
	}

	/**
	 * Notifies the handler that a folder was deleted. The contents of the
	 * folder are marked deleted first.
	 * <p>
	 * @param folderIdentifier
	 *            the folder to operate on
	 * @return Z7_E_NOT_FOUND if the folder is not found or any other Z7Result
	 *         code
	 */
	@Override
	public synchronized Z7Result folderDeleted(
			Z7SyncFolderIdentifier folderIdentifier) {
		Z7Result result;
		int[] folderId = new int[1];
		if (m_syncMap.getSyncFolderIdFromNativeFolderId(folderIdentifier,
				folderId).equals(Z7Result.Z7_OK)) {
			Z7SyncMapItem item = m_syncMap.getItem(folderId[0]);
			if (item != null) {
				boolean folderAlreadyRemoved = item.isRemoved();
				// Contents are marked deleted as local changes only on the first delete. An
				// already removed folder goes straight to itemDeleted, which then has nothing to
				// do.
				if (!folderAlreadyRemoved) {
					// Mark the items in the folder deleted
					result = markContentsDeleted(item.getItemId(),
							true);
					if (Z7Result.Z7_FAILED(result)) {
						if (m_logger.isInfoEnabled()) {
							m_logger
									.info("Unable to recursively mark items for deletion "
											+ "for folder id:"
											+ folderIdentifier
											+ "; "
											+ result);
						}
						return result;
					}
				}
				
				return itemDeleted(null, folderIdentifier);
			}
		}

		// A folder with no map entry, or whose lookup returns anything other than exactly Z7_OK,
		// is Z7_E_NOT_FOUND.
		result = Z7Result.Z7_E_NOT_FOUND;
		return result;
	}

	/**
	 * Notifies the handler that a folder was pruned.
	 * <p>
	 * @param folderIdentifier
	 *            the folder to operate on
	 * @param reason The reason for the prune
	 * @return Z7_E_NOT_FOUND if the folder is not found, otherwise the result
	 *         of itemPruned
	 */
	public synchronized Z7Result folderPruned(
			Z7SyncFolderIdentifier folderIdentifier, short reason) {
		return itemPruned(null, folderIdentifier, reason);
	}

	////////////////////////////////////////////////////////////////
	// Z7SyncDataStore methods for dispatching queued result changes
	////////////////////////////////////////////////////////////////

	/**
	 * Notifies the handler that a queued update of an item has finished. The
	 * sync map is updated and the result is sent to the remote endpoint.
	 * <p>
	 *
	 * @param identifier
	 *            The native identifier of the item
	 * @param changeKey
	 *            The native change key for the item or null
	 * @param newIdentifier
	 *            An optional updated identifier for the item or null
	 * @param result
	 *            The result of the queued update.
	 * 
	 * @return Z7_OK if the result was sent, Z7_E_NOT_FOUND if the item is
	 *         unknown, or a failure value.
	 */
	@Override
	public synchronized Z7Result queuedUpdateFinished(Z7SyncItemIdentifier identifier,
			Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier newIdentifier, Z7Result result) {
		Z7SyncMapItem info = m_syncMap.getItem(identifier);
		if (info == null) {
			return Z7Result.Z7_E_NOT_FOUND;
		} else {
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("Z7SyncContentHandler::queuedUpdateFinished() - "
						+ "Item: " + info.getItemId() + " update finished");
			}

			// Build the result to send for the item
			Z7SyncItem item = new Z7SyncItem(info.getParentFolderId(), info
					.getItemId(), info.getLocalChangeCount(), info
					.getRemoteChangeCount(), info.getDataType());
			// The result goes back as an item of update type 7 carrying the queued update's
			// result.
			item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_STATUS);

			Z7SyncItemResult itemResult = new Z7SyncItemResult(result);
			itemResult.copyItemPropertiesForResult(item);
			List[] itemResultList = new List[] { new ArrayList() };
			itemResultList[0].add(itemResult);

			// Notify map depending on result...
			if (result.equals(Z7Result.Z7_S_CONSUMED)) {
				// Consumed marks the item pruned and Z7_OK records it as moved. Any other result
				// only adjusts the id or key below.
				result = m_syncMap.itemPruned(info.getItemId(), true);

				if (Z7Result.Z7_FAILED(result)) {
					if (m_logger.isInfoEnabled()) {
						m_logger.info("Prune operation failed: " + result);
					}

					return result;
				}
			} else if (result.equals(Z7Result.Z7_OK)) {
				result = m_syncMap.itemMoved(info.getItemId(), true);

				if (Z7Result.Z7_FAILED(result)) {
					if (m_logger.isInfoEnabled()) {
						m_logger.info("Moved operation failed: " + result);
					}

					return result;
				}
			}

			// Update the map with the new identifier or change key, if any
			if (newIdentifier != null || changeKey != null) {
				// Passed as non-forced and silent, the same two arguments itemChanged derives from
				// flag bits 1 and 8.
				Z7Result itemChangedResult = m_syncMap.itemChanged(
						info.getParentFolderId(), info.getItemId(),
						newIdentifier, changeKey, false, true);
				if (Z7Result.Z7_FAILED(itemChangedResult)) {
					if (m_logger.isInfoEnabled()) {
						m_logger.info("Update operation failed: " + itemChangedResult);
					}

					return itemChangedResult;
				}
			}

			// Sent with no token, so the results package uses call type 4 and expects no answer.
			sendSyncItemResults(null, itemResultList);
			return Z7Result.Z7_OK;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Z7SyncContentHandlerImpl methods for sync operations
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Flush all data up to the point that this method is called by
	 * repeatedly calling sendCurPackage until no more data can be sent.
	 * <p>
	 * @param sendFlags
	 *            The flags to be used for sending
	 * @param packageType
	 *            The package type passed on to sendCurPackage
	 * @return Z7_OK if successful
	 */
	@Override
	public synchronized Z7Result sendAllCurPackageData(int sendFlags,
			int packageType) {
		Z7Result[] result = { Z7Result.Z7_E_UTILITY_ERROR };
		// Loops while sendCurPackage reports more data and stops at the first failure. With bit 2
		// set, each pass sends one package.
		while (sendCurPackage(result, sendFlags, packageType)) {
			if (Z7Result.Z7_FAILED(result[0])) {
				return result[0];
			}
		}

		return result[0];
	}

	/**
	 * Flush all data up to the point that this method is called by
	 * repeatedly calling sendCurPackage until no more data can be sent.
	 * <p>
	 * @param sendFlags
	 *            The flags to be used for sending
	 * @return Z7_OK if successful
	 */
	public synchronized Z7Result sendAllCurPackageData(int sendFlags) {
		return sendAllCurPackageData(sendFlags, 0);
	}

	/**
	 * Submit the current package to the transport layer.
	 * <p>
	 * @param outResult
	 *            The array (length one so it can be treated as an out
	 *            parameter) that holds the result of this method
	 * @param sendFlags
	 *            The flags to use for sending data
	 * @param packageType
	 *            If send flag bit 4 is set, the current package is only sent
	 *            if its type differs from packageType
	 * @return true if there is more data to send
	 */
	@Override
	public synchronized boolean sendCurPackage(Z7Result[] outResult,
			int sendFlags, int packageType) {
		boolean[] moreToSend = { false };

		// outResult always starts as Z7_OK here, so sendAllCurPackageData never hands back its
		// initial Z7_E_UTILITY_ERROR.
		outResult[0] = Z7Result.Z7_OK;

		// Flag bit 4 turns the call into a flush of other types. A current package whose type
		// equals packageType is left alone so the caller can append to it. Example: flags 6 with
		// packageType 2 sends a pending type 5 package but keeps a pending type 2 one.
		if (m_curSyncPackage != null
				&& (((sendFlags & 4) == 0) || ((sendFlags & 4) != 0 && m_curSyncPackage
						.getPackageType() != packageType))) {
			if (Z7Result.Z7_SUCCEEDED(outResult[0] = m_curSyncPackage
					.prepareForSend(moreToSend))) {
				// Bits 1 and 2 together discard a package that holds no items instead of sending
				// it. Bit 2 without bit 1 sends even an empty package, which sendPendingChanges
				// relies on when an end of items is owed.
				if (((sendFlags & 1) != 0) && ((sendFlags & 2) != 0)
						&& m_curSyncPackage.getItemList().size() == 0) {
					m_curSyncPackage = null;

					// Done, everything has been sent
					moreToSend[0] = false;
				} else if ((sendFlags & 2) != 0
						|| (((sendFlags & 2) == 0) && m_curSyncPackage
								.reachedThresholdSize())) {
					// Send the package
					Z7SyncPackage curSyncPackage = m_curSyncPackage;
					// Without bit 2 the package is sent only once it has reached its threshold
					// size, and otherwise it stays current and keeps collecting items. The field
					// is cleared before the transport calls, so anything added meanwhile starts a
					// new package.
					m_curSyncPackage = null;
					// Call type 3 answers an earlier request. It goes out with the originating
					// token and is never put in m_pendingPackages, so no delivery callback,
					// failure handling or resend applies to it.
					if (curSyncPackage.getCallType() == 3) {
						// Send as a response with the originating token
						curSyncPackage.dumpToLog(m_serviceInfo, true,
								m_serviceInfo.getDestinationAddress(), false,
								(sendFlags & 2) != 0);

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						curSyncPackage.serialize(out);
						byte[] bytes = out.toByteArray();

						outResult[0] = m_serviceInfo.getTransport()
								.sendResponse(
										m_serviceInfo.getLocalInstanceId(),
										m_serviceInfo.getDestinationAddress(),
										m_serviceInfo.getServiceContentInfo()
												.getContentId(),
										curSyncPackage.getPackageType(),
										bytes, curSyncPackage.getToken(),
										false, (byte) 1);
					} else {
						// The package's hash code, boxed as an Integer, is the delivery token.
						// m_pendingPackages is keyed by it, and sendFailed and sendTimedOut cast
						// the token back to Integer.
						Integer token = new Integer(curSyncPackage.hashCode());

						// Track the package until it is acknowledged, unless
						// no result is expected
						if (curSyncPackage.getCallType() != 4) {
							// Only packages that expect a result are tracked. Call type 4 is sent
							// with neither observer nor token, so a failed send of it never
							// reaches deliveryFailed.
							m_pendingPackages.put(token, curSyncPackage);

							// Notify the data store to track the pending
							// delivery
							m_dataStore.dataDeliveryPending(curSyncPackage
									.getPackageType(), token);
						}

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						curSyncPackage.serialize(out);
						byte[] bytes = out.toByteArray();

						// Enable the trigger if the update package contains an add
						boolean enableTrigger = false;
						// Only update packages (type 2) are scanned for an add, and the service
						// info has the final say on the trigger either way.
						if (curSyncPackage.getPackageType() == 2) {
							for (int i = 0; i < curSyncPackage.getItemList()
									.size(); i++) {
								Z7SyncItem syncItem = new Z7SyncItem(
										(IntArrayMap) curSyncPackage
												.getItemList().get(i));
								if (syncItem.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD) {
									enableTrigger = true;
									break;
								}
							}
						}
						enableTrigger = m_serviceInfo
								.shouldEnableTrigger(curSyncPackage,
										enableTrigger);

						curSyncPackage.dumpToLog(m_serviceInfo, true,
								m_serviceInfo.getDestinationAddress(),
								enableTrigger,
								(sendFlags & 2) != 0);

						// Call type 2 goes out as a request that the remote endpoint answers.
						// Every other call type here goes out as plain data.
						if (curSyncPackage.getCallType() == 2) {
							outResult[0] = m_serviceInfo
									.getTransport()
									.sendRequest(
											m_serviceInfo
													.getLocalInstanceId(),
											m_serviceInfo
													.getDestinationAddress(),
											m_serviceInfo
													.getServiceContentInfo()
													.getContentId(),
											curSyncPackage.getPackageType(),
											bytes,
											getTransportDeliveryObserver(),
											token,
											false,
											(byte) 1, 
											enableTrigger);
						} else {
							outResult[0] = m_serviceInfo
									.getTransport()
									.sendData(
											m_serviceInfo
													.getLocalInstanceId(),
											m_serviceInfo
													.getDestinationAddress(),
											m_serviceInfo
													.getServiceContentInfo()
													.getContentId(),
											curSyncPackage.getPackageType(),
											bytes,
											(curSyncPackage.getCallType() == 4) ? null
													: getTransportDeliveryObserver(),
											(curSyncPackage.getCallType() == 4) ? null
													: token, false, false,
											(byte) 1, enableTrigger);
						}

						// A failed transport call stops the flush loop and runs the failure
						// handling at once, which takes the package back out of m_pendingPackages.
						if (Z7Result.Z7_FAILED(outResult[0])) {
							moreToSend[0] = false;

							if (curSyncPackage.getCallType() != 4) {
								deliveryFailed(token, outResult[0]);
							}
						}
					}
				}
			} else {
				m_logger.warn("Error preparing changes for sending");
				// When preparation fails the package is dropped. Packages that expect a result are
				// first registered as pending, so deliveryFailed finds them and applies the usual
				// keep-or-purge rules to their items.
				Z7SyncPackage curSyncPackage = m_curSyncPackage;
				m_curSyncPackage = null;
				moreToSend[0] = false;

				// Report the failure for packages that expect a result
				if ((curSyncPackage.getCallType() != 3)
						&& (curSyncPackage.getCallType() != 4)) {
					Integer token = new Integer(curSyncPackage.hashCode());
					m_pendingPackages.put(token, curSyncPackage);

					// Notify the data store to track the pending delivery
					m_dataStore.dataDeliveryPending(curSyncPackage
							.getPackageType(), token);
					deliveryFailed(token, outResult[0]);
				}
			}
		}

		return moreToSend[0];
	}

	/**
	 * Submit the current package to the transport layer.
	 * <p>
	 * @param outResult
	 *            The array (length one so it can be treated as an out
	 *            parameter) that holds the result of this method
	 * @param sendFlags
	 *            The flags to use for sending data
	 * @return true if there is more data to send
	 */
	public synchronized boolean sendCurPackage(Z7Result[] outResult,
			int sendFlags) {
		return sendCurPackage(outResult, sendFlags,
				0);
	}

	/**
	 * Schedules a send of the pending data.
	 * <p>
	 * @param force
	 *            If set to true, forces the send
	 * @return Z7_OK
	 */
	@Override
	public Z7Result sendData(boolean force) {
		return sendData(force, 0);
	}

	/**
	 * Records the operation as the highest priority operation of the pending
	 * transactions where it takes precedence, then schedules a send of the
	 * pending data.
	 * <p>
	 * @param force
	 *            If set to true, forces the send
	 * @param currentSyncChangeOp
	 *            The operation causing the send, or 0 if none
	 * @return Z7_OK
	 */
	@Override
	public synchronized Z7Result sendData(boolean force, int currentSyncChangeOp) {
		// Lower operation values take precedence, except that a prune (6)
		// never replaces another operation
		if (currentSyncChangeOp != 0
				&& (m_highestPriorityTransactionOp == 0
						|| (currentSyncChangeOp < m_highestPriorityTransactionOp && currentSyncChangeOp != 6)
						|| m_highestPriorityTransactionOp == 6)) {
			// Examples: with nothing recorded any op is taken, 3 then 2 keeps 2, 2 then 6 keeps 2,
			// and 6 then 3 keeps 3. The value is reset when the outermost transaction sends and at
			// the next outermost begin.
			m_highestPriorityTransactionOp = currentSyncChangeOp;
		}
		// This only schedules the send, with force passed to the service info. The result is Z7_OK
		// whatever happens later.
		m_serviceInfo.scheduleSend(force);
		return Z7Result.Z7_OK;
	}

	/**
	 * Sends the pending changes to the remote endpoint.
	 * <p>
	 * @param force
	 *            If set to true, the current package is finished even while a
	 *            transaction is pending
	 * @return true if there is more data to send
	 */
	@Override
	public synchronized boolean sendPendingChanges(boolean force) {
		boolean sent = false;
		// Packages of other types are flushed first, so pending changes always go out in a type 2
		// package.
		Z7Result[] result = { sendAllCurPackageData(6, 2) };
		if (!Z7Result.Z7_FAILED(result[0])) {
			if (m_curSyncPackage == null) {
				// A fresh update package gets package flag 1 when the service has transport RPC
				// integration enabled.
				if ((m_curSyncPackage = new Z7SyncPackage(this,
						(short) 2,
						2, m_syncMap
								.getDataStoreChangeCount())) == null) {
					return sent;
				} else if (m_serviceInfo.transportRpcIntegrationEnabled()) {
					m_curSyncPackage
							.addPackageFlags((short) 1);
				}
			}

			// Flag 1 discards an empty package, but once an end of items is owed and no
			// transaction is open it is dropped so even an empty package goes out. Flag 2 sends
			// now. While a transaction is open only force adds it, and otherwise the package waits
			// for its threshold size. Example: no transaction with m_alwaysSendEndOfItems set
			// gives flags 2, while an open transaction without force gives flags 1.
			int flags = 1;
			if (m_alwaysSendEndOfItems && !isTransactionPending()) {
				flags = 0;
			}
			if (force || !isTransactionPending()) {
				flags |= 2;
			}

			sent = sendCurPackage(result, flags);
		}

		return sent;
	}

	/**
	 * Send the results for all items gathered in the list to the remote
	 * endpoint.
	 * <p>
	 * @param token The token to use for the send operation or NULL if none 
	 * @param itemResultList The list of item results to send
	 * @return false
	 */
	@Override
	public synchronized boolean sendSyncItemResults(Object token,
			List[] itemResultList) {
		if (itemResultList[0] != null) {
			// Send pending items first
			Z7Result result = sendAllCurPackageData(6, 5);
			// The flush above sends packages of other types, so the results join or start a type 5
			// package.
			if (!Z7Result.Z7_FAILED(result)) {
				if (m_curSyncPackage == null) {
					// With a token the results answer the originating request as call type 3.
					// Without one they go out as call type 4, which expects no result and is not
					// tracked.
					if ((m_curSyncPackage = new Z7SyncPackage(this,
							(short) 5, (token != null) ? 3
									: 4, m_syncMap
									.getDataStoreChangeCount())) == null) {
						return false;
					}
					m_curSyncPackage.setToken(token);

					// Add all items
					int count = itemResultList[0].size();
					for (int i = 0; i < count; i++) {
						m_curSyncPackage
								.addItem(new Z7SyncItem(
										(IntArrayMap) itemResultList[0].get(i)));
					}
				}

				// Flag 2 sends the results package right away.
				sendAllCurPackageData(2);
			}
		}

		// Always false, so the loop in sendAllSyncItemResultsIfNeeded runs exactly once.
		return false;
	}

	/**
	 * Handle a delivery failure for a pending package. Depending on the data
	 * store and m_keepData, the changes are either kept for resending or
	 * removed.
	 * <p>
	 * @param token
	 *            The token associated with the data being delivered
	 * @param error
	 *            The error that caused the failure
	 */
	protected synchronized void deliveryFailed(Object token, Z7Result error) {
		if (Z7Result.Z7_IS_TRANSPORT_NACK(error)) {
			m_logger.info("Delivering data (" + token
					+ ") failed on a transport level with error code "
					+ (int) Z7Result.Z7_GET_TRANSPORT_NACK_REASON_CODE(error));
		} else {
			m_logger.info("Delivering data (" + token
					+ ") failed with error code " + error);
		}

		// The package is taken out first. A second failure report for the same token finds nothing
		// and only notifies observers with a null package and type 0.
		Z7SyncPackage syncPackage = (Z7SyncPackage) m_pendingPackages
				.remove(token);
		boolean resendRequired = false;

		if (syncPackage != null) {
			List itemList = syncPackage.getItemList();
			// Purge requests are not handled via sync change items
			if (syncPackage.getPackageType() == 11) {
				// Purge packages (type 11) carry folders rather than logged changes. For a request
				// (call type 2) each resolvable folder's purge is reported to the data store with
				// the error. The method then returns without the observer and package
				// notifications below.
				if (syncPackage.getCallType() == 2) {
					for (int i = 0; itemList != null && i < itemList.size(); i++) {
						Z7SyncItem item = new Z7SyncItem(
								(IntArrayMap) itemList.get(i));
						Z7SyncFolderIdentifier[] folderIdentifier = new Z7SyncFolderIdentifier[1];
						m_syncMap.getNativeFolderIdFromSyncFolderId(item
								.getId(), folderIdentifier);
						if (folderIdentifier[0] != null) {
							m_dataStore.remotePurgeFolderContentsCompleted(
									folderIdentifier[0], error);
						}
					}
				}
				return;
			}

			for (int i = 0; i < itemList.size(); i++) {
				Z7SyncItem item = (Z7SyncItem) itemList.get(i);
				if (item != null) {
					// Keep the change for resending only if the data store
					// did not handle the failure and data is to be kept
					if (!itemDataDeliveryNotification(item, error)
							&& m_keepData) {
						// A change is kept only when the data store did not handle the failure and
						// m_keepData is set. Only update packages (type 2) have tx log entries to
						// queue for resend.
						if (syncPackage.getPackageType() == 2) {
							// Queue the change to be resent
							m_txLog.setState(
									(short) 0,
									item,
									1,
									0);
							resendRequired = true;
						}
					} else {
						if (syncPackage.getPackageType() == 2) {
							m_txLog.removeChange(
									(short) 0,
									item,
									0);
						}

						// The map's pending change is dropped for every item that is not kept,
						// whatever the package type.
						m_syncMap.removePendingChanges(item.getId());
					}
				}
			}
		}

		// Notify the observer after all items have been dealt with
		short packageType = 0;
		if (syncPackage != null) {
			packageType = syncPackage.getPackageType();
		}
		// Observers and the data store hear about the package only after every item is settled.
		// With no matching package they get null and type 0.
		notifyObserverSyncPackageDeliveryNotification(syncPackage, error);
		m_dataStore.packageDataDeliveryNotification(packageType, token, error);

		// A resend is scheduled only when at least one change was kept.
		if (resendRequired) {
			m_serviceInfo.scheduleResend(error);
		}
	}

	/**
	 * Notifies the data store of the delivery result of an item.
	 *
	 * @param item
	 *            The item to process
	 * @param error
	 *            The delivery result
	 * @return the data store's answer, or true if the item or its folder
	 *         cannot be resolved
	 */
	protected synchronized boolean itemDataDeliveryNotification(
			Z7SyncItem item, Z7Result error) {
		// Defaults to true. An item whose sync id or parent folder no longer maps to a native id
		// counts as handled, and callers close out its change.
		boolean delivered = true;
		Z7SyncItemIdentifier[] identifier = new Z7SyncItemIdentifier[1];

		if (!Z7Result.Z7_FAILED(m_syncMap.getNativeIdFromSyncId(
				item.getId(), identifier))) {
			Z7SyncFolderIdentifier[] folderIdentifier = new Z7SyncFolderIdentifier[1];

			if (!Z7Result.Z7_FAILED(m_syncMap
					.getNativeFolderIdFromSyncFolderId(item
							.getParentFolderId(), folderIdentifier))) {
				delivered = m_dataStore.itemDataDeliveryNotification(
						folderIdentifier[0], identifier[0],
						item, error);
			}
		}

		return delivered;
	}

	/**
	 * Retrieve the sync map associated with this content handler
	 *
	 * @return A reference to the sync map
	 */
	@Override
	public Z7SyncMap getSyncMap() {
		return m_syncMap;
	}

	/**
	 * Retrieve the data store associated with this content handler
	 *
	 * @return A reference to the data store
	 */
	@Override
	public Z7SyncDataStore getDataStore() {
		return m_dataStore;
	}

	/**
	 * Retrieve the service info associated with this content handler
	 *
	 * @return A reference to the service info object
	 */
	@Override
	public Z7SyncServiceInfo getServiceInfo() {
		return m_serviceInfo;
	}

	/**
	 * Retrieve the transaction log associated with this content handler
	 *
	 * @return A reference to the transaction log
	 */
	@Override
	public Z7SyncTxLog getTxLog() {
		return m_txLog;
	}

	/**
	 * Retrieve the handler type for the content handler
	 *
	 * @return The handler type
	 */
	@Override
	public int getHandlerType() {
		return m_handlerType;
	}

	///////////////////////////////////////////////////////////////////////////
	// com.pelvitec.transport.Z7TransportDeliveryObserver methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Called when a packet has been delivered at the transport level. The
	 * package is processed as delivered unless it requires an application
	 * level acknowledgement.
	 *
	 * @param source
	 *            The address of the remote endpoint
	 * @param token
	 *            The token that was passed in when sending
	 */
	@Override
	public synchronized void sendSucceeded(Z7TransportAddress source,
			Object token) {
		if (m_logger.isTraceEnabled()) {
			m_logger.trace("Delivering data for " + source + ", token " + token
					+ " succeeded at packet level, "
					+ "waiting for app level ack message before processes as "
					+ "successful");
		}
		// A transport success carries no item results. Packages needing an app-level ack therefore
		// stay pending until their results arrive.
		processReceivedItemResults(token, null);
	}

	/**
	 * Process the item results for a pending package. Without a results
	 * package, all items of the pending package are treated as delivered
	 * unless the package requires an application level acknowledgement.
	 * <p>
	 * @param token
	 *            The token associated with the pending package
	 * @param resultsPackage
	 *            The package with the results for the items, or null
	 * @return false if the package still awaits an application level
	 *         acknowledgement, true otherwise
	 */
	@Override
	public synchronized boolean processReceivedItemResults(Object token,
			Z7SyncPackage resultsPackage) {
		Z7SyncPackage syncPackage;
		if (token != null) {
			syncPackage = (Z7SyncPackage) m_pendingPackages.get(token);
		} else {
			syncPackage = null;
		}

		// A transport-level success arrives here with no results package. A package that needs an
		// application-level acknowledgement then stays in m_pendingPackages, and false tells the
		// caller it is still pending.
		if (syncPackage != null && syncPackage.requiresAppAck()
				&& resultsPackage == null) {
			return false;
		} else {
			if (token != null) {
				// From here on the package has left the pending map. A later delivery failure for
				// the same token finds no package and only notifies observers with null and the
				// data store with package type 0.
				syncPackage = (Z7SyncPackage) m_pendingPackages.remove(token);
			}

			boolean bResendsRequired = false;
			if (syncPackage != null) {
				List itemList = syncPackage.getItemList();
				List resultList;
				Z7Result packageDeliveryResult = Z7Result.Z7_OK;

				if (resultsPackage != null) {
					resultList = resultsPackage.getItemResultList();
				} else { // no results package, treat all items as successes
					// Without a results package the sent items stand in for results and
					// receivedResult stays Z7_OK, so every item counts as delivered.
					resultList = itemList;
				}

				int count = resultList.size();
				for (int i = 0; i < count; i++) {
					Z7SyncItem item = new Z7SyncItem(
							(IntArrayMap) resultList.get(i));
					if (item != null) {
						Z7Result receivedResult = Z7Result.Z7_OK, normalizedReceivedResult;
						Z7SyncItemResult resultItem = null;

						if (resultsPackage != null) {
							resultItem = new Z7SyncItemResult(item);
							receivedResult = resultItem.getResult();

							// Find the original item of the result, skip the
							// result if not found
							int j = 0;
							int itemCount = itemList.size();
							for (; j < itemCount; j++) {
								Z7SyncItem origItem = new Z7SyncItem(
										(IntArrayMap) itemList.get(j));
								// A result matches its original only when the id, the parent
								// folder and both change counts agree. A result for an older or
								// newer change of the same item is skipped as unknown.
								if (origItem != null
										&& origItem.getId() == item.getId()
										&& origItem.getParentFolderId() == item
												.getParentFolderId()
										&& origItem.getLocalChangeCount() == item
												.getLocalChangeCount()
										&& origItem.getRemoteChangeCount() == item
												.getRemoteChangeCount()) {
									// The steps below work on the original item rather than on the
									// result copy, so the tx log removal and the data store
									// notification see the change as it was sent.
									item = origItem;
									break;
								}
							}

							if (j == itemCount) {
								m_logger.warn("Received result for item ("
										+ item.getId()
										+ ") for a change we no longer have");
								continue; // the outer loop
							}
						}

						boolean bResendUpdate = false;
							
						// Results that need no further handling are treated as success
						normalizedReceivedResult = receivedResult;

						// Conflict resolved, old update and invalid update need nothing more from
						// this side. They count as success for the tx log and sync map below,
						// while receivedResult keeps the original code for the consumed check.
						if (receivedResult.equals(Z7Result.Z7_E_SYNC_CONFLICT_RESOLVED)) {
							m_logger
									.info("Remote endpoint resolved conflict for item "
											+ item.getId());
							normalizedReceivedResult = Z7Result.Z7_OK;
						} else if (receivedResult.equals(Z7Result.Z7_E_SYNC_CONFLICT_DETECTED)) {
							// The remote endpoint detected a conflict; take
							//	over its change count and resend the local change
							Z7SyncItem conflictItem = resultItem.getRemoteItem();
							if (conflictItem != null) {
								Z7SyncMapItem mapItem = m_syncMap.getItem(item.getId());
								// The remote endpoint rejected the change as conflicting and sent
								// its own change count. Only when that count is ahead of the map's
								// remote count does the map take it over and the tx log entry get
								// reset to resend the local version. bResendUpdate then skips the
								// per-item bookkeeping so the change stays in the log. Example:
								// map remote count 4 and conflict count 6 moves the map to 6 and
								// resends. With 6 and 6 nothing is reset and the item is handled
								// as a plain success.
								if (mapItem != null && mapItem.getRemoteChangeCount() < conflictItem.getLocalChangeCount()) {
									m_syncMap.itemRemotelyChanged(
											mapItem.getParentFolderId(),
											mapItem.getItemId(),
											mapItem.getNativeId(),
											mapItem.getLatestItem().m_changeKey,
											conflictItem.getLocalChangeCount());
									m_txLog.resetForResendToRemote((short) 0, 
											mapItem.getItemId(), conflictItem.getLocalChangeCount());
									bResendUpdate = true;
									bResendsRequired = true;
								}
							}
							normalizedReceivedResult = Z7Result.Z7_OK;
						} else if (receivedResult.equals(Z7Result.Z7_E_SYNC_OLD_UDPATE)) {
							m_logger
									.info("Remote endpoint received old update for item "
											+ item.getId());
							normalizedReceivedResult = Z7Result.Z7_OK;
						} else if (receivedResult.equals(Z7Result.Z7_E_SYNC_INVALID_UPDATE)) {
							m_logger
									.info("Remote endpoint received an invalid update for item  "
											+ item.getId()
											+ ".  We should really do something more such as force a full refresh.");
							normalizedReceivedResult = Z7Result.Z7_OK;
						}
	
						if (!bResendUpdate) {
							// The counter is taken out on every handled result and put back only
							// after an unhandled failure below. A success, or a failure the data
							// store handled, therefore clears it.
							Integer temporaryErrorCountInt = (Integer)m_temporaryErrorCount.remove(new Integer(item.getId()));
							int temporaryErrorCount = temporaryErrorCountInt != null ? temporaryErrorCountInt : 0;
							
							// After too many failures for the same item,
							//	treat the failure as permanent
							if (Z7Result.Z7_FAILED(normalizedReceivedResult) && 
									(temporaryErrorCount >= m_serviceInfo.getMaximumRetryCountForTemporaryFailures())) {
								m_logger.warn("Change for item " + item.getId() + " failed " + 
										temporaryErrorCount + " times with a temporary error, considering it permanently failed.");									
								normalizedReceivedResult = Z7Result.Z7_E_TOO_MANY_ATTEMPTS;
							}
					
							// True means the data store is done with the item, or that its ids no
							// longer resolve in the sync map, and either way the change is closed
							// out. Only update packages (type 2) have their changes in the tx log.
							if (itemDataDeliveryNotification(item, normalizedReceivedResult)) {
								if (syncPackage.getPackageType() == 2) {
									m_txLog.removeChange((short) 0, item, 
											0);
								}
								m_syncMap.pendingChangeComplete(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
					
								if (receivedResult.equals(Z7Result.Z7_S_CONSUMED)) {
									// A consumed change marks the item remotely pruned at one past
									// the remote change count of the delivered change.
									m_syncMap.itemRemotelyPruned(item.getId(), (short)(item.getRemoteChangeCount()+1));
								}
							} else if (Z7Result.Z7_FAILED(normalizedReceivedResult)) {
								// An unhandled failure keeps the change for resend when m_keepData
								// is set and otherwise drops it from log and map. Only update
								// packages change the package result, which becomes
								// Z7_S_PARTIAL_SUCCESS.
								if (syncPackage.getPackageType() == 2) {
									if (m_keepData) {
										m_txLog.setState((short) 0, 
												item,
												1,
												0);
									} else {
										m_txLog.removeChange((short) 0, 
												item, 
												0);
										m_syncMap.removePendingChange(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
									}
									packageDeliveryResult = Z7Result.Z7_S_PARTIAL_SUCCESS;
								}
							
								// Increase the failure count for this item
								m_temporaryErrorCount.put(new Integer(item.getId()), new Integer(temporaryErrorCount+1));
							} else {
								// A success the data store has not finished with leaves the change
								// in the tx log until a later result reports it.
								m_logger
								.info("Remote endpoint processed item ("
										+ item.getId()
										+ ") successfully but hasn't completed final processing of the item yet, "
										+ "deferring change removal until fully consumed");
							}
						}
					}
				}

				// Notify the observers and the data store once all items
				// have been dealt with
				notifyObserverSyncPackageDeliveryNotification(syncPackage,
						packageDeliveryResult);

				m_dataStore.packageDataDeliveryNotification(syncPackage
						.getPackageType(), token, packageDeliveryResult);

				// Without m_keepData nothing is retained for resend. The whole tx log is cleared
				// after each acknowledged package unless a conflict resend still needs its
				// entries.
				if (!m_keepData && !bResendsRequired) {
					m_txLog.obliterate();
				}
			} else if (syncPackage == null && resultsPackage != null) {
				// Results with no pending package behind them are applied only when they refer to
				// the item's latest local change. Only a consumed result changes the log and the
				// map.
				List resultList = resultsPackage.getItemResultList();

				int count = resultList.size();
				for (int i = 0; i < count; i++) {
					Z7SyncItemResult resultItem = new Z7SyncItemResult(
							(IntArrayMap) resultList.get(i));
					if (resultItem != null) {
						Z7SyncMapItem mapItem = m_syncMap.getItem(resultItem
								.getId());

						// Only handle results for the latest local change
						if (mapItem != null
								&& mapItem.getLocalChangeCount() == resultItem
										.getRemoteChangeCount()) {
							// Example: with a map local count of 7, a result carrying remote count
							// 7 is applied, and one carrying 6 is for an older change and ignored.
							itemDataDeliveryNotification(resultItem,
									resultItem.getResult());

							if (resultItem.getResult().equals(
									Z7Result.Z7_S_CONSUMED)) {
								m_txLog.removeChange(
										(short) 0,
										resultItem,
										0);
								m_syncMap.pendingChangeComplete(resultItem
										.getId(), resultItem
										.getLocalChangeCount(), resultItem
										.getRemoteChangeCount());
								m_syncMap.itemRemotelyPruned(resultItem.getId(),
										(short) (resultItem
												.getLocalChangeCount() + 1));
							}
						}
					}
				}
			}

			// The resend is scheduled once, after every item and notification, as an update op so
			// the priority tracking records an update.
			if (bResendsRequired) {
				m_logger.info("Resending data to resolve received conflict notice");
				sendData(true, 2);
			}

			// True even when no pending package matched the token.
			return true;
		}
	}

	/**
	 * @param source
	 *            The address of the remote endpoint
	 * @param token
	 *            The token that was passed in when sending
	 * @param reasonCode
	 *            The transport-specific reason code for the failure
	 */
	@Override
	public synchronized void sendFailed(Z7TransportAddress source, Object token,
			byte reasonCode) {
		// The token is cast to Integer, matching what sendCurPackage registers.
		deliveryFailed((Integer) token, Z7Result
				.Z7_MAKE_TRANSPORT_NACK_ERROR(reasonCode));
	}

	/**
	 * @param source
	 *            The address of the remote endpoint
	 * @param token
	 *            The token that was passed in when sending
	 */
	@Override
	public synchronized void sendTimedOut(Z7TransportAddress source,
			Object token) {
		deliveryFailed((Integer) token, Z7Result.Z7_E_PACKET_TIMED_OUT);
	}

	///////////////////////////////////////////////////////////////////////////
	// Methods to interface with the event notification mechanism of observers
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Notify observers that a package has been received.
	 * <p>
	 * @param syncPackage
	 *            The package that is being notified
	 */
	@Override
	public synchronized void notifyObserverSyncPackageReceived(
			Z7SyncPackage syncPackage) {
		// Notify registered observer...
		Iterator iter = m_syncEventObservers.iterator();
		// Observers are called while this handler's lock is held.
		while (iter.hasNext()) {
			Z7SyncEventObserver observer = (Z7SyncEventObserver) iter.next();
			observer.syncPackageReceived(syncPackage);
		}
	}

	/**
	 * Notify observers of the delivery result of a package.
	 * <p>
	 * @param syncPackage
	 *            The package that is being notified
	 * @param result
	 *            The delivery result
	 */
	public synchronized void notifyObserverSyncPackageDeliveryNotification(
			Z7SyncPackage syncPackage, Z7Result result) {
		// Notify registered observer...
		Iterator iter = m_syncEventObservers.iterator();
		while (iter.hasNext()) {
			Z7SyncEventObserver observer = (Z7SyncEventObserver) iter.next();
			observer.syncPackageDeliveryNotification(syncPackage, result);
		}
	}

	/**
	 * Set whether or not to ignore local updates for items the sync map
	 * reports as already processed.
	 * <p>
	 * @param ignore
	 *            The new value of the flag
	 */
	@Override
	public synchronized void setIgnoreLocalUpdatesIfAlreadyProcessed(
			boolean ignore) {
		m_ignoreLocalUpdatesIfAlreadyProcessed = ignore;
	}

	/**
	 * Retrieve the highest priority transaction operation that is pending for
	 * all open transactions.
	 * <p>
	 * @return the operation, or 0 if none
	 */
	@Override
	public synchronized int getHighestPriorityTransactionOp() {
		return m_highestPriorityTransactionOp;
	}

	/**
	 * Get the observer to use for delivery notifications, either the service
	 * info's observer if set or this object
	 * <p>
	 * @return this or the service info's observer
	 */
	private synchronized Z7TransportDeliveryObserver getTransportDeliveryObserver() {
		// When the service info supplies an observer, delivery callbacks for sent requests and
		// data go there instead of to this handler.
		return (m_serviceInfo.getTransportDeliveryObserver() != null) ? m_serviceInfo
				.getTransportDeliveryObserver()
				: this;
	}

	/**
	 * Recursively marks the contents of the indicated folder as deleted in
	 * the sync map.
	 * <p>
	 * @param folderId
	 *            The folder whose contents are to be marked as removed
	 * @param isChangeLocal
	 *            Whether the deletes are local or remote changes
	 * @return Z7_OK if successful, otherwise the latest failure
	 */
	private synchronized Z7Result markContentsDeleted(int folderId, boolean isChangeLocal) {
		Z7Result result = Z7Result.Z7_OK;
		int failureCount = 0;
		List subfoldersToDelete = new ArrayList();
		List itemsToDelete = new ArrayList();
		
		// The map is only read during the scan and changed afterwards, regular items first and
		// subfolders second.
		Iterator items = m_syncMap.getMapIterator();
		// Collect the subfolders and the regular items of the folder
		while (items.hasNext()) {
			Z7SyncMapItem item = (Z7SyncMapItem)items.next();
			if (!item.isRemoved() && item.getParentFolderId() == folderId) {
				Z7Result markDeletedResult = Z7Result.Z7_OK;
				if (item.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
					subfoldersToDelete.add(new Integer(item.getItemId()));
				} else {
					// The item is a regular item, save for deletion
					itemsToDelete.add(new Integer(item.getItemId()));
				}
			}
		}	
			
		if (!itemsToDelete.isEmpty()) {
			Iterator it = itemsToDelete.iterator();
			while(it.hasNext()) {
				Integer itemId = (Integer)it.next();
				Z7Result deleteResult;
				if (isChangeLocal) {
					deleteResult = m_syncMap.itemDeleted(itemId);
				} else {
					Z7SyncMapItem unsavedItem = m_syncMap.getItem(itemId.intValue());
					// Remote deletes keep each item's own remote change count.
					deleteResult = m_syncMap.itemRemotelyDeleted(itemId, unsavedItem.getRemoteChangeCount());
				}
				if (Z7Result.Z7_FAILED(deleteResult)) {
					failureCount++;
					result = deleteResult;
				}
			}
		}
		
		if (!subfoldersToDelete.isEmpty()) {
			Iterator it = subfoldersToDelete.iterator();
			while (it.hasNext()) {
				Integer itemId = (Integer)it.next();

				Z7Result deleteResult;

				// Mark the subfolder's contents deleted, then the subfolder
				deleteResult = markContentsDeleted(itemId.intValue(), isChangeLocal);
				// Depth first: a subfolder is marked only after its own contents succeeded.
				// Failures do not stop the remaining entries, and the last failure is returned.
				if (!Z7Result.Z7_FAILED(deleteResult)) {
					if (isChangeLocal) {
						deleteResult = m_syncMap.itemDeleted(itemId);
					} else {
						Z7SyncMapItem unsavedItem = m_syncMap.getItem(itemId.intValue());
						deleteResult = m_syncMap.itemRemotelyDeleted(itemId, unsavedItem.getRemoteChangeCount());
					}
				}
				if (Z7Result.Z7_FAILED(deleteResult)) {
					failureCount++;
					result = deleteResult;
				}
			}
		}
		
		if (Z7Result.Z7_FAILED(result) && m_logger.isInfoEnabled()) {
			m_logger.info("Folder [id=" + folderId + "] delete operation failed with " + failureCount + 
			" failures; latest failure is: " + result);
		}

		return result;
	} 

	/**
	 * Marks the non-folder items of the indicated folder as pruned in the
	 * sync map.
	 * <p>
	 * @param folderId
	 *            The folder whose contents are to be marked as pruned
	 * @return Z7_OK if successful, otherwise the latest failure
	 */
	private synchronized Z7Result markContentsPruned(int folderId) {
		Z7Result result = Z7Result.Z7_OK;
		int failureCount = 0;
		Iterator items = m_syncMap.getMapIterator();
		while (items.hasNext()) {
			Z7SyncMapItem item = (Z7SyncMapItem)items.next();
			// Only direct non-folder children are pruned, and subfolders and their contents are
			// left as they are.
			if (!item.isRemoved() && item.getParentFolderId() == folderId
					&& item.getDataType() != Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
				Z7Result itemPrunedResult = m_syncMap.itemPruned(item.getItemId(), true);

				if (Z7Result.Z7_FAILED(itemPrunedResult)) {
					result = itemPrunedResult;
					failureCount++;
				}
			}
		}
		if (Z7Result.Z7_FAILED(result) && m_logger.isInfoEnabled()) {
			m_logger.info("Folder [id=" + folderId + "] prune operation failed with " + failureCount + 
			" failures; latest failure is: " + result);
		}

		return result;
	} 
		
	/**
	 * Clears all changes from the transaction log regardless of their
	 * delivery state.
	 */
	@Override
	public synchronized void clearPendingChanges() {
		m_txLog.obliterate();		
	}
	
	/**
	 * Processes a request from the remote endpoint to purge the contents of
	 * folders and sends back a result for each folder.
	 * <p>
	 * @param token the token of the request
	 * @param syncPackage the sync package representing the purge request item list
	 * @return the result of sending the response
	 */
	@Override
	public synchronized Z7Result processPurgeFolderContentsRequest(Object token, Z7SyncPackage syncPackage) {
		int numberOfItems = 0;
		if (syncPackage.getItemList() != null) {
			numberOfItems = syncPackage.getItemList().size();
		}
		
		m_logger.info("Received purge request containing " + numberOfItems + " items");
		
		// The response answers the request's token as call type 3 and goes straight to the
		// transport, bypassing m_curSyncPackage.
		Z7SyncPackage responsePackage = new Z7SyncPackage(this, (short) 11, 3, m_syncMap.getDataStoreChangeCount());		
		responsePackage.setToken(token);		
		
		// Every requested folder gets exactly one result item with its id and data type 1, whether
		// or not the purge worked.
		for (int i = 0; i < numberOfItems; i++) {
			// Only the identifier of the folder is needed
			int folderIdentifier = (new Z7SyncItem((IntArrayMap)syncPackage.getItemList().get(i))).getId();
			m_logger.info("Processing purge request for folder " + folderIdentifier);
			Z7SyncFolderIdentifier[] nativeFolderIdentifier = new Z7SyncFolderIdentifier[1];
			Z7Result nResult = m_syncMap.getNativeFolderIdFromSyncFolderId(folderIdentifier, nativeFolderIdentifier);
			if (Z7Result.Z7_FAILED(nResult)) {
				m_logger.error("Failed to purge folder " + folderIdentifier + ", retrieving native id failed: " + nResult);
				Z7SyncItemResult resultItem = new Z7SyncItemResult(nResult);
				resultItem.setId(folderIdentifier);
				resultItem.setDataType(Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER);
				responsePackage.addItem(resultItem);
			} else {
				nResult = m_dataStore.purgeFolderContents(nativeFolderIdentifier[0]);
				if (Z7Result.Z7_FAILED(nResult)) {
					m_logger.error("Failed to purge folder " + folderIdentifier + ", data store returned an error: " + nResult);
					Z7SyncItemResult resultItem = new Z7SyncItemResult(nResult);
					resultItem.setId(folderIdentifier);
					resultItem.setDataType(Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER);
					responsePackage.addItem(resultItem);
				} else {
					m_logger.info("Folder " + folderIdentifier + " was successfully purged, removing items from sync map");
					Iterator items = m_syncMap.getMapIterator();
					while (items.hasNext()) {
						Z7SyncMapItem item = (Z7SyncMapItem)items.next();
						// Only direct non-folder children leave the map, and only after the data
						// store purge succeeded.
						if (!item.isRemoved() && item.getParentFolderId() == folderIdentifier) {
							if (item.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
								// Subfolders are kept
							} else {
								m_syncMap.itemDeleted(item.getItemId());
							}
						}
					}

					Z7SyncItemResult resultItem = new Z7SyncItemResult(nResult);
					resultItem.setId(folderIdentifier);
					resultItem.setDataType(Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER);
					responsePackage.addItem(resultItem);
				}
			}
		}
		
		return m_serviceInfo.getTransport().sendResponse(m_serviceInfo.getLocalInstanceId(), 
				m_serviceInfo.getDestinationAddress(), m_serviceInfo.getServiceContentInfo().getContentId(), 
				responsePackage.getPackageType(), responsePackage, responsePackage.getToken(), false, 
				(byte) 1, false);	
	}
	
	/**
	 * Processes the response to a purge request sent earlier. For each
	 * folder in the response, the items of the folder are removed from the
	 * sync map and the data store is notified.
	 * <p>
	 * @param token the token of the purge request
	 * @param syncPackage the sync package representing the purge response item list
	 */
	@Override
	public synchronized void processPurgeFolderContentsResponse(Object token, Z7SyncPackage syncPackage) {
		// The request leaves m_pendingPackages here, so no delivery failure can be reported for it
		// later.
		Z7SyncPackage zsp = (Z7SyncPackage)m_pendingPackages.remove(token);
		int numberOfItems = 0;
		if (syncPackage.getItemList() != null) {
			numberOfItems = syncPackage.getItemList().size();
		}
		
		m_logger.info("Received purge response containing " + numberOfItems + " items");
		
		for (int i = 0; i < numberOfItems; i++) {
			Z7SyncItemResult resultItem = new Z7SyncItemResult((IntArrayMap)syncPackage.getItemList().get(i));
			int folderIdentifier = resultItem.getId();
			Z7Result result = resultItem.getResult();

			m_logger.info("Received response to purge request for folder " + folderIdentifier + ", result: " + result);

			Z7SyncFolderIdentifier[] nativeFolderIdentifier = new Z7SyncFolderIdentifier[1];
			Z7Result nResult = m_syncMap.getNativeFolderIdFromSyncFolderId(folderIdentifier, nativeFolderIdentifier);
			if (Z7Result.Z7_FAILED(nResult)) {
				m_logger.error("Failed to process response for purge folder request for folder " + folderIdentifier + 
						", retrieving native id failed: " + nResult);
			} else {
				// Remove the items of the folder from the sync map,
				//	subfolders are kept
				Iterator items = m_syncMap.getMapIterator();
				// Map entries are removed whatever result the remote endpoint reported, and that
				// result goes to the data store afterwards.
				while (items.hasNext()) {
					Z7SyncMapItem item = (Z7SyncMapItem)items.next();
					if (!item.isRemoved() && item.getParentFolderId() == folderIdentifier) {
						if (item.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER) {
							// Subfolders are kept
						} else {
							m_syncMap.itemDeleted(item.getItemId());
						}
					}
				}
				
				m_dataStore.remotePurgeFolderContentsCompleted(nativeFolderIdentifier[0], result);
			}
		}
	}

	/**
	 * Get the pending package associated with the given token or null if 
	 * a package is not found
	 * @param token Token that identifies a pending package
	 * @return The Z7SyncPackage for that token or null if not found
	 */
	@Override
	public synchronized Z7SyncPackage getPendingPackage(Object token) {
		return token != null ? (Z7SyncPackage)m_pendingPackages.get(token) : null;
	}
	
	/**
	 * Check if a given item exists in the sync map based on the native
	 * id associated with the item in the data store itself.
	 * @param nativeId The native based id of the item as set in the data store
	 * @return true or false depending on whether the item exists or not
	 */
	@Override
	public synchronized boolean doesItemExist(Z7SyncItemIdentifier nativeId) {
		Z7SyncMapItem item = m_syncMap.getItem(nativeId);
		return item != null;
	}
	
	/**
	 * Purges the contents of a folder in the data store and, if successful,
	 * in the sync map.
	 * 
	 * @param folderIdentifier
	 *  The folder identifier of the folder whose contents will be purged
	 * @return Z7_OK if successful, otherwise an error code
	 */
	@Override
	public synchronized Z7Result purgeFolderContents(
			Z7SyncFolderIdentifier folderIdentifier) {
        Z7Result res = m_dataStore.purgeFolderContents(folderIdentifier);
        if (Z7Result.Z7_SUCCEEDED(res)) {
            // If the purgeFolderContents was successful, we can purge the sync
            // map for this folder
            int[] folderId = new int[1];
            // The data store purge has already happened at this point. A folder unknown to the map
            // returns the lookup failure and leaves the map untouched.
            res = m_syncMap.getSyncFolderIdFromNativeFolderId(folderIdentifier, folderId);
            if (Z7Result.Z7_SUCCEEDED(res)) {
                res = m_syncMap.folderPurged(folderId[0]);
            }
        }
        return res;
	}	
}
