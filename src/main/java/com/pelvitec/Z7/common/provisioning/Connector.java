/*
 * Holds one provisioning connector, an immutable set of fields that can contain nested connectors
 * and a list of ISPServer entries, and copies it across processes as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in the same order and with the same
 * encodings, because the parcel carries only values and no field names. The scope is optional, and
 * the isWorkOrOWA, isOWA and isEAS tests all read it through getScope.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Connector implements Parcelable {
    private final String                m_name;
    private final String                m_brand;
    /**
     * Null when no scope was given; getScope turns that into -1.
     */
    private final Short                 m_scope;
    private final int                   m_ispType;
    private final String                m_connectorId;
    private final int                   m_page;
    private final List<Connector>       m_subConnectors;
    private final boolean               m_ispEmailNeeded;
    private final String                m_ispDomain;
    private final List<ISPServer>       m_ispServers;
    private final boolean mSupportsInvisibleSignIn;

    /**
     * Builds a connector from a name alone: ispType and page default to 1, the scope is missing,
     * both lists are null and both flags are false.
     */
    public Connector(String name) {
	m_name = name;
	m_brand = null;
	m_scope = null;
	m_ispType = 1;
	m_connectorId = null;
	m_page = 1;
	m_subConnectors = null;
	m_ispEmailNeeded = false;
	m_ispDomain = null;
	m_ispServers = null;
	mSupportsInvisibleSignIn = false;
    }

    /**
     * Stores the lists as given rather than copies, so later changes the caller makes to them show
     * through the getters.
     */
    public Connector(String name,
            String brand, Short scope, int ispType,
            String connectorId, int page,
            List<Connector> subConnectors,
            boolean ispEmailNeeded, String ispDomain, List<ISPServer> ispServers, boolean supportsInvisibleSignIn) {
	m_name = name;
	m_brand = brand;
	m_scope = scope;
	m_ispType = ispType;
	m_connectorId = connectorId;
	m_page = page;
	m_subConnectors = subConnectors;
	m_ispEmailNeeded = ispEmailNeeded;
	m_ispDomain = ispDomain;
	m_ispServers = ispServers;
	mSupportsInvisibleSignIn = supportsInvisibleSignIn;
    }

    public boolean hasName() {
	return m_name != null;
    }

    public String getName() {
	return m_name;
    }

    public boolean hasBrand() {
	return m_brand != null;
    }

    public String getBrand() {
	return m_brand;
    }

    public int getIspType() {
	return m_ispType;
    }

    public int getPage() {
	return m_page;
    }

    public boolean hasSubConnectors() {
	return m_subConnectors != null;
    }

    public List<Connector> getSubConnectors() {
	return m_subConnectors;
    }

    public boolean isIspEmailNeeded() {
	return m_ispEmailNeeded;
    }

    public String getIspDomain() {
	return m_ispDomain;
    }

    public List<ISPServer> getIspServers() {
	return m_ispServers;
    }

    public String getConnectorId() {
	return m_connectorId;
    }

    public boolean hasScope() {
	return m_scope != null;
    }

    /**
     * A stored scope of -1 and a missing one both give -1 here, so only hasScope tells them apart.
     */
    public short getScope() {
	return m_scope == null ? (short)-1 : m_scope.shortValue();
    }

    /**
     * @return the supportsInvisibleSignIn
     */
    public boolean isSupportsInvisibibleSignIn() {
        return mSupportsInvisibleSignIn;
    }

    /**
     * True for scopes 0, 1, 3 and 8, the last two reached through isOWA and then isEAS; a missing
     * scope reads as -1 and gives false.
     */
    public boolean isWorkOrOWA()
    {
	return getScope() == 0
	    || getScope() == 1
	    || isOWA();
    }
    public boolean isOWA()
    {
	return getScope() == 3 || isEAS();
    }

    public boolean isEAS() {
        return getScope() == 8;
    }

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(android.os.Parcel out, int arg1) {
	out.writeString(m_name);
	out.writeString(m_brand);
	// Written as an int, with -1 for a missing scope. The reader turns -1 back into a missing scope.
	out.writeInt(m_scope != null ? m_scope.shortValue() : -1);
	out.writeInt(m_ispType);
	out.writeString(m_connectorId);
	out.writeInt(m_page);
	// A null list is written as a marker and read back as null, so hasSubConnectors keeps its
	// answer after the round trip.
	out.writeList(m_subConnectors);
	out.writeInt(m_ispEmailNeeded ? 1 : 0);
	out.writeString(m_ispDomain);
	out.writeList(m_ispServers);
	// This flag goes out as a byte, unlike ispEmailNeeded, so the readByte on the reading side
	// must change with it.
	out.writeByte((byte)(mSupportsInvisibleSignIn ? 1 : 0));
    }

    public static final Parcelable.Creator<Connector> CREATOR =
        new Parcelable.Creator<Connector>() {
        public Connector createFromParcel(Parcel in) {
        	String name = in.readString();
        	String brand = in.readString();
        	// Because -1 means a missing scope, a scope given as -1 also comes back as missing.
        	int rawScope = in.readInt();
        	Short scope = rawScope == -1 ? null : Short.valueOf((short)rawScope);
        	int ispType = in.readInt();
        	String connectorId = in.readString();
        	int page = in.readInt();
        	// The loader lets the list reader find the Connector and ISPServer classes from the
        	// names written with each element.
        	ClassLoader cl = getClass().getClassLoader();
        	List<Connector> subConnectors = in.readArrayList(cl);
        	boolean ispEmailNeeded = in.readInt() != 0;
        	String ispDomain = in.readString();
        	List<ISPServer> ispServers = in.readArrayList(cl);
        	boolean supportsInvisibleSignIn = in.readByte() == 1;
            return new Connector(name, brand, scope, ispType,
                    connectorId, page, subConnectors, ispEmailNeeded, ispDomain, ispServers, supportsInvisibleSignIn);
        }

        public Connector[] newArray(int size) {
            return new Connector[size];
        }
    };
}
