/*
 * Pairs creating a cursor with a later call that consumes it.
 */
package com.pelvitec.Z7.app.email;

import android.database.Cursor;

public interface CursorFactory {

    Cursor createCursor();
    
    void utilizeCursor(Cursor itemCursor);
}
