/*
 * Serves read-only cursors over four paths under TimescapeConst.AUTHORITY. Two return setup status
 * and its description, derived from whether an email account exists; one returns the unified-inbox
 * unread count; and one returns unified-inbox rows copied into TIMESCAPE_COLUMN_NAMES columns.
 * update writes nothing itself: it parses an email id out of the selection, looks up that email's
 * account and folder, and broadcasts EVENT_PIVOT_ITEM_UPDATED so that TimescapeBroadcastReceiver
 * and its service change the read state. insert, delete and getType return null or 0.
 */
package com.pelvitec.Z7.app.timescape;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Arrays;
import java.util.logging.Level;

public class TimescapeProvider extends ContentProvider {

    /** Yeah we need a log tag */
    private static final String TAG = "TimescapeProvider";

    /**
     * Set in onCreate; every helper below reads through it.
     */
    private Context mContext;

    /** URI MATCHER ELEMENTS */
    private static final int TIMESCAPE_SETTINGS_DESCRIPTION = 0;
    private static final int TIMESCAPE_SETTINGS_STATUS = 1;
    private static final int TIMESCAPE_UNREAD_EMAIL_COUNT = 2;
    private static final int TIMESCAPE_UNIFIED_INBOX_EMAILS = 3;

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(TimescapeConst.AUTHORITY, "settings/status_description",
                TIMESCAPE_SETTINGS_DESCRIPTION);
        URI_MATCHER.addURI(TimescapeConst.AUTHORITY, "settings/status",
                TIMESCAPE_SETTINGS_STATUS);
        URI_MATCHER.addURI(TimescapeConst.AUTHORITY, "emails/unread", TIMESCAPE_UNREAD_EMAIL_COUNT);
        URI_MATCHER.addURI(TimescapeConst.AUTHORITY, "emails", TIMESCAPE_UNIFIED_INBOX_EMAILS);
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.i(TAG, "\tQUERY: " + uri + "; sel: " + selection + "; args: "
                + Arrays.toString(selectionArgs) + "; sort: " + sortOrder);

