/*
 * Runs one attachment download described by an SDTask. It reads the account, message, attachment
 * id, position and target path from the task's integer keys, writes the path into the matching
 * attachment row, starts the download through the account's own downloader and broadcasts a
 * started event. AttachmentDownloadListener then keeps that row's offset, size and status current
 * as progress, finish, failure or cancel callbacks arrive, and reports each one to the client as a
 * broadcast intent and as a service callback. On finish, the file either gets a content URI or is
 * handed to the media scanner; on failure or cancel, the file is deleted.
 */
package com.pelvitec.Z7.service.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.datatransfer.DataTransferListener;

import java.io.File;

/**
 * 
 * Attachment download task. Uses the account's attachment downloader.
 * 
 */
public class Z7DownloadAttachmentTask {

    private static final String TAG = "Z7DownloadAttachmentTask";

    /**
     * The two placeholders take the message id first and the position second, the order used both
     * in handleAttachmentDownload and in mSelectionArgs.
     */
    private static final String ATTACHMENT_SELECTION = "email_id=? AND pos=?";

    /**
     * SDTask keys
     */
    public static final int KEY_ACCOUNT_ID = 1;
    public static final int KEY_MESSAGE_ID = 2;
    public static final int KEY_ATTACHMENT_ID = 3;
    public static final int KEY_POSITION = 4;
    public static final int KEY_PATH = 5;

