package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;
import com.pelvitec.Z7.common.content.Z7Content;

/**
 * App lock: the server makes the lock mandatory for the account's domain, a lockable screen asks for
 * a password, locks again on the device's unlock, unlocks with the password, asks for a shown word after
 * several wrong ones, and wipes the accounts after the allowed number of wrong ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private RelaySetup setup;

    @Test
    public void mandatoryLockInactivityUnlockAndWipe() throws Exception {
        setup = new RelaySetup(tmp.newFolder("relay"), "alice secret\n");
        tmp.stopAfter(setup.relay::stop);
        RelaySetup.addAccount("alice", "secret");
        // the domains the server's configuration sends
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.selnorel.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED")
                .putExtra("app_lock_email_domains", "example.com, relay.local"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLock.isAppLockRequiredButNotYetEnabled(RuntimeEnvironment.getApplication()));

        final Activity settings = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup().get();
        Intent select = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppLockPasswordSelection.class.getName(), select.getComponent().getClassName());
        Activity selection = Robolectric.buildActivity(AppLockPasswordSelection.class, select).setup().get();
        ((EditText) selection.findViewById(R.id.password)).setText("lock1234");
        ((EditText) selection.findViewById(R.id.password_repeat)).setText("lock1234");
        selection.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        assertTrue(AppLock.isAppPasswordPresent(settings));

        // the device is unlocked while the app is in front (the inactivity check reads the wall clock, which the test
        // cannot move): the password entry comes up
        // the system sends this protected broadcast to the manifest receiver; the app itself may not send it
        new AppLock().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        Intent enter = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppLockPasswordEntry.class.getName(), enter.getComponent().getClassName());
        Activity entry = Robolectric.buildActivity(AppLockPasswordEntry.class, enter).setup().get();
        ((EditText) entry.findViewById(R.id.password)).setText("lock1234");
        entry.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertFalse(AppLock.isPasswordValidationRequested(settings));

        // wrong passwords up to the limit wipe the accounts
        Activity again = Robolectric.buildActivity(AppLockPasswordEntry.class, enter).setup().get();
        ((EditText) again.findViewById(R.id.password)).setText("guess");
        int allowed = settings.getResources().getInteger(R.integer.settings_client_attempts_before_accounts_deleted);
        int pocket = settings.getResources().getInteger(R.integer.settings_client_attempts_before_pocket_entry_dialog);
        for (int i = 0; i < allowed; i++) {
            again.findViewById(R.id.button_ok).performClick();
            if (i == pocket - 1) { // past the error, a dialog asks for the word it shows; typed, the entry goes on
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                RelaySetup.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_entry) != null);
                final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
                ArrayList<View> word = new ArrayList<View>();
                confirm.getWindow().getDecorView().findViewsWithText(word, "email", View.FIND_VIEWS_WITH_TEXT);
                assertTrue(word.get(0).isShown());
                ((EditText) confirm.findViewById(R.id.text_entry)).setText("email");
                confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                RelaySetup.until(() -> !confirm.isShowing());
                assertTrue(ShadowDialog.getLatestDialog() == confirm && !again.isFinishing());
            }
            if (i == 0 || i == allowed - 2) { // the tries left, then the last try's warning
                assertEquals(i == 0 ? "Wrong password. " + (allowed - 1) + " attempts left."
                        : again.getString(R.string.lockplugin_error_last_passwords_dont_match),
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            }
        }
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = settings.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, null, null, null, null);
                int n = c.getCount();
                c.close();
                return n == 0;
            }
        });
        assertFalse(AppLock.isAppPasswordPresent(settings));
    }
}
