/*
 * Holds one attachment row read from a cursor built with PROJECTION and judges whether the
 * attachment's local file is ready to use. The constructor copies columns by fixed position into
 * fields. isReady combines the stored status with a file check against the estimated size, and
 * that check is also callable on its own.
 */
package com.pelvitec.Z7.common.pim;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class AttachmentData {
    /**
     * The constructor reads columns by position, so the order of these entries must match the
     * indexes it uses; index 1 is never read.
     */
    static final String[] PROJECTION =
        { "_id", // 0
        "file_name", // 1
        "size", // 2
        "est_size", // 3
        "uri", // 4
        "mime_type", // 5
        "file_name", // 6
        "pos", // 7
        "content_id", // 8
        "status", // 9
        "display_name" // 10
                };

    private long m_id;
    private String m_uri;
    private long m_size;
    private long m_estimatedSize;
    private String m_mimeType;
    private String m_fileName;
    private String m_displayName;
    private int m_position;
    private String m_contentId;
    private int m_status;

    /**
     * The cursor must already be positioned on a row; nothing here moves it.
     */
    public AttachmentData(Cursor cursor) {
        // Create the data from the attachment cursor
        m_id = cursor.getLong(0);
        m_size = cursor.getLong(2);
        m_estimatedSize = cursor.getLong(3);
        m_uri = cursor.getString(4);
        m_mimeType = cursor.getString(5);
        m_fileName = cursor.getString(6);
        m_status = cursor.getInt(9);
        String displayName = cursor.getString(10);
        // A null or empty display name falls back to the file name, so the display name is null
        // only when both columns are.
        m_displayName = TextUtils.isEmpty(displayName) ? m_fileName : displayName;
        m_position = cursor.getInt(7);
        m_contentId = cursor.getString(8);
    }

    public long getId() {
        return m_id;
    }

    public String getContentUri() {
        return m_uri;
    }

    public long getSize() {
        return m_size;
    }

    public long getEstimatedSize() {
        return m_estimatedSize;
    }

    public String getMimeType() {
        return m_mimeType;
    }

    public String getFileName() {
        return m_fileName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public int getPosition() {
        return m_position;
    }

    public String getContentId() {
        return m_contentId;
    }

    public void setStatus(int status) {
        m_status = status;
    }

    public int getStatus() {
        return m_status;
    }

    /**
     * Requires a status of 1 through 5 and a local file whose length equals the estimated size,
     * not the size column. For example, an estimated size of 2048 with a 2048-byte readable file
     * passes, while a 2047-byte file fails.
     */
    public boolean isReady() {
        return (m_status == 5
                || m_status == 4
                || m_status == 1
                || m_status == 3
                || m_status == 2)
                && isAttachmentCorrectSize(m_uri, m_estimatedSize);
    }

    /**
     * Takes the path component of the URI string and checks the file it names. An empty or null
     * URI, a negative expected size such as -1, a missing or unreadable file, or any length
     * mismatch all yield false.
     */
    public static boolean isAttachmentCorrectSize(String uri, long expectedSize) {
        boolean result = false;
        if (!TextUtils.isEmpty(uri)) {
            Uri localUri = Uri.parse(uri);
            String path = localUri.getPath();
            File file = new File(path);

            if (expectedSize >= 0 && file.exists() && file.canRead() && file.length() == expectedSize) {
                result = true;
            }
        }

        return result;
    }
}
