/*
 * Supplies the mail content id, a short display string and a validity check for sync item data;
 * item type 1 is read as a folder and any other type as a Z7Mail.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;

public class Z7SyncServiceMailInfo implements Z7SyncServiceContentInfo
{
    public short getContentId()
    {
        return Z7Constants.Z7_CONTENT_ID_MAIL;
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
                Z7Mail mail = new Z7Mail(itemData);
                String subject = mail.getPrintableSubject();
                // When the mail has no printable subject, its read state is shown instead, e.g. an
                // unread mail with no subject gives "(unread)".
                if (subject == null)
                {
                    subject = mail.getUnread() ? "(unread)" : "(read)";
                }
                return subject;
            }
        }
    }

    public boolean isObjectValid(Z7SyncItemData itemData, int itemType)
    {
        if (itemType == 1) {
            Z7Folder folder = new Z7Folder(itemData);
            return folder.isValidObject();
        }
        else {
            Z7Mail mail = new Z7Mail(itemData);
            // The mail is marked partial before validating, as contacts are.
            mail.setPartialObject();
            return mail.isValidObject();
        }
    }
}
