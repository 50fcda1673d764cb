/*
 * Wraps the Android AccountManager so that platform accounts can be created, looked up and removed
 * by an integer id stored as user data under the key account_internal_id. addAccount attaches that
 * id, getAccountId reads it back, getAccountById scans the accounts of one type comparing ids, and
 * removeAccountById relies on that lookup. One instance is kept in a static field and bound to the
 * application context, so every caller shares the same AccountManager.
 */
package com.pelvitec.Z7.am;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvitec.Z7.shared.Z7Logger;

public class AccountManagementHelper {
    static final String TAG = "AccountManagementHelper";
    
    /**
     * Created on the first get call and reused afterwards; the context passed to any later call is
     * ignored.
     */
    private static AccountManagementHelper instance;
    private AccountManager mAccountManager;
    
    public static AccountManagementHelper get(Context context) {
        if (instance == null) {
            // The application context is used so the shared instance does not hold on to an
            // activity or service context.
            instance = new AccountManagementHelper(context.getApplicationContext());
        }
        return instance;
    }
    private AccountManagementHelper(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    /**
     * Returns true when any registered authenticator type equals the given type ignoring case; a
     * null type matches nothing and gives false.
     */
    public boolean hasAccountAuthenticator(String type) {
        boolean result = false;
        
        for (AuthenticatorDescription auth : mAccountManager.getAuthenticatorTypes()) {
            if (auth.type.equalsIgnoreCase(type)) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * The id is stored as its decimal string, so 42 becomes "42" and getAccountId parses it back;
     * the registered authenticators are logged first at verbose level.
     */
    public boolean addAccount(String name, String type, int accountId) {
        Z7Logger.d(TAG, String.format("addAccount(name:%s, type:%s, accountId:%s)", name, type, accountId));
        logRegisteredAuthDescriptions();
        Account account = new Account(name, type);
        Bundle userData = new Bundle();
        userData.putString("account_internal_id", String.valueOf(accountId));
        return addAccount(account, userData);
    }
    
    private void logRegisteredAuthDescriptions() {
        Z7Logger.v(TAG, "Registered account authenticators:");
        for (AuthenticatorDescription auth : mAccountManager.getAuthenticatorTypes()) {
            Z7Logger.v(TAG, getAuthDescriptionString(auth));
        }
    }

    private String getAuthDescriptionString(AuthenticatorDescription auth) {
        StringBuilder result = new StringBuilder("Authenticator {");
        result.append("type=").append(auth.type).append(',');
        result.append("packageName=").append(auth.packageName).append(',');
        result.append("labelId=").append(auth.labelId).append(',');
        result.append("iconId=").append(auth.iconId).append(',');
        result.append("smallIconId=").append(auth.smallIconId).append(',');
        result.append("accountPreferencesId=").append(auth.accountPreferencesId).append('}');

        return result.toString();
    }
    
    /**
     * Refuses to add an account without the internal id, because getAccountById could never find
     * it; addAccountExplicitly is given an empty password and returns false when the account
     * already exists or cannot be added.
     */
    private boolean addAccount(Account account, Bundle userData) {
        if ((userData == null || !userData.containsKey("account_internal_id"))) {
                throw new RuntimeException("to create an account must pass the account id");
        }
        Z7Logger.i(TAG, "adding account " + account +  " paired with z7 account " + userData.getString("account_internal_id"));
        boolean added = mAccountManager.addAccountExplicitly(account, "", userData);
        Z7Logger.i(TAG, "account added?: " + added);
        return added;
    }
    
    /**
     * Returns the first account of the type whose stored id equals accountId, or null for an empty
     * type or no match; since getAccountId yields 0 for unreadable ids, an accountId of 0 matches
     * the first account of the type without a readable id.
     */
    public Account getAccountById(String accountType, int accountId) {
        
        if (!TextUtils.isEmpty(accountType)) {
            Z7Logger.d(TAG, "getAccountById for " + accountType);
            for (Account account : mAccountManager.getAccountsByType(accountType)) {
                final int id = getAccountId(account);
                if (id == accountId) {
                    return account;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Yields 0 when the user data is absent, is not a decimal int, or cannot be read because
     * getUserData throws a SecurityException for an account whose authenticator belongs to another
     * app.
     */
    public int getAccountId(Account account) {
        Z7Logger.d(TAG, "getAccountId for " + account);
        try {
            String aId = mAccountManager.getUserData(account, "account_internal_id");
            if (aId != null) {
                try {
                    return Integer.parseInt(aId);
                }
                catch (java.lang.NumberFormatException e) {
                    //not the account we are looking for.
                }
            }
        }
        catch (SecurityException e) {
            Z7Logger.w(TAG, "Account not defined by this process." + account, e);
        }
        return 0;
    }
    
    /**
     * Does nothing when no account matches; otherwise asks the platform to remove it with no
     * callback, so removal finishes asynchronously and its outcome is not checked.
     */
    public void removeAccountById(String accountType, int accountId) {
        Account account = getAccountById(accountType, accountId);
        
        if (account != null) {
            Z7Logger.i(TAG, "removing account " + account);
            mAccountManager.removeAccount(account, null, null);
        }
    } 
}
