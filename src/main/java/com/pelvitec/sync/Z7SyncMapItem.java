package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This class encapsulates a sync map data item.
 * <ul>
 * <li>Folder Identifier - Indicates the ID of the parent folder.</li>
 * <li>Item Identifier - The identifier of the item in the map.</li>
 * <li>Data type - A folder has a data type of 1, other items carry their own
 * data type.</li>
 * <li>Change keys of folders and items live within each of the respective
 * items in the map.</li>
 * </ul>
 * The "nextPendingItem" field of this class is for putting items in a list of
 * changed versions of this item that have not yet been acked. When a version
 * is acked its data is copied into this item and the passed entries are
 * removed from the list.
 */
public class Z7SyncMapItem implements Serializable
{
    /**
     * Keep this value fixed. The pending list and the changed-field bits are not transient, so
     * they are serialized along with the item.
     */
    private static final long   serialVersionUID           = 2992687428899629197L;

    private static final Logger m_logger                   = Logger.getLogger(Z7SyncMapItem.class.getName());

    /**
     * These are the bits of m_fieldChangedFlag, one per tracked field. Each is a distinct power of
     * two so they can be combined, and all seven together (127) still fit in the byte. The item id
     * has no bit.
     */
    public static final byte    NATIVE_ID_CHANGED_FLAG     = 1;
    public static final byte    CHANGEKEY_CHANGED_FLAG     = 2;
    public static final byte    PARENT_FOLDER_ID_CHANGED_FLAG = 4;
    public static final byte    DATA_TYPE_CHANGED_FLAG     = 8;
    public static final byte    LOCAL_CHANGE_COUNT_CHANGED_FLAG = 16;
    public static final byte    REMOTE_CHANGE_COUNT_CHANGED_FLAG = 32;
    public static final byte    STATE_FLAGS_CHANGED_FLAG   = 64;

    protected int               m_parentFolderId;
    protected int               m_itemId;
    protected Z7SyncItemIdentifier m_nativeId;
    protected short             m_localChangeCount         = 0;
    protected short             m_remoteChangeCount        = 0;
    protected Z7SyncItemChangeKey m_changeKey;
    protected short             m_dataType;
    protected short             m_stateFlags;
    /**
     * Bits build up until clearFieldChangedFlags is called. Setting a field back to its old value
     * does not clear its bit. This field is not compared by equals and not copied by clone.
     */
    protected byte              m_fieldChangedFlag         = 0;

    /**
     * This pointer is for putting items in a list of changed versions of this
     * item that have not yet been acked. There will be only one "real"
     * Z7SyncMapItem for any given map item identifier. As one version of the
     * item is acked the data from the acked item is copied into the item in the
     * map. Items get cloned, and added to the nextPendingItem item when a change is
     * initially made. When the change is acked the data from this list item
     * can replace the version in the map, and this item can be removed from
     * the list.
     */
    Z7SyncMapItem               m_nextPendingItem;

    public Z7SyncMapItem(int parentFolderId, int itemId, Z7SyncItemIdentifier localId,
            Z7SyncItemChangeKey changeKey, short dataType)
    {
        m_parentFolderId = parentFolderId;
        m_itemId = itemId;
        m_nativeId = localId;
        m_changeKey = changeKey;
        m_dataType = dataType;
        m_localChangeCount = 0;
        m_remoteChangeCount = 0;
        m_stateFlags = 0;
        m_nextPendingItem = null;
    }

    public Z7SyncMapItem(int parentFolderId, int itemId, Z7SyncItemIdentifier localId,
            Z7SyncItemChangeKey changeKey, short dataType,
            short localChangeCount, short remoteChangeCount, short stateFlags)
    {
        m_parentFolderId = parentFolderId;
        m_itemId = itemId;
        m_nativeId = localId;
        m_changeKey = changeKey;
        m_dataType = dataType;
        m_localChangeCount = localChangeCount;
        m_remoteChangeCount = remoteChangeCount;
        m_stateFlags = stateFlags;
        m_nextPendingItem = null;
    }

