/*
 * Wraps OAuthSSLSocketFactory.getSSLSocketFactory(keyStore) so that any exception it throws is
 * logged and becomes a null return, which callers must handle.
 */
package com.microsoft.live;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLUtils {

    private SSLUtils() {
        // Empty
    }

    public static SSLSocketFactory getSSLSocketFactory(KeyStore keyStore) {
        OAuthSSLSocketFactory oAuthSSLSocketFactory = null;
        try {
            oAuthSSLSocketFactory = OAuthSSLSocketFactory.getSSLSocketFactory(keyStore);
        } catch (Exception e) {
            LiveLogManager.e("SSLUtils", e.toString());
        }
        return oAuthSSLSocketFactory;
    }

}
