package com.pelvitec.Z7.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.email.ContactsSyncJobTest;
import com.pelvitec.Z7.app.email.ForceUpgradeEmailFront;
import com.pelvitec.Z7.app.provisioning.ProvLogin;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.provisioning.ProvisioningJobTest;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostContactsProvider;
import com.pelvitec.Z7.host.HostContextImpl;

/**
 * J21: what Android's account and sync managers call: "add account" of the app's account type opens the app's
 * setup (behind the retirement gate), and a manual sync (from the system's uid) of an account the app did not pair
 * ends at once; a relay account set up on the login screen is paired with the Android account of its connector's brand.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static IBinder bind(Class<? extends android.app.Service> service, String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), service));
        return HostContextImpl.service(service).onBind(intent);
    }

    @Test
    public void addAccountOpensSetupAndUnpairedSyncEnds() throws Exception {
        final BlockingQueue<Bundle> results = new ArrayBlockingQueue<Bundle>(1);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                bind(AuthenticatorService.WorkEas.class, AccountManager.ACTION_AUTHENTICATOR_INTENT));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                results.add(value);
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
            }
        }, "com.selnorel.Z7.eas", null, null, new Bundle());
        Intent setup = results.poll(20, TimeUnit.SECONDS).getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.selnorel.Z7.eas", setup.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(setup, 0);
        assertEquals(Provisioning.class.getName(), screen.activityInfo.name);
        Activity provisioning = Robolectric.buildActivity(Provisioning.class, setup).setup().get();
        assertEquals(ForceUpgradeEmailFront.class.getName(),
                shadowOf(provisioning).getNextStartedActivity().getComponent().getClassName());

        Robolectric.setupContentProvider(HostContactsProvider.class, "com.android.contacts");
        final AtomicReference<SyncResult> finished = new AtomicReference<SyncResult>();
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContactsSyncJobTest.startSync(new Account("ann@example.com", "com.selnorel.Z7.eas"), manual, finished);
        RelaySetup.until(() -> finished.get() != null);
        assertTrue(String.valueOf(finished.get()), !finished.get().hasError());
    }

    @Test
    public void relayAccountPairsByItsConnectorsBrand() throws Exception {
        File state = tmp.newFolder("relay");
        Files.write(new File(state, "isp.txt").toPath(), "yahoo".getBytes("UTF-8"));
        RelaySetup setup = new RelaySetup(state, "alice secret alice@yahoo.com\n");
        try {
            Activity login = Robolectric.buildActivity(ProvLogin.class, ProvisioningJobTest.connector(1, 0)).setup().get();
            ((EditText) login.findViewById(R.id.user_name)).setText("alice@yahoo.com");
            ((EditText) login.findViewById(R.id.password)).setText("secret");
            login.findViewById(R.id.next_button).performClick();
            final String[] amName = new String[1];
            RelaySetup.until(() -> {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                        new String[] { "am_name" }, "am_type=?", new String[] { "com.selnorel.Z7.yahoo" }, null);
                amName[0] = c.moveToFirst() ? c.getString(0) : null;
                c.close();
                return amName[0] != null;
            });
            Account[] paired = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.selnorel.Z7.yahoo");
            assertEquals(1, paired.length);
            assertEquals(paired[0].name, amName[0]);
        } finally {
            setup.relay.stop();
        }
    }
}
