package com.pelvitec.transport;

import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

/**
 * A collection of methods used by the transport layer to retrieve information provided by the
 * application which it needs for full operation.
 */
public interface Z7TransportSettings {
  
  /** 
   * Return the transport profile of the device.
   */
  Z7TransportProfile getProfile();
  
  /**
   * Return the local address of the device.
   */
  Z7TransportAddress getLocalAddress();
  
  /**
   * Return the next ID to use in one of the transport packets that require one.
   */
  short getNextPacketId();

  /**
   * Return the public key for this client, or null if the key is not available.
   */
  byte[] getPublicKey();
  
  /**
   * Return the private key for this client.
   */
  byte[] getPrivateKey();
  
  /**
   * Find the information for the endpoint identified by the local instance ID and the host at the given address. If failureReason is not
   * null, it may be filled with a Z7Result providing an indication of the reason why the endpoint information could not be found.
   */
  Z7EndpointInfo getEndpointInfo(byte localInstanceId, Z7TransportAddress address, Z7Result failureReason[]);
  
  /**
   * Update the endpoint associated with the local instance ID and the host at the given address.
   * newUser tells whether a new user has logged in.
   */
  Z7Result setEndpointInfo(byte localInstanceId, Z7TransportAddress address, boolean newUser, Z7EndpointInfo endpointInfo);
  
  /**
   * Set the information for a relay known to reside at a specific transport address.
   */
  void setRelayInfo(Z7TransportAddress address, Z7EndpointInfo relayInfo);
  
  /**
   * Find out the relay ID hint for a given address.
   */
  byte getRelayIdHint(Z7TransportAddress address);

  /**
   * Set the relay ID hint for a given address.
   */
  void setRelayIdHint(Z7TransportAddress address, byte relayId);
  
  /**
   * Retrieve the next expected sequence number on receive traffic for the given content service and instance ID on the given host
   */
  short getNextReceiveSequenceNumber(byte localInstanceId, Z7TransportAddress host, short contentId);

  /**
   * Reset the expected sequence number on receive traffic for the given content service and instance ID on the given host.
   */
  void resetReceiveSequenceNumbers(byte localInstanceId, Z7TransportAddress host, short contentId, short sequenceNumber);
  
  /**
   * Retrieve the next sequence number available on send traffic for the given content service and instance ID on the given host
   */
  short getNextSendSequenceNumber(byte localInstanceId, Z7TransportAddress host, short contentId);

  /**
   * Reset the send sequence number for a given conversation. 
   */
  void resetSendSequenceNumbers(byte localInstanceId, Z7TransportAddress host, short contentId, short sequenceNumber);

  /**
   * Login
   */
  Z7Error login(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token, String enterprise,
      short scope, String username, String password, String email, int ispServerId, String owaURL,
      String smtpUsername, String smtpPassword, int ispType, boolean allowSelfSignedCert,
      boolean imapAllowSelfSignedCertImplemented, boolean resetConnection, long stagedId, boolean isIASAccount,
      IntArrayMap extraArgs);

  /**
   * Logout
   */
  void logout(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress);
  
  /**
   * Billing request
   */
  Z7Error billing(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token, short contentId,
      short commandId, String msisdn, short scope, String email);  

  /**
   * Invoked when the client password has been fetched.
   */
  void clientPasswordFetched(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, String password,
      IntArrayMap args);
  
}
