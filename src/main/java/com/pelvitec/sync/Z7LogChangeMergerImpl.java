/*
 * Supplies the default rules for folding two successive log entries for one item into a single
 * entry. merge inspects the old and new update types, writes any combined entry into slot 0 of the
 * caller's array, and returns true only when it did so. doMerge builds the combined entry by
 * copying the old item's fields and then the new item's, so new values win on shared keys.
 * Afterwards, whatever sits in slot 0 takes the larger local change count and the earlier starting
 * count of the two.
 */
package com.pelvitec.sync;

import org.apache.log4j.Logger;

public class Z7LogChangeMergerImpl implements Z7LogChangeMerger
{
	private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7LogChangeMerger");

    public Z7SyncItem doMerge(Z7SyncItem oldItem,Z7SyncItem newItem)
    {
        // A fresh item is built so neither input is changed. For example, old {name=A, flag=1} and
        // new {name=B} give {name=B, flag=1}.
        Z7SyncItem mergedItem = new Z7SyncItem();
        
        mergedItem.putAll(oldItem);
        
        mergedItem.putAll(newItem);
        
        return mergedItem;
    }
	
	/**
	 * The array must have at least one slot, and both entries are dereferenced before any null
	 * check. Outside an initial merge, an add or update followed by a delete or prune leaves slot
	 * 0 untouched and returns false, so both entries stay separate.
	 */
	public boolean merge(short nContentId, Z7SyncItem oldChangeObj, Z7SyncItem newChangeObj, Z7SyncItem[] retMergedObj,boolean fInitMerge)
	{	    
		boolean fResult = false;
		
		// Type 1 followed by type 1, or type 1 followed by type 2 with item data present
	    if ((oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD && newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD) 
	         || 
	        (oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD && newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE && oldChangeObj.getItemData() != null))
	        {        
    	        retMergedObj[0] = doMerge(oldChangeObj,newChangeObj);
	            // After an add followed by an add, or by an update when the old add carries data,
	            // the merged entry is forced back to the add type.
	            retMergedObj[0].setUpdateType(oldChangeObj.getUpdateType());        	
    	        
    	        fResult = true;
	        }
	        else if (oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD && newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE) 
	        {              
	            // Create a new Z7SyncItem that does not contain any item data
		        Z7SyncItem mergedItem = new Z7SyncItem(
		        		newChangeObj.getParentFolderId(),
		        		newChangeObj.getId(),
		        		newChangeObj.getLocalChangeCount(),
		        		newChangeObj.getRemoteChangeCount(),
		        		newChangeObj.getDataType());
		        
		        // When the old add has no item data, the result is a bare add built from the new
		        // entry's ids and counts and carries no fields.
		        mergedItem.setUpdateType(oldChangeObj.getUpdateType());
		        
                retMergedObj[0] = mergedItem;
		        
		        fResult = true;
	        }
    	    //These changes are kept separate
    	    else if ((!fInitMerge) && 
    	            (oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_ADD && (newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE || newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_PRUNE)))
    	    {               	        
                //Don't do anything
    	    }
    	    else if (oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE &&  newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE)
    	    {
    	        // Type 2 followed by type 2: merge the change logs
                retMergedObj[0] = doMerge(oldChangeObj,newChangeObj);
                
                fResult = true;
    	    }
    	    //These changes are kept separate
    	    else if ((!fInitMerge) &&
    	      (oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_UPDATE && (newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE || newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_PRUNE)))
            {               
              //Don't do anything
            }
            else if ((oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE || oldChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_PRUNE) && 
                     (newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_DELETE || newChangeObj.getUpdateType() == Z7SyncCommon.Z7_SYNC_OP_PRUNE)
                   )
            {
                // Create a new Z7SyncItem of type 3 that does not contain any item data
                Z7SyncItem mergedItem = new Z7SyncItem(
                        newChangeObj.getParentFolderId(),
                        newChangeObj.getId(),
                        newChangeObj.getLocalChangeCount(),
                        newChangeObj.getRemoteChangeCount(),
                        newChangeObj.getDataType());
                
                // Any pairing of delete and prune, including prune followed by prune, collapses
                // into a single delete.
                mergedItem.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_DELETE);
                
                retMergedObj[0] = mergedItem;
                
                fResult = true;
            }
    	    else if (fInitMerge)
    	    {
                // During an initial merge, combinations matched by no earlier branch, such as an
                // add followed by a delete, are merged field by field, and the type is not reset.
                retMergedObj[0] = doMerge(oldChangeObj,newChangeObj);
                
                fResult = true;
            }    	    
    	    else
    	    {				    	    
    	      // This branch is reached by combinations such as an update followed by an add, or a
    	      // delete followed by an update, outside an initial merge. Only the old type is
    	      // logged, and the method returns false.
    	      m_logger.error("Update type " + oldChangeObj.getUpdateType() + " unknown.");
    	    }
    	
    	// Merge local change counts (if they need to be merged)
    	if(retMergedObj[0] != null && oldChangeObj != null)
    	{
    	    if(oldChangeObj.getLocalChangeCount() > retMergedObj[0].getLocalChangeCount())
    	    {
    	        // For example, old local count 9 and merged count 7 give 9; an old start of 3
    	        // against a merged start of 5 then sets the start to 3.
    	        retMergedObj[0].setLocalChangeCount(oldChangeObj.getLocalChangeCount());
    	    }
    	    
    	    if(oldChangeObj.getEarliestLocalChangeCount() < retMergedObj[0].getEarliestLocalChangeCount())
    	    {
    	        retMergedObj[0].setLocalChangeCountStart(oldChangeObj.getEarliestLocalChangeCount());
    	    }
    	}
	    
	    // A true result means this call filled slot 0.
	    return fResult;
	}
}
