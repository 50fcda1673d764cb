/*
 * Synchronizes contacts between the local store and an Exchange ActiveSync server. Outgoing local
 * changes are gathered into a batch kept on the contacts folder, capped at a fixed count, and
 * converted to EAS ContactItem objects with a Hotmail or default conversion policy. Incoming
 * server adds, changes and deletes are converted back and passed one by one to
 * processReceivedItem, with each outcome reported and failures collected as text. Sync runs are
 * scheduled only when the account status and the contacts service flags allow it, and always for
 * the single folder whose content target is Contacts.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.entity.DefaultEasContactConvertPolicy;
import com.pelvitec.Z7.service.eas.entity.EasContactConverter;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.entity.HotmailEasContactConvertPolicy;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.ContactReportHelper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.eas.protocol.entity.ContactItem;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.sync.Z7SyncTxLog;
import com.pelvitec.util.Z7Result;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Works on one folder only: every folder lookup resolves to the first stored folder targeting
 * Contacts, whatever identifier the caller passes.
 */
public class EasContactsSyncContentHandler extends EasSDSyncContentHandlerImpl {

    public static final String TAG = "EasContactsSyncContentHandler";
    /**
     * Batch cap used by isFull: after the 100th accepted change the packet reports full, so at
     * most 100 changes go into one batch.
     */
    public static final int MAX_CHANGE_IN_SYNC_PACKET = 100;

    public EasContactsSyncContentHandler(EASAccount account, ClientContext clientContext, short serviceType,
            Z7SyncMap mappedIdMapper, Z7ClientSyncDataStore sdStore, Z7SyncServiceInfo serviceInfo,
            Z7SyncTxLog txLogManager, boolean bLogEnabled) {
        super(account, clientContext, serviceType, mappedIdMapper, sdStore, serviceInfo, txLogManager, bLogEnabled);
    }

    /**
     * Returns the batch stored on the folder, creating and attaching an empty one on first use so
     * later calls share the same object; the cast assumes the folder holds only ContactItem
     * content.
     */
    private Z7ExchangeSyncContent<ContactItem> getSendPendingChanges(Folder folder) {
        Z7ExchangeSyncContent<ContactItem> ret = (Z7ExchangeSyncContent<ContactItem>) folder.getSendPendingChanges();

        if (ret == null) {
            ret = new Z7ExchangeSyncContent<ContactItem>();
            folder.setSendPendingChanges(ret);
        }
        return ret;
    }

    @Override
    public synchronized boolean hasLocalChangeToSend(Folder folder) {
        ExchangeSyncContent<?> syncContent = folder.getSendPendingChanges();
        if (syncContent != null && syncContent.hasChanges()) {
            return true;
        } else {
            // With no batch holding changes on the folder, the base class decides, and it is given
            // a null folder.
            return super.hasLocalChangeToSend(null);
        }
    }

    /**
     * A new batch is filled only when the stored one is empty; while it still has changes it is
     * returned as is and no further local changes are pulled in.
     */
    @Override
    public synchronized ExchangeSyncContent<? extends SyncCollection> getLocalChanges(Folder folder) {
        // Pending changes kept on the folder until they are sent
        final Z7ExchangeSyncContent<ContactItem> sendPendingChanges = getSendPendingChanges(folder);

        if (!sendPendingChanges.hasChanges()) {
            // The anonymous packet counts each change it accepts so that isFull can stop the
            // filling at the cap.
            populateSyncPacketWithPendingChanges(new SyncPacket() {

                // Keep track of how many changes we've added
                private int mChangeCount = 0;

                @Override
                public boolean addChange(Z7SyncItem changeItem) {
                    // The clone is the change-log copy; clearing its data leaves changeItem
                    // intact, and changeItem is still needed for the conversion below.
                    Z7SyncItem changeLogItem = changeItem.clone();
                    
                    // The change log copy does not carry the item data
                    changeLogItem.setItemData(null);

                    switch (changeItem.getUpdateType()) {
                        case Z7SyncCommon.Z7_SYNC_OP_ADD: // add
                            sendPendingChanges.addNewItem(z7SyncItemToEas(changeItem), changeLogItem);
                            mChangeCount++;
                            break;
                        case Z7SyncCommon.Z7_SYNC_OP_UPDATE: // change
                            sendPendingChanges.addUpdate(z7SyncItemToEas(changeItem), changeLogItem);
                            mChangeCount++;
                            break;
                        case Z7SyncCommon.Z7_SYNC_OP_DELETE: // delete
                            sendPendingChanges.addDeleted(z7SyncItemToEas(changeItem), changeLogItem);
                            mChangeCount++;
                            break;
                        default:
                            Z7Logger.e(TAG, "Unexpected updateType");
                            // Unknown update types are logged, left out of the batch and not
                            // counted toward the cap.
                            return false;
                    }
                    return true;
                }

                @Override
                public boolean isFull() {
                    return (mChangeCount >= MAX_CHANGE_IN_SYNC_PACKET);
                }
            });
        }

        return sendPendingChanges;
    }

