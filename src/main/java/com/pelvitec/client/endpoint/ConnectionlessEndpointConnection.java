/*
 * Endpoint connection with no transport behind it: connect and disconnect only flip a local flag,
 * cancel the inherited inactivity disconnect and notify the endpoint listener, while each send
 * call reports SUCCESS to its listener at once and transmits nothing. isConnected reflects only
 * the most recent connect or disconnect call.
 */
package com.pelvitec.client.endpoint;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceProvider;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.Z7Result;

public class ConnectionlessEndpointConnection extends EndpointConnection {
	/**
	 * Sole source of isConnected; starts false until connect runs.
	 */
	private boolean connected = false;

	public ConnectionlessEndpointConnection(Source<Long> inactivityInterval,
                                            InactivityHandler callbackManager) {
		super(inactivityInterval, callbackManager);
	}

	/**
	 * The endpoint listener is dereferenced without a null check, so setEndpointConnectionListener
	 * must be called before connect or disconnect.
	 */
	@Override
	void connect(boolean isAlwaysOnline) {
		mScheduledDisconnect = false;
		mScheduledDisconnectInactivity.disable();
		connected = true;
		mEndpointConnectionListener.onConnect();
	}

	@Override
	void disconnect() {
		mScheduledDisconnect = false;
		mScheduledDisconnectInactivity.disable();
		connected = false;
		mEndpointConnectionListener.onDisconnect();
	}

	/**
	 * The listener gets SUCCESS with the request token and reason 0 synchronously, before Z7_OK is
	 * returned.
	 */
	@Override
	public Z7Result request(Packet request,
                            EndpointDataTransferListener listener) {
		if (listener != null) {
			listener.onDataEvent(EndpointDataTransferListener.Result.SUCCESS, request.token, (byte) 0);
		}
		return Z7Result.Z7_OK;
	}

	/**
	 * Behaves like the other overload whatever address is given.
	 */
	@Override
	public Z7Result request(Packet request, Z7TransportAddress remoteAddress,
                            EndpointDataTransferListener listener) {
		if (listener != null) {
			listener.onDataEvent(EndpointDataTransferListener.Result.SUCCESS, request.token, (byte) 0);
		}
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result response(Packet request) {
		return Z7Result.Z7_OK;
	}

	@Override
	public void data(Packet packet,
                     EndpointDataTransferListener listener) {
		if (listener != null) {
			listener.onDataEvent(EndpointDataTransferListener.Result.SUCCESS, packet.token, (byte) 0);
		}
	}

	/**
	 * No token exists here, so the listener receives SUCCESS with a null token.
	 */
	@Override
	public void sendOnlineStatusPackage(boolean isOnline,
			EndpointDataTransferListener listener) {
		if (listener != null) {
			listener.onDataEvent(EndpointDataTransferListener.Result.SUCCESS, null, (byte) 0);
		}
	}

	@Override
	public void acknowledge(Object token) {

	}

	@Override
	public void updateSocketActivity() {

	}

	/**
	 * Callers of getDataTransferService have to cope with null for this connection type.
	 */
	@Override
	public Z7SimpleDataTransferServiceProvider getDataTransferService() {
		return null;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void sendPing() {
// do nothing
	}

	@Override
	public void sendLogout() {
// do nothing
	}
}
