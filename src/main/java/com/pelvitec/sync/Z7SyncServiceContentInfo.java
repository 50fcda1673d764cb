package com.pelvitec.sync;

public interface Z7SyncServiceContentInfo
{
    /**
     * Gets the Seven defined content type ID for the associated content type
     * (e.g. Contacts/Calendar/Mail).
     * 
     * @return The content type identifier for this service.
     */
    public short getContentId();

    /**
     * Returns whether itemData holds a valid object of the kind given by itemType, where 1 means a
     * folder.
     */
    public boolean isObjectValid(Z7SyncItemData itemData, int itemType);

    /**
     * Converts the content carried in the sync item data into a short string.
     * If itemType indicates the object is a folder, data will be a string
     * representation of the folder name. Otherwise a shorter version of the
     * data of the item is returned. If itemData is null the return is null.
     * 
     * @param itemData
     *            the item data or null.
     * @param itemType
     *            the data type of the item, 1 for a folder.
     * @return the shorter string or null if there is none.
     */
    public String toShortString(Z7SyncItemData itemData, int itemType);

}
