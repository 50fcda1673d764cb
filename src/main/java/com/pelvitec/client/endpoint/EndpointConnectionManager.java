/*
 * Counts transport users: ConnectionListeners join the set through acquireConnection and leave
 * through releaseConnection, and each change asks the client connection manager to acquire the
 * transport while the set is non-empty and release it once empty. It also listens to the client
 * connection status and forwards connect and disconnect events to registered listeners in
 * registration order.
 */
package com.pelvitec.client.endpoint;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.connection.Z7ClientConnectionManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class EndpointConnectionManager implements ConnectionListener {
	private static final String TAG = "EndpointConnectionManager";

	private Z7ClientConnectionManager mConnectionManager;

	private final Set<ConnectionListener> activeConnections = new LinkedHashSet<ConnectionListener>();

	/**
	 * Only the first call that finds no manager takes effect; it must run before any acquire or
	 * release, which use mConnectionManager directly.
	 */
	public void setConnectionManager(
			Z7ClientConnectionManager connectionManager) {
		if (mConnectionManager == null) {
			mConnectionManager = connectionManager;
			mConnectionManager.getConnectionStatus().addListener(this);
		}
	}

	/**
	 * A repeated acquire for the same object is a no-op, so acquire A, acquire A, release A leaves
	 * the set empty and releases the transport.
	 */
	public void acquireConnection(ConnectionListener endpointConnection) {
		if (!activeConnections.contains(endpointConnection)) {
			activeConnections.add(endpointConnection);
			Z7Logger.d(TAG, "Acquired connection for "
					+ endpointConnection.getClass().getName());
			updateTransportConnectionState();
		}
	}

	/**
	 * Releasing an object that was never acquired makes no transport call.
	 */
	public void releaseConnection(ConnectionListener connection) {
		if (activeConnections.remove(connection)) {
			Z7Logger.d(TAG,
					"Released connection for "
							+ connection.getClass().getName());
			updateTransportConnectionState();
		}
	}

	private void updateTransportConnectionState() {
		Z7Logger.i(TAG, "Active connections count " + activeConnections.size());

		if (!activeConnections.isEmpty()) {
			mConnectionManager.doAcquireConnection();
		} else {
			Z7Logger.i(TAG, "No active connections, releasing connection.");
			mConnectionManager.doReleaseConnection();
		}
	}

	@Override
	public void onConnect() {
		Z7Logger.v(TAG, "onConnect. active:" + activeConnections.size());
		// Iterating over a copy lets listeners acquire or release during the callback without
		// changing the set being walked.
		for (ConnectionListener listener : activeConnections
				.toArray(new ConnectionListener[activeConnections.size()])) {
			listener.onConnect();
		}

	}

	@Override
	public void onDisconnect() {
		Z7Logger.v(TAG, "onDisconnect. active:" + activeConnections.size());
		for (ConnectionListener listener : activeConnections
				.toArray(new ConnectionListener[activeConnections.size()])) {
			listener.onDisconnect();
		}
	}
}
