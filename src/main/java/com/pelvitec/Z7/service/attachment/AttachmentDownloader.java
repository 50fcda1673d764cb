package com.pelvitec.Z7.service.attachment;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.datatransfer.DataTransferListener;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.util.IntArrayMap;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for attachment downloading.<br>
 * Implemented by specific classes for each server type (Z7 or EAS).<br>
 * <p/>
 * Usage:<br>
 * <ul>
 * <li>If you make a call to <code>getContentFile</code> first, it will be replaced if you call <code>initDownload</code> with new message/attachment id. </li>
 * <li>Content files can be deleted by using <code>deleteContentFile</code>.</li> 
 * </ul>
 * 
 */
public abstract class AttachmentDownloader {

    /**
     * Used as the log tag for every message written from this base class.
     */
    private static final String TAG = "AttachmentDonloader";
    
    /** Reference to account to which attachment belong to */
    protected Z7Account mAccount;
        
    /** Mail object for attachment download */
    protected Z7EmailData mMail;

    /** SyncAttachment object for attachment download */
    protected Z7SyncAttachment mSyncAttachment;
    
    /** Store file object into a member variable since it is initialized 
     * only once and used many times */
    private File mContentFile;

    /**
     * Get attachment download manager for this account type
     * 
     * @param account Account, used for finalizing downloads
     */
    public AttachmentDownloader(Z7Account account) {
        mAccount = account;        
    }

    /**
     * Start the download of the attachment
     * 
     * @param messageId message local id from user interface side
     * @param position attachment position
     * @param pathForContent path where the file should be stored
     * @param handler Message handler to send messages back to UI (temp)
     * @param listener listener for feedback
     * @return true if download started, false otherwise
     */
    public abstract boolean startDownload(int messageId, int position, String pathForContent, Handler handler,
            DataTransferListener listener);
    
    /**
     * Stop active download
     * 
     * @param messageId message local id from user interface side
     * @param position attachment position
     */
    public abstract void stopDownload(int messageId, int position);
    
    /**
     * Get attachment content file (do not forget File.exist() check)
     * 
     * @param messageId Message id
     * @param position attachment position on the message 
     * @return File object for attachment
     */
    public abstract File getContentFile(int messageId, int position);

    /**
     * Delete attachment content file
     * 
     * @param account login data
     * @param messageId message id
     * @param position attachment position
     */
    public abstract void deleteContentFile(Z7Account account, int messageId, int position);
    
    /**
     * Get map of active downloads.<br>
     * Key is message id, value content is list of attachment ids
     * @return map of active downloads
     */
    public abstract Map<Integer,List<Integer>> getActiveDownloads();
    
    /**
     * Get content file prepared by <code>initDownload</code>.
     * 
     * @return file object (with or without existing file)
     */
    protected final File getContentFile() {
        return mContentFile;
    }
 
    /**
     * Delete content file
     * 
     * This should be thought carefully since content file can also be in use at the moment
     */
    public final void deleteContentFile() {
        // Does nothing until initDownload has produced a content file. A failed delete is only
        // logged and never thrown to the caller.
        if (mContentFile != null) {

            if (! mContentFile.delete()) {
                Z7Logger.w(TAG, "Failed to delete content file");
            }
        }
    }
    
    /**
     * Initialize download
     * Fetch mail and attachment objects from caches
     * Create file object for content file
     * 
     * @param messageId local message id
     * @param position attachment position
     * @param pathForContent external storage root (can be modified, because external folder can be mapped)
     * @return true if init is successful, false otherwise
     */
    protected final boolean initDownload(int messageId, int position, String pathForContent) {
        
        boolean result = false;
        
        // Each step below runs only if the one before gave a non-null result. If the mail lookup
        // fails, mSyncAttachment and mContentFile keep their values from an earlier call.
        mMail = getZ7EmailData(messageId, position);
        
        if (mMail != null) {
            
            // getZ7EmailData has already checked that position is below the attachment list size.
            mSyncAttachment = getSyncAttachment(position, mMail);
            
            if (mSyncAttachment != null) {
                
                mContentFile = getContentFile(mSyncAttachment.getFilename(), pathForContent);
                
                if (mContentFile != null) {
                    result = true;
                }
            }
        }
        
        return result;
    }