    /**
     * Copies field values only. The clone shares the native id and change key objects, starts with
     * an empty pending list and has no changed-field bits.
     */
    @Override
    public Z7SyncMapItem clone()
    {
        Z7SyncMapItem newItem;

        newItem = new Z7SyncMapItem(m_parentFolderId,
                m_itemId,
                m_nativeId,
                m_changeKey,
                m_dataType,
                m_localChangeCount,
                m_remoteChangeCount,
                m_stateFlags);
        return newItem;
    }

    /**
     * Sums the same fields that equals compares, so equal items hash alike. The pending list and
     * changed-field bits take no part. Because it is a sum, swapping parent folder id and item id
     * gives the same hash.
     */
    @Override
    public int hashCode()
    {
        return (m_parentFolderId + m_itemId) +
            ((m_nativeId == null) ? 0 : m_nativeId.hashCode()) +
            m_dataType + m_localChangeCount + m_remoteChangeCount +
            ((m_changeKey != null) ? m_changeKey.hashCode() : 0) +
            m_stateFlags;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret = false;
        try
        {
            // A null obj casts without error and is then rejected by equals(Z7SyncMapItem). Any
            // other type ends in the ClassCastException branch.
            ret = equals((Z7SyncMapItem)obj);
        }
        catch (ClassCastException e)
        {
            ret = false;
        }
        return ret;
    }

    private boolean isEqual(Object f1, Object f2)
    {
        if (f1 == f2)
        {
            return true;
        }
        if (f1 != null && f2 != null)
        {
            return f1.equals(f2);
        }
        return false;
    }

    /**
     * Compares through the getters, so a subclass that overrides them changes the result.
     */
    public boolean equals(Z7SyncMapItem other)
    {
        return (other != null) &&
            (m_parentFolderId == other.getParentFolderId()) &&
            (m_itemId == other.getItemId()) &&
            isEqual(m_nativeId, other.getNativeId()) &&
            (m_dataType == other.getDataType()) &&
            (m_localChangeCount == other.getLocalChangeCount()) &&
            (m_remoteChangeCount == other.getRemoteChangeCount()) &&
            isEqual(m_changeKey, other.getChangeKey()) &&
            (m_stateFlags == other.getStateFlags());
    }

    public int getParentFolderId()
    {
        return m_parentFolderId;
    }

    /**
     * Reads from the newest pending version, or from this item when nothing is pending.
     */
    public int getLatestParentFolderId()
    {
        return getLatestItem().m_parentFolderId;
    }

    public void setParentFolderId(int parentFolderId)
    {
        if (parentFolderId != m_parentFolderId)
        {
            setFieldChangedFlag(PARENT_FOLDER_ID_CHANGED_FLAG);
        }

        m_parentFolderId = parentFolderId;
    }

    public int getItemId()
    {
        return m_itemId;
    }

    /**
     * No changed-field bit exists for the item id, so this change is not tracked.
     */
    public void setItemId(int itemId)
    {
        m_itemId = itemId;
    }

    public Z7SyncItemIdentifier getNativeId()
    {
        return m_nativeId;
    }

    public void setNativeId(Z7SyncItemIdentifier localId)
    {
        if ((localId != null && localId.equals(m_nativeId) == false)
                || (localId == null && m_nativeId != null))
        {
            // Guarded so the message string is built only when info logging is on.
            if (m_logger.isInfoEnabled())
            {
                m_logger.info("Native Id has changed, old Native Id " + m_nativeId + ",new Native Id " + localId + ",lc " + m_localChangeCount + ",rc" + m_remoteChangeCount + ",datatype " + m_dataType);
            }
            setFieldChangedFlag(NATIVE_ID_CHANGED_FLAG);
            m_nativeId = localId;

            // Passes the new id down the chain so pending versions carry it too. The recursion
            // stops at the first version that already holds it.
            if (m_nextPendingItem != null)
            {
                m_nextPendingItem.setNativeId(localId);
            }
        }
    }

