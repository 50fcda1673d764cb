package com.pelvitec.Z7.api.system;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Object which will receive callback information from the Z7 Service. The
 * implementing class can extend this class or any subclass of it.
 * 
 * This object extends IZ7ServiceCallback stub and sets the class loader on
 * received bundles, and delivers all callbacks on the given handler.
 */
public class Z7ConnectionListener extends IZ7ServiceCallback.Stub {
	private static final String TAG = "Z7ConnectionListener";

	/**
	 * Both callback entry points post to this handler, so onCallback overrides run on the
	 * handler's thread, not the binder thread.
	 */
	Handler mHandler;

	/**
	 * Instantiate a connection listener
	 * 
	 * @param handler
	 *            thread handler which will receive the callbacks
	 */
	public Z7ConnectionListener(Handler handler) {
		mHandler = handler;
	}

	/**
	 * This method is called after the listener is registered on the service.
	 */
	public void onCallbackRegistered() {
		Z7Logger.d(TAG, "onCallbackRegistered(): " + getClass());
	}

	/**
	 * Callback method. We suggest that you implement
	 * {@link com.pelvitec.Z7.api.system.Z7ConnectionListener#onCallback(Z7ServiceCallback)}
	 * 
	 * @param callback
	 *            superset of data
	 */
	public void onCallback(Bundle callback) {
		Z7Logger.d(TAG, "onCallback()" + callback + " :" + getClass());
	}

	/**
	 * Marked as final so callers are forced to implement
	 * onCallback(Z7ServiceCallback)
	 * 
	 * @param b
	 *            bundle of callback data
	 */
	public final void callback(final Bundle b) {
		// Returns as soon as the task is posted; onCallback runs later, and the remote caller does
		// not wait for it.
		mHandler.post(new Runnable() {
			public void run() {
				// Set before onCallback reads the bundle, so parcelables inside it unmarshal with
				// the app's classes. getClass() here is the anonymous Runnable's class, which
				// shares this listener's loader.
				b.setClassLoader(getClass().getClassLoader());
				onCallback(b);
			}
		});
	}

	/**
	 * @param callback
	 *            parcelable of all of the data we might send. Fields that
	 *            were not set will be null, so check the status of this
	 *            callback and null-check data before using it.
	 * @throws android.os.RemoteException 
	 */
	public final void callback2(final Z7ServiceCallback callback)
			throws RemoteException {
		// The parcelable arrives already typed, so no class loader is set. Delivery goes through
		// the same handler as callback().
		mHandler.post(new Runnable() {
			public void run() {
				onCallback(callback);
			}
		});
	}

	/**
	 * Callback method. This will be called when the service receives a
	 * notification from remote service.
	 * 
	 * @param callback
	 *            parcelable object that contains all of the service callback
	 *            data
	 */
	public void onCallback(Z7ServiceCallback callback) {
		Z7Logger.d(TAG, "onCallback()" + callback);
	}

	/**
	 * Fetch the handler that the callback registered with. If you didn't pass
	 * one in to the constructor, this will return null
	 * 
	 * @return handler
	 */
	protected Handler getHandler() {
		return mHandler;
	}
}
