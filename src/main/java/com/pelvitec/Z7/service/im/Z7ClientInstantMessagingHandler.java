package com.pelvitec.Z7.service.im;

import android.content.Context;
import android.os.RemoteException;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.Z7ClientTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.Z7ServiceFactory;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.TransportConnection;
import com.pelvitec.client.endpoint.Packet;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.im.Z7AvatarDataResponse;
import com.pelvitec.im.Z7GatewayStatusNotification;
import com.pelvitec.im.Z7IMOperationModeChangeResponse;
import com.pelvitec.im.Z7IMResponse;
import com.pelvitec.im.Z7InstantMessageRequest;
import com.pelvitec.im.Z7InstantMessageResponse;
import com.pelvitec.im.Z7PersonalInfoUpdateRequest;
import com.pelvitec.im.Z7PersonalInfoUpdateResponse;
import com.pelvitec.im.Z7PresenceUpdateRequest;
import com.pelvitec.im.Z7PresenceUpdateResponse;
import com.pelvitec.im.Z7RosterEntry;
import com.pelvitec.im.Z7RosterUpdateRequest;
import com.pelvitec.im.Z7RosterUpdateResponse;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles instant messaging content from the transport in three ways. Data messages carry gateway
 * state, requests from the server are answered with a response packet, and responses to this
 * client's own requests complete the pending task they belong to.
 */
public class Z7ClientInstantMessagingHandler implements Z7TransportContentHandler, Z7TransportDeliveryObserver {
	
	public static final String TAG = "Z7ClientInstantMessagingHandler";
	private final ConnectionContext m_context;
	private final SystemDataCache m_cache;
	private final Z7ServiceFactory m_factory;
	private final Context m_androidContext;
	private final TransportConnection m_transport;
	
	public Z7ClientInstantMessagingHandler(ConnectionContext context, SystemDataCache cache, Z7ServiceFactory factory) {
		m_context = context;
		m_cache = cache;
		m_factory = factory;
		
		m_androidContext = context.getContext();
		m_transport = context.getConnectionManager().getTransport();
	}

