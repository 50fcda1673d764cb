/*
 * Base for per-account preference screens. onCreate resolves the account from the intent, then
 * adds the preference screen, loads the default shared preferences and initializes them for that
 * account id, in that order. The three hooks are empty here.
 */
package com.pelvitec.Z7.app.preferences;

import android.accounts.Account;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelvitec.Z7.am.AccountManagementHelper;
import com.pelvitec.Z7.shared.Z7Logger;

public abstract class AccountPreferenceBaseActivity extends PreferenceBaseActivity {
    static final String TAG = "AccountPreferenceBaseActivity";
    protected Account account;
    protected boolean mIsFromExternal = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras neither path can identify the account, so the activity finishes. The
        // return keeps the rest of onCreate from running on a finishing activity.
        if (extras == null) {
            Z7Logger.e(TAG, "No extras in intent, can't find account");
            finish();
            return;
        }

        mAccountId = getIntent().getIntExtra("account_id", 0);
        // An Account extra marks an external launch: its id is looked up through
        // AccountManagementHelper, and a non-positive id ends the activity. Otherwise the
        // account_id extra, defaulting to 0, and am_type select the account.
        if (extras.containsKey("account")){
            mIsFromExternal = true;
            account = (Account)extras.get("account");
            mAccountId = AccountManagementHelper.get(this).getAccountId(account);
            if (mAccountId <= 0) {
                Z7Logger.e(TAG, "account id not found for " + account);
                finish();
                return;
            }
        }else{
            String amType = extras.getString("am_type");
            account = AccountManagementHelper.get(this).getAccountById(amType, mAccountId);
        }
        Z7Logger.i(TAG, "onCreate(), accountId=" + mAccountId + ", isFromExternal=" + mIsFromExternal);

        addPreferencesScreen();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initPreferences(mAccountId);
    }

    @Override
    void bindFields() {
    }

    @Override
    protected void initPreferencesWithServiceConnected() {
    }

    @Override
    protected void addPreferencesScreen() {
    }
}
