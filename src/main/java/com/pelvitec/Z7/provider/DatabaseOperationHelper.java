/*
 * Static helpers for the operation handlers: they run a built query with change notification,
 * optionally log queries, stamp created and modified times into values that lack them, and prefix
 * bare column names with a table.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public class DatabaseOperationHelper {

    private static final String TAG = "DBOpHelper";
    /**
     * While this is false the logging methods write nothing, although doQuery still builds the SQL
     * string it would log.
     */
    public final static boolean isShowQueries = false;

    public static Cursor doQuery(Context context, SQLiteQueryBuilder qb, SQLiteDatabase db, Uri uri,
            String[] projection, String where, String[] whereValues, String defaultSort) {
        logQueryAndArgs(qb.buildQuery(projection, where, whereValues, null, null, defaultSort, null), whereValues);
        Cursor c = null;
        try {
            c = qb.query(db, projection, where, whereValues, null, null, defaultSort);
                    
            if (c != null)
                c.setNotificationUri(context.getContentResolver(), uri);
        } catch (Exception e) {
            // A failure in the query or in registering the URI is logged, and a null cursor is
            // returned; any cursor already made is closed first.
            Log.e(TAG, "query:" + where + " [" + Arrays.toString(whereValues) + "] " + Arrays.toString(projection), e);
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return c;

    }

    public static void logQuery(String query) {
        if (isShowQueries) {
            Log.w(TAG, "query: " + query);
        }
    }

    public static void logQueryAndArgs(String query, String[] whereValues) {
        if (isShowQueries) {
            StringBuilder builder = new StringBuilder(query);
            if (whereValues != null) {
                for (String arg : whereValues) {
                    builder.append(" [").append(arg).append("]");
                }
            }
            logQuery(builder.toString());
        }
    }

    public static void addCreatedTimestampTo(ContentValues cv, long timeMillis) {
        // An existing value is kept, so callers may set their own created time.
        if (!cv.containsKey("created"))
            cv.put("created", Long.valueOf(timeMillis));
    }

    public static void addModifiedTimestampTo(ContentValues cv, long timeMillis) {
        if (!cv.containsKey("modified"))
            cv.put("modified", Long.valueOf(timeMillis));
    }

    public static void addCreatedAndModifiedTimestampsTo(ContentValues cv, long timeMillis) {
        addCreatedTimestampTo(cv, timeMillis);
        addModifiedTimestampTo(cv, timeMillis);
    }

    static String qualifyColumnsInSelectionIfUnqualified(String sql, String column, String table) {
        if (sql == null) {
            return null;
        }
        // The lookarounds skip a column that follows a dot or sits inside a longer name: with
        // table t and column name, name=? becomes t.name=? while x.name and username are left
        // alone.
        final String expr = "(?<!\\.|[a-zA-Z1-9_])" + column + "(?!\\.|[a-zA-Z1-9_])";
        final String replace1 = table + "\\.";
        final String replace2 = table + "\\." + column;
        final String replace = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? replace1 : replace2;
        String new_sql = sql.replaceAll(expr, replace);
        return new_sql;
    }

}
