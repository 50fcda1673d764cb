package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.content.Z7ImContent;

import java.util.ArrayList;

/**
 * The contact lists of one IM account as groups of ContactView rows, with a group of pending
 * friend requests first and a group of blocked contacts last, each shown only when not empty.
 * Children are rows of IMShared.CONTACT_PROJECTION followed by contactList.
 */
public class ContactListTreeAdapter extends BaseExpandableListAdapter implements
        AbsListView.OnScrollListener {

    private static final int TOKEN_LISTS = 1;
    private static final int TOKEN_CONTACTS = 2;
    private static final int TOKEN_SUBSCRIPTIONS = 3;
    private static final int TOKEN_BLOCKED = 4;
    private static final long SUBSCRIPTIONS_GROUP_ID = -1;
    private static final long BLOCKED_GROUP_ID = -2;
    // fromSubscriptionStatus: 2 blocked, 3 friend request pending
    private static final String CONTACTS_WHERE = "fromSubscriptionStatus NOT IN (2,3)";
    private static final String ONLINE_WHERE = " AND mode IS NOT NULL AND mode!=7";
    private static final String[] CHILD_PROJECTION = new String[IMShared.CONTACT_PROJECTION.length + 1];
    static {
        System.arraycopy(IMShared.CONTACT_PROJECTION, 0, CHILD_PROJECTION, 0, IMShared.CONTACT_PROJECTION.length);
        CHILD_PROJECTION[IMShared.CONTACT_PROJECTION.length] = "contactList";
    }
    private static final String CONTACTS_ORDER = "contactList, (mode IS NULL OR mode=7), nickname COLLATE NOCASE";

    private final Activity mActivity;
    private final int mAccountId;
    private final LayoutInflater mInflater;
    private final QueryHandler mQueryHandler;
    private final ContentObserver mObserver;
    private boolean mConnected;
    private boolean mHideOfflineContacts;
    private boolean mAutoRequery;
    private int mScrollState;
    private final SparseBooleanArray mExpanded = new SparseBooleanArray();

    private Cursor mLists;
    private Cursor mContacts;
    private Cursor mSubscriptions;
    private Cursor mBlocked;
    /** One entry per group: its id, its title and the rows of its children. */
    private final ArrayList<Long> mGroupIds = new ArrayList<Long>();
    private final ArrayList<String> mGroupNames = new ArrayList<String>();
    private final ArrayList<int[]> mGroupRows = new ArrayList<int[]>();

    public ContactListTreeAdapter(boolean isConnected, Activity activity, int accountId) {
        mConnected = isConnected;
        mActivity = activity;
        mAccountId = accountId;
        mInflater = LayoutInflater.from(activity);
        mQueryHandler = new QueryHandler(activity);
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                startQueryContactLists();
                startQuerySubscriptions();
                startQueryBlockedContacts();
            }
        };
    }

    public void setHideOfflineContacts(boolean hide) {
        mHideOfflineContacts = hide;
    }

    /** Connected, the lists follow the provider; disconnected, they stop and release their cursors. */
    public void changeConnection(boolean connected) {
        if (mConnected != connected) {
            mConnected = connected;
            if (!connected) {
                stopAutoRequery();
            }
            notifyDataSetChanged();
        }
    }

    public void startAutoRequery() {
        if (!mAutoRequery) {
            mAutoRequery = true;
            mActivity.getContentResolver().registerContentObserver(Z7ImContent.Contacts.CONTENT_URI, true, mObserver);
            mActivity.getContentResolver().registerContentObserver(Z7ImContent.ContactList.CONTENT_URI, true, mObserver);
        }
        mObserver.onChange(false);
    }

    private void stopAutoRequery() {
        if (mAutoRequery) {
            mAutoRequery = false;
            mActivity.getContentResolver().unregisterContentObserver(mObserver);
        }
        mQueryHandler.cancelOperation(TOKEN_LISTS);
        mQueryHandler.cancelOperation(TOKEN_CONTACTS);
        mQueryHandler.cancelOperation(TOKEN_SUBSCRIPTIONS);
        mQueryHandler.cancelOperation(TOKEN_BLOCKED);
        for (int token = TOKEN_LISTS; token <= TOKEN_BLOCKED; token++) {
            setCursor(token, null);
        }
        rebuildGroups();
    }

    /** Queries the account's contact lists and the contacts in them. */
    public void startQueryContactLists() {
        mQueryHandler.cancelOperation(TOKEN_LISTS);
        mQueryHandler.startQuery(TOKEN_LISTS, null,
                Uri.withAppendedPath(Z7ImContent.ContactList.CONTENT_URI, "account/" + mAccountId),
                new String[] { "_id", "name" }, null, null, "name COLLATE NOCASE");
        startQueryContacts(TOKEN_CONTACTS, mHideOfflineContacts ? CONTACTS_WHERE + ONLINE_WHERE : CONTACTS_WHERE);
    }

    public void startQuerySubscriptions() {
        startQueryContacts(TOKEN_SUBSCRIPTIONS, "fromSubscriptionStatus=3");
    }

    public void startQueryBlockedContacts() {
        startQueryContacts(TOKEN_BLOCKED, "fromSubscriptionStatus=2");
    }

    private void startQueryContacts(int token, String where) {
        mQueryHandler.cancelOperation(token);
        mQueryHandler.startQuery(token, null,
                Uri.withAppendedPath(Z7ImContent.Contacts.CONTENT_URI, "account/" + mAccountId),
                CHILD_PROJECTION, where, null, CONTACTS_ORDER);
    }

    /** Positions of the groups the user has expanded. */
    public int[] getExpandedGroups() {
        ArrayList<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < getGroupCount(); i++) {
            if (mExpanded.get(i)) {
                groups.add(i);
            }
        }
        int[] result = new int[groups.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = groups.get(i);
        }
        return result;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        mExpanded.put(groupPosition, true);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        mExpanded.delete(groupPosition);
    }

    private void setCursor(int token, Cursor cursor) {
        Cursor old;
        switch (token) {
            case TOKEN_LISTS: old = mLists; mLists = cursor; break;
            case TOKEN_CONTACTS: old = mContacts; mContacts = cursor; break;
            case TOKEN_SUBSCRIPTIONS: old = mSubscriptions; mSubscriptions = cursor; break;
            default: old = mBlocked; mBlocked = cursor; break;
        }
        if (old != null && old != cursor) {
            old.close();
        }
    }

    private void rebuildGroups() {
        mGroupIds.clear();
        mGroupNames.clear();
        mGroupRows.clear();
        addWholeCursorGroup(SUBSCRIPTIONS_GROUP_ID, mActivity.getString(R.string.subscriptions), mSubscriptions);
        if (mLists != null && mContacts != null) {
            int listColumn = IMShared.CONTACT_PROJECTION.length;
            for (mLists.moveToPosition(-1); mLists.moveToNext();) {
                long listId = mLists.getLong(0);
                ArrayList<Integer> rows = new ArrayList<Integer>();
                for (mContacts.moveToPosition(-1); mContacts.moveToNext();) {
                    if (mContacts.getLong(listColumn) == listId) {
                        rows.add(mContacts.getPosition());
                    }
                }
                int[] positions = new int[rows.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = rows.get(i);
                }
                mGroupIds.add(listId);
                mGroupNames.add(mLists.getString(1));
                mGroupRows.add(positions);
            }
        }
        addWholeCursorGroup(BLOCKED_GROUP_ID, mActivity.getString(R.string.presence_blocked), mBlocked);
        notifyDataSetChanged();
    }

    private void addWholeCursorGroup(long id, String name, Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            int[] positions = new int[cursor.getCount()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = i;
            }
            mGroupIds.add(id);
            mGroupNames.add(name);
            mGroupRows.add(positions);
        }
    }

    private Cursor childCursor(int groupPosition) {
        long id = mGroupIds.get(groupPosition);
        return id == SUBSCRIPTIONS_GROUP_ID ? mSubscriptions : id == BLOCKED_GROUP_ID ? mBlocked : mContacts;
    }

    public int getGroupCount() {
        return mGroupIds.size();
    }

    public int getChildrenCount(int groupPosition) {
        return mGroupRows.get(groupPosition).length;
    }

    public Object getGroup(int groupPosition) {
        return mGroupNames.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        Cursor cursor = childCursor(groupPosition);
        return cursor.moveToPosition(mGroupRows.get(groupPosition)[childPosition]) ? cursor : null;
    }

    public long getGroupId(int groupPosition) {
        return mGroupIds.get(groupPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        Cursor cursor = (Cursor) getChild(groupPosition, childPosition);
        return cursor != null ? cursor.getLong(IMShared.COLUMN_CONTACT_ID) : -1;
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        view.setText(mGroupNames.get(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
        return view;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        ContactView view = (ContactView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.im_contact_view, parent, false));
        view.bind((Cursor) getChild(groupPosition, childPosition), null, false,
                mScrollState == SCROLL_STATE_FLING);
        return view;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int oldState = mScrollState;
        mScrollState = scrollState;
        // Rows bound during a fling skipped their markup; bind them fully now.
        if (oldState == SCROLL_STATE_FLING) {
            notifyDataSetChanged();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private final class QueryHandler extends AsyncQueryHandler {
        QueryHandler(Activity activity) {
            super(activity.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (!mConnected || mActivity.isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            setCursor(token, cursor);
            rebuildGroups();
        }
    }
}
