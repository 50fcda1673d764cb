/*
 * Fills in the content of an email's attachments from locally stored files. For one local email id
 * it queries attachment rows that have a uri. Each row is matched to the first still-unmatched
 * attachment with the same file name. A stream for the row's uri then gives that attachment its
 * size, content stream and generated content id. Attachments with no matching row are left
 * unchanged.
 */
package com.pelvitec.Z7.service.eas.entity;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.UriUtilities;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttachmentUtils {
    public static final String SELECTION = "email_id=? AND uri not null";
    private static final String TAG = "AttachmentUtils";

    private static final String[] PROJECTION = { "file_name", "uri" };

    public static void setAttachmentsContent(EmailMessage email, Context c, int z7EmailId) {
        String emailId = String.valueOf(z7EmailId);

        List<Attachment> originalAttachments = email.getAttachments();
        if (originalAttachments == null || originalAttachments.size() == 0) {
            return;
        }

        // A copy is used so that matched attachments can be removed without changing the email's
        // own list. Each attachment is matched at most once, so duplicate file names pair with
        // rows in query order.
        List<Attachment> attachments = new ArrayList<Attachment>(originalAttachments);

        Cursor cursor = c.getContentResolver().query(Z7Content.Attachment.CONTENT_URI, PROJECTION, SELECTION,
                        new String[] { emailId }, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String fileName = cursor.getString(0);
                    String uri = cursor.getString(1);

                    Iterator<Attachment> iterator = attachments.iterator();
                    while (iterator.hasNext()) {
                        Attachment attachment = iterator.next();
                        if (fileName.equals(attachment.mFileName)) {
                            try {
                                InputStream fileInput = getFileInput(c, uri);

                                // The size is whatever available() reports on the freshly opened
                                // stream.
                                attachment.setSize(fileInput.available());
                                attachment.setContentStream(fileInput);
                                attachment.genereteContentId();
                            } catch (IOException e) {
                                // On an IOException, which includes a missing file, the attachment
                                // keeps no content but is still removed below. It is not retried
                                // against a later row.
                                Z7Logger.e(TAG, "setAttachmentsContent", e);
                            }

                            iterator.remove();
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private static InputStream getFileInput(Context c, String uri) throws FileNotFoundException {
        InputStream fileInput;

        // File URIs are opened directly, and content URIs go through the resolver after decoding.
        // Any other string is treated as the name of a file in the app's private storage.
        if (UriUtilities.isFileUri(uri)) {
            fileInput = new FileInputStream(UriUtilities.fileFromUri(uri));
        } else if (UriUtilities.isContentUri(uri)) {
            fileInput = c.getContentResolver().openInputStream(UriUtilities.getDecodedUri(uri));
        } else {
            fileInput = c.openFileInput(uri);
        }

        return fileInput;
    }
}