	/**
	 * Queues the roster changes of one update into the batch and returns the user ids of every
	 * entry inserted or updated. Entries with incorrect subscription statuses are left out of both
	 * the batch and the returned list.
	 */
	private ArrayList<String> processImRosterUpdateReqeust(Z7PendingImOperations batch, Z7ClientInstantMessagingService imService, Z7RosterUpdateRequest message){
		ArrayList<String> changedRoster = new ArrayList<String>();
		HashMap<String, Z7ClientRosterEntry> oldRosterLookup = imService.getRoster();
		
		/*
		 * A roster update may list the same buddy more than once.
		 * Only the first entry of a buddy is added, the later ones are ignored.
		 * pendingAddRoster keeps track of the buddies added so far.
		 */
		final ArrayList<String> pendingAddRoster = new ArrayList<String>();
		List<IntArrayMap> roster = message.getRoster();
		if (message.isComplete()) {
			/*
			 * This is a "complete" update.
			 * Every contact listed in the update is removed from the lookup map.
			 * The contacts left in the map afterwards were not listed and get deleted.
			 */
			
			for (IntArrayMap e : roster) {
				Z7ClientRosterEntry entry = new Z7ClientRosterEntry(e);
                // Remove the entry from the lookup hashmap.
				Z7ClientRosterEntry oldEntry = oldRosterLookup.remove(entry.getUserId());
				if (oldEntry == null) {
					Z7Logger.v(TAG, "entry not found." + entry.getUserId());
				} else {
	                // run over the old entry and override its value from the new one
	                for (int j = 0; j < entry.size(); j++ ) {
	                    int key = entry.getKeyAt(j);
	                    // The user id is the lookup key, so it is never overwritten. A key whose
	                    // new value is null is removed from the old entry rather than stored as
	                    // null.
	                    if (key == Z7ExtConstants.Z7Constants.Z7_KEY_IM_USER_ID)
	                        continue;
	
	                    Object value = entry.get(key);
	                    if (value == null)
	                        oldEntry.remove(key);
	                    else   
	                        oldEntry.put(key, value);
	                }
					oldEntry.clearPresence();
				}
				
				if (!entry.hasPresenceType() && (oldEntry == null || oldEntry.getPresenceType() == 0)) {
					/*
					 * No presence data from server and
					 * this contact was not previously in this contact list or had no presence data.
					 * Give it the default presence type.
					 */
					entry.setPresenceType(7);
				}
				
				// An entry failing this check has still been removed from the lookup above. It is
				// therefore neither updated nor deleted by this update.
				if(entry.isSubscriptionStatusesCorrect()){
					String userId = entry.getUserId();
					// Duplicates are only skipped when there was no old entry. In the complete
					// branch that covers repeats of existing buddies too, since remove() already
					// took them out of the lookup.
					if(oldEntry == null && pendingAddRoster.contains(userId)){
						// ignore adding the buddy
						Z7Logger.w(TAG, "Ignore adding duplicated buddy " + userId);
					}
					else{
						imService.insertOrUpdateContactOp(batch, entry, oldEntry);
						
						changedRoster.add(userId);
						pendingAddRoster.add(userId);
					}
				}
			}
			
			// Run over the remaining contacts that were not listed in this update
			// and remove all of them, unless its just removed by this client.
			for (Z7ClientRosterEntry deleteEntry : oldRosterLookup.values()) {
				// Entries with local "to" status 3 and "from" status 0 are kept even though the
				// update did not list them.
				if( deleteEntry.getLocalToSubscriptionStatus() == 3 &&
						deleteEntry.getFromSubscriptionStatus() == 0){
					// this 'to be removed' contact was just removed by this client and we can skip it this time
				} else {
					imService.deleteContact(deleteEntry);
				}
			}
		} else {
			/*
			 * This is an incomplete roster update.
			 * We just process the contacts listed in the update and don't have to do anything with other contacts.
			 */
			for (IntArrayMap e : roster) {
				Z7ClientRosterEntry entry = new Z7ClientRosterEntry(e);
				// The entry is deleted only when the delete flag is present and set. A flag that
				// is present but false falls through to insert or update.
				if(entry.hasDeleteRequest() && entry.isDeleteRequest()){
					imService.deleteContact(entry);
				} else {
					// get() leaves the lookup unchanged here. A buddy that already exists and is
					// listed twice is therefore applied both times, not treated as a duplicate.
					Z7ClientRosterEntry oldEntry = oldRosterLookup.get(entry.getUserId());
				
					if (!entry.hasPresenceType() && (oldEntry == null || oldEntry.getPresenceType() == 0)) {
						/*
						 * No presence data from server and
						 * this contact was not previously in this contact list or had no presence data.
						 * Give it the default presence type.
						 */
						entry.setPresenceType(7);
					}
					
					if(entry.isSubscriptionStatusesCorrect()){
						String userId = entry.getUserId();
						if(oldEntry == null && pendingAddRoster.contains(userId)){
							// ignore adding the buddy
							Z7Logger.w(TAG, "Ignore adding duplicated buddy " + userId);
							continue;
						}
						imService.insertOrUpdateContactOp(batch, entry, oldEntry);
					
						changedRoster.add(userId);
						pendingAddRoster.add(userId);
					}
				}
			}
		}
		
		pendingAddRoster.clear();
		
		return changedRoster;
	}
	
