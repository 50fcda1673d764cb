package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Handles "count/&lt;path&gt;" URIs: a one-row, one-column ("count") cursor with the number of rows
 * the handler of &lt;path&gt; counts for the selection. Permissions are those of that handler;
 * counts cannot be modified.
 */
class CountHandler implements ContentOperationHandler {

    private final ContentOperationHandlerFactory mFactory;

    CountHandler(ContentOperationHandlerFactory factory) {
        mFactory = factory;
    }

    /** The URI without its leading "count" segment. */
    private static Uri innerUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon().path(null);
        List<String> segments = uri.getPathSegments();
        for (int i = 1; i < segments.size(); i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "count" }, 1);
        cursor.addRow(new Object[] { count(db, uri, selection, selectionArgs) });
        return cursor;
    }

    @Override
    public long count(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        Uri innerUri = innerUri(uri);
        ContentOperationHandler handler = mFactory.getContentOperationHandler(innerUri);
        if (handler == null) {
            throw new IllegalArgumentException("Cannot count " + uri);
        }
        handler.assertReadPermission();
        return handler.count(db, innerUri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/count";
    }

    @Override
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Cannot insert into " + uri);
    }

    @Override
    public int update(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot update " + uri);
    }

    @Override
    public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot delete " + uri);
    }

    @Override
    public void assertReadPermission() throws SecurityException {
        // count() asserts the read permission of the handler of the counted URI
    }

    @Override
    public void assertWritePermission() throws SecurityException {
        throw new SecurityException("count URIs are read-only");
    }
}
