/*
 * Sends endpoint traffic (requests, responses, data, status, pings, logout and acknowledgements)
 * through the multiplexer of one transport connection, always from the fixed local address and,
 * except for the request overload that takes an address, to the current remote address. Caller
 * listeners are wrapped in a DataTransferObserver so transport delivery results come back as
 * SUCCESS, FAILED or TIMEOUT events. In always-on mode, connect registers this object with the
 * EndpointConnectionManager, which keeps the transport held while any registration exists, and
 * disconnect unregisters it. Transport connect and disconnect events arrive as ConnectionListener
 * calls and are forwarded to the endpoint listener after the inherited inactivity disconnect is
 * updated.
 */
package com.pelvitec.client.endpoint;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.Z7ClientDataTransferServiceProvider;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.connection.TransportConnection;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceProvider;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

public class ConnectedEndpointConnection extends EndpointConnection implements
		ConnectionListener {
	public static final String TAG = "ConnectedEndpointConnection";
	private final EndpointConnectionManager mEndpointConnectionManager;
	private final TransportConnection mConnection;
	/**
	 * Source address for every send and the key under which getDataTransferService registers its
	 * content handler.
	 */
	private final byte mLocalAddress;
	/**
	 * Set by connect and cleared by disconnect; updateDisconnectInactivity reads it to choose
	 * between cancelling and scheduling the inactivity disconnect.
	 */
	private boolean mAlwaysOn;
	private final TaskManager mTaskManager;

	public ConnectedEndpointConnection(
			EndpointConnectionManager endpointConnectionManager,
			TransportConnection connection, TaskManager taskManager,
			Source<Long> inactivityInterval,
			final InactivityHandler callbackManager,
			final byte localAddress) {
		super(inactivityInterval, callbackManager);
		mEndpointConnectionManager = endpointConnectionManager;
		mTaskManager = taskManager;
		mLocalAddress = localAddress;
		mConnection = connection;
	}

	public void sendOnlineStatusPackage(boolean isOnline,
			EndpointDataTransferListener listener) {
		Z7Logger.d(TAG, "sendOnlineStatusPackage: isOnline:" + isOnline);
		// Uses a fresh token from SDTask; the last flag is the inverse of isOnline, so going
		// offline passes true. A null listener yields no observer, so no outcome is reported.
		mConnection
				.getTransport()
				.sendStatus(mLocalAddress, mRemoteAddress,
						getObserver(listener), SDTask.getNextToken(), true,
						false, !isOnline);
	}


	public void sendPing() {
		// No observer is passed, so the ping's delivery outcome never reaches any listener.
		mConnection
				.getTransport()
				.sendPing(mLocalAddress, mRemoteAddress, null,
						Integer.valueOf(SDTask.getNextToken()), false, false);
	}

	/**
	 * mRemoteAddress is only set through setAddress, so it is null until then.
	 */
	public Z7Result request(Packet request, EndpointDataTransferListener listener) {
		return request(request, mRemoteAddress, listener);
	}

	/**
	 * The Packet's token is handed to the transport, so observer events carry the same token the
	 * caller put in the Packet.
	 */
	public Z7Result request(Packet request, Z7TransportAddress remoteAddress,
			EndpointDataTransferListener listener) {
		return mConnection.getTransport().sendRequest(mLocalAddress,
				remoteAddress, request.contentId, request.command, request.data,
				getObserver(listener), request.token);
	}

	/**
	 * No observer is passed, so a response produces no delivery events; only the returned Z7Result
	 * tells the caller anything.
	 */
	public Z7Result response(Packet request) {

		return mConnection.getTransport().sendResponse(mLocalAddress,
				mRemoteAddress, request.contentId, request.command, request.data,
				request.token);
	}

	/**
	 * The outcome reaches the caller only through the listener, which gets the packet's token.
	 */
	public void data(Packet packet, EndpointDataTransferListener listener) {
		mConnection.getTransport().sendData(mLocalAddress, mRemoteAddress,
				packet.contentId, packet.command, packet.data,
				getObserver(listener), packet.token);
	}

	public void acknowledge(Object token) {
		mConnection.acknowledge(mLocalAddress, mRemoteAddress, token);
	}

	/**
	 * Sends an empty IntArrayMap with a fixed content id and command, with no observer and no
	 * token.
	 */
	public void sendLogout() {
		IntArrayMap params = new IntArrayMap();
		mConnection.getTransport().sendData(mLocalAddress, mRemoteAddress,
				(short) 4, (short) 3, params,
				null, null);
	}

	/**
	 * While a disconnect is scheduled, incoming traffic is reported to the inactivity callback as
	 * activity; the listener is then told data arrived, which EndpointState uses to flush its low
	 * priority queue.
	 */
	public void updateSocketActivity() {
		Z7Logger.d(TAG, "updateSocketActivity");
		if(mScheduledDisconnect){
			mScheduledDisconnectInactivity.onActivityObserved();
		}
		if (mEndpointConnectionListener != null) {
			mEndpointConnectionListener.onDataReceived();
		}
	}

	/**
	 * Reapplies the mode on each transport connect: always-on cancels any pending disconnect,
	 * otherwise the inactivity disconnect is scheduled.
	 */
	public void onConnect() {
		Z7Logger.v(TAG, "onConnect");
		updateDisconnectInactivity();
		if (mEndpointConnectionListener != null) {
			mEndpointConnectionListener.onConnect();
		}
	}

	/**
	 * With the transport already down, the pending inactivity disconnect is cancelled before the
	 * listener is told.
	 */
	public void onDisconnect() {
		Z7Logger.v(TAG, "onDisconnect");
		disableScheduledInactivity();
		if(mEndpointConnectionListener != null){
			mEndpointConnectionListener.onDisconnect();
		}
	}

	/**
	 * Each call builds a new provider and registers it with the multiplexer for the data-transfer
	 * content id at the local address.
	 */
	public Z7SimpleDataTransferServiceProvider getDataTransferService() {
		Z7TransportMultiplexer multiplexer = mConnection.getTransport();
		Z7SimpleDataTransferServiceProvider provider = new Z7ClientDataTransferServiceProvider(
				multiplexer, mLocalAddress, mRemoteAddress, mTaskManager);
		multiplexer.setContentHandler(mLocalAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, provider);
		return provider;
	}

	/**
	 * A null listener gives a null observer, which the send methods pass on as is.
	 */
	private DataTransferObserver getObserver(EndpointDataTransferListener listener) {
		return (listener != null) ? new DataTransferObserver(listener) : null;
	}

	public boolean isConnected() {
		return mConnection.isConnected();
	}

	/**
	 * Only always-on mode acquires the shared transport; updateDisconnectInactivity then sees
	 * mAlwaysOn true and cancels the inactivity disconnect. With false, only the mode is recorded.
	 */
	void connect(boolean isAlwaysOn) {
		Z7Logger.v(TAG, "connect: isAlwaysOn=" + isAlwaysOn);
		mAlwaysOn = isAlwaysOn;
		if(isAlwaysOn) {
			mEndpointConnectionManager.acquireConnection(this);
			updateDisconnectInactivity();
		}
	}

	/**
	 * Also run by the inherited inactivity action; the manager ignores the release when this
	 * object was never acquired.
	 */
	void disconnect() {
		Z7Logger.v(TAG, "disconnect: isAlwaysOn=" + mAlwaysOn);
		disableScheduledInactivity();
		mEndpointConnectionManager.releaseConnection(this);
		mAlwaysOn = false;
	}

	/**
	 * Example: mAlwaysOn true cancels the timer; false sets mScheduledDisconnect and reports
	 * activity, so the inactivity action later calls disconnect.
	 */
	private void updateDisconnectInactivity() {
		if(mAlwaysOn){
			disableScheduledInactivity();
		} else {
			scheduleDisconnect();
		}
	}

	/**
	 * Clearing the flag as well as the timer stops updateSocketActivity from feeding the timer.
	 */
	private  void disableScheduledInactivity() {
		Z7Logger.v(TAG, "disableScheduledInactivity");
		mScheduledDisconnectInactivity.disable();
		mScheduledDisconnect = false;
	}

}
