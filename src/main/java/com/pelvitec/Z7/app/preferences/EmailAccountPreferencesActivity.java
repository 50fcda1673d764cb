/*
 * Builds and maintains the settings screen for one e-mail account. It loads a preference layout,
 * fills list, checkbox and text preferences from prefs, remotePrefs and the account adapter, and
 * wires change and click listeners. Stored edits arrive in onSharedPreferenceChanged, which
 * filters them against SUPPORTED_KEYS, records old and new values with updateChangeList, mirrors
 * them into remotePrefs and then reruns bindFields to refresh summaries. Refresh and removal show
 * a progress dialog through mHandler, and a completion broadcast for the same account id, caught
 * by mResetDataProgressBroadcastReceiver, closes it again. The receiver lives from onCreate to
 * onDestroy, and the handler callback from onStart to onStop.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TimePickerPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.Z7ServiceClient;
import com.pelvitec.Z7.app.widget.prefs.CustomAliasListPreference;
import com.pelvitec.Z7.app.widget.prefs.CustomEditTextPreference;
import com.pelvitec.Z7.app.widget.prefs.CustomListPreference;
import com.pelvitec.Z7.common.settings.WeekdaysPattern;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Screen with the complete set of parameters for an e-mail account
 */
public class EmailAccountPreferencesActivity extends PreferenceBaseActivity implements PreferenceConstants.EmailAccountPreferences, Preference.OnPreferenceClickListener
{

	private static final String	TAG					                = "EmailAccountPreferencesActivity";

	private static final String	KEY_checkbox_weekend_sat			= "checkbox_weekend_sat";
	private static final String	KEY_checkbox_weekend_sun			= "checkbox_weekend_sun";
	private static final String	KEY_checkbox_weekend_mon			= "checkbox_weekend_mon";
	private static final String	KEY_checkbox_weekend_tue			= "checkbox_weekend_tue";
	private static final String	KEY_checkbox_weekend_wed			= "checkbox_weekend_wed";
	private static final String	KEY_checkbox_weekend_thu			= "checkbox_weekend_thu";
	private static final String	KEY_checkbox_weekend_fri			= "checkbox_weekend_fri";

	/**
	 * Shared prefix of the day checkbox keys; onSharedPreferenceChanged uses it to send any day
	 * checkbox change into the push-weekdays recalculation.
	 */
	private static final String	KEY_PREFIX_checkbox_weekend				= "checkbox_weekend_";

	/**
	 * Used as both the fixed line count and the maximum for the signature editor, and only as the
	 * maximum for the reply-to editor.
	 */
	public static final int		MAX_EDITTEXT_LINES					= 4;

	/**
	 * Boolean intent extras read in initPreferencesScreen. When they are absent or false, the
	 * contact sync entry and the new-calendar entry are removed from the screen instead of being
	 * given click listeners.
	 */
	public static final String	EXTRA_SHOW_CONTACT_SYNC_PREFERENCE	= "show_contact_sync_pref";
	public static final String	EXTRA_SHOW_CALENDAR_SYNC_PREFERENCE	= "show_calendar_sync_pref";

	private static final String	KEY_email_account_settings			= "screen_email_account_settings";


	/**
	 * Whitelist for onSharedPreferenceChanged. A change to any key not in this array is logged and
	 * dropped before any change-list update or bindFields call, so a new preference key must be
	 * added here before its changes are propagated.
	 */
	public static final String [] SUPPORTED_KEYS = new String [] {"checkbox_quiet_time_nights", "checkbox_quiet_time_weekends", "checkbox_quiet_time_low_power", "checkbox_quiet_time_roaming",
		"long_quiet_time_weekdays_push_stop", "long_quiet_time_weekdays_push_start", KEY_checkbox_weekend_sat,
		KEY_checkbox_weekend_sun, KEY_checkbox_weekend_mon, KEY_checkbox_weekend_tue, KEY_checkbox_weekend_wed, KEY_checkbox_weekend_thu, KEY_checkbox_weekend_fri,
		"pref_truc_time", "pref_trunc_size", "pref_email_format", "checkbox_use_sig_new_emails", "checkbox_email_load_images", "checkbox_use_sig_rep_or_fwd",
		"edittext_preference_user_sig", "edittext_preference_reply_to", "checkbox_mail_bar_cc_bcc", "checkbox_mail_bar_mailing_lists", "checkbox_sync_calendar", "checkbox_pause_sync_calendar",
		"checkbox_sync_contacts", "checkbox_pause_sync_contacts", "edittext_preference_nickname", "original_message_not_editable", "default_account_id", "autosync_mode", "checkbox_sync_enabled",
		"email_default_from_address"	};

	PreferenceScreen    mPreferenceScreen;
	DateFormat          mTimeFormat;

	// Auto send/replies
	CustomEditTextPreference edittext_preference_user_sig;
	CustomEditTextPreference edittext_preference_reply_to;

	// General
	CustomListPreference pref_trunc_time;
	CustomListPreference pref_trunc_size;
	CustomListPreference pref_email_format;
	CheckBoxPreference checkbox_email_load_images;
	CheckBoxPreference checkbox_sync_enabled;
	CheckBoxPreference checkbox_sync_email;
	CheckBoxPreference checkbox_sync_contact;

	// Advanced
	CustomEditTextPreference edittext_preference_nickname;

	// Email
	CheckBoxPreference checkbox_use_sig_new_emails;
	CheckBoxPreference checkbox_use_sig_rep_or_fwd;
	CustomAliasListPreference default_from_addr;

	// Outgoing Settings
	TimePickerPreference	long_quiet_time_weekdays_push_start;
	TimePickerPreference	long_quiet_time_weekdays_push_stop;


	CheckBoxPreference checkbox_quiet_time_nights;
	CheckBoxPreference checkbox_quiet_time_weekends;
	CheckBoxPreference checkbox_quiet_time_low_power;
	CheckBoxPreference checkbox_quiet_time_roaming;

	// Calendar
	CheckBoxPreference checkbox_sync_calendar;
	CheckBoxPreference checkbox_pause_sync_calendar;

	// Contact
	CheckBoxPreference checkbox_pause_sync_contacts;

	// Synchronization
	CustomListPreference list_synchronize;

	/**
	 * Taken from the application in onCreate; onStart and onStop use it to attach and detach
	 * mHandler under callback id 80.
	 */
	private Z7ServiceClient	mClient;

