/*
 * Holds one message attachment's metadata in public fields, plus an optional stream for its body.
 * The setters assign fields directly with no checks. getExtension derives a file extension from
 * mFileName, and genereteContentId assigns a random content id. mFlags is a bit field read with
 * the FLAG_ constants.
 */
package com.pelvitec.eas.protocol.entity;

import java.io.InputStream;
import java.util.UUID;

public class Attachment {
    /**
     * Bit 0 of mFlags; test it with (mFlags & FLAG_ICS_ALTERNATIVE_PART) != 0.
     */
    public static final int FLAG_ICS_ALTERNATIVE_PART = 1 << 0;

    public String mFileName;
    public String mMimeType;
    public long mSize;
    public String mContentId;
    public String mContentUri;
    public long mMessageKey;
    public String mLocation;
    public String mEncoding;
    public String mContent;
    // Bit field flags
    public int mFlags;
    public boolean mIsDownloaded;

    /**
     * Kept exactly as passed to setContentStream; nothing in this class reads or closes it.
     */
    private InputStream mContentStream;

    public InputStream getContentStream() {
        return mContentStream;
    }

    public void setContentStream(InputStream inputStream) {
        mContentStream = inputStream;
    }

    public void setEncoding(String string) {
        mEncoding = string;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setFileName(String string) {
        mFileName = string;
    }


    public void setLocation(String string) {
        mLocation = string;
    }

    public void setMimeType(String string) {
        mMimeType = string;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * @return the contentId
     */
    public String getContentId() {
        return mContentId;
    }

    /**
     * @param contentId
     *            the contentId to set
     */
    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    @Override
    public String toString() {
        // mContent, mIsDownloaded and the content stream are not included in this string.
        return "[" + mFileName + ", " + mMimeType + ", " + mSize + ", " + mContentId + ", " + mContentUri
            + ", " + mMessageKey + ", " + mLocation + ", " + mEncoding + ", " + mFlags + ", ]";
    }

    public void genereteContentId() {
        // Replaces any existing content id with a new random UUID on every call.
        mContentId = UUID.randomUUID().toString();
    }

    public String getExtension() {
        if (mFileName != null && mFileName.length() > 0) {
            // lastIndexOf finds the final dot, so "a.tar.gz" gives "gz". A name ending in a dot
            // gives "", and a name without a dot falls through to "".
            int dotPos = mFileName.lastIndexOf('.');
            if (dotPos >= 0) {
                return mFileName.substring(dotPos + 1);
            }
        }
        return "";
    }
    
}
