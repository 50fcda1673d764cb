package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This implementation of the <code>IntArrayMap</code> is provided for storing content properties.
 * <p>
 * In addition to the predefined information items that the sync item data object can contain, 
 * this class also offers facilities to add and remove arbitrary numbers of attachments (<code>Z7SyncAttachment</code> objects). The 
 * list of attachments is stored as a property which uses the key defined by 
 * {@link Z7Constants#Z7_KEY_SYNC_ATTACHMENT_LIST}.
 * 
 * @see Z7SyncAttachment
 *
 */
public class Z7SyncItemData extends IntArrayMap
{
    private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncItemData");
    
    /** Constructor that uses default storage capacity. */
    public Z7SyncItemData() {
    }
    
    /** Constructor that allows you to specify storage capacity. */
    public Z7SyncItemData(int capacity) {
        super(capacity);
    }
    
    /** 
     * Constructor that takes an existing <code>IntArrayMap</code> as input parameter. 
     * Implemented for usability so users don't need to cast.
     */
    public Z7SyncItemData(IntArrayMap obj) {
        super(obj);
    }
    
    // Implements the {@link Z7Constants#Z7_KEY_SYNC_DATA_FLAGS} property.
    public void setDataFlags(int nFlags) {
        put(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS, new Integer(nFlags));
    }
    
    // Implements the {@link Z7Constants#Z7_KEY_SYNC_DATA_FLAGS} property.
    public int getDataFlags() {
        return getInt(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS, 0);
    }
    
    // Implements the {@link Z7Constants#Z7_KEY_SYNC_DATA_FLAGS} property.
    public boolean hasDataFlags() {
        return (containsKey(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS));
    }
    
    /** Returns <code>true</code> if there was no problem retrieving the full sync item data. */
    public boolean isCompleteObject() {
        // Bit 0 of the data flags marks a complete object. If the flags were never set they read
        // as 0, so an item counts as partial until setCompleteObject is called.
        return ((getDataFlags() & 1) != 0);
    }
    
    /** Sets the flag to indicate that the sync item data is incomplete. */
    public void setPartialObject() {
        // Clears only bit 0 and keeps the other flag bits. If no flags were stored, this writes 0,
        // so hasDataFlags becomes true afterwards.
        setDataFlags(getDataFlags() & ~1);
    }
    
    /** Sets the flag to indicate that the sync item data is complete. */
    public void setCompleteObject() {
        // Sets bit 0 and keeps the other flag bits. For example, flags 6 become 7.
        setDataFlags(getDataFlags() | 1);
    }    
    
    /** 
     * Sets the request id property. The request id matches the id of the response that was 
     * requested with the <code>Z7SyncStoreReadItemsRequest</code> object. 
     */
    public void setRequestId(int nRequestId) {
        put(Z7Constants.Z7_KEY_SYNC_REQUEST_ID, new Integer(nRequestId));
    }

    /**
     * Gets the request id property. The request id matches the id of the response that was 
     * requested with the <code>Z7SyncStoreReadItemsRequest</code> object. 
     */
    public int getRequestId() {
        return getInt(Z7Constants.Z7_KEY_SYNC_REQUEST_ID, 0);
    }

    /** Returns <code>true</code> if request id is set. */
    public boolean hasRequestId() {
        return (containsKey(Z7Constants.Z7_KEY_SYNC_REQUEST_ID));
    }
    
    /** 
     * The protocol handler uses this property to indicate to the sync engine whether another response 
     * <code>Z7SyncStoreReadItemsResponse</code> for the previously requested result is expected. The sync engine then accordingly 
     * sends another request with the same ID. This gives the sync store adapter as option to push  
     * multiple responses until it reports 'end-of-response' with the last one.
     */
    public void setIsResponseEnd(boolean bIsResponseEnd) {
        put(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END, new Boolean(bIsResponseEnd));
    }

    /** See {@link com.pelvitec.sync.Z7SyncItemData#setIsResponseEnd(boolean bIsResponseEnd)}. */
    public boolean isResponseEnd() {
		return getBoolean(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END, false);
	}
    
    /** Returns the value of the {@link Z7Constants#Z7_KEY_SYNC_UPDATE_PRIORITY} property. */
    public short getUpdatePriority() {
        // When no priority has been stored, the priority reads as 10.
        return getShort(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY, (short) 10);
    }

    /** Sets the value of the {@link Z7Constants#Z7_KEY_SYNC_UPDATE_PRIORITY} property. */
    public void setUpdatePriority(short nPriority) {
        put(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY, new Short(nPriority));
    }

    /**
     * Convenience method to add an attachment. By default, the download of the attachments is allowed. 
     * @param filename the name of the file.
     * @param fullSize the size of the attachment.
     * @param estSize the estimated size of the attachment.
     * @param mimeType the mimetype of the attachment.
     * 
     * @return <code>Z7Result</code>
     */    
    public Z7Result addAttachment(String filename, int fullSize, int estSize, String mimeType) {
    	return addAttachment(filename, fullSize, estSize, mimeType, true);
    }


    /**
     * Convenience method to add an attachment.
     * @param filename the name of the file.
     * @param fullSize the size of the attachment.
     * @param estSize the estimated size of the attachment.
     * @param mimeType the mimetype of the attachment.
     * @param allowDownload whether the attachment may be downloaded.
     * 
     * @return <code>Z7Result</code>
     */    
    public Z7Result addAttachment(String filename, int fullSize, int estSize, String mimeType, boolean allowDownload) {
        Z7SyncAttachment attachment = new Z7SyncAttachment(filename, fullSize, estSize, mimeType);
        attachment.setCanDownload(allowDownload);
        return addAttachment(attachment);
    }

    /**
     * Appends a new attachment to the attachment list. Attachments without a filename are rejected.
     */
    @SuppressWarnings("unchecked")
	public Z7Result addAttachment(Z7SyncAttachment newAttachment) {        
        // Checks the filename before the list is touched, so a rejected attachment never creates
        // an empty list property. A null attachment argument throws here.
        if (newAttachment.getFilename() == null) return Z7Result.Z7_E_UTILITY_ERROR;
        
        // The stored list is cast to ArrayList. A list given to setAttachmentList must therefore
        // be an ArrayList for this method and the lookups below.
        ArrayList tmpList = (ArrayList) getList(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST);
        
        if (tmpList == null) {
            // The list is created lazily on the first attachment, with room for 4 entries before
            // it grows.
            tmpList = new ArrayList(4);
        }
        // No duplicate check is made, so the same filename can be added more than once.
        tmpList.add(newAttachment);
        // Storing the list again is what registers a newly created list under the attachment key.
        put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST, tmpList);
        return Z7Result.Z7_OK;
    }
    
    /**
     * Removes an attachment from the attachment list.
     * 
     * Returns the attachment object that has been removed or <code>null</code> if no
     * attachment with the given filename and size exists. 
     */
    @SuppressWarnings("unchecked")
	public Z7SyncAttachment removeAttachment(String filename, int attachmentSize) {
        // A null filename matches nothing and leaves the list untouched.
        if (filename == null)
            return null;
        Z7SyncAttachment tmpAtt2Remove = null;
        ArrayList tmpList = (ArrayList) getList(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST);
        if (tmpList == null) return null;
        for (int i=0; i < tmpList.size(); i++) {
            // Each entry is wrapped in a Z7SyncAttachment to read its properties. The entry's
            // filename must not be null, or the comparison below throws.
            Z7SyncAttachment tmpAtt = new Z7SyncAttachment((IntArrayMap)tmpList.get(i));
            // -1 means the size is unknown. It comes from the full size in the data info,
            // otherwise from the length of the inline data.
            int tmpSize = -1;
            if (tmpAtt.hasDataInfo())
                tmpSize = tmpAtt.getDataInfo().getFullSize();
            else if (tmpAtt.getData() != null)
                tmpSize = tmpAtt.getData().length;
            // An entry whose size is unknown matches any requested size. Only the first match is
            // removed.
            if (tmpAtt.getFilename().equals(filename) && (tmpSize == -1 || tmpSize == attachmentSize)) {
                tmpAtt2Remove = tmpAtt;
                // The loop stops right after removing, so the shifted indices never matter.
                tmpList.remove(i);
                break;
            }
        }        
        // The list is stored again even if nothing was removed.
        put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST, tmpList);
        return tmpAtt2Remove;
    }
    
    /**
     * Gets the attachment from the list.
     * 
     * Returns the attachment object that has been found in the list.
     */
    @SuppressWarnings("unchecked")
	public Z7SyncAttachment getAttachment(String filename, int attachmentSize) {
        if (filename == null)
            return null;
        ArrayList tmpList = (ArrayList) getList(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST);
        if (tmpList == null) return null;
        for (int i=0; i < tmpList.size(); i++) {
            Z7SyncAttachment tmpAtt = new Z7SyncAttachment((IntArrayMap)tmpList.get(i));
            int tmpSize = -1;
            // Unlike removeAttachment, matching here uses the estimated size when it is present
            // and nonzero. For example, full size 5000 and estimated size 1200 match a request for
            // 1200 here, but removeAttachment would need 5000.
            if (tmpAtt.hasDataInfo())
            {
                if ( tmpAtt.getDataInfo().hasEstSize() )
                {
                    if(tmpAtt.getDataInfo().getEstSize() == 0 )
                    {
                    	tmpSize = tmpAtt.getDataInfo().getFullSize();
                    }
                    else
                    {
                    	tmpSize = tmpAtt.getDataInfo().getEstSize();
                    }
                }
                else 
                {
                	tmpSize = tmpAtt.getDataInfo().getFullSize();
                }
            }
            else if (tmpAtt.getData() != null)
                tmpSize = tmpAtt.getData().length;
            // Returns the first match, with the same unknown-size rule as removeAttachment.
            if (tmpAtt.getFilename().equals(filename) && (tmpSize == -1 || tmpSize == attachmentSize)) {
                return tmpAtt;
            }
        }        
        return null;
    }

    /**
     * Method checking is attachment exists in the list by attachment name.
     * 
     * @param aname the attachment filename to look for
     * @return true - attachment exists
     * 		   false - attachment not exist
     */
    @SuppressWarnings("unchecked")
	public boolean isAttachmentExistByName(String aname)
    {
        // hasAttachments already treats a missing or empty list as having no attachments.
        if ( aname == null || !hasAttachments() ) {
            return false;
        }
        ArrayList list = (ArrayList) this.getList(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST);
        if ( list == null ) return false;
        for (int i = 0; i < list.size(); ++i) {
            Z7SyncAttachment attachment = new Z7SyncAttachment((IntArrayMap)list.get(i));
			// Matches by name only, ignoring size. Calling equals on the argument means entries
			// with a null filename do not throw.
			if (aname.equals(attachment.getFilename())) return true;
        }
        
		return false;
	}
    
    /**
     * Gets attachment list
     * 
     * Returns the attachment object list or <code>null</code> if no attachments are defined in this instance.
     */
    @SuppressWarnings("unchecked")
	public ArrayList getAttachmentList() {
        // May return null when no attachment was ever added or set.
        return (ArrayList) getList(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST);
    }
    
    /**
     * Sets a new list of attachment objects. The previous attachment list will be overwritten.
     * The attachment list entries must be of type {@link com.pelvitec.sync.Z7SyncAttachment}.
     */
	@SuppressWarnings("unchecked")
	public void setAttachmentList(List aList) {
        // Entries are not checked here; only isValidObject verifies them.
        put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST, aList);
    }
    
    /**
     * Returns <code>true</code> if sync item data contains one or multiple attachments.
     * @see #addAttachment(Z7SyncAttachment) 
     */
	@SuppressWarnings("unchecked")
	public boolean hasAttachments() {
        boolean bRetVal = false;
        ArrayList tmpList = (ArrayList) getList(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST);
        // An empty list counts as having no attachments.
        if (tmpList != null && tmpList.isEmpty() != true)
            bRetVal = true;
        return bRetVal;
    }    

    /**
     * Returns <code>true</code> if all known properties have the expected types and every
     * entry of the attachment list is a valid attachment object. 
     */
	@SuppressWarnings("unchecked")
	public boolean isValidObject() {
        // Every property is optional, and an absent one passes. Only a present value of the wrong
        // type fails, and the check stops at the first failure.
        if (get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) != null && !(get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) is invalid type");
            return false;
        }
        if (get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) != null && !(get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) is invalid type");
            return false;
        }
        if (get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) != null && !(get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) instanceof Boolean)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) is invalid type");
            return false;
        }
        if (get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) != null && !(get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) instanceof Short)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) is invalid type");
            return false;
        }        
        if (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) != null && !(get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) instanceof List)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) is invalid type");
            return false;
        }        

        List lstAttachments = (List)get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST);
        if (lstAttachments != null) {
            int entries = lstAttachments.size();
            for (int i = 0; i < entries; i++) {
                // A null entry also fails here, because instanceof is false for null.
                if (!(lstAttachments.get(i) instanceof IntArrayMap)) {
                    m_logger.error("Z7SyncItemData attachmentList entry is invalid type or null");
                    return false;
                }
                
                Z7SyncAttachment tmpAttachment = new Z7SyncAttachment((IntArrayMap)lstAttachments.get(i));
                // Fails without logging here and leaves the reporting to the attachment's own
                // check.
                if (!tmpAttachment.isValidObject())
                    return false;
            }
        }
        
        return true;
    }    
}
