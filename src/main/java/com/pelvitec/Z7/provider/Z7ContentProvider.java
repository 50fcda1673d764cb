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

    private static final long    SLEEP_AFTER_YIELD_DELAY = 500;
    
    // Constants used for database access.
    static final String TAG = "Z7ContentProvider";

    private static final String CONTACT_JOIN_PRESENCE_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id)";
    private static final String CONTACT_JOIN_PRESENCE_CHAT_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)";
    private static final String CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id)";
    private static final String CONTACT_JOIN_PRESENCE_CHAT_AVATAR_ACCOUNT_TABLE =
            "contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id) LEFT OUTER JOIN accounts ON (accounts.account_id = contacts.account)";
    private static final String BLOCKEDLIST_JOIN_AVATAR_TABLE =
            "blockedList LEFT OUTER JOIN avatars ON (blockedList.username = avatars.contact AND blockedList.account = avatars.account_id)";
    private static final String BLOCKED_CONTACTS_WHERE_CLAUSE = "(contacts.fromSubscriptionStatus=2)";
    private static final String NON_BLOCKED_CONTACTS_WHERE_CLAUSE = "(fromSubscriptionStatus!=2)";
    private static final String NON_INVITED_CONTACTS_WHERE_CLAUSE = "(fromSubscriptionStatus!=3)";

    private Z7DatabaseHelper mOpenHelper;
    private ClientConfigurationManager mClientConfigurationManager;
    private UriMatcher mUriMatcher;

    private ContentOperationHandlerFactory mOperationHandlerFactory;

    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();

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

    public Z7ContentProvider () {
        this("com.selnorel.Z7.provider.email", DATABASE_NAME,
                DATABASE_VERSION);
    }
    
    @Override
    public boolean onCreate() {
        mOpenHelper = new Z7DatabaseHelper(getContext());
        mClientConfigurationManager = ClientConfigurationManager.get(getContext());
        
        mUriMatcher = new Z7UriMatcher();
        
        mOperationHandlerFactory = new ContentOperationHandlerFactory(getContext(), 
                mUriMatcher, mClientConfigurationManager);
        
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        Z7Logger.i(TAG, "Query: " + uri);
        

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
    
    public Cursor permissionsIgnoringQuery(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentOperationHandler op = mOperationHandlerFactory
                .getContentOperationHandler(uri);
        return op != null ?
                op.query(mOpenHelper.getReadableDatabase(), 
                        uri, projection, 
                        selection, selectionArgs, sortOrder) : 
                            queryIntenal(
                                    uri, projection, selection, 
                                    selectionArgs, sortOrder);
    }

    private Cursor queryIntenal(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        switch (mUriMatcher.match(uri)) {
            case 1032:
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                // fall through
            case 1031:
                qb.setTables("search");
                qb.setProjectionMap(Z7Tables.sSearchProjectionMap);
                break;
            case 1061:
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                // fall through
            case 1060:
                qb.setTables("settings");
                qb.setProjectionMap(Z7Tables.sSettingsProjectionMap);
                break;
            case 1063:
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                // fall through
            case 1062:
                qb.setTables("pending");
                qb.setProjectionMap(Z7Tables.sPendingTransactionProjectionMap);
                break;
            case 1090:
                qb.setTables("fieldmap");
                qb.setProjectionMap(Z7Tables.sFieldMapProjectionMap);
                break;
            case 1230:
                qb.setTables("easkeymap");
                if (sortOrder == null) {
                    sortOrder = "server_key";
                }
            break;
            default:
                return queryInternalIm (
                        uri, projection, selection, 
                        selectionArgs, sortOrder);
        }

        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = getDefaultSortOrder(uri);
        }
        Cursor c = null;
        try {
            c = qb.query(db, projection, selection, selectionArgs, 
                    null, null, sortOrder);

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

    private String getDefaultSortOrder(Uri uri) {
        String orderBy = null;

        switch (mUriMatcher.match(uri)) {
            case 1031:
            case 1032:
                orderBy = "name ASC";
                break;
            case 1060:
            case 1061:
                orderBy = "_id ASC";
                break;
            case 1062:
            case 1063:
                orderBy = "account_id ASC";
                break;
            case 1090:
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
        StringBuilder where = new StringBuilder();
        if (!TextUtils.isEmpty(selection)) {
            where.append("(").append(selection).append(")");
        }
        String groupBy = null;
        String having = null;
        int match = mUriMatcher.match(url);
        Log.d(TAG, "query " + url + ", match " + match +
                ", where " + selection);
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                Log.d(TAG, "     selectionArg: " + arg);
            }
        }
        switch (match) {
            case 18: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                break;
            }
            case 19: {
                qb.setTables(CONTACT_JOIN_PRESENCE_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                break;
            }
            case 20: {
                qb.setTables("contacts");
                break;
            }
            case 21: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_ACCOUNT_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMapWithAccountName);
                appendWhere(where, "chats.last_message_date IS NOT NULL");
                break;
            }
            case 22: {
                buildQueryContactsByAccount(qb, where, url);
                break;
            }   
            case 23: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "chats.last_message_date IS NOT NULL");
                break;
            }   
            case 24: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "chats.last_message_date IS NULL");
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                break;
            }   
            case 25: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "mode", "!=", 7);
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                appendWhere(where, NON_INVITED_CONTACTS_WHERE_CLAUSE);
                break;
            }
            case 26: {
                buildQueryContactsByAccount(qb, where, url);
                appendWhere(where, "mode", "=", 7);
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                appendWhere(where, NON_INVITED_CONTACTS_WHERE_CLAUSE);
                break;
            }
            case 27: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                appendWhere(where, "contacts._id", "=", url.getPathSegments()
                        .get(1));
                break;
            }
            case 30: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                appendWhere(where, "mode", "!=", 7);
                appendWhere(where, "chats.last_message_date IS NULL");
                appendWhere(where, NON_BLOCKED_CONTACTS_WHERE_CLAUSE);
                groupBy = "contactList";
                break;
            }
            case 31: {
                qb.setTables(CONTACT_JOIN_PRESENCE_CHAT_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sContactsProjectionMap);
                appendWhere(where, BLOCKED_CONTACTS_WHERE_CLAUSE);
                break;
            }
            case 33:
                appendWhere(where, "account", "=", url.getPathSegments().get(2));
                // fall through
            case 32: {
                qb.setTables("contactList");
                qb.setProjectionMap(Z7Tables.sContactListProjectionMap);
                break;
            }
            case 34: {
                qb.setTables("contactList");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            case 35: {
                qb.setTables(BLOCKEDLIST_JOIN_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sBlockedListProjectionMap);
                break;
            }
            case 36: {
                qb.setTables(BLOCKEDLIST_JOIN_AVATAR_TABLE);
                qb.setProjectionMap(Z7Tables.sBlockedListProjectionMap);
                appendWhere(where, "account", "=", url.getPathSegments().get(1));
                break;
            }
            case 40: {
                qb.setTables("presence");
                break;
            }
            case 50: {
                qb.setTables("messages");
                break;
            }
            case 51: {
                qb.setTables("messages");
                appendWhere(where, "account", "=", url.getPathSegments().get(1));
                appendWhere(where, "contact", "=", decodeURLSegment(url
                        .getPathSegments().get(2)));
                break;
            }
            case 52: {
                qb.setTables("messages");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            case 60: {
                qb.setTables("avatars");
                break;
            }
            case 62: {
                qb.setTables("avatars");
                appendWhere(where, "account_id", "=", url.getPathSegments().get(2));
                break;
            }
            case 70: {
                qb.setTables("chats");
                break;
            }
            case 72: {
                qb.setTables("chats");
                appendWhere(where, "contact_id", "=", url.getPathSegments().get(1));
                break;
            }
            case 73: {
                qb.setTables("chats");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            case 100:{
                qb.setTables("invitations");
                break;
            }
            case 101:{
                qb.setTables("invitations");
                appendWhere(where, "_id", "=", url.getPathSegments().get(1));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }       
        
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = qb.query(db, projectionIn, where.toString(), 
                    selectionArgs, groupBy, having, sort, null);
            if (cursor != null) {
                switch (match) {
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 30:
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
        ContentOperationHandler opHandler = mOperationHandlerFactory
                .getContentOperationHandler(uri);

        if (opHandler != null) {
            opHandler.assertReadPermission();
            return opHandler.getType(uri);
        }

        int match = mUriMatcher.match(uri);
        switch (match) {
            case 18:
            case 19:
            case 20:
            case 22:
            case 25:
            case 26:
            case 28:
                return "vnd.android.cursor.dir/im-contacts";

            case 27:
                return "vnd.android.cursor.item/im-contacts";

            case 32:
            case 33:
                return "vnd.android.cursor.dir/im-contactLists";
                
            case 34:
                return "vnd.android.cursor.item/im-contactLists";

            case 35:
            case 36:
                return "vnd.android.cursor.dir/im-blockedList";

            case 40:
            case 44:
                return "vnd.android.cursor.dir/im-presence";

            case 50:
            case 51:
                return "vnd.android.cursor.dir/im-messages";
                
            case 52:
                return "vnd.android.cursor.item/im-messages";

            case 60:
                return "vnd.android.cursor.dir/im-avatars";
                
            case 61:
                return "vnd.android.cursor.item/im-avatars";

            case 70:
                return "vnd.android.cursor.dir/im-chats";

            case 72:
            case 73:
                return "vnd.android.cursor.item/im-chats";

            case 100:
                return "vnd.android.cursor.dir/im-invitations";
            case 101:
                return "vnd.android.cursor.item/im-invitations";
                
            case 1031:
            case 1060:
            case 1062:
            case 1090:
                return "vnd.android.cursor.dir/vnd.seven.email";

            case 1032:
            case 1061:
            case 1063:
                return "vnd.android.cursor.item/vnd.seven.email";

            case 1230:
                return "vnd.android.cursor.item/vnd.seven.easkeymap";

            case 1300:
                return "vnd.android.cursor.dir/vnd.seven.search_emails";
            case 1304:
                return "vnd.android.cursor.item/vnd.seven.search_emails";
                
            default:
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
                case 1031:
                case 1060:
                case 1062: {
                    Long now = System.currentTimeMillis();
                    if (!flatV.containsKey("created"))
                        flatV.put("created", now);
                    if (!flatV.containsKey("modified"))
                        flatV.put("modified", now);

                    long rowId = mainDb.insert(getTableName(uri), "body", flatV);
                    if (rowId > 0) {
                        ret = ContentUris.withAppendedId(uri, rowId);
                    }
                    break;
                }
                default:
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
            case 22:
                appendValuesFromUrl(initialValues, url, "account", "account");
                // fall through
            case 18:
            case 20: {
                rowID = db.insert("contacts", "username", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Contacts.CONTENT_URI + "/" + rowID);
                }
                notifyContactContentUri = true;
                break;
            }

            case 33:
                appendValuesFromUrl(initialValues, url, "account");
                // fall through
            case 32: {
                rowID = db.insert("contactList", "name", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.ContactList.CONTENT_URI + "/" + rowID);
                }
                notifyContactListContentUri = true;
                break;
            }

            case 36:
                appendValuesFromUrl(initialValues, url, "account");
                // fall through
            case 35: {
                rowID = db.insert("blockedList", "username", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.BlockedList.CONTENT_URI + "/" + rowID);
                }
                break;
            }

            case 40: {
                rowID = db.replace("presence", null, initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Presence.CONTENT_URI + "/" + rowID);
                }
                notifyContactContentUri = true;
                break;
            }

            case 51:
                appendValuesFromUrl(initialValues, url, "account", "contact");
                notifyMessagesContentUri = true;
                // fall through
            case 50: {
                rowID = db.insert("messages", "contact", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Messages.CONTENT_URI + "/" + rowID);
                }
                break;
            }         
            
            case 62:
                appendValuesFromUrl(initialValues, url, "account_id");
                // fall through
            case 60: {
                rowID = db.replace("avatars", "contact", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Avatars.CONTENT_URI + "/" + rowID);
                }
                break;
            }

            case 72:
                appendValuesFromUrl(initialValues, url, "contact_id");
                // fall through
            case 70: {
                initialValues.put("shortcut", -1);
                rowID = db.replace("chats", "contact_id", initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Chats.CONTENT_URI + "/" + rowID);
                }
                notifyContactContentUri = true;
                break;
            }
            
            case 100: {
                rowID = db.insert("invitations", null, initialValues);
                if (rowID > 0) {
                    insertedUrl = Uri.parse(Z7ImContent.Invitation.CONTENT_URI + "/" + rowID);
                }
                break;
            }
            
            case 1230: {
                rowID = db.insert(getTableName(url), "server_key", initialValues);
                if (rowID > 0) {
                    insertedUrl = ContentUris.withAppendedId(url, rowID);
                }
                break;
            }

            case 1300: {
                String table = getTableName(url);
                db.insert(table, null, initialValues);
                break;
            }
            
            default:
                throw new UnsupportedOperationException("Cannot insert into URL: " + url);
        }
        
        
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

    private void appendValuesFromUrl(ContentValues values, Uri url, String ... projection) {
        if (url.getPathSegments().size() <= projection.length) {
            throw new IllegalArgumentException("Not enough values in url");
        }

        for (int i = 0; i < projection.length; i++) {
            if (values.containsKey(projection[i])) {
                throw new UnsupportedOperationException( "Cannot override the value for " + projection[i]);
            }
            values.put(projection[i], decodeURLSegment(url.getPathSegments().get(i + 1)));
        }
    }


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
                case 18:
                case 20: {
                    contactTableSingleDeletion = true;
                    table = "contacts";
                    break;
                }                
                case 22: {
                    contactTableSingleDeletion = true;
                    table = "contacts";
                    appendWhere(sb, "account", "=", url.getPathSegments().get(2));
                    break;
                }  
                case 27: {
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
                case 33:
                    appendWhere(sb, "account", "=", url.getPathSegments().get(2));
                    // fall through
                case 32: {
                    table = "contactList";
                    notifyContactListContentUri = true;
                    break;
                }
                case 34: {
                    table = "contactList";
                    param = url.getPathSegments().get(1);
                    break;
                }
                case 35: {
                    table = "blockedList";
                    break;
                }
                case 36: {
                    table = "blockedList";
                    appendWhere(sb, "account", "=", url.getPathSegments().get(1));
                    break;
                } 
                case 40: {
                    table = "presence";
                    break;
                }                
                case 42: {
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
                case 50: {
                    table = "messages";
                    break;
                }
                case 51: {
                    table = "messages";
                    appendWhere(sb, "account", "=", url.getPathSegments().get(1));
                    appendWhere(sb, "contact", "=", decodeURLSegment(url.getPathSegments().get(2)));
                    notifyMessagesContentUri = true;
                    break;
                }
                case 52: {
                    table = "messages";
                    param = url.getPathSegments().get(1);
                    notifyMessagesContentUri = true;
                    break;
                }
                case 60: {
                    table = "avatars";
                    break;
                }
                case 61: {
                    table = "avatars";
                    param = url.getPathSegments().get(1);
                    break;
                }
                case 62: {
                    table = "avatars";
                    param = url.getPathSegments().get(2);
                    column = "account_id";
                    break;
                }
                case 70: {
                    table = "chats";
                    backfillQuickSwitchSlots = true;
                    break;
                }
                case 71: {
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
                case 72: {
                    table = "chats";
                    param = url.getPathSegments().get(1);
                    column = "contact_id";
                    break;
                }
                case 100: {
                    table = "invitations";
                    break;
                }
                case 101: {
                    table = "invitations";
                    param = url.getPathSegments().get(1);
                    break;
                }
                case 1230: {
                    table = "easkeymap";
                    break;
                }
                case 1300:
                    table = "search_emails";
                    break;
                default:
                    return deleteEmail(url, where, whereArgs);
            }

            if (param != null) {
                appendWhere(sb, column, "=", param);
            }
            Log.d(TAG, "delete from " + table + " WHERE  " + sb);
            count = db.delete(table, sb.toString(), whereArgs);
            
            if (contactTableSingleDeletion && count > 0) {
                Log.w(TAG, "missing, though if this is only in memory, can live without for now.");
            }

            if (count > 0) {
                Uri notifyUri = null;
                if (match == 70
                         || match == 72
                         || match == 40
                         || match == 41
                         || match == 20) {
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

    public int deleteEmail(Uri url, String where, String[] whereArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table = getTableName(url);
        int count = 0;
        int match = mUriMatcher.match(url);
        switch (match) {
            case 1031:
            case 1060:
            case 1062:
                break;

            default: {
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
    
    public int updateEmail(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table = getTableName(url);

        switch (mUriMatcher.match(url)) {
            case 1031:
            case 1060:
            case 1062:
            case 1230:
            case 1300:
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
                case 18:
                case 20: {
                    table = "contacts";
                    break;
                }
                case 22: {
                    table = "contacts";
                    param = uri.getPathSegments().get(2);
                    column = "account";
                    break;
                }
                case 27: {
                    table = "contacts";
                    param = uri.getPathSegments().get(1);
                    break;
                }
                case 34: {
                    table = "contactList";
                    param = uri.getPathSegments().get(1);
                    notifyContactListContentUri = true;
                    break;
                }
                case 40: {
                    table = "presence";
                    break;
                }
                case 50: {
                    table = "messages";
                    break;
                }
                case 51: {
                    table = "messages";
                    appendWhere(sb, "account", "=", uri.getPathSegments().get(1));
                    appendWhere(sb, "contact", "=", decodeURLSegment(uri.getPathSegments().get(2)));
                    notifyMessagesContentUri = true;
                    break;
                }
                case 52: {
                    table = "messages";
                    param = uri.getPathSegments().get(1);
                    notifyMessagesContentUri = true;
                    break;
                }
                case 60: {
                    table = "avatars";
                    break;
                }
                case 61: {
                    table = "avatars";
                    param = uri.getPathSegments().get(1);
                    break;
                }
                case 62: {
                    table = "avatars";
                    param = uri.getPathSegments().get(2);
                    column = "account_id";
                    break;
                }
                case 70: {
                    table = "chats";
                    break;
                }
                case 72: {
                    table = "chats";
                    param = uri.getPathSegments().get(1);
                    column = "contact_id";
                    break;
                }
                case 101: {
                    table = "invitations";
                    param = uri.getPathSegments().get(1);
                    break;
                }
                case 1230: {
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
            count = database.update(table, values, sb.toString(),whereArgs);
            if (count > 0) {
                Uri notifyUri = null;
                if (match == 70
                        || match == 72
                        || match == 40
                        || match == 41
                        || match == 20) {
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
                if (i > 0
                        && operations.get(i).isYieldAllowed()) {
                    db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                }
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();

            // Once transaction is successful, notify the changed uris.
            ArrayList<Uri> notifyUris = mBatchNotifyUris.get();
            if (notifyUris != null) {
                final ContentResolver resolver = this.getContext().getContentResolver();
                for (Uri notifyUri : notifyUris) {
                    resolver.notifyChange(notifyUri, null);
                    int match = mUriMatcher.match(notifyUri);
                    if (match == 1001) {
                        notifyEmailsChanged(notifyUri, false);
                    }
                }
            }
            mBatchNotifyUris.set(null);
            return results;
        } finally {
            mApplyingBatch.set(false);
            db.endTransaction();
        }
    }

    /**
     * @return true if we're currently executing {@link #applyBatch}.
     */
    private boolean applyingBatch() {
        return (mApplyingBatch.get() != null) && mApplyingBatch.get();
    }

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
    
    private void notifyChange(Uri uri) {
        notifyChange(uri, true);
    }
    
    private void notifyChange(Uri uri, boolean syncToNetwork) {
        if (uri != null) {
            if (applyingBatch()) {
                addBatchNotifyUri(uri);
            } else {
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
            }
            
            if (!applyingBatch()
                    && mUriMatcher.match(uri) == 1001) {
                notifyEmailsChanged(uri, syncToNetwork);
            }
        } 
    }
    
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

    private String getTableName(Uri url) {
        String table = null;
        switch (mUriMatcher.match(url)) {
            case 18:
            case 27:
                table = "contacts";
                break;
            case 1031:
            case 1032:
                table = "search";
                break;
            case 1060:
            case 1061:
                table = "settings";
                break;
            case 1062:
            case 1063:
                table = "pending";
                break;
            case 1230:
                table = "easkeymap";
                break;
            case 1300:
                table = "search_emails";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }
        return table;
    }    
       
    private static String decodeURLSegment(String s) {
        try {
            s = URLDecoder.decode(s, "UTF-8").replace(' ', '+');
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }
    
    private static void appendWhere(StringBuilder sb, String column, String condition, Object arg) {
        if (sb.length() > 0) {
           sb.append(" AND ");
        }
        sb.append(column).append(condition);
        if (arg != null) {
            DatabaseUtils.appendValueToSql(sb, arg);
        }
    }

    private static void appendWhere(StringBuilder sb, String w) {
        if (sb.length() > 0) {
           sb.append(" AND ");
        }
        sb.append(w);
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException,
            SecurityException {
        List<String> path = uri.getPathSegments();
        if (!"resources".equals(path.get(0))) {
            throw new UnsupportedOperationException("not supported for that URI");
        }
        return openFileHelper(uri, mode);
    }
    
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
