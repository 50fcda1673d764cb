package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The sync map is a map of item's that's been synchronized with some external
 * data store.  Each item conceptually consists of mapping the following
 * properties:
 *
 * The Item Identifier.
 * The external data store Identifier
 */
public class Z7SyncMap
{
    private Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncMap");
    
    protected short m_nHandlerType;
    protected Z7SyncServiceInfo m_serviceInfo;
    protected int m_nCurProcessingId;
    protected boolean m_bDelayCommit;
    protected boolean m_trackProcessingIds;
    protected HashMap m_lastProcessingIds;
    protected int m_latestProcessPassIdWithError;
    
    /**
     * @param nHandlerType The handler type (client or server).
     * @param serviceInfo Provides access to the map and native data stores.
     * @param bDelayCommit Record local changes as pending changes of the map
     *                     item instead of applying them directly.
     * @param trackProcessingIds Remember in which processing pass each item
     *                           was last processed.
     */
    public Z7SyncMap( short nHandlerType , 
                      Z7SyncServiceInfo serviceInfo ,
                      boolean bDelayCommit,
                      boolean trackProcessingIds)
    {
        m_nHandlerType = nHandlerType;
        m_serviceInfo = serviceInfo;
        // The processing pass counter starts at 0 and is advanced only by beginProcessingPass.
        m_nCurProcessingId = 0;
        m_bDelayCommit = bDelayCommit;
        m_trackProcessingIds = trackProcessingIds;
        // Holds item id to pass id, only for the current pass.
        m_lastProcessingIds = new HashMap();
        m_latestProcessPassIdWithError = 0;
    }
    
    /*
     * Resets all mapping information.
     */
    public Z7Result resetAll()
    {
        m_serviceInfo.getMapDataStore().resetMap();

        // Only a server map bumps the data store change count after a reset. A client map returns
        // Z7_OK regardless.
        return m_nHandlerType == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT ?
                Z7Result.Z7_OK : m_serviceInfo.getMapDataStore().updateDataStoreChangeCount();
    }
    
    /**
     * Adds a locally added item to the sync map.
     * @param parentFolderId The id of the folder in which the item was added
     * @param itemId The id of the item that was added
     * @param identifier The local identifier of the item
     * @param changeKey The change key of the item in the local data store
     *                  which identifies its version
     * @param dataType The data type ie: email or ITEM.
     *
     * @return 0 if successful, non-zero for any errors.
     */
    public Z7Result itemAdded( int parentFolderId , int itemId ,
                                    Z7SyncItemIdentifier identifier ,
                                    Z7SyncItemChangeKey changeKey ,
                                    short dataType )
    {
        // Local adds pass remote change count 0 and are never flagged queued.
        return _itemAdded( true, parentFolderId , itemId , identifier ,
                         changeKey , dataType , (short) 0, false );
    }
    
    /**
     * Adds a remotely added item to the sync map.
     * @param parentFolderId The id of the folder in which the item was added
     * @param itemId The id of the item that was added
     * @param identifier The local identifier of the item
     * @param changeKey The change key of the item in the local data store
     *                  which identifies its version
     * @param dataType The data type ie: email or ITEM.
     * @param remoteChangeCount The change count of the remote peer specifying
     *                          the version of the remotely added item.
     * @param bQueued Indicates if the item is queued in the outbox.
     *
     * @return 0 if successful, non-zero for any errors.
     */
    public Z7Result itemRemotelyAdded( int parentFolderId , int itemId ,
                                    Z7SyncItemIdentifier identifier ,
                                    Z7SyncItemChangeKey changeKey ,
                                    short dataType ,
                                    short remoteChangeCount , 
                                    boolean bQueued )
    {
        // A remote add always takes the direct path in _itemAdded, whatever bDelayCommit says.
        return _itemAdded( false, parentFolderId , itemId , identifier , changeKey ,
                         dataType , remoteChangeCount, bQueued );
    }
    
    /**
     * Sets the change key of a locally changed item.
     */
    public Z7Result itemChanged(    int updatedParentFolderId , int itemId ,
                                    Z7SyncItemIdentifier identifier ,
                                    Z7SyncItemChangeKey changeKey,
                                    boolean forceUpdate, boolean silentUpdate )
    {
        return _itemChanged( true, updatedParentFolderId, itemId, identifier, 
                             changeKey, forceUpdate, silentUpdate, (short)0);
    }


    /**
     * Sets the change key of a locally changed item.
     */
    public Z7Result itemChanged(    int updatedParentFolderId , int itemId ,
                                    Z7SyncItemIdentifier identifier ,
                                    Z7SyncItemChangeKey changeKey,
                                    boolean forceUpdate )
    {
        // Not silent: change counts are updated when a change is recorded.
        return itemChanged( updatedParentFolderId, itemId, identifier, 
                            changeKey, forceUpdate, false);
    }
    
