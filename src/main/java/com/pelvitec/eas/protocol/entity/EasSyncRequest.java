package com.pelvitec.eas.protocol.entity;

import com.pelvitec.eas.protocol.sync.SyncProperties;

/**
 * Holds the data for a 'Sync' operation.
 *
 */
public class EasSyncRequest<T extends SyncCollection> extends EasSyncKeyContainer {

    private static final SyncProperties defaultSyncProperties = new SyncProperties();

    private IEasContentHandler mContentHandler;
    /**
     * Taken lazily from the content handler.
     */
    private SyncProperties mSyncProperties;
    private Folder mFolder;

    public <T> EasSyncRequest() {
    }

    public <T> EasSyncRequest(Folder f) {
        mFolder = f;
    }

    /**
     * @return The folder for the sync request. May be null.
     */
    public Folder getSyncFolder() {
        return mFolder;
    }

    public void setSyncFolder(Folder folder) {
        mFolder = folder;
    }

    /**
     * @return The Content handler for this sync request. May be NULL
     */
    public IEasContentHandler getContentHandler() {
        return mContentHandler;
    }

    public void setContentHandler(IEasContentHandler contentHandler) {
        mContentHandler = contentHandler;
    }

    /**
     * Gets the SyncProperties. First attempts to get them from the Content
     * Handler, and if it has none uses default properties.
     */
    public SyncProperties getSyncProperties() {
        // Only a non-null result is cached. While the handler has none, it is asked again on every
        // call and the shared default instance is returned. Once a value is cached, a later
        // handler change is not seen.
        if (mSyncProperties == null) {
            mSyncProperties = mContentHandler == null ? null : mContentHandler.getSyncProperties();
        }
        return mSyncProperties != null ? mSyncProperties : defaultSyncProperties;
    }

    public ExchangeSyncContent<T> getPendingLocalChanges() {
        // Without a content handler there is nothing pending, so null is returned. The double cast
        // through the raw type converts the handler's result to ExchangeSyncContent<T> and is
        // unchecked at runtime.
        return mContentHandler != null
                ? (ExchangeSyncContent<T>) (ExchangeSyncContent) mContentHandler.getLocalChanges(mFolder) : null;
    }

    public boolean hasMoreToSend() {
        // No content handler means nothing more to send.
        return mContentHandler != null ? mContentHandler.hasLocalChangeToSend(mFolder) : false;
    }

}
