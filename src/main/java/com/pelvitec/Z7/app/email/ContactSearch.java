/*
 * Lets the user send a contact search text to the global PIM service and shows the results from
 * the Z7Content.Search provider through a managed cursor. A search goes startSearch, then
 * searchContact, then the onStart callback, then searchStarted. That disables the input, shows
 * wait dialog 24 and schedules this Runnable as a 60 second timeout. It ends through the
 * SEARCH_DONE callback (searchStopped), through cancelling the wait dialog (stopSearch), or
 * through the timeout (run, which also shows dialog 11). While a search runs the button stays
 * disabled, and the data set observer uses that state. With ACTION_PICK a tapped row returns its
 * email addresses as the result; otherwise the contact is opened.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.ViewContactActivity;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Z7ThinContact;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 *  Activity to enter a contact search request, display the progress and the results. 
 *  It can be invoked with PICK intents. 
 */
public class ContactSearch extends Z7AppBaseActivity implements Runnable {
    
    /**
     * Name of the result extra holding the selected email addresses.  
     */
    public static final String REQ_DATA_EMAIL_ADDRESS = "emails";

    public static final String TAG = "ContactSearch";
    
    private EditText mSearch;
    private ImageButton mButton;
    private TextView mNoResult;
    private ListView mList;
    private SimpleCursorAdapter mAdapter;
    /**
     * Managed cursor over the search results, sorted by name; it feeds mAdapter.
     */
    private Cursor mCursor;
    private MyConnectionHandler mConnectionHandler;
    /**
     * 60 * 1000 ms = 60 seconds, the delay before run() stops a search that has not finished.
     */
    private static final int SEARCH_TIMEOUT = 60 * 1000;
    /**
     * Stays null when the microsoft_domains_list string is empty; the view binder passes it to
     * Utility.emailInDomains as is.
     */
    private List<String> mDomainList;
    
