/*
 * Holds an EAS account's connection settings and turns them into request data. Setting the host
 * name derives the SSL flag and a protocol code that also depends on the trust flag. Login,
 * password and device id feed a cached query string and a cached Authorization value, which
 * setters clear so they are rebuilt on next use. The server's comma-separated version and command
 * lists narrow the protocol version and feature flags. setHeaders and makeUriString apply all of
 * this to an EasRequest, while subclasses supply the device type, manufacturer, model and user
 * agent.
 */
package com.pelvitec.eas.protocol;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.ConnectionInfo;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.eas.util.Base64;

import java.net.URLEncoder;

public abstract class EasConnectionInfo extends ConnectionInfo {

    public static final String MS_AS_PROTOCOL_VERSIONS = "MS-ASProtocolVersions";
    public static final String MS_AS_PROTOCOL_COMMANDS = "MS-ASProtocolCommands";

    public static final String EAS_2_POLICY_TYPE = "MS-WAP-Provisioning-XML";
    public static final String EAS_12_POLICY_TYPE = "MS-EAS-Provisioning-WBXML";

    public static final String SUPPORTED_PROTOCOL_EX2003 = "2.5";
    public static final String SUPPORTED_PROTOCOL_EX2007 = "12.0";
    public static final String SUPPORTED_PROTOCOL_EX2010 = "14.0";

    public static final String COMMAND_SYNC = "Sync";
    public static final String COMMAND_GAL = "Search";
    public static final String COMMAND_PROVISIONING = "Provision";
    public static final String COMMAND_ITEM_OPERATIONS = "ItemOperations";
    
    /**
     * Maximum length of the DeviceType query value after non-alphanumerics are stripped in
     * createCmdString.
     */
    private static final int DEVICE_TYPE_LENGTH = 32;
    private static final int DEVICE_ID_LENGTH = 16;

    // supported EAS protocol versions, from oldest to newest
    public static final String[] SUPPORTED_PROTOCOL_VERSIONS = {
        SUPPORTED_PROTOCOL_EX2003, SUPPORTED_PROTOCOL_EX2007, SUPPORTED_PROTOCOL_EX2010
    };

    private String mLogin;
    private String mPassword;
    private String mDeviceId;
    /**
     * Used until setupProtocolVersion picks from the server's list, so requests sent before then
     * advertise 14.0.
     */
    private String mProtocolVersion = SUPPORTED_PROTOCOL_EX2010; // Set 14.0 for optimistic setup
    
    private boolean mSsl;
    private boolean mTrustSsl;

    private boolean mGalSupported = false;
    private boolean mProvisionSupported = false;
    /**
     * ItemOperations is assumed available until setupSupportedCommands runs, while GAL and
     * Provision start off.
     */
    private boolean mItemOperationsSupported = true;

    private String mPolicyKey;
    private AuthType mAuthType = AuthType.AUTH_TYPE_BASIC;

    // Connection Info derived values
    private String mCmdString;
    private String mAuthString;

    public enum AuthType {
        AUTH_TYPE_BASIC,
        AUTH_TYPE_TOKEN
    }

    @Override
    public synchronized void setHostName(String hostName) {
        String rawString = hostName;
        this.mSsl = hostName.regionMatches(true, 0, "https", 0, 5);

        int slash = hostName.indexOf("://");
        if (slash > 0)
            rawString = hostName.substring(slash + 3);

        // Strip any path segment that was included (e.g. www.host.com/foo/bar)
        int pathStart = rawString.indexOf("/");
        if (pathStart > 0)
            rawString = rawString.substring(0, pathStart);

        super.setHostName(rawString);
        // setTrustSsl also calls setProtocol, so setting the host and the trust flag in either
        // order gives the same protocol code.
        setProtocol();
    }

    // 0 - plain, 1 - SSL, 2 - SSL with trusted certificates
    private void setProtocol() {
        byte protocol;
        if (this.mSsl) {
            if (this.mTrustSsl)
                protocol = 2;
            else
                protocol = 1;
        } else {
            protocol = 0;
        }

        setProtocol(protocol);
    }

    public synchronized String getLogin() {
        return mLogin;
    }

    public synchronized void setLogin(String login) {
        // Login appears in both the query string and Basic credentials, so both caches are
        // cleared.
        this.mCmdString = null;
        this.mLogin = login;
        this.mAuthString = null;
    }

    public synchronized String getPassword() {
        return mPassword;
    }

