/*
 * Builds the pieces the push-notification code shares: a key-to-value map of ping registration
 * fields, fixed error objects and strings for status reports, and the four-slot callback array
 * that reportPingStatus in the service unpacks. packageCallbackInfo reads keys 20 and 15 from the
 * same maps that packagePingData fills. The key numbers here, in the service and in the
 * registrations tracker therefore have to stay in step. The INDEX_CB_ constants name the slots of
 * that array in the order packageCallbackInfo fills them.
 */
package com.pelvitec.Z7.service.pushnotifications;

import android.os.Bundle;

import com.pelvitec.Z7.shared.PushNotifyServiceConstants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

public class PushNotifyUtils {
	public static final String LOG_PREFIX = "[PushNotify] ";
	
	public static final String REGISTER = "Push Register";
	public static final String UNREGISTER = "Push Unregister";
	
	/**
	 * These are positions in the array returned by packageCallbackInfo: event id, result code,
	 * event bundle and log text.
	 */
	public static final int INDEX_CB_WHAT = 0;
	public static final int INDEX_CB_ARG1 = 1;
	public static final int INDEX_CB_BUNDLE = 2;
	public static final int INDEX_CB_LOG = 3;

	//Default AccountId 
	public static final int DEFAULT_ACCOUNT_ID = 252;
	
	/**
	 * The service waits this many milliseconds before a timeout task for a pending register or
	 * unregister task comes due; 30000 is 30 seconds.
	 */
	public static final int PING_TASK_TIMEOUT = 30000;

	public static final String STR_CALLBACK = "Sending Callback ";
	public static final String STR_SUCCESS = ", Success";
	public static final String STR_FAIL = ", Fail";

	public static final Z7Error Z7ERR_ACCESS_DENIED = new Z7Error(
			Z7ErrorCode.Z7_ERR_API_ACCESS_DENIED);

	public static final Z7Error Z7ERR_BAD_REQUEST = new Z7Error(
			Z7ErrorCode.Z7_ERR_BAD_REQUEST);
	
	public static final Z7Error Z7ERR_NETWORK = new Z7Error(
			Z7ErrorCode.Z7_ERR_CONNECT_FAILED);
	
	public static final Z7Error Z7ERR_INVALID_DESCRIPTOR = new Z7Error(
			Z7ErrorCode.Z7_ERROR_PING_INVALID_SERVICE_DESCRIPTOR);
	
	public static final Z7Error Z7ERR_INVALID_SKEY = new Z7Error(
			Z7ErrorCode.Z7_ERROR_PING_INVALID_SERVICE_KEY);
	
	//return activity log msg based on context
	public static String getAPIStr(
			PushNotifyServiceConstants.PushNotifyCallbackType api) {
		// Any callback type other than register or unregister maps to the empty string, so the log
		// line holds only the prefix and the status.
		String str = "";
		switch (api) {
		case PN_CALLBACK_PUSH_REGISTER:
			str = REGISTER;
			break;
		case PN_CALLBACK_PUSH_UNREGISTER:
			str = UNREGISTER;
			break;
		}
		return str;
	}

    //package ping data into intarray
	public static IntArrayMap packagePingData(String serviceDescriptor,
			String serviceKey, String uniqueKey, String deviceType,
			String deviceID) {
		IntArrayMap data = packagePingData(serviceDescriptor, serviceKey,
				uniqueKey, deviceID);
		// The map is the same as in the four-argument form, plus the device type under key 91.
		data.put(91, deviceType);
		return data;
	}

	public static IntArrayMap packagePingData(String serviceDescriptor,
			String serviceKey, String uniqueKey, String deviceID) {
		// The descriptor goes under key 20 and the service key under key 15; the tracker and the
		// service read registrations back by those same keys.
		IntArrayMap data = new IntArrayMap();
		data.put(20, serviceDescriptor);
		data.put(15, serviceKey);
		data.put(88, uniqueKey);
		return data;
	}

	public static Object[] packageCallbackInfo(
			PushNotifyServiceConstants.PushNotifyCallbackType api,
			IntArrayMap data, Z7Result result, Z7Error error) {

	    String statusStr = "";
		// The code starts as the failure code, so a result that is neither failed nor Z7_OK still
		// reports 5, but with an empty status string.
		int resultCode = 5; //NOTIFY_FAIL 
		String appServiceDescriptor = null, appServiceKey = null;

		Bundle event = new Bundle();
		if (Z7Result.Z7_FAILED(result)) {
			resultCode = 5; //NOTIFY_FAIL
			statusStr = STR_FAIL;
			// A failure reported without an error object gets an internal-error placeholder, so
			// err_code is present on every failed result.
			error = error == null ? new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR) : error;
			int errTmp = error.getErrorCode().hashCode();
			event.putInt("err_code", errTmp);
		}

		else if (Z7Result.Z7_OK.equals(result)){
			resultCode = 4; //NOTIFY_OK
			statusStr = STR_SUCCESS;
		}
			
		// With null data the bundle carries no descriptor or key, only err_code on failure.
		if (data != null) {
			appServiceDescriptor = data.getString(20);
			appServiceKey = data.getString(15);

			event.putString("service_descriptor", appServiceDescriptor);
			event.putString("service_key", appServiceKey);
		}
		StringBuffer sb = new StringBuffer();
		sb.append(PushNotifyUtils.LOG_PREFIX).append(STR_CALLBACK)
				.append(PushNotifyUtils.getAPIStr(api)).append(statusStr);
		// The order must match the INDEX_CB_ constants. For a failed register the array holds the
		// register event id, 5, the bundle with err_code, and "[PushNotify] Sending Callback Push
		// Register, Fail".
		Object[] obj = new Object[] { Integer.valueOf(api.getEventId()),
				Integer.valueOf(resultCode), event, sb.toString() };
		return obj;
	}
}
