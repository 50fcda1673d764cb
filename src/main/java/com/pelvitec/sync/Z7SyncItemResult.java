package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import org.apache.log4j.Logger;

/** 
 * Class derived from <code>Z7SyncItem</code> that represents an individual result object which is used 
 * in the context of data handler engine requests that may result in multiple 
 * result objects, e.g. when changing multiple sync items at once.
 * 
 * The method <code>copyItemPropertiesForResult</code> copies the identification properties from an existing 
 * <code>Z7SyncItem</code> object to this result object.
 * 
 */
public class Z7SyncItemResult extends Z7SyncItem
{
    private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncItemResult");

    /** 
     * Constructor that creates a result object with the given result code. This object can then be 
     * sent to the data engine to signal that a sync request failed. 
     */
    public Z7SyncItemResult(int nResult) {
        // Every constructor except the IntArrayMap one marks the object with update type 8. That
        // one keeps whatever the source map holds.
        setUpdateType(Z7SyncCommon.Z7_SYNC_OP_RESULT);
        // Stored as an Integer, which is the type isValidObject requires.
        put(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT, new Integer(nResult));
    }

    /** Constructor that creates a result object with the given result. */
    public Z7SyncItemResult(Z7Result result)
    {
        setUpdateType(Z7SyncCommon.Z7_SYNC_OP_RESULT);
        put(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT, new Integer(result.getValue()));
    }

    /** 
     * Constructor that creates a result object with the given result for the given sync item. 
     * The given item will be set as remote copy of the item object.
     */
    public Z7SyncItemResult(Z7Result result, Z7SyncItem remoteItem)
    {
        setUpdateType(Z7SyncCommon.Z7_SYNC_OP_RESULT);
        put(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT, new Integer(result.getValue()));
        // The remote item is stored in the map as given. getRemoteItem wraps it again on each
        // call.
        put(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT_REMOTE_ITEM, remoteItem);
    }
    
    /** 
     * Constructor that takes an existing <code>IntArrayMap</code> as input parameter. 
     * Implemented for usability so users don't need to cast.
     */
    public Z7SyncItemResult(IntArrayMap obj) {
        super(obj);
    }

    /**
     * Copies the given item's properties, that are required for the Result item. 
     * @param item The item objects, from which properties will be copied.
     * @see com.pelvitec.sync.Z7SyncItemResult for more documentation.
     */
    public void copyItemPropertiesForResult(Z7SyncItem item) {
        // Id, source native id and local change count start are copied only when present. Parent
        // folder id and both change counts are always copied, using whatever the getters return
        // when they are unset.
        if(item.hasId())
        {
        	setId(item.getId());
        }
        if(item.hasSourceNativeId())
        {
        	setSourceNativeId(item.getSourceNativeId());
        }
        setParentFolderId(item.getParentFolderId());
        if(item.hasLocalChangeCountStart())
        {
        	setLocalChangeCountStart(item.getLocalChangeCountStart());
        }
        setLocalChangeCount(item.getLocalChangeCount());
        setRemoteChangeCount(item.getRemoteChangeCount());
    }

    /** Returns the result of the sync operation. */
    public Z7Result getResult() {
        // An absent result reads as Z7_OK here, even though isValidObject rejects an object
        // without one.
        return Z7Result.valueOf(getInt(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT, Z7Result.Z7_OK.getValue()));
    }

    /** Returns the remote item object related to the sync operation. */
    public Z7SyncItem getRemoteItem() {
        // Builds a new wrapper on every call, so changes to the returned object are not stored in
        // this result.
        return new Z7SyncItem((IntArrayMap)get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT_REMOTE_ITEM));
    }
    
    /**
     * Performs the checks of the base class and additionally requires the result property to be an <code>Integer</code>.
     * @param serviceContentInfo passed on to the base class check.
     */
    @Override
    public boolean isValidObject(Z7SyncServiceContentInfo serviceContentInfo)
    {
        if (super.isValidObject(serviceContentInfo) == false) {
            return false;
        }            
        // Unlike the optional properties, the result must be present. A null value fails this
        // instanceof check.
        if (!(get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
            return false;
        }            
        return true;
    }

    @Override
    public Z7SyncItemResult clone() {
        // The covariant return type spares callers a cast.
        return new Z7SyncItemResult(this);
    }    
}