    public synchronized void setPassword(String password, AuthType authType) {
        this.mPassword = password;
        this.mAuthType = authType;
        // Only the Authorization cache depends on password and auth type, so the query string
        // stays.
        this.mAuthString = null;
    }

    public synchronized String getDeviceId() {
        return mDeviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        this.mCmdString = null;
        this.mDeviceId = deviceId;
    }

    public synchronized String getProtocolVersion() {
        return mProtocolVersion;
    }

    public synchronized void setupProtocolVersion(String protocolVersionsString) throws EasException {
        // Versions are not trimmed or parsed. For example, "2.5,12.0,12.1,14.0" ends with best
        // "14.0", while "2.5, 12.0" yields "2.5" because " 12.0" never equals "12.0". An empty
        // string leaves best null and throws EasException, and null throws NullPointerException on
        // split.
        String[] versions = protocolVersionsString.split(",");
        // Pick the last version of the server's list that we support
        String best = null;
        for (String v: versions) {
            for (String ourVersion: SUPPORTED_PROTOCOL_VERSIONS) {
                if (v.equals(ourVersion)) {
                    best = v;
                }
            }
        }
        // On failure mProtocolVersion keeps its previous value.
        if (best == null) {
            throw new EasException(EasException.CODE_UNSUPPORTED_EAS_VERSION, "No supported EAS versions: " +
                    protocolVersionsString);
        }
        mProtocolVersion = best;
    }

    public synchronized String getPolicyKey() {
        return mPolicyKey;
    }

    public synchronized void setPolicyKey(String policyKey) {
        // An empty key is stored as null, so setHeaders then sends no X-MS-PolicyKey header.
        if (policyKey != null && policyKey.length() == 0)
            mPolicyKey = null;
        else
            mPolicyKey = policyKey;
    }

    public void setHeaders(EasRequest request) {
        // Builds the Authorization value lazily from the cache. The version header is always sent
        // in practice, because mProtocolVersion starts non-null and only setupProtocolVersion
        // reassigns it, with a non-null match.
        request.addHeader(new EasHeader("Authorization", getAuthString()));
        if (getProtocolVersion() != null) {
            request.addHeader(new EasHeader("MS-ASProtocolVersion", getProtocolVersion()));
        }
        request.addHeader(new EasHeader("Connection", "keep-alive"));
        request.addHeader(new EasHeader("User-Agent", getUserAgent()));

        // We always send the device policy key after acquiring it
        if (mPolicyKey != null) {
            request.addHeader(new EasHeader("X-MS-PolicyKey", mPolicyKey));
        }
        
        // Accept gzip-compressed responses
        request.addHeader(new EasHeader("Accept-Encoding", "gzip"));
    }

    public synchronized boolean isTrustSsl() {
        return mTrustSsl;
    }

    public synchronized void setTrustSsl(boolean trustSsl) {
        mTrustSsl = trustSsl;
        setProtocol();
    }

    @Override
    public String makeUriString(EasRequest req) {
        StringBuilder builder = new StringBuilder(160);
        // getUriStringPrefix belongs to the superclass. The query is built in a fixed order: Cmd,
        // then User, DeviceId and DeviceType, then req.getArgs().
        builder.append(getUriStringPrefix());
        builder.append("?Cmd=")
                .append(req.getCommand());
        builder.append(getCmdString());
        // Args are appended unchanged, so any "&" separator must already be in them.
        if (req.getArgs() != null)
            builder.append(req.getArgs());

        return builder.toString();
    }

    private synchronized String getCmdString() {
        if (mCmdString == null)
            mCmdString = createCmdString();
        return mCmdString;
    }

    private synchronized String getAuthString() {
        if (mAuthString == null)
            mAuthString = createAuthString();
        return mAuthString;
    }
    
    /**
     * Login, device id and device type must be non-null before the first URI is built, or
     * URLEncoder or replaceAll throws. The device type is read once here and kept in the cache
     * until login or device id changes.
     */
    private String createCmdString() {
        StringBuilder builder = new StringBuilder(50);
        String encodedDeviceId = getDeviceId();
        String encodedDeviceType = getDeviceType();

        // For example, login "a b", device id "ab-12_C" and type "Phone" give
        // "&User=a+b&DeviceId=ab12C&DeviceType=Phone".
        builder.append("&User=").append(URLEncoder.encode(getLogin()));
        builder.append("&DeviceId=").append(truncateString(
                encodeString(encodedDeviceId), DEVICE_ID_LENGTH));
        builder.append("&DeviceType=").append(truncateString(
                encodeString(encodedDeviceType), DEVICE_TYPE_LENGTH));
        return builder.toString();
    }

