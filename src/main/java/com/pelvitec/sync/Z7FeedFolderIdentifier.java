package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Z7FeedFolderIdentifier object is used to identify a feed folder.
 * <p>
 * A Z7FeedFolderIdentifier consists of:
 * <ul>
 * <li> the unique numeric ID (UID) of the folder, and
 * <li> the folder's URL (the ID is used to track identical folders)
 * </ul>
 */
public class Z7FeedFolderIdentifier extends Z7SyncFolderIdentifier 
{
	//Members
    private int m_id;
    private String m_url;

    /**
     * Default constructor.
     */
    public Z7FeedFolderIdentifier() 
    {
        super();
    }

    /**
     * Constructor that specifies the folder identifier's UID and URL.
     */
    public Z7FeedFolderIdentifier(int id, String url) 
    {
        super();
        m_id = id;
        m_url = url;
    }

    /**
     * Returns folder's UID. <br>
     */
    public int getId() 
    {
        return m_id;
    }

    /**
     * Assigns folder's UID.   <br>
     */
    public void setId(int id) 
    {
        this.m_id = id;
    }

    /**
     * Returns folder's URL. <br>
     */
    public String getURL() 
    {
        return m_url;
    }

    /**
     * Assigns folder's URL.   <br>
     */
    public void setURL(String url) 
    {
        this.m_url = url;
    }

    public boolean isFolderPredefined() 
    {
        return false;
    }

    /**
     * Copies only the id and URL into a new identifier.
     */
    public Z7FeedFolderIdentifier clone()
    {
        return new Z7FeedFolderIdentifier(m_id, m_url);
    }

    /**
     * This identifier is already in normal form, so it returns itself.
     */
    public Z7SyncItemIdentifier normalize()
    {
        return this;
    }

    /**
     * Serialize the member variables to an OutputStream. <br>
     */  
    public Z7Result serialize(OutputStream out) 
    {
        try
        {
            DataOutputStream   dos  = new DataOutputStream(out);
            // Field order (int id, then UTF URL) must match deserialize. writeUTF fails on a URL
            // over 65535 encoded bytes.
            dos.writeInt(m_id);
            dos.writeUTF(m_url);
        }
        catch (IOException e) 
        {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        
        return Z7Result.Z7_OK;
    }

    /**
     * Deserialize and populate the member variables from an InputStream. <br>
     */  
    public Z7Result deserialize(InputStream in) 
    {
        try 
        {
            DataInputStream  dis = new DataInputStream(in);

            // Fields are assigned as they are read. A failure on the URL leaves the new id paired
            // with the old URL.
            m_id      = dis.readInt();
            m_url     = dis.readUTF();
        } 
        catch (IOException e) 
        {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Check for equality with another folder.  <br>
     * Only the UIDs are compared. <br>
     * @param identifier Z7SyncItemIdentifier to check for equality with <br> 
     * @return true if folders are identical, false otherwise. <br>
     */
    public boolean equals(Z7SyncItemIdentifier identifier) 
    {
        boolean fEqual = false;

        if (identifier != null && identifier instanceof Z7FeedFolderIdentifier)
        {
            Z7FeedFolderIdentifier ffi = (Z7FeedFolderIdentifier)identifier;
            // The URL is ignored, so identifiers with the same id and different URLs are equal.
            if (ffi.m_id == m_id) 
            {
                fEqual = true;
            }
        }

        return fEqual;
    }

    /**
     * Check for equality with another folder.  <br>
     * Only the UIDs are compared. <br>
     * @param identifier Object to check for equality with (must be a Z7FeedFolderIdentifier) <br> 
     * @return true if folders are identical, false otherwise. <br>
     */
    public boolean equals(Object identifier) 
    {
        boolean fEqual = false;

        // Same id-only rule as the typed overload, so both equals methods agree.
        if (identifier != null && identifier instanceof Z7FeedFolderIdentifier)
        {
            Z7FeedFolderIdentifier ffi = (Z7FeedFolderIdentifier)identifier;
            if (ffi.m_id == m_id) 
            {
                fEqual = true;
            }
        }

        return fEqual;
    }

    /**
     * Generate a hashcode for this object.
     */
    public int hashCode()
    {
        // The id itself is the hash, which stays consistent with equality by id alone.
        return m_id;
    }    
    
    public String toNativeId()
    {
        // Example: id 7 gives "7".
        return Integer.toString(m_id); 
    }
    
    public String toString()
    {
        return "Z7FeedFolderIdentifier  " + m_id + " , " + m_url;
    }
}
