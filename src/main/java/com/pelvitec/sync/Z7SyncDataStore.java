/*
 * Declares the operations a sync engine needs from a local data store. They cover refresh and
 * reset requests, handling of items received from the other side, create, read, update and delete
 * of folders and items, pruning, delivery notifications, duplicate lookup and merging of two item
 * versions. Most methods return a Z7Result. The has and up-to-date queries and
 * itemDataDeliveryNotification return a boolean, and the other notification methods return
 * nothing. Array parameters named for output, such as folderOut, itemIdentifiers and changeKeys,
 * give an implementation a place to hand values back besides the returned Z7Result.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

public interface Z7SyncDataStore {

	// Data Store API
	
	public Z7Result refreshAllRequested();
	
	public Z7Result checkForUpdatesRequested();
	
	public Z7Result resetData();
	
	
	// Data Processing API
	
	public Z7Result prepareForProcessingReceivedItem(Z7SyncItem syncItem);
	
	public Z7Result processReceivedItemResponse(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier originatingIdentifier, Z7SyncItemData originatingItemData, Z7SyncItemIdentifier[] returnIdentifiers, Z7SyncItemChangeKey[] returnChangeKeys);
	
	public boolean isItemUpToDateForChange(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, Z7SyncItemChangeKey changeKey, Z7SyncItem syncItem);

	
	// Folder API
	
    public Z7Result getSpecialFolderIdentifier(int folderType, Z7SyncFolderIdentifier[] folderId);

    /**
     * Runs the opposite way to getSpecialFolderIdentifier: it takes a folder identifier and passes
     * an int folder type back through an int array.
     */
    public Z7Result getSyncSpecialFolderIdentifier(Z7SyncFolderIdentifier folderId, int[] folderType);

    public boolean hasFolder(Z7SyncFolderIdentifier folderId);

    public Z7Result getFolder(Z7SyncFolderIdentifier folderId, Z7Folder[] folderOut);

    public Z7Result getFolder(Z7SyncFolderIdentifier folderId, Z7Folder[] folderOut, Z7Folder previousFolder);

    public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderId, Z7Folder folder, Z7SyncFolderIdentifier[] folderIdentifiers, Z7SyncItemChangeKey[] changeKeys);

    /**
     * This form finds the folder by identifier object. The form taking a String native id has the
     * same three output arrays, for updated folder ids, deleted folder ids and change keys.
     */
    public Z7Result updateFolder(Z7SyncFolderIdentifier folderId, Z7Folder folder, Z7SyncFolderIdentifier[] updatedFolderIds, Z7SyncFolderIdentifier[] deletedFolderIds, Z7SyncItemChangeKey[] changeKeys);

    public Z7Result deleteFolder(Z7SyncFolderIdentifier folderId);
	
    public Z7Result purgeFolderContents(Z7SyncFolderIdentifier folderId);
    
    /**
     * Returns nothing and takes a Z7Result as input, while purgeFolderContents returns a Z7Result.
     */
    public void remotePurgeFolderContentsCompleted(Z7SyncFolderIdentifier folderId, Z7Result result);
	
	
	// Item API
	
    public boolean hasItem(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId);

    public Z7Result getItem(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, Z7SyncItemData[] itemData);

    public Z7Result getItem(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, Z7SyncItemData[] previousItemData, Z7SyncItemData itemData);

    /**
     * Has the same parameter shape as the four-argument getItem overload.
     */
    public Z7Result getItemForResolve(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, Z7SyncItemData[] previousItemData, Z7SyncItemData localItemData);

    public Z7Result addItem(Z7SyncFolderIdentifier folderId, Z7SyncItemData itemData, Z7SyncItemIdentifier[] itemIdentifiers, Z7SyncItemChangeKey[] changeKeys);

    public Z7Result updateItem(Z7SyncFolderIdentifier oldFolderId, Z7SyncItemIdentifier itemId, Z7SyncItemData itemData, Z7SyncFolderIdentifier newFolderId, Z7SyncItemIdentifier[] newItemIdentifiers, Z7SyncItemChangeKey[] changeKeys);

    /**
     * Takes two pairs of identifier and change key arrays, one pair named for reused identifiers
     * and one for additional ones.
     */
    public Z7Result replaceItem(Z7SyncFolderIdentifier originatingFolderId, Z7SyncItemIdentifier originatingItemId, Z7SyncItemData originatingItemData, Z7SyncItemIdentifier[] reuseItemIdentifiers, Z7SyncItemChangeKey[] reuseChangeKeys, Z7SyncItemIdentifier[] additionalItemIdentifiers, Z7SyncItemChangeKey[] additionalChangeKeys);

    public Z7Result deleteItem(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId);

    /**
     * Adds an itemDestroyed flag to the two-argument form. The deleteItem forms keyed by native id
     * come in the same two shapes.
     */
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, boolean itemDestroyed);

    /**
     * These String-keyed forms of the update and delete methods find a folder or item by its
     * source native id instead of an identifier object.
     */
    public Z7Result updateFolder(String folderSourceNativeId, Z7Folder folder, Z7SyncFolderIdentifier[] updatedFolderIds, Z7SyncFolderIdentifier[] deletedFolderIds, Z7SyncItemChangeKey[] changeKeys);

    public Z7Result updateItem(Z7SyncFolderIdentifier folderId, String itemSourceNativeId, Z7SyncItemData itemData, Z7SyncItemIdentifier[] updatedItemIds, Z7SyncItemChangeKey[] changeKeys);

    public Z7Result deleteFolder(String folderNativeId);

    public Z7Result deleteItem(Z7SyncFolderIdentifier folderId, String sourceNativeId);

    public Z7Result deleteItem(Z7SyncFolderIdentifier folderId, String sourceNativeId, boolean itemDestroyed);

    public Z7Result pruneOldItems();
    
    
    // Data Exchange API
    
    public void dataDeliveryPending(short dataType, Object object);
    
    /**
     * Here the outcome arrives as a Z7Result parameter. Of the three delivery methods, only
     * itemDataDeliveryNotification returns a value.
     */
    public void packageDataDeliveryNotification(short dataType, Object object, Z7Result result);
    
    public boolean itemDataDeliveryNotification(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemIdentifier, Z7SyncItem syncItem, Z7Result result);
    
    
    // Duplicate Detection API
    
    public Z7Result findDuplicate(Z7SyncFolderIdentifier folderId, Z7SyncItemData itemData, Z7SyncItemIdentifier[] duplicateItemId);
    
    
    // Conflict Resolution API
    
    public Z7Result mergeEntries(Z7SyncItemData localItemData, Z7SyncItemData remoteItemData, Z7SyncItemData[] mergedItemData);
	
}
