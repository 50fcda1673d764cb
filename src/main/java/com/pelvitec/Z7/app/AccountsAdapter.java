package com.pelvitec.Z7.app;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * Base adapter over rows of the accounts table.
 */
public abstract class AccountsAdapter extends CursorAdapter {

    /** Column 1 is the account id, column 2 the account name. */
    public static final String[] ACCOUNT_PROJECTION = new String[] {
            "_id", "account_id", "name", "name_id", "scope", "status"
    };

    public AccountsAdapter(Context context, Cursor c) {
        super(context, c);
    }
}
