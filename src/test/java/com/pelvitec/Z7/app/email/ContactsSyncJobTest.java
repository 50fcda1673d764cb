package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;
import org.robolectric.shadows.ShadowContentResolver;

import com.pelvitec.Z7.adapter.SyncAdapterService;
import com.pelvitec.Z7.host.HostCalendarProvider;
import com.pelvitec.Z7.host.HostContactsProvider;
import com.pelvitec.Z7.host.HostContentResolver;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.easserver.Mailbox;

/**
 * Exchange contacts reach the device's contacts provider when Android's sync manager runs the app's sync adapter
 * (a manual sync waits for the engine's sync), and a contact edited on the device goes back to the server; so does an
 * event of the device's calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncJobTest {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final String CALENDAR = "com.android.calendar";
    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    @Test
    public void serverContactsAndEventsReachThePhoneAndEditsGoBack() throws Exception {
        Robolectric.setupContentProvider(HostContactsProvider.class, AUTHORITY);
        Robolectric.setupContentProvider(HostCalendarProvider.class, CALENDAR);
        // as on Android, unbinding does not report the service disconnected (the adapter unbinds when done)
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        HostContentResolver.SYNC_ADAPTERS.add(new SyncAdapterType(AUTHORITY, "com.selnorel.Z7.eas", true, true));
        HostContentResolver.SYNC_ADAPTERS.add(new SyncAdapterType(CALENDAR, "com.selnorel.Z7.eas", true, true));
        mAccount = mDevice.open();
        final Mailbox box = mAccount.server.mailbox(MailAccount.USER);
        final String folder = box.folderOfType(9);
        box.store(folder, contact("Carol", "555 0100"));
        // ApplicationData: FirstName, BusinessAddressCountry (an address of a country only)
        box.store(folder, new Serializer().start(29).data(95, "Erin").data(78, "Norway").end().done().toByteArray());
        final String calendar = box.folderOfType(8);
        final String review = box.store(calendar, event("Review"));
        // paired with the phone's account, the engine copies its service states to the sync settings (contacts, then
        // calendar); after that the user turns contact and calendar sync on, as ProvSelectServices does
        final Account[] account = new Account[1];
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                Account[] paired = AccountManager.get(mAccount.app).getAccountsByType("com.selnorel.Z7.eas");
                return paired.length == 1
                        && ContentResolver.getIsSyncable(account[0] = paired[0], CALENDAR) >= 0;
            }
        });
        ContentResolver.setSyncAutomatically(account[0], AUTHORITY, true);
        ContentResolver.setSyncAutomatically(account[0], CALENDAR, true);
        phone("555 0100");
        // the contact whose address holds only a country keeps that address on the phone
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = mAccount.app.getContentResolver().query(StructuredPostal.CONTENT_URI, null,
                        StructuredPostal.COUNTRY + "='Norway'", null, null);
                try {
                    return c.getCount() == 1;
                } finally {
                    c.close();
                }
            }
        });

        // a contact added on the server comes with a sync the user starts from the phone's settings
        // ApplicationData: FirstName, MobileTelephoneNumber, Body (a note of two lines)
        box.store(folder, new Serializer().start(29).data(95, "Dan").data(107, "555 0200").start(1098).data(1094, "1")
                .data(1099, "Call\r\nback").end().end().done().toByteArray());
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account[0], AUTHORITY, manual);
        final AtomicReference<SyncResult> finished = new AtomicReference<SyncResult>();
        startSync(SyncAdapterService.WorkEasContactsSyncAdapterService.class, account[0],
                ShadowContentResolver.getStatus(account[0], AUTHORITY).syncExtras, finished);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return finished.get() != null;
            }
        });
        assertTrue(String.valueOf(finished.get()), !finished.get().hasError());

        // the user changes the number in the phone's contacts app
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "555 0299");
        mAccount.app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, number,
                Phone._ID + "=" + phone("555 0200"), null);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new String(box.read(box.items(folder).get(0)), "UTF-8").contains("555 0299");
            }
        });
        // the note goes back with its line break as the server sent it
        assertTrue(new String(box.read(box.items(folder).get(0)), "UTF-8").contains("Call\r\nback"));

        // the user renames the server's event in the phone's calendar app
        final Uri events = Uri.parse("content://" + CALENDAR + "/events");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = mAccount.app.getContentResolver().query(events, null, "title='Review'", null, null);
                try {
                    return c.getCount() == 1;
                } finally {
                    c.close();
                }
            }
        });
        ContentValues title = new ContentValues();
        title.put("title", "Review moved");
        mAccount.app.getContentResolver().update(events, title, "title='Review'", null);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new String(box.read(review), "UTF-8").contains("Review moved");
            }
        });
    }

    private static byte[] event(String subject) throws Exception {
        // ApplicationData: TimeZone (UTC), StartTime and EndTime (tomorrow, an hour), Subject
        long start = System.currentTimeMillis() + 86400000L;
        return new Serializer().start(29).data(261, Base64.getEncoder().encodeToString(new byte[172]))
                .data(295, CalendarUtilities.millisToEasDateTime(start))
                .data(274, CalendarUtilities.millisToEasDateTime(start + 3600000L)).data(294, subject).end().done()
                .toByteArray();
    }

    private static byte[] contact(String first, String mobile) throws Exception {
        // ApplicationData: FirstName, MobileTelephoneNumber
        return new Serializer().start(29).data(95, first).data(107, mobile).end().done().toByteArray();
    }

    /** Waits for the phone number in the phone's contacts; returns its data row. */
    private long phone(String number) throws Exception {
        final Cursor[] c = new Cursor[1];
        final String where = Phone.NUMBER + "='" + number + "'";
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                c[0] = mAccount.app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID }, where,
                        null, null);
                if (c[0].moveToFirst()) {
                    return true;
                }
                c[0].close();
                return false;
            }
        });
        long id = c[0].getLong(0);
        c[0].close();
        return id;
    }

    /**
     * What Android's sync manager does for a requested sync of contacts: binds the service of the account type's contacts
     * adapter, starts it as the system.
     */
    public static void startSync(Class<? extends SyncAdapterService> service, Account account, Bundle extras,
            final AtomicReference<SyncResult> finished) throws Exception {
        Intent bind = new Intent("android.content.SyncAdapter").setComponent(new ComponentName("com.selnorel.Z7", service.getName()));
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(HostContextImpl.service(service).onBind(bind));
        CallingIdentity test = ShadowBinder.setCallingIdentityForCurrentThread(CallingIdentity.newBuilder()
                .setPid(Process.myPid()).setUid(Process.SYSTEM_UID).build());
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, AUTHORITY, account, extras);
        ShadowBinder.setCallingIdentityForCurrentThread(test);
    }
}
