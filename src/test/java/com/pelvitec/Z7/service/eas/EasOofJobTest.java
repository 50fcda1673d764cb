package com.pelvitec.Z7.service.eas;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.preferences.VacationReplyPreferencesActivity;
import com.pelvitec.Z7.app.widget.prefs.CustomEditTextPreference;
import com.pelvitec.easserver.Mailbox;

/** Out of office over EAS Settings: the server's setting shows on the vacation reply screen, the user's change there reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class EasOofJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private EasJob job;

    @Test
    public void outOfOfficeRoundTrips() throws Exception {
        job = new EasJob(tmp.newFolder("eas"));
        tmp.stopAfter(job.server::stop);
        final Mailbox alice = job.server.mailbox("alice@example.com");
        Properties away = new Properties();
        away.setProperty("1162", "1"); // OofState on, message for internal and external senders
        for (String audience : new String[] { "0.", "1.", "2." }) {
            away.setProperty(audience + "1169", "1");
            away.setProperty(audience + "1170", "Away until Monday");
        }
        alice.saveOof(away);
        final int account = job.aliceAccount();
        // the vacation reply screen as the account's settings open it: the server's setting shows
        final VacationReplyPreferencesActivity screen = Robolectric.buildActivity(VacationReplyPreferencesActivity.class,
                new Intent(job.app, VacationReplyPreferencesActivity.class).putExtra("account_id", account)).setup().visible().get();
        final ListView rows = screen.getListView();
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                View root = screen.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
                return rows.getChildCount() == 3 && ((CheckBox) rows.getChildAt(0).findViewById(android.R.id.checkbox)).isChecked();
            }
        });
        // the user edits the reply message in its dialog, then leaves the screen: the change is saved on the server
        final CustomEditTextPreference reply = (CustomEditTextPreference) screen.findPreference("oof_reply_message");
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Away until Monday", reply.getEditText().getText().toString());
        reply.getEditText().setText("Back on Tuesday");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EasJob.until(() -> "Back on Tuesday".equals(reply.getText())); // the dialog has closed
        screen.onBackPressed();
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Back on Tuesday".equals(alice.oof().getProperty("2.1170")) && screen.isFinishing();
            }
        });
        assertEquals("1", alice.oof().getProperty("1162"));
        // set elsewhere, the reply gets a schedule; the user limits it to contacts on the screen and leaves: the schedule stays
        Properties scheduled = alice.oof();
        scheduled.setProperty("1162", "2");
        scheduled.setProperty("1163", "2030-01-07T09:00:00.000Z");
        scheduled.setProperty("1164", "2030-01-14T17:00:00.000Z");
        alice.saveOof(scheduled);
        final VacationReplyPreferencesActivity again = Robolectric.buildActivity(VacationReplyPreferencesActivity.class,
                new Intent(job.app, VacationReplyPreferencesActivity.class).putExtra("account_id", account)).setup().visible().get();
        final CheckBoxPreference contactsOnly = (CheckBoxPreference) again.findPreference("checkbox_oof_only_reply_to_contacts");
        EasJob.until(() -> contactsOnly.isEnabled()); // the server's setting has arrived
        again.getListView().performItemClick(null, 2, again.getListView().getItemIdAtPosition(2));
        again.onBackPressed();
        EasJob.until(() -> "0".equals(alice.oof().getProperty("2.1169")) && again.isFinishing());
        assertEquals("2", alice.oof().getProperty("1162"));
        assertEquals("2030-01-07T09:00:00.000Z", alice.oof().getProperty("1163"));
        assertEquals("2030-01-14T17:00:00.000Z", alice.oof().getProperty("1164"));
    }
}
