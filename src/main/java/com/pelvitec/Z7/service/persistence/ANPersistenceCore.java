/*
 * Persists and reloads the sync engine's records through an Android ContentResolver, choosing the
 * table from the store's m_type and converting between domain objects and ContentValues or Cursor
 * rows. The kinds handled are sync map items, settings, email folders, pending transactions, the
 * sync transaction log, feed channels and feed items. Writes share one helper in which a record
 * index of -1 means insert and any other index means update by _id, while feed rows go through the
 * local feed provider instead. Nested values are stored as blobs with DataSerializer and turned
 * back into objects on read. For sync items, m_id packs an account id in its low byte and a
 * content id in the next two bytes, and these are unpacked into query filters.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.feed.Z7FeedContent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.feed.Z7FeedItem;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ANPersistenceCore extends PersistenceCore
{
    public final static String TAG = "ANPersistenceCore";
    
    /**
     * Context kept from the constructor; its ContentResolver is cached in contentResolver, which
     * every query, insert, update and delete below uses.
     */
    private Context m_context;
    /**
     * Column order is relied on by position: getRecordInternal reads the feed channel cursor by
     * index (1 is title, 2 is feedLink and so on), so reordering or inserting columns here shifts
     * every read.
     */
    public final static String[] FeedFolderProjection = new String[] {
        "_id", // 0
        "title", // 1
        "feedLink", // 2
        "link", // 3
        "description", // 4
        "language", // 5
        "copyright", // 6
        "isNew", // 7
        "image_url", // 8
        "ttl", // 9
        "category", // 10
        "subDate", // 11
        "pubDate", // 12
        "lastBuildDate", // 13
        "created", // 14
        "modified" // 15
    };
    
    /**
     * Read by index in getRecordInternal for feed items (1 is channel_id, 6 is isUnread, 8 is
     * pubDate), so entries must keep this order.
     */
    public final static String[] FeedItemProjection = new String[] {
        "_id", // 0
            "channel_id", // 1
            "title", // 2
            "link", // 3
            "description", // 4
            "image_url", // 5
            "isUnread", // 6
            "category", // 7
            "pubDate", // 8
            "created", // 9
            "modified" // 10
    };

    /**
     * Passes type and id to the base class, which supplies m_type and m_id; m_type selects the
     * table used by every method here.
     */
    public ANPersistenceCore(Context context, int type, int id)
    {
        super(type, id);
        m_context = context;
        Z7Logger.v(TAG,"Store created :::"+m_name);
        // Must be set before any record call, since all of them go through this resolver.
        contentResolver = m_context.getContentResolver();
    }
    
    /**
     * Maps m_type to a content URI; both 5 (sync transaction log) and -1 (settings) use the
     * Settings table and are told apart by the type column. Calendar events (13) and any other
     * type have no URI and throw IllegalArgumentException.
     */
    Uri getUri()
    {
    	Uri uri ;
        switch(m_type)
        {
            case 4: uri = Z7Content.Sync.CONTENT_URI; break; // sync items
            case 1: uri = Z7Content.Folders.CONTENT_URI; break; // folders
            case 5: uri = Z7Content.Settings.CONTENT_URI; break; // settings / sync tx log
            case 6 : uri = Z7Content.PendingTransactions.CONTENT_URI; break; // pending transactions
            case -1: uri = Z7Content.Settings.CONTENT_URI; break; // settings
            case 19: uri = Z7FeedContent.FeedChannel.CONTENT_URI; break; // feed folders
            case 20: uri = Z7FeedContent.FeedItem.CONTENT_URI; break; // feed items
            default:
            	throw new java.lang.IllegalArgumentException("uri not defined for content type "+m_type);
        }
        return uri;
    }
    /**
     * Writes one row: with index -1 it inserts and returns the new row id parsed from the last
     * path segment of the returned URI (for example .../settings/42 gives 42); otherwise it
     * updates the row whose _ID equals the index and returns that same index.
     */
    private int setRecrodValues(int nRecordIndex, ContentValues contentValues)
    {
        Uri uri = getUri();
        if(nRecordIndex == -1)
        {
            uri = contentResolver.insert(uri, contentValues);
            Z7Logger.i(TAG,"New settings item added:"+uri+" DATA:"+uri.getLastPathSegment());
            nRecordIndex = Integer.parseInt( uri.getLastPathSegment());
        }
        else
        {
            int nCount = contentResolver.update(uri, contentValues, "_ID="+nRecordIndex, null);
            Z7Logger.i(TAG,"Sync item update.");
            // A count other than 1 is only logged; the caller still gets the index back as if the
            // update succeeded.
            if (nCount != 1)
            {
                Z7Logger.e(TAG,"!Error updating record "+nRecordIndex);
            }
        }
        return nRecordIndex;
    }
    /**
     * Update-or-insert by selection: the update runs first, and if no row matched, the values are
     * inserted through the -1 path. The return value is therefore the matched count on update but
     * the new row id on insert.
     */
    private int setRecrodValues(String where, String[] args, ContentValues contentValues)
    {
        Uri uri = getUri();
	   	int nCount = contentResolver.update(uri, contentValues, where, args);
        Z7Logger.i(TAG,"item update. "+uri);
        if (nCount == 0)
        {
        	nCount = setRecrodValues(-1, contentValues);
        }
        else if (nCount != 1)
        {
            Z7Logger.w(TAG,"!are you sure this was intended? "+nCount+" - "+uri);
        }
    	return nCount;
    }

    /**
     * Converts o into columns according to m_type and stores it; nRecordIndex -1 means a new row
     * for the resolver-backed types. Types without a mapping fall out of the switch and end in an
     * IllegalArgumentException.
     */
    int setRecord(int nRecordIndex, Object o) throws Exception
    {
        switch(m_type)
        {
            // The transaction log lives in the Settings table as type 3, keyed by account (m_id)
            // and content id (nRecordIndex) rather than by _id; getRecordInternal reads it back
            // with the same three conditions.
            case 5: // sync tx log
                {
                    String desc = "Sync_TX";
                    if (!(o instanceof IntArrayMap))
                    {
                        throw new IllegalArgumentException("TYPE_SYNC_TX_LOG must provide settings "+o);
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("value", DataSerializer.serialize(o));
                    contentValues.put("account_id", m_id);
                    contentValues.put("content_id", nRecordIndex);
                    contentValues.put("desc", desc);
                    contentValues.put("type", 3);
                    String[] selectionArgs = {String.valueOf(m_id), String.valueOf(nRecordIndex), String.valueOf(3)};
                    // Upsert keyed by ACCOUNT_AND_CONTENT_WHERE, so repeated saves for the same
                    // account and content id replace one row instead of adding rows.
                    return setRecrodValues(ACCOUNT_AND_CONTENT_WHERE, selectionArgs, contentValues);
                }
            case 4: // sync items
                {
                    Z7SyncMapItem smi = (Z7SyncMapItem)o;
                    // m_id packs two ids: for m_id 0x030205 the low byte gives account 5 and bits
                    // 8 to 23 give content id 0x0302 (770).
                    int accountId = (m_id) & 0xFF;
                    int contentId = (m_id & 0xFFFF00) >> 8;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("sync_id", smi.getItemId());
                    // The native id string is parsed as an int, so a non-numeric id throws
                    // NumberFormatException out of setRecord.
                    contentValues.put("local_id", Integer.parseInt(smi.getNativeId().toNativeId()));
                    contentValues.put("date_type", smi.getDataType());
                    // extra_folder_id is filled from whichever identifier class the native id has;
                    // anything that is not a mail, feed or calendar folder identifier is cast to
                    // SDSyncItemIdentifier. createSyncItem later passes this column back into the
                    // identifier it rebuilds.
                    if(smi.getNativeId() instanceof Z7MailFolderIdentifier)
                    {
                        contentValues.put("extra_folder_id", ((Z7MailFolderIdentifier)smi.getNativeId()).getSpecialFolderId());
                    }
                    else if(smi.getNativeId() instanceof Z7FeedFolderIdentifier)
                    {
                        contentValues.put("extra_folder_id", ((Z7FeedFolderIdentifier)smi.getNativeId()).getId());
                    }
                    else if(smi.getNativeId() instanceof Z7CalendarFolderIdentifier)
                    {
                        contentValues.put("extra_folder_id", ((Z7CalendarFolderIdentifier)smi.getNativeId()).getNativeId());
                    }
                    else
                    {
                        contentValues.put("extra_folder_id", ((SDSyncItemIdentifier)smi.getNativeId()).getParentFolderId());
                    }
                    contentValues.put("content_id", contentId);
                    contentValues.put("account_id", accountId);
                    contentValues.put("folder_id", smi.getParentFolderId());
                    contentValues.put("local_count", smi.getLocalChangeCount());
                    contentValues.put("remote_count", smi.getRemoteChangeCount());
                    contentValues.put("state_flags", smi.getStateFlags());
                    // The change key is stored as a serialized blob and read back with
                    // DataSerializer.deSerialize in createSyncItem.
                    contentValues.put("change_key", DataSerializer.serialize(smi.getChangeKey()));
                    return setRecrodValues(nRecordIndex, contentValues);
                }
            case -1: // settings
                {
                    Z7Logger.i(TAG,"Settings m_type=-1::Row:"+nRecordIndex+","+o.getClass()+","+o);
                    int type;
                    if (!(o instanceof Z7Setting))
                    {
                        throw new IllegalArgumentException("TYPE_SETTINGS must provide settings "+o);
                    }
                    // 1 = single value, 2 = range
                    if (o instanceof Z7SettingValue) type = 1;
                    else type = 2;
                    Z7Setting setting = (Z7Setting)o;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("content_id", setting.getContentId());
                    contentValues.put("context_id", setting.getContext());
                    contentValues.put("property", setting.getProperty());
                    contentValues.put("type", type);

                    if(type == 1)
                    {
                        // The serialized value is the data read back later; desc only holds
                        // readable text.
                        contentValues.put("value", DataSerializer.serialize(((Z7SettingValue)o).getValue()));
                        contentValues.put("desc", ((Z7SettingValue)o).getValueString());
                    }
                    else if(type == 2){
                
                        Object lo = ((Z7SettingLimits)o).getLowLimit();
                        Object hi = ((Z7SettingLimits)o).getHighLimit();
                        contentValues.put("value", DataSerializer.serialize(lo));
                        contentValues.put("value2", DataSerializer.serialize(hi));
                        // For a range, value and value2 carry the serialized low and high limits,
                        // and desc shows them as "low - high", for example "1 - 10".
                        contentValues.put("desc", lo +" - "+hi);
                    }
                    return setRecrodValues(nRecordIndex, contentValues);

                
                }
            case 1: // folders
                {
                    Z7Logger.d(TAG,"Folder:"+o);
                    // The folder's owning account is m_id itself here, not the packed form used
                    // for sync items.
                    Z7EmailFolder folder = (Z7EmailFolder)o;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("account_id", m_id);
                    contentValues.put("folder_id", folder.m_localParentFolderId);
                    contentValues.put("special_id", folder.m_specialFolderId);
                    contentValues.put("name", folder.m_folderName);
                    contentValues.put("kept_in_sync", folder.m_keptSync);
                    return setRecrodValues(nRecordIndex, contentValues);
                }
            // Calendar events are only logged; the break leads to the IllegalArgumentException
            // after the switch.
            case 13: // calendar events
                {
                    Z7Logger.i(TAG,"Calendar:"+o);
                    break;
                }
            // Only type and the serialized sync map item, change key and item id are written; the
            // update or insert follows the usual -1 rule.
            case 6: // pending transactions
                    Z7Logger.i(TAG,"TYPE_PENDING_TX::Row:"+nRecordIndex+","+o.getClass()+","+o);
                    if (!(o instanceof PendingTransaction))
                    {
                        throw new IllegalArgumentException("TYPE_PENDING_TX must provide settings "+o);
                    }
                    PendingTransaction ptX = (PendingTransaction)o;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("type", ptX.m_type);
                    contentValues.put("si_item", DataSerializer.serialize(ptX.m_syncMapItem));
                    contentValues.put("si_ck", DataSerializer.serialize(ptX.m_changeKey));
                    contentValues.put("si_id", DataSerializer.serialize(ptX.m_itemId));
                    return setRecrodValues(nRecordIndex, contentValues);
            // Feed channels are written through the local feed provider, not contentResolver;
            // nRecordIndex only picks add versus update and appears in the log.
            case 19: // feed folders
                {
                    Z7FeedFolder ff = (Z7FeedFolder) o;
                    ContentValues cv = mapZ7FeedFolder(ff);
                    int nCount = 0;
                    if (nRecordIndex == -1)
                    {
                        // On add, the provider's return value is passed straight back to the
                        // caller.
                        nCount =
                            Z7ClientFeedSyncDataStore.getLocalFeedProvider().addFeedChannel(cv);
                        return nCount;
                    }

                    // Only cv is handed to the provider, so the row to update has to be identified
                    // by cv itself, for example the _id that mapZ7FeedFolder copies from
                    // Z7_KEY_SYNC_LOCAL_DATA when the folder has it.
                    nCount =
                        Z7ClientFeedSyncDataStore.getLocalFeedProvider().updateFeedChannel(cv);

                    Z7Logger.i(TAG, "Feed Folder update.");
                    if (nCount != 1)
                    {
                        Z7Logger.e(TAG,
                            "!Error updating feed folder record " + nRecordIndex);
                    }

                    return nCount;
                }
            // Same add-or-update flow as feed folders, with the item's values built by
            // mapZ7FeedItem.
            case 20: // feed items
                {
                    Z7FeedItem fi = (Z7FeedItem) o;
                    ContentValues cv = mapZ7FeedItem(fi);
                    int nCount = 0;
                    if (nRecordIndex == -1)
                    {
                        nCount =
                            Z7ClientFeedSyncDataStore.getLocalFeedProvider().addFeedItem(cv);
                        return nCount;
                    }

                    nCount = Z7ClientFeedSyncDataStore.getLocalFeedProvider().updateFeedItem(cv);

                    Z7Logger.i(TAG, "Feed item update.");
                    if (nCount != 1)
                    {
                        Z7Logger.e(TAG, "!Error updating feed item record " +
                            nRecordIndex);
                    }

                    return nCount;
                }
            default: Z7Logger.i(TAG,"mapping for "+m_type+" not found.");
        }
        // Reached only by types with no mapping above, such as calendar events.
        Z7Logger.v(TAG,"setRecord.super: Row:"+nRecordIndex+"for "+getName(m_type, m_id)+" Object:"+o);
        throw new IllegalArgumentException("this is not supported anymore." );
    }
    
    /**
     * This method is to append the value to the string
     * Works ONLY for string values
     */
    public boolean appendColumn(int recordId, String columnName, String appendValue)
    {
        // Read-modify-write on one column: the current value is read, appendValue is added to it,
        // and the row is updated; a null column counts as empty, so null plus "x" stores "x" and
        // "ab" plus "c" stores "abc". The result is true only when exactly one row was updated.
        boolean bRet = false;
        Cursor cursor = null;
        Uri uri = getUri();
        try 
        {
            cursor = contentResolver.query(uri, new String[]{columnName}, "_ID="+recordId, null,null);
            if(cursor != null)
            {
                // A missing row leaves bRet false and issues no update.
                if(cursor.moveToFirst()) 
                {
                    String columnValue = cursor.getString(0);
                    if(columnValue == null)
                    {
                        columnValue = "";
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(columnName, columnValue + appendValue);
                    int nCount = contentResolver.update(uri, contentValues, "_ID="+recordId, null);
                    if(nCount == 1)
                    {
                        bRet = true;
                    }
                }

            }
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }
        return bRet;
    }



    /**
     * Delegates to getRecordInternal; if the stored value comes back as a raw byte array it is
     * deserialized here. A failed deserialization is logged and the raw bytes are returned
     * unchanged.
     */
    public Object getRecord(int nRecordIndex)
    {
        Object record = null;
        record = getRecordInternal(nRecordIndex);
        if(record instanceof byte[])
        {
            try 
            {
                record = DataSerializer.deSerialize((byte[])record);
            } 
            catch (Exception e) 
            {
                Z7Logger.e(TAG, "Error in deSerializing byte content",e);
            }
        }
        return record;
    }
    
    /**
     * Loads one row by index and builds the object for m_type. Any exception, including a null
     * cursor, is logged and turns into null, as does a missing row. The cursor is closed in
     * finally on every path.
     */
    private Object getRecordInternal(int nRecordIndex)
    {
        Cursor cursor = null;
        try
        {
            switch(m_type)
            {
                case 19: // feed folders
                {
                    String arguments[] = new String[] {
                        String.valueOf(nRecordIndex)
                    };

                    cursor = contentResolver.query(getUri(),
                            FeedFolderProjection, FEED_FOLDER_WHERE, arguments, null);

                    // Column indexes here follow FeedFolderProjection; feedLink (2) becomes the
                    // folder name and isNew (7) becomes the unread flag.
                    if (cursor.moveToFirst())
                    {
                        Z7FeedFolder ff = new Z7FeedFolder();
                        ff.setTitle(cursor.getString(1));

                        ff.setFolderName(cursor.getString(2));

                        ff.setHref(cursor.getString(3));

                        ff.setBody(cursor.getString(4));

                        ff.setLanguage(cursor.getString(5));
                        ff.setCopyright(cursor.getString(6));
                        
                        int isNewValue = cursor.getInt(7);
                        ff.setUnreadStatus((isNewValue != 0));
                        
                        ff.setImageHref(cursor.getString(8));

                        ff.setTTL(cursor.getInt(9));

                        String categories = cursor.getString(10);
                        if (categories != null && categories.length() > 0)
                        {
                            // Categories are stored as one comma-joined string by mapZ7FeedFolder
                            // and split back into a list here; an empty string leaves the list
                            // unset.
                            ff.setCategoryList(Utils.getStringAsList(categories, ","));
                        }

                        // One Calendar is reused for all three dates; each getTime call yields a
                        // separate Date, so later settings do not change earlier ones.
                        Calendar cal = Calendar.getInstance();

                        try
                        {
                            long timeVal = cursor.getLong(11);
                            // Stored times are epoch milliseconds; 0 or negative (what a missing
                            // value reads as) leaves the date unset. Each date is read in its own
                            // try so a failure skips only that field.
                            if (timeVal > 0)
                            {
                                cal.setTimeInMillis(timeVal);
                                ff.setSubscriptionDate(cal.getTime());
                            }
                        }
                        catch (Exception ex)
                        {
                        }

                        try
                        {
                            long timeVal = cursor.getLong(12);
                            if (timeVal > 0)
                            {
                                cal.setTimeInMillis(timeVal);
                                ff.setPublicationDate(cal.getTime());
                            }
                        }
                        catch (Exception ex)
                        {
                        }

                        try
                        {
                            long timeVal = cursor.getLong(13);
                            if (timeVal > 0)
                            {
                                cal.setTimeInMillis(timeVal);
                                ff.setLastBuildDate(cal.getTime());
                            }
                        }
                        catch (Exception ex)
                        {
                        }

                        return ff;
                    }
                    break;
                }

                case 20: // feed items
                {
                    String arguments[] = new String[] {
                        String.valueOf(nRecordIndex)
                    };

                    cursor =
                        contentResolver.query(getUri(), FeedItemProjection, FEED_ITEM_WHERE,
                                arguments, null);

                    if (cursor.moveToFirst())
                    {
                        Z7FeedItem fi = new Z7FeedItem();

                        // channel_id holds the parent feed folder's id.
                        fi.setParentFolderId(cursor.getInt(1));

                        fi.setTitle(cursor.getString(2));

                        fi.setHref(cursor.getString(3));

                        fi.setBody(cursor.getString(4));

                        fi.setImageHref(cursor.getString(5));

                        int isUnReadVal = cursor.getInt(6);
                        fi.setUnreadStatus(isUnReadVal != 0);

                        String categories = cursor.getString(7);
                        if (categories != null && categories.length() > 0)
                        {
                            fi.setCategoryList(Utils.getStringAsList(categories, ","));
                        }
                        
                        Calendar cal = Calendar.getInstance();
                        try
                        {
                            // pubDate is epoch milliseconds; values of 0 or below leave the
                            // publication date unset, and a failed read is ignored.
                            long pubLong = cursor.getLong(8);
                            if (pubLong > 0)
                            {
                                cal.setTimeInMillis(pubLong);
                                fi.setPublicationDate(cal.getTime());
                            }
                        }
                        catch (Exception ex)
                        {
                        }

                        return fi;
                    }

                    break;
                }
                case 1: // folders
                {
                    // Folders are matched by both account (m_id) and _id through FOLDER_WHERE, so
                    // a row belonging to another account is not returned.
                    String[] selectionArgs = new String[]
                    { String.valueOf(m_id), String.valueOf(nRecordIndex)};
                    String[] projection = new String[]
                    { "_id", "account_id", "folder_id", "name", "special_id", "mail_count", "kept_in_sync"};
                    cursor = contentResolver.query(getUri(), projection, FOLDER_WHERE , selectionArgs, null);
                    Z7EmailFolder folder;
                    if(cursor.moveToFirst())
                    {
                        // Constructor arguments come from cursor columns account_id (1), name (3),
                        // folder_id (2), special_id (4), and kept_in_sync (6) compared to 1 to
                        // give the boolean.
                        folder = new Z7EmailFolder(cursor.getInt(1),cursor.getString(3),cursor.getInt(2),cursor.getInt(4), cursor.getShort(6) == 1 ? true : false);
                        folder.m_localId = (int)cursor.getLong(0);
                        return folder;
                    }
                    break;
                }
                // Uses the same account, content id and type 3 keys that setRecord writes, with
                // nRecordIndex as the content id. The blob is deserialized here, and an empty
                // IntArrayMap is returned when no row exists, so callers never get null for a
                // missing log.
                case 5: // sync tx log
                {
                    Z7Logger.d(TAG,"sync_tx_log get for id (record) "+nRecordIndex);
                    String where = "Settings.account_id="+m_id+" AND Settings.content_id="+nRecordIndex +" AND Settings.type=3";
                    String[] projection = new String[] { "value" };
                    cursor = contentResolver.query(Z7Content.Settings.CONTENT_URI, projection, where, null, null);
                    if(cursor.moveToFirst()) 
                    {
                        return DataSerializer.deSerialize(cursor.getBlob(0));
                    }
                    return new IntArrayMap();
                }
                case 6: // pending transactions
                {
                    Z7Logger.d(TAG,"TYPE_PENDING_TX get to record "+nRecordIndex);
                    String[] projection = new String[] {"_id", 
                            "type", 
                            "folder_id", 
                            "si_id", 
                            "si_item", 
                            "si_ck" };
                    // Looked up by _id alone; every blob column is deserialized and cast, so a
                    // blob of another type fails the cast and the outer catch returns null.
                    cursor = contentResolver.query(Z7Content.PendingTransactions.CONTENT_URI, projection, "_id=" + nRecordIndex, null, null);
                    if(cursor.moveToFirst())
                    {
                        PendingTransaction ptx = new PendingTransaction();
                        ptx.m_recordId = cursor.getInt(0);
                        ptx.m_type = cursor.getInt(1);
                        ptx.m_folderId = (Z7MailFolderIdentifier)DataSerializer.deSerialize(cursor.getBlob(2));
                        ptx.m_itemId = (SDSyncItemIdentifier)DataSerializer.deSerialize(cursor.getBlob(3));
                        ptx.m_syncMapItem = (Z7SyncMapItem)DataSerializer.deSerialize(cursor.getBlob(4));
                        ptx.m_changeKey = (Z7SyncItemChangeKey)DataSerializer.deSerialize(cursor.getBlob(5));
                        Z7Logger.v(TAG,"Return setting "+ptx);
                        return ptx;
                    }
                    break;
                }
                case 4: // sync items
                {
                    // This column order is shared with getRecords and must match the indexes that
                    // createSyncItem reads.
                    String[] projection = new String[] 
                    { "_id", "folder_id", "content_id", "sync_id", "account_id", "local_count", "remote_count", "state_flags", "change_key", "local_id", "date_type", "extra_folder_id"};
                    String where = "_id=" +String.valueOf(nRecordIndex);
                    cursor = contentResolver.query(getUri(), projection, where, null, null);
                    if(cursor.moveToFirst()) 
                    {
                        return createSyncItem(cursor);
                    }
                    break;
                }
                case 13: // calendar events
                {
                    Z7Logger.d(TAG,"Celendar get to record "+nRecordIndex);
                    Z7Logger.e(TAG,"shoudl not get here. Calendar Events");
                    break;
                }
            }
        } catch(Exception e)
        {
            Z7Logger.w(TAG,"getRecord ignored for row "+nRecordIndex+getName(m_type, m_id),e);
        }
        finally 
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Rebuilds a Z7SyncMapItem from a row using the projection order of the sync-item queries
     * (index 8 is change_key, 9 local_id, 10 date_type, 11 extra_folder_id). A data type of 1
     * produces a folder identifier through Z7SyncFolderIdentifierCreator; every other data type
     * produces an SDSyncItemIdentifier that also carries the account.
     */
    private Object createSyncItem(Cursor cursor) throws NotSupportedTypeException, IOException
    {
        int folderMapId = cursor.getInt(1);
        short dataType = cursor.getShort(10);
        short contentType = cursor.getShort(2);
        int syncItemId = cursor.getInt(3);
        int accountId = cursor.getInt(4);
        short localCount = cursor.getShort(5);
        short remoteCount = cursor.getShort(6);
        short stateFlags = cursor.getShort(7);
        int localId = cursor.getInt(9);
        int extraId = cursor.getInt(11);
        Z7SyncItemChangeKey changeKey = (Z7SyncItemChangeKey)DataSerializer.deSerialize(cursor.getBlob(8));
        Z7SyncItemIdentifier id;
        // data type 1 marks a folder
        if(dataType == 1)
        {
            id = Z7SyncFolderIdentifierCreator.create(contentType, localId, extraId);
        }
        else
        {
            //create a generic dummy sync folder, which will give us access to the Id via toNativeId
            id = new SDSyncItemIdentifier(localId, extraId, contentType, accountId);
        }
        return new Z7SyncMapItem(folderMapId, syncItemId, id, changeKey, dataType, localCount, remoteCount, stateFlags);
    }
    
    /**
     * Deletes one row for the types that still allow it; any other type logs and throws
     * IllegalArgumentException.
     */
    public boolean removeRecord(int nRecordIndex)
    {
        int nCount = 0;
        Uri uri = null;
        switch(m_type)
        {
            // Sync items and calendar events build a URI ending in the row id and fall through
            // into the feed folder block, where the non-null uri sends them to
            // contentResolver.delete. Feed folders reach that block with uri still null and are
            // deleted through the feed provider.
            case 4 : // sync items
            case 13: // calendar events
                {
                    uri = ContentUris.withAppendedId(getUri(), nRecordIndex);
                }
            case 19 : // feed folders
                {
                    if (uri == null)
                    {
                        return Z7ClientFeedSyncDataStore.getLocalFeedProvider().deleteFeedChannel(nRecordIndex);
                    }
                    nCount = contentResolver.delete(uri, null, null);
                    Z7Logger.v(TAG,"Record removed :"+nCount+" at row "+nRecordIndex+" at store "+m_name);
                    // True when the resolver reports at least one deleted row.
                    return (nCount == 0) ? false: true; 
                }

            // The feed provider deletes items by item id and channel id, so the channel_id is
            // looked up first. If the row is missing or its channel id is not positive, nothing is
            // deleted and false is returned.
            case 20: // feed items
                {
                    int channelId = -1, result = 0;
                    Cursor cursor = null;
                    try
                    {
                        cursor =
                            contentResolver.query(getUri(), new String[]
                            { "channel_id" }, "_id=" + nRecordIndex,
                                null, null);

                        if (cursor != null && cursor.moveToFirst())
                        {
                            channelId = cursor.getInt(0);
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }

                    if (channelId > 0)
                    {
                        result =
                            Z7ClientFeedSyncDataStore.getLocalFeedProvider().deleteFeedItem(
                                nRecordIndex, channelId);
                    }

                    return (result == 0) ? false : true;
                }
        }
        Z7Logger.w(TAG,"removeRecord ignored for row "+nRecordIndex);
        throw new IllegalArgumentException("this is not supported anymore.");
    }
    /**
     * Logs every key and value of map, with msg used as the log tag.
     */
    void dump(IntArrayMap map, String msg)
    {
        int [] k = map.getKeys();
        for (int i = 0; i < k.length; i++)
        {
            Object b = map.get(k[i]);
            Z7Logger.v(msg, "k:"+k[i]+" v:"+b);
        }
        
    }

    /**
     * This method will just fetch the all row IDs
     */
    public int[] getRecordIDs()
    {
        Cursor cursor = null;
        String where = null;
        switch(m_type)
        {
            case 1: // folders
            case 4: // sync items
            {
                int accountId = (m_id) & 0xFF;
                int contentId = (m_id & 0xFFFF00) >> 8;
                where = "content_id="+contentId +" AND account_id="+accountId;
                break;
            }
        }
        try 
        {
            cursor = contentResolver.query(getUri(), new String[]{"_id"}, where, null, null);
            // The array is sized from the row count; with zero rows moveToFirst leaves the cursor
            // after the last row, so the loop is skipped and an empty array is returned.
            int[] ret = new int[cursor.getCount()];
            int index = 0;
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                ret[index++] = cursor.getInt(0);
                cursor.moveToNext();
            }
            return ret;
        }
        catch(Exception e)
        {
            // Any failure, including a null cursor or an unmapped type from getUri, yields an
            // empty array instead of an exception.
            Z7Logger.e(TAG, "getRecordIds()", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return new int[0];
    }

    /**
     * This method will just fetch the all rows
     */
    public List<Record> getRecords()
    {
        Cursor cursor = null;
        switch(m_type)
        {
            case 4: // sync items
            {
                int accountId = (m_id) & 0xFF;
                int contentId = (m_id & 0xFFFF00) >> 8;
                String where = "content_id="+contentId +" AND account_id="+accountId;
                String[] projection = new String[] 
                        { "_id", "folder_id", "content_id", "sync_id", "account_id", "local_count", "remote_count", "state_flags", "change_key", "local_id", "date_type", "extra_folder_id"};
                ArrayList<Record> records = null;
                try 
                {
                    cursor = contentResolver.query(getUri(), projection, where, null, null);
                    records = new ArrayList<Record>();
                    // The cursor starts before the first row, so moveToNext both advances and
                    // tests for the end.
                    while(cursor.moveToNext())
                    {
                        records.add(new Record(cursor.getInt(0), createSyncItem(cursor)));
                    }
                }
                catch(Exception e)
                {
                    // An error part way through is logged, and the rows read so far are still
                    // returned; if the query itself throws, records is still null.
                    Z7Logger.e(TAG, "getRecords()", e);
                }
                finally
                {
                    if(cursor != null)
                    {
                        cursor.close();
                    }
                }
                return records;
            }
            case 1: // folders
            {
                break;
            }
        }
        return null;
    }
    
    /**
     * Deletes every sync item row for the account and content id packed in m_id; errors are
     * logged, not thrown. Other types only log.
     */
    void destroyStore() 
    {
        switch(m_type)
        {
            case 4: // sync items
            {
                int accountId = (m_id) & 0xFF;
                int contentId = (m_id & 0xFFFF00) >> 8;
                String where = "content_id="+contentId +" AND account_id="+accountId;
                try
                {
                	contentResolver.delete(getUri(), where, null);
                }
                catch(Exception e)
                {
                    Z7Logger.e(TAG, "destroyStore()", e);
                }
                return;
            }
            default:
                Z7Logger.v(TAG,"not in use. destroyStore()");
        }
    }
    
    
    ContentResolver contentResolver;
    /**
     * Selection templates with ? placeholders, filled from selection argument arrays in the order
     * the placeholders appear.
     */
    String FOLDER_WHERE = "account_id=? AND _id=?";
    /**
     * Shared by setRecord for the sync transaction log: account_id, content_id and a type of 3.
     */
    String ACCOUNT_AND_CONTENT_WHERE = "account_id=? AND content_id=? AND type=?";
    String FEED_FOLDER_WHERE = "_id=?";
    String FEED_ITEM_WHERE = "_id=?";
  
    /**
     * Builds the feed channel columns from a Z7FeedFolder, the reverse of the case 19 read in
     * getRecordInternal. Dates become epoch milliseconds and categories a comma-joined string;
     * null dates and null category lists are left out so the existing columns are not overwritten.
     * _id is included only when the folder holds Z7_KEY_SYNC_LOCAL_DATA, defaulting to -1 if it
     * cannot be read.
     */
    ContentValues mapZ7FeedFolder(Z7FeedFolder ff)
    {
        ContentValues cv = new ContentValues();

        cv.put("title", ff.getTitle());

        cv.put("feedLink", ff.getFolderName());

        cv.put("link", ff.getHref());

        cv.put("description", ff.getBody());

        cv.put("language", ff.getLanguage());

        cv.put("copyright", ff.getCopyright());

        cv.put("image_url", ff.getImageHref());

        cv.put("ttl", ff.getTTL());

        if (ff.containsKey(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA))
        {
            cv.put("_id", ff.getInt(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, -1));
        }

        if (ff.getPublicationDate() != null)
        {
            cv.put("pubDate", ff.getPublicationDate().getTime());
        }

        if (ff.getLastBuildDate() != null)
        {
            cv.put("lastBuildDate", ff.getLastBuildDate().getTime());
        }

        List<String> catList = ff.getCategories();
        if (catList != null)
        {
            String catStr = Utils.getListAsString(catList, ",");
            cv.put("category", catStr);
        }

        if (ff.getSubscriptionDate() != null)
        {
            cv.put("subDate", ff.getSubscriptionDate().getTime());
        }

        // The unread flag is stored in the isNew column, which getRecordInternal reads back as
        // unread status.
        cv.put("isNew", ff.getUnreadStatus());
        return cv;
    }

    /**
     * Builds feed item columns in the same way as mapZ7FeedFolder: the parent folder id goes into
     * channel_id, categories are comma-joined, the publication date is stored in milliseconds only
     * when set, and _id comes from Z7_KEY_SYNC_LOCAL_DATA when present. The unread flag is not
     * written here.
     */
    ContentValues mapZ7FeedItem(Z7FeedItem fi)
    {
        ContentValues cv = new ContentValues();

        cv.put("title", fi.getTitle());
        cv.put("description", fi.getBody());
        cv.put("link", fi.getHref());
        cv.put("image_url", fi.getImageHref());
        cv.put("channel_id", fi.getParentFolderId());

        if (fi.containsKey(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA))
        {
            cv.put("_id", fi.getInt(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, -1));
        }

        List<String> catVal = fi.getCategories();
        if (catVal != null)
        {
            String catStr = Utils.getListAsString(catVal, ",");
            cv.put("category", catStr);
        }

        if (fi.getPublicationDate() != null)
        {
            cv.put("pubDate", fi.getPublicationDate().getTime());
        }

        return cv;
    }
}
