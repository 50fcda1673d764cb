/*
 * Callback for connectivity changes: whether connected, and the connection type.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.common.network.Network;

public interface ConnectionEventListener
{
    void onConnectionEvent(boolean isConnected, Network.ConnectionType connectionType);
}