    /**
     * Column order matters: getLong(0) reads _id, the click listener reads source_id at index 4,
     * and the view binder treats column 1 ("source") as the icon.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", "source", "name", "blob", "source_id",
    };
    

    /** Called with the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_search);
        
        isAppLockable = true;
        
        mSearch = (EditText) findViewById(R.id.contact_search);
        mButton = (ImageButton) findViewById(R.id.search_button);
        
        // The button is enabled only while the field has text, and it is disabled during a search.
        mButton.setEnabled(!TextUtils.isEmpty(mSearch.getText()));

        mNoResult = (TextView) findViewById(R.id.no_result);
        
        // The listener receives the search-done and relogin callbacks, dispatched through
        // mHandler.
        mConnectionHandler = new MyConnectionHandler(mHandler);
        mApp.registerListener(mConnectionHandler);
        
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener () {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean actionWasDone = false;
                switch(actionId) {
                    // Only the search action is consumed, and it returns true even when the field
                    // is empty. Other IME actions return false and keep their default handling.
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (!TextUtils.isEmpty(mSearch.getText())) {
                            ContactSearch.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    startSearch();
                                }
                            });
                            // hide soft keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        actionWasDone = true;
                        break;
                }
                return actionWasDone;
            }           
        });

        mSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                boolean newButtonState = !TextUtils.isEmpty(mSearch.getText());
                // Acts only when the state flips, so the previous results are cleared once, when
                // the field becomes empty, and not on every keystroke.
                if (newButtonState != mButton.isEnabled()) {
                    mButton.setEnabled(newButtonState);
                    if (!newButtonState) {
                        // Remove previous search results
                        mApi.getGlobalPIMService().clearSearchContactResults();
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        
        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactSearch.this.runOnUiThread(new Runnable() {
                    public void run() {
                        startSearch();
                    }
                });
            }
        });

        mList = (ListView) findViewById(android.R.id.list);
        if(mCursor == null || mCursor.isClosed()) {
            // A managed query, so the activity handles the cursor's lifecycle; the provider's rows
            // appear as the search delivers them.
            mCursor = managedQuery(Z7Content.Search.CONTENT_URI, PROJECTION, null, null,
                                   "name" + " ASC");
        }

        // "source" binds to the icon view and "name" to the text view; the view binder below
        // decides how each is drawn.
        mAdapter = new SimpleCursorAdapter(this, 
                                           R.layout.contact_search_item,
                                           mCursor,
                                           new String[] { "source", "name" },
                                           new int[] { R.id.icon, R.id.text } );
        
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                int orgId = cursor.getInt(cursor.getColumnIndexOrThrow("source_id"));
                // The row's email addresses are looked up on every bind, once for the icon and
                // once for the text, to pick the icon.
                List<String> emails = getEmails(cursor.getLong(0), orgId);
                boolean mMsNationalCloud = false;
                // is this a Microsoft national cloud?
                for (String email : emails) {
                    // Stops at the first address whose domain is in mDomainList.
                    mMsNationalCloud = Utility.emailInDomains(email, mDomainList);
                    if (mMsNationalCloud) {
                        break;
                    }
                }
                // Column 1 is "source" in PROJECTION, so this case draws the icon; the other bound
                // column (name) is set as text.
                switch (columnIndex) {
                    case 1: {
                        String source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
                        int imageId = R.drawable.contacts;
                        // show special EAS logo for national cloud accounts
                        if (mMsNationalCloud) {
                            // Icon precedence: a national cloud address gets the "eas" ISP image,
                            // any other non-phonebook source gets its header tab image, and
                            // phonebook keeps the default contacts drawable.
                            imageId = mResourceHelper.getEmailIspImage("eas");
                        } else if (!source.equals("phonebook")) {
                            imageId = ResourceHelper.getHeaderTabImage(source, 0);
                        }
                        ((ImageView) view).setImageResource(imageId);
                        break;
                    }
                    default: {
                        ((TextView) view).setText(cursor.getString(columnIndex));
                        break;
                    }
                }
                // Returning true tells SimpleCursorAdapter that this binder set the view, so its
                // default binding is skipped.
                return true;
            };
        });
        mList.setAdapter(mAdapter);
        // The search's rows can reach the list after its end: once it has ended (the button is
        // enabled again), the "no result" text follows the list.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                if (mButton.isEnabled()) {
                    mNoResult.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) list.getAdapter();
                // The cursor is moved to the tapped row so that its source_id can be read.
                adapter.getCursor().moveToPosition(position);
                int orgId = adapter.getCursor().getInt(4); // 4 = source_id index in projection
                if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
                    getEmailFromContact(id, orgId);                    
                } else {
                    // A nonzero source_id is a raw contact id on the device. It is mapped to its
                    // CONTACT_ID and opened in the contacts app; if no raw contact matches,
                    // nothing happens.
                    if (orgId != 0) {
                        String selection = RawContacts._ID + "=" + orgId;
                        Cursor c = getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, selection, null, null);
                        if (c != null) {
                            try {
                                if (c.moveToFirst()) {
                                    Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(c.getInt(0)));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    Z7Logger.d(TAG, "uri:"+uri +" orgId:"+orgId);
                                }
                            } finally {
                                c.close();
                            }
                        }
                    } else {
                        Z7Logger.v(TAG, "setOnItemClickListener="+position);
                        // A zero source_id means the result lives only in the search provider, so
                        // its row URI is opened in ViewContactActivity.
                        Uri uri = Uri.withAppendedPath(Z7Content.Search.CONTENT_URI, String.valueOf(id));
                        Intent intent = new Intent(ContactSearch.this, ViewContactActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                        Z7Logger.v(TAG, "uri:"+uri);
                    }
                }
            }
        });
        
        String commaSeparatedDomainsList = getString(R.string.microsoft_domains_list);
        if (!TextUtils.isEmpty(commaSeparatedDomainsList)) {
            // Splits on commas without trimming, so "a.com,b.com" gives ["a.com", "b.com"], but a
            // space after a comma stays part of the next domain.
            String[] domainArray = commaSeparatedDomainsList.split(",");
            mDomainList = Arrays.asList(domainArray);
        }
    }

    /**
     * Let us handle the search done callback from the backend.
     *
     */
    private class MyConnectionHandler extends Z7ConnectionListener {
        public MyConnectionHandler(Handler parent) {
            super(parent);
        }

        public void onCallback(Z7ServiceCallback callback) {
            Z7ServiceConstants.SystemCallbackType callbackType = callback.getSystemCallbackType();
            switch (callbackType) {
                // Only the search-done callback is handled; it resets the UI the same way a cancel
                // does, without asking the service to stop.
                case Z7_CALLBACK_SEARCH_DONE:
                    searchStopped();
                    break;
                    
                default:
                    break;
            }
        }

