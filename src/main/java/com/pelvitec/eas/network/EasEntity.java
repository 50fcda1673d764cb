/*
 * The request body contract: an opaque content object and its reported length.
 */
package com.pelvitec.eas.network;

public interface EasEntity {
    
    public Object getContent() throws EasConnectorException;
    
    public long getContentLength();
}
