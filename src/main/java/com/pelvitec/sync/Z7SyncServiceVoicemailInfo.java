/*
 * Supplies the voicemail content id, a short display string and a validity check for sync item
 * data, treating item type 1 as a folder and any other type as a voicemail.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.voicemail.Z7Voicemail;

public class Z7SyncServiceVoicemailInfo implements Z7SyncServiceContentInfo
{
    public short getContentId()
    {
        return Z7Constants.Z7_CONTENT_ID_VOICEMAIL;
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
                Z7Voicemail voicemail = new Z7Voicemail(itemData);
                // The short string for a voicemail is only its seen state.
                return voicemail.getSeen() ? "(read)" : "(unread)";
            }
        }
    }

    public boolean isObjectValid(Z7SyncItemData itemData, int itemType)
    {
        if (itemType == 1) {
            Z7Folder folder = new Z7Folder(itemData);
            return folder.isValidObject();
        }
        // Non-folder voicemail data is never inspected, so it always counts as valid.
        return true;
    }


}
