/*
 * Callbacks that report a delivery's final outcome (success, failure with an error code, or
 * timeout), each with the destination and the sender's token.
 */
package com.pelvitec.transport;

public interface Z7TransportDeliveryObserver
{
  public void sendSucceeded(Z7TransportAddress  destinationAddress, Object  token);
  public void sendFailed(Z7TransportAddress  destinationAddress, Object  token, byte error_code);
  public void sendTimedOut(Z7TransportAddress  destinationAddress, Object  token);
}
