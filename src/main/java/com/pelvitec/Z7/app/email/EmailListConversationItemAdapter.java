/*
 * Shows the messages of one conversation as list rows, read from a cursor that the constructor
 * builds at once through a ConversationLoader keyed by the conversation id. getView moves that
 * shared cursor to the row's position, and newView inflates a fresh row and binds it through a
 * view binder. The last row gets a different binder from the others. The context must be an
 * Activity, because both the loader and closeCursor cast it to one. closeCursor releases the
 * cursor once the list is finished with this adapter.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.email.conversation.ConversationLoader;

public class EmailListConversationItemAdapter extends BaseAdapter {

	protected static final int CONVERSATION_ITEM = 0;
	protected Context mContext = null;
	protected String mConversationId = null;

	private ActiveAccount mActiveAccount = null;
	private SelectionState mSelections = null;
	private ActivityApiResolver mApiResolver = null;
	private ResourceHelper mResourceHelper = null;
	private LayoutInflater mInflater = null;
	
	protected Cursor mCursor = null;
	/**
	 * Stays -1 until a cursor exists, and getItemId reads its ids from this column.
	 */
	private int mIdColumn = -1;

	protected View.OnLongClickListener mLongClickListener = null;
	/**
	 * One wrapper is attached to every row, so a listener passed later to setOnItemClickListener
	 * also reaches rows that were built earlier.
	 */
	private EmailListAdapter.OnClickListenerWrapper mClickListener = new EmailListAdapter.OnClickListenerWrapper(); 
	
	public EmailListConversationItemAdapter(Context context, ActiveAccount account, SelectionState selections, String conversationId) {
		super();
		mContext = context;
		mActiveAccount = account;
		mSelections = selections;
		mConversationId = conversationId;
		mApiResolver = ClientApplication.getApplication().getApiResolver(context);
		mResourceHelper = new ResourceHelper(context.getResources());
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initCursor();
	}

	/**
	 * When createCursor yields null, getCount reports zero rows and getView throws, so callers
	 * must check the count first.
	 */
	private void initCursor() {
        ConversationLoader loader = new ConversationLoader((Activity)mContext);
        loader.execute(mConversationId);
		mCursor = loader.create(mConversationId).createCursor();
		if (mCursor != null) {
			mIdColumn = mCursor.getColumnIndex("_id");
		}
	}
	
	/** Closes the conversation's cursor, taking it from the activity first, once the list drops this adapter. */
	public void closeCursor() {
		if (mCursor != null) {
			((Activity)mContext).stopManagingCursor(mCursor);
			mCursor.close();
		}
	}

	public int getCount() {
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	/**
	 * Returns the shared cursor itself, already moved to the position, so any later move changes
	 * what an earlier caller holds.
	 */
	public Object getItem(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor;
		}
		return null;
	}

	/**
	 * Returns 0 when there is no cursor or the position cannot be reached.
	 */
	public long getItemId(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mIdColumn);
		}
		return 0;
	}
	
	@Override
	public boolean hasStableIds() {
		// Stable ids hold because each id is the row's "_id" column value.
		return true;
	}

	/**
	 * The recycled view is ignored, so a new row is inflated and bound on every call.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		if (mCursor == null) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if ( ! mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		
		return newView(mCursor);
	}

	protected View newView(Cursor cursor) {
		View view = mInflater.inflate(R.layout.email_headers_conversation_item, null);
		view.setOnClickListener(mClickListener);
		// The long-click listener is read when the row is built, so one set later through
		// setOnLongClickListener only reaches rows built after that.
		view.setOnLongClickListener(mLongClickListener);
		// isLast decides the binder: with 3 rows, position 2 gets the last-item binder and
		// positions 0 and 1 get the regular one.
		EmailListAdapter.ViewBinder holder = cursor.isLast() 
					? new LastConversationItemViewBinder(mApiResolver, mSelections, mActiveAccount, 
					 mResourceHelper, mConversationId) 
					: new ConversationItemViewBinder(mApiResolver, mSelections, mActiveAccount, 
					 mResourceHelper, mConversationId);

		holder.extractViews(view);
		// Binds from mCursor, which is the same cursor getView has just positioned.
		holder.bindDataToViews(mContext, mCursor, false, null, null);
		view.setTag(holder);
		return view;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row has the same layout, so there is one view type, which matches
		// getViewTypeCount.
		return CONVERSATION_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	public void setOnItemClickListener(EmailListAdapter.OnClickListenerWrapper listener) {
		mClickListener.setActualListener(listener);
	}
	
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}
	
}