    private String truncateString(String string, int length) {
        // Shorter strings pass through unchanged. For example, a 20-character id keeps its first
        // 16.
        return string.substring(0, Math.min(string.length(), length));
    }

    private String encodeString(String string){
        // \W with _ removes every character except ASCII letters and digits, so dashes,
        // underscores and non-ASCII letters are dropped.
        return string.replaceAll("[\\W_]", "");
    }

    /**
     * @return Authorization header value: bearer token or base64 encoded login:password
     */
    protected synchronized String createAuthString() {
        // For token auth the password field holds the token. For basic auth, login and password
        // are joined as "login:password" in the platform charset and then Base64-encoded with flag
        // 2.
        if (getAuthType() == AuthType.AUTH_TYPE_TOKEN) {
            return "Bearer " + getPassword();
        } else {
            String cs = getLogin() + ':' + getPassword();
            byte[] bytes = cs.getBytes();
            return "Basic " + Base64.encodeToString(bytes, 2);
        }
    }

    public synchronized String getPolicyType() {
        // Versions 12.0 and 14.0 give the WBXML policy type, and any other version, such as 2.5,
        // gives the XML type.
        return SUPPORTED_PROTOCOL_EX2007.equals(mProtocolVersion) ||
                SUPPORTED_PROTOCOL_EX2010.equals(mProtocolVersion) ?
                EAS_12_POLICY_TYPE : EAS_2_POLICY_TYPE;
    }

    public abstract String getDeviceType();
    public abstract String getDeviceManufacturer();
    public abstract String getDeviceModel();
    public abstract String getUserAgent();

    public synchronized boolean isProtocolAbove2003() {
        try {
            // Compares numerically, so "12.0" gives true. An unparsable version falls through to
            // false.
            return Float.parseFloat(mProtocolVersion) > Float.parseFloat(SUPPORTED_PROTOCOL_EX2003);
        }
        catch(NumberFormatException exception) {}
        return false;
    }

    public synchronized boolean isProtocolVersionEquals2010() {
        return SUPPORTED_PROTOCOL_EX2010.equals(mProtocolVersion);
    }

    public synchronized boolean isProtocolVersionUnder2007() {
        return SUPPORTED_PROTOCOL_EX2003.equals(mProtocolVersion);
    }

    public synchronized boolean isProtocolVersionUnder2010() {
        try {
            // Unlike isProtocolAbove2003, an unparsable version falls through to true here.
            return Float.parseFloat(mProtocolVersion) < Float.parseFloat(SUPPORTED_PROTOCOL_EX2010);
        }
        catch(NumberFormatException exception) {}
        return true;
    }

    public synchronized boolean supportsHtml() {
        // HTML is assumed for any host containing "m.hotmail.com" or for any version other than
        // exactly "2.5".
        return isHotmail() || !isProtocolVersionUnder2007();
    }

    public synchronized boolean isHotmail() {
        String hostName = getHostName();
        return hostName != null && hostName.contains("m.hotmail.com");
    }

    public synchronized boolean isGalSupported() {
        return mGalSupported;
    }

    public synchronized boolean isProvisionSupported() {
        return mProvisionSupported;
    }

    public synchronized boolean isItemOperationsSupported() {
        return mItemOperationsSupported;
    }

    public synchronized void setupSupportedCommands(String fullCommands) {
        // All three flags are cleared first, so a command missing from the list turns off even the
        // ItemOperations default. Matching ignores case but not spaces:
        // "Sync,search,ItemOperations" enables GAL and ItemOperations and leaves Provision off,
        // while " Search" after a comma-space is not recognised.
        String[] allCommands = fullCommands.split(",");
        mGalSupported = false;
        mProvisionSupported = false;
        mItemOperationsSupported = false;

        for (String aCommand : allCommands) {

            if (COMMAND_GAL.equalsIgnoreCase(aCommand)) {
                mGalSupported = true;
            } else if (COMMAND_ITEM_OPERATIONS.equalsIgnoreCase(aCommand)) {
                mItemOperationsSupported = true;
            } else if (COMMAND_PROVISIONING.equalsIgnoreCase(aCommand)) {
                mProvisionSupported = true;
            }
        }
    }

    public synchronized AuthType getAuthType() {
        return this.mAuthType;
    }

}
