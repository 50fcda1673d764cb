/*
 * Receives one send outcome with its token and a reason byte.
 */
package com.pelvitec.client.endpoint;

public interface EndpointDataTransferListener {

	public enum Result {
		SUCCESS, TIMEOUT, FAILED
	}

	public abstract void onDataEvent(Result result, Object token, byte reason);
}