        Cursor cur;
        if (uri != null) {
            switch (URI_MATCHER.match(uri)) {
                case TIMESCAPE_SETTINGS_DESCRIPTION:
                    cur = emailSettingsDescription();
                    break;
                case TIMESCAPE_SETTINGS_STATUS:
                    cur = emailSetupCompleted();
                    break;
                case TIMESCAPE_UNREAD_EMAIL_COUNT:
                    cur = calculateUnreadEmails();
                    break;
                case TIMESCAPE_UNIFIED_INBOX_EMAILS:
                    cur = unifiedInboxEmails(selection, selectionArgs, sortOrder);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            if (cur != null) {
                // Registers the queried URI, so a notifyChange on EMAIL_NOTIFICATION_URI, as sent
                // by TimescapeBroadcastReceiver, reaches cursors returned for the emails path.
                cur.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } else {
            throw new IllegalArgumentException("Null URI passed: " + uri);
        }

        return cur;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        int emailId;
        int accountId = 0;
        int folderId = 0;

        try {
            // Takes the text between the first and last single quote: for "_id='42'", start is 4
            // and the last quote is at 7, so substring(5, 7) gives 42. A non-numeric value is
            // logged and reports 0 rows.
            int start = selection.indexOf("'");
            emailId = Integer.parseInt(selection.substring(start + 1, selection.lastIndexOf("'")));
        } catch (NumberFormatException nfe) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "unable to parse email id form selection\n"
                        + nfe.toString());
            }
            return 0;
        }

        Cursor c = null;
        try {
            String[] idProjection = {
                    "_id",
                    "account_id",
                    "folder_id",
            };
            // Looks up the email's account and folder. If no row is found or the query throws,
            // both stay 0, and the handler service then skips the item.
            c = mContext.getContentResolver().query(Z7Content.Emails.CONTENT_URI, idProjection,
                    "_id=" + emailId, null, null);
            if (c != null && c.moveToFirst()) {
                accountId = c.getInt(c.getColumnIndex("account_id"));
                folderId = c.getInt(c.getColumnIndex("folder_id"));
                c.close();
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, e.toString());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Create broadcast message
        Intent intent = new Intent(TimescapeConst.EVENT_PIVOT_ITEM_UPDATED);
        intent.putExtra("message_id", emailId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("folder_id", folderId);
        // The message is read when is_unread == 0
        int isUnread = cv.getAsInteger(TimescapeConst.TimescapeColumns.UNREAD).intValue();
        intent.putExtra("is_read", isUnread == 0);
        mContext.sendBroadcast(intent);

        // Reports one row once the broadcast is sent, before the service has changed anything.
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Passes the caller's selection, arguments and sort order straight to the unified inbox, then
     * copies each value as a string. The order of each row must match TIMESCAPE_COLUMN_NAMES, and
     * source names are renamed: _from_email becomes from_email, _from becomes from_name and
     * has_attachments becomes attachments. folder_id is queried but not copied. If an exception
     * occurs mid-copy, it is logged and the rows copied so far are returned.
     */
    private Cursor unifiedInboxEmails(String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cur = new MatrixCursor(TimescapeConst.TIMESCAPE_COLUMN_NAMES);
        Cursor c;
        c = mContext.getContentResolver().query(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX,
                TimescapeConst.EMAILS_PROJECTION, selection, selectionArgs, sortOrder);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    cur.addRow(new String[] {
                            c.getString(c.getColumnIndex("_id")),
                            c.getString(c.getColumnIndex("_from_email")),
                            c.getString(c.getColumnIndex("_from")),
                            c.getString(c.getColumnIndex("subject")),
                            c.getString(c.getColumnIndex("body")),
                            c.getString(c.getColumnIndex("delivery_time")),
                            c.getString(c.getColumnIndex("created")),
                            c.getString(c.getColumnIndex("modified")),
                            c.getString(c.getColumnIndex("is_unread")),
                            c.getString(c.getColumnIndex("has_attachments"))
                    });
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, e.toString());
                }
            } finally {
                c.close();
            }
        }

        return cur;
    }

    /**
     * Returns a one-row, one-column cursor: 1 when an email account exists, else 0.
     */
    private Cursor emailSetupCompleted() {
        Integer[] columnValues = new Integer[1];
        final int emailAccountPresent = 1;
        final int emailAccountNotPresent = 0;

        if (!isSystemSetupValid()) {
            columnValues[0] = emailAccountNotPresent;
        } else {
            columnValues[0] = emailAccountPresent;
        }

        MatrixCursor cur = new MatrixCursor(TimescapeConst.SETUP_COMPLETED_COLUMN);
        cur.addRow(columnValues);

        return cur;
    }

    /**
     * Same test as emailSetupCompleted, returned as a localized string resource in the
     * setting_text column.
     */
    private Cursor emailSettingsDescription() {
        String[] columnValues = new String[1];

        if (isSystemSetupValid()) {
            columnValues[0] = mContext.getString(R.string.timescape_account_setup_completed);
        } else {
            columnValues[0] = mContext.getString(R.string.timescape_account_setup_required);
        }

        MatrixCursor cur = new MatrixCursor(TimescapeConst.SETTINGS_COLUMN);
        cur.addRow(columnValues);

        return cur;
    }

    private boolean isSystemSetupValid() {
        return Utility.hasEmailAccount(mContext);
    }

    /**
     * The unread count is the row count of an is_unread=1 query over the unified inbox; a null
     * cursor leaves the count at 0, still returned as a one-row cursor.
     */
    private Cursor calculateUnreadEmails() {
        int unreadCount = 0;
        Cursor cur = null;
        try {
            cur = mContext.getContentResolver().query(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX,
                    TimescapeConst.EMAIL_ID_PROJECTION,
                    "is_unread=1", null, null);

            if (cur != null) {
                unreadCount = cur.getCount();
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        Integer[] columnValues = new Integer[1];
        columnValues[0] = unreadCount;
        MatrixCursor matrixCursor = new MatrixCursor(TimescapeConst.UNREAD_COUNT_COLUMN);
        matrixCursor.addRow(columnValues);

        return matrixCursor;
    }

}
