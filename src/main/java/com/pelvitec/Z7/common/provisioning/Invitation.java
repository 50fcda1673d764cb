/*
 * Holds one immutable staged invitation, made of ids, user details, an optional scope, connector
 * and ISP data, an OWA URL and a password flag, and copies it across processes as a Parcelable.
 * writeToParcel and createFromParcel must keep the same field order, since the parcel holds only
 * the values. Unlike Connector, the scope here is a plain short, and hasScope treats any negative
 * value as no scope.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {
    private final long                  m_stagedId;
    private final String                m_brandId;
    private final String                m_name;
    private final String                m_username;
    private final String                m_email;
    private final short                 m_scope;
    private final String                m_connectorId;
    private final int                   m_ispType;
    private final String                m_msisdn;
    private final int                   m_nocId;
    private final int                   m_hostId;
    private final int                   m_serverId;
    private final String                m_owaUrl;
    private final boolean               m_passwordSet;

    public Invitation(long stagedId, String brandId, String name,
	    String username, String email, short scope, String connectorId,
	    int ispType, String msisdn, int nocId, int hostId, int serverId,
	    String owaUrl, boolean passwordSet) {
	m_stagedId = stagedId;
	m_brandId = brandId;
	m_name = name;
	m_username = username;
	m_email = email;
	m_scope = scope;
	m_connectorId = connectorId;
	m_ispType = ispType;
	m_msisdn = msisdn;
	m_nocId = nocId;
	m_hostId = hostId;
	m_serverId = serverId;
	m_owaUrl = owaUrl;
	m_passwordSet = passwordSet;
    }

    public long getStagedId() {
	return m_stagedId;
    }

    public boolean hasBrand() {
	return m_brandId != null;
    }

    public String getBrand() {
	return m_brandId;
    }

    public boolean hasName() {
	return m_name != null;
    }

    public String getName() {
	return m_name;
    }

    public String getUsername() {
	return m_username;
    }

    public String getEmail() {
	return m_email;
    }

    /**
     * Any negative scope counts as missing: -1 gives false, while 0 gives true.
     */
    public boolean hasScope() {
	return m_scope > -1;
    }

    public short getScope() {
	return m_scope;
    }

    public String getConnectorId() {
	return m_connectorId;
    }

    public int getIspType() {
	return m_ispType;
    }

    public String getMSISDN() {
	return m_msisdn;
    }

    public int getNocId() {
	return m_nocId;
    }

    public int getHostId() {
	return m_hostId;
    }

    public int getServerId() {
	return m_serverId;
    }

    public String getOWAURL() {
	return m_owaUrl;
    }

    public boolean isPasswordSet() {
        return m_passwordSet;
    }

    /**
     * isWork, isISP and isOWA test for scopes 0 or 1, then 2, then 3 or 8, so at most one of them
     * is true for a given scope, and all three are false when the scope is missing.
     */
    public boolean isWork()
    {
	return getScope() == 0 || getScope() == 1;
    }
    public boolean isISP()
    {
	return getScope() == 2;
    }
    public boolean isOWA()
    {
	return getScope() == 3 || getScope() == 8;
    }

    public int describeContents() {
	return 0;
    }
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(m_stagedId);
        out.writeString(m_brandId);
        out.writeString(m_name);
        out.writeString(m_username );
        out.writeString(m_email);
        // The short is widened to an int here and cast back to short on reading, so its value,
        // including a negative one, comes back unchanged.
        out.writeInt(m_scope);
        out.writeString(m_connectorId);
        out.writeInt(m_ispType);
        out.writeString(m_msisdn);
        out.writeInt(m_nocId);
        out.writeInt(m_hostId);
        out.writeInt(m_serverId);
        out.writeString(m_owaUrl);
        // Written as 1 or 0; the reader takes any nonzero value as true.
        out.writeInt(m_passwordSet ? 1 : 0);
    }

    public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>()
    {
	// Reads the fields in exactly the order writeToParcel writes them; reading a different type at
	// any point would shift every later field.
	public Invitation createFromParcel(Parcel in) {
	    long stagedId = in.readLong();
	    String brandId = in.readString();
	    String name = in.readString();
	    String username = in.readString();
	    String email = in.readString();
	    short scope = (short)in.readInt();
	    String connectorId = in.readString();
	    int ispType = in.readInt();
	    String msisdn = in.readString();
	    int nocId = in.readInt();
	    int hostId = in.readInt();
	    int serverId = in.readInt();
	    String owaUrl = in.readString();
	    boolean passwordSet = in.readInt() != 0;

	    return new Invitation(stagedId, brandId, name, username, email, scope, connectorId, ispType, msisdn, nocId, hostId, serverId, owaUrl, passwordSet);
	}

	public Invitation[] newArray(int size) {
	    return new Invitation[size];
	}
    };
}
