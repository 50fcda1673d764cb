package com.pelvitec.eas.protocol.entity;

/**
 * Container class for all subclasses related to Sync operations with a unique
 * sync key. Holds the sync key and exposes a few utility methods.
 *
 */
public class EasSyncKeyContainer {

    public static String INITIAL_SYNC_KEY = "0";

    protected String mSyncKey;

    /**
     * Every new container starts at the initial key "0", so isInitialSync stays true until another
     * key is set.
     */
    public EasSyncKeyContainer() {
        setSyncKey(INITIAL_SYNC_KEY);
    }

    /**
     * A null container is treated as a first sync and yields "0".
     */
    public static String getSafeSyncKey(EasSyncKeyContainer content) {
        return content != null ? content.getSyncKey() : INITIAL_SYNC_KEY;
    }

    /**
     * @return the mSyncKey
     */
    public String getSyncKey() {
        return mSyncKey;
    }

    public boolean isInitialSync() {
        // Calling equals on the constant means a null key gives false instead of a
        // NullPointerException.
        return INITIAL_SYNC_KEY.equals(getSyncKey());
    }

    /**
     * @param syncKey
     *            The mSyncKey to set
     */
    public void setSyncKey(String syncKey) {
        mSyncKey = syncKey;
    }

}
