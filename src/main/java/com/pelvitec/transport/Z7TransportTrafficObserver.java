package com.pelvitec.transport;

/**
 * An observer of the traffic passing back and forth through the transport layer.
 */
public interface Z7TransportTrafficObserver {
  
  /**
   * Invoked when a particular instance of a content service has sent traffic to the wire.
   */
  void dataSent(Z7TransportPacketHeader header, short destination, short length, short sequenceNumber, short ackNumber);

  /**
   * Invoked when a particular instance of a content service has received traffic from the wire.
   */
  void dataReceived(Z7TransportPacketHeader header, short source, byte instanceId, short length, short sequenceNumber, short ackNumber);
  
  /**
   * Invoked when a keepalive response has been received across the wire
   */
  void statusReceived(Z7TransportPacketHeader header, boolean paused, boolean unreconciledEnvelopesExist);
  
  /**
   * Invoked when the service times out waiting for a keepalive response
   */
  void keepaliveTimedOut();
}
