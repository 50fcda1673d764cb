package com.pelvitec.Z7.common.pim;

import android.database.Cursor;
import android.net.Uri;

/*
 * CursorFactory is used to create a Cursor at runtime.
 */
public interface CursorFactory {
    /*
     * Query the underlying data
     */
    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
    
}
