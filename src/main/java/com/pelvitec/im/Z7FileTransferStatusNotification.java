/*
 * Notification map that reports the state of a file transfer session. It carries an optional
 * Z7Error, the session ID and an optional file index. It has only a no-argument constructor, so it
 * starts empty and is filled through its setters.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

/**
 * Implements the data structure for a file transfer status notification.
 */
public class Z7FileTransferStatusNotification extends IntArrayMap
{
	public Z7FileTransferStatusNotification()
	{
		super();
	}
	
	public Z7Error getError() {
		// Calls the inherited keyed getError with the error key, so callers never need the key.
		return this.getError(Z7Constants.Z7_KEY_IM_ERROR);
	}
	
	public void setError(Z7Error error) {
		this.put(Z7Constants.Z7_KEY_IM_ERROR, error);
	}
	
	public boolean hasError() {
		// Key presence is the only test; the stored error's contents are not inspected.
		return this.containsKey(Z7Constants.Z7_KEY_IM_ERROR);
	}
	
	// File Transfer session ID
	public String getSessionId() {
		return this.getString(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
	}
	
	public void setSessionId(String sessionId) {
		this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID, sessionId);
	}
	
	public boolean hasSessionId() {
		return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
	}
	
	// File Index 
    public Integer getFileIndex() {
            // Returns the boxed Integer, cast from get; unboxing is left to the caller.
            return (Integer) this.get(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX);
    }

    public void setFileIndex(Integer fileIndex) {
            // A null index is ignored, so an index set earlier survives a later
            // setFileIndex(null).
            if(fileIndex != null)
            this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX, fileIndex);
    }

    public boolean hasFileIndex() {
            return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILE_INDEX);
    }
}
