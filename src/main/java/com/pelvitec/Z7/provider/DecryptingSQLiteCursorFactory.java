/*
 * Cursor factory for SQLiteDatabase queries that wraps each result in a DecryptingSQLiteCursor. It
 * builds a fresh EncryptionHelper from the stored key for every cursor and passes the same
 * encrypted column names each time.
 */
package com.pelvitec.Z7.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pelvitec.Z7.common.util.EncryptionHelper;

public class DecryptingSQLiteCursorFactory implements SQLiteDatabase.CursorFactory {
    
    private String[] mEncryptedColumns;
    private byte[] mKey;
    
    DecryptingSQLiteCursorFactory(String[] encryptedColumns, byte[] key) {
        mEncryptedColumns = encryptedColumns;
        mKey = key;
    }
    
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        return new DecryptingSQLiteCursor(db, driver, editTable, query, new EncryptionHelper(mKey), mEncryptedColumns);
    }

}
