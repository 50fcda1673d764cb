/*
 * Extends the entity contract for responses with stream access, its length, and consumeContent.
 */
package com.pelvitec.eas.network;

import java.io.InputStream;

public interface EasInputEntity extends EasEntity {
    public InputStream getInputStream() throws EasConnectorException;
    
    public void consumeContent() throws EasConnectorException;
    
    public long getInputStreamLength();
}
