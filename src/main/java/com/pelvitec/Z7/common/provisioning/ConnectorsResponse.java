/*
 * Bundles the connectors and staged invitations of a provisioning response and copies them across
 * processes as a Parcelable, writing and reading the connector list before the invitation list.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ConnectorsResponse implements Parcelable {
    private final ArrayList<Connector> m_connectors;
    private final ArrayList<Invitation> m_staged;

    public ConnectorsResponse(List<Connector> connectors, List<Invitation> staged)
    {
	// Copies both lists into new ArrayLists, so later changes to the caller's lists do not show
	// here; a null argument throws NullPointerException.
	m_connectors = new ArrayList<Connector>(connectors);
	m_staged = new ArrayList<Invitation>(staged);
    }

    public ArrayList<Connector> getConnectors() {
	return m_connectors;
    }

    public ArrayList<Invitation> getInvitations() {
        return m_staged;
    }

    public int describeContents() {
	return 0;
    }
    public void writeToParcel(android.os.Parcel out, int arg1) {
	out.writeList(m_connectors);
	out.writeList(m_staged);
    }

    public static final Parcelable.Creator<ConnectorsResponse> CREATOR =
        new Parcelable.Creator<ConnectorsResponse>() {
        public ConnectorsResponse createFromParcel(Parcel in) {
	    // The loader lets the list reader find the Connector and Invitation classes named in the
	    // parcel.
	    final ClassLoader cl = getClass().getClassLoader();
        	List<Connector> connectors = in.readArrayList(cl);
        	List<Invitation> staged = in.readArrayList(cl);
            return new ConnectorsResponse(connectors, staged);
        }

        public ConnectorsResponse[] newArray(int size) {
            return new ConnectorsResponse[size];
        }
    };

    public static final String TAG = "Z7ProvisioningResponse";
}
