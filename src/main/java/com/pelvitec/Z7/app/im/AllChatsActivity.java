/*
 * Shows every contact that has a chat in one list, lets the user re-sort it through a spinner, and
 * acts on a row through a tap (open chat) or a context menu (end chat, view profile, block,
 * unblock). onCreate builds the cursor-backed list, and each spinner selection swaps in a freshly
 * sorted managed query. Row handlers move the shared mCursor to the row's position and then read
 * columns by index (0 id, 1 account, 2 username, 3 nickname, 4 and 5 subscription states), so that
 * move must come before any read. A connection listener is registered in onCreate and removed in
 * onDestroy; it keeps mIsConnected current and rebinds rows when the state changes.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.AlertHandler;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.im.Z7IMConstants;

/**
 * Lists the contacts with chats, sortable through a spinner.
 */

public class AllChatsActivity extends Z7AppBaseActivity implements AbsListView.OnScrollListener, DialogInterface.OnDismissListener, AdapterView.OnItemSelectedListener {
	public static final String TAG = "AllChatsActivity";

	// Order list in a specific way for different services.
	private static final String CONTACTS_ORDER_FOR_MSN = "name_id != 'msn', name_id != 'hotmail' , account ASC, nickname COLLATE UNICODE ASC";
    /**
     * Spinner positions; they must match the order of entries in the im_chats_sort_options array,
     * because onItemSelected switches on the raw position.
     */
    private static final int SORT_OPTION_RECENT_INDEX = 0;
    private static final int SORT_OPTION_PRESENCE_INDEX = 1;
    private static final int SORT_OPTION_ALPHABETICAL_INDEX = 2;
    private static final int SORT_OPTION_ISP_INDEX = 3;
    
    /**
     * Last state reported by onScrollStateChanged; it starts at 0, the value of SCROLL_STATE_IDLE.
     */
    private int mScrollState;
    /**
     * Read through isConnectionEstablished; refreshed in onResume and by the connection listener.
     */
    private boolean mIsConnected = true; // assume connected at start; correct later if wrong
    
    AlertHandler mHandler;
    LayoutInflater mInflate;
    /**
     * Shared by the adapter and every row handler and replaced on each spinner selection, so
     * handlers must reposition it before reading columns.
     */
    private Cursor mCursor;
    private CursorAdapter mCursorAdapter;
    private ListView listView;
    private Spinner sortSpinner;
    private MyConnectionListener mConnectionListener;
    
    /** 
     * Check if connection is established. 
     * 
     * @return boolean indicating if connection is established or not.
     */
    public boolean isConnectionEstablished() {
        return mIsConnected;
    }
    
    /** 
     * Set connection established. 
     * 
     * @param connectionEstablished boolean indicating if connection is established or not.
     */
    public void setConnectionEstablished(boolean connectionEstablished) {
        mIsConnected = connectionEstablished;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_all_chats_view);

        listView = (ListView) findViewById(R.id.chatsList);
        
