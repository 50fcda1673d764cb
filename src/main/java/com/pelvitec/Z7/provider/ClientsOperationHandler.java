/*
 * Restricts the clients table to the provider's own process. Insert passes the values through the
 * encryption hook before the base insert writes them, and query hands the base query a decrypting
 * cursor factory. Update throws instead of writing, and rows are ordered by _id by default.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.common.util.EncryptionHelper;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.security.SecurityUtil;

/**
 * Encrypts the key column on insert and decrypts it when read.
 */
class ClientsOperationHandler extends AllowSelfOperationHandler {
    ClientsOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null rather than throwing, unlike the base getType.
        return null;
    }

    @Override
    public int update(SQLiteDatabase db, Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Updates to clients table not supported");
    }

    @Override
    protected String getModificationsTableName() {
        return "clients";
    }

    @Override
    protected String getQueryTableName() {
        return "clients";
    }

    @Override
    protected ContentValues addCustomValuesForInsert(Uri uri, ContentValues cv) {
        applyEncryptionToValues(cv, mClientConfigurationManager.getClientIdFromBinder());
        return cv;
    }

    @Override
    protected ContentValues addCustomValuesForUpdate(Uri uri, ContentValues cv) {
        applyEncryptionToValues(cv, mClientConfigurationManager.getClientIdFromBinder());
        return cv;
    }

    private void applyEncryptionToValues(ContentValues cv, int my_id) {
        // Values without a key column pass through unchanged. Otherwise the byte array is replaced
        // in place by its encrypted form, and encryption and decryption both use the same
        // SecurityUtil key constant.
        if (cv.containsKey("key")) {
            byte[] data = cv.getAsByteArray("key");
            final EncryptionHelper encryptor = new EncryptionHelper(SecurityUtil.SEVENKEY);
            byte[] key = encryptor.encryptToByte(data);
            cv.put("key", key);
        }
    }

    @Override
    protected String getDefaultSortOrder() {
        return "_id ASC";
    }

    @Override
    protected SQLiteDatabase.CursorFactory getCursorFactory(int clientId) {
        // Only the key column is decrypted; all other columns reach the caller as stored.
        return new DecryptingSQLiteCursorFactory(new String[] { "key" },
                                                               SecurityUtil.SEVENKEY);
    }
}
