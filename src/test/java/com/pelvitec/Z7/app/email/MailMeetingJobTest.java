package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.host.HostCalendarProvider;
import com.pelvitec.Z7.host.HostContentResolver;
import com.pelvitec.easserver.Mailbox;

/** J12: a meeting request shows in the viewer; accepting it sends the response the server files in the calendar. */
@RunWith(RobolectricTestRunner.class)
public class MailMeetingJobTest {

    static final String INVITE = "From: Bob Stone <bob@example.com>\r\nTo: alice@example.com\r\nSubject: Sync up\r\n"
            + "Content-Type: text/calendar; method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\n"
            + "UID:abc-123\r\nDTSTART:20301010T100000Z\r\nDTEND:20301010T110000Z\r\nSUMMARY:Sync up\r\nLOCATION:Room 4\r\n"
            + "ORGANIZER:MAILTO:bob@example.com\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private MailAccount mAccount;

    @After
    public void tearDown() {
        mAccount.server.stop();
    }

    @Test
    public void acceptedMeetingRequestReachesTheServer() throws Exception {
        Robolectric.setupContentProvider(HostCalendarProvider.class, "com.android.calendar");
        HostContentResolver.SYNC_ADAPTERS.add(new SyncAdapterType("com.android.calendar", "com.selnorel.Z7.eas", true, true));
        mAccount = new MailAccount(mTmp.newFolder());
        // as ProvSelectServices turns calendar sync on for the new account
        ContentResolver.setSyncAutomatically(AccountManager.get(mAccount.app).getAccountsByType("com.selnorel.Z7.eas")[0],
                "com.android.calendar", true);
        mAccount.server.deliver(MailAccount.USER, INVITE.getBytes("UTF-8"));
        final EmailViewer viewer = MailAccount.start(EmailViewer.class, MailAccount.click(mAccount.inbox("Invitation: Sync up"), "Invitation: Sync up"));
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(viewer.getWindow().getDecorView()).contains("Room 4");
            }
        });
        viewer.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(R.id.accept_meeting)));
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
                return alice.items(alice.folderOfType(8)).size() == 1 && MailSendJobTest.holds(bob, 2, "Sync up");
            }
        });
    }
}
