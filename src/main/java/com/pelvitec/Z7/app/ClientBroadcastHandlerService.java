/*
 * Handles broadcasts on the IntentService worker thread, one intent at a time, by choosing a
 * handler from the intent action. Account events pair or unpair accounts with the Android account
 * manager and start or stop autosync polling. Battery and connectivity events update the low-power
 * and roaming state in the client account manager. Any action without its own branch, such as
 * quiet-time or clock changes, makes the quiet-time handler recompute its times and alarm. Every
 * handler reaches its managers through ClientApplication, so the client initialization must
 * already have run in this process.
 */
package com.pelvitec.Z7.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvitec.Z7.am.AccountManagementHelper;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.ping.shared.PingConstants;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

/**
 * IntentService to handle broadcasts forwarded by {@link ClientBroadcastReceiver} on a background
 * thread.
 */
public class ClientBroadcastHandlerService extends IntentService {

    /** logging tag */
    public static final String TAG = "ClientBroadcastHandlerService";

    /**
     * @see IntentService#IntentService(String)
     */
    public ClientBroadcastHandlerService() {
        // The string names the worker thread that runs onHandleIntent.
        super("ClientBroadcastHandlerService");
    }

    /*
     * (non Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        Z7Logger.v(TAG, "onHandleIntent: " + intent);
        // A null intent does nothing.
        if (intent != null) {

            final String action = intent.getAction();
            // these are events where we need to update 'global' settings.
            if (("com.selnorel.Z7.UPDATE_ACCOUNT_CONNECTIONS".equals(action))) {
                handleUpdateAccountConnections();
            } else if ("com.selnorel.Z7.BatteryEvent".equals(action)) {
                handleBatteryEvent(intent);
            } else if ("android.intent.action.SERVICE_STATE".equals(action)
                    || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleConnectivityEvent(intent);
            } else if ("com.selnorel.Z7.ACCOUNT_ADDED".equals(action)) {
                handleAccountAdded(intent);
            } else if ("com.selnorel.Z7.ACCOUNT_REMOVED".equals(action)) {
                handleAccountRemoved(intent);
            } else if ("com.selnorel.Z7.ACCOUNT_INFO_UPDATED".equals(action)) {
                handleAccountInfoUpdated(intent);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                handleUserPresent(intent);
            } else if ("com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED".equals(action)) {
                handleAccountAutosyncSettingsChanged(intent);
            } else if ("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED".equals(action)) {
                handleAccountAutosyncTrigger();
            } else {
                // Every action not matched above lands here, including the quiet-time, time, date
                // and timezone broadcasts forwarded by ClientBroadcastReceiver.
                handleQuietTimeChange();
            }
        }
    }

    /**
     * Autosync polling has been triggered; let the auto sync handler process it.
     */
    private void handleAccountAutosyncTrigger() {
        // Casts directly, so a wrong application type throws ClassCastException here rather than
        // the IllegalArgumentException from getClientApplication.
        final ClientApplication app = (ClientApplication) getApplication();
        app.getAutoSyncHandler().onAutosyncTrigger();
    }

    /**
     * Auto-sync settings were changed for an account; notify the auto sync handler.
     */
    private void handleAccountAutosyncSettingsChanged(final Intent intent) {
        final int accountId = intent.getIntExtra("account_id", -1);
        Z7Logger.v(TAG, "Received auto sync settings changed broadcast for account: " + accountId);

        // -1 is the value used when the extra is missing, and in that case nothing is notified.
        if (accountId != -1) {
            final ClientApplication app = (ClientApplication) getApplication();
            app.getAutoSyncHandler().onAutosyncSettingsChanged(accountId);
        }
    }
    
    private void handleAccountInfoUpdated(final Intent intent) {
        // A missing id arrives as -1 and is rejected by the range check in pairAccountIfNeeded.
        final int accountId = intent.getIntExtra("account_id", -1);
        pairAccountIfNeeded(accountId);
    }

    private void handleAccountAdded(Intent intent) {
        int accountId = intent.getIntExtra("account_id", -1);
        pairAccountIfNeeded(accountId);
    }

