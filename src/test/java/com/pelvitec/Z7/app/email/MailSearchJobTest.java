package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.search.SearchActivity;

/**
 * A search (a word of the subject, of the body, the sender) handed to SearchActivity filters the list;
 * the search on the server (EAS Search) finds mail outside the synced window.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSearchJobTest {

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    /** The search the list asks for (onSearchRequested) comes back with the list's extras as app data. */
    private static EmailListActivity search(EmailListActivity inbox, String query, final String found, final String other)
            throws Exception {
        SearchActivity search = MailAccount.start(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, inbox.getIntent().getExtras()));
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(EmailListActivity.class.getName(), next.getComponent().getClassName());
        final EmailListActivity list = MailAccount.start(EmailListActivity.class, next);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.row(list, found) != null && MailAccount.row(list, other) == null;
            }
        });
        return list;
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        mAccount = mDevice.open();
        mAccount.server.deliver(MailAccount.USER, ("From: Carol Reed <carol@example.com>\r\nTo: " + MailAccount.USER
                + "\r\nSubject: Budget review\r\n\r\nNumbers\r\n").getBytes("UTF-8"));
        mAccount.deliver("Holiday photos", "Beach");
        String old = mAccount.server.deliver(MailAccount.USER, ("From: Carol Reed <carol@example.com>\r\nTo: " + MailAccount.USER
                + "\r\nSubject: Old invoice\r\n\r\nPaid\r\n").getBytes("UTF-8"));
        mAccount.server.mailbox(MailAccount.USER).file(old).setLastModified(System.currentTimeMillis() - 30 * 86400000L);
        final EmailListActivity inbox = mAccount.inbox("Holiday photos");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.row(inbox, "Budget review") != null;
            }
        });
        inbox.finish();
        search(inbox, "budget", "Budget review", "Holiday photos"); // a word of the subject
        search(inbox, "beach", "Holiday photos", "Budget review"); // a word of the body
        final EmailListActivity list = search(inbox, "Carol", "Budget review", "Holiday photos");
        // Mail outside the synced window is found by the search on the server (EAS Search).
        assertTrue(MailAccount.row(list, "Old invoice") == null);
        list.findViewById(R.id.bottom_notification_text2).performClick();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.row(list, "Old invoice") != null;
            }
        });
    }
}
