/*
 * Routes incoming transport packets for an account's sync services. All three transport callbacks
 * funnel into one routine, tagged with a call type. That routine finds the account through the
 * destination instance id and rejects or drops packets it cannot take. Otherwise it copies the
 * payload into memory and queues a sync task on the account's task executor. Dropped packets get a
 * negative acknowledgement, and if sending that acknowledgement fails on the socket, a disconnect
 * is scheduled.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SDSyncContentHandler implements Z7TransportContentHandler
{
	private final ConnectionContext m_context;
	public final static String TAG = "SDSyncContentHandler";
	private final SystemDataCache m_cache;

	/**
	 * Fetched from the context once at construction and used for the acknowledgements on the
	 * quiet-mode and paused-service paths.
	 */
	private Z7TransportMultiplexer m_transport;

	public SDSyncContentHandler(ConnectionContext context, SystemDataCache cache)
	{
		m_context = context;
		m_cache = cache;
		m_transport = m_context.getTransport();
	}

	@Override
	public Z7Result dataReceived(Object token, Z7TransportPacketHeader header, short service, short command, InputStream data)
	{
		// Each callback passes a fixed call type: 1 here, 2 for requests and 3 for responses; the
		// shared routine branches on that number.
		return processSyncData(token, header, service, command, data, 1);
	}

	@Override
	public Z7Result requestReceived(Object token, Z7TransportPacketHeader header, short service, short command, InputStream data)
	{
		return processSyncData(token, header, service, command, data, 2);
	}

	@Override
	public Z7Result responseReceived(Object token, Z7TransportPacketHeader header, short service, short command, InputStream data)
	{
		return processSyncData(token, header, service, command, data, 3);
	}
	
	// callType: 1 = data, 2 = request, 3 = response
	public Z7Result processSyncData(Object token, Z7TransportPacketHeader header, short service, short command, InputStream data, int callType)
	{		
		Z7Logger.d(TAG, "SDSyncContentHandler received " + Z7TransportMultiplexer.contentIdToString(service) + ", commandId: " + command + " from " + header.getSourceAddress() + " callType:" + callType);
		// The destination instance id serves both as the account key for the cache lookup and as
		// the local instance on every acknowledgement sent below.
		byte instanceId = header.getDestinationAddress().getInstanceId();

		// If a forced upgrade is available, don't process any sync data other than responses
		if ((callType != 3) && (m_context.getUpgradeConfiguration().getLatestUpgradeType() == 0))
		{
			// Only call types 1 and 2 are dropped here; responses still pass. The compared value 0
			// is the type that upgradeTypeString labels FORCED. Returning Z7_OK after the negative
			// acknowledgement reports the packet as handled.
			Z7Logger.w(TAG, "Dropping received sync data because forced upgrade is available");
			Z7Result result = m_context.getTransport().acknowledge(instanceId, header.getSourceAddress(), token, false, (byte) 16);
			checkResultForReset(result);
			return Z7Result.Z7_OK;
		}
		
		Z7Account currAcct = m_cache.getAccountById(instanceId);
		if (currAcct == null)
		{
			Z7Logger.e(TAG, "The account doesn't exist for this ID! " + instanceId + " - returning Z7_E_FAIL");
			// An unknown account fails without any acknowledgement, unlike the three drop paths.
			return Z7Result.Z7_E_FAIL;
		}

		// An account whose endpoint is not connected gets the same negative acknowledgement code
		// as the forced-upgrade drop.
		if (!currAcct.getEndpointState().isConnected()) {
			Z7Logger.i(TAG, "Dropping the sync data because the account is in quiet mode.");
			Z7Result result = m_transport.acknowledge(instanceId, header.getSourceAddress(), token, false, (byte) 16);
			checkResultForReset(result);
			return Z7Result.Z7_OK;
		}

		Z7Logger.v(TAG, "Account " + currAcct.m_name + " got data with contentId " + AbstractZ7TransportMultiplexer.contentIdToString(service));
		
		// For responses on feed-scoped accounts, the data store answers first. Only
		// Z7_S_NOTHING_TO_DO lets the packet continue to the sync handler. Any other result,
		// failures included, is returned as is.
		if (callType == 3) {
			// This is a sync response; let the data store handle it first.
			if (currAcct.isFeedScope()) {
				Z7ClientSyncDataStore dataStore = currAcct.getCache().getDataStore(service);
				if (dataStore != null) {
					Z7Result result = dataStore.processCommandResponse(command, data); 
					if (result != Z7Result.Z7_S_NOTHING_TO_DO) {
						return result;
					}
				}
			}
		}

		SDSyncContentHandlerImpl accountSyncContentHandler = (SDSyncContentHandlerImpl) currAcct.getSyncContentHandler(service);
		// Only the mail service on an email-scoped account is created lazily here; any other
		// missing handler falls through to the failure below.
		if (accountSyncContentHandler == null && service == Z7Constants.Z7_CONTENT_ID_MAIL && currAcct.isEmailScope()) {
			Z7Logger.w(TAG, "Mail sync handler is not initalized! initializing...");
			accountSyncContentHandler = currAcct.initDataStoreAndSyncHandler(service);
		}

		if (accountSyncContentHandler == null)
		{
			Z7Logger.e(TAG, "SYNC processSyncData() FAILED, accountSyncHandler is for " + Z7TransportMultiplexer.contentIdToString(service) + " NULL. Returning Z7_E_FAIL");
			return Z7Result.Z7_E_FAIL;
		}

		// The pause check comes after the handler lookup, so a service without a handler fails
		// even while paused. A paused service is acknowledged with its own code byte rather than
		// the one used for quiet mode.
		if (currAcct.isServicePaused(service)) {
			Z7Logger.i(TAG, "Dropping sync data because" + AbstractZ7TransportMultiplexer.contentIdToString(service) + " service is paused");
			Z7Result result = m_transport.acknowledge(instanceId, header.getSourceAddress(), token, false, (byte) 27);
			checkResultForReset(result);
			return Z7Result.Z7_OK;
		}

		// Copy the contents from the specified InputStream into a byte array for the sync task
		ByteArrayOutputStream baos = new ByteArrayOutputStream(header.getPacketDataSize() * 2);
		byte[] buffer = new byte[8000];
		try
		{
			int read;
			// read returns -1 only at end of stream, so the loop drains the whole payload.
			// Zero-length reads are skipped, and the buffer starts at twice the header's data
			// size.
			while ((read = data.read(buffer, 0, buffer.length)) >= 0)
			{
				if (read > 0)
				{
					baos.write(buffer, 0, read);
				}
			}
		}
		catch (IOException e)
		{
			Z7Logger.e(TAG, "Failed to read sync packet data from stream", e);
			return Z7Result.Z7_E_FAIL;
		}
		// The task gets its own byte copy together with the token, header and call type, so it
		// does not depend on the stream after this method returns.
		currAcct.getServiceContext().getTaskExecutor().submitStartSyncDataTask(currAcct, service, token, header, baos.toByteArray(), callType);
		return Z7Result.Z7_OK;
	}

	/**
	 * Only Z7_E_SOCKET_SEND_FAILED leads to a scheduled disconnect; every other acknowledgement
	 * result is ignored.
	 */
	private void checkResultForReset(Z7Result result) {
		if (Z7Result.Z7_E_SOCKET_SEND_FAILED.equals(result)) {
			Z7Logger.w(TAG, "Sending acknowledge failed...");
			Z7Logger.i(TAG, "Attempting to reset connection");
			m_context.getConnectionManager().scheduleDisconnect(false);
		}
	}
}
