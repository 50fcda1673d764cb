package com.pelvitec.client.connection;

import android.os.Message;

/**
 * Dispatches a {@link Message} so that it is invoked when the connection with server is established.
 */
public interface ConnectedHandler {

    /**
     * Runs a {@link Message} after the connection is established.
     * 
     * @param r Message to execute
     * @param executeAlways Flag passed on to the handling implementation
     */
    public void runConnected(Message r, boolean executeAlways);
    
}
