package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.util.List;

/**
 * <p>
 * The Z7SyncContentHandler provides content specific synchronization
 * functionality.  This interface defines the methods that can be used to be
 * notified when an item is added update/deleted in the sync system and to
 * submit data that has changed/been added in the applications context
 * for syncing across particular handler.
 *
 */
public interface Z7SyncContentHandler
{
	/*** Constants ***/

   /**
    * No flags (the default)
    */
    public static final int Z7_SYNC_SEND_FLAG_NONE = 0x0000;     /* No special behavior*/

   /**
    * Do not send the sync package if there are no updates (in the change set)
    */
    public static final int Z7_SYNC_SEND_FLAG_IGNORE_EMPTY_CHANGELIST = 0x0001;

   /**
    * Force a package to be sent.
    */
    public static final int Z7_SYNC_SEND_FLAG_FORCE = 0x0002;

   /**
    * Send only if the changelist is different.
    */
    public static final int Z7_SYNC_SEND_FLAG_SEND_IF_DIFFERENT = 0x0004;
   

   /**
    * A combination of the force flag and the send if different flag.
    */
    public static final int Z7_SYNC_SEND_FORCE_IF_DIFFERENT = Z7_SYNC_SEND_FLAG_FORCE | Z7_SYNC_SEND_FLAG_SEND_IF_DIFFERENT;
   

   /*** Methods ***/

   /**
    * getDataStore - retrieve the sync data store for local storage of
	 * sync item data
	 *
	 * @return Z7SyncDataStore a sync data store appropriate for the sync
	 *         handler
    */
	public Z7SyncDataStore getDataStore();


   /**
    * getTxLog - retrieve the sync handler transaction log instance
	 *
	 * @return Z7SyncTxLog a sync transaction log
    */
	public Z7SyncTxLog getTxLog();

   /**
    * getSyncMap - retrieve a sync map
	 *
	 * @return Z7SyncMap a sync map
    */
	public Z7SyncMap getSyncMap();

   /**
    * getServiceInfo - retrieve the service info of the handler
	 *
	 * @return Z7SyncServiceInfo the service info
    */
	public Z7SyncServiceInfo getServiceInfo();

   /**
    * getHandlerType - retrieve the type of the handler
	 *
	 * @return int the handler type
    */
	public int getHandlerType();


   /**
    * beginSyncTransaction - indicates the start of a sync transaction.
	 *
	 * @param op Operation type for the sync transaction
	 * 			(Z7_SYNC_OP_ADD/UPDATE/DELETE/ITEM_REQUEST/ITEM_RESPONSE)
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result beginSyncTransaction(int op);


   /**
    * endSyncTransaction - indicates the end of the current sync transaction.
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result endSyncTransaction();

   /**
    * endSyncTransaction - Indicates the end of the sync transaction and optionally 
	 * sends the pending sync package data.
	 *
	 * @param send set true to send the pending data
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result endSyncTransaction(boolean send);

   /**
    * isTransactionPending - Indicates if a sync transaction for the handler is pending
	 *
	 * @return boolean true if a sync transaction is pending
    */
	public boolean isTransactionPending();

   /**
    * getHighestPriorityTransactionOp - Retrieves the highest priority operation included in
	 * changes to be sent.
	 *
	 * @return int the priority as a sync operation (Z7_SYNC_OP_*)
    */
	public int getHighestPriorityTransactionOp();

   /**
    * hasOrSentData - check if the data-change has data or not.
	 *
	 * @return boolean true if the sync transaction has data,
	 *         false otherwise
    */
	public boolean hasOrSentData();

    // managing changes


   /**
    * getCurChangeBatchSizeEst - get the current estimated size of the change
	 * batch.
	 *
	 * @return int the estimated size of the current change batch
    */
	public int getCurChangeBatchSizeEst();

   /**
    * decreaseCurChangeBatchSizeEst - decrease the estimated size of the current
	 * change batch
	 *
	 * @param decrease the amount to decrease the estimated size
    */
	public void decreaseCurChangeBatchSizeEst(int decrease);

   /**
    * sendData - Sends a sync package (with the list of changes from the current transaction)
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result sendData(boolean forceSend);

   /**
    * sendData - Sends a sync package.
	 *
	 * @param format
	 * 			Data format to use for the sync package
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result sendData(boolean forceSend, int format);

   /**
    * sendFullItemRefreshResponse - sends a full item refresh (all items) for the
	 * current handler
	 *
	 *
	 * @return Z7Result the result of the operation
    */
    public Z7Result sendFullItemRefreshResponse();
   
   
   
