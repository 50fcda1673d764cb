/*
 * Shows the messages of one folder of one account, lets the user filter them, search them locally
 * or on the server, select several at once and act on the selection, and opens a tapped message in
 * the viewer, or in the editor when the folder's special id is 4. The ActiveAccount object fetched
 * in onCreate holds the current account id, folder id, special id, folder name and sync flag.
 * changeActiveFolder rewrites that state and hands the adapter a new EmailCursorFactory, which
 * picks the conversation query, the server search result or the filtered folder query each time it
 * builds a cursor. Content-observer changes, filter changes, search filter changes and sync-state
 * changes all refresh the list, and onCursorChanged then updates the status bar and the empty-list
 * text. Connection, account and search callbacks arrive through a connection listener, a broadcast
 * receiver and a main-thread Handler that registerEvents and unregisterEvents set up and tear down
 * as a pair.
 */
package com.pelvitec.Z7.app.email;

import android.accounts.Account;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.account.AccountStatusChangeListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.pim.GlobalPIMService;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.api.pim.PIMServiceState;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.email.slidemenu.MenuFragment;
import com.pelvitec.Z7.app.email.slidemenu.OnDrawerEvent;
import com.pelvitec.Z7.app.notifications.Z7Notification;
import com.pelvitec.Z7.app.notifications.Z7NotificationManager;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.tracking.MobileAppTracker;
import com.pelvitec.Z7.app.widget.ProgressAnimation;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.pim.ManagedQueryCursorFactory;
import com.pelvitec.Z7.common.pim.PIMItemResolver;
import com.pelvitec.Z7.common.pim.selections.Selection;
import com.pelvitec.Z7.common.pim.selections.Selections;
import com.pelvitec.Z7.common.util.Target;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.Z7.util.ThemeManager;
import com.pelvitec.app.Z7Constants;
import com.tjerkw.slideexpandable.library.OnExpandListener;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the drawer's event target, the click and long-click listener for list rows and the
 * global layout listener that detects the soft keyboard. Most of its state lives in
 * mActiveAccount, mFilter, mSearch and mSearcher.
 */
public class EmailListActivity extends Z7AppBaseActivity implements OnDrawerEvent, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener {

    private final static String TAG = "EmailListActivity";
    public static final String KEY_CONVERSATION_VISIBILITY_STATE = "conversation_visibility_state";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. For
     * ACTIVITY_RESULT_FOLDER_SELECTED with RESULT_OK, onActivityResult returns before clearing
     * notifications or calling super.
     */
    public static final int ACTIVITY_RESULT_FOLDER_SELECTED = 1;
    public static final int ACTIVITY_RESULT_MOVE_TARGET_SELECTED = 2;
    public static final int ACTIVITY_RESULT_EMAIL_VIEWER = 3;
    public static final int ACTIVITY_RESULT_EMAIL_EDITOR = 4;
    public static final int ACTIVITY_RESULT_ACCOUNT_SETTINGS = 5;
    /**
     * Serves both as the instance-state key for the account id and as the extra name for the
     * account id sent to the account settings screen.
     */
    public static final String KEY_EMAIL_LIST_ACCOUNT_ID = "account_id";
    private static final String KEY_SELECTED_NAVIGATION_INDEX = "actionbar_navigation_idx";
    private static final String KEY_EMAIL_LIST_FOLDER = "email_folder";
    private static final String KEY_EMAIL_LIST_FOLDER_ID = "email_folder_id";
    private static final String KEY_EMAIL_LIST_SPECIAL_FOLDER_ID = "email_special_folder_id";
    public static final String EMAIL_VIEWER_ACTION = "com.selnorel.Z7.email.VIEW";
    /**
     * Key for the array of selected PIMItemId values. It is written only when something is
     * selected, so setupActiveAccountInfo tests for the key before reading it.
     */
    private static final String KEY_SELECTED_PIM_ITEM_IDS = "selected_pim_item_ids";
    protected TextView mHeaderFolderName;
    protected EmailListAdapter mAdapter;
    private EmailSearcher mSearcher;
    private final static int INVALID_M_X_LOCATION = -1;
    /**
     * Holds the x coordinate of the last down, move or up touch, recorded in dispatchTouchEvent
     * before the event reaches the list. onClick compares it with the checkbox bounds to choose
     * between toggling selection and opening the message, and then resets it to the invalid value.
     */
    private int m_x = INVALID_M_X_LOCATION;
    private static final String KEY_ACTIVE_SEARCH_STRING = "active_search_string";
    private static Looper mLooper;
    /**
     * Lazily starts one HandlerThread and keeps its looper in a static field, so every instance of
     * the activity shares the same background thread. The content observer is built during field
     * initialisation, so the first instance created starts the thread.
     */
    private static Looper getLooper() {
        if (mLooper == null) {
            HandlerThread ht = new HandlerThread(TAG);
            ht.start();
            mLooper = ht.getLooper();
        }
        
        return mLooper;
    }
    
    /**
     * Observes the processed-email URI of the active account. onChange runs on the background
     * looper, so the refresh is posted to the UI thread, where the adapter's cursor may be
     * swapped.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler(getLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshEmailList();
                    
                }
            });
        }
    };
	
    private MobileAppTracker 	mat = null;
    
    /**
     * DATE is the only sort order. menuId is the menu item that setupSortOrder checks, and orderBy
     * is the SQL ordering passed to the plain email query.
     */
    private static enum SortOrder {
        DATE(R.id.sort_date, "delivery_time DESC");
        
        private final int menuId;
        private final String orderBy;
        
        SortOrder(int menuId, String orderBy) {
            this.menuId = menuId;
            this.orderBy = orderBy;
        }
        
    }

    /**
     * Builds the conversation cursor for the current folder of the active account. utilizeCursor
     * takes the cursor out of the activity's managed set, so the activity no longer deactivates or
     * requeries it on its own.
     */
    public class ConversationSelector implements CursorFactory {
        
        public ConversationSelector() {
        }

        @Override
        public Cursor createCursor() {
            Selection selection = getCurrentFolderSelection();
            return PIMItemResolver.emailConversations(mManagedCursorFactory, selection);
        }

        @Override
        public void utilizeCursor(Cursor c) {
            EmailListActivity.this.stopManagingCursor(c);
        }

    }

    /**
     * In any remote search state it reads the server search results stored for the account.
     * Otherwise it queries the folder's emails restricted by the filter and the search selection,
     * in mSort order.
     */
    private class EmailSelector implements CursorFactory {

        public EmailSelector() {
        }

        @Override
        public Cursor createCursor() {
            return mSearcher.isRemoteSearchState() 
                
                ? PIMItemResolver.emailsFromSearchRemoteResult(mManagedCursorFactory, mActiveAccount.getId())
                : PIMItemResolver.queryEmailsWithSelector(mManagedCursorFactory, getFilterCurrentFolderSelection(), mSort.orderBy);
        }

        @Override
        public void utilizeCursor(Cursor c) {
            EmailListActivity.this.stopManagingCursor(c);
        }
    }

    /**
     * The choice between conversations and plain emails is made each time createCursor runs, so
     * every refresh re-reads the conversation setting, the filter, the search selection and the
     * folder. Each refresh builds a new factory, together with its two selectors.
     */
    private class EmailCursorFactory implements CursorFactory {
        ConversationSelector cs = new ConversationSelector();
        EmailSelector es = new EmailSelector();
        
        @Override
        public Cursor createCursor() {
        	return shouldShowConversation() ? cs.createCursor() : es.createCursor();
        }

        @Override
        public void utilizeCursor(Cursor c) {
            EmailListActivity.this.stopManagingCursor(c);
        }
    }
    
    // ui elements
    private ListView mList;
    
    private TextSwitcher mEmpty;
    private TextView mEmptyMessageTextView = null;
    private View mMessageBar;
    private ProgressAnimation mMessageProgressBar;
    private TextView mMessageTextView;
    private View mListFoot = null;
    private View mBottomMessageBar = null;
    private TextView mBottomMessageTextView1 = null;
    private TextView mBottomMessageTextView2 = null;
    
    private SortOrder mSort = SortOrder.DATE;
    /**
     * mFilter comes from the action-bar spinner and mSearch from the searcher. Both are ANDed with
     * the folder selection in getFilterCurrentFolderSelection. Selections.empty marks the "all"
     * filter and the state with no search.
     */
    private Selection mFilter = Selections.empty;
    private Selection mSearch = Selections.empty;
    /**
     * The selection state is shared with the adapter and restored from the instance bundle in
     * setupActiveAccountInfo. updateSearchMessageFrame disables it while a server search is shown.
     */
    private SelectionState mSelections = new SelectionState(this);
    private ArrayAdapter<CharSequence> mSpinnerAdapter;
    private Z7DBSharedPreferences mUIPrefs;
    // Cursor Factory
    ManagedQueryCursorFactory mManagedCursorFactory = new ManagedQueryCursorFactory(this);
    private EmailListActivity.MyConnectionListener mListener;

    private Dialog mReloginDialog = null;
    private ActiveAccount mActiveAccount;
    /**
     * First visible list position, stored in onSaveInstanceState and applied in onResume; -1 means
     * no position to restore. It is a plain field and is not written to the bundle, so it only
     * carries the position back to the same instance.
     */
    private int mListVisibleItemPosition = -1;
    
    /**
     * Writes the account and folder fields under the keys that setupActiveAccountInfo reads back,
     * together with the spinner index, the selected ids, the per-row state and the search state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_EMAIL_LIST_ACCOUNT_ID, mActiveAccount.getId());
        outState.putString("am_type", mActiveAccount.getAccountType());
        outState.putString("email", mActiveAccount.getAccountEmail());
        outState.putString(KEY_EMAIL_LIST_FOLDER, mActiveAccount.getFolderName());
        outState.putInt(KEY_EMAIL_LIST_FOLDER_ID, mActiveAccount.getFolderId());
        outState.putInt(KEY_EMAIL_LIST_SPECIAL_FOLDER_ID, mActiveAccount.getFolderSpecialId());
        outState.putInt(KEY_SELECTED_NAVIGATION_INDEX, getSupportActionBar().getSelectedNavigationIndex());
        if(mSelections.hasSelections()) {
            outState.putParcelableArray(KEY_SELECTED_PIM_ITEM_IDS, mSelections.getSelectedEmails());
        }

        // Only the rows currently attached to the list get a chance to save their state. Each
        // row's ViewBinder tag writes its own entries into the same bundle.
        for (int i = 0; i < mList.getChildCount(); i++) {
            View view = mList.getChildAt(i);
            if (view != null) {
                EmailListAdapter.ViewBinder tag = (EmailListAdapter.ViewBinder) view.getTag();
                if (tag != null) {
                    tag.onSaveInstanceState(outState);
                }
            }
        }
        saveSearchState(outState);
        mListVisibleItemPosition = mList.getFirstVisiblePosition();
    }

    /**
     * Search state is saved only while the search bar is open. A closed search leaves nothing in
     * the bundle for restoreSearchString to find.
     */
    private void saveSearchState(Bundle outState) {
        if (mSearcher.isSearchOpen()) {
            mSearcher.saveState(outState);
        }
    }
    
