/*
 * Serves the accounts table and sorts rows by account_id unless the caller asks otherwise.
 * Queries, counts, updates and deletes from another process are narrowed to rows whose client_id
 * matches the caller's.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.util.WhereBuilder;

class AccountsOperationHandler extends ReadRegisteredWriteSelfOperationHandler {
    AccountsOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null instead of throwing UnsupportedOperationException as the base getType does,
        // so type lookups on this URI do not fail.
        return null;
    }

    @Override
    protected String getModificationsTableName() {
        return "accounts";
    }

    @Override
    protected String getQueryTableName() {
        return "accounts";
    }

    @Override
    protected String getDefaultSortOrder() {
        return "account_id ASC";
    }

    @Override
    protected WhereBuilder combineUriInfoToSelection(Uri uri, String selection, String[] selectionArgs) {
        WhereBuilder wb = super.combineUriInfoToSelection(uri, selection, selectionArgs);
        // Requests from the provider's own process skip this filter and see every account. The
        // caller's id is bound as an argument rather than placed in the SQL text.
        if (!mClientConfigurationManager.isCallingBinderSelf()) {
            wb.addCondition("client_id=?", Integer.toString(mClientConfigurationManager
                    .getClientIdFromBinder()));
        }
        return wb;
    }

    public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        return super.delete(db, uri, selection, selectionArgs);
    }

}
