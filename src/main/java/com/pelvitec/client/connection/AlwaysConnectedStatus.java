package com.pelvitec.client.connection;

/**
 * Connection status that always is connected.
 */
public class AlwaysConnectedStatus extends ConnectionStatus  {
    
    /**
     * With this override, runWhenConnected sends every message immediately instead of queueing it.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

}
