package com.pelvitec.Z7.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The host's part: a device's calendar provider (com.android.calendar), in memory. Each first path segment
 * (calendars, events, attendees, ...) is a table.
 */
public class HostCalendarProvider extends HostTablesProvider {

    public HostCalendarProvider() {
        super("_id INTEGER PRIMARY KEY AUTOINCREMENT", "calendars", "events", "attendees", "reminders", "extendedproperties");
    }

    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
            final String sort) {
        return run(() -> m_db.query(table(uri), projection, where(uri, selection), args, null, null, sort));
    }

    public synchronized Uri insert(final Uri uri, final ContentValues values) {
        return ContentUris.withAppendedId(uri, run(() -> m_db.insertOrThrow(table(uri), null, values)));
    }

    public synchronized int delete(final Uri uri, final String selection, final String[] args) {
        return run(() -> m_db.delete(table(uri), where(uri, selection), args));
    }

    public synchronized int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
        return run(() -> m_db.update(table(uri), values, where(uri, selection), args));
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }
}
