package com.pelvitec.Z7.adapter;

import android.accounts.AbstractAccountAuthenticator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvitec.Z7.shared.Z7Logger;

public abstract class Z7AccountAuthenticatorService extends Service{

	public static final String TAG = "Z7AccountAuthenticatorService";
	
	@Override
	public IBinder onBind(Intent intent) {
		Z7Logger.v(TAG, "auth.onBind");
		IBinder ret = null;
		// Any other action gets a null binder. Each accepted bind builds a new authenticator.
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			ret = getAuthenticator(this).getIBinder();
		return ret;
	}
	
	/**
	 * @param context - {@link Context}.
	 * @return abstract account authenticator that allows the AccountManager to create new accounts
	 */
	protected abstract AbstractAccountAuthenticator getAuthenticator(Context context);
}
