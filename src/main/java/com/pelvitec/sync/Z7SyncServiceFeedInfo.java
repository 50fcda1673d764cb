/*
 * Supplies the feed content id, a short string and a validity check for sync item data, with item
 * type 1 read as a folder and any other type as a feed item.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.feed.Z7FeedItem;

public class Z7SyncServiceFeedInfo implements Z7SyncServiceContentInfo
{
    public short getContentId()
    {
        return Z7Constants.Z7_CONTENT_ID_FEED;
    }

    public String toShortString(Z7SyncItemData itemData, int itemType)
    {
        if (itemData == null)
        {
            return null;
        }
        else
        {
            if (itemType == 1) {
                Z7Folder folder = new Z7Folder(itemData);
                return folder.getFolderName();
            }
            else {
                Z7FeedItem feedItem = new Z7FeedItem(itemData);
                return feedItem.getHref();
            }
        }
    }

    public boolean isObjectValid(Z7SyncItemData itemData, int itemType)
    {
        if (itemType == 1) {
            Z7Folder folder = new Z7Folder(itemData);
            return folder.isValidObject();
        }
        // Only folders are checked; any non-folder data counts as valid without being read.
        return true;
    }
}
