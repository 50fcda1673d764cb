package com.pelvitec.client.connection;

/**
 * Consumer of connection events
 */
public interface ConnectionListener {

    /**
     * Called when connection is created
     */
    public void onConnect();

    /**
     * Called when connection is lost
     */
    public void onDisconnect();
}
