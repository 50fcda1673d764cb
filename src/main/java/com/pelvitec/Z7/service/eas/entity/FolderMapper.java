/*
 * Applies folder additions, changes and deletions reported by the server to the local mail folder
 * store and the sync map. addItem wraps the server folder in a sync item carrying a Z7Folder,
 * then, while holding the sync content handler's lock, either hands it to the handler as a change
 * to an already-mapped item or resolves the parent's native id, creates or reuses a local folder
 * and registers the new mapping. changeItem clears the map entry's state flags and passes an
 * update through the handler. deleteItem deletes the mapped native folder through the handler's
 * data store.
 */
package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7EmailFolder;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.SyncItem;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7ClientFolderChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemResult;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.Z7Result;

public class FolderMapper extends AbstractMapper {

    public FolderMapper(EASAccount account) {
        super(account, ExchangeSyncTask.SyncTarget.Folders);
    }

    /**
     * Add folder local
     */
    public Z7Result addItem(Folder folder) {
        Z7Result result = null;
        // The sync item supplies the id and parent folder id that the lookups and the map
        // registration below rely on.
        Z7SyncItem remoteChange = getZ7SyncItem(folder);
        Z7Folder folderData = createZ7Folder(folder);
        remoteChange.setItemData(folderData);

        // Starting from OK means that if the add succeeds but leaves no change key, the method
        // reports success without registering a mapping.
        result = Z7Result.Z7_OK;
        Z7SyncContentHandler syncEngine = getSyncHandler();
        if (syncEngine != null) {
            // The map lookup, the insert and the registration all run under the handler's monitor,
            // so other code locking the same handler cannot interleave between them.
            synchronized (syncEngine) {
                Z7SyncMapItem mapItem = getSyncMap().getItem(remoteChange.getId());
                // A server id that is already mapped is processed as a change to the existing
                // item, so a repeated add does not create a second local folder.
                if (mapItem != null) {
                    // the item is already in the sync map
                    Z7SyncItemResult syncResult = syncEngine.processReceivedItemChangeForExistingItem(
                            null, remoteChange, mapItem);
                    result = syncResult.getResult();
                    return result;
                }

                // Single-element arrays serve as out-parameters: the callee fills slot 0.
                Z7SyncFolderIdentifier[] rawFolderIdentifer = new Z7SyncFolderIdentifier[1];
                result = getSyncMap().getNativeFolderIdFromSyncFolderId(
                        remoteChange.getParentFolderId(), rawFolderIdentifer);
                // If the parent's sync id cannot be resolved to a native id, no local folder is
                // created.
                if (Z7Result.Z7_FAILED(result))
                    return result;

                Z7SyncFolderIdentifier[] newFolderIdRaw = new Z7SyncFolderIdentifier[1];
                Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
                result = addFolderToDatabase(rawFolderIdentifer[0], folderData, newFolderIdRaw,
                        newKeyRaw, remoteChange.getId());

                if (Z7Result.Z7_FAILED(result))
                    return result;

                if (newKeyRaw[0] == null)
                    return result;

                // The last flag is true only when the add returned Z7_S_QUEUED, telling the map
                // the insert was queued rather than finished.
                result = getSyncMap().itemRemotelyAdded(remoteChange.getParentFolderId(),
                        remoteChange.getId(), newFolderIdRaw[0],
                        newKeyRaw[0], newFolderIdRaw[0].getDataType(),
                        remoteChange.getLocalChangeCount(), result.equals(Z7Result.Z7_S_QUEUED));

                if (Z7Result.Z7_FAILED(result)) {
                    return result;
                }
            }
        } else {
            // Without a handler nothing is stored and failure is returned.
            result = Z7Result.Z7_E_FAIL;
        }
        return result;
    }

    /**
     * Only the display name is carried over from the server folder into the local folder data.
     */
    protected Z7Folder createZ7Folder(Folder folder) {
        Z7Folder folderData = new Z7Folder(2);
        folderData.setFolderName(folder.getDisplayName());
        return folderData;
    }

