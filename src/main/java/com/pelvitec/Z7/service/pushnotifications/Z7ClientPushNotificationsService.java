/*
 * Carries out register and unregister requests for push messages for one account. Each request is
 * first checked against Z7ClientPushRegistrationsTracker, then sent to the server as an SDTask,
 * and a TIMEOUT task referring to it is queued 30 seconds later. When the server task finishes,
 * its listener updates the tracker and the endpoint connection. Every outcome, local rejections
 * included, reaches the client through reportPingStatus, and the public entry points and task
 * setup are synchronized on the service instance.
 */
package com.pelvitec.Z7.service.pushnotifications;

import android.content.Context;
import android.os.Bundle;

import com.pelvitec.Z7.service.Z7CommonAdapter;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7ClientService;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.PushNotifyServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

public class Z7ClientPushNotificationsService extends Z7ClientService {

	public static final String TAG = "Z7ClientPingService";

	private final Context m_androidContext;

	public Z7ClientPushNotificationsService(ClientContext context,
			AccountDataCache cache) {
		super(context, cache.getAccount(), Z7Constants.Z7_CONTENT_ID_PING);
		m_androidContext = m_context.getContext();
	}

	/**
	 * This empties the tracker's list both in memory and in stored preferences; it does not touch
	 * the endpoint connection.
	 */
	public void wipeData() {
		Z7ClientPushRegistrationsTracker.wipeData(m_androidContext);
	}

