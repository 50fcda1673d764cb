/*
 * Static helpers that open an email attachment already on the device, or build the intent that
 * leads to downloading it. isDownloadNeeded is the main entry. For a ready attachment it resolves
 * a MIME type and checks with canLaunchAttachment that some activity accepts a VIEW intent. If one
 * does, it opens the file through viewAttachment, and it clears the attachment's downloading
 * notification either way. getDownloadIntent returns an intent for AttachmentDetailsActivity only
 * for folders that Utility.isSyncFolder accepts. The class holds no state, and its private
 * constructor keeps it from being instantiated.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.AttachmentDetailsActivity;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.notifications.Z7Notification;
import com.pelvitec.Z7.app.notifications.Z7NotificationManager;
import com.pelvitec.Z7.common.pim.AttachmentData;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;

public class AttachmentUtil {
    private static final String TAG = "AttachmentUtil";
    
    private AttachmentUtil() { }
    
    /**
     * Builds the same VIEW intent with the DEFAULT category that viewAttachment sends, and lets
     * Utility.canLaunchIntent decide whether it can be started.
     */
    public static boolean canLaunchAttachment(Context context, String uri, String mimeType) {
        Uri contentUri = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(contentUri, mimeType);

        return Utility.canLaunchIntent(context, intent);
    }
    
    public static void viewAttachment(Activity activity, AttachmentData attachment, String fileContentType) {
        Uri uri = Uri.parse(attachment.getContentUri());
        // The content URI is treated as a file path, so the existence check only works for URIs
        // whose path names a local file.
        File attachmentFile = new File(uri.getPath());
        if (!attachmentFile.exists()) {
            Z7Logger.d(TAG, "Attempt to view non-existing file: " + uri);
            
            // The attachment's file name replaces the "{0}" placeholder in the localized message,
            // and the method returns without sending any intent.
            Toast t = Toast.makeText(activity, activity.getString(R.string.file_not_found).replace("{0}", attachmentFile.getName()), Toast.LENGTH_LONG);
            t.show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, fileContentType);
        // Only for the "text/x-vnote" type is the URI also put in EXTRA_STREAM, besides being set
        // as the intent data.
        if (fileContentType.equals("text/x-vnote")) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // If no activity handles the intent, the failure is logged and shown as a toast instead of
        // crashing the caller.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Z7Logger.i(TAG, "Activity not found for opening attachment '" + uri + "' from file " + attachmentFile + " with intent " + intent);
            
            String err = activity.getString(R.string.noAttachmentViwer) + " " + attachmentFile.getName();

            Toast t = Toast.makeText(activity, err, Toast.LENGTH_LONG);
            t.show();
        }
    }
    
    public static void removeAttachmentNotification(Context context, EmailData msgData, AttachmentData attachment) {
        // A null msgData leaves any notification in place; the account id comes from the message,
        // and the attachment id is narrowed to int to use as the notification id.
        if (msgData != null) {
            Z7NotificationManager notificationService = Z7NotificationManager.getInstance(context.getApplicationContext());
            notificationService.removeNotification(msgData.getAccountId(), Z7Notification.NotificationType.DOWNLOADING,
                    (int) attachment.getId());
        }
    }
    
    public static boolean isDownloadNeeded(Activity activity, EmailData msgData, AttachmentData attachment) {
        boolean downloadNeeded = true;

        // An attachment that is not ready always needs a download, so the method returns true
        // without opening anything.
        if (attachment.isReady()) {
            String fileName = attachment.getFileName();
            // Takes the text after the last dot, for example "report.pdf" gives "pdf". A name with
            // no dot gives lastIndexOf of -1, so the whole name is used as the extension.
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();

            String mime = mimeMap.getMimeTypeFromExtension(ext);
            // When the extension is unknown to MimeTypeMap, the attachment's own MIME type is
            // used.
            if (TextUtils.isEmpty(mime)) {
                mime = attachment.getMimeType();
            }

            boolean canLaunchAttachment = canLaunchAttachment(activity, attachment.getContentUri(), mime);
            if (canLaunchAttachment) {
                viewAttachment(activity, attachment, mime);
                downloadNeeded = false;
            }
            // The downloading notification is removed for every ready attachment, whether or not a
            // viewer was found.
            removeAttachmentNotification(activity, msgData, attachment);
        }

        // True means the caller still has to fetch the attachment: either it is not ready, or no
        // app can open it.
        return downloadNeeded;
    }
    
    /**
     * msgData must be non-null because its account id is read first. The result is null when the
     * folder is not a sync folder, so callers must check for null.
     */
    public static Intent getDownloadIntent(Activity activity, EmailData msgData, AttachmentData attachment, int specialFolderId) {
        Intent fwd = null;

        int accountId = msgData.getAccountId();

        ClientApplication mApp = (ClientApplication) activity.getApplication();
        ActivityApiResolver mApi = mApp.getApiResolver(activity);

        boolean launchDetails = Utility.isSyncFolder(activity, mApi, accountId, msgData.getFolderId(), specialFolderId);
            
        if (launchDetails) {
            fwd = new Intent(activity, AttachmentDetailsActivity.class);
            fwd.putExtra("attachment_id", (int) attachment.getId());
            fwd.putExtra("account_id", accountId);
            fwd.putExtra("folder_special_id", specialFolderId);
            // REORDER_TO_FRONT brings an existing AttachmentDetailsActivity to the front instead
            // of stacking a new one.
            fwd.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        return fwd;
    }
}
