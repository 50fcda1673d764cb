/*
 * Holds one process-wide connection strategy, created lazily on the first call; later calls return
 * it whatever connection manager they pass.
 */
package com.pelvitec.Z7.service.reporting;

import com.pelvitec.client.connection.Z7ClientConnectionManager;

public class ReportingStrategy {

    private static ConnectionStrategy mConnectionStrategy;

    public static ConnectionStrategy getConnectionStrategy(Z7ClientConnectionManager connectionManager) {
        if (mConnectionStrategy == null) {
            mConnectionStrategy =  new ConnectionStrategy(connectionManager);
        }
        return mConnectionStrategy;
    }
}