    /**
     * Handle an attachment download using the account's attachment downloader.
     * 
     * @param connectionContext Connection context
     * @param task SDTask with attachment id, email id etc...
     */
    public static void handleAttachmentDownload(final ConnectionContext connectionContext, SDTask task) {

        // Each key must be present with an Integer value, because unboxing a null throws
        // NullPointerException.
        int accountId = (Integer) task.get(KEY_ACCOUNT_ID);
        int messageId = (Integer) task.get(KEY_MESSAGE_ID);
        int attachmentId = (Integer) task.get(KEY_ATTACHMENT_ID);
        int position = (Integer) task.get(KEY_POSITION);
        // The path may be null, in which case the base class stores the file in the external
        // storage root under the attachment's base name.
        String path = (String) task.get(KEY_PATH);

        Z7Logger.d(TAG, "handleAttachmentDownload; accountId=" + accountId + " msgId=" + messageId
                + " position=" + position + " path=" + path);

        Context context = connectionContext.getContext();
        // This client id is used only for the started broadcast; the listener's events go to
        // connectionContext.getClientId() instead.
        int clientId = ClientConfigurationManager.get(context).assertHasValidClientId();

        final Z7Account account = task.getAccount();
        // This is a final copy of the path so that the anonymous Runnable below can capture it.
        final String usepath = path;

        /* set the path on the db */
        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                // The requested path, possibly null, is written to the uri column before the
                // download starts; transferFinished may later replace it with a content URI.
                ContentValues cv = new ContentValues();
                cv.put("uri", usepath);
                connectionContext.getContext().getContentResolver().update(Z7Content.Attachment.CONTENT_URI, cv, ATTACHMENT_SELECTION,
                        new String[] {
                                String.valueOf(messageId), String.valueOf(position)
                        });
            }
        });

        // The account decides which implementation runs, so the same task works for both the Z7
        // and EAS downloaders.
        AttachmentDownloader attachmentDownloader = account.getAttachmentDownloader();

        // The constructor already queries the attachment row for its stored size, so the row
        // should exist by now.
        AttachmentDownloadListener listener = new AttachmentDownloadListener(connectionContext, account, messageId,
                position, attachmentId);

        // No handler is passed: the EAS implementation ignores it and the Z7 one forwards null.
        // When start fails, no started event is sent.
        if (attachmentDownloader.startDownload(messageId, position, path, null, listener)) {

            // Only the file name is taken, looked up by message id and position rather than from
            // the file prepared by initDownload.
            String fileName = attachmentDownloader.getContentFile(messageId, position).getName();

            connectionContext.getEventBroadcaster().broadcastEvent(
                    getAttachmentIntent("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_STARTED", accountId, messageId, fileName,
                            position, attachmentId), clientId);

            Z7Logger.v(TAG, "Notification added with id :" + fileName);
        }

    }

    /**
     * Utility method to build a standard attachment intent
     * 
     * @param action Type of intent action
     * @param accountId Account id
     * @param msgId Email id
     * @param fileName File name
     * @param attachmentPos Attachment position
     * @param attachmentId Attachment identifier
     * @return The new intent
     */
    private static Intent getAttachmentIntent(String action, int accountId, int msgId, String fileName,
            int attachmentPos, int attachmentId) {
        // Receivers read these extras; "message" carries the file name, not message text.
        Intent intent = new Intent(action);
        intent.putExtra("account_id", accountId);
        intent.putExtra("attachment_id", attachmentId);
        intent.putExtra("attachment_pos", attachmentPos);
        intent.putExtra("message_id", msgId);
        intent.putExtra("message", fileName);
        return intent;
    }

    /**
     * MediaScannerConnection helper that notifies media scanner about new file added
     * so it can store URI into it's database.
     */
    private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private static final String TAG = "MediaScannerConnectionClient";
        private final String mFilePath;
        private final MediaScannerConnection mConnection;

        /*** Constructor
         * @param context context used for the scanner connection
         * @param filePath file to be scanned
         */
        public MediaScannerNotifier(Context context, String filePath) {
            // Scanning cannot start here: connect only opens the connection, and the scan is
            // issued from onMediaScannerConnected.
            mFilePath = filePath;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            // With a null path, nothing is scanned.
            if (mFilePath != null) {
                Z7Logger.v(TAG, "MediaScanner connected, starting to scan " + mFilePath);
                mConnection.scanFile(mFilePath, null);                
            }           
        }

        public void onScanCompleted(String path, Uri uri) {
            Z7Logger.v(TAG, "MediaScanner completed : " + path + " : " + uri);
            // Disconnecting after the one scan means each notifier handles exactly one file.
            mConnection.disconnect();            
        }
    }

    /**
     * Listener implementation (AttachmentDownloadListener) for
     * attachment download operations
     * 
     */
    private static class AttachmentDownloadListener implements DataTransferListener {

        private final ConnectionContext mConnectionContext;

        /** Internal Sync subsystem's Email message key */
        private final int mEmailId;

        /** Attachment position within the email */
        private final int mAttachmentPosition;

        /** Internal Sync subsystem's Attachment identifier */
        private final int mAttachmentId;

        private final Z7Account mAccount;

        private final String[] mSelectionArgs;
        /**
         * Seeded from the row's size column, replaced by every progress update, and used as the
         * size when a finished, failed or canceled status is written.
         */
        private int mTotalSize = 0;

        public AttachmentDownloadListener(ConnectionContext connectionContext,
                Z7Account account, int msgId, int attachmentPos, int attachmentId) {
            mConnectionContext = connectionContext;
            mEmailId = msgId;
            mAttachmentPosition = attachmentPos;
            mAttachmentId = attachmentId;
            mAccount = account;

            // Built once and reused by every updateDB call and by the uri update in
            // transferFinished.
            mSelectionArgs = new String[] {
                    String.valueOf(mEmailId), String.valueOf(mAttachmentPosition)
            };

            // If the query fails, returns null or has no row, the exception is logged and
            // mTotalSize stays 0.
            try {
                String[] projection = new String[] {
                    "size"
                };
                Cursor cursor = mConnectionContext.getContext().getContentResolver().query(Z7Content.Attachment.CONTENT_URI, projection,
                        "email_id=" + mEmailId + " AND pos=" + mAttachmentPosition, null, null);
                try {
                    cursor.moveToFirst();
                    // The stored long size is narrowed to int.
                    mTotalSize = (int)cursor.getLong(0);
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                Z7Logger.v(TAG, "Exception: " + e.toString());
            }

        }

        @Override
        public void transferProgressUpdate(int percentageComplete, int totalSize) {
            mTotalSize = totalSize; // needed for updating DB status 
            
            // The multiplication is done in long so large sizes don't overflow int, e.g.
            // 50,000,000 × 75 would exceed int, while /100 gives 37,500,000; 2000 bytes at 45%
            // gives 900.
            int newOffset = (int) (((long) totalSize * percentageComplete) / 100);
            // status 7: download in progress
            updateDB(newOffset, totalSize, 7);
            
            Bundle params = new Bundle();
            // The progress value sent is the computed byte offset, not the percentage.
            params.putInt("downloadProgress", newOffset);
            params.putInt("messageId", mEmailId);
            params.putInt("position", mAttachmentPosition);
            mConnectionContext.getCallbackHandler().dispatchCallback(
                    new Z7ServiceCallback(
                            Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS.getEventId(), 
                            params),
                            mConnectionContext.getClientId());
        }

        @Override
        public void transferFinished() {

            // The file is looked up again through the account's downloader, not taken from the
            // download call.
            String filePath = mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition).getAbsolutePath();
            // The parent of the files directory is the app's own data directory, used as the
            // prefix that marks private files.
            String appRootPath = mConnectionContext.getContext().getFilesDir().getParent();
            Uri uri;
            if (filePath.startsWith(appRootPath)) {
                // Files located in application root directory are not visible for other
                // applications and media scanner, so we should use the file provider
                // to allow access to these files. The parsed file path gets the
                // 'content://' scheme and the file provider authority so the
                // provider can serve the request.
                ContentValues values = new ContentValues();

                // The absolute path stays as the URI path, and only the scheme and authority are
                // replaced.
                uri = Uri.parse(filePath);
                uri = uri.buildUpon().scheme("content").authority("com.selnorel.Z7.provider.file").build();
                values.put("uri", uri.toString());
                mConnectionContext.getContext().getContentResolver().update(
                        Z7Content.Attachment.CONTENT_URI, values, ATTACHMENT_SELECTION, mSelectionArgs);    
            } else {
                // Files outside the app directory are passed to the media scanner, which scans
                // asynchronously once it connects.
                new MediaScannerNotifier(mConnectionContext.getContext(), filePath);
            }
            // The success report is made before the row is marked finished.
            mAccount.getReportFactory().createEmailReport().reportAttachmentDownloaded(
                    ReportStatus.OK,
                    mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition));

            // status 5: download finished
            updateDB(mTotalSize, mTotalSize, 5);

            // The same bundle is used for the finished callback below.
            Bundle params = new Bundle();
            params.putInt("messageId", mEmailId);
            params.putInt("position", mAttachmentPosition);
            mConnectionContext.getEventBroadcaster().broadcastEvent(
                    Z7DownloadAttachmentTask.getAttachmentIntent("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_COMPLETED", mAccount
                            .getAccountId(), mEmailId, mAccount.getAttachmentDownloader().getContentFile(mEmailId,
                            mAttachmentPosition).getName(), mAttachmentPosition, mAttachmentId),
                            mConnectionContext.getClientId());
            
            mConnectionContext.getCallbackHandler().dispatchCallback(
                    new Z7ServiceCallback(
                            Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED.getEventId(), 
                            params),
                            mConnectionContext.getClientId());
        }

        /**
         * A failure resets the offset to 0, reports FAIL, notifies the client and then deletes the
         * partial file.
         */
        @Override
        public void transferFailed() {

            // status 6: download failed
            updateDB(0, mTotalSize, 6);

            // The file is fetched once and reused for the report and the intent's file name.
            File contentFile = mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition);
            mAccount.getReportFactory().createEmailReport().reportAttachmentDownloaded(
                    ReportStatus.FAIL,
                    contentFile);

            Bundle params = new Bundle();
            params.putInt("messageId", mEmailId);
            params.putInt("position", mAttachmentPosition);
            mConnectionContext.getEventBroadcaster().broadcastEvent(
                    Z7DownloadAttachmentTask.getAttachmentIntent("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_FAILED", mAccount
                            .getAccountId(), mEmailId, contentFile.getName(), mAttachmentPosition, mAttachmentId),
                            mConnectionContext.getClientId());
            
            mConnectionContext.getCallbackHandler().dispatchCallback(
                    new Z7ServiceCallback(
                            Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED.getEventId(), 
                            params),
                            mConnectionContext.getClientId());

            // The file is deleted last, after the events have been sent.
            mAccount.getAttachmentDownloader().deleteContentFile(mAccount, mEmailId, mAttachmentPosition);
        }

        /**
         * A cancel writes the same row values as a failure but sends no report; it then notifies
         * the client and deletes the partial file.
         */
        @Override
        public void transferCanceled() {

            // status 6: download failed
            updateDB(0, mTotalSize, 6);

            Bundle params = new Bundle();
            params.putInt("messageId", mEmailId);
            params.putInt("position", mAttachmentPosition);
            mConnectionContext.getEventBroadcaster().broadcastEvent(
                    Z7DownloadAttachmentTask.getAttachmentIntent("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_CANCELED", mAccount
                            .getAccountId(), mEmailId, mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition)
                            .getName(), mAttachmentPosition, mAttachmentId), mConnectionContext.getClientId());
            
            mConnectionContext.getCallbackHandler().dispatchCallback(
                    new Z7ServiceCallback(
                        Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED.getEventId(), params),
                        mConnectionContext.getClientId());
            
            // The partial file is removed only after both notifications have gone out.
            mAccount.getAttachmentDownloader().deleteContentFile(mAccount, mEmailId, mAttachmentPosition);
        }

        /**
         * Updates every row matching the email id and position; the logged count is 0 when no such
         * row exists.
         */
        private void updateDB(int newOffset, int totalSize, int newStatus) {
            ContentValues cv = new ContentValues();

            cv.put("offset", newOffset);
            cv.put("size", totalSize);
            cv.put("status", newStatus);

            int numUpdated = mConnectionContext.getContext().getContentResolver().update(Z7Content.Attachment.CONTENT_URI, cv,
                    ATTACHMENT_SELECTION, mSelectionArgs);

            Z7Logger.v(TAG, "Updated offset for " + numUpdated + " records in Attachments (msgId=" + mEmailId + " pos="
                    + mAttachmentPosition + " offset=" + newOffset + " size=" + totalSize + ")");
        }
    }

}
