/*
 * Request map that names a transfer session by ID and a file within it by index. The setter takes
 * a primitive int and boxes it, so an index, once set, is never null.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/**
 * Implements the data structure for a file transfer inband data request.
 */
public class Z7FileTransferInbandDataRequest extends IntArrayMap
{
    
    public Z7FileTransferInbandDataRequest()
    {
        super();
    }
    
    /**
     *  Create a Z7FileTransferInbandDataRequest object from an IntArrayMap object
     */
    public Z7FileTransferInbandDataRequest(IntArrayMap map)
    {
        super(map);
    }
    
    
    // File Transfer session ID
    public String getSessionId()
    {
        return this.getString(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
    }

    public void setSessionId(String sessionId)
    {
        this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID, sessionId);
    }

    public boolean hasSessionId()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
    }
    
    // File Index 
    public Integer getFileIndex()
    {
            // Cast back to the Integer that setFileIndex boxed; other types under this key throw
            // ClassCastException.
            return (Integer) this.get(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX);
    }

    /**
     * A primitive int means there is no null case here, unlike the Integer setters in the cancel
     * request and status notification.
     */
    public void setFileIndex(int fileIndex)
    {
            this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX, new Integer(fileIndex));
    }

    public boolean hasFileIndex()
    {
            return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX);
    }
}
