/*
 * Stores report entries in a local SQLite table and hands them back for sending, acting as writer,
 * reader and storage strategy at once. Entries pass through a write buffer into the transactions
 * table, and while a reader iterates with getNext, new entries stay buffered until resetState
 * clears the block. Readers walk the rows through one cursor ordered by type, then timestamp, and
 * then remove what they sent by passing each type's last timestamp to removeEntries. The record
 * count and the file size drive the rest: enough records allow sending, a large file forces a
 * connection, and a nearly full file deletes rows.
 */
package com.pelvitec.Z7.service.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.IReportHandler;
import com.pelvitec.asimov.reporting.IReportProvider;
import com.pelvitec.asimov.reporting.ReportEntryTypeMapper;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.holder.ReportEntryHolder;
import com.pelvitec.asimov.reporting.strategy.IStorageStrategy;
import com.pelvitec.asimov.reporting.strategy.IStrategyListener;
import com.pelvitec.asimov.reporting.strategy.StrategyListenersHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * handles write operation in buffered mode. Reading is done one record at the time using
 * cursor. Removal - by time and type of entry.
 */

public class SQLiteReportHandler implements IReportHandler, IReportProvider, IStorageStrategy {

    public static final String TAG = "SQLiteReportHandler";
    /**
     * Preference key for how many stored records allow sending; 10 is used when it is unset.
     */
    private static final String KEY_REPORTING_KEEP_RECORDS_LIMIT = "reporting_keep_records_limit";
    private StrategyListenersHolder mListeners = new StrategyListenersHolder();
    /**
     * Upper bound on the database file, 10 MB or 10,485,760 bytes, narrowed further by SQLite's
     * own maximum in the constructor.
     */
    private static final long MAX_STORAGE_SIZE = 10 * 1024 * 1024;
    /**
     * With a size of 1, each unblocked reportEntry writes the buffer to the table immediately.
     */
    private static final int MAX_WRITE_BUFFER_SIZE = 1;
    private final int KEEP_RECORDS_LIMIT;

    private int entriesCount;
    private SQLiteDatabase sqlDB;
    private List<ReportEntry> writeBufferlist = new ArrayList<ReportEntry>();

    private File dbFile;
    private Cursor readCursor;
    /**
     * Set once the force-connection request fires, so it fires again only after readEntriesCount
     * finds the file below the 75% mark.
     */
    private boolean forceTriggered;
    /**
     * True from the first getNext until resetState, and keeps new entries out of the table while a
     * read cursor is open.
     */
    private boolean block;
    private final long CURRENT_MAX_STORAGE_SIZE;

    /**
     * At 75% of the size cap a connection is forced, and at 95% a third of the rows are deleted.
     */
    private static final int IMMIDIATE_SEND_PERCENT = 75;
    private static final int IMMIDIATE_DELETE_PERCENT = 95;

    private static final String DATABASE_NAME = "reporting.db";
    private static final int DATABASE_VERSION = 2;

    protected static final String TRANSACTION_TABLE_NAME = "transactions";
    protected static final String TR_COLUMN_DATE = "ddate";
    protected static final String TR_COLUMN_DATA = "ddata";
    protected static final String TR_COLUMN_TYPE = "type";
    private static final String TRANSACTIONS_TABLE_CREATE = "CREATE TABLE " + TRANSACTION_TABLE_NAME + " ("
                                            + TR_COLUMN_DATE + " INTEGER PRIMARY KEY, "
                                            + TR_COLUMN_DATA + " BLOB, "
                                            + TR_COLUMN_TYPE + " INTEGER)";

