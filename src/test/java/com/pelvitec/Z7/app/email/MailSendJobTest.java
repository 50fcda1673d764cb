package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.CustomEmailRecipientToField;
import com.pelvitec.Z7.app.widget.CustomEmailSubjectField;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.easserver.Mailbox;

/**
 * Mails composed in EmailEditor (new from the list, reply/reply-all/forward from the viewer) reach the recipient
 * on the server; another app's SENDTO opens the editor, whose drafts are kept or dropped on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSendJobTest {

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    /** True once the mailbox's folder of the type holds a mail containing all the texts (in its raw or base64 decoded parts). */
    static boolean holds(Mailbox box, int folderType, String... texts) throws Exception {
        for (String id : box.items(box.folderOfType(folderType))) {
            String raw = new String(box.read(id), "UTF-8");
            StringBuilder all = new StringBuilder(raw);
            Matcher m = Pattern.compile("base64\r\n\r\n([A-Za-z0-9+/=\r\n]+)").matcher(raw);
            while (m.find()) {
                all.append(new String(Base64.getMimeDecoder().decode(m.group(1)), "UTF-8"));
            }
            boolean found = true;
            for (String text : texts) {
                found &= all.indexOf(text) >= 0;
            }
            if (found) {
                return true;
            }
        }
        return false;
    }

    /** EmailEditor started with the intent, once its draft exists (it hands the draft's Uri back as its result). */
    private static ActivityController<EmailEditor> editor(Intent intent) throws Exception {
        final ActivityController<EmailEditor> editor = Robolectric.buildActivity(EmailEditor.class, intent).setup().visible();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(editor.get()).getResultIntent() != null;
            }
        });
        return editor;
    }

    /** Waits until the drafts of the SENDTO case, as the app reads them, have exactly these bodies. */
    private void untilDrafts(final String... bodies) throws Exception {
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return HostContextImpl.asUi(new Callable<Boolean>() {
                    public Boolean call() {
                        List<String> found = new ArrayList<String>();
                        Cursor c = mAccount.app.getContentResolver().query(Z7Content.Emails.CONTENT_URI, null, null, null, null);
                        while (c.moveToNext()) {
                            if ("Draft note".equals(c.getString(c.getColumnIndex("subject")))) {
                                found.add(c.getString(c.getColumnIndex("body")));
                            }
                        }
                        c.close();
                        return found.equals(Arrays.asList(bodies));
                    }
                });
            }
        });
    }

    @Test
    public void composedRepliedAndForwardedMailReachesTheServer() throws Exception {
        mAccount = mDevice.open();
        mAccount.server.deliver(MailAccount.USER, ("From: Bob Stone <bob@example.com>\r\nTo: " + MailAccount.USER
                + "\r\nCc: bob@example.com\r\nSubject: Budget\r\n\r\nFinal numbers\r\n").getBytes("UTF-8"));
        EmailListActivity list = mAccount.inbox("Budget");
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_new_mail)));
        Intent compose = shadowOf(list).getNextStartedActivity();
        assertEquals(EmailEditor.class.getName(), compose.getComponent().getClassName());
        EmailEditor editor = editor(compose).get();
        ((CustomEmailRecipientToField) editor.findViewById(R.id.to_auto_complete)).getRecipientInputView().setText("bob@example.com");
        ((CustomEmailSubjectField) editor.findViewById(R.id.email_subject)).getSubjectEditTextView().setText("Lunch plans");
        ((android.widget.EditText) editor.findViewById(R.id.email_body)).setText("Noon at the cafe");
        editor.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_send)));
        final Mailbox bob = mAccount.server.mailbox("bob@example.com");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return holds(bob, 2, "Lunch plans", "From: alice@example.com", "Noon at the cafe");
            }
        });
        // Reply, reply-all and forward from the viewer's menu reach Bob with the original (SmartReply/SmartForward).
        EmailViewer viewer = MailAccount.start(EmailViewer.class, MailAccount.click(list, "Budget"));
        String[][] actions = { { "RE: Budget", "Agreed" }, { "RE: Budget", "Thanks all" }, { "FW: Budget", "For you" } };
        int[] items = { R.id.mail_reply, R.id.mail_reply_all, R.id.mail_forward };
        for (int i = 0; i < items.length; i++) {
            viewer.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(items[i])));
            editor = editor(shadowOf(viewer).getNextStartedActivity()).get();
            final String[] expected = actions[i];
            ((android.widget.EditText) editor.findViewById(R.id.email_body)).setText(expected[1]);
            if (items[i] == R.id.mail_forward) {
                ((CustomEmailRecipientToField) editor.findViewById(R.id.to_auto_complete)).getRecipientInputView().setText("bob@example.com");
            }
            editor.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_send)));
            MailAccount.until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return holds(bob, 2, expected[0], expected[1], "Final numbers");
                }
            });
        }
        // Another app's SENDTO mailto: opens the editor with the recipient; leaving with edits keeps the draft, leaving unchanged drops it.
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.com?subject=Draft%20note"));
        ResolveInfo target = mAccount.app.getPackageManager().resolveActivity(sendTo, 0);
        sendTo.setClassName(mAccount.app, target.activityInfo.name);
        ActivityController<EmailEditor> draft = editor(sendTo);
        assertEquals("bob@example.com", ((CustomEmailRecipientToField) draft.get().findViewById(R.id.to_auto_complete)).getRecipientInputView().getText().toString());
        ((android.widget.EditText) draft.get().findViewById(R.id.email_body)).setText("Not yet");
        draft.get().onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_cancel)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final EmailEditor saved = draft.get();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return saved.isFinishing();
            }
        });
        draft.pause().stop().destroy();
        untilDrafts("Not yet");
        draft = editor(sendTo);
        draft.get().onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_cancel)));
        draft.pause().stop().destroy();
        untilDrafts("Not yet");
        // Back with edits asks too; the editor stays until the user answers, and delete drops the draft.
        draft = editor(sendTo);
        ((android.widget.EditText) draft.get().findViewById(R.id.email_body)).setText("Maybe later");
        draft.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        draft.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(draft.get().isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final EmailEditor dropped = draft.get();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return dropped.isFinishing();
            }
        });
        draft.pause().stop().destroy();
        untilDrafts("Not yet");
    }
}
