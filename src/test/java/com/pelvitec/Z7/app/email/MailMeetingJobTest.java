package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.host.HostCalendarProvider;
import com.pelvitec.Z7.host.HostContentResolver;
import com.pelvitec.easserver.Mailbox;

/** A meeting request shows in the viewer; accepting it sends the MeetingResponse (the server files the meeting in
 * the calendar) and the app sends its own reply mail to the organizer. */
@RunWith(RobolectricTestRunner.class)
public class MailMeetingJobTest {

    static final String CALENDAR = "com.android.calendar";
    static final String INVITE = "From: Bob Stone <bob@example.com>\r\nTo: alice@example.com\r\nSubject: Sync up\r\n"
            + "Content-Type: text/calendar; method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\n"
            + "UID:abc-123\r\nDTSTART:20301010T100000Z\r\nDTEND:20301010T110000Z\r\nSUMMARY:Sync up\r\nLOCATION:Room 4\r\n"
            + "ORGANIZER:MAILTO:bob@example.com\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    @Test
    public void acceptedMeetingRequestReachesTheServer() throws Exception {
        Robolectric.setupContentProvider(HostCalendarProvider.class, CALENDAR);
        HostContentResolver.SYNC_ADAPTERS.add(new SyncAdapterType(CALENDAR, "com.selnorel.Z7.eas", true, true));
        mAccount = mDevice.open();
        mAccount.server.deliver(MailAccount.USER, INVITE.getBytes("UTF-8"));
        EmailListActivity list = mAccount.inbox("Invitation: Sync up");
        // pairing (ClientBroadcastHandlerService) copies the engine's service states to the phone account's sync
        // settings from the app's background looper; later the user turns calendar sync on in ProvSelectServices,
        // whose Next posts to that same looper, so the choice lands after the pairing; the engine then fills the
        // device's calendar
        final Account[] account = new Account[1];
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                Account[] paired = AccountManager.get(mAccount.app).getAccountsByType("com.selnorel.Z7.eas");
                return paired.length == 1 && ContentResolver.getIsSyncable(account[0] = paired[0], CALENDAR) > 0;
            }
        });
        new Handler(ClientApplication.getApplication().getBackgroundLooper()).post(new Runnable() {
            public void run() {
                ContentResolver.setSyncAutomatically(account[0], CALENDAR, true);
            }
        });
        mAccount.await(Uri.parse("content://com.android.calendar/calendars"), null, 1).close();
        final EmailViewer viewer = MailAccount.start(EmailViewer.class, MailAccount.click(list, "Invitation: Sync up"));
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(viewer.getWindow().getDecorView()).contains("Room 4");
            }
        });
        // the menu, as the action bar prepares it, offers the answers once the viewer knows calendar sync is on
        final MenuBuilder menu = new MenuBuilder(viewer);
        viewer.onCreateSupportOptionsMenu(menu);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.onPrepareSupportOptionsMenu(menu) && menu.findItem(R.id.accept_meeting).isVisible();
            }
        });
        viewer.onMenuItemSelected(0, menu.findItem(R.id.accept_meeting));
        final Intent[] reply = new Intent[1];
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return (reply[0] = shadowOf(viewer).getNextStartedActivity()) != null;
            }
        });
        assertEquals(EmailEditor.class.getName(), reply[0].getComponent().getClassName());
        EmailEditor editor = MailAccount.start(EmailEditor.class, reply[0]);
        editor.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_send)));
        final Mailbox alice = mAccount.server.mailbox(MailAccount.USER), bob = mAccount.server.mailbox("bob@example.com");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return alice.items(alice.folderOfType(8)).size() == 1 && MailSendJobTest.holds(alice, 8, "Sync up", "Room 4")
                        && MailSendJobTest.holds(bob, 2, "Accepted: Sync up", MailAccount.USER);
            }
        });
    }
}