        sortSpinner = (Spinner) findViewById(R.id.chatsFilter);
        String sortOptions[] = getResources().getStringArray(R.array.im_chats_sort_options);
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sortOptions);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        
        mHandler = new AlertHandler(this);
        mInflate = getLayoutInflater();
		// Initial managed query; the activity handles its lifecycle until onItemSelected stops
		// managing it.
		mCursor = managedQuery(Z7ImContent.Contacts.CONTENT_URI_CHAT_CONTACTS,
						IMShared.CONTACT_PROJECTION, null, null, CONTACTS_ORDER_FOR_MSN);
        
        // Rows are inflated from im_contact_view, whose root must be a ContactView because
        // bindView casts to it; the fling flag is passed so binding can differ while the list is
        // flinging.
        mCursorAdapter = new CursorAdapter( this, mCursor) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return mInflate.inflate(R.layout.im_contact_view, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((ContactView) view).bind(cursor, null, isScrolling());
            }
        };

        listView.setAdapter(mCursorAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Positions the shared cursor so startChat reads the tapped row.
            	mCursor.moveToPosition(position);
            	startChat(view);
            }
        });
       
        // The activity itself fills the menu in onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);
        
        sortSpinner.setOnItemSelectedListener(this);
        
        mConnectionListener = new MyConnectionListener(mHandler);
        mApp.registerListener(mConnectionListener);
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterListener(mConnectionListener);
        
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        
        super.onResume();
        
        // Re-reads network availability each time the activity returns to the foreground, rather
        // than relying only on listener callbacks.
        mIsConnected = mApp.isNetworkAvailable();
    }

    /**
     * Reads the row at mCursor's current position, so callers move the cursor first; the view
     * argument is not used. The contact id is sent as a long extra named chatId.
     */
    public void startChat(View view) {
    	int contactId = mCursor.getInt(0);
    	String username = mCursor.getString(2);
    	Z7Logger.d(TAG, "startChat " + username + " id:" + contactId);
    	
    	Intent intent = new Intent("com.selnorel.Z7.ACTION_IM_CHAT");
    	intent.putExtra("chatId", (long)contactId);
    	startActivity(intent);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.im_all_chats_context_menu, menu);
		
        // Only list-row menus carry adapter info; for a CursorAdapter, getItemAtPosition returns
        // the cursor moved to that row.
        if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
		   AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		   Cursor cursor = (Cursor) listView.getItemAtPosition(contextMenuInfo.position);
		   int accountId = cursor.getInt(1);
		   int subStatusFrom = cursor.getInt(4);
		   int subStatusTo = cursor.getInt(5);
		   // 0 = no subscription, 2 = blocked
		   boolean isUnknown = (subStatusFrom == 0) && (subStatusTo == 0);
		   boolean isBlocked = (subStatusFrom == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED) || (subStatusTo == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED);
		   Z7Logger.d(TAG, "onCreateContextMenu, sub=" + subStatusFrom + ":" + subStatusTo
				   + ", isUnknown=" + isUnknown + ", isBlocked=" + isBlocked);
		   MenuItem unblockContact = menu.findItem(R.id.menu_unblock_contact);
		   MenuItem blockContact = menu.findItem(R.id.menu_block_contact);
		   ClientAccountAdapter account = ClientAccountManager.getAccountAdapter(accountId, this);
		   String ispName = account == null ? null : account.getIspName();
		   boolean isFacebookAccount = ispName != null && ispName.startsWith("facebook");
		   boolean isYahooAccount = false;
		   
		   // For accounts with the first ISP prefix, both items are hidden. Otherwise the items
		   // keep the visibility set in the menu resource, unless the second prefix applies. For
		   // example, a contact with both states 0 on such an account gets the block item shown.
		   if (isFacebookAccount) {
			  unblockContact.setVisible(false);
			  blockContact.setVisible(false);
		   } else {
			   if (isBlocked || isUnknown) { 
				   // Blocked/unknown contact; only Yahoo accounts offer block/unblock here.
				   isYahooAccount = ispName != null && ispName.startsWith("yahoo");
				   if (isYahooAccount) {
					   // A blocked state takes precedence: only unblock is shown then, and block
					   // is offered only for the unknown case.
					   if (isBlocked) {
						   // blocked yahoo contact should be able to unblocked.
						   unblockContact.setVisible(true);
					   } else {
						   if (isUnknown) {
							   // unknown yahoo contact should be able to blocked.
							   blockContact.setVisible(true);
						   }
					   } 
				   }
			   }
		   }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Z7Logger.v(TAG, "onContextItemSelected " + item);
        // Only the profile case returns true; the other cases return false even after acting.
        boolean result = false;
        int itemId = item.getItemId();
    	switch (itemId) {
    	case R.id.menu_end_conversation:
    		Z7Logger.v(TAG,"menu_end_conversation chat for " + item);
			// Account and username come from mCursor, moved to the context menu position.
			mCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
			InstantMessagingService imService = mApi.getInstantMessagingService(mCursor.getInt(1));
    		// Ends the chat with that username on the service of the row's account.
    		imService.getBuddy(mCursor.getString(2)).endChat();
    		break;
    	case R.id.menu_block_contact:
    	case R.id.menu_unblock_contact:
    		Z7Logger.d(TAG, "block/unblock contact selected from context menu");
    		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
    		if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
    			AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    			// Reads the row through the list rather than mCursor, so mCursor's position is
    			// left unchanged here.
    			Cursor cursor = (Cursor) listView.getItemAtPosition(contextMenuInfo.position);
    			int accountId = cursor.getInt(1);
        		String nickname = cursor.getString(3);
        		String username = cursor.getString(2);
            	if (itemId == R.id.menu_block_contact) {
            		confirmBlockContact(nickname, username, accountId);
            	} else if (itemId == R.id.menu_unblock_contact) {
            		confirmUnblockContact(nickname, username, accountId);
            	}
    		}
    		break;
    	case R.id.menu_view_profile:
    		// Positions mCursor so that onCreateDialog reads this row's id; this must happen
    		// before showDialog.
    		mCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
    		showDialog(item.getItemId());
    		result = true;
    		Z7Logger.v(TAG, "menu_view_profile chat for " + item);
    		break;
    	default:
    		Z7Logger.e(TAG, "onContextItemSelected.not handled :" + item + "," + item.getItemId());
    		break;
    	}
    	return result;
    }
    
	/**
	 * Shows a yes/no dialog and sends the block request only on yes; "no" just dismisses it. The
	 * service is looked up now and captured by the click listener.
	 */
	private void confirmBlockContact(String nickname, final String username, int accountId) {
		final InstantMessagingService imService = mApi.getInstantMessagingService(accountId);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(R.string.im_block_contact);
        String message = getResources().getString(R.string.im_block_contact_confirm, nickname);
        b.setMessage(message);
        b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	imService.getBuddy(username).block(null);
            }
        });
        b.setNegativeButton(R.string.button_no, null);
        AlertDialog dialog = b.create();
        dialog.show();
	}

	/**
	 * Mirror of confirmBlockContact that sends an unblock request on yes.
	 */
	private void confirmUnblockContact(String nickname, final String username, int accountId) {
		final InstantMessagingService imService = mApi.getInstantMessagingService(accountId);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(R.string.im_unblock_contact);
        String message = getResources().getString(R.string.im_unblock_contact_confirm, nickname);
        b.setMessage(message);
        b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	imService.getBuddy(username).unblock(null);
            }
        });
        b.setNegativeButton(R.string.button_no, null);
        AlertDialog dialog = b.create();
        dialog.show();
	}
    
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int savedState = mScrollState;
        // Only the latest state is kept; isScrolling reads it while rows are bound.
        mScrollState = scrollState;
    }
    
    public boolean isScrolling() {
        // Only a fling counts; a finger drag (SCROLL_STATE_TOUCH_SCROLL) returns false.
        return mScrollState == ListView.OnScrollListener.SCROLL_STATE_FLING;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
		int buddyId;
    	switch (id) {
    	case R.id.menu_view_profile:
    		buddyId = mCursor.getInt(0);
    		Z7Logger.i(TAG, "contact view id = " + buddyId);
    		dialog = IMUtils.getContactProfileDialog(this, buddyId);
    	    dialog.setOnDismissListener(this);
    	    break;
    	}
    	return dialog;
    }
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Discards the cached profile dialog so the next showDialog calls onCreateDialog again for
		// the newly chosen contact instead of reusing the old one.
		removeDialog(R.id.menu_view_profile);
	}
	
    /**
     * Reacts only to connect-state callbacks; other events, and ids for which fromId returns null,
     * are ignored.
     */
    protected class MyConnectionListener extends Z7ConnectionListener {
        public MyConnectionListener(Handler h) {
            super(h);
        }
        
        @Override
        public void onCallback(Bundle cb) {
            Z7Logger.v(TAG, "ChatView listener. " + cb);
            
            int callbackId = cb.getInt("event-id");
            
            Z7ServiceConstants.SystemCallbackType evt = Z7ServiceConstants.SystemCallbackType.fromId(callbackId);
            
            if (evt != null) {
                Z7Logger.v(TAG, "handling " + evt);
                
                switch(evt) {
                    case Z7_CALLBACK_CONNECT_STATE_CHANGED: {
                        if (cb.containsKey("is_connected")) {
                            boolean nowConnected = cb.getBoolean("is_connected");
                            
                            // Acts only on an actual change; notifyDataSetChanged rebinds the
                            // visible rows so they reflect the new state.
                            if (nowConnected != mIsConnected) {
                                mIsConnected = nowConnected;
                        
                                // update UI
                                mCursorAdapter.notifyDataSetChanged();
                            }
                        }
                    } break;
                    default:
                        break;
                }
            }
        }
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Releases the old cursor from activity management before replacing it; changeCursor below
        // closes it, and a still-managed closed cursor would be handled again on later lifecycle
        // events.
        stopManagingCursor(mCursor);
		switch (position) {
		case SORT_OPTION_RECENT_INDEX: 
			mCursor = queryChats("last_message_date DESC, presence.mode ASC, nickname COLLATE UNICODE ASC");
			break;
		case SORT_OPTION_PRESENCE_INDEX: 
			// Rows with a mode other than 0 or 7 come first, then mode 7, then mode 0. For
			// example, modes 3, 7 and 0 sort in that order, with ties broken by nickname.
			mCursor = queryChats("presence.mode=0,presence.mode=7,presence.mode asc, nickname COLLATE UNICODE ASC");
			break;
		case SORT_OPTION_ALPHABETICAL_INDEX: 
			mCursor = queryChats("nickname COLLATE UNICODE ASC");
			break;
		case SORT_OPTION_ISP_INDEX: 
			mCursor = queryChats("name_id != 'msn', name_id != 'hotmail' , account ASC, nickname COLLATE UNICODE ASC");
			break;
		default:
			// Unknown positions fall back to the recent-first order.
			mCursor = queryChats("last_message_date DESC, presence.mode ASC, nickname COLLATE UNICODE ASC");
			Z7Logger.w(TAG, "Unknown position: " + position);
			break;
		}
		mCursorAdapter.changeCursor(mCursor);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	
	/**
	 * Every sort reissues the same chat-contacts query with a different ORDER BY, and each result
	 * is managed by the activity.
	 */
	private Cursor queryChats(String sortOrder) {
		return managedQuery(Z7ImContent.Contacts.CONTENT_URI_CHAT_CONTACTS,
				IMShared.CONTACT_PROJECTION, null, null, sortOrder);
	}
}
