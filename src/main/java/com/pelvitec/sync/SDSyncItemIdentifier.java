/*
 * Identifies a synced item by a boxed native id, parent folder, content id and account id, and
 * writes and reads those four fields in a fixed binary order through DataSerializer and data
 * streams. equals and hashCode use all four fields, so identifiers match only when every field
 * matches. normalize zeroes the parent folder in place, which changes both equality and hash.
 * Contacts identifiers are built with folder 0 and the contacts content id, and getIntId refuses
 * them.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.NotSupportedTypeException;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @see Z7SyncItemIdentifier
 */
public class SDSyncItemIdentifier extends Z7SyncItemIdentifier {
    public static final String TAG = "SDSyncItemIdentifier";
    /**
     * Boxed so it may be null; equals, hashCode and toNativeId handle null, but getIntId needs a
     * value.
     */
    private Integer m_nativeId;
    private int m_parentFolder = 0;
    private short m_contentId;
    /**
     * This is -1 when the three-argument constructor is used.
     */
    private int m_accountId;

    /**
     * Fields keep their defaults until deserialize fills them.
     */
    public SDSyncItemIdentifier() {

    }

    public SDSyncItemIdentifier(Integer id, int parentFolderId,
            short contentId, int accountId) {
        super();

        m_nativeId = id;
        m_parentFolder = parentFolderId;
        m_contentId = contentId;
        m_accountId = accountId;
    }

    public SDSyncItemIdentifier(Integer id, int parentFolderId, short contentId) {
        this(id, parentFolderId, contentId, -1);
    }

    public SDSyncItemIdentifier(int id, int parentFolderId, short contentId, int accountId) {
        this(Integer.valueOf(id), parentFolderId, contentId, accountId);
    }

    // 258 is the contacts content id
    public SDSyncItemIdentifier(int id, int accountId) {
        // Contacts identifiers always get parent folder 0.
        this(id, 0, Z7Constants.Z7_CONTENT_ID_CONTACTS, accountId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#deserialize(java.io.InputStream)
     */
    @Override
    public Z7Result deserialize(final InputStream in) {
        Z7Result retVal;
        try {

            final DataInputStream is = new DataInputStream(in);
            // The read order must match serialize: native id, then folder as int, content id as
            // short, account as int.
            m_nativeId = (Integer) DataSerializer.deSerialize(is);
            m_parentFolder = is.readInt();
            m_contentId = is.readShort();
            m_accountId = is.readInt();

            retVal = Z7Result.Z7_OK;
        }
        catch (IOException e) {
            retVal = Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        catch (NotSupportedTypeException e) {
            Z7Logger.v(TAG, "error", e);
            retVal = Z7Result.Z7_OK;
        }
        return retVal;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#getDataType()
     */
    @Override
    public short getDataType() {
        // type for this class
        return 101;
    }

    public short getContentId() {
        return m_contentId;
    }

    public int getParentFolderId() {
        return m_parentFolder;
    }

    public void setParentFolderId(final int parentId) {
        m_parentFolder = parentId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#serialize(java.io.OutputStream)
     */
    @Override
    public Z7Result serialize(final OutputStream out) {

        Z7Result retVal;
        try {
            final DataOutputStream os = new DataOutputStream(out);
            // Must stay in step with deserialize, with the same four fields in the same order and
            // widths.
            DataSerializer.serialize(os, m_nativeId);
            os.writeInt(m_parentFolder);
            os.writeShort(m_contentId);
            os.writeInt(m_accountId);

            retVal = Z7Result.Z7_OK;
        }
        catch (IOException e) {
            retVal = Z7Result.Z7_E_SERIALIZE_FAILURE;
        }
        catch (NotSupportedTypeException e) {
            Z7Logger.v(TAG, "error", e);
            retVal = Z7Result.Z7_OK;
        }
        return retVal;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A 31-multiplier hash over the same four fields that equals compares, so equal
        // identifiers hash alike; a null native id contributes 0.
        result = prime * result + m_accountId;
        result = prime * result + m_contentId;
        result = prime * result
                + ((m_nativeId == null) ? 0 : m_nativeId.hashCode());
        result = prime * result + m_parentFolder;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Classes must match exactly, so a subclass instance never equals this class even when the
        // fields agree.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final SDSyncItemIdentifier other = (SDSyncItemIdentifier) obj;
        // The primitive fields are compared first and the native id last.
        if (m_contentId != other.m_contentId) {
            return false;
        }

        if (m_parentFolder != other.m_parentFolder) {
            return false;
        }

        if (m_accountId != other.m_accountId) {
            return false;
        }

        if (m_nativeId == null) {

            return (other.m_nativeId == null);

        }
        return m_nativeId.equals(other.m_nativeId);
    }

    public int getIntId() {

        if (Z7Constants.Z7_CONTENT_ID_CONTACTS == m_contentId) {
            // Contacts identifiers are refused with IllegalArgumentException before any unboxing.
            throw new IllegalArgumentException(
                    "getIntId() not allowed for contacts");
        }

        // Auto-unboxing here throws NullPointerException when the native id is null.
        int retVal = m_nativeId;

        return retVal;

    }

    public int getAccountId() {

        return m_accountId;
    }

    public Integer getId() {

        return m_nativeId;

    }

    @Override
    public String toString() {

        return "parent folder: " + m_parentFolder + " native id: " + m_nativeId
                + " content: " + m_contentId + " m_accountId " + m_accountId;
    }

    @Override
    public boolean equals(final Z7SyncItemIdentifier other) {
        // Delegates to equals(Object), so both overloads give the same answer.
        return this.equals((Object) other);
    }

    @Override
    public String toNativeId() {
        // A null id yields the text null instead of throwing.
        return m_nativeId == null ? "null" : m_nativeId.toString();
    }

    @Override
    public SDSyncItemIdentifier clone() {
        // The copy shares the immutable Integer native id.
        return new SDSyncItemIdentifier(m_nativeId, m_parentFolder,
                m_contentId, m_accountId);
    }

    @Override
    public Z7SyncItemIdentifier normalize() {
        // Changes this instance and returns it rather than a copy. Because the folder takes part
        // in equals and hashCode, normalizing an identifier already used as a hash key changes its
        // hash.
        m_parentFolder = 0;
        return this;
    }

}
