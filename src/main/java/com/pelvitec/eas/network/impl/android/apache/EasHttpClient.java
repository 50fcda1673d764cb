/*
 * Extends Apache's DefaultHttpClient with a caller's connection manager and parameters by
 * overriding its factory hooks. The superclass calls these create methods when it first needs each
 * object, after construction has finished.
 */
package com.pelvitec.eas.network.impl.android.apache;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * {@link DefaultHttpClient} using the EAS connection reuse and keep-alive strategies
 * and a supplied cookie store.
 */
public class EasHttpClient extends DefaultHttpClient {

    /**
     * Assigned after super() returns, which works because the superclass only asks for the store
     * later through createCookieStore.
     */
    private CookieStore mCookieStore;

    public EasHttpClient(ClientConnectionManager conman, HttpParams params, CookieStore cookieStore) {
        super(conman, params);
        mCookieStore = cookieStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ConnectionReuseStrategy createConnectionReuseStrategy() {
        return new EasConnectionReuseStrategy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ConnectionKeepAliveStrategy createConnectionKeepAliveStrategy() {
        return new EasConnectionKeepAliveStrategy();
    }

    @Override
    protected CookieStore createCookieStore() {
        // Returns the caller's store rather than a new one, so clients built with one store share
        // its cookies. A null store passed in is returned as is.
        return mCookieStore;
    }
}
