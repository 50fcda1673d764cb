/*
 * Marks a mail item's change with a timestamp string. The string starts as the clock reading in
 * milliseconds when the object is built, and deserialize replaces it with whatever it reads. That
 * one string is the serialized value, the stream form and the equality key.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7ClientMailChangeKey implements Z7SyncItemChangeKey
{
    /**
     * For example, a clock reading of 1234 ms gives the string "1234".
     */
    private String m_changeTimestamp = String.valueOf(System.currentTimeMillis());
    public String getSerializedValue()
    {
        return m_changeTimestamp;
    }
    public Z7Result deserialize(InputStream input)
    {
        DataInputStream dis = new DataInputStream(input);
        try {
            // readUTF throws before the assignment, so on failure the field keeps its earlier
            // timestamp.
            m_changeTimestamp = dis.readUTF();
        } catch (IOException e) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    public Z7Result serialize(OutputStream out)
    {
        DataOutputStream changeHashStream = new DataOutputStream(out);
        try {
            changeHashStream.writeUTF(m_changeTimestamp);
        } catch (IOException e) {
            return Z7Result.Z7_E_SERIALIZE_FAILURE;
        }
        
        return Z7Result.Z7_OK;
    }

    public boolean equals(Z7SyncItemChangeKey identifier)
    {
        // Compares only the timestamp strings, and a null argument gives false.
        return (identifier == null) ? false : m_changeTimestamp.equals(((Z7ClientMailChangeKey)identifier).m_changeTimestamp);
    }
    
    public String toString()
    {
        return "[Z7ClientMailChangeKey:" + m_changeTimestamp + "]";
    }
}
