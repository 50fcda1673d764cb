/*
 * Exposes the inherited sync loop as an ISyncTarget; performSync logs the request's properties and
 * runs it. When the request carries a content handler, each round's response goes to the handler
 * as soon as it is parsed.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.task.ExchangeSyncTask;

public class ContentSyncTarget<T extends SyncCollection> extends ContentSync<T> implements ISyncTarget<T> {
    public static final String TAG = "CONTENT_SYNC_TARGET";

    public ContentSyncTarget(ExchangeSyncTask task) {
        super(task);
    }

    @Override
    public EasSyncResponse<T> performSync(EasSyncRequest<T> request) throws EasException {
        SyncProperties properties = request.getSyncProperties();
        mTask.log().d(TAG, "sending sync request " + properties);

        return sync(request);
    }

    /**
     * Returning true makes the base loop return the response marked handled or restart with a
     * fresh one; without a handler, false keeps all rounds in one response.
     */
    @Override
    protected boolean contentReceived(EasSyncRequest request, EasSyncResponse syncResponse) {
        boolean reSyncNeeded = false;
        final IEasContentHandler contentHandler = request.getContentHandler();
        if(contentHandler != null) {
            contentHandler.handleSyncResponse(request.getSyncFolder(), syncResponse);
            reSyncNeeded = true;
        }

        return reSyncNeeded;

    }


}
