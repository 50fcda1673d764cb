/*
 * Extends the policy request with the endpoint's transport address, which the map holds as a byte
 * array under the topology source address key.
 */
package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;

public class EndpointConnectNotification extends GetPolicyRequest {

	private static final long serialVersionUID = 1L;

	/*
	 * Constructors
	 */

	public EndpointConnectNotification() {
		super();
	}

	public EndpointConnectNotification(IntArrayMap otherMap) {
		super(otherMap);
	}

	/*
	 * Public methods
	 */

	public Z7TransportAddress getZ7TransportAddress() {
		// Rebuilds a new Z7TransportAddress from the stored bytes on every call.
		return new Z7TransportAddress(getBytes(Z7Constants.Z7_KEY_TOPOLOGY_SRC_ADDRESS));
	} 

	public void setZ7TransportAddress(Z7TransportAddress transportAddress) {
		// Serialises the address with toByteArray, so passing null throws NullPointerException.
		put(Z7Constants.Z7_KEY_TOPOLOGY_SRC_ADDRESS, transportAddress.toByteArray());
	}  


}
