/*
 * Holds one immutable ISP server entry, made of an id, a brand id, a list of Resource items and a
 * selection value, and copies it across processes as a Parcelable. The write and read sides must
 * handle the four fields in the same order.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ISPServer implements Parcelable {
    private final int                   m_serverId;
    private final String                m_brandId;
    private final List<Resource>        m_resources;
    private final String                m_selection;

    public ISPServer(int serverId, String brandId, List<Resource> resources,
	    String selection) {
	m_serverId = serverId;
	m_brandId = brandId;
	// Keeps the caller's list itself rather than a copy.
	m_resources = resources;
	m_selection = selection;
    }

    public int getServerId() {
	return m_serverId;
    }

    public String getBrandId() {
	return m_brandId;
    }

    public List<Resource> getResourceList() {
	return m_resources;
    }

    public String getSelectionValue() {
	return m_selection;
    }

    public int describeContents() {
	return 0;
    }
    public void writeToParcel(android.os.Parcel out, int arg1) {
	out.writeInt(m_serverId);
	out.writeString(m_brandId);
	out.writeList(m_resources);
	out.writeString(m_selection);
    }

    public static final Parcelable.Creator<ISPServer> CREATOR =
        new Parcelable.Creator<ISPServer>() {
        public ISPServer createFromParcel(Parcel in) {
            int serverId = in.readInt();
            String brandId = in.readString();

            // The class loader lets the list reader find the element classes written into the
            // parcel; a list written as null comes back as null.
            List<Resource> resources = in.readArrayList(getClass().getClassLoader());
            String selection = in.readString();

            return new ISPServer(serverId, brandId, resources, selection);
        }

        public ISPServer[] newArray(int size) {
            return new ISPServer[size];
        }
    };
}