   /**
    * requestFullItemRefresh() - Requests that all items for ALL folders
    * managed by the sending handler be re-sent to the client
    * 
    * @return Z7Result the result of the operation
    */
   public Z7Result requestFullItemRefresh();

   /**
    * sendPendingChanges - sends the pending changes (that are
	 * not sent, but queued for sending later).
    */
	public boolean sendPendingChanges(boolean ignore);

   /**
    * clearPendingChanges - clear any pending changes
    */
	public void clearPendingChanges();

   /**
    * sendCheckForUpdatesResponse - sends a check for updates response for the
	 * current handler
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result sendCheckForUpdatesResponse();

   /**
    * processData - called by the sync engine when a sync change package was received.
	 *
	 * @param  key     - the key of the received data
	 * @param  updates - an input stream that contains the data to decode
	 * @param  len     - the length of the data to read from 'updates'
	 *
	 * @return Z7Result the result of the operation
	 *
	 */
	public Z7Result processData(Object key, InputStream updates, int len);
	
	/**
	 * Unlike most methods in this interface, this returns nothing, so callers get no result to
	 * check. It takes an already decoded Z7SyncPackage, whereas processData takes the raw stream
	 * and its length.
	 */
	public void notifyObserverSyncPackageReceived(Z7SyncPackage syncPackage);   

   /**
    * sendCurPackage - Sends the current package.
    *
	 * @return boolean true if data was sent (or sending of pending data began), false otherwise
    */
	public boolean sendCurPackage(Z7Result[] result, int priority, int sendFlags);

   /**
    * sendAllCurPackageData - Sends all data from this handler.
    *
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result sendAllCurPackageData(int flags, int maxDataSize);

   /**
    * processReceivedItemRequest - Processes an item request as specified in the passed
	 * in sync item.
	 *
	 * @return Z7SyncItemResult Results of processing item request
    */
	public Z7SyncItemResult processReceivedItemRequest(Object key, Z7SyncItem requestItem);

   /**
    * processReceivedItemResponse - Processes an item response as specified in the passed
	 * in sync item.
	 *
	 * @return Z7SyncItemResult Results of processing item response
    */
	public Z7SyncItemResult processReceivedItemResponse(Object key, Z7SyncItem respItem);

   /**
    * processReceivedItemResults - Processes the item results contained in the passed
	 * in sync package.
    */
	public boolean processReceivedItemResults(Object key, Z7SyncPackage syncPkg);
       
   
   /**
    * checkForUpdates - Checks for updates on the server for the current handler
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result checkForUpdates();

   /**
    * addSyncEventObserver - Adds a sync event observer
	 *
	 * @param observer - the observer to be notified of sync events
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result addSyncEventObserver(Z7SyncEventObserver observer);

   /**
    * removeSyncEventObserver - Remove a sync event observer
	 *
	 * @param observer - the observer to be unregistered for sync events (previously added
	 *                 via addSyncEventObserver).
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result removeSyncEventObserver(Z7SyncEventObserver observer);

   /**
    * processReceivedItem - processes a sync item of any type
	 *
	 * @param syncItem - the item to be processed
	 *
	 * @return Z7SyncItemResult Results of processing the item
    */
	public Z7SyncItemResult processReceivedItem(Object key, Z7SyncItem syncItem);

   /**
    * flagSyncPackageForPartialPoll - indicates that a partial-sync should be performed
    */
	public void flagSyncPackageForPartialPoll();

   /**
    * processPurgeFolderContentsRequest - Processes a request for the handler to purge
	 * the contents of a folder.  The content information is specified in the passed
	 * in sync package.
	 *
	 * @return Z7Result
    */
	public Z7Result processPurgeFolderContentsRequest(Object key, Z7SyncPackage syncPkg);

   /**
    * processPurgeFolderContentsResponse - Processes a notification that the handler purged
	 * the contents of a folder.  The content information is specified in the passed
	 * in sync package.
    */
	public void processPurgeFolderContentsResponse(Object key, Z7SyncPackage syncPkg);
	
   /**
    * sendSyncItemResults - sends the passed in item results
    */
	public boolean sendSyncItemResults(Object key, List[] results);
	
	   /**
	    * sendPurgeFolderContents - sends a notification that the contents
	    * of the folder have been purged
	    */

		public Z7Result sendPurgeFolderContents(Z7SyncFolderIdentifier folderId);
	
	   /**
	    * purgeFolderContents - purges all the contents of a specified folder.
		 *
		 * @return Z7Result the result of the operation
	    */
		public Z7Result purgeFolderContents(Z7SyncFolderIdentifier folderId);

