package com.pelvitec.Z7.app.provisioning;

import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.connector;
import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.login;
import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountScreensJobTest;
import com.pelvitec.Z7.app.AndroidDialogs;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;

/**
 * Relay work account setup: ProvWE, then the OWA URL that the relay validates (a URL it refuses keeps the screen), then
 * ProvLogin, where the server's self-signed certificate is offered to the user before the account is made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogs.class)
public class ProvWorkJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private RelaySetup setup;

    @Test
    public void workUrlValidatedAndSelfSignedCertificateAccepted() throws Exception {
        File state = tmp.newFolder("relay");
        Files.write(new File(state, "selfsigned.txt").toPath(), "mail.example.org\n".getBytes("UTF-8"));
        setup = new RelaySetup(state, "alice secret\n");
        tmp.stopAfter(setup.relay::stop);
        Activity we = Robolectric.buildActivity(ProvWE.class, connector(1, 2)).setup().get();
        we.findViewById(R.id.owa).performClick();
        final Activity owa = Robolectric.buildActivity(ProvOWA.class, started(we)).setup().get();
        // the relay refuses a URL without a host: the progress ends and the screen stays
        ((EditText) owa.findViewById(R.id.owa_url)).setText("http://");
        owa.findViewById(R.id.next_button).performClick();
        RelaySetup.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(owa).getNextStartedActivity());

        ((EditText) owa.findViewById(R.id.owa_url)).setText("https://mail.example.org/owa");
        owa.findViewById(R.id.next_button).performClick();
        Intent loginIntent = started(owa);
        assertEquals("https://mail.example.org/owa", loginIntent.getStringExtra("url"));
        // the server's certificate is self-signed: the user is asked, accepts, and the login goes on
        Activity login = login(loginIntent, null, "secret");
        RelaySetup.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent post = started(login);
        assertEquals(ProvPost.class.getName(), post.getComponent().getClassName());
        assertEquals("https://mail.example.org/owa", AccountScreensJobTest.column(post.getIntExtra("account_id", 0), "url"));
    }
}
