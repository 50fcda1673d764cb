/*
 * Common state for endpoint connections: the remote address, the endpoint listener and one
 * inactivity callback created at construction whose action calls the subclass's disconnect.
 * scheduleDisconnect marks activity on that callback and raises mScheduledDisconnect, which
 * subclasses read to decide whether traffic should feed the timer and clear when they cancel it.
 */
package com.pelvitec.client.endpoint;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceProvider;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.Z7Result;

public abstract class EndpointConnection {

	private static final String TAG = "Endpoint";
	/**
	 * True from scheduleDisconnect until a subclass cancels the inactivity callback.
	 */
	protected boolean mScheduledDisconnect;
	protected final InactivityCallback mScheduledDisconnectInactivity;
	/**
	 * Null until setAddress is called.
	 */
	protected Z7TransportAddress mRemoteAddress;
	protected EndpointConnectionListener mEndpointConnectionListener;
	/**
	 * Field initializers run before the constructor body, so this action already exists when it is
	 * passed to createInactivityCallback.
	 */
	private final Runnable inactivityAction = new Runnable() {
		@Override
		public void run() {
			disconnect();
		}
	};

	public EndpointConnection(Source<Long> inactivityInterval,
			InactivityHandler callbackManager) {
		mScheduledDisconnectInactivity = callbackManager.createInactivityCallback(
				"accountInactivity", inactivityInterval, inactivityAction, false);
	}

	public Z7TransportAddress getAddress() {
		return mRemoteAddress;
	}

	public void setAddress(Z7TransportAddress newAddress) {
		mRemoteAddress = newAddress;
	}

	public void setEndpointConnectionListener(
			EndpointConnectionListener endpointConnectionListener) {
		mEndpointConnectionListener = endpointConnectionListener;
	}

	abstract void connect(boolean isAlwaysOn);

	abstract void disconnect();

	/**
	 * Called by EndpointState when going offline without an immediate disconnect, and by
	 * ConnectedEndpointConnection when not always-on.
	 */
	void scheduleDisconnect() {
		Z7Logger.v(TAG, "scheduleDisconnect");
		mScheduledDisconnectInactivity.onActivityObserved();
		mScheduledDisconnect = true;
	}

	// state
	public abstract boolean isConnected();

	// operations
	public abstract void sendPing();

	public abstract void sendLogout();

	public abstract void sendOnlineStatusPackage(boolean isOnline, EndpointDataTransferListener listener);

	public abstract Z7Result request(Packet request,
                                     EndpointDataTransferListener listener);

	public abstract Z7Result request(Packet request,
                                     Z7TransportAddress remoteAddress, EndpointDataTransferListener listener);

	public abstract Z7Result response(Packet request);

	public abstract void data(Packet packet,
                              EndpointDataTransferListener listener);

	public abstract void acknowledge(Object token);

	public abstract void updateSocketActivity();

	public abstract Z7SimpleDataTransferServiceProvider getDataTransferService();

}