    /**
     * Sets the change key of a locally changed item.
     */
    public Z7Result itemChanged(    int updatedParentFolderId , int itemId ,
                                    Z7SyncItemIdentifier identifier ,
                                    Z7SyncItemChangeKey changeKey )
    {
        // Neither forced nor silent, so an unchanged key and parent leave the item as is.
        return itemChanged( updatedParentFolderId, itemId, identifier, 
                            changeKey, false, false);
    }

    /**
     * Set the change key and updates the remote change count of an item which
     * has been changed in the remote peer.
     */
    public Z7Result itemRemotelyChanged( int updatedParentFolderId ,
                                      int itemId , 
                                      Z7SyncItemIdentifier identifier ,
                                      Z7SyncItemChangeKey changeKey ,
                                      short remoteChangeCount )
    {
        // Remote changes are never forced or silent.
        return _itemChanged( false, updatedParentFolderId, itemId, identifier,
                            changeKey, false, false, remoteChangeCount);
    }
    
    /**
     * Indicates that a local item has been deleted.
     */
    public Z7Result itemDeleted( int itemId )
    {
        // A local delete carries no remote change count; 0 is passed and not used.
        return _itemDeleted( true, itemId , (short) 0);
    }
    
    /**
     * Indicates that a remote item has been deleted.
     *
     * @param peerChangeCount The remote peers change count.
     */
    public Z7Result itemRemotelyDeleted( int itemId , short peerChangeCount )
    {
        return _itemDeleted( false , itemId , peerChangeCount );
    }
    
    
    /**
     * applyImmediately writes the prune onto the base item unless pending changes already exist.
     */
    public Z7Result itemPruned( int itemId, boolean applyImmediately )
    {
        return _itemPruned( true, itemId, (short) 0, applyImmediately);
    }
    
