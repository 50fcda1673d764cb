/*
 * Activity that asks for the app lock password and finishes with RESULT_OK on a match, or
 * RESULT_CANCELED if the user backs out. A failed-attempt count is kept in UI shared preferences,
 * so it survives leaving and reopening the screen. A match resets the count to zero. A mismatch
 * raises it, and at the configured limit the PIM data is wiped, the lock password is cleared and
 * the user is sent to provisioning. When the count equals a separate pocket-entry limit, a
 * blocking dialog appears; it is rechecked on create and after every error dialog closes.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

public class AppLockPasswordEntry extends Z7AppBaseActivity {

    public static String TAG = "AppLockPasswordEntry";

    /**
     * Preference key for the failed-attempt count; it is read and written by validatePassword,
     * wipeEmailAccounts and avoidPocketEntries.
     */
    private static final String SETTING_INVALID_PASSWORD_ENTRY_ATTEMPTS = "invalid_password_entry_attempts";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_password_entry);
        Button okButton = (Button) findViewById(R.id.button_ok);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        okButton.setOnClickListener(mButtonListener);
        cancelButton.setOnClickListener(mButtonListener);
        final EditText passwordField = (EditText) findViewById(R.id.password);
        // Shares the watcher from AppLockPasswordSelection, which turns an auto-inserted period
        // back into a space so a typed double space reaches the password unchanged.
        passwordField.addTextChangedListener(new AppLockPasswordSelection.AutoTextDoubleSpaceWatcher());
        CheckBox tooglePasswordVisibility = (CheckBox) findViewById(R.id.password_visibility);
        tooglePasswordVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    // A null transformation shows the text in plain form; unchecking restores the
                    // masking transformation.
                    passwordField.setTransformationMethod(null);
                } else {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // Checked on creation so that reopening the screen at the pocket-entry count shows the
        // blocking dialog again.
        avoidPocketEntries();
    }

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
            Button selectedButton = (Button) view;
            // Buttons are compared by identity: cancel ends with RESULT_CANCELED, and any other
            // button, here OK, runs validation.
            Button cancelButton = (Button) findViewById(R.id.button_cancel);
            if(selectedButton == cancelButton) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                if (validatePassword()) {
                    // Reached only on a match; a mismatch keeps the activity open behind an error
                    // dialog.
                    AppLock.restartAppLockTimer(AppLockPasswordEntry.this);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    };

    /**
     * Returns true only on a match. On each mismatch the count is incremented and committed before
     * it is compared. With a limit of 5, attempts 1 to 3 show the remaining count (4, 3, 2),
     * attempt 4 shows the last-chance message and attempt 5 wipes the accounts.
     */
    private boolean validatePassword() {
        boolean rc = false;
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getUISharedPreferences(this);
        if (AppLock.testMatchExistingPassword(this, password)) {
            prefs.edit().putInt(SETTING_INVALID_PASSWORD_ENTRY_ATTEMPTS, 0).commit();
            rc = true;
        } else {
            int attempts = prefs.getInt(SETTING_INVALID_PASSWORD_ENTRY_ATTEMPTS, 0);
            attempts++;
            prefs.edit().putInt(SETTING_INVALID_PASSWORD_ENTRY_ATTEMPTS, attempts).commit();
            int allowAttempts = getResources().getInteger(R.integer.settings_client_attempts_before_accounts_deleted);
            // Exact equality: the wipe happens on the attempt that brings the count to the limit.
            if(attempts == allowAttempts) {
                wipeEmailAccounts();
            } else {
                String error;
                if(attempts == allowAttempts -1) {
                    error = getResources().getString(R.string.lockplugin_error_last_passwords_dont_match);
                } else {
                    error = getResources().getString(R.string.lockplugin_error_passwords_dont_match);
                    // The "{0}" placeholder takes the attempts left, for example 5 - 2 = 3.
                    error = error.replace("{0}", "" + (allowAttempts - attempts));
                }
                new CustomAlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(error)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the error dialog by button or back rechecks the pocket-entry
                        // threshold against the newly saved count.
                        avoidPocketEntries();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog) {
                        avoidPocketEntries();
                    }
                })
                .create().show();
            }
        }
        return rc;
    }

    /**
     * Starts provisioning in a new task with the top cleared, passing the filter and go-to-inbox
     * extras. It then ends this screen as cancelled, because the lock was never passed.
     */
    private void showProvisioningActivity() {
        Intent intent = new Intent(this, Provisioning.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filter", 1);
        intent.putExtra("prov_go_to_inbox", true);
        startActivity(intent);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * After the wipe, the counter is reset and the password cleared, so a later lock starts from
     * zero. Either way of closing the dialog leads to provisioning.
     */
    private void wipeEmailAccounts() {
        mApi.getGlobalPIMService().wipe();
        Z7DBSharedPreferenceCache.getUISharedPreferences(this).edit()
            .putInt(SETTING_INVALID_PASSWORD_ENTRY_ATTEMPTS, 0)
            .commit();
        AppLock.clearAppLockPassword(this);
        new CustomAlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.lockplugin_error_email_accounts_deleted_dialog_title)
            .setMessage(R.string.lockplugin_error_email_accounts_deleted_dialog_message)
            .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    showProvisioningActivity();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                    showProvisioningActivity();
                }
            })
            .create().show();
    }

    private void avoidPocketEntries() {
        int attempts = Z7DBSharedPreferenceCache.getUISharedPreferences(this).getInt(SETTING_INVALID_PASSWORD_ENTRY_ATTEMPTS, 0);
        int allowAttempts = getResources().getInteger(R.integer.settings_client_attempts_before_pocket_entry_dialog);     
        // A limit of zero or less turns this dialog off. Otherwise it shows only when the saved
        // count is exactly the limit.
        if(allowAttempts > 0 && attempts == allowAttempts) {
            View textEntryView = LayoutInflater.from(this).inflate(R.layout.app_lock_avoid_pocket_entry, null);
            final TextView text = (TextView) textEntryView.findViewById(R.id.text_entry);
            
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
    	        .setIcon(android.R.drawable.ic_dialog_alert)
    	        .setTitle(R.string.lockplugin_avoid_pocket_entry_dialog_title)
    	        .setMessage(R.string.lockplugin_avoid_pocket_entry_dialog_message)
                .setView(textEntryView)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the exact, case-sensitive text "email" dismisses the dialog and
                        // returns to password entry. Any other text reopens it through a recursive
                        // call.
                        if(text.getText()== null || !text.getText().toString().equals("email")) {
                            avoidPocketEntries();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and back both end the activity as cancelled, so no further
                        // attempts can be made from this instance.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                //handle back button in same way as cancel
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .create();
            dialog.show();
        }
    }

}