	@Override
	public Z7Result dataReceived(Object token, Z7TransportPacketHeader header, short contentId, short commandId,
			InputStream content) {
		Z7Logger.d(TAG, "dataReceived received " + Z7TransportMultiplexer.contentIdToString(contentId) + ", commandId: " + commandId + " from " + header.getSourceAddress());
		// The destination instance id selects the local account.
		byte accountId = header.getDestinationAddress().getInstanceId();
		Z7Result result = Z7Result.Z7_OK;
 
		// get the account and the account service container
		Z7Account account = m_cache.getAccountById(accountId);
		
		// Only the gateway status notification, command 10, is still acknowledged so the server
		// stops resending it. Any other command is left unacknowledged.
		if (account == null || account.getCache() == null) {
			Z7Logger.e(TAG, "The account doesn't exist for this ID! " + accountId + " - returning Z7_E_FAIL");
			/*
			 * This means the message is directed to an account that doesn't exist in the application context.
			 * Should not happen, but just in case, we just abort.
			 * Since it's a data message, we don't send a failure but just leave it unacknowledged.
			 */
			if(commandId == 10){
				// Need to acknowledge the gateway status notification.
				m_transport.acknowledge(accountId, header.getSourceAddress(), token);
			}
			return Z7Result.Z7_E_FAIL;
		}
		
		Z7Logger.v(TAG, "Account " + account.m_name + " got " + AbstractZ7TransportMultiplexer.contentIdToString(contentId));
		
		// The client service is looked up by content id and must be the instant messaging service
		// for this cast to hold.
		Z7ClientInstantMessagingService imService = (Z7ClientInstantMessagingService)account.getCache().getClientService(contentId);
		if(imService == null){
			Z7Logger.e(TAG, "The im service is not initialized. " + accountId + " - returning Z7_E_FAIL");
			return Z7Result.Z7_E_FAIL;
		}
			
		if(commandId == 1){
			// gateway recovered
			imService.delayAttemptGatewayRecovery();
			
			// Since we got a gateway recovered message, acknowledge it so that the server will not resend it.
			m_transport.acknowledge(accountId, header.getSourceAddress(), token);
		} else if (commandId == 10){
			// gateway status notification
			imService.cancelOperationModeTimer();

			// The operation mode timer is already cancelled at this point, even when decoding
			// fails. A decode failure returns before the acknowledge below, so the server may
			// resend.
			Z7GatewayStatusNotification message;
			try {
				message = new Z7GatewayStatusNotification((IntArrayMap) Marshaller.decode(content));
			} catch (Exception t) {
				Z7Logger.e(TAG, "failed requestReceived", t);
				return Z7Result.Z7_E_INVALID_DATA;
			}
			if (message != null) {
				// With operation mode 0 the status is ignored, but the notification is still
				// acknowledged.
				if (imService.getOperationMode() == 0) {
					Z7Logger.i(TAG, "Skipping gateway status notification as operation mode is offline.");
				} else {
					imService.processGatewayStatus(Z7ClientInstantMessagingService.Z7GatewayStatus.fromImConstantsValue(message.getGatewayStatus()));
				}
			} else {
				Z7Logger.e(TAG, "Failed to deserialize gateway status notification: " + result);
			}
			
			// Need to acknowledge the gateway message so the server will not resend the stored message.
			m_transport.acknowledge(accountId, header.getSourceAddress(), token);
		}
				
		// Commands other than 1 and 10 are neither processed nor acknowledged, and still return
		// Z7_OK.
		return result;
	}