        /** A directory search refused for a login failure asks for the password of its account. */
        public void onCallback(Bundle b) {
            if (Z7ServiceConstants.SystemCallbackType.fromId(b.getInt("event-id"))
                    == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED_CONTACT_SEARCH) {
                // For this event the bundle's "result" int is the account id; its user name and
                // display name fill the relogin screen. If no account row exists, nothing is
                // launched, and the cursor is closed in both cases.
                Cursor account = getContentResolver().query(Z7Content.Accounts.CONTENT_URI, new String[] { "user_name", "name" },
                        "account_id=?", new String[] { String.valueOf(b.getInt("result")) }, null);
                if (account != null) {
                    if (account.moveToFirst()) {
                        startActivity(new Intent(ContactSearch.this, ContactSearchReloginActivity.class)
                                .putExtra(ContactSearchReloginActivity.EXTRA_ACCOUNT_ID, b.getInt("result"))
                                .putExtra(ContactSearchReloginActivity.EXTRA_USER_NAME, account.getString(0))
                                .putExtra(ContactSearchReloginActivity.EXTRA_ACCOUNT_NAME, account.getString(1)));
                    }
                    account.close();
                }
            }
        }
    };
    
    /**
     * Dialog 11 is the timeout notice shown by run(), and dialog 24 is the wait dialog that stays
     * up while a search runs.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch(id) {
        case 11:
            String title = getString(R.string.contact_search_timeout_help_title);
            String msg = getString(R.string.contact_search_timeout);
            d = new CustomAlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setNeutralButton(R.string.button_ok, new
                    DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).create();
            break;

        case 24:
            d = new Dialog(this, R.style.Z7_Theme_TransParentDialog);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_wait);
            
            // Back or the cancel button ends up here and stops the search on the UI thread.
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ContactSearch.this.runOnUiThread(new Runnable() {
                        public void run() {
                            stopSearch();
                        }
                    });
                }
                
            });

            // A final reference lets the button's listener cancel the dialog, which routes the
            // click through the cancel listener above.
            final Dialog finalDlg = d;
            Button cancelButton = (Button) d.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finalDlg.cancel();
                }
            });

            TextView text = (TextView) d.findViewById(R.id.message);
            text.setText(R.string.contact_search_wait_dialog);
            break;
            
        default:
            d = super.onCreateDialog(id);
            break;
        }
        
        return d;
    }
    
    /**
     * Text that is only spaces passes the emptiness check, but it trims to "" and no search
     * starts.
     */
    private void startSearch() {
        if (!TextUtils.isEmpty(mSearch.getText())) {
            String searchText = mSearch.getText().toString().trim();
            if (searchText != null && searchText.length() != 0) {
                startSearch(searchText);
            }
        }
    }

    private void startSearch(final String searchText) {
        Z7Logger.v(TAG, "startSearch: " + searchText);
        // reqData is true only when the activity was started with ACTION_PICK, and it is passed on
        // to searchContact.
        boolean reqData = Intent.ACTION_PICK.equals(getIntent().getAction());
        
        // Only onStart is overridden: the UI switches to the searching state once the service
        // reports that the search has started.
        mApi.getGlobalPIMService().searchContact(searchText, reqData, new AbstractAsyncCallListener<Boolean>() {
            public void onStart() {
                ContactSearch.this.runOnUiThread(new Runnable() {
                    public void run() {
                        searchStarted();
                    }
                });
            }
        });
    }

    /**
     * Disabling the button marks the search as running, so the data set observer leaves the "no
     * result" text alone until the search ends.
     */
    private void searchStarted() {
        mHandler.postDelayed(this, SEARCH_TIMEOUT);
        mSearch.setEnabled(false);
        mButton.setEnabled(false);
        mNoResult.setVisibility(View.GONE);
        showDialog(24);
    }

    private void stopSearch() {
        Z7Logger.v(TAG, "stopSearch");
        // The service is told to stop first, then the UI is reset as if the search had ended.
        mApi.getGlobalPIMService().stopSearchContact();
        searchStopped();
    }

