package com.pelvitec.Z7.app.ping.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.common.ping.shared.PingContent;

import java.util.HashMap;

/**
 * The services a contact can be reached by, one icon each with the count of unread events. Each
 * cell's tag is its icon id, which PingUICommons.getServiceStr maps back to the service.
 */
public class ServiceGridAdapter extends BaseAdapter {

    private final Context mContext;
    private Integer[] mServices = new Integer[0];
    private HashMap<Integer, Integer> mUnread = new HashMap<Integer, Integer>();
    private long mNativeContactId = -1;
    private long mPingContactId = -1;

    private final ContentObserver mEventsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mUnread = PingUICommons.getUnreadCounts(mPingContactId, mContext);
            notifyDataSetChanged();
        }
    };

    public ServiceGridAdapter(Context context) {
        mContext = context;
        context.getContentResolver().registerContentObserver(PingContent.PingEvents.CONTENT_URI, true, mEventsObserver);
    }

    public void changeContact(long nativeContactId, long pingContactId, boolean forceRefresh) {
        if (forceRefresh || nativeContactId != mNativeContactId || pingContactId != mPingContactId) {
            mNativeContactId = nativeContactId;
            mPingContactId = pingContactId;
            mServices = PingUICommons.getServicesByNativeContact(nativeContactId, mContext);
            mUnread = PingUICommons.getUnreadCounts(pingContactId, mContext);
            notifyDataSetChanged();
        }
    }

    public void cleanup() {
        mContext.getContentResolver().unregisterContentObserver(mEventsObserver);
    }

    public int getCount() {
        return mServices.length;
    }

    public Object getItem(int position) {
        return mServices[position];
    }

    public long getItemId(int position) {
        return mServices[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView != null ? (TextView) convertView : new TextView(mContext);
        int icon = mServices[position];
        Integer unread = mUnread.get(icon);
        view.setGravity(Gravity.CENTER);
        view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        view.setText(unread != null && unread > 0 ? String.valueOf(unread) : "");
        view.setTag(icon);
        return view;
    }
}
