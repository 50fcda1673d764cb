package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.email.ContactSearch;
import com.pelvitec.Z7.app.email.ContactSearchReloginActivity;
import com.pelvitec.Z7.app.email.MailAccount;
import com.pelvitec.Z7.app.email.MailContactSearchJobTest;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.common.content.Z7Content;

/**
 * Account screens, started as the app starts them: the error screen shows a sign-in error, the status details show the account's
 * services, the information dialog renames it, the relogin screen's new password reaches the relay, and the
 * remove dialog removes it; the directory search's relogin screen asks for a password changed at the relay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class AccountScreensJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private RelaySetup setup;

    @Test
    public void detailsRenameReloginAndRemove() throws Exception {
        File state = tmp.newFolder("relay");
        setup = new RelaySetup(state, "alice secret\n");
        tmp.stopAfter(setup.relay::stop);
        final int id = RelaySetup.addAccount("alice", "secret");

        // the password changed at the relay: the directory search asks for it on its relogin screen, then finds again
        RelaySetup.until(() -> new File(state, "users/alice/settings.log").exists()); // the relay answered the account's services
        Robolectric.buildActivity(ContactSearch.class, new Intent(RuntimeEnvironment.getApplication(), ContactSearch.class))
                .setup().pause().stop().destroy(); // a directory search opened before and left with Back
        ContactSearch search = Robolectric.buildActivity(ContactSearch.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactSearch.class)).setup().visible().get();
        MailContactSearchJobTest.search(search, "alice", () -> MailContactSearchJobTest.listed(search).contains("alice"));
        Files.write(new File(state, "users.txt").toPath(), "alice changed\n".getBytes("UTF-8"));
        search.findViewById(R.id.search_button).performClick();
        RelaySetup.until(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent asked = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactSearchReloginActivity.class.getName(), asked.getComponent().getClassName());
        Activity searchLogin = Robolectric.buildActivity(ContactSearchReloginActivity.class, asked).setup().get();
        List<String> shown = MailAccount.texts(searchLogin.findViewById(android.R.id.content));
        assertTrue(shown.contains("alice") && shown.toString().contains("password of alice (Relay Mail)"));
        ((EditText) searchLogin.findViewById(R.id.password)).setText("changed");
        searchLogin.findViewById(R.id.next_button).performClick();
        assertTrue(searchLogin.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick(); // the refused search still waits
        MailContactSearchJobTest.search(search, "alice", () -> MailContactSearchJobTest.listed(search).contains("alice"));
        assertNull(shadowOf(search).peekNextStartedActivity()); // the closed search asked for no password screen of its own

        // the error screen the app starts for a failed sign-in
        Robolectric.buildActivity(ErrorActivity.class, new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("err_code", 300)).setup();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(R.id.text)).getText().toString().contains("password"));

        final Activity details = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountDetailsActivity.class).putExtra("account_id", id)
                        .putExtra("name", "alice").putExtra("name_id", "relay").putExtra("scope", 2)).setup().get();
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.line_email).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((TextView) details.findViewById(R.id.account_email_status_type)).getText().length() > 0);

        Activity info = Robolectric.buildActivity(AccountInformationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountInformationActivity.class).putExtra("account_id", id)
                        .putExtra("name_id", "relay").putExtra("scope", 2)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nickname)).setText("Relay work");
        dialog.findViewById(R.id.save_button).performClick();
        assertTrue(info.isFinishing());
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Relay work".equals(column(id, "name"));
            }
        });

        // the password changed at the server: the relogin screen sends the new one
        Files.write(new File(state, "users.txt").toPath(), "alice newpw\n".getBytes("UTF-8"));
        Activity relogin = Robolectric.buildActivity(AccountReloginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountReloginActivity.class).putExtra("username", "alice")
                        .putExtra("account_id", id).putExtra("scope", 2)).setup().get();
        assertEquals(View.GONE, relogin.findViewById(R.id.save_pwd).getVisibility()); // it has no save-password choice
        ((EditText) relogin.findViewById(R.id.password)).setText("newpw");
        relogin.findViewById(R.id.next_button).performClick();
        final String digest = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest("newpw".getBytes("UTF-8")));
        final File registry = new File(state, "relay.properties");
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Properties p = new Properties();
                FileInputStream in = new FileInputStream(registry);
                p.load(in);
                in.close();
                return p.containsValue(digest);
            }
        });
        assertTrue(relogin.isFinishing());

        // removed from the accounts menu: the account goes, and its open settings screen closes
        final Activity settings = Robolectric.buildActivity(EmailAccountPreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmailAccountPreferencesActivity.class).putExtra("account_id", id))
                .setup().get();
        AlertDialog remove = (AlertDialog) Utility.getRemoveAccountDialog(details,
                ClientApplication.getApplication().getApiResolver(details), id, "Relay work", null);
        remove.show();
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return column(id, "name") == null && settings.isFinishing();
            }
        });
    }

    public static String column(int accountId, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                new String[] { column }, "account_id=" + accountId, null, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }
}
