/*
 * Lets clients change settings and the log level, archive logs and attach connection listeners on
 * the Z7 common service. Most methods wrap one IZ7Common call in a UsingRemote and pass it, with
 * the stored Handler, to ServiceHolder.runConnected, so the remote work happens when that holder
 * runs it. setConnectionSettings turns a ConnectionSettings into the name-value map that
 * updateSettings sends. getConnectionSettings reads the same keys back from the global shared
 * preferences on this side rather than through the remote service.
 */
package com.pelvitec.Z7.api.system;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.ServiceHolder;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;

public class SystemManagerImpl implements SystemManager{

    private static final String TAG = "SystemManagerImpl";

    private final ServiceHolder<IZ7Common> m_service;
    private final Handler m_handler;
    /**
     * Used only by getConnectionSettings to reach the global shared preferences.
     */
    private Context m_context;

    /**
     * Creates API instance
     *
     * @param service
     *            remote common service
     */
    public SystemManagerImpl(Handler handler, final ServiceHolder<IZ7Common> service, final Context context) {
        m_service = service;
        m_handler = handler;
        m_context = context;
    }

    @Override
    public void zipLogs(final String path, final ServiceCallback<String> logs) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common with) throws RemoteException {
                String logsFullPath = with.zipLogs(path);
                // The callback is optional; with null, the logs are still archived but the
                // resulting path is dropped.
                if(logs!=null)
                    logs.onComplete(logsFullPath);
            }
        });
    }

    @Override
    public void setLogLevel(final int level) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common with) throws RemoteException {
                with.setLogLevel(level);
            }
        });
    }

    @Override
    public void runBound(final Runnable runnable) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common with) throws RemoteException {
                // The IZ7Common argument is ignored; the runnable just runs at the point the
                // holder calls use().
                runnable.run();
            }
        });
    }

    @Override
    public void registerCallback(final Z7ConnectionListener callback) {
        // A null listener fails at once on the caller's thread instead of later inside use().
        if (callback == null) {
            throw new NullPointerException();
        }
        m_service.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common service) throws RemoteException {
                service.registerCallback(callback, null);
                // Reached only if the remote registration returned without throwing a
                // RemoteException.
                callback.onCallbackRegistered();
                Z7Logger.v(TAG, "registerCallback " + String.valueOf(callback));
            }
        });
    }

    @Override
    public void unregisterCallback(final Z7ConnectionListener callback) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Common>() {

            @Override
            public void use(IZ7Common service) throws RemoteException {
                service.unregisterCallback(callback);
                Z7Logger.v(TAG, "unregisterCallback " + String.valueOf(callback));
            }
        });
    }

    @Override
    public void updateSettings(final HashMap<String, Object> changedSettings) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common service) throws RemoteException {
                service.updateSettings(0, changedSettings);
            }
        });
    }

    @Override
    public void setConnectionSettings(ConnectionSettings settings) {
        // The map carries only the values that were given, so absent ones are not sent.
        HashMap<String, Object> settingsMap = new HashMap<>();

        // A brand or relay host that is null or empty is left out of the map rather than sent as
        // blank.
        if (!TextUtils.isEmpty(settings.getBrand())) {
            settingsMap.put("brand_id", settings.getBrand());
        }

        if (!TextUtils.isEmpty(settings.getRelayHost())) {
            settingsMap.put("relay_address", settings.getRelayHost());
        }

        // A port of -1 means unset and is skipped; any other value is sent as a string, so 443
        // becomes "443".
        if (settings.getRelayPort() != -1) {
            settingsMap.put("relay_port", ""+settings.getRelayPort());
        }

        // The GSD flag is always sent, but the branch below may replace it.
        settingsMap.put("service_discovery_enabled", settings.isGsdEnabled());

        if (!TextUtils.isEmpty(settings.getGsdAddress())) {
            settingsMap.put("gsd_address", settings.getGsdAddress());
        } else if (settings.isGsdEnabled()) {
            Z7Logger.w(TAG, "GSD is enabled, but GSD address is not set. " +
                    "Force to disable GSD");
            settingsMap.put("service_discovery_enabled", false);
            settingsMap.put("gsd_address", "");
        }

        // Sends the map through the same runConnected path as any other settings change.
        updateSettings(settingsMap);
    }

    @Override
    public ConnectionSettings getConnectionSettings() {
        Z7DBSharedPreferences preferences =
                Z7DBSharedPreferenceCache.getGlobalSharedPreferences(m_context);

        String brand_id = preferences.getString("brand_id", null);
        String relay_address = preferences.getString("relay_address", null);
        // Keys that are missing fall back to null strings, port 0 and GSD off; with these
        // defaults, ConnectionSettings.isSet() returns false because 0 is not a positive port.
        int relayPort = preferences.getInt("relay_port", 0);
        String gsdAddress = preferences.getString("gsd_address", null);
        boolean isGsdEnabled = preferences.getBoolean("service_discovery_enabled", false);

        return new ConnectionSettings(brand_id, relay_address, relayPort, gsdAddress, isGsdEnabled);
    }
}
