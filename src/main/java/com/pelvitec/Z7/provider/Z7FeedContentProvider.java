/*
 * Keeps feed channels, the items belonging to each channel and a list of search results in three
 * SQLite tables, and serves them to readers through query. The standard insert, update and delete
 * entry points do nothing, so all writes go through the synchronized methods further down. The
 * constructor maps URIs to codes, onCreate opens the database through DatabaseHelper, and query
 * uses those codes to pick a table, an optional row filter and a default sort. Most write methods
 * then notify observers of a content URI so that cursors registered in query can reload. Adding,
 * updating or deleting channels also sends a broadcast Intent carrying the channel id.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.feed.Z7FeedContent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public class Z7FeedContentProvider extends ContentProvider {

	public static final String	TAG						= "Z7FeedContentProvider";
	public static final int		DATABASE_VERSION		= 1;
	public static final String	DATABASE_NAME			= "z7feed.db";//Defines the name of the database.
	public static final String	FEED_CHANNELS_TABLE_NAME	= "feedchannels";
	public static final String	FEED_ITEMS_TABLE_NAME	= "feeditems";
	public static final String	FEED_SEARCH_TABLE_NAME	= "feedsearch";

	public static final int		LIST_FEED_CHANNELS		= 4001;
	public static final int		GET_FEED_CHANNEL		= 4002;
	public static final int		LIST_FEED_ITEMS			= 5001;
	public static final int		GET_FEED_ITEM			= 5002;
	public static final int		LIST_SEARCH_ITEMS		= 6001;
	public static final int		GET_SEARCH_ITEM			= 6002;
	// SQLite data types
	
	public static final String	DB_BOOLEAN				= "BOOLEAN";
	public static final String	DB_INT					= "INTEGER";
	public static final String	DB_TEXT					= "TEXT";
	
	public static final boolean SEND_NOTIF_PER_ITEM = false;

	// define URI matching
	UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	// define database helper
	DatabaseHelper mOpenHelper;

	//Constructor (creates URI map)
	public Z7FeedContentProvider() {
		super();

		// Each table name matches its list code, and the same name followed by a numeric segment
		// (the # wildcard) matches its single-row code. So feeditems/7 yields GET_FEED_ITEM, while
		// feeditems/abc matches nothing and gives NO_MATCH.
		sUriMatcher.addURI("com.selnorel.Z7.provider.feed", FEED_CHANNELS_TABLE_NAME, LIST_FEED_CHANNELS);
		sUriMatcher.addURI("com.selnorel.Z7.provider.feed", FEED_CHANNELS_TABLE_NAME + "/#", GET_FEED_CHANNEL);
		sUriMatcher.addURI("com.selnorel.Z7.provider.feed", FEED_ITEMS_TABLE_NAME, LIST_FEED_ITEMS);
		sUriMatcher.addURI("com.selnorel.Z7.provider.feed", FEED_ITEMS_TABLE_NAME + "/#", GET_FEED_ITEM);
		sUriMatcher.addURI("com.selnorel.Z7.provider.feed", FEED_SEARCH_TABLE_NAME, LIST_SEARCH_ITEMS);
		sUriMatcher.addURI("com.selnorel.Z7.provider.feed", FEED_SEARCH_TABLE_NAME + "/#", GET_SEARCH_ITEM);
	}

	/*
	 * A helper class to manage database creation and version management.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		//Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each feeditems row points at its channel through channel_id; deleteFeedChannel and
			// destroyAll remove items before channels.
			db.execSQL("create table feedchannels (_id INTEGER PRIMARY KEY AUTOINCREMENT,subDate INTEGER, title TEXT, feedLink TEXT, link TEXT, description TEXT, language TEXT, copyright TEXT, pubDate INTEGER, lastBuildDate INTEGER, category TEXT, ttl INTEGER, image_url TEXT, isNew BOOLEAN, created INTEGER, modified INTEGER);");
			db.execSQL("create table feeditems ( _id INTEGER PRIMARY KEY AUTOINCREMENT,channel_id INTEGER, title TEXT, link TEXT, description TEXT, pubDate INTEGER, category TEXT, image_url TEXT, isUnread BOOLEAN, created INTEGER, modified INTEGER, FOREIGN KEY (channel_id) REFERENCES feedchannels (_id) );");
			db.execSQL("create table feedsearch (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT, link TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	//End of DatabaseHelper

	
	public boolean onCreate() {
		// Creates helper class
		mOpenHelper = new DatabaseHelper(getContext());//Assigns mOpenHelper to helper object
		// Opening the writable database here makes DatabaseHelper.onCreate build the tables when
		// the provider starts, rather than on the first query.
		mOpenHelper.getWritableDatabase();
		return true;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public Uri insert(Uri url, ContentValues cv) {
		return null;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Each GET case adds an _id filter taken from the second path segment and then falls
		// through into its LIST case, which sets the table and the default sort. For
		// .../feedchannels/12 the segments are feedchannels and 12, giving _id=12 sorted by title
		// unless the caller passes a non-blank sort order.
		switch (sUriMatcher.match(uri)) {
		case GET_FEED_CHANNEL:
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));//If get by ID append for ID
		case LIST_FEED_CHANNELS:
			qb.setTables(FEED_CHANNELS_TABLE_NAME);//Sets the table for the query
			if ((sortOrder == null) || (sortOrder.trim().length() == 0)) {
				sortOrder = "title";//If no order sort by default order
			}
			break;
		case GET_FEED_ITEM:
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));//If get by ID append for ID
		case LIST_FEED_ITEMS:
			qb.setTables(FEED_ITEMS_TABLE_NAME);//Sets the table for the query
			if ((sortOrder == null) || (sortOrder.trim().length() == 0)) {
				sortOrder = "channel_id";//If no order sort by default order
			}
			break;
		case GET_SEARCH_ITEM:
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));//If get by ID append for ID
		case LIST_SEARCH_ITEMS:
			qb.setTables(FEED_SEARCH_TABLE_NAME);//Sets the table for the query
			if ((sortOrder == null) || (sortOrder.trim().length() == 0)) {
				sortOrder = "title";//If no order sort by default order
			}
			break;

		default:
			throw new UnsupportedOperationException("Unknown URI request"); //For unknown URI throw exception
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = null; 
		// Any failure while querying is logged and turned into a null cursor instead of reaching
		// the caller as an exception.
		try {
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);//Execute Query
			c.setNotificationUri(getContext().getContentResolver(), uri);//Registers observer for uri
		} catch (Exception e) {
			Z7Logger.e(TAG, "Error executing query. " + e);
			c = null;
		}
		return c;
	}

	public String getType(Uri uri) {
		String rType;
		// Single-row and list URIs of a table map to the same dir type; search URIs fall to the
		// default and throw IllegalArgumentException.
		switch (sUriMatcher.match(uri)) {
		case LIST_FEED_CHANNELS:
		case GET_FEED_CHANNEL:
			rType = "vnd.android.cursor.dir/vnd.seven.feedchannel";
			break;
		case LIST_FEED_ITEMS:
		case GET_FEED_ITEM:
			rType = "vnd.android.cursor.dir/vnd.seven.feeditem";
			break;
		default:
			throw new IllegalArgumentException("Unknow URI request");
		}
		return rType;
	}

	private void broadcastChannelEvent(String action, String channel, String feedLink)
	{
		// The action goes out as a plain broadcast with the channel id and feed link as string
		// extras; destroyAll passes * as the channel id.
		final Intent it = new Intent(action);
		it.putExtra("channel_id", channel);
		it.putExtra("feed_link", feedLink);
		
		Z7Logger.w(TAG, "[Feed]" + "  Action: " + action + ", Ch: " + channel + " , FeedLink: " + feedLink);
		getContext().sendBroadcast(it);
	}

	private void broadcastItemEvent(String action, String itemId, String channel)
	{
		// The Intent is built and logged, but the method then throws, so sendBroadcast is never
		// reached and every caller receives a RuntimeException.
		final Intent it = new Intent(action);
		it.putExtra("feed_item_id", itemId);
		it.putExtra("channel_id", channel);
		Z7Logger.w(TAG, "[Feed]" + "  Action: " + action + ", Itm: " + itemId + " , Ch: " + channel);
		
		// Item broadcasts are disabled
		throw new RuntimeException("Feed broadcasts disabled");
	}
	
	//Event Methods
	public synchronized int addFeedChannel(ContentValues cv) {
		// One timestamp serves subDate, created and modified, so all three are equal on a new
		// channel; these keys and isNew are written into the caller's ContentValues.
		long nowCh = System.currentTimeMillis();
		long channel = 0;
		
		cv.put("subDate", nowCh);
		
		cv.put("created", nowCh);
		cv.put("modified", nowCh);
		
		//New channel
		cv.put("isNew", true);
		
		// insert returns the new row id, or -1 on failure, so the channel > 0 check skips
		// notification and broadcast when nothing was written; the id is narrowed to int for the
		// return value.
		channel = mOpenHelper.getWritableDatabase().insert(FEED_CHANNELS_TABLE_NAME, null, cv);
		
		int modelId = (int) channel;
		if (channel > 0)
		{
			getContext().getContentResolver().notifyChange(Z7FeedContent.FeedChannel.CONTENT_URI, null);
			
			broadcastChannelEvent("com.selnorel.Z7.FEED_CHANNEL_ADDED", channel + "", cv.getAsString("feedLink"));
			
		}
		
		return modelId;
	}

	public synchronized int updateFeedChannel(ContentValues cv) {
		
		final long channelId;
		int result = 0;
		
		cv.put("modified", System.currentTimeMillis());//Sets modified date
		
		// cv must carry _id, because a missing key makes getAsLong return null and unboxing throws
		// NullPointerException before any update.
		channelId = cv.getAsLong("_id");
		cv.remove("_id");//Removes _id as should not be updated or used for select
		
		// feedLink is read from the new values, so the broadcast carries the updated link, or null
		// when cv has none.
		String feedLink = cv.getAsString("feedLink");
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		result = db.update(FEED_CHANNELS_TABLE_NAME, cv, "_id=" + channelId, null);

		// update returns the number of matched rows, so 0 means no channel had this id and nobody
		// is notified.
		if (result > 0) {
			getContext().getContentResolver().notifyChange(Z7FeedContent.FeedChannel.CONTENT_URI, null);
			
			broadcastChannelEvent("com.selnorel.Z7.FEED_CHANNEL_UPDATED", channelId + "", feedLink);
		}

		return result;
	}

	public synchronized boolean deleteFeedChannel(long channelId) {
		SQLiteDatabase db;
		int result = 0;
		db = mOpenHelper.getWritableDatabase();
		if(db!=null){
			// The items and the channel are removed in one transaction that is committed only when
			// the channel row existed. For an unknown id delChannels is 0, endTransaction rolls
			// back any item deletions, result stays 0 and the method returns false without
			// notifying.
			db.beginTransaction();//Pending transaction
			try {
				int delItems = db.delete(FEED_ITEMS_TABLE_NAME, "channel_id="+channelId, null);//Deletes the channel's items
				int delChannels = db.delete(FEED_CHANNELS_TABLE_NAME, "_id="+channelId, null);//Deletes the channel

				Z7Logger.i(TAG, " DelItems: " + delItems + ", DelChannels: " + delChannels); 

				if(delChannels>0){
					db.setTransactionSuccessful();
					result=2;
				}
			} finally {
				db.endTransaction();//End Pending transaction
			}
			// Both channel and item observers are notified because the channel's items went with
			// it; the broadcast carries an empty feed link.
			if(result==2){
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedChannel.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedItem.CONTENT_URI, null);

				broadcastChannelEvent("com.selnorel.Z7.FEED_CHANNEL_DELETED", channelId + "", "");
				return true;
			}
		}
		return false;
	}

	/**
	 * Bulk updates the new flag of channels.
	 * @param channelsUpdate List of channels IDs to update; null marks all channels.
	 * @param isNew if true marks new
	 */
	public synchronized void markChannelsNew(ArrayList<Integer> channelsUpdate, boolean isNew) {
		SQLiteDatabase	db	= mOpenHelper.getWritableDatabase();

		if (db != null) {
			String where = null;
			ContentValues cv = new ContentValues();
			cv.put("isNew", isNew);
			
			// The text built by Utils.createINClause is appended verbatim after "_id IN", so its
			// format decides which ids match; without a list, where stays null and update touches
			// every row.
			if (channelsUpdate != null) {
				String INN = Utils.createINClause(channelsUpdate);
				where = "_id IN " + INN;
				INN.substring(1, INN.length()-1);
			}

			// MARK ALL SCOPE			
			int result = db.update(FEED_CHANNELS_TABLE_NAME, cv, where, null);
			
			// Observers are notified only when at least one row changed.
			if (result > 0) {
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedChannel.CONTENT_URI, null);
			}
		}
	}
	
	public synchronized int addFeedItem(ContentValues cv) {
		long now = System.currentTimeMillis();
		
		// channel_id must be present, since a null from getAsLong throws on unboxing before
		// anything is inserted; the variable is then overwritten by the insert result.
		long itemId = cv.getAsLong("channel_id");
		
		cv.put("created", now);//Sets creation date
		cv.put("modified", now);//Sets modified date
		
		//New item; mark unread
		cv.put("isUnread", true); // unread
		
		// Unlike addFeedChannel, no observers are notified; the row id, or -1 on failure, is
		// returned narrowed to int.
		itemId = mOpenHelper.getWritableDatabase().insert(FEED_ITEMS_TABLE_NAME, null, cv);
		
		int modelId = (int) itemId;
		
		return modelId;
	}

	public synchronized int updateFeedItem(ContentValues cv) {
		int result = 0;
		final long itemId;
		final long channelId;
		
		// Every update sets isUnread back to true. Both channel_id and _id must be present or
		// unboxing throws; the row is then matched by _id alone and no observers are notified.
		cv.put("modified", System.currentTimeMillis());//Sets modified date
		cv.put("isUnread", true);
		
		channelId = cv.getAsLong("channel_id");
		itemId = cv.getAsLong("_id");
		
		cv.remove("_id");//Removes _id as should not be updated or used for select
		cv.remove("channel_id");//Removes channel_id as should not be updated or used for select
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		result = db.update(FEED_ITEMS_TABLE_NAME, cv, "_id=" + itemId, null);
		
		return result;
	}
	
	public synchronized int deleteFeedItem(int id, int from) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Matches by primary key, so the result is 0 or 1; no observers are notified.
		int res = db.delete(FEED_ITEMS_TABLE_NAME, "_id=" + id, null);
		return res;
	}
	
	public synchronized void markFeedItemsRead(ArrayList<Integer> itemsUpdated, long channelId, boolean readFlag) {
		SQLiteDatabase	db	= mOpenHelper.getWritableDatabase();

		if (db != null) {
			String where;
			ContentValues cv = new ContentValues();
			// readFlag is stored as given in isUnread. The update is always limited to channelId:
			// a null list changes every item of that channel, otherwise only listed ids that also
			// belong to that channel.
			cv.put("isUnread", readFlag);
			where = "channel_id=" + channelId;

			if (itemsUpdated != null) {
				String INN = Utils.createINClause(itemsUpdated);
				where += " AND _id IN " + INN;
				INN.substring(1, INN.length()-1);
			}
			
			// MARK ALL SCOPE
			int result = db.update(FEED_ITEMS_TABLE_NAME, cv, where, null);

			if (result > 0) {
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedItem.CONTENT_URI, null);
			}
		}
	}
	
	public synchronized void deleteFeedItems(ArrayList<Integer> itemsDeleted, long channelId) {

		SQLiteDatabase	db	= mOpenHelper.getWritableDatabase();

		if (db != null) {
			// Same scoping as markFeedItemsRead: a null list deletes every item of the channel,
			// and listed ids that belong to another channel are left untouched.
			String where = "channel_id=" + channelId;
			
			if (itemsDeleted != null) {
				String INN = Utils.createINClause(itemsDeleted);
				where += (" AND _id IN " + INN);
				INN.substring(1, INN.length()-1);
			}
		
			int result;
			result = db.delete(FEED_ITEMS_TABLE_NAME, where, null);

			if (result > 0) {
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedItem.CONTENT_URI, null);
			}
		}
	}

	//Search methods
	
	public synchronized void addSearchItems(List searchItems) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues values;
		IntArrayMap item;

		if (db != null) {
			// Each element must be an IntArrayMap, or the cast throws part way through and leaves
			// earlier rows inserted, since no transaction wraps the loop. Insert failures are not
			// checked, and one notification follows the loop even for an empty list.
			for (int i = 0; i < searchItems.size(); i++) {
				item = (IntArrayMap) searchItems.get(i);
				values = new ContentValues();
				values.put("link", item.getString(Z7Constants.Z7_KEY_FEED_HREF));
				values.put("title", item.getString(Z7Constants.Z7_KEY_FEED_TITLE));
				db.insert(FEED_SEARCH_TABLE_NAME, null, values);
			}
			getContext().getContentResolver().notifyChange(Z7FeedContent.FeedSearch.CONTENT_URI, null);
		}
	}

	public synchronized void deleteSearchResults() {
		SQLiteDatabase db;
		db = mOpenHelper.getWritableDatabase();
		if (db != null) {
			// Clears the whole table and notifies even when it was already empty.
			db.delete(FEED_SEARCH_TABLE_NAME, null, null);
			getContext().getContentResolver().notifyChange(Z7FeedContent.FeedSearch.CONTENT_URI, null);			
		}
	}
	
	public synchronized boolean destroyAll() {
		SQLiteDatabase db;
		int result = 0;
		db = mOpenHelper.getWritableDatabase();
		if(db!=null){
			// Search results are deleted outside the transaction, so they stay deleted even when
			// the channel and item deletions below roll back.
			db.delete(FEED_SEARCH_TABLE_NAME, null, null);
			db.beginTransaction();//Pending transaction
			try {
				// A where clause of 1 matches every row. The commit happens only if at least one
				// channel existed; with an empty channels table any item deletions roll back and
				// the method returns false without notifying.
				int delItems = db.delete(FEED_ITEMS_TABLE_NAME, "1", null);//Deletes items
				int delChannels = db.delete(FEED_CHANNELS_TABLE_NAME, "1", null);//Deletes feeds
				
				Z7Logger.i(TAG, " DelItems: " + delItems + ", DelChannels: " + delChannels); 
				
				if(delChannels>0){
					db.setTransactionSuccessful();
					result=2;
				}
			} finally {
				db.endTransaction();//End Pending transaction
			}
			if(result==2){
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedChannel.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedItem.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(Z7FeedContent.FeedSearch.CONTENT_URI, null);				
				broadcastChannelEvent("com.selnorel.Z7.FEED_CHANNEL_DELETED", "*", "");
				return true;
			}
		}
		return false;
	}
}
