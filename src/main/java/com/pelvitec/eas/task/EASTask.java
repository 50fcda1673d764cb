/*
 * Runs one unit of work against the sync server and reports its outcome. Subclasses implement
 * execute and getTag. This class tracks a lifecycle state and reports changes to an optional
 * listener. It also builds and sends HTTP requests through the attached sync service. The executor
 * calls fireTaskStarted, execute, then fireTaskFinished or fireTaskFailed on a worker thread,
 * while cancel may come from any thread; state changes happen under the task's monitor, so once a
 * task is stoppable only the first of finish, fail or cancel takes effect. Each request built here
 * becomes the current abortable, so cancelling aborts the request in flight as well as the Future.
 */
package com.pelvitec.eas.task;

import android.text.TextUtils;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasFullResyncException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasHttpUtils;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.network.IAbortable;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.service.IAbortableHolder;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Future;

public abstract class EASTask implements IAbortableHolder {
    public static final String TAG = "EASTask";

    /**
     * Body types: WBXML for ordinary command posts, the plain sync type for multipart posts, and
     * message/rfc822 for raw messages.
     */
    private static final String CONTENT_TYPE_SYNC = "application/vnd.ms-sync";
    private static final String CONTENT_TYPE_WBXML = "application/vnd.ms-sync.wbxml";
    private static final String CONTENT_TYPE_MESSAGE_RFC822 = "message/rfc822";

    /**
     * Finish, fail and cancel only act from NEW or STARTED. FINISHED, FAILED and CANCELED stay put
     * until reexecute sets the state back to NEW.
     */
    private enum State {
        NEW, STARTED, FINISHED, FAILED, CANCELED;
        boolean isStoppable() {
            return this == NEW || this == STARTED;
        }
    }

    private EasSyncService mSyncService;
    private EASTaskListener mTaskListener;
    private State mState = State.NEW;
    /**
     * Future returned by the executor's submit. It can arrive after cancel has already run, which
     * setCanceller handles.
     */
    private Future<Object> mCanceller;
    /**
     * Request most recently built by this task; each builder replaces it.
     */
    private IAbortable mAborter;

    protected EASTask() {
    }

    /**
     * Resetting to NEW lets fireTaskStarted accept the task again. setSyncService must have been
     * called first.
     */
    public void reexecute() {
        mState = State.NEW;
        mSyncService.executeTask(this);
    }

    public void setTaskListener(EASTaskListener listener) {
        mTaskListener = listener;
    }

    public EASTaskListener getTaskListener() {
        return mTaskListener;
    }

    public abstract Object execute() throws EasException;
    public abstract String getTag();

    /**
     * Captures the listener under the lock but calls it outside, so listener code never runs while
     * holding the task's monitor. A result that arrives after a cancel or a failure is dropped
     * without notice.
     */
    void fireTaskFinished(Object result) {
        EASTaskListener l = null;
        synchronized (this) {
            if (mState.isStoppable()) { 
                mState = State.FINISHED;
                l = mTaskListener;
            }
        }
        if (l != null) {
            l.taskFinished(result);
        }
    }

    /**
     * Only a NEW task can start. Any other state, such as CANCELED before the worker ran, just
     * logs and notifies no one.
     */
    void fireTaskStarted() {
        EASTaskListener l = null;
        synchronized (this) {
            if (mState == State.NEW) {
                mState = State.STARTED;
                l = mTaskListener;
            } else {
                log().v(getTag(), "task is in " +  mState + " state. Ignoring start.");
            }
        }
        if (l != null) {
            l.taskStarted();
        }
    }

    /**
     * Called only from cancel after the state is already CANCELED, so it does no state check of
     * its own.
     */
    private void fireTaskCanceled() {
        EASTaskListener l = mTaskListener;
        if (l != null) {
            l.taskCanceled();
        }
    }

