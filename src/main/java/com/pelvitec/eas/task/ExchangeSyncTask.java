/*
 * Runs one sync request. With no folder set, it syncs the folder list through a FolderSyncTarget.
 * Otherwise it loads that folder's stored sync key from the request's content handler and syncs
 * the folder's contents through a ContentSyncTarget. The task passes itself to the target, which
 * returns the response. The two settings flags and the attachment path calculator are only stored
 * and exposed here, for other code to read and set.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.sync.ContentSyncTarget;
import com.pelvitec.eas.protocol.sync.FolderSyncTarget;
import com.pelvitec.eas.protocol.sync.IMimeAttachmentPathCalculator;

public class ExchangeSyncTask extends EASTask {
    private static final String TAG = "SYNC_TASK";
    /**
     * Holds the folder, sync key and content handler. execute writes the sync key into it before
     * each content sync.
     */
    private EasSyncRequest mRequest;
    /**
     * Both flags start false and change only through the setters; reexecute leaves them as they
     * are.
     */
    private boolean mSyncFirstPacketSettingsSent = false;
    private boolean mSyncOrdinaryPacketSettingsSent = false;
    private IMimeAttachmentPathCalculator mAttachmentPathCalculator;

    public ExchangeSyncTask() {
        mRequest = new EasSyncRequest();
    }

    public ExchangeSyncTask(EasSyncRequest request) {
        mRequest = request;
    }

    public ExchangeSyncTask(Folder syncFolder) {
        mRequest = new EasSyncRequest();
        mRequest.setSyncFolder(syncFolder);
    }

    /**
     * A content sync needs a non-null content handler, because the sync key is read from it. The
     * key is fetched again on every run, so a reexecuted task uses whatever key the handler holds
     * at that time.
     */
    @Override
    public EasSyncResponse execute() throws EasException {
        log().d(TAG, "***** EXECUTING SYNC");
        EasSyncResponse resp;
        Folder syncFolder = mRequest.getSyncFolder();
        if (syncFolder == null) {
            log().d(TAG, "***** FOLDER: NULL");
            FolderSyncTarget folderSyncTarget = new FolderSyncTarget(this);
            resp = folderSyncTarget.performSync(mRequest);
        } else {
            log().d(TAG, "***** FOLDER: " + syncFolder.getDisplayName() + " (" + syncFolder.getServerId() + ")" );
            mRequest.setSyncKey(mRequest.getContentHandler().getSyncKey(syncFolder));
            log().d(TAG, "***** FOLDER SyncKey: " + mRequest.getSyncKey());
            ContentSyncTarget<?> syncTarget = new ContentSyncTarget<>(this);
            resp = syncTarget.performSync(mRequest);
        }

        return resp;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public enum SyncTarget {
        Folders,
        Contacts,
        Calendar,
        Email
    }

    public void setSyncFirstPacketSettingsSent(boolean syncFirstPacketSettingsSent) {
        mSyncFirstPacketSettingsSent = syncFirstPacketSettingsSent;
    }

    public boolean isSyncFirstPacketSettingsSent() {
        return mSyncFirstPacketSettingsSent;
    }

    public void setSyncOrdinaryPacketSettingsSent(boolean syncOrdinaryPacketSettingsSent) {
        mSyncOrdinaryPacketSettingsSent = syncOrdinaryPacketSettingsSent;
    }

    public boolean isSyncOrdinaryPacketSettingsSent() {
        return mSyncOrdinaryPacketSettingsSent;
    }

    public void setAttachmentPathCalculator(IMimeAttachmentPathCalculator p) {
        mAttachmentPathCalculator = p;
    }

    public IMimeAttachmentPathCalculator getAttachmentPathCalculator() {
        return mAttachmentPathCalculator;
    }
}