	   /**
	    * deleteUnprocessedItems - deletes the unprocessed items of a specified folder.
		 *
		 * @return Z7Result the result of the operation
	    */
		public Z7Result deleteUnprocessedItems(Z7SyncFolderIdentifier folderId);
		
	   /**
	    * sendAllSyncItemResultsIfNeeded - sends any pending item results for all folders managed
	    * by this handler.
	    */
		public Z7Result sendAllSyncItemResultsIfNeeded(Object key, int maxDataSize, List[] dataToSend);
		
		/**
		 * doesItemExist - returns true if the item currently exists
		 */
		public boolean doesItemExist(Z7SyncItemIdentifier itemID);

   /**
    * beginChangeBatch - initializes the change batch for an operation.  A call to 
	 * endChangeBatch must follow, or the change batch will not be processed or sent.
	 *
	 * @param changeBatchSizeEst - an optional suggested value (can be 0) for the
	 *                          size of the batch
	 * @param folderId - the folder of the change batch
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result beginChangeBatch(int changeBatchSizeEst, Z7SyncFolderIdentifier folderId);

   /**
    * endChangeBatch - ends the current change batch and processes data for the changes.
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result endChangeBatch();


   /**
    * folderChanged - called when a folder is modified for syncing.
	 *
	 * @param folderId       - identifier of the folder that was changed
	 * @param oldFolderId    - folder identifier before update
	 * @param changeToken    - unique change key or token that uniquely identifies the current
	 *                         version of the local folder
	 * @param newParentFolderId - parent folder identifier after update
	 * @param ourParentFolder - the parent folder
	 *
	 * @see #beginChangeBatch(int, Z7SyncFolderIdentifier)
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result folderChanged(Z7SyncFolderIdentifier folderId, Z7SyncFolderIdentifier oldFolderId, Z7SyncItemChangeKey changeToken, Z7SyncFolderIdentifier newParentFolderId, Z7Folder ourParentFolder);

   /**
    * folderDeleted - called when a folder is deleted for syncing.
	 *
	 * @param folderId - identifier of the folder that was deleted
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result folderDeleted(Z7SyncFolderIdentifier folderId);


   /**
    * itemChanged - called when an item is modified for
	 * syncing.
	 *
	 * @param folderId       - identifier for the folder containing the item
	 * @param syncId - unique ID of the item that was changed
	 * @param changeToken    - unique change key or token that uniquely identifies the current
	 *                         version of the local item (e.g.: a date or change key)
	 * @param parentItemId - unique ID of the parent item
	 * @param itemData       - the actual data for the item
	 * @param flags			 - change flags for the item see (e.g Z7_SYNC_ITEM_CHANGE_FLAG_*)
	 *
	 * @see #beginChangeBatch(int, Z7SyncFolderIdentifier)
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result itemChanged(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier syncId, Z7SyncItemChangeKey changeToken, Z7SyncItemIdentifier parentItemId, Z7SyncItemData itemData, int flags);

   /**
    * itemAdded - called when an item is added for
	 * syncing.
	 *
	 * @param folderId - identifier for the folder containing the item that was added
	 * @param itemIdentifier       - identifier for the item that was added
	 * @param changeToken    - unique change key or token that uniquely identifies the current
	 *                         version of the local item (e.g.: a date or change key)
	 * @param parentItem       - parent item ID (if the item has one)
	 * @param itemData       - the actual item data
	 * @param flags			 - add flags for the item see (e.g Z7_SYNC_ITEM_CHANGE_FLAG_*)
	 *
	 * @see #beginChangeBatch(int, Z7SyncFolderIdentifier)
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result itemAdded(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemIdentifier, Z7SyncItemChangeKey changeToken, Z7SyncItemIdentifier parentItem, Z7SyncItemData itemData, int flags);
	
   /**
    * itemDeleted - called when an item is deleted for
	 * syncing.
	 *
	 * @param folderIdentifier - identifier for the folder containing the item that was deleted
	 * @param itemIdentifier       - identifier for the item that was deleted
	 * @return Z7Result the result of the operation
    */
	public Z7Result itemDeleted(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier itemIdentifier);

   /**
    * itemPruned - called when an item is (locally)
	 * removed for syncing.
	 *
	 * @param folderIdentifier - identifier for the folder containing the item that was pruned
	 * @param itemIdentifier       - identifier for the item that was pruned
	 * @param reason - value describing pruning reason (e.g. Z7_SYNC_DISCARD_REASON_ITEM_OUTSIDE_SYNC_WINDOW)
	 * @return Z7Result the result of the operation
    */
	public Z7Result itemPruned(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier itemIdentifier, short reason);
		
