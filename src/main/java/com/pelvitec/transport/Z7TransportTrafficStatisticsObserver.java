package com.pelvitec.transport;

/**
 * An observer of the "raw" traffic passing back and forth through the transport layer.
 */
public interface Z7TransportTrafficStatisticsObserver {
  
  /**
   * Invoked when a particular instance of a content service has sent traffic to the wire.
   */
  void dataBytesOut(Z7TransportPacketHeader header, short destination, short byteCount);

  /**
   * Invoked when a particular instance of a content service has received traffic from the wire. 
   */
  void dataBytesIn(Z7TransportPacketHeader header, short source, short byteCount);
  
  /**
   * Invoked when keepalive traffic has been sent across the wire 
   */
  void keepAliveBytesOut(int byteCount);

  /**
   * Invoked when keepalive traffic has been received across the wire 
   */
  void keepAliveBytesIn(int byteCount);
  
}
