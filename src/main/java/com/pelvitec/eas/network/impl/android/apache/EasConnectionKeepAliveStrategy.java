package com.pelvitec.eas.network.impl.android.apache;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Uses the server's Keep-Alive timeout; without one an idle connection is kept for 30 seconds
 * instead of indefinitely.
 */
public class EasConnectionKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

    private static final long DEFAULT_KEEP_ALIVE_MS = 30 * 1000;

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        long duration = super.getKeepAliveDuration(response, context);
        return duration > 0 ? duration : DEFAULT_KEEP_ALIVE_MS;
    }
}
