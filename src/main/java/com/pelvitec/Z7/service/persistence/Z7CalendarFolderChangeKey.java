/*
 * Derives a change key for a calendar folder by hashing one string built from the folder's name,
 * optional access level, upper-cased colour, default-folder value, optional time zone and first
 * author, so a change to any of those fields usually changes the key. The key is only that int. It
 * round-trips as a decimal string through getSerializedValue and fromSerializedValue, or as a
 * four-byte int through serialize and deserialize. Two keys are equal when their ints match.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.sync.Z7CalendarFolder;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Calendar folder change key.
 * 
 */
public class Z7CalendarFolderChangeKey implements Z7SyncItemChangeKey {
    
    /** Folder change-key. */
    int hash = 0;
    
    /**
     * Used by fromSerializedValue; hash stays 0 until it is assigned there or read by deserialize.
     */
    Z7CalendarFolderChangeKey() {
    }
    
    /**
     * Create key for folder.
     * 
     * @param folder The Folder
     */
    public Z7CalendarFolderChangeKey(Z7CalendarFolder folder) {
        StringBuilder builder = new StringBuilder(100);
        builder.append(folder.getFolderName());
        if (folder.hasCalendarAccessLevel())
            builder.append(folder.getCalendarAccessLevel());
        if (folder.hasCalendarColor())
            builder.append(folder.getCalendarColor().toUpperCase());
        builder.append(folder.getCalendarIsDefaultFolder());
        if (folder.hasTimeZone())
            builder.append(folder.getTimeZone());
        // Only the first author contributes, so changes to later authors leave the key unchanged;
        // the marker text stands in when there are none.
        builder.append(folder.hasAuthors() ? folder.getAuthors().get(0) : "**NO_AUTHORS**");

        hash = builder.toString().hashCode();

    }
    
    /* (non-Javadoc)
     * @see com.pelvitec.sync.Z7SyncItemChangeKey#getSerializedValue()
     */
    public String getSerializedValue() {
        return Integer.toString(hash);
    }

    /* (non-Javadoc)
     * @see com.pelvitec.sync.Z7SyncItemChangeKey#fromSerializedValue(java.lang.String)
     */
    public Z7CalendarFolderChangeKey fromSerializedValue(String changeKeyString) {
        // Builds a new key instead of changing this one, so the receiver only acts as a factory.
        Z7CalendarFolderChangeKey changeKey = new Z7CalendarFolderChangeKey();
        // Integer.parseInt throws NumberFormatException for non-numeric or out-of-range text, and
        // that exception reaches the caller.
        changeKey.hash = Integer.parseInt(changeKeyString);
        return changeKey;
    }
    
    /**
     * Equality test.
     * @param identifier Another identifier
     * @see #equals(Object)
     */
    public boolean equals(Z7SyncItemChangeKey identifier) {
        return identifier != null && identifier instanceof Z7CalendarFolderChangeKey && 
               ((Z7CalendarFolderChangeKey)identifier).hash == hash;
    }
    
    /**
     * Get hash code.
     */
    public int hashCode() {
        return hash;
    }

    /**
     * Serialize the folder change key.
     */
    public Z7Result serialize(OutputStream outputStream) {
        DataOutputStream dos = new DataOutputStream(outputStream);
        try {
            dos.writeInt(hash);
            // Flushes so the four bytes reach the caller's stream; the stream itself is left open.
            dos.flush();
        } catch (Exception e) {
            return Z7Result.Z7_E_FAIL;
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Deserialize the folder change key.
     */
    public Z7Result deserialize(InputStream inputStream) {
        DataInputStream dis = new DataInputStream(inputStream);
        try {
            // A stream holding fewer than four bytes throws EOFException, reported as Z7_E_FAIL
            // with hash unchanged.
            hash = dis.readInt();
        } catch (Exception e) {
            return Z7Result.Z7_E_FAIL;
        }
        return Z7Result.Z7_OK;
    }
    
    /**
     * Get string representation.
     */
    public String toString() {
        StringBuilder builder= new StringBuilder (64);
        builder.append("Z7CalendarSyncItemChangeKey(").append(hash).append(')');
        return builder.toString ();
    }
}
