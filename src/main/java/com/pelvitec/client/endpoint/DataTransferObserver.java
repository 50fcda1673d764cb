/*
 * Turns transport delivery callbacks into EndpointDataTransferListener events, mapping failure,
 * success and timeout to FAILED, SUCCESS and TIMEOUT with the same token; the source address is
 * not passed on. Only failure carries a reason byte, the others pass 0.
 */
package com.pelvitec.client.endpoint;

import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;

public class DataTransferObserver implements
		Z7TransportDeliveryObserver {

	private final EndpointDataTransferListener m_listener;

	/**
	 * The listener is used without null checks; ConnectedEndpointConnection only builds an
	 * observer for a non-null listener.
	 */
	public DataTransferObserver(EndpointDataTransferListener listener) {
		m_listener = listener;
	}

	@Override
	public void sendFailed(Z7TransportAddress source, Object token,
                           byte reason) {
		m_listener.onDataEvent(EndpointDataTransferListener.Result.FAILED, token, reason);
	}

	@Override
	public void sendSucceeded(Z7TransportAddress source, Object token) {
		m_listener.onDataEvent(EndpointDataTransferListener.Result.SUCCESS, token, (byte) 0);
	}

	@Override
	public void sendTimedOut(Z7TransportAddress source, Object token) {
		m_listener.onDataEvent(EndpointDataTransferListener.Result.TIMEOUT, token, (byte) 0);
	}
}
