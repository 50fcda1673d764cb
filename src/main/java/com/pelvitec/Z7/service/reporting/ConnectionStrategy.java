/*
 * Adapts the client connection manager to the reporting connection strategy. It subscribes to
 * connection status at construction, answers whether sending is allowed from the current
 * connection state, and asks the manager for a connection on demand. Each connect event notifies
 * the registered strategy listeners so they can react once a link is up, while disconnects are
 * only logged.
 */
package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.strategy.IConnectionStrategy;
import com.pelvitec.asimov.reporting.strategy.IStrategyListener;
import com.pelvitec.asimov.reporting.strategy.StrategyListenersHolder;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.connection.Z7ClientConnectionManager;

/** Reporting connection strategy driven by the connection manager's connection status */
public class ConnectionStrategy implements IConnectionStrategy, ConnectionListener {

    private final Z7ClientConnectionManager mConnectionManager;
    /** Logging identifier. */
    public static String TAG = "ReportConnectionStrategy";
    private StrategyListenersHolder mListeners = new StrategyListenersHolder();


    public ConnectionStrategy(Z7ClientConnectionManager connectionManager) {
        mConnectionManager = connectionManager;
        // The instance stays subscribed for its whole life, since nothing in this class removes
        // it.
        mConnectionManager.getConnectionStatus().addListener(this);
    }

    @Override
    public boolean isConnected() {
        return mConnectionManager.isConnected();
    }

    @Override
    public void onConnect() {
        Z7Logger.d(TAG, "Connected");
        mListeners.triggerChanged(this);
    }

    @Override
    public void onDisconnect() {
        Z7Logger.d(TAG, "Disconnected");
    }

    @Override
    public void addListener(IStrategyListener listener) {
        mListeners.addListener(listener);
    }

    @Override
    public boolean isAllowToSend() {
        return isConnected();
    }

    @Override
    public void connect() {
        mConnectionManager.doAcquireConnection();
    }
}
