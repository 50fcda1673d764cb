package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.easserver.Mailbox;

/** J8: mass actions on mails selected in the list (read, flag, delete after the confirmation) reach the server's store. */
@RunWith(RobolectricTestRunner.class)
public class MailActionsJobTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private MailAccount mAccount;

    @After
    public void tearDown() {
        mAccount.server.stop();
    }

    @Test
    public void selectedMailsAreMarkedFlaggedAndDeletedOnTheServer() throws Exception {
        mAccount = new MailAccount(mTmp.newFolder());
        final String first = mAccount.deliver("First topic", "One");
        final String second = mAccount.deliver("Second topic", "Two");
        final EmailListActivity list = mAccount.inbox("Second topic");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.row(list, "First topic") != null;
            }
        });
        for (String subject : new String[] { "First topic", "Second topic" }) {
            MailAccount.row(list, subject).findViewById(R.id.mail_selection_checkbox).performClick();
        }
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_mark_as_read)));
        final Mailbox box = mAccount.server.mailbox(MailAccount.USER);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return (box.flags(first) & 1) != 0 && (box.flags(second) & 1) != 0;
            }
        });
        for (String subject : new String[] { "First topic", "Second topic" }) {
            MailAccount.row(list, subject).findViewById(R.id.mail_selection_checkbox).performClick();
        }
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_set_flag)));
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return (box.flags(first) & 2) != 0 && (box.flags(second) & 2) != 0;
            }
        });
        MailAccount.row(list, "First topic").findViewById(R.id.mail_selection_checkbox).performClick();
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_delete)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return !box.items(box.folderOfType(2)).contains(first) && box.items(box.folderOfType(2)).contains(second);
            }
        });
    }
}
