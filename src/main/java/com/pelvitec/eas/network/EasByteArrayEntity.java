/*
 * Wraps a byte array as a request body. getContent returns that same array, and the reported
 * length is 0 whatever the array's size.
 */
package com.pelvitec.eas.network;

public class EasByteArrayEntity implements EasEntity {
    
    private byte[] mContent;
    
    public EasByteArrayEntity(byte[] data) {
        mContent = data;
    }
    
    public Object getContent() {
        return mContent;
    }
    
    public long getContentLength() {
        return 0; // 0 for unknown length
    }
}
