package com.pelvitec.Z7.service.eas.keymapping;

/**
 * 
 * SyncKeyMapper class provides functionality for storing values of SyncKey for folder (given as a serverId) and server folder hierarchy (which mapped to FOLDER_HIERARCHY_SYNC_KEY) during EAS Sync procedure  
 *
 */
public interface SyncKeyMapper {
    /**
     * Returns SyncKey for a folder
     *
     * @param serverFolderId
     */
    public abstract String getSyncKey(String serverFolderId);

    /**
     * Clears all mappings
     */
    public abstract void removeAll();

    /**
     * Returns folder hierarchy SyncKey
     *
     */
    public abstract String getFolderHierarchySyncKey();

    /**
     * Save folder hierarchy SyncKey
     */
    public abstract void putFolderHierarchySyncKey(String folderHierarchySyncKey);

    /**
     * Saves folder's SyncKey 
     */
    public abstract void putSyncKey(String serverFolderId, String newSyncKey);
}
