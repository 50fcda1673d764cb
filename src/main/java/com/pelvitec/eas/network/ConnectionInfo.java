/*
 * Holds the protocol and host of an ActiveSync server and builds from them a cached URI prefix
 * made of the scheme, the host and the ActiveSync path. Subclasses use makeUriString to turn a
 * request into a full URI.
 */
package com.pelvitec.eas.network;

public abstract class ConnectionInfo {
    
    private static final String ACTIVE_SYNC_URI_SUFFIX = "/Microsoft-Server-ActiveSync";
    
    public static final byte PROTOCOL_PLAIN = 0;
    public static final byte PROTOCOL_SSL = 1;
    public static final byte PROTOCOL_TRUST_SSL = 2;
    
    public static final String VERSION = "1.0";
    
    private byte mProtocol;
    private String mHostName;
    private String mUriPrefix;
    
    public ConnectionInfo() {
    }
    
    public byte getProtocol() {
        return mProtocol;
    }
    
    /**
     * Clearing the cached prefix makes the next getUriStringPrefix call rebuild it with the new
     * protocol.
     */
    public void setProtocol(byte protocol) {
        mUriPrefix = null;
        this.mProtocol = protocol;
    }
    
    public String getHostName() {
        return mHostName;
    }
    
    public void setHostName(String h) {
        mUriPrefix = null;
        this.mHostName = h;
    }
    
    /**
     * The prefix is built on first use and reused until setProtocol or setHostName clears it.
     */
    public String getUriStringPrefix() {
        if (mUriPrefix == null) { // TODO: make thread safe
            mUriPrefix = createUriPrefix();
        }
        return mUriPrefix;
    }
    
    private String createUriPrefix() {
        // PROTOCOL_PLAIN maps to http and PROTOCOL_TRUST_SSL to httpts. Every other value,
        // PROTOCOL_SSL included, maps to https. A null host is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        // scheme://host followed by the ActiveSync path
        sb.append(mProtocol == ConnectionInfo.PROTOCOL_PLAIN ? "http" : (mProtocol == ConnectionInfo.PROTOCOL_TRUST_SSL ? "httpts" : "https")).append("://")
            .append(mHostName).append(ACTIVE_SYNC_URI_SUFFIX);
        return sb.toString();
    }
    
    public abstract String makeUriString(EasRequest easReq);
}