	/**
	 * Register for Server Ping
	 * 
	 * @param data
	 *            Intarray map containing ping data
	 */
	public synchronized void doRegister(IntArrayMap data) {
		PushNotifyServiceConstants.PushNotifyCallbackType api = PushNotifyServiceConstants.PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER;
		// The descriptor and key are read from keys 20 and 15, as filled by
		// PushNotifyUtils.packagePingData.
		String serviceDescriptor = data.getString(20);
		String serviceKey = data.getString(15);

		// Check if Registration exists for this app
		if (Z7ClientPushRegistrationsTracker.isRegistered(m_androidContext,
				serviceDescriptor, serviceKey)) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, TAG, serviceDescriptor
						+ " already registered");
			}
			// A duplicate register is rejected locally with a bad-request failure, and no server
			// task is sent.
			reportPingStatus(api, data, Z7Result.Z7_E_FAIL,
					PushNotifyUtils.Z7ERR_BAD_REQUEST);

		} else {
			submitTaskWithTimeout(SDTask.Type.PING_REGISTER,
					PushNotifyServiceConstants.PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER, data);
		}
	}

	/**
	 * Unregister for Server Ping
	 * 
	 * @param data
	 *            Intarray map containing ping data
	 */
	public synchronized void doUnregister(IntArrayMap data) {
		PushNotifyServiceConstants.PushNotifyCallbackType api = PushNotifyServiceConstants.PushNotifyCallbackType.PN_CALLBACK_PUSH_UNREGISTER;
		
		String serviceDescriptor = data.getString(20);
		String serviceKey = data.getString(15);

		// Unregistering a pair that is not in the list fails the same way, so a second unregister
		// in a row is reported as a bad request.
		if (!Z7ClientPushRegistrationsTracker.isRegistered(m_androidContext,
				serviceDescriptor, serviceKey)) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, TAG, "["
						+ serviceDescriptor + "] already unregistered");
			}
			reportPingStatus(api, data, Z7Result.Z7_E_FAIL,PushNotifyUtils.Z7ERR_BAD_REQUEST);
		} else {
			submitTaskWithTimeout(SDTask.Type.PING_UNREGISTER, api, data);
		}
	}

	private synchronized void submitTaskWithTimeout(SDTask.Type type, PushNotifyServiceConstants.PushNotifyCallbackType api,
			IntArrayMap data) {
		// Submit server ping task
		final SDTask task = getPingTask(type, data);
		// Report errors
		if (!m_context.getTaskManager().submitTaskWithResult(task)) {

			// If the task manager refuses the task, the client gets an access-denied failure and
			// no timeout task is queued.
			reportPingStatus(api, data,
					Z7Result.Z7_E_FAIL, PushNotifyUtils.Z7ERR_ACCESS_DENIED);
		} else {
			int taskId= task.getToken();
			// The timeout task carries the submitted task's token as its reference id, which ties
			// it to the pending ping task.
			submitTimeoutTask(taskId);
		}
	}

	/**
	 * Setup server ping task
	 * 
	 * @param data
	 *            intarraymap containing ping data
	 */
	private synchronized SDTask getPingTask(final SDTask.Type type, IntArrayMap data) {
		// Populate data with Z7 scope
		data.put(10, Z7CommonAdapter.PingScope);

		// Initialize server ping task
		final SDTask task = new SDTask(type, m_account);

		// The caller's map is changed: the scope was written into it under key 10 just above, and
		// the same map object is attached to the task under key 1.
		task.put(1, data);
		task.setConnectionMode(3);
		task.setCoreTaskListener(new CoreTaskListener() {
			@Override
			public void taskFinished(SDTask curTask, Z7Result result) {

				Z7Error error = null;
				// The listener reads the request map back from key 1, the map stored by
				// getPingTask, so the descriptor and key describe the request that finished.
				IntArrayMap successData = (IntArrayMap) curTask.get(1);
				
				String serviceDescriptor = successData.getString(20);
				String serviceKey = successData.getString(15);
				
				PushNotifyServiceConstants.PushNotifyCallbackType cbType;
				if(type.equals(SDTask.Type.PING_REGISTER)){
					cbType = PushNotifyServiceConstants.PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER;
				}
				else{
					cbType = PushNotifyServiceConstants.PushNotifyCallbackType.PN_CALLBACK_PUSH_UNREGISTER;
				}

				// On failure the error is taken from the task's RESULT_DATA only if it is a
				// Z7Error. Otherwise it stays null and packageCallbackInfo substitutes an internal
				// error.
				if (Z7Result.Z7_FAILED(result)) {
					// task error attribute
					Object obj = curTask.get(SDTask.RESULT_DATA);
					error = (obj != null && obj instanceof Z7Error) ? (Z7Error) obj
							: null;
				} else {
				    if (cbType == PushNotifyServiceConstants.PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER) {
						// Only a successful server result changes the tracker; the pair is stored
						// and the endpoint connects so that pushes can arrive.
						Z7ClientPushRegistrationsTracker.saveToPingList(
								m_androidContext, serviceDescriptor, serviceKey);
						getAccount().getEndpointState().connect();

					} else {
						Z7ClientPushRegistrationsTracker.removeFromPingList(
								m_androidContext, serviceDescriptor, serviceKey);
						// The endpoint disconnects only when the last registration has been
						// removed; with two services registered, removing one keeps the
						// connection.
						if (Z7ClientPushRegistrationsTracker
								.getPingListSize(m_androidContext) == 0) {
							getAccount().getEndpointState().disconnect(true);
						}
					}
				}
				// The status is reported for success and failure alike.
				reportPingStatus(cbType, successData, result, error);

			}
		});
		return task;
	}
	
	private void submitTimeoutTask(int closeToken){
		SDTask task = new SDTask(SDTask.Type.TIMEOUT, null);
		task.setReferenceId(closeToken);
		m_context.getTaskManager().submitTaskDelayed(task, PushNotifyUtils.PING_TASK_TIMEOUT);
	}
	/**
	 * 
	 * Generic Callback handler for broadcasting PushNotify error codes over
	 * Activity Intents
	 * 
	 * @param api
	 *            Push Notify API identifier (register/unregister)
	 * 
	 * @param data
	 *            ping data of the request
	 * 
	 * @param result
	 *            Success or Failure
	 * 
	 * @param err
	 *            error code if applicable
	 */
	public void reportPingStatus(
			PushNotifyServiceConstants.PushNotifyCallbackType api,
			IntArrayMap data, Z7Result result, Z7Error err) {
		//package callback data
		Object[] obj = PushNotifyUtils.packageCallbackInfo(api, data, result,
				err);

		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, (String) obj[PushNotifyUtils.INDEX_CB_LOG]);
		}

		// The what and arg1 values come from packageCallbackInfo: the callback type's event id,
		// and 4 for success or 5 otherwise. The bundle carries service_descriptor, service_key
		// and, on failure, err_code.
		Bundle b = m_context.getCallbackHandler().obtain(
				((Integer) obj[PushNotifyUtils.INDEX_CB_WHAT]).intValue(),
				((Integer) obj[PushNotifyUtils.INDEX_CB_ARG1]).intValue(), 0,
				null, (Bundle) obj[PushNotifyUtils.INDEX_CB_BUNDLE]);

		// The callback is dispatched to the client id of this service's context.
		m_context.getCallbackHandler().dispatchCallback(b, m_context.getClientId());
	}
}
