/*
 * Asks the user to re-enter the password for an existing IM account and records the chosen login
 * options. onCreate reads the account id from the launching intent and looks up the account's
 * provider id and display name. It builds an ImLoginSettingsHelper over the layout's option rows,
 * with defaults taken from the intent, and pre-fills the username and password. The Next button
 * writes the three options to the account's preferences, passes them with the password to the
 * account's IM service, and finishes with RESULT_OK.
 */
package com.pelvitec.Z7.app.im;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.app.EnableButtonListener;
import com.pelvitec.Z7.app.FeatureVerifierHelper;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;

/**
 * IM relogin activity. 
 * 
 */
public class ImReloginActivity extends Z7AppBaseActivity implements View.OnClickListener {
    protected static final String TAG = "ImReloginActivity";
    
    /**
     * Intent extra keys read in onCreate; for the three option extras and EXTRA_SHOW_PASSWORD only
     * their presence matters, not their values.
     */
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_SHOW_PASSWORD = "pwd";
    public static final String EXTRA_ACCOUNT_NAME_ID = "account_name_id";
    // Magic "password" value used in place of the password
    public static final String DEMI_PASSWORD = "12341234";
    public static final String EXTRA_AUTO_SIGN_IN = "auto_signin";
    public static final String EXTRA_SAVE_PASSWORD = "save_password";
    public static final String EXTRA_INVISIBLE_SIGN_IN = "invisible_signin";
    

