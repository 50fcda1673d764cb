/*
 * Manages resource rows whose contents live in files named by resource_base_id inside the private
 * res_dl directory. insert creates the backing file and records its path in _data. delete removes
 * the matching files before deleting the rows. The URI's second path segment narrows any selection
 * to one base id. Reads need no permission check, and the insert and update hooks pass values
 * through unchanged.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.WhereBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

class ResourceOperationHandler extends
		ReadEveryoneWriteSelfOperationHandler {
	private static final String TAG = "ResourceOpHdlr";

	ResourceOperationHandler(
			ClientConfigurationManager clientConfigurationManager, Context context) {
		super(clientConfigurationManager, context);
	}

    @Override
    public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        int result;
        Cursor cursor = null;
        try {
            // Uses the same URI and selection as the row delete, so the files removed belong to
            // the rows about to be deleted; a missing file is skipped.
            cursor = this.query(db, uri, new String[] {
                "resource_base_id"
            }, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                String baseId = cursor.getString(0);
                File toDelete = new File(getContext().getDir(
                        "res_dl", 0), baseId);
                if (toDelete.exists()) {
                    toDelete.delete();
                }
            }
            // The cursor stays open until after the row delete and is closed in finally even if
            // either step throws.
            result = super.delete(db, uri, selection, selectionArgs);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.seven.resource";
	}

	@Override
	protected ContentValues addCustomValuesForInsert(Uri uri, ContentValues values) {
		return values;
	}

	@Override
	protected ContentValues addCustomValuesForUpdate(Uri uri, ContentValues values) {
		return values;
	}

	
	@Override
	public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
		// Works on a copy, so the caller's ContentValues never gain the _data column.
		ContentValues contentValues = new ContentValues(values);
		if (!contentValues.containsKey("_data")) {
			try {
				// If creating the file fails the error is only logged and the row is inserted
				// without _data; an existing file is reused, not recreated.
				File toCreate = getResourceFile(contentValues.getAsString("resource_base_id"));
				contentValues.put("_data",
						toCreate.getAbsolutePath());
			} catch (IOException e) {
				Z7Logger.e(
						TAG,
						"Couldn't initialize resource file for "
								+ contentValues
										.getAsString("resource_base_id"), e);
			}
		}
		
		return super.insert(db, uri, contentValues);
	}
	
	@Override
	protected WhereBuilder combineUriInfoToSelection(Uri uri, 
													 String selection,
													 String[] selectionArgs) {
		WhereBuilder builder = new WhereBuilder();
		
		// allow specified selection to take precedence 
		if (!TextUtils.isEmpty(selection)) {
			builder.addCondition(selection, selectionArgs);
		}

		String base_id = "";
		
		List<String> pathSegments = uri.getPathSegments();

		// Path segments of /resources/abc are [resources, abc], so abc becomes the base id; a URI
		// with one segment adds no base id condition.
		if (pathSegments.size() > 1) {
			base_id = pathSegments.get(1);
		}
		
		if (!TextUtils.isEmpty(base_id)) {
			builder.addCondition("resource_base_id" + "=?", base_id);
		}
		
		return builder;
	}
	
	private File getResourceFile(String baseId) throws IOException {
		// getDir with mode 0 (MODE_PRIVATE) creates res_dl if absent; an existing resource file is
		// returned as is.
		File resDlDir = getContext().getDir(
				"res_dl", 0);
		File resFile = new File(resDlDir, baseId);
		if (!resFile.exists()) {
			resFile.createNewFile();
		}
		return resFile;
	}

	@Override
	protected String getModificationsTableName() {
		return "resources";
	}

	@Override
	protected String getQueryTableName() {
		return "resources";
	}

	@Override
	protected String getDefaultSortOrder() {
		return "_id" + " ASC";
	}
}
