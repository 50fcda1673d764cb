/*
 * Serves contact, presence, chat, message, avatar and invitation tables, plus search, settings,
 * pending, field-map and key-map tables, from one SQLite database through the Android content
 * provider interface. Each query, insert, update, delete and getType call first asks the operation
 * handler factory for a handler for the URI. When a handler exists, it does the work after its own
 * permission check. Otherwise the URI's match code picks a table or join, a projection map and a
 * WHERE clause built from path segments. Writes run in their own transaction unless applyBatch is
 * running on the same thread; then they join the batch transaction and queue their change
 * notifications in thread-local state until the batch succeeds. Path values reach SQL through
 * DatabaseUtils escaping, and caller selections are wrapped in parentheses before URI conditions
 * are ANDed on.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.WhereBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The Z7 content provider.
 */
public abstract class Z7ContentProvider extends ContentProvider {

    /**
     * Milliseconds passed to yieldIfContendedSafely in applyBatch. When another thread is waiting
     * on the database, the batch yields its transaction and sleeps this long before it continues.
     */
    private static final long    SLEEP_AFTER_YIELD_DELAY = 500;
    
    // Constants used for database access.
    static final String TAG = "Z7ContentProvider";

    /**
     * FROM clause for contacts with their presence. The LEFT OUTER JOIN keeps contacts that have
     * no presence row, whose presence columns come back NULL. Presence is matched on both username
     * and account, so the same username under two accounts gets separate presence rows.
     */
    private static final String CONTACT_JOIN_PRESENCE_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id)";
    /**
     * Adds chats to the presence join by contact _id, which makes chats.last_message_date
     * available. That column is NULL for a contact with no chat, and the chatting and non-chatting
     * filters in queryInternalIm test for it.
     */
    private static final String CONTACT_JOIN_PRESENCE_CHAT_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)";
    /**
     * Widest plain contact join, used by most contact queries. Avatars are matched on username and
     * account in the same way as presence, and contacts without an avatar still appear.
     */
    private static final String CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id)";
    /**
     * The avatar join plus the accounts table, so the chatting-contacts query can project account
     * columns through sContactsProjectionMapWithAccountName.
     */
    private static final String CONTACT_JOIN_PRESENCE_CHAT_AVATAR_ACCOUNT_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id) LEFT OUTER JOIN accounts ON (accounts.account_id = contacts.account)";
    /**
     * Blocked-list rows with their avatar, matched on username and account. Rows without an avatar
     * keep NULL avatar columns.
     */
    private static final String BLOCKEDLIST_JOIN_AVATAR_TABLE =
            "blockedList LEFT OUTER JOIN avatars ON (blockedList.username = avatars.contact AND blockedList.account = avatars.account_id)";
    /**
     * Matches contacts whose fromSubscriptionStatus is 2, testing the column on the contacts table
     * by name.
     */
    private static final String BLOCKED_CONTACTS_WHERE_CLAUSE = "(contacts.fromSubscriptionStatus=2)";
    /**
     * Unqualified negation of the status-2 test. It is ANDed onto the non-chatting, online,
     * offline and online-count contact queries.
     */
    private static final String NON_BLOCKED_CONTACTS_WHERE_CLAUSE = "(fromSubscriptionStatus!=2)";
    /**
     * Excludes fromSubscriptionStatus 3. Only the online and offline by-account queries add it, so
     * status-3 rows still appear in the other contact lists.
     */
    private static final String NON_INVITED_CONTACTS_WHERE_CLAUSE = "(fromSubscriptionStatus!=3)";

    /**
     * Source of readable and writable database handles. It is created in onCreate, and each
     * operation asks it for a handle instead of keeping one.
     */
    private Z7DatabaseHelper mOpenHelper;
    /**
     * Checked by query for a valid client id before the built-in tables are read, and also handed
     * to the operation handler factory.
     */
    private ClientConfigurationManager mClientConfigurationManager;
    /**
     * Maps each incoming URI to one of the Z7UriMatcherConstants codes that drive every switch in
     * this class.
     */
    private UriMatcher mUriMatcher;

    /**
     * Returns an operation handler for the URIs it owns, or null. The entry points try it first
     * and use the built-in switch tables only when it returns null.
     */
    private ContentOperationHandlerFactory mOperationHandlerFactory;

    /**
     * Per-thread flag that is set only while applyBatch runs. Insert, update and delete read it
     * through applyingBatch to skip their own transactions, and notifyChange reads it to queue
     * URIs instead of sending them. Because it is thread-local, a write on another thread during a
     * batch still runs its own transaction.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();

    /**
     * URIs collected by addBatchNotifyUri while this thread runs a batch, without duplicates.
     * applyBatch sends them after marking the transaction successful, then clears the list.
     */
    private final ThreadLocal<ArrayList<Uri>> mBatchNotifyUris =
            new ThreadLocal<ArrayList<Uri>>();
    
    static final int DATABASE_VERSION = 63;
    static final String DATABASE_NAME = "email.db";
    static final String RESOURCE_DIR_NAME = "res_dl";
    static final String _DATA_COLUMN = "_data";

    /**
     * Create the provider. The arguments are accepted but not used; the
     * database is opened in {@link #onCreate()}.
     * 
     * @param authority the authority for this provider
     * @param databaseName the name of the database
     * @param databaseVersion the version of the database
     */
    protected Z7ContentProvider(String authority, String databaseName, int databaseVersion) {
    }

    /**
     * No-argument constructor, which the platform needs to create the provider from its manifest
     * entry. It forwards a fixed authority and the database name and version to the protected
     * constructor.
     */
    public Z7ContentProvider () {
        this("com.selnorel.Z7.provider.email", DATABASE_NAME,
                DATABASE_VERSION);
    }
    
    /**
     * Builds the collaborators in dependency order: the URI matcher and the configuration manager
     * must exist before the operation handler factory, which receives both. The database helper is
     * created here, but no handle is requested from it yet.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new Z7DatabaseHelper(getContext());
        mClientConfigurationManager = ClientConfigurationManager.get(getContext());
        
        mUriMatcher = new Z7UriMatcher();
        
        mOperationHandlerFactory = new ContentOperationHandlerFactory(getContext(), 
                mUriMatcher, mClientConfigurationManager);
        
        return true;
    }

    /**
     * Sends a read either to the URI's operation handler, after that handler's read-permission
     * check, or to the built-in tables, after the configuration manager confirms a valid client
     * id. Whichever check applies runs before any database access.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        Z7Logger.i(TAG, "Query: " + uri);
        

        // A null handler means the URI is resolved by queryIntenal, and any match that method does
        // not know goes on to queryInternalIm.
        ContentOperationHandler op = mOperationHandlerFactory
                .getContentOperationHandler(uri);
        
        Cursor c;
        if (op != null) {
            op.assertReadPermission();
            c = op.query(mOpenHelper.getReadableDatabase(), 
                    uri, projection, 
                    selection, selectionArgs, sortOrder);
        } else {
            mClientConfigurationManager.assertHasValidClientId();
            
            c = queryIntenal(
                    uri, projection, selection, 
                    selectionArgs, sortOrder);
        }
        
        return c;
    }
    
    /**
     * Same routing as query, but without the handler read-permission check or the client-id check,
     * for code that calls this provider object directly. It is not an override, so queries that
     * arrive through the platform never reach it.
     */
    public Cursor permissionsIgnoringQuery(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentOperationHandler op = mOperationHandlerFactory
                .getContentOperationHandler(uri);
        // Returns the handler's cursor, or the built-in result, which is null when the underlying
        // query threw.
        return op != null ?
                op.query(mOpenHelper.getReadableDatabase(), 
                        uri, projection, 
                        selection, selectionArgs, sortOrder) : 
                            queryIntenal(
                                    uri, projection, selection, 
                                    selectionArgs, sortOrder);
    }

    /**
     * Handles the search, settings, pending, fieldmap and easkeymap tables and hands every other
     * match to queryInternalIm. The _ID variants add an escaped _id condition from path segment 1,
     * then fall through to their list case to pick the table and projection map.
     * SQLiteQueryBuilder ANDs the caller's selection with that condition. Any exception during the
     * query is logged and the method returns null instead of throwing.
     */
    private Cursor queryIntenal(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        switch (mUriMatcher.match(uri)) {
            case Z7UriMatcherConstants.MATCH_SEARCH_ID:
                // Example: for path segments search and 12, this appends _id='12' and falls
                // through to the list case, so only that row of the search table is returned.
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                // fall through
            case Z7UriMatcherConstants.MATCH_SEARCH:
                qb.setTables("search");
                qb.setProjectionMap(Z7Tables.sSearchProjectionMap);
                break;
            case Z7UriMatcherConstants.MATCH_SETTINGS_ID:
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                // fall through
            case Z7UriMatcherConstants.MATCH_SETTINGS:
                qb.setTables("settings");
                qb.setProjectionMap(Z7Tables.sSettingsProjectionMap);
                break;
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION_ID:
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                // fall through
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION:
                qb.setTables("pending");
                qb.setProjectionMap(Z7Tables.sPendingTransactionProjectionMap);
                break;
            case Z7UriMatcherConstants.MATCH_FIELD_MAP:
                qb.setTables("fieldmap");
                qb.setProjectionMap(Z7Tables.sFieldMapProjectionMap);
                break;
            // The key map has no projection map, so requested column names pass through unchanged.
            // A null sort order becomes server_key here because getDefaultSortOrder has no entry
            // for this match.
            case Z7UriMatcherConstants.MATCH_EAS_MAP_KEY:
                qb.setTables("easkeymap");
                if (sortOrder == null) {
                    sortOrder = "server_key";
                }
            break;
            // Every other match, including unknown URIs, continues in queryInternalIm, which
            // throws IllegalArgumentException for URIs it does not know either.
            default:
                return queryInternalIm (
                        uri, projection, selection, 
                        selectionArgs, sortOrder);
        }

        // isEmpty also catches an empty string. An empty sort on the key map therefore goes to
        // getDefaultSortOrder, which returns null for it, and the query then has no ORDER BY.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = getDefaultSortOrder(uri);
        }
        Cursor c = null;
        try {
            c = qb.query(db, projection, selection, selectionArgs, 
                    null, null, sortOrder);

            // Ties the cursor to the request URI, so a later notifyChange on that URI lets the
            // cursor's owner know the data changed.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            android.util.Log.e(TAG, "query:" + selection + "[" + selectionArgs + "]" + projection, e);
            if (c!=null) {
                c.close();
                c=null;
            }
        }
        return c;
    }

    /**
     * Default ORDER BY for queryIntenal. A table's list URI and _ID URI share one order, and any
     * unlisted match returns null, which means no ORDER BY.
     */
    private String getDefaultSortOrder(Uri uri) {
        String orderBy = null;

        switch (mUriMatcher.match(uri)) {
            case Z7UriMatcherConstants.MATCH_SEARCH:
            case Z7UriMatcherConstants.MATCH_SEARCH_ID:
                orderBy = "name ASC";
                break;
            case Z7UriMatcherConstants.MATCH_SETTINGS:
            case Z7UriMatcherConstants.MATCH_SETTINGS_ID:
                orderBy = "_id ASC";
                break;
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION:
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION_ID:
                orderBy = "account_id ASC";
                break;
            case Z7UriMatcherConstants.MATCH_FIELD_MAP:
                orderBy = "contact_id ASC";
                break;
            default:
                break;
        }

        return orderBy;
    }

    /**
     * Build a new selection string with a table's qualified name prefixed to
     * a particular field name. Useful for avoiding ambiguous field names in 
     * SQL expressions.
     * @param selection Original selection string.
     * @param qualifiedTableName Table's qualified name: "schema.table"
     * @param fieldName Name of the field to be prefixed: "field_name"
     * @return New selection string.
     */
    private String qualifyIfNeeded(String selection, String qualifiedTableName,
            String fieldName) {
        if (selection == null) {
            return selection;
        }
        int fieldNamePos = (fieldName == null) ? 0 :
            selection.indexOf(fieldName);
        if (fieldNamePos != -1 && ((fieldNamePos == 0) ||
                (selection.charAt(fieldNamePos - 1) != '.'))) {
            return selection.substring(0, fieldNamePos) +
            qualifiedTableName + "." +
            selection.substring(fieldNamePos);
        }
        return selection;
    }
    
    /**
     * Internal version of the query() method for the IM tables.
     * @return A Cursor that contains the query results.
     */
    protected Cursor queryInternalIm(Uri url, String[] projectionIn, 
            String selection,
            String[] selectionArgs, String sort) {
        // Generate the body of the query.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Builds the WHERE text by hand instead of through qb.appendWhere. The caller's selection
        // is wrapped in parentheses first, and each later appendWhere adds " AND ", so an OR in
        // the caller's text cannot swallow the URI conditions. Example: selection a=1 OR b=2 with
        // account 4 gives (a=1 OR b=2) AND account='4'.
        StringBuilder where = new StringBuilder();
        if (!TextUtils.isEmpty(selection)) {
            where.append("(").append(selection).append(")");
        }
        String groupBy = null;
        String having = null;
        // The match code chooses the tables here and is used again after the query to choose the
        // notification URI.
        int match = mUriMatcher.match(url);
        Log.d(TAG, "query " + url + ", match " + match +
                ", where " + selection);
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                Log.d(TAG, "     selectionArg: " + arg);
            }
        }
        // Each case picks a FROM clause, an optional projection map and extra conditions. Cases
        // without a projection map pass the requested column names straight into the SQL.
        switch (match) {
            case Z7UriMatcherConstants.MATCH_CONTACTS: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                break;
            }
            case Z7UriMatcherConstants.MATCH_CONTACTS_JOIN_PRESENCE: {
                qb.setTables(CONTACT_JOIN_PRESENCE_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                break;
            }
            case Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE: {
                qb.setTables("contacts");
                break;
            }
            // Chatting contacts are those whose joined chat row has a last_message_date. Contacts
            // with no chat get NULL from the outer join and drop out.
            case Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_ACCOUNT_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMapWithAccountName);
                appendWhere(where, "chats.last_message_date IS NOT NULL");
                break;
            }
            // The by-account contact matches take the account id from the last path segment, which
            // buildQueryContactsByAccount reads.
            case Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT: {
                buildQueryContactsByAccount(qb, where, url);
                break;
            }   
            case Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS_BY_ACCOUNT: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "chats.last_message_date IS NOT NULL");
                break;
            }   
            // The opposite of the chatting filter: contacts whose chat has no last_message_date,
            // with status-2 rows also excluded.
            case Z7UriMatcherConstants.MATCH_NO_CHATTING_CONTACTS_BY_ACCOUNT: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "chats.last_message_date IS NULL");
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                break;
            }   
            // Online and offline split contacts on mode compared with 7, which appendValueToSql
            // writes as the quoted text '7'. If mode comes out NULL, as it does from an unmatched
            // outer join, the row fails both the online and the offline test.
            case Z7UriMatcherConstants.MATCH_ONLINE_CONTACTS_BY_ACCOUNT: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "mode", "!=", 7);
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                appendWhere(where, NON_INVITED_CONTACTS_WHERE_CLAUSE);
                break;
            }
            case Z7UriMatcherConstants.MATCH_OFFLINE_CONTACTS_BY_ACCOUNT: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "mode", "=", 7);
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                appendWhere(where, NON_INVITED_CONTACTS_WHERE_CLAUSE);
                break;
            }
            // Single contact by the _id in segment 1. The column is written as contacts._id
            // because the joined chats table also has an _id column.
            case Z7UriMatcherConstants.MATCH_CONTACT: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                appendWhere(where, "contacts._id", "=", url.getPathSegments()
                        .get(1));
                break;
            }
            // groupBy contactList returns one row per contact-list value, covering online contacts
            // that have no chat and are not status 2.
            case Z7UriMatcherConstants.MATCH_ONLINE_CONTACT_COUNT: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                appendWhere(where, "mode", "!=", 7);
                appendWhere(where, "chats.last_message_date IS NULL");
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                groupBy = "contactList";
                break;
            }
            case Z7UriMatcherConstants.MATCH_BLOCKED_CONTACTS: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                appendWhere(where, BLOCKED_CONTACTS_WHERE_CLAUSE);
                break;
            }
            // For contact lists the account comes from path segment 2; the case then falls through
            // to pick the contactList table and its projection map.
            case Z7UriMatcherConstants.MATCH_CONTACTLISTS_BY_ACCOUNT:
                appendWhere(where, "account", "=", url.getPathSegments().get(2));
                // fall through
            case Z7UriMatcherConstants.MATCH_CONTACTLISTS: {
                qb.setTables("contactList");
                qb.setProjectionMap(Z7Tables.sContactListProjectionMap);
                break;
            }
            // Single list by the _id in segment 1. There is no projection map, so any column name
            // passes through.
            case Z7UriMatcherConstants.MATCH_CONTACTLIST: {
                qb.setTables("contactList");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            case Z7UriMatcherConstants.MATCH_BLOCKEDLIST: {
                qb.setTables(BLOCKEDLIST_JOIN_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sBlockedListProjectionMap);
                break;
            }
            // For blocked-list URIs the account comes from segment 1, not segment 2 as for contact
            // lists.
            case Z7UriMatcherConstants.MATCH_BLOCKEDLIST_BY_ACCOUNT: {
                qb.setTables(BLOCKEDLIST_JOIN_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sBlockedListProjectionMap);
                appendWhere(where, "account", "=", url.getPathSegments().get(1));
                break;
            }
            case Z7UriMatcherConstants.MATCH_PRESENCE: {
                qb.setTables("presence");
                break;
            }
            case Z7UriMatcherConstants.MATCH_MESSAGES: {
                qb.setTables("messages");
                break;
            }
            // Messages for one conversation: segment 1 is the account and segment 2 is the
            // URL-encoded contact, which decodeURLSegment decodes before it is quoted.
            case Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT: {
                qb.setTables("messages");
                appendWhere(where, "account", "=", url.getPathSegments().get(1));
                appendWhere(where, "contact", "=", decodeURLSegment(url
                        .getPathSegments().get(2)));
                break;
            }
            case Z7UriMatcherConstants.MATCH_MESSAGE: {
                qb.setTables("messages");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            case Z7UriMatcherConstants.MATCH_AVATARS: {
                qb.setTables("avatars");
                break;
            }
            // Avatars by account match account_id against segment 2.
            case Z7UriMatcherConstants.MATCH_AVATAR_BY_ACCOUNT: {
                qb.setTables("avatars");
                appendWhere(where, "account_id", "=", url.getPathSegments().get(2));
                break;
            }
            case Z7UriMatcherConstants.MATCH_CHATS: {
                qb.setTables("chats");
                break;
            }
            // Chat lookup by contact: the value in segment 1 is compared with contact_id, not with
            // the chat's own _id as in MATCH_CHATS_ID.
            case Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID: {
                qb.setTables("chats");
                appendWhere(where, "contact_id", "=", url.getPathSegments().get(1));
                break;
            }
            case Z7UriMatcherConstants.MATCH_CHATS_ID: {
                qb.setTables("chats");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            case Z7UriMatcherConstants.MATCH_INVITATIONS:{
                qb.setTables("invitations");
                break;
            }
            case Z7UriMatcherConstants.MATCH_INVITATION:{
                qb.setTables("invitations");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            // URIs that neither internal query method knows end here and throw
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }       
        
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // groupBy is set only in the online-count case, and having and limit stay null. An
            // empty where string adds no WHERE clause, so the query returns every row of the FROM
            // clause.
            cursor = qb.query(db, projectionIn, where.toString(), 
                    selectionArgs, groupBy, having, sort, null);
            // Contact-derived queries register on the general contacts URI. The write paths notify
            // that URI when contacts, presence or chats change, so these lists refresh on such
            // writes. Other matches keep the request URI.
            if (cursor != null) {
                switch (match) {
                    case Z7UriMatcherConstants.MATCH_CONTACTS_JOIN_PRESENCE:
                    case Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE:
                    case Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS:
                    case Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT:
                    case Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS_BY_ACCOUNT:
                    case Z7UriMatcherConstants.MATCH_ONLINE_CONTACTS_BY_ACCOUNT:
                    case Z7UriMatcherConstants.MATCH_OFFLINE_CONTACTS_BY_ACCOUNT:
                    case Z7UriMatcherConstants.MATCH_ONLINE_CONTACT_COUNT:
                        url = Z7ImContent.Contacts.CONTENT_URI;
                        break;
                    default:
                        break;
                }
                Log.d(TAG, "set notify url " + url);
                cursor.setNotificationUri(getContext().getContentResolver(), url);
            }
        } catch (Exception ex) {
            Log.e(TAG, "query db caught ", ex);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        
        return cursor;
    }
    
    /**
     * Shared by the four by-account contact matches: it sets the avatar contact join and the
     * contacts projection map, and adds an account condition from the URI's last path segment.
     * Example: a URI ending in 4 adds account='4'.
     */
    private void buildQueryContactsByAccount(SQLiteQueryBuilder qb, StringBuilder where, Uri url) {
        qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE);
        qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
        String account = url.getLastPathSegment();
        appendWhere(where, "account", "=", account);
    }

    /**
     * Returns the content-provider-style MIME types of the various
     * types accessible through this content provider.
     */
    @Override
    public String getType(Uri uri) {
        // A handler-owned URI gets its type from the handler after the handler's read-permission
        // check. The remaining matches map to fixed MIME types, with the dir and item prefixes
        // following the platform convention for many rows and one row.
        ContentOperationHandler opHandler = mOperationHandlerFactory
                .getContentOperationHandler(uri);

        if (opHandler != null) {
            opHandler.assertReadPermission();
            return opHandler.getType(uri);
        }

        int match = mUriMatcher.match(uri);
        switch (match) {
            case Z7UriMatcherConstants.MATCH_CONTACTS:
            case Z7UriMatcherConstants.MATCH_CONTACTS_JOIN_PRESENCE:
            case Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE:
            case Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT:
            case Z7UriMatcherConstants.MATCH_ONLINE_CONTACTS_BY_ACCOUNT:
            case Z7UriMatcherConstants.MATCH_OFFLINE_CONTACTS_BY_ACCOUNT:
            case Z7UriMatcherConstants.MATCH_CONTACTS_BULK:
                return "vnd.android.cursor.dir/im-contacts";

            case Z7UriMatcherConstants.MATCH_CONTACT:
                return "vnd.android.cursor.item/im-contacts";

            case Z7UriMatcherConstants.MATCH_CONTACTLISTS:
            case Z7UriMatcherConstants.MATCH_CONTACTLISTS_BY_ACCOUNT:
                return "vnd.android.cursor.dir/im-contactLists";
                
            case Z7UriMatcherConstants.MATCH_CONTACTLIST:
                return "vnd.android.cursor.item/im-contactLists";

            case Z7UriMatcherConstants.MATCH_BLOCKEDLIST:
            case Z7UriMatcherConstants.MATCH_BLOCKEDLIST_BY_ACCOUNT:
                return "vnd.android.cursor.dir/im-blockedList";

            case Z7UriMatcherConstants.MATCH_PRESENCE:
            case Z7UriMatcherConstants.MATCH_PRESENCE_BULK:
                return "vnd.android.cursor.dir/im-presence";

            case Z7UriMatcherConstants.MATCH_MESSAGES:
            case Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT:
                return "vnd.android.cursor.dir/im-messages";
                
            case Z7UriMatcherConstants.MATCH_MESSAGE:
                return "vnd.android.cursor.item/im-messages";

            case Z7UriMatcherConstants.MATCH_AVATARS:
                return "vnd.android.cursor.dir/im-avatars";
                
            case Z7UriMatcherConstants.MATCH_AVATAR:
                return "vnd.android.cursor.item/im-avatars";

            case Z7UriMatcherConstants.MATCH_CHATS:
                return "vnd.android.cursor.dir/im-chats";

            case Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID:
            case Z7UriMatcherConstants.MATCH_CHATS_ID:
                return "vnd.android.cursor.item/im-chats";

            case Z7UriMatcherConstants.MATCH_INVITATIONS:
                return "vnd.android.cursor.dir/im-invitations";
            case Z7UriMatcherConstants.MATCH_INVITATION:
                return "vnd.android.cursor.item/im-invitations";
                
            case Z7UriMatcherConstants.MATCH_SEARCH:
            case Z7UriMatcherConstants.MATCH_SETTINGS:
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION:
            case Z7UriMatcherConstants.MATCH_FIELD_MAP:
                return "vnd.android.cursor.dir/vnd.seven.email";

            case Z7UriMatcherConstants.MATCH_SEARCH_ID:
            case Z7UriMatcherConstants.MATCH_SETTINGS_ID:
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION_ID:
                return "vnd.android.cursor.item/vnd.seven.email";

            case Z7UriMatcherConstants.MATCH_EAS_MAP_KEY:
                return "vnd.android.cursor.item/vnd.seven.easkeymap";

            case Z7UriMatcherConstants.MATCH_SEARCH_EMAILS:
                return "vnd.android.cursor.dir/vnd.seven.search_emails";
            case Z7UriMatcherConstants.MATCH_SEARCH_EMAILS_ITEM:
                return "vnd.android.cursor.item/vnd.seven.search_emails";
                
            default:
                // Any other match throws IllegalArgumentException.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts a record into the database, inside a transaction unless a batch
     * is being applied.
     * @return The URI of the inserted record, or null.
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        SQLiteDatabase main;
        main = mOpenHelper.getWritableDatabase();

        boolean bApplyingBatch = applyingBatch();
        Uri result = null;
        // Outside a batch the insert gets its own transaction, which commits only if
        // insertInTransaction returns without throwing. Inside applyBatch it joins the batch
        // transaction, which commits or rolls back with the other operations.
        if (!bApplyingBatch) {
            main.beginTransaction();
            try {
                result = insertInTransaction(url, initialValues, main);
                main.setTransactionSuccessful();
            } finally {
               main.endTransaction();
            }
        } else {
            result = insertInTransaction(url, initialValues, main);
        }
        // Notifications go out only when there is a URI to return: the request URI without a
        // network sync, plus its count URI from notifyCountChange. During a batch both are queued
        // instead.
        if (result != null) {
            notifyChange(url, false);
            notifyCountChange(url);
        }
        
        return result;
    }
    
    private void notifyCountChange (Uri uri) {
        if (uri != null) {
            Uri newUri = uri.buildUpon().path("count" + uri.getPath()).build();
            notifyChange(newUri, false);
        }
    }

    /**
     * Runs inside whichever transaction the caller opened. A handler receives the caller's values
     * after its write-permission check. The built-in tables receive flatV, a copy, so added
     * timestamps and URL values do not change the caller's ContentValues; null values are treated
     * as an empty set.
     */
    private Uri insertInTransaction(Uri uri, ContentValues values, SQLiteDatabase mainDb) {
        ContentValues flatV;
        if (values == null)
            flatV = new ContentValues();
        else
            flatV = new ContentValues(values);
        ContentOperationHandler op = mOperationHandlerFactory
                .getContentOperationHandler(uri);
        
        Uri ret = null;
        if (op != null) {
            op.assertWritePermission();
            ret = op.insert(mainDb, uri, values);
        } else {            
            int match;
            match = mUriMatcher.match(uri);

            // Check by uri
            switch (match) {
                // For the three settings-style tables, created and modified are set to one shared
                // now when the caller left them out, so a new row starts with equal created and
                // modified times.
                case Z7UriMatcherConstants.MATCH_SEARCH:
                case Z7UriMatcherConstants.MATCH_SETTINGS:
                case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION: {
                    Long now = System.currentTimeMillis();
                    if (!flatV.containsKey("created"))
                        flatV.put("created", now);
                    if (!flatV.containsKey("modified"))
                        flatV.put("modified", now);

                    // body is the null-column hack, which lets an empty ContentValues still insert
                    // a row. insert returns -1 on failure, so only a positive row id yields a URI.
                    // Otherwise the method returns null and insert sends no notification.
                    long rowId = mainDb.insert(getTableName(uri), "body", flatV);
                    if (rowId > 0) {
                        ret = ContentUris.withAppendedId(uri, rowId);
                    }
                    break;
                }
                default:
                    // Every other match goes to insertInternal, which throws
                    // UnsupportedOperationException for URIs it cannot insert into.
                    ret = insertInternal(uri, flatV);
            }
        }
        
        return ret;
    }

    private File getResourceFile(String mimeType) throws IOException {
        File resDir = getContext().getDir(RESOURCE_DIR_NAME, Context.MODE_PRIVATE);

        File file = new File(resDir, mimeType);

        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }
    
    /**
     * Inserts into the IM tables and the key-map and email-search tables by match code. By-account
     * and by-contact URIs first copy their trailing path values into the row, then fall through to
     * the plain table insert. After a successful insert it also notifies one general content URI
     * chosen by flags, requesting a network sync.
     */
    private Uri insertInternal(Uri url, ContentValues initialValues) {
        long rowID;

        // IM
        Uri insertedUrl = null;
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        boolean notifyContactContentUri = false;
        boolean notifyContactListContentUri = false;
        boolean notifyMessagesContentUri = false;
        
        int match = mUriMatcher.match(url);
        Log.v(TAG, "insert to " + url + ", match " + match);
        switch (match) {
            // Example: an insert at a contacts-by-account URI ending in 4 adds account=4 to the
            // row. It throws if the caller already set account.
            case Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT:
                appendValuesFromUrl(initialValues, url, "account");
                // fall through
            case Z7UriMatcherConstants.MATCH_CONTACTS:
            case Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE: {
                rowID = db.insert("contacts", "username", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Contacts.CONTENT_URI + "/" + rowID);
                }
                notifyContactContentUri = true;
                break;
            }

            case Z7UriMatcherConstants.MATCH_CONTACTLISTS_BY_ACCOUNT:
                appendValuesFromUrl(initialValues, url, "account");
                // fall through
            case Z7UriMatcherConstants.MATCH_CONTACTLISTS: {
                rowID = db.insert("contactList", "name", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.ContactList.CONTENT_URI + "/" + rowID);
                }
                notifyContactListContentUri = true;
                break;
            }

            case Z7UriMatcherConstants.MATCH_BLOCKEDLIST_BY_ACCOUNT:
                appendValuesFromUrl(initialValues, url, "account");
                // fall through
            case Z7UriMatcherConstants.MATCH_BLOCKEDLIST: {
                rowID = db.insert("blockedList", "username", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.BlockedList.CONTENT_URI + "/" + rowID);
                }
                break;
            }

            case Z7UriMatcherConstants.MATCH_PRESENCE: {
                // Presence uses replace, an INSERT OR REPLACE, so a row that conflicts on a unique
                // constraint is replaced instead of rejected. It returns the new row id, or -1 on
                // failure.
                rowID = db.replace("presence", null, initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Presence.CONTENT_URI + "/" + rowID);
                }
                notifyContactContentUri = true;
                break;
            }

            // Only the by-contact form sets the messages notification flag. A plain messages
            // insert sends only the notification from insert.
            case Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT:
                appendValuesFromUrl(initialValues, url, "account", "contact");
                notifyMessagesContentUri = true;
                // fall through
            case Z7UriMatcherConstants.MATCH_MESSAGES: {
                rowID = db.insert("messages", "contact", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Messages.CONTENT_URI + "/" + rowID);
                }
                break;
            }         
            
            case Z7UriMatcherConstants.MATCH_AVATAR_BY_ACCOUNT:
                appendValuesFromUrl(initialValues, url, "account_id");
                // fall through
            case Z7UriMatcherConstants.MATCH_AVATARS: {
                rowID = db.replace("avatars", "contact", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Avatars.CONTENT_URI + "/" + rowID);
                }
                break;
            }

            case Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID:
                appendValuesFromUrl(initialValues, url, "contact_id");
                // fall through
            case Z7UriMatcherConstants.MATCH_CHATS: {
                // shortcut is set to -1 on every chat insert, replacing any value the caller
                // passed.
                initialValues.put("shortcut", -1);
                rowID = db.replace("chats", "contact_id", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Chats.CONTENT_URI + "/" + rowID);
                }
                notifyContactContentUri = true;
                break;
            }
            
            case Z7UriMatcherConstants.MATCH_INVITATIONS: {
                // Invitations pass no null-column hack, so an empty ContentValues makes the insert
                // fail and return no URI.
                rowID = db.insert("invitations", null, initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Invitation.CONTENT_URI + "/" + rowID);
                }
                break;
            }
            
            // For this table and the email-search table, the returned URI is the request URI with
            // the row id appended, not a fixed content URI.
            case Z7UriMatcherConstants.MATCH_EAS_MAP_KEY: {
                rowID = db.insert(getTableName(url), "server_key", initialValues);
                if (rowID > 0) {
                    insertedUrl = ContentUris.withAppendedId(url, rowID);
                }
                break;
            }

            case Z7UriMatcherConstants.MATCH_SEARCH_EMAILS: {
                String table = getTableName(url);
                rowID = db.insert(table, null, initialValues);
                if (rowID > 0) {
                    insertedUrl = ContentUris.withAppendedId(url, rowID);
                }
                break;
            }
            
            default:
                // Unsupported matches throw. The insert wrapper never marks its transaction
                // successful in that case, so its transaction rolls back.
                throw new UnsupportedOperationException("Cannot insert into URL: " + url);
        }
        
        
        // The flags are checked in order and a later one would win, but each case sets at most
        // one. Cases that set none, such as the blocked list and avatars, leave uri null, and
        // notifyChange then does nothing.
        if (insertedUrl != null) {
            Uri uri = null;
            if (notifyContactContentUri) {
                uri = Z7ImContent.Contacts.CONTENT_URI;
            }
            
            if (notifyContactListContentUri) {
                uri = Z7ImContent.ContactList.CONTENT_URI;
            }
            
            if (notifyMessagesContentUri) {
                uri = Z7ImContent.Messages.CONTENT_URI;
            }
            notifyChange(uri);
        }
        return insertedUrl;
    }

    /**
     * Copies the last N path segments, URL-decoded, into the named columns in order, where N is
     * the number of names. The path must have more than N segments, so at least one segment comes
     * before them. Example: segments messages, 4, bob%40x with names account and contact give
     * account=4 and contact=bob@x. A name that is already present in values throws instead of
     * being overwritten.
     */
    private void appendValuesFromUrl(ContentValues values, Uri url, String ... projection) {
        if (url.getPathSegments().size() <= projection.length) {
            throw new IllegalArgumentException("Not enough values in url");
        }

        for (int i = 0; i < projection.length; i++) {
            if (values.containsKey(projection[i])) {
                throw new UnsupportedOperationException( "Cannot override the value for " + projection[i]);
            }
            values.put(projection[i], decodeURLSegment(url.getPathSegments().get(url.getPathSegments().size() - projection.length + i)));
        }
    }


    /**
     * Wraps deleteInTransaction in its own transaction unless a batch is running, as insert does.
     * Only a positive count sends the request-URI notification, without sync, and the count URI.
     */
    @Override
    public final int delete(Uri url, String where, String[] whereArgs) {
        
        boolean bApplyingBatch = applyingBatch();
        int result = 0;
        if (!bApplyingBatch) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                result = deleteInTransaction(url, where, whereArgs);
                db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }
        } else {
            result = deleteInTransaction(url, where, whereArgs);
        }
        if (result > 0) {
            notifyChange(url, false);
            notifyCountChange(url);
        }
        
        return result;
    }
    
    /**
     * Builds the DELETE for the IM tables from the match code. The caller's where is
     * parenthesised, URI conditions are ANDed on, and a single-row parameter is added last as
     * column=param, with column defaulting to _id. whereArgs bind only to ? marks in the caller's
     * where, because URI values are inlined as quoted literals.
     */
    private int deleteInTransaction(Uri url, String where,
            String[] whereArgs) {

        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentOperationHandler op = mOperationHandlerFactory
               .getContentOperationHandler(url);

        if (op != null) {
            op.assertWritePermission();
            count = op.delete(db, url, where, whereArgs);
        } else {
            String table;

            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(where)) {
                sb.append("(").append(where).append(")");
            }
            String column = "_id";
            String param = null;
            
            boolean contactTableSingleDeletion = false;
            boolean notifyMessagesContentUri = false;
            boolean notifyContactListContentUri = false;
            boolean backfillQuickSwitchSlots = false;
            int match = mUriMatcher.match(url);
            switch (match) {
                case Z7UriMatcherConstants.MATCH_CONTACTS:
                case Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE: {
                    contactTableSingleDeletion = true;
                    table = "contacts";
                    break;
                }                
                // Deletes by account take the account from path segment 2.
                case Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT: {
                    contactTableSingleDeletion = true;
                    table = "contacts";
                    appendWhere(sb, "account", "=", url.getPathSegments().get(2));
                    break;
                }  
                // The _id from segment 1 becomes param and is added after the switch as a quoted
                // _id condition.
                case Z7UriMatcherConstants.MATCH_CONTACT: {
                    contactTableSingleDeletion = true;
                    table = "contacts";
                    param = url.getPathSegments().get(1);
                    try {
                        Long.parseLong(param);
                    } catch (NumberFormatException ex) {
                        // a non-numeric id is still used as given
                    }
                    break;
                }
                case Z7UriMatcherConstants.MATCH_CONTACTLISTS_BY_ACCOUNT:
                    appendWhere(sb, "account", "=", url.getPathSegments().get(2));
                    // fall through
                case Z7UriMatcherConstants.MATCH_CONTACTLISTS: {
                    table = "contactList";
                    notifyContactListContentUri = true;
                    break;
                }
                case Z7UriMatcherConstants.MATCH_CONTACTLIST: {
                    table = "contactList";
                    param = url.getPathSegments().get(1);
                    break;
                }
                case Z7UriMatcherConstants.MATCH_BLOCKEDLIST: {
                    table = "blockedList";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_BLOCKEDLIST_BY_ACCOUNT: {
                    table = "blockedList";
                    appendWhere(sb, "account", "=", url.getPathSegments().get(1));
                    break;
                } 
                case Z7UriMatcherConstants.MATCH_PRESENCE: {
                    table = "presence";
                    break;
                }                
                // Presence rows for one account, matched on the last path segment escaped with
                // sqlEscapeString. With a caller where this gives (x) AND account_id='4'.
                case Z7UriMatcherConstants.MATCH_PRESENCE_BY_ACCOUNT: {
                    table = "presence";
                    if (sb.length() > 0) {
                        sb.append(" AND ");
                    }
                    sb.append("account_id");
                    sb.append("=");
                    sb.append(DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
                    Log.d(TAG, "deleteInternal (MATCH_PRESENCE_BY_ACCOUNT): sel => " + sb.toString());
                    break;
                }
                case Z7UriMatcherConstants.MATCH_MESSAGES: {
                    table = "messages";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT: {
                    table = "messages";
                    appendWhere(sb, "account", "=", url.getPathSegments().get(1));
                    appendWhere(sb, "contact", "=", decodeURLSegment(url.getPathSegments().get(2)));
                    notifyMessagesContentUri = true;
                    break;
                }
                case Z7UriMatcherConstants.MATCH_MESSAGE: {
                    table = "messages";
                    param = url.getPathSegments().get(1);
                    notifyMessagesContentUri = true;
                    break;
                }
                case Z7UriMatcherConstants.MATCH_AVATARS: {
                    table = "avatars";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_AVATAR: {
                    table = "avatars";
                    param = url.getPathSegments().get(1);
                    break;
                }
                // Avatars by account use the column override, so segment 2 is matched against
                // account_id instead of _id.
                case Z7UriMatcherConstants.MATCH_AVATAR_BY_ACCOUNT: {
                    table = "avatars";
                    param = url.getPathSegments().get(2);
                    column = "account_id";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_CHATS: {
                    table = "chats";
                    backfillQuickSwitchSlots = true;
                    break;
                }
                // Chats are selected through their contact. The subquery keeps chats whose
                // contact_id belongs to a contact of the account in the last path segment, for
                // example contact_id in (select _id from contacts where account='4').
                case Z7UriMatcherConstants.MATCH_CHATS_BY_ACCOUNT: {
                    table = "chats";
                    if (sb.length() > 0) {
                        sb.append(" AND ");
                    }
                    sb.append("contact_id");
                    sb.append(" in (select ");
                    sb.append("_id");
                    sb.append(" from ");
                    sb.append("contacts");
                    sb.append(" where ");
                    sb.append("account");
                    sb.append("=");
                    sb.append(DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
                    sb.append(")");
                    Log.d(TAG, "deleteInternal (MATCH_CHATS_BY_ACCOUNT): sel => " + sb.toString());
                    break;
                }
                // Deletes the chat of the contact whose id is in segment 1, matched on contact_id.
                case Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID: {
                    table = "chats";
                    param = url.getPathSegments().get(1);
                    column = "contact_id";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_INVITATIONS: {
                    table = "invitations";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_INVITATION: {
                    table = "invitations";
                    param = url.getPathSegments().get(1);
                    break;
                }
                case Z7UriMatcherConstants.MATCH_EAS_MAP_KEY: {
                    table = "easkeymap";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_SEARCH_EMAILS:
                    table = "search_emails";
                    break;
                default:
                    // Other matches, including unknown ones, go to deleteEmail with the caller's
                    // original where, leaving aside anything built here. deleteEmail throws for
                    // URIs getTableName does not know.
                    return deleteEmail(url, where, whereArgs);
            }

            // Added after the switch so the parameter condition always comes last, as in (x) AND
            // _id='9'.
            if (param != null) {
                appendWhere(sb, column, "=", param);
            }
            Log.d(TAG, "delete from " + table + " WHERE  " + sb);
            // db.delete returns the number of rows removed. An empty where string deletes every
            // row, so a list URI with no selection clears the whole table.
            count = db.delete(table, sb.toString(), whereArgs);
            
            if (contactTableSingleDeletion && count > 0) {
                Log.w(TAG, "missing, though if this is only in memory, can live without for now.");
            }

            if (count > 0) {
                // Chat, presence and barebone contact deletions notify the general contacts URI.
                // Otherwise, message deletions by contact or id notify the messages URI, and
                // contact-list deletions notify the contact-list URI. Any other match leaves
                // notifyUri null, so only delete's own notification goes out.
                Uri notifyUri = null;
                if (match == Z7UriMatcherConstants.MATCH_CHATS
                         || match == Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID
                         || match == Z7UriMatcherConstants.MATCH_PRESENCE
                         || match == Z7UriMatcherConstants.MATCH_PRESENCE_ID
                         || match == Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE) {
                    notifyUri = Z7ImContent.Contacts.CONTENT_URI;
                } else if (notifyMessagesContentUri) {
                    notifyUri = Z7ImContent.Messages.CONTENT_URI;
                } else if (notifyContactListContentUri) {
                    notifyUri = Z7ImContent.ContactList.CONTENT_URI;
                }

                if (backfillQuickSwitchSlots) {
                    Log.w(TAG, "quick switch not implemented.");
                }
                notifyChange(notifyUri);
            }
        }
          
        return count;
    }

    /**
     * Fallback delete for matches that getTableName accepts. List URIs use the caller's where as
     * given. The others take the record id from segment 1 and AND the caller's where onto an
     * escaped _id test, for example _id='5' AND (x). When rows are removed, listeners of the
     * request URI are notified straight through the resolver, even inside applyBatch, because
     * notifyChange is not used.
     */
    public int deleteEmail(Uri url, String where, String[] whereArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // getTableName runs before the switch, so an unknown URI throws IllegalArgumentException
        // before anything is deleted.
        String table = getTableName(url);
        int count = 0;
        int match = mUriMatcher.match(url);
        switch (match) {
            case Z7UriMatcherConstants.MATCH_SEARCH:
            case Z7UriMatcherConstants.MATCH_SETTINGS:
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION:
                count = db.delete(table, where, whereArgs);
                break;

            default: {
                // A URI with only one path segment throws IndexOutOfBoundsException here.
                String recordId = url.getPathSegments().get(1);
                count = db.delete(table, "_id="
                        + DatabaseUtils.sqlEscapeString(recordId)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            }
        }
        // notify all listeners of removed records
        if (0 != count) {
            Log.v(TAG, "notify " + url + " of removed records:" + count);
            getContext().getContentResolver().notifyChange(url, null);
        }
        return count;
    }

    private String buildPreferenceWhereClause(Uri url, String where) {
        List<String> pathSegments = url.getPathSegments();
        String category = null;
        String key = null;
        if (pathSegments.size() > 2) {
            key = pathSegments.get(2);
        }
        if (pathSegments.size() > 1) {
            category = pathSegments.get(1);
        }

        WhereBuilder whereBuilder = new WhereBuilder();
        if (!TextUtils.isEmpty(where)) {
            whereBuilder.addCondition(where);
        }

        if (!TextUtils.isEmpty(key)) {
            whereBuilder.addCondition("key=" + DatabaseUtils.sqlEscapeString(key));
        }

        if (!TextUtils.isEmpty(category)) {
            whereBuilder.addCondition("category=" + DatabaseUtils.sqlEscapeString(category));
        }

        return whereBuilder.selection();
    }

    /**
     * Same transaction and batch handling as insert and delete. A positive count notifies the
     * request URI without sync, but no count URI is notified for updates.
     */
    @Override
    public final int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {

        int result = 0;
        boolean bApplyingBatch = applyingBatch();
        if (!bApplyingBatch) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                result = updateInTransaction(url, values, where, whereArgs);
                db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }
        } else {
            result = updateInTransaction(url, values, where, whereArgs);
        }

        if (result > 0) {
            notifyChange(url, false);
        }

        return result;
    }
    
    /**
     * Fallback update for matches that getTableName accepts. List-style matches, including the key
     * map and email search, use the caller's where directly. The rest need an id in segment 1 and
     * AND the caller's where onto an escaped _id test. The request URI is notified through the
     * resolver after every call, even when no row changed, and this notification is not queued
     * during a batch.
     */
    public int updateEmail(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table = getTableName(url);

        switch (mUriMatcher.match(url)) {
            case Z7UriMatcherConstants.MATCH_SEARCH:
            case Z7UriMatcherConstants.MATCH_SETTINGS:
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION:
            case Z7UriMatcherConstants.MATCH_EAS_MAP_KEY:
            case Z7UriMatcherConstants.MATCH_SEARCH_EMAILS:
                count = db.update(table, values, where, whereArgs);
            break;
            default:
                String idString = url.getPathSegments().get(1);
                
                count = db.update(table, values, "_id="+DatabaseUtils.sqlEscapeString(idString)+(!TextUtils
                        .isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);

                break;
        }
        Log.v(TAG, "Notifying update with URI:" + url);
        getContext().getContentResolver().notifyChange(url, null);
        
        return count;
    }
    

    /**
     * Update counterpart of deleteInTransaction. Handler URIs are passed to the handler after its
     * write-permission check, IM matches build their WHERE here, and everything else goes to
     * updateEmail. column stays null unless a case names account, contact_id or account_id, and
     * then defaults to _id.
     */
    private int updateInTransaction(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        int count = 0;

        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        String column;
        ContentOperationHandler op = mOperationHandlerFactory
                .getContentOperationHandler(uri);
        if (op != null) {
            op.assertWritePermission();
            count = op.update(database, uri, values, where, whereArgs);
        } else {
            String table = "";
            column = null;
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(where)) {
                sb.append("(").append(where).append(")");
            }
            String param = null;

            boolean notifyMessagesContentUri = false;
            boolean notifyContactListContentUri = false;
            
            int match = mUriMatcher.match(uri);
            switch (match) {
                case Z7UriMatcherConstants.MATCH_CONTACTS:
                case Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE: {
                    table = "contacts";
                    break;
                }
                // By-account contact updates match account against segment 2.
                case Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT: {
                    table = "contacts";
                    param = uri.getPathSegments().get(2);
                    column = "account";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_CONTACT: {
                    table = "contacts";
                    param = uri.getPathSegments().get(1);
                    break;
                }
                case Z7UriMatcherConstants.MATCH_CONTACTLIST: {
                    table = "contactList";
                    param = uri.getPathSegments().get(1);
                    notifyContactListContentUri = true;
                    break;
                }
                case Z7UriMatcherConstants.MATCH_PRESENCE: {
                    table = "presence";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_MESSAGES: {
                    table = "messages";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT: {
                    table = "messages";
                    appendWhere(sb, "account", "=", uri.getPathSegments().get(1));
                    appendWhere(sb, "contact", "=", decodeURLSegment(uri.getPathSegments().get(2)));
                    notifyMessagesContentUri = true;
                    break;
                }
                case Z7UriMatcherConstants.MATCH_MESSAGE: {
                    table = "messages";
                    param = uri.getPathSegments().get(1);
                    notifyMessagesContentUri = true;
                    break;
                }
                case Z7UriMatcherConstants.MATCH_AVATARS: {
                    table = "avatars";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_AVATAR: {
                    table = "avatars";
                    param = uri.getPathSegments().get(1);
                    break;
                }
                case Z7UriMatcherConstants.MATCH_AVATAR_BY_ACCOUNT: {
                    table = "avatars";
                    param = uri.getPathSegments().get(2);
                    column = "account_id";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_CHATS: {
                    table = "chats";
                    break;
                }
                case Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID: {
                    table = "chats";
                    param = uri.getPathSegments().get(1);
                    column = "contact_id";
                    break;
                }
                // Only single invitations are handled here. The invitations list URI is not in
                // this switch, so it goes to updateEmail, where getTableName rejects it.
                case Z7UriMatcherConstants.MATCH_INVITATION: {
                    table = "invitations";
                    param = uri.getPathSegments().get(1);
                    break;
                }
                case Z7UriMatcherConstants.MATCH_EAS_MAP_KEY: {
                    table = "easkeymap";
                    break;
                }
                
                default:
                    return updateEmail(uri, values, where, whereArgs);
            }

            if (column == null) {
                column = "_id";
            }
            if (param != null) {
                appendWhere(sb, column, "=", param);
            }

            Log.d(TAG, "update " + uri + " WHERE " + sb);
            // An empty where string updates every row, so a list URI with no selection changes the
            // whole table.
            count = database.update(table, values, sb.toString(),whereArgs);
            if (count > 0) {
                // Follows the delete rules: contact-related matches notify the contacts URI first,
                // then message updates notify the messages URI, then contact-list updates notify
                // the contact-list URI.
                Uri notifyUri = null;
                if (match == Z7UriMatcherConstants.MATCH_CHATS
                        || match == Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID
                        || match == Z7UriMatcherConstants.MATCH_PRESENCE
                        || match == Z7UriMatcherConstants.MATCH_PRESENCE_ID
                        || match == Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE) {
                    notifyUri = Z7ImContent.Contacts.CONTENT_URI;
                } else if (notifyMessagesContentUri) {
                    Log.d(TAG, "notify change for " + Z7ImContent.Messages.CONTENT_URI);
                    notifyUri = Z7ImContent.Messages.CONTENT_URI;
                } else if (notifyContactListContentUri) {
                    notifyUri = Z7ImContent.ContactList.CONTENT_URI;
                }
                
                notifyChange(notifyUri);
            }
        }

        return count;
    }

    /**
     * Runs all operations in one transaction on the calling thread. While the thread-local flag is
     * set, the insert, update and delete calls made by each operation join this transaction and
     * queue their notifications. Earlier results are passed to each apply call so back-references
     * can resolve. If an operation throws, setTransactionSuccessful is never reached,
     * endTransaction rolls back the uncommitted work, and no queued notifications are sent.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            mApplyingBatch.set(true);
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The first operation never yields. A later one marked yield-allowed lets waiting
                // threads use the database mid-batch. A yield commits the work done so far, so a
                // later failure cannot undo operations from before that point.
                if (i > 0
                        && operations.get(i).isYieldAllowed()) {
                    db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                }
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Notifications are sent after the transaction is marked successful but before
            // endTransaction runs. Queued email URIs also get the processed-emails and folders
            // follow-up here, because notifyChange skips that step during a batch.
            db.setTransactionSuccessful();

            // Once transaction is successful, notify the changed uris.
            ArrayList<Uri> notifyUris = mBatchNotifyUris.get();
            // The list is null when no write in the batch produced a URI to notify.
            if (notifyUris != null) {
                final ContentResolver resolver = this.getContext().getContentResolver();
                for (Uri notifyUri : notifyUris) {
                    resolver.notifyChange(notifyUri, null);
                    int match = mUriMatcher.match(notifyUri);
                    if (match == Z7UriMatcherConstants.MATCH_EMAILS) {
                        notifyEmailsChanged(notifyUri, false);
                    }
                }
            }
            // Clears the queue so the next batch on this thread starts empty.
            mBatchNotifyUris.set(null);
            return results;
        } finally {
            // Cleared in finally so an exception cannot leave the thread in batch mode, where
            // later writes would skip their own transactions.
            mApplyingBatch.set(false);
            db.endTransaction();
        }
    }

    /**
     * @return true if we're currently executing {@link #applyBatch}.
     */
    private boolean applyingBatch() {
        // The ThreadLocal is null on a thread that never set it, so the null check treats such a
        // thread as not running a batch.
        return (mApplyingBatch.get() != null) && mApplyingBatch.get();
    }

    /**
     * Queues a notification URI for this thread's batch and creates the list on first use. A null
     * URI is ignored. A URI already in the list is not added again, so each distinct URI is
     * notified once per batch; Uri equality compares the full string form.
     */
    private void addBatchNotifyUri(Uri uri) {
        if (uri != null) {
            ArrayList<Uri> uris = mBatchNotifyUris.get();
            if (uris == null) {
                uris = new ArrayList<Uri>();
                mBatchNotifyUris.set(uris);
            }
            // Cache uris in ThreadLocal to avoid generating duplicate
            // uris.
            if (!uris.contains(uri)) {
                Log.d(TAG, "add notifyChange uri:" + uri);
                uris.add(uri);
            }
        }
    }
    
    /**
     * Shorthand used for the general content URIs in insertInternal, deleteInTransaction and
     * updateInTransaction. It requests a network sync, unlike the request-URI notifications from
     * insert, update and delete.
     */
    private void notifyChange(Uri uri) {
        notifyChange(uri, true);
    }
    
    /**
     * A null URI does nothing. Outside a batch the resolver is notified at once with the given
     * sync flag. Inside a batch the URI is queued and later sent by applyBatch through the
     * two-argument notifyChange, which requests a sync whatever flag was given here. The email
     * follow-up runs here only outside a batch.
     */
    private void notifyChange(Uri uri, boolean syncToNetwork) {
        if (uri != null) {
            if (applyingBatch()) {
                addBatchNotifyUri(uri);
            } else {
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
            }
            
            if (!applyingBatch()
                    && mUriMatcher.match(uri) == Z7UriMatcherConstants.MATCH_EMAILS) {
                notifyEmailsChanged(uri, syncToNetwork);
            }
        } 
    }
    
    /**
     * Spreads an email change to the processed-emails and folders URIs of the account named by the
     * account_id query parameter. Nothing happens if that parameter is absent or if
     * data_change_is_from_server is true. Example: an emails URI with ?account_id=3 notifies the
     * processed-emails URI and the folders URI, each with /3 appended.
     */
    private void notifyEmailsChanged(Uri uri, boolean syncToNetwork) {
        String accountId = uri.getQueryParameter("account_id");
        if (!TextUtils.isEmpty(accountId)) {
            // Notify the processed emails and folders of the account,
            // unless the change came from the server.
            boolean isFromRemote = getBooleanQueryParameter(uri, 
                    "data_change_is_from_server", false);
            if (!isFromRemote) {
                Uri newUri = Z7Content.Emails.CONTENT_URI_EMAILS_PROCESSED;
                newUri = newUri.buildUpon().appendPath(String.valueOf(accountId)).build();
                getContext().getContentResolver().notifyChange(newUri, null, syncToNetwork);
                
                newUri = Z7Content.Folders.CONTENT_URI_UPDATED_WITH_EMAILS_PROCESSED;
                newUri = newUri.buildUpon().appendPath(String.valueOf(accountId)).build();
                getContext().getContentResolver().notifyChange(newUri, null, syncToNetwork);
            }
        }
    }

    /**
     * Maps a match code to its table for the email-side paths. Unknown matches throw
     * IllegalArgumentException, which is how deleteEmail and updateEmail reject URIs they cannot
     * serve.
     */
    private String getTableName(Uri url) {
        String table = null;
        switch (mUriMatcher.match(url)) {
            case Z7UriMatcherConstants.MATCH_CONTACTS:
            case Z7UriMatcherConstants.MATCH_CONTACT:
                table = "contacts";
                break;
            case Z7UriMatcherConstants.MATCH_SEARCH:
            case Z7UriMatcherConstants.MATCH_SEARCH_ID:
                table = "search";
                break;
            case Z7UriMatcherConstants.MATCH_SETTINGS:
            case Z7UriMatcherConstants.MATCH_SETTINGS_ID:
                table = "settings";
                break;
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION:
            case Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION_ID:
                table = "pending";
                break;
            case Z7UriMatcherConstants.MATCH_EAS_MAP_KEY:
                table = "easkeymap";
                break;
            case Z7UriMatcherConstants.MATCH_SEARCH_EMAILS:
                table = "search_emails";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }
        return table;
    }    
       
    /**
     * URL-decodes a path segment as UTF-8, then turns every space back into a plus sign, because
     * URLDecoder reads + as a space. Example: bob%40x+y decodes to bob@x y and is returned as
     * bob@x+y. A segment containing %20 also ends up with + where the space was.
     */
    private static String decodeURLSegment(String s) {
        try {
            s = URLDecoder.decode(s, "UTF-8").replace(' ', '+');
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }
    
    /**
     * Appends column, operator and value, joined to any earlier conditions with AND.
     * appendValueToSql writes strings and numbers as quoted, escaped SQL literals and Booleans as
     * 1 or 0. So appendWhere(sb, "mode", "!=", 7) after (x) gives (x) AND mode!='7'.
     */
    private static void appendWhere(StringBuilder sb, String column, String condition, Object arg) {
        if (sb.length() > 0) {
           sb.append(" AND ");
        }
        sb.append(column).append(condition);
        if (arg != null) {
            DatabaseUtils.appendValueToSql(sb, arg);
        }
    }

    /**
     * Appends a raw, unescaped condition, ANDed onto any earlier ones. The callers pass only fixed
     * clauses and constants.
     */
    private static void appendWhere(StringBuilder sb, String w) {
        if (sb.length() > 0) {
           sb.append(" AND ");
        }
        sb.append(w);
    }
    
    /**
     * Only URIs whose first path segment is resources can be opened; an empty path throws from
     * path.get(0). openFileHelper calls this provider's query for the _data column, so query's
     * checks apply. It opens the file at that path in the requested mode and throws
     * FileNotFoundException unless exactly one row with a path is found.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException,
            SecurityException {
        List<String> path = uri.getPathSegments();
        if (!"resources".equals(path.get(0))) {
            throw new UnsupportedOperationException("not supported for that URI");
        }
        return openFileHelper(uri, mode);
    }
    
    /**
     * Reads a query parameter as a flag. An absent parameter gives defaultValue. false and 0, in
     * any letter case, give false. Any other value, even an empty one, gives true. Example: FALSE
     * gives false and yes gives true.
     */
    private boolean getBooleanQueryParameter(Uri url, String name, boolean defaultValue) {
        String name1 = url.getQueryParameter(name);
        boolean retValue = defaultValue;
        if (name1 != null) {
            name1 = name1.toLowerCase();
            // Consider "false" and "0" as false; anything else is considered as true.
            retValue = !("false".equals(name1) || "0".equals(name1));
        }
        return retValue; 
    }
}
