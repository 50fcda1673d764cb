/*
 * Keeps one sync account's contacts and contact groups in the Android contacts provider in step
 * with the sync engine. Outbound, a ContentObserver on RawContacts turns local edits into one
 * delayed HANDLE_CONTACT_CHANGE task. handleContactChange then scans groups and raw contacts of
 * this account that are flagged dirty or deleted, reports each one to the contacts sync content
 * handler and clears the dirty flag. Inbound, addItem, updateItem, getItem and deleteItem map
 * server operations onto the contact manager, with change keys taken from a contact hash.
 * Operations keyed by string identifiers, and folder updates, are unsupported.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ContactManagerCore;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7ContactSyncItemChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.util.Z7Result;

/**
 * SDContactStore interface implementation.
 * 
 */
public class Z7ClientContactSyncDataStore extends Z7ClientSyncDataStore {

    public static final String TAG = "Z7ClientContactSyncDataStore";
    
    /**
     * Delay (ms) before processing changes to local contacts.
     */
    protected static final int CONTACT_CHANGE_PROCESSING_DELAY_MS = 10000;
    
    /** True if contact change processing task is scheduled but not started yet. */
    protected boolean mChangeProcessingTaskScheduled = false;

    protected ContentResolver mContentResolver;
    protected ContentObserver contactContentObserver;

    public Z7ClientContactSyncDataStore(ClientContext context, AccountDataCache cache) {
        super(context, cache, Z7Constants.Z7_CONTENT_ID_CONTACTS);
        mContentResolver = context.getContext().getContentResolver();
        // Callbacks run on the service handler. Notifications caused by this process's own writes
        // are skipped, and any other change only schedules a scan instead of processing at once.
        contactContentObserver = new ContentObserver(context.getServiceHandler()) {
            public void onChange(boolean selfChange) {
                if (!selfChange) {
                    scheduleChangeProcessing();
                }
            };
        };
    }
    
    protected void initialize() {
        // Registers the observer and queues a scan only while the store is not yet initialized, so
        // repeated calls do not register twice. The first scan picks up edits made before the
        // observer existed.
        if (!m_isInitialized) {
            super.initialize();
            mContentResolver.registerContentObserver(
                    ContactsContract.RawContacts.CONTENT_URI, false, contactContentObserver);
            scheduleChangeProcessing();
        }
    }

    protected void scheduleChangeProcessing() {
        // Coalesces notifications: while a task is pending, further changes add nothing, so a
        // burst of edits within the ten-second delay yields one scan.
        if (!mChangeProcessingTaskScheduled) {
            mChangeProcessingTaskScheduled = true;
            SDTask task = new SDTask(SDTask.Type.HANDLE_CONTACT_CHANGE, m_account);
            task.setConnectionMode(0);
            m_account.getServiceContext().getTaskManager().submitTaskDelayed(
                    task, CONTACT_CHANGE_PROCESSING_DELAY_MS);
        }
    }

    /**
     * Counterpart to the registration in initialize; after this call, local edits no longer
     * schedule scans.
     */
    public void releaseStore() {
        mContentResolver.unregisterContentObserver(contactContentObserver);
    }

    public void handleContactChange() {
        Z7Logger.v(TAG, "handleContactChange");
        // The flag is cleared before scanning, so a change that arrives while the scan runs
        // schedules a fresh task instead of being lost.
        mChangeProcessingTaskScheduled = false;
        
        // Groups are processed before raw contacts on every scan.
        handleContactGroupChange();

        String[] projection = {ContactsContract.RawContacts._ID, 
                ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.DELETED
            };
        // Matches rows of this account where DIRTY=1 or DELETED=1. The account name and type are
        // bound to the two "?" placeholders in that order.
        String selection = "(" + ContactsContract.RawContacts.DIRTY 
                         + "=1 OR " + ContactsContract.RawContacts.DELETED + "=1) "
                         + "AND " + ContactsContract.RawContacts.ACCOUNT_NAME 
                         + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";

        Z7Logger.v(TAG, "searching for dirty contacts for account " + m_account.getAccount());

        Cursor changedContacts = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, 
                                                        projection, selection, 
                                                        new String[] { m_account.getAccount().name, 
                                                                       m_account.getAccount().type },
                                                        null);

