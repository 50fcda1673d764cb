/*
 * Answers every Z7TransportSettings call with a fixed value and keeps no state, so a subclass can
 * override just the calls it needs while the rest stay harmless. Values passed to the set and
 * reset methods are dropped, so a later get returns the same constant.
 */
package com.pelvitec.transport;

import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

/**
 * Default implementation of the transport settings that returns neutral values and ignores updates.
 */
public class Z7TransportSettingsAdapter implements Z7TransportSettings {

  public Z7TransportSettingsAdapter() {
  }
  
  @Override
  public Z7Error billing(
      Z7TransportAddress sourceAddress,
      Z7TransportAddress destinationAddress, 
      Object token, 
      short contentId, 
      short commandId,
      String msisdn, 
      short scope, 
      String email) {
    // Builds a new Z7Error with the no-error code on each call, whatever the arguments, so callers
    // see the billing request as accepted.
    return new Z7Error(Z7ErrorCode.Z7_ERR_NOERROR);
  }

  @Override
  public void clientPasswordFetched(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, String password, IntArrayMap args) {  }

  @Override
  public Z7EndpointInfo getEndpointInfo(byte localInstanceId, Z7TransportAddress address, Z7Result[] failureReason) {    
    // No endpoint is ever found, and the failureReason array is left as the caller passed it, so
    // any Z7Result already in it is unchanged.
    return null;
  }

  @Override
  public Z7TransportAddress getLocalAddress() { 
    return null;
  }

  @Override
  public short getNextPacketId() {
    // No counter is kept, so every call yields 0 rather than a new ID.
    return 0;
  }

  @Override
  public short getNextReceiveSequenceNumber(byte localInstanceId, Z7TransportAddress host, short contentId) {
    // Always 0 for any host and content ID; resetReceiveSequenceNumbers does not change it.
    return 0;
  }

  @Override
  public short getNextSendSequenceNumber(byte localInstanceId, Z7TransportAddress host, short contentId) {
    return 0;
  }

  @Override
  public byte[] getPrivateKey() {
    return null;
  }

  @Override
  public Z7TransportProfile getProfile() {
    return null;
  } 

  @Override
  public byte[] getPublicKey() {  
    // Null, which the interface defines as the key not being available.
    return null;
  }

  @Override
  public byte getRelayIdHint(Z7TransportAddress address) {
    return 0;
  }

  @Override
  public Z7Error login(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress, Object token,
      String enterprise, short scope, String username, String password, String email, int ispServerId,
      String owaURL, String smtpUsername, String smtpPassword, int ispType, boolean allowSelfSignedCert,
      boolean imapAllowSelfSignedCertImplemented, boolean resetConnection, long stagedId, boolean isIASAccount,
      IntArrayMap extraArgs) {
    // Reports success without using any of the credentials or contacting the destination.
    return new Z7Error(Z7ErrorCode.Z7_ERR_NOERROR);
  }

  @Override
  public void logout(Z7TransportAddress sourceAddress, Z7TransportAddress destinationAddress) {
     
  }

  @Override
  public void resetReceiveSequenceNumbers(byte localInstanceId, Z7TransportAddress host, short contentId,
                                          short sequenceNumber) {
     
  }

  @Override
  public void resetSendSequenceNumbers(byte localInstanceId, Z7TransportAddress host, short contentId, short sequenceNumber) {
     
  }

  @Override
  public Z7Result setEndpointInfo(byte localInstanceId, Z7TransportAddress address, boolean newUser, 
                                  Z7EndpointInfo endpointInfo) {
    // Returns Z7_OK although endpointInfo is discarded, so getEndpointInfo still returns null
    // afterwards.
    return Z7Result.Z7_OK;
  }

  @Override
  public void setRelayIdHint(Z7TransportAddress address, byte relayId) {
     
  }

  @Override
  public void setRelayInfo(Z7TransportAddress address, Z7EndpointInfo relayInfo) {
     
  }
}
