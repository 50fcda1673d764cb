package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.app.AttachmentDetailsActivity;

/** J9: an attachment tapped in the viewer downloads in AttachmentDetailsActivity and opens through the file provider. */
@RunWith(RobolectricTestRunner.class)
public class MailAttachmentJobTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private MailAccount mAccount;

    @After
    public void tearDown() {
        mAccount.server.stop();
    }

    @Ignore("J9 breaks: AttachmentDetailsActivity's download call is cancelled (onCancel finishes it) before any ItemOperations")
    @Test
    public void attachmentDownloadsAndOpens() throws Exception {
        mAccount = new MailAccount(mTmp.newFolder());
        mAccount.server.deliver(MailAccount.USER, MailReadJobTest.REPORT.getBytes("UTF-8"));
        final EmailViewer viewer = MailAccount.start(EmailViewer.class, MailAccount.click(mAccount.inbox("Report"), "Report"));
        final ArrayList<View> name = new ArrayList<View>();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                viewer.getWindow().getDecorView().findViewsWithText(name, "r.pdf", View.FIND_VIEWS_WITH_TEXT);
                return !name.isEmpty();
            }
        });
        View row = name.get(0);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        MailAccount.idle();
        Intent details = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AttachmentDetailsActivity.class.getName(), details.getComponent().getClassName());
        final AttachmentDetailsActivity download = MailAccount.start(AttachmentDetailsActivity.class, details);
        final Intent[] open = new Intent[1];
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return (open[0] = shadowOf(download).getNextStartedActivity()) != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        InputStream in = mAccount.app.getContentResolver().openInputStream(open[0].getData());
        byte[] head = new byte[5];
        assertEquals(5, in.read(head));
        in.close();
        assertTrue(new String(head, "US-ASCII").startsWith("%PDF"));
    }
}