    public short getDataType()
    {
        return m_dataType;
    }

    public void setDataType(short dataType)
    {
        if (dataType != m_dataType)
        {
            setFieldChangedFlag(DATA_TYPE_CHANGED_FLAG);
        }

        m_dataType = dataType;
    }

    public short incrementLocalChangeCount()
    {
        // The bit is set on every call. Past 32767 the short count wraps to -32768.
        setFieldChangedFlag(LOCAL_CHANGE_COUNT_CHANGED_FLAG);

        return ++m_localChangeCount;
    }

    public short getLocalChangeCount()
    {
        return m_localChangeCount;
    }

    public void setLocalChangeCount(short localChangeCount)
    {
        if (localChangeCount != m_localChangeCount)
        {
            setFieldChangedFlag(LOCAL_CHANGE_COUNT_CHANGED_FLAG);
        }

        m_localChangeCount = localChangeCount;
    }

    public short getRemoteChangeCount()
    {
        return m_remoteChangeCount;
    }

    public void setRemoteChangeCount(short remoteChangeCount)
    {
        if (remoteChangeCount != m_remoteChangeCount)
        {
            setFieldChangedFlag(REMOTE_CHANGE_COUNT_CHANGED_FLAG);
        }

        m_remoteChangeCount = remoteChangeCount;
    }

    public Z7SyncItemChangeKey getChangeKey()
    {
        return m_changeKey;
    }

    public Z7SyncItemChangeKey getLatestChangeKey()
    {
        return getLatestItem().m_changeKey;
    }

    public void setChangeKey(Z7SyncItemChangeKey changeKey)
    {
        // The comparison is null-safe and the bit is set only on a real change, but the key is
        // assigned either way.
        if ((changeKey != null && changeKey.equals(m_changeKey) == false)
                || (changeKey == null && m_changeKey != null))
        {
            setFieldChangedFlag(CHANGEKEY_CHANGED_FLAG);
        }

        m_changeKey = changeKey;
    }

    public short getStateFlags()
    {
        return m_stateFlags;
    }

    /**
     * True only if every bit of mask is set. A mask of 0 always gives true.
     */
    public boolean areStateFlagsSet(short mask)
    {
        return ((m_stateFlags & mask) == mask);
    }

    public void addStateFlags(short flags)
    {
        // Marks the flags changed even when no bit actually changes, e.g. when adding a bit that
        // is already set.
        setFieldChangedFlag(STATE_FLAGS_CHANGED_FLAG);

        m_stateFlags |= flags;
    }

    public void clearStateFlags(short flags)
    {
        setFieldChangedFlag(STATE_FLAGS_CHANGED_FLAG);

        m_stateFlags &= ~flags;
    }

    /**
     * The state tests read the newest pending version, so they report the state an unacked change
     * will lead to.
     */
    public boolean isAdded()
    {
        return ((getLatestItem().m_stateFlags & Z7SyncCommon.Z7_SYNC_ITEM_STATE_ADDED) != 0);
    }

    public boolean isDeleted()
    {
        // Checks both the committed item and the newest pending version. isSolidlyDeleted looks
        // only at this item.
        return (isSolidlyDeleted() || ((getLatestItem().m_stateFlags & Z7SyncCommon.Z7_SYNC_ITEM_STATE_DELETED) != 0));
    }

    public boolean isPruned()
    {
        return (((getLatestItem().m_stateFlags & Z7SyncCommon.Z7_SYNC_ITEM_STATE_PRUNED) != 0));
    }

    public boolean isRemoved()
    {
        return isDeleted() || isPruned();
    }

    public boolean isQueued()
    {
        return ((getLatestItem().m_stateFlags & Z7SyncCommon.Z7_SYNC_ITEM_STATE_QUEUED) != 0);
    }

