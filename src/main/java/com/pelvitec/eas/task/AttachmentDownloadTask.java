/*
 * Downloads one attachment into mFile and reports progress to an optional listener. execute picks
 * the request style from the protocol version. Both paths then pass the response stream and a byte
 * length to saveAsFile, which copies the stream in fixed-size chunks. Both paths return null, so
 * the result is the written file itself.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasMultipartInfo;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentDownloadTask extends EASTask {
    private static final String TAG = "DOWN_ATT_TASK";

    /**
     * Size of the read buffer; each loop pass reads at most this many bytes.
     */
    private static final int CHUNK_SIZE = 16384;

    private File mFile;
    private IProgressListener mProgressListener;
    private String mLocation;
    /**
     * Expected size, used for progress only when the response gives no positive length.
     */
    private int mSize;

    public AttachmentDownloadTask() {
    }

    public AttachmentDownloadTask(String location, int size, File file, IProgressListener listener) {
        mLocation = location;
        mSize = size;
        mFile = file;
        mProgressListener = listener;
    }

    public void setLocation(final String location) {
        mLocation = location;
    }

    public void setFile(File mFile) {
        this.mFile = mFile;
    }

    public void setProgressListener(final IProgressListener listener) {
        mProgressListener = listener;
    }

    @Override
    public Object execute() throws EasException {
        // Protocols above 2003 use an ItemOperations fetch with a multipart reply. Older ones use
        // GetAttachment, with the base64-encoded location appended to the command string.
        return getSyncService().getConnectionInfo().isProtocolAbove2003() ? 
        executeWithFetchCmd() : executeWithGetAttachmentCmd();
    }

    private Object executeWithFetchCmd() throws EasException {
    	EasResponse resp = null;
        try {
            Serializer s = new Serializer();
            s.start(1285);
                s.start(1286);
                    s.data(1287, "Mailbox");
                    s.data(1105, mLocation);
                s.end();
            s.end().done();
            
            log().v(TAG, "sending ItemOperations request");
            resp = sendHttpClientMultiPartPost("ItemOperations", s.toByteArray());
            log().v(TAG, "response: " + resp);
            
            checkEasHttpResponseCode(resp.getCode());
            
            EasInputEntity entity = resp.getEntity();
            InputStream is = entity.getInputStream();

            int i = (int) entity.getInputStreamLength();

            EasMultipartInfo multipart = new EasMultipartInfo(is);

            log().v(TAG, "there are " + multipart.getPartNumber() + "parts in response.");

            multipart.skipWbxmlPart(is); // Skip WBXML part.

            // Get content range (start, end, count).
            EasMultipartInfo.Range contentRange = multipart.getStartEnd(1);

            // The count of the range at index 1 caps how many bytes are written. Reading starts
            // just after the skipped WBXML part.
            saveAsFile(is, contentRange.count);
        } catch (IOException e) {
            throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
        } finally {
        	EasResponse.consumeContent(resp);
        }

        return null;
    }

    private Object executeWithGetAttachmentCmd() throws EasException {
    	EasResponse resp = null;
        try {
            // Reports zero progress of an unknown total before the request is sent.
            if (mProgressListener != null) {
                mProgressListener.progressUpdate(0, 0);
            }

            /* Request for attachment */
            resp = sendHttpClientPostNoContent("GetAttachment&AttachmentName="
                    + Utility.base64Encode(mLocation));
            checkEasHttpResponseCode(resp.getCode());
            EasInputEntity entity = resp.getEntity();

            InputStream is = entity.getInputStream();
            /* Attachment total length */
            int len = (int)entity.getInputStreamLength();
            saveAsFile(is, len);
        } catch (IOException e) {
            throw new EasException(EasException.CODE_DOWNLOAD_ATTACHMENT_FAILED, e);
        } finally {
        	EasResponse.consumeContent(resp);
        }
        return null;
    }

    private void saveAsFile(InputStream is, int len) throws EasConnectorException,
            IOException {
        // A zero length returns before the output file is opened, so no file is created or
        // truncated.
        if (len == 0) {
            return;
        }
        int totalRead = 0;
        // A negative length means the size is unknown, so mSize is used for progress instead. The
        // write cap below applies only when len is positive.
        int estSize = len > 0 ? len : mSize; // on the safe side
        FileOutputStream os = new FileOutputStream(mFile);
        if (estSize > 0 && mProgressListener != null) {
        	mProgressListener.progressUpdate(0, estSize);
        }
        try {
            byte[] bytes = new byte[CHUNK_SIZE];
            // Starting at -1 lets the first chunk report progress even when it rounds to 0%.
            int i, percentCompleted = -1;
            log("Attachment content-length: " + len);
            while ((i = is.read(bytes, 0, CHUNK_SIZE)) >= 0) {
                totalRead += i;
                // Example: len is 20000 and reads are 16384 bytes. After the second read totalRead
                // is 32768, so only 16384 - 12768 = 3616 bytes of that read are written, 100% is
                // reported and the copy stops.
                if (len > 0 && totalRead > len) {
                    // in case we somehow totalRead > len
                    // this may happen when we try to guess the complete size or we read
                    // more than needed (for e.g. for last chunk of chunked data)
                    os.write(bytes, 0, i - (totalRead - len));
                    if (mProgressListener != null) {
                    	mProgressListener.progressUpdate(100, len);
                    }
                    log("totalRead is greater than attachment length?");
                    return;
                }
                os.write(bytes, 0, i);
                if (mProgressListener != null && estSize > 0) {
                    // update progress listener about every % progress
                    int newPercent = (int) (100L * totalRead / estSize);
                    if (newPercent > percentCompleted) {
                    	mProgressListener.progressUpdate(newPercent, estSize);
                        percentCompleted = newPercent;
                    }
                }
            }
            if (mProgressListener != null) {
                // The final report uses the declared length, or the bytes actually read when the
                // length was unknown.
                mProgressListener.progressUpdate(100, len > 0 ? len : totalRead);
            }
            log("Attachment load reached EOF, totalRead: " + totalRead);
        } finally {
            // Also runs after the early return and on read errors, so the file is flushed and
            // closed on those paths too.
            os.flush();
            os.close();
        }
    }

    private void log(String message) {
        log().d(TAG, message);
    }
    
    @Override
	public String getTag() {
		return TAG;
	}
}
