/*
 * Creates a chat account through the shared client account creator, using the connector whose
 * field 49 equals "mylife" as the login connector. On success it saves password and auto-sign-in
 * flags in the account's preferences, launches the central ping service and dispatches an
 * account-created callback with argument 4. Connector-lookup and login failures are logged and
 * sent through reportFailure under the same event id with argument 5.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.os.Bundle;

import com.pelvitec.Z7.service.Z7CommonAdapter;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.PingChatServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.Z7ClientAccountCreator;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.util.List;
import java.util.logging.Level;

public class Z7PingChatAccountCreator extends Z7ClientAccountCreator
{
	public static final String TAG = "Z7MyLifeAccountCreator";
	
	public Z7PingChatAccountCreator(SystemContext sysCtx, ClientContext clientCtx, IntArrayMap extras)
	{
		super(sysCtx, clientCtx, Z7CommonAdapter.ImScope, TAG, extras);
	}

	@Override
	public IntArrayMap getLoginConnector(List connectors)
	{
		IntArrayMap provConnector = null;
		for (int i = 0; i < connectors.size(); i++)
		{
			final IntArrayMap connector = (IntArrayMap) connectors.get(i);
			// field 49 holds the connector's provider name
			if (connector.getString(49).equals("mylife"))
			{
				provConnector = connector;
				break;
			}
		}
		return provConnector;
	}

	@Override
	public void reportGetConnectorsError(Z7Error err)
	{
		// The base handling runs first, then the log entry, then the failure callback to the UI
		// client.
		super.reportGetConnectorsError(err);
		
		if (Z7Logger.isLoggable(Level.SEVERE))
			Z7Logger.log(Level.SEVERE, TAG, "My Life Account Get Connectors Failed.");

		// report failure to UI client
		reportFailure(err);
	}

	@Override
	public void reportLoginError(Z7Error err)
	{
		super.reportLoginError(err);
		
		if (Z7Logger.isLoggable(Level.SEVERE))
			Z7Logger.log(Level.SEVERE, TAG, "My Life Account Login Failed.");
		
		// report failure to UI client
		reportFailure(err);
	}

	@Override
	public void accountCreated(int accountID)
	{	
		// The base method takes no id; accountID is only used to find this account's preferences
		// below.
		super.accountCreated();

		// set attribute (remember password and auto-sign-in)
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, TAG, "Set IM Parameters.");
		Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(
				mSysCtx.getContext(), accountID, mClientCtx.getClientId())
				.edit().putBoolean("checkbox_save_password", true).putBoolean(
						"checkbox_auto_sign_in", true).commit();

		// report success to UI client
		PingServiceCommons.launchPingCentralService(mSysCtx.getContext());
		// The success callback shares its event id with reportFailure, so the second argument (4
		// here, 5 there) is what tells the outcome apart.
		Bundle callbackBundle = mSysCtx.getCallbackHandler().obtain(
				PingChatServiceConstants.PingCallbackType.PING_CALLBACK_ACCOUNT_CREATED.getEventId(), 
				4);
		mSysCtx.getCallbackHandler().dispatchCallback(callbackBundle, mClientCtx.getClientId());
	}
	
	private void reportFailure(Z7Error err)
	{
		// A null error becomes an internal error, so every failure callback carries an err_code.
		if (err == null)
			err = new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR);
		Bundle data = new Bundle();
		// err_code holds the hash code of the error-code object returned by getErrorCode().
		int errCode = err.getErrorCode().hashCode();
		data.putInt("err_code", errCode);

		Bundle callbackBundle = mSysCtx.getCallbackHandler().obtain(
				PingChatServiceConstants.PingCallbackType.PING_CALLBACK_ACCOUNT_CREATED.getEventId(), 
				5, 0, null, data);
		mSysCtx.getCallbackHandler().dispatchCallback(callbackBundle, mClientCtx.getClientId());
	}
}
