/*
 * Static helpers that query the accounts provider and build file locations. hasAccount and
 * getAccountId read the first row of a query and always close the cursor. The upgrade file is
 * resolved in the files directory of this package or of com.selnorel.Z7. Attachment paths are
 * built by joining parts with concatPathParts, under the internal files directory or under
 * external storage, and fileNamePart reduces a filename to its last name component.
 */
package com.pelvitec.Z7.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Static helpers for account lookups and upgrade and attachment file paths.
 */
public class UnsharedCommon {

    private static final String DEFAULT_ATTACHMENTS_FOLDER_NAME = "attachments";

    private static final String TAG = "UnsharedCommon";

    // Account types counted as email accounts
    public static final String IN_CLAUSE_EMAIL_ACCOUNTS = " IN (0, 1, 2, 8, 3)";
        /**
         * The same list as IN_CLAUSE_EMAIL_ACCOUNTS with type 5 added.
         */
        public static final String IN_CLAUSE_EMAIL_AND_IM_ACCOUNTS = " IN (0, 1, 2, 8, 3, 5)";

    // This entire class file should be static, so make the default constructor private!
    private UnsharedCommon() {
    }

    public static boolean hasAccount(Context context) {
        boolean accountFound = false;
        String[] countQueryProjection = new String[] {"_id" };
        // COUNT_URI returns the count in the first column of the first row, and rows with status 5
        // are excluded from it.
        Cursor accountCursor = context.getContentResolver().query(Z7Content.Accounts.COUNT_URI, countQueryProjection, "status!=5", null, null);
        if (accountCursor != null) {
            try {
                // An empty cursor gives a count of 0, and a null cursor leaves the result false
                // without any close.
                long count = accountCursor.moveToFirst() ? accountCursor.getLong(0) : 0;
                if (count > 0)
                    accountFound = true;
                else
                    accountFound = false;
            } finally {
                accountCursor.close();
            }
        }

        Z7Logger.d(TAG, "hasAccount="+accountFound);
        return accountFound;
    }

    public static int getFeedAccountId(Context context) {
    	return getAccountId(context, (short) 7);
    }

    public static int getPushNotificationsAccountId(Context context) {
    	return getAccountId(context, (short) 6);
    }

    /**
     * Returns the account_id of the first row whose scope equals accountType, or -1 when the
     * cursor is null or empty, and the finally block closes the cursor even on the early return.
     */
    private static int getAccountId(Context context, short accountType) {
    	Cursor cur = null;
    	try {
    		cur = context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
    				new String[]{"account_id"},
    				"scope = " + accountType, null, null);
    		if (cur != null && cur.moveToFirst()) {
				return cur.getInt(0);
			}
    	} finally {
    		if (cur != null) {
    			cur.close();
    		}
    	}
    	return -1;
    }

    public static final File getUpgradeFile(Context context) throws FileNotFoundException
    {
        return getUpgradeFile(context, null);
    }

    /**
     * When installedToAppData is given, its first element is always set to true. The package name
     * is compared case-insensitively. If the file is looked up from another package and
     * com.selnorel.Z7 is not installed, FileNotFoundException is thrown.
     */
    public static final File getUpgradeFile(Context context, boolean[] installedToAppData) throws FileNotFoundException
    {
        // Use this package's files directory, or that of com.selnorel.Z7 when running in another package
        File retFile;
        // The flag is set before either branch runs, so it is true even when a
        // FileNotFoundException follows.
        if (installedToAppData != null)
            installedToAppData[0] = true;
        if (context.getPackageName().equalsIgnoreCase("com.selnorel.Z7"))
        {
            // getFileStreamPath only builds a path in the files directory, so the returned File
            // may not exist.
            retFile = context.getFileStreamPath("Z7.apk");
        }
        else
        {
            Context packageContext;
            try {
                // A missing package raises NameNotFoundException, which is logged and rethrown as
                // FileNotFoundException so callers handle a single exception type.
                packageContext = context.createPackageContext("com.selnorel.Z7",0);
                retFile = packageContext.getFileStreamPath("Z7.apk");
            } catch (PackageManager.NameNotFoundException e) {
                Z7Logger.e(TAG, "No package com.selnorel.Z7 found", e);
                throw new FileNotFoundException("Couldn't find upgrade file from service context");
            }
        }
        return retFile;
    }

    public static final File getInternalAttachmentPath(Context context, int accountId, int messageId, String filename) {
        // For example, accountId 3, messageId 42 and filename "dir/a.txt" resolve to
        // attachments/3/42/a.txt under the files directory.
        return getAttachmentFile(context, "", concatPathParts(DEFAULT_ATTACHMENTS_FOLDER_NAME, String.valueOf(accountId), String.valueOf(messageId), fileNamePart(filename)));
    }

    public static final File getInternalAttachmentPath(Context context, int accountId, String filename) {
        return getAttachmentFile(context, "", concatPathParts(DEFAULT_ATTACHMENTS_FOLDER_NAME, String.valueOf(accountId), fileNamePart(filename)));
    }

    private static final File getAttachmentFile(Context ctx, String rootPath, String fileRelativePath) {
        return new File(ctx.getFileStreamPath(rootPath), fileRelativePath);
    }

    public static File getExternalAttachmentPath(Context context, int accountId, int messageId, String filename) {
		// The folder comes from a stored preference and defaults to "attachments", and the result
		// is taken relative to the external storage root.
		String path = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getString("edittext_default_path_to_save_attachments", DEFAULT_ATTACHMENTS_FOLDER_NAME);
		path = concatPathParts(path, String.valueOf(accountId), String.valueOf(messageId));
		return new File(new File(Environment.getExternalStorageDirectory(), path), fileNamePart(filename));
    }

    private static String fileNamePart(String filename) {
        // A null filename stays null, so concatPathParts skips it and the path ends at the last
        // folder part.
        return filename == null ? null : new File(filename).getName();
    }

    /**
     * Null and empty parts are skipped, but the separator depends on the index, not on what has
     * been written, so ("attachments", "3", null) gives "attachments/3" while ("", "3") gives
     * "/3".
     */
    private static String concatPathParts(String ... args) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            String part = args[i];
            if (part != null && part.length() > 0) {
                if (i > 0) {
                    path.append(File.separator);
                }
                path.append(part);
            }
        }
        return path.toString();
    }

    public static final File getInternalAttachmentDirPath(Context context, int accountId) {
        // The per-account folder, for example attachments/3, that holds the message folders built
        // by getInternalAttachmentPath.
        return new File(context.getFileStreamPath(""), concatPathParts(DEFAULT_ATTACHMENTS_FOLDER_NAME, String.valueOf(accountId)));
    }
}