    /**
     * The theme is set before super.onCreate so that it applies to the inflated views. Order
     * matters after that: the action bar must be in list navigation mode before
     * setupActiveAccountInfo selects a spinner item, the views must exist before setupEmailList
     * attaches the adapter, and the account must be set before the searcher and the adapter read
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeManager.setTheme(this);
        super.onCreate(savedInstanceState);

        mActiveAccount = ActiveAccount.getInstance(this);
        mUIPrefs = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG,
                "onCreate(), action [" + action + "]");

        setContentView(R.layout.email_headers);
        setBehindContentView(R.layout.email_sliding_menu);
        
        // Every layout pass calls onGlobalLayout, which compares heights to tell whether the soft
        // keyboard is showing. onDestroy removes the listener again.
        findViewById(R.id.email_list_root).getViewTreeObserver().addOnGlobalLayoutListener(this); //listener for soft keyboard on/off
        
        final ActionBar actionBar = getSupportActionBar();
        setupActionBar(actionBar);
        setupSlidingMenu();
        getUiElementReferences();

        setupActiveAccountInfo(savedInstanceState);
        
        setupSearch(savedInstanceState);

        setupEmailList(savedInstanceState);
        
        mListener = new EmailListActivity.MyConnectionListener(mHandler);
        
        // When started by a search intent, the searcher opens at once with the query from the
        // intent.
        if (Intent.ACTION_SEARCH.equals(action)) {
            doSearchQuery(intent);
        }
        
        showReloginPopup();

        // The tracker is created only if the activity is not already finishing. onResume checks it
        // for null before measuring the session.
        if (isFinishing() == false) {
            mat = MobileAppTracker.createInstance(this.getApplicationContext());
        }
    }
    
    /**
     * Only logs the account id from the new intent. The account and folder are left unchanged, and
     * setIntent is not called, so getIntent still returns the intent that started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        final int accountId = intent.getIntExtra("account_id", -1);
        if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG,
                "onNewIntent(), account id [" + accountId + "]");
        
    }
    
    /**
     * Sets an empty title and installs a three-entry filter spinner as list navigation.
     * filterItemsStr and filterNames must stay in the same order, because the listener maps a
     * spinner position to a name and then to a Selection.
     */
    private void setupActionBar(ActionBar actionBar) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "[onCreate] Do I have action bar??? " + actionBar);
        }
        
        if (actionBar != null) {
            actionBar.setTitle("");
            
            Context context = actionBar.getThemedContext();
            String[] filterItemsStr = new String[] { 
                    getString(R.string.email_filter_all),
                    getString(R.string.email_filter_flagged),
                    getString(R.string.email_filter_unread) };
            
            final String[] filterNames = new String[] {"all","flagged","unread"};
            final Map<String,Selection> filters = new HashMap<String,Selection>();
            filters.put("all", Selections.empty);
            filters.put("flagged", Selections.Emails.isFlagged);
            filters.put("unread", Selections.Emails.isUnread);
            
            mSpinnerAdapter = new ArrayAdapter<CharSequence>(
                    context, R.layout.outlook_messagefilter_spinner, android.R.id.text1, filterItemsStr) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View spinnerView = super.getView(position, convertView, parent);
                            TextView folderView = (TextView) spinnerView.findViewById(R.id.current_folder);
                            if (folderView != null) {
                                folderView.setText(mActiveAccount.getFolderName());
                            }
                            
                            return spinnerView;
                        }
            };
            mSpinnerAdapter.setDropDownViewResource(R.layout.outlook_messagefilter_spinner_item);

            ActionBar.OnNavigationListener navigationSelectionListener = new ActionBar.OnNavigationListener() {

                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG,
                            "onNavigationItemSelected " + filterNames[itemPosition]);
                    setCurrentFilter(filters.get(filterNames[itemPosition]));
                    return true;
                }
                
            };
            
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter, navigationSelectionListener);
        }
    }
    
    /**
     * Show the dialog only once.
     * It will be closed if the account status is fine.
     * Otherwise, the alert will still be there until the user choose to re-login.
     */
    private Dialog getReloginDialog() {
        // The dialog is built once and reused. onResume dismisses it and sets the field to null
        // once relogin is no longer required, so a later need builds a fresh one. The button reads
        // the account id when it is clicked, not when the dialog is built.
        if (mReloginDialog == null) {
            CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(this);
            b.setTitle(getResources().getString(R.string.prov_signin_incorrect_title));
            b.setMessage(getResources().getString(R.string.prov_signin_incorrect_content));
            b.setPositiveButton(getResources().getString(R.string.prov_signin_incorrect_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Z7Logger.v(TAG, "Relogin dialog positiveButton is clicked.");
                    Utility.launchReloginIntent(EmailListActivity.this, mActiveAccount.getId());
                }
            });
            
            mReloginDialog = b.create();
        }
        return mReloginDialog;
    }

    private void showReloginPopup() {
        // The dialog is shown only for RELOGIN_REQUIRED. The isShowing check prevents a second
        // show when this runs again, for example from onAccountItemClicked.
        Utility.DisconnectedReason reason = Utility.getDisconnectedReason(this, mApi, mActiveAccount.getId());
        if (reason == Utility.DisconnectedReason.RELOGIN_REQUIRED) {
            Z7Logger.v(TAG, "Account (id = " + mActiveAccount.getId() + ") status is RELOGIN_REQUIRED.");
            if (!getReloginDialog().isShowing()) {
                getReloginDialog().show();
            }
        }
    }
    
    /**
     * Dismissing a dialog that is still showing avoids a leaked-window error when the activity
     * goes away. The layout listener added in onCreate is also removed here, if the root view is
     * still found.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReloginDialog != null && mReloginDialog.isShowing()) {
            mReloginDialog.dismiss();
        }
        View rootview = findViewById(R.id.email_list_root);
        if (rootview != null) {
            rootview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
    
    /**
     * The searcher receives mSearchFilterSetter, which it calls to change mSearch. Only the search
     * string is restored here, because restoring the full state needs mApi's PIM service.
     * registerEvents does that later through restoreSearch.
     */
    private void setupSearch(Bundle savedInstanceState){
        View f = findViewById(R.id.search_frame);
        mSearcher = new EmailSearcher(this, getUIActionHandler(), f, R.id.search_frame, mSearchFilterSetter);
        mSearcher.setOnSearchListener(new EmailSearcher.OnSearchListener() {
            @Override
            public void onLocalSearch() {
                // Starting a local search drops any server search results held for the active
                // account.
                mSearcher.clearRemoteSearchResult(mApi.getPIMService(mActiveAccount.getId()));
            }
        });
        if (savedInstanceState != null) {
            mSearcher.restoreSearchString(savedInstanceState);
        }
    }
    
    /**
     * Reopens a search that was open before. Drawer sliding and the action bar are turned off as
     * in openSearch. The list is grayed only when the searcher is in its start state, which is the
     * state in which onClick and onLongClick ignore rows. A closed search clears the stored server
     * results instead.
     */
    private void restoreSearch() {
        mSearcher.restoreState(mApi.getPIMService(mActiveAccount.getId()));
        if (mSearcher.isSearchOpen()) {
            getSlidingMenu().setSlidingEnabled(false);
            if(mSearcher.isStartState()) {
                toggleGrayingEmailList();
            }
            getSupportActionBar().hide();
            mSearcher.open(mApi.getPIMService(mActiveAccount.getId()));
        } else {
			mApi.getPIMService(mActiveAccount.getId()).clearSearchRemoteEmailResult();
        }
    }
    
    /**
     * If ThemeManager reports a changed theme, the front screen is started and this activity
     * finishes so it can be rebuilt with the new theme. The rest of onResume still runs for this
     * instance.
     */
    @Override
    protected void onResume() {
        if(ThemeManager.checkTheme(this)) {
            //Theme has changed - force a change...
            Intent frontIntent = new Intent(this, EmailFront.class);
            startActivity(frontIntent);
            finish();
        }

        super.onResume();
        
        validAccountsLeft();

        CheckAccessibilityService();

        // Both values were written by saveLastActiveAccountState in onPause. Example: paused on
        // account 3 with conversations on and resumed on account 3 with conversations now off, the
        // first test differs and the list is refreshed. With no change and no open search, the
        // existing cursor is kept.
        boolean savedConversationState = getLastActiveAccountConversationState();
        int lastActiveAccountId = getLastActiveAccountId();

        Z7Logger.v(TAG, "onResume(), active account id [" + mActiveAccount.isConversationModeEnabled()
                + "], saved conversation state [" + savedConversationState + "]");
        Z7Logger.v(TAG, "onResume(), active account id [" + mActiveAccount.getId()
                + "], last active account id [" + lastActiveAccountId + "]");
        
        // Shows the loading bar first. updateUiElements then asks for the real status through
        // updateMessageFrame, and onCursorChanged replaces the loading state once a refreshed
        // cursor arrives.
        updateLoadingMessageFrame(true);
        
        if (savedConversationState != mActiveAccount.isConversationModeEnabled()
                || lastActiveAccountId != mActiveAccount.getId() || mSearcher.isSearchOpen()) {
            refreshEmailList();
        }

        updateUiElements();
        
        clearEmailNotifications();
        // New-email notifications for the active account are cleared and turned off while the list
        // is in front, and onPause turns them back on.
        setEmailNotificationsEnabled(false);

        if (mListVisibleItemPosition != -1) {
            mList.setSelectionFromTop(mListVisibleItemPosition, 0);
        }
        
        // A relogin dialog left open from earlier is closed once the account no longer reports
        // RELOGIN_REQUIRED. Setting the field to null makes getReloginDialog build a new one next
        // time.
        if (getReloginDialog().isShowing() &&
                Utility.getDisconnectedReason(this, mApi, mActiveAccount.getId()) != Utility.DisconnectedReason.RELOGIN_REQUIRED) {
            getReloginDialog().dismiss();
            mReloginDialog = null;
        }

        if(isFinishing() == false && mat != null) {
            mat.measureSession(this);
        }

        // The analytics agent is used only on API level 10 and above. Any exception it throws is
        // logged and swallowed, so it cannot stop onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                CapptainAgent.getInstance(this).startActivity(this, "Inbox", null);
            } catch (Exception e) {
                Z7Logger.w("capptain-test", "capptain failed", e);
            }
        }
    }

    @Override
    protected void onStart() {
      super.onStart();
      // Example: for account 7 the observed URI is the processed-email URI with "/7" appended.
      // With notifyForDescendants set to false, only notifications for that exact URI reach the
      // observer.
      Uri uri = Z7Content.Emails.CONTENT_URI_EMAILS_PROCESSED;
      uri = uri.buildUpon().appendPath(String.valueOf(mActiveAccount.getId())).build();
      // The observer is registered here for the active account. It is unregistered in onStop, and
      // changeActiveFolder registers it again for a different account.
      getContentResolver().registerContentObserver(uri, false, mContentObserver);
    }
    
    /**
     * Unregistering in onStop keeps background changes from refreshing a hidden list. The
     * empty-list text is brought up to date for the next time the list is shown.
     */
    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().unregisterContentObserver(mContentObserver);
        setEmptyListText();
    }
    
    /**
     * Reads the account count. If it is 0, the front screen is started and this activity finishes.
     * Any exception, including one raised by a null cursor, is only logged, and the cursor is
     * closed in the finally block when it exists.
     */
    private void validAccountsLeft() {
        
        // check if there are still valid accounts if not return to front screen
        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(Z7Content.Accounts.COUNT_URI, null, null, null, null);
            if (cursor.moveToFirst()) {
                long accountCount = cursor.getLong(0);
                if (accountCount == 0) {
                    if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG,
                            "validAccountsLeft(), all accounts removed!");
                    // move to front page
                    Intent frontIntent = new Intent(this, EmailFront.class);
                    startActivity(frontIntent);
                    finish();
                }
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG,
                    "validAccountsLeft(), couldn't get valid account count from cursor!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * When any accessibility service is enabled and conversation mode is currently on, this writes
     * false to the global "checkbox_use_conversation_mode" preference. Nothing is written when
     * accessibility is off.
     */
    private void CheckAccessibilityService() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        
        if (accessibilityManager.isEnabled()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG,"Accessibility server is enabled.");
            }
            if (mActiveAccount.isConversationModeEnabled())
            {
                Z7DBPrefsEditor edit = mUIPrefs.edit();
                edit.putBoolean("checkbox_use_conversation_mode", false);
                edit.commit();
            }
        } else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG,"Accessibility server is not enabled.");
            }
        }        
    }
    
    /**
     * Turns new-email notifications for the active account back on and records the account id and
     * conversation mode that onResume compares against. The analytics session ends here, under the
     * same API level check as in onResume.
     */
    @Override
    protected void onPause() {
        Z7Logger.v(TAG, "onPause(), conversation mode [" + mActiveAccount.isConversationModeEnabled() + "]");
        super.onPause();

        setEmailNotificationsEnabled(true);
        saveLastActiveAccountState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                CapptainAgent.getInstance(this).endActivity();
            } catch (Exception e) {
                Z7Logger.w("capptain-test", "capptain failed", e);
            }
        }
    }
    
    private void saveLastActiveAccountState() {
        Z7DBPrefsEditor editor =  mUIPrefs.edit();
        editor.putInt("last_active_account_id", mActiveAccount.getId());
        editor.putBoolean("saved_conversation_state", mActiveAccount.isConversationModeEnabled());
        editor.commit();
        Log.i(TAG, "saveLastActiveAccountId(), saved account id [" + mActiveAccount.getId()
                + "], conversation mode [" + mActiveAccount.isConversationModeEnabled() + "]");
    }
    
    private int getLastActiveAccountId() {
        // Returns 0 when nothing has been saved. onActivityResult removes this key when the
        // removed account was the one stored.
        return mUIPrefs.getInt("last_active_account_id", 0);
    }
    
    private boolean getLastActiveAccountConversationState() {
        return mUIPrefs.getBoolean("saved_conversation_state", false);
    }

    /**
     * The equality check avoids rebuilding the cursor when the spinner reports the filter that is
     * already active.
     */
    private void setCurrentFilter(Selection newFilter) {
        if (!mFilter.equals(newFilter)) {
            mFilter = newFilter;
            refreshEmailList();
        }
    }
    
    /**
     * Conversations are shown only when every test passes: the account has conversation mode on,
     * the filter is "all", there is no search selection, the folder's special id is 1 and the
     * search bar is closed. Example: choosing the flagged filter makes the test false, so the
     * plain email query is used.
     */
    private boolean shouldShowConversation() {
    	return mActiveAccount.isConversationModeEnabled()
                && mFilter.equals(Selections.empty)
                && mSearch.equals(Selections.empty)
                && mActiveAccount.getFolderSpecialId() == 1
    			&& !mSearcher.isSearchOpen();
    }
    
    private void refreshEmailList() {
        Z7Logger.d(TAG, "refreshEmailList");
        refreshEmailListCursor(false);
    }
    
    /**
     * clearSelections is passed through to the adapter. changeActiveFolder passes true, so
     * selections from the old folder are dropped, while ordinary refreshes keep them.
     */
    private void refreshEmailListCursor(boolean clearSelections) {
        mAdapter.changeCursor(new EmailCursorFactory(), clearSelections);
    }

    /**
     * Only type 1 changes are handled. They end the loading state, refresh the empty-list text
     * and, while searching, the search bars.
     */
    protected void onCursorChanged(int type, int reason) {
        if (type == 1) {
            updateLoadingMessageFrame(false);
            setEmptyListText();
            if (mSearcher.isSearchOpen()) {
                updateSearchMessageFrame();
            }
        }
    }

    /**
     * Showing the loading bar is skipped while the search bar is open, so search messages are not
     * covered. Hiding it goes through updateMessageFrame, which decides whether the bar stays up
     * with a connection message.
     */
    private void updateLoadingMessageFrame(boolean show) {
        if (show) {
            if(!mSearcher.isSearchOpen()) {
                mMessageTextView.setText(getString(R.string.settings_connection_status_loading_email));
                mMessageBar.setVisibility(View.VISIBLE);
                mMessageProgressBar.setVisibility(View.VISIBLE);
                mMessageProgressBar.startSyncAnimation();
                mEmpty.setVisibility(View.GONE);
            }
        } else {
            updateMessageFrame();
        }
    }

    /**
     * An unsynced ordinary folder shows the "unsynced" text, and tapping it turns sync on for the
     * folder. Synced folders, an open search and special ids 1, 2 and 4 get the text chosen by
     * updateEmptyString.
     */
    private void setEmptyListText() {
        TextView currentView = (TextView) mEmpty.getCurrentView();
        String currentText = currentView.getText().toString();
        
        if (mActiveAccount.isSynced() || mSearcher.isSearchOpen() || 
                mActiveAccount.getFolderSpecialId() == 1 ||
                mActiveAccount.getFolderSpecialId() == 2 ||
                mActiveAccount.getFolderSpecialId() == 4) {
            updateEmptyString(currentText);
        } else {
            handleTextSwitch(currentText, getString(R.string.result_no_messages_unsynced));
            mEmpty.getCurrentView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleSync(true);
                }
            });
        }
    }

    /**
     * A non-empty adapter only hides the empty view. Otherwise the click handler that the unsynced
     * branch may have set is removed, and the text depends on the filter, or on the search string
     * when the search is open and non-empty. Example: searching "budget" puts "budget" in place of
     * "{0}" in the no-results template.
     */
    private void updateEmptyString(String currentText) {
        if (!mAdapter.isEmpty()) {
            mEmpty.setVisibility(View.GONE);
        } else {
            mEmpty.getCurrentView().setOnClickListener(null);
            mEmpty.getCurrentView().setClickable(false);
            if (!mSearcher.isSearchOpen() || TextUtils.isEmpty(mSearcher.getSearchString())) {
                if (mFilter.equals(Selections.empty)) {
                    handleTextSwitch(currentText, getString(R.string.result_no_messages));
                } else if (mFilter.equals(Selections.Emails.isFlagged)) {
                    handleTextSwitch(currentText, getString(R.string.result_no_flagged_messages));
                } else if (mFilter.equals(Selections.Emails.isUnread)) {
                    handleTextSwitch(currentText, getString(R.string.result_no_unread_messages));
                }
            } else {
                handleTextSwitch(currentText, getString(R.string.no_search_results).replace("{0}", mSearcher.getSearchString()));
                TextView view = (TextView) mEmpty.getCurrentView();
                if (view != null) {
                    highlightNotFoundSearchString(view);
                }
            }
        }
    }

    /**
     * currentText is not used. The TextSwitcher moves newText into its next view and shows it.
     */
    private void handleTextSwitch(String currentText, String newText) {
        mEmpty.setText(newText);
    }
    
    /**
     * Highlights the search result string if it exists in the "There are no matching messages" string.
     * The "There are no matching messages" string is dimmed out.
     */
    private void highlightNotFoundSearchString(TextView view) {
        String noResultsText = getString(R.string.no_search_results);
        String shownText = view.getText().toString();
        
        // Setting the text again as SPANNABLE makes getText return a Spannable, so the cast on the
        // next line works.
        view.setText(view.getText(), TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable)view.getText();

        // Highlights all matching search strings in the 'no matching message' warning.
        Pattern p = Pattern.compile(mSearcher.getSearchString(), Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        Matcher m = p.matcher(shownText);
        while (m.find()) {
            TypedValue value = new TypedValue();
            // The highlight color is resolved from the current theme on every match, so it follows
            // theme changes.
            getTheme().resolveAttribute(R.attr.email_search_match_heighlight, value, true);
            spannable.setSpan(new ForegroundColorSpan(value.data), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        
        //Dims the 'There are no matching messages' string.
        Pattern p2 = Pattern.compile(noResultsText.substring(0,noResultsText.indexOf("{0}")), Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        Matcher m2 = p2.matcher(shownText);
        while (m2.find()) {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dim_foreground_dark)), m2.start(), m2.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }
    
    /**
     * Marks the screen as one the base activity may lock, and caches the list and status views.
     */
    private void getUiElementReferences() {
        isAppLockable = true;
        
        mList = (ListView)findViewById(R.id.list_content);
        mList.setItemsCanFocus(true);
        
        View empty_layout = findViewById(R.id.list_empty_layout);
        mList.setEmptyView(empty_layout);

        mListFoot = getLayoutInflater().inflate(R.layout.bottom_notification_frame, null);
        // The footer is added here, before setupEmailList sets the adapter. Older ListView
        // versions accept addFooterView only before setAdapter.
        mList.addFooterView(mListFoot, null, true);

        mBottomMessageBar = findViewById(R.id.bottom_notification_layout);
        mBottomMessageBar.setVisibility(View.GONE);
        mBottomMessageTextView1 = (TextView)findViewById(R.id.bottom_notification_text1);
        mBottomMessageTextView1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getMoreRemoteSearch();
            }
        });
        mBottomMessageTextView2 = (TextView)findViewById(R.id.bottom_notification_text2);
        mBottomMessageTextView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openRemoteSearch();
            }
        });
        
        // The bottom buttons start hidden. toggleSearchMessageFrame shows them only for search
        // states that offer more results or a server search.
        mBottomMessageTextView1.setVisibility(View.GONE); //"load more" button
        mBottomMessageTextView2.setVisibility(View.GONE); //"search on server" button
        
        mEmpty = (TextSwitcher)findViewById(R.id.list_empty);
        mEmptyMessageTextView = (TextView)findViewById(R.id.list_empty_notification_text);
        // Tapping the empty-list notification starts the same server search as the bottom "search
        // on server" button.
        mEmptyMessageTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openRemoteSearch();
            }
        });
        
        mMessageBar = findViewById(R.id.notification_frame);
        mMessageTextView = (TextView)findViewById(R.id.notification_text);
        mMessageProgressBar = (ProgressAnimation)findViewById(R.id.sync_animation);
    }
    
    /**
     * After recreation the account, folder and spinner index come from the bundle. On a fresh
     * start they come from intent extras, with defaults of account 0, folder 0 and special id 1.
     * In both cases the sync flag is read again from the folders table.
     */
    private void setupActiveAccountInfo(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Get info from savedInstanceState, no intent etc.
            mActiveAccount.setId(savedInstanceState.getInt(KEY_EMAIL_LIST_ACCOUNT_ID));
            mActiveAccount.setAccountType(savedInstanceState.getString("am_type"));
            mActiveAccount.setAccountEmail(savedInstanceState.getString("email"));
            mActiveAccount.setFolderId(savedInstanceState.getInt(KEY_EMAIL_LIST_FOLDER_ID));
            mActiveAccount.setFolderName(savedInstanceState.getString(KEY_EMAIL_LIST_FOLDER));
            mActiveAccount.setFolderSpecialId(savedInstanceState.getInt(KEY_EMAIL_LIST_SPECIAL_FOLDER_ID));
            getSupportActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt(KEY_SELECTED_NAVIGATION_INDEX, 0));
            mActiveAccount.setSynced(getFolderSyncStatus(mActiveAccount.getId(), mActiveAccount.getFolderId()));
            if (savedInstanceState.containsKey(KEY_SELECTED_PIM_ITEM_IDS)) {
                Parcelable[] savedItems = savedInstanceState.getParcelableArray(KEY_SELECTED_PIM_ITEM_IDS);
                // Each saved id is checked again in the shared selection state, which the adapter
                // reads when it binds rows.
                for (Parcelable i : savedItems) {
                    mSelections.setCheck((PIMItemId)i);
                }
            }
            if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, TAG,
                    "initAccountInfo(), saved instance state found, restored state for account id ["
                    + mActiveAccount.getId() + "]");
        } else {
            final Intent intent = getIntent();
            mActiveAccount.setId(intent.getIntExtra("account_id", 0));
            mActiveAccount.setAccountType(intent.getStringExtra("am_type"));
            mActiveAccount.setAccountEmail(intent.getStringExtra("email"));
            mActiveAccount.setFolderId(intent.getIntExtra("folder", 0));
            mActiveAccount.setFolderSpecialId(intent.getIntExtra("folder_special_id", 1));
            mActiveAccount.setFolderName(intent.getStringExtra("folder_name"));
            mActiveAccount.setSynced(getFolderSyncStatus(mActiveAccount.getId(), mActiveAccount.getFolderId()));
            
            if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, TAG,
                    "initAccountInfo(), no saved instance state found, got info from intent for account id ["
                    + mActiveAccount.getId() + "]");
        }
    }
    
    /**
     * Removes the active account's new-email notifications that are already posted.
     * setEmailNotificationsEnabled only controls whether new ones appear.
     */
    private void clearEmailNotifications() {
        Z7NotificationManager nm = Z7NotificationManager.getInstance(getApplicationContext());
        nm.removeNotifications(mActiveAccount.getId(), Z7Notification.NotificationType.NEW_EMAIL);
    }

    private void setEmailNotificationsEnabled(boolean enabled) {
        Z7NotificationManager nm = Z7NotificationManager.getInstance(getApplicationContext());
        if (enabled) {
            nm.enableNotifications(mActiveAccount.getId(), Z7Notification.NotificationType.NEW_EMAIL);
        } else {
            nm.disableNotifications(mActiveAccount.getId(), Z7Notification.NotificationType.NEW_EMAIL);
        }
        Z7Logger.v(TAG, "setEmailNotificationsEnabled(), receive notifications set to [" + enabled
                + "] for account id [" + mActiveAccount.getId() + "]");
    }

    private void clearFailedEmailNotifications() {
    }

    /**
     * Registers the account status listener, the special-folder-id callback on mHandler, the
     * connection listener and the broadcast receiver. A saved search string means a search was
     * open before recreation, so it is reopened here, where the PIM service is available.
     */
    @Override
    protected void registerEvents() {
        super.registerEvents();
        mApi.registerAccountStatusChangeListener(mAccountStatusChangeListener);
        mClient.registerCallback(ANSharedConstants.MSG_SPECIAL_FOLDER_IDS_CHANGED, mHandler);
        mApp.registerListener(mListener);
        
        if(!TextUtils.isEmpty(mSearcher.getSearchString())) {
            restoreSearch();
        }
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.selnorel.Z7.ACCOUNT_STATUS_UPDATED"));
    }

    @Override
    protected void unregisterEvents() {
        // unregisterReceiver throws if the receiver is not registered, so this must stay paired
        // with registerEvents.
        super.unregisterEvents();
        mApi.unregisterAccountStatusChangeListener(mAccountStatusChangeListener);
        mClient.unRegisterCallback(71, mHandler);
        mApp.unregisterListener(mListener);
        unregisterReceiver(mBroadcastReceiver);
    }
    
    @Override
    public boolean onCreateSupportOptionsMenu(Menu menu) {
        super.onCreateSupportOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.email_list, menu);

        // Appends menu entries from other components that declare the alternative category for the
        // emails content URI.
        final Intent intent = new Intent(null, Z7Content.Emails.CONTENT_URI);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(
                      Menu.CATEGORY_ALTERNATIVE, 0, 0,
                      new ComponentName(this, EmailListActivity.class), null,
                      intent, 0, null);
        
        MenuItem sort_by_date = menu.findItem(R.id.sort_date);
        if (sort_by_date != null) {
            sort_by_date.setChecked(true);
        }
        
        return true;
    }
    
    /**
     * Exactly one of the two groups is visible and enabled, depending on whether the adapter has
     * selected emails. The move-to-folder item is hidden for a folder that is not kept in sync.
     */
    private void setupMenuGroups(Menu menu) {
        boolean hasSelectedEmails = mAdapter.hasSelections();
        menu.setGroupEnabled(R.id.menugroup_no_selected_emails, !hasSelectedEmails);
        menu.setGroupVisible(R.id.menugroup_no_selected_emails, !hasSelectedEmails);
        menu.setGroupEnabled(R.id.menugroup_has_selected_emails, hasSelectedEmails);
        menu.setGroupVisible(R.id.menugroup_has_selected_emails, hasSelectedEmails);
        
        if (!mActiveAccount.isSynced()) {
            MenuItem moveFolder = menu.findItem(R.id.email_menu_move_to_folder);
            if (moveFolder != null) {
            	moveFolder.setVisible(false);
            }
        }
        
        if (hasSelectedEmails) {
            setupHasSelectedEmailsMenuItems(menu);
        }
        else {
            setupNoSelectedEmailsMenuItems(menu);
        }
    }
    
    private void setupNoSelectedEmailsMenuItems(Menu menu) {
        setupSyncFolder(menu);
        setupSortOrder(menu);
    }
    
    private void setupSyncFolder(Menu menu) {
        // These cannot be disabled for inbox/drafts/sent items
        if(mActiveAccount.getFolderSpecialId() == 1
                || mActiveAccount.getFolderSpecialId() == 2
                || mActiveAccount.getFolderSpecialId() == 4) {
            menu.findItem(R.id.email_menu_enable_sync).setVisible(false);
            menu.findItem(R.id.email_menu_enable_sync).setEnabled(false);
            menu.findItem(R.id.email_menu_disable_sync).setVisible(false);
            menu.findItem(R.id.email_menu_disable_sync).setEnabled(false);
            if(mActiveAccount.getFolderSpecialId() != 1){
                menu.findItem(R.id.email_menu_check_email).setVisible(false);
                menu.findItem(R.id.email_menu_check_email).setEnabled(false);
            }
            return;
            
        }
        menu.findItem(R.id.email_menu_enable_sync).setVisible(!mActiveAccount.isSynced());
        menu.findItem(R.id.email_menu_enable_sync).setEnabled(!mActiveAccount.isSynced());
        menu.findItem(R.id.email_menu_disable_sync).setVisible(mActiveAccount.isSynced());
        menu.findItem(R.id.email_menu_disable_sync).setEnabled(mActiveAccount.isSynced());
    }
      
    /**
     * Checks the menu item that belongs to the current sort order, which is always DATE.
     */
    private void setupSortOrder(Menu menu) {
        menu.findItem(mSort.menuId).setChecked(true);
    }
    
    private void setupMarkRead(Menu menu) {
    	//mark all as read should be always available
        menu.findItem(R.id.email_menu_mark_as_read).setVisible(true);
        menu.findItem(R.id.email_menu_mark_as_read).setEnabled(true);
        menu.findItem(R.id.email_menu_mark_as_not_read).setVisible(true);
        menu.findItem(R.id.email_menu_mark_as_not_read).setEnabled(true);
    }
    
    /**
     * Mark-as-junk appears only in a synced folder other than special id 6, and mark-as-not-junk
     * only in a synced folder with special id 6. An unsynced folder shows neither.
     */
    private void setupMarkJunk(Menu menu) {
        boolean isInJunkFolder = mActiveAccount.getFolderSpecialId() == 6;
        menu.findItem(R.id.email_menu_mark_as_junk).setVisible(mActiveAccount.isSynced() && !isInJunkFolder);
        menu.findItem(R.id.email_menu_mark_as_junk).setEnabled(mActiveAccount.isSynced() && !isInJunkFolder);
        menu.findItem(R.id.email_menu_mark_as_not_junk).setVisible(mActiveAccount.isSynced() && isInJunkFolder);
        menu.findItem(R.id.email_menu_mark_as_not_junk).setEnabled(mActiveAccount.isSynced() && isInJunkFolder);
    }
    
    /**
     * Both flag items are hidden in the drafts folder, special id 4.
     */
    private void setupFlagging(Menu menu) {
        boolean isInDraftsFolder = mActiveAccount.getFolderSpecialId() == 4;
        menu.findItem(R.id.email_menu_set_flag).setVisible(!isInDraftsFolder);
        menu.findItem(R.id.email_menu_set_flag).setEnabled(!isInDraftsFolder);
        menu.findItem(R.id.email_menu_clear_flag).setVisible(!isInDraftsFolder);
        menu.findItem(R.id.email_menu_clear_flag).setEnabled(!isInDraftsFolder);
    }
    
    private void setupHasSelectedEmailsMenuItems(Menu menu) {
        setupFlagging(menu);
        setupMarkRead(menu);
        setupMarkJunk(menu);
    }
 
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // The menu key is swallowed while the drawer is open, so the options menu does not open
        // over it.
        if ( keyCode == KeyEvent.KEYCODE_MENU && getSlidingMenu().isMenuShowing()) {
            return true;
        }        
        
        return super.onKeyUp(keyCode,event);
    }
    
    @Override
    public boolean onPrepareSupportOptionsMenu(Menu menu) {
        super.onPrepareSupportOptionsMenu(menu);
        // Returns false until the adapter exists, so no menu is shown before setupEmailList has
        // run.
        boolean isValid = false;
        if (mAdapter != null) {
            setupMenuGroups(menu);
            isValid = true;
        }
        return isValid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true; // assume we'll handle the selection by default
        Z7Logger.v(TAG, "onOptionsItemSelected " + item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens or closes the sliding drawer.
                toggle();
                break;
            case R.id.account_menu_resume:
                ClientAccount account = mApi.getAccount(mActiveAccount.getId());
                account.resume();
                break;
            case R.id.account_menu_pause:
                account = mApi.getAccount(mActiveAccount.getId());
                account.pause();
                break;
            case R.id.email_menu_new_mail:
                Intent composeMail = new Intent(Intent.ACTION_INSERT);
                composeMail.setClass(this, EmailEditor.class);
                composeMail.setData(Z7Content.Emails.CONTENT_URI);
                composeMail.putExtra("account_id", mActiveAccount.getId());
                startActivity(composeMail);
                break;
            case R.id.email_menu_check_email:
                // No point to send to check inbox on Sync turned off box
                if(mActiveAccount.isSynced()) {
                    sendCheckEmail();
                } else {
                    toggleSync(true);
                }
                break;
            case R.id.email_menu_search:
                openSearch();
                break;
            case R.id.email_menu_enable_sync:
                toggleSync(true);
                break;
            case R.id.email_menu_disable_sync:
                toggleSync(false);
                break;
            case R.id.email_menu_settings:
                launchAccountSettings();
                break;
            case R.id.email_menu_delete:
                confirmDelete(mAdapter.getSelectedEmails(), true);
                break;
            case R.id.email_menu_move_to_folder:
                Intent intent = new Intent(this, EmailFolderList.class);
                intent.putExtra("account_id", mActiveAccount.getId());
                // The chosen folder comes back in onActivityResult under
                // ACTIVITY_RESULT_MOVE_TARGET_SELECTED, where the selected emails are moved or
                // marked as junk.
                startActivityForResult(intent, ACTIVITY_RESULT_MOVE_TARGET_SELECTED);
                break;
            case R.id.email_menu_mark_as_read:
                markRead(mAdapter.getSelectedEmails());
                mAdapter.clearSelections();
                break;
            case R.id.email_menu_mark_as_not_read:
                markUnread(mAdapter.getSelectedEmails());
                mAdapter.clearSelections();
                break;
            case R.id.email_menu_set_flag:
                setFollowupFlag(mAdapter.getSelectedEmails());
                mAdapter.clearSelections();
                break;
            case R.id.email_menu_clear_flag:
                clearFollowupFlag(mAdapter.getSelectedEmails());
                mAdapter.clearSelections();
                break;
            case R.id.email_menu_mark_as_junk:
                markAsJunk(mAdapter.getSelectedEmails());
                mAdapter.clearSelections();
                break;
            case R.id.email_menu_mark_as_not_junk:
                markAsNotJunk(mAdapter.getSelectedEmails());
                mAdapter.clearSelections();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Online, it sends a one-entry map from the current folder id to the new sync flag. The menu
     * changes later, when the folder sync callback triggers refreshFolderSyncStatus. Offline, it
     * shows a dialog with the time of the last disconnect, using now when none is stored.
     */
    private void toggleSync(final boolean newSyncStatus) {
        if (mApp.isNetworkAvailable()) {
            Map<Integer, Boolean> newFolderSyncModes = new HashMap<Integer, Boolean>();
            newFolderSyncModes.put(mActiveAccount.getFolderId(), newSyncStatus);
            mApi.getPIMService(mActiveAccount.getId()).updateFolderSyncModes(newFolderSyncModes,
                    new AbstractAsyncCallListener<Void>() {
                        public void onStart() {
                            Log.v(TAG, "onStart(), started sync state change for folder ["
                                    + mActiveAccount.getFolderId()
                                    + "], new state [" + newSyncStatus + "]");
                        }

                        public void onCancel() {
                            if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, TAG,
                                    "onCancel(), sync state change canceled for folder ["
                                    + mActiveAccount.getFolderId() + "]");
                        }
                    }
            );
        } else {
            Z7DBSharedPreferences gsp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(EmailListActivity.this);
            long disconnectTimestamp = gsp.getLong("last_disconnect", System.currentTimeMillis());
            String body = String.format(getString(R.string.sync_error_dialog_body), getDateTimeString(disconnectTimestamp));
            Utility.getSimpleTitleTextAlertDialog(this, getText(R.string.sync_error_dialog_title).toString(), body, null).show();
        }

    }

    /**
     * With clearSelections true, every selection is dropped. Otherwise only the deleted ids are
     * unchecked, so other selected rows stay selected. The delete request goes to the global PIM
     * service after that.
     */
    private void doDelete(PIMItemId[] emails, boolean clearSelections) {
        Z7Logger.i(TAG, "Delete requested for " + emails.length + " messages");
        if (clearSelections) {
            mAdapter.clearSelections();
        } else {
            for (PIMItemId email : emails) {
                mAdapter.clearSelection(email);
            }
        }
        deleteEmails(emails);
    }

    /**
     * The stored preference wins. When it is missing, the default comes from the
     * email_delete_confirmation resource, where 1 means confirm. Without confirmation the delete
     * runs at once.
     */
    private void confirmDelete(final PIMItemId[] emails, final boolean clearSelections) {
        Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this);
        Boolean confirm = prefs.getBoolean("checkbox_email_delete_confirmation",
                 mResourceHelper.getInteger(R.integer.email_delete_confirmation) == 1);

        if (confirm != null && confirm) {
            CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(this);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setTitle(getResources().getString(R.string.deleteConfirmation));
            b.setMessage(R.string.email_confirm_discard);
            b.setNegativeButton(R.string.button_no, null);
            b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    doDelete(emails, clearSelections);
                }
            });
            b.create();
            b.show();
        } else {
            doDelete(emails, clearSelections);
        }

    }
    
    private void deleteEmails(PIMItemId[] emails) {
        GlobalPIMService globalPIMService = mApi.getGlobalPIMService();
        globalPIMService.delete(emails);
    }

    /**
     * These helpers and the move and junk helpers below pass the ids to the global PIM service
     * rather than to a per-account service. Each PIMItemId carries its own message, folder and
     * account.
     */
    private void markRead(PIMItemId ... items) {
        GlobalPIMService globalPIMService = mApi.getGlobalPIMService();
        globalPIMService.markAsRead(items);
    }
    
    private void markUnread(PIMItemId ... items)
    {
    	GlobalPIMService globalPIMService = mApi.getGlobalPIMService();
        globalPIMService.markAsUnRead(items);
    }
    
    private void setFollowupFlag(PIMItemId ... items) {
        GlobalPIMService globalPIMService = mApi.getGlobalPIMService();
        globalPIMService.markFavorite(items);
    }

    private void clearFollowupFlag(PIMItemId ... items) {
        GlobalPIMService globalPIMService = mApi.getGlobalPIMService();
        globalPIMService.clearFavorite(items);
    }
    
    /**
     * Switches the screen to another folder, possibly of another account. The order matters. The
     * account state is updated first, so the observer URI and the next cursor use the new ids. The
     * observer moves to the new account's URI. Sort and filter go back to DATE and "all", the old
     * cursor is emptied and the loading bar is shown. Only then is the list rebuilt with
     * selections cleared.
     */
    public void changeActiveFolder(int accountId, int folderId, int folderSpecialId,
            String folderName, boolean sync) {
        Z7Logger.v(TAG, "Cursor changed, account id : " + accountId + ", folderId:" + folderId + ", folderSpecialId:" + folderSpecialId);

        mActiveAccount.setId(accountId);
        mActiveAccount.setFolderId(folderId);
        mActiveAccount.setFolderSpecialId(folderSpecialId);
        mActiveAccount.setSynced(sync);
        
        getContentResolver().unregisterContentObserver(mContentObserver);
        Uri uri = Z7Content.Emails.CONTENT_URI_EMAILS_PROCESSED;
        uri = uri.buildUpon().appendPath(String.valueOf(mActiveAccount.getId())).build();
        getContentResolver().registerContentObserver(uri, false, mContentObserver);

        mEmpty.reset();
        mSort = SortOrder.DATE;

        getSupportActionBar().setSelectedNavigationItem(0);

        mAdapter.emptyCursor();
        updateLoadingMessageFrame(true);
        refreshEmailListCursor(true);
        
        // The spinner is redrawn only when the name actually changes.
        if (!folderName.equals(mActiveAccount.getFolderName())) {
            mActiveAccount.setFolderName(folderName);
            onActiveFolderNameChanged();
        }
    }

    private void refreshFragmentData() {
        MenuFragment menuFragment = (MenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.menu_fragment);
        if (menuFragment != null) {
            menuFragment.refreshAccountData();
        }
        
    }

    private void onActiveFolderNameChanged() {
        mSpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the global PIM service to move the given items to the folder with the given local id.
     */
    private void moveToFolder(int destinationFolderId, PIMItemId ... items) {
        mApi.getGlobalPIMService().moveTo(destinationFolderId, items);
    }

    private void markAsJunk(PIMItemId... items) {
        mApi.getGlobalPIMService().markAsJunk(items);
    }

    protected void markAsNotJunk(PIMItemId... items) {
        mApi.getGlobalPIMService().markAsNotJunk(items);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.d(TAG, "onActivityResult :" + requestCode);
        if (requestCode == ACTIVITY_RESULT_FOLDER_SELECTED && resultCode == RESULT_OK) {
            return;
        } else if (requestCode == ACTIVITY_RESULT_MOVE_TARGET_SELECTED && resultCode == RESULT_OK) {
            // Example: a picked folder with special id 6 makes the selected emails get marked as
            // junk instead of moved. Any other folder id, for example 12, is passed to
            // moveToFolder.
            int specialId = data.getIntExtra("folder_special_id", 0);
            int destinationFolderId = data.getIntExtra("folder", -1);
            boolean isJunkFolder = (specialId == 6);
            if (isJunkFolder) {
                Z7Logger.i(TAG, "marking items as junk...");
                markAsJunk(mAdapter.getSelectedEmails());
            } else {
                Z7Logger.i(TAG, "moving items, destination [" + destinationFolderId + "]");
                moveToFolder(destinationFolderId, mAdapter.getSelectedEmails());
            }
            mAdapter.clearSelections();
        } else if (requestCode == ACTIVITY_RESULT_EMAIL_VIEWER && resultCode == RESULT_OK) {
            if (data.hasExtra("email_is_moved")) {
                boolean emailMoved = data.getBooleanExtra("email_is_moved", false);
                if (emailMoved) {
                    // Items that the viewer moved out of the folder are unchecked, so the
                    // selection does not keep rows that are no longer listed.
                    ArrayList<PIMItemId> pimItems = data.getParcelableArrayListExtra("moved_items");
                    for (PIMItemId item : pimItems) {
                        mAdapter.clearSelection(item);
                    }
                }
            }
        } else if (requestCode == ACTIVITY_RESULT_EMAIL_EDITOR && resultCode == RESULT_OK) {
            if (data.hasExtra("email_is_moved")) {
                boolean emailMoved = data.getBooleanExtra("email_is_moved", false);
                if (emailMoved) {
                    int sourceFolderId = data.getIntExtra("folder", 0);
                    long messageId = data.getLongExtra("message_id", 0);
                    int accountId = data.getIntExtra("account_id", 0);
                    // Rebuilds the id of the draft the editor moved from the returned message,
                    // folder and account extras and unchecks it.
                    mAdapter.clearSelection(new PIMItemId(messageId, sourceFolderId, accountId));
                }
            }
        } else if (requestCode == ACTIVITY_RESULT_ACCOUNT_SETTINGS) {
            if (resultCode == RESULT_OK) {
                final boolean accountRemoved = data.getBooleanExtra("account_removed", false);
                if (accountRemoved) {
                    Z7Logger.i(TAG, "onActivityResult(), account ["
                            + mActiveAccount.getId() + "] was removed, finishing..");
                    // If the removed account was also saved as the last active one, that key is
                    // dropped so onResume does not compare against a deleted account.
                    int saved = mUIPrefs.getInt("last_active_account_id", -1);
                    if (saved == mActiveAccount.getId()) {
                        mUIPrefs.edit().remove("last_active_account_id").commit();
                        Z7Logger.i(TAG, "onActivityResult(), account id [" + mActiveAccount.getId()
                                + "] was removed & saved as last active, removing also from preferences..");
                    }
                    //move to front page
                    Intent frontIntent = new Intent(this, EmailFront.class);
                    startActivity(frontIntent);
                    finish();
                }
            } else {
                // Reload the folder sync state after returning from account settings
                refreshFolderSyncStatus();
            }
                
        }
        
        clearEmailNotifications();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSearchRequested() {
       // Passes the current intent's extras as app data to the system search UI, which comes back
       // through the search intent.
       Bundle b = getIntent().getExtras();
       startSearch(null, false, b, false);
       return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Down, move and up events record their x position before the normal dispatch, so onClick,
        // which runs after the up event, sees where the finger was.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                
                m_x = (int) event.getX();
                break;
            }
            default:
                break;
        }
        
        return super.dispatchTouchEvent(event);
    }

    /**
     * Counts email rows with the given message id. It returns true only for a count above 0, and
     * false for a null cursor or an empty result.
     */
    private boolean isMessageIdExist(int accountid, long msgid) {
        boolean exist = false;
        Cursor cursor = null;
        cursor = this.getContentResolver().query(
                Z7Content.Emails.CONTENT_URI,
                new String[] { "_count" },
                "_id=?",
                new String[] { String.valueOf(msgid) },
                null);
        if(cursor != null){
            try {
                if (cursor.moveToFirst()) {
                    int recordcount = cursor.getInt(0);
                    if (recordcount > 0) {
                        exist = true;
                    } else {
                        exist = false;
                    }
                } else {
                    exist = false;
                }

            } finally {
                cursor.close();
            }
        }
        return exist;
    }
    
    @Override
    public void onClick(View view) {
        if(!mSearcher.isStartState()) {
            hideSlidingMenu();
            EmailListAdapter.ViewBinder viewholder;
            PIMItemId emailId;
            try {
                viewholder = (EmailListAdapter.ViewBinder)view.getTag();
                if (viewholder == null) {
                    return;
                }
                emailId = viewholder.getItemId();
                if (emailId == null) {
                    return;
                }
            } catch (UnsupportedOperationException e) {
                return;
            }
            
            Z7Logger.d(TAG, "onListItemClick id:" + emailId.getId());
            
            // A message that is no longer in the database only triggers a list refresh, and
            // nothing is opened.
            if (isMessageIdExist(emailId.getAccount(),emailId.getId()) == false) {
                refreshEmailList();
                Z7Logger.w(TAG, "email : " + emailId.getId() + " does not exist.");
            } else {
                String conversationId = null;
                // Only conversation rows, bound by EmailItemViewBinder, supply a conversation id
                // for the viewer to navigate within.
                if (viewholder instanceof EmailItemViewBinder) {
                    conversationId = ((EmailItemViewBinder) viewholder).getConversationId();
                }
                final String action = getIntent().getAction();
                Z7Logger.d(TAG, "onListItemClick Action:" + action);
                if (Intent.ACTION_PICK.equals(action)
                        || Intent.ACTION_GET_CONTENT.equals(action)) {
                    // The caller is waiting for us to return a message object.
                    // User clicked on a message.
                    Uri uri = ContentUris.withAppendedId(Z7Content.Emails.CONTENT_URI,
                            emailId.getId());
                    setResult(RESULT_OK, new Intent().setData(uri));
                    Z7Logger.e(TAG,"not currently used?!");
                    finish();
                } else if (isClickOnMailSelectField(view, m_x)) {
                    changeCheckBoxStatus(view);
                    m_x = INVALID_M_X_LOCATION;
                } else {
                    // Launch the message in the viewer
                    Intent intent = new Intent();
                    
                    intent.putExtra("message_id", emailId.getId());
                    intent.putExtra("account_id", emailId.getAccount());
                    intent.putExtra("folder", emailId.getFolder());
                    
                    // Messages in special folder 4 open in the editor with the EDIT action and a
                    // from_drafts flag. Every other folder opens the viewer.
                    if(mActiveAccount.getFolderSpecialId() == 4){
                        intent.setAction(Intent.ACTION_EDIT);
                        intent.setClass(this, EmailEditor.class);
                        intent.setData(Uri.withAppendedPath(Z7Content.Emails.CONTENT_URI, String.valueOf(emailId.getId())));
                        intent.putExtra("from_drafts", 1);
                        intent.putExtra("folder_special_id", mActiveAccount.getFolderSpecialId());
                        clearFailedEmailNotifications();
                        startActivityForResult(intent, ACTIVITY_RESULT_EMAIL_EDITOR);  
                    } else {
                        intent.setClass(this, EmailViewer.class);
                        if(mSearcher != null && mSearcher.isRemoteSearchState()) {
                            intent.putExtra("navigate_remotesearch", 1);
                            intent.putExtra("is_remote_message", mSearcher.getSearchState());
                            // The viewer gets the set it may page through. When the server search
                            // has ended, that is the current folder. In other server search states
                            // it is the whole account. Outside server search it is the filtered
                            // folder, with the conversation flag.
                            if(mSearcher.getSearchState() == EmailSearcher.SearchState.Remote_End) {
                                intent.putExtra("navigable_selection", getCurrentFolderSelection().getSelection());
                            } else {
                                intent.putExtra("navigable_selection", getCurrentAccountSelection().getSelection());
                            }
                        } else {
                            intent.putExtra("navigable_selection", getFilterCurrentFolderSelection().getSelection());
                            intent.putExtra("navigate_conversations", shouldShowConversation());
                        }
                        if (conversationId != null) {
                            intent.putExtra("navigate_conversation_id", conversationId);
                        }
                        intent.putExtra("sort", "delivery_time DESC");
                        intent.putExtra("navigable_set_open", true);
                        startActivityForResult(intent, ACTIVITY_RESULT_EMAIL_VIEWER);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Toggles selection the same way a tap on the checkbox does. It returns true even when
        // ignored, so a long press never falls through to a click.
        if (!mSearcher.isStartState()) {
            hideSlidingMenu();
            changeCheckBoxStatus(v);
        }
        return true;
    }

    private void hideSlidingMenu() {
        if(getSlidingMenu() != null && getSlidingMenu().isMenuShowing()){
            getSlidingMenu().toggle();
        }
    }
    
    /**
     * Only the horizontal position is tested, and only in touch mode, so keyboard or trackball
     * clicks always open the message. Example: checkbox bounds from left 0 to right 96 and a touch
     * at x 40 give true.
     */
    private boolean isClickOnMailSelectField(View view, int x) {
        boolean returnValue = false;
        if (view != null) {
            if (view.isInTouchMode()) {
                View checkBox = view.findViewById(R.id.mail_selection_checkbox);
                if (checkBox != null) {
                    Rect rect = new Rect();
                    checkBox.getGlobalVisibleRect(rect);
                    if (x >= rect.left && x <= rect.right) returnValue = true;
                }
            }
        }
        return returnValue; 
    }
    
    private void changeCheckBoxStatus(View view) {
        // Uses the row's binder checkbox when the tag is present, and otherwise looks the checkbox
        // up in the view. A disabled checkbox is left as it is.
        EmailItemViewBinder binder = (EmailItemViewBinder)view.getTag();
        if (binder != null) {
            if (binder.mSelectionCheckBox.isEnabled()) {
                binder.mSelectionCheckBox.setChecked(!binder.mSelectionCheckBox.isChecked());    
            }
        } else {
            SelectionCheckBox cBox = (SelectionCheckBox)view.findViewById(R.id.mail_selection_checkbox);
            if (cBox != null) {
                if(cBox.isEnabled()) {
                    cBox.setChecked(!cBox.isChecked());
                }
            }
        }
    }
    
    private void sendCheckEmail() {
        // Online, it asks the account's PIM service to update. When the call starts, it posts
        // CHECK_MAIL_REQUEST_SENT at once and ENABLE_CHECK_MAIL_MSG after 30000 ms, or 30 seconds.
        // Offline, it shows a connection error dialog.
        if(mApp.isNetworkAvailable()) {
            PIMService service = mApi.getPIMService(mActiveAccount.getId());
            service.update(new AbstractAsyncCallListener<Void>() {
                public void onStart() {
                    mHandler.sendEmptyMessage(CHECK_MAIL_REQUEST_SENT);
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, ENABLE_CHECK_MAIL_MSG), 30000);
                }
            });
        } else {
            Utility.getSimpleTitleTextAlertDialog(this, getText(R.string.general_error_text).toString(),
                    getText(R.string.connection_failure).toString(), null).show();
        }
    }
    
    /**
     * The what-codes posted by sendCheckEmail. The handler below only logs both.
     */
    private static final int CHECK_MAIL_REQUEST_SENT = -2;
    private static final int ENABLE_CHECK_MAIL_MSG = -1;
 
    /**
     * Created while the activity is constructed on the main thread, so its messages run on the UI
     * thread. It also receives the special-folder-id callback registered in registerEvents.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENABLE_CHECK_MAIL_MSG:
                    Z7Logger.v(TAG, "Set ENABLE_CHECK_MAIL = true ");
                    
                    break;
                case CHECK_MAIL_REQUEST_SENT:
                    Z7Logger.v(TAG, "Check email requet sent.");
                    break;
                case ANSharedConstants.MSG_SPECIAL_FOLDER_IDS_CHANGED:
                    // When the active account's special folders change, the local id of the folder
                    // with the same special id is looked up again. Example: for account 5 and
                    // special id 1, a row with _id 42 and kept_in_sync 1 switches the screen to
                    // folder 42 as synced. Special id 0 is skipped.
                    if (msg.arg1 == mActiveAccount.getId()) {
                        if (mActiveAccount.getFolderSpecialId() != 0) {
                            String[] projection = new String[] { "_id", "kept_in_sync" };
                            String where = "account_id=" + mActiveAccount.getId() + " AND special_id=" + mActiveAccount.getFolderSpecialId();
                            Cursor cursor = null;
                            cursor = getContentResolver().query(Z7Content.Folders.CONTENT_URI,
                                    projection, where, null, null);
                            try {
                                if(cursor != null && cursor.moveToFirst()) {
                                    int index = cursor.getInt(0);
                                    boolean newSyncState = (cursor.getInt(1) == 1);
                                    Z7Logger.i(TAG, "Special folder identifiers changed");
                                    changeActiveFolder(mActiveAccount.getId(), index, mActiveAccount.getFolderSpecialId(), mActiveAccount.getFolderName(), newSyncState);
                                } else {
                                    Z7Logger.e(TAG, "Failed to obtain local id of "
                                            + mActiveAccount.getFolderSpecialId() + " folder");
                                }
                            } finally {
                                if(cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Status changes may be reported off the UI thread, so the check and the redraw are posted to
     * it. Other accounts are ignored.
     */
    private AccountStatusChangeListener mAccountStatusChangeListener = 
        new AccountStatusChangeListener() {
            @Override
            public void accountStatusChanged(final int accountId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActiveAccount.getId() == accountId) {
                            updateMessageFrame();
                        }
                    }
                });
            }
        };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selnorel.Z7.ACCOUNT_STATUS_UPDATED".equals(action)) {
                int accountid = intent.getIntExtra("account_id", -1);
                // A missing account id gives -1, which never matches, so only broadcasts for the
                // active account redraw the status bar.
                if (accountid != -1 && accountid == mActiveAccount.getId()) {
                    updateMessageFrame();
                }
            }
        }
    };

    private void updateMessageFrame(Utility.DisconnectedReason reason, Bundle data) {
        Z7Logger.v(TAG, "updateNotificationFrame. reason:" + reason);
        ClientAccount account = mApi.getAccount(mActiveAccount.getId());

        if (account != null) {
            boolean showCheckEmailProgress = account.isSyncingContent(Z7Constants.Z7_CONTENT_ID_MAIL) && mActiveAccount.isSynced();
            // && binds tighter than ||, so the bar shows for any reason other than CONNECTED or
            // TRIGGERS, or whenever mail is syncing for a synced folder. Example: CONNECTED while
            // mail syncs in a synced folder shows "checking email" with the progress animation and
            // hides the empty view.
            if (reason != Utility.DisconnectedReason.CONNECTED &&
                    reason != Utility.DisconnectedReason.TRIGGERS || showCheckEmailProgress) {
                String text;
                if (showCheckEmailProgress) {
                    text = getString(R.string.settings_connection_status_checking_email);
                } else {
                    text = getString(reason.resource);
                }
                
                // format and add date
                if (text.contains("{0}")) {
                    long date = data != null ? data.getLong("date") : System.currentTimeMillis();
                    text = text.replace("{0}", getDateTimeString(date));
                }
                mMessageTextView.setText(text);
                if (showCheckEmailProgress) {
                    mMessageProgressBar.setVisibility(View.VISIBLE);
                    mMessageProgressBar.startSyncAnimation();
                    mEmpty.setVisibility(View.GONE);
                } else {
                    mMessageProgressBar.setVisibility(View.GONE);
                    mMessageProgressBar.stopSyncAnimation();
                    mEmpty.setVisibility(View.VISIBLE);
                }
                mMessageBar.setVisibility(View.VISIBLE);
            } else {
                mMessageBar.setVisibility(View.GONE);
                mMessageProgressBar.stopSyncAnimation();
                mEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Formats the timestamp with the device's date and time formats, with the date first. It is
     * used in the status bar and in the offline dialogs.
     */
    private String getDateTimeString(long timeStamp) {
        Date d = new Date(timeStamp);
        String timeFormat = DateFormat.getTimeFormat(this).format(d);
        String dateFormat = DateFormat.getDateFormat(this).format(d);
        
        return dateFormat + " " + timeFormat;
    }
    
    /**
     * Skipped while the search bar is open, because updateSearchMessageFrame owns the bar then.
     * Otherwise it waits for the service to be available and then updates on the UI thread.
     */
    private void updateMessageFrame() {
        if (!mSearcher.isSearchOpen()) {
            mApi.runWhenServiceAvailable(new ServiceCallback<Void>() {
                @Override
                public void onComplete(Void result) {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            updateMessageFrameInternal();
                        }
                    });
                }
            });
        }
    }

    private void updateMessageFrameInternal() {
        // Picks the date for the message by reason: the pause time for PAUSED, the next push time
        // for QUIET_TIME and the last disconnect for NO_CONNECTION. A date of 0 leaves data null,
        // and updateMessageFrame then uses the current time.
        if (!isDestroying()) {
            long date = 0;
            Utility.DisconnectedReason reason = Utility.getDisconnectedReason(this, mApi, mActiveAccount.getId());
            if (reason == Utility.DisconnectedReason.PAUSED) {
                Z7DBSharedPreferences asp = Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mActiveAccount.getId());
                date = asp.getLong("paused_since", System.currentTimeMillis());
            } else if (reason == Utility.DisconnectedReason.QUIET_TIME) {
                ClientAccount account = mApi.getAccount(mActiveAccount.getId());
                if (account != null) {
                    Date nextPushTime = account.getNextPushTime();
                    if (nextPushTime != null) {
                        date = nextPushTime.getTime();
                    }
                }
            } else if (reason == Utility.DisconnectedReason.NO_CONNECTION) {
                Z7DBSharedPreferences gsp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this);
                date = gsp.getLong("last_disconnect", System.currentTimeMillis());
                onConnectionWentOut();
            }

            Bundle data = null;
            if (date != 0) {
                data = new Bundle();
                data.putLong("date", date);
            }
            updateMessageFrame(reason, data);
        }
    }
    
    private void onConnectionWentOut() {
        
    }

    private Selection getCurrentFolderSelection() {
        // A folder id of -1 selects by special folder id instead. Either way the result is limited
        // to the active account.
        Selection selection = 
            mActiveAccount.getFolderId() != -1
                ? Selections.Emails.folderId(mActiveAccount.getFolderId())
                : Selections.Folders.specialFolderId(mActiveAccount.getFolderSpecialId());
            Selection account = Selections.Emails.accountId(mActiveAccount.getId());
            return Selections.and(selection, account);
    }
    
    private Selection getFilterCurrentFolderSelection() {
        // The folder selection ANDed with the spinner filter and the search selection. This is the
        // selection for both the plain list query and the viewer's navigation.
        return Selections.and(getCurrentFolderSelection(), mFilter, mSearch);
    }
    
    private Selection getCurrentAccountSelection() {
        return Selections.Emails.accountId(mActiveAccount.getId());
    }
    
    /**
     * Returns the local id of the account's folder with the given special id, or -1 when there is
     * no such folder.
     */
    private int getFolderId(int accountId, int folderSpecialId) {
        int folderId = -1;
        Cursor cursor = null;
        String[] projection = new String[] { "_id" };
        String where = "account_id=" + accountId + " AND special_id=" + folderSpecialId;
            cursor = this.getContentResolver().query(Z7Content.Folders.CONTENT_URI, projection, where, null, null);
            try {
                if(cursor != null && cursor.moveToFirst()) {
                    folderId = cursor.getInt(0);
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        
        return folderId;
    }

    private boolean getFolderSyncStatus(final int accountId, final int folderId) {
        return getFolderSyncStatus(accountId, "_id", folderId);
    }

    /**
     * True only when the matched folder row has kept_in_sync equal to 1. A missing row or a null
     * cursor gives false. The account in the where clause is read from mActiveAccount.
     */
    private boolean getFolderSyncStatus(final int accountId, String identifierType, final int identifierId) {
        boolean syncState = false;
        Cursor cursor = null;
        String[] projection = new String[] { "kept_in_sync"};
        String where = "account_id=" + mActiveAccount.getId() + " AND " + identifierType + "=" + identifierId;
        cursor = this.getContentResolver().query(Z7Content.Folders.CONTENT_URI, projection, where, null, null);
         try {
            if(cursor != null && cursor.moveToFirst()) {
                syncState = cursor.getInt(0) == 1;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return syncState;
    }

    private void updateUiElements() {
        // Lets the adapter re-read its selection state, then asks for the current connection
        // status.
        mAdapter.refreshSelections();
        updateMessageFrame();
    }

    private void launchAccountSettings() {
        // Runs in two steps. The service states are fetched first, and the callback runs on the
        // main looper, where it starts the settings screen. Contact and calendar sync options are
        // shown only when the service supports them and the account has a native system account.
        Z7Logger.d(TAG, "launchAccountSettings, accountId=" + mActiveAccount.getId());
        PIMService service = mApp.getApiResolver(getApplicationContext()).getPIMService(
                mActiveAccount.getId());
        service.getServiceStates(new InHandlerServiceCallback<PIMServiceState>(
                mApp.getMainLooper(), new ServiceCallback<PIMServiceState>() {

                    @Override
                    public void onComplete(PIMServiceState result) {
                        boolean contactsAvailable = result.isContactSyncAvailable();
                        boolean calendarAvailable = result.isCalendarSyncAvailable();
                        Z7Logger.i(TAG, "launchAccountSettings got service states, contact/calendar supported="
                                + contactsAvailable + "/" + calendarAvailable);

                        Intent intent = new Intent(mApp,
                                EmailAccountPreferencesActivity.class);
                        intent.putExtra(KEY_EMAIL_LIST_ACCOUNT_ID,
                                mActiveAccount.getId());
                        intent.putExtra("am_type",
                                mActiveAccount.getAccountType());

                        // check if account is associated with native account. if
                        // true, enable sync options
                        Account nativeAccount = Utility
                                .getNativeAccount(
                                        getApplicationContext(),
                                        mApp.getApiResolver(getApplicationContext()),
                                        mActiveAccount.getId());

                        intent.putExtra("show_contact_sync_pref",
                                contactsAvailable && nativeAccount != null);
                        intent.putExtra("show_calendar_sync_pref",
                                calendarAvailable && nativeAccount != null);

                        startActivityForResult(intent,
                                EmailListActivity.ACTIVITY_RESULT_ACCOUNT_SETTINGS);

                    }

                }));

    }
    
    /**
     * Receives system callbacks through the given handler and turns the "event-id" into a callback
     * type. Ids with no known type, and types not listed, are ignored.
     */
    private class MyConnectionListener extends Z7ConnectionListener {

        public MyConnectionListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onCallback(Bundle callback) {
            Z7Logger.v(TAG, "EmailListActivity listener. " + callback);
            Z7ServiceConstants.SystemCallbackType callbackType = Z7ServiceConstants.SystemCallbackType
                    .fromId(callback.getInt("event-id"));
            if (callbackType != null) {
                Z7Logger.v(TAG, "handling " + callbackType);
                switch (callbackType) {
                    case Z7_NOTIFY_ACCOUNT_STATUS_CHANGED:
                    case Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED:
                    case Z7_NOTIFY_ENDPOINT_STATUS_CHANGED:
                        updateMessageFrame();
                        break;
                    case Z7_CALLBACK_MAIL_SEARCH_STARTED:
                        onRemoteSearchStarted();
                        break;
                    case Z7_CALLBACK_MAIL_SEARCH_COMPLETED:
                        OnRemoteSearchCompleted(callback);
                        break;
                    case Z7_CALLBACK_MAIL_SEARCH_FAILED:
                        OnRemoteSearchFailed(callback);
                        break;
                    case Z7_CALLBACK_MAIL_SEARCH_CANCELLED:
                        onRemoteSearchCancelled();
                        break;
                    case Z7_CALLBACK_FOLDER_SYNC_STATUS_CHANGED:
                        onFolderSyncStatusChanged(callback);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onFolderItemClicked(Bundle data) {
        // Closes the drawer and switches to the folder described by the bundle the drawer sent.
        toggle();
        int accountId = data.getInt("key_sliding_menu_account_id");
        int folderId = data.getInt("key_sliding_menu_folder_id");
        int specialFolderId = data.getInt("key_sliding_menu_special_folder_id");
        String folderName = data.getString("key_sliding_menu_folder_name");
        boolean sync = data.getBoolean("key_sliding_menu_folder_sync_status");

        changeActiveFolder(accountId, folderId, specialFolderId, folderName, sync);
    }

    @Override
    public void onAccountItemClicked(Bundle data) {
        // The account type is set at once, and changeActiveFolder sets the id later. Until then
        // mActiveAccount.getId() is still the previous account, so notifications are turned back
        // on for that account, and turned off and cleared for the chosen one. Example: going from
        // account 2 to account 5 enables notifications for 2 and disables them for 5.
        mActiveAccount.setAccountType(data.getString("key_sliding_menu_account_type"));
        int accountId = data.getInt("key_sliding_menu_account_id");
        int folderId = getFolderId(accountId, 1);
        String folderName = new ResourceHelper(getResources()).getPredefinedFolderName(1);
        Z7NotificationManager nm = Z7NotificationManager.getInstance(this);
        nm.disableNotifications(accountId, Z7Notification.NotificationType.NEW_EMAIL);
        nm.removeNotifications(accountId, Z7Notification.NotificationType.NEW_EMAIL);
        nm.enableNotifications(mActiveAccount.getId(), Z7Notification.NotificationType.NEW_EMAIL);
        Z7Logger.v(TAG, "onAccountItemClicked(), notifications enabled for id [" + mActiveAccount.getId()
                + "] and disabled for id [" + accountId + "]");
        
        // A newly picked account always opens on its special id 1 folder and is treated as synced.
        changeActiveFolder(accountId, folderId, 1, folderName, true);

        // Show the dialog, if the account status is not fine,
        showReloginPopup();
    }

    @Override
    public void onSettingsItemClicked() {
        launchAccountSettings();
    }

    @Override
    public void onAddAccount() {
        goToProvisioning();
    }

    @Override
    public void onAllAccountsRemoved() {
        // Hides the drawer, starts provisioning and finishes, since no account is left to list.
        getSlidingMenu().setVisibility(View.GONE);
        goToProvisioning();
        finish();
    }
    
    /**
     * Copies the current intent's extras and starts provisioning in a new task, clearing
     * activities above it, with flags telling it an account already exists.
     */
    private void goToProvisioning() {
        Intent nextIntent = new Intent(getApplicationContext(), Provisioning.class);
        nextIntent.putExtras(getIntent());
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        nextIntent.putExtra("filter", 1);
        nextIntent.putExtra("prov_go_to_inbox", true);
        nextIntent.putExtra("has_account", true);
        startActivity(nextIntent);
    }

    private void setupEmailList(Bundle savedInstanceState) {
        if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "setupEmailList()");
        // The adapter gets a cursor factory, the active account, the shared selection state and
        // the saved bundle, so rows can restore their own state.
        mAdapter = new EmailListAdapter(this, new EmailCursorFactory(), null, mActiveAccount, mSelections, "", savedInstanceState);
        mAdapter.setOnDataSetChangedListener(new Z7CursorAdapter.OnDataSetChangedListener() {

            @Override
            public void onChanged(int type, int reason) {
                onCursorChanged(type, reason);
            }
        });
        
		// Multiselect is turned on by a resource integer. When on, every selection change rebuilds
		// the options menu, which swaps the selection and no-selection groups.
		boolean multiselectEnabled = getResources().getInteger(R.integer.email_multiselect) != 0;
        if (multiselectEnabled) {
            SelectionListener listener = new SelectionListener() {
                @Override
                public void onSelectionChanged() {
                    supportInvalidateOptionsMenu();
                }
            };
            mAdapter.enableMultiselect(listener);
        }
        // Wraps the adapter so a conversation row can expand and collapse its
        // conversation_email_list when its conversation_anchor is toggled.
        mList.setAdapter(new SlideExpandableListAdapter(mAdapter, R.id.conversation_anchor, R.id.conversation_email_list));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                onClick(view);
            }
        });
        
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                return EmailListActivity.this.onLongClick(view);
            }
            
        });
        // Views inside rows also route clicks and long clicks here, so nested conversation emails
        // behave like top-level rows.
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnLongClickListener(this);
        mAdapter.setExpandListener(mExpandListener);
    }
    
    private void doSearchQuery(Intent queryIntent) {
        // A search that is already open is closed first, so the new query starts from a fresh
        // state. The app data is only logged.
        if(mSearcher.isSearchOpen()) {
            closeSearch();
        }
        
        String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
        Bundle appData = queryIntent.getBundleExtra(SearchManager.APP_DATA);
        
        Z7Logger.v(TAG, "doSearchQuery " + queryIntent + " | " + queryString + " | " + appData);
        
        openSearch(queryString);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
        switch (keyCode) {
            // Back first clears a selection, then closes an open search, and only then leaves the
            // screen. The search key opens search unless the drawer is showing, and is always
            // consumed.
            case KeyEvent.KEYCODE_BACK:
                if (mAdapter != null && mAdapter.hasSelections()) {
                    mAdapter.clearSelections();
                    return true;
                } else if (mSearcher.isSearchOpen()) {
                    closeSearch();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                if(!getSlidingMenu().isMenuShowing()) {
                    openSearch();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openSearch() {
        openSearch("");
    }
    
    /**
     * Does nothing when the search bar is already open. Otherwise it disables drawer sliding and
     * hides the action bar while searching, and closeSearch undoes both.
     */
    private void openSearch(String initialSearch) {
        if (!mSearcher.isSearchOpen()) {
            getSlidingMenu().setSlidingEnabled(false);
            mSearcher.open(mApi.getPIMService(mActiveAccount.getId()), initialSearch);
            getSupportActionBar().hide();
        }
    }
    
    private void closeSearch() {
        getSlidingMenu().setSlidingEnabled(true);
        mSearcher.close(mApi.getPIMService(mActiveAccount.getId()));
        getSupportActionBar().show();
    }
    
    /**
     * Called by the searcher whenever the search changes. It stores the new selection, passes the
     * search string to the adapter and rebuilds the list. The identity test with Selections.empty
     * catches a cleared search, which updates the graying and both status bars.
     */
    private final Target<Selection> mSearchFilterSetter = new Target<Selection>() {
        @Override
        public void set(Selection newFilter) {
            mSearch = newFilter;
            mAdapter.setSearch(mSearcher.getSearchString());
            refreshEmailList();
            
            if(mSearch == Selections.empty) {
                toggleGrayingEmailList();
                updateSearchMessageFrame();
                updateMessageFrame();
            }
        }
    };
    
    private OnExpandListener mExpandListener = new OnExpandListener() {
        
        @Override
        public void onItemOpenChanged(final int position,int visibility) {
            // Only expansions are handled. When the expanded row sits in the first child slot and
            // is not among the last two visible positions, the list is pinned to its first visible
            // position.
            if(visibility==View.VISIBLE){

                int first = mList.getFirstVisiblePosition();
                int last = mList.getLastVisiblePosition();
                
                View expendview = mList.getChildAt(position - first);
                if (expendview != null) {
                    int expendHeight = expendview.getHeight();
                    boolean needsDiff = false; //set when a currently displayed email view is already expanded
                    int firstItem = -1; //child index of the expanded view
                    int count = mList.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = mList.getChildAt(i);
                        int currentHeight = child.getHeight();
                        // A child at least twice as tall as the row just expanded is taken as an
                        // already expanded conversation.
                        if((currentHeight/expendHeight)>= 2) {
                            //an expanded item is displayed and hence adjusting of screen is needed.
                            needsDiff = true;
                            firstItem = i;
                            break;
                        }
                    }
                    if(needsDiff && firstItem==0 && position!=last && position!=last-1) {
                        mList.setSelectionFromTop(first, 0);
                        return;
                    } else if(position == last || position==last-1){
                        // Example for the last two visible rows: a list 1000 px tall with rows of
                        // 100 px and 2 px dividers fits 1000/102 = 9 rows and leaves 1000%102 = 82
                        // px. Subtracting 10 px of top and bottom padding leaves 62 px. With
                        // position 22, pos becomes 22-9+2 = 15, and after 500 ms row 15 is placed
                        // 62 px from the top so the expanded rows come into view.
                        int diff = mList.getHeight()%(expendHeight+mList.getDividerHeight());
                        final int selectedItem = mList.getHeight()/(expendHeight+mList.getDividerHeight());
                        final int pos = ((position-selectedItem +2)<0)?0:position-selectedItem +2;
                        diff = diff - mList.getPaddingBottom() - mList.getPaddingTop();
                        final int offset =diff;
                        mList.postDelayed(new Runnable() {
                             public void run() {
                                    mList.setSelectionFromTop(pos, offset);
                             }
                        }, 500);
                        return;
                    }
                }
            }

        }
    };
    
    
    /**
     * Despite the name, this does not toggle. It sets the adapter's grayed state to whether the
     * search bar is open.
     */
    private void toggleGrayingEmailList() {
        mAdapter.setIsSearchOpen(mSearcher.isSearchOpen());
    }

    @Override
    public void onGlobalLayout() {
        final View activityRootView = findViewById(R.id.email_list_root);
        int actionbarheight = getSupportActionBar().getHeight();
        final int softkeyheight = getMenuBarHeight();

        int rootViewheight = activityRootView.getRootView().getHeight() - actionbarheight - softkeyheight;
        int contentViewheight = activityRootView.getHeight();
        if ((rootViewheight - contentViewheight) > 100) {
            // if more than 100 pixels diff considered keyboard visible
            hideMenuActionBar();
        } else if (!mSearcher.isRemoteSearchState()){
            // If On Server For Search is visible the Action Bar should not be displayed
            showMenuActionBar();
        }
    }

    private void updateSearchMessageFrame() {
        // In special folders 2 and 4 the status bar is simply hidden. Elsewhere each search state
        // sets the bottom buttons, the progress bar, whether rows can be selected and whether the
        // action bar shows. All server states other than Local disable selection and hide the
        // action bar.
        if(mActiveAccount.getFolderSpecialId() == 2
                || mActiveAccount.getFolderSpecialId() == 4){
            mMessageBar.setVisibility(View.GONE);
        } else {
            if (mSearcher.isSearchOpen()) {
                if (mSearcher.getSearchState() == EmailSearcher.SearchState.None) {
                    toggleSearchMessageFrame(false, -1, false, -1);
                    mSelections.setEnabled(true);
                    showMenuActionBar();
                } else if (mSearcher.getSearchState() == EmailSearcher.SearchState.Local) {
                    toggleSearchMessageFrame(!TextUtils.isEmpty(mSearcher.getSearchString()),
                        R.string.remote_search_search_on_server, false, -1);
                    mMessageProgressBar.setVisibility(View.GONE);
                    mMessageProgressBar.stopSyncAnimation();
                    mMessageBar.setVisibility(View.GONE);
                    mSelections.setEnabled(true);
                    showMenuActionBar();
                } else if (mSearcher.isStartState()) {
                    toggleSearchMessageFrame(false, -1, false, -1);
                    mMessageTextView.setText(R.string.settings_connection_status_remote_search);
                    mMessageProgressBar.setVisibility(View.VISIBLE);
                    mMessageProgressBar.startSyncAnimation();
                    mMessageBar.setVisibility(View.VISIBLE);
                    mSelections.setEnabled(false);
                    hideMenuActionBar();
                } else if (mSearcher.getSearchState() == EmailSearcher.SearchState.Remote_End) {
                    toggleSearchMessageFrame(true, R.string.remote_search_search_all_folders,
                            mSearcher.hasMoreMessage(), R.string.remote_search_get_more_on_server);
                    mMessageProgressBar.setVisibility(View.GONE);
                    mMessageProgressBar.stopSyncAnimation();
                    mMessageBar.setVisibility(View.GONE);
                    mSelections.setEnabled(false);
                    hideMenuActionBar();
                } else if (mSearcher.getSearchState() == EmailSearcher.SearchState.AllFolder_End) {
                    toggleSearchMessageFrame(false, -1, mSearcher.hasMoreMessage(), R.string.remote_search_get_more_on_server);
                    mMessageProgressBar.setVisibility(View.GONE);
                    mMessageProgressBar.stopSyncAnimation();
                    mMessageBar.setVisibility(View.GONE);
                    mSelections.setEnabled(false);
                    hideMenuActionBar();
                }
            } else {
                toggleSearchMessageFrame(false, -1, false, -1);
                mSelections.setEnabled(true);
                showMenuActionBar();
            }
        }
    }
    
    /**
     * When the list is empty, the server search hint goes into the empty area and the bottom bar
     * is hidden. When there is nothing to offer, everything is hidden. Otherwise the bottom bar
     * shows. Example: with both showNext and showMore true, both buttons show, focus moves down
     * from the list to "load more" and then to "search on server".
     */
    private void toggleSearchMessageFrame(boolean showNext, int resIdNext, boolean showMore, int resIdMore){
        if (mAdapter.isEmpty()) {
            if (showNext){
                mEmptyMessageTextView.setVisibility(View.VISIBLE);
                mEmptyMessageTextView.setText(resIdNext);
            } else {
                mEmptyMessageTextView.setVisibility(View.GONE);
            }
            mEmpty.setVisibility(View.VISIBLE);
            mBottomMessageBar.setVisibility(View.GONE);
        } else if (!showNext && !showMore) {
            mEmptyMessageTextView.setVisibility(View.GONE);
            mBottomMessageBar.setVisibility(View.GONE);
            mBottomMessageTextView1.setVisibility(View.GONE);
            mBottomMessageTextView2.setVisibility(View.GONE);
            mList.setNextFocusDownId(View.NO_ID);
        } else {
            mBottomMessageBar.setVisibility(View.VISIBLE);

            if (showNext){
                mBottomMessageTextView2.setVisibility(View.VISIBLE);
                mBottomMessageTextView2.setText(resIdNext);
                mList.setNextFocusDownId(R.id.bottom_notification_text2);
            } else {
                mBottomMessageTextView2.setVisibility(View.GONE);
            }
            if (showMore) {
                mBottomMessageTextView1.setVisibility(View.VISIBLE);
                mBottomMessageTextView1.setText(resIdMore);
                mList.setNextFocusDownId(R.id.bottom_notification_text1);
                if (mBottomMessageTextView2.getVisibility() == View.VISIBLE) {
                    mBottomMessageTextView1.setNextFocusDownId(R.id.bottom_notification_text2);                         
                } else {
                    mBottomMessageTextView1.setNextFocusDownId(View.NO_ID);
                }
            } else {
                mBottomMessageTextView1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offline, it shows the disconnect dialog. Online, it starts a server search limited to the
     * current folder id.
     */
    protected void openRemoteSearch() {
        if(!mApp.isNetworkAvailable()) {
            Z7DBSharedPreferences gsp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(EmailListActivity.this);
            long disconnectTimestamp = gsp.getLong("last_disconnect", System.currentTimeMillis());
            String body = String.format(getString(R.string.sync_error_dialog_body), getDateTimeString(disconnectTimestamp));
            Utility.getSimpleTitleTextAlertDialog(this, getText(R.string.sync_error_dialog_title).toString(), body, null).show();
        } else if(mSearcher != null) {
            mSearcher.applyRemoteSearch(mApi.getPIMService(mActiveAccount.getId()), new int[]{mActiveAccount.getFolderId()});
        }
    }

    /**
     * Fetches the next batch of server results for the same single folder, with the same offline
     * dialog.
     */
    protected void getMoreRemoteSearch() {
        if(!mApp.isNetworkAvailable()) {
            Z7DBSharedPreferences gsp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(EmailListActivity.this);
            long disconnectTimestamp = gsp.getLong("last_disconnect", System.currentTimeMillis());
            String body = String.format(getString(R.string.sync_error_dialog_body), getDateTimeString(disconnectTimestamp));
            Utility.getSimpleTitleTextAlertDialog(this, getText(R.string.sync_error_dialog_title).toString(), body, null).show();
        } else if(mSearcher != null) {
            mSearcher.applyRemoteSearchMore(mApi.getPIMService(mActiveAccount.getId()), new int[]{mActiveAccount.getFolderId()});
        }
    }

    public void onRemoteSearchStarted() {
        updateSearchMessageFrame();
    }

    /**
     * A null callback is passed as result 0 and "0-0". Either way the list is rebuilt so the
     * searcher's new state picks the server result cursor.
     */
    public void OnRemoteSearchCompleted(final Bundle callback) {
        if(mSearcher!=null) {
            if(callback!=null) {
                mSearcher.OnRemoteSearchCompleted(mApi.getPIMService(mActiveAccount.getId()), callback.getInt("result"), callback.getString("obj"));
            } else {
                mSearcher.OnRemoteSearchCompleted(mApi.getPIMService(mActiveAccount.getId()), 0, "0-0");
            }
            refreshEmailList();
        }
    }
    
    /**
     * A null callback is reported as error -1. The list is refreshed so the cursor matches the
     * searcher's state after the failure.
     */
    private void OnRemoteSearchFailed(Bundle callback) {
        if(mSearcher != null) {
            if(callback != null) {
                mSearcher.OnRemoteSearchFailed(mApi.getPIMService(mActiveAccount.getId()), callback.getInt("errorResult"));
            } else {
                mSearcher.OnRemoteSearchFailed(mApi.getPIMService(mActiveAccount.getId()), -1);
            }
            refreshEmailList();
        }
    }

    public void onRemoteSearchCancelled() {
        if(mSearcher != null) {
            mSearcher.OnRemoteSearchCancelled(mApi.getPIMService(mActiveAccount.getId()));
            refreshEmailList();
        }
        Z7Logger.d(TAG, "Remote Search be cancelled.");
    }
    
    /**
     * Only a change to the folder shown on screen triggers a new sync status lookup.
     */
    public void onFolderSyncStatusChanged(Bundle callback) {
        int accountId = callback.getInt("account_id", -1);
        int folderId = callback.getInt("folder", -1);
        
        if (accountId == mActiveAccount.getId() && folderId == mActiveAccount.getFolderId()) {
            refreshFolderSyncStatus();
        }
    }

    private void refreshFolderSyncStatus() {
        // A lookup that has not finished is cancelled before a new one starts, so an older result
        // does not arrive after a newer one.
        if (mSyncStatusRefreshTask != null && mSyncStatusRefreshTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSyncStatusRefreshTask.cancel(true);
            Z7Logger.v(TAG, "refreshFolderSyncStatus(), Sync status refresh not finished yet, canceling...");
        }
        
        mSyncStatusRefreshTask = new SyncedStatusRefresh();
        mSyncStatusRefreshTask.execute();
    }
    
    private SyncedStatusRefresh mSyncStatusRefreshTask;

    /**
     * Reads the folder's sync flag off the UI thread. A cancelled task gets onCancelled instead of
     * onPostExecute, so only the latest lookup applies. Only a real change updates the flag,
     * rebuilds the menu and refreshes the list.
     */
    private class SyncedStatusRefresh extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return getFolderSyncStatus(mActiveAccount.getId(), mActiveAccount.getFolderId());
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if (mActiveAccount.isSynced() != result.booleanValue()) {
                mActiveAccount.setSynced(result);
                supportInvalidateOptionsMenu();
                refreshEmailList();
            }
        }
        
    }

    
}
