/*
 * Persists a per-account three-way mapping between server keys, integer local keys and guids in
 * the EasKeyMap content provider table, through the Android ContentResolver. Each lookup queries
 * one column plus account_id and reads only the first row. A failed query is logged and yields the
 * not-found value, 0 or null. getLocalKey(SyncItem) allocates a local key for an unseen server id,
 * using a predefined key for root folders. getServerKey(localKey, true) does the reverse by
 * inventing a UUID guid when nothing is stored.
 */
package com.pelvitec.Z7.service.eas.keymapping;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.SyncItem;

import java.util.UUID;
import java.util.logging.Level;

/**
 * Base implementation for {@link KeyMapper} interface
 *
 * @see KeyMapper
 */
public class BaseKeyMapper implements KeyMapper {
    public static final String TAG = "BaseKeyMapper";
    /**
     * Every query fetches these three columns and reads the one it needs by column name.
     */
    private static final String[] PROJECTION = new String[]{"server_key", "local_key", "guid"};
    /**
     * Supplies the content resolver and the account id that scopes the queries.
     */
    private EASAccount mAccount;

    public BaseKeyMapper(EASAccount account) {
        mAccount = account;
    }

    @Override
    public Integer getLocalKey(String serverKey) {
        // 0 is returned for a null or "0" server key, when no row matches, and when the query
        // throws.
        Integer result = 0;

        // A server key of "0" is never looked up and maps straight to local key 0, mirroring
        // getServerKey(0) returning "0".
        if (serverKey != null && !"0".equals(serverKey)) {
            Cursor c = mAccount.getServiceContext().getContext().getContentResolver().query(Z7Content.EasKeyMap.CONTENT_URI,
                    PROJECTION, "server_key=? AND account_id=" + mAccount.getAccountId(),
                    new String[]{serverKey}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        result = c.getInt(c.getColumnIndex("local_key"));
                    }
                } catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Filed to get local key: ", e);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return result;
    }
    
    @Override
    public Integer getLocalKeyByGuid(String guid) {
        Integer result = 0;

        // A null or empty guid skips the query and returns 0.
        if (guid!=null && guid.length()!=0) {
            Cursor c = mAccount.getServiceContext().getContext().getContentResolver().query(Z7Content.EasKeyMap.CONTENT_URI,
                    PROJECTION, "guid=? AND account_id=" + mAccount.getAccountId(),
                    new String[]{guid}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        result = c.getInt(c.getColumnIndex("local_key"));
                    }
                } catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Filed to get local key: ", e);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return result;
    }

    @Override
    public String getServerKey(Integer localKey, boolean generate) {
        // The lookup order is stored server key, then stored guid, then a fresh random UUID.
        // Example: local key 42 with no row gets a new UUID, inserted as its guid with no server
        // key.
        String result = getServerKey(localKey);
        if (result == null && generate) {
            result = getGuidKey(localKey);
            if (result == null) {
                result = UUID.randomUUID().toString();
                // The UUID goes into the guid column, so getServerKey(localKey) still returns null
                // afterwards, and later calls with generate find the same UUID through getGuidKey.
                insertIntoDB(null, localKey, result);
            }
        }
        return result;
    }

