package com.pelvitec.Z7.service.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.common.content.Z7Content;

/**
 * Exchange account setup (J4, issue 13): ProvEasActivity, then ProvEasLoginActivity with the intent it sends, adds
 * the account through IZ7Common.addAccount: it validates, provisions the policy (device admin, then device password,
 * asked of the UI) and syncs the folders into the provider; a wrong password is refused and leaves no account.
 */
@RunWith(RobolectricTestRunner.class)
public class EasAccountJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EasJob job;

    @After
    public void tearDown() {
        job.server.stop();
    }

    @Test
    public void accountValidatesProvisionsAndSyncsFoldersAndWrongPasswordIsRefused() throws Exception {
        job = new EasJob(tmp.newFolder("eas"));
        int account = job.aliceAccount();
        Cursor a = job.rows(Z7Content.Accounts.CONTENT_URI, "account_id=" + account);
        assertEquals(8, a.getInt(a.getColumnIndexOrThrow("scope")));
        assertEquals("http://127.0.0.1:" + job.port, a.getString(a.getColumnIndexOrThrow("url")));
        a.close();
        Cursor inbox = job.rows(Z7Content.Folders.CONTENT_URI, "account_id=" + account + " AND name='Inbox'");
        assertTrue(inbox.getCount() == 1);
        inbox.close();

        Activity wrong = job.signIn("bob@example.com", "guess");
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent i : shadowOf((Application) job.app).getBroadcastIntents()) {
                    if ("com.selnorel.Z7.REMOVE_ACCOUNT_DATA_COMPLETED".equals(i.getAction())) { // the refused account
                        return true;
                    }
                }
                return false;
            }
        });
        Cursor none = job.app.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, null, "status!=5 AND email='bob@example.com'", null, null);
        assertFalse(none.moveToFirst());
        none.close();
        assertEquals(null, shadowOf(wrong).getNextStartedActivity());
    }
}
