/*
 * Downloads one mail attachment into a read-write RandomAccessFile in 32 KB chunks, through tasks
 * submitted to the account's task manager. A static registry, locked on itself, holds each
 * download from construction until close and matches downloads by message id, position and
 * account. start() registers this object as a download observer and submits an info request. The
 * info reply builds a chunker sized to the reported total, and chunks are then requested until up
 * to four are outstanding. Each reply writes its data, reports progress and requests more until
 * nothing is left; failed chunks and info requests are retried twice before the listener is told
 * the transfer failed. Observer callbacks run on the given Handler's thread when one is supplied,
 * otherwise on the calling thread.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AutomatedAttachmentDownloader
        implements Z7DataTransferDownloadObserver, CoreTaskListener {
    /**
     * Keys under which the request methods store the chunk, the transfer identifier and the data
     * service on each SDTask; taskFinished reads the chunk and identifier back through the same
     * keys.
     */
    public static final int TASK_KEY_CHUNK = 1;
    public static final int TASK_KEY_IDENTIFIER = 2;
    public static final int TASK_KEY_SERVICE = 3;

    /**
     * Registry of every download between construction and close; each read and write is
     * synchronized on this list.
     */
    private static final List<AutomatedAttachmentDownloader> ATTACHMENT_DOWNLOADERS
            = new LinkedList<AutomatedAttachmentDownloader>();

    private static final String TAG = "AutoDownloader";

    /**
     * 32 * 1024 = 32768 bytes per chunk, given to the chunker before it reads the target.
     */
    private static final int CHUNK_SIZE = 32 * 1024;
    /**
     * Upper bound on entries in m_pendingChunks; each requestNextChunk call adds at most one
     * chunk, so parallelism builds up as replies and task results arrive.
     */
    private static final int MAX_CONCURRENT_TRANSFERS = 4;
    /**
     * A chunk or the info request is retried while its failure count is at most 2, giving three
     * attempts in total.
     */
    private static final int MAX_RETRIES = 2;
    private Z7Account account;
    /**
     * Sent with every request and compared with the identifier in every callback; callbacks whose
     * identifier is not equal to it are ignored.
     */
    private IntArrayMap m_dataTransferIdentifier;
    private DataTransferListener m_transferListener;
    private Z7SimpleDataTransferService m_dataService;
    /**
     * Chunks with a request outstanding, keyed by chunk offset; requestChunk refuses an offset
     * already present, and callbacks remove entries by the offset they report.
     */
    private HashMap<Integer, Chunk> m_pendingChunks;
    /**
     * Tokens of submitted chunk and info tasks, used to cancel them or to finish info tasks early;
     * cancel tasks are not recorded here.
     */
    private HashSet<Integer> m_pendingTokens;
    private Chunker mChunker;
    private Handler mHandler;
    /**
     * Failure count per chunk offset, removed for an offset once that chunk downloads.
     */
    private HashMap<Integer, Integer> mNumChunkFailures;
    /**
     * Opened read-write in the constructor; close() closes the chunker if one exists and otherwise
     * closes this file directly.
     */
    private Object mTarget = null; // Some kind of file (usually RandomAccessFile)
    private int mMessageId;
    private int mPosition;
    private enum State {INITIALIZING, RUNNING, CANCELED, FINISHED}
    /**
     * Goes from INITIALIZING to RUNNING in start, then to CANCELED or FINISHED; the chunk, info
     * and task handlers do their work only while RUNNING.
     */
    private State mState;
    private final ChunkerProvider mChunkerProvider;
    /**
     * Counts failed info requests for this download; it is only ever incremented.
     */
    private int mNumInfoDlFailures = 0;
    /**
     * Kept so getMailAttachmentFile can return the path being written.
     */
    private File m_file;

    private AutomatedAttachmentDownloader(int messageId, int position,
            Z7SyncAttachment attachment, Z7Account account,
            SDSyncItemIdentifier identifier, File target,
            ChunkerProvider chunkerProvider, Handler handler)
            throws FileNotFoundException {
        mState = State.INITIALIZING;
        this.account = account;
        mMessageId = messageId;
        mPosition = position;
        m_file = target;
        // Opening the file first means a target that cannot be opened throws before any other
        // field is set or the download is registered.
        mTarget = new RandomAccessFile(target, "rw");
        mChunkerProvider = chunkerProvider;
        String filename = attachment.getFilename();
        // One-element array that receives the sync id for the native identifier; it starts at 0.
        int[] itemId = new int[1];
        account.getSyncContentHandler(identifier.getContentId()).getSyncMap()
                .getSyncIdFromNativeId(identifier, itemId);
        Z7PartialSyncDataInfo dataInfo = attachment.getDataInfo();
        int full = dataInfo.getFullSize();
        int est = dataInfo.getEstSize();

        m_dataTransferIdentifier = new IntArrayMap();
        // Only the part after the last '/' is sent, so "a/b/doc.pdf" becomes "doc.pdf"; without a
        // slash lastIndexOf gives -1 and the whole name is kept.
        m_dataTransferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_FILENAME,
                filename.substring(filename.lastIndexOf('/') + 1));
        m_dataTransferIdentifier.put(
                Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, full);
        m_dataTransferIdentifier.put(
                Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, est);
        m_dataTransferIdentifier.put(
                Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ID, itemId[0]);

        // The service is selected by content id, the account id narrowed to a byte and the
        // connection address.
        m_dataService = account.getSimpleDataTransferServiceProvider()
                .getSimpleDataTransferService(
                        identifier.getContentId(),
                        (byte) account.m_id,
                        account.getConnection().getAddress());
        m_pendingChunks = new HashMap<Integer, Chunk>(MAX_CONCURRENT_TRANSFERS);
        m_pendingTokens = new HashSet<Integer>(MAX_CONCURRENT_TRANSFERS);
        mHandler = handler;
        mNumChunkFailures = new HashMap<Integer, Integer>(MAX_CONCURRENT_TRANSFERS);
    }

    /**
     * Registry identity of a download: same message id, same attachment position and an equal
     * account.
     */
    private boolean isEqualsTo(int messageId, int position,
            Z7Account account) {
        return this.getMessageId() == messageId
                && this.getPosition() == position
                && this.getAccount().equals(account);
    }

    /** Starts a background download of an attachment, if it isn't already
     * started.
     * @param target The file that the download will be written to.
     * @param chunkerProvider The factory for getting a chunker for this
     * download
     * @param handler The handler to post callback handling to. If handler is
     * null, callbacks are handled on the calling thread.
     * @param dataTransferListener The listener object to listen for data
     * transfer events
     */
    public static void startDownloadIfNotAlreadyStarted(
            int messageId, int position, Z7SyncAttachment attachment,
            Z7Account account, SDSyncItemIdentifier identifier, File target,
            ChunkerProvider chunkerProvider, Handler handler,
            DataTransferListener dataTransferListener)
            throws FileNotFoundException {
        // The scan, construction and add all happen under one lock, so concurrent calls for the
        // same attachment create at most one downloader; if the constructor throws, nothing is
        // added.
        synchronized (ATTACHMENT_DOWNLOADERS) {
            for (AutomatedAttachmentDownloader downloader
                    : ATTACHMENT_DOWNLOADERS) {
                if (downloader.isEqualsTo(messageId, position,
                        account)) {
                    return; // Already downloading this
                }
            }

            AutomatedAttachmentDownloader downloader
                    = new AutomatedAttachmentDownloader(messageId, position,
                    attachment, account, identifier, target, chunkerProvider,
                    handler);
            // Registered and given its listener before start submits the info request, so lookups
            // and listener callbacks already see the download when the first reply can arrive.
            ATTACHMENT_DOWNLOADERS.add(downloader);
            if (dataTransferListener != null) {
                downloader.setDataTransferListener(dataTransferListener);
            }
            downloader.start();
        }
    }

    /**
     * Does nothing when no matching download is registered.
     */
    public static void cancelDownloadMailAttachment(
            Z7Account account, int messageId, int position) {
        AutomatedAttachmentDownloader attachDownloader
                = findDownload(account, messageId, position);
        if (attachDownloader != null) {
            attachDownloader.cancel();
        }
    }

    /**
     * Returns the first registered download that matches, or null.
     */
    private static AutomatedAttachmentDownloader findDownload(
            Z7Account account, int messageId, int position) {
        AutomatedAttachmentDownloader attachDownloader = null;

        synchronized (ATTACHMENT_DOWNLOADERS) {
            for (AutomatedAttachmentDownloader tmp : ATTACHMENT_DOWNLOADERS) {
                if (tmp.isEqualsTo(messageId, position, account)) {
                    attachDownloader = tmp;
                    break;
                }
            }
        }
        return attachDownloader;
    }

    /*
     * Returns the target File if the file for this attachment is being
     * downloaded.
     */
    public static File getMailAttachmentFile(Z7Account account,
            int messageId, int position) {
        // Stays null when no matching download is registered, which includes one that has already
        // closed.
        File file = null;
        AutomatedAttachmentDownloader attachDownloader
                = findDownload(account, messageId, position);

        if (attachDownloader != null) {
            file = attachDownloader.m_file;
        }

        return file;
    }

    public void setDataTransferListener(
            DataTransferListener dataTransferListener) {
        m_transferListener = dataTransferListener;
    }

    /**
     * May be called once only; it registers as an observer before submitting the info request so
     * the reply can be received.
     */
    public void start() {
        if (mState != State.INITIALIZING) {
            throw new IllegalStateException("Downloader no longer initializing: "
                    + mState);
        }
        mState = State.RUNNING;
        m_dataService.addDownloadObserver(this);
        requestInfo();
    }

    public void cancel() {
        // This shuts down the download in progress and notifies any
        // waiting listeners
        mState = State.CANCELED;
        // Setting CANCELED first makes chunk, info and task results that arrive later return
        // early; the download stays registered until doDownloadCanceled or doDownloadCancelFailed
        // calls close.
        cancelPendingTasks();
        requestCancel();
        if (m_transferListener != null) {
            m_transferListener.transferCanceled();
        }
    }

    /**
     * Cancels every tracked task, then forgets all tokens and pending chunks so no slot stays
     * occupied.
     */
    private void cancelPendingTasks() {
        for (Integer token : m_pendingTokens) {
            account.getServiceContext().getTaskManager().cancel(token);
        }
        m_pendingTokens.clear();
        m_pendingChunks.clear();
    }

    /**
     * Submits a high-priority task for one chunk; an offset that already has a request is logged
     * and skipped.
     */
    private void requestChunk(Chunk chunk) {
        if (m_pendingChunks.containsKey(chunk.offset)) {
            Z7Logger.w(TAG,
                    "Already got pending request for chunk " + chunk);
            return;
        }

        Z7Logger.i(TAG, "requesting chunk: " + chunk + " for "
                + m_dataTransferIdentifier);
        SDTask task = new SDTask(SDTask.Type.ATTACHMENT_DOWNLOAD_CHUNK,
                account);

        task.put(TASK_KEY_CHUNK, chunk);
        task.put(TASK_KEY_IDENTIFIER, m_dataTransferIdentifier);
        task.put(TASK_KEY_SERVICE, m_dataService);
        task.setCoreTaskListener(this);
        task.setConnectionMode(SDTask.USE_CONNECTION | SDTask.HIGH_PRIORITY);
        account.getServiceContext().getTaskManager().submitTask(task);

        // Recorded only after submission, keyed by offset, which is how the chunk callbacks and
        // taskFinished find the chunk again.
        m_pendingChunks.put(chunk.offset, chunk);
        m_pendingTokens.add(task.getToken());
    }

    /**
     * Asks the server to drop the transfer; its token is not recorded, so cancelPendingTasks and
     * doInfoDownloadDone leave this task alone.
     */
    private void requestCancel() {
        Z7Logger.i(TAG, "requesting cancel for " + m_dataTransferIdentifier);
        SDTask task = new SDTask(SDTask.Type.ATTACHMENT_DOWNLOAD_CANCEL,
                account);
        task.put(TASK_KEY_IDENTIFIER, m_dataTransferIdentifier);
        task.put(TASK_KEY_SERVICE, m_dataService);
        task.setCoreTaskListener(this);
        task.setConnectionMode(SDTask.USE_CONNECTION);
        account.getServiceContext().getTaskManager().submitTask(task);
    }

    /**
     * Submits the high-priority info task whose reply, infoDownloaded or infoDownloadFailed,
     * starts chunking or retries.
     */
    private void requestInfo() {
        Z7Logger.i(TAG, "requesting info for " + m_dataTransferIdentifier);
        SDTask task = new SDTask(SDTask.Type.ATTACHMENT_DOWNLOAD_INFO,
                account);
        task.put(TASK_KEY_IDENTIFIER, m_dataTransferIdentifier);
        task.put(TASK_KEY_SERVICE, m_dataService);
        task.setCoreTaskListener(this);
        task.setConnectionMode(SDTask.USE_CONNECTION | SDTask.HIGH_PRIORITY);

        account.getServiceContext().getTaskManager().submitTask(task);
        m_pendingTokens.add(task.getToken());
    }

    /**
     * Adds at most one chunk while running; when CANCELED it returns quietly, and in INITIALIZING
     * or FINISHED it throws.
     */
    private void requestNextChunk() {
        if (mState == State.RUNNING) {
            if (m_pendingChunks.size() < MAX_CONCURRENT_TRANSFERS
                    && mChunker.hasNextChunk()) {
                requestChunk(mChunker.getNextChunk());
            }
        } else if (mState != State.CANCELED) {
            throw new IllegalStateException(
                    "Tried to request next chunk while not running");
        }
    }

    /**
     * Shutdown order: cancel tracked tasks, stop observing the service, unregister, then release
     * the file; the state is left as it is and callers set it afterwards.
     */
    private void close() {
        cancelPendingTasks();
        if (m_dataService != null) {
            m_dataService.removeDownloadObserver(this);
        }
        synchronized (ATTACHMENT_DOWNLOADERS) {
            ATTACHMENT_DOWNLOADERS.remove(this);
        }
        try {
            if (mChunker != null) {
                // The file is closed directly only when no chunker was created.
                mChunker.close();
            } else if (mTarget instanceof RandomAccessFile) {
                ((RandomAccessFile) mTarget).close();
            }
        } catch (IOException e) {
            Z7Logger.w(TAG, "Failed to close chunker", e);
        }
    }

    @Override
    public void chunkDownloadFailed(final Object objectIdentifier,
            final int offset, final int size, final Z7Error error) {
        // With a handler the work is posted to its thread, otherwise it runs on the caller's
        // thread; every observer callback below follows this pattern.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doChunkDownloadFailed(objectIdentifier, offset, size, error);
                }
            });
        } else {
            doChunkDownloadFailed(objectIdentifier, offset, size, error);
        }
    }

    public void doChunkDownloadFailed(Object objectIdentifier, int offset,
            int size, Z7Error error) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            Z7Logger.i(TAG, "chunk download failed: " + objectIdentifier
                    + " offset:" + offset
                    + " size:" + size
                    + " error" + error);

            // Removing by the reported offset frees a concurrency slot and lets requestChunk
            // accept the same offset again for the retry.
            Chunk currentChunk = m_pendingChunks.remove(offset);

            if (currentChunk == null) {
                Z7Logger.w(TAG, "Got cancel for chunk not pending: "
                        + offset);
            } else {
                retryChunk(currentChunk);
            }
        }
    }

    /**
     * Counts failures per offset: the first failure gives 1 and the second 2, and both retry; the
     * third gives 3 > MAX_RETRIES, so the listener hears transferFailed and the download closes.
     */
    private void retryChunk(Chunk chunk) {
        int numFailures = 1;
        Integer prevNumFailures = mNumChunkFailures.get(chunk.offset);
        if (prevNumFailures != null) {
            numFailures = prevNumFailures + 1;
        }
        mNumChunkFailures.put(chunk.offset, numFailures);
        if (numFailures <= MAX_RETRIES) {
            Z7Logger.i(TAG, "Retrying chunk download");
            requestChunk(chunk);
        } else {
            Z7Logger.i(TAG, "Too many retries; download failed");
            if (m_transferListener != null) {
                m_transferListener.transferFailed();
            }
            // The listener is notified before close unregisters the download and releases the
            // file.
            close();
            mState = State.CANCELED;
        }
    }

    @Override
    public void chunkDownloaded(final Object objectIdentifier,
            final int offset, final byte[] data, final int totalSize,
            final boolean isLastChunk) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doChunkDownloaded(objectIdentifier, offset, data, totalSize,
                            isLastChunk);
                }
            });
        } else {
            doChunkDownloaded(objectIdentifier, offset, data, totalSize,
                    isLastChunk);
        }
    }

    public void doChunkDownloaded(Object objectIdentifier, int offset,
            byte[] data, int totalSize, boolean isLastChunk) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            // A chunk that arrives after cancel, failure or finish is dropped without touching the
            // target.
            if (mState != State.RUNNING) {
                Z7Logger.w(TAG, "got chunk " + offset + ", not running");
                return;
            } else {
                Chunk currentChunk =
                        m_pendingChunks.remove(offset);

                if (currentChunk == null) {
                    Z7Logger.w(TAG, "got download response for offset without pending chunk: "
                            + offset);

                } else {
                    /* Download succeeded; reset number of retries */
                    mNumChunkFailures.remove(currentChunk.offset);

                    Z7Logger.i(TAG, "chunk downloaded: " + currentChunk + " "
                            + objectIdentifier
                            + " offset:" + offset
                            + " total:" + totalSize
                            + " last?" + isLastChunk);

                    try {
                        // A write error goes through cancel(), which stops the other tasks, asks
                        // the server to cancel and notifies the listener.
                        currentChunk.writeToTarget(data);
                    } catch (IOException e) {
                        Z7Logger.w(TAG, "Writing to file failed - canceling download!", e);
                        cancel();
                        return;
                    }
                    // The chunk is marked done before the percentage is read, so the reported
                    // progress includes it.
                    mChunker.chunkDone(currentChunk);
                    if (m_transferListener != null) {
                        m_transferListener.transferProgressUpdate(
                                mChunker.getDonePercentage(),
                                totalSize);
                    }
                    // Finishes only when the chunker has nothing left and no request is
                    // outstanding; otherwise one more chunk is requested to refill the slot just
                    // freed.
                    if (!mChunker.hasNextChunk()
                            && m_pendingChunks.size() == 0) {
                        Z7Logger.i(TAG, "No more pending chunks - finishing");
                        if (m_transferListener != null) {
                            m_transferListener.transferFinished();
                        }
                        close();
                        mState = State.FINISHED;
                    } else {
                        requestNextChunk();
                    }
                }
            }
        }
    }

    @Override
    public void downloadCancelFailed(final Object objectIdentifier, final Z7Error error) {
        // The identifier is checked before posting here, and again in doDownloadCancelFailed.
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doDownloadCancelFailed(objectIdentifier, error);
                    }
                });
            } else {
                doDownloadCancelFailed(objectIdentifier, error);
            }
        }
    }
    
    public void doDownloadCancelFailed(final Object objectIdentifier, final Z7Error error) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            Z7Logger.i(TAG,
                    "download cancel failed: " + objectIdentifier);
            // Closes even though the server's cancel failed, so the download is unregistered and
            // its file released.
            close();
        }
    }

    @Override
    public void downloadCanceled(final Object objectIdentifier) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doDownloadCanceled(objectIdentifier);
                }
            });
        } else {
            doDownloadCanceled(objectIdentifier);
        }
    }
    
    public void doDownloadCanceled(final Object objectIdentifier) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            Z7Logger.i(TAG,
                    "download canceled: " + objectIdentifier);
            close();
        }
    }

    @Override
    public void infoDownloadFailed(final Object objectIdentifier, final Z7Error error) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doInfoDownloadFailed(objectIdentifier, error);
                }
            });
        } else {
            doInfoDownloadFailed(objectIdentifier, error);
        }
    }
    
    public void doInfoDownloadFailed(final Object objectIdentifier, final Z7Error error) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            // The info could not be downloaded; retry up to MAX_RETRIES
            // times before failing the transfer.
            if (mState != State.RUNNING) {
                Z7Logger.w(TAG, "info download failed, not running");
                return;
            }
            
            Z7Logger.w(TAG,
                    "Failed to download info for " + objectIdentifier + " with error " + error);
            // Completes any outstanding info tasks with the failure's result before a retry
            // submits a new info task.
            doInfoDownloadDone(error.getResultCode());
            
            // The first and second failures retry; the third exceeds MAX_RETRIES and fails the
            // transfer.
            mNumInfoDlFailures++;
            
            if(mNumInfoDlFailures <= MAX_RETRIES) {
                Z7Logger.i(TAG, "Retrying info request; " + mNumInfoDlFailures + "<=" + MAX_RETRIES);
                requestInfo();
            } else {
                Z7Logger.i(TAG, "failing download due to failed info request");
                if (m_transferListener != null) {
                    m_transferListener.transferFailed();
                }
                close();
                mState = State.CANCELED;
            }
        }
    }
    
    private void doInfoDownloadDone(Z7Result res) {
        // Finish all pending info request tasks here so they don't have to
        // wait for their timeout
        for(int token : m_pendingTokens) {
            SDTask task = account.getServiceContext().getTaskManager().getTask(token);
            if(task != null && task.getType() == SDTask.Type.ATTACHMENT_DOWNLOAD_INFO) {
                account.getServiceContext().getTaskManager().doDone(task, res);
            }
        }
    }

    @Override
    public void infoDownloaded(final Object objectIdentifier, final int totalSize, final Object metadata) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doInfoDownloaded(objectIdentifier, totalSize, metadata);
                }
            });
        } else {
            doInfoDownloaded(objectIdentifier, totalSize, metadata);
        }
    }

    private void doInfoDownloaded(Object objectIdentifier, int totalSize, Object metadata) {
        if (m_dataTransferIdentifier.equals(objectIdentifier)) {
            // Only the first info reply while running builds a chunker; later replies, or replies
            // after cancel, are ignored.
            if (mState != State.RUNNING) {
                Z7Logger.w(TAG, "got info, not running");
                return;
            } else if (mChunker != null) {
                Z7Logger.w(TAG, "got info, already created chunker");
                return;
            } else {
                // A negative size such as -1 becomes 0 before any task is completed or the target
                // is resized.
                if (totalSize < 0) {
                    Z7Logger.w(TAG, "Server returned total size "
                            + totalSize + " for attachment "
                            + objectIdentifier + ", treating as 0");
                    totalSize = 0;
                }
                
                // The info request succeeded, so any still-pending info tasks are completed with
                // Z7_OK.
                doInfoDownloadDone(Z7Result.Z7_OK);

                HashMapChunkHolderProvider holderProvider
                        = HashMapChunkHolderProvider.getInstance();
                try {
                    // The chunk size is set before initChunksFromTarget reads the existing target,
                    // and the target is resized to the total only afterwards.
                    mChunker = mChunkerProvider.getNewChunker(holderProvider);
                    mChunker.setChunkSize(CHUNK_SIZE);
                    mChunker.initChunksFromTarget(mTarget);
                    // Resize the target to the total size reported by the
                    // server
                    mChunker.resizeTarget(totalSize);
                } catch (IOException e) {
                    // A chunker or file error fails the transfer: the listener is notified, the
                    // download closes and the state becomes CANCELED.
                    Z7Logger.w(TAG, "Failed to create chunker", e);
                    if (m_transferListener != null) {
                        m_transferListener.transferFailed();
                    }
                    close();
                    mState = State.CANCELED;
                    return;
                }
                if (m_transferListener != null) {
                    // First progress report is 0 with the total now known.
                    m_transferListener.transferProgressUpdate(0, totalSize);
                }
                // When the chunker has no chunk to hand out, the download finishes here without
                // any chunk request.
                if (mChunker.hasNextChunk()) {
                    // Only one chunk is requested here; later ones follow as chunk replies and
                    // successful chunk tasks call requestNextChunk.
                    requestNextChunk();
                } else {
                    if (m_transferListener != null) {
                        m_transferListener.transferFinished();
                    }
                    close();
                    mState = State.FINISHED;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void taskFinished(SDTask task, Z7Result res) {
        // Tasks for other transfers are ignored; a token missing from m_pendingTokens is only
        // logged, and the task is still handled.
        IntArrayMap identifier
                = task.getIntArrayMap(TASK_KEY_IDENTIFIER);
        if (identifier == null || !identifier.equals(m_dataTransferIdentifier)) {
            Z7Logger.w(TAG, "Notified with wrong identifier: " + identifier);
            return;
        } else if (!m_pendingTokens.remove(task.getToken())) {
            Z7Logger.w(TAG, "No pending token found for task #"
                    + task.getToken() + " with result " + res);
        }
        switch (task.getType()) {
        case ATTACHMENT_DOWNLOAD_CHUNK:
            if (mState != State.RUNNING) {
                Z7Logger.w(TAG, "Got notified of finished task while not running");
                return;
            }
            // A failed chunk task adds to the same per-offset failure count as
            // chunkDownloadFailed.
            if (Z7Result.Z7_FAILED(res)) {
                Z7Logger.i(TAG, "Chunk download task failed with result " + res);
                Chunk chunk = (Chunk) task.get(TASK_KEY_CHUNK);
                m_pendingChunks.remove(chunk.offset);
                retryChunk(chunk);
            } else {
                Z7Logger.d(TAG, "Chunk download task succeeded");
                // A successful task fills one free slot if chunks remain.
                if (m_pendingChunks.size() < MAX_CONCURRENT_TRANSFERS
                        && mChunker.hasNextChunk()) {
                    requestNextChunk();
                }
            }
            break;
        // Info and cancel results are acted on through the observer callbacks, so here they are
        // only logged.
        case ATTACHMENT_DOWNLOAD_INFO:
            Z7Logger.i(TAG, "Download info task finished");
            break;
        case ATTACHMENT_DOWNLOAD_CANCEL:
            Z7Logger.i(TAG, "Download cancel task finished");
            break;
        default:
            Z7Logger.w(TAG, "Notified of unknown type: " + task.getType());
        }
    }

    public int getMessageId() {
        return mMessageId;
    }

    public int getPosition() {
        return mPosition;
    }

    public Z7Account getAccount() {
        return account;
    }

    /*
     * Returns all currently ongoing mail-attachment downloads for the
     * specified account. The returned object is a HashMap with the MessageID as
     * Key and the list of positions in the attachment-list as Value.
     */
    public static Map<Integer, List<Integer>> getActiveDownloads(
            int accountId) {
        // Groups the account's registered downloads by message id; for example, positions 0 and 2
        // of message 7, registered in that order, give {7=[0, 2]}. A new map is built on each
        // call.
        Map<Integer, List<Integer>> activeDownloads
                = new HashMap<Integer, List<Integer>>();
        List<Integer> pos;

        synchronized (ATTACHMENT_DOWNLOADERS) {
            for (AutomatedAttachmentDownloader downloader
                    : ATTACHMENT_DOWNLOADERS) {
                if (downloader.getAccount().getAccountId() == accountId) {
                    pos = activeDownloads.get(new Integer(
                            downloader.getMessageId()));
                    if (pos == null) {
                        pos = new ArrayList<Integer>();
                    }
                    pos.add(downloader.getPosition());
                    activeDownloads.put(downloader.getMessageId(), pos);
                }
            }

            return activeDownloads;
        }
    }
}
