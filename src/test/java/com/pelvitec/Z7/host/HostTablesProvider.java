package com.pelvitec.Z7.host;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part: an Android provider in memory, a table for each first path segment of its URIs; the tables take
 * on the columns their callers use.
 */
abstract class HostTablesProvider extends ContentProvider {

    private static final Pattern MISSING = Pattern.compile("(?:no such column|has no column named):? (\\w+)");
    private final String[] mTables;
    private final String mColumns;
    protected SQLiteDatabase m_db;

    HostTablesProvider(String columns, String... tables) {
        mColumns = columns;
        mTables = tables;
    }

    public boolean onCreate() {
        m_db = SQLiteDatabase.create(null);
        for (String table : mTables) {
            m_db.execSQL("CREATE TABLE " + table + " (" + mColumns + ")");
        }
        return true;
    }

    public String getType(Uri uri) {
        return null;
    }

    protected static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** Whether a sync adapter makes the call (Android's caller_is_syncadapter parameter). */
    protected static boolean bySyncAdapter(Uri uri) {
        String v = uri.getQueryParameter("caller_is_syncadapter");
        return "1".equals(v) || Boolean.parseBoolean(v);
    }

    /** Runs the statement, adding each column it lacks to the tables first. */
    protected <T> T run(Callable<T> statement) {
        while (true) {
            try {
                return statement.call();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (!m.find()) {
                    throw e;
                }
                for (String table : mTables) {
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