    /**
     * Resolves the local folder for a server folder and returns its identifier and change key
     * through slot 0 of the two arrays. A null parent is recorded as -1, and the parent identifier
     * is cast to a mail folder identifier. For example, server id 5 with a stored local id of 12
     * yields identifier (12, 5) and no insert. Server id 200 skips the lookup and inserts a new
     * folder with special id 0.
     */
    protected Z7Result addFolderToDatabase(Z7SyncFolderIdentifier parentFolderIdentifier,
            Z7Folder folderData, Z7SyncFolderIdentifier[] newFolderIdentifier,
            Z7SyncItemChangeKey[] newChangeKey, int serverId) {
        Z7Result result = Z7Result.Z7_OK;
        Z7ClientMailSyncDataStore emailDataStore = getEmailDataStore();
        Z7EmailFolder emailFolder = null;
        // This is an Integer so that a null result from the lookup can be told apart from a real
        // id.
        Integer specialFolderLocalId = 0;
        int parentFolder = -1;
        if (parentFolderIdentifier != null) {
            parentFolder = ((Z7MailFolderIdentifier)parentFolderIdentifier).getId();
        }

        // Reuse the local special folder if one exists; ids above 114 are not special folders
        if (serverId <= 114) {
            specialFolderLocalId = emailDataStore.getSpecialFolderLocalId(serverId);
            // A null or non-positive local id falls through to inserting a new folder that keeps
            // the server id as its special id.
            if (specialFolderLocalId != null) {
                if (specialFolderLocalId > 0) {
                    newFolderIdentifier[0] = new Z7MailFolderIdentifier(specialFolderLocalId, serverId);
                    newChangeKey[0] = new Z7ClientFolderChangeKey(parentFolder, folderData.getFolderName());
                    return result;
                }
            }
        }
        else {
            // Folders past the limit are stored with special id 0.
            serverId = 0;
        }
        
        emailFolder = new Z7EmailFolder(mAccount.m_id, folderData.getFolderName(), parentFolder, serverId, false);
        emailDataStore.addFolder(emailFolder);
        // The identifier is built from the folder's fields after addFolder has run, not from the
        // arguments.
        newFolderIdentifier[0] = new Z7MailFolderIdentifier(emailFolder.m_localId,emailFolder.m_specialFolderId);
        newChangeKey[0] = new Z7ClientFolderChangeKey(parentFolder, emailFolder.m_folderName);
        return result;
    }

    /**
     * The change is always sent as an update. Z7_OK is returned when the handler gives back no
     * result object or a result with a null code.
     */
    public Z7Result changeItem(Folder folder) {
        Z7Result result = Z7Result.Z7_OK;
        
        Z7SyncItem remoteChange = getZ7SyncItem(folder);
        
        // Clearing the flags first means the update is processed against a map entry with none of
        // its low flags set.
        clearMapItemStateFlag(folder);

        Z7Folder folderData = createZ7Folder(folder);
        remoteChange.setItemData(folderData);
        remoteChange.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_UPDATE);
        
        Z7SyncContentHandler syncEngine = getSyncHandler();
        Z7SyncItemResult syncResult = syncEngine.processReceivedItem(null, remoteChange);
        if (syncResult != null && syncResult.getResult() != null) {
            result = syncResult.getResult();
        }
        return result; 
    }

    /**
     * Maps the server id to a local key, then clears bits 0 to 7 one at a time. Shifting 1 left by
     * index gives 1, 2, 4 up to 128. If the map has no entry for the key, nothing changes.
     */
    private void clearMapItemStateFlag(SyncItem item) {
        int localId = mKeyMapper.getLocalKey(item.getServerId());
        Z7SyncMapItem mapItem = getSyncMap().getItem(localId);
        if (mapItem != null) {
            int index = 0;
            short stateFlag = 1;
            for (index = 0; index < 8; index++) {
                mapItem.clearStateFlags((short)(stateFlag << index));
            }
        }
    }

    /**
     * Deleting a folder the sync map does not know about counts as success. Otherwise the data
     * store's delete result is returned.
     */
    public Z7Result deleteItem(SyncItem item) {
        Z7Result result = Z7Result.Z7_OK;

        //get local folder id
        int folderId = mKeyMapper.getLocalKey(item.getServerId());
        
        Z7SyncMapItem mapItem = getSyncMap().getItem(folderId);
        if (mapItem != null) {
            result = getSyncHandler().getDataStore()
                    .deleteFolder((Z7SyncFolderIdentifier) mapItem.getNativeId());
        } else {
            result = Z7Result.Z7_OK;
        }
        return result;
    }

    /**
     * Resolves the local id from the folder's server id through the inherited key lookup.
     */
    public int getZ7FolderLocalId(Folder f) {
        return getZ7FolderLocalKey(f.getServerId());
    }
}
