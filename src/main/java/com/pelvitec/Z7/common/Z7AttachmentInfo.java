/*
 * Parcelable carrier for attachment fields held in a public, mutable ContentValues. writeToParcel
 * writes that object as a single Parcelable, and CREATOR builds an instance with the no-argument
 * constructor and then replaces its values with the one read back.
 */
package com.pelvitec.Z7.common;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper around ContentValues for attachment data.
 */
public class Z7AttachmentInfo implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeParcelable(values, 0);
    }

    public static final Parcelable.Creator<Z7AttachmentInfo> CREATOR = new Parcelable.Creator<Z7AttachmentInfo>() {
        @Override
        public Z7AttachmentInfo createFromParcel(Parcel src) {
            Z7AttachmentInfo retval = new Z7AttachmentInfo();
            // This replaces the empty ContentValues created by the constructor, and a null written
            // by writeToParcel is read back as null.
            retval.values = src.readParcelable(getClass().getClassLoader());
            return retval;
        }

        @Override
        public Z7AttachmentInfo[] newArray(int size) {
            return new Z7AttachmentInfo[size];
        }
    };

    
    
    public Z7AttachmentInfo() {
        this.values = new ContentValues();
    }
    
    public Z7AttachmentInfo(ContentValues values) {
        // The reference is stored as given, so the caller and this object share the same
        // ContentValues.
        this.values = values;
    }
    
    /**
     * The ContentValues instance passed around...
     */
    public ContentValues values;
}
