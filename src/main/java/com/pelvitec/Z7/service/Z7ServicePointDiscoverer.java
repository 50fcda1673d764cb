package com.pelvitec.Z7.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.settings.ClientTransportSettings;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.service.settings.TelephonyInformation;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the relay (service point) of a client. While the relay host and port are unknown and global
 * service discovery is enabled, the GSD address is asked with an HTTP GET carrying the brand and
 * mobile number; its answer "host:port" becomes the relay host and port.
 */
public class Z7ServicePointDiscoverer {

    private static final String TAG = "Z7ServicePointDiscoverer";

    private final int m_clientId;
    private final ServerSettings m_server;
    private final TelephonyInformation m_telephony;
    /** Service point found by the last discovery, null after reset. */
    private String m_servicePoint;

    public Z7ServicePointDiscoverer(int clientId, SystemContext context, ServerSettings server,
            SystemDataCache systemDataCache, ClientTransportSettings transportSettings,
            TelephonyInformation telephony) {
        m_clientId = clientId;
        m_server = server;
        m_telephony = telephony;
    }

    public synchronized void reset() {
        m_servicePoint = null;
    }

    public synchronized boolean canProceedWithConnection() {
        return m_servicePoint != null || !m_server.isGlobalServiceDiscoveryEnabled()
                || (!TextUtils.isEmpty(m_server.getRelayHost()) && m_server.getRelayPort() > 0);
    }

    public synchronized void discoverServicePoint() {
        String gsd = m_server.getServiceDiscoveryUrl();
        if (TextUtils.isEmpty(gsd)) {
            Z7Logger.w(TAG, "client " + m_clientId + ": no service discovery address");
            return;
        }
        Uri.Builder query = Uri.parse(gsd).buildUpon();
        if (m_server.getBrandId() != null) {
            query.appendQueryParameter("brand", m_server.getBrandId());
        }
        if (m_telephony != null && m_telephony.getMobileNumber() != null) {
            query.appendQueryParameter("msisdn", m_telephony.getMobileNumber());
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(query.build().toString()).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String answer = in.readLine();
            in.close();
            int colon = answer != null ? answer.trim().lastIndexOf(':') : -1;
            if (colon <= 0) {
                Z7Logger.w(TAG, "Unexpected service discovery answer: " + answer);
                return;
            }
            answer = answer.trim();
            m_server.setRelayHost(answer.substring(0, colon));
            m_server.setRelayPort(Integer.parseInt(answer.substring(colon + 1)));
            m_servicePoint = answer;
            Z7Logger.i(TAG, "client " + m_clientId + ": service point " + answer);
        } catch (Exception e) {
            Z7Logger.w(TAG, "Service discovery failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
