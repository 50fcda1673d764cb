/*
 * Wraps a nickname text field so that, for MSN names, a trailing parenthesised part stays fixed
 * while the rest is edited. getCompleteAccountName joins the trimmed input back with that suffix.
 * verifyAccountName checks the result for emptiness and for clashes with other email accounts,
 * showing an alert when either check fails.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.shared.ANSharedConstants;

import java.util.Iterator;
import java.util.List;

public class AccountNameHolder {
	private TextView mTextField;
	private String mFixedSuffix;
	private Activity mActivity;
	private int mAccountId;

	public AccountNameHolder(Activity activity, TextView text, int accountId) {
		mActivity = activity;
		mTextField = text;
		mAccountId = accountId;
	}

	public void setText(String accountName) {
		setText(accountName, false);
	}
	
	public void setText(String accountName, boolean isMsn) {
        String editablePart = accountName; 
        String fixedPart = null;
        if (isMsn) {
            // Example: "Joe (Home)" splits at the last '(' into editable "Joe" and fixed "(Home)".
            // With no '(', the whole name is editable and the suffix is null.
            int parenIndex = accountName.lastIndexOf('(');
            if (parenIndex != -1) {
                editablePart = accountName.substring(0, parenIndex).trim();
                fixedPart = accountName.substring(parenIndex);
            }
        }
        mTextField.setText(editablePart);
        mFixedSuffix = fixedPart;
	}
	
	private String getAccountNameInput() {
		String nickname = "";
		CharSequence s = mTextField.getText();
		if (s != null) {
			nickname = s.toString().trim();
		}
		return nickname;
	}
	
	public String getCompleteAccountName() {
		String result = null;
		if (mFixedSuffix != null) {
			// A suffix adds one space, so the input "Joe " becomes "Joe (Home)".
			result = getAccountNameInput() + " " + mFixedSuffix;
		} else {
			result = getAccountNameInput();
		}
		return result;
	}
	
	public boolean verifyAccountName() {
		boolean result = false;
		
		if (getAccountNameInput().length() == 0) {
			showErrorMessage(R.string.error_empty_nickname);
			return result;
		}
		
		String aName = getCompleteAccountName();
		// Excludes this account, so keeping its current name does not count as a duplicate.
		String where = "account_id!=" + mAccountId;
		List<ClientAccountAdapter> accounts = ClientAccountManager.getAccountAdapters(mActivity, where);
		
		Iterator<ClientAccountAdapter> accountIterator = accounts.iterator();
		while (accountIterator.hasNext()) {
			ClientAccountAdapter account = accountIterator.next();
			// status 5: deleted account, ignored for duplicates
			if (account.getAccountName().equals(aName) && account.isScopeEmail() && account.getStatus() != ANSharedConstants.ACCOUNT_STATUS_REMOVING) {
				showErrorMessage(R.string.error_duplicate_nickname);
				return result;
			}
		}
		result = true;
		return result;
	}
	
	private void showErrorMessage(int error) {
		new CustomAlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
		        R.string.msg_storage_lb_account_nickname).setPositiveButton(R.string.button_ok, null).setMessage(error)
		        .create().show();
	}
}