    @Override
    protected ContactItem z7SyncItemToEas(Z7SyncItem z7Item) {
        ContactItem contact =
                EasContactConverter.convertToEAS(z7Item.getItemData(), getAccount().isHotmail()
                        ? new HotmailEasContactConvertPolicy() : new DefaultEasContactConvertPolicy());
        String serverId = mKeyMapper.getServerKey(Integer.valueOf(z7Item.getId()));
        if (serverId != null) {
            contact.setServerId(serverId);
        }
        contact.setClientId(Integer.toString(z7Item.getId()));
        return contact;
    }

    @Override
    protected void reportClientOperation(short clientOp, ReportStatus status, SyncCollection item) {
        ContactReportHelper reportHelper = mAccount.getReportFactory().createContactReport();
        switch (clientOp) {
            case 1: // add
                ContactItem contact = (ContactItem) item;
                reportHelper.clientAddContact(status, contact.hasEmail(), contact.hasPhoneNumber());
                break;
            case 2: // change
                reportHelper.clientChange(status);
                break;
            case 3: // delete
                reportHelper.clientDelete(status);
                break;
            default:
                break;
        }
    }

    @Override
    protected Collection<ContactItem> applyAdds(Collection<? extends SyncCollection> items, int truncationSize,
            List<String> errors) {
        List<ContactItem> addItems = (List<ContactItem>) items;
        for (ContactItem item : addItems) {
            int mappedId = mKeyMapper.getLocalKey(item);
            Z7SyncItem changeItem = new Z7SyncItem(0, mappedId, (short) 0, (short) 0, (short) 101);
            changeItem.setUpdateFlags(0);
            Z7Contact contact =
                    EasContactConverter.convertToZ7(item, getAccount().isHotmail() ? new HotmailEasContactConvertPolicy()
                            : new DefaultEasContactConvertPolicy());
            changeItem.setItemData(contact);
            changeItem.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_ADD);

            ContactReportHelper reportHelper = getAccount().getReportFactory().createContactReport();
            if (Z7Result.Z7_FAILED(processReceivedItem(null, changeItem).getResult())) {
                errors.add("Item (serverId:'" + item.getServerId() + "' mappedId:'" + mappedId + "') ADD failed\n");
                reportHelper.serverAdd(ReportStatus.FAIL);
            } else {
                reportHelper.serverAdd(ReportStatus.OK);
            }
        }
        return null;
    }

    @Override
    protected void applyChanges(Collection<? extends SyncCollection> items, List<String> errors) {
        List<ContactItem> changeItems = (List<ContactItem>) items;
        for (ContactItem item : changeItems) {
            int mappedId = mKeyMapper.getLocalKey(item);
            Z7SyncItem changeItem = new Z7SyncItem(0, mappedId, (short) 0, (short) 0, (short) 101);
            changeItem.setUpdateFlags(0);
            Z7Contact contact =
                    EasContactConverter.convertToZ7(item, getAccount().isHotmail() ? new HotmailEasContactConvertPolicy()
                            : new DefaultEasContactConvertPolicy());
            changeItem.setItemData(contact);
            changeItem.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_UPDATE);

            ContactReportHelper reportHelper = getAccount().getReportFactory().createContactReport();
            if (Z7Result.Z7_FAILED(processReceivedItem(null, changeItem).getResult())) {
                errors.add("Item (serverId:'" + item.getServerId() + "' mappedId:'" + mappedId + "') CHANGE failed\n");
                reportHelper.serverChange(ReportStatus.FAIL);
            } else {
                reportHelper.serverChange(ReportStatus.OK);
            }
        }
    }

    @Override
    protected void applyDeletes(Collection<? extends SyncCollection> items, List<String> errors) {
        for (ContactItem item : (List<ContactItem>) items) {
            // Only delete items that are still mapped to a local id
            if (mKeyMapper.containsKey(item.getServerId())) {
                int mappedId = mKeyMapper.getLocalKey(item);
                Z7SyncItem changeItem =
                        new Z7SyncItem(0, mappedId, (short) 0, (short) 0, (short) 101);
                changeItem.setUpdateFlags(0);
                changeItem.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_DELETE);

                ContactReportHelper reportHelper = getAccount().getReportFactory().createContactReport();
                if (Z7Result.Z7_FAILED(processReceivedItem(null, changeItem).getResult())) {
                    errors.add("Item (serverId:'" + item.getServerId() + "' mappedId:'" + mappedId + "') DELETE failed\n");
                    reportHelper.serverDelete(ReportStatus.FAIL);
                } else {
                    // The mapping is dropped only after a successful delete, so a failed delete
                    // keeps it and the item stays eligible next time.
                    mKeyMapper.remove(item.getServerId());
                    reportHelper.serverDelete(ReportStatus.OK);
                }
            }
        }
    }

    @Override
    public synchronized boolean sendPendingChanges(boolean bTransmit) {
        executeSync(0, true);
        return false;
    }

    @Override
    public synchronized Z7Result checkForUpdates(int reason) {
        Z7Logger.d(TAG, "checkForUpdates");
        executeSync(reason, false);
        return Z7Result.Z7_OK;
    }

    /**
     * When bHasLocalChange is true the sync is scheduled only if hasLocalChangeToSend finds
     * changes; when false it is scheduled whenever the account and folder checks pass. The reason
     * is passed through to the event handler.
     */
    private void executeSync(int reason, boolean bHasLocalChange) {
        // account status 3: logged in; service 258: contacts
        if (getAccount().m_accountStatus == 3
                && !getAccount().isServicePaused(Z7Constants.Z7_CONTENT_ID_CONTACTS)
                && getAccount().isServiceEnabled(Z7Constants.Z7_CONTENT_ID_CONTACTS)) {
            Folder f = getFolder();
            // A missing folder, an unsyncable folder and a folder without pending changes all end
            // in the same debug message.
            if (f != null && f.isSyncable()) {
                if (!bHasLocalChange || hasLocalChangeToSend(f)) {
                    getAccount().getEasEventHandler().scheduleSync(Collections.singletonList(f), reason);
                } else {
                    Z7Logger.d(TAG, "Folder is not syncable, or has no pending change to send.");
                }
            } else {
                Z7Logger.d(TAG, "Folder is not syncable, or has no pending change to send.");
            }
        } else {
            Z7Logger.d(TAG,
                    "Sync aborted as the account is not logged-in or the service is paused/not enabled");
        }
    }

    /**
     * Restores the folder list from the account preferences on every call and returns the first
     * folder whose content target is Contacts, or null if none matches.
     */
    private Folder getFolder() {
        FolderSerializer fs = getAccount().getEasAccountPreferences().getFolderSerializer();
        for (Folder f : fs.restore()) {
            if (f.getContentTarget() == ExchangeSyncTask.SyncTarget.Contacts) {
                return f;
            }
        }
        return null;
    }

    @Override
    public synchronized Folder getEasFolder(Z7SyncFolderIdentifier fid) {
        return getFolder();
    }

    @Override
    public synchronized Folder getEasFolder(int folderId) {
        return getFolder();
    }

    @Override
    public synchronized Z7Result resetFolderSync(Folder folder) {
        return purgeFolderContents(null);
    }

    @Override
    public SyncProperties getSyncProperties() {
        return null;
    }
    
    @Override
    public String getSyncKey(Folder folder) {
        // The sync key is looked up by the folder's server id, so the folder must carry one.
        return mSyncKeyMapper.getSyncKey(folder.getServerId());
    }

}
