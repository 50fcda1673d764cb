/*
 * Connects the abstract downloader to AutomatedAttachmentDownloader for Z7 accounts. startDownload
 * runs the base class's initDownload, then passes the prepared attachment, the account, the mail's
 * native identifier from the mail data store, the prepared target file and the shared
 * random-access chunker provider on, together with the caller's handler and listener. Cancelling,
 * file lookup, deletion and listing active downloads are passed straight to static methods keyed
 * by account and message id/position.
 */
package com.pelvitec.Z7.service.attachment;

import android.os.Handler;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.datatransfer.AutomatedAttachmentDownloader;
import com.pelvitec.datatransfer.DataTransferListener;
import com.pelvitec.datatransfer.RandomAccessFileChunkerProvider;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.pim.Z7EmailData;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

/**
 * Z7 account attachment downloader implementation
 * 
 */
public class Z7AttachmentDownloaderImpl extends AttachmentDownloader {

    private static final String TAG = "Z7AttachmentDownloaderImpl";
    
    /**
     * Constructor
     * 
     * @param account Z7 account, used for finalizing downloads
     */
    public Z7AttachmentDownloaderImpl(Z7Account account) {
        super(account);
    }
      
    @Override
    public boolean startDownload(int messageId, int position, String pathForContent,
             Handler handler, DataTransferListener listener) {
              
        // Flag for success
        boolean result = false;

        if (initDownload(messageId, position, pathForContent)) {
       
            try {
                // result becomes true whenever this call returns without throwing; a
                // FileNotFoundException means the target could not be opened, and result then
                // stays false.
                AutomatedAttachmentDownloader.startDownloadIfNotAlreadyStarted(
                        messageId, position, mSyncAttachment, mAccount, getIdentifier(mMail), 
                        getContentFile(), RandomAccessFileChunkerProvider.getInstance(), handler, listener);
                result = true;
            } catch (FileNotFoundException e) {
                // The no-argument getContentFile returns the file prepared by initDownload, which
                // is non-null here because initDownload succeeded.
                Z7Logger.e(TAG, "Could not create download target: " + getContentFile().getName());
            }
        }

        return result;
    }
    
    @Override
    public void stopDownload(int messageId, int position) {
        // Any exception from cancelling is caught and logged, so stopDownload never throws to its
        // caller.
        try {
            AutomatedAttachmentDownloader.cancelDownloadMailAttachment(mAccount, messageId, position);
        } catch (Exception e) {
            Z7Logger.w(TAG, "Error canceling download", e);
            e.printStackTrace();
        }
    }

    @Override
    public File getContentFile(int messageId, int position) {
        return AutomatedAttachmentDownloader.getMailAttachmentFile(mAccount, messageId, position);
    }

    @Override
    public void deleteContentFile(final Z7Account account, final int messageId, final int position) {

        File file = AutomatedAttachmentDownloader.getMailAttachmentFile(account, messageId, position);

        // A null file means nothing is known for this message and position; a failed delete is
        // only logged.
        if (file != null && !file.delete()) {
            Z7Logger.w(TAG, "Failed to delete attachment file");
        }
    }

    /**
     * Get Identifier for mail item
     * 
     * @param mail mail whose native id is looked up
     * @return SDSyncItemIdentifier object
     */
    private SDSyncItemIdentifier getIdentifier(Z7EmailData mail) {
        
        // This is the same mail data store, under the same content id, that initDownload read the
        // mail from, so the mail passed in belongs to it.
        Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore) mAccount.getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);      
        return dataStore.getNativeId(mail);
    }

    @Override
    public Map<Integer, List<Integer>> getActiveDownloads() {
        return AutomatedAttachmentDownloader.getActiveDownloads(mAccount.getAccountId());
    }
}
