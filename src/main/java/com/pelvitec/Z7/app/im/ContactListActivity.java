/*
 * Shows the contact list of one IM account, chosen by the launching intent's account_id and
 * name_id extras, and keeps its header (title, presence, avatar) in step with that account's row
 * in the accounts provider. onCreate queries the row, reads its column indexes and registers a
 * content observer and a connection listener. The observer requeries the row and posts header
 * updates. The listener restarts the adapter's contact, subscription and blocked-contact queries
 * and records relogin progress, which onResume reads to decide whether to sign in automatically.
 * The menus show or hide chat, delete, block, unblock and invite by the row's subscription status,
 * account kind and network state, and the actions go through the InstantMessagingService for
 * mAccountId.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.api.im.Presence;
import com.pelvitec.Z7.api.im.PresenceImpl;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.AlertHandler;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.im.Z7IMConstants;
import com.pelvitec.util.Z7ErrorCode;

import java.util.ArrayList;

public class ContactListActivity extends Z7AppBaseActivity {


	public static final String TAG = "ContactListActivity";
	/**
	 * Columns read from the account row; onCreate looks the indexes up by name, so the order here
	 * is not relied on.
	 */
	private static final String[] CONTACT_LIST_PROJECTION = new String[] {
		"_id", "account_id", "name", "im_mode",
		"im_status", "user_name", "status"
	};

	private static final String[] AVATAR_PROJECTION = new String[] {
		"account_id", "contact", "data"
	};
	
	/**
	 * Bound in queryAvatarFromDatabase to mUserName and then mAccountId, matching the two
	 * placeholders in order.
	 */
	private static final String AVATAR_WHERE = "contact=? AND account_id=?";

	/**
	 * The single account row for mAccountId. It is opened in onCreate, requeried in onResume and
	 * by the observer, deactivated in onPause, and closed and nulled in onDestroy.
	 */
	private Cursor mCursor;
	private ContactListContentObserver mContentObserver;
	/**
	 * Last known presence code. It is set from the row in onCreate and updateUIFromDatabase and
	 * from the service in handlePresence, and it decides whether sign-out is enabled and whether
	 * onResume signs in.
	 */
	private int mCurrentPresence;

	/**
	 * Resolved only when onCreate finds a row; otherwise the activity finishes and these are never
	 * read.
	 */
	private int mNameIndex;
	private int mImPresenceIndex;
	private int mImPresenceTextIndex;
	private int mUserNameIndex;
	private int mStatusIndex;
	private int mAccountId;
	private String mUserName;
	private String mAccountName;
	/**
	 * The name_id extra. It is compared to "yahoo", "facebook" and "mylife" to tailor menus,
	 * titles and display names.
	 */
	private String mAccountNameId;

	private ClientApplication mApp;
	private AlertHandler mAlertHandler;
	private ContactListActivity.MyConnectionListener mListener;
	private ContactListView listView;
	/**
	 * Guards mWaitDialog so that showWaitDialog and hideWaitDialog, the latter also called from
	 * the content observer, never act on the dialog at the same time.
	 */
	private final Object mWaitDialogLock = new Object(); 
	private Dialog mWaitDialog;
	/**
	 * Sender of a pending friend invitation, taken from the "from" extra; getFriendInviteDialog
	 * reads it when dialog 26 is created.
	 */
	private String mSubscriptionAddress;
	/**
	 * Written by MyConnectionListener. onResume reads it once and then resets it to
	 * RELOGIN_NOT_STARTED.
	 */
	private ReloginState mReloginState = ReloginState.RELOGIN_NOT_STARTED;
	/**
	 * Last relay-connection state seen by updateUIFromDatabase, which refreshes the adapter only
	 * when the state flips.
	 */
	private boolean mIsConnectionEstablished = true;     
	
	public boolean isConnectionEstablished() {
		return mIsConnectionEstablished;
	}

	public void setConnectionEstablished(
			boolean mIsConnectionEstablished) {
		this.mIsConnectionEstablished = mIsConnectionEstablished;
	}

	/**
	 * Written on the lifecycle thread and read by updates posted from the observer; while true,
	 * updateUIFromDatabase does nothing.
	 */
	private volatile boolean isPaused = false;
	/**
	 * Set once in onCreate from a case-insensitive match on mAccountNameId; at most one of the two
	 * can be true.
	 */
	private boolean mIsYahoo = false;
	private boolean mIsFacebook = false;
	
	/**
	 * Inflates both the general and the selected-contact menus into one menu;
	 * onPrepareSupportOptionsMenu then hides whatever the current selection does not allow.
	 */
	@Override
	public boolean onCreateSupportOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		Z7Logger.v(TAG, "onCreateOptionsMenu " + menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.im_contact_options_menu, menu);
		inflater.inflate(R.menu.im_contact_selected_options_menu, menu);
		return super.onCreateSupportOptionsMenu(menu);
	}
	
	/**
	 * Starts a local search with no initial query and no global search, in line with the
	 * DEFAULT_KEYS_SEARCH_LOCAL key mode set in onCreate.
	 */
	@Override
	public boolean onSearchRequested() {
		startSearch(null, false, null, false);
		return true;
	}
	
	
	/**
	 * A contact counts as selected only if a row id is selected and that row is a ContactView, so
	 * group headers do not qualify. For a selected pending contact, all four contact actions are
	 * hidden. Otherwise block and unblock swap by blocked status. Account kind then overrides
	 * this: yahoo hides block and unblock, and facebook also hides delete and invite. For example,
	 * a selected blocked Yahoo contact shows chat and delete but neither block item.
	 */
	@Override
	public boolean onPrepareSupportOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		boolean isNetwork = mApp.isNetworkAvailable();
        boolean selected=(listView.mContactsList.getSelectedId() != -1)
        		&& (listView.mContactsList.getSelectedView() instanceof ContactView);
       
        MenuItem addChat = menu.findItem(R.id.menu_add_chat);
        MenuItem deleteContact = menu.findItem(R.id.menu_delete_contact);
        MenuItem blockContact = menu.findItem(R.id.menu_block_contact);
        MenuItem unblockContact = menu.findItem(R.id.menu_unblock_contact);
        MenuItem inviteContact = menu.findItem(R.id.menu_invite_contact); 
        
        addChat.setVisible(selected); 
        deleteContact.setVisible(selected); 
        if (selected){
        	// Column 4 of the adapter row holds the subscription status, as the inline note says.
        	int status = ((Cursor)listView.mContactsList.getSelectedItem()).getInt(4 /*COL_SUBSCRIPTION_STATUS*/);
        	boolean isPending = (status == Z7IMConstants.Z7_SUBSCRIPTION_PENDNG);
        	if (!isPending)
        	{
        	    boolean isBlocked = (status == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED);
        	    blockContact.setVisible(!isBlocked); 
        	    unblockContact.setVisible(isBlocked);	
        	}
        	else
        	{
        			addChat.setVisible(false); 
                    deleteContact.setVisible(false); 
                    blockContact.setVisible(false); 
                    unblockContact.setVisible(false); 
        	}
        }
        else {
            blockContact.setVisible(false);                        
            unblockContact.setVisible(false); 
        }
        if (mIsYahoo) {
        	blockContact.setVisible(false);                        
            unblockContact.setVisible(false);
        }
        else if (mIsFacebook){        	
        	deleteContact.setVisible(false);                        
            blockContact.setVisible(false);  
            unblockContact.setVisible(false); 
            inviteContact.setVisible(false); 
            
        }
       
        MenuItem signout = menu.findItem(R.id.im_menu_sign_out);
        // Sign-out is enabled only when the account is not offline and the network is up.
        signout.setEnabled(mCurrentPresence != Z7IMConstants.Z7_PRESENCE_OFFLINE  && isNetwork);
       
        // Invite stays visible but disabled when offline or on the mylife account.
        if (!isNetwork || mAccountNameId.equals("mylife"))
        	menu.findItem(R.id.menu_invite_contact).setEnabled(false);

		return super.onPrepareSupportOptionsMenu(menu);
	}
	
	/**
	 * The selected row is read before the switch because the block and delete dialogs take their
	 * user name and display name from it. Ids 26 and 27 build invitation dialogs for
	 * mSubscriptionAddress and for the list view's subscriber name. Id 15 is the dialog that
	 * showSubscriptionExpiredAlert asks for.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Cursor cursor  = null;
		if (listView != null)
		{
			cursor = (Cursor) listView.mContactsList.getSelectedItem();
		}

        switch (id) {
		case R.id.status_button:
			dialog = listView.getPresenceDialog();
			break;
		case R.id.statusIcon:
			dialog = listView.getStatusListDialog();
			break;
		case 26:
			dialog = getFriendInviteDialog(mSubscriptionAddress);
			break;
		case 27:
			dialog = getFriendInviteDialog(listView.getSubscriberName());
			break;		
		case 15:
			dialog = SubscriptionStatus.getSubscriptionExpiredDialog(this, false);			
			break;
		case R.id.menu_block_contact:
			dialog = getBlockContactDialog(cursor);
			break;
		case R.id.menu_delete_contact:
			dialog = getDeleteContactDialog(cursor);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs each time the status dialog is shown. The text is prefilled and selected only for an
	 * active status. The spinner is set to the item whose status equals the current one; the loop
	 * does not stop at the first match, so the last match wins.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.id.status_button: 
			int status;
			if (listView.getPresence() != null ) {
				status = listView.getPresence().getPresence();
				String s =  "";
				if ( listView.getPresence().getStatus() != null)
					s = listView.getPresence().getStatus();
				final EditText editText = 
					(android.widget.EditText) dialog.findViewById(R.id.presence_text);

				if (IMUtils.isActiveStatus(status)) {
					editText.setText(s);
					editText.selectAll();
					Utility.showSoftKeyboard(editText, this);
				}

				Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
				ArrayList<IMUtils.StatusItem> items = IMUtils.getStatusItems(this, mAccountNameId);
				for (int ii = 0; ii < items.size(); ii++) {
					IMUtils.StatusItem statusItem = items.get(ii);
					int itemStatus = statusItem.getStatus();
					if (itemStatus == status) {
						spinner.setSelection(ii);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both buttons look up the buddy by the inviting user name and call accept or decline. The
	 * shared callback removes dialog 27 on completion so that the next showDialog builds a fresh
	 * one. For mylife accounts the message shows the address-book name for the ping id rather than
	 * the raw id.
	 */
	public Dialog getFriendInviteDialog(String from) {
		final String username = from;
		final ServiceCallback<Void> closeOnComplete = new ServiceCallback<Void>() {
			@Override
			public void onComplete(Void result) {
				removeDialog(27);
			}
		};
		final InstantMessagingService service = mApi.getInstantMessagingService(mAccountId);

		String displayName = username;
		if (mAccountNameId.equalsIgnoreCase("mylife"))
			displayName = AddressBookUtils.getDisplayNameFromPingId(username, getApplicationContext());

		AlertDialog subscriptionDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.subscriptions))
		.setMessage(getString(R.string.subscription_prompt, displayName))
		.setPositiveButton(getString(R.string.approve_subscription),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Z7Logger.d(TAG, "Accepting friend invitation from '" + username + "'");
				service.getBuddy(username).acceptFriendRequest(closeOnComplete);
			}
		})
		.setNegativeButton(getString(R.string.decline_subscription),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Z7Logger.d(TAG, "Declining friend invitation from '" + username + "'");
				service.getBuddy(username).declineFriendRequest(closeOnComplete);
			}
		})
		.create();
		return subscriptionDialog;
	}

	/**
	 * Confirms sign-out with the account name. Yes dismisses the dialog first and then calls
	 * signout, which shows its own wait dialog.
	 */
	private AlertDialog getSignoutDialog() {
		AlertDialog signoutDialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_menu_sign_out)
		.setMessage(getResources().getString(R.string.im_signout_confirm, mAccountName))
		.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int whichButton) {
				dialog.dismiss();
				signout();
			}
		})
		.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();

		return signoutDialog;
	}

	/**
	 * The cursor must sit on a contact row: column 2 gives the user name passed to the service and
	 * column 3 gives the display name shown in the prompt. Only the name string is captured, so
	 * moving the cursor later does not change which buddy gets blocked.
	 */
	private AlertDialog getBlockContactDialog(Cursor cursor)
	{
		final String username = cursor.getString(2);
		String displayName = cursor.getString(3);		
		Z7Logger.v(TAG, "Showing block contact dialog for user " + displayName + 
				" (" + username + ")");

		final InstantMessagingService service = mApi.getInstantMessagingService(mAccountId);
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_block_contact)
		.setMessage(getResources().getString(R.string.im_block_contact_confirm, displayName))
		.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int whichButton) {
				service.getBuddy(username).block(null);
			}			
		})
		.setNegativeButton(R.string.button_no, null)
		.create();

		return dialog;
	}

	/**
	 * Same shape as getBlockContactDialog, reading the same two columns. On yes it calls unblock
	 * for the captured user name with no callback.
	 */
	private AlertDialog getUnblockContactDialog(Cursor cursor)
	{
		final String username = cursor.getString(2);
		String displayName = cursor.getString(3);		
		Z7Logger.v(TAG, "Showing unblock contact dialog for user " + displayName + 
				" (" + username + ")");

		final InstantMessagingService service = mApi.getInstantMessagingService(mAccountId);
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_unblock_contact)
		.setMessage(getResources().getString(R.string.im_unblock_contact_confirm, displayName))
		.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int whichButton) {
				Z7Logger.d(TAG, "Unblock " + listView.mContactsList.getSelectedItem());
				ServiceCallback<Void> callback=null;
				service.getBuddy(username).unblock(callback);
				
			}			
		})
		.setNegativeButton(R.string.button_no, null)
		.create();

		return dialog;
	}
	

	/**
	 * Same shape as getBlockContactDialog. On yes it removes the captured user name from contacts
	 * with no callback; the list refreshes when the connection listener hears of the change.
	 */
	private AlertDialog getDeleteContactDialog(Cursor cursor)
	{
		final String username = cursor.getString(2);
		String displayName = cursor.getString(3);		
		Z7Logger.v(TAG, "Showing delete contact dialog for user " + displayName + 
				" (" + username + ")");

		final InstantMessagingService service = mApi.getInstantMessagingService(mAccountId);
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_delete_contact)
		.setMessage(getResources().getString(R.string.im_delete_contact_confirm, displayName))
		.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int whichButton) {
				Z7Logger.d(TAG, "Deleting contact " + username);
				ServiceCallback<Void> callback=null;
				service.getBuddy(username).removeFromContacts(callback);
			}			
		})
		.setNegativeButton(R.string.button_no, null)
		.create();

		return dialog;
	}

	/**
	 * The cursor and buddyId are filled only when the selected view is a ContactView. Unblock here
	 * acts straight away without asking, while the context-menu path asks first through
	 * getUnblockContactDialog. Items this switch does not handle fall through to the superclass,
	 * whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Cursor cursor  = null;
		String buddyId = null;
		boolean result = true;
		if (listView.mContactsList.getSelectedView() instanceof ContactView)
		{
			cursor = (Cursor) listView.mContactsList.getSelectedItem();		
			if (cursor == null)
				buddyId = null;
			else 
				buddyId = cursor.getString(2);
		}
		
		switch (item.getItemId()) {
		case R.id.menu_delete_contact:
			getDeleteContactDialog(cursor).show();
			break;
		case R.id.menu_block_contact:
			getBlockContactDialog(cursor).show();
			break;
		case R.id.menu_unblock_contact:
			if (buddyId != null)
			{
				Z7Logger.d(TAG, "Unblock " + cursor);
				ServiceCallback<Void> callback=null;
				final InstantMessagingService service = mApi.getInstantMessagingService(mAccountId);
				service.getBuddy(buddyId).unblock(callback);
			}
			break;
		case R.id.menu_add_chat:
			// Starts a chat by simulating a click on the selected row, so the list's own
			// item-click handler does the work. Sound effects are turned off only for this
			// synthetic click and then restored.
			if(listView.mContactsList.getSelectedItemPosition() != -1){
				listView.mContactsList.setSoundEffectsEnabled(false);
				listView.mContactsList.performItemClick(
						null, listView.mContactsList.getSelectedItemPosition(),
						listView.mContactsList.getSelectedItemId());
				listView.mContactsList.setSoundEffectsEnabled(true);
			}
			
			break;
		case R.id.menu_invite_contact: 
			// Opens AddContactActivity for this account, passing the user's own name as "from".
			Intent intent = new Intent(this, AddContactActivity.class);
			intent.putExtra("accountId", mAccountId);
			intent.putExtra("from", mUserName);
			startActivity(intent);
			break;

		case R.id.im_menu_sign_out:
			getSignoutDialog().show();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * listView is inflated first because setAccountInfo and the invitation dialog (id 26), shown
	 * before setContentView, both use it. If the account row is missing, the activity finishes
	 * before the observer or indexes exist, and onDestroy copes with a null observer.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		listView=(ContactListView)getLayoutInflater().inflate(R.layout.im_contact_list_view, null);
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		
		Bundle b = getIntent().getExtras();
		mAccountId = b.getInt("account_id", 0);
		mAccountNameId = b.getString("name_id");		
		listView.setAccountInfo(mAccountId, mAccountNameId);
		mIsYahoo = "yahoo".equalsIgnoreCase(mAccountNameId);
		mIsFacebook = "facebook".equalsIgnoreCase(mAccountNameId);

		if (b.containsKey("from")) {
			mSubscriptionAddress = b.getString("from");
			if (mSubscriptionAddress != null) {
				showDialog(26);
				// The extra and the flags are cleared so that reading this intent again does not
				// raise the invitation a second time.
				getIntent().removeExtra("from");
				getIntent().setFlags(0x00000000);
			}
		}

		/* for layout */
		setContentView(listView);
		registerForContextMenu(listView);

		mApp = (ClientApplication) getApplication();
		mAlertHandler = new AlertHandler(this);
		mListener = new MyConnectionListener(mAlertHandler);
		mApp.registerListener(mListener);
		
		ContentResolver cResolver = getContentResolver();
		// Restricts the accounts query with IMShared.IM_ACCOUNTS_WHERE and this account id; only
		// the first row is used.
		mCursor = cResolver.query(Z7Content.Accounts.CONTENT_URI,
				CONTACT_LIST_PROJECTION, IMShared.IM_ACCOUNTS_WHERE + " AND account_id="
				+ mAccountId, null, null);

		if (mCursor != null && mCursor.moveToFirst()) {

			mNameIndex = mCursor.getColumnIndexOrThrow("name");
			mImPresenceIndex = mCursor.getColumnIndexOrThrow("im_mode");
			mImPresenceTextIndex = mCursor
			.getColumnIndexOrThrow("im_status");
			mUserNameIndex = mCursor.getColumnIndexOrThrow("user_name");
			mStatusIndex = mCursor.getColumnIndexOrThrow("status");

			// Registered only after the column indexes are set, because onChange reads
			// mImPresenceIndex.
			mContentObserver = new ContactListContentObserver(mAlertHandler);
			mCursor.registerContentObserver(mContentObserver);

			mUserName = mCursor.getString(mUserNameIndex);
			mAccountName = mCursor.getString(mNameIndex);
			mCurrentPresence = mCursor.getInt(mImPresenceIndex);

			// The avatar is loaded once here; later row changes do not reload it.
			updateAvatarFromDatabase();

			listView.getListView().setOnCreateContextMenuListener(this);

			updateUIFromDatabase(mCursor);
		} else {
			Z7Logger.e(TAG, "Invalid cursor");
			finish();
		}
	}

	/**
	 * Builds the menu only for a ContactView row whose flat position can be resolved. Facebook
	 * hides delete, block and unblock. Otherwise, for a non-pending contact, block shows if the
	 * contact is not blocked and the account is not Yahoo, unblock shows if blocked, and a blocked
	 * Yahoo contact loses delete. A pending Yahoo contact loses all three. With no network, chat
	 * is hidden as well. Example: Yahoo, blocked, online gives chat and unblock only.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (!(menuInfo instanceof ExpandableListContextMenuInfo)
				|| !(((ExpandableListContextMenuInfo) menuInfo).targetView instanceof ContactView))
			return;
		int position = getFlatListPosition((ExpandableListContextMenuInfo) menuInfo);
		if (position == -1)
			return;

		int status = ((Cursor)listView.mContactsList.getAdapter().getItem(position)).getInt(4 /*COL_SUBSCRIPTION_STATUS*/);
		boolean isPending = (status == Z7IMConstants.Z7_SUBSCRIPTION_PENDNG);
		
		getMenuInflater().inflate(R.menu.im_contact_context_menu, menu);
		android.view.MenuItem blockContact = menu.findItem(R.id.menu_block_contact);
		android.view.MenuItem unblockContact = menu.findItem(R.id.menu_unblock_contact);
		android.view.MenuItem deleteContact = menu.findItem(R.id.menu_delete_contact);
		boolean isBlocked = (status == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED);
		
		if (mIsFacebook)
		{
			deleteContact.setVisible(false);                        
			blockContact.setVisible(false);  
			unblockContact.setVisible(false); 	
		}
		else if (!isPending){
			blockContact.setVisible(!isBlocked && !mIsYahoo);                        
			unblockContact.setVisible(isBlocked);
			if (isBlocked && mIsYahoo)
				deleteContact.setVisible(false);
			
		} else if (mIsYahoo){
			blockContact.setVisible(false);                        
			deleteContact.setVisible(false);
			unblockContact.setVisible(false);
		}
		
		boolean connectionEstablished = mApp.isNetworkAvailable();
		if (!connectionEstablished) {
			menu.findItem(R.id.menu_add_chat).setVisible(false);
			deleteContact.setVisible(false);                        
			blockContact.setVisible(false);  
			unblockContact.setVisible(false); 	
		}
	}

	/**
	 * Converts the packed group/child position into the list's flat index. It returns -1 when the
	 * info is null, when the packed type is NULL, or when the lookup throws, in which case a
	 * warning is logged.
	 */
	private int getFlatListPosition(ExpandableListContextMenuInfo menuInfo) {
		int flatPos = -1;
		if (menuInfo != null) {
			long packedPos = menuInfo.packedPosition;
			try {
				int posType = ExpandableListView.getPackedPositionType(packedPos); 
				if (posType != ExpandableListView.PACKED_POSITION_TYPE_NULL) {		
					flatPos = listView.mContactsList.getFlatListPosition(packedPos);
				}
			} catch (Exception e) {
				Z7Logger.w(TAG, "Failed to get flat position of packedPosition " + 
						packedPos, e);
			}
		}
		
		return flatPos;
	}

	/**
	 * Returns true at once, marking the item consumed, when no flat position resolves. Column 0 of
	 * the row is the user id, used both for the profile dialog and as the item id in the simulated
	 * click. Unblock here goes through a confirmation dialog.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = getFlatListPosition((ExpandableListContextMenuInfo) item.getMenuInfo());
		if (position == -1)
			return true;

		Cursor cursor = (Cursor) listView.mContactsList.getAdapter().getItem(
				position);

		int userId = cursor.getInt(0 /*COL_USER_ID*/);
		cursor.getString(2 /*COL_USERNAME*/);

		Z7Logger.v(TAG, "Selected user ID: " + userId);

		int id = item.getItemId();
		switch (id) {
		case R.id.menu_view_profile:
			Dialog dialog = IMUtils.getContactProfileDialog(this, userId);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					removeDialog(R.id.menu_view_profile);
				}
			});
			dialog.show();
			break;
		case R.id.menu_add_chat:
			listView.mContactsList.setSoundEffectsEnabled(false);
			listView.mContactsList.performItemClick(
					null, position, userId);
			listView.mContactsList.setSoundEffectsEnabled(true);
			break;
		case R.id.menu_delete_contact:
			getDeleteContactDialog(cursor).show();
			break;
		case R.id.menu_block_contact:
			getBlockContactDialog(cursor).show();
			break;
		case R.id.menu_unblock_contact:
			getUnblockContactDialog(cursor).show();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Runs on the handler it was built with (mAlertHandler). It saves the old presence, requeries
	 * the shared row and posts a header update. When Utility.isSigninOrSignout reports a
	 * transition between the old and new codes, it hides the wait dialog that signin or signout
	 * opened.
	 */
	protected class ContactListContentObserver extends ContentObserver {

		public ContactListContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Z7Logger.v("ContactListContentObserver", "onChange");
			final int oldPresence = mCurrentPresence;
			mCursor.requery();
			//send message to main thread
			if (mCursor.moveToFirst()) {
				postUpdateUIFromDatabase(mCursor);
				int newPresence = mCursor.getInt(mImPresenceIndex);

				if (Utility.isSigninOrSignout(oldPresence, newPresence)) {
					
					hideWaitDialog();
					
					if (newPresence == Z7IMConstants.Z7_PRESENCE_OFFLINE) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}
			} else {
				Z7Logger.e("ContactListContentObserver", "Invalid cursor");
			}
		}
	}
	
	/**
	 * The same "event-id" is decoded both as an IM callback type and as a system callback type,
	 * and each decoding that is not null is handled. For contact added or changed, the three
	 * adapter queries restart only when the adapter exists and "account-id" matches. The relogin
	 * events carry the account id in "result" and the login outcome in "obj".
	 */
	protected class MyConnectionListener extends Z7ConnectionListener {

		public MyConnectionListener(Handler handler) {
			super(handler);
		}

		@Override
		public void onCallback(Bundle b) {
			Z7Logger.v(TAG, b.toString());
			
			Z7ServiceConstants.SystemCallbackType type = Z7ServiceConstants.SystemCallbackType.fromId(b.getInt("event-id"));
		
			
			ImServiceConstants.ImCallbackType imType = 
					ImServiceConstants.ImCallbackType.fromId(b.getInt("event-id"));

			if (imType != null){
				Z7Logger.v(TAG, "Handling " +imType);          
				switch (imType) {           
				case IM_CALLBACK_CONTACT_CHANGED:                        
				case IM_CALLBACK_CONTACT_ADDED:  
					int accId = b.getInt("account-id");

					if (listView.mAdapter == null ||  mAccountId != accId)
						break;
					listView.mAdapter.startQueryContactLists();
					listView.mAdapter.startQuerySubscriptions();
					listView.mAdapter.startQueryBlockedContacts();				

					break;

				case IM_CALLBACK_ROSTER_UPDATED:
				case IM_CALLBACK_CONTACT_REMOVED:
                    int accountId = b.getInt("account-id");

    				// While the list is not shown, each group that is still expanded is collapsed
    				// and expanded again so the list rebuilds its children. The queries then
    				// restart on the next lines.
    				if (mAccountId == accountId && !listView.isShown() &&listView.mAdapter!=null) {
    					int[] groups = listView.mAdapter.getExpandedGroups();
    					for (int i: groups) {
    						if (listView.mContactsList.isGroupExpanded(i)) {
    							listView.mContactsList.collapseGroup(i);
    							listView.mContactsList.expandGroup(i);
    						}
    					}
    				}
    				if (listView.mAdapter != null && mAccountId == accountId) {
    					listView.mAdapter.startQueryContactLists();
    					listView.mAdapter.startQuerySubscriptions();
    					listView.mAdapter.startQueryBlockedContacts();
    				}
				}
			}

			
			if (type != null)
			{
				Z7Logger.v(TAG, "Handling " +type);   

				switch (type) {
				case Z7_CALLBACK_RELOGIN_REQUIRED:
					int mId = b.getInt("result");
					if (mId == mAccountId){
						mReloginState = ReloginState.RELOGIN_IN_PROGRESS;
					}
					break;
				case Z7_CALLBACK_LOGIN_RESULT:
					int id = b.getInt("result");
					if (id == mAccountId) {
						boolean isReloginSuccessful = b.getBoolean("obj", false);
						mReloginState = isReloginSuccessful
						? ReloginState.RELOGIN_SUCCESSFUL
								: ReloginState.RELOGIN_FAILED;
					}
					break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Moves NOT_STARTED to IN_PROGRESS on relogin-required, then to SUCCESSFUL or FAILED on
	 * login-result, each only for this account; onResume reads the state and puts it back to
	 * NOT_STARTED.
	 */
	private enum ReloginState {
		RELOGIN_NOT_STARTED,
		RELOGIN_IN_PROGRESS,
		RELOGIN_SUCCESSFUL,
		RELOGIN_FAILED,
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Finishes when the requery fails or yields no row. Every relogin state except NOT_STARTED
	 * blocks the automatic sign-in for this resume. Example: state IN_PROGRESS with presence
	 * offline means no signin now; the state is reset, so a later resume while still offline will
	 * sign in.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;

		if (!mCursor.requery() || !mCursor.moveToFirst()) {
			Z7Logger.e(TAG, "Invalid cursor, finishing activity");
			finish();
			return;
		}

		boolean initializeService = true;
		switch (mReloginState) {
		case RELOGIN_NOT_STARTED:
			initializeService = true;
			break;
		case RELOGIN_IN_PROGRESS:
			initializeService = false;
			break;
		case RELOGIN_SUCCESSFUL:
			initializeService = false;
			break;
		case RELOGIN_FAILED:
			initializeService = false;
			listView.post(new Runnable() {
				@Override
				public void run() {
				}
			});
			break;
		}
		// Reset right after reading, so a relogin affects only one resume.
		mReloginState = ReloginState.RELOGIN_NOT_STARTED;
		updateUIFromDatabase(mCursor);
		// Asks the service for its live presence, which may replace the value just read from the
		// row.
		updateListViewConnection(mApi.getInstantMessagingService(mAccountId));
		
		/* signin if needed */
		if (mCurrentPresence == Z7IMConstants.Z7_PRESENCE_OFFLINE && initializeService) {
			signin(false);
		}
	}

	/**
	 * Every caller here passes mCursor. The method returns without doing anything while paused, or
	 * when the cursor is closed or not on a row. The adapter is refreshed only when the
	 * relay-connection state changes, so rows redraw with the new state. The status text is
	 * blanked when offline.
	 */
	private void updateUIFromDatabase(Cursor oldCursor) {
		if (isPaused || oldCursor.isClosed() || oldCursor.isBeforeFirst() || oldCursor.isAfterLast())
			return;
		mCurrentPresence = oldCursor.getInt(mImPresenceIndex);
		
		final boolean isConnectionEstablished = mApp.isRelayConnected();
		if (isConnectionEstablished != mIsConnectionEstablished) {
			mIsConnectionEstablished = isConnectionEstablished;
			if (listView != null && listView.mAdapter != null)
				listView.mAdapter.notifyDataSetChanged();
		}
		
		mAccountName = oldCursor.getString(mNameIndex);
		if (mAccountNameId.equalsIgnoreCase("mylife"))
			mAccountName = "Ping®";
		if (!TextUtils.isEmpty(mAccountName))
			listView.mTitle.setText(mAccountName);

		String presenceText = (mCurrentPresence != Z7IMConstants.Z7_PRESENCE_OFFLINE) ?
				oldCursor.getString(mImPresenceTextIndex) : "";
				final Presence z7presence =
						new PresenceImpl(mCurrentPresence, presenceText, false);

				listView.setPresence(z7presence, mApp.isRelayConnected());
	}
	
	/**
	 * Posts through listView so the update runs on the UI thread even when called from the
	 * observer's handler.
	 */
	private void postUpdateUIFromDatabase(final Cursor oldCursor) {
		this.listView.post(new Runnable() {					
			@Override
			public void run() {
				updateUIFromDatabase(oldCursor);
			}
		});
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Set before the cursor is deactivated, so updates already posted skip the cursor until
		// onResume requeries it.
		isPaused = true;
			
		listView.onPause();
		mCursor.deactivate();		
		hideWaitDialog();
	}

	/**
	 * The listener is unregistered first so no callback restarts queries during teardown, and the
	 * observer is removed before the cursor is closed.
	 */
	@Override
	protected void onDestroy() {
		mApp.unregisterListener(mListener);

		if (mCursor != null) {
			if (mContentObserver != null)
				mCursor.unregisterContentObserver(mContentObserver);
			mCursor.close();
			mCursor = null;
		}
		listView.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Dismisses any dialog already shown before showing the new one, so at most one wait dialog is
	 * on screen.
	 */
	private void showWaitDialog(int message) {
        synchronized (mWaitDialogLock) {
                if (mWaitDialog != null) {
                        mWaitDialog.dismiss();
                        mWaitDialog = null;
                }
                mWaitDialog = IMUtils.getProgressDialog(this, message);
                mWaitDialog.show();
        }
	}
	 
	private void hideWaitDialog() {
        synchronized (mWaitDialogLock) {
                if (mWaitDialog != null) {
                        mWaitDialog.dismiss();
                        mWaitDialog = null;
                }
        }
	}
		
	/**
	 * With no service, an offline presence is handled together with the null service. Otherwise
	 * the presence is fetched asynchronously and handled when the callback arrives.
	 */
	private void updateListViewConnection(final InstantMessagingService imService)
	{			
		if(imService == null) {
			handlePresence(new PresenceImpl(Z7IMConstants.Z7_PRESENCE_OFFLINE, null, false), imService);
		}
		else {
			imService.getPresence(new ServiceCallback<Presence>() {	
				@Override
				public void onComplete(Presence result) {
					handlePresence(result, imService);				
				}	
			});
		}
	}
	
	/**
	 * Always hands the service to the list view. A null presence leaves mCurrentPresence and the
	 * shown presence unchanged.
	 */
	private void handlePresence(final Presence result, final InstantMessagingService imService) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		
				if(result == null)
					listView.setService(imService);
				else
				{
					mCurrentPresence = result.getPresence();
					listView.setService(imService);
					listView.setPresence(result, mApp.isRelayConnected());
				}
			}
		});
	}
	
	

	@Override
	protected void onNewIntent(Intent intent) {
		resolveIntent(intent);
	}

	/**
	 * Removes dialog 26 before showing it because onCreateDialog runs only when no dialog is
	 * cached, so the new sender would otherwise not appear.
	 */
	void resolveIntent(Intent intent) {
		if (intent.hasExtra("from")) {
			mSubscriptionAddress = intent.getStringExtra("from");
			if (mSubscriptionAddress != null) {
				removeDialog(26);
				showDialog(26);
				intent.removeExtra("from");
				intent.setFlags(0x00000000);
			}
		}
	}
		

	/**
	 * Uses the first matching avatar row. An empty blob or a missing row is only logged, and the
	 * cursor is closed in finally on every path.
	 */
	private void updateAvatarFromDatabase() {
		Cursor avatarCursor = null;
		try { 
			avatarCursor = this.queryAvatarFromDatabase();
			if (avatarCursor != null && avatarCursor.moveToFirst())	{
				byte[] avatarData = avatarCursor.getBlob(avatarCursor.getColumnIndexOrThrow("data"));
				if (avatarData != null && avatarData.length > 0) {
					Z7Logger.v(TAG, "Got avatar from database for " + mUserName);
					setAvatar(listView.mAvatarIcon, avatarData);
				} else {
					Z7Logger.v(TAG, "Ignoring zero-length avatar data");
				}
			}	else {
				Z7Logger.i(TAG, "Could not retrieve avatar for " + mUserName + 
						" from database");
			}
		} finally {
			if (avatarCursor != null) {
				avatarCursor.close();
			}
		}
	}

	private Cursor queryAvatarFromDatabase() {
		ContentResolver cResolver = getContentResolver();
		Cursor cursor = cResolver.query(Z7ImContent.Avatars.CONTENT_URI, AVATAR_PROJECTION, 
				AVATAR_WHERE, 
				new String[] { mUserName, Integer.toString(mAccountId) }, 
				null);
				return cursor;
	}

	/**
	 * A blob that BitmapFactory cannot decode gives a null bitmap, which is only logged.
	 */
	private void setAvatar(final ImageView imageView, byte[] data) {
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b != null) {
			setAvatar(imageView, b);
		} else {
			Z7Logger.w(TAG, "Failed to decode avatar data");
		}
	}
	
	/**
	 * runOnUiThread runs the update at once when already on the UI thread, as when called from
	 * onCreate, and posts it otherwise.
	 */
	private void setAvatar(final ImageView imageView, final Bitmap photo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				imageView.setImageBitmap(photo);
			}
		});
	}

	public void imSearch(View v) {
		listView.toggleSearch();
	}

	/**
	 * Shows the wait dialog only when not already available. It then sends an AVAILABLE presence
	 * that keeps the stored status text and carries the autoLogin flag. The content observer hides
	 * the dialog once the row shows the sign-in.
	 */
	private void signin(boolean autoLogin) {
		if (mCurrentPresence != Z7IMConstants.Z7_PRESENCE_AVAILABLE)
			showWaitDialog(R.string.im_chats_signing_in);
		
		String presenceText = mCursor.getString(mImPresenceTextIndex);
		final InstantMessagingService service =
			mApi.getInstantMessagingService(mAccountId);

		service.sendPresenceUpdate(new PresenceImpl(Z7IMConstants.Z7_PRESENCE_AVAILABLE, presenceText, autoLogin), null);
	}

	/**
	 * Keeps the stored status text for the sign-out call; the observer hides the wait dialog once
	 * the row shows the account offline.
	 */
	private void signout() {
		showWaitDialog(R.string.im_chats_signing_out);
		String presenceText = mCursor.getString(mImPresenceTextIndex);
		final InstantMessagingService service =
			mApi.getInstantMessagingService(mAccountId);
		service.signOut(presenceText);
			
	}

	/**
	 * Hides any wait dialog first. Dialog 15 is used when local renewal is available; otherwise
	 * the consult-your-carrier dialog is shown with the hash of the expired-subscription error
	 * code.
	 */
	private void showSubscriptionExpiredAlert() {
		boolean localSubscriptionRenewalAvailable = SubscriptionStatus.isLocalSubscriptionRenewalAvailable(this);
		Z7Logger.d(TAG, "Subscription expired. Local=" + localSubscriptionRenewalAvailable);
		hideWaitDialog();
		if (localSubscriptionRenewalAvailable) {
			showDialog(15);
		} else {
			SubscriptionStatus.showConsultYourCarrierDialog(Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode(), this,false);
		}
	}

}
