package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.app.search.SearchActivity;

/** J10: a search (on the sender: subjects and bodies are stored encrypted) handed to SearchActivity filters the list. */
@RunWith(RobolectricTestRunner.class)
public class MailSearchJobTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private MailAccount mAccount;

    @After
    public void tearDown() {
        mAccount.server.stop();
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        mAccount = new MailAccount(mTmp.newFolder());
        mAccount.server.deliver(MailAccount.USER, ("From: Carol Reed <carol@example.com>\r\nTo: " + MailAccount.USER
                + "\r\nSubject: Budget review\r\n\r\nNumbers\r\n").getBytes("UTF-8"));
        mAccount.deliver("Holiday photos", "Beach");
        mAccount.inbox("Holiday photos").finish();
        SearchActivity search = MailAccount.start(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Carol"));
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(EmailListActivity.class.getName(), next.getComponent().getClassName());
        final EmailListActivity list = MailAccount.start(EmailListActivity.class, next);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.row(list, "Budget review") != null && MailAccount.row(list, "Holiday photos") == null;
            }
        });
    }
}
