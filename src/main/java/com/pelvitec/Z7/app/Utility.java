package com.pelvitec.Z7.app;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.am.AccountManagementHelper;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by the screens.
 */
public class Utility {

    private static final String TAG = "Utility";

    /** IM presence of a signed-out account. */
    private static final int PRESENCE_OFFLINE = 7;

    /**
     * Why an account is not pushing, with the message-bar text of each reason (0: no bar).
     */
    public enum DisconnectedReason {
        CONNECTED(0),
        TRIGGERS(0),
        NO_CONNECTION(R.string.settings_connection_status_no_connection),
        PAUSED(R.string.settings_connection_status_paused),
        QUIET_TIME(R.string.settings_connection_status_quiet_time),
        RELOGIN_REQUIRED(R.string.settings_connection_status_relogin_required);

        public final int resource;

        private DisconnectedReason(int resource) {
            this.resource = resource;
        }
    }

    private Utility() {
    }

    public static DisconnectedReason getDisconnectedReason(Context context, ActivityApiResolver api, int accountId) {
        ClientAccount account = api.getAccount(accountId);
        boolean relayless = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getBoolean("is_relayless", false);
        if (account != null && account.isReloginRequired()) {
            return DisconnectedReason.RELOGIN_REQUIRED;
        }
        if (account != null && account.isPaused()) {
            return DisconnectedReason.PAUSED;
        }
        if (!api.isNetworkAvailable() || (!relayless && !api.isRelayConnected())) {
            return DisconnectedReason.NO_CONNECTION;
        }
        if (account != null && account.isQuiet()) {
            return DisconnectedReason.QUIET_TIME;
        }
        if (account != null && account.getAutoSyncSettings() != null
                && account.getAutoSyncSettings().getAutosyncMode() != AutosyncMode.PUSH) {
            return DisconnectedReason.TRIGGERS;
        }
        return DisconnectedReason.CONNECTED;
    }

