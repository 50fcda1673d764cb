/*
 * Downloads mail or other data in chunks for a scheduled SDTask and reports each result back
 * through the TaskManager. downloadMailBody reads offset, chunk size, content type and native
 * message id from the task, maps that id to a sync id, builds an IntArrayMap transfer identifier,
 * stores the new downloader in the task under TASK_DATA_TRANSFER and requests the first chunk.
 * Each request registers this object as a download observer, and the callbacks remove it again
 * once they handle a result. Chunk callbacks first match the identifier, then write data to the
 * task's TASK_STREAM, record offset and total size, finish the task with doDone and resubmit it
 * when more data is expected.
 */
package com.pelvitec.datatransfer;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.service.Z7Servant;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class makes download requests and reports the responses back
 * to the task manager for the task given when the download was started.
 * Z7DataTransferDownloadObserver's callback methods are processed
 * in the caller thread context.
 */
public class SDDataTransfer implements Z7DataTransferDownloadObserver {

  public static final String TAG = "SDDataTransfer";
  /**
   * 32 * 1024 = 32768 bytes.
   */
  public static final int DATA_TRANSFER_CHUNK_SIZE = 32 * 1024;

  /**
   * Keys for values kept in the SDTask through get and put; downloadMailBody and the callbacks
   * read and write the same keys, so a key's meaning must match on both sides.
   */
  public static final int TASK_HEADER = 2;
  public static final int TASK_MAIL = 3;
  public static final int TASK_OFFSET = 4;
  public static final int TASK_CHUNK_SIZE = 5;
  public static final int TASK_STREAM = 6;
  public static final int TASK_ATTACHMENT = 7;
  public static final int TASK_DATA_TRANSFER = 8;
  public static final int TASK_SYNC_ID = 9;
  public static final int TASK_PERSISTENCE_ID = 10;
  public static final int TASK_FULL_SIZE = 11;
  public static final int TASK_DOWNLOAD_FULL_BODY = 12;
  public static final int TASK_BODY_INFO = 13;
  public static final int TASK_NATIVE_ID = 14;
  public static final int TASK_MESSAGE_ID = 15;
  public static final int TASK_CONTENT_TYPE = 16;
  public static final int TASK_DOWNLOADED_CHUNK = 17;

  /**
   * Token of the task this transfer serves; callbacks look the task up again by it, since by then
   * the task may be gone or canceled.
   */
  private int m_taskToken = 0;

  private Z7SimpleDataTransferService m_dataService;
  /**
   * Identifies this transfer to the data service; chunk callbacks compare it with equals to ignore
   * results for other transfers on the same service.
   */
  private IntArrayMap m_dataTransferIdentifier;
  private final TaskManager m_scheduler;

  /**
   * Private, so instances come only from downloadMailBody, which also sets the task token.
   */
  private SDDataTransfer(TaskManager scheduler,
                         Z7SimpleDataTransferService dataService,
                         IntArrayMap transferIdentifier) {
    m_scheduler = scheduler;
    m_dataService = dataService;
    m_dataTransferIdentifier = transferIdentifier;
  }

  public static Z7Result downloadMailBody(SDTask t, TaskManager scheduler) {
    Z7Account acct = t.getAccount();
    Z7PartialSyncDataInfo body = (Z7PartialSyncDataInfo) t.get(TASK_BODY_INFO);
    Z7SyncItemIdentifier messageId = (Z7SyncItemIdentifier) t.get(TASK_NATIVE_ID);
    // Offset and chunk size both default to 0 when the task holds no value for them.
    int offset = t.getInt(TASK_OFFSET, 0);
    int chunkSize = t.getInt(TASK_CHUNK_SIZE, 0);

    String contentType = t.getString(TASK_CONTENT_TYPE, "text/plain");

    Z7SimpleDataTransferService dataService = acct.getSimpleDataTransferServiceProvider()
      .getSimpleDataTransferService(
      Z7Constants.Z7_CONTENT_ID_MAIL,
      (byte) acct.m_id,
      acct.getConnection().getAddress());

    // One-element array used as an out-parameter; if the lookup does not fill it, syncId[0] keeps
    // its initial 0.
    int[] syncId = new int[1];
    acct.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL).getSyncMap().getSyncIdFromNativeId(messageId, syncId);

