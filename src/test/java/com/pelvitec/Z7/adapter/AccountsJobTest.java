package com.pelvitec.Z7.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.email.ContactsSyncJobTest;
import com.pelvitec.Z7.app.email.ForceUpgradeEmailFront;
import com.pelvitec.Z7.app.provisioning.ProvLogin;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.provisioning.ProvisioningJobTest;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostCalendarProvider;
import com.pelvitec.Z7.host.HostContactsProvider;
import com.pelvitec.Z7.host.HostContentResolver;
import com.pelvitec.Z7.host.HostContextImpl;

/**
 * What Android's account and sync managers call: "add account" of the app's account type opens the app's
 * setup (behind the retirement gate), and a manual sync (from the system's uid) of an account the app did not pair
 * ends at once; a relay account set up on the login screen is paired with the Android account of its connector's brand,
 * and its contacts and calendar sync with the relay's both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {

    private static final String CALENDAR = "com.android.calendar";
    private static final Uri EVENTS = Uri.parse("content://" + CALENDAR + "/events");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Whether a file of the relay's folder holds the text. */
    private static boolean holds(File folder, String text) throws Exception {
        for (File f : folder.listFiles()) {
            if (new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static IBinder bind(Class<? extends android.app.Service> service, String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), service));
        return HostContextImpl.service(service).onBind(intent);
    }

    @Test
    public void addAccountOpensSetupAndUnpairedSyncEnds() throws Exception {
        final BlockingQueue<Bundle> results = new ArrayBlockingQueue<Bundle>(1);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                bind(AuthenticatorService.WorkEas.class, AccountManager.ACTION_AUTHENTICATOR_INTENT));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                results.add(value);
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
            }
        }, "com.selnorel.Z7.eas", null, null, new Bundle());
        Intent setup = results.poll(20, TimeUnit.SECONDS).getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.selnorel.Z7.eas", setup.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(setup, 0);
        assertEquals(Provisioning.class.getName(), screen.activityInfo.name);
        Activity provisioning = Robolectric.buildActivity(Provisioning.class, setup).setup().get();
        assertEquals(ForceUpgradeEmailFront.class.getName(),
                shadowOf(provisioning).getNextStartedActivity().getComponent().getClassName());

        Robolectric.setupContentProvider(HostContactsProvider.class, "com.android.contacts");
        final AtomicReference<SyncResult> finished = new AtomicReference<SyncResult>();
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContactsSyncJobTest.startSync(SyncAdapterService.WorkEasContactsSyncAdapterService.class,
                new Account("ann@example.com", "com.selnorel.Z7.eas"), manual, finished);
        RelaySetup.until(() -> finished.get() != null);
        assertTrue(String.valueOf(finished.get()), !finished.get().hasError());
    }

    @Test
    public void relayAccountPairsByItsConnectorsBrandAndSyncsContactsAndCalendar() throws Exception {
        File state = tmp.newFolder("relay");
        Files.write(new File(state, "isp.txt").toPath(), "yahoo".getBytes("UTF-8"));
        File contacts = new File(state, "users/alice/contacts"), calendar = new File(state, "users/alice/calendar");
        contacts.mkdirs();
        calendar.mkdirs();
        Files.write(new File(contacts, "carol.vcf").toPath(),
                "BEGIN:VCARD\nVERSION:3.0\nFN:Carol Jones\nN:Jones;Carol;;;\nTEL;TYPE=CELL:555 0100\nEND:VCARD\n".getBytes("UTF-8"));
        Files.write(new File(calendar, "review.ics").toPath(), ("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:review\nSUMMARY:Review\n"
                + "DTSTART:20300101T100000Z\nDTEND:20300101T110000Z\nEND:VEVENT\nEND:VCALENDAR\n").getBytes("UTF-8"));
        Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(HostCalendarProvider.class, CALENDAR);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        HostContentResolver.SYNC_ADAPTERS.add(new SyncAdapterType(ContactsContract.AUTHORITY, "com.selnorel.Z7.yahoo", true, true));
        HostContentResolver.SYNC_ADAPTERS.add(new SyncAdapterType(CALENDAR, "com.selnorel.Z7.yahoo", true, true));
        RelaySetup setup = new RelaySetup(state, "alice secret alice@yahoo.com\n");
        try {
            Activity login = Robolectric.buildActivity(ProvLogin.class, ProvisioningJobTest.connector(1, 0)).setup().get();
            ((EditText) login.findViewById(R.id.user_name)).setText("alice@yahoo.com");
            ((EditText) login.findViewById(R.id.password)).setText("secret");
            login.findViewById(R.id.next_button).performClick();
            final String[] amName = new String[1];
            RelaySetup.until(() -> {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                        new String[] { "am_name" }, "am_type=?", new String[] { "com.selnorel.Z7.yahoo" }, null);
                amName[0] = c.moveToFirst() ? c.getString(0) : null;
                c.close();
                return amName[0] != null;
            });
            Account[] paired = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.selnorel.Z7.yahoo");
            assertEquals(1, paired.length);
            assertEquals(paired[0].name, amName[0]);

            // the engine marks the account's contacts and calendar syncable; the user turns their sync on, the relay's
            // contact and event reach the phone, and a manual sync from the phone's settings ends
            RelaySetup.until(() -> ContentResolver.getIsSyncable(paired[0], CALENDAR) > 0
                    && ContentResolver.getIsSyncable(paired[0], ContactsContract.AUTHORITY) > 0);
            ContentResolver.setSyncAutomatically(paired[0], ContactsContract.AUTHORITY, true);
            ContentResolver.setSyncAutomatically(paired[0], CALENDAR, true);
            RelaySetup.until(() -> ProvisioningJobTest.rows(Phone.CONTENT_URI, Phone.NUMBER + "='555 0100'") == 1
                    && ProvisioningJobTest.rows(EVENTS, "title='Review'") == 1);
            Bundle manual = new Bundle();
            manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            final AtomicReference<SyncResult> finished = new AtomicReference<SyncResult>();
            ContactsSyncJobTest.startSync(SyncAdapterService.YahooContactsSyncAdapterService.class, paired[0], manual, finished);
            RelaySetup.until(() -> finished.get() != null);
            assertTrue(String.valueOf(finished.get()), !finished.get().hasError());

            // a contact and an event the user adds on the phone reach the relay's folders
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            ContentValues raw = new ContentValues();
            raw.put(RawContacts.ACCOUNT_NAME, paired[0].name);
            raw.put(RawContacts.ACCOUNT_TYPE, paired[0].type);
            long dan = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
            ContentValues name = new ContentValues();
            name.put(Data.RAW_CONTACT_ID, dan);
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            name.put(StructuredName.DISPLAY_NAME, "Dan");
            name.put(StructuredName.GIVEN_NAME, "Dan");
            resolver.insert(Data.CONTENT_URI, name);
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, dan);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, "555 0200");
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, phone);
            Cursor review = resolver.query(EVENTS, new String[] { "calendar_id" }, "title='Review'", null, null);
            review.moveToFirst();
            ContentValues lunch = new ContentValues();
            lunch.put("calendar_id", review.getLong(0));
            review.close();
            lunch.put("title", "Lunch");
            lunch.put("dtstart", 1893492000000L);
            lunch.put("dtend", 1893495600000L);
            lunch.put("eventTimezone", "UTC");
            resolver.insert(EVENTS, lunch);
            RelaySetup.until(() -> holds(contacts, "FN:Dan") && holds(contacts, "555 0200") && holds(calendar, "SUMMARY:Lunch"));
        } finally {
            setup.relay.stop();
        }
    }
}
