/*
 * Shows the user's instant-messaging accounts as a list, with one row per account drawn from the
 * accounts content provider, and lets the user sign in, change presence, sign out and re-login.
 * onCreate queries the accounts and installs the nested adapter, whose bindView copies each cursor
 * row into the row's AccountViewHolder tag. Tapping an offline row sends an available presence and
 * stores a SetTabTask in the holder. When the row is next bound while its progress animation still
 * runs, bindView stops the animation and posts that task, which opens the contact list. Re-login
 * requests launch ImReloginActivity, and a wait dialog stays up until onReloginResult, onPause or
 * a 60-second timeout hides it.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.api.im.PresenceImpl;
import com.pelvitec.Z7.app.AbstractHomeActivity;
import com.pelvitec.Z7.app.AccountInformation;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AlertHandler;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.preferences.ImAccountPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.im.Z7IMConstants;

import java.util.ArrayList;

public class ImHomeActivity extends AbstractHomeActivity implements
        DialogInterface.OnDismissListener {
    public static final String TAG = "ImHomeActivity";
    /**
     * Request codes that tell onActivityResult which launched activity is reporting back.
     */
    protected static final int ACTIVITY_REQUEST_IM_PROVISIONING = 10;
    protected static final int ACTIVITY_REQUEST_IM_RELOGIN = 11;
    /**
     * Position at which the extra "sign out all accounts" entry is inserted into the sign-out
     * list. Its zero value is also used in createSignOutDialog as the offset when no extra entry
     * is added.
     */
    private static final int SIGN_OUT_FROM_ALL_ACCOUNTS_INDEX = 0;

    /**
     * Deferred call to setTab(position). startSigninForAccountItem stores it as the holder's
     * pendingContinuation, and bindView posts it once the row is rebound, so the contact list
     * opens only after sign-in was requested and the row refreshed.
     */
    protected class SetTabTask implements Runnable {
        private int position;

        public SetTabTask(int position) {
            super();
            this.position = position;
        }

        public void run() {
            setTab(position);
        }
    }

    /**
     * Binds account cursor rows to list rows and handles per-row presence changes. Column indexes
     * are resolved once in the constructor and then reused for every row.
     */
    protected class AccountsImHomeAdapter extends AccountsAdapter {
        int mNameIndex;
        int mNameIdIndex;
        int mImPresenceIndex;
        int mImPresenceTextIndex;
        int mAccountIdIndex;

        private Context mContext;
        private ClientApplication mApp;
        private AlertHandler mHandler;

        public AccountsImHomeAdapter(Context context, Cursor c,
                ClientApplication app, AlertHandler handler) {
            super(context, c);
            // getColumnIndexOrThrow makes construction fail with IllegalArgumentException if the
            // cursor lacks any of these five columns, so a later bindView cannot run with a bad
            // index.
            this.mNameIndex = c.getColumnIndexOrThrow("name");
            this.mNameIdIndex = c
                    .getColumnIndexOrThrow("name_id");
            this.mImPresenceIndex = c
                    .getColumnIndexOrThrow("im_mode");
            this.mImPresenceTextIndex = c
                    .getColumnIndexOrThrow("im_status");
            this.mAccountIdIndex = c
                    .getColumnIndexOrThrow("account_id");
            mContext = context;
            mApp = app;
            mHandler = handler;
        }

        /**
         * Builds a status picker from the status items for the account's name id. Picking one
         * keeps the row's current status text and passes the chosen status code to updatePresence.
         */
        public void showPresenceDialog(final AccountViewHolder holder) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.presence_dialog_title);
            builder.setIcon(R.drawable.arrow_popup);

            final ArrayList<IMUtils.StatusItem> items = IMUtils.getStatusItems(
                    mContext, holder.acountNameId);

            builder.setAdapter(IMUtils.getStatusAdapter(mContext, items), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    IMUtils.StatusItem item = items.get(which);
                    // A null status text becomes an empty string, so PresenceImpl always gets a
                    // non-null message.
                    String s = holder.statusText != null ? holder.statusText
                            : "";
                    updatePresence(holder, item.getStatus(), s);
                }
            });
            builder.show();
        }

        /**
         * Starts the row's spinner only when Utility.isSigninOrSignout treats the move from the
         * current presence to the new status as a sign-in or sign-out. A plain status change
         * therefore shows no animation.
         */
        private void updatePresence(final AccountViewHolder holder, int status,
                String statusText) {
            if (Utility.isSigninOrSignout(holder.presence, status)) {
                Z7Logger.v("AccountsAdapter", "Starting progress anim for "
                        + holder);
                holder.startProgressAnimation();
            }

            // Give new status message to API to store
            InstantMessagingService service = mApi
                    .getInstantMessagingService(holder.accountId);
            service.sendPresenceUpdate(
                    new PresenceImpl(status, statusText, false),
                    new ServiceCallback<Boolean>() {

                        @Override
                        public void onComplete(Boolean result) {
                            // A false result stops the spinner right away. A true result leaves it
                            // running until bindView sees the row again and stops it there.
                            if (result == false) {
                                holder.stopProgressAnimation();
                            }
                        }
                    });
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached as the view's tag in newView; bindView relies on that and
            // casts it directly.
            final AccountViewHolder holder = (AccountViewHolder) view.getTag();
            String txt = cursor.getString(this.mNameIndex);

            String nameId = cursor.getString(this.mNameIdIndex);
            // Rows whose name id is "mylife", compared without regard to case, show a fixed
            // display name instead of the cursor's name.
            if (nameId.equalsIgnoreCase("mylife")) {
                txt = "Ping®";
            }

            holder.textView.setText(txt);

            // Views are recycled between rows, so the account id, name id, icon, presence and
            // status text are overwritten on every bind rather than trusted from newView.
            holder.accountId = cursor.getInt(this.mAccountIdIndex);
            holder.acountNameId = nameId;
            holder.iconView.setImageResource(mResourceHelper
                    .getImIspImage(holder.acountNameId));

            holder.presence = cursor.getInt(this.mImPresenceIndex);
            holder.statusText = cursor.getString(this.mImPresenceTextIndex);

            boolean isRelayConnected = mApp.isRelayConnected();
            // Only the holder's copy of the presence is forced offline; the cursor value is
            // untouched. The icon, text and onItemClick all then treat the row as offline until
            // the relay is back and the row is rebound.
            if (!isRelayConnected) {
                // Without relay connection the account is shown as offline
                holder.presence = Z7IMConstants.Z7_PRESENCE_OFFLINE;
                holder.presenceView.setClickable(false);
            } else {
                holder.presenceView.setClickable(true);
                holder.presenceView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showPresenceDialog(holder);
                    }
                });
            }

            // Icon and text follow holder.presence after the relay check, so a forced-offline row
            // shows the offline icon whatever the provider says.
            int iconPresenceIndex = IMUtils.getPresenceIconResource(holder.presence);
            holder.presenceView.setImageResource(iconPresenceIndex);

            // A custom status message is shown only when it is non-empty and the account is not
            // offline. Otherwise the default text for the presence code is used.
            if (!TextUtils.isEmpty(holder.statusText)
                    && holder.presence != Z7IMConstants.Z7_PRESENCE_OFFLINE) {
                holder.presenceTextView.setText(holder.statusText);
            } else
                holder.presenceTextView.setText(IMUtils
                        .getPresenceTextResource(holder.presence));

            if (holder.isAnimationInProgress()) {
                // If animation is going on, it means that provider asked for
                // Signing
                // Kill animation when received notification from CP that the
                // status was changed

                holder.stopProgressAnimation();

                // Any rebind while the spinner runs counts as completion. Posting to
                // accountListFrame runs the continuation after the current bind pass, and nulling
                // it makes each continuation run at most once.
                if (holder.pendingContinuation != null) {
                    accountListFrame.post(holder.pendingContinuation);
                    holder.pendingContinuation = null;
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated without a parent; bindView later fills every visible field.
            View convertView = mInflater.inflate(
                    R.layout.im_account_list_item, null);

            AccountViewHolder holder = new AccountViewHolder(ImHomeActivity.this);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.account_icon);
            holder.presenceView = (ImageView) convertView
                    .findViewById(R.id.presence);
            holder.presenceTextView = (TextView) convertView
                    .findViewById(R.id.presence_text);

            // These holder values are provisional, because bindView for the same cursor row
            // overwrites them straight away.
            holder.accountId = cursor.getInt(this.mAccountIdIndex);
            holder.presence = cursor.getInt(this.mImPresenceIndex);
            holder.statusText = cursor.getString(this.mImPresenceTextIndex);

            convertView.setTag(holder);

            return convertView;
        }
    }

    private AlertHandler mSimpleAlertHandler;

    private AccountsImHomeAdapter mAdapter;

    /**
     * Account whose re-login is pending. The value -1 means none: onReloginRequired sets it, and
     * startImProvisioning clears it.
     */
    private int mReloginAccountId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Z7Logger.d(TAG, "onCreate(+)");

        mSimpleAlertHandler = new AlertHandler(this);

        // managedQuery ties the cursor's lifecycle to this activity. The last argument is handed
        // to the provider as the sort-order clause.
        Cursor cursor = managedQuery(Z7Content.Accounts.CONTENT_URI, null,
                IMShared.IM_ACCOUNTS_WHERE, null,
                "name_id != 'msn', name_id != 'hotmail' ");
        // Without a cursor the activity finishes and mAdapter stays null, so none of the list UI
        // is set up.
        if (cursor == null) {
            finish();
        } else {
            setAccountCursor(cursor);

            mAdapter = new AccountsImHomeAdapter(this, cursor, mApp, mSimpleAlertHandler);

            // The welcome view shows only when the cursor holds no accounts; onResume and
            // onAccountsChanged repeat this check.
            showWelcome(hasAccount() == false);
            mMessageBar.setVisibility(View.GONE);
            mdivider.setVisibility(View.GONE);
            ViewGroup buttonLayout = (ViewGroup) findViewById(R.id.buttons_frame);
            buttonLayout.setVisibility(View.VISIBLE);
            Button addButton = (Button) findViewById(R.id.addAccount);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    startImProvisioning();
                }
            });

            mProviderList.setAdapter(mAdapter);
            handleUpgradeFrame();
        }
    }

    @Override
    protected void refreshHomeActivity() {
        // Makes the list rebind its visible rows, which reruns bindView's relay-connection check
        // and spinner handling.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Z7Logger.d(TAG, "--- onResume()");

        // Rechecked on every resume because accounts may have been added or removed while another
        // activity, such as provisioning, was in front.
        showWelcome(hasAccount() == false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hiding the wait dialog on pause keeps it from outliving the visible window; a later
        // onReloginResult or the timeout then finds it already gone.
        hideWaitDialog();
    }

    @Override
    public void onReloginRequired(Bundle b) {
        // The bundle carries the account id under "result" and the user name under "obj". A
        // missing "result" key yields 0.
        int accountId = b.getInt("result");
        String userName = b.getString("obj");

        ClientAccountAdapter am = ClientAccountManager.getAccountAdapter(
                accountId, this);

        // Re-login proceeds only for a known account with IM scope; any other request is silently
        // ignored.
        if (am != null) {
            if (am.isScopeIm()) {
                mReloginAccountId = accountId;
                startActivityForResult(
                        startRelogin(this, accountId, userName),
                        ACTIVITY_REQUEST_IM_RELOGIN);
            }
        }
    }

    /**
     * Builds, but does not start, the re-login intent. Three per-account settings, each read with
     * a default of false, decide which boolean extras are added. A false setting is signalled by
     * the extra's absence, not by a false value. REORDER_TO_FRONT brings an existing
     * ImReloginActivity forward instead of stacking a new one.
     */
    protected static Intent startRelogin(Context ctx, int accountId,
            String userName) {
        Z7DBSharedPreferences accountDBPres = Z7DBSharedPreferenceCache
                .getAccountSharedPreferences(ctx, accountId);

        boolean isSavePwd = accountDBPres
                .getBoolean(
                        ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN
                                .toString(), false);
        boolean isAutoLogin = accountDBPres
                .getBoolean(
                        ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN
                                .toString(), false);
        boolean isInvisibleLogin = accountDBPres
                .getBoolean(
                        ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN
                                .toString(), false);

        Intent intent = new Intent(ctx, ImReloginActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("username", userName);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (isSavePwd) {
            intent.putExtra("save_password", true);
            // "pwd" is a boolean flag set alongside save_password; no password text is put in the
            // intent.
            intent.putExtra("pwd", true);

        }

        if (isInvisibleLogin) {
            intent.putExtra("invisible_signin", true);
        }
        if (isAutoLogin) {
            intent.putExtra("auto_signin", true);
        }

        return intent;
    }

    @Override
    public void onReloginResult(boolean isSuccessful) {
        // The wait dialog is hidden whether or not the re-login succeeded.
        hideWaitDialog();

        if (isSuccessful && mReloginAccountId != -1) {
            runOnUiThread(new Runnable() {
                public void run() {

                }
            });
        }
    }

    protected void startImProvisioning() {
        // Starts provisioning as a first-run flow with a fixed filter value. The pending re-login
        // account is cleared so a later result cannot be tied to it.
        Intent intent = new Intent(getApplicationContext(), Provisioning.class);
        intent.putExtra("isFirst", true);
        intent.putExtra("filter", 2);
        mReloginAccountId = -1;
        startActivityForResult(intent, ACTIVITY_REQUEST_IM_PROVISIONING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_REQUEST_IM_PROVISIONING:
            Z7Logger.v(TAG, "kill and restart");
            break;
        case ACTIVITY_REQUEST_IM_RELOGIN:
            // A result code of 0 is RESULT_CANCELED; this branch returns early, so
            // super.onActivityResult is not called for a cancelled re-login.
            if (resultCode == 0) {
                return;
            } else if (resultCode == RESULT_OK) {
                showWaitDialog();

                // Relogin in progress; onReloginResult hides the dialog.
                // If no result arrives in time, hide it anyway.
                final Handler handler = new Handler();
                // The timer posts to the handler of the thread that created it, here the UI
                // thread. If onReloginResult already hid the dialog, hideWaitDialog finds null and
                // does nothing.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        hideWaitDialog();
                    }
                }, 60000);
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Guards reloginDialog so showing and hiding never interleave and a shown dialog is never left
     * without a reference to dismiss it.
     */
    private final Object mWaitDialogLock = new Object();
    private ProgressDialog reloginDialog;

    private void showWaitDialog() {
        synchronized (mWaitDialogLock) {
            // Any earlier dialog is dismissed first, so repeated re-logins never stack two
            // progress dialogs.
            if (reloginDialog != null) {
                reloginDialog.dismiss();
                reloginDialog = null;
            }

            reloginDialog = IMUtils.getProgressDialog(this,
                    R.string.prov_relogin);
            reloginDialog.show();
        }
    }

    private void hideWaitDialog() {
        synchronized (mWaitDialogLock) {
            if (reloginDialog != null) {
                reloginDialog.dismiss();
                reloginDialog = null;
            }
        }
    }

    @Override
    protected void onAccountsChanged(int numAccounts) {
        // The requery refreshes the adapter's rows through its cursor observer.
        mCursor.requery();
        showWelcome(hasAccount() == false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows with id -1 are ignored; the context menu makes the same distinction.
        if (id != -1L) {
            AccountViewHolder holder = (AccountViewHolder) view.getTag();
            // 7 is the offline presence
            if (holder.presence == Z7IMConstants.Z7_PRESENCE_OFFLINE) {
                if (!mApp.isNetworkAvailable()) {
                    this.showDialog(8);
                } else {
                    startSigninForAccountItem(holder, position);
                }
            } else {
                setTab(position);
            }
        }
    }

    /**
     * Opens the contact list of the account in the given list row; a row beyond the accounts
     * opens the chats of all accounts.
     */
    private void setTab(int position) {
        // This moves the shared cursor. For example, with three accounts, positions 0 to 2 open
        // that account's contact list, while position 3 fails moveToPosition and opens
        // AllChatsActivity.
        if (mCursor.moveToPosition(position)) {
            Intent intent = new Intent(this, ContactListActivity.class);
            intent.putExtra("account_id", mCursor.getInt(mAdapter.mAccountIdIndex));
            intent.putExtra("name_id", mCursor.getString(mAdapter.mNameIdIndex));
            startActivity(intent);
        } else {
            startActivity(new Intent(this, AllChatsActivity.class));
        }
    }

    private void startSigninForAccountItem(final AccountViewHolder holder,
            final int position) {
        // The continuation is stored before the request is sent, so the bindView triggered by the
        // presence change finds it and opens the contact list.
        holder.pendingContinuation = new SetTabTask(position);
        holder.startProgressAnimation();

        InstantMessagingService service = mApi
                .getInstantMessagingService(holder.accountId);

        // No callback is given, so a failed request does not stop the spinner here; only a later
        // rebind of the row ends it.
        service.sendPresenceUpdate(new PresenceImpl(Z7IMConstants.Z7_PRESENCE_AVAILABLE,
                holder.statusText, false), null);
    }

    @Override
    public void launchAccountSettings(String accountType, int accountId) {
        // Account settings are opened with both the account id and its type.
        Intent intent = new Intent(this, ImAccountPreferencesActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("am_type", accountType);

        startActivity(intent);
    }

    public boolean onCreateSupportOptionsMenu(Menu menu) {
        Z7Logger.v(TAG, "onCreateSupportOptionsMenu " + menu);
        getSupportMenuInflater().inflate(R.menu.im_account_options, menu);

        // addIntentOptions adds menu entries for any activities that declare CATEGORY_ALTERNATIVE
        // for this activity's intent data.
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this,
                ImHomeActivity.class), null, intent, 0, null);

        return super.onCreateSupportOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareSupportOptionsMenu(Menu menu) {
        boolean res = super.onPrepareSupportOptionsMenu(menu);

        // Sign-out is enabled only with at least one non-offline account and an available network;
        // the help item is always hidden here.
        boolean isNetworkConnected = mApp.isNetworkAvailable();
        menu.findItem(R.id.account_menu_sign_out).setEnabled(
                getActiveAccounts().size() > 0 && isNetworkConnected);
        menu.findItem(R.id.account_menu_help).setVisible(false);
        return res;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
        case R.id.account_menu_sign_out:
            // The active accounts are rescanned from the cursor, and the menu item id doubles as
            // the dialog id for showDialog. With none active, a toast is shown instead of the
            // dialog.
            if (getActiveAccounts().size() > 0) {
                showDialog(item.getItemId());
            } else {
                Toast t = Toast.makeText(this, R.string.not_signed_in_notify,
                        Toast.LENGTH_SHORT);
                t.show();
            }
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    public void onDismiss(DialogInterface dialog) {
        // Removing the dialog on dismiss makes the next showDialog call onCreateDialog again,
        // rebuilding the list from the accounts active at that moment.
        removeDialog(R.id.account_menu_sign_out);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case R.id.account_menu_sign_out:
            final AlertDialog alertDialog = (AlertDialog) dialog;
            // The positive button is disabled each time the sign-out dialog is about to be shown.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                    false);
            break;

        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;
        switch (id) {
        // Dialog 8 is the connection-failure alert shown by onItemClick when an offline account is
        // tapped without a network.
        case 8: {
            alertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.general_error_text)
                    .setMessage(
                            getResources().getString(
                                    R.string.connection_failure))
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).create();
        }
            break;

        case R.id.account_menu_sign_out: {
            // Built fresh each time because onDismiss removes the previous instance.
            alertDialog = createSignOutDialog();
        }
            break;

        default:
            alertDialog = super.onCreateDialog(id);
            break;
        }
        return alertDialog;
    }

    /**
     * Walks every cursor row, leaving the cursor moved, and keeps rows whose im_mode is not 7, the
     * offline code noted in onItemClick. An empty cursor gives an empty list.
     */
    private ArrayList<AccountInformation> getActiveAccounts() {
        ArrayList<AccountInformation> activeAccounts = new ArrayList<AccountInformation>(
                this.mCursor.getCount());
        if (this.mCursor.moveToFirst()) {
            int accountIdColumn = this.mCursor
                    .getColumnIndexOrThrow("account_id");
            int nameColumn = this.mCursor
                    .getColumnIndexOrThrow("name");
            int modeColumn = this.mCursor
                    .getColumnIndex("im_mode");
            int nameIdColumn = this.mCursor
                    .getColumnIndex("name_id");
            do {
                if (this.mCursor.getInt(modeColumn) != 7) {
                    AccountInformation info = new AccountInformation();
                    info.setAccountId(this.mCursor.getInt(accountIdColumn));
                    info.setAccountName(this.mCursor.getString(nameColumn));
                    info.setIspName(this.mCursor.getString(nameIdColumn));
                    activeAccounts.add(info);
                }
            } while (this.mCursor.moveToNext());
        }

        Z7Logger.v(TAG, "Found " + activeAccounts.size() + " active accounts");

        return activeAccounts;
    }

    private Dialog createSignOutDialog() {
        // Holds the accounts in the order the dialog lists them. With more than one account, a
        // synthetic entry with id -1 is inserted at index 0, so list positions and dialog row
        // positions line up.
        final ArrayList<AccountInformation> activeAccounts = getActiveAccounts();
        int activeAccountCount = activeAccounts.size();
        boolean addSignOutAllAccounts = activeAccountCount > 1;
        int spaceNeedForSignOutAllAccounts = addSignOutAllAccounts ? 1 : SIGN_OUT_FROM_ALL_ACCOUNTS_INDEX;
        String[] accountnames = new String[activeAccountCount
                + spaceNeedForSignOutAllAccounts];
        if (addSignOutAllAccounts) {
            AccountInformation info = new AccountInformation();
            info.setAccountName(getResources().getString(
                    R.string.sign_out_all_accounts));
            info.setAccountId(-1);
            info.setIspName(null);
            activeAccounts.add(SIGN_OUT_FROM_ALL_ACCOUNTS_INDEX, info);
        }

        for (int i = spaceNeedForSignOutAllAccounts; i < accountnames.length; i++) {
            accountnames[i] = activeAccounts.get(i
                    - spaceNeedForSignOutAllAccounts).getAccountName();
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListView list = (ListView) ((Dialog) dialog)
                        .findViewById(R.id.im_sign_out_accouunt_list);

                ArrayList<Integer> signOutAccountIds = new ArrayList<Integer>();
                SignOutAccountListAdapter listAdapter = ((SignOutAccountListAdapter) list
                        .getAdapter());

                // Row 0 is skipped when there are several rows because it is the synthetic entry.
                // For example, with three active accounts, activeAccounts has four entries;
                // checking row 2 signs out activeAccounts.get(2), the second real account. With a
                // single account, scanning starts at row 0.
                int listAdapterStartIndex =  listAdapter.getCount()>1?1:0;
                for (int checkedAccountIndex = listAdapterStartIndex; checkedAccountIndex < listAdapter
                        .getCount(); checkedAccountIndex++) {
                    if (listAdapter.isChecked(checkedAccountIndex)) {
                        signOutAccountIds.add(activeAccounts.get(
                                checkedAccountIndex).getAccountId());
                    }
                }

                for (int accountId : signOutAccountIds) {
                    // Each checked account is signed out with the localized offline string as its
                    // status text.
                    String inactiveMode = getString(R.string.presence_offline);
                    signOutFrom(accountId, inactiveMode);
                }
            }
        };
        return IMUtils.getSignOutDialog(this, listener, this, activeAccounts);
    }

    private void signOutFrom(int accountId, String newStatusText) {
        // Give new status message to API to store
        InstantMessagingService service = mApi
                .getInstantMessagingService(accountId);
        // Signing out goes through the account's own IM service instance, looked up by id.
        service.signOut(newStatusText);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // For real account rows the status item is hidden from the context menu; rows with id -1
        // keep it.
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info.id != -1L) {
            android.view.MenuItem item = menu.findItem(R.id.account_menu_status);
            item.setVisible(false);
        }
    }

}
