/*
 * Asks the user for an account's password again and signs the account back in. onCreate reads the
 * account id, username, scope and a storing_pwd flag from the intent, then loads the account's
 * name id and name to brand the labels and icon. It shows either a Next button or, in the
 * store-password case, Accept and Decline buttons. Next sends the password to the IM service or to
 * the email account's login. Accept saves the password and turns on contacts auto-sync for the
 * matching device account. The nested receiver opens this screen when the relogin broadcast
 * arrives.
 */
package com.pelvitec.Z7.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

public class AccountReloginActivity extends Z7AppBaseActivity {
	private Button mNextButton;
	private EditText mPasswordTextView;
	
	private int mAccountId;
	
	private static final String TAG = "AccountReloginActivity";

	// Saved username for account to enable/disable contact sync 
	private String mUserName = ""; 

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.account_relogin);
		
		// -1 when the extra is missing. It is not checked, so the query below simply finds no row.
		mAccountId = getIntent().getIntExtra("account_id", -1);
		// Replaces the "" default, and becomes null if the intent carries no username extra.
		mUserName = getIntent().getStringExtra("username");
		// scope 5 is an instant messaging account
		boolean isImAccount = getIntent().getIntExtra("scope", 5) == 5;
		// This flag is set, when account was recreated, 
		// and now when user logins for the first time we need display a Yes/No dialog
		// with message that user needs to store  user's password on server
		boolean isStoringPassRequired = getIntent().getBooleanExtra("storing_pwd", false);
		
		String accountNameId = "";
		String accountName = "";
		String[] projection = { "name_id", "name" };
		// On no row or a null cursor, both strings stay empty and a warning is logged; the screen
		// is still built.
		Cursor c = getContentResolver().query(Z7Content.Accounts.CONTENT_URI, projection, "account_id=" + mAccountId, null, null);
		try {
			if (c != null && c.moveToFirst()) {
				accountNameId = c.getString(0);
				accountName = c.getString(1);
			} else {
				Z7Logger.w(TAG, "Failed to get the account data");
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		// Labels are looked up by the account's name id, with the default string resource passed
		// along.
		String branderUserName = mResourceHelper.getForISP("credentials_page.lb.user_name", accountNameId, R.string.credentials_page_lb_user_name);
		String branderPassword = mResourceHelper.getForISP("credentials_page.lb.password", accountNameId, R.string.credentials_page_lb_password);
		
		TextView userNameTitle = (TextView) findViewById(R.id.user_name_title);
		userNameTitle.setText(branderUserName);
		TextView passwordTitle = (TextView) findViewById(R.id.password_title);
		passwordTitle.setText(branderPassword);
		TextView userNameTextView = (TextView) findViewById(R.id.user_name);
		userNameTextView.setText(mUserName);
		// The username is shown but not editable; only the password can be entered.
		userNameTextView.setEnabled(false);
		int icon;
		if (isImAccount) {
			icon = mResourceHelper.getImIspImage(accountNameId);
		} else {
			icon = mResourceHelper.getEmailIspImage(accountNameId);
		}
		fillTitle(accountName, icon, mAccountId);
		
		String desc;
		if (isStoringPassRequired) {
			desc = getString(R.string.contacts_config_page_lb_confirm_store_password_yes_no);
		} else {
			desc = getString(R.string.relogin_required).replace("{0}", accountName);
		}
		TextView descTextView = (TextView) findViewById(R.id.desc);
		descTextView.setText(desc);
		
		mPasswordTextView = (EditText)findViewById(R.id.password);
		mPasswordTextView.requestFocus();
		
		// A nonzero show_password resource starts the field in visible-text mode, and the checkbox
		// below starts checked to match.
		int showPassword = getResources().getInteger(R.integer.show_password);
        if (showPassword != 0) {
		    mPasswordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		
        if (getResources().getInteger(R.integer.show_password_checkbox) != 0) {
    		CheckBox showPwdCheckBox = (CheckBox)findViewById(R.id.show_pwd);
    		showPwdCheckBox.setVisibility(View.VISIBLE);
    		showPwdCheckBox.setChecked(showPassword != 0);
    		
    		showPwdCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    
                    // The selection is saved before and restored after switching the input type,
                    // so the caret stays where the user left it.
                    int selStart = mPasswordTextView.getSelectionStart();
                    int selEnd = mPasswordTextView.getSelectionEnd();
                    
                    if (isChecked) {
                        mPasswordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else {
                        mPasswordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    
                    mPasswordTextView.setSelection(selStart, selEnd);
                }                
            });
        }
		
		mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNextSelected(isImAccount);
			}
		});
		// The starting state comes from the current text, and then EnableButtonListener is
		// attached to the password field. The accept button follows the same pattern below.
		mNextButton.setEnabled(mPasswordTextView.getText().length() > 0);
		EnableButtonListener.setListener(mNextButton, new TextView[] { mPasswordTextView });

		mPasswordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Next action behaves like the Next button. Returning false leaves
				// the event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					onNextSelected(isImAccount);
				}
				return false;
			}
		});	
		
		Button acceptButton = (Button) findViewById(R.id.accept_button);
		Button declineButton = (Button) findViewById(R.id.decline_button);
		// In the store-password case, only Accept and Decline are shown. Decline just closes the
		// screen without saving anything.
		if (isStoringPassRequired) {
			fillTitle(null, null, mAccountId);
			mNextButton.setVisibility(View.GONE);
			acceptButton.setVisibility(View.VISIBLE);
			declineButton.setVisibility(View.VISIBLE);
		} else {
			mNextButton.setVisibility(View.VISIBLE);
			acceptButton.setVisibility(View.GONE);
			declineButton.setVisibility(View.GONE);
		}
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAcceptSelected();
			}
		});

		acceptButton.setEnabled(mPasswordTextView.getText().length() > 0);
		EnableButtonListener.setListener(acceptButton, new TextView[] { mPasswordTextView });

		declineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}

	private void onNextSelected(boolean isImAccount) {
		CharSequence pwd = mPasswordTextView.getText();

		// IM login reuses the account's stored save-password, auto-sign-in and invisible flags
		// from its preferences; only the password comes from this screen.
		if (isImAccount) {
			// Instant Messanger login
			Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mAccountId);
			
			// initialize SAVE PASSWORD flag
			boolean isSavePasswordEnabled = prefs.getBoolean(ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN.toString(), false);
			
			// initialize AUTO SIGNIN flag
			boolean isAutoSignInEnabled = prefs.getBoolean(ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN.toString(), false);
			boolean isInvisibleSignInEnabled = prefs.getBoolean(ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN.toString(), false);
			mApi.getInstantMessagingService(mAccountId).setLoginInfo(isAutoSignInEnabled, isSavePasswordEnabled, pwd.toString(), false, isInvisibleSignInEnabled);
			
		}
		else {
			
			// On the email path, an empty password returns without logging in and leaves the
			// screen open.
			if (pwd == null || pwd.length() == 0) {
				// password is empty. Will not perform any action
				return;
			}

			// Regular e-mail account setting
			ClientAccount account = mApi.getAccount(mAccountId);
	
			account.login(pwd.toString(), null, null,new AsyncCallListener<Void>() {

				public void onCancel() {
					// Do nothing
				}

				public void onComplete(Void result) {
					// Do nothing
				}

				// The screen closes as soon as login starts; completion and cancel do nothing
				// here.
				public void onStart() {
					AccountReloginActivity.this.finish();
				}
			
			});
	
		}
	}

	/**
	 * Saves the entered password for the account, then enables automatic contacts sync for the
	 * first device account whose name equals mUserName. If none matches, or mUserName is null, no
	 * sync setting changes. The screen closes either way.
	 */
	private void onAcceptSelected() {
		ClientAccount account = mApi.getAccount(mAccountId);
		account.savePassword(mPasswordTextView.getText().toString(), null, null);

		// After password is saved on server - turn on contacts sync
		AccountManager am = AccountManager.get(getApplicationContext());
		Account[] accounts = am.getAccounts();
		for (Account acc:accounts) {
			if (acc.name.equals(mUserName)) {
				ContentResolver.setSyncAutomatically(acc, ContactsContract.AUTHORITY, true);
				break;
			}
		}
		
		finish();
	}

	public static class StartReloginActivityBroadcastReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			// Only the relogin action is handled; any other action is ignored.
			if ("com.selnorel.Z7.action.RELOGIN_ACCOUNT".equals(receivedIntent.getAction())) {
				// The received intent is reused, so extras such as account_id, username, scope and
				// storing_pwd reach the activity unchanged.
				Intent intent = receivedIntent;
				intent.setClass(context, AccountReloginActivity.class);
				// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
				// setFlags also replaces any flags the broadcast carried.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}
						
}
