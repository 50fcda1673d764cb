package com.pelvitec.eas.network.impl.android.apache;

import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * httpcore's reuse rules, except that a connection is not reused after a server error.
 */
public class EasConnectionReuseStrategy extends DefaultConnectionReuseStrategy {

    @Override
    public boolean keepAlive(HttpResponse response, HttpContext context) {
        return response.getStatusLine().getStatusCode() < 500 && super.keepAlive(response, context);
    }
}
