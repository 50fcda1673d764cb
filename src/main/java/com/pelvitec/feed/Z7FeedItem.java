package com.pelvitec.feed;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*** This structure identifies a Feed item ***/
public class Z7FeedItem extends Z7SyncItemData {
    public Z7FeedItem() {
    }

    public Z7FeedItem(IntArrayMap item) {
        super(item);
    }

    /*** Returns the href of an item ***/
    public String getHref() {
        // Every field lives in the inherited map under its own constant key. Setting a field again
        // replaces the earlier value.
        return getString(Z7Constants.Z7_KEY_FEED_HREF);
    }

    /*** Sets the href of an item ***/
    public void setHref(String href) {
        put(Z7Constants.Z7_KEY_FEED_HREF, href);
    }

    /***Returns the title of an item ***/
    public String getTitle() {
        return getString(Z7Constants.Z7_KEY_FEED_TITLE);
    }

    /*** Sets the title of an item ***/
    public void setTitle(String title) {
        put(Z7Constants.Z7_KEY_FEED_TITLE, title);
    }

    /*** Returns the body of an item ***/
    public String getBody() {
        return getString(Z7Constants.Z7_KEY_FEED_BODY);
    }

    /*** Set the body of an item ***/
    public void setBody(String body) {
        put(Z7Constants.Z7_KEY_FEED_BODY, body);
    }

    /*** Returns information regarding to the body of an item. 
    *
    *  The method is used for partial sync operations.
    */
    public Z7PartialSyncDataInfo getBodyInfo() {
        // An item with no body info entry returns null rather than an empty info object.
        IntArrayMap map = (IntArrayMap) get(Z7Constants.Z7_KEY_FEED_BODY_INFO);
            
        return map == null ? null : new Z7PartialSyncDataInfo(map);
    }

    /*** Sets the body information of an item
    *
    *  The method is used for partial sync operations.
    */
    public Z7Result setBodyInfo(Z7PartialSyncDataInfo info) {
        put(Z7Constants.Z7_KEY_FEED_BODY_INFO, info);
        // Always reports success.
        return Z7Result.Z7_OK;
    }

    /*** Returns the content type of an item's body ***/
    public String getContentType(String charset) {
        return getString(Z7Constants.Z7_KEY_FEED_CONTENT_TYPE);
    }

    /*** Sets the content type of an item's body ***/
    public void setContentType(String contentType) {
        put(Z7Constants.Z7_KEY_FEED_CONTENT_TYPE, contentType);
    }

    /*** Returns the publication date of the item ***/
    public Date getPublicationDate() {
        return getDate(Z7Constants.Z7_KEY_FEED_PUBLICATION_DATE);
    }

    /*** Sets the publication date of the item ***/
    public void setPublicationDate(Date date) {
        put(Z7Constants.Z7_KEY_FEED_PUBLICATION_DATE, date);
    }
    
    /*** Returns a list of categories to which this item belongs.   ***/
    public List getCategories() {
        return (List) getList(Z7Constants.Z7_KEY_FEED_CATEGORIES);
    }
    
    /*** Sets a list of categories to which this item belongs.   ***/
    public void setCategoryList(List categories) {
        put(Z7Constants.Z7_KEY_FEED_CATEGORIES, categories);
    }
    
    /*** Adds a category to the list of categories to which this item belongs ***/
    public Z7Result addCategory(String category) {

        // The first category creates the list and stores it under the categories key before
        // adding. Later calls append to whatever list that key holds.
        List responses = getList(Z7Constants.Z7_KEY_FEED_CATEGORIES);
                    
        if (responses == null) {
            responses = new ArrayList();
            put(Z7Constants.Z7_KEY_FEED_CATEGORIES, responses);
        }
    
        responses.add(category);
    
        return Z7Result.Z7_OK;
    }

    /** Returns the image href of an item.  ***/
    public String getImageHref() {
        return getString(Z7Constants.Z7_KEY_FEED_IMAGE_HREF);
    }
    /** Sets the image href to an item.  ***/
    public void setImageHref(String imageHref) {
        put(Z7Constants.Z7_KEY_FEED_IMAGE_HREF, imageHref);
    }
    
    /** Returns the Unread status of an item ***/
    public boolean getUnreadStatus() {
        // An item with no stored status counts as unread.
        return getBoolean(Z7Constants.Z7_KEY_FEED_UNREAD_STATUS, true);
    }
    
    /** Sets the Unread status of an item ***/
    public void setUnreadStatus(boolean unreadStatus) {
        // The flag is boxed because the map stores objects.
        put(Z7Constants.Z7_KEY_FEED_UNREAD_STATUS, new Boolean(unreadStatus));
    }

    /*** Returns the parent folder ID of a Feed item.  ***/
    public int getParentFolderId() {
        // -1 means no parent folder has been set.
        return getInt(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, -1);
    }

    /*** Sets the parent folder ID of a Feed item.  ***
     * @param folderId the id of the folder
     ***/
    public void setParentFolderId(int folderId) {
        // The folder id is boxed because the map stores objects.
        put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(folderId));
    }
    
    
    //----------- Feed context information
    /** Specifies the Feed general context   ***/
    public static final int Z7_FEED_SETTING_CONTEXT = 0;
    /** Specifies the size to which each feed should be truncated**/
    public static final int Z7_FEED_SETTING_TRUNCATION_LIMIT = 2;
    /** Specifies whether the feeds within each channel should be returned
     *	in reverse order.
     */
    public static final int Z7_FEED_SETTINGS_REVERSE_ORDER = 4;
    
    
}
