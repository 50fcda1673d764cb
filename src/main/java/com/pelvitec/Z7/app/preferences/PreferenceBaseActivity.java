/*
 * Shows and edits the stored settings of one account, or the global settings when the account id
 * is 0, through a preference screen that subclasses build. onCreate resolves the account, then
 * initPreferences copies the database-cached settings into the default SharedPreferences, guessing
 * each value's type from its key name. While resumed, every local change is compared with the
 * cached value and recorded as an original/new pair. onPause sends the pending new values to the
 * account or the system manager. A broadcast receiver and a connection listener close the screen
 * when the account is removed or the client is wiped, and any key, touch or trackball input
 * restarts the app-lock timer when isAppLockable is set.
 */
package com.pelvitec.Z7.app.preferences;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.am.AccountManagementHelper;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.shared.Z7DBPreference;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public abstract class PreferenceBaseActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityPreferenceRunner {
	public static final String TAG = "PreferenceBaseActivity";
	/**
	 * Pending edits as key to {original value, latest value}; an entry exists only while the two
	 * differ, and the map is cleared after onPause commits it.
	 */
	private HashMap<String, Object[]> changedPrefs = new HashMap<String, Object[]>();
	// Tracker for any preference that should be disabled
	private Hashtable<String, Vector<DisableReason>> mDisabledPreferences = new Hashtable<String, Vector<DisableReason>>();
	
	/**
	 * Local mirror that the preference widgets write to; assigned in onCreate before
	 * initPreferences fills it.
	 */
	SharedPreferences prefs;

	/**
	 * Snapshot of the database-cached settings, loaded in initPreferences and kept current by
	 * onSharedPreferenceChanged; null until then, and the getters below treat null as "not set".
	 */
	Map<String, Object> remotePrefs;

	/**
	 * 0 selects the global settings (system manager and global cache); a positive value selects
	 * one account.
	 */
	protected int mAccountId;
	protected String mAccountType;
	protected boolean mIsFromExternal = false;
	protected Account account;
	protected boolean isAppLockable = false;
	protected ClientApplication mApp;
	protected ActivityApiResolver mApi;

	/**
	 * Set only when onCreate gets as far as registering mReceiver, so onDestroy does not
	 * unregister after an early finish().
	 */
	private boolean isReceiverRegistered = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A wipe passes 0, which accountRemoved treats as matching every account.
			if (intent.getAction().equals("com.selnorel.Z7.DATA_WIPED")) {
				accountRemoved(0);
			} else if (intent.getAction().equals("com.selnorel.Z7.SETTING_SYNC_COMPLETED")) {
				int id = intent.getIntExtra("account_id", -1);
				// Only sync results for this screen's account refresh the fields; -1 means the
				// extra was missing.
				if(id != -1 && id == mAccountId)
					updateFields(intent);
			} else if (intent.getAction().equals("com.selnorel.Z7.REMOVE_ACCOUNT_DATA_COMPLETED")) {
				int id = intent.getIntExtra("account_id", -1);
				accountRemoved(id);
			}
		}
	};

	void updateFields(Intent intent) {
		// derived classes that need to update the UI when the settings change should override this
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
    	boolean accountFound = false;
		
		mApp = (ClientApplication) getApplication();
		mApi = mApp.getApiResolver(this);

		if (extras != null) {
			// With no "account_id" extra the id defaults to 0, the global settings.
			mAccountId = getIntent().getIntExtra("account_id", 0);
			mAccountType = extras.getString("am_type");
			// An Account object in the extras marks a launch from outside the app; its id is
			// looked up, and a non-positive id ends the activity before anything is registered.
			if (extras.containsKey("account")) {
				mIsFromExternal = true;
				account = (Account) extras.get("account");
				AccountManagementHelper amhVersion = AccountManagementHelper.get(this);
				mAccountId = amhVersion.getAccountId(account);
				if(mAccountId>0) {
					accountFound = true; 
				}
				if(!accountFound) {
					Z7Logger.e(TAG,"account id not found for " + account);
					finish();
					return;
				}
			} else {
				// Otherwise the Account is resolved from the type and id passed in.
				final AccountManagementHelper amh = AccountManagementHelper.get(this);
				account = amh.getAccountById(mAccountType, mAccountId);
			}
		}
		
		ClientAccount clientAcc = mApi.getAccount(mAccountId);
		
		// A real account that is missing or being removed cannot have its settings edited
		if(mAccountId > 0 && (clientAcc == null || clientAcc.isRemoving())) {
			// if account doesn't exist then show a toast
			if (clientAcc == null) {
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.lockplugin_error_email_accounts_deleted_dialog_title), Toast.LENGTH_LONG);
				toast.show();
			}
			// Finishing here skips the receiver registration, which is why isReceiverRegistered
			// stays false.
			finish();
		} else {

			Z7Logger.i(TAG, "onCreate(), accountId="+mAccountId+", isFromExternal="+mIsFromExternal);
			int microCus = getResources().getInteger(R.integer.microsoft_customization);
			ResourceHelper resourceHelper = null;
			if(microCus == 1) {
				resourceHelper = new ResourceHelper(getResources());
				resourceHelper.getEmailIspImage("eas");
			}
			// The screen must exist before initPreferences, because toggleForcedSettings looks
			// keys up in getPreferenceScreen().
			addPreferencesScreen();
	
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
			initPreferences(mAccountId);
	
			// Intents to listen to.
			final IntentFilter filter = new IntentFilter();
	        filter.addAction("com.selnorel.Z7.ACCOUNT_REMOVED");
			filter.addAction("com.selnorel.Z7.DATA_WIPED");
			filter.addAction("com.selnorel.Z7.SETTING_SYNC_COMPLETED");
			filter.addAction("com.selnorel.Z7.REMOVE_ACCOUNT_DATA_COMPLETED");
			// Registered last, so only a fully initialised screen reacts to removal or sync
			// broadcasts.
			registerReceiver(mReceiver, filter);
			isReceiverRegistered = true;
		}
	}
	
	/**
	 * An id of 0 matches any account. Setting isAccountRemoved makes hasChangedPrefs false, so the
	 * following onPause does not send settings for a removed account; the caller receives
	 * "account_removed" in the result.
	 */
	protected void accountRemoved(int accountId) {
		if(accountId == mAccountId || accountId == 0) {
			Z7Logger.i(TAG,"Account [" + mAccountId + "] was removed or client was wiped, finishing activity...");
			isAccountRemoved = true;
			Intent returnIntent = new Intent();
			returnIntent.putExtra("account_removed", true);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
	
	protected abstract void addPreferencesScreen();

	/**
	 * Hook run first in initPreferences, before the cached settings are read; empty by default.
	 */
	protected void prepareInitPreferences() {}

	/**
	 * Called after the local preferences are committed and before forced settings are disabled.
	 */
	protected abstract void initPreferencesWithServiceConnected();

	@Override
	protected void onResume() {		
		super.onResume();
		// The change listener is active only between onResume and onPause, so the writes that
		// initPreferences makes from onCreate never create change entries.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// A new listener is made on each resume; onPause unregisters that same instance.
		mAccountRemovalListener = new AccountRemovalListener(mHandler);
		mApp.registerListener(mAccountRemovalListener);
		if (isAppLockable) {
			AppLock.lockActivityIfRequired(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// settings changed
		if (!(this instanceof VacationReplyPreferencesActivity)) {
			if(hasChangedPrefs()) {
				commitChangedPrefs();
				changedPrefs.clear();
			} else {
				Z7Logger.v(TAG,"skipping settingsChanged for no changes to "+mAccountId );
			}
		}

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		mApp.unregisterListener(mAccountRemovalListener);
		if (isAppLockable) {
			AppLock.lockedActivityPaused(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isReceiverRegistered) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Each key, touch or trackball event below restarts the lock timer before normal handling.
		if (isAppLockable) {
			AppLock.restartAppLockTimer(this);
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isAppLockable) {
			AppLock.restartAppLockTimer(this);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (isAppLockable) {
			AppLock.restartAppLockTimer(this);
		}
		return super.onTrackballEvent(event);
	}

	/**
	 * Keeps the very first original across repeated edits. For example, false→true stores
	 * {false,true}; a later true→false compares the kept false with false and drops the entry.
	 * orig must not be null because equals is called on it.
	 */
	protected void updateChangeList(String name, Object orig, Object newValue) {
		Object[] values = changedPrefs.get(name);
		// if the preference in the changed list already, reset the orig value to
		// the one in the list
		if (values != null) {
			changedPrefs.remove(name);
			orig = values[0];
		}

		if (!orig.equals(newValue))
			changedPrefs.put(name, new Object[] { orig, newValue });
	}

	/**
	 * True if any of the given keys has a pending change.
	 */
	protected boolean hasSettingsChanged(String[] prefs) {
		for (int i = 0; i < prefs.length; i++) {
			if (changedPrefs.containsKey(prefs[i]))
				return true;
		}

		return false;
	}

	/**
	 * Sends only the new values; the originals are used for logging only. Id 0 goes to the system
	 * manager, any other id goes to that account.
	 */
	private void settingsChanged(int id, Map<String, Object[]> setting) {
		Z7Logger.v(TAG, "settingsChanged, accountId="+id+", change count="+setting.size());
		HashMap<String, Object> modifiedSettings = new HashMap<String, Object>();
		Z7Logger.v(TAG, "Changed preferences:"+setting);
		for (String key : setting.keySet()) {
			Object[] value = setting.get(key);
			Z7Logger.v(TAG, "Account:"+id+" "+key + " "+value[0]+"=>"+value[1]);
			modifiedSettings.put(key, value[1]);
		}

		if (id == 0) {
			mApp.getSystemManager().updateSettings(modifiedSettings);
		} else {
			ClientAccount acct = mApi.getAccount(id);
			acct.updateSettings(modifiedSettings);
		}
	}

	/**
	 * A missing key or an unloaded snapshot reads as false; the stored value must be a Boolean.
	 */
	protected boolean getRemoteBooleanPreference(String pref) {
		boolean result = false;
		if (remotePrefs != null) {
			Boolean value = (Boolean) remotePrefs.get(pref);
			result = value != null ? value : false;
		}
		return result;
	}
	
	protected String getRemoteStringPreference(String pref) {
		return remotePrefs == null ? null : (String) remotePrefs.get(pref);
	}

	/**
	 * Keys that are not on the screen are ignored.
	 */
	public void toggleSetting(PreferenceScreen ps, String settingKey, boolean on) {
		Preference p = (Preference) ps.findPreference(settingKey);
		if (p != null) {
			Z7Logger.v(TAG, "Toggling: "+settingKey+"/"+p+"/"+p.isEnabled()+"->"+on);
			p.setEnabled(on);
		}
	}
	
	/**
	 * A preference stays disabled while at least one reason is recorded for it.
	 */
	protected enum DisableReason {
		FORCED,
		DEPENDENCY
	}
	
	/**
	 * Each reason is stored at most once per key, and the preference is disabled on every call.
	 */
	public void addDisableReason(PreferenceScreen ps, String preferenceKey, DisableReason reason) {
		if (!mDisabledPreferences.containsKey(preferenceKey)) {
			mDisabledPreferences.put(preferenceKey, new Vector<DisableReason>());
		}
		
		Vector<DisableReason> v = mDisabledPreferences.get(preferenceKey);
		if (!v.contains(reason)) {
			v.add(reason);
		} 
		
		toggleSetting(ps, preferenceKey, false);
	}
	
	/**
	 * The preference is enabled again only when its last reason goes. For example, with FORCED and
	 * DEPENDENCY recorded, removing FORCED leaves it disabled. Keys with no recorded reasons are
	 * left as they are.
	 */
	public void removeDisableReason(PreferenceScreen ps, String preferenceKey, DisableReason reason) {
		if (mDisabledPreferences.containsKey(preferenceKey)) {
			Vector<DisableReason> v = mDisabledPreferences.get(preferenceKey);
			while(v.contains(reason)) {
				v.remove(reason);
			}

			if (v.size() == 0) {
				toggleSetting(ps, preferenceKey, true);
				mDisabledPreferences.remove(preferenceKey);
			}
		}
	}
	
	private void toggleForcedSettings(PreferenceScreen ps) {
		if(ps != null) {
			Map<String, ?> ms =
				ps.getPreferenceManager().getSharedPreferences().getAll();
			Z7DBSharedPreferences prefs;
			if (mAccountId == 0)
				prefs = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this);
			else
				prefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mAccountId);
			
			// For each key in the screen's preferences, bit 1 of the cached flags decides the
			// FORCED reason: flags 3 gives 3&1=1 (disabled), flags 2 gives 0 (reason removed).
			// Keys missing from the cache are left untouched.
			Map<String, Z7DBPreference> cached = prefs.getAllPreferences();
			for (String s : ms.keySet()) {
				 Z7DBPreference v = cached.get(s);
				 if (v != null) {
					 // flag bit 1 marks a setting forced by policy
					 if ((v.flags & 1) == 0) {
						 removeDisableReason(ps, s, DisableReason.FORCED);
					 } else {
						 addDisableReason(ps, s, DisableReason.FORCED);
					 }
				 }
			}
		}
	}

	/**
	 * mAccountId chooses which cache is loaded; the accountId argument only controls whether the
	 * two account defaults below are written.
	 */
	public void initPreferences(int accountId) {
		prepareInitPreferences();

		if (mAccountId > 0) {
			remotePrefs = (Map<String, Object>) Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mAccountId)
			.getAll();
		} else {
			remotePrefs = (Map<String, Object>) Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getAll();
		}

		if (remotePrefs != null && remotePrefs.size() == 0) {
			Z7Logger.w(TAG, " Remote Prefs. Size 0 !");
		}
		
		Z7Logger.w(TAG, "----initPreferences(). remotePrefs="+remotePrefs.size());

		SharedPreferences.Editor editor = prefs.edit();
		// The boolean test runs first, so a key such as "long_checkbox" is stored as a boolean;
		// anything matching no rule is stored as its toString() text.
		for (Map.Entry<String, ?> entry : remotePrefs.entrySet()) {
			Z7Logger.v(TAG+".Preference", "Found preference "+entry.getKey()+" with value "+entry.getValue());
			String property = entry.getKey();
			Object value = entry.getValue();

			 if (isBoolean(property)) {
				editor.putBoolean(property,
						getBooleanValue(value));
				Z7Logger.v(TAG, "Key:"+property+" B:"+value);
			} else if (isLong(property)) {
				editor.putLong(property, getLongValue(property, value));
				Z7Logger.v(TAG, "Key:"+property+" L:"+value);
			} else if(isInt(property)) {
				editor.putInt(property, getIntegerValue(property, value));
				Z7Logger.v(TAG, "Key's Flag: "+property+" = "+value);
			} else {
				editor.putString(property, value.toString());
				Z7Logger.v(TAG, "Key:"+property+" S:"+value);
			}
		}

		// Initialize the 'Use sig rep or fwd' if it is absent
		if ((accountId > 0) && (!remotePrefs.containsKey("checkbox_use_sig_rep_or_fwd"))) {
			editor.putBoolean("checkbox_use_sig_rep_or_fwd", false);
			Z7Logger.v(TAG, "Key:"+"checkbox_use_sig_rep_or_fwd"+" B:"+false);
		}

		// Initialize the email signature
		if ((accountId > 0) && (!remotePrefs.containsKey("edittext_preference_user_sig"))) {
			editor.putString("edittext_preference_user_sig", getResources().getString(R.string.settings_mail_signature));
			Z7Logger.v(TAG, "Key:"+"edittext_preference_user_sig"+" was absent.");

		}
		// Written in one synchronous commit before the subclass hook reads the preferences.
		editor.commit();

		initPreferencesWithServiceConnected();
		
		// Toggle forced settings
		toggleForcedSettings(getPreferenceScreen());
		
	}
	
	/**
	 * A Number is converted directly and anything else is parsed from its text. Null or unparsable
	 * text gives 0; for example "abc" logs a warning and returns 0.
	 */
	private long getLongValue(String property, Object value) {
		long value2= 0;
		if(value != null){
			if(value instanceof Number){
				value2 = ((Number) value).longValue();
			}else {
				try {
					value2 = Long.valueOf(value.toString());
				} catch (NumberFormatException e) {
					Z7Logger.w(TAG, "Key "+property+" has invalid long value: "+value);
				}
			}
		}
		return value2;
	}

	/**
	 * Non-Boolean values are parsed from text, so "TRUE" or "true" give true and any other text
	 * gives false.
	 */
	private boolean getBooleanValue(Object value) {
		return value == null
		? false
				: value instanceof Boolean
				? ((Boolean) value).booleanValue()
						: Boolean.valueOf(value.toString()).booleanValue();
	}		

	/**
	 * Same rules as getLongValue; a Number outside int range is narrowed by intValue().
	 */
	private int getIntegerValue(String property, Object value) {
		int value2 = 0;
		if(value != null) {
			if(value instanceof Number) {
				value2=((Number) value).intValue();
			} else {
				try {
					value2= Integer.valueOf(value.toString());
				} catch(NumberFormatException e) {
					Z7Logger.w(TAG, "Key "+property+" has invalid int value: "+value);
				}
			}
		}
		return value2;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Z7Logger.d(TAG, "onSharedPreferenceChanged :"+key);
		if(remotePrefs != null) {
			Object object = remotePrefs.get(key);
			Object newObject = null;
	
			// These two keys match no type rule, so initPreferences stores them as text; here the
			// text is parsed and tracked as an Integer.
			if("pref_trunc_size".equals(key) || "pref_truc_time".equals(key)) {
				newObject = Integer.valueOf(sharedPreferences.getString(key, "0"));
				updateChangeList(key, getIntegerValue(key, object), newObject);
				remotePrefs.put(key,newObject);
			}  else if (isBoolean(key)) {
				newObject = new Boolean(sharedPreferences.getBoolean(key, false));
				// Keys treated as boolean must belong to a CheckBoxPreference on this screen; its
				// check state is updated to match the stored value.
				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(key);
				cbp.setChecked((Boolean) newObject);
				updateChangeList(key, getBooleanValue(object), newObject);
				remotePrefs.put(key, newObject);
	        } else if(isInt(key)) {
				newObject = Integer.valueOf(sharedPreferences.getInt(key, 0));
				updateChangeList(key, getIntegerValue(key, object), newObject);
				remotePrefs.put(key,newObject);
			} else if(isLong(key)) {
				newObject = Long.valueOf(sharedPreferences.getLong(key, 0));
				updateChangeList(key, getLongValue(key, object), newObject);
				remotePrefs.put(key, newObject);
			}  else {
				newObject = sharedPreferences.getString(key, "");
				updateChangeList(key, getStringValue(object), newObject);
				remotePrefs.put(key, newObject);
			} 
		}
		bindFields();
	}

	/**
	 * Subclasses refresh their displayed values here after every change.
	 */
	abstract void bindFields();

	private boolean isAccountRemoved = false;
	private final Handler mHandler = new Handler();
	private AccountRemovalListener mAccountRemovalListener;
	/**
	 * Delivers system callbacks through mHandler; an account-removed event carries the removed
	 * account id in "result", and other events are ignored.
	 */
	private class AccountRemovalListener extends Z7ConnectionListener {
		public AccountRemovalListener(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onCallback(Bundle payload) {
			Z7ServiceConstants.SystemCallbackType cbtype = Z7ServiceConstants.SystemCallbackType.fromId(payload.getInt("event-id"));
			
			if (cbtype == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED) {
				accountRemoved(payload.getInt("result"));
			}
		}
	}

	/**
	 * Null becomes an empty string, matching the "" default used when reading the new value.
	 */
	private String getStringValue(Object object) {
		return object == null
		? ""
				: object instanceof String
				? (String) object
						: String.valueOf(object);
	}

	// The preference type is inferred from the key name
	private boolean isInt(String property) {
		// Suffix match is exact and case-sensitive.
		return property.endsWith("_INTEGER");
	}

	private boolean isLong(String property) {
		return property.startsWith("long");
	}

	private boolean isBoolean(String property) {
		// Either substring anywhere in the key makes it boolean.
		return property.contains("checkbox") || property.contains("_BOOLEAN");
	}

    /**
     * Holds one callback; onActivityResult clears it after the first delivery.
     */
    private ActivityPreferenceCallback mActivityPreferenceCallback;
    
    @Override
    public void registerActivityResultCallback(ActivityPreferenceCallback callback) {
        mActivityPreferenceCallback = callback;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Z7Logger.d(TAG,"Received activity result req:"+requestCode+" res:"+resultCode+" data:"+data);
		// For these two request codes a cancelled result sends the user to the home screen and
		// closes this one; all other results go to the registered callback once, then to the
		// superclass.
		if (requestCode == 24051 || requestCode == 24052) {
			if (resultCode == RESULT_CANCELED) {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				startActivity(home);
				finish();
			}
		} else {
		    if (mActivityPreferenceCallback != null) {
		        mActivityPreferenceCallback.onActivityPreferenceFinished(resultCode, data);
		        mActivityPreferenceCallback = null;
		    }
            super.onActivityResult(requestCode, resultCode, data);   
		}
	}
	
	protected void clearChangedPrefs() {
		if(!changedPrefs.isEmpty())
			changedPrefs.clear();
	}

	/**
	 * False after the account was removed, even if edits are pending.
	 */
	protected boolean hasChangedPrefs() {
		return !changedPrefs.isEmpty() && !isAccountRemoved;
	}

	protected void commitChangedPrefs() {
		settingsChanged(mAccountId, changedPrefs);
	}
	
	/**
	 * Reason 0 means no error, and nothing is shown. Each listed code picks its message and any
	 * other code gets the generic one. With discard set, a revert prompt is appended and a yes/no
	 * dialog calls revertListener.
	 */
	protected void showErrorMessage(int reason, DialogInterface.OnClickListener revertListener, boolean discard) {
		if (reason != 0) {
			String errorMsg;
			switch(reason) {
			case 42:
				errorMsg = getText(R.string.error_setting_response_access_denied).toString();
				break;
			case 7:
				errorMsg = getText(R.string.connection_failure).toString();
				break;
			case 45:
				errorMsg = getText(R.string.error_setting_response_conflicting_arguments).toString();
				break;
			case 46:
				errorMsg = getText(R.string.error_setting_response_denied_by_policy).toString();
				break;
			case 44:
				errorMsg = getText(R.string.error_setting_response_invalid_arguments).toString();
				break;
			case 41:
				errorMsg = getText(R.string.error_setting_response_protocol_error).toString();
				break;
			case 43:
				errorMsg = getText(R.string.error_setting_response_server_unavailable).toString();
				break;
			default:
				errorMsg = getText(R.string.general_unknown_error_msg_text).toString();
			}
					
			if (discard)
				errorMsg += " "+getText(R.string.discard_setting_change).toString();
			
			if (discard)
				Utility.getSimpleTitleTextAlertDialog(this,
						getText(R.string.general_error_text).toString(), 
						errorMsg,
						R.string.button_yes,
						R.string.button_no,
						revertListener,
						discard).show();
			else 
				Utility.getSimpleTitleTextAlertDialog(this,
						getText(R.string.general_error_text).toString(), 
						errorMsg,
						revertListener,
						discard).show();
		}
	}	

}
