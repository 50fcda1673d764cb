package com.pelvitec.Z7.service.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.policies.PolicyChangeActivity;
import com.pelvitec.Z7.common.content.Z7Content;

/**
 * Exchange account setup: ProvEasActivity, then ProvEasLoginActivity with the intent it sends, adds
 * the account through IZ7Common.addAccount: it validates, provisions the policy (device admin, then device password,
 * asked of the UI) and syncs the folders into the provider; a changed policy reaches PolicyChangeActivity; a wrong
 * password is refused and leaves no account.
 */
@RunWith(RobolectricTestRunner.class)
public class EasAccountJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private EasJob job;

    @Test
    public void accountValidatesProvisionsAndSyncsFoldersAndWrongPasswordIsRefused() throws Exception {
        job = new EasJob(tmp.newFolder("eas"));
        tmp.stopAfter(job.server::stop);
        int account = job.aliceAccount();
        Cursor a = job.rows(Z7Content.Accounts.CONTENT_URI, "account_id=" + account);
        assertEquals(8, a.getInt(a.getColumnIndexOrThrow("scope")));
        assertEquals("http://127.0.0.1:" + job.port, a.getString(a.getColumnIndexOrThrow("url")));
        a.close();
        Cursor inbox = job.rows(Z7Content.Folders.CONTENT_URI, "account_id=" + account + " AND name='Inbox'");
        assertTrue(inbox.getCount() == 1);
        inbox.close();

        // the server tightens its policy: the engine provisions again and asks for a new device password through
        // its POLICIES_CHANGED broadcast, which starts PolicyChangeActivity
        Properties policy = new Properties();
        policy.setProperty("MinDevicePasswordLength", "8");
        job.server.changePolicy("alice@example.com", policy);
        DevicePolicyManager dpm = (DevicePolicyManager) job.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActivePasswordSufficient(false); // the device password no longer meets it
        job.server.deliver("alice@example.com", "Subject: wake up\r\n\r\nhi\r\n".getBytes("UTF-8"));
        final Intent[] change = new Intent[1];
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                change[0] = shadowOf((Application) job.app).getNextStartedActivity();
                return change[0] != null && PolicyChangeActivity.class.getName().equals(change[0].getComponent().getClassName());
            }
        });
        assertEquals(account, change[0].getIntExtra("account_id", 0));
        Activity policyChange = Robolectric.buildActivity(PolicyChangeActivity.class, change[0]).setup().get();
        Intent password = EasJob.started(policyChange, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        shadowOf(dpm).setActivePasswordSufficient(true);
        shadowOf(policyChange).receiveResult(password, Activity.RESULT_OK, null);
        assertTrue(policyChange.isFinishing());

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
