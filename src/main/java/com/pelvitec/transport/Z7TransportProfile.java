/*
 * Describes a transport endpoint as entries under the integer PROFILE_ keys, stored through
 * IntArrayMap. Each static factory fills in client type, description, version and codecs through
 * the main constructor, then adds the fields for its kind of endpoint. The getters read entries
 * back with defaults for missing keys, so each relies on the boxed type the factories store under
 * that key.
 */
package com.pelvitec.transport;

import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public class Z7TransportProfile extends IntArrayMap {

    public static final int PROFILE_TYPE                   =   1;
    public static final int PROFILE_DESCRIPTION            =   2;
    public static final int PROFILE_VERSION                =   3;
    public static final int PROFILE_PREFERREDRELAY         =   4;
    public static final int PROFILE_PROVISIONINGID         =   5;
    public static final int PROFILE_OS                     =   6;
    public static final int PROFILE_OSVERSION              =	7;
    public static final int PROFILE_ENDPOINT_GROUP_NAME    =	8;
    public static final int PROFILE_RELAYID                = 100;
    public static final int PROFILE_RELAYADDRESS           = 101;
    public static final int PROFILE_VENDOR                 = 102;
    public static final int PROFILE_MODEL                  = 103;
    public static final int PROFILE_IMEI                   = 104;
    public static final int PROFILE_MSISDN                 = 105;
    public static final int PROFILE_LOCALE                 = 106;
    public static final int PROFILE_IP                     = 107;
    public static final int PROFILE_TRIGGERPORT            = 108;
    public static final int PROFILE_TRIGGERDELIVERY_TYPE   = 109;
    public static final int PROFILE_IDENTITY_STRING        = 110;
    public static final int PROFILE_TRIGGER_PREFIX         = 111;
    public static final int PROFILE_IMSI                   = 112;
    public static final int PROFILE_CSC                    = 113;
    public static final int PROFILE_SUPPORTEDCODECS        = 200;
    public static final int PROFILE_SUPPORTSREASSEMBLY     = 201;
    public static final int PROFILE_DISABLEISPS            = 150;
    public static final int PROFILE_BRANDID                = 152;
    public static final int PROFILE_SECURITY_CODE_LENGTH   = 151;
    public static final int PROFILE_AES_ENCRYPTION_BITS    = 154;
    public static final int PROFILE_SECURITY_CODE_RANDOM_BYTE = 153;

    /**
     * Client type 0. The relay id is stored as an Integer masked to 0..255, so byte -1 becomes
     * 255, and getRelayId casts it back to -1.
     */
    public static Z7TransportProfile createRelayProfile(String version, byte relayId, String relayAddress) {
        Z7TransportProfile profile = new Z7TransportProfile((short) 0, "Relay Server", version, getAllCodecs());
        profile.put(PROFILE_RELAYID, new Integer(relayId & 0xff));
        profile.put(PROFILE_RELAYADDRESS, relayAddress);
        return profile;
    }

    /**
     * Client type 4, with the shared list of all codecs.
     */
    public static Z7TransportProfile createPredefinedServiceProfile(String description, String version) {
        return new Z7TransportProfile((short) 4, description, version, getAllCodecs());
    }

    /**
     * Client type 3, which is also what getType returns when no type is stored.
     */
    public static Z7TransportProfile createTemporaryClientProfile(String description, String version) {
        return new Z7TransportProfile((short) 3, description, version, getAllCodecs());
    }

    /**
     * Client type 2, with the caller's codec list. Strings are added only when non-null, and the
     * ISP flag only when true, since areIspsDisabled already defaults to false.
     */
    public static Z7TransportProfile createConnectorProfile(String description, String version, String brandId, List supportedCodecs, boolean disableIsps, String provisioningId, String os, String osVersion, String endpointGroupName) {
        Z7TransportProfile profile = new Z7TransportProfile((short) 2, description, version, supportedCodecs);
        if (brandId != null) profile.put(PROFILE_BRANDID, brandId);
        if (provisioningId != null) profile.put(PROFILE_PROVISIONINGID, provisioningId);
        if (disableIsps) profile.put(PROFILE_DISABLEISPS, new Boolean(true));
        if (os != null) { profile.put(PROFILE_OS, os); }
        if (osVersion != null) { profile.put(PROFILE_OSVERSION, osVersion); }
        if (endpointGroupName != null) { profile.put(PROFILE_ENDPOINT_GROUP_NAME, endpointGroupName); }
        return profile;
    }

    /**
     * Client type 1. OS, vendor, model, OS version, IMSI, endpoint group and MSISDN are put even
     * when null; the other strings are skipped when null, and a triggerPort of -1 means no port.
     */
    public static Z7TransportProfile createDeviceProfile(String description, String version, List supportedCodecs, String msisdn, String os, String vendor, String model, String osVersion, String imei,
            String provisioningId, String locale, String endpointGroupName, String identityString, String ip, int triggerPort, String triggerPrefix, String imsi)
    {
        Z7TransportProfile profile = new Z7TransportProfile((short) 1, description, version, supportedCodecs);
        profile.put(PROFILE_OS,      os);
        profile.put(PROFILE_VENDOR,  vendor);
        profile.put(PROFILE_MODEL,   model);
        profile.put(PROFILE_OSVERSION, osVersion);
        profile.put(PROFILE_IMSI, imsi);

        if (imei != null) { profile.put(PROFILE_IMEI, imei); }
        if (provisioningId != null) { profile.put(PROFILE_PROVISIONINGID, provisioningId); }
        if (locale != null) { profile.put(PROFILE_LOCALE, locale); }
        profile.put(PROFILE_ENDPOINT_GROUP_NAME, endpointGroupName);
        if (identityString != null) { profile.put(PROFILE_IDENTITY_STRING, identityString); }
        profile.put(PROFILE_MSISDN,      msisdn);
        if (ip != null) profile.put(PROFILE_IP, ip);
        if (triggerPort != -1) profile.put(PROFILE_TRIGGERPORT, new Integer(triggerPort));
        if (triggerPrefix != null) profile.put(PROFILE_TRIGGER_PREFIX, triggerPrefix);

        return profile;
    }
    /**
     * One codec list shared by the relay, predefined-service and temporary-client factories,
     * filled once when the class loads.
     */
    private static List m_allCodecs;
    static {
        m_allCodecs = new ArrayList();
        m_allCodecs.add(new Short((short) 32));
        m_allCodecs.add(new Short((short) 64));
        m_allCodecs.add(new Short((short) 97));
        m_allCodecs.add(new Short((short) 96));
    }
    /**
     * Returns the shared list itself, not a copy, so a change made through it is seen by every
     * later caller.
     */
    public static List getAllCodecs() {
        return m_allCodecs;
    }
     /**
      * The type is stored as a Short, matching the getShort read in getType.
      */
     public Z7TransportProfile(short clientType, String description, String version, List supportedCodecs) {
        put(PROFILE_TYPE, new Short(clientType));
        put(PROFILE_DESCRIPTION, description);
        put(PROFILE_VERSION, version);
        put(PROFILE_SUPPORTEDCODECS, supportedCodecs);
    }

    /**
     * Hands an existing map to the superclass and adds nothing, so getters fall back to their
     * defaults for any key it lacks.
     */
    public Z7TransportProfile(IntArrayMap value) {
        super(value);
    }

    public short getType() {
        return getShort(PROFILE_TYPE, (short) 3);
    }
    public String  getBrandId() { return  getString(PROFILE_BRANDID);}

    public String getProvisioningId() {
        return getString(PROFILE_PROVISIONINGID);
    }

    public String getVersion() {
        return getString(PROFILE_VERSION);
    }

    public List getSupportedCodecs() {
        return getList(PROFILE_SUPPORTEDCODECS);
    }

    public boolean areIspsDisabled() {
        return getBoolean(PROFILE_DISABLEISPS, false);
    }

    /**
     * None of these factories stores a trigger delivery type, so this is true only when the entry
     * arrives another way, for example through the map constructor.
     */
    public boolean areTriggersEnabled() {
        return getInt(PROFILE_TRIGGERDELIVERY_TYPE, 0) != 0;
    }

    public byte getRelayId() { return (byte) (getInt(PROFILE_RELAYID, 0) & 0xff);}
    public String getRelayAddress() {return  getString(PROFILE_RELAYADDRESS); }

	public int getAesEncryptionBits() { return getInt(PROFILE_AES_ENCRYPTION_BITS, 128); }
	/**
	 * True whenever the key is present, whatever its value, while getAesEncryptionBits falls back
	 * to 128 when it is absent.
	 */
	public boolean supportsAesKeyWeakening() { return containsKey(PROFILE_AES_ENCRYPTION_BITS); }

    /**
     * Missing strings print as NA, and a missing port or trigger type prints as 0.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Brand/provisioning : ").append(getBrandId()!=null?getBrandId():"NA").append("/").append(getProvisioningId()!=null?getProvisioningId():"NA");
        sb.append(" OS : ").append(getString(PROFILE_OS,"NA")).append("/").append(getString(PROFILE_OSVERSION,"NA"));
        sb.append(" Model : ").append(getString(PROFILE_MODEL,"NA"));
        sb.append(" IMEI : ").append(getString(PROFILE_IMEI,"NA"));
        sb.append(" MSISDN : ").append(getString(PROFILE_MSISDN,"NA"));
        sb.append(" Locale : ").append(getString(PROFILE_LOCALE,"NA"));
        sb.append(" IP : ").append(getString(PROFILE_IP,"NA"));
        sb.append(" Port : ").append(getInt(PROFILE_TRIGGERPORT,0));
        sb.append(" Trigger : ").append(getInt(PROFILE_TRIGGERDELIVERY_TYPE,0));
        sb.append(" CSC : ").append(getString(PROFILE_CSC,"NA"));
        return sb.toString();
    }
 }
