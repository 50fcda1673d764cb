/*
 * Supplies the contacts content id, plus a validity check and a short display string for sync item
 * data. Both methods read item type 1 as a folder through Z7Folder and any other type as a contact
 * through Z7Contact.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.Z7Contact;

public class Z7SyncServiceContactInfo implements Z7SyncServiceContentInfo
{

    public short getContentId()
    {
        return Z7Constants.Z7_CONTENT_ID_CONTACTS;
    }

    public boolean isObjectValid(Z7SyncItemData itemData, int itemType)
    {
        if (itemType == 1) {
            Z7Folder folder = new Z7Folder(itemData);
            return folder.isValidObject();
        }
        else {
            Z7Contact contact = new Z7Contact(itemData);
            // setPartialObject is called on the new contact before isValidObject, so validity is
            // judged on the contact in that state.
            contact.setPartialObject();
            return contact.isValidObject();
        }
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
                Z7Contact contact = new Z7Contact(itemData);
                Z7SyncItem item = new Z7SyncItem(contact);
                // The contact is wrapped in a Z7SyncItem because Z7Contact.toShortString takes a
                // sync item, not the contact.
                return Z7Contact.toShortString(item);
            }
        }
    }

}
