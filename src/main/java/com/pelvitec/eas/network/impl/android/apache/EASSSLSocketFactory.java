/*
 * Creates TLS sockets for Apache HttpClient's layered connection scheme. It delegates socket
 * creation to a supplied javax SSLSocketFactory and checks each server certificate against the
 * requested host with the current X509HostnameVerifier. Sockets come either from connectSocket or
 * from the layered createSocket. connectSocket binds, resolves, connects and applies the
 * HttpParams timeouts before verifying, while the layered createSocket wraps a socket that is
 * already connected. The verifier starts as the browser-compatible one, and setHostnameVerifier
 * can replace it, as the trust subclass does in its constructor.
 */
package com.pelvitec.eas.network.impl.android.apache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EASSSLSocketFactory implements LayeredSocketFactory {

    public static final X509HostnameVerifier BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
        = new BrowserCompatHostnameVerifier();

    private final HostNameResolver mNameResolver;

    private final SSLSocketFactory mSocketFactory;
    private X509HostnameVerifier mHostnameVerifier;

    /**
     * The constructor is protected, so instances come from subclasses. mNameResolver is fixed at
     * null, so connectSocket always resolves the host through InetSocketAddress.
     */
    protected EASSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        super();
        mNameResolver = null;
        mHostnameVerifier = BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        mSocketFactory = sslSocketFactory;
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSocketFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock,
                                String host, int port,
                                InetAddress localAddress, int localPort,
                                HttpParams params)
            throws IOException {
        checkArgumentState(host, "Target host may not be null.");
        checkArgumentState(params, "Parameters may not be null.");

        // A caller-supplied socket must be an SSLSocket or the cast throws ClassCastException.
        // With null, a fresh unconnected socket comes from createSocket().
        SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());

        // Binding happens only when a local address or a positive port is given. For example, a
        // local address with port -1 binds to that address on port 0, letting the system pick a
        // free port.
        if ((localAddress != null) || (localPort > 0)) {

            // we need to bind explicitly
            if (localPort < 0)
                localPort = 0; // indicates "any"

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        InetSocketAddress remoteAddress;

        if (this.mNameResolver != null)
            remoteAddress = new InetSocketAddress(this.mNameResolver.resolve(host), port);
        else
            remoteAddress = new InetSocketAddress(host, port);

        // Both timeouts are in milliseconds. HttpConnectionParams gives 0 when they are unset, and
        // java.net treats 0 as no timeout.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        sslsock.connect(remoteAddress, connTimeout);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        // The verifier runs only after connect, so a host that fails its check throws IOException
        // from here with the connected socket not returned.
        sslsock.setSoTimeout(soTimeout);

        // make sure the server certificate matches the target host
        mHostnameVerifier.verify(host, sslsock);
        return sslsock;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        // isSecure throws IllegalArgumentException for a null, non-SSL or closed socket and
        // otherwise returns true. Each check passes its failure condition as the boolean flag.
        checkArgumentState(sock, "Socket is null.");
        checkArgumentState(!(sock instanceof SSLSocket), "Socket is not created by this factory.");
        checkArgumentState(sock.isClosed(), "Socket is closed.");
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over an existing connected socket. autoClose decides whether closing the SSL
        // socket also closes the underlying one, and the host is checked before the socket is
        // returned.
        SSLSocket sslSocket = (SSLSocket)mSocketFactory.createSocket(socket, host, port, autoClose);
        // make sure the server certificate matches the target host
        mHostnameVerifier.verify(host, sslSocket);
        return sslSocket;
    }

    /**
     * Null is rejected, which keeps the verifier used by both socket paths non-null from
     * construction on.
     */
    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        checkArgumentState(hostnameVerifier, "Hostname verifier is null");
        this.mHostnameVerifier = hostnameVerifier;
    }

    /**
     * Turns a null test into the boolean form below, so a null object throws with the given
     * message.
     */
    private void checkArgumentState(Object object, String message) throws IllegalArgumentException {
        checkArgumentState(object == null, message);
    }

    private void checkArgumentState(boolean isException, String message) throws IllegalArgumentException {
        if (isException)
            throw new IllegalArgumentException(message);
    }
}
