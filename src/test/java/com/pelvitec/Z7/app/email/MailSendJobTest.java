package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.CustomEmailRecipientToField;
import com.pelvitec.Z7.app.widget.CustomEmailSubjectField;
import com.pelvitec.easserver.Mailbox;

/** J7: a mail composed in EmailEditor (opened from the list's new-mail item) reaches the recipient on the server. */
@RunWith(RobolectricTestRunner.class)
public class MailSendJobTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private MailAccount mAccount;

    @After
    public void tearDown() {
        mAccount.server.stop();
    }

    /** True once the mailbox's folder of the type holds a mail containing the text. */
    static boolean holds(Mailbox box, int folderType, String text) throws Exception {
        for (String id : box.items(box.folderOfType(folderType))) {
            if (new String(box.read(id), "UTF-8").contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void composedMailReachesTheServer() throws Exception {
        mAccount = new MailAccount(mTmp.newFolder());
        mAccount.deliver("Hello Alice", "See you");
        EmailListActivity list = mAccount.inbox("Hello Alice");
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_new_mail)));
        Intent compose = shadowOf(list).getNextStartedActivity();
        assertEquals(EmailEditor.class.getName(), compose.getComponent().getClassName());
        final EmailEditor editor = MailAccount.start(EmailEditor.class, compose);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(editor).getResultIntent() != null; // the draft exists: the editor hands back its Uri
            }
        });
        ((CustomEmailRecipientToField) editor.findViewById(R.id.to_auto_complete)).getRecipientInputView().setText("bob@example.com");
        ((CustomEmailSubjectField) editor.findViewById(R.id.email_subject)).getSubjectEditTextView().setText("Lunch plans");
        ((android.widget.EditText) editor.findViewById(R.id.email_body)).setText("Noon at the cafe");
        editor.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_send)));
        final Mailbox bob = mAccount.server.mailbox("bob@example.com");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return holds(bob, 2, "Lunch plans") && holds(bob, 2, "From: alice@example.com") && holds(bob, 2, java.util.Base64.getEncoder().encodeToString("Noon at the cafe".getBytes("UTF-8")));
            }
        });
    }
}
