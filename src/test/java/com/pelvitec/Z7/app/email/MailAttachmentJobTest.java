package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AttachmentDetailsActivity;
import com.pelvitec.Z7.app.widget.CustomEmailRecipientToField;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

/**
 * An attachment tapped in the viewer downloads in AttachmentDetailsActivity and opens through the file provider.
 * A file attached through FileBrowserActivity reaches the server with the sent mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAttachmentJobTest {

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    @Test
    public void attachmentDownloadsOpensAndAFileGoesOut() throws Exception {
        mAccount = mDevice.open();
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
        // The device: a mounted memory card with free space, a PDF viewer, attachments saved without the file browser
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ComponentName pdf = new ComponentName("com.example.pdf", "com.example.pdf.View");
        shadowOf(mAccount.app.getPackageManager()).addActivityIfNotPresent(pdf);
        IntentFilter viewPdf = new IntentFilter(Intent.ACTION_VIEW);
        viewPdf.addCategory(Intent.CATEGORY_DEFAULT);
        viewPdf.addDataType("application/pdf");
        shadowOf(mAccount.app.getPackageManager()).addIntentFilterForActivity(pdf, viewPdf);
        Z7DBSharedPreferenceCache.getGlobalSharedPreferences(mAccount.app).edit()
                .putBoolean("checkbox_save_attachments_without_file_browser", true).commit();
        final AttachmentDetailsActivity download = MailAccount.start(AttachmentDetailsActivity.class, details);
        final Intent[] open = new Intent[1];
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return (open[0] = shadowOf(download).getNextStartedActivity()) != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        ProgressBar bar = (ProgressBar) download.findViewById(R.id.progress_horizontal);
        assertTrue(!bar.isIndeterminate() && bar.getProgress() == bar.getMax()); // a full bar, not a spinner
        InputStream in = mAccount.app.getContentResolver().openInputStream(open[0].getData());
        byte[] head = new byte[5];
        assertEquals(5, in.read(head));
        in.close();
        assertTrue(new String(head, "US-ASCII").startsWith("%PDF"));
        // A file picked in FileBrowserActivity from the editor's attach action goes to Bob with the mail.
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "Quarterly figures".getBytes("UTF-8"));
        EmailEditor editor = MailContactSearchJobTest.compose(mAccount).get();
        editor.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_attach)));
        MailContactSearchJobTest.pick(editor, "file_browser_list", "notes.txt");
        MailAccount.idle();
        ((CustomEmailRecipientToField) editor.findViewById(R.id.to_auto_complete)).getRecipientInputView().setText("bob@example.com");
        ((EditText) editor.findViewById(R.id.email_body)).setText("Figures attached");
        editor.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_send)));
        MailContactSearchJobTest.untilBobGets(mAccount, "notes\\.txt.*(Quarterly figures|"
                + Base64.getEncoder().encodeToString("Quarterly figures".getBytes("UTF-8")) + ")");
    }
}