   /**
    * queuedUpdateFinished - called when an item (update)
    * was queued, but has now been processed.
	 *
	 * @param syncId - the ID of the item that was finished with the update
	 * @param changeToken - unique change key or token that uniquely identifies the current
	 *                         version of the local item (e.g.: a date or change key)
	 * @param parentItemId - the ID of the parent item
	 * @param result the result of the queued update
	 *
	 * @return Z7Result the result of the operation
    */
	public Z7Result queuedUpdateFinished(Z7SyncItemIdentifier syncId, Z7SyncItemChangeKey changeToken, Z7SyncItemIdentifier parentItemId, Z7Result result);

   /**
    * processReceivedItemChangeForExistingItem - processes a received sync add/update/delete operation
	 * on an item that already exists in the database.
	 *
	 * @param currentlyProcessingSyncId - the sync ID of the item being processed
	 * @param item     - a sync item containing all the data relevant to the change (ADD/UPDATE/DELETE/MOVE)
	 * @param mapItem - the map item for the item as currently known by the device
	 *
	 * @return Z7SyncItemResult Results of processing the item change
    */
	public Z7SyncItemResult processReceivedItemChangeForExistingItem(Object currentlyProcessingSyncId, Z7SyncItem item, Z7SyncMapItem mapItem);

   /**
    * processReceivedItemChangeForNewItem - processes a change for an item that the device doesn't
	 * currently know about.
	 *
	 * @param currentlyProcessingSyncId - the sync ID of the item being processed
	 * @param item     - a sync item containing all the data relevant to the change (ADD/UPDATE/DELETE)
	 *
	 * @return Z7SyncItemResult Results of processing the item change
    */
	public Z7SyncItemResult processReceivedItemChangeForNewItem(Object currentlyProcessingSyncId, Z7SyncItem item);

   /**
    * processReceivedConflict - used to check the result of a sync for a
	 * conflict item.  A conflict occurs when an item is updated both on the client (device)
	 * and the server at the same time.
	 *
	 * @param item     - A sync item containing all the data relevant to the change (ADD/UPDATE/DELETE)
	 * @param mapItem - The sync Map item corresponding to the local item
	 * @param clientWon - [OUT] Set to true if the client (device) wins.
	 * @param serverWon - [OUT] Set to true if the server wins.
	 *
	 * @return Z7SyncItemResult Results of processing the conflict
    */
	public Z7SyncItemResult processReceivedConflict(Z7SyncItem item, Z7SyncMapItem mapItem, boolean[] clientWon, boolean[] serverWon);

   /**
    * processReceivedItemChange - Processes an item add or update as specified in the passed
	 * in sync item.  This will add an item that does not currently exist.
	 * It will also update an item that already exists.
	 *
	 * @return Z7SyncItemResult Results of processing the item change
    */
	public Z7SyncItemResult processReceivedItemChange(Object currentlyProcessingSyncId, Z7SyncItem item);

   /**
    * setIgnoreLocalUpdatesIfAlreadyProcessed - used to set the flag that ignores
    * incoming server updates if they have already been processed locally.
    */
	public void setIgnoreLocalUpdatesIfAlreadyProcessed(boolean ignoreUpdatesIfAlreadyProcessed);


	/**
	 * getRemoteAttachment - fetch a specific attachment.
	 *
	 * @param folderIdentifier - identifier for the sync item folder
	 * @param itemIdentifier - identifier for the sync item
	 * @param attachmentNum - the attachment number for the attachment
	 * @param contentId - the content ID for the attachment
	 * @param startOffset  start offset of the attachment to retrieve
	 * @param byteCount 	 number of bytes to retrieve
	 * @param flags   flags for the attachment
	 * @param priority the priority for an attachment download
	 *
	 * @return Z7Result the result of the operation
	 *
	 */
	public Z7Result getRemoteAttachment(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier itemIdentifier, int attachmentNum,
			                        String contentId, int startOffset, int byteCount, int flags, int priority);


	/**
	 * getRemoteItemData - fetch all item data.
	 *
	 * @param folderIdentifier - identifier for the sync item folder
	 * @param itemIdentifer - identifier for the sync item
	 * @param itemData - the item data to fetch
	 *
	 * @return Z7Result the result of the operation
	 */
	public Z7Result getRemoteItemData(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier itemIdentifer, Z7SyncItemData itemData);

	/**
	 * getPendingPackage - fetch pending package data
	 *
	 * @param context - the context of the pending package
	 *
	 * @return Z7SyncPackage the pending package
	 */
	public Z7SyncPackage getPendingPackage(Object context);

	/**
	 * getPendingPackagesWaitingForAckCount - the number of sync packages sent
	 *                                        but not yet acked
	 */
	public int getPendingPackagesWaitingForAckCount();

}
