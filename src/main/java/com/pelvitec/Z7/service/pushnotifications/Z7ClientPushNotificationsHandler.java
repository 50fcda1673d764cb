/*
 * Receives incoming push messages from the transport and finds the account and push service they
 * are addressed to. It rebroadcasts each message whose descriptor and key pair is recorded by
 * Z7ClientPushRegistrationsTracker, as an Intent whose action is the service descriptor. Only
 * dataReceived does work; requests and responses are answered with Z7_OK and nothing else. The
 * transport is fetched once in the constructor and used to acknowledge each packet that gets past
 * the account, service and decoding checks.
 */
package com.pelvitec.Z7.service.pushnotifications;

import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.TransportConnection;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;

public class Z7ClientPushNotificationsHandler implements
		Z7TransportContentHandler {

	public static final String TAG = "Z7ClientPingHandler";
	private final Context m_androidContext;
	private final ConnectionContext m_context;
	private final SystemDataCache m_cache;
	private final TransportConnection m_transport;

	public Z7ClientPushNotificationsHandler(ConnectionContext context,
			SystemDataCache cache) {
		m_context = context;
		m_cache = cache;
		m_androidContext = context.getContext();
		m_transport = m_context.getConnectionManager().getTransport();
	}

	@Override
	public Z7Result dataReceived(Object token, Z7TransportPacketHeader header,
			short contentId, short type, InputStream in) {

		Z7Result res = Z7Result.Z7_E_FAIL;
		// The destination address's instance id is the account id. Masking with 0x00ff reads the
		// byte as unsigned, so a byte of -4 (0xFC) gives account 252 rather than -4.
		byte instance = header.getDestinationAddress().getInstanceId();
		short accountId = (short) (0x00ff & instance);
		Z7Account acct = m_cache.getAccountById(accountId);

		// This returns before the acknowledgement, so a packet for an unknown account, or for an
		// account with no cache, is never acknowledged.
		if (acct == null || acct.getCache() == null) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG,
						"Push Notification Account doesn't exist. AccountId - "
								+ accountId + " - returning Z7_E_FAIL");
			}
			return res;
		}

		// The service is looked up by the packet's content id, and the cast assumes that id maps
		// to this push service.
		Z7ClientPushNotificationsService service = (Z7ClientPushNotificationsService) acct
				.getCache().getClientService(contentId);

		if (service == null) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG,
						"Push Notification service not initialized. AccountId - "
								+ accountId + " - returning Z7_E_FAIL");
			}
			return res;
		}

		// From here the packet counts as handled: messages of other types, and messages filtered
		// out below, still return Z7_OK and are acknowledged.
		res = Z7Result.Z7_OK;

		if (type == 3) {
			IntArrayMap tmpIntArrayMap = null;
			try {
				tmpIntArrayMap = (IntArrayMap) Marshaller.decode(in);
			} catch (IOException e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG,
							"Decoding Push-Notif Message List Failed. ", e);
				}
				// A decode failure returns without the acknowledgement at the end.
				return Z7Result.Z7_E_INVALID_DATA;
			}
			if (tmpIntArrayMap != null) {
				List<IntArrayMap> pingList = tmpIntArrayMap
						.getList(Z7Constants.Z7_KEY_PING_PACKAGE_LIST);
				for (int i = 0; i < pingList.size(); i++) {
					IntArrayMap tmpPing = pingList.get(i);
					String serviceDescriptor = tmpPing
							.getString(Z7Constants.Z7_KEY_PING_SERVICE_DESCRIPTOR);
					String serviceKey = tmpPing
							.getString(Z7Constants.Z7_KEY_PING_SERVICE_KEY);

					// Filter Out Messages if not registered
					if (!Z7ClientPushRegistrationsTracker.isRegistered(
							m_androidContext, serviceDescriptor, serviceKey)) {
						if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger.log(Level.WARNING, TAG,
									PushNotifyUtils.LOG_PREFIX
											+ " Filtered-Out Msg for Non-Registered Entity.");
						}
					} else {
						byte[] binaryPayLoad = tmpPing
								.getBytes(Z7Constants.Z7_KEY_PING_BINARY_PAYLOAD);
						String textPayLoad = tmpPing
								.getString(Z7Constants.Z7_KEY_PING_TEXT_PAYLOAD);

						// Receivers match on the service descriptor as the Intent action. Payload
						// extras are added only when present, while the descriptor and key are
						// always added.
						Intent pingBroadcast = new Intent(serviceDescriptor);
						if (binaryPayLoad != null) {
							pingBroadcast.putExtra("binary_payload",
									binaryPayLoad);
						}

						if (textPayLoad != null) {
							pingBroadcast.putExtra("text_payload",
									textPayLoad);
						}
						pingBroadcast
								.putExtra("service_descriptor",
										serviceDescriptor);
						pingBroadcast.putExtra("service_key",
								serviceKey);

						if (Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, TAG,
									PushNotifyUtils.LOG_PREFIX
											+ " Push Notification Message for [ "
											+ serviceDescriptor + " ]");
						}
						// The broadcast goes to all clients, not just the one that registered.
						m_context.getEventBroadcaster().broadcastEvent(
								pingBroadcast, ClientConfigurationManager.CLIENT_ID_ALL);
					}

				}

			}
		}
		// The account id is narrowed back to a byte for the acknowledgement.
		m_transport.acknowledge((byte) accountId, header.getSourceAddress(),
				token);
		return res;
	}

	@Override
	public Z7Result requestReceived(Object token, Z7TransportPacketHeader header,
			short contentId, short commandId, InputStream in) {
		return Z7Result.Z7_OK;
	}

	@Override
	public Z7Result responseReceived(Object token,
			Z7TransportPacketHeader header, short contentId, short commandId,
			InputStream in) {
		return Z7Result.Z7_OK;
	}
}
