package com.pelvitec.Z7.app.provisioning;

import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.connector;
import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.login;
import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountScreensJobTest;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;

/**
 * Relay account setup from the system's setup wizard (Z7SetupWizard) with the mail server set by hand: the relay
 * finds no server for the address's domain, so ProvLogin opens the manual POP/IMAP screens (ProvOther); settings without
 * an incoming server are refused and lead back to the protocol step, and then settings that make the account with the
 * address typed (not the relay user's own); the wizard gets its address.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvOtherJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private RelaySetup setup;

    @Test
    public void otherMailServerSetByHand() throws Exception {
        setup = new RelaySetup(tmp.newFolder("relay"), "alice secret alice@relay.local\n");
        tmp.stopAfter(setup.relay::stop);
        // the system's setup wizard runs the app's provisioning (behind the retirement gate, the connector list)
        Activity wizard = Robolectric.buildActivity(Z7SetupWizard.class).setup().get();
        Intent provisioning = started(wizard);
        assertEquals(Provisioning.class.getName(), provisioning.getComponent().getClassName());
        // the relay finds no server for the domain: the manual POP/IMAP screens come up
        Activity login = login(connector(1, 1), "alice@example.org", "secret");
        Intent otherIntent = started(login);
        assertEquals(ProvOther.class.getName(), otherIntent.getComponent().getClassName());
        final Activity other = Robolectric.buildActivity(ProvOther.class, otherIntent).setup().get();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(login); // covered by ProvOther, as Android does
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(login);
        // no incoming server: the relay refuses, the screens go back to the protocol step and the progress ends
        other.findViewById(R.id.imap).performClick();
        assertNull(other.findViewById(R.id.password)); // the incoming step asks no credentials
        ((EditText) other.findViewById(R.id.server)).setText("");
        for (int i = 0; i < 3; i++) {
            other.findViewById(R.id.next_button).performClick();
        }
        RelaySetup.until(() -> other.findViewById(R.id.imap) != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        other.findViewById(R.id.imap).performClick();
        assertEquals("imap.example.org", ((EditText) other.findViewById(R.id.server)).getText().toString());
        assertEquals("143", ((EditText) other.findViewById(R.id.port)).getText().toString());
        other.findViewById(R.id.next_button).performClick(); // incoming
        assertEquals("smtp.example.org", ((EditText) other.findViewById(R.id.server)).getText().toString());
        other.findViewById(R.id.next_button).performClick(); // outgoing
        // the review names each value it shows
        TextView incoming = (TextView) other.findViewById(R.id.incoming_server);
        ViewGroup review = (ViewGroup) incoming.getParent();
        assertEquals("imap.example.org:143", incoming.getText().toString());
        assertEquals("Incoming server", ((TextView) review.getChildAt(review.indexOfChild(incoming) - 1)).getText().toString());
        other.findViewById(R.id.next_button).performClick(); // summary: add the account
        Intent post = started(other);
        assertEquals(ProvPost.class.getName(), post.getComponent().getClassName());
        assertEquals("alice@example.org", AccountScreensJobTest.column(post.getIntExtra("account_id", 0), "email"));
        // provisioning done: the wizard gets the accounts' addresses
        shadowOf(wizard).receiveResult(provisioning, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertArrayEquals(new String[] { "alice@example.org" }, shadowOf(wizard).getResultIntent().getStringArrayExtra("account_list"));
    }
}
