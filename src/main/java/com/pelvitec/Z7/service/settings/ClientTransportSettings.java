/*
 * Keeps one client's transport state in a single IntArrayMap: a Curve25519 key pair, the local
 * address, relay endpoint info and a map of known endpoints. The map is deserialized from the
 * client's DB-backed shared preferences when the object is built, and persist() writes it back
 * whole after each change. The constructor loads the map first and then generates keys when no
 * public key is stored. Endpoint lookups try relay info first, then the account cache, then the
 * known-endpoints map. getProfile builds a device profile from server settings, telephony data and
 * Build fields, and relay id hints are kept only in memory.
 */
package com.pelvitec.Z7.service.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.Z7Servant;
import com.pelvitec.Z7.service.persistence.AccountsCache;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.SystemContext;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.transport.Z7EndpointInfo;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportProfile;
import com.pelvitec.transport.Z7TransportSettings;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves one client id, with the SD_TRANSPORT_SETTING_* constants as the integer keys into the
 * persisted properties map.
 */
public class ClientTransportSettings implements Z7TransportSettings {

    /**
     * These ids are the keys inside the serialized record, so renumbering them would make values
     * that are already stored unreachable.
     */
    public static final int SD_TRANSPORT_SETTING_PUBLIC_KEY = 1;
    public static final int SD_TRANSPORT_SETTING_PRIVATE_KEY = 2;
    public static final int SD_TRANSPORT_SETTING_LOCAL_ADDRESS = 3;
    public static final int SD_TRANSPORT_SETTING_RELAY_INFO = 4;
    public static final int SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS = 5;

    /**
     * getNextPacketId returns this counter and then increments it, so it starts at 1 for each new
     * instance and is never persisted; as a short it goes negative after 32767.
     */
    private short m_packetId = 1;

    private Context m_context;
    private ContentResolver mResolver;
    private final ServerSettings m_serverSettings;
    private final TelephonyInformation m_telephonyInfo;
    /**
     * Holds every SD_TRANSPORT_SETTING_* entry; loadProperties replaces it as a whole, and persist
     * serializes all of it under one preference key.
     */
    IntArrayMap properties;
    private AccountsCache m_cache;

    /**
     * Maps a remote address to a relay instance id hint; both accessors synchronize on this map,
     * and its contents are lost with the instance.
     */
    HashMap<Z7TransportAddress, Byte> m_relayIdHints = new HashMap<Z7TransportAddress, Byte>();

    private static final String TAG = "SDTransportSettings";

    public static final String KEY_CLIENT_TRANSPORT_SETTINGS = "client.transport.settings";

    private int m_clientId;
    /**
     * Set only when no stored record could be read and an empty map was created in its place.
     */
    private boolean mIsRecordNew = false;
    private final int m_nocId;

    public ClientTransportSettings(int clientId, SystemContext systemContext,
            ServerSettings serverSettings, TelephonyInformation ti,
            AccountsCache cache, int nocId) {
        m_clientId = clientId;
        m_cache = cache;
        m_nocId = nocId;
        m_context = systemContext.getContext();
        m_telephonyInfo = ti;
        m_serverSettings = serverSettings;
        mResolver = systemContext.getContext().getContentResolver();

        // The order is required, because createTransportKeys reads properties and needs
        // loadProperties to have filled it first.
        loadProperties();
        createTransportKeys();
    }

    @SuppressWarnings("unchecked")
    private void loadProperties() {
        // If the stored value is null, unreadable or not an IntArrayMap, the exception is caught
        // below and an empty map is used instead.
        Z7DBSharedPreferences shPref = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(
                m_context, m_clientId);
        try {
            properties = (IntArrayMap) DataSerializer
                    .deSerialize(new DataInputStream(
                            new ByteArrayInputStream(
                                    (byte[]) shPref.getData(KEY_CLIENT_TRANSPORT_SETTINGS))));
        } catch (Exception e) {
            // With an empty map, the createTransportKeys call that follows in the constructor
            // generates and persists a fresh key pair.
            properties = new IntArrayMap();
            mIsRecordNew = true;
        }
    }

