/*
 * Immutable error holder with an optional code, message and description that can be sent across
 * processes as a Parcelable. writeToParcel writes an int presence flag before each field, and
 * CREATOR reads the same flag-then-value sequence in the same order to rebuild the object.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorResult implements Parcelable {
    public ErrorResult(Integer errorCode, String errorMessage, String errorDescription) {
        m_errorCode = errorCode;
        m_errorMessage = errorMessage;
        m_errorDescription = errorDescription;
    }

    public boolean hasErrorCode() {
        return m_errorCode != null;
    }
    
    public Integer getErrorCode() {
        return m_errorCode;
    }
    
    public boolean hasErrorMessage() {
        // An empty message counts as absent, so after a round trip through a Parcel an empty
        // message comes back as null.
        return (m_errorMessage != null) && !m_errorMessage.equals("");
    }
    
    public String getErrorMessage() {
        return m_errorMessage;
    }
    
    public boolean hasErrorDescription() {
        // Unlike the message, an empty description counts as present and is parceled as is.
        return m_errorDescription != null;
    }
    
    public String getErrorDescription() {
        return m_errorDescription;
    }
    
    private final Integer m_errorCode;
    private final String m_errorMessage;
    private final String m_errorDescription;
    
    // Begin Parcelable implementation
    public static final Parcelable.Creator<ErrorResult> CREATOR = new Creator<ErrorResult>() {
        public ErrorResult createFromParcel(Parcel parcel) {
            Integer errorCode = null;
            String errorMessage = null;
            String errorDescription = null;
            
            // The reads must mirror writeToParcel exactly: flag, then value if the flag is
            // nonzero, for code, message and description in that order.
            if (parcel.readInt() != 0) { errorCode = parcel.readInt(); }
            if (parcel.readInt() != 0) { errorMessage = parcel.readString(); }
            if (parcel.readInt() != 0) { errorDescription = parcel.readString(); }
            
            return new ErrorResult(errorCode, errorMessage, errorDescription);
        }

        public ErrorResult[] newArray(int size) {
            return new ErrorResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // For example, code 5, a null message and description "x" write the sequence 1, 5, 0, 1,
        // "x".
        parcel.writeInt(hasErrorCode() ? 1 : 0);
        if (hasErrorCode()) { parcel.writeInt(m_errorCode); }

        parcel.writeInt(hasErrorMessage() ? 1 : 0);
        if (hasErrorMessage()) { parcel.writeString(m_errorMessage); }

        parcel.writeInt(hasErrorDescription() ? 1 : 0);
        if (hasErrorDescription()) { parcel.writeString(m_errorDescription); }
    }
    
}
