/*
 * Gives feed-folder metadata a typed face over the key/value storage inherited from Z7Folder: each
 * getter reads and each setter writes a single Z7Constants key through the inherited get,
 * getString, getDate, getList, getInt, getBoolean and put helpers. An instance either starts empty
 * or wraps an existing IntArrayMap, so the accessors work directly on that map's entries. No state
 * lives outside the inherited store, and setters can be called in any order.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Z7FeedFolder extends Z7Folder {

    public Z7FeedFolder() {
        super();
    }

    /**
     * Wraps an already populated map, so every getter below reads the values that map already
     * holds.
     */
    public Z7FeedFolder(IntArrayMap arrayMap) {
        super(arrayMap);
    }

    public String getHref() {
        return getString(Z7Constants.Z7_KEY_FEED_HREF);
    }

    public void setHref(String href) {
        put(Z7Constants.Z7_KEY_FEED_HREF, href);
    }

    public String getTitle() {
        return getString(Z7Constants.Z7_KEY_FEED_TITLE);
    }

    public void setTitle(String title) {
        put(Z7Constants.Z7_KEY_FEED_TITLE, title);
    }

    public String getBody() {
        return getString(Z7Constants.Z7_KEY_FEED_BODY);
    }

    public void setBody(String body) {
        put(Z7Constants.Z7_KEY_FEED_BODY, body);
    }

    /**
     * The stored entry is read back as an IntArrayMap and wrapped in a new Z7PartialSyncDataInfo
     * on each call; with no entry stored the result is null rather than an empty info.
     */
    public Z7PartialSyncDataInfo getBodyInfo() {
        IntArrayMap bInfo = (IntArrayMap) get(Z7Constants.Z7_KEY_FEED_BODY_INFO);
        return bInfo != null ? new Z7PartialSyncDataInfo(bInfo) : null;
    }

    /**
     * Stores the info under the body-info key and always reports Z7_OK.
     */
    public Z7Result setBodyInfo(Z7PartialSyncDataInfo partialInfo) {
        put(Z7Constants.Z7_KEY_FEED_BODY_INFO, partialInfo);
        return Z7Result.Z7_OK;
    }

    public String getContentType(String contentType) {
        return getString(Z7Constants.Z7_KEY_FEED_CONTENT_TYPE);
    }

    public void setContentType(String contentType) {
        put(Z7Constants.Z7_KEY_FEED_CONTENT_TYPE, contentType);
    }
    
    public Date getPublicationDate() {
        return getDate(Z7Constants.Z7_KEY_FEED_PUBLICATION_DATE);
    }

    public void setPublicationDate(Date dt) {
        put(Z7Constants.Z7_KEY_FEED_PUBLICATION_DATE, dt);
    }


    public List getCategories() {
        return getList(Z7Constants.Z7_KEY_FEED_CATEGORIES);
    }

    public void setCategoryList(List catergories) {
        put(Z7Constants.Z7_KEY_FEED_CATEGORIES, catergories);
    }

    /**
     * Creates the category list lazily: when none is stored, a new ArrayList is put under the
     * categories key before the add, so the first category goes into the list the folder holds;
     * the result is always Z7_OK.
     */
    public Z7Result addCategory(String category) {
        List listCat = getList(Z7Constants.Z7_KEY_FEED_CATEGORIES);
        if(listCat == null) {
            listCat = new ArrayList();
            put(Z7Constants.Z7_KEY_FEED_CATEGORIES, listCat);
        }
        listCat.add(category);
        return Z7Result.Z7_OK;
    }

    public String getImageHref() {
        return getString(Z7Constants.Z7_KEY_FEED_IMAGE_HREF);
    }

    public void setImageHref(String imageHref) {
        put(Z7Constants.Z7_KEY_FEED_IMAGE_HREF, imageHref);
    }

    public Date getLastBuildDate() {
        return getDate(Z7Constants.Z7_KEY_FEED_LAST_BUILD_DATE);
    }

    public void setLastBuildDate(Date buildDate) {
        put(Z7Constants.Z7_KEY_FEED_LAST_BUILD_DATE, buildDate);
    }

    public String getLanguage() {
        return getString(Z7Constants.Z7_KEY_FEED_LANGUAGE);
    }

    public void setLanguage(String language) {
        put(Z7Constants.Z7_KEY_FEED_LANGUAGE, language);
    }

    public String getCopyright() {
        return getString(Z7Constants.Z7_KEY_FEED_COPYRIGHT);
    }

    public void setCopyright(String copyright) {
        put(Z7Constants.Z7_KEY_FEED_COPYRIGHT, copyright);
    }

    /**
     * Returns -1 when no TTL has been stored.
     */
    public int getTTL() {
        return getInt(Z7Constants.Z7_KEY_FEED_TTL, -1);
    }

    public void setTTL(int ttl) {
        put(Z7Constants.Z7_KEY_FEED_TTL, ttl);
    }

    public Date getSubscriptionDate() {
        return getDate(Z7Constants.Z7_KEY_FEED_SUBSCRIPTION_DATE);
    }
    
    public void setSubscriptionDate(Date subDate) {
        put(Z7Constants.Z7_KEY_FEED_SUBSCRIPTION_DATE, subDate);
    }
    
    /**
     * A folder with no stored flag counts as unread, since the default is true.
     */
    public boolean getUnreadStatus() {
        return getBoolean(Z7Constants.Z7_KEY_FEED_UNREAD_STATUS, true);
    }
    
    public void setUnreadStatus(boolean isUnread) {
        put(Z7Constants.Z7_KEY_FEED_UNREAD_STATUS, isUnread);
    }
}