    public boolean isSolidlyDeleted()
    {
        return ((m_stateFlags & Z7SyncCommon.Z7_SYNC_ITEM_STATE_DELETED) != 0);
    }

    public boolean hasPendingChanges()
    {
        return m_nextPendingItem != null;
    }
    /**
     * Appends a new pending item onto end of list of pending versions.
     */
    public Z7Result addPendingChange(Z7SyncMapItem item)
    {
        // Unlike the other failures in this class, this throws rather than returning a Z7Result.
        if (item == null)
        {
            throw new NullPointerException("changeItem cannot be null");
        }

        // The successors of item stay linked to it and so join the list as well. item must not
        // already be in this list, or getLatestItem would loop forever.
        Z7SyncMapItem target = getLatestItem();
        // the latest item has no successor, so link the new item there
        target.m_nextPendingItem = item;

        return Z7Result.Z7_OK;
    }

    /**
     * Copies the change key, state flags and parent folder of the pending
     * item into this item and makes the item following the pending item the
     * head of the pending list.
     */
    public Z7Result updateFromPending(Z7SyncMapItem pendingItem)
    {
        // Only the change key, state flags and parent folder are taken. The native id, data type
        // and change counts of this item stay as they are.
        setChangeKey(pendingItem.m_changeKey);

        // start the state flags afresh from the pending item
        m_stateFlags = 0;
        // The flags were zeroed first, so this leaves exactly the pending item's flags and always
        // sets STATE_FLAGS_CHANGED_FLAG.
        addStateFlags(pendingItem.m_stateFlags);
        setParentFolderId(pendingItem.m_parentFolderId);

        // The old head and pendingItem are held here so their links can be cut after the head
        // moves.
        Z7SyncMapItem oldHead = m_nextPendingItem;
        Z7SyncMapItem pendingItemToUnlink = null;

        // When pendingItem is the head it is already held in oldHead.
        if (pendingItem != m_nextPendingItem)
        {
            pendingItemToUnlink = pendingItem;
        }
        m_nextPendingItem = pendingItem.m_nextPendingItem;
        if (oldHead != null)
        {
            oldHead.m_nextPendingItem = null;
        }
        if (pendingItemToUnlink != null)
        {
            pendingItemToUnlink.m_nextPendingItem = null;
        }

        return Z7Result.Z7_OK;
    }

    /**
     * Returns the last item of the pending list, or this item if there is none.
     */
    public Z7SyncMapItem getLatestItem()
    {
        Z7SyncMapItem target = this;

        while (target.m_nextPendingItem != null)
        {
            target = target.m_nextPendingItem;
        }

        return target;
    }

    /**
     * Returns the first pending version whose local change count equals the argument exactly, or
     * null. This item itself is never returned.
     */
    public Z7SyncMapItem getPendingItem(short localChangeCount)
    {
        Z7SyncMapItem pendingItem = null;

        pendingItem = m_nextPendingItem;
        while (pendingItem != null)
        {
            if (pendingItem.getLocalChangeCount() == localChangeCount)
            {
                break;
            }
            pendingItem = pendingItem.m_nextPendingItem;
        }

        return pendingItem;
    }