    /**
     * Opens the relogin screen of the account: the Outlook sign-in when OAuth is on, else the
     * password screen.
     */
    public static void launchReloginIntent(Activity activity, int accountId) {
        Cursor account = activity.getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                new String[] {"user_name", "name", "scope"}, "account_id=?",
                new String[] {String.valueOf(accountId)}, null);
        if (account != null) {
            try {
                if (!account.moveToFirst()) {
                    Z7Logger.w(TAG, "failed to find account " + accountId);
                } else {
                    Intent login = new Intent(activity,
                            activity.getResources().getInteger(R.integer.microsoft_oauth_enabled) == 1
                                    ? EASOutlookReloginActivity.class : AccountReloginActivity.class);
                    login.putExtra("scope", account.getInt(2));
                    login.putExtra("username", account.getString(0));
                    login.putExtra("account_id", accountId);
                    activity.startActivity(login);
                }
            } finally {
                account.close();
            }
        }
    }

    public static boolean validateEmailAddress(String address) {
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    /**
     * True if the address's domain is one of the domains or a sub-domain of one.
     */
    public static boolean emailInDomains(String email, List<String> domains) {
        int at = email != null ? email.lastIndexOf('@') : -1;
        if (at < 0 || domains == null) {
            return false;
        }
        String domain = email.substring(at + 1).trim().toLowerCase();
        for (String d : domains) {
            d = d.toLowerCase();
            if (d.length() > 0 && (domain.equals(d) || domain.endsWith("." + d))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A dialog with a title, a text and an OK button calling the listener (null only dismisses).
     */
    public static CustomAlertDialog getSimpleTitleTextAlertDialog(Context context, String title, String text,
            DialogInterface.OnClickListener listener) {
        return getSimpleTitleTextAlertDialog(context, title, text, R.string.button_ok, 0, listener, true);
    }

    public static CustomAlertDialog getSimpleTitleTextAlertDialog(Context context, String title, String text,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        return getSimpleTitleTextAlertDialog(context, title, text, R.string.button_ok, 0, listener, cancelable);
    }

    /**
     * A dialog with a title, a text and a positive and (unless 0) a negative button, both calling
     * the listener.
     */
    public static CustomAlertDialog getSimpleTitleTextAlertDialog(Context context, String title, String text,
            int positiveTextId, int negativeTextId, DialogInterface.OnClickListener listener, boolean cancelable) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setPositiveButton(positiveTextId, listener).setCancelable(cancelable);
        if (negativeTextId != 0) {
            builder.setNegativeButton(negativeTextId, listener);
        }
        return builder.create();
    }

    /**
     * The key of a predefined folder in the folder settings; "user" for the account's own folders.
     */
    public static String getFolderSpecialName(int specialFolderId) {
        switch (specialFolderId) {
            case 1:
                return "inbox";
            case 2:
                return "outbox";
            case 3:
                return "trash";
            case 4:
                return "drafts";
            case 5:
                return "sent";
            case 6:
                return "junk";
            default:
                return "user";
        }
    }

    public static int getAccountImageResource(Context context, int accountId) {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(accountId, context);
        return new ResourceHelper(context.getResources()).getIspImage(adapter != null ? adapter.getIspName() : null,
                adapter != null ? adapter.getScope() : 0);
    }

    public static boolean isAccountConnectionEstablish(Context context, int accountId) {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(accountId, context);
        return adapter != null && adapter.isOnline();
    }

    public static void showSoftKeyboard(View view, Context context) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean canLaunchIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean hasEmailAccount(Context context) {
        return getEmailAccountCount(context) > 0;
    }

    public static int getEmailAccountCount(Context context) {
        List<ClientAccountAdapter> accounts = ClientAccountManager.getAccountAdapters(context,
                ClientAccountManager.EMAIL_ACCOUNTS_WHERE);
        return accounts != null ? accounts.size() : 0;
    }

    /** The email accounts in {@link AccountsAdapter#ACCOUNT_PROJECTION}. */
    public static Cursor getEmailAccountsCursor(Context context) {
        return context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, AccountsAdapter.ACCOUNT_PROJECTION,
                ClientAccountManager.EMAIL_ACCOUNTS_WHERE, null, null);
    }

    /**
     * Autosync choices as shown: push, each pull interval, manual.
     */
    public static String[] getSynchronizeValues(Context context) {
        String[] names = context.getResources().getStringArray(R.array.autosync_pull_interval_names);
        String[] values = new String[names.length + 2];
        values[0] = context.getString(R.string.autosync_push);
        System.arraycopy(names, 0, values, 1, names.length);
        values[values.length - 1] = context.getString(R.string.autosync_manual);
        return values;
    }

    /** The pull intervals (durations such as "PT30M") in the order of {@link #getSynchronizeValues}. */
    public static List<String> getAutosyncIntervals(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.autosync_pull_intervals));
    }

    /** Display names of truncation sizes given in kilobytes. */
    public static CharSequence[] getSizeEntryValues(Context context, CharSequence[] sizes) {
        String format = context.getString(R.string.prefs_kilobytes);
        CharSequence[] names = new CharSequence[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            names[i] = format.replace("{0}", sizes[i]);
        }
        return names;
    }

    public static Dialog getAboutDialog(Activity activity) {
        String version = activity.getString(R.string.general_binary_version);
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Z7Logger.w(TAG, "getAboutDialog(): " + e.getMessage());
        }
        return new CustomAlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.menu_item_about)
                .setMessage(activity.getString(R.string.general_product_name) + "\n" + version)
                .setPositiveButton(R.string.button_ok, null).create();
    }

    public static String getHelpUrl(Context context) {
        return context.getString(R.string.client_help_url);
    }

    /** True if the latest upgrade the server offered is a forced one. */
    public static boolean hasForcedUpgrade(Context context) {
        return Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getInt("latest_upgrade_type", -1) == 0;
    }

    /** True if the IM presence change signs the account in or out. */
    public static boolean isSigninOrSignout(int oldPresence, int newPresence) {
        return (oldPresence == PRESENCE_OFFLINE) != (newPresence == PRESENCE_OFFLINE);
    }

    /** The entries of the map without those whose value an earlier entry already has. */
    public static <K, V> LinkedHashMap<K, V> removeDuplicates(LinkedHashMap<K, V> map) {
        LinkedHashMap<K, V> result = new LinkedHashMap<K, V>();
        Set<V> seen = new HashSet<V>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (seen.add(entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static String getListAsString(List<String> list, String separator) {
        return list != null ? TextUtils.join(separator, list) : "";
    }

    /** The time for today's timestamps, else the date. */
    public static String getDateString(Context context, long timestamp) {
        Date date = new Date(timestamp);
        return DateUtils.isToday(timestamp) ? DateFormat.getTimeFormat(context).format(date)
                : DateFormat.getDateFormat(context).format(date);
    }

    public static boolean isDeviceInVoiceCall(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.getMode() == AudioManager.MODE_IN_CALL;
    }

    /** False while the ringer is silent. */
    public static boolean isNotificationVibrationAllowed(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    /** The Android account paired with the account, or null. */
    public static Account getNativeAccount(Context context, ActivityApiResolver api, int accountId) {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(accountId, context);
        return adapter != null ? AccountManagementHelper.get(context).getAccountById(adapter.getManagerType(), accountId)
                : null;
    }

    /** The Android account type of the connector's accounts (by its brand, as the engine pairs them), or null if none. */
    public static String getAccountTypeForIsp(Connector connector) {
        return AccountTypeHelper.getAccountTypeForIsp(connector.isEAS() ? "eas" : connector.hasBrand() ? connector.getBrand() : "work");
    }

    /** True if the folder of the account is kept in sync. */
    public static boolean isSyncFolder(Activity activity, ActivityApiResolver api, int accountId, int folderId,
            int specialFolderId) {
        Cursor c = activity.getContentResolver().query(Z7Content.Folders.CONTENT_URI, new String[] {"kept_in_sync"},
                "account_id=? AND _id=?", new String[] {String.valueOf(accountId), String.valueOf(folderId)}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    /**
     * Asks to remove the account; yes removes it and its paired Android account.
     */
    public static Dialog getRemoveAccountDialog(final Activity activity, final ActivityApiResolver api,
            final int accountId, String name, final String accountType) {
        return new CustomAlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.menu_item_remove_account)
                .setMessage(activity.getString(R.string.settings_remove_account).replace("{0}", name))
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ClientAccount account = api.getAccount(accountId);
                        if (account != null) {
                            account.remove();
                        }
                        AccountManagementHelper.get(activity).removeAccountById(accountType, accountId);
                    }
                }).setNegativeButton(R.string.button_no, null).create();
    }

    /**
     * The terms dialog: the HTML text (in view R.id.tnc_dialog_text), agree and exit buttons.
     */
    public static Dialog getTncDialog(Activity activity, String title, String text, String agreeLabel,
            String exitLabel, DialogInterface.OnClickListener agreeListener, DialogInterface.OnClickListener exitListener) {
        TextView textView = new TextView(activity);
        textView.setId(R.id.tnc_dialog_text);
        int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setText(Html.fromHtml(text));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(textView);
        return new CustomAlertDialog.Builder(activity).setTitle(title).setView(scroll).setCancelable(false)
                .setPositiveButton(agreeLabel, agreeListener).setNegativeButton(exitLabel, exitListener).create();
    }

    /**
     * Makes each link of the text view also call the listener when tapped.
     */
    public static void setOnClickListenerTOLinks(final View.OnClickListener listener, TextView textView) {
        Spannable text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    listener.onClick(widget);
                    super.onClick(widget);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