        // A null cursor from the provider means nothing is processed.
        if (changedContacts != null) {
            Z7Logger.v(TAG, "dirty contacts: " + changedContacts.getCount());
            try {
                if (changedContacts.moveToFirst()) {
                    do {
                        int contactId = changedContacts.getInt(0);
                        int dirty = changedContacts.getInt(1);
                        int deleted = changedContacts.getInt(2);
                        SDSyncItemIdentifier identifier = new SDSyncItemIdentifier(contactId, m_account.getAccountId());
                        // Deletion is checked first, so a row that is both dirty and deleted is
                        // reported only as deleted.
                        if (deleted != 0) {
                            Z7Logger.i(TAG, "Contact "+contactId+" is marked as deleted");
                            m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CONTACTS)
												.itemDeleted(null, identifier);
                            // The sync handler is told of the deletion before the local record is
                            // removed through the contact manager.
                            m_context.getContactManager().removeContact(String.valueOf(contactId));
                        }
                        else if (dirty != 0) {
                            Z7Logger.i(TAG, "Contact "+contactId+" is marked as dirty");
                            // The change key is derived from the stored contact; a null result
                            // gives a null key from createChangeKey.
                            Z7Contact itemData = m_context.getContactManager().getLocalContact(String.valueOf(contactId), m_accountId);
                            Z7ContactSyncItemChangeKey changeKey = createChangeKey(itemData);
                            m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CONTACTS)
									.itemChanged(null, identifier, changeKey, null, itemData, 0);
                            // Clearing DIRTY after itemChanged stops the next scan from reporting
                            // the same edit again.
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.RawContacts.DIRTY, false);
                            // Updates only the row whose _ID matches, through the URI from
                            // ContactManagerCore.addUriParameters.
                            mContentResolver.update(ContactManagerCore.addUriParameters(ContactsContract.RawContacts.CONTENT_URI, false), 
                                    cv, ContactsContract.RawContacts._ID + "=" + contactId, null);
                        }
                    } while (changedContacts.moveToNext());
                }
            }
            finally {
                // Closes the cursor even when a handler call throws partway through the rows.
                changedContacts.close();
            }
        }
    }
    
    public void handleContactGroupChange() {
        String[] projection = {ContactsContract.Groups._ID, 
                ContactsContract.Groups.DIRTY, ContactsContract.Groups.DELETED
            };
        String selection = "(" + ContactsContract.Groups.DIRTY 
                         + "=1 OR " + ContactsContract.Groups.DELETED + "=1) "
                         + "AND " + ContactsContract.Groups.ACCOUNT_NAME 
                         + "=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + "=?";


        Cursor changedGroups = mContentResolver.query(ContactsContract.Groups.CONTENT_URI, 
                                                        projection, selection, 
                                                        new String[] { m_account.getAccount().name, 
                                                                       m_account.getAccount().type },
                                                        null);

        if (changedGroups != null) {
            try {
                if (changedGroups.moveToFirst()) {
                    do {
                        // Group rows are mapped through fromRawId. The sync identifier uses getId
                        // cast to int, removal and lookup use toString, and the DIRTY reset at the
                        // end uses getRawId.
                        ContactManagerCore.Z7ContactGroupId z7GroupId = ContactManagerCore.Z7ContactGroupId.fromRawId(changedGroups.getLong(0));
                        int dirty = changedGroups.getInt(1);
                        int deleted = changedGroups.getInt(2);
                        SDSyncItemIdentifier identifier = new SDSyncItemIdentifier ((int)z7GroupId.getId(), m_account.getAccountId());
                        if (deleted != 0) {
                            Z7Logger.i(TAG, "Group "+z7GroupId.getId()+" is marked as deleted");
                            m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CONTACTS)
							.itemDeleted(null, identifier);
                            m_context.getContactManager().removeContact(z7GroupId.toString());
                        }
                        else if (dirty != 0) {
                            Z7Logger.i(TAG, "Group "+z7GroupId.getId()+" is marked as dirty");
                            Z7Contact itemData = m_context.getContactManager().getLocalContact(z7GroupId.toString(), m_accountId);
                            Z7ContactSyncItemChangeKey changeKey = createChangeKey(itemData);
                            m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CONTACTS)
							.itemChanged(null, identifier, changeKey, null, itemData, 0);
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.Groups.DIRTY, false);
                            mContentResolver.update(ContactManagerCore.addUriParameters(ContactsContract.Groups.CONTENT_URI, false), 
                                    cv, ContactsContract.Groups._ID + "=" + z7GroupId.getRawId(), null);
                            
                        }
                    } while (changedGroups.moveToNext());
                }
            }
            finally {
                changedGroups.close();
            }
        }
    }

    /**
     * Returns null for null data. Non-contact data is wrapped in a Z7Contact first, so equal
     * contents hash to the same key whatever the input type.
     */
    public Z7ContactSyncItemChangeKey createChangeKey(Z7SyncItemData itemData) {
        Z7ContactSyncItemChangeKey contactChangeKey = null;

        if (null != itemData) {

            Z7Contact contact;

            if (itemData instanceof Z7Contact) {
                contact = (Z7Contact) itemData;
            } else {
                contact = new Z7Contact(itemData);
            }

            contactChangeKey = new Z7ContactSyncItemChangeKey(
                    ContactManagerCore.getContactHash(contact));
        }
        return contactChangeKey;
    }

    public Z7Result addItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemData itemData, Z7SyncItemIdentifier[] newIdentifier,
            Z7SyncItemChangeKey newChangeKey[]) {
        Z7Logger.v(TAG, "SDContactStore.addItem:" + itemData + " , "
                + newIdentifier + " , " + newChangeKey + "," + folderIdentifier);

        Z7Result res;

        Z7Contact z7Contact = new Z7Contact(itemData);
        String[] contactId = new String[1];

        // contactId is a one-element out array that saveLocalContact fills with the new native id.
        res = m_context.getContactManager().saveLocalContact(z7Contact, -1, contactId, m_account);
        if (Z7Result.Z7_SUCCEEDED(res)) {
            // The outputs are set only on success, and both arrays must hold at least one element;
            // the native id must parse as an int.
            newIdentifier[0] = new SDSyncItemIdentifier(Integer.parseInt(contactId[0]), m_account.getAccountId());
            newChangeKey[0] = createChangeKey(z7Contact);

        }

        return res;
    }

    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier) {
        Z7Logger.v(TAG, "SDContactStore.deleteItem:" + folderIdentifier + " , "
                + identifier);

        Z7Result result;

        // The cast sits outside the try, so a ClassCastException propagates; only failures inside
        // removeContact become Z7_E_FAIL.
        String uID = ((SDSyncItemIdentifier) identifier).toNativeId();
        try {
            m_context.getContactManager().removeContact(uID);
            result = Z7Result.Z7_OK;
        } catch (Exception ignore) {
            Z7Logger.e(TAG, "PIM ERROR on deleteItem. " + ignore);
            result = Z7Result.Z7_E_FAIL;
        }

        return result;
    }

    public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData) {
        Z7Logger.v(TAG, "SDContactStore.getItem:" + identifier + " , "
                + outItemData + "," + folderIdentifier);
        Z7Result result;

        String uid = ((SDSyncItemIdentifier) identifier).toNativeId();
        try {
            // A runtime failure is logged and rethrown rather than turned into a result code.
            outItemData[0] = m_context.getContactManager().getLocalContact(uid, m_accountId);
        } catch (RuntimeException e) {
            Z7Logger.i(TAG, "SDContactStore.getItem()", e);
            throw e;
        }
        // A missing contact is reported as Z7_E_FAIL with outItemData[0] left null.
        result = null != outItemData[0] ? Z7Result.Z7_OK : Z7Result.Z7_E_FAIL;
        return result;
    }

    public boolean itemDataDeliveryNotification(
            Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItem item, Z7Result error) {

        Z7Logger.v(TAG, "SDContactStore.itemDataDeliveryNotification:"
                + identifier + " , " + item + "," + folderIdentifier + ","
                + error);

        boolean result = true;

        // Returns false, meaning the item should be resent, only when an error is given and it is
        // a failure; a null error counts as delivered.
        if (null != error) {

            if (Z7Result.Z7_FAILED(error)) {

                Z7Logger.d(TAG, "Should be resent");
                result = false;
            }
        }
        return result;
    }

    public void packageDataDeliveryNotification(short contentId, Object token,
            Z7Result nak) {

        Z7Logger.v(TAG, "SDContactStore.packageDataDeliveryNotification:"
                + contentId + " , " + token + "," + nak);

    }

    public Z7Result resetData() {
        Z7Logger.v(TAG, "SDContactStore.resetData:");

        // Resetting wipes all of this account's contacts through deleteDataStore and
        // deleteAllData.
        return deleteDataStore();
    }

    public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItemData itemData,
            Z7SyncFolderIdentifier newFolderIdentifier,
            Z7SyncItemIdentifier[] newIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {
        Z7Logger.v(TAG, "SDContactStore.updateItem:" + folderIdentifier + " , "
                + identifier + "," + itemData);

        Z7Result result;

        String uid = ((SDSyncItemIdentifier) identifier).toNativeId();

        // A non-numeric uid makes Integer.parseInt throw, which the catch turns into Z7_E_FAIL.
        try {
            Z7Contact contactData = new Z7Contact(itemData);

            result = m_context.getContactManager().updateContact(
                    contactData, Integer.parseInt(uid), m_account, null);
            // Any non-failing result is normalized to Z7_OK. newIdentifier is never set, and
            // newFolderIdentifier is ignored.
            if (!Z7Result.Z7_FAILED(result)) {

                newChangeKey[0] = createChangeKey(contactData);
                result = Z7Result.Z7_OK;
            }
        } catch (Exception ignore) {
            Z7Logger.e(TAG, "PIM ERROR on updateItem. " + ignore, ignore);
            result = Z7Result.Z7_E_FAIL;
        }

        return result;
    }

    public Z7Result deleteDataStore() {
        return deleteAllData();
    }

    @Override
    Z7Result deleteAllData() {
        return m_context.getContactManager().wipeout(m_account);
    }

    /**
     * Folder deletion, folder updates and operations keyed by string identifiers all return
     * Z7_E_UNSUPPORTED.
     */
    public Z7Result deleteFolder(String identifier) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
            String identifier) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    public Z7Result updateFolder(String identifier, Z7Folder itemData,
            Z7SyncFolderIdentifier[] newParentIdentifier,
            Z7SyncFolderIdentifier[] newIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier,
            String identifier, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, boolean sendDeclineIfInvite) {
        // The boolean argument is ignored; deletion is the same as the two-argument form.
        return deleteItem(folderIdentifier, identifier);
    }

    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
            String identifer, boolean sendNotification) {
        return deleteItem(folderIdentifier, identifer);
    }
    
    @Override
    public Z7Result purgeFolderContents(Z7SyncFolderIdentifier identifier) {
        // The account's contacts are wiped only after the base purge succeeds; otherwise its
        // failure is returned unchanged.
        Z7Result res = super.purgeFolderContents(identifier);
        
        if (Z7Result.Z7_SUCCEEDED(res)) {
            res = m_context.getContactManager().wipeout(m_account);
        }
        
        return res;
    }

}