    /**
     * Try pairing the account with Android account manager, if needed.
     * @param pAccountId id of the account
     */
    private void pairAccountIfNeeded(int pAccountId) {
        Z7Logger.v(TAG, "trying to pair account " + pAccountId);
        // Ids of zero or below are ignored, which covers the -1 default for a missing extra.
        if (pAccountId > 0) {
            final AccountManagementHelper amHelper =
                    AccountManagementHelper.get(this);

            final ClientAccountAdapter accountAdapter = ClientAccountManager.getAccountAdapter(
                    pAccountId, getApplicationContext());

            ClientAccount account = ClientApplication.getClientApplication(getApplication())
                    .getApiResolver(this).getAccount(pAccountId);
            // Pairing needs both the adapter, for the ISP name and email, and the client account,
            // which records the pairing.
            if (accountAdapter == null || account == null) { // if we still can't find the account
                                                             // in the ClientAccountManager, log it
                                                             // and return.
                Z7Logger.w(TAG, "account not found " + pAccountId);
            } else {
                // The account-manager type is derived from the ISP name; an ISP with no mapped
                // type leaves it empty and blocks pairing.
                final String type =
                        AccountTypeHelper.getAccountTypeForIsp(accountAdapter.getIspName());
                final String email = accountAdapter.getEmailAddress();
                // Pairing is skipped when the type or email is empty, or when the account manager
                // already holds an account with this id and type, so repeated ACCOUNT_ADDED or
                // ACCOUNT_INFO_UPDATED broadcasts do not add it twice.
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(email)
                        || amHelper.getAccountById(type, pAccountId) != null) {
                    Z7Logger.w(TAG, "cannot pair account to AM." + " email=" + email + "; type="
                            + type);
                } else {
                    // The client account is marked paired only when the add succeeds; after a
                    // failure a later info-update broadcast tries again.
                    boolean added = amHelper.addAccount(email, type, pAccountId);
                    if (added) {
                        Z7Logger.d(TAG, 
                                "Added account [ + " + email + "|" + type + "] to account manager");
                        account.pairWithAccountManager(email, type);
                    }
                }
            }

        }

    }
    
    private void handleAccountRemoved(Intent intent) {

        final int accountId = intent.getIntExtra("account_id", -1);

        // -1 means the broadcast carried no account id, and then nothing is cancelled or removed.
        if (accountId != -1) {
            // neutralize autosync
            cancelAutosyncPolling(accountId);
            // if the account that was removed was associated with an account in
            // the AccountManagement framework, remove that account too.
            removeExternalAccount(intent, accountId);

        }

    }

    /**
     * Stops autosync polling for the account.
     * @param accountId id of the removed account
     */
    private void cancelAutosyncPolling(int accountId) {
        final ClientApplication app = ClientApplication.getClientApplication(getApplication());
        app.getAutoSyncHandler().cancelPolling(accountId);
    }

    private void removeExternalAccount(Intent intent, int accountId) {
        // The account type is read from the broadcast rather than looked up from the account.
        final String accountType =
                intent.getStringExtra("am_account_type");

        // With no type in the broadcast, no account-manager entry is removed.
        if (!TextUtils.isEmpty(accountType)) {
            // remove the corresponding account in AM, if any
            final AccountManagementHelper amHelper = AccountManagementHelper.get(this);
            amHelper.removeAccountById(accountType, accountId);
        }
    }

    /**
     * Lets every account re-evaluate whether autosync should be enabled.
     */
    private void handleUpdateAccountConnections() {

        final ClientApplication app = ClientApplication.getClientApplication(getApplication());
        final ClientAccountManager accountManager = app.getAccountManager();
        // The cast to String makes the compiler pick the String overload of getAccounts for the
        // null argument.
        final List<ClientAccount> accounts = accountManager.getAccounts((String) null);

        /*
         * enableOrDisableAutosyncBasedOnState decides from the current state what to do.
         */
        for (final ClientAccount account : accounts) {
            // Each returned account decides from its own state whether autosync should be on; the
            // argument is always true here.
            account.enableOrDisableAutosyncBasedOnState(true);
        }
    }

    private void handleQuietTimeChange() {
        final ClientApplication app = ClientApplication.getClientApplication(getApplication());
        app.getQuietTimeHandler().updateQuietTimesAndUpdateNextAlarm();
        // no need to handle any particular account here.
    }

    /**
     * Updates the low power state from the battery event.
     */
    private void handleBatteryEvent(Intent intent) {
        // A missing extra defaults to a healthy battery, which sets low power to false.
        boolean isBatteryOk = intent.getBooleanExtra("battery_ok", true);
        final ClientApplication app = ClientApplication.getClientApplication(getApplication());
        app.getAccountManager().setLowPower(!isBatteryOk);
    }

    /**
     * Updates the roaming state when a network is connected.
     */
    private void handleConnectivityEvent(final Intent intent) {
        Z7Logger.v(TAG, "handleConnectivityEvent()");
        // The connectivity extra may be absent, for example on service-state broadcasts, in which
        // case the active network is used.
        NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (network == null) {
            // fall back to the active network if the intent carries none
            final ConnectivityManager manager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            network = manager.getActiveNetworkInfo();
        }
        Z7Logger.d(TAG, "Network: " + network);
        // Roaming is updated only for a network that is both available and connected; disconnect
        // events leave the stored roaming state unchanged.
        if (network != null && network.isAvailable() && network.isConnected()) {
            // Roaming is read through Network.isRoaming rather than from the NetworkInfo chosen
            // above.
            boolean isRoaming = Network.isRoaming(this);
            Z7Logger.d(TAG, "Updating roaming state to " + isRoaming);
            ClientApplication app = ClientApplication.getClientApplication(getApplication());
            app.getAccountManager().setRoaming(isRoaming);
        }
    }

    private void handleUserPresent(Intent intent) {
        Z7Logger.v(TAG, "handleUserPresent()");
        Context context = getApplicationContext();

        if (checkUnlockLaunchSettings(context)) {
            Intent launchIntent = new Intent("com.selnorel.Z7ml.HOME_SCREEN");
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a service context
            // rather than an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    /**
     * Returns true only when the phone is idle and the launch setting allows it; a ringing or
     * active call always gives false.
     */
    private boolean checkUnlockLaunchSettings(Context context) {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            // Get global launch setting: 0 = always, 1 = on unread events, 2 = never
            int launchPreference = PingUICommons.getLaunchSetting(context);

            // Launch-setting values other than 0, 1 and 2 leave the result false.
            if (launchPreference == 0) {
                result = true;
            } else if (launchPreference == 2) {
                result = false;
            } else if (launchPreference == 1) {
                // Launch only if there are unread events.
                Cursor eventCursor = null;
                try {
                    eventCursor = context.getContentResolver().query(
                            PingContent.PingEvents.CONTENT_URI_HAS_UNREAD,
                            PingConstants.PING_CONTACT_ID_PROJECTION, null, null, null);
    
                    // Any row at all means unread events exist; an empty or null cursor gives
                    // false.
                    if (eventCursor != null && eventCursor.moveToFirst()) {
                        result = true;
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
            }
        }

        return result;
    }
}
