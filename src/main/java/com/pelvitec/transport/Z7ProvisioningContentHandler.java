package com.pelvitec.transport;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.StringUtils;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The purpose of the provisioning content handler is to receive requests from
 * the directory service for provisioning information.
 */
public abstract class Z7ProvisioningContentHandler implements
        Z7TransportContentHandler {

    private static final Logger m_logger = Logger
            .getLogger("com.pelvitec.transport.Z7ProvisioningContentHandler");

    /**
     * transport
     */
    protected Z7TransportMultiplexer m_transport = null;

    /**
     * t he settings
     */
    protected Z7TransportSettings m_settings = null;

    /**
     * Request ID field
     */
    protected int m_requestId = -1;

    /**
     * Request ID map
     */
    protected HashMap m_requestIds = new HashMap();

    /**
     * ephemeral private key for unauthenticated relay registration
     */
    protected byte[] m_relayEphemeralPrivateKey = null;

    /**
     * ephemeral private keys for endpoints
     */
    protected HashMap m_ephemeralPrivateKeys = new HashMap();

    /**
     * key negotiation attempts (endpoint addresses are keys)
     */
    protected HashMap m_keyNegotiationAttempts = new HashMap();

    /**
     * directory service address
     */
    protected Z7TransportAddress m_directoryServiceAddress = null;
    
    /**
     * nocId
     */
    protected int m_nocId;

    /**
     * token size in bytes
     */
    public final static short TOKEN_SIZE = 256;

    /**
     * callback id for relay registration
     */
    public final static short CALLBACKID_RELAYREGISTRATION = 1;

    /**
     * callback id for endpoint registration
     */
    public final static short CALLBACKID_REGISTERENDPOINT = 2;

    /**
     * callback id for getNackCodeDetails
     */
    public final static short CALLBACKID_GETNACKCODEDETAILS = 3;

    /**
     * callback id for registering connector
     */
    public final static short CALLBACKID_REGISTERCONNECTOR = 4;

    /**
     * callback id for adding staged account
     */
    public final static short CALLBACKID_ADDSTAGEDACCOUNT = 5;

    /**
     * callback id for updating account
     */
    public final static short CALLBACKID_UPDATEACCOUNT = 6;

    /**
     * callback id for deleting account
     */
    public final static short CALLBACKID_DELETEACCOUNT = 7;

    /**
     * callback id for unregistering connector
     */
    public final static short CALLBACKID_UNREGISTERCONNECTOR = 8;

    /**
     * callback id for deleting staged account
     */
    public final static short CALLBACKID_DELETESTAGEDACCOUNT = 9;

    /**
     * callback id for updating staged account
     */
    public final static short CALLBACKID_UPDATESTAGEDACCOUNT = 10;

    /**
     * callback id for getting a connector's subscription info
     */
    public final static short CALLBACKID_GETCONNECTORSUBSCRIPTIONINFO = 11;

    /**
     * callback id for recovering client list from a noc
     */
    public final static short CALLBACKID_RECOVERCLIENTLIST = 12;

    /**
     * callback id for renewing encryption key
     */
    public final static short CALLBACKID_RENEWENCRYPTIONKEY = 13;

    /**
     * callback id for validating encryption key
     */
    public final static short CALLBACKID_VALIDATEENCRYPTIONKEY = 14;

    /**
     * callback id for full data recovery
     */
    public final static short CALLBACKID_FULLDATARECOVERY = 15;

    /**
     * callback id for connector lookup service callback
     */
    public final static short CALLBACKID_LOOKUPSERVICE = 16;

    /**
     * callback id for login service callback
     */
    public final static short CALLBACKID_LOGIN = 17;

    /**
     * callback id for get available connectors service callback
     */
    public final static short CALLBACKID_GETAVAILABLECONNECTORS = 18;
    
    /**
     * callback id for marketing mail sending callback
     */
    public final static short CALLBACKID_SENDMARKETINGMAIL = 19;

    /**
     * callback id for adding a DISP server
     */
    public final static short CALLBACKID_ADDISPSERVER = 20;
    
    /**
     * callback id for validating a user entered server URL
     */
    public final static short CALLBACKID_VALIDATEURL = 21;
    
    /**
     * callback id for getting intercell migration information
     */
    public final static short CALLBACKID_GETMIGRATIONINFO = 22;
    
    /**
     * callback id for invalidating caches
     */
    public final static short CALLBACKID_INVALIDATE_CACHE = 23;
    
    /**
     * callback id for sending ping invite emails
     */
    public final static short CALLBACKID_SENDPINGINVITEEMAIL = 24;

    /**
     * construct a new provisioning content handler for the specified logical
     * network
     *
     * @param transport
     * @param settings
     * @param nocId
     */
    public Z7ProvisioningContentHandler(Z7TransportMultiplexer transport,
            Z7TransportSettings settings, int nocId) {
        m_transport = transport;
        m_settings = settings;
        m_nocId = nocId;
        
        m_directoryServiceAddress = new Z7TransportAddress(m_nocId,
                1,
                (byte) 0);

        transport.setContentHandler((byte) 0,
                (short) 1, this);

        transport.setContentHandler((byte) 0,
                (short) 2, this);

        transport.setContentHandler((byte) 0,
                (short) 3, this);

        transport.setContentHandler((byte) 0,
                (short) 4, this);

        transport
                .allowUnencryptedContent((short) 1, -1);
        transport.allowUnencryptedContent((short) 3,
                1);
        transport.allowUnencryptedContent((short) 3,
                2);
        transport.allowUnencryptedContent((short) 3,
                9);
        transport.allowUnencryptedContent((short) 3,
                10);
        transport.allowUnencryptedContent((short) 3,
                11);
        transport.allowUnencryptedContent((short) 3,
                12);
    }

    /**
     * send Provisioning.UpdateProfile to the directory service
     *
     * @param localInstanceId
     * @param observer
     * @param token
     * @param relayAddress
     * @param profile
     * @return Z7_OK for success, otherwise a failure
     */
    public Z7Result sendUpdateProfile(byte localInstanceId,
            Z7TransportDeliveryObserver observer, Object token,
            Z7TransportAddress relayAddress, Z7TransportProfile profile) {
        m_logger.info("-->Provision.UpdateProfile");
        IntArrayMap params = new IntArrayMap();
        
        byte[] encryptedProfile = encodeAndEncryptProfile(profile);
        params.put(19, encryptedProfile);
        
        // default to the directory service
        if (relayAddress == null) {
            relayAddress = m_directoryServiceAddress;
        }
        
        return m_transport.sendData(localInstanceId, relayAddress,
                (short) 3, (short) 3,
                params, observer, token);
    }
    
    /**
     * send Provisioning.RefreshBlacklist to the directory service
     *
     * @param localInstanceId
     * @param observer
     * @param token
     * @param relayAddress
     * @param blackListEntries
     * @return Z7_OK for success, otherwise a failure
     */
    public Z7Result sendRefreshBlacklist(byte localInstanceId,
            Z7TransportDeliveryObserver observer, Object token,
            Z7TransportAddress relayAddress, List blackListEntries) {
        m_logger.info("-->Provision.RefreshBlacklist");
        IntArrayMap params = new IntArrayMap();
        
        params.put(62, blackListEntries);
        
        if (relayAddress == null) {
            relayAddress = m_directoryServiceAddress;
        }
                
        return m_transport.sendData(localInstanceId, relayAddress,
                Z7Constants.Z7_CONTENT_ID_NOC,
                (short) 1, params, observer, token);
    }

    /**
     * try and register an endpoint
     *
     * @param localInstanceId
     * @param token
     * @param destAddr
     * @return Z7_OK on success
     */
    public Z7Result sendRegisterEndpoint(byte localInstanceId, Object token,
            Z7TransportAddress destAddr) {

        byte[] publicKey = m_settings.getPublicKey();

        IntArrayMap params = new IntArrayMap();

        // add profile information
        byte[] profile = encodeAndEncryptProfile(m_settings.getProfile());
        params.put(19, profile);

        // also add public key
        m_logger.info("-->Provision.RegisterDiffieHellman");
        params.put(6, publicKey);

        // generate an ephemeral key
        Object[] keyPair = SecurityUtil.generateCurve25519KeyPair();
        params.put(7, keyPair[1]);

        // store away private key
        Z7TransportAddress addr = new Z7TransportAddress(destAddr,
                (byte) 0);
        m_ephemeralPrivateKeys.put(addr, (byte[])keyPair[0]);

        // Generate and add request id
        m_requestId++;
        m_requestIds.put(addr, new Integer(m_requestId));

        // increment key negotiation attempts counter
        Integer attemptsInt = (Integer)m_keyNegotiationAttempts.get(addr);
        int attempts = 0;
        if (attemptsInt != null) {
            attempts = attemptsInt.intValue();
        }
        attempts++;
        m_keyNegotiationAttempts.put(addr, new Integer(attempts));

        params.put(73, new Integer(m_requestId));

        return m_transport.sendRequest(
                localInstanceId,
                destAddr,
                (short) 3,
                (short) 1,
                params,
                new Z7ProvisioningDeliveryObserver(this,
                        CALLBACKID_REGISTERENDPOINT), token,
                ((attempts & 0x01) == 0));
    }

    /**
     * ask the directory service for details about a NACK code
     *
     * @param localInstanceId
     * @param token
     * @param endpointAddress
     * @param nackcode
     * @return Z7_OK on success
     */
    public Z7Result sendGetNackCodeDetails(byte localInstanceId, Object token,
            Z7TransportAddress endpointAddress, byte nackcode) {

        m_logger.debug("Sending get NACK code details to: " +
                endpointAddress + ", nackCode: " + nackcode);

        IntArrayMap params = new IntArrayMap();

        params.put(16, new Integer(m_nocId));
        params.put(17, new Integer(endpointAddress.getHostId()));
        params.put(30, new Short((short)endpointAddress.getInstanceId()));
        params.put(79, new Short((short)nackcode));

        return m_transport.sendRequest(
                localInstanceId,
                m_directoryServiceAddress,
                (short) 2,
                (short) 29,
                params,
                new Z7ProvisioningDeliveryObserver(this,
                        CALLBACKID_GETNACKCODEDETAILS), token);
    }

    /**
     * this method is called when data is received
     *
     * @param token
     * @param header
     * @param contentId
     * @param commandId
     * @param contentStream
     * @return Z7_OK if the data was processed
     */
    @Override
    public Z7Result dataReceived(Object token, Z7TransportPacketHeader header,
            short contentId, short commandId, InputStream contentStream) {

        boolean log = m_logger.isDebugEnabled();

        if (log) {
            m_logger.debug("ProvisioningContentHandler received data [contentId: "
                    + contentId
                    + ", commandId: "
                    + commandId
                    + "] from "
                    + header.getSourceAddress());
        }

        Z7Result res = Z7Result.Z7_OK;
        boolean handled = true;

        IntArrayMap parameters = null;
        try {
            try {
                final Object object = Marshaller.decode(contentStream);
                parameters = (IntArrayMap) object;
            } catch (Exception e) {
                m_logger.warn("error parsing provisioning rpc", e);

                // send a nack
                res = m_transport.acknowledge(
                        header.getDestinationAddress().getInstanceId(),
                        header.getSourceAddress(), token, false,
                        (byte) -1);
                return res;
            }
        } finally {
            if (contentStream instanceof Z7CodecEncoder) {
                try {
                    ((Z7CodecEncoder) contentStream).finishCodec();
                } catch (IOException e) {
                    m_logger.error("Unable to clean up the inputstream", e);
                }
            }
        }

        // send a ack
        m_transport.acknowledge(
                header.getDestinationAddress().getInstanceId(),
                header.getSourceAddress(), token);

        switch (contentId) {
        case 1:
            // handle unauthenticated content

            if (header.getSourceAddress().getHostId() != 1) {
                m_logger.error("Unauthenticated data received from source other than directory service - not processing.");
                res = Z7Result.Z7_S_NOTHING_TO_DO;
                break;
            }

            switch (commandId) {
            case 1:
                res = handleChallenge(parameters, false);
                break;

            case 10: {
                Z7Error error = parameters.getError(1);
                m_logger.warn("got challenge invalid message from relay: "
                        + error);
                relayChallengeInvalidCallback(error);
            }
                break;

            case 8: {
                Z7Error error = parameters.getError(1);
                m_logger
                        .warn("got registration invalid message from relay: "
                                + error);
                relayRegistrationInvalidCallback(error);
            }
                break;

            default:
                handled = false;
                break;
            }
            break;

        case 3:
            switch (commandId) {
            case 4:
                handleDataWipe(header, parameters);
                break;

            case 8:
                handleSetMsisdn(header, parameters);
                break;

            case 3:
                handleUpdateProfile(header, parameters);
                break;

            default:
                handled = false;
                break;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            // continue processing
            res = dataReceived(token, header, contentId, commandId, parameters);
        }

        return res;
    }

    /**
     * this method is called when a request is received
     *
     * @param token
     * @param header
     * @param contentId
     * @param commandId
     * @param contentStream
     * @return Z7_OK if the data was processed
     */
    @Override
    public Z7Result requestReceived(Object token,
            Z7TransportPacketHeader header, short contentId, short commandId,
            InputStream contentStream) {

        boolean log = m_logger.isDebugEnabled();

        if (log) {
            m_logger.debug("ProvisioningContentHandler received request [contentId: "
                    + contentId
                    + ", commandId: "
                    + commandId
                    + "] from "
                    + header.getSourceAddress());
        }

        Z7Result res = Z7Result.Z7_OK;
        boolean handled = true;

        IntArrayMap parameters = null;
        try {
            try {
                final Object object = Marshaller.decode(contentStream);
                parameters = (IntArrayMap) object;
            } catch (Exception e) {
                m_logger.warn("error parsing provisioning rpc", e);

                // send a nack
                res = m_transport.acknowledge(
                        header.getDestinationAddress().getInstanceId(),
                        header.getSourceAddress(), token, false,
                        (byte) -1);
                return res;
            }
        } finally {
            if (contentStream instanceof Z7CodecEncoder) {
                try {
                    ((Z7CodecEncoder) contentStream).finishCodec();
                } catch (IOException e) {
                    m_logger.error("Unable to clean up the inputstream", e);
                }
            }
        }

        // send a ack
        m_transport.acknowledge(
                header.getDestinationAddress().getInstanceId(),
                header.getSourceAddress(), token);

        switch (contentId) {

        case 3:
            switch (commandId) {

            case 1:
                res = handleEndpointRegisterDiffieHellman(header, token,
                        parameters);
                break;

            default:
                handled = false;
                break;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            // continue processing
            res = requestReceived(token, header, contentId, commandId,
                    parameters);
        }

        return res;
    }

    /**
     * this method is called when a response is received
     *
     * @param token
     * @param header
     * @param contentId
     * @param commandId
     * @param contentStream
     * @return Z7_OK if the data was processed
     */
    @Override
    public Z7Result responseReceived(Object token,
            Z7TransportPacketHeader header, short contentId, short commandId,
            InputStream contentStream) {

        boolean log = m_logger.isDebugEnabled();

        if (log) {
            m_logger.debug("ProvisioningContentHandler received response [contentId: "
                    + contentId
                    + ", commandId: "
                    + commandId
                    + "] from "
                    + header.getSourceAddress());
        }

        Z7Result res = Z7Result.Z7_OK;
        boolean handled = true;

        IntArrayMap parameters = null;
        try {
            try {
                final Object object = Marshaller.decode(contentStream);
                parameters = (IntArrayMap) object;
            } catch (Exception e) {
                m_logger.warn("error parsing provisioning rpc", e);

                // no nack for responses
                res = Z7Result.Z7_OK;
                return res;
            }
        } finally {
            if (contentStream instanceof Z7CodecEncoder) {
                try {
                    ((Z7CodecEncoder) contentStream).finishCodec();
                } catch (IOException e) {
                    m_logger.error("Unable to clean up the inputstream", e);
                }
            }
        }

        // responses are not acknowledged

        switch (contentId) {

        case 1:
            switch (commandId) {

            case 5:
                handleRelayRegisterDiffieHellmanResponse(header, parameters);
                break;

            case 7:
                handleRelayRegisterPredefinedServiceResponse(header, parameters);
                break;

            default:
                handled = false;
                break;
            }
            break;

        case 3:
            switch (commandId) {

            case 2:
                handleEndpointRegisterDiffieHellmanResponse(header, token,
                        parameters);
                break;

            default:
                handled = false;
                break;
            }
            break;

        case 2:
            switch (commandId) {

            case 30:
                handleGetNackCodeDetailsResponse(header, token, parameters);
                break;

            default:
                handled = false;
                break;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            // continue processing
            res = responseReceived(token, header, contentId, commandId,
                    parameters);
        }

        return res;
    }

    /**
     * serves the purpose of dispatching unknown data, nacks it
     *
     * @param token
     * @param header
     * @param contentId
     * @param commandId
     * @param parameters
     * @return result of the nack
     */
    protected Z7Result dataReceived(Object token,
            Z7TransportPacketHeader header, short contentId, short commandId,
            IntArrayMap parameters) {
        // if we end up here we got an unknown message

        m_logger.error("dataReceived: Unknown response commandId "
                + commandId + " for contentId " + contentId);

        // nack back
        return m_transport.acknowledge(
                header.getDestinationAddress().getInstanceId(),
                header.getSourceAddress(), token, false,
                (byte) 28);  
    }

    /**
     * serves the purpose of dispatching unknown requests
     *
     * @param token
     * @param header
     * @param contentId
     * @param commandId
     * @param parameters
     * @return Z7_OK
     */
    protected Z7Result requestReceived(Object token,
            Z7TransportPacketHeader header, short contentId, short commandId,
            IntArrayMap parameters) {
        // if we end up here we got an unknown message

        m_logger.error("requestReceived: Unknown response commandId "
                + commandId + " for contentId " + contentId);

        return Z7Result.Z7_OK;
    }

    /**
     * serves the purpose of dispatching unknown responses
     *
     * @param token
     * @param header
     * @param contentId
     * @param commandId
     * @param parameters
     * @return Z7_OK
     */
    protected Z7Result responseReceived(Object token,
            Z7TransportPacketHeader header, short contentId, short commandId,
            IntArrayMap parameters) {
        // if we end up here we got an unknown message

        m_logger.error("responseReceived: Unknown response commandId "
                + commandId + " for contentId " + contentId);

        return Z7Result.Z7_OK;
    }

    /**
     * processes challenge message from relay
     *
     * @param parameters
     * @param resetRelayInfo
     * @return result and whatnot
     */
    private Z7Result handleChallenge(IntArrayMap parameters,
            boolean resetRelayInfo) {
        Z7Result res = Z7Result.Z7_OK;

        byte[] challenge = parameters.getBytes(2);
        if (challenge == null) {
            m_logger.warn("missing arguments for challenge");
            relayRegistrationCompleteCallback(new Z7Error(
                    Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                    "missing challenge"));
        } else {
            // process challenge
            Z7Result[] resArray = new Z7Result[1];
            Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(
                    (byte) 0, null, resArray);
            byte[] relayKey = null;
            if (endpointInfo != null) {
                relayKey = endpointInfo.getKey();
            }

            if (relayKey != null
                    && m_settings.getProfile().getType() != 4) {
                // ok we're already registered with the relay
                if (resetRelayInfo) {
                    m_logger
                            .error("relay key was not null after it was invalidated");
                    relayRegistrationCompleteCallback(new Z7Error(
                            Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                            "relay key was not null after it was invalidated"));
                } else {
                    if (m_logger.isDebugEnabled()) {
                        m_logger
                                .debug("already registered with relay, issuing challenge response");
                    }
                    byte[] response = SecurityUtil.getAuthChallengeResponse(
                            relayKey, challenge);
                    res = sendChallengeResponse(response);
                    relayRegistrationCompleteCallback(null);
                }
            } else if (m_settings.getProfile().getType() == 4) {
                // this is a predefined connector, use specified relay key

                relayKey = m_settings.getPrivateKey();

                if (relayKey == null) {
                    m_logger.error("relay key was null for pre-defined service");
                    relayRegistrationCompleteCallback(new Z7Error(
                            Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                            "relay key was null for pre-defined service"));
                } else {
                    byte[] response = SecurityUtil.getAuthChallengeResponse(
                            relayKey, challenge);
                    if (m_logger.isDebugEnabled()) {
                        m_logger.debug("registering predefined service with relay");
                    }
                    res = sendRelayRegisterPredefinedService(response);
                }
            } else {
                // not yet registered with the relay, initiate diffie hellman

                // create response with global key
                byte[] response = SecurityUtil.encrypt(SecurityUtil.SEVENKEY,
                        challenge);
                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("not yet registered with relay, initiating registration");
                }
                byte[] publicKey = m_settings.getPublicKey();
                res = sendRelayRegisterDiffieHellman(publicKey, response);
            }
        }

        return res;
    }

    private void handleRelayRegisterDiffieHellmanResponse(
            Z7TransportPacketHeader header, IntArrayMap parameters) {

        Z7Error error = parameters.getError(1);
        if (error != null) {
            // done
            relayRegistrationCompleteCallback(error);
        } else {
            // get relay public key
            byte[] relayPublicKey = parameters.getBytes(6);
            // get relay public ephemeral key, if that's not there just use
            // public key
            byte[] relayEphemeralPublicKey = parameters.getBytes(7);
            if (relayEphemeralPublicKey == null) {
                relayEphemeralPublicKey = relayPublicKey;
            };

            // get relay profile
            byte[] encryptedProfile = parameters.getBytes(19);
            Z7TransportProfile profile = decryptAndDecodeProfile(encryptedProfile);

            if (relayPublicKey == null || profile == null) {
                // this is very likely to be broken, we're not going
                // to try and persist this info
                relayRegistrationCompleteCallback(new Z7Error(
                        Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                        "missing parameters"));
            } else {
                // our private key
                byte[] privateKey = m_settings.getPrivateKey();

                // generate shared secret
                byte[] sharedSecret = SecurityUtil
                        .generateCurve25519SharedSecret(privateKey,
                                relayPublicKey);
                if (sharedSecret == null) {
                    relayRegistrationCompleteCallback(new Z7Error(
                            Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                            "failed to generate shared secret"));
                } else {
                    // make sure we have a private ephemeral key set
                    if (m_relayEphemeralPrivateKey == null) {
                        relayRegistrationCompleteCallback(new Z7Error(
                                Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                                "ephemeral private key lost during negotiation"));
                    } else {
                        // generate ephemeral shared secret
                        byte[] newEphemeralSharedSecret = 
                            SecurityUtil.generateCurve25519SharedSecret(
                                   m_relayEphemeralPrivateKey,
                                   relayEphemeralPublicKey);

                        if (newEphemeralSharedSecret == null) {
                            relayRegistrationCompleteCallback(new Z7Error(
                                    Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                                    "failed to generate ephemeral shared secret"));
                            
                        } else {  
                            // derive the relay AES key from both shared secrets
                            byte[] newKey = SecurityUtil.deriveAESKey(
                                    newEphemeralSharedSecret, sharedSecret,
                                    null, null);

                            if (newKey == null) {
                                relayRegistrationCompleteCallback(new Z7Error(
                                        Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                                        "failed to derive AES key"));
                            } else {
                                Z7TransportAddress relayAddress = header
                                        .getDestinationAddress();
                                m_settings.setRelayInfo(
                                        relayAddress,
                                        new Z7EndpointInfo(profile,
                                                computeCodecIntersection(
                                                        profile, m_settings
                                                        .getProfile()),
                                                newKey,
                                                relayPublicKey));

                                // done!
                                relayRegistrationCompleteCallback(null);
                            }
                        } 
                    }
                }
            }
        }
    }

    private void handleRelayRegisterPredefinedServiceResponse(
            Z7TransportPacketHeader header, IntArrayMap parameters) {
        Z7Error error = parameters.getError(1);
        if (error != null) {
            // done
            relayRegistrationCompleteCallback(error);
        } else {
            // get relay profile
            byte[] encryptedProfile = parameters.getBytes(19);
            Z7TransportProfile profile = decryptAndDecodeProfile(encryptedProfile);

            if (profile == null) {
                relayRegistrationCompleteCallback(new Z7Error(
                        Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION,
                        "missing parameters"));
            } else {
                Z7TransportAddress relayAddress = 
                    header.getDestinationAddress();

                m_settings.setRelayInfo(relayAddress,
                        new Z7EndpointInfo(
                                profile,
                                computeCodecIntersection(
                                        profile, m_settings.getProfile()),
                                SecurityUtil.SEVENKEY, null));

                // done
                relayRegistrationCompleteCallback(null);
            }
        }
    }

    /**
     * process Provisioning.RegisterDiffieHellman
     *
     * @param header
     * @param token
     * @param args
     */
    protected Z7Result handleEndpointRegisterDiffieHellman(
            Z7TransportPacketHeader header, Object token, IntArrayMap args) {

        IntArrayMap resp = new IntArrayMap();
        byte[] key = null;
        byte[] sourcePublicKey = args.getBytes(6);
        byte[] sourceEphemeralPublicKey = args.getBytes(7);
        if (sourceEphemeralPublicKey == null) {
            sourceEphemeralPublicKey = sourcePublicKey;
        };

        byte[] encryptedEndpointProfile = args.getBytes(19);
        Z7TransportProfile sourceProfile = decryptAndDecodeProfile(encryptedEndpointProfile);

        Z7TransportProfile myProfile = m_settings.getProfile();
        int numBits = selectNumAesEncryptionBits(sourceProfile, myProfile);

        if (sourcePublicKey == null || sourceProfile == null) {
            // missing parameters
            resp.put(1, 
                    new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
        } else {
            boolean sendKeyMismatchError = false;

            // if packet was unencrypted we need to check the public key to
            // prevent man in the middle attacs
            if (!header.isPayloadEncrypted()) {
                Z7Result[] resArray = new Z7Result[1];
                Z7EndpointInfo epi = m_settings.getEndpointInfo(header
                        .getDestinationAddress().getInstanceId(), header
                        .getSourceAddress(), resArray);

                if (epi != null
                        && epi.getPublicKey() != null
                        && !StringUtils.compareByteArrays(epi.getPublicKey(),
                                sourcePublicKey)) {
                    m_logger
                            .error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                    sendKeyMismatchError = true;
                    resp.put(1, new Z7Error(
                            Z7ErrorCode.Z7_ERR_PUBLIC_KEY_MISMATCH));
                }
            }

            if (!sendKeyMismatchError) {

                // get our private key and generate shared secret
                byte[] privateKey = m_settings.getPrivateKey();

                // generate ephemeral shared secret
                Object[] keyPair = SecurityUtil.generateCurve25519KeyPair();

                byte[] sharedSecret = SecurityUtil
                        .generateCurve25519SharedSecret(privateKey, sourcePublicKey);
                byte[] newEphemeralSharedSecret = SecurityUtil
                        .generateCurve25519SharedSecret((byte[])keyPair[0],
                                sourceEphemeralPublicKey);

                key = SecurityUtil.deriveAESKey(newEphemeralSharedSecret,
                        sharedSecret, header.getSourceAddress(), m_settings
                                .getLocalAddress(), numBits);
                // our public key
                resp
                        .put(6, m_settings
                                .getPublicKey());
                // public ephemeral key
                resp
                        .put(7, keyPair[1]);
                // add profile information
                byte[] profile = encodeAndEncryptProfile(m_settings.getProfile());
                resp
                        .put(19,
                                profile);
                Object oRequestId = args
                        .get(73);
                if (oRequestId != null) {
                    resp.put(73, oRequestId);
                }
            }
        }

        Z7Result res;

        byte[] oldKey = null;

        // save info
        Z7Result[] resArray = new Z7Result[1];
        Z7EndpointInfo epi = m_settings.getEndpointInfo(header
                .getDestinationAddress().getInstanceId(), header
                .getSourceAddress(), resArray);

        Z7EndpointInfo oldEpi = null;
        if (epi != null) {
            oldKey = epi.getKey();
            oldEpi = (Z7EndpointInfo) epi.clone();
        } else {
            oldEpi = new Z7EndpointInfo(sourceProfile,
                    new ArrayList(), null, sourcePublicKey, null);
        }

        if (key != null) {
            // update endpoint info
            res = m_settings.setEndpointInfo(header
                    .getDestinationAddress().getInstanceId(), header
                    .getSourceAddress(), oldKey == null,
                    new Z7EndpointInfo(sourceProfile,
                            computeCodecIntersection(
                                    sourceProfile, m_settings
                                            .getProfile()), key,
                            sourcePublicKey, oldKey));

            if (Z7Result.Z7_FAILED(res)) {
                m_logger.error("Persisting endpoint info failed: " + res);
                // send error
                resp = new IntArrayMap();
                resp.put(1, new Z7Error(
                        Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, res));
            }
        }

        res = m_transport.sendResponse(m_settings.getLocalAddress()
                .getInstanceId(), header.getSourceAddress(),
                (short) 3,
                (short) 2, resp,
                token, !header.isPayloadEncrypted(), (byte) 1, false, oldEpi);

        return res;
    }

    /**
     * process Provisioning.RegisterDiffieHellmanResponse
     *
     * @param header
     * @param token
     * @param args
     */
    private void handleEndpointRegisterDiffieHellmanResponse(
            Z7TransportPacketHeader header, Object token, IntArrayMap args) {

        Z7Error error = args.getError(1);

        // fetch the ephemeral private key stored when the request was sent
        Z7TransportAddress addr = new Z7TransportAddress(
                header.getSourceAddress(), (byte) 0);
        byte[] ephemeralPrivateKey = (byte[]) m_ephemeralPrivateKeys
                .get(addr);
        if (error == null && ephemeralPrivateKey == null) {
            m_logger.error("Private key not found for client.");
            error = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST);
        }

        if (error == null) {
            // drop responses that don't belong to the latest request
            int requestId = args.getInt(73, -1);
            int storedRequestId = -1;
            if (m_requestIds.containsKey(addr)) {
                storedRequestId = ((Integer) m_requestIds.get(addr))
                        .intValue();
            }
            if (requestId != -1 && requestId != storedRequestId) {
                m_logger.error("Got register diffie-hellman response with mismatching request id - expected "
                        + m_requestId
                        + " but got "
                        + requestId
                        + ". Dropping packet.");
                return;
            }
            m_ephemeralPrivateKeys.remove(addr);

            byte[] publicKey = args.getBytes(6);
            byte[] ephemeralPublicKey = args.getBytes(7);
            if (ephemeralPublicKey == null) {
                ephemeralPublicKey = publicKey;
            }

            byte[] sharedSecret = SecurityUtil
                    .generateCurve25519SharedSecret(m_settings.getPrivateKey(),
                            publicKey);
            byte[] newEphemeralSharedSecret = SecurityUtil
                    .generateCurve25519SharedSecret(ephemeralPrivateKey,
                            ephemeralPublicKey);

            byte[] encryptedEndpointProfile = args.getBytes(19);
            Z7TransportProfile sourceProfile = decryptAndDecodeProfile(encryptedEndpointProfile);

            Z7TransportProfile myProfile = m_settings.getProfile();
            int numBits = selectNumAesEncryptionBits(sourceProfile, myProfile);

            byte[] key = SecurityUtil.deriveAESKey(newEphemeralSharedSecret,
                    sharedSecret, header.getDestinationAddress(),
                    header.getSourceAddress(), numBits);

            if (publicKey != null && key != null && sourceProfile != null) {
                boolean keyMismatch = false;

                Z7Result[] resArray = new Z7Result[1];
                Z7EndpointInfo epi = m_settings.getEndpointInfo(header
                        .getDestinationAddress().getInstanceId(), header
                        .getSourceAddress(), resArray);

                // if packet was unencrypted check the public key
                if (epi != null
                        && !header.isPayloadEncrypted()
                        && epi.getPublicKey() != null
                        && !StringUtils.compareByteArrays(epi.getPublicKey(),
                                publicKey)) {
                    m_logger
                            .error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                    keyMismatch = true;
                    error = new Z7Error(Z7ErrorCode.Z7_ERR_PUBLIC_KEY_MISMATCH);
                }

                if (!keyMismatch) {
                    // update endpoint info
                    m_settings.setEndpointInfo(header
                            .getDestinationAddress().getInstanceId(), header
                            .getSourceAddress(), epi == null,
                            new Z7EndpointInfo(sourceProfile,
                                    computeCodecIntersection(
                                            sourceProfile, m_settings
                                                    .getProfile()), key,
                                    publicKey));
                    m_keyNegotiationAttempts.remove(addr);
                }
            } else {
                // missing parameters
                error = new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST);
            }
        }

        registerEndpointCallback(token, error);
    }

    /**
     * 
     * Calculates the number of bits that should be used for AES encryption
     * if both of the profiles provided scheme key weakening, the number of 
     * bits is selected as the minimum between local and remot profile values. 
     * Otherwise 128 bit encryption is used.
     *
     * @param sourceProfile
     * @param myProfile
     * @return The number of AES ecnrpytion bits
     */
    protected int selectNumAesEncryptionBits(
            Z7TransportProfile sourceProfile,
            Z7TransportProfile myProfile) {

       int nBits = 128;
       if (sourceProfile != null && sourceProfile.supportsAesKeyWeakening()
               && myProfile.supportsAesKeyWeakening()) {
           nBits = Math.min(myProfile.getAesEncryptionBits(), 
                   sourceProfile.getAesEncryptionBits());
           m_logger.debug("AES encryption bits: " + nBits);
       }
       return nBits;

    }

    /**
     * process Provisioning.DataWipe
     * 
     * @param header
     * @param args
     */
    protected void handleDataWipe(Z7TransportPacketHeader header,
            IntArrayMap args) {
        //OVERRIDE ME !!!
    }

    /**
     * process Provisioning.SetMsisdn
     *
     * @param header
     * @param args
     */
    protected void handleSetMsisdn(Z7TransportPacketHeader header,
            IntArrayMap args) {
        //OVERRIDE ME !!!
    }

    /**
     * process Provisioning.FullDataRecovery
     *
     * @param header
     * @param token
     * @param args
     */
    protected void handleFullDataRecovery(Z7TransportPacketHeader header,
            Object token, IntArrayMap args) {
        //OVERRIDE ME !!!
    }    

    /**
     * process Provisioning.GetNackCodeDetailsResponse
     *
     * @param header
     * @param token
     * @param args
     */
    private void handleGetNackCodeDetailsResponse(
            Z7TransportPacketHeader header, Object token, IntArrayMap args) {
        Z7Error error = args.getError(1);
        int nackCodeDetails = args.getInt(80, -1);
        getNackCodeDetailsCallback(token, error, nackCodeDetails);
    }

    /**
     * process register endpoint response
     *
     * @param token
     * @param error
     */
    public abstract void registerEndpointCallback(Object token, Z7Error error);

    /**
     * process Get Nack Code Details response.
     * @param token
     * @param error
     * @param details
     */
    public abstract void getNackCodeDetailsCallback(Object token, Z7Error error, int details);
    
    /**
     * this method will be called after a relay negotiation has completed
     *
     * @param error
     */
    public abstract void relayRegistrationCompleteCallback(Z7Error error);

    /**
     * this method will be called after a relay has indicated that this client
     * is no longer registered with it
     *
     * @param error
     */
    public abstract void relayRegistrationInvalidCallback(Z7Error error);

    /**
     * this method will be called after a relay has indicated that this client
     * had invalid information.
     *
     * @param error
     */
    public abstract void relayChallengeInvalidCallback(Z7Error error);

    /**
     * process Provisioning.UpdateProfile.
     *
     * @param header
     * @param args
     */
    private void handleUpdateProfile(Z7TransportPacketHeader header,
            IntArrayMap args) {

        Z7TransportProfile newProfile = null;
        byte[] encryptedProfile = args.getBytes(19);
        newProfile = decryptAndDecodeProfile(encryptedProfile);

        if (newProfile == null) {
            m_logger.warn("received invalid update profile request, ignoring");
        } else {
            Z7Result[] resArray = new Z7Result[1];
            Z7EndpointInfo endpointInfo = m_settings.getEndpointInfo(header
                    .getDestinationAddress().getInstanceId(), header
                    .getSourceAddress(), resArray);
            if (endpointInfo == null) {
                m_logger
                        .warn("received update profile for an unknown endpoint, ignoring");
            } else {
                endpointInfo.setProfile(newProfile);
                endpointInfo.setCodecChain(computeCodecIntersection(
                        newProfile, m_settings.getProfile()));
                m_settings.setEndpointInfo(
                        header.getDestinationAddress().getInstanceId(),
                        header.getSourceAddress(), false, endpointInfo);
            }
        }
    }

    /**
     * sends challenge response back to the relay
     *
     * @param response
     * @return result of sending the data
     */
    private Z7Result sendChallengeResponse(byte[] response) {
        m_logger.info("-->Unauthenticated.ChallengeResponse");
        IntArrayMap params = new IntArrayMap();
        params.put(3, response);
        Z7Result res = m_transport.sendData((byte) 0, m_directoryServiceAddress,
                (short) 1, (short) 2,
                params, null, null, false, true);
        return res;
    }

    /**
     * initiates diffie hellman key negotiation with the the relay
     *
     * @param publicKey
     * @param challengeResponse
     * @return result of sending the request
     */
    private Z7Result sendRelayRegisterDiffieHellman(byte[] publicKey,
            byte[] challengeResponse) {
        m_logger.info("-->Unauthenticated.RegisterDiffieHellman");
        IntArrayMap params = new IntArrayMap();
        params.put(6, publicKey);
        // now we need to generate an ephemeral key
        Object[] keyPair = SecurityUtil.generateCurve25519KeyPair();
        params.put(
                7,
                keyPair[1]);
        // store away our private ephemeral key in a filed
        // (we need it to generate the ephemeral shared secret
        // later when the relay response arrives)
        m_relayEphemeralPrivateKey = (byte[])keyPair[0];
        params.put(3, challengeResponse);

        byte[] profile = encodeAndEncryptProfile(m_settings.getProfile());
        params.put(
                19,
                profile);

        return m_transport
                .sendRequest(
                        (byte) 0,
                        m_directoryServiceAddress,
                        (short) 1,
                        (short) 4,
                        params,
                        new Z7ProvisioningDeliveryObserver(this,
                                CALLBACKID_RELAYREGISTRATION),
                        new Integer(1), true);
    }

    /**
     * completes registration with the relay using a predefined connector
     *
     * @param challengeResponse
     * @return result of sending the request
     */
    private Z7Result sendRelayRegisterPredefinedService(byte[] challengeResponse) {
        m_logger.info("-->Unauthenticated.RegisterPredefinedService");
        IntArrayMap params = new IntArrayMap();
        params.put(
                3,
                challengeResponse);

        // add profile
        byte[] profile = encodeAndEncryptProfile(m_settings.getProfile());
        params.put(
                19,
                profile);

        byte instanceId = 0;
        if (m_settings.getLocalAddress() != null) {
            instanceId = m_settings.getLocalAddress().getInstanceId();
        }

        return m_transport
                .sendRequest(
                        instanceId,
                        m_directoryServiceAddress,
                        (short) 1,
                        (short) 6,
                        params,
                        new Z7ProvisioningDeliveryObserver(this,
                                CALLBACKID_RELAYREGISTRATION),
                        new Integer(1), true);
    }

    /**
     * utility method that assumes the parameter is encrypted with global key
     *
     * @param source
     * @return the profile object if successful, null otherwise
     */
    public static Z7TransportProfile decryptAndDecodeProfile(byte[] source) {
        Z7TransportProfile profile = null;

        if (source != null) {
            byte[] decrypted = SecurityUtil.decrypt(SecurityUtil.SEVENKEY,
                    source);
            if (decrypted != null) {
                try {
                    Object decoded = Marshaller.decode(decrypted);
                    if (decoded instanceof IntArrayMap) {
                        profile = new Z7TransportProfile((IntArrayMap) decoded);
                    }
                } catch (Exception e) {
                    m_logger.warn("failed to decrypt/decode profile", e);
                }
            }
        }

        return profile;
    }

    /**
     * encode & encrypt profile
     *
     * @param profile
     * @return data
     */
    public static byte[] encodeAndEncryptProfile(Z7TransportProfile profile) {
        byte[] encrypted = null;

        if (profile != null) {
            try {
                byte[] encoded = Marshaller.encode(profile);
                encrypted = SecurityUtil.encrypt(SecurityUtil.SEVENKEY, encoded);
            } catch (IOException e) {
                m_logger.error("failed to encode/encrypt profile", e);
            }
        }

        return encrypted;
    }

    /**
     * computes codec intersection and returns it as a list
     *
     * @param theirProfile
     * @param myProfile
     * @return profile list
     */
    public static List computeCodecIntersection(
            Z7TransportProfile theirProfile, Z7TransportProfile myProfile) {
        List res = new ArrayList();

        if (theirProfile != null && myProfile != null) {
            List theirList = theirProfile.getSupportedCodecs();
            List myList = myProfile.getSupportedCodecs();

            if (theirList != null && myList != null) {

                // flags so that only one codec of each type can be activated
                boolean haveCompressionCodec = false;
                boolean haveEncryptionCodec = false;
                boolean haveDigestCodec = false;

                // iterate through their list in their order
                Iterator iter = theirList.iterator();
                while (iter.hasNext()) {
                    Short codec = (Short) iter.next();
                    // check if we support the same codec
                    boolean found = false;
                    Iterator iter2 = myList.iterator();
                    while (iter2.hasNext()) {
                        Short tmp = (Short) iter2.next();
                        if (codec.equals(tmp)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        // figure out what type of codec this is
                        short type = (short) (codec.shortValue() & 0xe0);

                        if (type == 32) {
                            // only allow one compression codec at the time
                            if (haveCompressionCodec) {
                                continue;
                            } else {
                                haveCompressionCodec = true;
                            }
                        }
                        if (type == 64) {
                            // only allow one encryption codec at the time
                            if (haveEncryptionCodec) {
                                continue;
                            } else {
                                haveEncryptionCodec = true;
                            }
                        }
                        if (type == 96) {
                            // only allow one digest codec at the time
                            if (haveDigestCodec) {
                                continue;
                            } else {
                                haveDigestCodec = true;
                            }
                        }

                        // if we get here, the codec is valid. Add it to the
                        // chain.
                        res.add(codec);
                    }
                }

                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("they support: " + theirList
                            + ", i support: " + myList + ", intersection: "
                            + res);
                }
            }
        }

        return res;
    }

    /**
     * dispatches a delivery callback by its callback id
     */
    public void doCallBack(Object token, Z7TransportAddress serverAddress, 
            Z7Error error, short callBackCommandId) {
        
        switch (callBackCommandId) {
        case CALLBACKID_RELAYREGISTRATION:
            relayRegistrationCompleteCallback(error);
            break;
            
        case CALLBACKID_REGISTERENDPOINT:
            registerEndpointCallback(token, error);
            break;
            
        case CALLBACKID_GETNACKCODEDETAILS:
            getNackCodeDetailsCallback(token, error, 0);
            break;
            
        default:
            m_logger.error(
                    "Unsupported callback id : " + callBackCommandId);
            break;
        }
    }

}
