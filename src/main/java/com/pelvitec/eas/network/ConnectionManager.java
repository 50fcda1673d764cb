package com.pelvitec.eas.network;

import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.EasConnectionInfo;

/**
 * The connection manager provides environment specific information 
 * and services (connection info, connector, wake lock, clock) to the 
 * connector and request engine.  
 */
public interface ConnectionManager {
    public long elapsedRealtime();
    public ILock getWakeLock();
    public EasConnector getEasConnector();
    /**
     * Source of host, protocol and per-request headers used when building requests.
     */
    public EasConnectionInfo getEasConnectionInfo();
}
