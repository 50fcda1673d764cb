/*
 * Identifies a calendar folder by an integer native id plus a flag telling whether the folder is
 * predefined. Equality and hash code use only the native id, so identifiers that differ only in
 * the flag compare equal. serialize writes the id as a four-byte int followed by a one-byte
 * boolean, and deserialize reads the same order back into this instance. Both log an IOException
 * and return Z7_E_FAIL rather than throwing.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Calendar folder identifier.
 */
public class Z7CalendarFolderIdentifier extends Z7SyncFolderIdentifier  {
    
    private int m_nativeId;
    private boolean m_isPredefined;

    public Z7CalendarFolderIdentifier(int nativeFolderId, boolean isPrecreated) {
        m_nativeId = nativeFolderId;
        m_isPredefined = isPrecreated;
    }

    /**
     * The second argument is ignored and the folder is always marked as not predefined.
     */
    public Z7CalendarFolderIdentifier(int nativeFolderId, int useless) {
        m_nativeId = nativeFolderId;
        m_isPredefined = false;
    }

    /**
     * Leaves the id 0 and the flag false until deserialize fills them.
     */
    public Z7CalendarFolderIdentifier() {
    }
    
    /**
     * Returns whether this folder is predefined.
     * 
     * @return True for a predefined folder
     */
    public boolean isFolderPredefined() {
        return m_isPredefined;
    }
    

    /**
     * Convert to native folder identifier.
     */
    public String toNativeId() {
        // Decimal form of the id, for example 42 becomes "42".
        return Integer.toString(m_nativeId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvitec.sync.Z7SyncItemIdentifier#equals(com.pelvitec.sync.Z7SyncItemIdentifier
     * )
     */
    public boolean equals(Z7SyncItemIdentifier identifier) {
        return identifier != null && identifier instanceof Z7CalendarFolderIdentifier && 
               m_nativeId == ((Z7CalendarFolderIdentifier)identifier).m_nativeId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // The cast makes overload resolution pick equals(Z7SyncItemIdentifier), so only native ids
        // are compared.
        return o != null && o instanceof Z7CalendarFolderIdentifier && equals((Z7CalendarFolderIdentifier) o);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#hashCode()
     */
    public int hashCode() {
        // Consistent with both equals methods, since equal identifiers share a native id.
        return m_nativeId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvitec.sync.Z7SyncItemIdentifier#serialize(java.io.OutputStream)
     */
    public Z7Result serialize(OutputStream _outputStream) {
        DataOutputStream os;
        os = new DataOutputStream(_outputStream);
        Z7Result result = Z7Result.Z7_OK;

        try {
            // Writes five bytes in total: four for the id, then one for the flag. deserialize
            // depends on this order.
            os.writeInt(m_nativeId);
            os.writeBoolean(m_isPredefined);            
        } catch (IOException e) {
            Z7Logger.e("CalendarFolderIdentifier", "Serialization failed", e);
            result = Z7Result.Z7_E_FAIL;
        } finally {
            // Runs even after a failed write, so any buffered bytes are still pushed out; a flush
            // failure also yields Z7_E_FAIL.
            try {
                // Flush so the written bytes reach the caller's stream, which stays open for
                // further writes.
                os.flush();
            } catch (IOException e) {
                Z7Logger.e("CalendarFolderIdentifier", "Serialization failed", e);
                result = Z7Result.Z7_E_FAIL;
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvitec.sync.Z7SyncItemIdentifier#deserialize(java.io.InputStream)
     */
    public Z7Result deserialize(InputStream _inputStream) {
        DataInputStream is;
        is = new DataInputStream(_inputStream);
        Z7Result result = Z7Result.Z7_OK;

        try {
            m_nativeId = is.readInt();
            // If the stream ends after the int, m_nativeId has already been overwritten while the
            // flag keeps its old value and the result is Z7_E_FAIL.
            m_isPredefined = is.readBoolean();            
        } catch (IOException e) {
            Z7Logger.e("CalendarFolderIdentifier", "Deserialization failed", e);
            result = Z7Result.Z7_E_FAIL;
        }

        return result;
    }
    
    /**
     * @see Z7SyncItemIdentifier#clone()
     */
    public Z7CalendarFolderIdentifier clone() {
        // Copies both fields into a new instance, so the copy keeps the predefined flag.
        return new Z7CalendarFolderIdentifier(m_nativeId, m_isPredefined);
    }
    

    /**
     * Internal call. Normalize folder identifier.
     */
    public Z7SyncItemIdentifier normalize() {
        // The identifier is already in its normal form, so it returns itself.
        return this;
    }

    /**
     * Get native id.
     * 
     * @return Native id
     */
    public int getNativeId() {
        return m_nativeId;
    }

    /**
     * Get string representation.
     */
    public String toString() {
        return "[Z7CalendarfolderIdentifier nativeId=" + m_nativeId + 
               " precreated=" + m_isPredefined + "]";
    }
}
