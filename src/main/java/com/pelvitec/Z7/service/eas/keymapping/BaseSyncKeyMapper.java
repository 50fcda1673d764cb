/*
 * Stores EAS sync keys as strings in the account's preferences: one entry per server folder id,
 * plus the folder hierarchy key under the entry named "0". Reads default to "0" when nothing is
 * stored.
 */
package com.pelvitec.Z7.service.eas.keymapping;

import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

/**
 * Base implementation for {@link SyncKeyMapper} interface
 *
 * @see SyncKeyMapper
 */
public class BaseSyncKeyMapper implements SyncKeyMapper {
    private Z7DBSharedPreferences mPreferences;
    /**
     * Because this name equals "0", putSyncKey("0", "5") overwrites the hierarchy key, and
     * getFolderHierarchySyncKey() then returns "5".
     */
    private String FOLDER_HIERARCHY_SYNC_KEY = "0";

    public BaseSyncKeyMapper(Z7DBSharedPreferences easAccountPreferences) {
        mPreferences = easAccountPreferences;
    }

    @Override
    public String getSyncKey(String serverFolderId) {
        String result = "0";
        // A null or "0" folder id reads the hierarchy key instead of a folder key.
        if (serverFolderId != null && !"0".equals(serverFolderId)) {
            result = mPreferences.getString(serverFolderId, "0");
        } else {
            result = mPreferences.getString(FOLDER_HIERARCHY_SYNC_KEY, "0");
        }
        return result;
    }

    @Override
    public void removeAll() {

    }

    @Override
    public String getFolderHierarchySyncKey() {
        return mPreferences.getString(FOLDER_HIERARCHY_SYNC_KEY, "0");
    }

    @Override
    public void putFolderHierarchySyncKey(String folderHierarchySyncKey) {
        mPreferences.edit().putString(FOLDER_HIERARCHY_SYNC_KEY, folderHierarchySyncKey).commit();
    }

    @Override
    public void putSyncKey(String serverFolderId, String syncKey) {
        mPreferences.edit().putString(serverFolderId, syncKey).commit();
    }

}
