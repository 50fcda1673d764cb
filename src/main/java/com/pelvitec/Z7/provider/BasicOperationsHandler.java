/*
 * Carries the shared SQL logic for the provider's table handlers, with subclasses supplying table
 * names, default order and optional hooks. Every operation first turns the URI id and the caller's
 * selection into a WhereBuilder. Query and count also apply getQueryWhere, while update and delete
 * use only that builder. Reads go through a strict SQLiteQueryBuilder and DatabaseOperationHelper
 * with columns qualified from the projection map, and writes go to the modifications table after
 * the insert or update hook adds its values.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.util.WhereBuilder;

import java.util.HashMap;
import java.util.Map;

abstract class BasicOperationsHandler implements ContentOperationHandler {
    protected Context mContext;
    protected ClientConfigurationManager mClientConfigurationManager;
    /**
     * Cache of compiled statements used for counting queries (by SQL to search)
     */
    private static HashMap<String, SQLiteStatement> sCachedCountStatements = new HashMap<String, SQLiteStatement>();
    /**
     * Caller's client id as resolved by getClientId; -1 means not yet resolved.
     */
    private int mClientId = -1;

    protected BasicOperationsHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        mContext = context;
        mClientConfigurationManager = clientConfigurationManager;
    }

    protected abstract String getQueryTableName();

    protected abstract String getModificationsTableName();

    protected abstract String getDefaultSortOrder();

    public long count(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        WhereBuilder wb = combineUriInfoToSelection(uri, selection, selectionArgs);
        // Count uses no query builder, so the fixed clause from getQueryWhere is added as one more
        // condition.
        wb.addCondition(getQueryWhere());
        String sqlString = "SELECT count() FROM " + getQueryTableName()
                + (wb.selection() != null ? " WHERE " + wb.selection() : "");
        // The cache is static, shared by all handler instances and threads, so lookup, binding and
        // execution happen under one lock; otherwise two callers could rebind the same compiled
        // statement mid-query.
        synchronized (sCachedCountStatements) {
            SQLiteStatement sql = sCachedCountStatements.get(sqlString);
            if (sql == null) {
                sql = db.compileStatement(sqlString);
                sCachedCountStatements.put(sqlString, sql);
            }
            // Cached statements keep earlier bindings, so they are cleared before the new
            // arguments are bound at 1-based positions.
            sql.clearBindings();
            // bind the selection arguments to the compiled statement
            String[] a = wb.selectionArgs();
            for (int i = 0; i < a.length; ++i)
                sql.bindString(i + 1, a[i]);
            return sql.simpleQueryForLong();
        }
    }

    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        WhereBuilder wb = combineUriInfoToSelection(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = createQueryBuilder();
        qb.setCursorFactory(getCursorFactory(getClientId(uri)));
        // An empty or null sortOrder falls back to the subclass default; selection and order are
        // then both table-qualified.
        String s = TextUtils.isEmpty(sortOrder) ? getDefaultSortOrder() : sortOrder;
        return DatabaseOperationHelper.doQuery(getContext(), qb, db, uri, projection, qualifyTableNames(wb.selection()),
            wb.selectionArgs(), qualifyTableNames(s));
    }

    protected int getClientId(Uri uri) {
        // Once resolved, the cached id is returned for any uri passed later to this instance.
        if (mClientId != -1) {
            return mClientId;
        }
        if (mClientConfigurationManager.isCallingBinderSelf()) {
            // The provider's own process may name a client in the URI, e.g. ?client_id=3 gives 3,
            // and gets 0 when none is given; a non-numeric value throws NumberFormatException.
            String client_id = uri.getQueryParameter("client_id");
            if (!TextUtils.isEmpty(client_id)) {
                mClientId = Integer.parseInt(client_id);
            }
            else {
                mClientId = 0;
            }
        }
        else {
            // Other callers get the id tied to their binder, and any client_id in the URI is
            // ignored.
            mClientId = mClientConfigurationManager.getClientIdFromBinder();
        }
        return mClientId;
    }

    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues cv) {
        // The hook runs before the write so subclasses can add or transform values, such as
        // timestamps or encrypted columns.
        addCustomValuesForInsert(uri, cv);
        long id = db.insert(getModificationsTableName(), "_id", cv);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; otherwise the row
        // id is appended, e.g. .../emails plus 12 gives .../emails/12.
        return id != -1 ? ContentUris.withAppendedId(uri, id) : null;
    }

    public int update(SQLiteDatabase db, Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        addCustomValuesForUpdate(uri, cv);
        WhereBuilder wb = combineUriInfoToSelection(uri, selection, selectionArgs);
        return db.update(getModificationsTableName(), cv, wb.selection(), wb.selectionArgs());
    }

    public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        WhereBuilder wb = combineUriInfoToSelection(uri, selection, selectionArgs);
        return db.delete(getModificationsTableName(), wb.selection(), wb.selectionArgs());
    }

    private SQLiteQueryBuilder createQueryBuilder() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // In strict mode SQLiteQueryBuilder rejects projection columns that are absent from the
        // projection map when one is set.
        qb.setStrict(true);
        qb.setTables(getQueryTableName());
        qb.setProjectionMap(getQueryProjectionMap());

        String queryWhere = getQueryWhere();
        if (!TextUtils.isEmpty(queryWhere)) {
            qb.appendWhere(queryWhere);
        }
        return qb;
    }

    /**
     * Gets the cursor factory for the query. By default, this is null.
     */
    protected SQLiteDatabase.CursorFactory getCursorFactory(int clientId) {
        return null;
    }

    /**
     * Add any custom values to be added during update.
     */
    protected ContentValues addCustomValuesForUpdate(Uri uri, ContentValues cv) {
        DatabaseOperationHelper.addModifiedTimestampTo(cv, System.currentTimeMillis());
        return cv;
    }

    /**
     * Add any custom values to be added during insert.
     */
    protected ContentValues addCustomValuesForInsert(Uri uri, ContentValues cv) {
        DatabaseOperationHelper.addCreatedAndModifiedTimestampsTo(cv, System.currentTimeMillis());
        return cv;
    }

    /**
     * Null means no projection map, so columns pass through unrenamed and qualifyTableNames
     * changes nothing.
     */
    protected Map<String, String> getQueryProjectionMap() {
        return null;
    }

    /**
     * Returns a SQL clause to be ANDed to all queries.
     * NB: It must not need to be parameterized.
     */
    protected String getQueryWhere() {
        return null;
    }

    protected WhereBuilder combineUriInfoToSelection(Uri uri, String selection, String[] selectionArgs) {
        WhereBuilder wb = new WhereBuilder();
        try {
            // parseId reads the last path segment: .../emails/7 adds _id=? with 7, a non-numeric
            // segment throws and is ignored, and no segment gives -1 and adds no condition.
            long uriId = ContentUris.parseId(uri);
            if (uriId != -1) {
                wb.addCondition("_id=?", Long.toString(uriId));
            }
        }
        catch (NumberFormatException n) {
            // The last path segment is not an id.
        }

        // The caller's selection is added after the id condition with its own arguments, so the
        // placeholders keep their order.
        if (!TextUtils.isEmpty(selection)) {
            wb.addCondition(selection, selectionArgs);
        }
        return wb;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Qualifies unqualified columns in the given SQL with the table named for
     * them in the projection map.
     */
    protected final String qualifyTableNames(String sql) {
        Map<String, String> projections = getQueryProjectionMap();
        if (projections != null) {
            for (String column : projections.keySet()) {
                String whole_column = projections.get(column);
                // Only mapped values of the form table.column yield a table, e.g. name mapped to
                // attachments.name turns a bare name in the SQL into attachments.name; a value
                // starting with a dot is skipped.
                if (whole_column.indexOf('.') > 0) {
                    String table = whole_column.substring(0, whole_column.indexOf('.'));
                    sql = DatabaseOperationHelper.qualifyColumnsInSelectionIfUnqualified(sql, column, table);
                }
            }
        }
        return sql;
    }

}
