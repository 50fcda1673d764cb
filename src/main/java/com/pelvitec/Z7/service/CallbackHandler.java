/*
 * Declares how service callbacks are registered and unregistered per callback id, how events are
 * dispatched as a Bundle or a Z7ServiceCallback, and how callback Bundles are obtained.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallback;

public interface CallbackHandler {
	void register(IZ7ServiceCallback iz7ServiceCallback, Object reverseObject, int callbackId);
	void unregister(IZ7ServiceCallback iz7ServiceCallback, int callbackId);
	void dispatchCallback(Bundle b, int event);
	void dispatchCallback(Z7ServiceCallback b, int event);
	Bundle obtain(int callbackType, int callbackId);
	Bundle obtain(int id, int callbackId, int event, Object reverseObject, Bundle extension);
}
