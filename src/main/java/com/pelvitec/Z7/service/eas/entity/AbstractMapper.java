/*
 * Base for mappers that turn EAS protocol items into local Z7 sync items, each tied to one account
 * and one sync target. The target picks the content handler whose sync map translates ids. The key
 * mapper from the account preferences translates between EAS server keys and integer local keys.
 * Lookups chain through both: server key to local sync id through the key mapper, then to native
 * id through the sync map, and back the same way.
 */
package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.protocol.entity.SyncItem;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.util.Z7Result;

public abstract class AbstractMapper {

    protected EASAccount mAccount;

    private ExchangeSyncTask.SyncTarget mTarget;

    protected KeyMapper mKeyMapper;

    public AbstractMapper(EASAccount account, ExchangeSyncTask.SyncTarget target) {
        mAccount = account;
        mTarget = target;
        mKeyMapper = mAccount.getEasAccountPreferences().getKeyMapper();
    }

    private short getContentId() {
        // Mail is the default, so Folders and any target other than Contacts or Calendar use the
        // mail content handler.
        int id = Z7Constants.Z7_CONTENT_ID_MAIL;
        switch (mTarget) {
            case Contacts:
                id = Z7Constants.Z7_CONTENT_ID_CONTACTS;
                break;
            case Calendar:
                id = Z7Constants.Z7_CONTENT_ID_CALENDAR;
                break;
            default:
                break;
        }
        return (short) id;
    }

    protected Z7SyncMap getSyncMap() {
        return getSyncHandler().getSyncMap();
    }

    protected Z7SyncContentHandler getSyncHandler() {
        return mAccount.getSyncContentHandler(getContentId());
    }

    protected Z7SyncItem getZ7SyncItem(SyncItem syncItem) {
        // The item and its parent folder are both resolved to local keys through the same key
        // mapper.
        int syncId = mKeyMapper.getLocalKey(syncItem);
        int parentFolderId = mKeyMapper.getLocalKey(syncItem.getParentId());
        return getZ7SyncItem(syncId, parentFolderId);
    }

    private Z7SyncItem getZ7SyncItem(int z7Id, int z7ParentId) {
        Z7SyncItem item = new Z7SyncItem(z7ParentId, z7Id, (short) 0,
                (short) 0, getSyncDataType());
        // Will indicate that there are no update flags set for this item.
        item.setUpdateFlags(0);
        return item;
    }

    private short getSyncDataType() {
        // Folders give 1, and Email, Contacts and Calendar give 101. Any other target gives 0.
        int dataType = 0;
        switch (mTarget) {
            case Folders:
                dataType = 1;
                break;

            case Email:
            case Contacts:
            case Calendar:
                dataType = 101;
                break;

            default:
                break;
        }
        return (short) dataType;
    }

    protected int getZ7FolderLocalKey(String easServerKey) {
        // If getLocalKey returns null, the intValue call below throws NullPointerException.
        Integer z7ServerKey = mKeyMapper.getLocalKey(easServerKey);
        int z7FolderKey = 0;

        Z7SyncFolderIdentifier[] rawFolderIdentifer = new Z7SyncFolderIdentifier[1];

        // A failing lookup leaves the key at 0. On success the native id is parsed as an integer,
        // so a non-numeric id throws NumberFormatException.
        if (!Z7Result.Z7_FAILED(getSyncMap().getNativeFolderIdFromSyncFolderId(
                z7ServerKey.intValue(),
                rawFolderIdentifer))) {
            z7FolderKey = Integer.parseInt(rawFolderIdentifer[0].toNativeId());
        }
        return z7FolderKey;
    }

    public String getEasServerKey(Z7SyncItemIdentifier itemId) {
        // The holder starts at 0 and the lookup result is ignored, so a failed lookup asks the key
        // mapper for the server key of local id 0.
        int[] syncIdHolder = new int[] {
            0
        };

        getSyncMap().getSyncIdFromNativeId(itemId, syncIdHolder);
        return mKeyMapper.getServerKey(Integer.valueOf(syncIdHolder[0]));
    }

    protected Z7ClientMailSyncDataStore getEmailDataStore() {
        return mAccount.getEmailSyncDataStore();
    }

}
