package com.pelvitec.Z7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;

/**
 * Activity to allow user to set password (if lock feature needs a password - i.e. lock setting
 * is left as auto) or optionally to set one (for user protection if lock feature is enabled)
 * or to change an existing password (if lock feature is already enabled).
 */
public class AppLockPasswordSelection extends Z7AppBaseActivity {

    public static String TAG = "AppLockPasswordSelection";

    //flag to indicate that this activity is launched from general settings to enable the lock
    public static final String EXTRA_LAUNCH_TYPE_GENERAL_SETTINGS = "extra_launch_type_general_settings";
    //flag to indicate that this activity is launched from general settings to change the lock password
    public static final String EXTRA_LAUNCH_TYPE_CHANGE_PASSWORD = "extra_launch_type_change_password";

    //type of activity, set according to launch type. For example, if coming from general settings,
    //then need to show 'Cancel' button.
    public static final int TYPE_APP_LOCK_REQUIRED = 0;
    public static final int TYPE_OPTIONAL_ENABLE_VIA_GENERAL_SETTINGS = 1;
    public static final int TYPE_CHANGE_PASSWORD = 2;

    /**
     * Stays 0 (TYPE_APP_LOCK_REQUIRED) when no launch extra matches, since onCreate assigns
     * nothing in that case.
     */
    private int mActivityType;

    private LinearLayout mShowPasswordContainer = null;

