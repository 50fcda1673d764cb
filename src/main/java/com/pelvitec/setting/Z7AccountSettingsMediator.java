/*
 * Mediates account and service settings between this side and one peer over a transport
 * multiplexer. Callers stage changes such as service advertisements, global values, service state
 * changes and per-service values into a current request, then commit or roll it back. A committed
 * request is merged into, or appended to, a FIFO pending queue, and only the head is sent; it
 * stays queued until its response arrives. Incoming requests and responses are deserialized,
 * queued and handed to overridable scheduling hooks. Processing them applies limits and values
 * through per-content-ID storage handler chains, commits the handlers it touched, sets service
 * states and, for requests, sends back a response. Send failures and timeouts clear the in-flight
 * flag and reschedule the head, with doubling back-off for ordinary failures.
 */
package com.pelvitec.setting;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Z7AccountSettingsMediator implements Z7TransportContentHandler, Z7TransportDeliveryObserver
{
	/**
	 * Upper bound in milliseconds for the back-off after ordinary send failures. sendFailed
	 * doubles the delay and clamps it here, so the delays run 2000, 4000, 8000, 16000, 32000,
	 * 64000, then 120000 rather than 128000.
	 */
	private static final int MAX_REQUEST_RETRY_DELAY = 120000;	// 2 min
	/**
	 * Starting back-off in milliseconds. responseReceived restores it whenever any response
	 * arrives, even one that fails to deserialize.
	 */
	private static final int MIN_REQUEST_RETRY_DELAY = 2000;	// 2 sec
	protected final Logger m_logger						= Logger.getLogger(getClass());
	/**
	 * Set by initialize and used for every request and response sent. Committing a message before
	 * initialize reaches a null transport.
	 */
	private Z7TransportMultiplexer m_transport			= null;
	private Z7ServiceSetupHandler m_serviceSetupHandler	= null;
	/**
	 * Request being assembled by advertiseServices, sendGlobalSettings and
	 * requestServiceStateChange. It is created lazily and cleared by commit or rollBack. Each
	 * SettingsMediator stages its own separate message.
	 */
	protected Z7AccountServiceMessage m_currentMessage	= null;
	/**
	 * True while the head of m_pendingMessages has been handed to the transport and no response,
	 * failure or timeout has been seen for it. resumeSending checks it, so at most one request is
	 * in flight.
	 */
	private boolean m_requestPending					= false;
	/**
	 * Delay handed to scheduleResumeSending after an ordinary send failure. It grows with each
	 * such failure and is reset only by a response.
	 */
	private int m_requestRetryDelay						= MIN_REQUEST_RETRY_DELAY;
	/**
	 * Number of send attempts for the current head message. It is reset to 0 when a response
	 * removes that head or when the head is split. resumeSending stops once it exceeds 3, so a
	 * head is sent at most four times.
	 */
	private int m_requestRetryCount;
	/**
	 * Outgoing requests in commit order. Index 0 is the one sent or in flight. The newest entry is
	 * at the end, and lookups for pending values scan from the end.
	 */
	private List m_pendingMessages						= null;
	/**
	 * Deserialized incoming requests and responses waiting for processIncomingMessages, handled
	 * first in, first out.
	 */
	private List m_incomingMessages						= null;

	/**
	 * Mediator for content ID 0. It is created by the constructor, returned directly by
	 * getSettingsMediator and never stored in m_settingsMediators.
	 */
	private SettingsMediator m_globalSettingsMediator	= null;
	/**
	 * Lazily created SettingsMediator per non-zero content ID, keyed by a boxed Short. It is read
	 * and written only under m_settingsMediatorLock.
	 */
	private HashMap m_settingsMediators					= null;
	private Object m_settingsMediatorLock				= new Object();
	/**
	 * Local instance ID passed as the source of every request and response sent.
	 */
	private byte m_localInstanceId;
	/**
	 * Destination of every send. It is read at send time, so setPeerAddress also redirects retries
	 * of requests that are already queued.
	 */
	private Z7TransportAddress m_peerAddress;

	/**
	 * Allocates the queues and the global mediator. The transport is not known until initialize,
	 * so nothing can be sent before that call.
	 */
	public Z7AccountSettingsMediator(byte instanceId, Z7TransportAddress address)
	{
		m_localInstanceId	= instanceId;
		m_peerAddress		= address;
		
		m_pendingMessages = new ArrayList();
		m_incomingMessages = new ArrayList();
		m_settingsMediators = new HashMap();
		m_globalSettingsMediator = new SettingsMediator((short) 0);
	}

	/**
	 * Stores the transport, makes this object the owner of the global mediator and runs the
	 * prepareSettingsMediator hook for content ID 0. That hook is a no-op here. The method returns
	 * Z7_OK in every case.
	 */
	public Z7Result initialize(String dataFilePath, Z7TransportMultiplexer transport)
	{
		// Initialize settings mediator
		m_transport = transport;
		
		// Setup initial storage handler chain
		m_globalSettingsMediator.setOwnerMediator(this);
		prepareSettingsMediator((short) 0, m_globalSettingsMediator);
		return Z7Result.Z7_OK;
	}

	public void uninitialize()
	{
	}

	/**
	 * The setup handler is dereferenced without a null check by advertiseServices,
	 * getServiceState, requestServiceStateChange, getLatestServiceState and all incoming
	 * processing, so it must be set before any of them runs.
	 */
	public void setServiceSetupHandler(Z7ServiceSetupHandler serviceSetupHandler)
	{
		m_serviceSetupHandler = serviceSetupHandler;
	}

	public Z7ServiceSetupHandler getServiceSetupHandler()
	{
		return m_serviceSetupHandler;
	}

	/**
	 * Lets the setup handler fill the advertisement list of the staged request and returns the
	 * handler's result. Nothing is sent until commit.
	 */
	public Z7Result advertiseServices()
	{
		if(m_currentMessage == null)
			m_currentMessage = new Z7AccountServiceMessage();
		
		List advertisedServices = m_currentMessage.getServiceAdvertisementList();
		return m_serviceSetupHandler.buildServiceAdvertisement(advertisedServices);
	}

	public byte getServiceState(short contentId)
	{	
		return m_serviceSetupHandler.getServiceState(contentId);
	}

	/**
	 * Stages every content-ID-0 setting that the global handlers enumerate, each with its value
	 * and local limits. The value comes from the newest pending request if there is one, with that
	 * request's flags, and otherwise from the handler's getValue. The result stays Z7_OK; handler
	 * failures only cause an item to be left out. Nothing is sent until commit.
	 */
	public Z7Result sendGlobalSettings()
	{
		Z7Result result = Z7Result.Z7_OK;
		
		if(m_currentMessage == null)
			m_currentMessage = new Z7AccountServiceMessage();

		// Walks the chain from the last added handler back to the first. The form j-- > 0 visits
		// size-1 down to 0 and does nothing for an empty chain.
		for(int j = m_globalSettingsMediator.m_storageHandlerChain.size(); j-- > 0;)
		{
			Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) m_globalSettingsMediator.m_storageHandlerChain.get(j);
			Object[] enumeratedSettings	= storageHandler.enumerateSettings();
			for(int i = 0; i < enumeratedSettings.length; i++)
			{
				Z7Setting setting = (Z7Setting) enumeratedSettings[i];
				// A handler may enumerate settings of other content IDs; only global ones are sent
				// here.
				if(setting.getContentId() == 0)
				{
					Z7Result hresult;
					Object[] value		= new Object[1];
					short[] state	= new short[1];
					// Flags start at zero, so a value read from storage by a handler that leaves
					// the flags alone is sent with flags 0.
					state[0] = 0; // Mask flags to zero.

					// A value still waiting in the outgoing queue outranks the stored one, so the
					// peer sees the newest local intent. state[0] receives the queued entry's
					// flags.
					value[0] = getPendingValue(setting, state);
	
					// Because of the short-circuit, storage is read only when no pending value
					// exists. If neither source yields a value, the setting is left out, but its
					// limits may still be added below.
					if(value[0] != null || Z7Result.Z7_SUCCEEDED(storageHandler.getValue(setting, value, state)))
					{
						m_currentMessage.addSettingValue(setting, value[0], state[0]);
					}
					
					// Add limits
					Object[] lowLimit		= new Object[1];
					Object[] highLimit	= new Object[1];
	
					// Limits are looked up independently of whether a value was found.
					hresult = storageHandler.getLocalLimits(setting, lowLimit, highLimit);
					if(Z7Result.Z7_SUCCEEDED(hresult))
					{
						m_currentMessage.addSettingLimits(setting, lowLimit[0], highLimit[0]);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Stages a state change for the service. When the target is ENABLED and the setup handler
	 * reports DISABLED, INVALID or PAUSED, every value and limit of that content ID is also
	 * staged, in the same way sendGlobalSettings does for ID 0. Returns Z7_OK in every case.
	 */
	public Z7Result requestServiceStateChange(short contentId, byte state)
	{
		if(m_currentMessage == null)
			m_currentMessage = new Z7AccountServiceMessage();
		
		// Put the state change into the message before querying the current state
		m_currentMessage.addServiceState(contentId, state);

		// The old state comes from the setup handler only, so a state change still waiting in the
		// pending queue does not affect this check.
		byte oldState = m_serviceSetupHandler.getServiceState(contentId);
		if((state == Z7SettingConstants.Z7_SERVICE_STATE_ENABLED) && (oldState == Z7SettingConstants.Z7_SERVICE_STATE_DISABLED || oldState == Z7SettingConstants.Z7_SERVICE_STATE_INVALID || oldState == Z7SettingConstants.Z7_SERVICE_STATE_PAUSED))
		{
            // Creates and prepares the service's mediator on first use. For content ID 0 it is the
            // global mediator, so the result is never null.
            SettingsMediator settingsMediator = (SettingsMediator)getSettingsMediator(contentId);

			// Add the values and limits of this service to the message
			for(int j = settingsMediator.m_storageHandlerChain.size(); j-- > 0;)
			{
				Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) settingsMediator.m_storageHandlerChain.get(j);
				Object[] enumeratedSettings	= storageHandler.enumerateSettings();
	
				for(int i = 0; i < enumeratedSettings.length; i++)
				{
					Z7Setting setting = (Z7Setting) enumeratedSettings[i];
					// Only settings belonging to the service being enabled are staged.
					if(setting.getContentId() == contentId)
					{
						Z7Result hresult;
						Object[] value		= new Object[1];
						short[] flags	= new short[1];
						flags[0] = 0; // Mask flags to zero.
		
						// As in sendGlobalSettings, a queued unsent value wins over storage and
						// brings its own flags.
						value[0] = getPendingValue(setting, flags);

						if(value[0] != null || Z7Result.Z7_SUCCEEDED(storageHandler.getValue(setting, value, flags)))
						{
							m_currentMessage.addSettingValue(setting, value[0], flags[0]);
						}
	
						// Add limits
						Object[] lowLimit		= new Object[1];
						Object[] highLimit	= new Object[1];
	
						hresult = storageHandler.getLocalLimits(setting, lowLimit, highLimit);
						if(Z7Result.Z7_SUCCEEDED(hresult))
						{
							m_currentMessage.addSettingLimits(setting, lowLimit[0], highLimit[0]);
						}
					}
				}
			}
		}

		return Z7Result.Z7_OK;
	}

	/**
	 * Returns the newest queued state for the content ID, or the setup handler's state if none is
	 * queued. Messages are scanned newest first, and setups within each message last to first. A
	 * queued INVALID does not end the search. Example: queue [A: 5→ENABLED, B: 5→PAUSED] yields
	 * PAUSED for 5.
	 */
	byte getLatestServiceState(short contentId)
	{
		byte latestState = Z7SettingConstants.Z7_SERVICE_STATE_INVALID;
		
		for(int i = m_pendingMessages.size(); latestState == Z7SettingConstants.Z7_SERVICE_STATE_INVALID && i-- > 0;)
		{
			Z7AccountServiceMessage message = (Z7AccountServiceMessage) m_pendingMessages.get(i);

			for(int j = message.getNumberOfServiceSetups(); latestState == Z7SettingConstants.Z7_SERVICE_STATE_INVALID && j-- > 0;)
			{
				Z7ServiceState state = message.getServiceSetup((short) j);
				if(state.getContentId() == contentId)
				{
					latestState = state.getState();
				}
			}
		}
		
		if(latestState == Z7SettingConstants.Z7_SERVICE_STATE_INVALID)
		{
			latestState = m_serviceSetupHandler.getServiceState(contentId);
		}
		
		return latestState;
	}

	/**
	 * Stages a change to the error state. Like any staged change, it is sent only after commit.
	 */
	public Z7Result notifyServiceError(short contentId)
	{
		return requestServiceStateChange(contentId, Z7SettingConstants.Z7_SERVICE_STATE_ERROR);
	}

	/**
	 * Hands the staged request to commitMessage, which queues or merges it and starts sending if
	 * idle, then clears it so the next change starts a fresh message. Returns Z7_S_NOTHING_TO_DO
	 * when nothing was staged.
	 */
	public Z7Result commit()
	{
		Z7Result result;
		
		if(m_currentMessage == null)
		{
			result = Z7Result.Z7_S_NOTHING_TO_DO;
		}
		else
		{
			result = commitMessage(m_currentMessage);			
			m_currentMessage = null;
		}

		return result;
	}

	/**
	 * Drops the staged request. Nothing was queued yet, so the pending queue is unaffected; the
	 * result tells whether anything was discarded.
	 */
	public Z7Result rollBack()
	{
		Z7Result result = (m_currentMessage != null) ? Z7Result.Z7_OK : Z7Result.Z7_S_NOTHING_TO_DO;
		m_currentMessage = null;
		return result;
	}

	public Z7SettingsMediator getGlobalSettingsMediator()
	{
		return m_globalSettingsMediator;
	}

	/**
	 * ID 0 maps to the global mediator without locking. Other IDs are looked up under the lock and
	 * created on first use, owned by this object, prepared and stored, so repeated calls return
	 * the same instance.
	 */
	public Z7SettingsMediator getSettingsMediator(short contentId)
	{
		Z7SettingsMediator settingsMediator;
		
		if(contentId == 0)
		{
			settingsMediator = getGlobalSettingsMediator();
		}
		else
		{
			// Return settings mediator for given content ID, create one if necessary
			synchronized (m_settingsMediatorLock)
			{
				// Short keys compare by value, so a new Short with the same ID finds the existing
				// entry.
				settingsMediator = (SettingsMediator) m_settingsMediators.get(new Short(contentId));
				if(settingsMediator == null)
				{
					settingsMediator = new SettingsMediator(contentId);
		            ((SettingsMediator)settingsMediator).setOwnerMediator(this);
		            // The prepare hook runs before the mediator is published in the map, while the
		            // lock is still held.
		            prepareSettingsMediator(contentId, settingsMediator);
					m_settingsMediators.put(new Short(contentId), settingsMediator);
				}
			}
		}

		return settingsMediator;
	}
	
	public void setPeerAddress(Z7TransportAddress address)
	{
		m_peerAddress = address;
	}

	// Z7TransportContentHandler interface
	@Override
	public Z7Result dataReceived(Object source, Z7TransportPacketHeader packetHeader, short contentId, short commandId, InputStream payload)
	{
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result requestReceived(Object token, Z7TransportPacketHeader packetHeader, short contentId, short commandId, InputStream payload)
	{
		Z7AccountServiceMessage message = new Z7AccountServiceMessage();
		message.setToken(token);
		
		Z7Result result = message.deserialize(payload);
		if(Z7Result.Z7_SUCCEEDED(result))
		{
			if(m_logger.isDebugEnabled())
				m_logger.debug("Settings request received, scheduling for later processing");
			
			m_incomingMessages.add(message);
			
			result = scheduleProcessIncomingMessages();
		}
		else
		{
			m_logger.warn("Failed to deserialize settings request message, error: " + result);
		}
		
		return result;
	}

	@Override
	public Z7Result responseReceived(Object token, Z7TransportPacketHeader packetHeader, short contentId, short commandId, InputStream payload)
	{
		m_requestRetryDelay = MIN_REQUEST_RETRY_DELAY;
		
		Z7AccountServiceMessage message = new Z7AccountServiceMessage(true);
		message.setToken(token);
		
		Z7Result result = message.deserialize(payload);
		if(Z7Result.Z7_SUCCEEDED(result))
		{
			
			if(m_logger.isDebugEnabled())
				m_logger.debug("Settings response received, scheduling for later processing");

			m_incomingMessages.add(message);
			
			result = scheduleProcessIncomingMessages();
		}
		else
		{
			m_logger.warn("Failed to deserialize settings response message, error: " + result);
			// After a decode failure, the head is treated as no longer in flight and is resent at
			// once. Its retry count is not reset, so this counts toward the four-attempt limit.
			m_requestPending = false;
			scheduleResumeSendingIfNecessary(0);
		}
		
		return result;
	}

	// Callbacks for Z7TransportDeliveryObserver

	@Override
	public void sendSucceeded(Z7TransportAddress destination, Object token) 
	{
	}

	@Override
	public void sendFailed(Z7TransportAddress destination, Object token, byte errorCode)
	{
		m_requestPending = false;

		// For these codes nothing is rescheduled, so the head is sent again only when a later
		// commit or callback calls scheduleResumeSendingIfNecessary or scheduleResumeSending.
		if(	(errorCode == 24) ||
			(errorCode == 19) ||
			(errorCode == 67) ||
			(errorCode == 68) ||
			(errorCode == 16) ||
			(errorCode == 18) ||
			(errorCode == 25) ||
			(errorCode == 71) ||
			(errorCode == 26) )
		{
			// Do nothing
		}
		else if (errorCode == 22) 
		{
			// Split the first pending message in two so that
			// the pieces are resent.
			Z7AccountServiceMessage message = (Z7AccountServiceMessage) m_pendingMessages.get(0);
			// Expects the failed request at the head. Its split-off part is inserted at index 1 so
			// both parts keep their place ahead of newer requests; the attempt count restarts and
			// sending resumes at once.
			m_pendingMessages.add(1, message.split());
			m_requestRetryCount = 0;
			store();
			
			scheduleResumeSendingIfNecessary(0);
		}
		else
		{
			// The current delay is passed to the hook before doubling, so successive failures
			// request 2000, 4000 and so on, up to 120000 ms. The base hook ignores the delay.
			scheduleResumeSendingIfNecessary(m_requestRetryDelay);
			m_requestRetryDelay = Math.min(m_requestRetryDelay * 2, MAX_REQUEST_RETRY_DELAY);
		}
	}

	@Override
	public void sendTimedOut(Z7TransportAddress destination, Object token)
	{
		// A timeout resends immediately, with no back-off and no change to the delay.
		m_requestPending = false;
		scheduleResumeSendingIfNecessary(0);
	}
	
	// Hooks for subclasses
	protected Z7Result scheduleProcessIncomingMessages()
	{
		// The base hook processes the queue synchronously on the calling thread. Subclasses may
		// override it to defer the work.
		return processIncomingMessages();
	}

	protected Z7Result scheduleResumeSending(int retryDelay)
	{
		// The base hook ignores retryDelay and resends at once.
		return resumeSending();
	}

	/**
	 * Called once for each mediator right after it is created. Both hooks are empty here, and
	 * unprepareSettingsMediator is not called anywhere in this class.
	 */
	protected void prepareSettingsMediator(short contentId, Z7SettingsMediator settingsMediator)
	{
	}

	protected void unprepareSettingsMediator(short contentId, Z7SettingsMediator settingsMediator)
	{
	}

	// Protected methods

	protected Z7Result scheduleResumeSendingIfNecessary(int retryDelay)
	{
		// Resends only when nothing is in flight and the queue has entries; otherwise it returns
		// Z7_S_NOTHING_TO_DO.
		return !m_requestPending && !m_pendingMessages.isEmpty() ? scheduleResumeSending(retryDelay) : Z7Result.Z7_S_NOTHING_TO_DO;
	}

	/**
	 * Drains the incoming queue oldest first. Each message overwrites result, so only the last
	 * message's outcome is returned.
	 */
	protected Z7Result processIncomingMessages()
	{
		Z7Result result = Z7Result.Z7_OK;

		while(!m_incomingMessages.isEmpty())
		{
			// The message is removed before processing, so a re-entrant call cannot handle it
			// twice.
			Z7AccountServiceMessage message = (Z7AccountServiceMessage) m_incomingMessages.remove(0);			

			if(message.isResponse())
			{
				result = processResponse(message);
			}
			else
			{
				result = processRequest(message);
			}
		}

		return result;
	}

	/**
	 * Sends the head of the queue as a request, with the message itself as token so the callbacks
	 * and the response refer back to it. The head stays queued. The in-flight flag is set only
	 * when the transport accepted the send.
	 */
	protected Z7Result resumeSending()
	{
		Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;

		if(!m_requestPending)
		{
			// Once four attempts have been made, the head is not sent again until a response to it
			// or a split resets the count, and every later request waits behind it.
			if (m_requestRetryCount > 3)
			{
				m_logger.error("We have tried "+ m_requestRetryCount + " times to send the message. Don't retry again.");
			}
			else if(!m_pendingMessages.isEmpty())
			{
				Z7AccountServiceMessage message = (Z7AccountServiceMessage) m_pendingMessages.get(0);
				// The attempt is counted before the send, so a send the transport refuses still
				// counts.
				m_requestRetryCount++;
				logAccountServiceMessage(message);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				message.serialize(out);
				byte[] settingsData = out.toByteArray();
				if(m_logger.isDebugEnabled())
					m_logger.debug("Sending settings request " + message);
				result = m_transport.sendRequest(m_localInstanceId, m_peerAddress, Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS, (short) 0, settingsData, this, message);
				m_requestPending = Z7Result.Z7_SUCCEEDED(result);
			}
		}

		return result;
	}

	/**
	 * Order: advertisements, processServiceStateChange for each setup, remote limits, values, one
	 * commit per touched handler, setServiceState for each setup, removal of the answered request,
	 * then sending the next one. Values and limits are committed before setServiceState runs.
	 */
	private Z7Result processResponse(Z7AccountServiceMessage message)
	{
		if(m_logger.isDebugEnabled())
			m_logger.debug("Processing settings response for request " + message.getToken());

		Z7Result result = Z7Result.Z7_OK;
		
		List advertisedServices = message.getServiceAdvertisementList();
		if(!advertisedServices.isEmpty())
		{
			logAdvertisedServices(advertisedServices);			
			m_serviceSetupHandler.processServiceAdvertisement(advertisedServices);
		}
		
		for(int i = 0 , count = message.getNumberOfServiceSetups(); i < count; i++)
		{
			Z7ServiceState serviceState = message.getServiceSetup((short) i);
			
			m_logger.debug("Processing response for service " + Z7TransportMultiplexer.contentIdToString(serviceState.getContentId()) + " state change, new state " + serviceState.getState());
			
			Z7Result hrService = m_serviceSetupHandler.processServiceStateChange(serviceState.getContentId(), serviceState.getState());
			if(Z7Result.Z7_FAILED(hrService))
			{
				m_logger.warn("Request to set service " + Z7TransportMultiplexer.contentIdToString(serviceState.getContentId()) + " to state" + serviceState.getState() + " failed, error " + hrService);
			}
		}
		
		// A set, so a handler that took many items is committed only once.
		HashSet dirtyStorageHandlers = new HashSet(); // List of storage handlers that require committing
		
		logSettingLimits(message);
		
		for(int i = 0 , count = message.getNumberOfSettingLimits(); i < count; i++)
		{
			Z7SettingLimits settingLimits = message.getSettingLimits((short) i);
            SettingsMediator settingsMediator = (SettingsMediator)getSettingsMediator(settingLimits.getContentId());
            
            if (settingsMediator != null)
            {
                Z7Result remoteLimitsResult = Z7Result.Z7_S_NOTHING_TO_DO;
                // Walks from the last added handler and stops at the first that returns anything
                // but Z7_S_NOTHING_TO_DO, so later handlers shadow earlier ones. Each handler
                // tried, including the one that ended the walk, is marked dirty.
                for(int j = settingsMediator.m_storageHandlerChain.size(); remoteLimitsResult.equals(Z7Result.Z7_S_NOTHING_TO_DO) && j-- > 0;)
                {
                	Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) settingsMediator.m_storageHandlerChain.get(j);
                	remoteLimitsResult = storageHandler.setRemoteLimits(settingLimits, settingLimits.getLowLimit(), settingLimits.getHighLimit());
                	dirtyStorageHandlers.add(storageHandler);
                }
            }
		}
		
		logSettingValues(message);
		
		for(int i = 0 , count = message.getNumberOfSettingValues(); i < count; i++)
		{
			Z7SettingValue settingValue = message.getSettingValue((short) i);
			
			// Entries the peer did not mark accepted get the fallback below. Example: flags 0 and
			// a null value are replaced by the original request's entry, with the accepted flag
			// ORed into that entry in place.
			if((settingValue.getFlags() & Z7SettingConstants.Z7_SETTING_FLAG_ACCEPTED) == 0)
			{
				// If the flags and value are omitted, use the original value
				// from the request with the response flag (bit 5) set
				if((settingValue.getFlags() & 1) == 0 && settingValue.getValue() == null)
				{
					// The token is the request sent by resumeSending, so its entry for the same
					// setting can be looked up.
					Z7AccountServiceMessage orginalMessage = (Z7AccountServiceMessage) message.getToken();
					Z7SettingValue originalValue = orginalMessage.getSettingValue(settingValue);
					if(originalValue != null)
					{
						originalValue.setFlags ( (short) (originalValue.getFlags() | Z7SettingConstants.Z7_SETTING_FLAG_ACCEPTED));
						settingValue = originalValue;
					}
				}
			}
			// The mediator is created if missing, so values for a service not yet seen locally
			// still reach its chain once handlers are added.
			SettingsMediator settingsMediator = (SettingsMediator) getSettingsMediator(settingValue.getContentId());
			if(settingsMediator != null)
			{
				Z7Result valueResult = Z7Result.Z7_S_NOTHING_TO_DO;

				for(int j = settingsMediator.m_storageHandlerChain.size(); valueResult.equals(Z7Result.Z7_S_NOTHING_TO_DO) && j-- > 0;)
				{
					Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) settingsMediator.m_storageHandlerChain.get(j);
					valueResult = storageHandler.setValue(settingValue, settingValue.getValue(), settingValue.getFlags());
					dirtyStorageHandlers.add(storageHandler);

					if(Z7Result.Z7_FAILED(valueResult))
					{
						// A rejected value in an entry marked accepted is dropped without logging;
						// every other failure is logged as an error.
						if(valueResult.equals(Z7Result.Z7_E_VALUE_REJECTED) && (settingValue.getFlags() & Z7SettingConstants.Z7_SETTING_FLAG_ACCEPTED) != 0)
						{
							// A rejected value in a response is accepted silently.
						}
						else
						{
							m_logger.error("Failed to set response value '" + settingValue.getValueString() + "' for property " + settingValue.getContext() + " in context " + settingValue.getProperty() + " (service " + settingValue.getContentId() + "), error " + valueResult);
						}
					}
				}
			}
		}
		
		// Commit pending settings
		for(Iterator it = dirtyStorageHandlers.iterator(); it.hasNext();)
		{
			// HashSet order, so the commit order between handlers is unspecified.
			Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) it.next();
			
			storageHandler.commit();
		}

		for(int i = 0 , count = message.getNumberOfServiceSetups(); i < count; i++)
		{
			Z7ServiceState serviceState = message.getServiceSetup((short) i);
			
			m_logger.debug("Setting service " + serviceState.getContentId() + " to state " + serviceState.getState());
			
			// After the values are committed, each service's state from the response is applied
			// through the setup handler.
			Z7Result hrService = m_serviceSetupHandler.setServiceState(serviceState.getContentId(), serviceState.getState());
			if(Z7Result.Z7_FAILED(hrService))
			{
				m_logger.warn("Failed to set service " + serviceState.getContentId() + " to state" + serviceState.getState() + ", error " + hrService);
			}
		}
		
		// The request is found by identity, not equality. If it is not in the queue, the queue is
		// unchanged, but the flag is still cleared and sending resumes.
		Z7AccountServiceMessage request = (Z7AccountServiceMessage) message.getToken();
		for(int i = 0, size = m_pendingMessages.size(); i < size; i++)
		{
			if(m_pendingMessages.get(i) == request)
			{
				m_pendingMessages.remove(i);
				m_requestRetryCount = 0;
				break;
			}
		}
		
		// The result of store becomes the return value, replacing earlier outcomes.
		result = store();
		
		m_requestPending = false;
		// Calls the hook directly rather than the IfNecessary variant; resumeSending then does
		// nothing if the queue is empty.
		scheduleResumeSending(0);
		
		return result;
	}
	
	/**
	 * Builds a response with the request's token. The peer's advertisement is processed and
	 * answered with ours, only if the peer sent one. Requested states are reconciled with pending
	 * local ones, limits are applied, then each value is applied or answered. Touched handlers are
	 * committed, states are set, newly enabled services get all their settings appended, and
	 * commitMessage sends the response.
	 */
	private Z7Result processRequest(Z7AccountServiceMessage message)
	{
		if(m_logger.isDebugEnabled())
			m_logger.debug("Processing settings request " + message.getToken());
		
		Z7Result result = Z7Result.Z7_OK;

		int i, count;
		Z7AccountServiceMessage responseMessage = new Z7AccountServiceMessage(true);
		responseMessage.setToken(message.getToken());
		
		// Process service advertisement
		List advertisedServices = message.getServiceAdvertisementList();
		if(!advertisedServices.isEmpty())
		{
			if(m_logger.isDebugEnabled())
				m_logger.debug("Service advertisement with " + advertisedServices.size() + " services received");
			for(i = 0; i < advertisedServices.size(); i++)
			{
				Z7ServiceState serviceState = (Z7ServiceState) advertisedServices.get(i);
				if(m_logger.isDebugEnabled())
					m_logger.debug("    service " + serviceState.getContentId() + " found on peer in state " + serviceState.getState());
			}
			
			m_serviceSetupHandler.processServiceAdvertisement(advertisedServices);
			
			// Build response service advertisement
			advertisedServices = responseMessage.getServiceAdvertisementList();
			m_serviceSetupHandler.buildServiceAdvertisement(advertisedServices);
		}
		
		// Content IDs moving to ENABLED from PAUSED, INVALID or DISABLED. This is decided before
		// any state is applied.
		HashSet newlyEnabledServices = new HashSet();
		
		// Process service setups if any
		for(i = 0 , count = message.getNumberOfServiceSetups(); i < count; i++)
		{
			Z7ServiceState serviceState = message.getServiceSetup((short) i);
			
			if(m_logger.isDebugEnabled())
				m_logger.debug("Processing request to set service " + serviceState.getContentId() + " to state " + serviceState.getState());

			// Check whether there is a conflicting state change pending and derive new state from that
			byte requestedState = serviceState.getState();
			// The newest state change for this service still waiting in our own outgoing queue.
			byte pendingState = getPendingServiceStateChange(serviceState.getContentId());
			// Resolves a clash only when both states are valid and differ. DISABLED beats
			// everything; a requested ERROR wins; a pending ERROR yields SEMI_ENABLED; then
			// SEMI_ENABLED, PAUSED and ENABLED win in that order. Example: pending PAUSED against
			// requested ENABLED resolves to PAUSED.
			if(pendingState != Z7SettingConstants.Z7_SERVICE_STATE_INVALID && requestedState != Z7SettingConstants.Z7_SERVICE_STATE_INVALID && pendingState != requestedState)
			{
				byte newState;
				
				// At least one of the states is 0
				if(requestedState == Z7SettingConstants.Z7_SERVICE_STATE_DISABLED || pendingState == Z7SettingConstants.Z7_SERVICE_STATE_DISABLED)
					newState = Z7SettingConstants.Z7_SERVICE_STATE_DISABLED;
				// One of the states is error
				else if(requestedState == Z7SettingConstants.Z7_SERVICE_STATE_ERROR)
					newState = Z7SettingConstants.Z7_SERVICE_STATE_ERROR;
				else if(pendingState == Z7SettingConstants.Z7_SERVICE_STATE_ERROR)
					newState = Z7SettingConstants.Z7_SERVICE_STATE_SEMI_ENABLED;
				// At least one of the states is 2
				else if(requestedState == Z7SettingConstants.Z7_SERVICE_STATE_SEMI_ENABLED || pendingState == Z7SettingConstants.Z7_SERVICE_STATE_SEMI_ENABLED)
					newState = Z7SettingConstants.Z7_SERVICE_STATE_SEMI_ENABLED;
				// At least one of the states is 4
				else if(requestedState == Z7SettingConstants.Z7_SERVICE_STATE_PAUSED || pendingState == Z7SettingConstants.Z7_SERVICE_STATE_PAUSED)
					newState = Z7SettingConstants.Z7_SERVICE_STATE_PAUSED;
				// If either state is 1 then upgrade to 1
				else if(requestedState == Z7SettingConstants.Z7_SERVICE_STATE_ENABLED || pendingState == Z7SettingConstants.Z7_SERVICE_STATE_ENABLED)
					newState = Z7SettingConstants.Z7_SERVICE_STATE_ENABLED;
				else
					newState = requestedState;
				
				m_logger.warn("Conflicting state change pending for service " + serviceState.getContentId() + " to state: pending state " + pendingState + ", requested state " + serviceState.getState() + ", resolved state " + newState);
				
				requestedState = newState;
				// Written back into the incoming message so the later setServiceState loop applies
				// the resolved state.
				serviceState.setState(newState);
			}
			
			// Read before processServiceStateChange, so newlyEnabledServices reflects the state
			// before this request.
			byte oldState = m_serviceSetupHandler.getServiceState(serviceState.getContentId());
			if(requestedState == Z7SettingConstants.Z7_SERVICE_STATE_ENABLED && (oldState == Z7SettingConstants.Z7_SERVICE_STATE_PAUSED || oldState == Z7SettingConstants.Z7_SERVICE_STATE_INVALID || oldState == Z7SettingConstants.Z7_SERVICE_STATE_DISABLED))
				newlyEnabledServices.add(new Short(serviceState.getContentId()));

			Z7Result hrService = m_serviceSetupHandler.processServiceStateChange(serviceState.getContentId(), requestedState);
			if(Z7Result.Z7_FAILED(hrService))
			{
				m_logger.warn("Request to set service " + serviceState.getContentId() + " to state " + serviceState.getState() + " failed, error" + hrService);
			}
		}
		
		HashSet dirtyStorageHandlers = new HashSet(); // List of storage handlers that require committing
		
		// Remote limits are applied with the same chain walk as in processResponse, before any
		// value in the request is set.
		for(i = 0 , count = message.getNumberOfSettingLimits(); i < count; i++)
		{
			Z7SettingLimits settingLimits = message.getSettingLimits((short) i);
			if(m_logger.isDebugEnabled())
				m_logger.debug("processRequest: Received limits for property " + settingLimits.getProperty() + " in context " + settingLimits.getContext() + " (service " + settingLimits.getContentId() + "): low limit '" + settingLimits.getLowLimit() + "', high limit '" + settingLimits.getHighLimit() + "'");
            SettingsMediator settingsMediator = (SettingsMediator)getSettingsMediator(settingLimits.getContentId());
            
            if (settingsMediator != null)
            {
                Z7Result remoteLimitsResult = Z7Result.Z7_S_NOTHING_TO_DO;
                for(int j = settingsMediator.m_storageHandlerChain.size(); remoteLimitsResult.equals(Z7Result.Z7_S_NOTHING_TO_DO) && j-- > 0;)
                {
                	Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) settingsMediator.m_storageHandlerChain.get(j);
                	remoteLimitsResult = storageHandler.setRemoteLimits(settingLimits, settingLimits.getLowLimit(), settingLimits.getHighLimit());
                	dirtyStorageHandlers.add(storageHandler);
                }
            }
		}
				
		// Set values if any
		for(i = 0 , count = message.getNumberOfSettingValues(); i < count; i++)
		{
			Z7SettingValue settingValue = message.getSettingValue((short) i);

			if(m_logger.isDebugEnabled())
				m_logger.debug("processRequest: Received value request for property " + settingValue.getProperty() + " in context " + settingValue.getContext() + " (service " + settingValue.getContentId() + ") with flags " + settingValue.getFlags() + ": '" + settingValue.getValueString() + "'");
			
            SettingsMediator settingsMediator = (SettingsMediator) getSettingsMediator(settingValue.getContentId());
			if(settingsMediator != null)
			{
				short[] conflictingValueFlags = new short[1];
				conflictingValueFlags[0] = 0;
				// A queued local value for the same setting means a conflict. The local unsent
				// change is kept, and the peer is told our current value instead.
				Object conflictingValue = getPendingValue(settingValue, conflictingValueFlags);
				if(conflictingValue == null)
				{
					Z7Result valueResult = Z7Result.Z7_S_NOTHING_TO_DO;

					// Handlers returning Z7_S_NOTHING_TO_DO pass the value to the next one down
					// the chain. Any other result ends the walk.
					for(int j = settingsMediator.m_storageHandlerChain.size(); valueResult.equals(Z7Result.Z7_S_NOTHING_TO_DO) && j-- > 0;)
					{
						Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) settingsMediator.m_storageHandlerChain.get(j);
						if(m_logger.isDebugEnabled())
							m_logger.debug("MEDIATOR setting value:" + storageHandler);
						valueResult = storageHandler.setValue(settingValue, settingValue.getValue(), settingValue.getFlags());
						dirtyStorageHandlers.add(storageHandler);
						
						// A real success echoes the value with only the accepted flag, so the
						// requested flags, including the confidential flag, are not carried into
						// this entry.
						if(Z7Result.Z7_SUCCEEDED(valueResult) && !valueResult.equals(Z7Result.Z7_S_NOTHING_TO_DO))
						{
							// Value accepted, respond with the response flag set
							responseMessage.addSettingValue(settingValue, settingValue.getValue(), Z7SettingConstants.Z7_SETTING_FLAG_ACCEPTED);
							m_logger.debug("processRequest: Responding with flags 32 and value '" + settingValue.getValueString() + "'");
						}
						else if(valueResult.equals(Z7Result.Z7_E_VALUE_TOO_LOW) || valueResult.equals(Z7Result.Z7_E_VALUE_TOO_HIGH) || valueResult.equals(Z7Result.Z7_E_VALUE_REJECTED) || valueResult.equals(Z7Result.Z7_E_VALUE_DEFAULT_OVERRIDDEN))
						{
							// For a clamped, rejected or default-overridden value, the peer is
							// sent the handler's stored value with a flag naming the reason. The
							// value is then treated as handled.
							Object localValue;
							short[] valueFlags = new short[1];
							valueFlags[0] = 0;
							Object[] aValue = new Object[1];
							// This compares by reference, so only the Z7_S_NOTHING_TO_DO instance
							// itself takes this branch. In that case the requested value is echoed
							// back with the accepted flag.
							if (storageHandler.getValue(settingValue, aValue, valueFlags) == Z7Result.Z7_S_NOTHING_TO_DO)
							{
								// The storage handler has no stored value: return the
								// requested value with the response flag set.
								localValue = settingValue.getValue();
								valueFlags[0] |= Z7SettingConstants.Z7_SETTING_FLAG_ACCEPTED;
							}
							else
								localValue = aValue[0];
							// Mark the rejection reason and keep the confidential flag
							if (valueResult.equals(Z7Result.Z7_E_VALUE_TOO_LOW))
								valueFlags[0] |= Z7SettingConstants.Z7_SETTING_FLAG_LOW_LIMIT_APPLIED;
							else if (valueResult.equals(Z7Result.Z7_E_VALUE_TOO_HIGH))
								valueFlags[0] |= Z7SettingConstants.Z7_SETTING_FLAG_HIGH_LIMIT_APPLIED;
							else if (valueResult.equals(Z7Result.Z7_E_VALUE_REJECTED))
								valueFlags[0] |= 1;
							// The confidential flag is copied from the request so the peer keeps
							// masking the value.
							valueFlags[0] |= settingValue.getFlags() & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL;
							responseMessage.addSettingValue(settingValue, localValue, valueFlags[0]);
							// Set to Z7_OK so the chain walk stops and the fallback below does not
							// add a second entry.
							valueResult = Z7Result.Z7_OK;
							if(m_logger.isDebugEnabled())
								m_logger.debug("processRequest: Responding with flags " + valueFlags[0] + " and value '" + ((valueFlags[0] & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL) != 0 ? "<confidential>" : Z7SettingValue.getConfidentialSettingString(localValue)) + "'");
						}
					}

					// Reached when no handler took the value or one failed otherwise. The reply is
					// flagged unsupported. Not-found and unhandled values echo the request; other
					// errors send the current local value read through the chain.
					if(valueResult.equals(Z7Result.Z7_S_NOTHING_TO_DO) || Z7Result.Z7_FAILED(valueResult))
					{
						Object localValue;
						if(valueResult.equals(Z7Result.Z7_E_NOT_FOUND) || valueResult.equals(Z7Result.Z7_S_NOTHING_TO_DO))
							// Setting not found or not handled: echo the requested value
							localValue = settingValue.getValue();
						else
							// Retrieve the current local value
							localValue = settingsMediator.getLocalValue(settingValue.getContext(), settingValue.getProperty());
						short flags = Z7SettingConstants.Z7_SETTING_FLAG_UNSUPPORTED;
						flags |= settingValue.getFlags() & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL;
						responseMessage.addSettingValue(settingValue, localValue, flags);
					    if(valueResult.equals(Z7Result.Z7_S_NOTHING_TO_DO))
							m_logger.debug("processRequest: Responding with flags " + flags + " and value '" + ((flags & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL) != 0 ? "<confidential>" : Z7SettingValue.getConfidentialSettingString(localValue)) + "'");
						else
							m_logger.warn("processRequest: Failed to set value (error " + valueResult + "), responding with flags " + flags + " and value '" + ((flags & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL) != 0 ? "<confidential>" : Z7SettingValue.getConfidentialSettingString(localValue)) + "'");
					}
				}
				else
				{
					// Conflict detected 
					Object localValue = settingsMediator.getLocalValue(settingValue.getContext(), settingValue.getProperty());
					// Only the conflict and confidential flags are sent. The value is the stored
					// one from the chain, not the queued one.
					short flags = Z7SettingConstants.Z7_SETTING_FLAG_CONFLICT_DETECTED;
					flags |= settingValue.getFlags() & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL;
					responseMessage.addSettingValue(settingValue, localValue, flags);
				    m_logger.debug("processRequest: Conflict detected, responding with flags " + flags + " and value '" + ((flags & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL) != 0 ? "<confidential>" : Z7SettingValue.getConfidentialSettingString(localValue)) + "'");
				}
			}
		}
		
		// Commit pending settings
		for(Iterator it = dirtyStorageHandlers.iterator(); it.hasNext();)
		{
			Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) it.next();
			// Each touched handler is committed once, before any service state is set.
			storageHandler.commit();
		}
		
		// Process service setups if any
		for(i = 0 , count = message.getNumberOfServiceSetups(); i < count; i++)
		{
			Z7ServiceState serviceState = message.getServiceSetup((short) i);
			
			// Requested state
			byte newState = serviceState.getState();

			// Uses the state as possibly rewritten by the conflict resolution above.
			m_logger.info("Setting service " + serviceState.getContentId() + " to state " + serviceState.getState());
	
			Z7Result hrService = m_serviceSetupHandler.setServiceState(serviceState.getContentId(), newState);
			if(Z7Result.Z7_FAILED(hrService))
			{
				m_logger.warn("Failed to set service " + serviceState.getContentId() + " to state " + serviceState.getState() + ", error" + hrService);

				// On failure, the response reports the state the setup handler now holds instead
				// of the requested one.
				responseMessage.addServiceState(serviceState.getContentId(), m_serviceSetupHandler.getServiceState(serviceState.getContentId()));
			}
			else
			{
				// Changed state successfully. Send back settings for that service.
				newState = newState == Z7SettingConstants.Z7_SERVICE_STATE_ERROR ? Z7SettingConstants.Z7_SERVICE_STATE_SEMI_ENABLED : newState;
				// A successful ERROR is reported back as SEMI_ENABLED; any other state is echoed
				// unchanged.
				responseMessage.addServiceState(serviceState.getContentId(), newState);
				
				// Only services that have just become enabled get their full settings appended to
				// the response.
				if(newlyEnabledServices.contains(new Short(serviceState.getContentId())))
				{
					SettingsMediator settingsMediator = (SettingsMediator) getSettingsMediator(serviceState.getContentId());
					for(int j = settingsMediator.m_storageHandlerChain.size(); j-- > 0;)
					{
						Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) settingsMediator.m_storageHandlerChain.get(j);
						
						// Locks this mediator only around enumeration. The other methods shown
						// here do not synchronize on this, so it excludes only other code that
						// locks this instance.
						synchronized (this)
						{
							Object[] enumeratedSettings	= storageHandler.enumerateSettings();
							for(int k = 0; k < enumeratedSettings.length; k++)
							{
								Z7Setting setting = (Z7Setting) enumeratedSettings[k];
								// Skips settings already answered in this response, so no setting
								// appears twice.
								if(setting.getContentId() == serviceState.getContentId() && responseMessage.getSettingValue(setting) == null)
								{
									Z7Result hresult;
									Object[] value		= new Object[1];
									short[] state	= new short[1];
									state[0] = 0; // Mask flags to zero.
					
									value[0] = getPendingValue(setting, state);

									if(value[0] != null || Z7Result.Z7_SUCCEEDED(storageHandler.getValue(setting, value, state)))
									{
										responseMessage.addSettingValue(setting, value[0], state[0]);
									}
				
									// Add limits
									Object[] lowLimit		= new Object[1];
									Object[] highLimit	= new Object[1];
				
									hresult = storageHandler.getLocalLimits(setting, lowLimit, highLimit);
									if(Z7Result.Z7_SUCCEEDED(hresult))
									{
										responseMessage.addSettingLimits(setting, lowLimit[0], highLimit[0]);
									}
								}
							}
						}
					}
				}
			}
		}

		// Responses are serialized and sent at once by commitMessage, not queued.
		return commitMessage(responseMessage);
	}
	
	/**
	 * Scans the queue newest first and stops at the first message holding an entry for the
	 * setting. That entry's flags are written to state[0], and its value is returned. An entry
	 * with a null value stops the search but returns null, which callers treat as no pending
	 * value.
	 */
	private Object getPendingValue(Z7Setting setting, short[] state)
	{
		Z7SettingValue settingValue = null;
		
		for(int i = m_pendingMessages.size(); settingValue == null && i-- > 0;)
		{
			Z7AccountServiceMessage message = (Z7AccountServiceMessage) m_pendingMessages.get(i);
						
			settingValue = message.getSettingValue(setting);
			if(settingValue != null)
				state[0] = settingValue.getFlags();
		}
		
		return settingValue != null ? settingValue.getValue() : null;
	}
	
	/**
	 * Finds the newest queued message mentioning the content ID; within it the last matching setup
	 * wins because the inner loop does not stop. A match whose state is INVALID continues into
	 * older messages.
	 */
	private byte getPendingServiceStateChange(short contentId)
	{
		byte state = Z7SettingConstants.Z7_SERVICE_STATE_INVALID;
		for(int i = m_pendingMessages.size(); state == Z7SettingConstants.Z7_SERVICE_STATE_INVALID && i-- > 0;)
		{
			Z7AccountServiceMessage message = (Z7AccountServiceMessage) m_pendingMessages.get(i);
			for(short j = 0; j < message.getNumberOfServiceSetups(); j++)
			{
				if(message.getServiceSetup(j).getContentId() == contentId)
					state = message.getServiceSetup(j).getState();
			}
		}
		return state;
	}

	/**
	 * Responses are sent immediately and not retried. A request is merged into the last queued
	 * request, or appended when the merge fails, and the queue is then kicked. Returns the
	 * scheduling result for requests and the transport result for responses.
	 */
	protected Z7Result commitMessage(Z7AccountServiceMessage message)
	{
		Z7Result result = Z7Result.Z7_OK;
		
		if(message.isResponse())
		{
			if(m_logger.isDebugEnabled())
				m_logger.debug("Sending settings response " + message.getToken());
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.serialize(out);
			byte[] responseData = out.toByteArray();
			
			result = m_transport.sendResponse(m_localInstanceId, m_peerAddress, Z7Constants.Z7_CONTENT_ID_ACCOUNT_SETTINGS, (short) 0, responseData, message.getToken());
		}
		else
		{			
			// An in-flight head is never a merge target. Example: [H] with H in flight appends;
			// [H] idle merges into H; [H, B] with H in flight merges into B.
			if(!m_pendingMessages.isEmpty() && (!m_requestPending || m_pendingMessages.size() != 1))
			{
				Z7AccountServiceMessage lastMessage = (Z7AccountServiceMessage) m_pendingMessages.get(m_pendingMessages.size() - 1);

				if(lastMessage.merge(message))
				{
					m_logger.debug("Merged settings request with an existing request message");
				}
				else
				{
					m_logger.debug("Adding settings request into the message queue");
					m_pendingMessages.add(message);
				}
			}
			else
			{
				m_pendingMessages.add(message);
			}
			
			// A store failure is only logged; result is then replaced by the scheduling result.
			result = store();
			if(Z7Result.Z7_FAILED(result))
			{
				m_logger.error("Failed to store settings message queue, error " + result);
			}
			
			// Starts sending if idle. It returns Z7_S_NOTHING_TO_DO while a request is in flight,
			// and the queued message goes out after that response.
			result = scheduleResumeSendingIfNecessary(0);
			if(Z7Result.Z7_FAILED(result))
			{
				m_logger.error("Failed to resume sending message queue, error " + result);
			}
		}
		
		return result;
	}
	
	private Z7Result store()
	{
		// TODO: Implement storing
		return Z7Result.Z7_OK;
	}
	
	/**
	 * Builds one debug line listing each advertised service's content ID and state. Nothing is
	 * logged for an empty list.
	 */
	private void logAdvertisedServices(List advertisedServices)
	{
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0, m = advertisedServices.size(); i < m; i++)
		{
			Z7ServiceState serviceState = (Z7ServiceState) advertisedServices.get(i);			
			sb.append('[');
			sb.append("(service " + serviceState.getContentId() + " found on peer in state " + serviceState.getState() + ")");
			sb.append(']');
		}
		int size = advertisedServices.size();
		if(size > 0)
		{
			m_logger.debug("Service advetisement with " + size + " services received: " + sb.toString());
		}
	}

	/**
	 * Logs one info line with an entry per limit in service/context/property/low-high form;
	 * nothing is logged when there are none.
	 */
	private void logSettingLimits(Z7AccountServiceMessage message)
	{
		StringBuffer sb = new StringBuffer();

		for(int i = 0 , count = message.getNumberOfSettingLimits(); i < count; i++)
		{
			Z7SettingLimits settingLimits = message.getSettingLimits((short) i);
			sb.append('[');
			sb.append(settingLimits.getContentId()).append('/');
			sb.append(settingLimits.getContext()).append('/');
			sb.append(settingLimits.getProperty()).append('/');
			sb.append(settingLimits.getLowLimit()).append('-').append(settingLimits.getHighLimit());
			sb.append(']');
		}
		int size = message.getNumberOfSettingLimits();
		if(size > 0)
		{
			m_logger.info("Received limits for properties: [service/context/property/low-high] " + sb.toString());
		}
	}
	
	/**
	 * Logs one info line of received values. Confidential values are masked, and flags are written
	 * in binary; for example, flags 5 appear as "(101)".
	 */
	private void logSettingValues(Z7AccountServiceMessage message)
	{
		Z7Result result = Z7Result.Z7_OK;
		
		StringBuffer sb = new StringBuffer();

		for(int i = 0 , count = message.getNumberOfSettingValues(); i < count; i++)
		{
			Z7SettingValue settingValue = (Z7SettingValue) message.getSettingValue( (short) i);
			sb.append('[');
			sb.append(settingValue.getContentId()).append('/');
			sb.append(settingValue.getContext()).append('/');
			sb.append(settingValue.getProperty()).append('/');
			// Confidential values are masked
			sb.append('\'').append((settingValue.getFlags() & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL) != 0 ? "<confidential>" : settingValue.getValue()).append('\'');
			sb.append('(').append(Integer.toString(settingValue.getFlags(), 2)).append(')');
			sb.append(']');
		}
		int size = message.getNumberOfSettingValues();
		if(size > 0)
		{
			m_logger.info("Received value response for properties [service/context/property/value(flags)]: " + sb.toString());
		}
	}

	/**
	 * Logs before each send attempt, as two info lines. The first is written even when the message
	 * has no service setups. Values here are not quoted, unlike in logSettingValues.
	 */
	private void logAccountServiceMessage(Z7AccountServiceMessage message)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0, count = message.getNumberOfServiceSetups(); i < count; i++)
		{
			Z7ServiceState serviceSetup = message.getServiceSetup((short) i);
			sb.append('[');
			sb.append(Z7TransportMultiplexer.contentIdToString(serviceSetup.getContentId()));
			sb.append(':').append(serviceSetup.getState());
			sb.append(']');
		}
		m_logger.info("Requesting state change for services: " + sb.toString());

		sb = new StringBuffer();
		for(int i = 0, count = message.getNumberOfSettingValues(); i < count; i++)
		{
			Z7SettingValue settingValue = (Z7SettingValue) message.getSettingValue( (short) i);
			sb.append('[');
			sb.append(settingValue.getContentId()).append('/');
			sb.append(settingValue.getContext()).append('/');
			sb.append(settingValue.getProperty()).append('/');
			// Confidential values are masked
			sb.append((settingValue.getFlags() & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL) != 0 ? "<confidential>" : settingValue.getValue());
			sb.append('(').append(Integer.toString(settingValue.getFlags(), 2)).append(')');
			sb.append(']');
		}
		m_logger.info("Requesting value change from properties [service/context/property/value(flags)]: " + sb.toString());
	}
	
	/**
	 * Settings mediator for a single content ID. It checks the pending message
	 * queue of the owning mediator before reading from local storage, and sends
	 * committed changes through the owning mediator.
	 */
	static class SettingsMediator  implements Z7SettingsMediator 
	{
		/**
		 * Values staged for this content ID only, independent of the owner's staged message. It is
		 * queued through the owner's commitMessage.
		 */
		protected Z7AccountServiceMessage m_currentMessage;
		protected short m_contentId;
		/**
		 * Storage handlers in the order added. Every walk starts at the end, so the newest handler
		 * is consulted first.
		 */
		protected List m_storageHandlerChain;
        /**
         * Set right after creation by both creation paths. commit and getLatestValue dereference
         * it.
         */
        protected Z7AccountSettingsMediator m_ownerMediator;

        protected SettingsMediator(short contentId)
		{
			m_contentId = contentId;
            m_storageHandlerChain = new ArrayList();
		}
		
        public void setOwnerMediator(Z7AccountSettingsMediator mediator)
        {
            m_ownerMediator = mediator;
        }
        
		/**
		 * Stages a value for this content ID with flags 1 when isReboot is set, otherwise 0.
		 * Nothing reaches the queue until commit.
		 */
		@Override
		public Z7Result setValue(int context, int property, Object value, boolean isReboot)
		{
			if(m_currentMessage == null)
				m_currentMessage = new Z7AccountServiceMessage();
			
			Z7Setting setting = new Z7Setting(m_contentId, context, property);
			m_currentMessage.addSettingValue(setting, value, isReboot ? (short)1 : (short)0);
			return Z7Result.Z7_OK;
		}
		
		/**
		 * Passes the staged message to the owner, which merges or queues it and starts sending if
		 * idle; the staged message is then cleared.
		 */
		@Override
		public Z7Result commit()
		{
			Z7Result result;

			if(m_currentMessage == null)
			{
				result = Z7Result.Z7_S_NOTHING_TO_DO;
			}
			else
			{
                result = m_ownerMediator.commitMessage(m_currentMessage);
				m_currentMessage = null;
			}
			
			return result;
		}
        
		/**
		 * Drops staged values without touching the owner's queue; the result tells whether
		 * anything was staged.
		 */
		@Override
		public Z7Result rollBack()
		{
			Z7Result result = (m_currentMessage != null) ? Z7Result.Z7_OK : Z7Result.Z7_S_NOTHING_TO_DO;
			
			m_currentMessage = null;
			
			return result;
		}
		
		/**
		 * Returns the newest value queued in any pending outgoing request for this setting, or the
		 * stored value when none is queued.
		 */
		@Override
		public Object getLatestValue(int context, int property, boolean includePendingSettings)
		{
			Object value = null;

			Z7Setting setting = new Z7Setting(m_contentId, context, property);
			short[] state	= new short[1];
			state[0] = 0; // Mask flags to zero.

			value = m_ownerMediator.getPendingValue(setting, state);

			if(value == null)
			{
				value = getLocalValue(context, property);
			}
			return value;
		}
        
        /**
         * Walks the chain from the newest handler until one returns something other than
         * Z7_S_NOTHING_TO_DO; a failure also ends the walk. Returns whatever that handler placed
         * in value[0], or null when no handler did.
         */
        @Override
        public Object getLocalValue(int context, int property)
        {
            Z7Setting setting = new Z7Setting(m_contentId, context, property);
            Object[] value		= new Object[1];
            short[] state	= new short[1];
            state[0] = 0; // Mask flags to zero.

            Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
            for(int i = m_storageHandlerChain.size(); result.equals(Z7Result.Z7_S_NOTHING_TO_DO) && i-- > 0;)
            {
            	Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) m_storageHandlerChain.get(i);
            	result = storageHandler.getValue(setting, value, state);
            }
            return value[0];
        }

        /**
         * Writes straight to storage, bypassing the peer, with flags 64 when isDefault is set,
         * otherwise 0. A handler returning exactly Z7_OK is committed at once. Returns
         * Z7_S_NOTHING_TO_DO for an empty chain or when no handler took the value.
         */
        @Override
        public Z7Result setLocalValue(int context, int property, Object value, boolean isDefault)
        {
            Z7Setting setting = new Z7Setting(m_contentId, context, property);
            Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
            for(int i = m_storageHandlerChain.size(); result.equals(Z7Result.Z7_S_NOTHING_TO_DO) && i-- > 0;)
            {
            	Z7ServiceSettingsStorageHandler storageHandler = (Z7ServiceSettingsStorageHandler) m_storageHandlerChain.get(i);
                short flags = 0;
                if (isDefault)
                    flags = 64;
            	result = storageHandler.setValue(setting, value, flags);
            	if (result.equals(Z7Result.Z7_OK))
            	    storageHandler.commit();
            }
            return result;
        }

        @Override
        public void addStorageHandler(Z7ServiceSettingsStorageHandler storageHandler)
        {
			// Appended at the end, so this handler is consulted before all earlier ones.
			m_storageHandlerChain.add(storageHandler);
        }
        
        @Override
        public void removeStorageHandler(Z7ServiceSettingsStorageHandler storageHandler)
        {
			// Removes the first element equal to the handler; the order of the remaining handlers
			// is kept.
			m_storageHandlerChain.remove(storageHandler);
        }

        public short getContentId() {return m_contentId;}
	}
}
