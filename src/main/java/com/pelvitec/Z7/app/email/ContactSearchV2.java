/*
 * Shows the email addresses stored in the device contacts, lets the user narrow them by typing,
 * and returns the tapped address to the caller as an activity result. onCreate starts an
 * unfiltered query behind a progress dialog. After that, every change to the search field's text
 * starts a new query filtered with LIKE. Each finished query is copied into a list of
 * ContentValues, with photo bytes fetched row by row, and that list replaces the adapter, which
 * builds letter sections from the sort key. mIsSearchFieldOpen is shared by the open and close
 * methods, the row headers and the saved state.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactSearchV2 extends Z7AppBaseActivity implements
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Query tokens tell onQueryComplete which request finished; only the load token shows and
	 * dismisses the progress dialog, and only it is cancelled in onDestroy.
	 */
	private final int TOKEN_LOAD_EMAIL_CONTACT = 0;
	private final int TOKEN_QUERY_EMAIL_CONTACT = 1;
	
	/**
	 * Rows come back ordered by the sort key, and the adapter relies on this order to group rows
	 * under their first letter and show one header per letter.
	 */
	public static final String EMAIL_SORT_ORDER = "sort_key " + "COLLATE LOCALIZED asc";
    public static final String REQ_DATA_EMAIL_ADDRESS_V2 = "emails";
    private static final Uri EMAIL_CONTACT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	
    private static final String CONTACT_ID = "_id";	    
    private static final String DISPLAY_NAME = "display_name";	    
    /**
     * "data1" is the address column of the provider's email rows.
     */
    private static final String EMAIL_ADDRESS = "data1";	    
    private static final String SORT_KEY = "sort_key";
    private static final String PHOTO_ID = "photo_id";
    /**
     * Not a provider column; it is used only as the ContentValues key that carries photo bytes
     * from the query handler to the adapter.
     */
    private static final String PHOTO_BLOB = "photo_blob";

    /**
     * These indexes must match the order of PROJECTION; the _id column at index 0 is fetched but
     * never read.
     */
    private static final int CONTACT_DISPLAY_NAME_INDEX = 1;
    private static final int CONTACT_EMAIL_ADDRESS_INDEX = 2;    
    private static final int CONTACT_SORT_KEY_INDEX = 3;
    private static final int CONTACT_PHOTO_ID_INDEX = 4;

    /**
     * Bundle key for the search text; it is written only while search is open, so its presence on
     * restore means search should reopen.
     */
    private static final String KEY_ACTIVE_CONTACT_SEARCH_STRING = "active_contact_search_string";
    
	private static final String[] PROJECTION = new String[] {
            CONTACT_ID, DISPLAY_NAME, EMAIL_ADDRESS, SORT_KEY, PHOTO_ID
        };
	
	private Context mContext;
    private ListView mEmailAddressListView;
    private BaseAdapter mEmailContactsAdapter;
    private TextView mNoSearchResult;
    private AsyncQueryHandler mAsyncEmailContactsQuery;
    private EditText mSearchFieldView;
    private boolean mIsSearchFieldOpen;
    
    private ProgressDialog mProgressDialog;

    /**
     * The activity stores itself as its own Context so that inner classes and static helpers can
     * be passed one.
     */
    public ContactSearchV2() {
        mContext = this;
        mIsSearchFieldOpen = false;
        mProgressDialog = null;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.contact_search_v2_title));
            actionBar.setDisplayShowHomeEnabled(false);
        }

		setContentView(R.layout.contact_search_v2);
		
        // Set the global layout listener for this activity
        findViewById(R.id.email_contact_list_root).getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		this.isAppLockable = true;
		
		mEmailAddressListView = (ListView) findViewById(R.id.email_addr_list_view);		
        mNoSearchResult = (TextView) findViewById(R.id.no_result);
		
		// The handler and mNoSearchResult must both exist before the first query, because
		// startEmailAddressQuery uses both.
		mAsyncEmailContactsQuery = new EmailAddrAsyncQueryHandler(getContentResolver());
		
		startEmailAddressQuery(TOKEN_LOAD_EMAIL_CONTACT, null);
        
        // Restoring a saved search calls setText on the field, which fires the watcher and starts
        // a filtered query after the initial load has been requested.
        setupEmailContactSearch(savedInstanceState);
        
        mEmailAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {							
				// The address is read back from the tapped row's TextView rather than from the
				// adapter's data list.
				TextView emailAddressView = (TextView) view.findViewById(R.id.email_address);        
	    	 	
	    		String emailAddrString = emailAddressView.getText().toString();
	    		
	    		reportSelection(emailAddrString);
			}        	
		});
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveContactSearchState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        
        // Only the initial load is cancelled; filter queries still pending will complete against a
        // destroyed activity.
        mAsyncEmailContactsQuery.cancelOperation(TOKEN_LOAD_EMAIL_CONTACT);
        // The dialog belongs to this activity's window, so it is dismissed here if the load never
        // finished.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        
        // Clean up our layout listener
        View rootview = findViewById(R.id.email_contact_list_root);
        if (rootview != null) {
           rootview.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
        }         
    }
	
    private void saveContactSearchState(Bundle outState) {
        // Text is saved only while search is open, so a closed search leaves no key and is not
        // reopened on restore.
        if (mSearchFieldView != null && mIsSearchFieldOpen) {
            outState.putString(KEY_ACTIVE_CONTACT_SEARCH_STRING, mSearchFieldView.getText().toString());
        }
    }

    private void setupEmailContactSearch(Bundle savedInstanceState) {
        mSearchFieldView = (EditText)findViewById(R.id.search_view);
        mSearchFieldView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable actv) {
                // A null Editable is treated as empty text, which produces the pattern "%%" and so
                // matches every row whose sort key or address is not null.
                String filterText = actv == null ? "" : actv.toString();
                startEmailAddressQuery(TOKEN_QUERY_EMAIL_CONTACT, filterText);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {                
            }
        });
        
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ACTIVE_CONTACT_SEARCH_STRING)) {
            openSearch(savedInstanceState.getString(KEY_ACTIVE_CONTACT_SEARCH_STRING));
        }
    }

    /**
     * Starts an async query: the load token queries all email rows, and any other token filters by
     * argv. Results arrive in EmailAddrAsyncQueryHandler.onQueryComplete.
     */
    private void startEmailAddressQuery(int id, String argv) {
        String select = null;
        String[] selectArgs = null;
        
        // The "no result" view is hidden while a query is pending and shown again only if the new
        // adapter turns out empty.
        mNoSearchResult.setVisibility(View.GONE);
        
        if (id == TOKEN_LOAD_EMAIL_CONTACT) {
            mProgressDialog = ProgressDialog.show(mContext, 
                    null, getString(R.string.contact_search_v2_wait_dialog));
        } else {
            // For example, argv "jo" gives both arguments the value "%jo%", which matches rows
            // whose sort key or address contains "jo" anywhere.
            select = new String(SORT_KEY + " LIKE ?" + " OR " +
                                EMAIL_ADDRESS + " LIKE ?");
            selectArgs = new String[]{"%" + argv + "%", "%" + argv + "%"};
        }        
        mAsyncEmailContactsQuery.startQuery(id, null,
                EMAIL_CONTACT_URI, PROJECTION, select, selectArgs, EMAIL_SORT_ORDER);
    }
	
    /**
     * A null address produces an empty list rather than no result, so the caller still receives
     * RESULT_OK.
     */
    private void reportSelection(String emailAddress) {
        ArrayList<String> selectedAddress = new ArrayList<String>(1);
        if (emailAddress != null) {
            selectedAddress.add(emailAddress);
        }
        reportSelection(selectedAddress);
    }

    private void reportSelection(ArrayList<String> selectedAddress) {
        // The caller reads the chosen addresses from the "emails" string-list extra.
        setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra(REQ_DATA_EMAIL_ADDRESS_V2,
                selectedAddress));
        finish();
    }
    
	private class EmailAddrAsyncQueryHandler extends AsyncQueryHandler {		
		public EmailAddrAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}
		
		@Override
    	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			List<ContentValues> list = new ArrayList<ContentValues>();	
			try {
				// A null or empty cursor leaves the list empty, so the "no result" view is shown.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					 for (int i = 0; i < cursor.getCount(); i++) {	
				        ContentValues cv = new ContentValues();
				        cursor.moveToPosition(i);
				        String name = cursor.getString(CONTACT_DISPLAY_NAME_INDEX);
				        String address = cursor.getString(CONTACT_EMAIL_ADDRESS_INDEX);
				        String sortKey = cursor.getString(CONTACT_SORT_KEY_INDEX);
				        String photoId = cursor.getString(CONTACT_PHOTO_ID_INDEX);
				        
				        byte[] photoByteArray = null;
				        // The photo is fetched with its own provider query for each row that has a
				        // photo id. This runs before the address check below.
				        if (!TextUtils.isEmpty(photoId)) {
                            // get contact photo data if photoid is not empty
				            photoByteArray = getPhotoBlobData(mContext, photoId);
				        }
				        
				        // Skip entries without an email address
				        if (!TextUtils.isEmpty(address)) {
				        	cv.put(DISPLAY_NAME, name);
					        cv.put(EMAIL_ADDRESS, address);
					        cv.put(SORT_KEY, sortKey);
					        cv.put(PHOTO_BLOB, photoByteArray);
					        list.add(cv);
				        }
				     }
				}
			} catch (Exception e) {
			    e.printStackTrace();
			} finally {
				if (cursor != null) {
                    cursor.close();
                }
			}
			
			// A new adapter is built for every result, which also rebuilds the section index.
			setAdapter(list);        
	        mNoSearchResult.setVisibility(mEmailAddressListView.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);

	        // Filter results must not dismiss the dialog; only the load token opened it.
	        if (token == TOKEN_LOAD_EMAIL_CONTACT) {
	            mProgressDialog.dismiss();
	        }
		}
	}
	
	/**
	 * Looks up the Data row whose _id equals photoId and returns its Photo.PHOTO bytes. It returns
	 * null when photoId is empty. If no row matches, the blob read throws, the exception is
	 * caught, and null is returned.
	 */
	public static byte[] getPhotoBlobData(Context context, String photoId) {
	    byte[] photoBlobData = null;
	    Cursor cur = null;
	    if (!TextUtils.isEmpty(photoId)) {
	        String[] projection = new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO};
	        String select = ContactsContract.Data._ID + " = ?";
	        String[] selectArgs = new String[] {photoId};
	        try {
	            cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
	                    projection, select, selectArgs, null);
	            if (cur != null) {
	                cur.moveToFirst();
	                photoBlobData = cur.getBlob(cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (cur != null) {
	                cur.close();
	            }
	        }
	    }
	    return photoBlobData;
	}
	
	/**
	 * Decodes the default contact photo first and replaces it only when photo bytes exist.
	 * decodeByteArray returns null for bytes it cannot decode, so the result can be null.
	 */
	public static Bitmap getPhotoBitMap(Context context, byte[] photoByteArray) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact_photo);
        if (photoByteArray != null && photoByteArray.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length);
        }
        return bitmap;
    }
	
	private void setAdapter(List<ContentValues> list) {        
        mEmailContactsAdapter = new ListAdapter(ContactSearchV2.this, list);
        mEmailAddressListView.setAdapter(mEmailContactsAdapter);
    }
	
	private class ListAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * Maps each section letter to the position of its first row in the list.
		 */
		private HashMap<String, Integer> alphaIndexer;
        private String[] sections;
        private LayoutInflater inflater;
        private List<ContentValues> list;
        
        /**
         * For example, sort keys "Adam", "anna", "Ben" and "9x" give alphaIndexer {A:0, B:2, #:3}
         * and sections ["#", "A", "B"], because "#" sorts before the capital letters.
         */
        public ListAdapter(Context context, List<ContentValues> list){
            inflater = LayoutInflater.from(context);
            this.list = list;
            alphaIndexer = new HashMap<String, Integer>();
            for (int i = 0; i < list.size(); i++) {
            	String name = getAlpha(list.get(i).getAsString(SORT_KEY));
            	if (!alphaIndexer.containsKey(name)) {
                    alphaIndexer.put(name, i);
            	}  
            }
            Set<String> sectionLetters = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }
        
        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }  
        
        @SuppressWarnings("static-access")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a ViewHolder is created once per inflated view and reused through
            // the view tag.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_search_item_v2, null);
                holder = new ViewHolder();
                holder.sortAlphaTv = (TextView) convertView.findViewById(R.id.sort_alpha);
                holder.displayNameTv = (TextView) convertView.findViewById(R.id.display_name);
                holder.emailAddressTv = (TextView) convertView.findViewById(R.id.email_address);
                holder.contactPhotoIv = (ImageView) convertView.findViewById(R.id.contact_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            ContentValues cv = list.get(position);
            
            String name = cv.getAsString(DISPLAY_NAME);
            // This field holds the email address even though the variable is named number.
            String number = cv.getAsString(EMAIL_ADDRESS);
            byte[] photoBlobData = cv.getAsByteArray(PHOTO_BLOB);
            holder.displayNameTv.setText(name);
            holder.emailAddressTv.setText(number);
            
            // The photo bitmap is decoded again on every bind; it is not cached.
            Bitmap bm = getPhotoBitMap(mContext, photoBlobData);
            holder.contactPhotoIv.setImageBitmap(bm);

            String currentStr = getAlpha(list.get(position).getAsString(SORT_KEY));
            String previewStr;
            
            // Check the value of the previous item
            if ((position - 1) >= 0) {
                previewStr = getAlpha(list.get(position - 1).getAsString(SORT_KEY));
            } else {
                previewStr = " ";
            }
            
            // Letter headers appear only when a row's letter differs from the previous row's
            // letter, and they are hidden entirely while search is open.
            if (!mIsSearchFieldOpen) {
	            if (!previewStr.equals(currentStr)) {
	                holder.sortAlphaTv.setVisibility(View.VISIBLE);
	                holder.sortAlphaTv.setText(currentStr);
	            } else {
	                holder.sortAlphaTv.setVisibility(View.GONE);
	            }
            } else {
                 holder.sortAlphaTv.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        /**
         * Section numbers above the last index are clamped to the last section. For example, with
         * sections ["#", "A"], section 5 maps to "A" and returns that letter's first position.
         */
        public int getPositionForSection(int section) { 
            String later = sections[(section > sections.length - 1) ? sections.length - 1 : section];
            return alphaIndexer.get(later);  
        }
  
        /**
         * Scans the sections for the row's letter and returns its index, or 0 if the letter is not
         * found.
         */
        public int getSectionForPosition(int position) {
            int i = 0;
            String s = getAlpha(list.get(position).getAsString(SORT_KEY));
            for (String l : sections) {
                if (l.equals(s)) {
                    return i;
                } else {
                    i++;
                }
            }
            return 0;
        }
  
        public Object[] getSections() {
            return sections;
        }
    }
       
    /**
     * Returns the uppercased first non-blank character if it is an ASCII letter, and "#"
     * otherwise. For example, "  bob" gives "B", while "1abc", "Émile", null and blank input all
     * give "#".
     */
    private String getAlpha(String str) {
        if (str == null) {
            return "#";
        }

        if (str.trim().length() == 0) {
            return "#";
        }

        char c = str.trim().substring(0, 1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            return (c + "").toUpperCase();
        } else {
            return "#";
        }
    }
    
    private static class ViewHolder { 
        TextView sortAlphaTv;  
        TextView displayNameTv;
        TextView emailAddressTv;
        ImageView contactPhotoIv;
    }
    
    @Override
    public boolean onCreateSupportOptionsMenu(Menu menu) {
        super.onCreateSupportOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.contact_search_v2, menu);
        return true;
    }
    
    /**
     * Home calls the inherited toggle(), the search item opens the search field, and any other
     * item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Z7Logger.v("Z7AppBaseActivity", "onOptionsItemSelected " + item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Toggle functionality for the action bar home button.
                toggle();
                handled = true;
                break;
            case R.id.email_menu_contact_search:
                openSearch();
                handled = true;
                break;
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mSearchFieldView != null && isContactSearchFieldOpen()) {
                    closeSearch();
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    private boolean isContactSearchFieldOpen() {
        // This reads the field's visibility, not the mIsSearchFieldOpen flag; both are changed
        // together in openSearch and closeSearch.
        return mSearchFieldView.getVisibility() == View.VISIBLE;
    }

    /**
     * Set resources and state so the search field is shown
     */
    public void contactSearchFieldOpen(String initialSearchString) {
        // The field is made visible and focused before the keyboard is requested. setText runs
        // last, and it fires the watcher and a filtered query.
        mSearchFieldView.setVisibility(View.VISIBLE);
        mSearchFieldView.requestFocus();
        InputMethodManager mgr = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mSearchFieldView, InputMethodManager.SHOW_IMPLICIT);
        mSearchFieldView.setText(initialSearchString);
    }

    /**
     * Set resources and state so the search field is hidden
     */
    public void contactSearchFieldClose() {
        // Clearing the text fires the watcher with "", which queries with "%%" and restores the
        // full list.
        mSearchFieldView.setText("");
        mSearchFieldView.setVisibility(View.GONE);
        mSearchFieldView.clearFocus();

        InputMethodManager mgr = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mSearchFieldView.getWindowToken(), 0);
    }

    private void openSearch() {
        openSearch("");
    }

    /**
     * The flag prevents a second open from re-hiding the bars or resetting the text. It is set
     * before the text, so rows bound afterwards get no letter headers.
     */
    private void openSearch(String initialSearch) {
        if (!mIsSearchFieldOpen) {
            mIsSearchFieldOpen = true;
            contactSearchFieldOpen(initialSearch);
            getSupportActionBar().hide();
            hideMenuActionBar();
        }
    }

    /**
     * Unlike openSearch, this has no guard and runs every step each time it is called.
     */
    private void closeSearch() {
        mIsSearchFieldOpen = false;
        contactSearchFieldClose();
        getSupportActionBar().show();
        showMenuActionBar();
    }
	
    /**     * Called when a layout change occurs     */
    @Override
    public void onGlobalLayout() {
        View activityRootView = findViewById(R.id.email_contact_list_root);
        // Get the height of the root activity view from the parent
        int actionBarHeight = getSupportActionBar().getHeight();
        int menuBarHeight = getMenuBarHeight();
        int rootContentHeight = activityRootView.getRootView().getHeight();
        int myContentHeight = rootContentHeight - actionBarHeight - menuBarHeight;
        
        // Get my current height
        int thisContentHeight = activityRootView.getHeight();
        
        // Get the height difference
        int heightDiff = myContentHeight - thisContentHeight;
        
        // Any more than 100 pixels and we probably have the keyboard up.
        if (heightDiff > 100) {           
            hideMenuActionBar();
        } else {
            showMenuActionBar();
        }
    }
}