    // prepare transfer identifier ...
    IntArrayMap transferIdentifier = new IntArrayMap();
    transferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ID, syncId[0]);
    transferIdentifier.put(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE, contentType);
    SDDataTransfer downloader = new SDDataTransfer(scheduler, dataService, transferIdentifier);
    // Set before requestChunk because the callbacks use this token to find the task.
    downloader.m_taskToken = t.getToken();
    // Stored in the task so cancelDownload(SDTask) can find this downloader later.
    t.put(TASK_DATA_TRANSFER, downloader);
    Z7Result r = downloader.requestChunk(offset, chunkSize);
    // A failed request is only logged; the result still goes back to the caller.
    if (Z7Result.Z7_FAILED(r)) {
      Z7Logger.w(TAG, "Download request failed: " + r);
    }
    return r;
  }

  public Z7Result requestInfo() {
    // Registering before the request means the response finds this observer already in place.
    m_dataService.addDownloadObserver(this);
    return m_dataService.downloadInfo(m_dataTransferIdentifier);
  }

  public Z7Result requestChunk(int offset, int size) {
    Z7Logger.d(TAG, "Requesting data chunk, offset:" + offset + " size:" + size);
    m_dataService.addDownloadObserver(this);
    return m_dataService.downloadChunk(m_dataTransferIdentifier, offset, size);
  }

  /**
   * Does nothing when the task holds no downloader under TASK_DATA_TRANSFER.
   */
  public static void cancelDownload(SDTask t) {
    SDDataTransfer trans = (SDDataTransfer) t.get(TASK_DATA_TRANSFER);
    if (trans != null) {
      trans.cancelDownload();
    }
  }

  public void cancelDownload() {
    m_dataService.cancelDownload(m_dataTransferIdentifier);
  }

  @Override
  public void downloadCancelFailed(Object dataTransferIdentifier, Z7Error error) {
    Z7Logger.d(TAG, "downloadCancelFailed, error=" + error);
    releaseObserver();
  }

  @Override
  public void downloadCanceled(Object dataTransferIdentifier) {
    Z7Logger.d(TAG, "downloadCanceled");
    releaseObserver();
  }

  @Override
  public void infoDownloadFailed(Object dataTransferIdentifier, Z7Error error) {
    Z7Logger.d(TAG, "infoDownloadFailed, error=" + error);
    releaseObserver();
  }

  @Override
  public void infoDownloaded(Object dataTransferIdentifier, int totalSize, Object metadata) {
    Z7Logger.d(TAG, "infoDownloaded");
    releaseObserver();
  }

  /**
   * Skips a null service; removal lasts until the next requestInfo or requestChunk adds this
   * observer again.
   */
  void releaseObserver() {
    if (m_dataService != null) {
      m_dataService.removeDownloadObserver(this);
    }
  }

  @Override
  public void chunkDownloadFailed(
    Object dataTransferIdentifier, int offset, int chunkSize, Z7Error error) {
    Z7Logger.d(TAG, "chunkDownloadFailed, identifier: " + dataTransferIdentifier);
    // The service must pass a non-null identifier; results for other transfers return early
    // without unregistering this observer.
    if (!dataTransferIdentifier.equals(m_dataTransferIdentifier)) {
      Z7Logger.d(TAG, "chunkDownloadFailed, wrong identifier, skipping.");
      return;
    }
    Z7Logger.v(TAG, "chunkDownloadFailed for taskToken:" + m_taskToken);

    releaseObserver();
    Z7Result r = error.getResultCode();

    Z7Logger.i(TAG, "Chunk download failed at offset:" + offset + " size:" + chunkSize + " with error " + error);
    //if the task is gone or already canceled, only cancel the download
    SDTask t = m_scheduler.getTask(m_taskToken);
    // A task that no longer exists or was canceled gets no result; only the download on the
    // service side is canceled.
    if (t == null || t.getStatus() == SDTask.Status.CANCELED) {
      // Cancellation took place when we were retrieving the data
      // do not submit to the waiting threads
      cancelDownload();
    } else {
      Z7Account acct = t.getAccount();
      Z7ErrorCode ec = null;
      if (error != null) {
        ec = error.getErrorCode();
      }
      Z7Logger.w(TAG, "chunkDownloadFailed: " + error + " / code: " + ec);
      // A mail body download whose send failed is canceled and finished with the error result, not
      // retried.
      if (t.getType() == SDTask.Type.DOWNLOAD_MAIL_BODY &&
        Z7ErrorCode.Z7_ERR_SEND_FAILED.equals(ec)) {
        //a mail body download that failed to send is canceled
        t.cancel();
        m_scheduler.doDone(t, r);
      } else {
        // Retry cases: the account needs relogin, the send failed or timed out, or the endpoint is
        // disconnected; for example a Z7_ERR_SEND_TIMEDOUT on a task of another type ends here.
        if (acct.m_accountStatus == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN
          || Z7ErrorCode.Z7_ERR_SEND_FAILED.equals(ec)
          || Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT.equals(ec)
          || !acct.getEndpointState().isConnected()) {
          //connection failures: mark the task for retry and resubmit it
          Z7Logger.d(TAG, "ChunkDownload added to retriables");
          // RESULT is cleared and the task completed as Z7_S_NOT_FINISHED before resubmission, so
          // waiting threads see a partial outcome while the task runs again.
          t.put(SDTask.RESULT, null);
          m_scheduler.doDone(t, Z7Result.Z7_S_NOT_FINISHED);
          m_scheduler.submitTask(t);
        } else {
          // other errors cancel the task and are reported
          t.cancel();
          ClientContext ctxt = acct.getServiceContext();
          // An internal error is reported as Z7_ERR_ISP_CONNECTION_FAILED; any other error code is
          // reported unchanged.
          if (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.equals(error.getErrorCode())) {
            Z7Servant.reportableError(ctxt.getServiceHandler(),
              ctxt.getContext(), Z7ErrorCode.Z7_ERR_ISP_CONNECTION_FAILED);
          } else {
            Z7Servant.reportableError(ctxt.getServiceHandler(), ctxt.getContext(), error.getErrorCode());
          }
          m_scheduler.doDone(t, r);
        }
      }
    }
  }

  @Override
  public void chunkDownloaded(
    Object dataTransferIdentifier, int offset, byte[] chunk, int totalSize, boolean isLastChunk) {
    Z7Logger.d(TAG, "chunkDownloaded, identifier: " + dataTransferIdentifier);
    if (!dataTransferIdentifier.equals(m_dataTransferIdentifier)) {
      Z7Logger.d(TAG, "chunkDownloaded, wrong identifier, skipping.");
      return;
    }
    Z7Logger.v(TAG, "chunkDownloaded for taskToken:" + m_taskToken);

    // A null chunk counts as 0 bytes, so the stored offset does not advance.
    int chunkSize = (chunk == null) ? 0 : chunk.length;
    Z7Logger.d(SDDataTransfer.TAG, "Chunk downloaded: last?"
      + isLastChunk + "  offset:" + offset + " + data:" + chunkSize + " = "
      + (offset + chunkSize) + "/" + totalSize);

    releaseObserver();
    // Z7_OK only for the last chunk; otherwise Z7_S_NOT_FINISHED tells waiters that more data
    // follows.
    Z7Result r = (isLastChunk == true) ? Z7Result.Z7_OK : Z7Result.Z7_S_NOT_FINISHED;

    //if the task is gone or already canceled we don't need do anything
    SDTask t = m_scheduler.getTask(m_taskToken);
    if (t == null || t.getStatus() == SDTask.Status.CANCELED) {
      // Cancellation took place when we were retrieving the data
      // do not submit to the waiting threads
    } else {
      // Without an output stream the bytes are dropped, but offset and total size are still
      // recorded.
      OutputStream os = (OutputStream) t.get(TASK_STREAM);
      if (os != null) {
        if (chunk != null) {
          try {
            Z7Logger.v(TAG, "Writing downloaded data to output stream");
            os.write(chunk);
            Z7Logger.v(TAG, " ... done writing");
          } catch (IOException e) {
            Z7Logger.w(TAG, "Writing downloaded chunk failed", e);
            // A write failure finishes the task with Z7_E_FILE_ERROR and returns before the offset
            // is stored, so the task is not resubmitted.
            t.cancel();
            m_scheduler.doDone(t, Z7Result.Z7_E_FILE_ERROR);
            return;
          }
        }
      }

      // Next offset to request: for example offset 32768 plus a 32768-byte chunk stores 65536;
      // TASK_FULL_SIZE keeps the total the service reported.
      t.put(TASK_OFFSET, offset + chunkSize);
      t.put(TASK_FULL_SIZE, totalSize);

      // notify waiting threads that we have a partial or full result
      m_scheduler.doDone(t, r);

      // A DOWNLOAD_MAIL_BODY task is never resubmitted here, whatever isLastChunk says.
      if (t.getType() == SDTask.Type.DOWNLOAD_MAIL_BODY) {
        // Mail body download is completed when the first chunk is received.
      } else {
        // Both conditions must hold: isLastChunk at offset 0 with 100 of 200 bytes received still
        // resubmits the task.
        if (isLastChunk && offset + chunkSize >= totalSize) {
          // For all other cases the download is completed only when data is fully received
        } else {
          // The task runs again with the TASK_OFFSET stored above.
          m_scheduler.submitTask(t);
        }
      }
    }
  }

}
