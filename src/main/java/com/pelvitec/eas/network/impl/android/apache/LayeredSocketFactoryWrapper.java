/*
 * Wraps another LayeredSocketFactory and passes every call through unchanged. On both createSocket
 * paths it casts the result to SSLSocket and attaches a listener that logs a debug line each time
 * a TLS handshake completes. Each line carries the wrapper's id, taken from a static counter at
 * construction, and a running per-wrapper handshake count.
 */
package com.pelvitec.eas.network.impl.android.apache;

import com.pelvitec.eas.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

public class LayeredSocketFactoryWrapper implements LayeredSocketFactory {

    private static final String TAG = "LayeredSocketFactoryWrapper";
    private LayeredSocketFactory mLayeredSocketFactory;
    private Logger mLogger;

    private static int mStaticHandshakeIndex = 1;
    /**
     * The first wrapper built gets id 1, the next gets 2, and so on, since the static counter is
     * shared by all instances.
     */
    private int mHandshakeIndex = mStaticHandshakeIndex++;
    /**
     * Incremented after each logged handshake, so a wrapper's first handshake logs cnt=1 and its
     * second cnt=2.
     */
    private int mHandshakeCounter = 1;

    /**
     * A single listener instance is shared by every socket this wrapper creates, so they all feed
     * the same counter.
     */
    private final HandshakeCompletedListener mHandshakeCompletedListener = new HandshakeCompletedListener() {
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            mLogger.d(TAG, "Handshake completed id=" + mHandshakeIndex + " cnt="
                    + mHandshakeCounter++ + " : " + event);
        }
    };

    public LayeredSocketFactoryWrapper(Logger logger, LayeredSocketFactory layeredSocketFactory) {
        mLogger = logger;
        mLayeredSocketFactory = layeredSocketFactory;
    }


    @Override
    public Socket connectSocket(Socket sock,
                                String host, int port,
                                InetAddress localAddress, int localPort,
                                HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {

        // When sock is null, the wrapped factory creates the socket itself, so it carries no
        // handshake listener. The listener is present only if the caller first got sock from this
        // wrapper.
        return this.mLayeredSocketFactory.connectSocket(
                sock, host, port, localAddress, localPort, params);
    }

    @Override
    public Socket createSocket() throws IOException {
        // The wrapped factory must return SSLSocket instances, or the cast throws
        // ClassCastException.
        SSLSocket sslSocket = (SSLSocket)this.mLayeredSocketFactory.createSocket();
        sslSocket.addHandshakeCompletedListener(mHandshakeCompletedListener);
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return this.mLayeredSocketFactory.isSecure(sock);
    }

    @Override
    public Socket createSocket(Socket socket,
                               String host, int port,
                               boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket)this.mLayeredSocketFactory.createSocket(socket, host, port, autoClose);
        sslSocket.addHandshakeCompletedListener(mHandshakeCompletedListener);
        return sslSocket;
    }
}
