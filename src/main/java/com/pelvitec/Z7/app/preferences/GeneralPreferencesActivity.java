/*
 * Builds the general settings screen from an XML resource and fills its list and checkbox
 * preferences from the inherited remotePrefs map and from local shared preferences. Some entries
 * are removed depending on device support and integer resources. After the lookups,
 * initPreferencesWithServiceConnected calls bindFields, which writes the summaries for log level,
 * encoding and theme and trims the encoding list to charsets the runtime supports. The app lock
 * checkbox goes through dependencyListener, which refuses the change with a dialog, clears the
 * password, or starts password selection; the result of that selection comes back through
 * onActivityResult. onResume re-checks the accessibility state to lock or unlock the conversation
 * mode checkbox.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppLockPasswordSelection;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.widget.prefs.CustomListPreference;
import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.Z7Logger;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class GeneralPreferencesActivity extends PreferenceBaseActivity implements PreferenceConstants.GeneralPreferences {

    public static String TAG = GeneralPreferencesActivity.class.getSimpleName();

    // General section.
    PreferenceScreen preference_screen_quiet_time;
    /**
     * Filled with parallel charset name and value arrays in initPreferencesWithServiceConnected;
     * bindFields later drops any pair whose value the runtime cannot encode.
     */
    CustomListPreference list_encoding;
    /**
     * Its stored values are used as indexes into the theme_names array when bindFields builds the
     * summary.
     */
    CustomListPreference list_theme;
    /**
     * Its value is the log level as a decimal string; "0" disables the send-logs screen.
     */
    CustomListPreference list_log_level;
    CheckBoxPreference checkbox_allow_log_download;
    CheckBoxPreference checkbox_visual;
    CheckBoxPreference checkbox_vibrate;
    /**
     * Bound to the key checkbox_save_attachments_without_file_browser rather than to a key
     * matching its field name.
     */
    CheckBoxPreference checkbox_use_default_attachment_store_path;
    CheckBoxPreference checkbox_email_delete_confirmation;

    PreferenceScreen preference_screen_support_help;

    // SSO password section
    CheckBoxPreference checkbox_app_lock_enable;
    /**
     * Enabled only while an app lock password exists; dependencyListener and onActivityResult both
     * switch it.
     */
    PreferenceScreen preference_screen_change_app_lock_password;

    // Accessibility
    CheckBoxPreference checkbox_use_conversation_mode;
    
    public static final String[] SUPPORTED_KEYS = {
        "checkbox_beep",
        "checkbox_visual",
        "checkbox_vibrate",
        "list_log_level",
        "checkbox_allow_log_download",
        "prefs_support_tools",
        "prefs_email_store_path_settings",
        "edittext_default_path_to_save_attachments",
        "checkbox_save_attachments_without_file_browser",
        "category_app_lock",
        "checkbox_app_lock_enabled",
        "screen_app_lock_change_password",
        "checkbox_email_delete_confirmation",
        "pref_theme"
    };

    /**
     * Request code for AppLockPasswordSelection when it is started from dependencyListener;
     * onActivityResult matches on it to update the app lock controls.
     */
    private static final int REQUEST_CODE_APP_LOCK_SELECT_PASSWORD = 101;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate returns, so any value set during the base onCreate is
        // overwritten.
        isAppLockable=true; // Override

    }
    
    /**
     * Loads the preference screen from its XML resource.
     */
    @Override
    protected void addPreferencesScreen() {
        
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void initPreferences(int account) {

        // The account argument is ignored, and the base class always receives 0.
        super.initPreferences(0);

    }
    
    @Override
    protected void initPreferencesWithServiceConnected() {

        PreferenceScreen prefScreen = getPreferenceScreen();

        // Populate encoding.
        list_encoding = (CustomListPreference)prefScreen.findPreference("pref_encoding");
        // Names and values come from two arrays whose indexes must line up, because bindFields
        // filters them pair by pair.
        list_encoding.setEntries(getResources().getStringArray(R.array.charset_names));
        list_encoding.setEntryValues(getResources().getStringArray(R.array.charset_values));
        
        // Populate theme.
        list_theme = (CustomListPreference)prefScreen.findPreference("pref_theme");
        list_theme.setEntries(getResources().getStringArray(R.array.theme_names));
        list_theme.setEntryValues(getResources().getStringArray(R.array.theme_values));

        list_log_level = (CustomListPreference) prefScreen.findPreference("list_log_level");
        list_log_level.setEntries(getResources().getStringArray(R.array.entryvalues_log_levels_text));
        list_log_level.setEntryValues(getResources().getStringArray(R.array.entryvalues_log_levels_values));

        // The send-logs screen is enabled when the stored level is anything but "0". A null value
        // from remotePrefs also differs from "0", so a missing level leaves the screen enabled.
        final PreferenceScreen preferenceScreenSendLogs = (PreferenceScreen) prefScreen.findPreference("action_support_tools_send_logs");
        final String logLevelValue = (String) remotePrefs.get("list_log_level");
        preferenceScreenSendLogs.setEnabled(!Integer.toString(0).equals(logLevelValue));
        
        // Copies the remote level into the list so that the summary written in bindFields shows
        // the current entry.
        list_log_level.setValue(logLevelValue);

        list_log_level.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference == list_log_level) {
                    try {
                        // newValue is the entry value string; for example "0" becomes level 0 and
                        // disables send-logs. A non-numeric value is only logged and nothing is
                        // applied, but the true returned below still lets the list store it.
                        int level = Integer.parseInt(((String) newValue));
                        Z7Logger.setLogLevel(level);
                        mApp.getSystemManager().setLogLevel(level);
                        preferenceScreenSendLogs.setEnabled(level != 0);
                    }
                    catch (NumberFormatException e) {
                        Z7Logger.e(TAG, e.getMessage(), e);
                    }
                }
                return true;
            }
        });

        checkbox_allow_log_download = (CheckBoxPreference) prefScreen.findPreference("checkbox_allow_log_download");
        
        checkbox_visual= (CheckBoxPreference) prefScreen.findPreference("checkbox_visual");
        checkbox_vibrate = (CheckBoxPreference) prefScreen.findPreference("checkbox_vibrate");

        preference_screen_change_app_lock_password = (PreferenceScreen) prefScreen.findPreference("screen_app_lock_change_password");
        checkbox_app_lock_enable = (CheckBoxPreference) prefScreen.findPreference("checkbox_app_lock_enabled");
        // When app lock is supported, the checkbox mirrors whether a password exists: with no
        // password it is unchecked and the change-password screen is disabled. Otherwise both
        // entries are removed from the root screen.
        if(AppLock.isAppLockSupported(this)){
            checkbox_app_lock_enable.setChecked(AppLock.isAppPasswordPresent(this));
            checkbox_app_lock_enable.setOnPreferenceChangeListener(dependencyListener);
            preference_screen_change_app_lock_password.setEnabled(AppLock.isAppPasswordPresent(this));
        }else{
            // Configure visibility of SSO settings
            CheckBoxPreference applockCheckBox = (CheckBoxPreference) prefScreen.findPreference("checkbox_app_lock_enabled");
            PreferenceScreen applockPreferenceScreen = (PreferenceScreen) prefScreen.findPreference("screen_app_lock_change_password");
            getPreferenceScreen().removePreference(applockCheckBox);
            getPreferenceScreen().removePreference(applockPreferenceScreen);
        }

        
        // Support Tools section.
        Boolean allowLogDownload = (Boolean) remotePrefs.get("checkbox_allow_log_download");
        if(allowLogDownload != null) {
            checkbox_allow_log_download.setChecked(allowLogDownload);
        }

        // Through getPrefValue, a key absent from remotePrefs leaves these boxes unchecked.
        checkbox_visual.setChecked(
                getPrefValue(remotePrefs, "checkbox_visual", false));

        checkbox_vibrate.setChecked(
                getPrefValue(remotePrefs, "checkbox_vibrate", false));

        checkbox_use_default_attachment_store_path = (CheckBoxPreference)prefScreen.findPreference("checkbox_save_attachments_without_file_browser");
        checkbox_use_default_attachment_store_path.setChecked(
                getPrefValue(remotePrefs, "checkbox_save_attachments_without_file_browser", false));
        
        // check the variant to see whether to show help option or not
        if( getResources().getInteger(R.integer.microsoft_customization ) == 1 )
        {
            PreferenceGroup loggingGroup = (PreferenceGroup) findPreference("category_prefs_support_tools_logging");
            if(loggingGroup!=null)
            {
                loggingGroup.removePreference(checkbox_allow_log_download);
            }

            preference_screen_support_help = (PreferenceScreen) prefScreen.findPreference("category_prefs_support_tools_help_screen");
            preference_screen_support_help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The intent is started only when Utility.canLaunchIntent accepts it, and the
                    // click is reported as handled either way.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.getHelpUrl(getBaseContext())));
                    if(Utility.canLaunchIntent(getBaseContext(), myIntent))
                    {
                        startActivity(myIntent);
                    }
                    return true;
                }
                
            });
            
        }
        else
        {
            PreferenceGroup helpGroup = (PreferenceGroup) findPreference("category_prefs_support_tools_help");
            if(helpGroup!=null)
            {
                helpGroup.removeAll();
                PreferenceScreen prefsSupportTools = (PreferenceScreen) findPreference("prefs_support_tools");
                if(prefsSupportTools!=null)
                {
                    prefsSupportTools.removePreference(helpGroup);
                }
            }            
        }
        
        // A ringtone URI that was never stored is seeded from the remote checkbox_beep flag. When
        // the flag is true, the system default notification URI is committed to local shared
        // preferences; when it is false or missing, the key stays unset.
        final String prefRingtoneUri =
                PreferenceManager.getDefaultSharedPreferences(this).getString("pref_ringtone", null);
        Z7Logger.v(TAG, "ringtone uri: " + prefRingtoneUri);
        if (prefRingtoneUri == null) {
                Z7Logger.v(TAG, "ringtone not defined yet. Checking previous default toggle value...");
                final boolean enabledByDefault = getPrefValue(remotePrefs, "checkbox_beep", false);
                Z7Logger.v(TAG, "default audio notifications enabled: " + enabledByDefault);
                if (enabledByDefault) {
                        Z7Logger.v(TAG, "setting default ringtone");
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                        .putString("pref_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()).commit();
                }
        }
        
        final RingtonePreference ringtone = (RingtonePreference) findPreference("pref_ringtone");
        // The listener only logs, and returning true lets the ringtone preference persist the
        // chosen URI.
        ringtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Z7Logger.v(TAG, "ringtone changed to: " + newValue);
                return true;
            }
        });

        checkbox_email_delete_confirmation = (CheckBoxPreference) prefScreen.findPreference("checkbox_email_delete_confirmation");
        Boolean emailDeleteConfirmation = (Boolean) remotePrefs.get("checkbox_email_delete_confirmation");
        if(emailDeleteConfirmation != null) {
            checkbox_email_delete_confirmation.setChecked(emailDeleteConfirmation);
        }

        // When the resource flag is 0, the delete-confirmation checkbox is removed from the
        // general category after its checked state has already been set.
        if(getResources().getInteger(R.integer.email_delete_confirmation_setting) == 0){
            PreferenceCategory generalCategory = (PreferenceCategory) prefScreen.findPreference("category_general");
            generalCategory.removePreference(checkbox_email_delete_confirmation);
        }

        // set the preference for conversation mode
        boolean isUseConversationMode = prefs.getBoolean("checkbox_use_conversation_mode", false);

        //TalkBack/Access support setup
        checkbox_use_conversation_mode = (CheckBoxPreference) prefScreen.findPreference("checkbox_use_conversation_mode");
        // Read from local preferences rather than remotePrefs; onResume may later force it
        // unchecked and disabled when accessibility is on.
        checkbox_use_conversation_mode.setChecked(isUseConversationMode);
 
        // Runs last, after list_log_level, list_encoding and list_theme have been assigned, so
        // bindFields finds them non-null and writes their summaries.
        bindFields();        
    }
    
    /**
     * Returns the Boolean stored under key, or def when the key is absent; for example, a missing
     * "checkbox_vibrate" gives false. A stored value of another type throws ClassCastException.
     */
    private boolean getPrefValue(Map<String, Object> prefs, String key, boolean def) {
        
        Boolean value = (Boolean) prefs.get(key);
        
        if (value != null) {
            return value;
        } else {
            return def;
        }
    }
    
    /**
     * Each block is guarded by a null check because these fields are assigned only in
     * initPreferencesWithServiceConnected.
     */
    @Override
    void bindFields() {

        // General.
        // Log Level
        if(list_log_level != null) {
            // Shows the label of the selected entry instead of its numeric value.
            list_log_level.setSummary(list_log_level.getEntry());
        }
                
        // Encoding.
        if(list_encoding != null) {
            
            String enc = list_encoding.getValue();
            // A value of "auto" is shown together with the charset
            // EmailDataImpl.getAutomaticCharset() returns, giving "label (charset)". The list
            // value must not be null at this point, or equals throws.
            if (enc.equals("auto")) {
                enc = EmailDataImpl.getAutomaticCharset();
            }
            
            list_encoding.setSummary(list_encoding.getEntry() + " (" + enc + ")");
            
            /*
             * Only include supported encodings on the running device.
             */
            // Find the unsupported encodings.
            boolean dirty = false;
            CharSequence entries[] = list_encoding.getEntries();
            CharSequence entryValues[] = list_encoding.getEntryValues();
            List<CharSequence> newEntries = new LinkedList<CharSequence>();
            List<CharSequence> newEntryValues = new LinkedList<CharSequence>();
            // Walks names and values by the same index and keeps a pair when the value is "auto"
            // or Charset.isSupported accepts it. A malformed charset name makes
            // Charset.isSupported throw IllegalCharsetNameException.
            for (int en = 0; en < entries.length; en++) {
                if (entryValues[en].equals("auto") || Charset.isSupported(entryValues[en].toString())) {
                    Z7Logger.v(TAG, "Supports encoding " + entryValues[en]);
                    newEntries.add(entries[en]);
                    newEntryValues.add(entryValues[en]);
                }
                else {
                    Z7Logger.v(TAG, "Does not support encoding " + entryValues[en]);
                    dirty = true;
                }
            }
            
            // Only change the UI if the charset collection was actually changed.
            if (dirty) {
                // Both arrays are replaced together so names and values stay aligned; when nothing
                // was dropped, the original arrays are kept.
                list_encoding.setEntries(newEntries.toArray(new CharSequence[newEntries.size()]));
                list_encoding.setEntryValues(newEntryValues.toArray(new CharSequence[newEntryValues.size()]));
            }
        }
        
        // Theme
        if(list_theme != null) {
            
            // The stored value is parsed as an index into theme_names, so "1" picks the second
            // name. A non-numeric value throws NumberFormatException, and an index past the end
            // throws ArrayIndexOutOfBoundsException. The name then replaces the {0} placeholder in
            // the summary text.
            String theme = getResources().getStringArray(R.array.theme_names)[Integer.valueOf(list_theme.getValue())];
            
            list_theme.setSummary(getResources().getText(R.string.settings_theme_set_summary).toString().replace("{0}", theme));
        }

    }

    /**
     * Acts only on the app lock checkbox. If an account requires the lock, a dialog refuses the
     * change, and both its button and its dismissal re-check the box. Otherwise, turning the box
     * on starts password selection for a result, and turning it off disables change-password and
     * clears the password. The method always returns true, so the new value is stored first and
     * then corrected by the dialog or by onActivityResult.
     */
    private Preference.OnPreferenceChangeListener dependencyListener = new Preference.OnPreferenceChangeListener(){

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if(preference.hasKey() && preference.getKey().compareTo("checkbox_app_lock_enabled")==0){
                if(AppLock.isAppLockedEmailAccountPresent(GeneralPreferencesActivity.this)){
                    // Don't allow to deactivate app lock
                    final CustomAlertDialog dialog = new CustomAlertDialog.Builder(GeneralPreferencesActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.lockplugin_required_by_account_cannot_deactivate))
                            .setNeutralButton(R.string.button_ok, new  DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkbox_app_lock_enable.setChecked(true);
                                }
                            })
                            .create();
                    // Dismissal also re-checks the box, so closing the dialog without pressing its
                    // button still restores the checked state.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            checkbox_app_lock_enable.setChecked(true);
                        }
                        
                    });
                    dialog.show();
                }else{
                    // Allow selection of app lock.
                    boolean requestedAppLockState = (Boolean)newValue;
                    // Start app lock password activity to set or clear password
                    if(requestedAppLockState){
                        // Show password selection screen to define
                        // app lock password.
                        Intent intent = new Intent(GeneralPreferencesActivity.this,AppLockPasswordSelection.class) ;
                        intent.putExtra("extra_launch_type_general_settings", true);
                        // The checkbox is stored as checked at this point, and onActivityResult
                        // unchecks it unless the result is RESULT_OK.
                        GeneralPreferencesActivity.this.startActivityForResult(intent,REQUEST_CODE_APP_LOCK_SELECT_PASSWORD);
                    }else{
                        // Clear application password
                        preference_screen_change_app_lock_password.setEnabled(false);
                        AppLock.clearAppLockPassword(GeneralPreferencesActivity.this);
                    }
                }
            }
            return true;
        }
    };

    
    /**
     * Subscreens get a light background on their dialog window when that dialog exists. Clicks are
     * then matched by title against string resources, ignoring case. Change password and terms of
     * use start their activities and return true without calling super. About shows a dialog and,
     * like every other preference, falls through to the base handling.
     */
    @Override
    public boolean onPreferenceTreeClick(android.preference.PreferenceScreen preferenceScreen, android.preference.Preference preference) {
        
        // Handle screen background in subscreen preferences.
        if( preference instanceof PreferenceScreen) {
            PreferenceScreen subPreferenceScreen = (PreferenceScreen)preference;
            Dialog psDialog = subPreferenceScreen.getDialog();
            if(psDialog != null) {
                psDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
            }
        }
        // Check whether calling the app password selection activity
        boolean returnVal = true;
        if(preference.getTitle()!=null && getString(R.string.settings_app_lock_change_password_title).equalsIgnoreCase(preference.getTitle().toString())){
            Intent intent = new Intent(this, AppLockPasswordSelection.class);
            intent.putExtra("extra_launch_type_change_password", true);
            startActivity(intent);
        }else if(preference.getTitle()!=null && getString(R.string.settings_app_terms_of_use_title).equalsIgnoreCase(preference.getTitle().toString())){
            Intent intent = new Intent(this, TermsPreferencesActivity.class);
            startActivity(intent);
       }else{
            if(preference.getTitle()!=null && getString(R.string.menu_item_about).equalsIgnoreCase(preference.getTitle().toString()) ){
           
                // Show the about dialog
                Dialog aboutDialog = Utility.getAboutDialog(this);
                aboutDialog.show();
           }
            returnVal = super.onPreferenceTreeClick(preferenceScreen, preference);           
        }

        return returnVal;
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.d(TAG, "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data);
        // Handles only the password selection request. RESULT_OK checks the box and enables
        // change-password; any other result, such as a cancel, unchecks the box and disables
        // change-password.
        if (requestCode == GeneralPreferencesActivity.REQUEST_CODE_APP_LOCK_SELECT_PASSWORD){
            // Only enable menu item when password successfully set.
            checkbox_app_lock_enable.setChecked((resultCode == RESULT_OK));
            preference_screen_change_app_lock_password.setEnabled((resultCode == RESULT_OK));
        }else{
            // Results for any other request code go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
        
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a change to the system accessibility state made while the
        // screen was away is applied when it returns.
        CheckAccessibilityService();
    }
    
    private void CheckAccessibilityService() {

        //Check IS ACCESSIBILITY service is enabled?
        //If enabled than disabled Prefered conversation view menu.

        AccessibilityManager accessibilityManager = (AccessibilityManager) (getSystemService(Context.ACCESSIBILITY_SERVICE));

        // When accessibility is enabled, the conversation mode box is forced unchecked and
        // disabled. When it is not, the box is only re-enabled and its checked state is kept.
        if (accessibilityManager.isEnabled()) {
            if(Z7Logger.isLoggable(Level.FINE)){
                Z7Logger.log(Level.FINE, TAG, "Accessibility server is enabled."); 
            }
            checkbox_use_conversation_mode.setChecked(false); //  Update locl preferences
            checkbox_use_conversation_mode.setEnabled(false); //  Disable the setting
        }
        else {
            if(Z7Logger.isLoggable(Level.FINE)){
                Z7Logger.log(Level.FINE, TAG, "Accessibility server is not enabled."); 
            }
            checkbox_use_conversation_mode.setEnabled(true);  // Enable to allow the user to change.
        }
    }
    
}
