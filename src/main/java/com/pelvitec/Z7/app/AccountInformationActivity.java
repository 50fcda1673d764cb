/*
 * Opens an edit-nickname dialog for one account as soon as the activity is created, and ends the
 * activity when the dialog goes away. The dialog shows the stored name read from the accounts
 * content provider and lets AccountNameHolder validate the edit. The name is then saved through
 * the instant messaging service for MSN accounts, or as the email account's nickname otherwise.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.common.content.Z7Content;

public class AccountInformationActivity extends Z7AppBaseActivity implements DialogInterface.OnDismissListener {
	public static final String	TAG	= "AccountInformationActivity";
	
	/**
	 * -1 marks a missing extra; onCreate throws in that case.
	 */
	int mAccountId = -1;
	int mScope;
	String mNameId;
	AccountNameHolder mAccountName;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		mAccountId = getIntent().getIntExtra("account_id", -1);
		mNameId = getIntent().getStringExtra("name_id");
		mScope = getIntent().getIntExtra("scope", -1);
		
		if (mAccountId == -1) {
			throw new IllegalArgumentException("AccountInformationActivity must be called with an account_id extra");
		}
		
		// 18: account information dialog
		showDialog(18);
	}
	
	private String getCurrentNickname() {
		String nickname = "";
		// Column 1 of the projection is "name". With no matching row or a null cursor, the
		// nickname stays empty.
		String where = "account_id=" + mAccountId;
		Cursor c = getContentResolver().query(Z7Content.Accounts.CONTENT_URI, new String[] { "_id",
		        "name" }, where, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					nickname = c.getString(1);
				}
			} finally {
				c.close();
			}
		}
		return nickname;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 18 is built once and reused until removeDialog is called, so per-show setup lives
		// in onPrepareDialog.
		case 18:
			dialog = getInfoDialog();
			break;
		}
		return dialog;
	}
	
	
	private void saveName(String name) {
		// Only scope 5 with name id "msn" goes through the IM service. Every other account,
		// including other scope 5 ones, gets its nickname set on the ClientAccount.
		if (mScope == 5 && "msn".equals(mNameId)) {
			// IM account
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			bundle.putInt("account_id", mAccountId);
			InstantMessagingService service = mApi.getInstantMessagingService(mAccountId);
			service.setAccountParameters(bundle);
		} else {
			// Email account
			ClientAccount account = mApi.getAccount(mAccountId);
			account.setNickname(name);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dlg) {
		// Removing the dialog drops the cached instance, so a later showDialog(18) builds a fresh
		// one. Finishing ties the activity's life to the dialog.
		removeDialog(18);
		finish();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 18: {
			EditText editText = (EditText) dialog.findViewById(R.id.nickname);
			// The length filter and the soft keyboard are applied on every show, capping input at
			// the settings_max_account_name_length resource.
			editText.setFilters(getAccountNameFilter());
			Utility.showSoftKeyboard(editText,this);
			break;
		}
		}
	}
	
	private InputFilter[] getAccountNameFilter() {
		return new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(
		        R.integer.settings_max_account_name_length)) };
	}
	
	private Dialog getInfoDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.account_info, null);
		
		mAccountName = new AccountNameHolder( this, (TextView) view.findViewById(R.id.nickname), mAccountId);
		boolean isMsn = "msn".equals(getIntent().getStringExtra("name_id"));
		// For MSN names, the holder splits off the trailing parenthesised part so only the name
		// before it can be edited.
		mAccountName.setText(getCurrentNickname(), isMsn);
		
		Button saveBtn = (Button) view.findViewById(R.id.save_button);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An invalid name leaves the dialog open, because the holder has already shown its
				// error alert.
				if (mAccountName.verifyAccountName()) {
					saveName(mAccountName.getCompleteAccountName());
					hideSoftKeyboard((View)view);
					finish();
				}
			}
			
		});
		
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(getString(R.string.menu_item_account_information)).setView(view).setCancelable(true);
		
		CustomAlertDialog alert = builder.create();
		alert.setOnDismissListener(this);
		return alert;
	}
	
	private void hideSoftKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		view.setEnabled(false);
	}
	
}
