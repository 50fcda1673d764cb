/*
 * Lets the user pick one of an account's sender addresses. The account id comes from the intent,
 * and the addresses are read from a semicolon-separated account preference; when that preference
 * is missing, the account's own address is used. The addresses are shown in a plain list. Tapping
 * one returns it as "from_address" with RESULT_OK and closes the screen. The loader callbacks are
 * declared but do nothing.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class EmailSenderList extends Z7AppBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_ACCOUNT_ID = "account_id";
	private int mAccountId;
	
	private ListView mSenderList;
	private ArrayAdapter<String> mAdapter;
	
	private AdapterView.OnItemClickListener mSenderClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent responseData = new Intent();
            // Header rows come before the adapter's items, so the tapped position is shifted by
            // the header count, and taps on headers return nothing.
            int headerNum = mSenderList.getHeaderViewsCount();
            if (position >= headerNum) {
                String fromAddress = mAdapter.getItem(position - headerNum);
				responseData.putExtra("from_address", fromAddress);
				setResult(RESULT_OK, responseData);
				finish();
            }
		}
	}; 
	
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.email_sender_list);
		getSupportActionBar().hide();
		

	    // The value is -1 when the extra is missing, which calls finish.
	    mAccountId = getIntent().getIntExtra(EXTRA_ACCOUNT_ID, -1);
	    if (mAccountId < 0) {
	    	finish();
	    }
	    
	    mSenderList = (ListView)findViewById(R.id.sender_list);
	    
	    List<String> emailAddressList = getEmailAddresses();
   	 	String[] emailAddresses = emailAddressList.toArray(new String[emailAddressList.size()]);
	    mAdapter = new ArrayAdapter<String>(this, R.layout.email_sender_item, emailAddresses);
	    mSenderList.setAdapter(mAdapter);
	    
	    mSenderList.setOnItemClickListener(mSenderClickListener);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Not used
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// not used
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// not used
	}
	
	/**
	 * StringTokenizer skips empty pieces, so "a;;b;" yields two entries, "a" and "b".
	 */
	private List<String> getEmailAddresses() {
	    ClientAccountAdapter account = ClientAccountManager.getAccountAdapter(mAccountId, this);
	    String defaultValue = account.getEmailAddress();
	   	SharedPreferences pref = Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mAccountId);
		String emailAddressesStr = pref.getString("email_addresses", defaultValue);
   	 	StringTokenizer stokenizer = new StringTokenizer(emailAddressesStr, ";");
   	 	String token = null;
   	 	// An empty list, not null, is returned when no address is found.
   	 	List<String> emailAddresses = new ArrayList<String>();
   	 	while (stokenizer.hasMoreTokens()) {
   	 		token = stokenizer.nextToken();
   	 		if (token != null && token.length() > 0) {
   	 			emailAddresses.add(token);
   	 		}
   	 	}
   	 	return emailAddresses;
	}

}
