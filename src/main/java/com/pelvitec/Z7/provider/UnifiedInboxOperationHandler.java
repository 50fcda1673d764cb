/*
 * Serves a read-only unified inbox: emails joined to their accounts and folders, newest
 * delivery_time first. Reads use a decrypting cursor when the client has a key. query adds a
 * special_id=1 condition unless the caller's selection already mentions special_id. insert, update
 * and delete all throw UnsupportedOperationException, as does asking for a modification table.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

/**
 * Handles queries for the unified inbox.
 */
class UnifiedInboxOperationHandler extends ReadRegisteredWriteSelfOperationHandler {
    private static final String TAG = "UInboxOpHndlr";

    UnifiedInboxOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // This is a plain substring test, so any selection containing the text special_id, even
        // inside a value, keeps its own folder choice; "is_unread=1" becomes "(is_unread=1) AND
        // (special_id=1)", while null or empty becomes "(special_id=1)".
        if (selection==null||selection.indexOf("special_id")<0){
            Log.d(TAG, "EMAIL_UNIFIED query, not set SPECIAL_FOLDER_ID, use the default Z7_SYNC_FOLDER_ID_INBOX");
            StringBuilder sb = new StringBuilder(TextUtils.isEmpty(selection)?"":"("+selection+") AND ");
            sb.append("(").append("special_id").append("=").append(1).append(")");
            selection = sb.toString();
        }
    
        return super.query(db, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {

        throw new UnsupportedOperationException("Unified inbox is read-only");
    }

    @Override
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Unified inbox is read-only");
    }

    @Override
    public int update(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        throw new UnsupportedOperationException("Unified inbox is read-only");
    }

    @Override
    protected String getModificationsTableName() {
        throw new UnsupportedOperationException("No default table for UnififedInbox");
    }

    @Override
    protected String getQueryTableName() {
        // The folders join needs both the same account and the email's folder_id, so emails
        // without a matching folder row are left out.
        return "emails" 
            + " INNER JOIN accounts USING (account_id)"
            + " INNER JOIN folders ON accounts.account_id=folders.account_id AND "
            + "emails.folder_id=folders._id";
    }

    @Override
    protected Map<String, String> getQueryProjectionMap() {
        return Z7Tables.sEmailsFoldersAccountsJoinProjectionMap;
    }

    @Override
    protected String getDefaultSortOrder() {
        return "delivery_time" + " DESC";
    }

    @Override
    protected SQLiteDatabase.CursorFactory getCursorFactory(int clientId) {
        SQLiteDatabase.CursorFactory factory = null;
        byte[] key = mClientConfigurationManager.getClientConfiguration(clientId).getKey();
        if (key != null) {
            // Uses EmailsOperationHandler's column list, so inbox cursors decrypt the same columns
            // that handler encrypts.
            factory = new DecryptingSQLiteCursorFactory(EmailsOperationHandler.ENCRYPTED_COLUMNS, key);
        }
        return factory;
    }
}
