/*
 * Request map asking to cancel a file transfer. It names the session, the receiving user and
 * resource, and a timestamp, and it can also name the index of one file in the session. Each field
 * has a getter, a setter and a presence check over its own constants key. The file index setter
 * ignores null, so a missing index is shown by the key being absent.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.Date;

/**
 * Implements the data structure for a file transfer cancel request.
 */
public class Z7FileTransferCancelRequest extends IntArrayMap
{
    public Z7FileTransferCancelRequest()
    {
        super();
    }
    
    /**
     *  Create a Z7FileTransferCancelRequest object from an IntArrayMap object
     */
    public Z7FileTransferCancelRequest(IntArrayMap map)
    {
        super(map);
    }
    
    
    // File Transfer session ID
    public String getSessionId()
    {
        // The session ID is the one value that ties this cancel to an invite, inband data or
        // status message with the same ID.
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
    
    // To user ID
    public String getToUserId()
    {
        return this.getString(Z7Constants.Z7_KEY_IM_TO_USER_ID);
    }

    public void setToUserId(String userId)
    {
        this.put(Z7Constants.Z7_KEY_IM_TO_USER_ID, userId);
    }

    public boolean hasToUserId()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_TO_USER_ID);
    }
    
    // To resource
    public String getToResource()
    {
        return this.getString(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
    }

    public void setToResource(String resource)
    {
        this.put(Z7Constants.Z7_KEY_IM_TO_RESOURCE, resource);
    }

    public boolean hasToResource()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
    }
    
    // Timestamp as a Date
    public Date getTimestamp()
    {
        // Stored as a Date object and cast back, so any other type under the timestamp key throws
        // ClassCastException.
        return (Date) this.get(Z7Constants.Z7_KEY_IM_TIMESTAMP);
    }

    public void setTimestamp(Date timestamp)
    {
        this.put(Z7Constants.Z7_KEY_IM_TIMESTAMP, timestamp);
    }

    public boolean hasTimestamp()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_TIMESTAMP);
    }
    
    // File Index 
    public Integer getFileIndex()
    {
            // Returns the boxed Integer rather than an int; unboxing it is left to the caller.
            return (Integer) this.get(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX);
    }

    public void setFileIndex(Integer fileIndex)
    {
            // A null index is skipped instead of stored. For example, setFileIndex(2) followed by
            // setFileIndex(null) still reads 2, and hasFileIndex stays true.
            if(fileIndex != null)
            this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX, fileIndex);
    }

    public boolean hasFileIndex()
    {
            return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX);
    }
}
