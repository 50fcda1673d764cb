/*
 * Defines the per-URI operations the provider delegates to. Query, insert, update, delete and
 * count receive the open database and the request URI, and the two assert methods report a refused
 * caller by throwing SecurityException.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

interface ContentOperationHandler {
    Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder);

    String getType(Uri uri);

    Uri insert(SQLiteDatabase db, Uri uri, ContentValues values);

    int update(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs);

    int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    long count(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    void assertReadPermission() throws SecurityException;

    void assertWritePermission() throws SecurityException;
}