	@Override
	public Z7Result requestReceived(Object token, Z7TransportPacketHeader header, short contentId, short commandId, InputStream content) {
		Z7Logger.d(TAG, "requestReceived received " + Z7TransportMultiplexer.contentIdToString(contentId) + ", commandId: " + commandId + " from " + header.getSourceAddress());
		
		Z7ClientInstantMessagingService imService;
        byte accountId = header.getDestinationAddress().getInstanceId();
        try {
			imService = (Z7ClientInstantMessagingService) m_factory.getService(accountId, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
        } catch (RemoteException e) {
        	// the service is not available, let the server re-send this later
        	return Z7Result.Z7_E_NOT_READY;
        }
		
		// 0 means no response is sent. Each handled request answers with the next command id:
		// 13→14, 15→16, 11→12, 19→20.
		short cmdId = 0;
		Z7Result result = Z7Result.Z7_OK;
		
		Z7IMResponse response = null;
		
		if (commandId == 13) {
			// got instant message. fire notification
			Z7InstantMessageRequest message;
			// Undecodable content returns Z7_E_INVALID_DATA without sending any response.
			try {
				message = new Z7InstantMessageRequest((IntArrayMap) Marshaller.decode(content));
				Z7Logger.d(TAG, "received." + SensitiveDataPrinter.getMaskedImData(message));
			} catch (Exception t) {
				Z7Logger.e(TAG, "failed requestReceived", t);
				return Z7Result.Z7_E_INVALID_DATA;
			}
			cmdId = 14;

			response = new Z7InstantMessageResponse();
			if (message != null ){
				imService.insertMessage(message);
			} else {
				Z7Logger.e(TAG, "Failed to deserialize instant message request: " + result);
				// TODO - Handle failure
				response.setError(new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));	
			}
		} else if (commandId == 15) {
			// roster update
			Z7RosterUpdateRequest message;
			try {
				message = new Z7RosterUpdateRequest((IntArrayMap) Marshaller.decode(content));
				Z7Logger.d(TAG, "Z7RosterUpdateRequest:" + message);
			} catch (Exception t) {
				Z7Logger.e(TAG, "failed requestReceived", t);
				return Z7Result.Z7_E_INVALID_DATA;
			}

			cmdId = 16;
			response = new Z7RosterUpdateResponse();
			if (message != null ) {
				/*
				 * In one transaction, we processes the incoming roster entries.
				 * If anything goes wrong here, we will fail the whole transaction and reject this update.
				 * The update also includes notifications to be fired later.
				 */
				Z7PendingImOperations batch = new Z7PendingImOperations(
						m_androidContext, imService.getAccount(), m_context.getCallbackHandler());
				// Contacts are gathered into the batch first. The roster updated notification is
				// queued only after the whole batch applies. If it fails, the response carries an
				// internal error instead.
				ArrayList<String> changedRoster = processImRosterUpdateReqeust(batch, imService, message);
				
				if (batch.applyBatch()) {
					imService.getTaskProcessor().addLocalAsyncTask(Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
				} else {
					// TODO - Handle failure
					response.setError(new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
				}
			} else {
				Z7Logger.e(TAG, "Failed to deserialize roster update request");
				
				// TODO - Handle failure
				response.setError(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, Z7Result.Z7_OK));
			}
		} else if (commandId == 11) {
			// presence update
			Z7PresenceUpdateRequest message;
			try {
				message = new Z7PresenceUpdateRequest((IntArrayMap) Marshaller.decode(content));
			} catch (Exception t) {
				Z7Logger.e(TAG, "failed requestReceived", t);
				return Z7Result.Z7_E_INVALID_DATA;
			}
			cmdId = 12;
			response = new Z7PresenceUpdateResponse();
			if (message != null ) {
				Z7ClientRosterEntry entry = imService.getRosterEntry(message.getUserId(), false);
				
				if (entry != null) {
					Z7Logger.v(TAG, "CMD_IM_PRESENCE_UPDATE_REQUEST with " + message);
		            Z7PendingImOperations batch = new Z7PendingImOperations(m_androidContext, imService.getAccount(), m_context.getCallbackHandler());
		            
					// The incoming presence is merged into the cached entry before it is written.
					entry.updatePresence(message);
				
					/*
					 * An entry with local "to" status 3 gets both "to" statuses set to 1
					 * and is written as a whole contact; any other entry only gets its presence updated.
					 */ 
					if (entry.getLocalToSubscriptionStatus() == 3) {
						entry.setToSubscriptionStatus(1);
						entry.setLocalToSubscriptionStatus(1);
						Z7ClientRosterEntry oldEntry = imService.getRosterEntry(entry.getUserId(), false);
						imService.insertOrUpdateContactOp(batch, entry, oldEntry);
					} else {
						imService.updatePresenceOp(batch, entry);
					}
					
					// The notification lists only the one user id from the request.
					if (batch.applyBatch()){
						ArrayList<String> changedRoster = new ArrayList<String>();
						changedRoster.add(message.getUserId());
						imService.getTaskProcessor().addLocalAsyncTask(Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
					} else {
						// TODO - Handle failure
						response.setError(new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
					}
					
					// The avatar hash is forwarded whether or not the batch applied.
					if (message.hasAvatarHash()) {
						imService.getAvatarManager().avatarHashReceived(message.getUserId(), message.getAvatarHash());
					}
				} else {
					// An unknown user is only logged. The response is still sent without an error.
					Z7Logger.w(TAG, "CMD_IM_PRESENCE_UPDATE_REQUEST: entry is null");
				}
				
			} else {
				Z7Logger.e(TAG, "Failed to deserialize presence update request");
				
				// TODO - Handle failure
				response.setError(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, Z7Result.Z7_OK));
			}
		} else if (commandId == 19) {
			// owner info update
			Z7PersonalInfoUpdateRequest message;
			try {
				message = new Z7PersonalInfoUpdateRequest((IntArrayMap) Marshaller.decode(content));
			} catch (Exception t) {
				Z7Logger.e(TAG, "failed requestReceived", t);
				return Z7Result.Z7_E_INVALID_DATA;
			}
			cmdId = 20;

			response = new Z7PersonalInfoUpdateResponse();
			if (message != null) {
				Z7RosterEntry ownerRosterEntry = message.getRoster();
				if(ownerRosterEntry.hasNickname()){
					String newNickName = ownerRosterEntry.getNickname();
			
					// get the account and the account service container
					Z7Account account = m_cache.getAccountById(accountId);
					account.setNickname(newNickName);
				}
			} else {
				Z7Logger.e(TAG, "Failed to deserialize owner update request");
				
				// TODO - Handle failure
				response.setError(new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
			}
			
		}
		
		// When a response was sent, the outcome of sending it becomes the return value.
		if(cmdId != 0)
			result = sendResponse(imService.getAccount(), contentId, cmdId, token, response);
		
		return result;
	}

	/**
	 * Decodes avatar data for a buddy. A decode failure returns Z7_E_INVALID_DATA. A null or error
	 * response is only logged and returns Z7_OK. The avatar is stored and a roster updated
	 * notification queued only when the user is in the roster.
	 */
	public Z7Result handleAvatarCommand(Z7ClientInstantMessagingService imService, InputStream content) {
		Z7AvatarDataResponse response = null;
		try {
			response = new Z7AvatarDataResponse((IntArrayMap) Marshaller.decode(content));
		} catch (Exception t) {
			Z7Logger.e(TAG, "failed requestReceived", t);
			return Z7Result.Z7_E_INVALID_DATA;
		}

		if (response == null){
			Z7Logger.w(TAG, "Received a null avatar data response");
			return Z7Result.Z7_OK;
		}

		if (response.hasError()) {
			Z7Logger.w(TAG, "Received avatar data response with error: " + response.getError().toString());
			return Z7Result.Z7_OK;
		}

		Z7ClientRosterEntry entry = imService.getRosterEntry(response.getUserId());
		if (entry != null) {
			Z7Logger.v(TAG, "Received successful avatar data response for userId: " + response.getUserId());
			imService.getAvatarManager().avatarReceived(response.getUserId(), response.getImageData(), response.getImageType());
			ArrayList<String> changedRoster = new ArrayList<String>();
			changedRoster.add(entry.getUserId());
			imService.getTaskProcessor().addLocalAsyncTask(Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changedRoster);
		}
		return Z7Result.Z7_OK;
	}
	
	/**
	 * Encodes the response and sends it on the account connection with the request's token. Any
	 * exception from encoding or sending is logged and reported as Z7_E_INVALID_DATA.
	 */
	private Z7Result sendResponse(Z7Account account, short contentId, short commandId, Object token, Z7IMResponse response) {
		Z7Result result;
		
		try {
			byte [] data = Marshaller.encode(response);
			
			account.getConnection().response(new Packet(contentId, commandId, data, token));
			
			result = Z7Result.Z7_OK;
		} catch (Exception t) {
			Z7Logger.e(TAG, "failed requestReceived", t);
			result = Z7Result.Z7_E_INVALID_DATA;
		}
		
		return result;
	}

	/**
	 * Command 18 is avatar data. Every other command id is decoded as an operation mode change
	 * response, and its token, when present, is expected to be an Integer task id.
	 */
	@Override
	public Z7Result responseReceived(Object token, Z7TransportPacketHeader header, short contentId, short commandId, InputStream content) {
		Z7Result result = Z7Result.Z7_OK;
		Z7Logger.v(TAG, "Received response to IM request");
		Z7ClientInstantMessagingService imService;

		byte accountId = header.getDestinationAddress().getInstanceId();
        try {
			imService = (Z7ClientInstantMessagingService) m_factory.getService(accountId, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
        } catch (RemoteException e) {
        	return Z7Result.Z7_E_NOT_READY;
        }
		if (commandId == 18) {
			// avatar data response
			result = handleAvatarCommand(imService, content);
		} else {
			Z7IMOperationModeChangeResponse response;
			try {
				response = new Z7IMOperationModeChangeResponse((IntArrayMap) Marshaller.decode(content));
			} catch (Exception t) {
				Z7Logger.e(TAG, "failed requestReceived", t);
				return Z7Result.Z7_E_INVALID_DATA;
			}

			// A response without an error completes the task the token refers to.
			if (response == null || !response.hasError() || response.getError() == null) {
				if (token != null) {
					Z7ClientTask pTask = imService.getTaskProcessor().getTask((Integer) token);
					if (pTask != null) {
						switch ((Z7ClientInstantMessagingService.Z7ClientIMTaskType) pTask.getTaskType()) {
						case Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE:
							{
								// get the account and the account service container
								Z7Account account = m_cache.getAccountById(accountId);
								if(account == null || account.getCache() == null){
									Z7Logger.e(TAG, "The account doesn't exist for this ID! " + accountId + " - returning Z7_E_FAIL");
									/*
									 * This means the message is directed to an account that doesn't exist in the application context.
									 * Should not happen, but just in case, we just abort.
									 */
									return Z7Result.Z7_E_FAIL;
								}
								
								Z7RosterEntry ownerRoster = (Z7RosterEntry) pTask.getTaskRequestData();
								String newName = ownerRoster.getNickname();
								// to the main UI : changing the nickname
								account.setNickname(newName);
							}
							// falls through to the out-of-band invite check
						case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
							if(response.getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_IM_INVITE_OUT_BAND, false)){
								Z7RosterEntry rosterEntry = (Z7RosterEntry)pTask.getTaskRequestData();
								imService.sendSMSInvite(rosterEntry.getUserId(), rosterEntry.getExternalInviteEntry().getInviteMessage());
							}
							break;
						case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
						case Z7_TASK_IM_SEND_MESSAGE:
						case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE:
							break;
						// Task types not listed here return without changing the task state or
						// scheduling a callback.
						default:
							return result;
						}
						
						// Reached only by the listed task types, after any nickname change or
						// out-of-band invite.
						pTask.updateTaskState(Z7ClientTask.Z7ClientTaskState.Z7_TASK_STATE_OK);
						pTask.scheduleCallback();
					}
				}
			} else {
				// Only these three task types receive the error on their task. Any other error,
				// including one for an operation mode change, is handled as a gateway status
				// below.
				boolean handled = false;
				if (token != null) {
					Z7ClientTask pTask = imService.getTaskProcessor().getTask((Integer)token);
					if (pTask != null){
						switch ((Z7ClientInstantMessagingService.Z7ClientIMTaskType) pTask.getTaskType()) {
						case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
						case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
						case Z7_TASK_IM_SEND_MESSAGE:
							pTask.setError(response.getError());
							pTask.scheduleCallback();
							handled = true;
							break;
						default:
							break;
						}
					}
				}
				if (!handled) {
					Z7Logger.v(TAG, "Received an error response to IM request " + response.getError().toString());
					// An error not handled by a pending task is treated as a gateway status:
					// not logged in means the gateway was taken over, anything else is a gateway error.
					if (imService.getOperationMode() != 0) {
						if (response.getError().getErrorCode() == Z7ErrorCode.Z7_ERR_NOT_LOGGED_IN) {
							imService.processGatewayStatus(Z7ClientInstantMessagingService.Z7GatewayStatus.Z7_GATEWAY_OVER_TAKEN);
						} else {
							imService.processGatewayStatus(Z7ClientInstantMessagingService.Z7GatewayStatus.Z7_GATEWAY_ERROR);
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Delivery outcomes are only logged. No task state changes here.
	 */
	@Override
	public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
		Z7Logger.e(TAG, "sendFailed");
	}

	@Override
	public void sendSucceeded(Z7TransportAddress source, Object token) {
		Z7Logger.e(TAG, "sendSucceeded");
	}

	@Override
	public void sendTimedOut(Z7TransportAddress source, Object token) {
		Z7Logger.e(TAG, "sendTimedOut");
	}

}
