package com.pelvitec.transport;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.StringUtils;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class Z7ClientProvisioningContentHandler extends Z7ProvisioningContentHandler
{
	private static final Logger m_logger = Logger.getLogger("Z7ClientProvisioningContentHandler");

	/** Temporary endpoint information created and used in the key renewal process. */
	private Z7EndpointInfo m_temporaryEndpointInfo;

	/** Token sent to the connector during key renewal and checked during key validation. */
	private byte[] m_provisionToken;
	
	/**
	 * Abstract base for the client side of provisioning. Subclasses receive results through the
	 * abstract callbacks, and the callback ids passed to each delivery observer must match the
	 * cases in doCallBack.
	 */
	public Z7ClientProvisioningContentHandler(Z7TransportMultiplexer
			transport, Z7TransportSettings settings, int nocId)
	{
		super(transport, settings, nocId);
	}

	/**
	 * Send a Get Available Connectors request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param serviceDescriptors
	 * @param requestedScopes
	 * @return
	 */
	public Z7Result sendGetAvailableConnectors(byte localInstanceId, Object userSuppliedCallbackArgs,
			List serviceDescriptors, List requestedScopes)
	{
		// Convenience overload without combined-other support.
		return sendGetAvailableConnectors(localInstanceId, userSuppliedCallbackArgs,
				serviceDescriptors, requestedScopes, false);
	}

	/**
	 * Send a Get Available Connectors request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param serviceDescriptors
	 * @param requestedScopes
	 * @param supportsCombinedOther
	 * @return
	 */
	public Z7Result sendGetAvailableConnectors(byte localInstanceId, Object userSuppliedCallbackArgs,
			List serviceDescriptors, List requestedScopes, boolean supportsCombinedOther)
	{
		IntArrayMap args = new IntArrayMap();

		if (serviceDescriptors != null)
		{
			args.put(35, serviceDescriptors);
		}

		if (requestedScopes != null)
		{
			args.put(87, requestedScopes);
		}

		// The flag is only sent when true, so false and absent look the same to the receiver.
		if (supportsCombinedOther)
		{
			args.put(81, new Boolean(supportsCombinedOther));
		}

		return m_transport.sendRequest(localInstanceId, m_directoryServiceAddress, (short)2, (short)1, args,
				new Z7ProvisioningDeliveryObserver(this, (short)18), userSuppliedCallbackArgs);
	}
	
	/**
	 * Send a Lookup Service request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param serviceDescriptor
	 * @param lookupName
	 * @return
	 */
	public Z7Result sendLookupService(byte localInstanceId, Object userSuppliedCallbackArgs, short serviceDescriptor, String lookupName)
	{
		IntArrayMap args = new IntArrayMap();
		args.put(10, new Short(serviceDescriptor));
		args.put(11, lookupName);

		return m_transport.sendRequest(localInstanceId, m_directoryServiceAddress, (short)2, (short)3, args,
				new Z7ProvisioningDeliveryObserver(this, (short)16), userSuppliedCallbackArgs);
	}
	
	/**
	 * Send a Marketing Mail request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param emailAddress
	 * @return
	 */
	public Z7Result sendMarketingMail(byte localInstanceId, Object userSuppliedCallbackArgs, String emailAddress)
	{
		IntArrayMap args = new IntArrayMap();
		args.put(12, emailAddress);

		return m_transport.sendRequest(localInstanceId, m_directoryServiceAddress, (short)2, (short)15, args,
				new Z7ProvisioningDeliveryObserver(this, (short)19), userSuppliedCallbackArgs);
	}

	/**
	 * Send ping invite request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param realm
	 * @param emailAddress
	 * @return
	 */
	public Z7Result sendPingEmailInvite(byte localInstanceId, Object userSuppliedCallbackArgs, String realm, String emailAddress)
	{
		IntArrayMap args = new IntArrayMap();
		args.put(20, realm);
		args.put(12, emailAddress);

		return m_transport.sendRequest(localInstanceId, m_directoryServiceAddress, (short)2, (short)37, args,
				new Z7ProvisioningDeliveryObserver(this, (short)24), userSuppliedCallbackArgs);
	}

	/**
	 * Send a login request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param directoryServiceAddress
	 * @param installationId
	 * @param scope
	 * @param username
	 * @param password
	 * @param email (null if not used)
	 * @param ispServerId (-1 if not used)
	 * @param owaURL (null if not used)
	 * @param smtpUsername (null if not used)
	 * @param smtpPassword (null if not used)
	 * @param ispType
	 * @param allowSelfSignedCert
	 * @return
	 */
	public Z7Result sendLogin(byte localInstanceId, Object userSuppliedCallbackArgs, Z7TransportAddress directoryServiceAddress,
							  String installationId, short scope, String username, String password, 
							  String email, int ispServerId, String owaURL, String smtpUsername, String smtpPassword,
							  int ispType, boolean allowSelfSignedCert)
	{
		// Convenience overload with no reset flag and no staged id.
		return sendLogin(localInstanceId, userSuppliedCallbackArgs, directoryServiceAddress,
				installationId, scope, username, password, 
				email, ispServerId, owaURL, smtpUsername, smtpPassword,
				ispType, allowSelfSignedCert, null);
	}

	/**
	 * Send a login request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param directoryServiceAddress
	 * @param installationId
	 * @param scope
	 * @param username
	 * @param password
	 * @param email (null if not used)
	 * @param ispServerId (-1 if not used)
	 * @param owaURL (null if not used)
	 * @param smtpUsername (null if not used)
	 * @param smtpPassword (null if not used)
	 * @param ispType
	 * @param allowSelfSignedCert
	 * @param resetConnection If true, the reset connection flag is sent.
	 * @return
	 */
	public Z7Result sendLogin(byte localInstanceId, Object userSuppliedCallbackArgs, Z7TransportAddress directoryServiceAddress,
			String installationId, short scope, String username, String password, 
			String email, int ispServerId, String owaURL, String smtpUsername, String smtpPassword,
			int ispType, boolean allowSelfSignedCert, boolean resetConnection)
	{
		// Convenience overload with no staged id.
		return sendLogin(localInstanceId, userSuppliedCallbackArgs, directoryServiceAddress,
				installationId, scope, username, password, 
				email, ispServerId, owaURL, smtpUsername, smtpPassword,
				ispType, allowSelfSignedCert, resetConnection, null);
	}
	
	/**
	 * Send a login request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param directoryServiceAddress
	 * @param installationId
	 * @param scope
	 * @param username
	 * @param password
	 * @param email (null if not used)
	 * @param ispServerId (-1 if not used)
	 * @param owaURL (null if not used)
	 * @param smtpUsername (null if not used)
	 * @param smtpPassword (null if not used)
	 * @param ispType
	 * @param allowSelfSignedCert
	 * @param stagedId (null if not used)
	 * @return
	 */
	public Z7Result sendLogin(byte localInstanceId, Object userSuppliedCallbackArgs, Z7TransportAddress directoryServiceAddress,
			String installationId, short scope, String username, String password, 
			String email, int ispServerId, String owaURL, String smtpUsername, String smtpPassword,
			int ispType, boolean allowSelfSignedCert, Long stagedId)
	{
		// Convenience overload with the reset flag off.
		return sendLogin(localInstanceId, userSuppliedCallbackArgs, directoryServiceAddress,
				installationId, scope, username, password, 
				email, ispServerId, owaURL, smtpUsername, smtpPassword,
				ispType, allowSelfSignedCert, false, stagedId);
	}
	
	/**
	 * Send a login request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param directoryServiceAddress
	 * @param installationId
	 * @param scope
	 * @param username
	 * @param password
	 * @param email (null if not used)
	 * @param ispServerId (-1 if not used)
	 * @param owaURL (null if not used)
	 * @param smtpUsername (null if not used)
	 * @param smtpPassword (null if not used)
	 * @param ispType
	 * @param allowSelfSignedCert
	 * @param resetConnection If true, the reset connection flag is sent.
	 * @param stagedId (null if not used)
	 * @return
	 */
	public Z7Result sendLogin(byte localInstanceId, Object userSuppliedCallbackArgs, Z7TransportAddress directoryServiceAddress,
			String installationId, short scope, String username, String password, 
			String email, int ispServerId, String owaURL, String smtpUsername, String smtpPassword,
			int ispType, boolean allowSelfSignedCert, boolean resetConnection, Long stagedId)
	{
		// Full login request sent to the given address instead of m_directoryServiceAddress.
		// Optional values are left out of the map rather than sent as null.
		IntArrayMap args = new IntArrayMap();
		
		if (installationId != null)
		{
			args.put(22, installationId);
		}

		args.put(20, username);
		args.put(15, password);
		args.put(10, new Short(scope));

		if (email != null)
		{
			args.put(12, email);
		}

		// -1 means no ISP server, and the key is omitted.
		if (ispServerId != -1)
		{
			args.put(34, new Integer(ispServerId));
		}

		if (owaURL != null)
		{
			args.put(24, owaURL);
		}

		// Both SMTP keys are written when either one is given, so one of them may be stored as
		// null.
		if (smtpUsername != null || smtpPassword != null)
		{
			args.put(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME, smtpUsername);
			args.put(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD, smtpPassword);
		}

		args.put(50, new Integer(ispType));

		// Always sent as true, unlike the flags that are only added when set.
		args.put(82, new Boolean(true));
		
		// Allow client to allow self-signed certificates in server configurations.
		args.put(59, new Boolean(allowSelfSignedCert));
		
		// Store the given staged id when not null.
		if (stagedId != null)
		{
			args.put(28, stagedId);
		}
		
		// Set resetconnection flag when necessary.
		if (resetConnection)
		{
			args.put(99, new Boolean(resetConnection));
		}
		
		return m_transport.sendRequest(localInstanceId, directoryServiceAddress, (short)4, (short)1, args,
				new Z7ProvisioningDeliveryObserver(this, (short)17), userSuppliedCallbackArgs);
	}
	
	/**
	 * Sends a prepared argument map as is. The map must hold a value under key 10, because the
	 * debug line calls getClass() on it.
	 */
	public Z7Result sendLogin(byte localInstanceId, Object userSuppliedCallbackArgs, Z7TransportAddress directoryServiceAddress, IntArrayMap args)
	{
		m_logger.debug("Sending login w scope:" + args.get(10) + " class:" + args.get(10).getClass().getName());

		return m_transport.sendRequest(localInstanceId, directoryServiceAddress, (short)4, (short)1, args,
				new Z7ProvisioningDeliveryObserver(this, (short)17), userSuppliedCallbackArgs);
	}
	
	/**
	 * Send add isp server request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param connector
	 * @return
	 */
    public Z7Result sendAddIspServer(byte localInstanceId, Object userSuppliedCallbackArgs, IntArrayMap connector)
    {
        IntArrayMap ispServerArgs = new IntArrayMap();

        // A null connector still sends the request, with an empty argument map. Values are copied
        // as found, so missing entries become nulls, except NTLM, which defaults to false.
        if (connector != null)
        {
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_CONNECTION_TYPE, connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_CONNECTION_TYPE));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER, connector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT, connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH, new Boolean(connector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH, false)));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER, connector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT, connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH, connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING, connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING, connector.get(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_EMAIL_ADDRESS, connector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_EMAIL_ADDRESS));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_USERNAME, connector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_USERNAME));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD, connector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME, connector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME));
            ispServerArgs.put(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD, connector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD));
        }

        return m_transport.sendRequest(localInstanceId, m_directoryServiceAddress, (short)2, (short)17, ispServerArgs,
                new Z7ProvisioningDeliveryObserver(this, (short)20), userSuppliedCallbackArgs);
    }

    /**
	 * Send validate URL request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param URL
	 * @return
	 */
	public Z7Result sendValidateURL(byte localInstanceId, Object userSuppliedCallbackArgs, String URL)
	{
		IntArrayMap args = new IntArrayMap();
		args.put(24, URL);
		return m_transport.sendRequest(localInstanceId, m_directoryServiceAddress, (short)2, (short)23, args,
				new Z7ProvisioningDeliveryObserver(this, (short)21), userSuppliedCallbackArgs);
	}
	
	/**
	 * Send Logout request.
	 * @param localInstanceId
	 * @param observer
	 * @param userSuppliedCallbackArgs
	 * @param destinationAddress
	 * @return
	 */
	public Z7Result sendLogout(byte localInstanceId, Z7TransportDeliveryObserver observer,
							   Object userSuppliedCallbackArgs, Z7TransportAddress
							   destinationAddress)
	{
		IntArrayMap args = new IntArrayMap();
		// Unlike the other requests this goes through sendData with the caller's observer, so no
		// response handler or doCallBack case applies.
		return m_transport.sendData(localInstanceId, destinationAddress, (short)4,
				(short)3, args, observer, userSuppliedCallbackArgs);
	}
	
	/**
	 * Send Get Migration Information request.
	 * @param localInstanceId
	 * @param userSuppliedCallbackArgs
	 * @param msisdn
	 * @param imsi
	 * @return
	 */
	public Z7Result sendGetMigrationInfo(byte localInstanceId, Object userSuppliedCallbackArgs, String msisdn, String imsi)
	{
        // Msisdn and imsi are put even when null.
        IntArrayMap args = new IntArrayMap(2);
        args.put(1, msisdn);
        args.put(2, imsi);
		
        return m_transport.sendRequest(localInstanceId, m_directoryServiceAddress, (short)2, 
        		(short)35, args, 
        		new Z7ProvisioningDeliveryObserver(this, (short)22), userSuppliedCallbackArgs);
	}

	/**
	 * Handles logout (4/3), relogin required (4/4) and full data recovery (3/13). Anything else is
	 * logged as an error and then passed to the superclass, whose result is returned.
	 */
	protected Z7Result dataReceived(Object userSuppliedCallbackArgs, Z7TransportPacketHeader packetHeader,
			 short contentId, short commandId, IntArrayMap commandParameters)
	{
		m_logger.debug("Z7ClientProvisioningContentHandler received data [contentId: "+contentId+", commandId: "+commandId+
					   "] from "+packetHeader.getSourceAddress());
		
		Z7Result res = Z7Result.Z7_OK;
		boolean processed = false;

		switch (contentId)
		{
			case 4:
			{
				switch (commandId)
				{
					case 3:
					{
						handleLogout(packetHeader, commandParameters);
						processed = true;
					}
					break;
					case 4:
					{
						handleReloginRequired(packetHeader, userSuppliedCallbackArgs, commandParameters);
						processed = true;
					}
					break;
					default:
					{
						m_logger.error("Z7ClientProvisioningContentHandler does not handle data commandId "+commandId+ " for contentId "+contentId);
					}
					break;
				}
			}
			break;

			case 3:
			{
				switch (commandId)
				{
					case 13:
					{
						handleFullDataRecovery(packetHeader, userSuppliedCallbackArgs, commandParameters);
						processed = true;
					}
					break;
					
					default:
					{
						m_logger.error("Z7ClientProvisioningContentHandler does not handle data commandId "+commandId+ " for contentId "+contentId);
					}
					break;
				}
			}
			break;
			
			default:
			{
				m_logger.error("Z7ClientProvisioningContentHandler does not handle contentId "+contentId);
			}
			break;
		}

		if (!processed)
		{
			res = super.dataReceived(userSuppliedCallbackArgs, packetHeader, contentId, commandId, commandParameters);
		}

		return res;
	}

	/**
	 * Only the two key-renewal requests are handled here. All other requests go to the superclass
	 * without logging.
	 */
	protected Z7Result requestReceived(Object userSuppliedCallbackArgs, Z7TransportPacketHeader packetHeader,
			short contentId, short commandId, IntArrayMap commandParameters)
	{
		boolean processed = false;

		switch (contentId)
		{
			case 3:
			{
				switch (commandId)
				{
					case 9:
					{
						handleRenewEncryptionKey(packetHeader, userSuppliedCallbackArgs, commandParameters);
						processed = true;
					}
					break;
					
					case 11:
					{
						handleValidateEncryptionKey(packetHeader, userSuppliedCallbackArgs, commandParameters);
						processed = true;
					}
					break;
				}
			}
			break;
		}

		if (!processed)
		{
			return super.requestReceived(userSuppliedCallbackArgs, packetHeader, contentId, commandId, commandParameters);
		}
		else
		{
			return Z7Result.Z7_OK;
		}
	}

	/**
	 * Responses are never passed to the superclass. Unknown ones are logged and Z7_OK is still
	 * returned.
	 */
	protected Z7Result responseReceived(Object userSuppliedCallbackArgs, Z7TransportPacketHeader packetHeader,
			short contentId, short commandId, IntArrayMap commandParameters)
	{
		Z7Result res = Z7Result.Z7_OK;

		switch (contentId)
		{
			case 2:
			{
				switch (commandId)
				{
					case 2:
					{
						handleGetAvailableConnectorsResponse(userSuppliedCallbackArgs, commandParameters);
					}
					break;

					case 4:
					{
						handleLookupServiceResponse(userSuppliedCallbackArgs, commandParameters);
					}
					break;
					
					case 36:
					{
						handleGetMigrationInfoResponse(userSuppliedCallbackArgs, commandParameters);
					}
					break;

					case 18:
					{
						handleAddIspServerResponse(userSuppliedCallbackArgs, commandParameters);
					}
					break;

					case 24:
					{
						handleValidateURLResponse(userSuppliedCallbackArgs, commandParameters);
					}
					break;

					case 16:
					{
						handleSendMarketingMailResponse(userSuppliedCallbackArgs, commandParameters);
					}
					break;

					case 38:
					{
						handleSendPingInviteEmailResponse(userSuppliedCallbackArgs, commandParameters);
					}
					break;
					
					default:
					{
						m_logger.error("Z7ClientProvisioningContentHandler does not handle response commandId "+commandId+ " for contentId "+contentId);
					}
					break;
				}
			}
			break;

			case 4:
			{
				switch (commandId)
				{
					case 2:
					{
						handleLoginStatus(packetHeader, userSuppliedCallbackArgs, commandParameters);
					}
					break;
					default:
					{
						m_logger.error("Z7ClientProvisioningContentHandler does not handle commandId "+commandId+ " for contentId "+contentId);
					}
					break;
				}
			}
			break;

			case 3:
			{
				m_logger.error("Z7ClientProvisioningContentHandler does not handle commandId "+commandId+ " for contentId "+contentId);
			}
			break;

			default:
			{
				m_logger.error("Z7ClientProvisioningContentHandler does not handle contentId "+contentId);
			}
			break;
		}

		return res;
	}

	private void handleLookupServiceResponse(Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		// Each response handler passes the error from key 1 together with the full parameter map
		// to its callback.
		Z7Error err = commandParameters.getError(1);

		lookupServiceCallback(userSuppliedCallbackArgs, err, commandParameters);
	}

	private void handleGetAvailableConnectorsResponse(Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		Z7Error err = commandParameters.getError(1);

		getAvailableConnectorsCallback(userSuppliedCallbackArgs, err, commandParameters);
	}
	
	private void handleGetMigrationInfoResponse(Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		Z7Error err = commandParameters.getError(1);

		getMigrationInfoCallback(userSuppliedCallbackArgs, err, commandParameters);
	}
	
	private void handleAddIspServerResponse(Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		Z7Error err = commandParameters.getError(1);

		addIspServerCallback(userSuppliedCallbackArgs, err, commandParameters);
	}

	private void handleValidateURLResponse(Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		Z7Error err = commandParameters.getError(1);
		// Only the URL from key 24 is passed on, not the whole response map.
		String url = commandParameters.getString(24);

		validateURLCallback(userSuppliedCallbackArgs, err,  url);
	}
	
	private void handleSendMarketingMailResponse(Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		Z7Error err = commandParameters.getError(1);

		sendMarketingMailCallback(userSuppliedCallbackArgs, err);
	}

	private void handleSendPingInviteEmailResponse(Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		Z7Error err = commandParameters.getError(1);

		sendPingInviteEmailCallback(userSuppliedCallbackArgs, err);
	}

	/**
	 * Calls the loginStatusCallback with an address built from the sender's NOC and host
	 * and the instance id given in the response.
	 * 
	 * @param packetHeader
	 * @param userSuppliedCallbackArgs
	 * @param commandParameters
	 */
	private void handleLoginStatus(Z7TransportPacketHeader packetHeader, Object userSuppliedCallbackArgs,
											   IntArrayMap commandParameters)
	{
		Z7Error err = commandParameters.getError(1);
		List availableServices = commandParameters.getList(53);
		List previouslyEnabledServices = commandParameters.getList(78);
		// The instance id is a short narrowed to byte, so values above 127 wrap (200 becomes -56),
		// and a missing value gives 0.
		byte instanceId = (byte)commandParameters.getShort(30, (short)0);

		// The reply address reuses the sender's NOC and host but takes the instance id from the
		// response, not from the packet header.
		Z7TransportAddress sourceAddr = new Z7TransportAddress(packetHeader.getSourceAddress().getNOCId(),
															   packetHeader.getSourceAddress().getHostId(),
															   instanceId);
		
		
		// Exclusive account defaults to false when the flag is missing.
		boolean exclusiveAccount = commandParameters.getBoolean(66, false);
		IntArrayMap contentParams = commandParameters.getIntArrayMap(67);
		
		loginStatusCallback(userSuppliedCallbackArgs, sourceAddr, err, availableServices,
    		                contentParams, exclusiveAccount, previouslyEnabledServices);
	}
	
	private void handleLogout(Z7TransportPacketHeader packetHeader, IntArrayMap commandParameters)
	{
		m_logger.debug("LOGOUT");
		// The session is identified by both addresses of the logout packet.
		m_settings.logout(packetHeader.getSourceAddress(), packetHeader.getDestinationAddress());
	}
	
	/**
	 * First phase of key renewal. It derives a new AES key, keeps it as a temporary endpoint with
	 * a random token, and replies with the client keys, profile and token. It always answers with
	 * contentId 3, commandId 10, carrying either those keys or an error at key 1.
	 */
	protected void handleRenewEncryptionKey(Z7TransportPacketHeader packetHeader, Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		IntArrayMap args = new IntArrayMap();

		byte[] publicKey = commandParameters.getBytes(6);
		byte[] ephemeralPublicKey = commandParameters.getBytes(7);
		
		// If no separate ephemeral key was provided use public key.
		if (ephemeralPublicKey == null)
		{
			ephemeralPublicKey = publicKey;
		}
		
		Z7TransportProfile profile = decryptAndDecodeProfile(commandParameters.getBytes(19));

		// Both the connector public key and a decodable profile are required, otherwise the reply
		// carries only Z7_ERR_BAD_REQUEST.
		if (publicKey != null && profile != null)
		{
 			// Check if the public key was known earlier.
     		boolean publicKeyMisMatch = false;
			Z7Result[] txnResult = new Z7Result[1];
			Z7EndpointInfo storedEndpointInfo = m_settings.getEndpointInfo(packetHeader.getDestinationAddress().getInstanceId(),
																		   packetHeader.getSourceAddress(), txnResult);

			if (storedEndpointInfo != null)
			{
				// The key is compared only when one is stored. A stored endpoint without a public
				// key accepts any key, and no stored endpoint rejects the renewal.
				if (storedEndpointInfo.getPublicKey() != null && !StringUtils.compareByteArrays(storedEndpointInfo.getPublicKey(), publicKey))
     			{
     				m_logger.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
     				publicKeyMisMatch = true;
     			}
			}
			else
			{
				m_logger.error("No old endpoing information found. Cannot trust this endpoint.");
				publicKeyMisMatch = true;
			}
			
			if (publicKeyMisMatch)
			{
				// Send an error response to the connector.
     			args.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_PUBLIC_KEY_MISMATCH));
     		}
			else
     		{
				// Create new ephemeral EC key-pair.
				byte[] privateKey = m_settings.getPrivateKey();
 				// Element 0 is used as the private half and element 1 is sent to the connector as
 				// the public half.
 				Object[] ephemeralKeyPair = SecurityUtil.generateCurve25519KeyPair();
				
				// Generate the shared secrets from our keys and the connector keys.
				byte[] sharedSecret = SecurityUtil.generateCurve25519SharedSecret(privateKey, publicKey);
				// Two secrets feed the key: the long-term private key with the connector public
				// key, and the new ephemeral private key with the connector ephemeral key. When
				// the connector sent no ephemeral key, both secrets use its long-term public key.
				byte[] ephemeralSharedSecret = SecurityUtil.generateCurve25519SharedSecret((byte[])ephemeralKeyPair[0], ephemeralPublicKey);
				
				// Select key size for the enpoint.
				int keySize = selectNumAesEncryptionBits(profile, m_settings.getProfile());
				
				byte[] endpointKey = null;
				
				// Generate new AES key per connector.

 				endpointKey = SecurityUtil.deriveAESKey(ephemeralSharedSecret, sharedSecret,
						                                packetHeader.getSourceAddress(),
						                                packetHeader.getDestinationAddress(), keySize);
										
				// Append endpoint public key.
				args.put(6, m_settings.getPublicKey());
				args.put(7, ephemeralKeyPair[1]);
				args.put(19, encodeAndEncryptProfile(m_settings.getProfile()));
				
				// Append request id, to put response to correct context.
				Object requestId = commandParameters.get(73);
				
				if (requestId != null)
				{
					args.put(73, requestId);
				}

				// The endpoint keeps the codec intersection of both profiles and the connector
				// long-term public key, which the next renewal compares against.
				Z7EndpointInfo endpointInfo = new Z7EndpointInfo(profile, computeCodecIntersection(profile, m_settings.getProfile()), endpointKey, publicKey);

				// Destroy any old temporary endpoint.
				m_temporaryEndpointInfo = null;

				// Set new temporary endpoint
				m_temporaryEndpointInfo = endpointInfo;

				// Generate and store random bytes; the connector returns them encrypted in the validation phase.
				byte[] provisionToken = SecurityUtil.generateRandomBytes(256);
				args.put(72, provisionToken);
				m_provisionToken = provisionToken;
     		}
		}
		else
		{
			// This happens if public key or profile are missing.
			args.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
		}

		m_transport.sendResponse(packetHeader.getDestinationAddress().getInstanceId(), packetHeader.getSourceAddress(), (short)3,
								 (short)10, args, userSuppliedCallbackArgs, true);
	}
	
	/**
	 * Second phase of key renewal. Each check runs only if the earlier ones passed, so the
	 * response carries a single error at key 1: a missing temporary endpoint or token gives
	 * Z7_ERR_ACCOUNT_ERROR, and a missing, undecryptable or mismatched token gives
	 * Z7_ERR_BAD_REQUEST. A response is always sent, whether or not an error occurred.
	 */
	private void handleValidateEncryptionKey(Z7TransportPacketHeader packetHeader, Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		IntArrayMap responseParams = new IntArrayMap();
		boolean errorOccurred = false;
		
		if (m_temporaryEndpointInfo == null)
		{
			m_logger.error("Temporary endpoint info not found.");
			responseParams.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_ACCOUNT_ERROR));
			errorOccurred = true;
		}
		if (!errorOccurred)
		{
			if (m_provisionToken == null)
			{
				m_logger.error("Stored provisioning token not found.");
				responseParams.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_ACCOUNT_ERROR));
				errorOccurred = true;
			}
		}
		if (!errorOccurred)
		{
			// The token must be present before decryption is tried, since SecurityUtil.decrypt
			// receives it directly.
			errorOccurred = commandParameters.getBytes(72) == null;
			if (errorOccurred)
			{
				m_logger.error("No token sent by connector.");
				responseParams.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
			}
		}
		byte[] decryptedToken = null;
		if (!errorOccurred)
		{
			// Decrypt token.
			decryptedToken = SecurityUtil.decrypt(m_temporaryEndpointInfo.getKey(),
					                              commandParameters.getBytes(72));
			// A null result from decrypt is treated as a wrong key or corrupt data.
			if (decryptedToken == null)
			{
				m_logger.error("Decrypting connector encrypted token failed.");
				responseParams.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
				errorOccurred = true;
			}
			else
			{
				// Check that it equals the sent token.
				if (!StringUtils.compareByteArrays(decryptedToken, m_provisionToken))
				{
					m_logger.error("Decrypted connector token does not match clients token. Ecryption key exchange failed.");
					responseParams.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
					errorOccurred = true;
				}
			}
		}
		if (!errorOccurred)
		{
			// Add the decrypted token to the response.
			responseParams.put(72, decryptedToken);
			
			Object requestId = commandParameters.get(73);
			if (requestId != null)
			{
				responseParams.put(73, requestId);
			}
			
			// Activate the temporary endpoint.
			m_settings.setEndpointInfo(packetHeader.getDestinationAddress().getInstanceId(),
									   packetHeader.getSourceAddress(),
									   false,
									   m_temporaryEndpointInfo);
			
			// Destroy the temporary endpoint.
			m_temporaryEndpointInfo = null;
			// Both fields are cleared together, and only on success, so a later validation without
			// a new renewal fails with Z7_ERR_ACCOUNT_ERROR.
			m_provisionToken = null;
			
			m_logger.info("Successfully changed connector encryption key.");
		}
		
		// Send response.
		m_transport.sendResponse(packetHeader.getDestinationAddress().getInstanceId(), packetHeader.getSourceAddress(), (short)3,
 								 (short)12, responseParams, userSuppliedCallbackArgs, true);
	}

	private void handleReloginRequired(Z7TransportPacketHeader packetHeader, Object userSuppliedCallbackArgs, IntArrayMap commandParameters)
	{
		// Silent defaults to false when the flag is missing.
		boolean silent = commandParameters.getBoolean(51, false);
		m_logger.debug("RELOGIN_REQUIRED_RECEIVED");
		reloginRequiredNotification(packetHeader.getSourceAddress(),
									packetHeader.getDestinationAddress(),
									silent,
									commandParameters.getError(1));
	}

	/**
	 * Delivery-observer entry point. Each case must keep the callback id its send method
	 * registered (16 lookup, 17 login, 18 connectors, 19 marketing mail, 20 ISP server, 21 URL, 22
	 * migration, 24 ping invite). The callbacks get null result data and default flags, so
	 * implementations must accept null lists and maps. Unknown ids go to the superclass.
	 */
	public void doCallBack(Object userSuppliedCallbackArgs, Z7TransportAddress address, Z7Error err, short callbackId)
	{
		switch (callbackId)
		{
			case 16:
			{
				lookupServiceCallback(userSuppliedCallbackArgs, err, null);
			}
			break;

			case 17:
			{
				loginStatusCallback(userSuppliedCallbackArgs, address, err, null, null, false, null);
			}
			break;
			
			case 18:
			{
				getAvailableConnectorsCallback(userSuppliedCallbackArgs, err, null);
			}
			break;
			
			case 22:
			{
				getMigrationInfoCallback(userSuppliedCallbackArgs, err, null);
			}
			break;
			
			case 20:
			{
				addIspServerCallback(userSuppliedCallbackArgs, err, null);
			}
			break;
			
			case 21:
			{
				validateURLCallback(userSuppliedCallbackArgs, err, null);
			}
			break;
			
			case 19:
			{
				sendMarketingMailCallback(userSuppliedCallbackArgs, err);
			}
			break;
			
			case 24:
			{
				sendPingInviteEmailCallback(userSuppliedCallbackArgs, err);
			}
			break;

			default:
			{
				super.doCallBack(userSuppliedCallbackArgs, address, err, callbackId);
			}
			break;
		}
	}

	/**
	 * Called when a response to a getAvailableConnectors() request is received, or an
	 * error occurs.
	 * 
	 * @param userSuppliedCallbackArgs
	 * @param err
	 * @param res Result of provisioning data.
	 */
	public abstract void getAvailableConnectorsCallback(Object userSuppliedCallbackArgs, Z7Error err,
			IntArrayMap res);

	/**
	 * Called with the result of a blacklist refresh.
	 * 
	 * @param userSuppliedCallbackArgs
	 * @param err
	 */
	public abstract void refreshBlacklistCallback(Object userSuppliedCallbackArgs, Z7Error err);

	/**
	 * Called when a response to a lookupService() request is received, or an error occurs.
	 * 
	 * @param userSuppliedCallbackArgs
	 * @param err
	 * @param res Result of provisioning data.
	 */
	public abstract void lookupServiceCallback(Object userSuppliedCallbackArgs, Z7Error err,
			IntArrayMap res);

	/**
	 * Called when a login response is received, or an error occurs.
	 * 
	 * @param userSuppliedCallbackArgs
	 * @param hostAddress
	 * @param err
	 * @param availableServices
	 * @param contentParams
	 * @param exclusiveAccount
	 * @param previouslyEnabledServices Can be null if not used.
	 */
	public abstract void loginStatusCallback(Object userSuppliedCallbackArgs, Z7TransportAddress hostAddress, Z7Error err,
			List availableServices, IntArrayMap contentParams, boolean exclusiveAccount,
			List previouslyEnabledServices);

	/**
	 * Called when the client is required to re-login.
	 * 
	 * @param destinationHostAddress
	 * @param sourceHostAddress
	 * @param silent
	 * @param err
	 */
	public abstract void reloginRequiredNotification(Z7TransportAddress destinationHostAddress,
			Z7TransportAddress sourceHostAddress, boolean silent, Z7Error err);

    public abstract void getMigrationInfoCallback(Object userSuppliedCallbackArgs, Z7Error err, IntArrayMap res);

    public abstract void addIspServerCallback(Object userSuppliedCallbackArgs, Z7Error err, IntArrayMap res);

    public abstract void validateURLCallback(Object userSuppliedCallbackArgs, Z7Error err, String url);
    
    /**
     * Callback to inform result of sendMarketingMail request.
     * @param userSuppliedCallbackArgs
     * @param err
     */
    public abstract void sendMarketingMailCallback(Object userSuppliedCallbackArgs, Z7Error err);

    /**
     * Callback to inform result of sendPingInviteEmail request.
     * @param userSuppliedCallbackArgs
     * @param err
     */
    public abstract void sendPingInviteEmailCallback(Object userSuppliedCallbackArgs, Z7Error err);
}
