package com.pelvitec.Z7.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The host's part: a device's calendar provider (com.android.calendar), in memory. Each first path segment
 * (calendars, events, attendees, ...) is a table. As on Android, a change a sync adapter did not make marks its event
 * dirty (a delete only marks it deleted), also when it is a change of the event's attendees, reminders or extended
 * properties, and each change reaches the observers of its table.
 */
public class HostCalendarProvider extends HostTablesProvider {

    public HostCalendarProvider() {
        super("_id INTEGER PRIMARY KEY AUTOINCREMENT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, event_id INTEGER",
                "calendars", "events", "attendees", "reminders", "extendedproperties");
    }

    /** As on Android, an event has the columns the app reads even where no one set them. */
    @Override
    public boolean onCreate() {
        super.onCreate();
        for (String column : new String[] { "title", "description", "eventLocation", "eventStatus INTEGER", "dtstart INTEGER",
                "dtend INTEGER", "duration", "allDay INTEGER DEFAULT 0", "eventTimezone", "accessLevel INTEGER DEFAULT 0",
                "originalInstanceTime INTEGER", "rrule", "rdate", "exdate", "hasAlarm INTEGER DEFAULT 0", "organizer",
                "selfAttendeeStatus INTEGER DEFAULT 0", "_sync_id", "original_sync_id", "calendar_id INTEGER" }) {
            m_db.execSQL("ALTER TABLE events ADD COLUMN " + column);
        }
        return true;
    }

    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
            final String sort) {
        return run(() -> m_db.query(table(uri), projection, where(uri, selection), args, null, null, sort));
    }

    public synchronized Uri insert(final Uri uri, ContentValues given) {
        final ContentValues values = dirty(uri, given);
        final String table = table(uri);
        long id = run(() -> {
            long row = m_db.insertOrThrow(table, null, values);
            mark(uri, table, "_id=" + row, null);
            return row;
        });
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    public synchronized int delete(final Uri uri, final String selection, final String[] args) {
        final String table = table(uri), where = where(uri, selection);
        if (!bySyncAdapter(uri) && table.equals("events")) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return update(uri, deleted, selection, args);
        }
        int count = run(() -> {
            mark(uri, table, where, args);
            return m_db.delete(table, where, args);
        });
        changed(uri);
        return count;
    }

    public synchronized int update(final Uri uri, ContentValues given, final String selection, final String[] args) {
        final ContentValues values = dirty(uri, given);
        final String table = table(uri), where = where(uri, selection);
        int count = run(() -> {
            mark(uri, table, where, args);
            return m_db.update(table, values, where, args);
        });
        changed(uri);
        return count;
    }

    private static ContentValues dirty(Uri uri, ContentValues given) {
        ContentValues values = new ContentValues(given);
        if (!bySyncAdapter(uri) && table(uri).equals("events")) {
            values.put("dirty", 1);
        }
        return values;
    }

    /** A change of an event's attendees, reminders or extended properties marks the event dirty. */
    private void mark(Uri uri, String table, String where, String[] args) {
        if (!bySyncAdapter(uri) && !table.equals("events") && !table.equals("calendars")) {
            m_db.execSQL("UPDATE events SET dirty=1 WHERE _id IN (SELECT event_id FROM " + table
                    + (where == null ? "" : " WHERE " + where) + ")", args == null ? new String[0] : args);
        }
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + uri.getAuthority() + "/" + table(uri)), null);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }
}