    /**
     * Processes the completion of the pending change with the given counts.
     * 
     * @param localChangeCount
     *            the local change count of the completed change.
     * @param remoteChangeCount
     *            the remote change count of the completed change.
     * @param remove
     *            if false the data of the pending item for localChangeCount
     *            is copied into this item. If true the current data of this
     *            item is kept and the passed pending items are removed from
     *            the list.
     */
    protected Z7Result processChangeCompletion(short localChangeCount,
                                               short remoteChangeCount,
                                               boolean remove)
    {
        Z7SyncMapItem prevItem;
        Z7SyncMapItem curItem;

        // Example: pending local counts 3, 5, 8 and a completion for 5. Entries 3 and 5 are
        // passed, and 8 is newer, so the walk stops. The data of entry 5 is copied in (or, with
        // remove, just dropped) and 8 becomes the head. A completion for 6 behaves the same,
        // because the newest entry not newer than the count is used.
        boolean done = false;
        prevItem = this;
        curItem = m_nextPendingItem;
        if (curItem == null)
        {
            m_logger.trace("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
            return Z7Result.Z7_E_NOT_FOUND;
        }

        // The remote count is used only here. The walk below matches by local count alone.
        if (curItem.getLocalChangeCount() > localChangeCount || curItem.getRemoteChangeCount() > remoteChangeCount)
        {
            m_logger.warn("Warning, pendingChangeComplete - (lcc: " + curItem.getLocalChangeCount() + ", rcc: " + curItem.getRemoteChangeCount() + ") is older than first list entry (lcc: %ld, rcc: %ld) so nothing to complete, ignoring completion request");
            return Z7Result.Z7_E_NOT_FOUND;
        }

        short cLcc = curItem.getLocalChangeCount();
        while (!done)
        {
            // stop at the end of the list or at the first entry newer than the completed change
            if (curItem == null
                    || (cLcc <= localChangeCount && curItem.getLocalChangeCount() > localChangeCount))
            {
                // prevItem is never this here. The head always passes the first round because its
                // count was checked above.
                if (remove == false)
                {
                    updateFromPending(prevItem);
                    return Z7Result.Z7_OK;
                }
                done = true;
            }

            // unlink the entry that has been passed
            if (prevItem != this)
            {
                prevItem.m_nextPendingItem = null;
                prevItem = null;
            }
            m_nextPendingItem = curItem;

            if (done)
            {
                // If remove ran to the end of the list, every entry has been unlinked and the list
                // is empty, but the result falls through to Z7_E_NOT_FOUND.
                if (curItem != null)
                {
                    return Z7Result.Z7_OK;
                }
            }
            else
            {
                prevItem = curItem;
                cLcc = curItem.getLocalChangeCount();
                curItem = curItem.m_nextPendingItem;
            }
        }
        return Z7Result.Z7_E_NOT_FOUND;
    }

    /**
     * Request that the source map item be updated with the data of the
     * pending item for the given counts.
     * 
     * @param localChangeCount
     *            the local change count
     * @param remoteChangeCount
     *            the remote change count
     * @return an error code or Z7Result.Z7_OK if the completion was processed
     *         successfully.
     */
    public Z7Result pendingChangeComplete(short localChangeCount,
                                          short remoteChangeCount)
    {
        return processChangeCompletion(localChangeCount, remoteChangeCount,
                false);
    }

    /**
     * Request that the pending changelist version of an item identified by the
     * given counts be removed. Leave the main version of the item in its
     * current state.
     * 
     * @param localChangeCount
     *            the local change count
     * @param remoteChangeCount
     *            the remote change count
     * @return an error code or Z7Result.Z7_OK if the changes were removed
     *         successfully.
     */
    public Z7Result removePendingChange(short localChangeCount,
                                        short remoteChangeCount)
    {
        return processChangeCompletion(localChangeCount, remoteChangeCount, true);
    }

    public Z7Result removePendingChanges()
    {
        // this will free all the pending items
        m_nextPendingItem = null;

        return Z7Result.Z7_OK;
    }

    private void setFieldChangedFlag(byte flag)
    {
        m_fieldChangedFlag |= flag;
    }

    /**
     * True if any bit of flag is set, unlike areStateFlagsSet, which needs all of them.
     */
    public boolean isFieldChanged(byte flag)
    {
        return (m_fieldChangedFlag & flag) != 0;
    }

    /**
     * Clears all the changed flags that are
     * set on this object. 
     */
    public void clearFieldChangedFlags()
    {
        m_fieldChangedFlag = 0;
    }


}
