/*
 * A request body holding a String. getContent returns the string unchanged, and getContentLength
 * reports 0 whatever the string's length.
 */
package com.pelvitec.eas.network;

public class EasStringEntity implements EasEntity {

    private String mContent;
    
    public EasStringEntity(String content) {
        mContent = content;
    }
    
    public Object getContent() {
        return mContent;
    }
    
    public long getContentLength() {
        return 0; // 0 means unknown length
    }
}
