/*
 * Turns an error code into a Message for the given Handler. Subscription errors listed in
 * provErrors go out as event 99 carrying only an "action" int. Every other code goes out as event
 * 93, which carries fixed "message" and "subject" strings, the isp, and the code in both "action"
 * and "err_code".
 */
package com.pelvitec.Z7.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.util.ArrayList;

/**
 * Base class for the Engine Servants.
 *
 */
public class Z7Servant {
	public final static String TAG = "Z7Servant";
	public final static String KEY_WHAT = "event-id";
	public final static String KEY_CONNECTORS = "connectors";
	public final static String KEY_STAGED = "staged";
	public final static String KEY_ERRORCODE = "Z7ErrorCode";

	/**
	 * Stores hash codes rather than the codes themselves, so membership checks must hash the code
	 * the same way.
	 */
	static final ArrayList<Integer> provErrors = new ArrayList<Integer>();

	static {
		provErrors.add(Z7ErrorCode.Z7_ERR_SUBSCRIPTION_TRIALS_NOT_ACCEPTED.hashCode());
		provErrors.add(Z7ErrorCode.Z7_ERR_SUBSCRIPTION_LIMIT_EXCEEDED.hashCode());
		provErrors.add(Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode());
	}

	public void onDestroy() {

	}

	public static void reportableError(Handler handler, Context context, Z7ErrorCode code, String... extras) {
		// Wraps the code in a Z7Error and passes an empty isp string.
		reportableError(handler, context, new Z7Error(code), "", extras);
	}

	public static void reportableError(Handler handler, Context context, Z7Error code, String isp, String... extras) {
		Message msg = null;
		// The hash code of the error code picks the branch: event 99 for subscription errors,
		// event 93 for all others.
		if (provErrors.contains(code.getErrorCode().hashCode())) {
			msg = getMessageWithBundle(handler, 99);
			Bundle data = msg.getData();
			data.putInt("action", code.getErrorCode().hashCode());
		} else {
			msg = getMessageWithBundle(handler, 93);
			Bundle data = msg.getData();
			data.putInt("action", code.getErrorCode().hashCode());
			data.putString("message", "Not in use.");
			data.putString("subject", "Errorcode in Extra. use ResourceHelper to get it.");
			data.putString("isp", isp);
			data.putInt("err_code", code.getErrorCode().hashCode());
		}
		msg.sendToTarget();
	}


	private static Message getMessageWithBundle(Handler handler, int event) {
		// Attaches a new empty Bundle so callers can fill msg.getData() directly before sending.
		Message msg = Message.obtain(handler, event);
		msg.setData(new Bundle());
		return msg;
	}
}