    /**
     * Taken from EXTRA_ACCOUNT_ID; -1 when that extra is missing.
     */
    private int mAccountId;
    private EditText mUsername;
    private EditText mPassword;
    private Button mNextButton;
    private ImLoginSettingsHelper mLoginSettings;
    /**
     * True when the account's provider id equals "msn" ignoring case; turns on the helper's
     * dialogs and the saved-password path.
     */
    private boolean mIsMsn;
    /**
     * Set by any change to the password field and cleared after the pre-filled text is set;
     * decides whether the field's text or an empty string is sent.
     */
    private boolean mPasswordChanged = false;
    /**
     * Sent to the IM service; true only for MSN accounts launched with EXTRA_SAVE_PASSWORD, and
     * cleared once the password field is edited.
     */
    private boolean useMSNSavedPassword;	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prov_login_im);

        //
        // Setup views.
        //
        mUsername = (EditText) findViewById(R.id.user_name);
        mPassword = (EditText) findViewById(R.id.password);
        mNextButton = (Button) findViewById(R.id.next_button);
        // A non-zero resource value shows the password as plain text from the start; the optional
        // check box below then starts checked to match.
        int showPassword = getResources().getInteger(R.integer.show_password);
        if (showPassword != 0) {
            mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        int showPasswordCheckbox = getResources().getInteger(R.integer.show_password_checkbox);
        if (showPasswordCheckbox != 0) {
            CheckBox showPwdCheckBox = (CheckBox)findViewById(R.id.show_pwd);
            showPwdCheckBox.setVisibility(View.VISIBLE);
            showPwdCheckBox.setChecked(showPassword != 0);
            showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {        
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The selection is captured before the input type changes and restored after,
                    // so the cursor stays where it was.
                    int selStart = mPassword.getSelectionStart();
                    int selEnd = mPassword.getSelectionEnd();
                    if (isChecked)
                        mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    else 
                        mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPassword.setSelection(selStart, selEnd);
                }
            });
        }
        mPassword.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires for text set from code as well, so the setText in onCreate marks the field
				// changed until the flag is cleared there.
				mPasswordChanged = true;
			}
        });
        mNextButton.setOnClickListener(this);
        // Initial state only: disabled while the password field is empty.
        mNextButton.setEnabled(mPassword.getText().length() > 0);
        EnableButtonListener.setListener(mNextButton, new TextView[] { mPassword });

        //
        // Get account info
        //
        Intent intent = getIntent();
        // With -1 the query finds no row, so the provider id and name stay null and mIsMsn ends up
        // false.
        mAccountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, -1);
        
        // get account name_id, which is yahoo, msn, etc., and account name, which is the user chosen display name
        String[] projection = {"name_id", "name"};
        String accountNameID = null;
        String accountName = null;
        // Takes the first row for this account id in scope 5; column 0 is name_id and column 1 is
        // name, in projection order.
        Cursor c = getContentResolver().query(Z7Content.Accounts.CONTENT_URI, projection, "account_id=" + mAccountId
                        + " AND scope=5", null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    accountNameID = c.getString(0);
                    accountName = c.getString(1);
                } else {
                    Z7Logger.w(TAG, "Failed to get the account data");
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Putting the constant first makes a null provider id give false instead of throwing;
        // "MSN" or "msn" give true.
        mIsMsn = "msn".equalsIgnoreCase(accountNameID);
        
        // Restore any settings from the intent
        ClientAccount account = mApi.getAccount(mAccountId);
        // The helper uses this verifier to decide whether the invisible sign-in row is shown.
        FeatureVerifier verifier = FeatureVerifierHelper.getFeatureVerifier(account,
                Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING,
                FeatureVerifierHelper.DEFAULT_FEATURE_DISABLED);
        
        // Presence alone sets each default: an intent carrying EXTRA_SAVE_PASSWORD with the value
        // false still starts save-password checked.
        boolean savePassword = intent.hasExtra(EXTRA_SAVE_PASSWORD);
        boolean signInEnabled = intent.hasExtra(EXTRA_AUTO_SIGN_IN);
        boolean invisibleSignInEnabled = intent.hasExtra(EXTRA_INVISIBLE_SIGN_IN);
        mLoginSettings = new ImLoginSettingsHelper(this, mIsMsn, savePassword, signInEnabled, invisibleSignInEnabled, verifier);
        fillTitle(accountName, mResourceHelper.getImIspImage(accountNameID), mAccountId);

        //
        // Set initial Values.
        //
        if (intent.hasExtra(EXTRA_USERNAME)) {
            // A supplied username is shown read-only, so only the password and options can change.
            mUsername.setText(intent.getStringExtra(EXTRA_USERNAME));
            mUsername.setEnabled(false);
        }
        
        //
        // When the demi-password (ie, the "12341234" string) is displayed, clear
        // mPasswordChanged so that we don't send it down if the user doesn't consider
        // themselves to have changed their password
        //
        if (intent.hasExtra(EXTRA_SHOW_PASSWORD)) {
            // Setting this text fires the watcher, so the flag must be cleared on the next line;
            // otherwise an untouched field would send this text as the password.
            mPassword.setText(DEMI_PASSWORD);
            mPasswordChanged = false;
        }
        
        mPassword.requestFocus();
        
        //
        // Is the MSN Feature set to useSavedPassword?
        //
        if (mIsMsn && intent.hasExtra(EXTRA_SAVE_PASSWORD)) {
            useMSNSavedPassword = true;
        }

    }
    

    public void onClick(View v) {
        if (v == mNextButton) {
            nextButtonClicked();
        }
    }

    
    private void nextButtonClicked() {
        // Reads the helper's final check box states; the same three values go both to the
        // preferences and to setLoginInfo.
        boolean isSavePasswordEnabled = mLoginSettings.isSavePasswordEnabled();
        boolean isAutoSignInEnabled = mLoginSettings.isAutoSignInEnabled();
        boolean isInvisibleSignInEnabled = mLoginSettings.isInvisibleSignInEnabled();

        // Write check box values
        // Store the users settings into the preferences DB
        Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mAccountId).edit()
                .putBoolean(ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN.toString(), isSavePasswordEnabled)
                .putBoolean(ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN.toString(), isAutoSignInEnabled)
                .putBoolean(ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN.toString(), isInvisibleSignInEnabled)
                .commit();

        // Set the new password if it has changed
        String s;
        // Only an edited field sends its text. Example: launched with EXTRA_SHOW_PASSWORD and left
        // untouched, "" is sent; if the user types "abc", "abc" is sent and useMSNSavedPassword is
        // cleared.
        if (mPasswordChanged) {
            s = mPassword.getText().toString();
        } else {
            // Otherwise blank the password
            s = "";
        }
         if (mPasswordChanged) {
           	/* A newly entered password replaces the use of the saved MSN password */
            useMSNSavedPassword = false;
        }              
        // Argument order: auto sign-in, save password, password, saved-MSN flag, invisible
        // sign-in.
        mApi.getInstantMessagingService(mAccountId).setLoginInfo(isAutoSignInEnabled, isSavePasswordEnabled, s, useMSNSavedPassword, isInvisibleSignInEnabled);
        // The caller gets RESULT_OK with no result data attached.
        setResult(RESULT_OK);          
        finish();
    }
}
