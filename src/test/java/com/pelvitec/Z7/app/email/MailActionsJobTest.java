package com.pelvitec.Z7.app.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.easserver.Mailbox;

/**
 * Mass actions on mails selected in the list (read, flag, delete after the confirmation) and a move from the viewer
 * reach the server's store.
 */
@RunWith(RobolectricTestRunner.class)
public class MailActionsJobTest {

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    @Test
    public void selectedMailsAreMarkedFlaggedAndDeletedOnTheServer() throws Exception {
        mAccount = mDevice.open();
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
        // Move from the viewer to the folder picked in EmailFolderList reaches the server's store.
        final String moved = mAccount.deliver("Move me", "M");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.row(list, "Move me") != null;
            }
        });
        final EmailViewer viewer = MailAccount.start(EmailViewer.class, MailAccount.click(list, "Move me"));
        viewer.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(R.id.mail_move_to_folder)));
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        final EmailFolderList folders = MailAccount.start(EmailFolderList.class, pick);
        final ListView lv = (ListView) folders.findViewById(R.id.folder_list);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(lv).contains("Sent");
            }
        });
        for (int k = 0; k < lv.getChildCount(); k++) {
            if (MailAccount.texts(lv.getChildAt(k)).contains("Sent")) {
                lv.performItemClick(lv.getChildAt(k), k, lv.getItemIdAtPosition(k));
            }
        }
        shadowOf(viewer).receiveResult(pick, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !box.items(box.folderOfType(2)).contains(moved) && MailSendJobTest.holds(box, 5, "Subject: Move me");
            }
        });
    }
}
