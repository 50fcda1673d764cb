/*
 * Uploads a target to a data-transfer service: first an info request, then fixed-size chunks, with
 * up to four chunk uploads in flight and retries on failure. start moves the state from
 * INITIALIZING to RUNNING, registers this object as an upload observer and calls uploadInfo.
 * uploadInfo builds a chunker over the target and submits the info task. The service's
 * infoUploaded callback sends the first chunk. After that, each chunkUploaded callback or
 * successful chunk task fills free slots until the chunker has nothing left and nothing is
 * pending. Service callbacks go through the Handler when one is given; taskFinished is called
 * directly. Cancel, or too many failures, end in CANCELED, and close releases tasks, the observer
 * and the chunker.
 */
package com.pelvitec.datatransfer;

import android.os.Handler;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Class for automatically uploading a target in chunks; managing
 * concurrent chunk requests and retries.
 *
 * Simple state machine that transitions to FINISHED in success or
 * CANCELED in failure/cancellation. Note that in the latter case,
 * the send might already have been completed!
 */
public class AutomatedAttachmentUploader implements Z7DataTransferUploadObserver, CoreTaskListener {

    private static final String TAG = "AutoUploader";

    /**
     * Passed to the chunker's setChunkSize. For example, a 100000-byte target becomes three chunks
     * of 32768 bytes and a last chunk of 1696 bytes.
     */
    private static final int CHUNK_SIZE = 32768;
    /**
     * Limit on the size of m_pendingChunks, checked before each new chunk request. It is also the
     * initial capacity hint for the three collections.
     */
    private static final int MAX_CONCURRENT_TRANSFERS = 4;
    /**
     * Counted separately for each chunk offset and for info uploads. Failures 1 to 3 are retried
     * and the fourth failure fails the transfer, so an item gets at most four attempts.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Only start leaves INITIALIZING. cancel can set CANCELED from any state. Most callbacks
     * ignore work once the state is no longer RUNNING.
     */
    private enum State {
        INITIALIZING,
        RUNNING,
        CANCELED,
        FINISHED
    };

    /**
     * Keys under which an SDTask carries its inputs; taskFinished reads the identifier and the
     * chunk back using the same keys.
     */
    public static final int TASK_KEY_CHUNK = 1;
    public static final int TASK_KEY_IDENTIFIER = 2;
    public static final int TASK_KEY_SERVICE = 3;
    public static final int TASK_KEY_METADATA = 4;

    // The data-transfer listener and a provider for a chunker
    private DataTransferListener m_transferListener;
    private final ChunkerProvider mChunkerProvider;

    // The transferred target and the identifier of its item
    private final Object mTarget;
    private SDSyncItemIdentifier mId;

    // The metadata sent along with the info upload
    private Object mMetaData;

    /**
     * Counts failed info uploads across retries and is never reset, so all info retries share one
     * budget of MAX_RETRIES.
     */
    private int mNumInfoDlFailures = 0;

    // The transfer identifier and the currently ongoing chunks and tasks
    private IntArrayMap m_dataTransferIdentifier;
    /**
     * Keyed by chunk offset. An entry exists from submission until a success, a failure or a task
     * failure removes it, which lets uploadChunk reject a second request for the same offset.
     */
    private HashMap<Integer,Chunk> m_pendingChunks;
    /**
     * Holds tokens of chunk tasks only. Info and cancel tasks are never added, so
     * cancelPendingTasks cannot cancel them and taskFinished logs a warning when they complete.
     */
    private HashSet<Integer> m_pendingTokens;

    // A map holding the number of failures per chunk offset
    private HashMap<Integer,Integer> mNumChunkFailures;

    private Z7SimpleDataTransferService m_dataService;

    /**
     * Null until uploadInfo creates it. An info retry closes it and sets it back to null so that a
     * fresh chunker is built.
     */
    private Chunker mChunker;

    // A handler to schedule on (if any) and the current state
    private Handler mHandler;
    private State mState = State.INITIALIZING;

    private Z7Account account;

