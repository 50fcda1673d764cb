/*
 * Identifies a provisioned resource by unique id, base id, content type, provisioning id, locale
 * and a millisecond timestamp, and moves that record between a database Cursor, ContentValues, a
 * Parcel and a content Uri. The Cursor constructor and toContentValues use the same six column
 * names, so a row written by one reads back through the other. Parcel read and write keep the same
 * field order. equals matches on unique id first and otherwise on base id, content type and
 * locale.
 */
package com.pelvitec.Z7.common.resources;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvitec.Z7.common.content.Z7Content;

import java.util.Date;
import java.util.List;

public class ResourceId implements Parcelable {

    public static final Parcelable.Creator<ResourceId> CREATOR = new Parcelable.Creator<ResourceId>() {
        @Override
        public ResourceId createFromParcel(Parcel source) {
            // Uses the private no-argument constructor so fields can be filled straight from the
            // parcel, in exactly the order writeToParcel wrote them.
            ResourceId z7r = new ResourceId();
            z7r.resourceUid = source.readString();
            z7r.resourceBaseId = source.readString();
            z7r.contentType = source.readString();
            z7r.provisioningId = source.readString();
            z7r.locale = source.readString();
            z7r.lastModified = source.readLong();

            return z7r;
        }

        @Override
        public ResourceId[] newArray(int size) {
            return new ResourceId[size];
        }
    };

    private String resourceUid;
    private String resourceBaseId;
    private String contentType;
    private String provisioningId;
    private String locale;
    private long lastModified;

    /**
     * Kept private; only the CREATOR uses it, and it sets every field right after.
     */
    private ResourceId() {
    };

    public ResourceId(String resourceUid, String baseId, String contentType, String provisioningId, String locale,
            Date lastModified) {
        this.resourceUid = resourceUid;
        this.resourceBaseId = baseId;
        this.contentType = contentType;
        this.provisioningId = provisioningId;
        this.locale = locale;
        // A null date is stored as 0, so getLastModifiedTimestamp later returns the epoch date
        // rather than null.
        this.lastModified = lastModified != null ? lastModified.getTime() : 0;
    }

    /**
     * Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException when a
     * column is missing, so the query must project all six columns.
     */
    public ResourceId(Cursor c) {
        resourceUid = c.getString(c.getColumnIndexOrThrow("resource_uid"));
        resourceBaseId = c.getString(c.getColumnIndexOrThrow("resource_base_id"));
        contentType = c.getString(c.getColumnIndexOrThrow("content_type"));
        provisioningId = c.getString(c.getColumnIndexOrThrow("provisioning_id"));
        locale = c.getString(c.getColumnIndexOrThrow("locale"));
        lastModified = c.getLong(c.getColumnIndexOrThrow("timestamp"));
    }

    /**
     * Returns the first entry of the list, or null when the list is null or empty.
     */
    private String getContentTypeFromList(List<String> contentTypes) {
        if (null != contentTypes && !contentTypes.isEmpty()) {
            return contentTypes.get(0);
        }
        return null;
    }

    /**
     * Appends the base id as one path segment to the Z7Resources content Uri; for example base id
     * "logo" gives that Uri followed by "/logo".
     */
    public Uri getContentUri() {
        Uri.Builder resUriBuilder = Z7Content.Z7Resources.CONTENT_URI.buildUpon();
        resUriBuilder.appendPath(resourceBaseId);
        return resUriBuilder.build();
    }

    public String getUniqueId() {
        return resourceUid;
    }

    public String getBaseId() {
        return resourceBaseId;
    }

    public String getProvisioningId() {
        return provisioningId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Builds a new Date on each call from the stored milliseconds, so callers cannot change the
     * stored value; a stored 0 gives the epoch.
     */
    public Date getLastModifiedTimestamp() {
        return new Date(lastModified);
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("resource_uid", resourceUid);
        cv.put("resource_base_id", resourceBaseId);
        cv.put("content_type", contentType);
        cv.put("provisioning_id", provisioningId);
        cv.put("locale", locale);
        // The timestamp goes in as long milliseconds, the same form the Cursor constructor reads
        // back with getLong.
        cv.put("timestamp", lastModified);
        return cv;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceUid);
        dest.writeString(resourceBaseId);
        dest.writeString(contentType);
        dest.writeString(provisioningId);
        dest.writeString(locale);
        dest.writeLong(lastModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Z7Resource" + "[" + "resourceUniqueId=" + resourceUid + "|" + "resourceBaseId=" + resourceBaseId + "|"
                + "contentType=" + contentType + "|" + "provisioningId=" + provisioningId + "|" + "locale=" + locale
                + "|" + "lastModified=" + lastModified + "]";
    }

    /**
     * Two ids match when their unique ids are equal, or else when base id, content type and locale
     * all match. Provisioning id and timestamp are ignored. Two null unique ids do not count as
     * equal, so such ids are compared by base id, content type and locale.
     */
    public boolean equals(ResourceId resource) {
        if (resource == null) {
            return false;
        }

        boolean result;
        if (resourceUid != null && TextUtils.equals(resource.resourceUid, resourceUid)) {
            result = true;
        } else if (TextUtils.equals(resource.resourceBaseId, resourceBaseId)
                && TextUtils.equals(resource.contentType, contentType) && TextUtils.equals(resource.locale, locale)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
