/*
 * Maps a content id to the matching sync folder identifier type, building it from the account and
 * folder ids.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemIdentifier;

/**
 * Factory for creating Z7Sync folder identifiers by content id
 */
public class Z7SyncFolderIdentifierCreator {
    /**
     * Private so the class is only used through its static factory.
     */
    private Z7SyncFolderIdentifierCreator() {}
    
    public static Z7SyncItemIdentifier create(short contentId, int accountId, int folderId) {
        Z7SyncFolderIdentifier result;
        switch(contentId) {
        case Z7Constants.Z7_CONTENT_ID_MAIL: // mail
            result = new Z7MailFolderIdentifier(accountId, folderId);
            break;
        case Z7Constants.Z7_CONTENT_ID_CALENDAR: // calendar
            result = new Z7CalendarFolderIdentifier(accountId, folderId);
            break;
        // Feed identifiers take the account id and an empty string; folderId is not passed on.
        case Z7Constants.Z7_CONTENT_ID_FEED: // feed
            result = new Z7FeedFolderIdentifier(accountId, "");
            break;
        // Any content id besides mail, calendar and feed throws IllegalArgumentException naming
        // that id.
        default:
            throw new IllegalArgumentException("Can't create folder ID for content " + contentId);
        }
        return result;
    }
}
