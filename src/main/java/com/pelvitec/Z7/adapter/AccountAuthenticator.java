/*
 * Answers account manager requests for this account type. Adding an account does not create one
 * here. It returns an intent for an add-account activity, carrying the response object so that
 * activity can report back. Every other request gets an immediate fixed bundle, or null, plus a
 * debug log.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Z7 account authenticator. Account creation is handed over to the
 * add-account activity; the other operations are not implemented.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
	final static String TAG = "AccountAuthenticator";

	public AccountAuthenticator(Context context) {
		super(context);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		Z7Logger.d(TAG, "Got request to add account with type " + accountType
				+ ", token type " + authTokenType);
		Bundle ret = new Bundle();
		// The returned bundle holds only this intent under KEY_INTENT, so the account manager
		// launches the activity instead of receiving an account. The activity is kept out of
		// recent tasks.
		Intent addAccountIntent = new Intent(
				"com.selnorel.Z7.action.ADD_ACCOUNT");
		addAccountIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		addAccountIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		// Passing the response lets the launched activity deliver the final result or error to the
		// original caller.
		addAccountIntent.putExtra(
				AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		addAccountIntent.putExtra("filter", 1);
		// The first-time-use flag is added only when the options carry a non-empty value for that
		// key; null options or an empty value leave it out.
		if (null != options) {
			String first_time_use = options.getString("com.nokia.firsttimeuse");
			if (!TextUtils.isEmpty(first_time_use)) {
				addAccountIntent.putExtra("isFirstTimeUse", true);
			}
		}
		ret.putParcelable(AccountManager.KEY_INTENT, addAccountIntent);
		return ret;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		Z7Logger.d(TAG, "auth.confirmCredentials -- not implemented");
		Bundle ret = new Bundle();
		// Both confirmCredentials and hasFeatures answer false, so callers see unconfirmed
		// credentials and no matching features.
		ret.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return ret;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		Z7Logger.d(TAG, "auth.editProperties -- not implemented");
		return new Bundle();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
			throws NetworkErrorException {
		Z7Logger.d(TAG, "auth.getAuthToken -- not implemented");
		return new Bundle();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		Z7Logger.d(TAG, "auth.getAuthTokenLabel -- not implemented");
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		Z7Logger.d(TAG, "auth.hasFeatures called for account " + account);
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions) {
		Z7Logger.d(TAG, "auth.updateCredentials -- not implemented");
		return new Bundle();
	}

}
