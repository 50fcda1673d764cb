/*
 * Keeps one partial wake lock per string id, created on the first acquire and reused afterwards;
 * both public methods synchronize on this owner, so the map and the lock counts change together.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.logging.Level;

/**
 *  This class enables Push Components to acquire and release Wake Locks
 */

public class PingWakeLockOwner {

	public static final String TAG = "PingWakeLockOwner";
	private HashMap<String, WakeLock> mLockMap;
	private Context mContext;

	public PingWakeLockOwner(Context context) {

		mContext = context;
		mLockMap = new HashMap<String, WakeLock>();
	}

	public synchronized void acquire(String id) {

		WakeLock lock = mLockMap.get(id);
		if (lock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// The id doubles as the lock's tag; wake locks count references by default, so two
			// acquires of one id need two releases.
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, id);
			mLockMap.put(id, lock);
		}

		lock.acquire();

		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, "WakeLock Acquired " + id);
		}
	}

	public synchronized void release(String id) {

		WakeLock lock = mLockMap.get(id);
		if (lock != null) {
			lock.release();

			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, TAG, "WakeLock Released " + id);
			}

			// The entry is dropped only once no hold remains, so the next acquire builds a fresh
			// lock.
			if (!lock.isHeld()) {
				mLockMap.remove(id);
			}

		} else if (Z7Logger.isLoggable(Level.SEVERE)) {
			Z7Logger.log(Level.SEVERE, TAG, "Error - WakeLock Release Failed. No WakeLock Found for - " + id);
		}
	}
}
