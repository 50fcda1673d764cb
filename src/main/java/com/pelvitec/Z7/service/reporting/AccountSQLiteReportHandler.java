/*
 * Keeps one account's report entries in the shared transactions table by tagging each inserted row
 * with the account id and filtering every selection, removal and count by it. The base handler's
 * buffering, size checks and positional reads of columns 0 to 2 still hold, because account_id is
 * the last column.
 */
package com.pelvitec.Z7.service.reporting;

import android.content.ContentValues;
import android.content.Context;

import com.pelvitec.asimov.reporting.entry.ReportEntry;

import java.io.IOException;

public class AccountSQLiteReportHandler extends SQLiteReportHandler {
    private static final String ACCOUNT_ID = "account_id";
    private final int mAccountId;
    
    public AccountSQLiteReportHandler(Context context, int accountId) {
        super(context);
        mAccountId = accountId; 
    }
    
    @Override
    protected String getDatabaseCreateQuery() {
        return "CREATE TABLE transactions (ddate INTEGER PRIMARY KEY, ddata BLOB, type INTEGER, account_id INTEGER)";
    }

    @Override
    protected void putEntryValues(ContentValues values, ReportEntry bufEntry) throws IOException {
        super.putEntryValues(values, bufEntry);
        values.put(ACCOUNT_ID, mAccountId);
    }

    @Override
    protected String getSelectionQuery() {
        return  "select * from transactions where account_id=" + mAccountId + " ORDER BY type asc, ddate asc";
    }

    @Override
    protected String getRemoveQuery() {
        // The two placeholders are still filled with type and then ddate by the base removal, and
        // only this account's rows can match.
        return "ddate in (select ddate from transactions where account_id=" + mAccountId + " and type=? and ddate<=?)";
    }

    @Override
    protected String getRecordsCountQuery() {
        return "select count(*) as COUNT from transactions where account_id=" + mAccountId;
    }
}
