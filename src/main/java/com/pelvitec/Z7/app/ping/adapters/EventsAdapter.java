package com.pelvitec.Z7.app.ping.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The latest events of one ping contact, optionally narrowed to one service; the contact id and
 * filter only describe the cursor the screen queried.
 */
public class EventsAdapter extends SimpleCursorAdapter {

    public EventsAdapter(long contactId, String filter, Context context, int layout, Cursor c,
            String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    /**
     * Shows the events of another contact or filter. The old cursor is closed and, being a managed
     * one, released from its activity.
     */
    public void updateInfo(long contactId, String filter, Cursor c) {
        Cursor old = getCursor();
        changeCursor(c);
        if (old != null && old != c && mContext instanceof Activity) {
            ((Activity) mContext).stopManagingCursor(old);
        }
    }
}
