/*
 * Declares the sending side of a peer transport: callers name their own local instance id and a
 * Z7TransportAddress, then pick a destination port and packet id and pass an arbitrary data
 * object. Each send returns a Z7Result at once. The delivery outcome comes back later through the
 * given Z7TransportDeliveryObserver, together with the same token, so the caller can match it to
 * its send. Incoming content goes the other way, to Z7TransportContentHandler instances registered
 * per packet type, per address or as defaults.
 */
package com.pelvitec.transport;

import com.pelvitec.util.Z7Result;

/* Transport interface - provides methods to send data to the peer side */
public interface Z7Transport {

	//send data to the peer
	public Z7Result sendData(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token);
	/**
	 * Each longer overload repeats the shorter one and appends more options, here flags for
	 * encryption and compression.
	 */
	public Z7Result sendData(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption, boolean disable_compression);
	/**
	 * Adds a priority byte on top of the previous form.
	 */
	public Z7Result sendData(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption, boolean disable_compression, byte priority); 
	/**
	 * Adds a compressed flag, passed separately from disable_compression.
	 */
	public Z7Result sendData(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption, boolean disable_compression, byte priority, boolean compressed); 
	/**
	 * Adds ignore_packet_size; this is the widest sendData form.
	 */
	public Z7Result sendData(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption, boolean disable_compression, byte priority, boolean compressed, boolean ignore_packet_size); 

	//send a request
	public Z7Result sendRequest(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token);
	/**
	 * Requests use the same addressing as sendData, and their outcome is reported through the
	 * observer and token.
	 */
	public Z7Result sendRequest(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption);
	public Z7Result sendRequest(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption, byte priority);
	public Z7Result sendRequest(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption, byte priority, boolean compressed);

	//send a response
	public Z7Result sendResponse(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Object token);
	/**
	 * Responses take no delivery observer, so the returned Z7Result is the only outcome a caller
	 * sees for them.
	 */
	public Z7Result sendResponse(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Object token, boolean disable_encryption);
	public Z7Result sendResponse(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Object token, boolean disable_encryption, byte priority);
	public Z7Result sendResponse(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_id, Object data, Object token, boolean disable_encryption, byte priority, boolean compressed);

	//this function is used for sending only an ack back
	public Z7Result acknowledge(byte local_instance_id, Z7TransportAddress to_instance_id, Object token);
	/**
	 * The longer form also passes a packet_counter byte alongside the encryption flag.
	 */
	public Z7Result acknowledge(byte local_instance_id, Z7TransportAddress to_instance_id, Object token, boolean disable_encryption, byte packet_counter);

	/**
	 * Status and ping packets carry no port, packet id or payload; only boolean flags describe
	 * them.
	 */
	public Z7Result sendStatus(byte local_instance_id, Z7TransportAddress to_instance_id, Z7TransportDeliveryObserver delivery_observer, Object token, boolean packets_were_ignored, boolean packet_is_urgent, boolean request_pause_response);
	public Z7Result sendPing(byte local_instance_id, Z7TransportAddress to_instance_id, Z7TransportDeliveryObserver delivery_observer, Object token, boolean packets_were_ignored, boolean packet_is_urgent);
	public Z7Result sendPing(byte local_instance_id, Z7TransportAddress to_instance_id, Z7TransportDeliveryObserver delivery_observer, Object token, boolean packets_were_ignored, boolean packet_is_urgent, boolean request_pause_response, boolean send_endpoints);

	/**
	 * Takes no address or instance id, so it is not tied to one peer.
	 */
	public Z7Result sendLinkKeepalive();

	/**
	 * Handlers are keyed by local instance id and packet type.
	 */
	public Z7TransportContentHandler setContentHandler(byte local_instance_id, short packet_type, Z7TransportContentHandler packet_handler);
	/**
	 * Narrows registration to one transport address as well as the packet type.
	 */
	public Z7TransportContentHandler setContentHandler(byte local_instance_id, Z7TransportAddress transport_address, short packet_type, Z7TransportContentHandler packet_handler);

	/**
	 * The first form takes no instance or address; the second limits the default to one local
	 * instance and peer address.
	 */
	public Z7TransportContentHandler setDefaultContentHandler(Z7TransportContentHandler packet_handler);
	public Z7TransportContentHandler setDefaultContentHandler(byte local_instance_id, Z7TransportAddress to_instance_id, Z7TransportContentHandler packet_handler);

	/**
	 * Both take only an observer, so deliveries are selected by the observer that was passed when
	 * they were sent.
	 */
	public void timeoutDeliveries(Z7TransportDeliveryObserver delivery_observer);
	public void abandonDeliveries(Z7TransportDeliveryObserver delivery_observer);
}
