/*
 * A request body backed by a file. getContent returns the File itself, and the length is read from
 * the file on each call.
 */
package com.pelvitec.eas.network;

import java.io.File;

public class EasFileEntity implements EasEntity {
    private File mFile;
    
    public EasFileEntity(File f) {
        mFile = f;
    }
    
    public Object getContent() throws EasConnectorException {
        return mFile;
    }

    public long getContentLength() {
        return mFile.length();
    }
}
