// Stands in for the Live SDK's OAuthSSLSocketFactory (not served here): TLS sockets checked by SecureX509TrustManager.
package com.microsoft.live;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class OAuthSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext mSslContext = SSLContext.getInstance("TLS");

    private OAuthSSLSocketFactory(KeyStore keyStore) throws Exception {
        super(keyStore);
        mSslContext.init(null, new TrustManager[] { new SecureX509TrustManager(keyStore) }, null);
    }

    static OAuthSSLSocketFactory getSSLSocketFactory(KeyStore keyStore) throws Exception {
        return new OAuthSSLSocketFactory(keyStore);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSslContext.getSocketFactory().createSocket();
    }
}