    public void createTransportKeys() {
        // Only the public key's presence is tested, so an existing record keeps its keys and new
        // ones are generated once per stored record.
        if (!properties.containsKey(SD_TRANSPORT_SETTING_PUBLIC_KEY)) {
            // The pair is read by position: index 1 is stored as the public key and index 0 as the
            // private key.
            Object[] keys = SecurityUtil.generateCurve25519KeyPair();
            properties.put(SD_TRANSPORT_SETTING_PUBLIC_KEY, keys[1]);
            properties.put(SD_TRANSPORT_SETTING_PRIVATE_KEY, keys[0]);
            // Known endpoints start empty together with the new keys; the endpoint methods cast
            // and use this entry without a null check.
            properties.put(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS,
                    new ArrayMap<String, Z7EndpointInfo>());

            // Writing at once makes the same key pair survive a restart.
            persist();
        }
    }

    /**
     * Clearing removes every entry, including the local address and relay info, before new keys
     * and an empty endpoint map are stored.
     */
    public void resetKeys() {
        properties.clear();
        createTransportKeys();
    }

    /**
     * Rewrites the full serialized map; failures are only logged, so memory and storage can differ
     * afterwards.
     */
    protected void persist() {
        try {
            byte[] data = DataSerializer.serialize(properties);
            Z7DBSharedPreferences shPref = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(
                    m_context, m_clientId);

            shPref.edit().putData(KEY_CLIENT_TRANSPORT_SETTINGS, data).commit();
        } catch (Exception e) {
            Z7Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public Z7TransportAddress getLocalAddress() {
        // When no address has been stored, the fallback uses the NOC id with host 0 and instance
        // 0, and it is not saved; a key stored with a null value returns null.
        return properties.containsKey(SD_TRANSPORT_SETTING_LOCAL_ADDRESS) ? (Z7TransportAddress) properties
                .get(SD_TRANSPORT_SETTING_LOCAL_ADDRESS) : new Z7TransportAddress(m_nocId, 0,
                (byte) 0);
    }
    
    /**
     * Unlike getLocalAddress, the fallback here also uses 0 for the NOC id, and a key stored with
     * a null value also gets the fallback.
     */
    public Z7TransportAddress getLocalAddressFromPreference() {
        Object obj = properties.get(SD_TRANSPORT_SETTING_LOCAL_ADDRESS);
        if(obj==null) {
            return new Z7TransportAddress(0, 0, (byte) 0);
        } else {
            return (Z7TransportAddress) obj; 
        }
    }

    @Override
    public void setRelayInfo(Z7TransportAddress local, Z7EndpointInfo es) {
        Z7Logger.d(TAG, "setRelayInfo():" + local + "," + es);

        // Both values are stored even when null; resetRelayInfo passes null relay info, and
        // getEndpointInfo then returns null for relay addresses.
        properties.put(SD_TRANSPORT_SETTING_RELAY_INFO, es);
        properties.put(SD_TRANSPORT_SETTING_LOCAL_ADDRESS, local);
        persist();

        // The address is also written as a plain string under local_address, or an empty string
        // when null, in a commit separate from persist.
        Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, m_clientId).edit()
                .putString("local_address", local == null ? "" : local.toString()).commit();

        Z7Logger
                .v(TAG,
                        "SDTransportSettings.setRelayInfo. Saved relayinfo and client address");
    }

    @SuppressWarnings("unchecked")
    public void removeEndpointInfo(byte localInstanceId, Z7TransportAddress remote) {
        // The key is the NOC id, a space, the host id, "X" and the local instance id, so NOC 3,
        // host 17 and instance 2 give "3 17X2"; setEndpointInfo and getEndpointInfo must build the
        // same string.
        String host = remote.getNOCId() + " " + remote.getHostId() + "X" + localInstanceId;
        ArrayMap<String, Z7EndpointInfo> knownEndpoints = (ArrayMap<String, Z7EndpointInfo>) properties
                .get(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS);
        // Persists only when an entry was actually removed.
        if (knownEndpoints.remove(host) != null) {
            persist();
        } else {
            Z7Logger.w(TAG, "Endpoint for removal not found " + host);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Z7Result setEndpointInfo(byte localInstanceId, Z7TransportAddress remote, boolean newUser,
            Z7EndpointInfo es) {

        String host = remote.getNOCId() + " " + remote.getHostId() + "X" + localInstanceId;
        ArrayMap<String, Z7EndpointInfo> knownEndpoints = (ArrayMap<String, Z7EndpointInfo>) properties
                .get(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS);

        // Replaces any earlier entry for the same key and persists before the account is touched.
        knownEndpoints.put(host, es);
        persist();

        // A matching account also receives the remote address and info and is written back through
        // the cache, which getEndpointInfo checks before the known-endpoints map.
        Z7Account account = m_cache.getAnyAccountById(localInstanceId);
        if (account != null) {
            Z7Logger.v(TAG, "Account address set");
            account.setEndpointAddress(remote);
            account.m_endpointInfo = es;
            m_cache.updateAccount(account);
        } else {
            Z7Logger.d(TAG, "setEndpointInfo not related to any account id:"
                    + localInstanceId);
        }

        // Returns Z7_OK in every case; persistence errors are only logged.
        return Z7Result.Z7_OK;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Z7EndpointInfo getEndpointInfo(byte localInstanceId, Z7TransportAddress remote,
            Z7Result[] failureReason) {

        Z7Logger.v(TAG, "SDTransportSettings.getEndpointInfo() for " + remote
                + " localInstance:" + localInstanceId);

        Z7EndpointInfo endpointinfo = null;
        // Addresses that useRelayInfo accepts get the single stored relay entry whatever the
        // instance id; other addresses go to the account and then to the known-endpoints map, and
        // null means nothing was found.
        if (Z7Constants.useRelayInfo(remote)) {
            Z7Logger.v(TAG, "Using relayInfo");
            endpointinfo = (Z7EndpointInfo) properties
                    .get(SD_TRANSPORT_SETTING_RELAY_INFO);
        } else {
            Z7Account account = m_cache.getAccountById(localInstanceId);

            // An account whose endpoint info is null falls through to the known-endpoints lookup.
            if (account != null && account.m_endpointInfo != null) {
                Z7Logger.v(TAG, "Endpoint found from Account:" + account.m_name
                        + " ID:" + account.m_id + " info:" + account.m_endpointInfo);

                endpointinfo = account.m_endpointInfo;
            } else {
                String host = remote.getNOCId() + " " + remote.getHostId() + "X"
                        + localInstanceId;

                ArrayMap<String, Z7EndpointInfo> knownEndpoints = (ArrayMap<String, Z7EndpointInfo>) properties
                        .get(SD_TRANSPORT_SETTING_KNOWN_ENDPOINTS);
                endpointinfo = knownEndpoints.get(host);

                if (endpointinfo != null) {
                    Z7Logger.v(TAG, "Endpoint found from KnowndEndpoints:");
                } else {
                    Z7Logger.v(TAG, "Endpoint not found, knownEndpoints:" + knownEndpoints);
                }
            }
        }

        return endpointinfo;
    }

    @Override
    public byte[] getPublicKey() {
        return (byte[]) properties.get(SD_TRANSPORT_SETTING_PUBLIC_KEY);
    }

    @Override
    public byte[] getPrivateKey() {
        return (byte[]) properties.get(SD_TRANSPORT_SETTING_PRIVATE_KEY);
    }

    /**
     * Lower-cases the model and tests substrings in a fixed order, and the first match wins; for
     * example "SAMSUNG-SGH-I897" yields Samsung. A two-letter token such as "lg" matches anywhere
     * in the name unless an earlier vendor matched, and model must be non-null.
     */
    public static String guessVendor(String model) {
        String model_lc = model.toLowerCase();

        return model_lc.contains("htc") ? "HTC"
                : model_lc.contains("samsung") ? "Samsung"
                        : model_lc.contains("motorola") ? "Motorola"
                                : model_lc.contains("ericsson") ? "Sony Ericsson"
                                        : model_lc.contains("asus") ? "Asus"
                                                : model_lc.contains("dell") ? "Dell"
                                                        : model_lc.contains("garmin") ? "Garmin"
                                                                : model_lc.contains("huawei") ? "Huawei"
                                                                        : model_lc.contains("lg") ? "LG"
                                                                                : model_lc.contains("nokia") ? "Nokia"
                                                                                        : model_lc
                                                                                                .contains("google")
                                                                                                || (model_lc
                                                                                                        .contains("android")
                                                                                                        && model_lc
                                                                                                                .contains("dev") && model_lc
                                                                                                        .contains("phone")) ? "Google"
                                                                                                        : "Unknown";
    }

    /**
     * Format a Locale as a String: the lower-case language, followed by
     * "_" and the upper-case country if one is set.
     * 
     * @param l
     *            the Locale to format
     * @return the formatted Locale
     */
    private static String formatLocale(Locale l) {
        String la = l.getLanguage();
        String co = l.getCountry();
        return la.toLowerCase()
                + (TextUtils.isEmpty(co) ? "" : "_" + co.toUpperCase());
    }

    @Override
    public Z7TransportProfile getProfile() {

        // Two fixed codec ids are advertised.
        List<Short> supportedCodecs = new ArrayList<Short>(2);
        supportedCodecs.add(Short.valueOf((short) 32));
        supportedCodecs.add(Short.valueOf((short) 64));

        String name = "Android";
        String description = "Android Client";
        String version = m_serverSettings.getBuild();

        // A non-blank msisdn stored in the client preferences wins; a null or blank one falls back
        // to the telephony mobile number.
        String msisdn = Z7EngineDBSharedPreferenceCache
                .getClientSharedPreferences(m_context, m_clientId).getString(
                        "msisdn", "");

        if (msisdn == null || msisdn.trim().length() == 0) {
            msisdn = m_telephonyInfo.getMobileNumber();
        }

        String model = Build.MODEL;
        String vendor = guessVendor(model);
        Z7Logger.v(TAG, "model:" + model + " vendor:" + vendor + " Man:"
                + Build.MANUFACTURER);

        String platform = Build.VERSION.RELEASE;
        String instance = m_telephonyInfo.getHardwareId();

        String bId = m_serverSettings.getBrandId();

        // For example, a default locale of language "en" and country "us" gives "en_US".
        String locale = formatLocale(Locale.getDefault());

        // The identity string is the same Build.MODEL value that is passed as model.
        String identityString = Build.MODEL;

        String ip = Utils.getLocalIpAddress();

        int triggerPort = m_serverSettings.getTriggerPort();

        String triggerPrefix = m_serverSettings.getTriggerPrefix();

        String endpointGroupName = "Android";

        String imsi = m_telephonyInfo.getSubscriberId();

        Z7TransportProfile profile = Z7TransportProfile.createDeviceProfile(
                description, version, supportedCodecs, msisdn, name, vendor,
                model, platform, instance, bId, locale, endpointGroupName, identityString,
                ip, triggerPort, triggerPrefix, imsi);

        // Two numeric entries are added after creation: entry 109 is 2 when triggers are enabled
        // and 0 otherwise, and entry 154 is always 128.
        Integer value = new Integer(m_serverSettings.areTriggersEnabled() ? 2 : 0);
        profile.put(109,
                value);
        profile.put(154, 128);

        Z7Logger.i(TAG, "Profile: " + profile.toString());

        return profile;
    }

    @Override
    public short getNextPacketId() {
        // The post-increment returns the current value, so the first call returns 1.
        return m_packetId++;
    }

    @Override
    public short getNextSendSequenceNumber(byte localInstanceId,
            Z7TransportAddress host, short contentId) {
        // Sequence numbers are not tracked here: both getters return 0, and both reset methods
        // only log.
        Z7Logger.i(TAG, "no-op getNextSendSequenceNumber");
        return 0;
    }

    @Override
    public void resetSendSequenceNumbers(byte localInstanceId,
            Z7TransportAddress host, short contentId, short seqnum) {
        Z7Logger.i(TAG, "no-op resetSendSequenceNumbers");
    }

    @Override
    public short getNextReceiveSequenceNumber(byte localInstanceId,
            Z7TransportAddress host, short contentId) {
        Z7Logger.i(TAG, "no-op getNextReceiveSequenceNumber");
        return 0;
    }

    @Override
    public void resetReceiveSequenceNumbers(byte localInstanceId,
            Z7TransportAddress host, short contentId, short seqnum) {
        Z7Logger.i(TAG, "no-op resetReceiveSequenceNumbers");
    }

    @Override
    public void setRelayIdHint(Z7TransportAddress host, byte remoteInstanceId) {

        Z7Logger.d(TAG, "RelayHint set to:" + remoteInstanceId + " Address:" + host);

        // The setter and getRelayIdHint lock the same map, so a hint written on one thread is seen
        // by readers on another.
        synchronized (m_relayIdHints ){
            m_relayIdHints.put(host, remoteInstanceId);
        }
    }

    @Override
    public byte getRelayIdHint(Z7TransportAddress host) {
        synchronized (m_relayIdHints) {
            Byte hint = m_relayIdHints.get(host);
            // A host with no hint gets 0.
            return hint == null ? 0 : hint;
        }
    }

    public void resetRelayInfo() {
        // Restores the fallback local address that getLocalAddress would build, clears the relay
        // info and persists both.
        setRelayInfo(new Z7TransportAddress(m_nocId, 0, (byte) 0), null);
    }

    public Z7Error login(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token,
            String enterprise, short scope, String username, String password, String email, int ispServerId,
            String owaURL, String smtpUsername, String smtpPassword, int i, boolean allowSelfSignedCert) {
        // The login and billing overloads in this class only log and return null.
        Z7Logger.i(TAG, "no-op login");
        return null;
    }

    public Z7Error login(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token,
            String enterprise, short scope, String username, String password, String email, int ispServerId,
            String owaURL, String smtpUsername, String smtpPassword, int i, boolean allowSelfSignedCert,
            long stagedId) {
        Z7Logger.i(TAG, "no-op login");
        return null;
    }

    @Override
    public void logout(Z7TransportAddress source, Z7TransportAddress endpoint) {
        // Look up the account, remove its data and report the remote removal
        Z7Account acc = m_cache.getAccountById(endpoint.getInstanceId());
        // Nothing happens when the endpoint's instance id matches no account.
        if (acc != null) {
            // The status is set first, the account data is deleted, the remote removal is
            // reported, and logout runs last.
            acc.setStatus((byte) 5);
            acc.deleteAccountData();

            ClientContext ctx = acc.getServiceContext();
            // The error carries the account name and is raised through the account's own service
            // context.
            Z7Servant.reportableError(ctx.getServiceHandler(), ctx.getContext(),
                    Z7ErrorCode.Z7_ERR_STAGED_ACCOUNT_REMOVED_REMOTELY, acc.m_name);
            acc.logout();
        }
    }

    @Override
    public Z7Error billing(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token,
            short contentId, short commandId, String msisdn, short scope, String email) {
        Z7Logger.i(TAG, "no-op billing");
        return null;
    }

    @Override
    public void clientPasswordFetched(Z7TransportAddress source,
            Z7TransportAddress endpoint, String password, IntArrayMap args) {
        Z7Logger.e(TAG, "no-op clientPasswordFetched");
    }

    public Z7Error login(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token,
            String enterprise, short scope, String username, String password, String email, int ispServerId,
            String owaURL, String smtpUsername, String smtpPassword, int ispType, boolean allowSelfSignedCert,
            boolean imapAllowSelfSignedCertImplemented, boolean resetConnection, long stagedId,
            boolean isIASAccount) {
        Z7Logger.e(TAG, "no-op login");
        return null;
    }

    @Override
    public Z7Error login(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token,
            String enterprise, short scope, String username, String password, String email, int ispServerId,
            String owaURL, String smtpUsername, String smtpPassword, int ispType, boolean allowSelfSignedCert,
            boolean imapAllowSelfSignedCertImplemented, boolean resetConnection, long stagedId,
            boolean isIASAccount, IntArrayMap extraArgs) {
        Z7Logger.e(TAG, "no-op login");
        return null;
    }

}
