package com.pelvitec.Z7.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7CallbackFilter;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.service.im.IMRosterCallbackData;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>Z7CallbackHandler</code> is responsible for keeping list of Remote
 * references to bound clients and dispatching callbacks. The callbacks are
 * mapped to specific clients such that each client can have different set of
 * bound callbacks.
 * 
 */
public class Z7CallbackHandler implements CallbackHandler, Handler.Callback {

	public static final String TAG = "Z7CallbackHandler";

	// Handler to handle callbacks on the looper's thread
	private Handler mHandler;

	// mapping client id to registered callbacks
	private Map<Integer, RemoteCallbackList<IZ7ServiceCallback>> m_callbackList;

	/**
	 * All callbacks are delivered on the thread of the given looper, not on the caller's thread.
	 */
	public Z7CallbackHandler(Looper looper) {
		mHandler = new Handler(looper, this);
		m_callbackList = new HashMap<Integer, RemoteCallbackList<IZ7ServiceCallback>>();
	}

	/**
	 * Keeps one RemoteCallbackList per client id. filterObj is stored as the cookie, and
	 * sendCallback casts it to Z7CallbackFilter, so it must be one of those or null.
	 */
	public void register(IZ7ServiceCallback callback, Object filterObj, int clientId) {
		RemoteCallbackList<IZ7ServiceCallback> callbacks = m_callbackList.get(clientId);
		if(callbacks == null) {
			callbacks = new RemoteCallbackList<IZ7ServiceCallback>();
		}
		callbacks.register(callback, filterObj);
		m_callbackList.put(clientId, callbacks);
	}

	/**
	 * The client's list stays in the map even when it becomes empty.
	 */
	public void unregister(IZ7ServiceCallback callback, int clientId) {
		RemoteCallbackList<IZ7ServiceCallback> callbacks = m_callbackList.get(clientId);
		if(callbacks != null) {
			callbacks.unregister(callback);
		}
	}

	public void dispatchCallback(Z7ServiceCallback z7ServiceCallback, int clientId) {
		// The client id travels in Message.what. handleMessage reads it back, and the cookie
		// filter is also asked with this value.
		Message.obtain(mHandler, clientId, z7ServiceCallback).sendToTarget();
	}

	public void dispatchCallback(Bundle b, int clientId) {
		Message.obtain(mHandler, clientId, b).sendToTarget();
	}

	// put the callback operation on the handler's thread.
	public boolean handleMessage(Message msg) {
		doCallback(msg, msg.what);
		// Returning false lets Handler fall through to its own handleMessage.
		return false;
	}

	public Bundle obtain(int eventId, int result) {
		return obtain(eventId, result, 0, null, null);
	}

	/**
	 * When toReuse is given, its "event-id", "result" and "arg2" are overwritten. An obj of any
	 * type not listed below is dropped without error. For roster data, "user-id" takes precedence,
	 * and "changed-roster" is only added when it is non-empty.
	 */
	public Bundle obtain(int eventId, int result, int arg2, Object obj, Bundle toReuse) {
		Bundle b = toReuse;
		if(b == null) {
			b = new Bundle();
		}
		b.putInt("event-id", eventId);
		b.putInt("result", result);
		b.putInt("arg2", arg2);
		if(obj != null) {
			if(obj instanceof String) {
				b.putString("obj", (String) obj);
			} else if(obj instanceof Integer) {
				b.putInt("obj", (Integer) obj);
			} else if(obj instanceof Boolean) {
				b.putBoolean("obj", (Boolean) obj);
			} else if(obj instanceof Long) {
				b.putLong("obj", (Long) obj);
			} else if(obj instanceof int[]) {
				b.putIntArray("obj", (int[]) obj);
			} else if(obj instanceof IMRosterCallbackData) {
				IMRosterCallbackData data = (IMRosterCallbackData) obj;
				b.putInt("account-id", data.getAccountId());
				if(data.getUserId() != null) {
					b.putString("user-id", data.getUserId());
				} else if((data.getChangedRoster() != null) && !data.getChangedRoster().isEmpty()) {
					b.putStringArrayList("changed-roster", data.getChangedRoster());
				}
			} else if(obj instanceof Parcelable) {
				b.putParcelable("obj", (Parcelable) obj);
			}
		}
		return b;
	}

	/**
	 * Kills all registered callback lists of all clients.
	 * 
	 */
	public void unregisterAll() {
		// Client id 0 collects every registered list.
		List<RemoteCallbackList<IZ7ServiceCallback>> callbackLists = getCallbacks(0);
		for(RemoteCallbackList<IZ7ServiceCallback> callbacks : callbackLists) {
			callbacks.kill();
		}
	}

	private void doCallback(Message msg, int clientId) {
		Z7Logger.v(TAG, "doCallback: Message = " + msg + " clientId = " + clientId);

		// Now we can dispatch the callback. Fetch the RemoteCallbackList
		// for the supplied clientId
		List<RemoteCallbackList<IZ7ServiceCallback>> callbackLists = getCallbacks(clientId);

		// Invoke each callback in turn
		for(RemoteCallbackList<IZ7ServiceCallback> callbacks : callbackLists) {
			// An exception from one listener is logged and the remaining listeners in that list,
			// and the other clients' lists, are still processed.
			try {
				// Broadcast callback to registered clients
				int nrOfListeners = callbacks.beginBroadcast();
				Z7Logger.v(TAG, "found " + nrOfListeners + " subscribers ");
				for(int i = 0; i < nrOfListeners; i++) {
					IZ7ServiceCallback item = callbacks.getBroadcastItem(i);
					Object cookie = callbacks.getBroadcastCookie(i);
					try {
						sendCallback(msg, item, cookie);
					} catch(Exception ex) {
						Z7Logger.v(TAG, " remote", ex);
					}
				}
			} catch(Exception ex) {
				Z7Logger.v(TAG, " remote", ex);
			}
			// Kept outside the try so every beginBroadcast is paired with finishBroadcast even
			// when a callback throws.
			callbacks.finishBroadcast();
		}
	}

	private void sendCallback(Message msg, IZ7ServiceCallback item, Object cookie) throws RemoteException {
		// now filter the item we must send
		if((cookie == null) || (((Z7CallbackFilter) cookie).filter(msg.what))) {
			if(msg.obj instanceof Z7ServiceCallback) {
				item.callback2((Z7ServiceCallback) msg.obj);
			} else {
				Bundle b = ((Bundle) msg.obj);
				item.callback(b);
			}
		}
	}

	/**
	 * Id 0 means all clients. An unknown id gives an empty list, so the callback is dropped.
	 */
	private List<RemoteCallbackList<IZ7ServiceCallback>> getCallbacks(int clientId) {
		List<RemoteCallbackList<IZ7ServiceCallback>> callbackLists = new ArrayList<RemoteCallbackList<IZ7ServiceCallback>>();
		// if clientId is 0 we are forced to broadcast to all callbacks
		if(clientId == ClientConfigurationManager.CLIENT_ID_ALL) {
			callbackLists.addAll(m_callbackList.values());
		} else {
			// if we have a registered callback for this id
			// then only publish for specified clientId
			RemoteCallbackList<IZ7ServiceCallback> callbacks = m_callbackList.get(clientId);
			if(callbacks != null) {
				callbackLists.add(callbacks);
			}
		}

		return callbackLists;
	}
}
