package com.pelvitec.Z7.app.provisioning;

import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.connector;
import static com.pelvitec.Z7.app.provisioning.ProvisioningJobTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountScreensJobTest;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;

/**
 * Relay account setup of a staged account: the relay offers the user an account whose credentials it holds, the
 * connector list sends its connector to ProvStaged, and accepting there makes the account without a password.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvStagedJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private RelaySetup setup;

    @Test
    public void stagedAccountAccepted() throws Exception {
        File state = tmp.newFolder("relay");
        Files.write(new File(state, "staged.txt").toPath(), "alice\n".getBytes("UTF-8"));
        setup = new RelaySetup(state, "alice secret alice@example.org\n");
        tmp.stopAfter(setup.relay::stop);
        Intent stagedIntent = connector(1, 0);
        assertEquals(ProvStaged.class.getName(), stagedIntent.getComponent().getClassName());
        Activity staged = Robolectric.buildActivity(ProvStaged.class, stagedIntent).setup().get();
        assertTrue(((TextView) staged.findViewById(R.id.staged_header)).getText().toString().contains("alice"));
        staged.findViewById(R.id.staged_accept).performClick();
        Intent post = started(staged);
        assertEquals(ProvPost.class.getName(), post.getComponent().getClassName());
        assertEquals("alice@example.org", AccountScreensJobTest.column(post.getIntExtra("account_id", 0), "email"));
    }
}
