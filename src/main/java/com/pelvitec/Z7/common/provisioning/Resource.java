/*
 * Immutable value holding a resource id and an icon id, each with an optional modification date,
 * that can travel through an Android Parcel. writeToParcel and CREATOR.createFromParcel must keep
 * the same field order: resource id, resource date, icon id, icon date. A missing date is written
 * as -1 and read back as null.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Resource implements Parcelable{

    public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {

        @Override
        public Resource createFromParcel(Parcel source) {

            String resourceId = source.readString();

            // Any value of -1 or below becomes a null date, so a date at or before one millisecond
            // before the epoch also reads back as null; 0 still gives the epoch date.
            long modified = source.readLong();
            Date resourceModified = null;
            if (modified > -1) {
                resourceModified = new Date(modified);
            }
            String iconId = source.readString();
            long iconModified = source.readLong();
            Date iModified = null;
            if (iconModified > -1) {
                iModified = new Date(iconModified);
            }

            return new Resource(resourceId, resourceModified, iconId, iModified);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };

    final private String m_resourceId;
    final private Date m_modified;
    final private String m_iconId;
    final private Date m_iconModified;

    /**
     * The third and fourth arguments fill the icon id and icon date; none of the four values is
     * checked, so any of them may be null.
     */
    public Resource(String resourceId, Date m_modified, String fontId, Date fontModified) {
        m_resourceId = resourceId;
        this.m_modified = m_modified;
        m_iconId = fontId;
        m_iconModified = fontModified;
    }

    public String getResourceId() {
        return m_resourceId;
    }

    public Date getResourceModified() {
        return m_modified;
    }

    public String getIconId() {
        return m_iconId;
    }

    public Date getIconModified() {
        return m_iconModified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_resourceId);
        // -1 marks a null date so that createFromParcel can restore null; a set date is written as
        // its milliseconds since the epoch.
        dest.writeLong(m_modified != null ? m_modified.getTime() : -1);
        dest.writeString(m_iconId);
        dest.writeLong(m_iconModified != null ? m_iconModified.getTime() : -1);
    }
}
