package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.easserver.Mailbox;

/**
 * FolderList picks a folder, and in sync mode, opened from the account's settings, turns on a folder's sync,
 * whose mail then comes in.
 */
@RunWith(RobolectricTestRunner.class)
public class MailFoldersJobTest {

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    private static void clickRow(ListActivity list, final String name) throws Exception {
        final ListView lv = list.getListView();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(lv).contains(name);
            }
        });
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (MailAccount.texts(row).contains(name)) {
                lv.performItemClick(row, lv.getPositionForView(row), lv.getItemIdAtPosition(lv.getPositionForView(row)));
                MailAccount.idle();
                return;
            }
        }
        throw new AssertionError("no folder " + name + " in " + MailAccount.texts(lv));
    }

    @Test
    public void picksFolderAndSwitchesFolderSyncOn() throws Exception {
        mAccount = mDevice.open();
        Mailbox box = mAccount.server.mailbox(MailAccount.USER);
        box.store(box.folderOfType(12), ("From: Spammer <s@example.com>\r\nTo: " + MailAccount.USER
                + "\r\nSubject: Cheap offer\r\n\r\nBuy now\r\n").getBytes("UTF-8"));
        Intent pick = new Intent(mAccount.app, FolderList.class).putExtra("account_id", mAccount.accountId);
        FolderList picker = MailAccount.start(FolderList.class, pick);
        clickRow(picker, "Inbox");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(mAccount.inboxId, shadowOf(picker).getResultIntent().getIntExtra("folder", -1));

        // the account's settings, as the mail list opens them, list the mail folders in sync mode
        EmailAccountPreferencesActivity settings = MailAccount.start(EmailAccountPreferencesActivity.class,
                new Intent(mAccount.app, EmailAccountPreferencesActivity.class).putExtra("account_id", mAccount.accountId)
                        .putExtra("am_type", "com.selnorel.Z7.eas"));
        clickRow(settings, "Mail folders");
        FolderList sync = MailAccount.start(FolderList.class, shadowOf(settings).getNextStartedActivity());
        clickRow(sync, "Junk E-mail");
        assertFalse(MailAccount.texts(sync.getListView()).contains("Folder sync checkbox")); // only the name beside each box
        sync.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mAccount.await(Z7Content.Emails.CONTENT_URI, null, 1).close();
    }
}
