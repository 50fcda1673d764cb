/*
 * Shows one account's mail folders as an indented tree in one of two modes, chosen by an intent
 * extra. In select mode, tapping a folder returns its id, name and sync state as the activity
 * result. In sync-settings mode, tapping toggles a per-folder sync checkbox, and Back sends only
 * the changed folders. setFolders queries the folder provider, filters rows by the folder
 * settings, links children to parents, sorts each level with FixedFolderSorting, then flattens the
 * tree depth-first into mFolderEntryList, which backs a SimpleAdapter drawn by Binder. A content
 * observer, registered in onResume and unregistered in onPause, rebuilds the list on folder
 * changes, and mChangedCache carries unsaved toggles across those rebuilds.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.FixedFolderSorting;
import com.pelvitec.Z7.util.FolderComparable;
import com.pelvitec.Z7.util.FolderSorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Folder list activity
 */
public class FolderList extends Z7AppBaseListActivity {

    /**
     * Delay in milliseconds (45 s) after which the refresh spinner is hidden even if the folder
     * update never reports back.
     */
    private static final int SEARCH_TIMEOUT = 45 * 1000;
	private static final String TAG = "FolderList";
    /**
     * Column order matters: setFolders reads these columns by index 0 to 4 in exactly this order.
     */
    private static final String[] PROJECTION = new String[] { "_id", "folder_id",
        "name", "special_id", "kept_in_sync" };
    private static final String FOLDER_ENTRY_KEY = "folderEntry";

    private static final int DIALOG_NO_FOLDERS_ID = 22;

    private static final int MODE_DEFAULT = 0;

    // extras for start intent
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String CHANGE_SYNC_SETTINGS_MODE = "settings_mode";
    public static final String ASSOCIATED_MESSAGE_ID = "associated_message_id";
    public static final String ASSOCIATED_MESSAGE_FOLDER_ID = "associated_message_folder_id";
    public static final String ACCOUNT_TYPE = "account_type";

    /**
     * Every key is the same, so SimpleAdapter hands the whole FolderEntry to Binder for each
     * target view; each key array's length must equal that of its matching view id array.
     */
    private static final String[] FOLDER_CHANGE_KEY_LIST = { FOLDER_ENTRY_KEY, FOLDER_ENTRY_KEY, FOLDER_ENTRY_KEY,
        FOLDER_ENTRY_KEY };
    private static final String[] FOLDER_SELECT_KEY_LIST = { FOLDER_ENTRY_KEY, FOLDER_ENTRY_KEY, FOLDER_ENTRY_KEY };

    /**
     * Definitions of folder change/select view ids for users' folder lists
     */
    private static final int[] FOLDER_CHANGE_RES_LIST = new int[] { R.id.folder_list_indent,
        R.id.folder_list_basic, R.id.folder_list_name, R.id.folder_sync_checkbox };
    /**
     * Select mode binds no checkbox, only indent, icon and name.
     */
    private static final int[] FOLDER_SELECT_RES_LIST = new int[] { R.id.folder_list_indent,
        R.id.folder_list_basic, R.id.folder_list_name };

    // m_specialFolderId indices in this array then get translated to R.drawable.folder_
    private static final int[] FOLDER_IMAGES = { R.drawable.folder_basic, R.drawable.folder_inbox,
        R.drawable.folder_outbox, R.drawable.folder_trash, R.drawable.folder_draft, R.drawable.folder_sent };

    /**
     * One single-key map per shown folder, in depth-first display order, so a list position maps
     * straight to its folder in onListItemClick and onKeyDown.
     */
    private List<Map<String, FolderEntry>> mFolderEntryList;

    /**
     * Taken from the start intent; 0 when the extra is absent.
     */
    private int mAccountId;

    private FolderSorting folderSortingImpl;

    /**
     * Folder id to sync state the user toggled, kept across list rebuilds so a content change does
     * not discard unsaved toggles; recursiveGenerateData removes an entry once the loaded state
     * already matches it.
     */
    private final Map<Integer, Boolean> mChangedCache = new HashMap<Integer, Boolean>();

