/*
 * Connects the abstract downloader to the EAS adapter. startDownload first runs the base class's
 * initDownload to load the mail, the attachment and the target file. It then passes the
 * attachment's content location, size and target file to EASAttachmentDownloader, and ignores the
 * handler. Stopping, file lookup, deletion and listing active downloads are passed straight to
 * static adapter methods keyed by account id, message id and position, so they don't need
 * initDownload to have run.
 */
package com.pelvitec.Z7.service.attachment;

import android.os.Handler;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EASAttachmentDownloader;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.datatransfer.DataTransferListener;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * EAS account attachment downloader
 */
public class EASAttachmentDownloaderImpl extends AttachmentDownloader {

    /**
     * Constructor
     * 
     * @param account Account, used for finalizing downloads
     */
    public EASAttachmentDownloaderImpl(EASAccount account) {
        // The constructor accepts only an EASAccount, which is what makes the later cast of
        // mAccount back to EASAccount in startDownload hold.
        super(account);
    }
    
    @Override
    public boolean startDownload(int messageId, int position,
                               String pathForContent,
                               Handler handler, DataTransferListener listener) {

        // Flag for success
        boolean result = false;

        if (initDownload(messageId, position, pathForContent)) {
            
            // The full size is preferred; a zero or negative full size falls back to the estimate,
            // e.g. fullSize 0 and estSize 20480 passes 20480 to the adapter.
            int size = mSyncAttachment.getDataInfo().getFullSize();
            if (size <= 0) {
                size = mSyncAttachment.getDataInfo().getEstSize();
            }
            
            // Start the download operation in EAS adapter
            result = EASAttachmentDownloader.startDownload((EASAccount) mAccount, messageId, 
                    position, mSyncAttachment.getContentLocation(), size, getContentFile(),
                    listener);
        }

        // Stays false when initDownload fails (mail missing, position out of range, media not
        // mounted, invalid name); otherwise it is whatever the adapter returned.
        return result;
    }
    
    @Override
    public void stopDownload(int messageId, int position) {
        EASAttachmentDownloader.cancelDownload(mAccount.getAccountId(), messageId, position);
    }

    @Override
    public File getContentFile(int messageId, int position) {
        return EASAttachmentDownloader.getMailAttachmentFile(mAccount, messageId, position);
    }

    @Override
    public void deleteContentFile(Z7Account account, int messageId, int position) {
        // The file is looked up with the passed account rather than mAccount; a null file means
        // nothing is deleted, and the result of delete is not checked.
        File file = EASAttachmentDownloader.getMailAttachmentFile(account, messageId, position);
        
        if (file != null) {
            file.delete();
        }
    }

    @Override
    public Map<Integer, List<Integer>> getActiveDownloads() {
        return EASAttachmentDownloader.getActiveDownloads(mAccount.getAccountId());
    }
}
