/*
 * A request body that wraps an InputStream with a length supplied by the caller. EasHttpUtils
 * passes available(), or -1 when that call fails. The stream itself is returned as is.
 */
package com.pelvitec.eas.network;

import java.io.InputStream;

public class EasInputStreamEntity implements EasEntity {
    
    private InputStream mContent;
    private long mContentLength;
    
    public EasInputStreamEntity(InputStream content, long contentLength) {
        mContent = content;
        mContentLength = contentLength;
    }
    
    public long getContentLength() {
        return mContentLength;
    }
    
    public Object getContent() {
        return mContent;
    }
}
