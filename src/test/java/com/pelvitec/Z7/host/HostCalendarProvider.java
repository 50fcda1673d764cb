package com.pelvitec.Z7.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part: a device's calendar provider (com.android.calendar), in memory. Each first path segment
 * (calendars, events, attendees, ...) is a table; the tables take on the columns their callers use.
 */
public class HostCalendarProvider extends ContentProvider {

    private static final Pattern MISSING = Pattern.compile("(?:no such column|has no column named):? (\\w+)");
    private static final String[] TABLES = { "calendars", "events", "attendees", "reminders", "extendedproperties" };
    private SQLiteDatabase m_db;

    public boolean onCreate() {
        m_db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            m_db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
        return true;
    }

    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
            final String sort) {
        return run(uri, () -> m_db.query(table(uri), projection, where(uri, selection), args, null, null, sort));
    }

    public String getType(Uri uri) {
        return null;
    }

    public synchronized Uri insert(final Uri uri, final ContentValues values) {
        return ContentUris.withAppendedId(uri, run(uri, () -> m_db.insertOrThrow(table(uri), null, values)));
    }

    public synchronized int delete(final Uri uri, final String selection, final String[] args) {
        return run(uri, () -> m_db.delete(table(uri), where(uri, selection), args));
    }

    public synchronized int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
        return run(uri, () -> m_db.update(table(uri), values, where(uri, selection), args));
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    /** Runs the statement, adding each column it lacks to the tables first. */
    private <T> T run(Uri uri, Callable<T> statement) {
        while (true) {
            try {
                return statement.call();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (!m.find()) {
                    throw e;
                }
                for (String table : TABLES) {
                    try {
                        m_db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1));
                    } catch (SQLiteException duplicate) {
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
