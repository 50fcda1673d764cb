package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.R;

/** J6: a mail opened from the list shows its HTML body and attachment list in EmailViewer. */
@RunWith(RobolectricTestRunner.class)
public class MailReadJobTest {

    static final String REPORT = "From: Bob Stone <bob@example.com>\r\nTo: alice@example.com\r\nSubject: Report\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\n"
            + "Content-Type: text/html\r\n\r\n<html><body><b>Quarterly</b> figures</body></html>\r\n--b\r\n"
            + "Content-Type: application/pdf; name=r.pdf\r\nContent-Disposition: attachment; filename=r.pdf\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQK\r\n--b--\r\n";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private MailAccount mAccount;

    @After
    public void tearDown() {
        mAccount.server.stop();
    }

    @Test
    public void viewerShowsHtmlBodyAndAttachments() throws Exception {
        mAccount = new MailAccount(mTmp.newFolder());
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
    }
}
