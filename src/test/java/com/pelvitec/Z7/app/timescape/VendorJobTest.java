package com.pelvitec.Z7.app.timescape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.os.Looper;

import java.time.Duration;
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
import com.pelvitec.Z7.app.AccountTypeHelper;
import com.pelvitec.Z7.app.email.MailAccount;

/**
 * J24: the vendor hooks as the device's vendor apps meet them: Timescape queries the app's provider and gets its
 * broadcasts, Samsung's log provider receives the mail and IM history, the Play store's referrer reaches analytics.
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
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void vendorAppsSeeTheAppsMailAndEvents() throws Exception {
        Robolectric.setupContentProvider(SamsungLogs.class, "logs");
        MailAccount account = mDevice.open();
        account.server.mailbox(MailAccount.USER).setFlags(account.deliver("Old", "Read"), 1);
        account.deliver("New", "Unread");

        Uri timescape = Uri.parse("content://com.selnorel.Z7.provider.timescape/");
        await(() -> "Old".equals(first(Uri.withAppendedPath(timescape, "timescape"), "subject", "is_unread=0"))
                && "New".equals(first(Uri.withAppendedPath(timescape, "timescape"), "subject", "is_unread=1")));
        assertEquals("1", first(Uri.withAppendedPath(timescape, "settings/status"), "setup_completed", null));
        assertEquals("1", first(Uri.withAppendedPath(timescape, "emails/unread"), "unread_count", null));
        assertEquals("New", first(Uri.withAppendedPath(timescape, "timescape/emails"), "subject", "is_unread=1"));
        assertEquals("Old", first(Uri.withAppendedPath(timescape, "timescape"), "subject", "is_unread=0"));

        final Uri emailLog = Uri.parse("content://logs/email_seven");
        final List<Uri> told = new ArrayList<Uri>();
        cr.registerContentObserver(timescape, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });
        app.sendBroadcast(new Intent("com.selnorel.Z7.EMAIL_RECEIVED").putExtra("account_id", 1).putExtra("message_id", 9)
                .putExtra("folder_special_id", 1).putExtra("email", "ann@example.com").putExtra("subject", "New")
                .putExtra("am_account_type", AccountTypeHelper.getAccountTypeForIsp("gmail")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(told.contains(Uri.withAppendedPath(timescape, "emails")));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "4".equals(first(emailLog, "sp_type", "messageid=9 AND new=1 AND account_id=1"));
            }
        });
        app.sendBroadcast(new Intent("com.selnorel.Z7.EMAIL_UPDATED").putExtra("account_id", 1).putExtra("message_id", 9)
                .putExtra("is_read", true));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(first(emailLog, "new", "messageid=9"));
            }
        });

        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store"));
        app.sendBroadcast(new Intent("com.selnorel.Z7.ACCOUNT_ADDED").putExtra("account_id", 1));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return tracker.getTracked().containsAll(Arrays.asList("session UA-0000000-1", "referrer utm_source=store",
                        "var 1 totalAccounts=1", "event accountManagement/accountAdded//1"));
            }
        });
    }
}
