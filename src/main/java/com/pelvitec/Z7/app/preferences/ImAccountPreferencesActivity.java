/*
 * Shows instant messaging account settings, choosing an extended or a basic XML layout depending
 * on whether the account's feature verifier supports invisible sign-in. addPreferencesScreen
 * inflates the layout and looks up the checkboxes. initPreferencesWithServiceConnected later
 * copies values from the inherited remotePrefs map into them, so the lookups must happen first.
 * The invisible sign-in checkbox is null-checked before use.
 */
package com.pelvitec.Z7.app.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.app.FeatureVerifierHelper;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.app.Z7Constants;

public class ImAccountPreferencesActivity extends PreferenceBaseActivity implements
        PreferenceConstants.ImAccountPreferences {

    private static final String TAG = "AccountPreferencesActivity";

    // General section.
    CheckBoxPreference checkbox_auto_sign_in;
    CheckBoxPreference checkbox_invisible_sing_in;
    CheckBoxPreference checkbox_new_message_notification;
    CheckBoxPreference checkbox_audio_notification;
    CheckBoxPreference checkbox_vibrate;

    FeatureVerifier mVerifier;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void addPreferencesScreen() {

        ClientAccount account = mApi.getAccount(mAccountId);
        
        // Extended IM settings are shown only when the account supports invisible sign-in
        mVerifier = FeatureVerifierHelper.getFeatureVerifier(account, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING, FeatureVerifierHelper.DEFAULT_FEATURE_DISABLED);
        if(mVerifier.isFeatureSupported("invisible-sign-in"))
        {
            addPreferencesFromResource(R.xml.im_preferences_extended);
        }
        else
        {
            addPreferencesFromResource(R.xml.im_preferences);
        }

        PreferenceScreen prefScreen = getPreferenceScreen();

        checkbox_auto_sign_in = (CheckBoxPreference)prefScreen.findPreference("checkbox_auto_sign_in");
        checkbox_invisible_sing_in = (CheckBoxPreference)prefScreen.findPreference("checkbox_invisible_sign_in");
        checkbox_new_message_notification = (CheckBoxPreference)prefScreen.findPreference("checkbox_new_message_notification");
        checkbox_audio_notification = (CheckBoxPreference)prefScreen.findPreference("checkbox_audio_notification");
        checkbox_vibrate = (CheckBoxPreference)prefScreen.findPreference("checkbox_vibrate");
   }
    
    
    @Override
    protected void initPreferencesWithServiceConnected() {

        // Both values are cast to Boolean and unboxed directly, so a missing
        // checkbox_save_password or checkbox_auto_sign_in throws NullPointerException, unlike the
        // null-checked keys below. Auto sign-in can be changed only when the saved-password flag
        // is true.
        checkbox_auto_sign_in.setEnabled((Boolean) remotePrefs.get("checkbox_save_password"));
        checkbox_auto_sign_in.setChecked((Boolean) remotePrefs.get("checkbox_auto_sign_in"));

        // val is reused for each key. A null value leaves that checkbox as it was inflated, except
        // invisible sign-in, which is then set unchecked.
        Object val = remotePrefs.get("checkbox_invisible_sign_in");
        if( checkbox_invisible_sing_in != null ) {
            if( val != null ) {
                checkbox_invisible_sing_in.setChecked((Boolean)val);
            }
            else {
                // By default, we will show the "Do not show me as signed in" check box as unchecked
                checkbox_invisible_sing_in.setChecked(false);
            }
        }

        val = remotePrefs.get("checkbox_new_message_notification");
        if( val != null ) {
            checkbox_new_message_notification.setChecked((Boolean)val);
        }
                
        val = remotePrefs.get("checkbox_audio_notification");
        if( val != null ) {
            checkbox_audio_notification.setChecked((Boolean)val);
        }

        val = remotePrefs.get("checkbox_vibrate");
        if( val != null ) {
            checkbox_vibrate.setChecked((Boolean)val);
        }
    }

    /**
     * Empty, because this screen writes no summaries.
     */
    @Override
    void bindFields() {
    }
}