	/**
	 * Used by initSyncPreference for the contact sync entry. It opens the system account sync
	 * settings for the account field, and it reports the click as handled whether or not an
	 * account exists.
	 */
	private Preference.OnPreferenceClickListener syncPreferenceListener = new Preference.OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference)
		{
			Z7Logger.d(TAG, "Starting intent with account " + account);

			// account is null until the native account exists; in that case the click is only
			// logged and no intent is started.
			if ( account != null )
			{
				startActivity(new Intent("android.settings.ACCOUNT_SYNC_SETTINGS").putExtra("account", account));
			}
			else
			{
				Z7Logger.w(TAG, "Ignoring preference click because the native account is not established. Preference: " + preference);
			}

			return true;
		}
	};

	/**
	 * Turns a matching reset or remove completion broadcast into the END message on mHandler,
	 * which closes the progress dialog that the START message opened.
	 */
	private BroadcastReceiver mResetDataProgressBroadcastReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            int accountid = intent.getIntExtra("account_id", -1);
            Z7Logger.d(TAG, "Rcv "+intent.getAction()+" broadcast for accountId = "+accountid+", current accountId = "+mAccountId);
            if ("com.selnorel.Z7.RESET_ACCOUNT_DATA_COMPLETED".equals(intent.getAction())){
                // The default of -1 marks a broadcast without an account id. Such a broadcast, or
                // one for another account, sends no message and leaves the dialog as it is.
                if (accountid!=-1&&accountid==mAccountId){
                    mHandler.sendMessage(Message.obtain(mHandler, REFRESH_DATA_END));
                }
            } else {
                if ("com.selnorel.Z7.REMOVE_ACCOUNT_DATA_COMPLETED".equals(intent.getAction())){
                    if (accountid!=-1&&accountid==mAccountId){
                        mHandler.sendMessage(Message.obtain(mHandler, REMOVE_ACCOUNT_DATA_END));
                    }
                }
            }
        }
    };

	/**
	 * Message codes for mHandler. Both START codes open dialog id 40 and both END codes remove it,
	 * so refresh and removal share one progress dialog.
	 */
	private final static int REFRESH_DATA_START = -1;
    private final static int REFRESH_DATA_END = -2;
    private final static int REMOVE_ACCOUNT_DATA_START = -3;
    private final static int REMOVE_ACCOUNT_DATA_END = -4;
    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * activity; showDialog and removeDialog run there even when the message comes from a broadcast
     * or service callback.
     */
    public Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Z7Logger.v(TAG, "handler:"+msg);
            if (msg.what == REFRESH_DATA_START||msg.what==REMOVE_ACCOUNT_DATA_START)
            {
                showDialog(40);
            }
            else if (msg.what == REFRESH_DATA_END||msg.what==REMOVE_ACCOUNT_DATA_END)
            {
                // Any exception from removing the dialog is logged at info level and not rethrown,
                // so an END message that finds no dialog does not propagate an error.
                try
                {
                  removeDialog(40);
                }
                catch (Exception e)
                {
                  Z7Logger.i(TAG,"Wrong in remove dialog: "+e.toString());
                }

            }
        }
    };

	@Override
	protected void addPreferencesScreen()
	{
		addPreferencesFromResource(R.xml.account_preferences);
	}

	@Override
	protected void prepareInitPreferences()
	{
		// Chooses the pattern formatTime uses for the quiet-time summaries. With the device's
		// 24-hour setting, 14:05 shows as "14:05"; otherwise it shows as "02:05" followed by the
		// locale's AM/PM marker.
		boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(getApplicationContext());
		if(is24HourFormat)
		{
			mTimeFormat = new SimpleDateFormat("HH:mm");
		}
		else
		{
			mTimeFormat = new SimpleDateFormat("hh:mm a");
		}
		// The sync checkbox is checked when the account is not paused. initPreferencesScreen also
		// sets this checkbox, from the stored checkbox_sync_enabled value with a default of true.
		CheckBoxPreference checkbox_sync_account = (CheckBoxPreference) getPreferenceScreen().findPreference("checkbox_sync_enabled");
		checkbox_sync_account.setChecked(!mApi.getAccount(mAccountId).isPaused());
	}

	/**
	 * Looks up the two quiet-time pickers that bindFields formats. It then sets up the general
	 * preferences, and finally the reply-to state that depends on PIM service features.
	 */
	@Override
	protected void initPreferencesWithServiceConnected()
    {
		mPreferenceScreen = getPreferenceScreen();

		long_quiet_time_weekdays_push_stop = (TimePickerPreference)
		mPreferenceScreen.findPreference("long_quiet_time_weekdays_push_stop");
		long_quiet_time_weekdays_push_start = (TimePickerPreference)
		mPreferenceScreen.findPreference("long_quiet_time_weekdays_push_start");

		initPreferencesScreen(mPreferenceScreen);
		initServiceRelativePreferences();
	}


	private void initPreferencesScreen(PreferenceScreen p)
	{
		// Email Account Settings
		// Auto send/reply
		edittext_preference_user_sig = (CustomEditTextPreference) p.findPreference("edittext_preference_user_sig");
		// Set the edittext sig to allow multiple lines
        edittext_preference_user_sig.getEditText().setLines(MAX_EDITTEXT_LINES);
        // The click listener is this activity; its onPreferenceClick selects the whole signature
        // text and shows the soft keyboard.
        edittext_preference_user_sig.getEditText().setMaxLines(MAX_EDITTEXT_LINES);
        edittext_preference_user_sig.setOnPreferenceClickListener(this);

		edittext_preference_reply_to = (CustomEditTextPreference) p.findPreference("edittext_preference_reply_to");
	    // Set the edittext reply-to to allow multiple lines
        edittext_preference_reply_to.getEditText().setMaxLines(MAX_EDITTEXT_LINES);
        // The editor uses e-mail address input with a Done action. Several addresses may be
        // entered, since validateEmailAddress splits on both commas and semicolons.
        edittext_preference_reply_to.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edittext_preference_reply_to.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        edittext_preference_reply_to.setOnPreferenceClickListener(this);

        // The reply-to text is read from the account's database preferences rather than from
        // prefs. The field starts disabled; initServiceRelativePreferences enables it only when
        // the service supports reply-to and the ISP is not msn.
        Z7DBSharedPreferences accountDBPrefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mAccountId);
        edittext_preference_reply_to.setText(accountDBPrefs.getString("edittext_preference_reply_to", ""));
        edittext_preference_reply_to.setEnabled(false); // overridden

		// General Settings
		// Truncation
		pref_trunc_time = getTruncTimePreference(p);
		pref_trunc_size = getTruncSizePreference(p);

		// Reacts when the truncation period becomes "0", the value that getTruncTimePreference
		// drops from EAS lists unless unlimited_truncate_days is "true". A stored size larger than
		// the resource default for all time is then lowered to that default. Example: stored size
		// 100 and default 50 move pref_trunc_size to the index of "50", while a stored 20 is left
		// alone. The listener returns true, so the new period is accepted in every case.
		Preference.OnPreferenceChangeListener truncTimeListener = new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (preference == pref_trunc_time && "0".equals(newValue))
				{
					int currentTruncLimitInt = Integer.parseInt(prefs.getString("pref_trunc_size", "0"));
					int defaultTruncSizeForUnlimitedDays = getResources().getInteger(R.integer.settings_email_default_trunc_kb_for_all_time);

					// The integer resource is turned into a string for the list lookup and parsed
					// back for the numeric comparison.
					String truncSizeString = String.valueOf(defaultTruncSizeForUnlimitedDays);
					int defaultTruncLimitInt = Integer.parseInt(truncSizeString);

					if (currentTruncLimitInt > defaultTruncLimitInt)
					{
						int index = pref_trunc_size.findIndexOfValue(truncSizeString);
						pref_trunc_size.setValueIndex(index);
					}
				}

				return true;
			}
		};
		pref_trunc_time.setOnPreferenceChangeListener(truncTimeListener);

		pref_email_format = getEmailFormatPreference(p);
		ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, this);
		// For non-EAS accounts the format preference is removed from the limits category. The
		// field still refers to it, so bindFields keeps setting its summary.
		if (!(adapter.isScopeEAS()))
		{
			PreferenceGroup pg = (PreferenceGroup) findPreference("category_preference_email_limits");
			pg.removePreference(pref_email_format);
		}

		boolean loadImages = prefs.getBoolean("checkbox_email_load_images", false);
		checkbox_email_load_images = (CheckBoxPreference) p.findPreference("checkbox_email_load_images");
		checkbox_email_load_images.setChecked(loadImages);


		// The checkbox shows the locally stored flag, which defaults to true when nothing has been
		// saved.
		boolean isEnabled = prefs.getBoolean("checkbox_sync_enabled", true);
		checkbox_sync_enabled = (CheckBoxPreference)p.findPreference("checkbox_sync_enabled");

		checkbox_sync_enabled.setChecked(isEnabled);

		// new signature on
		boolean useSig = prefs.getBoolean("checkbox_use_sig_new_emails", false);
		checkbox_use_sig_new_emails = (CheckBoxPreference) p.findPreference("checkbox_use_sig_new_emails");
		checkbox_use_sig_new_emails.setChecked(useSig);

		checkbox_use_sig_rep_or_fwd = (CheckBoxPreference) p.findPreference("checkbox_use_sig_rep_or_fwd");
		// The reply/forward signature depends on the new-email signature. When that is off, this
		// checkbox is forced unchecked and gets a DEPENDENCY disable reason, which
		// onSharedPreferenceChanged removes once the new-email signature is turned on again.
		if(!useSig)
		{
			// if "new" email signature is turned off,
			// disable the options for "reply"
			checkbox_use_sig_rep_or_fwd.setChecked(false);
            addDisableReason(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", DisableReason.DEPENDENCY);
		}
		else
		{
			checkbox_use_sig_rep_or_fwd.setChecked(prefs.getBoolean("checkbox_use_sig_rep_or_fwd", false));
		}


		// default-from-address
		String emailAddressesStr = getRemoteStringPreference("email_addresses");
		// Addresses come from the remote email_addresses value, with the adapter's own address
		// used when no remote value exists.
		if (emailAddressesStr == null)
		{
			emailAddressesStr = adapter.getEmailAddress();
		}

		// StringTokenizer treats runs of semicolons as one separator, so "a@x;;b@y" yields two
		// addresses. The lines below read element 0, so at least one address is expected.
		StringTokenizer stokenizer = new StringTokenizer(emailAddressesStr,";");
		List<String> emailAddresses = new ArrayList<String>();
		while (stokenizer.hasMoreTokens())
		{
			String token = stokenizer.nextToken();
			if (token != null && token.length()> 0) {
				emailAddresses.add(token);
			}
		}
		String address[] = emailAddresses.toArray(new String[emailAddresses.size()]);
		// A stored default-from address is kept only while it is still in the list. Example: with
		// a@x and b@y listed, a stored c@z selects a@x, and a stored b@y stays b@y.
		String selectedFromAddr = prefs.getString("email_default_from_address", emailAddresses.get(0));
		if (emailAddresses.indexOf(selectedFromAddr) == -1) {
			selectedFromAddr = emailAddresses.get(0);
		}

		// Entries and entry values are the same strings, so the list both shows and stores the
		// address itself.
		default_from_addr = (CustomAliasListPreference) p.findPreference("email_default_from_address");
		default_from_addr.setEntries(address);
		default_from_addr.setEntryValues(address);
		default_from_addr.setValue(selectedFromAddr);

		checkbox_quiet_time_nights = (CheckBoxPreference)p.findPreference("checkbox_quiet_time_nights");
		checkbox_quiet_time_weekends = (CheckBoxPreference)p.findPreference("checkbox_quiet_time_weekends");
		checkbox_quiet_time_low_power = (CheckBoxPreference)p.findPreference("checkbox_quiet_time_low_power");
		checkbox_quiet_time_roaming = (CheckBoxPreference)p.findPreference("checkbox_quiet_time_roaming");

		// initialize these checkboxes with stored values.
		Boolean cQTN = (Boolean) remotePrefs.get("checkbox_quiet_time_nights");
		// Each quiet-time checkbox is changed only when remotePrefs holds a value for its key;
		// otherwise it keeps the state it already has.
		if (cQTN != null)
		{
			checkbox_quiet_time_nights.setChecked(cQTN);
		}
		Boolean cQTW = (Boolean) remotePrefs.get("checkbox_quiet_time_weekends");
		if (cQTW != null)
		{
			checkbox_quiet_time_weekends.setChecked(cQTW);
		}

		Boolean cQTP = (Boolean) remotePrefs.get("checkbox_quiet_time_low_power");
		if (cQTP != null)
		{
			checkbox_quiet_time_low_power.setChecked(cQTP);
		}

		Boolean cQTR = (Boolean) remotePrefs.get("checkbox_quiet_time_roaming");
        if (cQTR != null)
        {
            checkbox_quiet_time_roaming.setChecked(cQTR);
        }

		// One listener serves both quiet-time switches: nights gates the start and stop time
		// pickers, and weekends gates the weekend_days group. It returns true so the change is
		// stored. The two calls below apply the same rules to the checkboxes' current states.
		Preference.OnPreferenceChangeListener dependencyListener = new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue)
            {
              if (preference == checkbox_quiet_time_nights)
              {
                updateQuietTimeNights(p, (Boolean)newValue);
              }
              else if (preference == checkbox_quiet_time_weekends)
              {
                updateQuietTimeWeekends(p, (Boolean)newValue);
              }
              return true;
            }
          };
          checkbox_quiet_time_nights.setOnPreferenceChangeListener(dependencyListener);
          checkbox_quiet_time_weekends.setOnPreferenceChangeListener(dependencyListener);
          updateQuietTimeNights(p, checkbox_quiet_time_nights.isChecked());
          updateQuietTimeWeekends(p, checkbox_quiet_time_weekends.isChecked());

    		// The cast unboxes remotePrefs' push_weekdays, so that key must hold an Integer here.
    		// Each day checkbox then takes the isDaySet answer of that pattern.
    		int workingdays = (Integer)remotePrefs.get("push_weekdays");
    		WeekdaysPattern wp = new WeekdaysPattern(workingdays);
    		for (WeekdaysPattern.WeekDays day : WeekdaysPattern.WeekDays.values())
    		{
    			CheckBoxPreference cbf = (CheckBoxPreference) p.findPreference(getKeyForDay(day));
    			cbf.setChecked(wp.isDaySet(day));
    		}

    		// Refresh asks for confirmation, with the account name replacing {0} in the message.
    		// Yes calls refreshData; No only closes the alert.
    		PreferenceScreen ps = (PreferenceScreen)findPreference("refresh_data");
    		ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

    			public boolean onPreferenceClick(Preference preference)
    			{
    				String name = adapter.getAccountName();
    				new CustomAlertDialog.Builder(EmailAccountPreferencesActivity.this)
    		        .setIcon(android.R.drawable.ic_dialog_alert)
    		        .setTitle(R.string.menu_item_refresh_data)
    		        .setMessage(getString(R.string.settings_refresh_data).replace("{0}", name))
    		        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
    		            public void onClick(DialogInterface dialog, int whichButton) {
    		                refreshData();
    		            }
    		        })
    		        .setNegativeButton(R.string.button_no, null)
    		        .create().show();

    				return true;
    			}
    		});

    		PreferenceScreen ps_syncNewCalendar = (PreferenceScreen)findPreference("sync_new_calendar");
    		// The new-calendar entry gets a click listener only when the caller passed
    		// EXTRA_SHOW_CALENDAR_SYNC_PREFERENCE as true; otherwise it is removed from the top
    		// screen.
    		if(getIntent().getBooleanExtra(EXTRA_SHOW_CALENDAR_SYNC_PREFERENCE, false))
    		{
    			ps_syncNewCalendar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

	                public boolean onPreferenceClick(Preference preference)
	                {
	                	syncNewCalendar();
	                    return true;
	                }

	                private void syncNewCalendar() {
						final ClientApplication mApp = (ClientApplication)getApplication();
						// Without a network, an error alert is shown and no folder update is
						// requested.
						if ( !mApp.isNetworkAvailable() ) {
							Utility.getSimpleTitleTextAlertDialog(EmailAccountPreferencesActivity.this,
									getText(R.string.general_error_text).toString(),
									getText(R.string.connection_failure).toString(), null).show();
						} else {
							final Dialog dlg = new Dialog(EmailAccountPreferencesActivity.this,
									R.style.Z7_Theme_TransParentDialog);

							// updateFolders reports through onStart, onComplete and onCancel, and
							// each callback does its view work through runOnUiThread. onStart
							// disables the entry and shows a title-less wait dialog with its
							// cancel button hidden. Both onComplete and onCancel dismiss that
							// dialog and enable the entry again, so the entry cannot be clicked
							// while an update is in progress.
							mApi.getPIMService(mAccountId).updateFolders(new AsyncCallListener<Boolean>()
							{
								@Override
								public void onComplete(Boolean hasChanges)
								{
	                                Z7Logger.d(TAG, "Update folders complete");
	                                runOnUiThread(new Runnable(){
	                                   public void run(){
	                                       dlg.dismiss();
	                                       ps_syncNewCalendar.setEnabled(true);
	                                   }
	                                });
								}

								@Override
								public void onStart()
								{
									runOnUiThread(new Runnable(){
                                        public void run(){
				                            ps_syncNewCalendar.setEnabled(false);
				                            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				                            dlg.setContentView(R.layout.dialog_wait);
				                            View vcancel = dlg.findViewById(R.id.cancel_button);
				                            vcancel.setVisibility(View.GONE);
				                            ((TextView) dlg.findViewById(R.id.message)).setText(R.string.prov_one_moment);
				                            dlg.show();
                                     }
									});
								}

								@Override
								public void onCancel()
								{
	                                runOnUiThread(new Runnable(){
                                        public void run(){
	                                        dlg.dismiss();
	                                        ps_syncNewCalendar.setEnabled(true);
                                    }
	                                });
								}
							});
							}
						}
	            });
    		}
    		else
    		{
    			mPreferenceScreen.removePreference( ps_syncNewCalendar );
    		}

    		// Removal also asks for confirmation, with the account name replacing {0}. On Yes,
    		// removeAccount requests the progress dialog and starts the removal.
    		PreferenceScreen ps1 = (PreferenceScreen) findPreference("remove_account");
    		ps1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    		{
				public boolean onPreferenceClick(Preference preference)
				{
					final String accountName = adapter.getAccountName();
					new CustomAlertDialog.Builder(EmailAccountPreferencesActivity.this)
					.setTitle(R.string.menu_item_remove_account)
					.setIcon(android.R.drawable.ic_menu_delete).setMessage(
							getString(R.string.settings_remove_account).replace("{0}", accountName))
					.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									removeAccount();
		            Z7Logger.v(TAG,"remove account done.");
								}
							}).setNegativeButton(R.string.button_no, null)
							.create().show();
					return true;
				}
    		});

    		// The contact sync entry is kept and linked to syncPreferenceListener only when
    		// EXTRA_SHOW_CONTACT_SYNC_PREFERENCE is true.
    		initSyncPreference("manage_contact_sync", getIntent().getBooleanExtra(EXTRA_SHOW_CONTACT_SYNC_PREFERENCE, false));

    		edittext_preference_nickname = (CustomEditTextPreference) findPreference("edittext_preference_nickname");

    		// Synchronization Settings
    		list_synchronize = (CustomListPreference) p.findPreference("autosync_mode");
    		// When the autosync_modes_enabled resource is false, the mode list is removed and the
    		// field is set to null, and bindFields then skips it.
    		if (!getResources().getBoolean(R.bool.autosync_modes_enabled))
    		{
    			mPreferenceScreen.removePreference(list_synchronize);
    			list_synchronize = null;
    		}

    		// Runs after every preference above has been set, so the summaries show the loaded
    		// values.
    		bindFields();
    }

	/**
	 * The START message is sent before the service call, so the progress dialog is requested
	 * first. It closes when the REMOVE_ACCOUNT_DATA_COMPLETED broadcast for this account id
	 * arrives.
	 */
	private void removeAccount()
    {
        Z7Logger.d(TAG, "begin to remove account data...");
        mHandler.sendMessage(Message.obtain(mHandler, REMOVE_ACCOUNT_DATA_START));
        mApi.getPIMService(mAccountId).removeAccount();
    }

    /**
     * Unlike removeAccount, the progress dialog opens only when the engine calls onStart. The end
     * is signalled by the RESET_ACCOUNT_DATA_COMPLETED broadcast, and onCancel only logs.
     */
    private void refreshData() {
        Z7Logger.d(TAG, "begin to reset account data...");
        mApi.getPIMService(mAccountId).refresh(new AbstractAsyncCallListener<Void>()
        {
            @Override
            public void onStart()
            {
                Z7Logger.d(TAG, "Rcv engine onStart call back to reset account data");
                mHandler.sendMessage(Message.obtain(mHandler, REFRESH_DATA_START));
            }

            @Override
            public void onCancel()
            {
                Z7Logger.d(TAG, "Rcv engine onCancel call back to reset account data");
            }
        });
    }

	/**
	 * Only id 40 is built here: an indeterminate, non-cancelable progress dialog with the wait
	 * message and a custom spinner drawable. Any other id is logged and passed to the superclass.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
        case 40:
            d = new ProgressDialog(EmailAccountPreferencesActivity.this)
            {
                @Override
                protected void onCreate(Bundle savedInstanceState)
                {
                    super.onCreate(savedInstanceState);

                    setCancelable(false);
                    setIndeterminate(true);
                    setMessage(getString(R.string.prov_one_moment));
                    setIndeterminateDrawable(getResources().getDrawable(R.drawable.custom_circle_outlook_progress_bar_light));
                }

            };

            break;
        default:
            Z7Logger.d(TAG, "Unhandled dialog ID: " + id);
            break;
        }

        // Outside touches are disabled only for dialogs built here; a dialog from the superclass
        // is returned unchanged.
        if (d != null)
        {
            d.setCanceledOnTouchOutside(false);
        }
        else
        {
            d = super.onCreateDialog(id);
        }

        return d;
    }

	/**
	 * Either links the named sub-screen to syncPreferenceListener or removes it from
	 * mPreferenceScreen, which therefore must already be set.
	 */
	private void initSyncPreference(String preferenceName, boolean enable){
		PreferenceScreen sync = (PreferenceScreen) findPreference(preferenceName);
		if (enable) {
			sync.setOnPreferenceClickListener(syncPreferenceListener);
		} else {
			mPreferenceScreen.removePreference(sync);
		}
	}

	/**
	 * Inserts value <code>currentTruncTimeInt</code> with its entry value <code>truncString</code> into given CustomListPreference <code>pref</code>
	 * @param	pref                  CustomListPreference into given value to be inserted
	 * @param	currentTruncTimeInt   numeric value of insert value
	 * @param	truncString           string representation of insert value
	 * @return 					      index of inserted value for <code>CustomListPreference</code> entries
	 */
	private int insertIntValueToListPreference(CustomListPreference pref, int currentTruncTimeInt,
			String truncString)
	{
		Z7Logger.d(TAG, "No matching value for " + currentTruncTimeInt + ", adding new entry to list");
		// Entry values must parse as integers and are expected in ascending order, because the new
		// position is the first value larger than the inserted one; a value of -1 also ends the
		// scan. Example: values 1, 5, 10 with 7 give index 2 and the list 1, 5, 7, 10. A value of
		// 20 exceeds the last entry, 10, so it is appended at index 3.
		int index=0;
		// create new entryvalue array which contains separation item
		CharSequence[] oldValues = pref.getEntryValues();
		CharSequence[] newValues = new CharSequence[oldValues.length + 1];
		// identify position of new item
		if(currentTruncTimeInt<=Integer.parseInt(oldValues[oldValues.length-1].toString()))
		{
			for(index = 0; index < oldValues.length; index++)
			{
				int limit = Integer.parseInt(oldValues[index].toString());
				// index of new value
				if(limit > currentTruncTimeInt || limit == -1)
				{
					break;
				}
			}
		}
		else
		{
			// append as last item
			index = oldValues.length;
		}
		// Only the entry values array grows; the display entries are not changed here.
		insertObjectIntoArray(oldValues, newValues, truncString, index);
		pref.setEntryValues(newValues);
		return index;
	}

	/**
	 * Returns customListPreference for truncation size
	 * @param p	                    The preference screen to be used for given preference
	 * @return 	CustomListPreference    reference to requested preference
	 */
	private CustomListPreference getTruncSizePreference(PreferenceScreen p)
	{
		CustomListPreference prefTruncSize = (CustomListPreference) p.findPreference("pref_trunc_size");
		prefTruncSize.setEntries(getResources().getStringArray(R.array.entryvalues_truncate_text));
		prefTruncSize.setEntryValues(getResources().getStringArray(R.array.entryvalues_truncate_values));

		// A missing stored size defaults to "0". A stored value that is not in the resource list,
		// such as 75, is inserted into the values in numeric order, and a matching kilobyte label
		// is prepared.
		int currentTruncLimitInt = Integer.parseInt(prefs.getString("pref_trunc_size", "0"));
		String truncString = String.valueOf(currentTruncLimitInt);

		if(prefTruncSize.findIndexOfValue(truncString) != -1)
		{
			// the value is already in values list, just set it as currently selected
			prefTruncSize.setValue(truncString);
		}
		else
		{
			// value is not yet in list, int value as new entry value;
			int i = insertIntValueToListPreference(prefTruncSize, currentTruncLimitInt, truncString);

			// insert corresponding entry display value
			CharSequence[] truncLimitDisplayNames = prefTruncSize.getEntries();
			CharSequence[] newDisplayNames = new CharSequence[truncLimitDisplayNames.length+1];
			String newDisplayName = getResources().getString(R.string.prefs_kilobytes).replace("{0}", truncString);
			insertObjectIntoArray(truncLimitDisplayNames, newDisplayNames, newDisplayName, i);
			prefTruncSize.setEntries(truncLimitDisplayNames);
		}

		// The displayed labels are finally rebuilt from the entry values with
		// Utility.getSizeEntryValues, so they follow the values list, including any inserted
		// value.
		prefTruncSize.setEntries(Utility.getSizeEntryValues(this, prefTruncSize.getEntryValues()));

		return prefTruncSize;
	}


	/**
	 * Returns customListPreference for truncation time
	 * @param p	                    The preference screen to be used for given preference
	 * @return 						CustomListPreference reference to requested preference
	 */
	private CustomListPreference getTruncTimePreference(PreferenceScreen p)
	{
		// Every account starts from the EAS day arrays. For EAS accounts the values are reloaded,
		// and "0" is removed unless the unlimited_truncate_days string is exactly "true".
		CustomListPreference prefTruncTime = (CustomListPreference) p.findPreference("pref_truc_time");
		prefTruncTime.setEntries(getResources().getStringArray(R.array.eas_entryvalues_truncate_days_entries));
		prefTruncTime.setEntryValues(getResources().getStringArray(R.array.eas_entryvalues_truncate_days_values));

		ClientAccountAdapter accountAdapter = ClientAccountManager.getAccountAdapter(mAccountId, this);
		if ( accountAdapter!=null && accountAdapter.isScopeEAS())
		{
			String[] entryValues = getResources().getStringArray(R.array.eas_entryvalues_truncate_days_values);
			if (!"true".equals(getString(R.string.unlimited_truncate_days)))
			{
                List<String> valuesList = new ArrayList<String>(Arrays.asList(entryValues));
                valuesList.remove("0");
                entryValues = valuesList.toArray(new String[0]);
			}
			prefTruncTime.setEntryValues(entryValues);
		}

		// A missing stored period defaults to 30. A value that is not in the list is added to the
		// entry values through insertIntValueToListPreference.
		int currentTruncTimeInt = Integer.parseInt(prefs.getString("pref_truc_time", "30"));
		String truncString = String.valueOf(currentTruncTimeInt);
		if(prefTruncTime.findIndexOfValue(truncString) != -1)
		{
			prefTruncTime.setValue(truncString);
		}
		else
		{
			insertIntValueToListPreference(prefTruncTime, currentTruncTimeInt, truncString);
		}
		return prefTruncTime;
	}


    /**
     * Entries and values come from resources. The stored pref_email_format, or null when nothing
     * is stored, becomes the selected value.
     */
    private CustomListPreference getEmailFormatPreference(PreferenceScreen p)
	{
		CustomListPreference prefEmailFormat = (CustomListPreference) p.findPreference("pref_email_format");
		prefEmailFormat.setEntries(getResources().getStringArray(R.array.entryvalues_email_format_text));
		prefEmailFormat.setEntryValues(getResources().getStringArray(R.array.entryvalues_email_format_values));
		prefEmailFormat.setValue(prefs.getString("pref_email_format", null));
		return prefEmailFormat;
	}

	private void initServiceRelativePreferences() {
		PIMService service = mApi.getPIMService(mAccountId);
		boolean replyToAvailable =
		    service.supportsFeature("reply-to");
		service.supportsFeature("sender-name");

		// Enabling and selecting reply-to both require the reply-to feature and an ISP name other
		// than msn, compared ignoring case.
		boolean isMSN = ClientAccountManager.getAccountAdapter(mAccountId, mApp).getIspName().equalsIgnoreCase("msn");

		edittext_preference_reply_to.setEnabled(replyToAvailable&&!isMSN);
		edittext_preference_reply_to.setSelectable(replyToAvailable&&!isMSN);

		// Rejects invalid reply-to text. An empty value is accepted so the field can be cleared,
		// and a valid address list is accepted. Anything else shows an error alert and returns
		// false, so the new text is not stored.
		edittext_preference_reply_to.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                if ((pref == edittext_preference_reply_to)) {
                    String strnewValue = (String) newValue;
                    if (TextUtils.isEmpty(strnewValue) || validateEmailAddress(strnewValue)) {
                        return true;
                    }
                    else
                    {
                        new CustomAlertDialog.Builder(EmailAccountPreferencesActivity.this)
                               .setIcon(android.R.drawable.ic_dialog_alert)
                               .setTitle(R.string.general_error_text)
                               .setMessage(R.string.error_invalid_email)
                               .setPositiveButton(R.string.button_ok, null)
                               .create().show();
                        return false;
                    }
                }
                return true;
            }
        });

	}

    private boolean validateEmailAddress(String value)
    {
        boolean retVal = false;

        /**
         *  1. Replace commas with semicolons
         *  2. Split to get all parts
         *  3. Pass valid ones only
         */

        if (value != null && value.length() != 0)
        {
            String[] values = value.replace(',',';').split(";");

            for (String s : values)
            {
                if (!Utility.validateEmailAddress(s))
                {
                    return retVal;
                }
            }

            if (values.length != 0)
            {
                retVal = true;
            }
        }
    return retVal;
    }

	/**
	 * Refreshes the text and summaries for the current values and is called again after each
	 * handled change. Every field it touches is null-checked, because some may not have been
	 * looked up or may have been cleared.
	 */
	@Override
	void bindFields() {
		if(edittext_preference_user_sig != null)
		{
		  // The signature falls back to the settings_mail_signature string and is trimmed before
		  // it is shown.
		  String sig = prefs.getString("edittext_preference_user_sig", getResources().getString(R.string.settings_mail_signature)).trim();
		  edittext_preference_user_sig.setText(sig);
		}

		if (pref_trunc_size != null){
			pref_trunc_size.setSummary(getResources().getString(R.string.settings_mail_truncate)
					+ " " + pref_trunc_size.getEntry());
		}

		if (pref_email_format != null)
		{
			pref_email_format.setSummary(pref_email_format.getEntry());
		}

		if (long_quiet_time_weekdays_push_stop != null) {
			long_quiet_time_weekdays_push_stop.setSummary(formatTime(long_quiet_time_weekdays_push_stop));
		}

		if (long_quiet_time_weekdays_push_start != null) {
			long_quiet_time_weekdays_push_start.setSummary(formatTime(long_quiet_time_weekdays_push_start));
		}

		if (list_synchronize != null)
		{
			// Update Synchronize String Array
			list_synchronize.setEntries(Utility.getSynchronizeValues(this));
			list_synchronize.setEntryValues(Utility.getSynchronizeValues(this));

			String autosync_mode = (String) remotePrefs.get("autosync_mode");
			String autosync_interval = (String) remotePrefs.get("autosync_pull_interval");
			// Maps the remote sync state to a list index. PUSH and MANUAL use the index of their
			// own strings; any other mode uses the interval's position in getAutosyncIntervals
			// plus one. Example: an interval at position 2 selects index 3, and an unknown
			// interval gives -1 + 1 = 0. If either remote value is missing, the index stays 0.
			int index = 0;
			if (autosync_mode != null && autosync_interval!=null)
			{
				if (autosync_mode.equals(AutosyncMode.PUSH.name()))
				{
					index = list_synchronize.findIndexOfValue(getString(R.string.autosync_push));
				}
				else if (autosync_mode.equals(AutosyncMode.MANUAL.name()))
				{
					index = list_synchronize.findIndexOfValue(getString(R.string.autosync_manual));
				}
				else
				{
					List<String> list = Utility.getAutosyncIntervals(mApp.getBaseContext());
					index = list.indexOf(autosync_interval) + 1;
				}
			}

			// A failed findIndexOfValue, which returns -1, also falls back to index 0.
			list_synchronize.setValueIndex(index != -1 ? index: 0);
		}
	}

	/**
	 * Only the hour and minute come from the picker; the date is today's, and neither time pattern
	 * shows it.
	 */
	private String formatTime(TimePickerPreference p)
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, p.getHour());
        c.set(Calendar.MINUTE, p.getMinute());
        return mTimeFormat.format(c.getTime());
    }


	/**
	 * Sub-screens get a light window background when their dialog exists. The OOF and default-from
	 * branches run a side action (starting VacationReplyPreferencesActivity, or calling
	 * retrieveSettings(2)) and still reach the superclass handler, because the only else belongs
	 * to the folders check. The folders entry, matched by its title text, opens FolderList and
	 * returns true without calling the superclass.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean retval = true;

        if (preference instanceof PreferenceScreen)
        {
            PreferenceScreen subPreferenceScreen = (PreferenceScreen) preference;
            Dialog psDialog = subPreferenceScreen.getDialog();
            if (psDialog != null)
            {
                // Change background from transparent to white after click a subscreen
                psDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);

            }
        }

		if (preference.getKey() != null && preference.getKey().equalsIgnoreCase("screen_email_account_oof_settings"))
		{
			Intent intent = new Intent(mApp, VacationReplyPreferencesActivity.class);
			intent.putExtra("account_id", mAccountId);
			startActivity(intent);
		}

		if (preference.getKey() != null && preference.getKey().equalsIgnoreCase("email_default_from_address"))
		{
			mApi.getAccount(mAccountId).retrieveSettings(2);
		}

		if (preference.getTitle() != null
		&& getString(R.string.prefs_mail_folders).equalsIgnoreCase(preference.getTitle().toString()))
		{
		    Intent intent = new Intent(this, FolderList.class);
            intent.putExtra("account_id", mAccountId);
            intent.putExtra("settings_mode", 1);
            intent.putExtra("account_type", mAccountType);
            startActivity(intent);
		}
        else
		{
		    retval = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return retval;
	}


	/**
	 * Keys outside SUPPORTED_KEYS return at once, without calling bindFields. Every other path
	 * ends in bindFields, and supported keys that have no branch here go to the superclass.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		boolean found = false;
		for ( String k : SUPPORTED_KEYS )
		{
			if (k.equals(key))
			{
				found = true; break;
			}
		}

		if ( !found )
		{
			Z7Logger.w(TAG, "onSharedPreferenceChanged :" + key + " not found!");
			return;
		}
		else if ( key.equals("checkbox_use_sig_new_emails") )
		{
			Z7Logger.d(TAG, "onSharedPreferenceChanged :" + key );

			boolean newValue = sharedPreferences.getBoolean(key, false);
			updateChangeList(key, getRemoteBooleanPreference(key), newValue);

			// Turning the new-email signature off also records and stores false for the
			// reply/forward signature, unchecks that checkbox and disables it. Turning it on only
			// lifts the dependency and leaves the reply/forward value as it was.
			if (!newValue)
			{
	            updateChangeList("checkbox_use_sig_rep_or_fwd", getRemoteBooleanPreference("checkbox_use_sig_rep_or_fwd"), newValue);
                if (remotePrefs != null)
                {
                     remotePrefs.put("checkbox_use_sig_rep_or_fwd", newValue);
                }

	            checkbox_use_sig_rep_or_fwd.setChecked(false);
                addDisableReason(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", DisableReason.DEPENDENCY);
			}
			else
			{
                removeDisableReason(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", DisableReason.DEPENDENCY);
			}

			if (remotePrefs != null)
			{
			    remotePrefs.put(key, newValue);
			}
		}
		else if ( key.startsWith(KEY_PREFIX_checkbox_weekend) )
		{
        	// A day that is checked while the other six are already checked is reverted: false is
        	// committed for this key and the checkbox is unchecked, so at least one day stays
        	// unchecked. Example: with Monday to Saturday checked, checking Sunday gives
        	// weekendDays 6, so Sunday is reset.
        	boolean selected = sharedPreferences.getBoolean(key, false);
            if (selected)
            {
                int weekendDays = 0;
                // count the other days already marked as weekend
                for (WeekdaysPattern.WeekDays day : WeekdaysPattern.WeekDays.values())
                {
                    String key2 = getKeyForDay(day);
                    if (!key2.equals(key))
                    {
                        if (prefs.getBoolean(key2, false))
                        {
                            weekendDays+=1;
                        }
                    }
                }
                if (weekendDays==6) // we've reached all seven days off
                {
                    sharedPreferences.edit().putBoolean(key, false).commit();

                    CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference(key);
                    cb.setChecked(false);
                }
            }

            // The new pattern sets each day whose checkbox is unchecked, so with Saturday and
            // Sunday checked it holds Monday to Friday. The old remote Integer is recorded as the
            // previous value before remotePrefs is overwritten.
            WeekdaysPattern wp = new WeekdaysPattern();
            for (WeekdaysPattern.WeekDays day : WeekdaysPattern.WeekDays.values())
            {
                if (!prefs.getBoolean(getKeyForDay(day), false))
                {
                    wp.setDay(day);
                }
            }
            int newPushWeekdays = wp.getWeekDays();
            // set prefs
            updateChangeList("push_weekdays", ((Integer)remotePrefs.get("push_weekdays")).intValue(), newPushWeekdays);
            remotePrefs.put("push_weekdays", newPushWeekdays);

		}
	    else if (key.equals("autosync_mode")){
	        // Turns the selected list value back into a mode and an interval. The push and manual
	        // strings give PUSH and MANUAL with an empty interval; any other value is PULL, with
	        // the interval at its list position minus one. Example: a value at index 3 uses
	        // getAutosyncIntervals().get(2).
	        AutosyncMode mode = AutosyncMode.PUSH;
	        String autosyncInterval="";
	        String value = list_synchronize.getValue();
	        if (value.equals(getString(R.string.autosync_push)))
	        {
	            mode = AutosyncMode.PUSH;
	        }
	        else if (value.equals(getString(R.string.autosync_manual)))
	        {
	            mode = AutosyncMode.MANUAL;
	        }
	        else
	        {
	            mode = AutosyncMode.PULL;
	            int pos = list_synchronize.findIndexOfValue(value);
	          List<String> list = Utility.getAutosyncIntervals(mApp.getBaseContext());
	            autosyncInterval = list.get(pos - 1);
	        }

	        {
	      // A missing remote value counts as an empty string in the change record. Mode and
	      // interval are both recorded and written, even when only one of them changed.
	      String oldAutosyncMode = (String) remotePrefs.get("autosync_mode");
          if (oldAutosyncMode == null) {
            oldAutosyncMode = "";
          }

	      updateChangeList("autosync_mode", oldAutosyncMode, mode.name());

          remotePrefs.put("autosync_mode", mode.name());
	        }
	        {
	          String oldAutosyncInterval = (String) remotePrefs.get("autosync_pull_interval");
	          if (oldAutosyncInterval == null) {
	            oldAutosyncInterval = "";
            }
	          updateChangeList("autosync_pull_interval", oldAutosyncInterval, autosyncInterval);

	          remotePrefs.put("autosync_pull_interval", autosyncInterval);
	        }
	    }
	    else if (key.equals("checkbox_sync_enabled"))
        {
	        // Pauses or resumes the account directly according to the checkbox; this branch adds
	        // nothing to the change list.
	        ClientAccount caccount = mApi.getAccount(mAccountId);
	        if (caccount!=null)
	        {
	            if (checkbox_sync_enabled.isChecked())
	            {
	                caccount.resume();
	            }
	            else
	            {
	                caccount.pause();
	            }
	        }
        }
		else
		{
			super.onSharedPreferenceChanged(sharedPreferences, key);
		}

		bindFields();
	}

	/**
	 * After the superclass setup, an id above 0 whose remotePrefs lacks
	 * checkbox_use_sig_rep_or_fwd causes false to be committed to local prefs for that key.
	 */
	@Override
	public void initPreferences(int id)
	{
		super.initPreferences(id);

		if ((id > 0) && (remotePrefs != null) && !remotePrefs.containsKey("checkbox_use_sig_rep_or_fwd"))
		{
		    prefs.edit().putBoolean("checkbox_use_sig_rep_or_fwd", false).commit();
		    Z7Logger.v(TAG, "Key:checkbox_use_sig_rep_or_fwd B:false");
		}
	}

	/**
	 * Inserts an object into an array.
	 * @param src the source array
	 * @param dest the destination array; must be 1 size greater than the
	 * source, as an item will be inserted into it
	 * @param obj the item to insert
	 * @param pos the position to insert it into
	 */
	public static void insertObjectIntoArray(Object[] src, Object[] dest,
			Object obj, int pos) {
		// Example: src {a, b, c}, obj x and pos 1 give dest {a, x, b, c}. pos may range from 0 to
		// src.length, and the second copy moves the remaining src.length - pos elements one slot
		// to the right.
		System.arraycopy(src, 0, dest, 0, pos);
		System.arraycopy(src, pos, dest, pos+1, src.length-pos);
		dest[pos] = obj;
	}


    /**
     * Returns false, so the preference still does its default click handling after the text is
     * selected and the keyboard is shown.
     */
    public boolean onPreferenceClick(Preference p) {
        if (p == edittext_preference_user_sig)
        {
            edittext_preference_user_sig.getEditText().selectAll();
        }
        if(p instanceof CustomEditTextPreference) {
        	Utility.showSoftKeyboard(((CustomEditTextPreference)p).getEditText(), this);
        }
        return false;
    }

	/**
	 * MON is handled by the default branch, so any day not listed here maps to the Monday key.
	 */
	public static final String getKeyForDay(WeekdaysPattern.WeekDays day)
	{
		switch (day)
		{
			case SUN:
				return KEY_checkbox_weekend_sun;
			case TUE:
				return KEY_checkbox_weekend_tue;
			case WED:
				return KEY_checkbox_weekend_wed;
			case THU:
				return KEY_checkbox_weekend_thu;
			case FRI:
				return KEY_checkbox_weekend_fri;
			case SAT:
				return KEY_checkbox_weekend_sat;
			default:
				return KEY_checkbox_weekend_mon;
		}
	}

	/**
	 * Override toggleSetting to expand the push_weekdays setting into
	 * the checkbox of each day.
	 *
	 * @param ps
	 * @param settingKey
	 * @param enabled
	 */
	@Override
	public void toggleSetting(PreferenceScreen ps, String settingKey,
			boolean enabled) {

		// Because startsWith is used, any key beginning with weekend_days is expanded into the key
		// of each day from getKeyForDay, and each key is passed to the superclass with the same
		// enabled flag.
		if (settingKey.startsWith("weekend_days")) {
			for (WeekdaysPattern.WeekDays day : WeekdaysPattern.WeekDays.values()) {
				// set state for each day
				super.toggleSetting(ps, getKeyForDay(day), enabled);
			}
		} else {
			super.toggleSetting(ps, settingKey, enabled);
		}
	}

    /**
     * The weekend switch gates the whole weekend_days group, which is the key that toggleSetting
     * expands into the day checkboxes.
     */
    private void updateQuietTimeWeekends(PreferenceScreen p, boolean checked)
    {
        if (checked)
        {
            removeDisableReason(p, "weekend_days", DisableReason.DEPENDENCY);
        }
        else
        {
            addDisableReason(p, "weekend_days", DisableReason.DEPENDENCY);
        }
    }

    /**
     * Both quiet-time pickers share one switch, and the same DEPENDENCY reason is added to or
     * removed from each of them.
     */
    private void updateQuietTimeNights(PreferenceScreen p, boolean checked)
    {
        if (checked)
        {
            removeDisableReason(p, "long_quiet_time_weekdays_push_start", DisableReason.DEPENDENCY);
            removeDisableReason(p, "long_quiet_time_weekdays_push_stop", DisableReason.DEPENDENCY);
        }
        else
        {
            addDisableReason(p, "long_quiet_time_weekdays_push_start", DisableReason.DEPENDENCY);
            addDisableReason(p, "long_quiet_time_weekdays_push_stop", DisableReason.DEPENDENCY);
        }
    }

    /**
     * The receiver registered here for both completion actions is unregistered only in onDestroy,
     * so it stays registered while the activity is stopped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	mClient = mApp.getServiceClient();
    	isAppLockable = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnorel.Z7.RESET_ACCOUNT_DATA_COMPLETED");
        filter.addAction("com.selnorel.Z7.REMOVE_ACCOUNT_DATA_COMPLETED");
        registerReceiver(mResetDataProgressBroadcastReceiver, filter);
    }



	/**
	 * Callback id 80 is detached here and attached again in onStart, so attaching and detaching
	 * stay paired across repeated start and stop cycles.
	 */
	@Override
    protected void onStop()
    {
        super.onStop();
        mClient.unRegisterCallback(80, mHandler);
    }

	@Override
    protected void onStart()
    {
        super.onStart();
        mClient.registerCallback(80, mHandler);
	}

	/**
	 * Before the superclass pause handling, a change to any of the three vacation-reply keys sets
	 * oof_dirty_flag to true, both in the change list and in remotePrefs.
	 */
	@Override
	protected void onPause()
	{
	  String [] keys = new String [] { "checkbox_oof_only_reply_to_contacts", "checkbox_oof_state", "oof_reply_message" };

	  if (hasSettingsChanged(keys))
	  {
	    updateChangeList("oof_dirty_flag", getRemoteBooleanPreference("oof_dirty_flag"), true);
	    if (remotePrefs != null)
	    {
          remotePrefs.put("oof_dirty_flag", true);
	    }
	  }

	  super.onPause();
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mResetDataProgressBroadcastReceiver);
        Z7Logger.d(TAG, "onDestroy");
    }

    /**
     * Acts only while the default-from dialog is showing and the intent carries alias_list. A
     * non-zero error_code shows an error and stops the progress animation. Otherwise the semicolon
     * list, or the account's own address when the list is empty, is split the same way as in
     * initPreferencesScreen, and the result becomes the dialog's entries and values.
     */
    @Override
    void updateFields(Intent intent)
    {
        if (default_from_addr != null)
        {
            Dialog dialog = default_from_addr.getDialog();
			if (dialog!=null && dialog.isShowing() && intent.hasExtra("alias_list"))
            {
                int errorCode =	intent.getIntExtra("error_code", 0);
                if (errorCode != 0)
                {
                    showErrorMessage(errorCode,null,false);
					default_from_addr.stopProgressAnimation();
                }
                else
                {
					default_from_addr.stopProgressAnimation();
					ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, this);
					String emailAddressesStr = intent.getStringExtra("alias_list");
					if (TextUtils.isEmpty(emailAddressesStr)) {
						emailAddressesStr = adapter.getEmailAddress();
					}

					StringTokenizer stokenizer = new StringTokenizer(emailAddressesStr,";");
					List<String> emailAddresses = new ArrayList<String>();
					while (stokenizer.hasMoreTokens())
					{
						String token = stokenizer.nextToken();
						if (token != null && token.length()> 0) {
							emailAddresses.add(token);
						}
					}
					String address[] = emailAddresses.toArray(new String[emailAddresses.size()]);

					default_from_addr.updateEntries(address, address);
                }
            }
        }
    }

}
