package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.util.Iterator;

/**
 * Interface specification of the sync map data store, which accepts requests
 * to persist and/or retrieve map entries of type <code>Z7SyncMapItem</code>.
 * 
 * The protocol handler can access the database via this interface to
 * implement the Data Sync Map (Map) that is required for delta syncing.
 * 
 * The following characteristics apply to the Map if the protocol handler 
 * persists the Map into the database after closing a sync session:
 * 
 * - Z7_SyncItemTransaction, Z7_SyncItemParentFolderID, Z7_SyncItemUpdateType, 
 *   Z7_SyncItemSourceNativeID, Z7_SyncItemUserData, Z7_SyncItemLocalChangeCountStart and 
 *   Z7_SyncItemLocalChangeCount attributes of the map entry are optional.
 * - The native ID represented by Z7_SyncItemID may be old.
 * - Entries without SRC map information (i.e. Z7_SyncItemLocalChangeCountStart 
 *   or Z7_SyncItemLocalChangeCount are not set) are just reference information
 *   and don't require to be changed back to DST or to be synced (but of course
 *   if new entries are added to the map, these entries need to be persisted as well).
 * 
 * If the protocol handler implements persisting the Map at the end of a sync session 
 * this implementation could also be valid for accessing the database from within 
 * the sync map provider.
 * 
 */
public interface Z7SyncMapDataStore
{
    /** Called by the sync map engine to load the map. */
    public Z7Result loadMap();
    
    /** Called by the sync map engine to reset the map. */
    public Z7Result resetMap();
    
    /** Called by the sync map engine to fetch map entries based on the given IDs. */
    public void loadMapWithSyncIds(Integer[] ids);
    
    /** Called by the sync map engine to get all required data to construct an iterator. */
    public Iterator iterateItems(); 

    /** Called by the sync map engine to add a new entry to the map. */
    public Z7Result addMapItem(Z7SyncMapItem item);

    /** 
     * Called by the sync map engine to update an existing entry in the map.
     * The entry is identified by its transaction number.    
     * If the Z7_SyncItemLocalChangeCount attribute of the map entry is 0, the map
     * implementation should delete the entry from the Map database. 
     */
    public  Z7Result updateMapItem(Z7SyncMapItem item);

    /** 
     * Called by the sync map engine to delete the entry from the map
     * corresponding to the given hash value of a source native ID. 
     */
    public Z7Result deleteMapItem(int hashCode);

    /**
     * Gets a sync map entry that matches the given <code>hashValue</code> or <code>identifier</code>. 
     * If the protocol handler cannot find a valid matching map entry in the database, it 
     * must return an empty identifier. 
     */
    public Z7Result getMapItem(int hashValue, Z7SyncMapItem[] result);

    /**
     * @see #getMapItem(int,Z7SyncMapItem[])
     */
    public Z7Result getMapItem(String identifier, Z7SyncMapItem[] result);

    /**
     * @see #getMapItem(int,Z7SyncMapItem[])
     */
    public Z7Result getMapItem(Z7SyncItemIdentifier identifier, Z7SyncMapItem[] result);

    /** Called by the sync map engine to delete all map entries related to the given folder. */    
    public Z7Result deleteMapItemsInFolder(int hashValueFolder);

    /** 
    * Called by the sync map engine to get the next sync map item identifier.
    * When the item identifier of an existing map item got changed, the sync map engine 
    * creates a new map entry and deletes the old one by relying on this method to always 
    * deliver a unique new identifier.
    */
    public int nextSyncId();
    
    /** 
    * Called by the sync map engine to get the next sync map entry transaction number.
    */
    public int nextTransactionId();
    
    /** 
    * Called by the sync map engine to get the current value of the map's data store change counter. 
    * If there is no valid data store change counter available, this method should return -1.
    */
    public int getCurDataStoreChangeCount();
    
    /** 
    * Called by the sync map engine to update the current value of the map's data store change counter. 
    */
    public Z7Result setCurDataStoreChangeCount(int changeCount);

    /** 
    * Called by the sync map engine to update the map's data store change counter with the current 
    * data store change count of the data store.
    */
    public Z7Result updateDataStoreChangeCount();
    
    /** Sets whether the content of the map is read-only. */
    public void setContentReadOnly(boolean bValue);
    
    /** Returns whether the content of the map is read-only. */
    public boolean isContentReadOnly();
}