    /**
     * Acts only on a stoppable task. It first applies any full-resync data to the connection info,
     * then notifies the listener, or logs the error when no listener is set.
     */
    void fireTaskFailed(EasException ex) {
        EASTaskListener l = null;
        synchronized (this) {
            if (mState.isStoppable()) { 
                mState = State.FAILED;
                l = mTaskListener;
            }
        }
        if (mState == State.FAILED) {
            handleEasFullResyncException(ex);
            if (l != null) {
                l.taskFailed(ex);
            } else {
                log().e(TAG, ex.getMessage(), ex); 
            }
        }
    }

    /**
     * Copies the server's advertised protocol versions and supported commands into the shared
     * connection info, so later requests are built from them. A null header, or an empty commands
     * value, leaves that setting as it was. An EasException raised while applying them is logged
     * and swallowed, so the original failure is still reported.
     */
    protected void handleEasFullResyncException(EasException ex) {
        if (ex instanceof EasFullResyncException) {
            try {
                EasConnectionInfo info = getSyncService().getConnectionInfo();
                EasHeader protocols = ((EasFullResyncException)ex).getServerSupportedVersions();
                if (protocols != null) {
                    info.setupProtocolVersion(protocols.getValue());
                }
                EasHeader commands = ((EasFullResyncException)ex).getServerSupportedCommands();
                if(commands != null) {
                    String commandsValue = commands.getValue();
                    if(!TextUtils.isEmpty(commandsValue)) {
                        info.setupSupportedCommands(commands.getValue());
                    }
                }
            } catch (EasException e) {
                e.printStackTrace();
                log().e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The executor calls this right after submit, which may be after cancel already ran; in that
     * case the Future is cancelled and the current request aborted here. A null argument keeps the
     * earlier Future.
     */
    synchronized void setCanceller(Future<Object> canceller) {
        if (canceller != null) {
            mCanceller = canceller;
        }
        if (mState == State.CANCELED) {
            if (mCanceller != null) {
                mCanceller.cancel(true);
            }
            if (mAborter != null)
                mAborter.abort();
        }
    }

    /**
     * Cancelling a NEW or STARTED task sets CANCELED, interrupts its Future, aborts its current
     * request, and fires taskCanceled outside the lock. Repeated or late calls only log.
     */
    public void cancel() {
        boolean fireCancel = false;
        synchronized (this) {
            log().v(getTag(), "cancelling task");
            if (mState.isStoppable()) { 
                mState = State.CANCELED;
                if (mCanceller != null) { 
                    mCanceller.cancel(true);
                } else {
                    log().v(getTag(), "no canceller found. ignoring cancel.");
                }
                if (mAborter != null) { 
                    mAborter.abort();
                } else {
                    log().v(getTag(), "no aborter found. ignoring abort.");
                }
                fireCancel = true;
            } else {
                log().v(getTag(), "task is in " +  mState + " state. Ignoring cancel.");
            }
        }
        if (fireCancel) {
            fireTaskCanceled();
        }
    }

    public void setSyncService(EasSyncService service) {
        mSyncService = service;
    }

    public EasSyncService getSyncService() {
        return mSyncService;
    }

    /**
     * A null body still gets the WBXML content type.
     */
    private EasRequest createPostEasRequest(String cmd, byte[] data) throws EasException {
        return createPostEasRequest(cmd, CONTENT_TYPE_WBXML, data);
    }

    /**
     * Adds the MS-ASAcceptMultiPart header with value T and uses the plain sync content type.
     */
    private EasRequest createPostMultipartEasRequest(String cmd, byte[] data) throws EasException {
        return createPostEasRequest(cmd, CONTENT_TYPE_SYNC, new EasHeader[] { new EasHeader("MS-ASAcceptMultiPart", "T") }, data);
    }

    /**
     * Every POST builder ends here. It fails with a specific error code when no sync service is
     * attached, builds the request from the service's connection info, and registers it as the
     * abortable; if the task is already CANCELED, the new request is aborted at once.
     */
    private synchronized EasRequest createPostEasRequest(String cmd, String contentType, EasHeader[] additionalHeaders, Object data) throws EasException {
        if (mSyncService == null) {
            throw new EasException(EasException.CODE_EAS_SYNC_SERVICE_IS_NULL, "EasSyncService is null");
        }
        EasRequest post = EasHttpUtils.createPostHttpRequest(cmd, contentType, additionalHeaders, data, mSyncService.getConnectionInfo());
        setAbortable(post);
        return post;
    }

    private synchronized EasRequest createPostEasRequest(String cmd, String contentType, Object data) throws EasException {
        return createPostEasRequest(cmd, contentType, null, data);
    }

    /**
     * Each send method builds its request under the task lock and sends it outside the lock
     * through the service's connector, with an optional timeout in milliseconds. They require a
     * sync service, because the connector is looked up before the builder runs its null check.
     */
    public EasResponse sendHttpClientPost(String cmd) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, null));
    }

