/*
 * Lists the contacts of one account whose nickname or username contains the search text passed in
 * the intent, sorted by presence and then by nickname; tapping a row opens a chat with it. If the
 * query returns no rows, an empty-result text replaces the list.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Shows the contacts matching a buddy search.
 */

public class BuddySearchResults extends Z7AppBaseActivity implements  AbsListView.OnScrollListener {
	private static final String TAG = "BuddySearchResults";
    
    private int mScrollState;
    private ListView mResultList;
    private CursorAdapter mCursorAdapter;
    private Cursor mCursor;
    private int mAccountId;
    LayoutInflater mInflate;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without the extra, search stays "" and mAccountId keeps its default of 0, so the filter
        // is '%%' on account 0; with the extra but no accountId, -1 is used.
        String search = "";
        Intent intent = getIntent();
        if (intent.hasExtra("buddy_search")) {
        	search = intent.getStringExtra("buddy_search");
        	mAccountId = intent.getIntExtra("accountId", -1);
        }

        setContentView(R.layout.im_buddy_search_list);

        mResultList = (ListView) findViewById(R.id.searchResultList);
        mInflate = getLayoutInflater();

		// Same presence ordering as the chats list: modes other than 0 and 7 first, then 7, then
		// 0, each sorted by nickname.
		mCursor = managedQuery(Z7ImContent.Contacts.CONTENT_URI,
							   IMShared.CONTACT_PROJECTION, createConstraint(search), null, "presence.mode=0,presence.mode=7,presence.mode asc, nickname COLLATE UNICODE ASC");
        
		mCursorAdapter = new CursorAdapter( this, mCursor) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return mInflate.inflate(R.layout.im_contact_view, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((ContactView) view).bind(cursor, null, false, isScrolling());
			}
		};

        mResultList.setAdapter(mCursorAdapter);
        mResultList.setOnScrollListener(this);
        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	mCursor.moveToPosition(position);
            	startChat(view);
            }
        });
        
        // Checked once, right after the query; the visibility is not revisited later.
        if (mCursor.getCount() == 0) {
        	((TextView)findViewById(R.id.emptyResultList)).setVisibility(View.VISIBLE);
        	mResultList.setVisibility(View.GONE);
        }
    }

    /**
     * sqlEscapeString wraps the pattern in quotes and doubles any embedded quote, so the search
     * text cannot end the literal; % and _ typed by the user still act as LIKE wildcards. For
     * example, "ann" with account 5 gives " ( nickname LIKE '%ann%' OR username LIKE '%ann%' )
     * AND account=5". A null query returns null, which means no WHERE clause and no account
     * filter.
     */
    private String createConstraint(String query) {
		StringBuilder whereBuf = null;
		if (null != query) {
			String constraint = DatabaseUtils.sqlEscapeString("%" + query.toString() + "%");
			whereBuf = new StringBuilder();
			whereBuf.append(" ( ");
			whereBuf.append("nickname");
			whereBuf.append(" LIKE ");
			whereBuf.append(constraint);
	
			whereBuf.append(" OR ");
			whereBuf.append("username");
			whereBuf.append(" LIKE ");
			whereBuf.append(constraint);
			whereBuf.append(" ) ");
			whereBuf.append(" AND ");
			whereBuf.append("account");
			whereBuf.append("=" + mAccountId);
	
		}
		return whereBuf == null ? null : whereBuf.toString();
	}

    /**
     * Reads the row at mCursor's current position, which the click handler sets just before the
     * call.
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int savedState = mScrollState;
        mScrollState = scrollState;
    }
    
    /**
     * Only a fling counts as scrolling; the result is passed to each row as it is bound.
     */
    public boolean isScrolling() {
        return mScrollState == ListView.OnScrollListener.SCROLL_STATE_FLING;
    }
    
}
