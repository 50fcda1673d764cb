package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Identifier for mail folders. A separate class because of the special folder
 * id, that's not really part of id, but an indication whether the folder
 * is (officially) predefined.
 */
public class Z7MailFolderIdentifier extends Z7SyncFolderIdentifier
{
    private int  m_id;
    /**
     * Left at 0 by the default constructor. 0 means no special folder, so the identifier is not
     * predefined.
     */
    private int  m_specialFolderId;    
    
    /**
     * Default constructor
     */
    public Z7MailFolderIdentifier() {
        m_id = 0x0;
    }
    
    /**
     * Constructor with a given id.
     * @param folderId id of the folder. 
     * @param specialFolderId special folder id of the folder.
     */
    public Z7MailFolderIdentifier( int folderId, int specialFolderId ) {
        m_id = folderId;
        m_specialFolderId = specialFolderId;
    }

    /**
     * Provide predefined folder status of this folder identifier.
     * @return true if this identifies a predefined folder.
     */
    @Override
    public boolean isFolderPredefined() {
        // 0 is checked here first, so Z7Folder is only consulted for non-zero ids.
        return (m_specialFolderId == 0) ? false :
                    Z7Folder.isPredefinedFolderId(m_specialFolderId);
    }

    /**
     * Serialize the folder identifier.
     * @param [in/out] stream must to accessible output stream.
     */
    @Override
    public Z7Result serialize(OutputStream stream) {
        // Writes 8 bytes, big-endian: the id, then the special id. deserialize reads them in the
        // same order. A write failure also returns Z7_E_DESERIALIZE_FAILURE.
        try {
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeInt(m_id); // 32 bits
            dos.writeInt(m_specialFolderId);
        } catch (IOException e) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Deserialize the Folder Identifier.
     * @param [in/out] stream must to accessible input stream
     */
    @Override
    public Z7Result deserialize(InputStream stream) {
        // If the stream ends after the first int, m_id has already been replaced while
        // m_specialFolderId keeps its old value.
        try {
            DataInputStream dis = new DataInputStream(stream);
            m_id = dis.readInt();
            m_specialFolderId = dis.readInt();
        } catch (IOException e) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Returns true if the identifiers are equivalent.
     */
    @Override
    public boolean equals(Object identifier) {
        // instanceof rejects null and other types before the typed overload is called.
        return !(identifier instanceof Z7SyncItemIdentifier)
            ? false : equals((Z7SyncItemIdentifier)identifier);
    }

    /**
     * Compare against another Folder Identifier.
     */
    @Override
    public boolean equals(Z7SyncItemIdentifier identifier) {
        if (identifier != null && identifier instanceof Z7MailFolderIdentifier) {
            Z7MailFolderIdentifier other = (Z7MailFolderIdentifier)identifier;
            // The special id is part of equality, so a normalized identifier does not equal an
            // otherwise identical one that is not normalized.
            return other.m_id == m_id && other.m_specialFolderId == m_specialFolderId;
        }
        return false;
    }

    /**
     * Compute the hash code.
     */
    @Override
    public int hashCode() {
        // Hashes the id only. Equal identifiers share an id, so this stays consistent with equals,
        // and normalize does not change the hash.
        return m_id;
    }

    /**
     * Get an identifying integer.
     * @return the identifying integer used to ID a folder.
     */
    public int getId() {
        return m_id;
    }

    /**
     * Get the folder's special folder id
     * @return the id of one of our predefined folders, or one of the custom
     * upper range
    */
    public int getSpecialFolderId() {
        return m_specialFolderId;
    }

    /**
     * Get the folder's native id.
     */
    @Override
    public String toNativeId() {
        // The native id carries only the id; the special folder id is not included.
        return Integer.toString(m_id);
    }

    /**
     * Make a clone.
     */
    @Override
    public Z7MailFolderIdentifier clone() {
        return new Z7MailFolderIdentifier(m_id,m_specialFolderId);
    }

    /**
     * Make item identifier normalized - i.e. completely machine independent.
     * This clears the special folder id of the object on which it's called.
     * @return this, normalized.
     */
    @Override
    public Z7SyncItemIdentifier normalize() {
        // Changes this object in place and returns it. Clone first if the special id is still
        // needed.
        m_specialFolderId = 0;
        return this;
    }

    @Override
    public String toString() {
        return "FolderIdentifier - local id " + m_id + ", special id " + m_specialFolderId;
    }
}