    public EasResponse sendHttpClientPost(String cmd, int timeoutMillis) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, null), timeoutMillis);
    }

    public EasResponse sendHttpClientPost(String cmd, byte[] wbxml) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, wbxml));
    }

    public EasResponse sendHttpClientMultiPartPost(String cmd, byte[] wbxml) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostMultipartEasRequest(cmd, wbxml));
    }

    public EasResponse sendHttpClientPost(String cmd, byte[] wbxml, int timeoutMillis) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, wbxml), timeoutMillis);
    }

    public EasResponse sendHttpClientPostMsg(String cmd, byte[] data, int timeoutMillis) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, CONTENT_TYPE_MESSAGE_RFC822, data), timeoutMillis);
    }

    public EasResponse sendHttpClientPostMsg(String cmd, File data, int timeoutMillis) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, CONTENT_TYPE_MESSAGE_RFC822, data), timeoutMillis);
    }

    public EasResponse sendHttpClientPostMsg(String cmd, InputStream data, int timeoutMillis) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, CONTENT_TYPE_MESSAGE_RFC822, data), timeoutMillis);
    }

    public EasResponse sendHttpClientPostMsg(String cmd, byte[] data) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, CONTENT_TYPE_MESSAGE_RFC822, data));
    }

    /**
     * Passes null for both the content type and the body.
     */
    public EasResponse sendHttpClientPostNoContent(String cmd) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasRequest(cmd, null, null));
    }

    /**
     * Builds an OPTIONS request by applying the connection headers directly instead of through
     * EasHttpUtils. Like the POST builders, it becomes the abortable.
     */
    private synchronized EasRequest createPostEasOptions(String cmd) throws EasException {
        if (mSyncService == null) {
            throw new EasException(EasException.CODE_EAS_SYNC_SERVICE_IS_NULL, "EasSyncService is null");
        }

        EasRequest post = new EasRequest(EasRequest.TYPE_OPTIONS);
        EasConnectionInfo connectionInfo = mSyncService.getConnectionInfo();
        connectionInfo.setHeaders(post);
        post.setCommand(cmd);
        post.setConnectionInfo(connectionInfo);
        setAbortable(post);

        return post;
    }

    public EasResponse sendHttpClientOptions(String cmd) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasOptions(cmd));
    }

    public EasResponse sendHttpClientOptions(String cmd, int timeoutMillis) throws EasException {
        return mSyncService.getConnector().sendRequest(createPostEasOptions(cmd), timeoutMillis);
    }

    /**
     * Requires a sync service. Even fireTaskStarted and cancel log through this.
     */
    public Logger log() {
        return getSyncService().getLogger();
    }

    /**
     * A request registered after cancel is aborted immediately. This closes the gap between a
     * cancel and the next request the task builds.
     */
    @Override
    public synchronized void setAbortable(IAbortable aborter) {
        mAborter = aborter;
        if (mState == State.CANCELED && mAborter != null) {
            mAborter.abort();
        }
    }

    /**
     * Lets subclasses check a status code the same way the shared HTTP helpers do.
     */
    public void checkEasHttpResponseCode(int statusCode) throws EasException {
        EasHttpUtils.checkEasHttpResponseCode(statusCode);
    }
}
