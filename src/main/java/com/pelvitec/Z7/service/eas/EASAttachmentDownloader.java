package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.datatransfer.DataTransferListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.task.AttachmentDownloadTask;
import com.pelvitec.eas.task.EASTaskListener;
import com.pelvitec.eas.task.IProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The Class EASAttachmentDownloader.
 */
public class EASAttachmentDownloader {

    public static final String TAG = "EASAttachmentDownloader";
    
    /**
     * The active downloaders.
     */
    private static final List<EASAttachmentDownloader> ACTIVE_DOWNLOADERS = new LinkedList<EASAttachmentDownloader>();

    /**
     * The message id.
     */
    private int mMessageId;

    /**
     * The position.
     */
    private int mPosition;

    /**
     * The location.
     */
    private String mLocation;

    /**
     * The account.
     */
    private EASAccount mAccount;

    /**
     * The size.
     */
    private int mSize;

    /**
     * The target.
     */
    private File mTarget;

    /**
     * The data transfer listener.
     */
    private DataTransferListener mDataTransferListener;

    /**
     * The download task.
     */
    private AttachmentDownloadTask mDownloadTask;

    /**
     * Start download.
     * 
     * @param account the account
     * @param mailId   the mail id
     * @param position the position
     * @param location the location
     * @param size     the size
     * @param target   the target
     * @param dataTransferListener the data transfer listener
     * 
     * @return true, if successful
     */
    public static boolean startDownload(EASAccount account, int mailId, int position, String location, int size, File target, DataTransferListener dataTransferListener) {
        // The lock makes the duplicate check and the add a single step, so two concurrent requests
        // for the same account, message and position cannot both start a download.
        synchronized (ACTIVE_DOWNLOADERS) {
            EASAttachmentDownloader downloader = null;
            downloader = new EASAttachmentDownloader(account, mailId, position, location, size, target, dataTransferListener);
            // A download is keyed by account id, message id and position; a repeat request for a
            // running key returns false and leaves the existing download untouched.
            if (find(account.getAccountId(), mailId, position) == null) {
                ACTIVE_DOWNLOADERS.add(downloader);
                // The entry is already in the list when the task starts, so the task's end
                // callbacks can remove it through close().
                downloader.start();
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Cancel download.
     * 
     * @param accountId the account id
     * @param mailId   the mail id
     * @param position the position
     */
    public static void cancelDownload(int accountId, int mailId, int position) {
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, "Download cancel requested");
        
        EASAttachmentDownloader downloader = null;
        
        synchronized (ACTIVE_DOWNLOADERS) {
            downloader = find(accountId, mailId, position);
            // Unknown keys, including downloads that already ended, are silently ignored.
            if (downloader == null) {
                return;
            }
        }

        // The entry is not removed here; only the task's callbacks remove it, through close().
        if (downloader.mDownloadTask != null) {
            downloader.mDownloadTask.cancel();
        }
    }

    /**
     * Instantiates a new eAS attachment downloader.
     * 
     * @param account the account
     * @param mailId   the mail id
     * @param position the position
     * @param location the location
     * @param size     the size
     * @param target   the target
     * @param dataTransferListener the data transfer listener
     */
    public EASAttachmentDownloader(EASAccount account, int mailId, int position, String location, int size,
            File target, DataTransferListener dataTransferListener) {
        mMessageId = mailId;
        mPosition = position;
        mLocation = location;
        mAccount = account;
        mSize = size;
        mTarget = target;
        mDataTransferListener = dataTransferListener;
    }

    /**
     * Start.
     */
    private void start() {
        EasSyncService syncService = mAccount.getEasService();
        mDownloadTask =
                new AttachmentDownloadTask(mLocation, mSize, mTarget, new IProgressListener() {

                    /* (non-Javadoc)
                     * @see com.pelvitec.eas.task.IProgressListener#progressUpdate(int, int)
                     */
                    public void progressUpdate(int currentSize, int total) {
                        mDataTransferListener.transferProgressUpdate(currentSize, total);
                    }
                });
        // Each end callback (canceled, failed, finished) first notifies the transfer listener and
        // then calls close(), freeing the key for a later download.
        mDownloadTask.setTaskListener(new EASTaskListener() {

            /* (non-Javadoc)
             * @see com.pelvitec.eas.task.EASTaskListener#taskCanceled()
             */
            public void taskCanceled() {
                if (Z7Logger.isLoggable(Level.FINE))
                    Z7Logger.log(Level.FINE, TAG, "Download canceled: " + mTarget.getName());
                mDataTransferListener.transferCanceled();
                close();

            }

            /* (non-Javadoc)
             * @see com.pelvitec.eas.task.EASTaskListener#taskFailed(com.pelvitec.eas.EasException)
             */
            public void taskFailed(EasException e) {
                if (Z7Logger.isLoggable(Level.FINE))
                    Z7Logger.log(Level.FINE, TAG, "Download failed: " + mTarget.getName(), e);
                mDataTransferListener.transferFailed();
                close();
            }

            /* (non-Javadoc)
             * @see com.pelvitec.eas.task.EASTaskListener#taskFinished(java.lang.Object)
             */
            public void taskFinished(Object result) {
                if (Z7Logger.isLoggable(Level.FINE))
                    Z7Logger.log(Level.FINE, TAG, "Download finished: " + mTarget.getName());
                mDataTransferListener.transferFinished();
                close();
            }

            /* (non-Javadoc)
             * @see com.pelvitec.eas.task.EASTaskListener#taskStarted()
             */
            public void taskStarted() {
                // The account's OAuth token is refreshed when the task reports that it has
                // started.
                mAccount.refreshOAuthToken();
            }
        });

        // Completion is reported only through the listeners set above.
        syncService.executeTask(mDownloadTask);

    }

    /**
     * Find.
     * 
     * @param accountId the account id
     * @param mailId   the mail id
     * @param position the position
     * 
     * @return the eAS attachment downloader
     */
    private static EASAttachmentDownloader find(int accountId, int mailId, int position) {
        // Linear scan in which the first match wins; startDownload keeps keys unique.
        for (EASAttachmentDownloader downloader : ACTIVE_DOWNLOADERS) {
            if (downloader.mAccount.getAccountId() == accountId && downloader.mMessageId == mailId
                    && downloader.mPosition == position) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * Close.
     */
    private void close() {
        // This class does not override equals, so the entry is removed by identity.
        synchronized (ACTIVE_DOWNLOADERS) {
            ACTIVE_DOWNLOADERS.remove(this);
        }
    }

    /**
     * Gets the mail attachment file.
     * 
     * @param account the account
     * @param mailId   the mail id
     * @param position the position
     * 
     * @return the mail attachment file
     */
    public static File getMailAttachmentFile(Z7Account account, int mailId, int position) {
        // Non-null only while the download is in the active list; null once it has ended or if it
        // was never started.
        EASAttachmentDownloader downloader = null;
        synchronized (ACTIVE_DOWNLOADERS) {
            downloader = find(account.getAccountId(), mailId, position);
        }
        if (downloader != null) {
            return downloader.mTarget;
        } else {
            return null;
        }
    }

    /**
     * Gets the active downloads.
     * 
     * @param accountId the account id
     * 
     * @return the active downloads
     */
    public static Map<Integer, List<Integer>> getActiveDownloads(int accountId) {
        // Maps message id to the attachment positions being downloaded for this account, e.g.
        // {7=[0, 2]}; the map is empty when nothing is active.
        Map<Integer, List<Integer>> downloader = new HashMap<Integer, List<Integer>>();
        synchronized (ACTIVE_DOWNLOADERS) {
            for (EASAttachmentDownloader active : ACTIVE_DOWNLOADERS) {
                if (active.mAccount.getAccountId() == accountId) {
                    List<Integer> messageAttachments = downloader.get(new Integer(active.mMessageId));
                    if (messageAttachments == null) {
                        messageAttachments = new ArrayList<Integer>();
                    }
                    messageAttachments.add(active.mPosition);
                    // The put is needed to store a newly created list; for an existing list it is
                    // harmless.
                    downloader.put(active.mMessageId, messageAttachments);
                }
            }
        }
        return downloader;
    }
}
