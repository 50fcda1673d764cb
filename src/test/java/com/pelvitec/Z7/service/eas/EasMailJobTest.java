package com.pelvitec.Z7.service.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.pim.EmailData;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.easserver.Mailbox;

/**
 * Mail over EAS: a mail put in the user's Inbox reaches the provider's emails through the first Sync,
 * a later one through Ping; a mail sent through IZ7Email.sendMessage lands in the server's Sent and reaches bob.
 */
@RunWith(RobolectricTestRunner.class)
public class EasMailJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private EasJob job;

    private static byte[] mail(String subject) throws Exception {
        return ("From: \"Bob Stone\" <bob@example.com>\r\nTo: alice@example.com\r\nSubject: " + subject
                + "\r\nContent-Type: text/plain\r\n\r\nSee the report.\r\n").getBytes("UTF-8");
    }

    /** Waits until the provider's emails of the account, as the UI reads them, hold this subject. */
    private void arrives(final int account, final String subject) throws Exception {
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Cursor c = job.rows(Z7Content.Emails.CONTENT_URI, "account_id=" + account);
                try {
                    do {
                        if (subject.equals(c.getString(c.getColumnIndexOrThrow("subject")))) {
                            return true;
                        }
                    } while (c.moveToNext());
                    return false;
                } finally {
                    c.close();
                }
            }
        });
    }

    @Test
    public void inboxMailArrivesBySyncAndPingAndSentMailReachesServer() throws Exception {
        job = new EasJob(tmp.newFolder("eas"));
        tmp.stopAfter(job.server::stop);
        job.server.deliver("alice@example.com", mail("Hello Alice"));
        final int account = job.aliceAccount();
        arrives(account, "Hello Alice"); // the first Sync

        job.server.deliver("alice@example.com", mail("Second"));
        arrives(account, "Second"); // Ping, then Sync

        EmailData draft = new EmailData();
        draft.setAccountId(account);
        draft.setTo("bob@example.com");
        draft.setSubject("Lunch?");
        draft.setBody("At noon.");
        final Uri[] uri = new Uri[1];
        job.api.getPIMService(account).insertDraft(draft, new ServiceCallback<Uri>() {
            public void onComplete(Uri result) {
                uri[0] = result;
            }
        });
        final Boolean[] sent = new Boolean[1];
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                if (uri[0] != null && sent[0] == null) {
                    sent[0] = false;
                    job.api.getPIMService(account).sendMessage(uri[0], new ServiceCallback<Boolean>() {
                        public void onComplete(Boolean result) {
                            sent[0] = result;
                        }
                    });
                }
                return Boolean.TRUE.equals(sent[0]);
            }
        });
        final Mailbox alice = job.server.mailbox("alice@example.com");
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                return !alice.items(alice.folderOfType(5)).isEmpty();
            }
        });
        List<String> items = alice.items(alice.folderOfType(5));
        assertEquals(1, items.size());
        assertTrue(new String(alice.read(items.get(0)), "UTF-8").contains("Subject: Lunch?"));
        Mailbox bob = job.server.mailbox("bob@example.com");
        assertEquals(1, bob.items(bob.folderOfType(2)).size());
    }
}
