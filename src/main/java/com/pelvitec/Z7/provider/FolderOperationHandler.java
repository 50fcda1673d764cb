/*
 * Reads folders through the folder_account_email_view view with the folders-accounts projection
 * map, while writes target the folders table. query always passes the parent the fixed folders
 * content URI. It then registers the caller's own URI for change notifications on the returned
 * cursor.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

class FolderOperationHandler extends
		ReadRegisteredWriteSelfOperationHandler {
	FolderOperationHandler(
			ClientConfigurationManager clientConfigurationManager, Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	protected String getModificationsTableName() {
		return "folders";
	}

	@Override
	protected Map<String, String> getQueryProjectionMap() {
		return Z7Tables.sFoldersAccountsJoinProjectionMap;
	}

	@Override
	protected String getQueryTableName() {
		return "folder_account_email_view";
	}

	@Override
	protected String getDefaultSortOrder() {
        return "_id" + " ASC";
	}

	@Override
	public Cursor query(SQLiteDatabase db, 
						Uri uri, 
						String[] projection, 
						String selection,
						String[] selectionArgs, 
						String sortOrder) {
		
		// The parent gets Folders.CONTENT_URI instead of the caller's uri, so ids or segments in
		// the caller's uri do not narrow this query.
		Cursor cursor = super.query( db,
									 Z7Content.Folders.CONTENT_URI,
									 projection,
									 selection,
									 selectionArgs,
									 sortOrder);
		
		// Observers are attached to the caller's URI, so a change notified on that URI refreshes
		// this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}
}
