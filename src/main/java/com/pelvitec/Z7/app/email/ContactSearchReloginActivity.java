/*
 * Asks for the password of an account whose contact search was refused for a login failure. The
 * launching intent gives the account id, user name and account name, and optionally the
 * save-password flags. ContactSearch sets the first three. Two resource integers decide whether
 * the password starts in plain text and whether a show-password checkbox appears. Next logs the
 * account in with the typed password, saves it when the save box is checked, and finishes.
 */
package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

public class ContactSearchReloginActivity extends Z7AppBaseActivity {

    /**
     * Intent extra keys; ContactSearch fills EXTRA_ACCOUNT_ID, EXTRA_USER_NAME and
     * EXTRA_ACCOUNT_NAME when it launches this screen.
     */
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    public static final String EXTRA_ACCOUNT_ICON = "account_icon";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_ALLOW_PWD_STORE = "allow_pw";
    public static final String EXTRA_QUERY_PWD_STORE = "query_pw";
    public static final String EXTRA_CALLBACK_TOKEN = "token";
    
    private boolean mSearching = false;
    private int mToken = 0;

    Handler mHandler = new Handler() {
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_relogin);
        isAppLockable = true;
        
        mToken = getIntent().getIntExtra(EXTRA_CALLBACK_TOKEN, -1);
        // Defaults to -1 when the extra is absent; that id is passed to mApi.getAccount when Next
        // is pressed.
        final int accountId = getIntent().getIntExtra(EXTRA_ACCOUNT_ID, -1);
        // Both store flags default to false, so without them the save box is hidden and unchecked.
        boolean showPwdQuery = getIntent().getBooleanExtra(EXTRA_QUERY_PWD_STORE, false);
        boolean allowPwd = getIntent().getBooleanExtra(EXTRA_ALLOW_PWD_STORE, false);
        String userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        getIntent().getIntExtra(EXTRA_ACCOUNT_ICON, android.R.drawable.ic_menu_info_details);

        TextView userNameTextView = (TextView) findViewById(R.id.user_name);
        userNameTextView.setText(userName);
        // The user name is shown but cannot be edited; only the password is entered here.
        userNameTextView.setEnabled(false);
        String accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        // A missing account name becomes "", so the "{0}" placeholder in the description is still
        // replaced.
        if (accountName == null) {
            accountName = "";
        }
        String desc = getString(R.string.contact_search_password_required).replace("{0}", accountName);
        
        TextView descTextView = (TextView)findViewById(R.id.desc);
        descTextView.setText(desc);
                
        final EditText password = (EditText) findViewById(R.id.password);
        password.requestFocus();
        int showPassword = getResources().getInteger(R.integer.show_password);
        // A nonzero show_password resource starts the field in visible-password mode, and the
        // checkbox starts checked to match.
        if (showPassword != 0) {
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
                
        boolean showPasswordCheckbox = getResources().getInteger(R.integer.show_password_checkbox) != 0;
        if (showPasswordCheckbox) {
            CheckBox cb = (CheckBox) findViewById(R.id.show_pwd);
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(showPassword != 0);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The selection is read before and restored after the input type changes, so
                    // the cursor stays where it was when visibility is toggled.
                    int selStart = password.getSelectionStart();
                    int selEnd = password.getSelectionEnd();
                    if (isChecked) {
                        password.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        password.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    password.setSelection(selStart, selEnd);
                }
            });
        }

        final CheckBox savePassword = (CheckBox) findViewById(R.id.save_pwd);
        // The save-password box is shown only when the caller asks for it. Its initial state comes
        // from EXTRA_ALLOW_PWD_STORE, and Next saves the password when it is checked.
        savePassword.setVisibility(showPwdQuery ? View.VISIBLE : View.GONE);
        savePassword.setChecked(allowPwd);
        
        Button button = (Button) findViewById(R.id.next_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null text gives a null password, which is passed as is to login and
                // savePassword.
                String passwd = (password.getText() == null) ? null : password.getText().toString();
                ClientAccount account = mApi.getAccount(accountId);
                account.login(passwd, null, null);
                if (savePassword.isChecked()) {
                    account.savePassword(passwd, null, null);
                }
                mSearching = true;
                // Finishing returns to the screen that launched this one; the login result is not
                // awaited here.
                finish();
            }
        });
    }
}
