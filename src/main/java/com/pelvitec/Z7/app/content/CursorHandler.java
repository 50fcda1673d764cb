/*
 * Reads typed values from the current cursor row by enum column. A Projection maps each constant
 * to its column position, and constants not in the projection yield the caller's default value.
 */
package com.pelvitec.Z7.app.content;

import android.database.Cursor;

public class CursorHandler<T extends Enum<T>> {

    private final Cursor cursor;
    private final Projection<T> projection;

    public CursorHandler(Cursor cursor, Projection<T> projection) {
        super();
        this.cursor = cursor;
        this.projection = projection;
    }

    /**
     * Returns the default when the column is not in the projection or when the cell holds null.
     */
    public String getString(T column, String defaultValue) {
        int index = projection.index(column);
        if (index >= 0) {
            String value = cursor.getString(index);
            if (value != null) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    /**
     * Only a column missing from the projection falls back to the default here; a null cell is not
     * checked, unlike in getString.
     */
    public int getInt(T column, int defaultValue) {
        int index = projection.index(column);
        if (index >= 0) {
            return cursor.getInt(index);
        }
        else {
            return defaultValue;
        }
    }

    public boolean requery() {
        return cursor.requery();
    }

    @Override
    public String toString() {
        return cursor.toString();
    }

    public void moveToFirst() {
        cursor.moveToFirst();
    }
}
