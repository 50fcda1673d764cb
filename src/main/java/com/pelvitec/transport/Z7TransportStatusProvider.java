package com.pelvitec.transport;

/**
 * Provides the flow control status of the transport for a given host.
 */
public interface Z7TransportStatusProvider {

  /**
   * Return true if the service should be marked as paused for this host.
   */
  boolean isPaused(byte localInstanceId, Z7TransportAddress host);
  
  /**
   * Return true if the service should be marked as having data waiting for the given host.
   */
  boolean isDataAvailable(byte localInstanceId, Z7TransportAddress host);
}
