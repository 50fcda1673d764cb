/*
 * Binds account rows from a cursor to an account list. newView inflates account_item and bindView
 * fills it: the part of the address before @ and the @domain go into two text views, the row whose
 * account_id equals the active id shows an indicator, accounts needing a new login are tinted, and
 * a Bundle with id, name and type becomes the view's tag. setActiveAccountId only changes the
 * field, so the indicator moves when rows are next bound.
 */
package com.pelvitec.Z7.app.email.slidemenu;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.ANSharedConstants;

public class AccountAdapter extends CursorAdapter {

	/**
	 * Starts at 0, so until setActiveAccountId is called a row with account_id 0 shows the
	 * indicator.
	 */
	private int mActiveAccountId = 0;

	public AccountAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Column indexes are looked up on every bind; getColumnIndexOrThrow fails at once if the
		// cursor lacks a column.
		int accId = cursor.getColumnIndexOrThrow("account_id");
		int accEmail = cursor.getColumnIndexOrThrow("email");
		int accName = cursor.getColumnIndexOrThrow("name");
		int accType = cursor.getColumnIndexOrThrow("am_type");
		int accStatus = cursor.getColumnIndexOrThrow("status");

		TextView name = (TextView) view.findViewById(R.id.account_name);
		TextView email = (TextView) view.findViewById(R.id.account_email);
		ImageView activeAccountIndicator = (ImageView) view
				.findViewById(R.id.active_account_indicator);

		if (mActiveAccountId == cursor.getInt(accId)) {
			activeAccountIndicator.setVisibility(View.VISIBLE);
		} else {
			activeAccountIndicator.setVisibility(View.INVISIBLE);
		}
		// Expects a non-null email. With no @ there is one part and the domain view shows only @;
		// parts after a second @ are dropped.
		String[] separatedEmailAddress = cursor.getString(accEmail).split("@");

		name.setText(separatedEmailAddress[0] != null ? separatedEmailAddress[0]
				: "");
		email.setText("@"
				+ (separatedEmailAddress.length > 1 && separatedEmailAddress[1] != null ? separatedEmailAddress[1]
						: ""));

		// status 4: account needs a new login
		if (cursor.getInt(accStatus) == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN) {
			name.setTextColor(context.getResources().getColor(
					R.color.color_relogin_required));
			email.setTextColor(context.getResources().getColor(
					R.color.color_relogin_required));
		} else {
			name.setTextColor(context.getResources().getColor(
					android.R.color.black));
			email.setTextColor(context.getResources().getColor(
					R.color.account_domain_suffix_color));
		}

		Bundle itemData = new Bundle();
		itemData.putInt("key_sliding_menu_account_id",
				cursor.getInt(accId));
		itemData.putString("key_sliding_menu_account_name",
				cursor.getString(accName));

		itemData.putString("key_sliding_menu_account_type",
				cursor.getString(accType));
		view.setTag(itemData);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.account_item,
				parent, false);

		return v;
	}

	public void setActiveAccountId(int id) {
		mActiveAccountId = id;
	}

}
