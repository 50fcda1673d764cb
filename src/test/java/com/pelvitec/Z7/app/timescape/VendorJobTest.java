package com.pelvitec.Z7.app.timescape;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.email.MailAccount;
import com.pelvitec.easserver.Mailbox;

/**
 * The vendor hooks as the device's vendor apps meet them, with mail of an Exchange account arriving from the
 * server: Timescape queries the app's provider and is told of new mail, Samsung's log provider receives the mail
 * history with the account's name, the Play store's referrer and the added account reach analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorJobTest {

    /** Stands in for Samsung's log provider (content://logs): one table per path. */
    public static class SamsungLogs extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE email_seven (_id INTEGER PRIMARY KEY, messageid INTEGER, new INTEGER, date INTEGER,"
                    + " type INTEGER, address TEXT, m_subject TEXT, m_content TEXT, account_id INTEGER, account_name TEXT,"
                    + " sp_type INTEGER)");
            mDb.execSQL("CREATE TABLE im (_id INTEGER PRIMARY KEY, messageid INTEGER, date INTEGER, type INTEGER,"
                    + " address TEXT, sp_type INTEGER, duration INTEGER, m_content TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return mDb.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDb.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return mDb.update(uri.getLastPathSegment(), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete(uri.getLastPathSegment(), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    private String first(Uri uri, String column, String selection) {
        Cursor c = cr.query(uri, new String[] { column }, selection, null, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            c.close();
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        RelaySetup.until(done);
    }

    @Test
    public void vendorAppsSeeTheAppsMailAndEvents() throws Exception {
        Robolectric.setupContentProvider(SamsungLogs.class, "logs");
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store"));
        final MailAccount account = mDevice.open();
        final Uri timescape = Uri.parse("content://com.selnorel.Z7.provider.timescape/");
        final List<Uri> told = new ArrayList<Uri>();
        cr.registerContentObserver(timescape, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });

        // new mail on the server: Timescape is told and finds it, Samsung's log gets a new Exchange (0) mail
        final String mail = account.deliver("New", "Hello");
        final Uri emailLog = Uri.parse("content://logs/email_seven");
        final String logged = "account_id=" + account.accountId + " AND address='bob@example.com'";
        await(new Callable<Boolean>() {
            public Boolean call() {
                return told.contains(Uri.withAppendedPath(timescape, "emails"))
                        && "New".equals(first(Uri.withAppendedPath(timescape, "emails"), "subject", "is_unread=1"))
                        && "0".equals(first(emailLog, "sp_type", logged + " AND new=1"));
            }
        });
        assertEquals(MailAccount.USER, first(emailLog, "account_name", logged));
        assertEquals("1", first(Uri.withAppendedPath(timescape, "settings/status"), "setup_completed", null));
        assertEquals("1", first(Uri.withAppendedPath(timescape, "emails/unread"), "unread_count", null));

        // read elsewhere (on the server), it is no longer new in the log
        Mailbox box = account.server.mailbox(MailAccount.USER);
        box.setFlags(mail, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(first(emailLog, "new", logged));
            }
        });

        // the store's referrer and the added account reach analytics
        await(new Callable<Boolean>() {
            public Boolean call() {
                return tracker.getTracked().containsAll(Arrays.asList("session UA-0000000-1", "referrer utm_source=store",
                        "var 1 totalAccounts=1", "event accountManagement/accountAdded//1"));
            }
        });
    }
}
