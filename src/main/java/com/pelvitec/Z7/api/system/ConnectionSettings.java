package com.pelvitec.Z7.api.system;

/**
 * Fields are fixed in the constructor; to change a setting, build a new instance and pass it to
 * SystemManager.setConnectionSettings.
 */
public class ConnectionSettings {

    private final String m_brand;
    private final String m_relayHost;
    private final int m_relayPort;
    private final String m_gsdAddress;
    private final boolean m_gsdEnabled;

    public ConnectionSettings(String brand, String relayHost, int relayPort,
                              String gsdAddress, boolean gsdEnabled) {
        m_brand = brand;
        m_relayHost = relayHost;
        m_relayPort = relayPort;
        m_gsdAddress = gsdAddress;
        m_gsdEnabled = gsdEnabled;
    }

    /**
     * The Brand identifier
     * @return identifier
     */
    public String getBrand() {
        return m_brand;
    }

    /**
     * The Relay host
     * @return host for the Relay
     */
    public String getRelayHost() {
        return m_relayHost;
    }

    /**
     * The Relay port
     * @return port for the Relay
     */
    public int getRelayPort() {
        return m_relayPort;
    }

    /**
     * The global service discovery address
     * @return GSD address
     */
    public String getGsdAddress() {
        return m_gsdAddress;
    }

    /**
     * Indicates whether the GSD is enabled or not
     * @return true if GSD is enabled
     */
    public boolean isGsdEnabled() {
        return m_gsdEnabled;
    }

    /**
     * True only with non-null brand and relay host and a positive port; the GSD fields are
     * ignored. A port of 0 or -1 counts as unset, while an empty brand string still counts as set.
     */
    public boolean isSet() {
        return m_brand != null && m_relayHost != null && m_relayPort > 0;
    }

}
