/*
 * Runs a folder sync: it serializes the request, posts it as the FolderSync command through the
 * EASTask, checks the HTTP code and hands the response stream to FolderSyncProvider. The response
 * entity is consumed in every case, and IO failures are rethrown as EasException with separate
 * codes for building and parsing.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.EasSyncKeyContainer;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.task.EASTask;

import java.io.IOException;

/**
 * The folder event handler class implements the necessary steps to carry out the sync events.
 */

public class FolderSyncTarget implements ISyncTarget<Folder> {
    private static final String TAG = "FolderSyncTarget";
    private EASTask mTask;

    public FolderSyncTarget(EASTask task) {
        mTask = task;
    }

    @Override
    public EasSyncResponse<Folder> performSync(EasSyncRequest<Folder> request) throws EasException {
        mTask.log().d(TAG, "sending folder sync request");
        // The body is built before sending, so a serialization failure throws before any network
        // call.
        EasResponse resp = mTask.sendHttpClientPost("FolderSync", getFolderSyncRequest(request));
        mTask.log().v(TAG, "response: " + resp);
        try {
            mTask.checkEasHttpResponseCode(resp.getCode());
            // Parsing runs inside the try so a read IOException is wrapped; EasExceptions from the
            // status check or parser pass through unchanged.
            FolderSyncProvider operation = new FolderSyncProvider(resp.getEntity().getInputStream());
            return operation.sync(request);
        } catch (IOException ex) {
            throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, ex);
        } finally {
            // Runs on success and on failure, so the content is released even when parsing throws.
            EasInputEntity entity = resp.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    private byte[] getFolderSyncRequest(EasSyncRequest<Folder> request) throws EasException {
        try {
            String syncKey = EasSyncKeyContainer.getSafeSyncKey(request);
            Serializer s = new Serializer();
            // This end closes only the sync key element; the outer 470 element stays open for the
            // optional annotation block and is closed by the final end.
            s.start(470).start(466).text(syncKey).end();
            if (mTask.getSyncService().getConnectionInfo().isHotmail()) {
                // Ask Hotmail for the internal folder type annotation
                s.start(16261)
                    .start(16262)
                            .data(16263, "InternalFolderType")
                    .end()
                .end();
            }
            s.end().done();
            return s.toByteArray();
        } catch (IOException ex) {
            throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, ex);
        }
    }
}
