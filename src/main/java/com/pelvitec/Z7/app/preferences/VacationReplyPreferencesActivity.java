/*
 * Edits an email account's out-of-office auto-reply: whether it is on, the reply text, and whether
 * to reply only to contacts. onCreate asks the account for its settings after a one-second delay.
 * initPreferencesWithServiceConnected fills the widgets from the shared remotePrefs map, cutting
 * the message to a UTF-8 byte limit. updateFields takes a result Intent, writes its values into
 * remotePrefs, re-enables the screen, and then either shows an error or applies the values.
 * onBackPressed sends pending edits with updateOof and keeps the activity open; a later successful
 * result with is_retrieving_setting false finishes it.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.widget.prefs.CustomCheckBoxPreference;
import com.pelvitec.Z7.app.widget.prefs.CustomEditTextPreference;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.UnsupportedEncodingException;

/**
 * Configuration for vacation reply messages (out of office).
 *
 */
public class VacationReplyPreferencesActivity extends PreferenceBaseActivity implements
        PreferenceConstants.EmailAccountPreferences, Preference.OnPreferenceClickListener {
    /**
     * Log tag used when a changed preference key is not in SUPPORTED_KEYS.
     */
    public static String TAG = VacationReplyPreferencesActivity.class.getSimpleName();
    
    /**
     * Caps the reply message editor at this many visible lines.
     */
    public static final int MAX_EDITTEXT_LINES = 6;
   
    /**
     * The only keys onSharedPreferenceChanged acts on; any other key is logged as a warning and
     * ignored.
     */
    public static final String[] SUPPORTED_KEYS = new String[] {
        "checkbox_oof_state",
        "oof_reply_message",
        "checkbox_oof_only_reply_to_contacts",
        "email_default_from_address"
    };

    /**
     * Taken from getPreferenceScreen in initPreferencesWithServiceConnected and passed to every
     * enable and disable helper afterwards.
     */
    private PreferenceScreen mPreferenceScreen;
    
    /**
     * The three widgets below stay null until initPreferencesWithServiceConnected looks them up,
     * which is why bindFields and updateFields check them for null.
     */
    CustomEditTextPreference mEdittext_oof_reply_message;
    
    CustomCheckBoxPreference mCheckbox_oof_state;
    CheckBoxPreference mCheckbox_oof_only_reply_to_contacts;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Lets the base activity apply its app lock to this screen.
       this.isAppLockable = true;
       Handler mHandler = new Handler();
       //refresh out of office every time we come to the preferences screen.
       mHandler.postDelayed(new Runnable() {

        public void run() {
            // Runs one second after creation on the main thread, so each visit to the screen asks
            // for fresh settings; the argument is passed as given.
            mApi.getAccount(mAccountId).retrieveSettings(1);
            
        }
           
       }, 1000);
       
    }

    
    @Override
    protected void addPreferencesScreen() {
        addPreferencesFromResource(R.xml.oof_preferences);
         
    }

    @Override
    public void initPreferences(int preferenceId) {

        super.initPreferences(preferenceId);
        
        // Disables all three fields so nothing can be edited until a settings result reaches
        // updateFields.
        updateOofScreen(mPreferenceScreen, false);
        
    }
    
    @Override
    protected void initPreferencesWithServiceConnected() {
        mPreferenceScreen = getPreferenceScreen();        
        mEdittext_oof_reply_message = (CustomEditTextPreference)mPreferenceScreen.findPreference("oof_reply_message");
        mEdittext_oof_reply_message.getEditText().setMaxLines(MAX_EDITTEXT_LINES);
        mEdittext_oof_reply_message.setOnPreferenceClickListener(this);
        // The byte limit is set before the text so the editor enforces it from the first edit.
        mEdittext_oof_reply_message.setTextBytesLenLimit(getResources().getInteger(R.integer.oof_reply_message_max_length), R.string.error_setting_oof_reply_message_too_long);
        String message = (String)remotePrefs.get("oof_reply_message");
        if (message != null) {
            byte[] msgBytes;
            try {
                msgBytes = message.getBytes("UTF-8");
                if (msgBytes.length > getResources().getInteger(R.integer.oof_reply_message_max_length)) {
                    // The cut is moved back to the start of a character so that no multi-byte
                    // character is split and the result stays within the byte limit.
                    message = truncateUtf8(msgBytes, getResources().getInteger(R.integer.oof_reply_message_max_length));
                    // Keeps the limit at the server maximum; the truncated text fits within it.
                    mEdittext_oof_reply_message.setTextBytesLenLimit(getResources().getInteger(R.integer.oof_reply_message_max_length), R.string.error_setting_oof_reply_message_too_long);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
        } 
        // Shown as is when the stored message is null or within the limit, and in truncated form
        // otherwise.
        mEdittext_oof_reply_message.setText(message);        
        

        mCheckbox_oof_state = (CustomCheckBoxPreference)mPreferenceScreen.findPreference("checkbox_oof_state");
        // Enables or disables the two dependent fields from the stored remote state before the
        // checkbox itself is set.
        updateOofState(mPreferenceScreen, getRemoteBooleanPreference("checkbox_oof_state"));
        mCheckbox_oof_state.setChecked(getRemoteBooleanPreference("checkbox_oof_state"));
        // Lets the checkbox show a spinner, which onBackPressed starts and updateFields stops.
        mCheckbox_oof_state.setHasProgressAnimation(true);
        
        mCheckbox_oof_only_reply_to_contacts = (CheckBoxPreference)mPreferenceScreen.findPreference("checkbox_oof_only_reply_to_contacts");
        mCheckbox_oof_only_reply_to_contacts.setChecked(getRemoteBooleanPreference("checkbox_oof_only_reply_to_contacts"));
        
        
        // Only the on/off checkbox gets this listener; returning true accepts every change, and
        // each toggle re-enables or disables the dependent fields.
        Preference.OnPreferenceChangeListener lis = new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference == mCheckbox_oof_state) {
                    updateOofState(mPreferenceScreen, (Boolean) newValue);
                }
                
                return true;
            }
        };
        
        mCheckbox_oof_state.setOnPreferenceChangeListener(lis);
        
        //always try to update the field and warn if out of office setting not allowed
        bindFields();
    }

    
    /**
     * Handle enable or disable dependent fields.
     */
    private void updateOofState(final PreferenceScreen preferenceScreen, final boolean enabled) {
        // Touches only the two fields that depend on the on/off checkbox; updateOofScreen also
        // covers the checkbox itself.
        if (enabled) {
            removeDisableReason(preferenceScreen, "oof_reply_message", DisableReason.DEPENDENCY);
            removeDisableReason(preferenceScreen, "checkbox_oof_only_reply_to_contacts", DisableReason.DEPENDENCY);
        }
        else {
            addDisableReason(preferenceScreen, "oof_reply_message", DisableReason.DEPENDENCY);
            addDisableReason(preferenceScreen, "checkbox_oof_only_reply_to_contacts", DisableReason.DEPENDENCY);
        }
    } 

    private void updateOofScreen(final PreferenceScreen preferenceScreen, final boolean enabled) {
        // Turns the whole screen on or off, used while a retrieve or update is in flight and again
        // when its result arrives.
        if (enabled) {
            removeDisableReason(preferenceScreen, "checkbox_oof_state", DisableReason.DEPENDENCY);
            removeDisableReason(preferenceScreen, "oof_reply_message", DisableReason.DEPENDENCY);
            removeDisableReason(preferenceScreen, "checkbox_oof_only_reply_to_contacts", DisableReason.DEPENDENCY);
        }
        else {
            addDisableReason(preferenceScreen, "checkbox_oof_state", DisableReason.DEPENDENCY);
            addDisableReason(preferenceScreen, "oof_reply_message", DisableReason.DEPENDENCY);
            addDisableReason(preferenceScreen, "checkbox_oof_only_reply_to_contacts", DisableReason.DEPENDENCY);
        }
    }    
       
    @Override
    void bindFields() {
        // Guards against a call before initPreferencesWithServiceConnected has looked up the
        // checkbox.
        if (mCheckbox_oof_state != null) {
            updateOofStateText();
        }
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // A nested preference screen opens as a dialog; giving it the light background keeps it
        // from showing the default window background.
        if (preference instanceof PreferenceScreen) {
            PreferenceScreen psCurrent = (PreferenceScreen) preference;
            Dialog psDialog = psCurrent.getDialog();
            if (psDialog != null) {
                psDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
            }
        }
     
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    void updateFields(Intent intent) {

        // Any intent without an oof_reply_message extra is ignored as not being a settings result.
        if (!intent.hasExtra("oof_reply_message") ||
            !intent.hasExtra("oof_reply_message") ||
            !intent.hasExtra("oof_reply_message") ||
            !intent.hasExtra("oof_reply_message")
           ) {
            return;
        }
  
        // Missing extras default to a retrieve, no error, and true for every flag.
        boolean isRetrieving = intent.getBooleanExtra("is_retrieving_setting", true);
        int errorCode = intent.getIntExtra("error_code", 0);

        Boolean enabled = intent.getBooleanExtra("oof_is_enabled", true);
        // remotePrefs is overwritten with the intent's values even when errorCode reports a
        // failure.
        remotePrefs.put("checkbox_oof_state", enabled);

        Boolean onlyReplyToContacts = intent.getBooleanExtra("oof_is_only_replied_to_contacts", true);
        remotePrefs.put("checkbox_oof_only_reply_to_contacts", onlyReplyToContacts);

        Boolean allowedFlag = intent.getBooleanExtra("oof_is_allowed", true);
        remotePrefs.put("oof_allow_flag", allowedFlag);

        String message = intent.getStringExtra("oof_reply_message");
        remotePrefs.put("oof_reply_message", message);

        if (errorCode != 0) {
            // A failed retrieve shows a plain error; a failed update offers a button that drops
            // the pending edits and closes the screen.
            if (isRetrieving) {
                showErrorMessage(errorCode, null, false);
            } else {
                // logically either the disable or the setting of out of the office message failed
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON1) {
                            clearChangedPrefs();
                            finish();
                        }
                        
                    }};
                    
                showErrorMessage(errorCode, clickListener, true);
            }
            
            // After an error the screen is re-enabled and the dependent fields follow the checkbox
            // as the user left it, not the values just received.
            updateOofScreen(mPreferenceScreen, true);
            updateOofState(mPreferenceScreen, mCheckbox_oof_state.isChecked());
            updateOofStateText();
            mCheckbox_oof_state.stopProgressAnimation();
            
        } else {
            updateOofScreen(mPreferenceScreen, true);
            mCheckbox_oof_state.stopProgressAnimation();
            // Success means the edits now match the server, so the change list is emptied before
            // the widgets are reset.
            clearChangedPrefs();
            if (mEdittext_oof_reply_message != null) {
                byte[] msgBytes;
                try {
                    msgBytes = message.getBytes("UTF-8");
                    if (msgBytes.length > getResources().getInteger(R.integer.oof_reply_message_max_length)) {
                        // Same truncation as when the screen is built; the limit stays at the
                        // server maximum for the reason given there.
                        message = truncateUtf8(msgBytes, getResources().getInteger(R.integer.oof_reply_message_max_length));
                        mEdittext_oof_reply_message.setTextBytesLenLimit(getResources().getInteger(R.integer.oof_reply_message_max_length), R.string.error_setting_oof_reply_message_too_long);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mEdittext_oof_reply_message.setText(message);
                
            }
            if (mCheckbox_oof_state != null) {
                mCheckbox_oof_state.setChecked(enabled);
                updateOofState(mPreferenceScreen, enabled);
            }
            if (mCheckbox_oof_only_reply_to_contacts != null)
                mCheckbox_oof_only_reply_to_contacts.setChecked(onlyReplyToContacts);
            // A successful update closes the screen that onBackPressed held open; a successful
            // retrieve only refreshes the summary.
            if (!isRetrieving) {
                finish();
            }
            else {
                updateOofStateText();
            }
        }
    }

    public boolean onPreferenceClick(Preference preference) {   
    	if (preference instanceof CustomEditTextPreference) {
			EditText edittext = ((CustomEditTextPreference)preference).getEditText();
			Utility.showSoftKeyboard(edittext,this);
        }
        // Returning false lets the preference go on to open its edit dialog once the keyboard has
        // been asked for.
        return false;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        boolean keyFound = false;
        for (String k : SUPPORTED_KEYS) {
            if (k.equals(key)) {
                keyFound = true;
                break;
            }
        }
        
        if (!keyFound) {
            Z7Logger.w(TAG, "onSharedPreferenceChanged :" + key +" not found!");
        } else {
            // The message key is handled here and never passed to the superclass; the other
            // supported keys are.
            if (key.equals("oof_reply_message")){
                //truncate as needed
                String message = (String)remotePrefs.get(key);
                if (message!= null) {
                    byte[] msgBytes;
                    try {
                        msgBytes = message.getBytes("UTF-8");
                        if (msgBytes.length > getResources().getInteger(R.integer.oof_reply_message_max_length)) {
                            // Truncated before comparing, so the change list compares the new text
                            // with the old value as the editor showed it.
                            message = truncateUtf8(msgBytes, getResources().getInteger(R.integer.oof_reply_message_max_length));
                        }
                        String tmp = sharedPreferences.getString(key, "");
                        // Records the key as changed by comparing the old remote value with the
                        // new text; when the old remote message is null nothing is recorded.
                        updateChangeList(key,message,tmp);
                        remotePrefs.put(key,tmp);             
                    }catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                bindFields();
                return;
            }
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
         
    }
    
    private void updateOofStateText() {
        Boolean allowFlag = (Boolean) remotePrefs.get("oof_allow_flag");
        // An absent flag is treated as allowed, so no warning shows before the first result.
        if (allowFlag == null) {
            // default
            allowFlag = true;
        }

        // The red disallowed summary appears only when the server forbids out-of-office and the
        // checkbox is on; every other case restores the normal summary and color.
        if (!allowFlag && mCheckbox_oof_state.isChecked()) {
            mCheckbox_oof_state.setSummary(getResources().getString(R.string.prefs_email_oof_disallowed));
            mCheckbox_oof_state.setCustomSummaryTextColor(Color.RED);
        } 
        else {
            mCheckbox_oof_state.setSummary(getResources().getString(R.string.prefs_email_oof_state_summary));
            mCheckbox_oof_state.resetCustomSummaryTextColor();                    
        }       
    }
    
    /**
     * Callers pass only arrays longer than maxLen, so bytes[maxLen] exists. The cut moves back
     * while the byte at the cut is a continuation byte of the form 10xxxxxx. Example: maxLen 4
     * with bytes a, b, E2, 82, AC: index 4 (AC) and index 3 (82) are continuation bytes, index 2
     * (E2) is not, so len becomes 2 and the result is "ab".
     */
    private String truncateUtf8(byte[] bytes, int maxLen) throws UnsupportedEncodingException {
        int len = maxLen;
        while (len > 0 && (bytes[len] & 0xC0) == 0x80) {
            len--;
        }
        return new String(bytes, 0, len, "UTF-8");
    }

    @Override
    public void onBackPressed() {
        // With pending edits the fields are locked, the spinner starts, and the activity stays
        // open. super.onBackPressed is not called, so closing waits for updateFields.
        if (hasChangedPrefs()) {
            // saving is done asynchronously
            updateOofScreen(mPreferenceScreen, false);
            mCheckbox_oof_state.startProgressAnimation();
            // Sends the current on/off state, the contacts-only flag, and the editor's text as one
            // update.
            mApi.getAccount(mAccountId).updateOof(mCheckbox_oof_state.isChecked(),
                    mCheckbox_oof_only_reply_to_contacts.isChecked(),
                    mEdittext_oof_reply_message.getText());
        } else {
            super.onBackPressed();
        }
    }
   
    @Override
    protected void onPause() {
        super.onPause();
    }
 }