    /**
     * Opens reporting.db and builds its schema through the overridable getDatabaseCreateQuery, so
     * a subclass's table definition is the one that gets created.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(getDatabaseCreateQuery());
            db.execSQL("create index idIndx on " + TRANSACTION_TABLE_NAME + " (" + TR_COLUMN_DATE + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards all stored entries instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + TRANSACTION_TABLE_NAME);
            db.execSQL("DROP INDEX IF EXISTS idIndx");
            onCreate(db);
        }
    }

    protected String getDatabaseCreateQuery() {
        return TRANSACTIONS_TABLE_CREATE;
    }

    public SQLiteReportHandler(Context context) {
        // Read once here, so the limit stays fixed for this instance's lifetime.
        KEEP_RECORDS_LIMIT = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getInt(KEY_REPORTING_KEEP_RECORDS_LIMIT, 10);
        sqlDB = new DatabaseHelper(context).getWritableDatabase();
        // Use the smaller of the database's maximum size and 10MB
        CURRENT_MAX_STORAGE_SIZE = Math.min(sqlDB.getMaximumSize(), MAX_STORAGE_SIZE);
        dbFile = new File(sqlDB.getPath());
        // Starts the count from rows already in the table, and clears forceTriggered if the file
        // is under the 75% mark.
        readEntriesCount();
    }

    @Override
    public void reportEntry(ReportEntry entry) {
        // Size is checked before adding, so a nearly full file is trimmed before this entry is
        // written.
        checkCloseToMaxSize();
        writeBufferlist.add(entry);

        // While block is set the entry only waits in the buffer; the next reportEntry after
        // resetState, or a flush, writes it together with any others.
        if (writeBufferlist.size() >= MAX_WRITE_BUFFER_SIZE && !block) {
            insertEntries();
        }

        // Listeners are notified on every entry once the count reaches the limit; with the default
        // of 10, each report from the tenth stored row on triggers a change.
        checkKeepRecordsLimit();
    }

    private void checkKeepRecordsLimit() {
        if (isAllowToSend()) {
            mListeners.triggerChanged(this);
        }
    }

    private void insertEntries() {
        // One ContentValues is reused for every entry, and putEntryValues overwrites the same keys
        // each time.
        if (!writeBufferlist.isEmpty()) {
            ContentValues cv = new ContentValues();
            long saveStart = System.currentTimeMillis();
            // All inserts share one transaction, which is marked successful only after the whole
            // loop completes.
            sqlDB.beginTransaction();
            try {
                for (ReportEntry bufEntry : writeBufferlist) {

                    try {
                        putEntryValues(cv, bufEntry);
                    } catch (Exception e) {
                        Z7Logger.e(TAG, "Entry serialization failed. \n" + e.getMessage());
                        // An entry that cannot be serialized is skipped, and the rest of the
                        // buffer is still written.
                        continue;
                    }

                    // insert returns -1 on failure, for instance when a nanosecond timestamp
                    // already exists in the ddate primary key, and such rows are not counted.
                    if (sqlDB.insert(TRANSACTION_TABLE_NAME, null, cv) != -1) {
                        entriesCount++;
                    }
                }
                sqlDB.setTransactionSuccessful();
            } catch (Exception e) {
                Z7Logger.e(TAG, "Entry serialization failed. \n" + e.getMessage());
            } finally {
                sqlDB.endTransaction();
            }
            Z7Logger.d(TAG, "added " + writeBufferlist.size() + " records in " + (System.currentTimeMillis()-saveStart) + "ms. count=" + entriesCount);
            // The buffer is emptied whatever happened, so skipped or failed entries are not
            // retried.
            writeBufferlist.clear();
        }
    }

    /**
     * Subclasses extend this to add columns; ddate takes the entry's nanosecond timestamp and
     * ddata its binary form from the holder for its type.
     */
    protected void putEntryValues(ContentValues cv, ReportEntry bufEntry) throws IOException {
        cv.put(TR_COLUMN_DATA, ReportEntryTypeMapper.getHolder(bufEntry.getEntryType()).covertToBinary(bufEntry));
        cv.put(TR_COLUMN_DATE, bufEntry.getNanoTimestamp());
        cv.put(TR_COLUMN_TYPE, bufEntry.getEntryType());
    }

    @Override
    public int getEntryCount() {
        return entriesCount;
    }

    @Override
    public ReportEntry getNext() {
        // Blocks table writes until resetState, and new entries wait in the buffer meanwhile.
        block = true;
        if (readCursor == null) {
            // The cursor is opened once and kept across calls, so each call continues where the
            // last one stopped.
            readCursor = sqlDB.rawQuery(getSelectionQuery(), null);
        }
        if (readCursor != null) {
            ReportEntry resultEntry = null;
            while (readCursor.moveToNext()) {
                try {
                    // Columns are read by position as 0 ddate, 1 ddata and 2 type, which matches
                    // the column order that select * returns from the create statement.
                    ReportEntryHolder currentTypeEntry = ReportEntryTypeMapper.getHolder((byte)readCursor.getInt(2));
                    resultEntry = currentTypeEntry.convertToEntry(readCursor.getBlob(1));
                    // Rows that fail to decode, or decode to null, are skipped and the loop moves
                    // on; null is returned only when the cursor is exhausted.
                    if (resultEntry != null) {
                        resultEntry.setNanoTimestamp(readCursor.getLong(0));
                        return resultEntry;
                    }
                } catch (Exception e) {
                    Z7Logger.e(TAG, "Exception while reading entry with type=" + readCursor.getInt(2) + " \n" + e.getMessage());
                }
            }
        }
        return null;
    }

