/*
 * Cursor that decrypts the listed columns in place inside its CursorWindow, so readers see
 * plaintext. Each window is decrypted once, as a whole, the first time a string, the count, the
 * window or a move needs it. mIsWindowDecrypted records that this has happened and is reset
 * whenever the window is replaced or refilled by a move outside it. A ReentrantLock serialises the
 * flag checks and window rewrites in the accessor overrides.
 */
package com.pelvitec.Z7.provider;

import android.database.CharArrayBuffer;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pelvitec.Z7.common.util.EncryptionHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

class DecryptingSQLiteCursor extends SQLiteCursor {
    
    private EncryptionHelper mEncryptionHelper;
    private HashSet<String> mEncryptedColumns;
    private ReentrantLock mWindowLock = new ReentrantLock();
    /**
     * True once the current window's encrypted cells hold plaintext; it stops the same cells from
     * being passed to the decryptor a second time.
     */
    private boolean mIsWindowDecrypted = false;

    public DecryptingSQLiteCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query,
            EncryptionHelper encryptionHelper, String[] encryptedColumnNames) {
        super(db, driver, editTable, query);
        
        mEncryptionHelper = encryptionHelper;
        
        mEncryptedColumns = new HashSet<String>();
        Collections.addAll(mEncryptedColumns, encryptedColumnNames);
    }
    
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mWindowLock.lock();
        try {
            // Only encrypted columns force decryption; other columns are read from the window as
            // they are.
            if (columnIsEncrypted(columnIndex)) {
                decryptWindowIfNecessary();
            }
            super.copyStringToBuffer(columnIndex, buffer);
        } finally {
            mWindowLock.unlock();
        }
    }

    @Override
    public String getString(int columnIndex) {
        mWindowLock.lock();
        try {
            if (columnIsEncrypted(columnIndex)) {
                decryptWindowIfNecessary();
            }
            return super.getString(columnIndex);
        } finally {
            mWindowLock.unlock();
        }
    }
    
    @Override
    public int getCount() {
        // super.getCount can fill the window on first use, so decryption runs after it.
        int count = super.getCount();
        mWindowLock.lock();
        try {
            decryptWindowIfNecessary();
        } finally {
            mWindowLock.unlock();
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // is the new position in the window?
        boolean outsideWindow = mWindow == null || newPosition < mWindow.getStartPosition() ||
                newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows());
        
        // The bounds check has to use the window as it was before super.onMove, which refills it
        // when the target row lies outside. The refilled rows are ciphertext again, so the flag is
        // cleared. Example: with a window covering rows 0 to 49, a move to row 50 sets
        // outsideWindow to true.
        boolean result = super.onMove(oldPosition, newPosition);
        
        if(outsideWindow) {
            mIsWindowDecrypted = false;
        }
        decryptWindowIfNecessary();
        return result;
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        mWindowLock.lock();
        try {
            decryptWindowIfNecessary();
            // This cursor's own window is decrypted first, so the rows copied into the given
            // window are plaintext.
            super.fillWindow(position, window);
        } finally {
            mWindowLock.unlock();
        }
    }

    @Override
    public CursorWindow getWindow() {
        mWindowLock.lock();
        try {
            decryptWindowIfNecessary();
            return super.getWindow();
        } finally {
            mWindowLock.unlock();
        }
    }

    @Override
    public void setWindow(CursorWindow window) {
        mWindowLock.lock();
        try {
            // A new window's contents have not been decrypted yet.
            mIsWindowDecrypted = false;
            super.setWindow(window);
        } finally {
            mWindowLock.unlock();
        }
    }
    
    
    
    // ----------------- private members --------------------------------
    
    private void decryptWindowIfNecessary() {
        if (windowNeedsDecrypting()) {
            decryptWindowData(mWindow);
        }
    }

    private boolean windowNeedsDecrypting() {
        return mWindow != null && mWindow.getNumRows() > 0 && !mIsWindowDecrypted;
    }

    private void decryptWindowData(CursorWindow w) {
        final int startPos = w.getStartPosition();
        final int numRows = w.getNumRows();
        
        for (String columnName : mEncryptedColumns) {
            // Encrypted columns that are absent from the query result give -1 and are skipped.
            int col = getColumnIndex(columnName);
            if (col != -1) {
                // Rows are absolute cursor positions, so a window starting at 100 with 20 rows
                // covers rows 100 to 119.
                for (int row = startPos; row < startPos + numRows; ++row) {
                    decryptCellInWindow(w, columnName, col, row);
                }
            }
        }
        
        mIsWindowDecrypted = true;
    }

    private void decryptCellInWindow(CursorWindow w, String columnName, int col, int row) {
        // Nulls stay null. Strings are Base64 text decrypted by decryptBase64Encoded, blobs are
        // decrypted as bytes, and integer or float cells throw.
        if (w.isNull(row, col)) return;
        if (w.isString(row, col)) w.putString(decryptString(w.getString(row, col)), row, col);
        else if (w.isBlob(row, col)) w.putBlob(decryptBlob(w.getBlob(row, col)), row, col);
        else throw new IllegalArgumentException("unexpected datatype for '" + columnName + "' (" + row + "," + col + ")");
    }
    
    private boolean columnIsEncrypted(int col) {
        // The name is looked up on every call, so a column counts as encrypted by its name,
        // whatever its index.
        String columnName = getColumnName(col);
        return mEncryptedColumns.contains(columnName);
    }
    
    private String decryptString(String value) {
        return mEncryptionHelper.decryptBase64Encoded(value);
    }
    
    private byte[] decryptBlob(byte[] value) {
        return mEncryptionHelper.decryptToByte(value);
    }
    
}
