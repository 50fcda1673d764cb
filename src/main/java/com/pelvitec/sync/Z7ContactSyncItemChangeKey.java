/*
 * Marks a contact change by a numeric revision, written to streams as an 8-byte long. Equality and
 * hashing both go through the serialized value, which is the revision plus a fixed suffix. Equal
 * keys therefore share a hash code, and a key of another class compares equal whenever its
 * serialized value matches.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7ContactSyncItemChangeKey implements Z7SyncItemChangeKey{	
	
    long m_REVISION;
    
    public Z7ContactSyncItemChangeKey(long ts)
    {
        m_REVISION = ts;
    }
    
    
    public long getRevision()
    {
        return m_REVISION;
    }
    
    public Z7Result deserialize(InputStream input) 
    {
        try
        {
            DataInputStream dis = new DataInputStream(input);
            // readLong throws before the assignment, so a failed read leaves the previous revision
            // in place.
            m_REVISION = dis.readLong();
        }
        catch(IOException e)
        {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
            
        return Z7Result.Z7_OK;
    }

    /**
     * Overrides Object.equals and sends any Z7SyncItemChangeKey argument to the typed overload
     * below; any other object, or null, gives false.
     */
    public boolean equals(Object identifier)
    {
        if(identifier instanceof Z7SyncItemChangeKey)
        {
            return equals((Z7SyncItemChangeKey)identifier);
        }else
        {
            return false;
        }
    }
    
    public int hashCode()
    {
        return getSerializedValue().hashCode();
    }
    
    public String getSerializedValue()
    {        
        // For example, revision 42 gives "42J2MEContact".
        return m_REVISION + "J2MEContact";
    }
    
    public Z7Result serialize(OutputStream out) 
    {
        try 
        {
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeLong(m_REVISION);
        } 
        catch (IOException e) 
        {
            return Z7Result.Z7_E_SERIALIZE_FAILURE;
        }
        
        return Z7Result.Z7_OK;
    }

    public boolean equals(Z7SyncItemChangeKey identifier)
    {
    	return (identifier != null && getSerializedValue().equals(identifier.getSerializedValue()));
    }
}