    /**
     * Same queuing rule as itemPruned.
     */
    public Z7Result itemMoved( int itemId, boolean applyImmediately )
    {
        return _itemMoved( true, itemId, (short) 0, applyImmediately);
    }

    
    /**
     * Remote prunes are never applied immediately. They still join the pending chain when one
     * exists.
     */
    public Z7Result itemRemotelyPruned( int itemId , short peerChangeCount )
    {
        return _itemPruned( false , itemId , peerChangeCount, false);
    }
    
   
    /**
     * Returns true if the given item id exists in the mapping.
     */
    public boolean hasItem( int itemId )
    {
        // A one-element array serves as the out parameter of getMapItem. Only success or failure
        // is used here.
        Z7SyncMapItem[] items =  new Z7SyncMapItem[1];
        return Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(itemId , items));
    }

    /**
     * Return true if the item with the given identifier exists in the mapping.
     */
    public boolean isMapped( Z7SyncItemIdentifier identifier )
    {
        Z7SyncMapItem[] items =  new Z7SyncMapItem[1];
        return Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(identifier , items));
    }

    /**
     * Remove the map item associated with the given identifier.
     *
     * @return Returns 0 for success, non-zero for any errors.
     */
    public Z7Result dissociateItem( Z7SyncItemIdentifier identifier )
    {
        Z7Result result;
        Z7SyncMapItem[] items =  new Z7SyncMapItem[1];

        if ( Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(identifier , items)) )
        {
            // The map item is deleted by its sync id, found through the native identifier.
            result = m_serviceInfo.getMapDataStore().deleteMapItem(items[0].getItemId());
        }
        else
        {
            if(m_logger.isDebugEnabled()) m_logger.debug("Unable to find item : " + identifier);
            result = Z7Result.Z7_E_NOT_FOUND;
        }
        return result;
    }

    /**
     * Associate the map item of the old identifier with the new identifier.
     * If the new identifier is null, the map item is removed.
     *
     * @return Returns 0 for success, non-zero for any errors.
     */
    public Z7Result reassociateItem( Z7SyncItemIdentifier oldIdentifier , Z7SyncItemIdentifier newIdentifier )
    {
        Z7Result result;
        if ( newIdentifier == null )
        {
            result = dissociateItem( oldIdentifier) ;
        }
        else
        {
            Z7SyncMapItem[] items =  new Z7SyncMapItem[1];
            if ( Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(oldIdentifier, items)) )
            {
               // The item keeps its sync id and only its native id is replaced.
               items[0].setNativeId(newIdentifier);
               result = m_serviceInfo.getMapDataStore().updateMapItem(items[0]);
            }
            else
            {
                if(m_logger.isDebugEnabled()) m_logger.debug("Unable to find item : " + oldIdentifier);
                result = Z7Result.Z7_E_NOT_FOUND;
            }
        }
        return result;
    }
    
    public Z7Result removeItem(int itemId)
    {
        return m_serviceInfo.getMapDataStore().deleteMapItem(itemId);
    }

    /**
     * Get the folder identifier of the local folder containing entry.
     *
     * @return Returns the identifier of the folder containing the item or NULL
     *         if the item is not found..
     */
    public Z7SyncFolderIdentifier getContainingFolder( Z7SyncItemIdentifier entryIdentifier )
    {
        // Null is returned both when the item is not mapped and when its parent folder id fails to
        // resolve. It is also null when the parent is folder 0, which has no native identifier.
        Z7SyncFolderIdentifier containingFolder = null;
        Z7SyncMapItem[] items = new Z7SyncMapItem[1];
        if (!Z7Result.Z7_FAILED(m_serviceInfo.getMapDataStore().getMapItem(entryIdentifier , items)))
        {
            int nParentFolderId = items[0].getParentFolderId();
            int nItemId = items[0].getItemId();
            Z7SyncFolderIdentifier[] folderIdentifier = new Z7SyncFolderIdentifier[1];
            Z7Result hr = getNativeFolderIdFromSyncFolderId( nParentFolderId , folderIdentifier);
            if ( Z7Result.Z7_FAILED(hr) )
            {
                m_logger.warn(
                    "Failed to get native identifier of folder " + nParentFolderId + 
                        "(" + nItemId + ")");
            }
            else
            {
                containingFolder = folderIdentifier[0];
            }
        }
        return containingFolder;
    }
    
    /**
     * GetItem retrieves the sync map item associated with a sync Id.
     *
     * @param nItemId the Sync Id of the item whose map information is sought.
     * @return the desired sync map item, or null if none is found
     */
    public Z7SyncMapItem getItem( int nItemId )
    {
        Z7SyncMapItem[] items = new Z7SyncMapItem[1];
        return Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(nItemId, items)) ? items[0] : null;
    }
    
    /**
     * Lookup by a string native id is not supported.
     *
     * @param nativeId the native Id of the item whose map information is
     *                 sought.
     * @return always null
     */
    public Z7SyncMapItem getItem( String nativeId )
    {
    	// This lookup form never finds an item.
    	return null;
    }
    
    /**
     * GetItem retrieves the sync map item associated with a native id.
     *
     * @param nativeId the native Id of the item whose map information is
     *                     sought.
     * @return the desired sync map item, or null if none is found
     */
    public Z7SyncMapItem getItem( Z7SyncItemIdentifier nativeId )
    {
        Z7SyncMapItem[] items = new Z7SyncMapItem[1];
        return Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(nativeId, items)) ? items[0] : null;
    }
    
    /**
     * Inform the map that the pending change corresponding to the given change
     * counts has completed.  This should be called after the sync handler has
     * finished handling a given item (basically has applied a change to the
     * native data store and after it has given the sync map the change key for
     * the item).
     */
    public Z7Result pendingChangeComplete( int itemId , short localChangeCount , short remoteChangeCount)
    {
        Z7Result result;
        Z7SyncMapItem [] items = new Z7SyncMapItem[1];
        result = Z7Result.Z7_OK;


        /* Find the item. */
        result = m_serviceInfo.getMapDataStore().getMapItem(itemId , items);
        if ( !Z7Result.Z7_FAILED(result) )
        {
            // The item's own result decides whether anything is written back. On failure the store
            // is left untouched.
            result = items[0].pendingChangeComplete(localChangeCount, remoteChangeCount);
            
            if ( !Z7Result.Z7_FAILED(result) )
            {
                // Update the item in case any of the important fields have changed.
                result = m_serviceInfo.getMapDataStore().updateMapItem(items[0]);
            }
        }
        return result;
    }
    
    /**
     * Tells the map that a pending change has completed and can be removed from
     * the chain of pending changes.
     */
    public Z7Result removePendingChange( int itemId , short localChangeCount , short remoteChangeCount)
    {
        Z7Result result;
        // Without delayed commits no pending chain is built, so there is nothing to remove and no
        // lookup is made.
        if ( !m_bDelayCommit )
        {
            result = Z7Result.Z7_OK;
        }
        else
        {
            Z7SyncMapItem[] items = new Z7SyncMapItem[1];
            Z7Result hr = Z7Result.Z7_OK;
           
            result = m_serviceInfo.getMapDataStore().getMapItem(itemId , items);
            if ( !Z7Result.Z7_FAILED(result) )
            {
                // The item's own result is not used; a found item always yields Z7_OK.
                items[0].removePendingChange(localChangeCount, remoteChangeCount);
                result = Z7Result.Z7_OK;
            }
        }
        return result;
    }
    
    public Z7Result removePendingChanges(int itemId)
    {
        Z7Result result;
        if ( !m_bDelayCommit )
        {
            result = Z7Result.Z7_OK;
        }
        else
        {
            Z7Result hr = Z7Result.Z7_OK;
            Z7SyncMapItem[] items = new Z7SyncMapItem[1];
            
            result = m_serviceInfo.getMapDataStore().getMapItem(itemId , items);
            if ( !Z7Result.Z7_FAILED(result) )
            {
                // Any success code from the item is normalized to Z7_OK. A failure is returned as
                // is.
                result = items[0].removePendingChanges();
                if (!Z7Result.Z7_FAILED(result))
                {
                	result = Z7Result.Z7_OK;
                }
            }
        }
        return result;
    }
    
    public Z7Result getNativeIdFromSyncId(int itemId , Z7SyncItemIdentifier[] pOutIdentifier)
    {
        Z7Result result;
        Z7SyncMapItem[] items = new Z7SyncMapItem[1];
        Z7Result hr = Z7Result.Z7_OK;
        

        result = m_serviceInfo.getMapDataStore().getMapItem(itemId , items);
        if ( !Z7Result.Z7_FAILED(result) )
        {
            // pOutIdentifier[0] is written only on success and left as it was otherwise.
            pOutIdentifier[0] = items[0].getNativeId();
        }
        return result;
    }
    
    public Z7Result getSyncIdFromNativeId(Z7SyncItemIdentifier identifier ,int[] pOutItemId)
    {
        Z7Result result;
        // data type 1 is a folder
        if (identifier.getDataType() == Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER)
        {
            result = getSyncFolderIdFromNativeFolderId((Z7SyncFolderIdentifier) identifier, pOutItemId);
        }
        else
        {
            Z7SyncMapItem[] items = new Z7SyncMapItem[1];
            Z7Result hr = Z7Result.Z7_OK;

            result = m_serviceInfo.getMapDataStore().getMapItem(identifier , items);
            if ( !Z7Result.Z7_FAILED(result) )
           
            {
                pOutItemId[0] = items[0].getItemId();
            }
        }
        return result;
    }
    
    public Z7Result getNativeFolderIdFromSyncFolderId(int folderId , Z7SyncFolderIdentifier[] pOutFolderIdentifier)
    {
        Z7Result result;
        
        if (Z7Folder.isPredefinedFolderId(folderId))
        {
           // folder id 0 has no native identifier
           if (folderId == 0)
           {
               pOutFolderIdentifier[0] = null;
               result = Z7Result.Z7_OK;
           }
           else
           {
               // Any failure of the special-folder lookup is reported as Z7_E_NOT_FOUND.
               result = Z7Result.Z7_FAILED(m_serviceInfo.getDataStore().getSpecialFolderIdentifier(folderId , pOutFolderIdentifier)) ?
                                  Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
           }
        }
        else
        {
            Z7SyncMapItem[] items = new Z7SyncMapItem[1];
            Z7Result hr = Z7Result.Z7_OK;

            result = m_serviceInfo.getMapDataStore().getMapItem(folderId , items);
            if ( !Z7Result.Z7_FAILED(result) )
           
            {
                // A folder's map item must hold a Z7SyncFolderIdentifier as its native id, or this
                // cast throws.
                pOutFolderIdentifier[0] = (Z7SyncFolderIdentifier)items[0].getNativeId();
            }
        }
        return result;
    }
    
    public Z7Result getSyncFolderIdFromNativeFolderId(Z7SyncFolderIdentifier folderIdentifier ,int[] pOutFolderId)
    {
        Z7Result result;
        // Inverse of the folder id 0 case in getNativeFolderIdFromSyncFolderId.
        if (folderIdentifier == null)
        {
            pOutFolderId[0] = 0;
            result = Z7Result.Z7_OK;
        }
        else if (folderIdentifier.isFolderPredefined())
        {
            // Predefined folders are resolved through the native data store, not the map. Any
            // failure collapses to Z7_E_NOT_FOUND.
            result = Z7Result.Z7_FAILED( 
            		m_serviceInfo.getDataStore().getSyncSpecialFolderIdentifier(
            				folderIdentifier , 
            				pOutFolderId) ) ?
                            Z7Result.Z7_E_NOT_FOUND :
                            Z7Result.Z7_OK;
        }
        else
        {
            Z7SyncMapItem[] items = new Z7SyncMapItem[1];
            Z7Result hr = Z7Result.Z7_OK;
            result = m_serviceInfo.getMapDataStore().getMapItem(folderIdentifier , items);
            if ( !Z7Result.Z7_FAILED(result) )
           
            {
                pOutFolderId[0] = items[0].getItemId();
            }
        }
        return result;
    }
    
    /**
     * Takes note of the fact that a processing pass for syncing is currently
     * beging made.  This will cause other sync methods on the sync map to
     * differentiate between old processing passes and future processing passes.
     * This differentiation is needed so as to ignore local changes to items
     * that we are modifying locally.
     */
    public Z7Result beginProcessingPass()
    {
        if ( m_trackProcessingIds )
        {
            // Only ids from the current pass are kept. After a new pass begins,
            // getLastProcessingId returns 0 for items last seen in an earlier pass.
            m_lastProcessingIds.clear();
            // Pass ids start at 1 on the first pass, so 0 never names a real pass.
            m_nCurProcessingId++;
            if(m_logger.isDebugEnabled()) m_logger.debug("Beginning processing pass " + m_nCurProcessingId);
        }
        return Z7Result.Z7_OK;
    }
    
    /**
     * Get cur processing id
     *
     */
    public int getCurProcessingId()
    {
        return m_nCurProcessingId;
    }

    /**
     * Get the last processing id in which the given item was processed.
     *
     */
    public int getLastProcessingId(Z7SyncMapItem item)
    {
        int n = 0;
        if ( m_trackProcessingIds )
        {
            // Keys are boxed Integers, so lookups rely on Integer.equals rather than identity.
            Integer id = (Integer)m_lastProcessingIds.get(new Integer(item.getItemId()));
            if ( id != null )
            {
                // 0 means not tracked, never processed, or last processed before the current pass.
                n = id.intValue();
            }
        }

        return n;
    }

    public int getLatestProcessPassIdWithError()
    {
        return m_latestProcessPassIdWithError;
    }
    
    /**
     * Get iterator for reading in map.
     */
    public Iterator getMapIterator()
    {
        return m_serviceInfo.getMapDataStore().iterateItems();
    }

    /**
     * Get the type of map.
     */
    public boolean isServerMap()
    {
        return m_nHandlerType == Z7SyncCommon.Z7_SYNC_HANDLER_SERVER;
    }
    
    public Z7Result getNextSyncId(int[] id)
    {
        // Allocation of ids is left to the map data store; this always reports Z7_OK.
        id[0] = m_serviceInfo.getMapDataStore().nextSyncId();
        return Z7Result.Z7_OK;
    }
    
    public Z7Result setDataStoreChangeCount( int dataStoreChangeCount)
    {
        return m_serviceInfo.getMapDataStore().setCurDataStoreChangeCount(dataStoreChangeCount);
    }

    public int getDataStoreChangeCount()
    {
        return m_serviceInfo.getMapDataStore().getCurDataStoreChangeCount();
    }


    public boolean shouldIgnoreLocalUpdateForItem( int nItemId )
    {
        boolean bIgnore = false;

        if ( m_trackProcessingIds )
        {
            Integer id = (Integer)m_lastProcessingIds.get(new Integer(nItemId));
            if ( id != null)
            {
                int nLastProcessingId = id.intValue();
                // An item touched in the current pass by add, change, delete, prune or move is
                // echoing a change this map just made. Local updates for it are then ignored.
                // Before the first beginProcessingPass the current id is 0, so items touched then
                // also match.
                if ( nLastProcessingId == m_nCurProcessingId )
                {
                    bIgnore = true;
                }
            }
        }
        return bIgnore;
    }
    
    void updateProcessingId( int nItemId )
    {
        if ( m_trackProcessingIds )
        {
            // The value is the pass id current at the time of the call; without tracking nothing
            // is stored.
            m_lastProcessingIds.put(new Integer(nItemId), new Integer(m_nCurProcessingId));
        }
    }
    
    /*
     * Protected Methods
     */

    /*
    * Adds a local or remotely added item to the sync map.
    * @param parentFolderId The id of the folder in which the item was added
    * @param itemId The id of the item that was added
    * @param identifier The local identifier of the item
    * @param changeKey The change key of the item in the local data store
    *                  which identifies its version
    * @param dataType The data type ie: email or ITEM.
    * @param nRemoteChangeCount The change count that the remote peer specifies
    *                           indicating the version of the remote item.
    * @param bQueued Indicates if the item is queued in the outbox.
    *
    * @return 0 if successful, non-zero for any errors.
    */
   protected Z7Result _itemAdded( boolean bChangeIsLocal, int nParentFolderId , int nItemId ,
                                    Z7SyncItemIdentifier identifier ,
                                    Z7SyncItemChangeKey changeKey , 
                                    short nDataType ,
                                    short nRemoteChangeCount ,
                                    boolean bQueued )
    {
        // Recorded before the lookup, so even a call that ends in Z7_E_NOT_FOUND marks the item as
        // processed in this pass.
        updateProcessingId( nItemId );

       boolean bItemAddedInMap = false;
        Z7SyncMapItem pAddItem = getItem( nItemId );
        if ( pAddItem != null )
        {
            bItemAddedInMap = true;
            
            if ( pAddItem.isAdded() )
            {
            	m_logger.warn("Warning, calling _itemAdded for an item(" + nItemId + ") already in the sync map");
            }
        }
        if ( pAddItem == null )
        {
            // A new item starts without a change key. The key is set below, either on the pending
            // change or on the item itself.
            pAddItem = new Z7SyncMapItem( 
            		nParentFolderId , 
            		nItemId , 
            		identifier , 
            		null , 
            		nDataType );
        }
        else 
        {
        	//
        	// Do not increment the local change count for remote changes
        	//
        	if ( bChangeIsLocal )
        	{
                // An add for an item that already exists counts as a new local version. A remote
                // add leaves the local count alone.
                pAddItem.incrementLocalChangeCount();
        	}
        }
        
        // With delayed commits a local add leaves the base item as is. The new key and flags (1
        // added, 32 queued) go into a pending change instead. Remote adds always take the direct
        // path.
        if ( bChangeIsLocal
                && m_bDelayCommit )
        {
            Z7SyncMapItem pChangeItem = new Z7SyncMapItem( 
            		nParentFolderId , 
            		nItemId , 
            		identifier ,
                                                  changeKey , 
                                                  nDataType );
            // flag 1: added, flag 32: queued in the outbox
            pChangeItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_ADDED );
            if ( bQueued )
            {
                pChangeItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_QUEUED );
            }
            pAddItem.addPendingChange(pChangeItem);       
        }
        else
        {
            if ( pAddItem.hasPendingChanges() )
            {
            	m_logger.warn("WARNING: Processing a sync map item add for something that shouldn't have had local pending changes but did.  This could result in a duplicate item and shouldn't ever really happen.");
            }
            
            pAddItem.setParentFolderId(nParentFolderId);
            pAddItem.setNativeId(identifier);
            pAddItem.setChangeKey(changeKey);
            // For local adds in the direct path this stores 0, the count passed by itemAdded.
            pAddItem.setRemoteChangeCount(nRemoteChangeCount);
            pAddItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_ADDED );
            if ( bQueued )
            {
                pAddItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_QUEUED );
            }

        }

        Z7Result result = Z7Result.Z7_OK;
        // An item found at the start is updated; only a new one is inserted, so a repeated add
        // does not create a second row.
        if ( !bItemAddedInMap )
        {
            result = m_serviceInfo.getMapDataStore().addMapItem(pAddItem);
        }
        else
        {
            result = m_serviceInfo.getMapDataStore().updateMapItem(pAddItem);
        }
        return result;
    }
   
   public Z7Result folderPurged(int itemId)
   {
       // Removes every map item whose parent is the given folder id.
       return m_serviceInfo.getMapDataStore().deleteMapItemsInFolder(itemId);
   }

   protected Z7Result _itemChanged( boolean bChangeIsLocal, 
		   						    int nUpdatedParentFolderId , int nItemId ,
                                    Z7SyncItemIdentifier identifier ,
                                    Z7SyncItemChangeKey changeKey,
                                    boolean bForceUpdate, boolean silentUpdate, 
                                    short nRemoteChangeCount )
    {
        Z7Result result = Z7Result.Z7_OK;
        updateProcessingId( nItemId );
       
        Z7SyncMapItem pUpdateItem = getItem( nItemId );
        
        if ( pUpdateItem == null )
        {
            result = Z7Result.Z7_E_NOT_FOUND;
        }
        else
        {
            // Snapshot taken before any mutation. It is compared with equals() below so the store
            // is not written when nothing changed.
            Z7SyncMapItem pCloneItem   = pUpdateItem.clone();
                        /*
                         * Record the change if a remote change carries a different remote
                         * change count, the change key is missing or differs from the latest
                         * one, the parent folder changed, or the update is forced.
                         */
            if ( (!bChangeIsLocal && (nRemoteChangeCount != pUpdateItem.getRemoteChangeCount()))
                 || (changeKey == null)
                 || (!changeKey.equals(pUpdateItem.getLatestChangeKey()))
                 || (nUpdatedParentFolderId != pUpdateItem.getLatestParentFolderId()) 
                 || (bForceUpdate) )
            {
            	/*
            	 *  if silentUpdate, do not change LocalChangeCount or RemoteChangeCount.
            	 */
                if (!silentUpdate)
                {
                    // silentUpdate leaves both change counts untouched.
                    if ( bChangeIsLocal )
                    {
                        pUpdateItem.incrementLocalChangeCount();
                        if(m_logger.isDebugEnabled()) m_logger.debug(
                            "Change is local, new ChangeKey=" + changeKey + 
                            ", Latest change key in mapItem=" + pUpdateItem.getLatestChangeKey() +
                            " new local change count=" + pUpdateItem.getLocalChangeCount()
                            );
                        if(m_logger.isDebugEnabled())
                        {
                            Z7SyncMapItem curItem;
                            String allChangeKeys = "";
                            for (curItem = pUpdateItem; 
                                    curItem != null;
                                    curItem = curItem.m_nextPendingItem)
                            {
                                allChangeKeys = allChangeKeys + curItem.getChangeKey() + ",";
                            }
                            if (allChangeKeys.length() > 0)
                            {
                                m_logger.debug("All change keys:" + allChangeKeys);
                            }
                        }
                    }
                    else
                    {
                        pUpdateItem.setRemoteChangeCount(nRemoteChangeCount);
                    }
                }

                if ( identifier != null )
                {
                    pUpdateItem.setNativeId(identifier);
                }

                
                // A silent local update never creates a pending item, even with delayed commits.
                // It falls through to the direct branch and is written straight onto the base
                // item.
                if ( bChangeIsLocal && !silentUpdate
                     && m_bDelayCommit )
                {
                    Z7SyncMapItem pChangeItem;
                    Z7SyncItemChangeKey pCurChangeKey;

                    // A null change key makes the pending item carry the base item's current
                    // change key.
                    pCurChangeKey = (changeKey == null) ? pUpdateItem.getChangeKey() : changeKey;
                    pChangeItem  = new Z7SyncMapItem(    
                    		nUpdatedParentFolderId, 
                    		nItemId , 
                    		pUpdateItem.getNativeId() ,
                                                    pCurChangeKey , pUpdateItem.getDataType() );
                    // Copies the counts after the increment above. Example: local count 3 becomes
                    // 4 and the pending item records 4.
                    pChangeItem.setLocalChangeCount(pUpdateItem.getLocalChangeCount());
                    pChangeItem.setRemoteChangeCount(pUpdateItem.getRemoteChangeCount());
                    // flag 2: changed
                    pChangeItem.addStateFlags( (short) (pUpdateItem.getLatestItem().getStateFlags() | Z7SyncCommon.Z7_SYNC_ITEM_STATE_UPDATED ));
                    
                    if ( !bChangeIsLocal || bForceUpdate )
                    {
                        // Flag 16 is the pruned flag; a forced update un-prunes the item.
                        pChangeItem.clearStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_PRUNED );
                    }

                    pUpdateItem.addPendingChange(pChangeItem);
                }
                else
                {
                    pUpdateItem.setParentFolderId(nUpdatedParentFolderId);

                    // A null change key keeps the stored one.
                    if ( changeKey != null )
                    {
                        pUpdateItem.setChangeKey(changeKey);
                    }
                    pUpdateItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_UPDATED );
                    
                    // In the direct path, a remote change or a forced update clears the pruned
                    // flag.
                    if ( !bChangeIsLocal || bForceUpdate )
                    {
                        pUpdateItem.clearStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_PRUNED );
                    }
                }
            }

            // Reached also when the condition above was false. Then the item is unchanged and no
            // store write happens, though the processing id was already updated.
            if ( pUpdateItem.equals(pCloneItem) )
            {
                result = Z7Result.Z7_OK;
                if(m_logger.isDebugEnabled()) m_logger.debug("skipping update for syncItem " + pUpdateItem.getItemId());
            }
            else if ( m_serviceInfo.getMapDataStore().isContentReadOnly() 
                    && pUpdateItem.areStateFlagsSet( (short) 1 ) )
            {
                // If the dataStore is readOnly and the item is not confirmed yet,
                // skip the map item update until it is.
                result = Z7Result.Z7_OK;
                if(m_logger.isDebugEnabled()) m_logger.debug("skipping update for syncItem because it is readonly and not confirmed yet.");
            }
            else
            {
                // Update the item in the map
                result = m_serviceInfo.getMapDataStore().updateMapItem(pUpdateItem);
            }
        }
        return result;
    }
 
   protected Z7Result _itemDeleted( boolean bChangeIsLocal , int nItemId, short nRemoteChangeCount )
    {
        Z7Result result = Z7Result.Z7_OK;  
        updateProcessingId( nItemId );
        
        Z7SyncMapItem pDeleteItem = getItem( nItemId );
        if ( pDeleteItem == null )
        {
        	result = Z7Result.Z7_E_NOT_FOUND;
        }
        else
        {
            result = Z7Result.Z7_OK;
          
            if ( bChangeIsLocal )
            {
                // The local count is bumped before the pending item copies it, so the delete
                // records the new version.
                pDeleteItem.incrementLocalChangeCount();
            }
            else
            {
                pDeleteItem.setRemoteChangeCount(nRemoteChangeCount);
            }
            
            // With delayed commits the delete becomes a pending item with no change key and the
            // flags of the newest item plus 4. The base item and its earlier pending changes stay.
            if ( bChangeIsLocal
                 && m_bDelayCommit )
            {
                Z7SyncMapItem pChangeItem = new Z7SyncMapItem(     
                		pDeleteItem.getParentFolderId() , 
                		nItemId , 
                		pDeleteItem.getNativeId() ,
                                                  null , 
                                                  pDeleteItem.getDataType() );
                pChangeItem.setLocalChangeCount(pDeleteItem.getLocalChangeCount());
                pChangeItem.setRemoteChangeCount(pDeleteItem.getRemoteChangeCount());
                // flag 4: deleted
                pChangeItem.addStateFlags( (short) (pDeleteItem.getLatestItem().getStateFlags() | Z7SyncCommon.Z7_SYNC_ITEM_STATE_DELETED) );
                pDeleteItem.addPendingChange(pChangeItem);
            }
            else
            {
                // In the direct path the item keeps its row, marked deleted (4) with no change
                // key, and its pending chain is dropped.
                pDeleteItem.setChangeKey(null);
                pDeleteItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_DELETED );
                pDeleteItem.removePendingChanges();
            }
            
            result = m_serviceInfo.getMapDataStore().updateMapItem(pDeleteItem);
        }
        return result;
    }
   
   protected Z7Result _itemPruned( boolean bChangeIsLocal , int nItemId, short nRemoteChangeCount, boolean applyImmediately)
   {
       Z7Result result = Z7Result.Z7_OK;  
       updateProcessingId( nItemId );
       
       Z7SyncMapItem pPruneItem = getItem( nItemId );
       if ( pPruneItem == null )
       {
       	result = Z7Result.Z7_E_NOT_FOUND;
       }
       else
       {
           result = Z7Result.Z7_OK;
         
           if ( bChangeIsLocal )
           {
               pPruneItem.incrementLocalChangeCount();
           }
           else
           {
               pPruneItem.setRemoteChangeCount(nRemoteChangeCount);
           }
           
           // Java binds && tighter than ||, so this reads ((local and not immediate) or already
           // has pending changes) and delay commit. A remote prune, or an immediate local one, is
           // still queued whenever the item already has a pending chain. This keeps it behind the
           // earlier changes instead of being written over the base item.
           if ( (bChangeIsLocal && !applyImmediately || pPruneItem.hasPendingChanges())  
           		&& m_bDelayCommit )
           {
               Z7SyncMapItem pChangeItem = new Z7SyncMapItem(     
               		pPruneItem.getParentFolderId() , 
               		nItemId , 
               		pPruneItem.getNativeId() ,
                                                 null , 
                                                 pPruneItem.getDataType() );
               pChangeItem.setLocalChangeCount(pPruneItem.getLocalChangeCount());
               pChangeItem.setRemoteChangeCount(pPruneItem.getRemoteChangeCount());
               // flag 16: pruned
               pChangeItem.addStateFlags( (short) (pPruneItem.getLatestItem().getStateFlags() | Z7SyncCommon.Z7_SYNC_ITEM_STATE_PRUNED) );
               // remove the in-outbox flag.
               pChangeItem.clearStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_QUEUED );
               pPruneItem.addPendingChange(pChangeItem);
           }
           else
           {
               // A pruned item keeps its row but loses its change key and its queued-in-outbox
               // state.
               pPruneItem.setChangeKey(null);
               pPruneItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_PRUNED );
               // remove the in-outbox flag.
               pPruneItem.clearStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_QUEUED );
           }
           
           result = m_serviceInfo.getMapDataStore().updateMapItem(pPruneItem);
       }
       return result;
   }

   
   protected Z7Result _itemMoved( boolean bChangeIsLocal , int nItemId, short nRemoteChangeCount, boolean applyImmediately)
   {
       Z7Result result = Z7Result.Z7_OK;  
       updateProcessingId( nItemId );
       
       Z7SyncMapItem movedItem = getItem( nItemId );
       if ( movedItem == null )
       {
       	result = Z7Result.Z7_E_NOT_FOUND;
       }
       else
       {
           result = Z7Result.Z7_OK;
         
           if ( bChangeIsLocal )
           {
               movedItem.incrementLocalChangeCount();
           }
           else
           {
               movedItem.setRemoteChangeCount(nRemoteChangeCount);
           }
           
           // Same grouping as in _itemPruned: ((local and not immediate) or has pending changes)
           // and delay commit. A move of an item with queued changes is always appended to the
           // chain when commits are delayed.
           if ( (bChangeIsLocal && !applyImmediately || movedItem.hasPendingChanges())  
           		&& m_bDelayCommit )
           {
               Z7SyncMapItem pChangeItem = new Z7SyncMapItem(     
               		movedItem.getParentFolderId() , 
               		nItemId , 
               		movedItem.getNativeId() ,
                                                 null , 
                                                 movedItem.getDataType() );
               pChangeItem.setLocalChangeCount(movedItem.getLocalChangeCount());
               pChangeItem.setRemoteChangeCount(movedItem.getRemoteChangeCount());
               // A move is recorded with the changed flag (2), not a flag of its own.
               pChangeItem.addStateFlags( (short) (movedItem.getLatestItem().getStateFlags() | Z7SyncCommon.Z7_SYNC_ITEM_STATE_UPDATED) );
               // remove the in-outbox flag.
               pChangeItem.clearStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_QUEUED );
               movedItem.addPendingChange(pChangeItem);
           }
           else
           {
               // The change key is dropped so the next local change key always differs from the
               // stored one.
               movedItem.setChangeKey(null);
               movedItem.addStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_UPDATED );
               // remove the in-outbox flag.
               movedItem.clearStateFlags( Z7SyncCommon.Z7_SYNC_ITEM_STATE_QUEUED );
           }
           
           result = m_serviceInfo.getMapDataStore().updateMapItem(movedItem);
       }
       return result;
   }

}
