/*
 * Parcelable carrier for message fields held in a public, mutable ContentValues. writeToParcel
 * writes it as a single Parcelable, and CREATOR reads it back and passes it to the ContentValues
 * constructor.
 */
package com.pelvitec.Z7.common;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper around ContentValues for message data.
 */
public class Z7EmailData implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeParcelable(values, 0);
    }

    public static final Parcelable.Creator<Z7EmailData> CREATOR = new Parcelable.Creator<Z7EmailData>() {
        @Override
        public Z7EmailData createFromParcel(Parcel src) {
            // A null written by writeToParcel is read back as null and stored as values.
            ContentValues contentValues = src.readParcelable(getClass().getClassLoader());
            return new Z7EmailData(contentValues);
        }

        @Override
        public Z7EmailData[] newArray(int size) {
            return new Z7EmailData[size];
        }
    };

    public Z7EmailData() {
        this.values = new ContentValues();
    }

    public Z7EmailData(ContentValues values) {
        this.values = values;
    }

    /**
     * The ContentValues instance passed around...
     */
    public ContentValues values;
}
