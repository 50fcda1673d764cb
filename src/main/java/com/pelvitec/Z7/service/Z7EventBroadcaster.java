package com.pelvitec.Z7.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>Z7EventBroadcaster</code> is responsible for broadcasting intents,
 * restricted by the reception permission of the target client.
 * 
 */
public class Z7EventBroadcaster implements EventBroadcaster {

	public static final String TAG = "Z7EventBroadcaster";
	/**Internal reference to context */
	private Context mContext;

	/**Handler for scheduling broadcasts on the looper's thread */
	private Handler mHandler;

	/**Internal reference to clientManager for obtaining permissions */
	private ClientConfigurationManager mClientManager;

	/** Map to keep track of pending Runnables by token */
	private Map<Object, Runnable> pendingBroadcasts;
	
	public Z7EventBroadcaster(Context context, ClientConfigurationManager clientManager, Looper looper) {
		super();
		pendingBroadcasts = Collections.synchronizedMap(new HashMap<Object, Runnable>());
		mContext = context;
		mClientManager = clientManager;
		mHandler = new Handler(looper);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.service.EventBroadcaster#broadcastEvent(android.content
	 * .Intent, java.lang.Object, int, long, boolean)
	 */
	public void broadcastEvent(final Intent intent, final Object token, int clientId, long delay, boolean removePendingBroadcasts) {
		Z7Logger.v(TAG, "BroadcastEvent action:" + intent.getAction() + ";token:" + token + ";clientId:" + clientId + ";delay:" + delay + ";removePending:" + removePendingBroadcasts);
		// While a broadcast for this token is pending, the existing Runnable is reused, so the
		// intent and permission from the first call are kept and the new intent is not sent.
		// Without removal, each post of that Runnable sends it again.
		Runnable broadcast = pendingBroadcasts.get(token);
		if(broadcast == null) {
			final String permission = getPermission(clientId);
			broadcast = new Runnable() {

				public void run() {
					//execute the broadcast
					pendingBroadcasts.remove(token);
					mContext.sendBroadcast(intent, permission);
				}

			};
			pendingBroadcasts.put(token, broadcast);

		}
		if(removePendingBroadcasts) { //if a broadcast with this token has already been scheduled, (re)set the scheduling to the new time.
			// Posting happens right after this, at now plus delay on the uptime clock. A delay of
			// 500 runs about 500 ms later, and deep sleep is not counted.
			mHandler.removeCallbacks(broadcast);
		}
		//schedule broadcast
		mHandler.postAtTime(broadcast, SystemClock.uptimeMillis() + delay);

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.service.EventBroadcaster#broadcastEvent(android.content.Intent, int)
	 */
	public void broadcastEvent(Intent intent, int clientId) {
		String permission = getPermission(clientId);
		mContext.sendBroadcast(intent, permission);

	}

	/**
	 * Helper method to retrieve reception permission for a given clientId
	 * @param clientId
	 */
	private String getPermission(int clientId) {
		// Both a null client permission and client id 0 end up with the default event permission.
		String cp;
		// clientId 0 indicates a broadcast to all.
		if(clientId == ClientConfigurationManager.CLIENT_ID_ALL) {
			cp = "com.selnorel.Z7.permission.ACCESS_EVENTS";
		} else {
			cp = mClientManager.getClientPermission(clientId);
		}

		// fall back to the default event permission if the client doesn't declare one
		if(cp == null) {
			cp = "com.selnorel.Z7.permission.ACCESS_EVENTS";
		}

		return cp;

	}
}
