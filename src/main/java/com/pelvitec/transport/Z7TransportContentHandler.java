/*
 * Receives incoming content through one callback each for plain data, requests and responses; each
 * gets the packet header, content id, packet id and a stream over the payload, and returns a
 * Z7Result.
 */
package com.pelvitec.transport;

import com.pelvitec.util.Z7Result;

import java.io.InputStream;

public interface Z7TransportContentHandler {

	//callbacks for received data, requests and responses
	public Z7Result dataReceived(Object receiver, Z7TransportPacketHeader header, short contentId, short packet_id, InputStream packet_data);
	public Z7Result requestReceived(Object receiver, Z7TransportPacketHeader header, short contentId, short packet_id, InputStream packet_data);
	public Z7Result responseReceived(Object receiver, Z7TransportPacketHeader header, short contentId, short packet_id, InputStream packet_data);
}
