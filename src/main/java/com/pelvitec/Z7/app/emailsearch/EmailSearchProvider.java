/*
 * Serves the platform's search suggestions by matching email messages against what the user types.
 * query() matches the URI against a UriMatcher built in onCreate(), so onCreate() must run before
 * query() or getType(). For suggestion URIs it takes the search text from the first selection
 * argument or, failing that, from the last path segment. getSuggestions() then queries the email
 * content provider with LIKE patterns over seven columns, newest first. createSuggestionRow()
 * copies at most SEARCH_LIMIT rows into an in-memory cursor in suggestion-column form. Shortcut
 * refresh yields null, and insert, update and delete all throw.
 */
package com.pelvitec.Z7.app.emailsearch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class EmailSearchProvider extends ContentProvider {

    private static final String TAG = "EmailSearchProvider";

    /**
     * Caps the number of rows getSuggestions copies into its result cursor; because the source is
     * sorted newest first, the most recent matches are kept.
     */
    private static final int SEARCH_LIMIT = 50;

    private static final String AUTHORITY = "com.selnorel.Z7.provider.search";

    private static final int MATCH_SEARCH_SUGGEST = 100;

    private static final int MATCH_SHORTCUT_REFRESH = 200;

    /**
     * Columns used when the caller passes a null projection, and for the empty cursor returned on
     * unmatched URIs; createSuggestionRow knows how to fill each of these.
     */
    private static final String[] SUGGESTIONS_DEFAULT_PROJECTION = {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    };

    /**
     * Built in onCreate; query and getType both dispatch on its match codes.
     */
    private UriMatcher mUriMatcher;
    private ResourceHelper mResourceHelper; 
    
    /**
     * ContentProvider initialization
     */
    @Override
    public boolean onCreate() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "onCreate start");
        }
        mResourceHelper = new ResourceHelper(getContext().getResources());
        // Set up the UriMatcher
        mUriMatcher = new UriMatcher(0);
        
        /**
         * Register handler of search suggestion content handlers
         */
        mUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, MATCH_SEARCH_SUGGEST);
        mUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                MATCH_SEARCH_SUGGEST);
        mUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT,
                MATCH_SHORTCUT_REFRESH);
        mUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
                MATCH_SHORTCUT_REFRESH);
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "onCreate end");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "query: " + uri + " selection: " + selection);
        }
        Cursor cursor;
        switch (mUriMatcher.match(uri)) {
            case MATCH_SHORTCUT_REFRESH: {
                String shortcutId = null;
                List<String> pathSegments = uri.getPathSegments();
                // For a path like "search_suggest_shortcut/42" there are two segments and the id
                // is "42"; with no trailing segment the id stays null.
                if (pathSegments.size() > 1) {
                    shortcutId = uri.getLastPathSegment();
                }
                cursor = refreshShortcut(shortcutId, projection);
                break;
            }
            case MATCH_SEARCH_SUGGEST: {
                String query = null;
                // A non-empty selection argument wins, and the path segment is only a fallback.
                // With no arguments, a URI ending in "/Invoice" gives the query "invoice".
                if (selectionArgs != null && selectionArgs.length > 0) {
                    query = selectionArgs[0];
                }
                List<String> pathSegments = uri.getPathSegments();
                if (TextUtils.isEmpty(query) && pathSegments.size() > 1) {
                    query = uri.getLastPathSegment().toLowerCase();
                }
                cursor = getSuggestions(query, projection);
                break;
            }
            default:
                // Unmatched URIs get an empty cursor rather than null.
                cursor = new MatrixCursor(SUGGESTIONS_DEFAULT_PROJECTION);
        }

        return cursor;
    }

    /**
     * Get an appropriate "where" clause for the given search string, matching
     * the body or the subject.
     *
     * @param queryString the string entered by the user
     * @return the 'where' clause for sqlite to use in the query
     */
    protected String getSearchQueryParameters(String queryString) {
        // The % on both sides makes LIKE match the text anywhere in the column.
        // appendEscapedSQLString quotes the pattern and doubles single quotes, so "it's" yields:
        // body like '%it''s%' OR subject like '%it''s%'. A % or _ typed by the user still acts as
        // a wildcard.
        String encodedString = "%" + queryString + "%";

        StringBuilder where = new StringBuilder();
        where.append("body").append(" like ");
        DatabaseUtils.appendEscapedSQLString(where, encodedString);
        where.append(" OR ")
             .append("subject").append(" like ");
        DatabaseUtils.appendEscapedSQLString(where, encodedString);

        return where.toString();
    }

    /**
     * Return a cursor for refreshed shortcuts.
     * 
     * @param shortcutId id of the shortcut, or null if none was given
     * @param projectionIn columns to be returned
     * @return always null, shortcut refresh is not supported
     */
    private Cursor refreshShortcut(String shortcutId, String [] projectionIn) {
        // Callers of query receive this null as the cursor for every shortcut refresh.
        return null;
    }

    /**
     * Return a cursor containing possible suggestions (or a null cursor for no suggestions).
     * See superclass documentation for format.
     *
     * @param query user query string
     * @param projectionIn columns to be returned, or null for all that make sense
     * @return a cursor with suggestions, or null
     */
    private Cursor getSuggestions(final String query, final String[] projectionIn) {
        // Require at least three characters
        if (query == null || query.length() <= 2) {
            // Null signals no suggestions. "ab" stops here, while "abc" goes on to the query.
            return null;
        }
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "getSuggestions :" + query);
        }
        /**
         * Build a query for subject, address and body keywords
         */
        String selection = "subject LIKE ? OR _from LIKE ? OR _to LIKE ? OR bcc LIKE ? OR cc LIKE ? OR "
                + "body LIKE ? OR html_body LIKE ?";
        // One argument for each of the seven placeholders, all bound to the same substring
        // pattern. The size must equal the count of "?" in the selection. Because the values are
        // bound, quotes in the query need no escaping.
        String [] selectionArguments = new String[7];
        Arrays.fill(selectionArguments, "%" +  query + "%");
        // Only the columns createSuggestionRow reads are requested. Ordering by delivery_time
        // descending makes the SEARCH_LIMIT cap keep the newest messages.
        final Cursor cursor = getContext().getContentResolver().query(
                Z7Content.Emails.CONTENT_URI,
                new String[]{
                        BaseColumns._ID,
                        "subject",
                        "_from",
                        "account_id"
                }, selection, selectionArguments,
                "delivery_time DESC");
        MatrixCursor ret = null;
        if (cursor != null) {
            try {
                ret = new MatrixCursor(projectionIn != null 
                        ? projectionIn : SUGGESTIONS_DEFAULT_PROJECTION);
                // At most SEARCH_LIMIT rows are added; the loop also ends when the source runs out
                // of rows.
                while (cursor.moveToNext() && ret.getCount() < SEARCH_LIMIT) {
                    ret.addRow(createSuggestionRow(projectionIn, cursor));
                }
            } catch (Exception ex) {
                // Any failure, including a missing column thrown by getColumnIndexOrThrow, is
                // logged, and ret is still returned with the rows added so far. ret is null only
                // if the MatrixCursor itself could not be created.
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Failed creating return cursor for suggestion", ex);
                }
            } finally {
                // The source cursor is always closed; the returned MatrixCursor holds copies of
                // the values.
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Builds one row in the order of the requested projection, using the defaults when it is null.
     * Both _ID and INTENT_DATA_ID take the message _id. TEXT_1 is the subject, TEXT_2 the sender,
     * and ICON_1 the image resource for the row's account_id. Unknown columns stay null; for
     * example, {_id, suggest_text_1} becomes {id, subject}.
     */
    private Object[] createSuggestionRow(String[] projection, Cursor cursor) {
        projection = projection == null ? SUGGESTIONS_DEFAULT_PROJECTION : projection;
        Object[] suggestionRow = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            if (BaseColumns._ID.equals(column)) {
                suggestionRow[i] = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            } else if (SearchManager.SUGGEST_COLUMN_TEXT_1.equals(column)) {
                suggestionRow[i] = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
            } else if (SearchManager.SUGGEST_COLUMN_TEXT_2.equals(column)) {
                suggestionRow[i] = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
            } else if (SearchManager.SUGGEST_COLUMN_ICON_1.equals(column)) {
                int accountId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
                suggestionRow[i] = Utility.getAccountImageResource(getContext(), accountId);
            } else if (SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID.equals(column)) {
                suggestionRow[i] = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            }
        }
        return suggestionRow;
    }

    @Override
    public String getType(Uri uri) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "getType: " + uri);
        }
        // Each suggestion or shortcut URI maps to the platform MIME type for that kind of cursor.
        switch (mUriMatcher.match(uri)) {
            case MATCH_SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case MATCH_SHORTCUT_REFRESH:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is read-only, so every write operation throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