    @Override
    public String getServerKey(Integer localKey) {
        String result = null;
        // localKey must be non-null, since intValue would throw. Local key 0 maps to server key
        // "0" without a query.
        if (localKey.intValue() == 0)
            return "0";
        Cursor c = mAccount.getServiceContext().getContext().getContentResolver().query(Z7Content.EasKeyMap.CONTENT_URI, PROJECTION, "local_key=? AND account_id=" + mAccount.getAccountId(),
                new String[]{localKey.toString()}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    result = c.getString(c.getColumnIndex("server_key"));
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Filed to get server key: ", e);
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    @Override
    public Integer getLocalKey(SyncItem item) {
        Integer result;
        // If the item is unmapped (0), a root folder tries a predefined key. Anything else, or a
        // root folder with no predefined key, takes the account's next sync id. The new mapping is
        // stored without a guid.
        result = getLocalKey(item.getServerId());
        // This unboxes result, which works because getLocalKey(String) never returns null.
        if (result == 0) {
            if (item instanceof Folder) {
                result = getPredefinedKey((Folder) item);
            }

            if (result == 0) {
                result = getNextLocalId();
            }
            insertIntoDB(item.getServerId(), result, null);
        }
        return result;
    }

    private int getNextLocalId() {
        return mAccount.nextServerSyncId();

    }

    // Maps the type of a root folder to its predefined local key, 0 if there is none
    private int getPredefinedKey(Folder folder) {
        int result = 0;

        // Non-root folders always get 0. Example: a nested folder of type 8 gets an allocated id,
        // while a root one gets Z7_SYNC_PREDEFINED_FOLDER_ID_CALENDAR (102).
        if (folder.isRoot()) {
            switch (folder.getType()) {
                case 2:
                    result = 1;
                    break;
                case 3:
                    result = 4;
                    break;
                case 4:
                    result = 3;
                    break;
                case 5:
                    result = 5;
                    break;
                case 6:
                    result = 2;
                    break;
                case 7:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_TASKS;
                    break;
                case 8:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_CALENDAR;
                    break;
                case 9:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_CONTACTS;
                    break;
                case 10:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_NOTES;
                    break;
                case 11:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_JOURNAL;
                    break;
                case 12:
                    // Type 12 is resolved by display name first and then by the junk flag; a
                    // type-12 root folder that matches none of these keeps 0.
                    if ("Sync Issues".equals(folder.getDisplayName())) {
                        result = Z7_SYNC_PREDEFINED_FOLDER_ID_SYNC_ISSUES;
                        break;
                    }
                    if ("RSS Feeds".equals(folder.getDisplayName())) {
                        result = Z7_SYNC_PREDEFINED_FOLDER_ID_RSS_FEEDS;
                        break;
                    }
                    if (folder.isJunkFolder()) {
                        result = 6;
                    }
                    break;
                case 14:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_SUGGESTED_CONTACTS;
                    break;
                case 15:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_USER_TASKS;
                    break;
                case 16:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_USER_JOURNAL;
                    break;
                case 17:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_USER_NOTES;
                    break;
                case 18:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_UNKNOWN;
                    break;
                case 19:
                    result = Z7_SYNC_PREDEFINED_FOLDER_ID_RECIPIENT_INFORMATION_CACHE;
                    break;
                // Types not listed, including 13, fall through with 0.
                default:
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean updateByServerKey(String oldServerKey, String newServerKey, String guid) {
        // Passing null for localKey keeps local_key out of the values, and a null newServerKey or
        // guid likewise leaves that column unchanged. Returns true if at least one row of this
        // account changed; an unknown oldServerKey updates nothing and returns false.
        ContentValues values = createContentValues(newServerKey, null, guid);
        return mAccount.getServiceContext().getContext()
                .getContentResolver().update(Z7Content.EasKeyMap.CONTENT_URI, values, "server_key=? AND account_id=?", new String[]{oldServerKey, String.valueOf(mAccount.getAccountId())}) > 0;
    }

    @Override
    public boolean updateByGuidKey(String serverKey, String localKey, String guid) {
        ContentValues values = createContentValues(serverKey, localKey, guid);
        // Rows are selected by guid alone, and localKey is written as the given string.
        return mAccount.getServiceContext().getContext()
                .getContentResolver().update(Z7Content.EasKeyMap.CONTENT_URI, values,
                        "guid=?", new String[]{guid}) > 0;
    }
    
    @Override
    public boolean updateByLocalKey(String newServerKey, Integer localKey, String guid) {
        // local_key is rewritten with its own value, so only server_key and guid, when non-null,
        // actually change.
        ContentValues values = createContentValues(newServerKey, localKey.toString(), guid);
        return mAccount.getServiceContext().getContext()
                .getContentResolver().update(Z7Content.EasKeyMap.CONTENT_URI, values,
                        "local_key=? AND account_id=" + mAccount.getAccountId(), new String[]{localKey.toString()}) > 0;
    }

    @Override
    public void mapKeys(String serverKey, Integer localKey, String guid) {
        // An upsert keyed on the local key: an existing row is updated, otherwise a row is
        // inserted with the account id. The check and the write are two separate provider calls.
        if (containsKey(localKey)) {
            updateByLocalKey(serverKey, localKey, guid);
        } else {
            insertIntoDB(serverKey, localKey, guid);
        }
    }

    @Override
    public void remove(Integer localKey) {
        // Both removals go through deleteFromDB, which binds the value and limits the delete to
        // this account.
        deleteFromDB("local_key", localKey.toString());
    }

    @Override
    public void remove(String serverKey) {
        deleteFromDB("server_key", serverKey);
    }

    @Override
    public void removeAll() {
        // Only this account's rows are deleted; rows of other accounts in the same table stay.
        mAccount.getServiceContext().getContext()
                .getContentResolver().delete(Z7Content.EasKeyMap.CONTENT_URI,
                        "account_id=" + mAccount.getAccountId(), null);
    }

    @Override
    public boolean containsKey(String serverKey) {
        // A null or empty server key returns false without a query, and so does a failed query.
        if (!TextUtils.isEmpty(serverKey)) {
            Cursor c = mAccount.getServiceContext().getContext()
                    .getContentResolver().query(Z7Content.EasKeyMap.CONTENT_URI,
                            PROJECTION, "server_key=? AND account_id=" + mAccount.getAccountId(), new String[]{serverKey}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // A successful moveToFirst already implies at least one row. Returning
                        // inside try still runs the finally that closes the cursor.
                        return c.getCount() > 0;
                    }
                } catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Filed to contains server key: ", e);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return false;
    }

    @Override
    public boolean containsKey(Integer localKey) {
        if (localKey != null) {
            Cursor c = mAccount.getServiceContext().getContext()
                    .getContentResolver().query(Z7Content.EasKeyMap.CONTENT_URI,
                            PROJECTION, "local_key=? AND account_id=" + mAccount.getAccountId(),
                            new String[]{localKey.toString()}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getCount() > 0;
                    }
                } catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Filed to contains server key: ", e);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return false;
    }

    private void insertIntoDB(String serverKey, Integer localKey, String guid) {
        ContentValues values = createContentValues(serverKey, localKey.toString(), guid);
        // account_id is set only on insert; the update methods never change which account a row
        // belongs to.
        values.put("account_id", Integer.valueOf(mAccount.getAccountId()));
        mAccount.getServiceContext().getContext()
                .getContentResolver().insert(Z7Content.EasKeyMap.CONTENT_URI, values);
    }

    private void deleteFromDB(String field, String value) {
        mAccount.getServiceContext().getContext()
                .getContentResolver().delete(Z7Content.EasKeyMap.CONTENT_URI,
                        field + "=? AND account_id=" + mAccount.getAccountId(),
                        new String[]{value});
    }

    private ContentValues createContentValues(String serverKey,
                                              String localKey,
                                              String guid) {
        ContentValues result = new ContentValues();
        // Null arguments are left out rather than written as nulls, which lets the update methods
        // change only the columns they are given.
        if (serverKey != null) {
            result.put("server_key", serverKey);
        }
        if (localKey != null) {
            result.put("local_key", localKey);
        }
        if (guid != null) {
            result.put("guid", guid);
        }
        return result;
    }

    @Override
    public String getGuidKey(Integer localKey) {
        String result = null;
        // Unlike getServerKey, local key 0 yields null here, not "0".
        if (localKey.intValue() != 0) {
            Cursor c = mAccount.getServiceContext().getContext()
                    .getContentResolver().query(Z7Content.EasKeyMap.CONTENT_URI, PROJECTION,
                            "local_key=? AND account_id=" + mAccount.getAccountId(),
                            new String[]{localKey.toString()}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        result = c.getString(c.getColumnIndex("guid"));
                    }
                } catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Filed to get guid: ", e);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return result;
    }
}
