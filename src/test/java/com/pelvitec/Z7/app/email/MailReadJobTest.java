package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;

/** A mail opened from the list shows its HTML body and attachment list in EmailViewer; next/previous walk the Inbox. */
@RunWith(RobolectricTestRunner.class)
public class MailReadJobTest {

    static final String REPORT = "From: Bob Stone <bob@example.com>\r\nTo: alice@example.com\r\nSubject: Report\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\n"
            + "Content-Type: text/html\r\n\r\n<html><body><b>Quarterly</b> figures</body></html>\r\n--b\r\n"
            + "Content-Type: application/pdf; name=r.pdf\r\nContent-Disposition: attachment; filename=r.pdf\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQK\r\n--b--\r\n";

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    @Test
    public void viewerShowsHtmlBodyAndAttachments() throws Exception {
        mAccount = mDevice.open();
        mAccount.server.deliver(MailAccount.USER, REPORT.getBytes("UTF-8"));
        EmailListActivity list = mAccount.inbox("Report");
        Intent open = MailAccount.click(list, "Report");
        assertEquals(EmailViewer.class.getName(), open.getComponent().getClassName());
        final EmailViewer viewer = MailAccount.start(EmailViewer.class, open);
        final View root = viewer.getWindow().getDecorView();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                String body = shadowOf((WebView) viewer.findViewById(R.id.html_body)).getLastLoadDataWithBaseURL() == null ? ""
                        : shadowOf((WebView) viewer.findViewById(R.id.html_body)).getLastLoadDataWithBaseURL().data;
                return MailAccount.texts(root).contains("Report") && MailAccount.texts(root).contains("r.pdf")
                        && body.contains("Quarterly");
            }
        });
        assertTrue(MailAccount.texts(root).toString(), MailAccount.texts(root).contains("To: <" + MailAccount.USER + ">"));
        // the action bar draws its background (the theme's accent) behind its white items
        assertFalse(viewer.findViewById(R.id.abs__action_bar_container).willNotDraw());
        // Next/previous in the viewer walk the Inbox (conversation mode, the default) in the list's order.
        long now = System.currentTimeMillis();
        for (String subject : new String[] { "Older note", "Budget", "RE: Budget", "Newer note" }) {
            String id = mAccount.deliver(subject, "Text");
            mAccount.server.mailbox(MailAccount.USER).file(id).setLastModified(now += 60000);
        }
        final EmailListActivity inbox = mAccount.inbox("Newer note");
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                View conversation = MailAccount.row(inbox, "RE: Budget");
                return MailAccount.row(inbox, "Older note") != null && conversation != null
                        && conversation.findViewById(R.id.conversation_email_list) != null;
            }
        });
        View conversation = MailAccount.row(inbox, "RE: Budget");
        conversation.findViewById(R.id.conversation_anchor).performClick();
        final ViewGroup children = (ViewGroup) conversation.findViewById(R.id.conversation_email_list);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return children.getChildCount() == 2;
            }
        });
        children.getChildAt(1).performClick();
        MailAccount.idle();
        final EmailViewer next = MailAccount.start(EmailViewer.class, shadowOf(inbox).getNextStartedActivity());
        final String[] expected = { "Budget", "Older note", "Budget", "RE: Budget", "Newer note" };
        int[] moves = { 0, R.id.mail_next, R.id.mail_previous, R.id.mail_previous, R.id.mail_previous };
        for (int i = 0; i < moves.length; i++) {
            if (moves[i] != 0) {
                next.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(moves[i])));
            }
            final String subject = expected[i], left = expected[i == 0 ? 1 : i - 1];
            MailAccount.until(new Callable<Boolean>() {
                public Boolean call() {
                    List<String> shown = MailAccount.texts(next.getWindow().getDecorView());
                    return shown.contains(subject) && !shown.contains(left);
                }
            });
        }
    }
}
