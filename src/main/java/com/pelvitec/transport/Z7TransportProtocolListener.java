package com.pelvitec.transport;

import java.io.DataInputStream;

// Interface for receiving data from Z7TransportProtocolParser.
//
public interface Z7TransportProtocolListener {

	// Received the magic bytes preceding a packet's transport header
	//
	public void onMagicBytes();

	// Received a keepAlive packet
	//
	public void onKeepAlive();

	// Received a packet's transport header
	//
	public void onHeader( Z7TransportPacketHeader header );

	// Received a full packet.  Header && payload data
	//
	public void onPacket( Z7TransportPacketHeader header, DataInputStream dis );

}