    private CheckBox tooglePasswordVisibility = null;
    

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The required-lock check comes first, so it wins over either launch extra.
        if(AppLock.isAppLockRequiredButNotYetEnabled(this)) {
            mActivityType = TYPE_APP_LOCK_REQUIRED;
        } else if (getIntent().getBooleanExtra(EXTRA_LAUNCH_TYPE_GENERAL_SETTINGS, false)) {
            mActivityType = TYPE_OPTIONAL_ENABLE_VIA_GENERAL_SETTINGS;
        } else if (getIntent().getBooleanExtra(EXTRA_LAUNCH_TYPE_CHANGE_PASSWORD, false)) {
            mActivityType = TYPE_CHANGE_PASSWORD;
            //Allow application lock in this screen during change of password - i.e. user is already OK with lock at this point.
            isAppLockable = true;
        }
        displayUI();
    }

    private void displayUI() {
        setContentView(R.layout.app_lock_password_selection);
        TextView headingText = (TextView) findViewById(R.id.password_selection_heading);
        TextView currentPasswordLabel = (TextView) findViewById(R.id.current_password_label);
        final EditText currentPassword = (EditText) findViewById(R.id.current_password);
        TextView setPasswordLabel = (TextView) findViewById(R.id.password_label);
        final EditText newPasswordEdit = (EditText) findViewById(R.id.password);
        final EditText passwordRepeatEdit = (EditText) findViewById(R.id.password_repeat);
        currentPassword.addTextChangedListener(new AutoTextDoubleSpaceWatcher());
        newPasswordEdit.addTextChangedListener(new AutoTextDoubleSpaceWatcher());
        passwordRepeatEdit.addTextChangedListener(new AutoTextDoubleSpaceWatcher());
        // The current-password label and field are made visible only when changing an existing
        // password.
        if(mActivityType == TYPE_CHANGE_PASSWORD) {
            //display extra layout for "Current password" part
            currentPasswordLabel.setVisibility(View.VISIBLE);
            currentPassword.setVisibility(View.VISIBLE);
            currentPassword.requestFocus();
            headingText.setText(R.string.lockplugin_change_password_heading);
            setPasswordLabel.setText(R.string.lockplugin_new_password_label);
        } else {
            newPasswordEdit.requestFocus();
            //If creating password with optional app lock, use different forms of text for heading.
            if(AppLock.isAppLockedEmailAccountPresent(this)) {
                headingText.setText(R.string.lockplugin_select_password_required_heading);
            } else {
                headingText.setText(R.string.lockplugin_select_password_optional_heading);
            }
        }
        
        TextView suggestionText = (TextView) findViewById(R.id.password_selection_suggestion);
        suggestionText.setText(getRequiredSuggestionText(this));

        Button okButton = (Button) findViewById(R.id.button_ok);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        okButton.setOnClickListener(mOnClickListener);
        cancelButton.setOnClickListener(mOnClickListener);
        okButton.setVisibility(View.VISIBLE);
        // Cancel is made visible only for the optional and change-password types; the required
        // type keeps whatever visibility the layout gives it.
        if(mActivityType == TYPE_OPTIONAL_ENABLE_VIA_GENERAL_SETTINGS) {
            cancelButton.setVisibility(View.VISIBLE);
        } else if (mActivityType == TYPE_CHANGE_PASSWORD) {
            //Cancel always possible via this activity if change password activity to go back to general settings.
            cancelButton.setVisibility(View.VISIBLE);
        }
        
        mShowPasswordContainer = (LinearLayout) findViewById(R.id.show_password_container);
        mShowPasswordContainer.setOnClickListener(mOnClickListener);
        
        tooglePasswordVisibility = (CheckBox) findViewById(R.id.password_visibility);
        // One checkbox governs all three fields, including the current-password field even while
        // it is hidden.
        tooglePasswordVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    currentPassword.setTransformationMethod(null);
                    newPasswordEdit.setTransformationMethod(null);
                    passwordRepeatEdit.setTransformationMethod(null);
                } else {
                    currentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordRepeatEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int selectedViewId = view.getId();
            Button cancelButton = (Button) findViewById(R.id.button_cancel);
            // Clicking the row around the checkbox toggles it too. The accessibility event lets
            // screen readers report the change as if the box itself had been clicked.
            if(selectedViewId == mShowPasswordContainer.getId()) {
            	tooglePasswordVisibility.setChecked(!tooglePasswordVisibility.isChecked());
            	tooglePasswordVisibility.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            else if(selectedViewId == cancelButton.getId()) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // The current password is checked before the new one. A mismatch returns early, so
                // nothing is saved and the screen stays open.
                if(mActivityType == TYPE_CHANGE_PASSWORD) {
                    //validate the current password matches
                    EditText currentPasswordEdit = (EditText) findViewById(R.id.current_password);
                    String currentPasswordText = currentPasswordEdit.getText().toString();
                    if(!AppLock.testMatchExistingPassword(AppLockPasswordSelection.this, currentPasswordText)) {
                        currentPasswordEdit.requestFocus();
                        String error = getString(R.string.lockplugin_error_invalid_current_password);
                        new CustomAlertDialog.Builder(AppLockPasswordSelection.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(error)
                        .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {}
                        }).create().show();                        
                        return;
                    }
                }
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                String passwordRepeat = ((EditText) findViewById(R.id.password_repeat)).getText().toString();
                // On failure the screen stays open with focus on the new password.
                if(AppLock.validateAndSavePassword(AppLockPasswordSelection.this, password, passwordRepeat, false)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    //Focus on the new password field
                    EditText newPasswordEdit = (EditText) findViewById(R.id.password);
                    newPasswordEdit.requestFocus();
                }
            }
        }
    };

    /**
     * Undoes a keyboard's double-space shortcut in password fields, so typed spaces are not turned
     * into ". ". Example: inserting ". " at start 2 of "ab" gives "ab. ". The period at index 2 is
     * then turned back into a space, giving "ab  ".
     */
    static public class AutoTextDoubleSpaceWatcher implements TextWatcher {
        int periodSpaceInsert = -1;
        public void afterTextChanged(Editable editable) {
            if (periodSpaceInsert != -1) {
                // The marker is cleared before replace, because editing the Editable calls this
                // watcher again and would otherwise repeat the replacement.
                int atPS = periodSpaceInsert;
                periodSpaceInsert = -1;
                //Turn the auto-inserted period back into a space.
                editable.replace(atPS, atPS + 1, " ");
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { return; }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // If a period and a space were inserted in one go, remember the spot.
            if (before == 0 && count == 2 && s.toString().substring(start, start + 2).equals(". ")) {
                periodSpaceInsert = start;
            }
        }
    }

    /**
     * Static utility to allow caller to get a suggested strength metric for the currently existing mandatory/optional lock status. 
     */
    static public String getRequiredSuggestionText(Context context) {
        // In the templates, {0} is the minimum length and is filled last in every case. {1} and
        // {2} take the numbers and letters phrases. A count of 0 or less leaves its phrase null
        // and drops it from the template choice.
        String suggestionTextStr;

        //Show part of the suggestion text as template, to substitute in the current password strength settings values.
        int minimumPasswordLength = context.getResources().getInteger(R.integer.settings_client_password_min_length);

        //In case just one thing in suggestion, do two templates (ie two strings), not one with {0} and {1} and then have to strip out later.
        if(AppLock.isAppLockedEmailAccountPresent(context)) {
            String requiredNumbersText = null;
            int requiredNumberCount = context.getResources().getInteger(R.integer.settings_client_password_minimum_numerals_required);
            if(requiredNumberCount == 1) {
                requiredNumbersText = context.getString(R.string.lockplugin_select_password_required_suggestion_number);
            } else if(requiredNumberCount > 1) {
                requiredNumbersText = context.getString(R.string.lockplugin_select_password_required_suggestion_numbers);
                // The count is substituted into the phrase before the phrase goes into the
                // template. Otherwise the final {0} pass would put the minimum length there
                // instead.
                requiredNumbersText = requiredNumbersText.replace("{0}", "" + requiredNumberCount);
            }

            String requiredLettersText = null;
            int requiredLetterCount = context.getResources().getInteger(R.integer.settings_client_password_minimum_letters_required);
            if(requiredLetterCount == 1) {
                requiredLettersText = context.getString(R.string.lockplugin_select_password_required_suggestion_letter);
            } else if(requiredLetterCount > 1) {
                requiredLettersText = context.getString(R.string.lockplugin_select_password_required_suggestion_letters);
                requiredLettersText = requiredLettersText.replace("{0}", "" + requiredLetterCount);
            }

            //If both letters and numbers text is required, then show a template of this,
            //if only one then show template containing only one, if neither, then show a 'some password'
            //text instead.
            if(requiredNumbersText != null) {
                // Example: minimum length 6, 2 numerals and 1 letter use template _2. {2} becomes
                // the letter phrase, {1} the numbers phrase with 2 filled in, then {0} becomes 6.
                // With letters only, the letter phrase goes into {1} of the one-item template.
                if(requiredLettersText != null) {
                    suggestionTextStr = context.getString(R.string.lockplugin_select_password_required_suggestion_2);
                    suggestionTextStr = suggestionTextStr.replace("{2}", requiredLettersText);
                } else {
                    suggestionTextStr = context.getString(R.string.lockplugin_select_password_required_suggestion_1);
                }
                suggestionTextStr = suggestionTextStr.replace("{1}", requiredNumbersText);

            } else if(requiredLettersText != null) {
                suggestionTextStr = context.getString(R.string.lockplugin_select_password_required_suggestion_1);
                suggestionTextStr = suggestionTextStr.replace("{1}", requiredLettersText);
            } else {
                suggestionTextStr = context.getString(R.string.lockplugin_select_password_required_suggestion);
            }
        } else {
            // Without a locked email account, the optional text is used and only {0} is filled.
            suggestionTextStr = context.getString(R.string.lockplugin_select_password_optional_suggestion);
        }
        suggestionTextStr = suggestionTextStr.replace("{0}", "" + minimumPasswordLength);
        return suggestionTextStr;
    }

}
