/*
 * Creates one Z7SyncAdapter with the application context when the service is created, and returns
 * its sync binder from every bind, whatever the intent's action.
 */
package com.pelvitec.Z7.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class Z7SyncAdapterService extends Service{

	public static final String TAG = "Z7SyncAdapterService";
	
	private Z7SyncAdapter syncAdapter = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new Z7SyncAdapter(getApplicationContext(), false);
		Log.v(TAG, "***** SyncAdapter Service *****: onCreate");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "  ACTION_AUTHENTICATOR_INTENT :" + intent);
		IBinder ret = null;
		ret = syncAdapter.getSyncAdapterBinder();
		return ret;
	}
}
