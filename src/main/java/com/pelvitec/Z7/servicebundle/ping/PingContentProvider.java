/*
 * Exposes a SQLite database of contacts, event sources, events, hot button entries, hot button
 * apps and services through Android content URIs. Each of query, insert, update, delete and
 * getType first maps the URI to an integer code with a UriMatcher built in the constructor. It
 * then switches on that code to pick a table and, for path-based URIs, a WHERE clause taken from a
 * path segment. The nested helper creates the schema, and the database is opened the first time a
 * readable or writable handle is requested. Inserting or deleting events resets relevance_state on
 * the affected contacts by calling back through the ContentResolver, and applyBatch runs
 * operations in one transaction and sends change notifications once it ends.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

public class PingContentProvider extends ContentProvider {

	private static final String DATABASE_NAME = "ping.db";
	/**
	 * Raising this number makes onUpgrade drop every table and rebuild an empty schema on the next
	 * open, so all stored rows are lost on any version bump.
	 */
	private static final int DATABASE_VERSION = 21;
	private static final String TABLE_NAME_CONTACTS = "contacts";
	private static final String TABLE_NAME_SOURCES = "sources";
	private static final String TABLE_NAME_EVENTS = "events";
	private static final String TABLE_NAME_HOT_BUTTON = "hotbutton";
	private static final String TABLE_NAME_HOT_BUTTON_APP = "hotbuttonapp";
	private static final String TABLE_NAME_SERVICES = "services";

	private static final String AUTHORITY = "com.selnorel.Z7.PingContentProvider";

	public static final int PING_CONTACTS = 1;
	public static final int PING_CONTACT_BY_LOOKUP_KEY = 2;
	public static final int PING_CONTACT_BY_ID = 3;
	public static final int PING_CONTACT_BY_CONTACT_ID = 4;
	public static final int PING_SOURCES = 10;
	public static final int PING_SOURCE_BY_ID = 11;
	public static final int PING_EVENTS = 20;
	public static final int PING_EVENT_BY_ID = 21;
	public static final int PING_EVENT_CONTACT_UNIQUE = 22;
	public static final int PING_EVENT_SOURCE_KEY = 23;
	public static final int PING_EVENTS_BY_CONTACT_ID = 24;
	public static final int PING_EVENT_UNREAD_COUNT = 25;
	public static final int PING_EVENT_TOP_N = 26;
	public static final int PING_EVENT_HAS_UNREAD = 27;
	
	public static final int PING_DELETE_ALL = 100;
	
	// Hot button app
	public static final int HOT_BUTTON_APPLICATION = 60;
	// Services
	public static final int PING_SERVICES = 70;

	// Country code iso2 codes
	public static final int COUNTRY_CODES_ISO2 = 40;
	// Country code iso3 codes
	public static final int COUNTRY_CODES_ISO3 = 41;
   // Country codes
	public static final int COUNTRY_CODES = 42;

	// Hot button
	public static final int HOT_BUTTON = 50;
	public static final int HOT_BUTTON_APP_ID = 51;
	public static final int HOT_BUTTON_APP_ID_URL = 52;

    /**
     * Milliseconds that yieldIfContendedSafely sleeps in applyBatch after it hands the database to
     * another waiting user.
     */
    private static final long SLEEP_AFTER_YIELD_DELAY = 200L;
	
	protected final static String TAG = "PingContentProvider";

	// Database helper class to deal with updates
	private static class OpenHelper extends SQLiteOpenHelper {
		Context mContext;

		/**
		 * No cursor factory is passed; on the first open SQLiteOpenHelper calls onCreate or
		 * onUpgrade depending on the version stored in the file.
		 */
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		/**
		 * Runs once for a new database file. The unique index on contacts.contact_id makes a
		 * second contact with the same non-null contact_id fail to insert. The unique index on
		 * events (fk_source_id, source_key) does the same for a repeated key within one source. In
		 * both cases SQLiteDatabase.insert returns -1 and insert() below throws SQLException.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// contacts
			db
					.execSQL("CREATE TABLE contacts ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "lookup_key TEXT, " + "relevance INTEGER DEFAULT 0, "
							+ "relevance_state INTEGER DEFAULT 0, "
							+ "display_name TEXT, " + "favorite INTEGER DEFAULT 0, "
							+ "chat_status INTEGER DEFAULT -2, " +  "crc INTEGER DEFAULT 0, " 
							+ "source_related_crc INTEGER DEFAULT 0, "
							+ "subscribed INTEGER DEFAULT 0, " 
							+ "contact_id INTEGER" + ")");
			db
					.execSQL("CREATE INDEX contacts_subscribed ON contacts (subscribed DESC)");
			db.execSQL("CREATE INDEX contacts__id ON contacts (_id DESC)");
			db.execSQL("CREATE UNIQUE INDEX contacts_contact_id ON contacts (contact_id DESC)");
			db.execSQL("CREATE INDEX contacts_relevance ON contacts (relevance DESC, display_name ASC)");

			// sources
			db
					.execSQL("CREATE TABLE "
							+ TABLE_NAME_SOURCES
							+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "source_idstr TEXT, "
							+ "last_event_date INTEGER DEFAULT 0)");
			db.execSQL("CREATE INDEX sources__id ON sources (_id DESC)");
			db
					.execSQL("CREATE INDEX sources_source_idstr ON sources (source_idstr DESC)");

			// events
			db
					.execSQL("CREATE TABLE events (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "fk_contact_id INTEGER, " + "fk_source_id INTEGER, "
							+ "service TEXT, " + "service_type TEXT, "
							+ "source_key TEXT, " + "date INTEGER, "
							+ "message TEXT, " + "acknowledged INTEGER, " 
							+ "data1 INTEGER , "
							+ "FOREIGN KEY(fk_contact_id) REFERENCES contacts(_ID) ON DELETE CASCADE, "
							+ "FOREIGN KEY(fk_source_id) REFERENCES sources(_ID))");
			db
					.execSQL("CREATE INDEX events_fk_contact_id ON events (fk_contact_id DESC)");
			db
					.execSQL("CREATE INDEX events_fk_source_id ON events (fk_source_id DESC)");
			db
					.execSQL("CREATE UNIQUE INDEX events_source_key ON events (fk_source_id, source_key)");

			// hot button apps
			db
					.execSQL("CREATE TABLE hotbuttonapp (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "app_name TEXT, " 
							+ "priority INTEGER, " 
							+ "hb_status BOOLEAN DEFAULT 1, " 
							+ "app_id TEXT" 
							+ ")");
			db
					.execSQL("CREATE INDEX hotbuttonapp_app_id ON hotbuttonapp (app_id DESC)");

			// hot button
			db
					.execSQL("CREATE TABLE hotbutton (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "app_id TEXT, " 
							+ "notification_key TEXT, "
							+ "action TEXT, "
							+ "date_received INTEGER, " 
							+ "icon_local_path TEXT, "
							+ "icon_link TEXT, " 
							+ "download_attempts INTEGER DEFAULT 0, "
							+ "title TEXT, " + "message TEXT" + ")");
			db
					.execSQL("CREATE INDEX hotbutton_app_id_date_received ON hotbutton (app_id DESC, date_received ASC)");
			db
					.execSQL("CREATE INDEX hotbutton_app_id_icon_local_path ON hotbutton (app_id DESC, icon_local_path ASC)");
			
			// services
			db.execSQL("CREATE TABLE "	+ TABLE_NAME_SERVICES
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "svc_id TEXT, "
					+ "svc_status BOOLEAN DEFAULT 1"
					+ ")");
				
		}

		/**
		 * Drops every table, including those whose schema did not change, then calls onCreate, so
		 * after an upgrade all six tables are empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "Upgrading database, this will drop and recreate.");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SOURCES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_EVENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_HOT_BUTTON);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_HOT_BUTTON_APP);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SERVICES);
            onCreate(db);
		}
	}

	// Uri matcher
	private UriMatcher m_UriMatcher;
	// DB helper
	private OpenHelper m_openHelper;

	public PingContentProvider() {

		super();
		m_UriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Ping contacts
		m_UriMatcher.addURI(AUTHORITY, "pingcontacts", PING_CONTACTS);
		m_UriMatcher.addURI(AUTHORITY, "pingcontacts/deleteall", PING_DELETE_ALL);
		m_UriMatcher.addURI(AUTHORITY, "pingcontacts/contactid/*", PING_CONTACT_BY_CONTACT_ID);
		m_UriMatcher.addURI(AUTHORITY, "pingcontacts/#", PING_CONTACT_BY_ID);
		m_UriMatcher.addURI(AUTHORITY, "pingcontacts/*", PING_CONTACT_BY_LOOKUP_KEY);
		// Ping sources
		m_UriMatcher.addURI(AUTHORITY, "pingsources", PING_SOURCES);
		m_UriMatcher.addURI(AUTHORITY, "pingsources/#", PING_SOURCE_BY_ID);
		// Ping events
		m_UriMatcher.addURI(AUTHORITY, "pingevents", PING_EVENTS);
		m_UriMatcher.addURI(AUTHORITY, "pingevents/#", PING_EVENT_BY_ID);
		m_UriMatcher.addURI(AUTHORITY, "pingevents/contacts", PING_EVENT_CONTACT_UNIQUE);
		m_UriMatcher.addURI(AUTHORITY, "pingevents/sourcekey/*", PING_EVENT_SOURCE_KEY);
		m_UriMatcher.addURI(AUTHORITY, "pingevents/id/*", PING_EVENTS_BY_CONTACT_ID);
		m_UriMatcher.addURI(AUTHORITY, "pingevents/unread", PING_EVENT_UNREAD_COUNT);
		m_UriMatcher.addURI(AUTHORITY, "pingevents/topn", PING_EVENT_TOP_N);
		m_UriMatcher.addURI(AUTHORITY, "pingevents/hasunread", PING_EVENT_HAS_UNREAD);
		
		// Hot button apps
		m_UriMatcher.addURI(AUTHORITY, "hotbuttonapp", HOT_BUTTON_APPLICATION);
		// Hot button
		m_UriMatcher.addURI(AUTHORITY, "hotbutton/app_id/*", HOT_BUTTON_APP_ID);
		m_UriMatcher.addURI(AUTHORITY, "hotbutton/#/#", HOT_BUTTON_APP_ID_URL);
		m_UriMatcher.addURI(AUTHORITY, "hotbutton", HOT_BUTTON);
		// Services
		m_UriMatcher.addURI(AUTHORITY, "pingservices", PING_SERVICES);
	}

	/**
	 * The database file is not opened here; the helper opens or creates it on the first
	 * getReadableDatabase or getWritableDatabase call in the methods below.
	 */
	@Override
	public boolean onCreate() {
		// Create the helper
		m_openHelper = new OpenHelper(getContext());
		return true;
	}

	/**
	 * Returns null instead of throwing when the SQL fails, and throws
	 * UnsupportedOperationException for an unmatched URI, so callers must handle a null cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String groupBy = null;
		String limit = null;
		
		// Check uri
		switch (m_UriMatcher.match(uri)) {
		case PING_CONTACTS:
			qb.setTables(TABLE_NAME_CONTACTS);
			// use default sorting
			break;
		// The caller's selection is replaced while its selectionArgs still go through. With limit
		// 1 the cursor holds zero or one row, so a non-empty cursor means at least one event has
		// acknowledged=0.
		case PING_EVENT_HAS_UNREAD:
			// Only interested on any unread
			limit = "1";
			// Overwrite selection
			selection = "acknowledged=0";
			qb.setTables(TABLE_NAME_EVENTS);
			break;				
		// The caller's selection and sortOrder still apply, so the two rows returned are the first
		// two in the caller's order, or in table order when no order is given.
		case PING_EVENT_TOP_N:
			// Only interested on top 2
			limit = "2";
			qb.setTables(TABLE_NAME_EVENTS);
			break;	
		// Projection and selection are both replaced. The caller must supply exactly one
		// selectionArg, the contact _id, for the ? placeholder. Grouping by service and
		// service_type yields one row per pair among that contact's unacknowledged events; events
		// spread over two distinct pairs give two rows.
		case PING_EVENT_UNREAD_COUNT:
			projection = PingServiceConstants.UNREAD_COUNT_PROJECTION;
			selection = "fk_contact_id=?  AND acknowledged=0";
			groupBy = "service , service_type";
			qb.setTables(TABLE_NAME_EVENTS);
			break;
		case PING_EVENT_SOURCE_KEY:
			qb.setTables(TABLE_NAME_EVENTS);
			qb.appendWhere("source_key=");
			// Segment 2 of pingevents/sourcekey/abc is "abc"; appendWhereEscapeString quotes it so
			// the key is compared as a string literal.
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;
		// Runs its own query and returns directly, skipping the shared query and notification URI
		// setup below. Distinct rows grouped by fk_contact_id give one row per contact among the
		// events that match the caller's selection.
		case PING_EVENT_CONTACT_UNIQUE:

			qb.setTables(TABLE_NAME_EVENTS);
			qb.setDistinct(true);

			SQLiteDatabase db = m_openHelper.getReadableDatabase();
			Cursor c = null;
			try {
				c = qb.query(db,  projection, selection, selectionArgs, "fk_contact_id", null, null, null);
			}
			catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Error executing query. ", e);
			}
			return c;
			
		case PING_EVENTS:
			qb.setTables(TABLE_NAME_EVENTS);
			// use default sorting
			break;		
		case PING_CONTACT_BY_ID:
			qb.setTables(TABLE_NAME_CONTACTS);
			// The "#" pattern ensures segment 1 is digits, for example pingcontacts/42 adds
			// _id=42, so it is concatenated without quoting.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;		
		case PING_CONTACT_BY_LOOKUP_KEY:
			// Lookup keys are free text, so unlike the numeric id they go through
			// appendWhereEscapeString.
			qb.appendWhere("lookup_key=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			qb.setTables(TABLE_NAME_CONTACTS);
			break;
		case PING_SOURCE_BY_ID:
			// Falls through into PING_SOURCES, which sets the table; the query builder ANDs this
			// id clause with any caller selection.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
		case PING_SOURCES:
			qb.setTables(TABLE_NAME_SOURCES);
			// use default sorting
			break;

		// Same table as HOT_BUTTON. The app id in the path is applied along with the selection.
		case HOT_BUTTON_APP_ID:
			qb.appendWhere("app_id=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
		case HOT_BUTTON:
			qb.setTables(TABLE_NAME_HOT_BUTTON);
			break;			
		case HOT_BUTTON_APPLICATION:
			qb.setTables(TABLE_NAME_HOT_BUTTON_APP);
			break;	
		case PING_SERVICES:
			qb.setTables(TABLE_NAME_SERVICES);
			break;	
		default:
			throw new UnsupportedOperationException("Unknown URI request");

		}

		// Shared path for every case that breaks out of the switch; groupBy and limit stay null
		// unless a case above set them.
		Cursor c = null;
		SQLiteDatabase db = m_openHelper.getReadableDatabase();
		try {
	
			c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
			// Lets observers of this cursor hear a notifyChange sent on the request URI, such as
			// those applyBatch sends.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Error executing query. ", e);
		}
		
		return c;
	}

	/**
	 * Returns the content URI of the new row, built from the table's PingContent constant plus the
	 * row id; row 15 in events gives the events URI with /15 appended. Codes not listed here,
	 * including the by-id URIs, throw UnsupportedOperationException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = m_openHelper.getWritableDatabase();
		long rowId;
		Uri resultUri = null;
		
		// Get the matcher
		switch (m_UriMatcher.match(uri)){
		case PING_EVENTS:
			rowId = db.insert(TABLE_NAME_EVENTS, "", values);
			// rowId is -1 on failure, such as a repeated fk_source_id and source_key pair, so no
			// URI is built and the method throws below.
			if (rowId > 0){
				// Get the contact id and set the relevance state
				setContactRelevanceState(values.getAsLong("fk_contact_id"), 0);
				resultUri = ContentUris.withAppendedId(PingContent.PingEvents.CONTENT_URI, rowId);
			}
			break;
		case PING_CONTACTS:
			// A caught exception leaves resultUri null, so it still ends in the SQLException below
			// rather than a silent success.
			try {
				rowId = db.insert(TABLE_NAME_CONTACTS, "", values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(PingContent.PingContacts.CONTENT_URI, rowId);
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while inserting contact: ", e);
			}	
			break;
		case PING_SOURCES:
			rowId = db.insert(TABLE_NAME_SOURCES, "", values);
			if (rowId > 0){
				resultUri = ContentUris.withAppendedId(PingContent.PingSources.CONTENT_URI, rowId);
			}			
			break;							
		case HOT_BUTTON:
			rowId = db.insert(TABLE_NAME_HOT_BUTTON, "", values);
			if (rowId > 0){
				resultUri = ContentUris.withAppendedId(PingContent.HotButton.CONTENT_URI, rowId);
			}
			break;
		case HOT_BUTTON_APPLICATION:
			rowId = db.insert(TABLE_NAME_HOT_BUTTON_APP, "", values);
			if (rowId > 0){
				resultUri = ContentUris.withAppendedId(PingContent.HotButtonApp.CONTENT_URI, rowId);
			}
			break;
		case PING_SERVICES:
			rowId = db.insert(TABLE_NAME_SERVICES, "", values);
			if (rowId > 0){
				resultUri = ContentUris.withAppendedId(PingContent.PingServices.CONTENT_URI, rowId);
			}
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI request");

		}
		// Return
		if (resultUri == null)
			throw new SQLException("Failed to insert row into " + uri);

		return resultUri;
	}

	/**
	 * Returns the number of rows changed. The by-id and lookup-key cases ignore the caller's
	 * selection and build their own where clause from the path. Unmatched URIs throw
	 * IllegalArgumentException here, where insert and query throw UnsupportedOperationException.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = m_openHelper.getWritableDatabase();

		int count;
		// Get the matcher
		switch (m_UriMatcher.match(uri)) {
		case PING_EVENTS:
			count = 	db.update(TABLE_NAME_EVENTS, values, selection, selectionArgs);
			break;
		case PING_EVENT_BY_ID:
			count = db.update(TABLE_NAME_EVENTS, values,
					"_id=" + uri.getPathSegments().get(1), selectionArgs);
			break;
		case PING_CONTACT_BY_ID:
			count = db.update(TABLE_NAME_CONTACTS, values,
					"_id=" + uri.getPathSegments().get(1), null);
			break;
		case PING_CONTACT_BY_LOOKUP_KEY:
			count = db.update(TABLE_NAME_CONTACTS, values,
					"lookup_key = ?", new String[] {uri.getPathSegments().get(1)});
			break;
		case PING_CONTACTS:
			count = 	db.update(TABLE_NAME_CONTACTS, values, selection, selectionArgs);
			break;

		case PING_SOURCE_BY_ID:
			count = db.update(TABLE_NAME_SOURCES, values,
					"_id = " + uri.getPathSegments().get(1), null);
			break;
		case HOT_BUTTON:
			count = db.update(TABLE_NAME_HOT_BUTTON, values,
					selection, selectionArgs);
			break;	
		case HOT_BUTTON_APPLICATION:
			count = db.update(TABLE_NAME_HOT_BUTTON_APP, values,
					selection, selectionArgs);
			break;	
		case PING_SERVICES:
			count = db.update(TABLE_NAME_SERVICES, values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "updated " + count + " records");
		return count;
	}

	/**
	 * Returns the rows removed, or 0 when a database error was caught and logged. Only the
	 * HOT_BUTTON case has no try/catch, so its exceptions reach the caller. Event deletions reset
	 * relevance on the affected contacts first.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = m_openHelper.getWritableDatabase();
		int count = 0;

		switch (m_UriMatcher.match(uri)) {
		case PING_EVENTS:
			// Reset the relevance of the affected contacts
			resetRelevance(selection, selectionArgs);

			try {
				count = 	db.delete(TABLE_NAME_EVENTS, selection, selectionArgs);
				if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "deleted event count: " + count);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting events: ", e);
			}									

			break;
		case PING_CONTACTS:
			// Only if selection is not equal to null
			if (selection != null && selectionArgs != null){
				try {
					count = 	db.delete(TABLE_NAME_CONTACTS, selection, selectionArgs);
					if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "deleted contact count: " + count);
				} catch (Exception e) {
					if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting ping contact: ", e);
				}								
			}
			break;			
		case PING_CONTACT_BY_ID:
			try {
				count = db.delete(TABLE_NAME_CONTACTS, "_id="
						+ uri.getPathSegments().get(1), null);

				if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "deleted contact count: " + count);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting contact_by_id: ", e);
			}
			
			break;
		case PING_CONTACT_BY_CONTACT_ID:
			try {
				// Segment 2 of pingcontacts/contactid/123 is "123"; it is bound as an argument
				// because the "*" pattern allows any text.
				count = db.delete(TABLE_NAME_CONTACTS, "contact_id=?",
						new String[] {uri.getPathSegments().get(2)});

				if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "deleted contact count: " + count);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting events: ", e);
			}									

			break;
			
        // Events are deleted before the contacts and sources they reference. Counts from the six
        // deletes are not collected, so this path returns 0. On an exception the transaction ends
        // without setTransactionSuccessful, and every table keeps its rows.
        case PING_DELETE_ALL:
            // Removes all ping data in one transaction
            db.beginTransaction();
            try {
                db.delete(TABLE_NAME_EVENTS, null, null);
                db.delete(TABLE_NAME_CONTACTS, null, null);
                db.delete(TABLE_NAME_SOURCES, null, null);
                db.delete(TABLE_NAME_HOT_BUTTON, null, null);
                db.delete(TABLE_NAME_HOT_BUTTON_APP, null, null);
                db.delete(TABLE_NAME_SERVICES, null, null);
                
                db.setTransactionSuccessful();
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting all ping data: ", e);
            } finally {
                db.endTransaction();
            }
            break;
        case PING_EVENT_SOURCE_KEY:
            try {
            	// Same order as PING_EVENTS: contacts are looked up from the events before those
            	// events are deleted. The match is on source_key across all sources, not within
            	// one fk_source_id.
            	resetRelevance("source_key = ?", new String[] {uri.getPathSegments().get(2)});

                count = db.delete(TABLE_NAME_EVENTS, "source_key = ?", new String[] {uri.getPathSegments().get(2)});

                if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "deleted source event count: " + count);
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting event: ", e);
            }
            break;			

		case PING_EVENTS_BY_CONTACT_ID:

			// resetRelevance catches its own exceptions, so it can sit outside the try without
			// stopping the delete.
			resetRelevance("fk_contact_id=?", new String[] {uri.getPathSegments().get(2)});
			
			try {
				count = 	db.delete(TABLE_NAME_EVENTS, "fk_contact_id=?",
						new String[] {uri.getPathSegments().get(2)});
				if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "deleted event count: " + count);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting events: ", e);
			}									
			break;
		case HOT_BUTTON:
			count = db.delete(TABLE_NAME_HOT_BUTTON, selection, selectionArgs);
			break;
		default: {

			throw new IllegalArgumentException("Unknow URI request");
		}
		}

		return count;
	}

	/**
	 * Each operation calls back into this provider's insert, update or delete on the same thread
	 * and database handle, so their writes join the transaction opened here. Passing results and
	 * the index lets an operation use back-references; an event insert can take the contact id
	 * returned by an earlier operation.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

	    // Holds the result set
	    ContentProviderResult[] results = null;
	    
	    // Get the database
	    SQLiteDatabase db = m_openHelper.getWritableDatabase();
	    
        if (db == null){
            if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "ApplyBatch - DB is NULL !!");
        }
        else {
        
	      // One slot per operation, filled in list order.
	      results = new ContentProviderResult[operations.size()];
	    
	      // A set, so a URI touched by many operations is notified once; fifty event inserts on
	      // the same URI produce one notifyChange.
	      HashSet<Uri> touchedUris = new HashSet<Uri>();
	    
	      if (db != null) {
	          db.beginTransaction();
	          // Any exception from an operation is logged and rethrown as
	          // OperationApplicationException. The open transaction is rolled back, and the caller
	          // gets the exception instead of the results array.
	          try {
	              int i = 0;
	              for (ContentProviderOperation operation : operations) {
	                  // Yielding to other DB users
	                  if (operation.isYieldAllowed())
	                      db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
	                  results[i] = operation.apply(this, results, i);
	                  i++;
	                  // The URI is recorded only after apply returns, so the operation that threw
	                  // is not in the set.
	                  touchedUris.add(operation.getUri());
	              }
	              db.setTransactionSuccessful();
	          } catch (Exception e) {
	              if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Error in ApplyBatch", e);
	              throw new OperationApplicationException("Error in ApplyBatch", e);
	          } finally {
	              // This finally also runs on failure, so URIs of operations that ran before the
	              // exception are still notified.
	              db.endTransaction();
	              // Notify once the transaction has ended
	              for (Uri uri : touchedUris) {
	              getContext().getContentResolver().notifyChange(uri, null);
	              notifyAllUri(uri);
	              }
	          }
	      }
        }	      
	    return results;
	}

	/**
	 * Every code maps to a vnd.android.cursor.dir type, including the single-row by-id URIs.
	 */
	@Override
	public String getType(Uri uri) {
		String mimeType;
		switch (m_UriMatcher.match(uri)) {
		case PING_CONTACTS:
		case PING_CONTACT_BY_ID:
		case PING_CONTACT_BY_CONTACT_ID:
		case PING_CONTACT_BY_LOOKUP_KEY:
			mimeType = "vnd.android.cursor.dir/vnd.seven.pingcontacts";
			break;
		case PING_EVENTS:
		case PING_EVENT_BY_ID:
		case PING_EVENT_CONTACT_UNIQUE:
		case PING_EVENT_SOURCE_KEY:
		case PING_EVENT_UNREAD_COUNT:
		case PING_EVENT_TOP_N:
		case PING_EVENT_HAS_UNREAD:
			mimeType = "vnd.android.cursor.dir/vnd.seven.pingevents";
			break;
		case PING_SOURCES:
		case PING_SOURCE_BY_ID:
			mimeType = "vnd.android.cursor.dir/vnd.seven.pingsources";
			break;
		case HOT_BUTTON_APPLICATION:
			mimeType = "vnd.android.cursor.dir/vnd.seven.hotbuttonapp";
			break;
		case PING_SERVICES:
			mimeType = "vnd.android.cursor.dir/vnd.seven.pingservices";
			break;			
		case HOT_BUTTON:
		case HOT_BUTTON_APP_ID:
		case HOT_BUTTON_APP_ID_URL:
			mimeType = "vnd.android.cursor.dir/vnd.seven.hotbutton";
			break;
		default: {
			throw new IllegalArgumentException("Unknow URI request");
		}
		}

		return mimeType;
	}


	/**
	 * Called from applyBatch for each touched URI. Event URIs also notify the unread URI, so
	 * observers of unread state refresh after event changes. Other codes need nothing extra,
	 * because applyBatch has already notified the URI itself.
	 */
	private void notifyAllUri(Uri uri){
		
		switch (m_UriMatcher.match(uri)) {
		case PING_EVENTS:
		case PING_EVENT_BY_ID:
		case PING_EVENT_SOURCE_KEY:
			
			// Notify for unread
			getContext().getContentResolver().notifyChange(PingContent.PingEvents.CONTENT_URI_UNREAD, null);
			break;
		default:
			break;
		}
	
	}
	/**
	 * Sets relevance_state to 0 on the contact whose _id equals pingContactId, going through the
	 * ContentResolver instead of the local database handle. Any failure is logged and swallowed,
	 * so the calling insert or delete still goes ahead.
	 */
	private void setContactRelevanceState(Long pingContactId, int state){			
		// Reset the relevance state of the pingContactId
		try {
			ContentValues values = new ContentValues();
			values.put("relevance_state", Integer.valueOf(0));

			// Update the contact
			getContext().getContentResolver().update(PingContent.PingContacts.CONTENT_URI, values,
					"_id = ?", 
                    new String[] {String.valueOf(pingContactId)}
			);

			if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "resetting relevance_state for pingContactId: " + pingContactId);
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "error while setting relevance state for contact " + pingContactId + ": ", e);
		}									

	}
	
	
	/**
	 * Queries the unique-contacts events URI with the caller's selection to get the fk_contact_id
	 * of matching events, then resets relevance_state for each. It must be called while those
	 * events still exist, and the cursor is closed in finally even when the loop throws.
	 */
	protected void resetRelevance(String selection, String[] selectionArgs) {

		// Get the contact to reset relevance
		Cursor c = null;
		try {
		    c = getContext().getContentResolver().query(PingContent.PingEvents.CONTENT_URI_UNIQUE_CONTACTS, new String[] {"fk_contact_id"}, selection, selectionArgs, null);
		    // moveToFirst returns false for an empty cursor, so no contact is touched when no
		    // event matches.
		    if (c != null && c.moveToFirst()) {
		        // Notify
	            if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, (c.getCount() + " contacts will be effected by removal of event(s)"));

	            do {
	                long contactId = c.getLong(0);
	                setContactRelevanceState(contactId, 0);
	            }
	            while (c.moveToNext());
		    }

		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while fetching contacts prior to deleting events: ", e);
		}
		finally {
		    if (c != null) c.close();
		}
		
	}
}
