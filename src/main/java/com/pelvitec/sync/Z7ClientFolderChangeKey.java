/*
 * Identifies a client folder change by its parent folder id and folder name. serialize and
 * deserialize move these two fields as a 4-byte int followed by a length-prefixed modified-UTF-8
 * string, so both methods must keep the same field order. equals compares both fields, and the
 * serialized value joins them with a colon.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7ClientFolderChangeKey implements Z7SyncItemChangeKey
{
    private int m_parentFolderId;
    private String m_folderName;
   
    /**
     * Leaves the id at 0 and the name null until deserialize or direct construction sets them.
     */
    public Z7ClientFolderChangeKey()
    {	    	
    }
    
    public Z7ClientFolderChangeKey(int nParentFolderId, String FolderName)
    {
    	m_parentFolderId = nParentFolderId;
    	m_folderName = FolderName;    
    }	    
    
    public Z7Result deserialize(InputStream in) 
    {
        Z7Result retcode;
        try
        {        
        	DataInputStream dis = new DataInputStream(in);
        	// If readInt succeeds but readUTF then fails, the parent id has already been
        	// overwritten while the name keeps its old value, and the caller only gets Z7_E_FAIL.
        	m_parentFolderId	= dis.readInt();
        	m_folderName		= dis.readUTF();
        	retcode = Z7Result.Z7_OK;
        }
        catch(IOException e)
        {
            retcode = Z7Result.Z7_E_FAIL;
        }
        return retcode;
    }

    public boolean equals(Z7SyncItemChangeKey identifier) 
    {
        boolean fReturn = false;
        
        // Returns true only for another Z7ClientFolderChangeKey whose parent id and name both
        // match; null or any other key type gives false.
        if (identifier != null && identifier instanceof Z7ClientFolderChangeKey)
        {
        	Z7ClientFolderChangeKey key = (Z7ClientFolderChangeKey)identifier;
        	
            if(key.m_parentFolderId == m_parentFolderId 
            		&& key.m_folderName.equals(m_folderName))
            {            
                fReturn = true;
            }
        }
        
        return fReturn;
    }

    public String getSerializedValue() 
    {
        // For example, parent id 12 and name "Inbox" give "12:Inbox".
        return  m_parentFolderId + ":" + m_folderName;
    }

    public Z7Result serialize(OutputStream out) 
    {
        Z7Result retcode;
        try
        {
        	DataOutputStream dos = new DataOutputStream(out);
        	dos.writeInt(m_parentFolderId);
        	dos.writeUTF(m_folderName);
        	retcode = Z7Result.Z7_OK;
        }
        catch(IOException e)
        {
            retcode = Z7Result.Z7_E_FAIL;
        }
        return retcode;
    }
}