    private int mAssociatedMessageId;
    private int mAssociatedMessageFolderId;

    /**
     * Set to true whenever the intent's settings_mode extra is anything other than 0.
     */
    private boolean mChangeSyncSettingsMode = false;

    /**
     * Appended to the query only in settings mode when the account has no folder settings, which
     * limits rows to special ids 0 and 1.
     */
    private static final String CHANGE_FOLDER_NO_SETTINGS_CRITERIA = " AND(special_id=0 OR special_id=1)";

    /**
     * Reloaded on each onResume before the list is built; in settings mode a null value makes
     * visibility, editability and checkbox state fall back to rules based on the special id.
     */
    private Z7FolderSettings mFolderSettings;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        isAppLockable = true;

        // need to get account id from intent
        Intent intent = getIntent();
        mAccountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, 0);
        // Any non-zero value here selects sync-settings mode.
        int mode = intent.getIntExtra(CHANGE_SYNC_SETTINGS_MODE, MODE_DEFAULT);

        if (mode != MODE_DEFAULT) {
            mChangeSyncSettingsMode = true;
        }

        mAssociatedMessageId = intent.getIntExtra(ASSOCIATED_MESSAGE_ID, 0);
        mAssociatedMessageFolderId = intent.getIntExtra(ASSOCIATED_MESSAGE_FOLDER_ID, 0);

        // Set the layout for this activity. You can find it in res/layout/folder_list.xml
        setContentView(R.layout.folder_list);
        String accountType = intent.getStringExtra(ACCOUNT_TYPE);
        // Settings mode for an account whose type maps to "eas" gets a button that asks the server
        // to refresh the folder list.
        if(accountType !=null && mChangeSyncSettingsMode && "eas".equals(AccountTypeHelper.getFromAccountType(accountType))) {
        	
        	View buttonAndProgressPanel = findViewById(R.id.buttonandprogress);
        	buttonAndProgressPanel.setVisibility(View.VISIBLE);

            View progressBar = findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);
        	
        	//	Get "Refresh Folders" button and set it's text to "Refresh Folders"
        	final Button refreshFoldersButton = (Button)findViewById(R.id.button_refresh_folders);
        	refreshFoldersButton.setVisibility(View.VISIBLE);
        	refreshFoldersButton.setText(R.string.refresh_folders);
        	
        	refreshFoldersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	ClientApplication mApp = (ClientApplication)getApplication();
                	// When offline, an error dialog is shown and no update is started.
                	if(!mApp.isNetworkAvailable()){
                		Utility.getSimpleTitleTextAlertDialog(FolderList.this, 
                    				getText(R.string.general_error_text).toString() , 
                    				getText(R.string.connection_failure).toString() , 
                    				null).show();
                		return;
                	}//handle offline connection
                	// The button stays disabled until onCancel or onComplete re-enables it, so
                	// updates cannot overlap.
                	refreshFoldersButton.setEnabled(false);
                	mApi.getPIMService(mAccountId).updateFolders(new AsyncCallListener<Boolean>() {
						@Override public void onStart() {
							// Each callback is posted to the UI thread because it changes views.
							runOnUiThread(new Runnable() {
								@Override public void run() {
									updateFoldersStarted();
								}
							});

						}
						@Override public void onCancel() {
							runOnUiThread(new Runnable() {
								@Override public void run() {
									updateFoldersFinished();
						        	refreshFoldersButton.setEnabled(true);
								}
							});
						}
						@Override
						public void onComplete(final Boolean hasChanges) {
							Z7Logger.d(TAG, "Update folders complete");
							runOnUiThread(new Runnable() {
								@Override public void run() {
									// The list is rebuilt only when the update reports changed
									// folders; the spinner is hidden either way.
									if (hasChanges) {
										Z7Logger.d(TAG, "Folders have been changed. Refreshing the list");
										setFolders();
									} else {
										Z7Logger.d(TAG, "No changes found in the folder list");
									}
									updateFoldersFinished();
									refreshFoldersButton.setEnabled(true);
								}
							});
						}
					});
                }
            });
        }
        else {
        	//  Get buttonandprogress panel and set it visible
        	View buttonAndProgressPanel = findViewById(R.id.buttonandprogress);
        	// Select mode: the same button opens a second FolderList in settings mode for this
        	// account.
        	if(!mChangeSyncSettingsMode){
        		buttonAndProgressPanel.setVisibility(View.VISIBLE);

            	View progressBar = findViewById(R.id.progressbar);
            	progressBar.setVisibility(View.GONE);
            	
            	//	Get "Refresh Folders" button and set it's text to "Folder Sync Settings"
            	final Button foldersSettingsButton = (Button)findViewById(R.id.button_refresh_folders);
            	foldersSettingsButton.setVisibility(View.VISIBLE);
            	foldersSettingsButton.setText(R.string.email_button_sync_folder_settings);
            	
            	foldersSettingsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                		//	Launch activity as Folder Sync Settings with change sync settings mode
    					ClientAccountAdapter clientAdapter = ClientAccountManager.getAccountAdapter(mAccountId,FolderList.this.getApplicationContext());
                    	Intent intent = new Intent(FolderList.this, FolderList.class);
                    	intent.putExtra(EXTRA_ACCOUNT_ID, mAccountId);
                    	intent.putExtra(CHANGE_SYNC_SETTINGS_MODE, 1);
                    	// The account type lets the new instance decide whether to show the
                    	// refresh button.
                    	intent.putExtra(ACCOUNT_TYPE, clientAdapter.getManagerType());
                    	startActivity(intent);
                    }
                });
        	}
        	else {
                // Settings mode for accounts that do not map to "eas" has no button panel at all.
                buttonAndProgressPanel.setVisibility(View.GONE);
        	}
        }

        String titleText = getString(R.string.prefs_mail_folders);
        
        boolean microsoftcustomization = (getResources().getInteger(R.integer.microsoft_customization)==1)?true:false;
        if (microsoftcustomization){
        	titleText = getString(R.string.mainmenu_label_email);
        	
        }

        // compareTo delegates to this object, so it must exist before the first sort, which
        // happens in onResume after onCreate.
        folderSortingImpl = new FixedFolderSorting();
    }

    /**
     * Swaps the button for the spinner and arms the timeout that swaps them back.
     */
    private void updateFoldersStarted() {
		Z7Logger.d(TAG, "showing update folders progress bar");
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
    	findViewById(R.id.button_refresh_folders).setVisibility(View.GONE);
    	// If no callback arrives within SEARCH_TIMEOUT, updateFoldersProgressBarStopper restores
    	// the button view.
    	mHandler.postDelayed(updateFoldersProgressBarStopper, SEARCH_TIMEOUT);
    }

    private void updateFoldersFinished() {
    	Z7Logger.d(TAG, "hiding update folders progress bar");
    	// Cancelling the pending timeout keeps a stale stopper from hiding the spinner of a later
    	// refresh.
    	mHandler.removeCallbacks(updateFoldersProgressBarStopper);
    	findViewById(R.id.progressbar).setVisibility(View.GONE);
    	findViewById(R.id.button_refresh_folders).setVisibility(View.VISIBLE);
    }
    
    private Runnable updateFoldersProgressBarStopper = new Runnable() {
        public void run() {
    		Z7Logger.d(TAG, "update folders operation timeout occured");
    		updateFoldersFinished();
        }
    };

    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * The Handler is created with the activity on the main thread, so onChange runs there and can
     * replace the list adapter.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Z7Logger.v(TAG, "Folders changed!");
            setFolders();

            // Once folders exist, the wait dialog from onResume goes away; removeDialog also
            // discards it, so it is rebuilt the next time it is shown.
            if (mFolderEntryList.size() != 0) {
            	removeDialog(DIALOG_NO_FOLDERS_ID);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so no rebuild runs while the activity is
        // paused.
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start listening to folders' changes
        getContentResolver().registerContentObserver(Z7Content.Folders.CONTENT_URI, false, mContentObserver);

        // Loaded before setFolders because buildQueryCriteria and the visibility rules both read
        // it.
        mFolderSettings = mApi.getAccount(mAccountId).getFolderSyncSettings();

        setFolders();

        // With no folders, a wait dialog stays up until the observer sees folders or the user
        // cancels.
        if (mFolderEntryList.size() == 0) {
            showDialog(DIALOG_NO_FOLDERS_ID);
        }
    }

    /**
     * This method is used to set the folder list in this activity
     */
    private void setFolders() {
        // Non-top-level folders are linked only after the loop, since a child row may come before
        // its parent row and allFolders must be complete first.
        List<FolderEntry> unsortedListFolders = new ArrayList<FolderEntry>();
        List<FolderEntry> sortedFirstLevelFolders = new ArrayList<FolderEntry>();
        Map<Integer, FolderEntry> allFolders = new HashMap<Integer, FolderEntry>();

        Cursor c = null;

        try {
            // do the query
            c = getContentResolver().query(Z7Content.Folders.CONTENT_URI, PROJECTION,
                buildQueryCriteria(), null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    ResourceHelper resourceHelper = new ResourceHelper(getResources());

                    // while there is something still to be fetched
                    while (!c.isAfterLast()) {
                        // Fields are read by PROJECTION index; column 1 (folder_id) is what gets
                        // passed as the parent id.
                        FolderEntry fe = new FolderEntry((int) c.getLong(0),       //id
                            c.getString(2),         //name
                            c.getInt(1),            //parent folder id
                            c.getInt(3),            //special id
                            c.getShort(4) != 0);    //sync status

                        fe.mFolderSpecialName = Utility.getFolderSpecialName( fe.m_specialFolderId );
                        
                        Boolean isVisible = null;
                        // Settings mode shows folders that mFolderSettings marks visible, or every
                        // returned row when there are no settings, because the query was already
                        // narrowed. Select mode always shows synced folders and shows others only
                        // when they are selectable.
                        if( mChangeSyncSettingsMode ) {
                            // get the folder state
                            isVisible = (mFolderSettings == null) ||
                                    mFolderSettings.isVisible( fe.mFolderSpecialName ).booleanValue();
                        }
                        else {
                            isVisible = fe.m_sync ||
                                    mFolderSettings.isSelectable( fe.mFolderSpecialName ).booleanValue();
                        }

                        // Hidden folders are left out of allFolders, so their children fail the
                        // parent lookup and are dropped along with their subtrees.
                        if ((isVisible != null) && isVisible.booleanValue() ) {
                            // use the predefined name of a special folder, if there is one
                            String name = resourceHelper.getPredefinedFolderName(fe.m_specialFolderId);
                            if (name != null) {
                                fe.m_name = name;
                            }

                            allFolders.put(fe.m_id, fe);
                            // A parent id of -1 marks a top-level folder.
                            if (fe.m_parentFolderId == -1) {
                                sortedFirstLevelFolders.add(fe);
                            }
                            else {
                                unsortedListFolders.add(fe);
                            }
                        }

						c.moveToNext();
                    }
                }
            }
        } finally {
            // release resources
            if (c != null) {
                // Closed in finally so the cursor is released even if reading a row throws.
                c.close();
                c = null;
            }
        }

        // Order matters: link children first, then sort every level, then flatten.
        buildFolderHierarchy(unsortedListFolders, allFolders);
        recursiveSortFolders(sortedFirstLevelFolders);

        // A new list each time, so adapter positions match exactly this rebuild.
        mFolderEntryList = new ArrayList<Map<String, FolderEntry>>();

        String[] from;
        int[] to;
        recursiveGenerateData(sortedFirstLevelFolders, "");
        if (mChangeSyncSettingsMode) {
            from = FOLDER_CHANGE_KEY_LIST;
            to = FOLDER_CHANGE_RES_LIST;
        } else {
            from = FOLDER_SELECT_KEY_LIST;
            to = FOLDER_SELECT_RES_LIST;
        }

        // Both modes share one row layout; from and to decide which of its views get bound.
        SimpleAdapter folders = new SimpleAdapter(this, mFolderEntryList, R.layout.folder_list_item_edit, from, to);

        Binder binder = new Binder();
        folders.setViewBinder(binder);

        setListAdapter(folders);
    }

    /**
     * Attaches each non-top-level folder to its parent's child list; a folder whose parent is
     * missing from allFolders is only logged and is not shown.
     */
    private void buildFolderHierarchy(List<FolderEntry> list, Map<Integer, FolderEntry> allFolders) {

        for (FolderEntry fe : list) {
            FolderEntry parentEntry = allFolders.get( fe.m_parentFolderId );
            if( parentEntry == null ) {
                Z7Logger.e(TAG, "Failed to obtain parent entry with id " + fe.m_parentFolderId );
            }
            else {
                parentEntry.m_children.add(fe);
            }
        }

    }
    /**
     * This method is used to build the query criterea and return it as string.
     *
     * @return the query criterea
     */
    private String buildQueryCriteria() {
        // Example: account 5 in settings mode with no folder settings gives "account_id=5
        // AND(special_id=0 OR special_id=1)"; otherwise only "account_id=5".
        StringBuilder sb = new StringBuilder();

        sb.append("account_id").append("=").append(mAccountId);

        if( mChangeSyncSettingsMode && mFolderSettings == null ) {
            sb.append(CHANGE_FOLDER_NO_SETTINGS_CRITERIA);
        }
        return sb.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The same wait dialog is built for any id; this class only ever asks for
        // DIALOG_NO_FOLDERS_ID.
        final Dialog d = new Dialog( this, R.style.Z7_Theme_TransParentDialog );
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_wait);

        Button cancelButton = (Button)d.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // Cancel both closes the dialog and leaves the activity.
                d.cancel();
                finish();
            }
        });

        TextView displayedText = (TextView)d.findViewById(R.id.message);
        displayedText.setText( R.string.prov_one_moment );

        return d;
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The position indexes mFolderEntryList directly because the adapter is backed by that
        // list.
        final FolderEntry fe = mFolderEntryList.get(position).get(FOLDER_ENTRY_KEY);
        if (!mChangeSyncSettingsMode) // normal open folder mode vs. sync settings mode
        {
            // Select mode returns the folder and echoes back the associated message ids it was
            // started with.
            Intent data = new Intent();
            data.putExtra(EXTRA_ACCOUNT_ID, mAccountId);
            data.putExtra("folder", fe.m_id);
            data.putExtra("folder_special_id", fe.m_specialFolderId);
            data.putExtra("folder_name", fe.m_name);
            data.putExtra(ASSOCIATED_MESSAGE_ID, mAssociatedMessageId);
            data.putExtra("folder_is_synced", fe.m_sync);
            data.putExtra(ASSOCIATED_MESSAGE_FOLDER_ID, mAssociatedMessageFolderId);
            setResult(RESULT_OK, data);

            finish();
        } else {
            // sync settings mode
            final CheckBox isSynced = (CheckBox) v.findViewById(R.id.folder_sync_checkbox);

            // The value comes from isReadOnly, or without settings from "special id is 0". It is
            // the same value Binder uses to enable the row, so a tap goes through exactly on
            // enabled rows.
            Boolean isEditable = false;
            if( mFolderSettings != null ) {
                isEditable = mFolderSettings.isReadOnly( Utility.getFolderSpecialName( fe.m_specialFolderId ) ).booleanValue();
            } else {
                // old settings page without anything set, use the special id in order not to ruin the old behaviour
                isEditable = fe.m_specialFolderId == 0;
            }

            // The null check guards unboxing of the Boolean that isReadOnly returns.
            if (isEditable != null && isEditable) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // BUTTON1 is the positive button, so only Yes applies the toggle.
                        if( whichButton == DialogInterface.BUTTON1 ) {
                            switchFolderSyncMode( fe, isSynced );
                        }
                    }

                };
                
                // If the account is "roaming", ask for confirmation before changing the setting
                ClientAccount account = mApi.getAccount(mAccountId);
                // For a roaming account the toggle waits for confirmation; otherwise it applies at
                // once.
                if (account != null && account.isRoaming())
                {
                	new CustomAlertDialog.Builder(this)
                		.setMessage(R.string.settings_roaming_warning)
                		.setPositiveButton(R.string.button_yes, listener)
                		.setNegativeButton(R.string.button_no, listener)
                		.create()
                		.show();
                }
                else
                {
                	switchFolderSyncMode( fe, isSynced );
                }
            }
            else {
                // Rows that cannot be edited only show an error dialog with an OK button that does
                // nothing.
                new CustomAlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                    R.string.general_error_text).setMessage(R.string.prefs_folder_settings_cannot_be_changed)
                    .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) { /* nothing */}
                    }).create().show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in settings mode collects the folders whose sync state now differs from what was
        // loaded.
        if( keyCode == KeyEvent.KEYCODE_BACK && mChangeSyncSettingsMode ) {
            // send the changed sync modes
            Map<Integer, Boolean> newFolderSyncModes = new HashMap<Integer, Boolean>();
            FolderEntry fe;
            for( int i = 0; i < mFolderEntryList.size(); i++ ) {
                fe = mFolderEntryList.get( i ).get( FOLDER_ENTRY_KEY );
                // this list contains all folders and not only the changed ones

                // only add changed entries to newFolderSyncModes, because FolderEntry stores sync state
                if( fe.m_sync != fe.m_originalSync ) {
                    newFolderSyncModes.put(fe.m_id, fe.m_sync);
                }
            }

            if( newFolderSyncModes.size() > 0 ) {
                Z7Logger.i(TAG, "Sync mode of " + newFolderSyncModes.size() + " folders changed");
                // The activity finishes when the update starts or is cancelled; with no changes
                // nothing is sent, and super.onKeyDown still runs below.
                mApi.getPIMService(mAccountId).updateFolderSyncModes( newFolderSyncModes, new AbstractAsyncCallListener<Void>(){
                    @Override public void onStart() {
                        FolderList.this.finish();
                    }
                    @Override public void onCancel() {
                        FolderList.this.finish();
                    }

                });
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /** Does not check if folders are other types of folders */
    private void recursiveSortFolders(List<FolderEntry> listToSort) {
        // sort them!
        Collections.sort(listToSort);

        // check whether there are m_children, if so, sort them too
        for( FolderEntry fe : listToSort ) {
            recursiveSortFolders( fe.m_children );
        }
    }

    /** Add folder entries to mFolderEntryList, restoring old sync state from mChangedCache */
    private void recursiveGenerateData(List<FolderEntry> folders, String startSpace) {
        for (FolderEntry fe : folders) {
            // Indent grows by four spaces per level, so the grandchild of a top-level folder gets
            // eight spaces.
            fe.m_indent = startSpace;

            // Reapply a toggle made before this rebuild; drop it once the loaded state matches it.
            if ((mChangedCache.size() > 0) && mChangedCache.containsKey(fe.m_id)) {
                Boolean value = mChangedCache.get(fe.m_id);
                if( fe.m_sync != value.booleanValue() ) {
                    // anything differs?
                    fe.m_sync = value.booleanValue();
                }

                if( fe.m_originalSync == value.booleanValue() ) {
                    mChangedCache.remove(Integer.valueOf( fe.m_id ));
                }
            }

            Map<String, FolderEntry> entries = new HashMap<String, FolderEntry>();
            entries.put(FOLDER_ENTRY_KEY, fe);

            // A parent is added before its children, which gives a depth-first pre-order list.
            mFolderEntryList.add(entries);

            recursiveGenerateData(fe.m_children, startSpace + "    ");
        }
    }
    
    /**
     * Flips the folder's sync flag, mirrors it on the row's checkbox, and records it in
     * mChangedCache so it survives list rebuilds.
     */
    private void switchFolderSyncMode( FolderEntry fe, final CheckBox isSynced ) {
        // invert folder sync status
        fe.m_sync = !fe.m_sync;


        // The checkbox is updated only if its view is enabled; the flag and the cache change
        // either way.
        if (isSynced.isEnabled()) {
            isSynced.setChecked(fe.m_sync);
            // force reading changes, can't know if checkbox is focused or not or
            // did get updated
            isSynced.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        }

        mChangedCache.put(fe.m_id, fe.m_sync);
    }

    /**
     * A non-static inner class, so compareTo can reach the activity's folderSortingImpl.
     */
    class FolderEntry implements Comparable<FolderEntry>, FolderComparable {
        public int m_id;
        public String m_name;
        public int m_specialFolderId;
        public String m_indent;
        public boolean m_sync;

        public int m_parentFolderId;
        public List<FolderEntry> m_children;
        
        // in order to be able to detect modifications in user tweaked folder settings
        public boolean m_originalSync;

        /**
         * The special-folder name from Utility; it is the key for every mFolderSettings lookup.
         */
        public String mFolderSpecialName;

        public FolderEntry(int id, String name, int parentFolderId, int specialFolderId, boolean sync) {
            m_indent = "";
            m_children = new ArrayList<FolderEntry>();
            m_id = id;
            m_name = name;
            m_parentFolderId = parentFolderId;
            m_specialFolderId = specialFolderId;
            m_sync = sync;
            // The loaded sync state is kept apart from m_sync so onKeyDown and
            // recursiveGenerateData can detect user edits.
            m_originalSync = sync;
        }

        public int compareTo(FolderEntry eb) {
            return folderSortingImpl.compareFolder(this, eb);
        }

        public String getFolderName() {
            return m_name;
        }

        public int getSpecialId() {
            return m_specialFolderId;
        }

    }

    class Binder implements SimpleAdapter.ViewBinder {

        /**
         * Called once per bound view with the row's FolderEntry. The same enabled value is applied
         * to the name, indent, icon and checkbox views, and each view's id decides what content it
         * gets.
         */
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            FolderEntry fe = (FolderEntry) data;

            String folderSpecialName = Utility.getFolderSpecialName( fe.m_specialFolderId );
            Boolean enabled;
            // if not in change sync settings mode it can't be changed anyway
            if( mChangeSyncSettingsMode ) {
                // Settings mode enables a row by isReadOnly for its special name, or without
                // settings only when its special id is 0; select mode always enables it.
                enabled = (mFolderSettings != null) ? mFolderSettings.isReadOnly( folderSpecialName )
                        : Boolean.valueOf( fe.m_specialFolderId == 0 );
            }
            else {
                enabled = true;
            }

            view.setVisibility(View.VISIBLE);
            view.setEnabled(((enabled != null) && enabled));
            switch (view.getId()) {
                case R.id.folder_list_name:
                    ((TextView) view).setText(fe.m_name);
                    break;
                case R.id.folder_list_indent:
                    ((TextView) view).setText(fe.m_indent);
                    break;
                case R.id.folder_list_basic:
                	int img = FOLDER_IMAGES[0];    // default folder
                     // The special id picks an icon by index, for example 3 gives folder_trash;
                     // ids outside 0 to 5 use the basic folder icon.
                     if (fe.m_specialFolderId >= 0 && fe.m_specialFolderId < FOLDER_IMAGES.length) {
                         img = FOLDER_IMAGES[fe.m_specialFolderId];
                     }
                     ((ImageView) view).setImageResource(img);
                     view.setVisibility(View.GONE);
                    break;
                case R.id.folder_sync_checkbox:
                    // Enabled rows show the user's current toggle in m_sync. Disabled rows show
                    // the settings' isSyncEnabled value, and are unchecked when there are no
                    // settings or it returns null.
                    if (mChangeSyncSettingsMode) {
                        Boolean sync = null;
                        if( mFolderSettings != null ) {
                            sync = mFolderSettings.isSyncEnabled( folderSpecialName );
                        }
                        // the check box get as enabled what is set in fe
                        if( enabled != null && enabled ) {
                            sync = fe.m_sync;
                        }

                        ((CheckBox) view).setChecked(sync != null && sync);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
            // Returning true tells SimpleAdapter the view is handled, so its default binding is
            // skipped.
            return true;
        }

    }

}