    /**
     * Builds an identifier with only the full size and the sync ID; the other constructor also
     * adds a filename and an estimated size.
     */
    public AutomatedAttachmentUploader(int totalSize, Z7Account account, SDSyncItemIdentifier id, Object target,
            ChunkerProvider provider, Handler h) {
        mTarget = target;
        this.account = account;
        mId = id;
        mChunkerProvider = provider;

        int[] syncIds = new int[1];
        // The sync map writes the sync ID for the native identifier into the one-element array.
        account.getSyncContentHandler(id.getContentId()).getSyncMap().getSyncIdFromNativeId(id, syncIds);

        m_dataTransferIdentifier = new IntArrayMap();
        // Every service callback and taskFinished matches on this map with equals, so changing it
        // after the first request would stop this uploader from recognising its own responses.
        m_dataTransferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, totalSize);
        m_dataTransferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ID, syncIds[0]);

        // The service is chosen by content ID, by the account id narrowed to a byte, and by the
        // connection address.
        m_dataService = account.getSimpleDataTransferServiceProvider().getSimpleDataTransferService(id.getContentId(),
        		(byte)account.m_id, account.getConnection().getAddress());

        m_pendingChunks = new HashMap<Integer,Chunk>(MAX_CONCURRENT_TRANSFERS);
        m_pendingTokens = new HashSet<Integer>(MAX_CONCURRENT_TRANSFERS);

        mHandler = h;

        mNumChunkFailures = new HashMap<Integer,Integer>(MAX_CONCURRENT_TRANSFERS);
    }

    /**
     * Takes the full size, the estimated size and the filename from the attachment's partial data
     * info.
     */
    public AutomatedAttachmentUploader(Z7SyncAttachment dataToSend, Z7Account account, SDSyncItemIdentifier id, Object target,
            ChunkerProvider provider, Handler h) {
        mTarget = target;
        this.account = account;
        mId = id;
        mChunkerProvider = provider;

        String fullFilename = dataToSend.getFilename();

        int[] syncIds = new int[1];
        account.getSyncContentHandler(id.getContentId()).getSyncMap().getSyncIdFromNativeId(id, syncIds);

        Z7PartialSyncDataInfo dataInfo = dataToSend.getDataInfo();
        int fullSize = dataInfo.getFullSize();
        int estSize = dataInfo.getEstSize();

        // Only the last path component is sent as the filename
        String filename = fullFilename.substring(fullFilename.lastIndexOf('/') + 1);

        m_dataTransferIdentifier = new IntArrayMap();
        // Holds the stripped name. For "dir/a.jpg", lastIndexOf returns 3, so the name is "a.jpg".
        // With no slash, -1 + 1 = 0 keeps the whole name.
        m_dataTransferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_FILENAME, filename);
        m_dataTransferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, fullSize);
        m_dataTransferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, estSize);
        m_dataTransferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ID, syncIds[0]);

        m_dataService = account.getSimpleDataTransferServiceProvider().getSimpleDataTransferService(id.getContentId(),
        		(byte)account.m_id, account.getConnection().getAddress());

        m_pendingChunks = new HashMap<Integer,Chunk>(MAX_CONCURRENT_TRANSFERS);
        m_pendingTokens = new HashSet<Integer>(MAX_CONCURRENT_TRANSFERS);

        mHandler = h;

        mNumChunkFailures = new HashMap<Integer,Integer>(MAX_CONCURRENT_TRANSFERS);
    }

    // Sets the metadata sent along with the info upload
    public void setMediaData(Object meta){
        // Read only when uploadInfo builds the info task, so it must be set before start to be
        // sent.
        mMetaData = meta;
    }
    
    // An optional listener that will receive updates on the status of the transfer
    public void setDataTransferListener(DataTransferListener listener) {
        m_transferListener = listener;
    }

    // Sets up an upload for the item
    public void start() {
        // start works only once; a second call, or a call after cancel, throws.
        if (mState != State.INITIALIZING) {
            throw new IllegalStateException("Uploader no longer initializing: " + mState);
        }

        mState = State.RUNNING;
        // Registered before the info request so that its callbacks reach this object; close
        // removes it again.
        m_dataService.addUploadObserver(this);

        uploadInfo();
    }

    // Cancels an ongoing upload
    public void cancel() {
        // Setting CANCELED first makes late chunk and info callbacks stop at their state checks.
        // close is not called here: the observer and the chunker are released only when the server
        // answers through uploadCanceled or uploadCancelFailed.
        mState = State.CANCELED;
        cancelPendingTasks();

        requestCancel();

        if (m_transferListener != null) {
            m_transferListener.transferCanceled();
        }
    }

    // Cancels all tasks pending from this item
    private void cancelPendingTasks() {
        // Only chunk tasks are cancelled here. Clearing the chunk map afterwards means late
        // failure callbacks find no pending chunk and return.
        for (Integer token : m_pendingTokens) {
            account.getServiceContext().getTaskManager().cancel(token);
        }
        m_pendingTokens.clear();
        m_pendingChunks.clear();
    }

    // Uploads a chunk
    private void uploadChunk(Chunk c) {
        // Guards against sending two requests at the same offset, for example when a retry meets a
        // request that is still in flight.
        if (m_pendingChunks.containsKey(c.offset)) {
            Z7Logger.w(TAG, "Already got pending request for chunk " + c);
            return;
        }

        Z7Logger.i(TAG, "uploading chunk: " + c + " for " + m_dataTransferIdentifier);

        SDTask task = new SDTask(SDTask.Type.ATTACHMENT_UPLOAD_CHUNK, account);
        task.put(TASK_KEY_CHUNK, c);
        task.put(TASK_KEY_IDENTIFIER, m_dataTransferIdentifier);
        task.put(TASK_KEY_SERVICE, m_dataService);
        task.setCoreTaskListener(this);
        // Chunk and info tasks run at high priority; the cancel task does not.
        task.setConnectionMode(SDTask.USE_CONNECTION | SDTask.HIGH_PRIORITY);

        account.getServiceContext().getTaskManager().submitTask(task);

        // Recorded only after submission. This entry is what the capacity check and the callbacks
        // count.
        m_pendingChunks.put(c.offset, c);
        m_pendingTokens.add(task.getToken());
    }

    // Requests the server to cancel the upload
    private void requestCancel(){
        Z7Logger.i(TAG, "requesting cancel for " + m_dataTransferIdentifier);

        // The cancel task is not tracked in m_pendingTokens, so its completion in taskFinished
        // only logs a warning and a line.
        SDTask task = new SDTask(SDTask.Type.ATTACHMENT_UPLOAD_CANCEL, account);
        task.put(TASK_KEY_IDENTIFIER, m_dataTransferIdentifier);
        task.put(TASK_KEY_SERVICE, m_dataService);
        task.setCoreTaskListener(this);
        task.setConnectionMode(SDTask.USE_CONNECTION);

        account.getServiceContext().getTaskManager().submitTask(task);
    }

    // Uploads the info for the upload
    private void uploadInfo(){
        Z7Logger.i(TAG, "uploading info for " + m_dataTransferIdentifier);

        // An info retry can arrive after cancel or a failure; nothing is sent unless the uploader
        // is running.
        if (mState != State.RUNNING) {
            Z7Logger.w(TAG, "got info, not running");
            return;
        }
        // A non-null chunker means the info request was already built. doInfoUploadFailed sets it
        // to null to allow a resend.
        if (mChunker != null) {
            Z7Logger.w(TAG, "got info, already created chunker");
            return;
        }

        // Initialise the chunker in order to send first request
        try {
            // The chunk size is set before initChunksFromTarget, so the chunks are cut at
            // CHUNK_SIZE rather than the chunker's default.
            mChunker = mChunkerProvider.getNewChunker(ListChunkHolderProvider.getInstance());
            mChunker.setChunkSize(CHUNK_SIZE);
            mChunker.initChunksFromTarget(mTarget);
        } catch (IOException e) {
            Z7Logger.w(TAG, "Failed to create chunker", e);

            if (m_transferListener != null) {
                m_transferListener.transferFailed();
            }

            close();
            mState = State.CANCELED;
            return;
        }

        // Report initial progress
        if (m_transferListener != null) {
            // The first argument is a percentage, like the later getDonePercentage updates; the
            // second is the total size in bytes, cast to int.
            m_transferListener.transferProgressUpdate(0, (int)mChunker.getTotalSize());
        }

        // Success comes back through infoUploaded and failure through infoUploadFailed. Only
        // success starts the chunk uploads.
        SDTask task = new SDTask(SDTask.Type.ATTACHMENT_UPLOAD_INFO, account);
        task.put(TASK_KEY_IDENTIFIER, m_dataTransferIdentifier);
        task.put(TASK_KEY_SERVICE, m_dataService);
        task.put(TASK_KEY_METADATA, mMetaData);
        task.setCoreTaskListener(this);
        task.setConnectionMode(SDTask.USE_CONNECTION | SDTask.HIGH_PRIORITY);

        account.getServiceContext().getTaskManager().submitTask(task);
    }

    /**
     * Submits at most one chunk per call. It throws unless the state is RUNNING, so callers check
     * the state first. getNextChunk marks the returned chunk as requested in the chunker.
     */
    private void uploadNextChunk() {
        if (mState != State.RUNNING) {
            throw new IllegalStateException("Tried to request next chunk while not running");
        }

        if (m_pendingChunks.size() < MAX_CONCURRENT_TRANSFERS && mChunker.hasNextChunk()) {
            uploadChunk(mChunker.getNextChunk());
        }
    }

    // Closes all pending tasks, stops observing the service, releases the chunker
    private void close() {
        // Pending chunk tasks are cancelled first, then the observer is removed and the chunker's
        // data is released. The state is left for the caller to set.
        cancelPendingTasks();
        if (m_dataService != null) {
            m_dataService.removeUploadObserver(this);
        }
        // Allow the internal state to be released as well (memory)
        try {
            if (mChunker != null) {
                mChunker.close();
            }
        } catch (IOException e) {
            Z7Logger.w(TAG, "Failed to close chunker", e);
        }
    }

    // Defines a callback for when a transfer cannot be completed
    public void chunkUploadFailed(final Object objectIdentifier, final int offset, final int size, final Z7Error error) {
        // With a Handler the work is queued to the Handler's thread; without one it runs on the
        // caller's thread.
        if (mHandler != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    doChunkUploadFailed(objectIdentifier, offset, size, error);
                }
            });
        }
        else
        {
            doChunkUploadFailed(objectIdentifier, offset, size, error);
        }
    }

    /**
     * There is no state check here. After cancel, close or finish the chunk map is empty, so
     * remove returns null and the method returns early.
     */
    public void doChunkUploadFailed(Object objectIdentifier, int offset, int size, Z7Error error) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            Z7Logger.i(TAG, "chunk upload failed: " + objectIdentifier + " offset:" + offset + " size:" + size + " error" + error);

            Chunk currentChunk = m_pendingChunks.remove(offset);
            if (currentChunk == null) {
                Z7Logger.w(TAG, "Got cancel for chunk not pending: " + offset);
                return;
            }

            retryChunk(currentChunk);
        }
    }

    /**
     * Counts failures per offset. For example, a chunk at offset 32768 failing for the fourth time
     * gives numTries 4 > 3, which fails the whole transfer.
     */
    private void retryChunk(Chunk c) {
        int numTries = 1;
        Integer prevTries = mNumChunkFailures.get(c.offset);
        if (prevTries != null) {
            numTries = prevTries + 1;
        }
        mNumChunkFailures.put(c.offset, numTries);

        if (numTries <= MAX_RETRIES) {
            Z7Logger.i(TAG, "Retrying chunk upload");

            uploadChunk(c);
        }
        else {
            Z7Logger.i(TAG, "Too many retries; upload failed");

            if (m_transferListener != null) {
                m_transferListener.transferFailed();
            }

            // The listener hears transferFailed before close runs, and the state becomes CANCELED
            // only after close.
            close();
            mState = State.CANCELED;
        }
    }

    // Defines the action to be taken in the event of a completed chunk
    public void chunkUploaded(final Object objectIdentifier, final int offset, final int size, final boolean isCompleted) {
        if (mHandler != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    doChunkUploaded(objectIdentifier, offset, size, isCompleted);
                }
            });
        }
        else
        {
            doChunkUploaded(objectIdentifier, offset, size, isCompleted);
        }
    }

    /**
     * Handles one chunk success: it updates progress, then either finishes the transfer or
     * requests another chunk.
     */
    public void doChunkUploaded(Object objectIdentifier, int offset, int size, boolean isCompleted) {
        if (!m_dataTransferIdentifier.equals(objectIdentifier)) {
            return;
        }

        if (mState != State.RUNNING) {
            Z7Logger.w(TAG, "got chunk " + offset + ", not running");
            return;
        }

        // Update the progress
        Chunk currentChunk = m_pendingChunks.remove(offset);
        // Null means a duplicate response, or a chunk already dropped by a failure or by
        // cancelPendingTasks.
        if (currentChunk == null) {
            Z7Logger.w(TAG, "got upload response for offset without pending chunk: " + offset);
            return;
        }
        // A success clears the failure count, so a later failure at the same offset starts again
        // with the full retry budget.
        mNumChunkFailures.remove(currentChunk.offset);

        Z7Logger.i(TAG, "chunk uploaded: " + currentChunk + " " + objectIdentifier + " offset:" + offset + " size:" + size
                + " completed?" + isCompleted);

        // Removes the chunk from the chunker and counts it as done. For example, with 4 chunks and
        // 3 done, getDonePercentage returns 300 / 4 = 75.
        mChunker.chunkDone(currentChunk);
        if (m_transferListener != null) {
            m_transferListener.transferProgressUpdate(mChunker.getDonePercentage(), (int)mChunker.getTotalSize());
        }

        // And see if we also can make a new request for next time
        if (!mChunker.hasNextChunk() && m_pendingChunks.size() == 0) {
            // Both conditions are needed. hasNextChunk is already false while the last requested
            // chunks are still in flight, so only an empty pending map means every chunk has
            // succeeded.
            Z7Logger.i(TAG, "No more pending chunks - finishing");

            if (m_transferListener != null) {
                m_transferListener.transferFinished();
            }

            close();
            mState = State.FINISHED;
        } else {
            // Refills the freed slot with at most one new chunk.
            uploadNextChunk();
        }
    }

    // Defines the action to be taken for a failed cancel attempt
    public void uploadCancelFailed(final Object objectIdentifier, final Z7Error error){
        // Unlike the other callbacks, this one filters on the identifier before posting to the
        // Handler.
        if (m_dataTransferIdentifier.equals(objectIdentifier) == false){
            return;
        }

        if (mHandler != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    doUploadCancelFailed(objectIdentifier, error);
                }
            });
        }
        else
        {
            doUploadCancelFailed(objectIdentifier, error);
        }
    }

    /**
     * Both cancel outcomes close the uploader and leave the state as cancel set it.
     */
    public void doUploadCancelFailed(Object objectIdentifier, Z7Error error) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            Z7Logger.i(TAG, "upload cancel failed: " + objectIdentifier);
            close();
        }
    }

    // Define the action to be taken for a succesful request to cancel
    public void uploadCanceled(final Object objectIdentifier){
        if (mHandler != null) {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    doUploadCanceled(objectIdentifier);
                }
            });
        } else {
            doUploadCanceled(objectIdentifier);
        }
    }

    public void doUploadCanceled(Object objectIdentifier) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            Z7Logger.i(TAG, "upload canceled: " + objectIdentifier);
            close();
        }
    }

    // Define the action for a failed info upload
    public void infoUploadFailed(final Object objectIdentifier, final Z7Error error) {
        if (mHandler != null) {
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    doInfoUploadFailed(objectIdentifier, error);
                }
            });
        } else {
            doInfoUploadFailed(objectIdentifier, error);
        }
    }

    public void doInfoUploadFailed(Object objectIdentifier, Z7Error error) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            Z7Logger.w(TAG, "Failed to upload info for " + objectIdentifier + " with error " + error);

            // Have we retried too many times?
            mNumInfoDlFailures ++;
            // Failures 1, 2 and 3 send the info again; the fourth fails the transfer.
            if (mNumInfoDlFailures <= MAX_RETRIES) {
                Z7Logger.i(TAG, "Retrying info request; " + mNumInfoDlFailures + "<=" + MAX_RETRIES);
                // Release the previous chunker so uploadInfo sends the request again
                if (mChunker != null) {
                    try {
                        // The chunker is closed and set to null so that uploadInfo passes its
                        // guard and cuts a fresh one; progress restarts at 0.
                        mChunker.close();
                    } catch (IOException e) {
                        Z7Logger.w(TAG, "Failed to close chunker", e);
                    }
                    mChunker = null;
                }
                uploadInfo();
            }
            else {
                Z7Logger.i(TAG, "failing upload due to failed info request");

                if (m_transferListener != null) {
                    m_transferListener.transferFailed();
                }

                close();
                mState = State.CANCELED;
            }
        }
    }

    // Define the action to be taken in the event of the info being succesfully uploaded
    public void infoUploaded(final Object objectIdentifier, final boolean isCompleted) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    doInfoUploaded(objectIdentifier, isCompleted);
                }
            });
        } else {
            doInfoUploaded(objectIdentifier, isCompleted);
        }
    }

    /**
     * Starts only one chunk. The remaining slots fill as chunk tasks finish in taskFinished and as
     * chunkUploaded callbacks arrive.
     */
    private void doInfoUploaded(Object objectIdentifier, boolean isCompleted) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            if (mState != State.RUNNING) {
                Z7Logger.w(TAG, "got info, not running");
                return;
            }
            uploadNextChunk();
        }
    }

    /**
     * Called directly, not through mHandler. Tasks from another uploader or without an identifier
     * are ignored.
     */
    public void taskFinished(SDTask task, Z7Result result){
        IntArrayMap id = task.getIntArrayMap(TASK_KEY_IDENTIFIER);

        if (id == null || !id.equals(m_dataTransferIdentifier)) {
            Z7Logger.w(TAG, "Notified with wrong identifier: " + id);
            return;
        }

        // Removing the token here keeps cancelPendingTasks from cancelling a task that has already
        // finished.
        if (!m_pendingTokens.remove(task.getToken())) {
            Z7Logger.w(TAG, "No pending token found for task #" + task.getToken() + " with result " + result);
        }

        switch (task.getType()) {
        case ATTACHMENT_UPLOAD_CHUNK:
            // After cancel or a failure, a late chunk task must not trigger retries or new
            // requests.
            if (mState != State.RUNNING) {
                Z7Logger.w(TAG, "Got notified of finished task while not running");
                break;
            }

            // A failed task is treated like a service failure: the chunk leaves the pending map
            // and shares the same per-offset retry counter.
            if (Z7Result.Z7_FAILED(result)) {
                Z7Logger.i(TAG, "Chunk upload task failed with result " + result);

                Chunk chunk = (Chunk)task.get(AutomatedAttachmentUploader.TASK_KEY_CHUNK);
                m_pendingChunks.remove(chunk.offset);
                retryChunk(chunk);
            } else {
                Z7Logger.d(TAG, "Chunk upload task succeeded");

                // Request the next chunk if there is room for another concurrent transfer
                if (m_pendingChunks.size() < MAX_CONCURRENT_TRANSFERS && mChunker.hasNextChunk()) {
                    uploadNextChunk();
                }
            }
            break;
        // Info and cancel results are only logged here; their outcomes arrive through the observer
        // callbacks.
        case ATTACHMENT_UPLOAD_INFO:
            Z7Logger.i(TAG, "Upload info task finished");
            break;
        case ATTACHMENT_UPLOAD_CANCEL:
            Z7Logger.i(TAG, "Upload cancel task finished");
            break;
        default:
            Z7Logger.w(TAG, "Notified of unknown type: " + task.getType());
            break;
        }
    }
}
