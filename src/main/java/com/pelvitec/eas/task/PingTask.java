/*
 * Sends a Ping command with a heartbeat in seconds and an optional folder list, and returns the
 * parsed PingResult. When the heartbeat is unchanged and no folder list is set, it posts no body.
 * Otherwise it serializes the new heartbeat and/or the folders into WBXML. Either way the response
 * is status-checked, parsed with PingParser, and its entity drained afterwards.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.protocol.ping.PingParser;
import com.pelvitec.eas.protocol.ping.PingResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class PingTask extends EASTask {
    /**
     * Holds 1000, cast to int for the timeout arithmetic.
     */
    private static final long SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);
    private static final String TAG = "PingTask";

    /**
     * Together with mFolderArray, decides whether a request without a body can be sent. Callers
     * set it true when the heartbeat changes.
     */
    private boolean mHeartbeatUpdated;
    /**
     * Heartbeat in seconds, both logged and, when updated, sent in the body.
     */
    private int mPingHeartbeat;
    /**
     * Null means no new folder list. An empty array still takes the body path and writes an empty
     * folder list element.
     */
    private Folder[] mFolderArray;
    

    /**
     * Leaves the heartbeat at 0, the flag false and the folders null. Unless setters are called,
     * execute sends a bodiless ping with a (0 + 30) * 1000 = 30000 ms timeout.
     */
    public PingTask() {
    }

    public PingTask(int heartbeat, boolean heartbeatIsChanged) {
        mPingHeartbeat = heartbeat;
        mHeartbeatUpdated = heartbeatIsChanged;
    }

    public PingTask(Folder[] folderList, int heartbeat, boolean heartbeatIsChanged) {
        mFolderArray = folderList;
        mPingHeartbeat = heartbeat;
        mHeartbeatUpdated = heartbeatIsChanged;
    }

    public void setFolderList(Folder[] folderList) {
        mFolderArray = folderList;
    }

    public void setPingHeartbeat(int heartbeat) {
        mPingHeartbeat = heartbeat;
    }

    public void setHeartbeatUpdated(boolean heartbeatIsChanged) {
        mHeartbeatUpdated = heartbeatIsChanged;
    }

    @Override
    public Object execute() throws EasException {
        log().d(TAG, "+++++++++++++ sending ping request. mPingHeartbeat = " + mPingHeartbeat + " seconds");
        EasResponse r;
        // Fields are read as set and never reset here, so a reexecuted task sends the same kind of
        // request again. For example, a heartbeat of 480 gives a timeout of (480 + 30) * 1000 =
        // 510000 ms.
        if (!mHeartbeatUpdated && mFolderArray == null) {
            log().d(TAG, "sending cached request");
            // Ping request is identical to the previous one, so it is sent without a body.

            // The timeout is the heartbeat plus 30 seconds.
            r = sendHttpClientPost("Ping", (mPingHeartbeat + 30) * (int)SECOND_IN_MILLIS);
        } else {            
            // The body is one outer element, then the heartbeat if it changed, then one entry per
            // folder with its server id and collection class.
            Serializer s = new Serializer();
            try {
                s.start(837);
    
                // If the heartbeat has changed, then tell the server about it
                if (mHeartbeatUpdated) {
                    s.data(840, Integer.toString(mPingHeartbeat));
                }
    
                // If there are any folders to ping (new), do it.
                if (mFolderArray != null) {
                    s.start(841);
                    for (Folder f: mFolderArray) {
                        s.start(842)
                        .data(843, ""+f.getServerId())
                        .data(844, f.getCollectionClass())
                        .end();
                    }
                    s.end();
                }
    
                s.end().done();
            } catch (IOException e) {
                throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
            }
            // The timeout is the heartbeat plus 30 seconds.
            r = sendHttpClientPost("Ping", s.toByteArray(), (mPingHeartbeat + 30) * (int)SECOND_IN_MILLIS);
        }

        PingResult result = null;
        log().d(TAG, "+++++++++++++ ping response received");
        try {
            checkEasHttpResponseCode(r.getCode());

            InputStream is = r.getEntity().getInputStream();
            // A missing stream gets its own error code instead of failing inside the parser.
            if (is == null) {
                throw new EasException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, "Response InputStream is null");
            }

            PingParser parser = new PingParser();
            try {
                result = parser.parse(is);
            } catch (IOException e) {
                throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
            }
        } finally {
            // The entity is drained even when the status check or parsing throws, and a null
            // entity is skipped.
            EasInputEntity entity = r.getEntity(); 
            if (entity != null) {
                entity.consumeContent();
            }
        }
        return result;
    } 

    @Override
    public String getTag() {
        return TAG;
    }
}
