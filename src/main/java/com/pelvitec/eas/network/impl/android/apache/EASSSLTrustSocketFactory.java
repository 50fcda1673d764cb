/*
 * Acts as the SSL socket factory above but installs Apache's AllowAllHostnameVerifier, which
 * accepts any host name, in place of the browser-compatible verifier.
 */
package com.pelvitec.eas.network.impl.android.apache;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class EASSSLTrustSocketFactory extends EASSSLSocketFactory {

    public static final X509HostnameVerifier ALLOW_ALL_HOSTNAME_VERIFIER
        = new AllowAllHostnameVerifier();

    public EASSSLTrustSocketFactory(SSLSocketFactory sslSocketFactory) {
        super(sslSocketFactory);
        // Runs after the superclass constructor, so it replaces the browser-compatible verifier
        // set there.
        setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
    }
}
