package com.pelvitec.Z7.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The host's part: a device's contacts provider (com.android.contacts), in memory: raw_contacts, data (with its
 * phones, emails and postals views), groups and settings. As on Android, a row inserted with account parameters
 * belongs to that account, a change a sync adapter did not make marks its raw contact dirty (a delete only marks it
 * deleted), and each change reaches the observers of raw contacts. Each raw contact is a contact of its own (contacts,
 * named by its name row), so its data rows carry its id as their contact_id; data rows show their presence (none here).
 */
public class HostContactsProvider extends HostTablesProvider {

    private static final String MARK =
            "UPDATE raw_contacts SET dirty=1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE ";

    public HostContactsProvider() {
        super("_id INTEGER PRIMARY KEY AUTOINCREMENT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, account_name, "
                + "account_type, raw_contact_id INTEGER, mimetype", "raw_contacts", "data", "groups", "settings");
    }

    public boolean onCreate() {
        super.onCreate();
        m_db.execSQL("CREATE VIEW contacts AS SELECT *, _id AS lookup, (SELECT data1 FROM data WHERE raw_contact_id=raw_contacts._id"
                + " AND mimetype='vnd.android.cursor.item/name') AS display_name FROM raw_contacts WHERE deleted=0");
        m_db.execSQL("CREATE TABLE presence (presence_data_id INTEGER, mode INTEGER)");
        return true;
    }

    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] args, final String sort) {
        String from = table(uri).equals("data") ? "data LEFT JOIN presence ON presence_data_id=data._id" : table(uri);
        return run(() -> m_db.query(from, projection, where(uri, selection), args, null, null, sort));
    }

    public synchronized Uri insert(final Uri uri, ContentValues given) {
        final ContentValues values = new ContentValues(given);
        final boolean local = !bySyncAdapter(uri);
        final String table = table(uri);
        for (String column : new String[] { "account_name", "account_type" }) {
            if (uri.getQueryParameter(column) != null) {
                values.put(column, uri.getQueryParameter(column));
            }
        }
        if (local && table.equals("raw_contacts")) {
            values.put("dirty", 1);
        }
        if (table.equals("data")) {
            values.put("contact_id", values.getAsLong("raw_contact_id"));
        }
        long id = run(() -> {
            long row = m_db.insertOrThrow(table, null, values);
            if (local && table.equals("data")) {
                m_db.execSQL(MARK + "_id=" + row + ")");
            }
            return row;
        });
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    public synchronized int delete(final Uri uri, final String selection, final String[] args) {
        final String table = table(uri), where = where(uri, selection);
        if (!bySyncAdapter(uri) && table.equals("raw_contacts")) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            return update(uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                    deleted, selection, args);
        }
        int count = run(() -> {
            mark(uri, table, where, args);
            if (table.equals("raw_contacts")) {
                m_db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", args);
            }
            return m_db.delete(table, where, args);
        });
        changed();
        return count;
    }

    public synchronized int update(final Uri uri, ContentValues given, final String selection, final String[] args) {
        final ContentValues values = new ContentValues(given);
        final String table = table(uri), where = where(uri, selection);
        if (!bySyncAdapter(uri) && table.equals("raw_contacts")) {
            values.put("dirty", 1);
        }
        int count = run(() -> {
            mark(uri, table, where, args);
            return m_db.update(table, values, where, args);
        });
        changed();
        return count;
    }

    private void mark(Uri uri, String table, String where, String[] args) {
        if (!bySyncAdapter(uri) && table.equals("data")) {
            m_db.execSQL(MARK + where + ")", args == null ? new String[0] : args);
        }
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
    }

    /** The row a URI names (".../#"), or the rows of a data view (data/phones, data/emails, data/postals). */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection == null ? "1" : selection;
        }
        String view = uri.getPathSegments().get(1);
        String type = view.equals("phones") ? "phone_v2" : view.equals("emails") ? "email_v2" : "postal-address_v2";
        String rows = view.matches("\\d+") ? "_id=" + view : "mimetype='vnd.android.cursor.item/" + type + "'";
        return selection == null ? rows : rows + " AND (" + selection + ")";
    }
}
