/*
 * Request map inviting a user to a file transfer. It carries the session ID, the sender's and
 * receiver's user ID and resource, a timestamp, and a list of files. Each file is kept as a
 * one-entry ArrayMap whose key is the name and whose value is the size. addFile builds the list on
 * first use, and the indexed getters read it back with bounds checks. Those getters return null or
 * -1 instead of throwing when the index or entry is missing.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the data structure for a file transfer invite request.
 */
public class Z7FileTransferInviteRequest extends IntArrayMap
{
    
    public Z7FileTransferInviteRequest()
    {
        super();
    }
    
    public Z7FileTransferInviteRequest(IntArrayMap map)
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

    // From user ID
    public String getFromUserId()
    {
        return this.getString(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }

    public void setFromUserId(String userId)
    {
        this.put(Z7Constants.Z7_KEY_IM_FROM_USER_ID, userId);
    }

    public boolean hasFromUserId()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
    }

    // From resource
    public String getFromResource()
    {
        return this.getString(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
    }

    public void setFromResource(String resource)
    {
        this.put(Z7Constants.Z7_KEY_IM_FROM_RESOURCE, resource);
    }

    public boolean hasFromResource()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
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
        // Cast from get, so a value under the timestamp key that is not a Date throws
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
    
    // File list: each entry maps a file name to its size
    public Z7Result addFile(String fileName, int fileSize)
	{
		// Never changed below, so every call returns Z7_OK.
		Z7Result status = Z7Result.Z7_OK;
		
		// Reads the list stored by an earlier addFile call, if one exists.
		List fileList =  this.getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);
		
		// On the first call there is no list yet, so one is created and stored under the file-list
		// key before the first entry is appended.
		if(fileList == null){
			fileList = new ArrayList();
			this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST, fileList);
		}

		// A new one-entry map is made per file. Duplicate names therefore become separate list
		// entries instead of overwriting each other.
		ArrayMap file = new ArrayMap();
		file.put(fileName, new Integer(fileSize));
		// Appends in call order, which fixes each file's index. For example, addFile("a.txt", 120)
		// then addFile("b.png", 40) puts b.png at index 1.
		fileList.add(file);

		return status;
	}
	
	public boolean hasFile() {
    	// Tests only whether the list key exists, not how many files it holds.
    	return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);
    }
	
	public int getNumberOfFile() {
		List fileList =  this.getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);
		// Returns 0 when no list is stored. After the two addFile calls above it returns 2.
		return (fileList == null)? 0:fileList.size(); 
	}
	
	public String getFileName(int index) {
		String name = null;
		List fileList =  this.getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);
		
		// Guards both ends of the range. For example, getFileName(-1) or getFileName(2) on a
		// two-file list returns null.
		if(fileList != null && index >= 0 && index < fileList.size()){
			ArrayMap  file = (ArrayMap)fileList.get(index);
			
			// An empty entry also yields null, because the name is the entry's first key.
			if(file.size() != 0)
				name = (String)file.getKeyAt(0);		
		}
		return name;
	}
	
	public int getFileSize(int index) {
		// -1 is the result when the index is out of range or the entry is empty.
		int size = -1;
		List fileList =  this.getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);
		
		if(fileList !=null && index >=0 && index < fileList.size()){
			ArrayMap  file = (ArrayMap)fileList.get(index);
			
			// Unboxes the Integer stored by addFile. For example, getFileSize(1) returns 40 after
			// the calls above.
			if(file.size() != 0)
				size = (Integer)file.getAt(0);		
		}
		// Callers should treat -1 as "no such file". A real size of -1 passed to addFile would
		// read the same way.
		return size;
	}
    

}
