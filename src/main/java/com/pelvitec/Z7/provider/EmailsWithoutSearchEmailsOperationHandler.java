/*
 * Works like the plain email handler, with the same _from parsing and column encryption on insert
 * and update and a decrypting cursor on read. Every query is narrowed to rows with
 * emails.sync_flag=0 before the parent runs it. It keeps its own copy of the encrypted column
 * list, holding the same three names as EmailsOperationHandler's. It uses that copy both to
 * encrypt writes and to build the read cursor factory.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.util.Rfc822Token;
import android.util.Log;

import com.pelvitec.Z7.common.util.EncryptionHelper;
import com.pelvitec.Z7.service.ClientConfiguration;
import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

public class EmailsWithoutSearchEmailsOperationHandler extends
        ReadRegisteredWriteSelfOperationHandler {
    private static final String TAG = "EmailsWithSearchEmailsOpHdlr";

    /**
     * Used by both applyEncryptionToValues and getCursorFactory here, so writes and reads through
     * this handler cover the same columns.
     */
    static final String[] ENCRYPTED_COLUMNS = new String[] {
            "body", "subject",
            "html_body" };

    EmailsWithoutSearchEmailsOperationHandler(
            ClientConfigurationManager clientConfigurationManager,
            Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    public String getType(Uri uri) {
        // We don't know what kind of URI this is in this class
        return null;
    }

    @Override
    protected String getModificationsTableName() {
        return "emails";
    }

    @Override
    protected String getQueryTableName() {
    
        return "emails"
                + " INNER JOIN accounts USING (account_id)";
    }

    @Override
    protected Map<String, String> getQueryProjectionMap() {
        return Z7Tables.sEmailsAccountsJoinProjectionMap;
    }

    @Override
    protected ContentValues addCustomValuesForInsert(Uri uri,
            ContentValues values) {
        // Parse and save email
        doEmailFilters(values);

        // Parsing runs on the plain _from, encryption then touches only the listed columns, and
        // the parent's hook runs last on the encrypted values.
        int clientId = getClientId(uri);
        applyEncryptionToValues(values, clientId);

        super.addCustomValuesForInsert(uri, values);

        return values;
    }

    @Override
    protected ContentValues addCustomValuesForUpdate(Uri uri,
            ContentValues values) {
        // Parse email
        doEmailFilters(values);

        // Same order as on insert, so an update carrying _from also refreshes _from_email.
        int clientId = getClientId(uri);
        applyEncryptionToValues(values, clientId);

        super.addCustomValuesForUpdate(uri, values);

        return values;
    }

    private void doEmailFilters(ContentValues values) {
        // Parse and save email
        String _from = (String) values.get("_from");
        if (_from != null) {
            Rfc822Token addrParts = Z7DatabaseHelper.parseFirstAddress(_from);
            if (addrParts != null) {
                values.put("_from_email", addrParts.getAddress());
            } else {
                Log.w(TAG, "email " + _from + " could parts email part");
            }
        }
    }

    @Override
    protected String getDefaultSortOrder() {
        return "delivery_time" + " DESC";
    }

    @Override
    protected SQLiteDatabase.CursorFactory getCursorFactory(int clientId) {
        SQLiteDatabase.CursorFactory factory = null;
        byte[] key = mClientConfigurationManager.getClientConfiguration(
                clientId).getKey();
        // No key means a null factory, so rows are returned as stored.
        if (key != null) {
            factory = new DecryptingSQLiteCursorFactory(ENCRYPTED_COLUMNS, key);
        }
        return factory;
    }

    private void applyEncryptionToValues(ContentValues values, int clientId) {
        ClientConfiguration config = mClientConfigurationManager
                .getClientConfiguration(clientId);
        byte[] key = config.getKey();
        // The key is looked up on every write; with no key the values are stored exactly as given.
        if (key != null) {
            EncryptionHelper helper = new EncryptionHelper(key);
            for (String column : ENCRYPTED_COLUMNS) {
                if (values.containsKey(column)) {
                    String text = values.getAsString(column);
                    values.put(column, helper.encryptAndBase64Encode(text));
                }
            }
        }
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, 
            String[] selectionArgs, String sortOrder)
    {
        String selectionWhere = null;

        // The sync_flag condition is ANDed after the caller's selection, e.g. "is_unread=1"
        // becomes "(is_unread=1) AND (emails.sync_flag=0)"; a null selection becomes just the
        // sync_flag condition.
        if (selection != null) {
            selectionWhere = "(" + selection + ") AND " + "(" + "emails.sync_flag" + "=0)";
        } else {
            selectionWhere = new String("(" + "emails.sync_flag" + "=0)");
        }

        // Projection, selectionArgs and sortOrder pass to the parent unchanged.
        return super.query(db, uri, projection, selectionWhere, selectionArgs, sortOrder);
    }
}