    protected String getSelectionQuery() {
        return "select * from " + TRANSACTION_TABLE_NAME + " ORDER BY " + TR_COLUMN_TYPE + " asc, " + TR_COLUMN_DATE + " asc";
    }

    private int removeEntries(Byte type, Long lastId) {
        // Deletes every row of the given type whose timestamp is at or below lastId; the two
        // values fill getRemoveQuery's placeholders in that order.
        int rowDeleted = sqlDB.delete(TRANSACTION_TABLE_NAME, getRemoveQuery(), new String[]{type.toString(), lastId.toString()});
        return rowDeleted;
    }

    protected String getRemoveQuery() {
        return TR_COLUMN_DATE + " in (select " + TR_COLUMN_DATE + " from " + TRANSACTION_TABLE_NAME
                + " where " + TR_COLUMN_TYPE + "=? and " + TR_COLUMN_DATE + "<=?)";
    }

    private long getFileSize() {
        return dbFile.length();
    }

    private void checkCloseToMaxSize() {
        long currentStorageSize = getFileSize();
        if (!forceTriggered && currentStorageSize >= getForceSendFileSize()) {
            Z7Logger.d(TAG, "Storage size exceed " + IMMIDIATE_SEND_PERCENT + " percents, try to up the connection");
            // Fires once per crossing, at 7,864,320 bytes for a 10 MB cap, and forceTriggered
            // stops repeats until the count is reread below that mark.
            mListeners.forceConnectionUp(this);
            forceTriggered = true;
        }
        // With a 10 MB cap this threshold is 9,961,472 bytes.
        if (currentStorageSize >= CURRENT_MAX_STORAGE_SIZE * IMMIDIATE_DELETE_PERCENT / 100) {
            // Removes a third of the counted rows, computed as 25/75 of entriesCount: 300 entries
            // give 100 deletions, while fewer than 3 give 0. The count is then reread from the
            // table.
            int toDelete = (entriesCount * (100 - IMMIDIATE_SEND_PERCENT)) / IMMIDIATE_SEND_PERCENT;
            sqlDB.execSQL("delete from transactions where ddate in (select ddate from transactions LIMIT " + toDelete + ");");
            readEntriesCount();
            Z7Logger.d(TAG, "Storage size was close to " + IMMIDIATE_DELETE_PERCENT
                    + " percents, entries count after remove = " + entriesCount);
        }
    }

    private void readEntriesCount() {
        Cursor cur = sqlDB.rawQuery(getRecordsCountQuery(), null);
        if (cur != null) {
            cur.moveToFirst();
            entriesCount = cur.getInt(0);
            cur.close();
        }
        // forceTriggered is cleared only here, once the file is back under the 75% mark.
        if (getFileSize() < getForceSendFileSize()) {
            forceTriggered = false;
        }
    }

    protected String getRecordsCountQuery() {
        return "select count(*) as COUNT from " + TRANSACTION_TABLE_NAME;
    }


    @Override
    public void addListener(IStrategyListener provider) {
        mListeners.addListener(provider);
    }

    @Override
    public boolean isAllowToSend() {
        // Sending is allowed once stored rows reach the limit, 10 by default; entries still in the
        // buffer are not counted.
        return entriesCount >= KEEP_RECORDS_LIMIT;
    }

    @Override
    public void resetState() {
        // Ends a read by unblocking writes and closing the cursor, so the next getNext starts a
        // fresh query from the first row.
        block = false;
        if (readCursor != null) {
            readCursor.close();
            readCursor = null;
        }
    }

    @Override
    public synchronized int removeEntries(Object params) {
        int removeCount = 0;
        // Expects a map from entry type to the last sent timestamp of that type; any other
        // argument removes nothing and returns 0.
        if(params instanceof Map) {
            @SuppressWarnings("unchecked")
            Map <Byte, Long> typesIds = (Map <Byte, Long>) params;
            for (Byte key : typesIds.keySet()) {
                removeCount += removeEntries(key, typesIds.get(key));
            }
            // The cursor is reset and the count reread after deletion, so later reads and send
            // checks see the updated table.
            resetState();
            readEntriesCount();
            Z7Logger.d(TAG, "Records removed: " + removeCount);
            Z7Logger.d(TAG, "Records count: " + entriesCount);
        }
        return removeCount;
    }

    @Override
    public void flush() {
        // Writes the buffer even while block is set.
        insertEntries();
    }

    private long getForceSendFileSize() {
        return CURRENT_MAX_STORAGE_SIZE * IMMIDIATE_SEND_PERCENT / 100;
    }
}