    private void searchStopped() {
        // Removes the pending timeout, so run() cannot fire after the search has ended.
        // removeDialog drops dialog 24, and the next search rebuilds it.
        mHandler.removeCallbacks(this);
        mSearch.setEnabled(true);
        mButton.setEnabled(true);
        mNoResult.setVisibility(mList.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
        removeDialog(24);
    }
    
    private void getEmailFromContact(final long id, final int pimId) {
        DialogInterface.OnClickListener listner;
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> emailAdresses = getEmails(id, pimId);
        
        // With zero or one address the result returns at once, and an empty list when no address
        // is found. With more, the user picks one from a list dialog.
        if (emailAdresses.size() <= 1) {
            reportSelection(emailAdresses);
            return;
        }
        
        listner = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int position) {
                AlertDialog alert = (AlertDialog)dialog;
                ListView listView = alert.getListView();
                reportSelection((String) listView.getItemAtPosition(position));
            }
        };
        
        Dialog dialog = new AlertDialog.Builder(this)
        .setItems(emailAdresses.toArray(new String[emailAdresses.size()]), listner)
        .create();
        dialog.show();
    }

    private void reportSelection(String addr) {
        ArrayList<String> addresses = new ArrayList<String>(1);
        // A null address results in an empty list and not a list holding null.
        if (addr != null) {
            addresses.add(addr);
        }
        reportSelection(addresses);
    }

    private void reportSelection(ArrayList<String> addresses) {
        // The addresses go back under REQ_DATA_EMAIL_ADDRESS with RESULT_OK, and the activity
        // finishes.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(
                REQ_DATA_EMAIL_ADDRESS, addresses));
        finish();
    }

    @Override
    protected void onResume() {
        Z7Logger.v(TAG, "onResume");
        super.onResume();
        Utility.showSoftKeyboard(mSearch, this);
    }

    @Override
    protected void onPause() {
        Z7Logger.v(TAG, "onPause");
        // Drops any pending timeout so run() does not fire while the activity is paused; onResume
        // does not schedule it again.
        mHandler.removeCallbacks(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        mApp.unregisterListener(mConnectionHandler);
        super.onDestroy();
    }

    /**
     * Runs only from the timeout posted in searchStarted: it stops the search and shows the
     * timeout notice.
     */
    public void run() {
        stopSearch();
        showDialog(11);
    }

    /**
     * Collects the non-empty email addresses of a result row. A nonzero orgId reads the email data
     * rows of that raw contact from the device; a zero orgId decodes the blob that the search
     * provider stored for row id.
     */
    private ArrayList<String> getEmails(final long id, final int orgId) {
        ArrayList<String> items = new ArrayList<String>();
        
        if (orgId != 0) {
            
            // Matches the raw contact's rows whose MIME type is the email item type, so other
            // kinds of contact data are left out.
            String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + orgId + " AND "
                + ContactsContract.Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'" ;
            
            Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { 
                    ContactsContract.CommonDataKinds.Email.DATA, }, where, null, null);
            
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            String email = c.getString(0);
                            //filter empty strings
                            if (!TextUtils.isEmpty(email)) {
                                items.add(email);
                            }
                        } while (c.moveToNext()); 
                    } 
                } finally {
                    c.close();
                }
            }
        } else {
            Uri uri = Uri.withAppendedPath(Z7Content.Search.CONTENT_URI, String.valueOf(id));
            
            Cursor details = getContentResolver().query(uri,
                    new String[] { "_id", "blob" },
                    null,
                    null,
                    null);

            if (details != null) {
                try {
                    if (details.moveToFirst()) {
                        // Index 1 is "blob" in this query's projection.
                        byte[] encoded = details.getBlob(1);
                        // decode the stored contact properties
                        IntArrayMap ret = (IntArrayMap) Marshaller.decode(encoded);
                        Z7ThinContact contact = new Z7ThinContact(ret);
                        List<?> toAddrs = contact.getList(5);
                        if (toAddrs != null && !toAddrs.isEmpty()) {
                            for (Iterator<?> i = toAddrs.iterator(); i.hasNext();) {
                                i.next(); // skip the value paired with each address
                                String email = (String) i.next();
                                if (!TextUtils.isEmpty(email)) {
                                    items.add(email);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while decoding or walking the list is logged, and the
                    // addresses collected so far are still returned.
                    Z7Logger.e(TAG, "onItemClick", e);
                } finally {
                    details.close();
                }
            }
        }
        return items;
    }
}
