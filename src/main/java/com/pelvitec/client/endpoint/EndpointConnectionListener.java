package com.pelvitec.client.endpoint;

import com.pelvitec.client.connection.ConnectionListener;

/**
 * Interface with additional methods which may be called by the underlying
 * connection, apart from connect/disconnect.
 */
public interface EndpointConnectionListener extends ConnectionListener {

	/**
	 * Called when data arrives on the underlying connection, apart from connect and disconnect.
	 */
	public void onDataReceived();

}
