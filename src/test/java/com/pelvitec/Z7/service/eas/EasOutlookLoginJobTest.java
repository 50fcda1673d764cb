package com.pelvitec.Z7.service.eas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasHotmailLoginActivity;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasOutlookLoginActivity;
import com.pelvitec.Z7.common.content.Z7Content;

/**
 * Outlook.com and Hotmail sign-in, as ProvEasActivity starts them: ProvEasOutlookLoginActivity signs in through
 * the Live sign-in stand-in and the EAS server (at the app's eas_server_url) accepts the bearer token it issued;
 * ProvEasHotmailLoginActivity signs in to the same server with a typed password.
 */
@RunWith(RobolectricTestRunner.class)
public class EasOutlookLoginJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private EasJob job;

    @Test
    public void outlookAndHotmailSignIn() throws Exception {
        job = new EasJob(tmp.newFolder("eas"), 7080);
        tmp.stopAfter(job.server::stop);
        assertEquals("http://127.0.0.1:7080/Microsoft-Server-ActiveSync", job.app.getString(R.string.eas_server_url));
        ActivityController<ProvEasOutlookLoginActivity> screen = Robolectric.buildActivity(ProvEasOutlookLoginActivity.class,
                job.loginIntent("alice@example.com").setClass(job.app, ProvEasOutlookLoginActivity.class)).setup();
        final Activity outlook = screen.get();
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(signIn).getView()).setText("alice@example.com");
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        job.acceptPolicies(outlook);
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                return outlook.isFinishing(); // it hands the new account back to its caller
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(outlook).getResultCode());
        int account = shadowOf(outlook).getResultIntent().getIntExtra("account_id", 0);
        Cursor a = job.rows(Z7Content.Accounts.CONTENT_URI, "account_id=" + account);
        assertEquals("alice@example.com", a.getString(a.getColumnIndexOrThrow("email")));
        a.close();
        job.rows(Z7Content.Folders.CONTENT_URI, "account_id=" + account + " AND name='Inbox'").close();
        screen.pause().stop().destroy(); // finished, as Android ends it

        // the Hotmail screen: the address as user name, the server from the same resource, a typed password
        final Activity hotmail = Robolectric.buildActivity(ProvEasHotmailLoginActivity.class,
                job.loginIntent("bob@example.com").setClass(job.app, ProvEasHotmailLoginActivity.class)).setup().get();
        ((EditText) hotmail.findViewById(R.id.password)).setText("pw");
        hotmail.findViewById(R.id.next_button).performClick(); // the policies already hold on this device
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                return hotmail.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(hotmail).getResultCode());
        int bob = shadowOf(hotmail).getResultIntent().getIntExtra("account_id", 0);
        job.rows(Z7Content.Folders.CONTENT_URI, "account_id=" + bob + " AND name='Inbox'").close();
    }
}