    /**
     * Helper function to get Z7SyncAttachment object representing
     * the attachment to be downloaded
     * 
     * @param position attachment position on message
     * @param mail Z7 object
     * @return Z7SyncAttachment object for download
     */
    private Z7SyncAttachment getSyncAttachment(int position, Z7EmailData mail) {
        // Wraps the raw attachment map for this position. No range check happens here because the
        // caller's mail lookup does it.
        return new Z7SyncAttachment((IntArrayMap) mail.getAttachmentList().get(position));
    }
    
    /**
     * Fetch EmailData object from the E-mail cache to be used for download
     * 
     * @param messageId local message id
     * @param position attachment position
     * @return Z7EmailData object or null if mail doesn't exit
     */
    private Z7EmailData getZ7EmailData(int messageId, int position) {       
        // get cached email data (data store 256 holds mail)
        Z7ClientMailSyncDataStore dStore = (Z7ClientMailSyncDataStore) mAccount.getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
        Z7EmailData mail = dStore.getMail(messageId);

        // A missing mail is logged as a warning. A mail without attachments, or with too few of
        // them for this position, is logged as an error. Both cases return null.
        if (mail == null) {
            Z7Logger.w(TAG, "Can't download mail attachment because mail is null");
            return null;
        } else if (!mail.hasAttachments() || mail.getAttachmentList().size() <= position) {
            Z7Logger.e(TAG, "attachment position wrong or missing ");
            return null;
        }

        return mail;
    }

    /**
     * Get content file (external) for attachment.
     * Including all the steps needed to figure out path and name carefully
     * 
     * @param originalFileName original filename 
     * @param pathForContent external storage root (can be modified, because external folder can be mapped)
     * @return file object (with or without existing file)
     */
    private File getContentFile(String originalFileName, String pathForContent) {
        File result = null;

        
        // First check whether we have media
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Z7Logger.e(TAG, "Media state wrong : " + Environment.getExternalStorageState());
            return result;
        } 
        String path = null;
        String name = null;
        
        // With no path given, the file goes to the external storage root under the attachment's
        // base name.
        if (pathForContent == null) {
            path = Environment.getExternalStorageDirectory().toString();
            name = getBaseName(originalFileName);
        } else {
            
            if (pathForContent.startsWith("file://")) {               
            
                // Parse Uri into path (all except last item) and name (last item)
                Uri picturesUri = Uri.parse(pathForContent);
                List<String> segments = picturesUri.getPathSegments(); 
                StringBuilder pathBuff = new StringBuilder();
                pathBuff.append(File.separator);
                // size is one less than the segment count so that the last segment, the name, is
                // left out of the folder path.
                for (int i = 0, size = segments.size() - 1; i < size; i++) {
                    pathBuff.append(segments.get(i)).append(File.separator);     
                }
                name = segments.get(segments.size() - 1);
                path = pathBuff.toString();
                
            } else {
                // Assume this is correct path
                path = pathForContent;
                name = getBaseName(originalFileName);
                
            }
        }
        // Rejects missing names and names that would make the file the folder itself or its parent
        // instead of a file inside it.
        if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            Z7Logger.e(TAG, "Invalid attachment file name");
            return result;
        }
        result = new File(path, name);
        
        return result;
    }

    /**
     * Get the last name component of an attachment file name
     * 
     * @param fileName file name as given in the attachment
     * @return file name without any directory part
     */
    private static String getBaseName(String fileName) {
        // A null name stays null. This is the only case that does not return a string.
        if (fileName == null) {
            return null;
        }
        // Backslashes count as separators too, so "a\\b/c.txt" and "a/b\\c.txt" both give "c.txt".
        // A name ending in a separator gives "".
        String name = fileName.replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
