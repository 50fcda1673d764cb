/*
 * Maps calendar folders. It always uses the calendar content handler, ignoring the sync target.
 * New folders are added through that handler's data store. Each generic folder built by the base
 * mapper is wrapped as a calendar folder with a default flag and an access level.
 */
package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.sync.Z7CalendarFolder;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.util.Z7Result;

public class CalendarFolderMapper extends FolderMapper {

    private static final String READ_ONLY_TAG = "(Read only)";

    public CalendarFolderMapper(EASAccount account) {
        super(account);
    }

    @Override
    protected Z7SyncContentHandler getSyncHandler() {
        return mAccount.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
    }

    @Override
    protected Z7Result addFolderToDatabase(Z7SyncFolderIdentifier parentFolderIdentifier, Z7Folder itemData,
            Z7SyncFolderIdentifier[] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey, int newZ7Id) {
        // The data store call takes no local id, so newZ7Id goes unused here.
        return getSyncHandler().getDataStore().addFolder(parentFolderIdentifier, itemData,
                newFolderIdentifier, newChangeKey);
    }

    @Override
    protected Z7Folder createZ7Folder(Folder folder) {
        Z7CalendarFolder z7Folder = new Z7CalendarFolder(super.createZ7Folder(folder));
        // Only a folder of type 8 is flagged as the default calendar.
        z7Folder.setCalendarIsDefaultFolder(folder.getType() == 8);
        z7Folder.setCalendarAccessLevel(getCalendarAccessLevel(folder));
        return z7Folder;
    }

    private Integer getCalendarAccessLevel(Folder folder) {
        // Type 8 folders always get level 6, as do other folders by default. Level 1 applies when
        // the name ends with "(Read only)" and has text before it. For example, "Team (Read only)"
        // gets 1, while a name of exactly "(Read only)" stays at 6.
        int accessLevel = 6;
        if (folder.getType() != 8) {
            String folderName = folder.getDisplayName();
            if (folderName.endsWith(READ_ONLY_TAG) && folderName.length() > READ_ONLY_TAG.length()) {
                accessLevel = 1;
            }
        }
        return accessLevel;
    }
    
}
