/*
 * Keeps a sync item's fields as boxed values under Z7Constants keys in an IntArrayMap. These
 * fields are the parent folder id, item id, data type, local and remote change counts, an optional
 * starting local change count, update type and flags, an updated-after-errors marker, a source
 * native id and nested item data. Getters fall back to 0, false or null when a key is missing, and
 * the has methods tell a missing key apart from a stored zero. isValidObject checks that each key
 * holds the box type the setters write, then passes any nested item data to a
 * Z7SyncServiceContentInfo.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import org.apache.log4j.Logger;

public class Z7SyncItem extends IntArrayMap {
	
	private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncItem");


	public Z7SyncItem() {
		
		super();
	}

	public Z7SyncItem(int capacity) {
		
		super(capacity);
	}

	/**
	 * Sets only these five keys. Every other key stays absent, so its has method returns false and
	 * its getter returns the default.
	 */
	public Z7SyncItem(int nParentFolderId, int nItemId, short nLocalChangeCount, short nRemoteChangeCount, short nDataType) {
		
		super();
		
		setParentFolderId(nParentFolderId);
		setId(nItemId);
		setDataType(nDataType);
		setLocalChangeCount(nLocalChangeCount);
		setRemoteChangeCount(nRemoteChangeCount);
	}
	
	public Z7SyncItem(IntArrayMap obj) {
		
		super(obj);
	}

	public void setId(int nItemId)
	{
		// The Integer box matches what isValidObject expects under this key.
		put(Z7Constants.Z7_KEY_SYNC_ID, new Integer(nItemId));
	}
	
	public int getId()
	{
		return getInt(Z7Constants.Z7_KEY_SYNC_ID, 0);
	}

	public void setLocalChangeCount(short ncl)
	{
		// Stored as a Short. isValidObject rejects any other box type here, so writing an Integer
		// under this key would fail validation.
		put(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT, new Short(ncl));
	}

	public short getLocalChangeCount()
	{
		return this.getShort(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT, (short)0);
	}
	
	public void setRemoteChangeCount(short ncl)
	{
		put(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT, new Short(ncl));
	}

	public short getRemoteChangeCount()
	{
		return this.getShort(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT, (short)0);
	}
	
	public void setLocalChangeCountStart(short ncl)
	{
		put(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START, new Short(ncl));
	}

	public short getLocalChangeCountStart()
	{
		return this.getShort(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START, (short)0);
	}
	
	public boolean hasLocalChangeCountStart()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START);
	}
	
	/**
	 * Prefers the start value when one is stored. With a start of 3 and a count of 7 it returns 3,
	 * and with no start key it returns 7.
	 */
	public short getEarliestLocalChangeCount()
	{
		return (hasLocalChangeCountStart()) ?
			getLocalChangeCountStart() : getLocalChangeCount();
	}
	
	public void setUpdateType(int nUpdateType)
	{
		put(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE, new Integer(nUpdateType));
	}

	public int getUpdateType()
	{
		return getInt(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE, 0);
	}

	public void setUpdatedAfterErrors(boolean bUpdatedAfterErrors)
	{
		put(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS, 
				new Boolean(bUpdatedAfterErrors));
	}

	public boolean getUpdatedAfterErrors()
	{
		return getBoolean(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS, false);
	}
	
	public void setItemData(Z7SyncItemData id)
	{
		if(id == null)
		{
			// A null is put directly, with no copy made.
			put(Z7Constants.Z7_KEY_SYNC_ITEM_DATA, id);
		}
		else
		{	
	    	// Stores a new Z7SyncItemData built from the argument, not the argument itself.
	    	Z7SyncItemData idCopy = new Z7SyncItemData(id);
			put(Z7Constants.Z7_KEY_SYNC_ITEM_DATA, idCopy);
		}
	}

	public Z7SyncItemData getItemData()
	{
		Z7SyncItemData idItemData = null;
		Object obj = get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA);
		
		if(obj == null)
		{
			idItemData = null;
		}
		else
		{
			if(obj instanceof Z7SyncItemData)
			{
				idItemData = (Z7SyncItemData)obj;
			}
			else if(obj instanceof IntArrayMap)
			{
				// A stored plain IntArrayMap is wrapped in a new Z7SyncItemData on every call. The
				// map entry itself is left unchanged.
				idItemData = new Z7SyncItemData((IntArrayMap)obj);
			}
			else
			{
				// Any other stored type gives null, the same as a missing key.
				idItemData = null;
			}
		}
		return idItemData;
	}

	public void setParentFolderId(int nFolderId)
	{	
		put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(nFolderId));
	}
	
	public int getParentFolderId()
	{
		return getInt(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, 0);
	}
	
	public boolean hasParentFolderId()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID);
	}
	
	public boolean hasId()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_ID);
	}
	
	public boolean hasSourceNativeId()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_SOURCE_NATIVE_ID);
	}
	
	public void setSourceNativeId(String id)
	{
		put(Z7Constants.Z7_KEY_SYNC_SOURCE_NATIVE_ID, id);
	}
	
	public String getSourceNativeId()
	{
		return getString(Z7Constants.Z7_KEY_SYNC_SOURCE_NATIVE_ID);
	}

	public void setDataType(short nDataType)
	{
		// Widened to Integer because isValidObject requires an Integer under the data type key.
		put(Z7Constants.Z7_KEY_SYNC_DATA_TYPE, new Integer((int)nDataType));
	}
	
	public short getDataType()
	{
		// Narrows back to short. Values written by setDataType come back unchanged.
		return (short)getInt(Z7Constants.Z7_KEY_SYNC_DATA_TYPE, (int)0);
	}
	
	public boolean hasDataType()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_DATA_TYPE);
	}
	
	public void setUpdateFlags(int nFlags)
	{
		put(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS, new Integer(nFlags));
	}
	
	public void addUpdateFlags(int nFlags)
	{
		// ORs new bits into the current flags, starting from 0 when the key is absent. For
		// example, 0b0101 with 0b0010 added gives 0b0111.
		setUpdateFlags(getUpdateFlags() | nFlags);
	}
	
	public void removeUpdateFlags(int nFlags)
	{
		// Clears the given bits. For example, 0b0111 with 0b0101 removed gives 0b0010. The key is
		// written even if it was absent before.
		setUpdateFlags(getUpdateFlags() & ~nFlags);
	}
	
	public int getUpdateFlags()
	{
		return getInt(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS, 0);
	}
	
	public boolean hasUpdateFlags()
	{
		return containsKey(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS);
	}

	public boolean isValidObject(Z7SyncServiceContentInfo serviceContentInfo)
	{
        // The checks run in order, and the first mismatch logs an error and returns false. A
        // missing optional key passes. serviceContentInfo is used only when item data is present.
        boolean bIsValid = false;
        if((get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) instanceof Integer))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) is invalid type");
            bIsValid = false;
        }
        else if (!(get(Z7Constants.Z7_KEY_SYNC_ID) instanceof Integer) && 
                 !(get(Z7Constants.Z7_KEY_SYNC_SOURCE_NATIVE_ID) instanceof String))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ID) is invalid type or null");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) instanceof Integer))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) is invalid type");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) instanceof Integer))
        {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) is invalid type");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) instanceof Short))
        {
        	m_logger.error("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) is invalid type");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) instanceof Short))
        {
        	m_logger.error("get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) is invalid type");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) instanceof Short))
        {
        	m_logger.error("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) is invalid type");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) instanceof Integer))
        {
        	m_logger.error("get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) is invalid type");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) instanceof Boolean))
        {
        	m_logger.error("get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) is invalid type");
            bIsValid = false;
        }
        else if((get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) != null) && 
            !(get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) instanceof IntArrayMap))
        {
        	m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) is invalid type");
            bIsValid = false;
        }
        else if(get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) != null)
        {
            // Wraps the stored map and validates it against the stored data type, which is 0 when
            // that key is absent.
            Z7SyncItemData idItemData = new Z7SyncItemData((IntArrayMap)get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA));
            bIsValid = serviceContentInfo.isObjectValid(idItemData, 
                getInt(Z7Constants.Z7_KEY_SYNC_DATA_TYPE, 0));
        }
        else
        	bIsValid = true;
        // Reaches true without consulting serviceContentInfo when every present key has the right
        // type and there is no item data.
        return bIsValid;
	}
	
	// Override to properly clone the object
	public Z7SyncItem clone() {
		
		// Copies through the IntArrayMap constructor, so the result is typed Z7SyncItem and
		// super.clone is never called.
		return new Z7SyncItem(this);
	}

}
