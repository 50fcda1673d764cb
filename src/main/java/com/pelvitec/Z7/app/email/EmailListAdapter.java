/*
 * Cursor adapter for the email list that picks a row layout per position and leaves filling each
 * row to a ViewBinder stored in the row's tag. getItemViewType reads the row's mail_count column
 * to choose a conversation anchor or a flat item. newView inflates the layout, wires the click
 * listeners, creates the matching binder and calls extractViews; bindView then passes the search
 * state and a shared saved-state Bundle to bindDataToViews. Conversation anchors get child
 * adapters from mChildAdapterFactory, and onItemOpenChanged records each conversation's open state
 * in that Bundle. One SelectionState is shared with every binder and child adapter, and it is
 * refreshed whenever the cursor or its content changes.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;
import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.shared.Z7Logger;
import com.tjerkw.slideexpandable.library.OnExpandListener;

public class EmailListAdapter extends Z7CursorAdapter implements OnExpandListener {
	/**
	 * View type values must stay in the range 0 to getViewTypeCount() - 1, as Android list views
	 * require.
	 */
	private static final int CONVERSATION_ITEM = 0;
	private static final int FLAT_ITEM = 1;
	private static final int CONVERSATION_ANCHOR = 2;
	public static final String TAG = EmailListAdapter.class.getSimpleName();

	/**
	 * Per-row contract: extractViews once after inflation, bindDataToViews on every bind, and
	 * getItemId reporting the item last bound.
	 */
	public interface ViewBinder {
		void extractViews(View view);

		void bindDataToViews(Context context, Cursor data,
				boolean isSearchOpen, String searchString, Bundle savedState);

		void onSaveInstanceState(Bundle outState);

		void onRestoreInstanceState(Bundle savedState);

		PIMItemId getItemId();
	}

	private boolean mIsSearchOpen = false;
	private String mSearch = "";
	private SelectionState mSelections;
	private ActiveAccount mActiveAccount;
	private ActivityApiResolver mApiResolver;
	private ClientApplication mClientApplication;
	private ResourceHelper mResourceHelper;
	/**
	 * Copied directly into each row in newView, so setOnLongClickListener affects only rows
	 * created after it is called.
	 */
	private View.OnLongClickListener mLongClickListener;
	/**
	 * Rows receive this wrapper rather than the real listener, so setOnItemClickListener can
	 * change the target later and rows that already exist use the new one.
	 */
	private OnClickListenerWrapper mClickListener = new OnClickListenerWrapper();
	private LayoutInflater mInflater;
	private OnExpandListener mExpandListener;
	/**
	 * A copy of the caller's state; it holds each conversation's open state under
	 * "<conversationId>__conversation_visibility_state" and is handed to every bindDataToViews.
	 */
	private Bundle mSavedState;

	private ListAdapterLinearLayout.OnVisibilityChangeListener mConversationVisibilityListener = new ListAdapterLinearLayout.OnVisibilityChangeListener() {
		// When a conversation's child list becomes visible, the ConversationViewBinder stored as
		// the tag of the list's parent layout is told its children have loaded; the casts require
		// that parent and tag.
		@Override
		public void onVisibilityChanged(View changedView, int visibility) {
			if (visibility == View.VISIBLE) {
				LinearLayout parent = (LinearLayout) changedView.getParent();
				ConversationViewBinder binder = (ConversationViewBinder) parent.getTag();
				binder.onChildItemLoadCompleted();
			}
		}
	};

	/**
	 * Builds one child adapter per conversation, sharing this adapter's account, selections and
	 * click listeners with it.
	 */
	private ChildAdapterFactory mChildAdapterFactory = new ChildAdapterFactory() {
		@Override
		public ListAdapter create(String conversationId) {
			EmailListConversationItemAdapter childAdapter = new EmailListConversationItemAdapter(
					EmailListAdapter.this.mContext, mActiveAccount, mSelections, conversationId);
			childAdapter.setOnItemClickListener(mClickListener);
			childAdapter.setOnLongClickListener(mLongClickListener);

			return childAdapter;
		}
	};

	@Override
	public void onItemOpenChanged(int position, int state) {
		// The shared cursor is moved to read the conversation id and is always moved back in
		// finally, so other adapter code keeps its position; a failed store is only logged, and
		// the outside listener is still called.
		int mOldPosition = mCursor.getPosition();
		try {
			mCursor.moveToPosition(position);
			String conversationId = mCursor.getString(mCursor.getColumnIndexOrThrow("conversation_id"));
			mSavedState.putInt(conversationId + "__conversation_visibility_state", state);
		} catch (Exception e) {
			Z7Logger.w(TAG, "failed to store conversation open state " + position + " -> " + state);
		} finally {
			mCursor.moveToPosition(mOldPosition);
		}

		if(mExpandListener != null) {
			mExpandListener.onItemOpenChanged(position, state);
		}
	}

	public static class OnClickListenerWrapper implements
			View.OnClickListener {
		private View.OnClickListener actual;

		@Override
		public void onClick(View v) {
			if (actual == null) {
				return;
			}

			if (actual != null) {
				actual.onClick(v);
			}
		}

		void setActualListener(View.OnClickListener listener) {
			actual = listener;
		}

	}

	public EmailListAdapter(Context context, CursorFactory cursorFactory,
			ConversationItemCursorFactory itemFactory,
			ActiveAccount activeAccount, SelectionState selections,
			String search, Bundle savedState) {
		super(context, cursorFactory);
		mActiveAccount = activeAccount;
		mSelections = selections;
		mClientApplication = ClientApplication.getApplication();
		mApiResolver = mClientApplication.getApiResolver(context);
		mResourceHelper = new ResourceHelper(context.getResources());
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSearch = search;
		// Copied so later puts into mSavedState do not write into the caller's Bundle; a null
		// argument starts empty.
		mSavedState = savedState != null ? new Bundle(savedState)
				: new Bundle();
	}

	public void setSearch(String search) {
		mSearch = search;
	}

	public String getSearch() {
		return mSearch;
	}

	public void enableMultiselect(SelectionListener selectionListener) {
		mSelections.setEnabled(true);
		mSelections.setSelectionListener(selectionListener);
	}

	public void clearSelection(PIMItemId item) {
		mSelections.clearSelection(item);
	}

	public void clearSelections() {
		mSelections.clearSelections();
		// Rebinding makes visible checkboxes show the cleared state.
		notifyDataSetChanged();  // Reset Checkboxes
	}

	public boolean hasSelections() {
		return mSelections.hasSelections();
	}

	public PIMItemId[] getSelectedEmails() {
		return mSelections.getSelectedEmails();
	}

	public void refreshSelections() {
		mSelections.checkSelectedItemsStillExist();
	}

	public void setSelectionsAll() {
		// Marks each row of the current cursor that is not yet selected, then sends a single
		// change notification rather than one per item.
		for (int i = 0; i < getCount(); i++) {
			EmailDataImpl item = new EmailDataImpl((Cursor) this.getItem(i), mContext.getApplicationContext());
			if(item == null) continue;
			final PIMItemId emailItem = new PIMItemId(item);
			if(emailItem != null && !mSelections.isSelected(emailItem))
				mSelections.setCheck(emailItem);
		}
		mSelections.notifySelectionChanged();
	}
	
	public void setExpandListener(OnExpandListener listener) {
		mExpandListener = listener;
	}

	@Override
	protected void onContentChanged() {
		Z7Logger.d(TAG, "onContentchanged");
		// Selections are refreshed after the content change, so SelectionState is checked against
		// the new rows.
		super.onContentChanged();
		refreshSelections();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		refreshSelections();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent,
			int viewType) {
		View view;
		ViewBinder holder;
		switch (viewType) {
		case CONVERSATION_ITEM:
			view = mInflater
					.inflate(R.layout.email_headers_conversation_item, null);
			view.setOnClickListener(mClickListener);
			view.setOnLongClickListener(mLongClickListener);
			final String conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversation_id"));
			if (cursor.isLast()) {
				holder = new LastConversationItemViewBinder(
						mApiResolver, mSelections, mActiveAccount,
						mResourceHelper, conversationId);
			} else {
				holder = new ConversationItemViewBinder(mApiResolver,
						mSelections, mActiveAccount, mResourceHelper, conversationId);
			}
			break;
		case CONVERSATION_ANCHOR:
			view = mInflater.inflate(R.layout.email_headers_conversation, null);
			View conversationAnchor = view
					.findViewById(R.id.conversation_anchor);
			conversationAnchor.setOnLongClickListener(mLongClickListener);
			final String anchorConversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversation_id"));

			ListAdapterLinearLayout listView = (ListAdapterLinearLayout) view
					.findViewById(R.id.conversation_email_list);
			listView.setOnVisibilityChangeListener(mConversationVisibilityListener);
			holder = new ConversationViewBinder(mApiResolver, mSelections,
					mChildAdapterFactory, mActiveAccount, anchorConversationId);
			break;
		case FLAT_ITEM:
			view = mInflater.inflate(R.layout.email_headers_item, null);
			view.setOnClickListener(mClickListener);
			view.setOnLongClickListener(mLongClickListener);
			final String itemConversationId =  cursor.getString(cursor.getColumnIndexOrThrow("conversation_id"));
			holder = new EmailItemViewBinder(mApiResolver,
					mSelections, mActiveAccount, itemConversationId);
			break;
		default:
			throw new UnsupportedOperationException("Unexpected view type "
					+ viewType);
		}

		// extractViews must run before the tag is read in bindView, which casts it back to
		// ViewBinder.
		holder.extractViews(view);
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Depends on the binder set as the tag in newView; search state and saved state are read
		// at bind time, so setter changes show on the next bind.
		ViewBinder viewHolder = (ViewBinder) view.getTag();
		viewHolder.bindDataToViews(context, cursor, mIsSearchOpen, getSearch(),
				mSavedState);
	}

	public void setIsSearchOpen(boolean isOpen) {
		mIsSearchOpen = isOpen;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		mClickListener.setActualListener(listener);
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// The shared cursor is moved to inspect the row and restored in finally, even when an
		// exception is thrown. A cursor without mail_count gives flat rows; otherwise mail_count 1
		// gives FLAT_ITEM and 2 or more gives CONVERSATION_ANCHOR.
		final int oldPosition = mCursor.getPosition();
		try {
			if (!mDataValid) {
				throw new IllegalStateException(
						"this should only be called when the cursor is valid");
			}
			if (!mCursor.moveToPosition(position)) {
				throw new IllegalStateException(
						"couldn't move cursor to position " + position);
			}

			int mailCountIndex = mCursor.getColumnIndex("mail_count");
			if (mailCountIndex < 0) {
				return FLAT_ITEM;
			}
			int mailCount = mCursor.getInt(mailCountIndex);

			return mailCount > 1 ? CONVERSATION_ANCHOR : FLAT_ITEM;

		} finally {
			mCursor.moveToPosition(oldPosition);
		}
	}

	/**
	 * Unlike clearSelections(), this clears selections without calling notifyDataSetChanged.
	 */
	public void changeCursor(CursorFactory cursorFactory,
			boolean clearSelections) {
		super.changeCursor(cursorFactory);
		if (clearSelections) {
			mSelections.clearSelections();
		}
	}
}
