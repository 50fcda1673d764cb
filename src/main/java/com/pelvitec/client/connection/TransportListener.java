/*
 * Callback interface with one no-argument method, onSendFailed, that implementers supply.
 */
package com.pelvitec.client.connection;

public interface TransportListener {
    void onSendFailed();
}
