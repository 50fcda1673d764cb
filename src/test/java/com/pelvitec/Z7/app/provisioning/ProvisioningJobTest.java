package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountScreensJobTest;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.email.EmailListActivity;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;

/**
 * Relay account setup, as Provisioning starts it behind the retirement gate: the welcome pages, the connector list from
 * the relay, the usage disclaimer, the login (a wrong password shows the error), then the post screens; the phone number step.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private RelaySetup setup;

    /** Idles until the activity has started another one, and returns that intent. */
    public static Intent started(final Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    @Test
    public void connectorListLoginAndPostScreens() throws Exception {
        File relay = tmp.newFolder("relay");
        setup = new RelaySetup(relay, "alice secret\n");
        tmp.stopAfter(setup.relay::stop);
        // a device without a SIM card (a Wi-Fi tablet): a new user's connector list still gets the relay's connectors
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Provisioning's first step for a new user: the welcome pages, then the connector list
        ProvisioningState state = ProvisioningState.createProvisioning(1);
        Activity welcome = Robolectric.buildActivity(ProvWelcome.class, new Intent(RuntimeEnvironment.getApplication(),
                ProvWelcome.class).putExtra("filter", 1).putExtra("prov_id", state.getId())).setup().get();
        welcome.findViewById(R.id.next_button).performClick();
        Intent listIntent = started(welcome);
        assertEquals(ProvConnectorsList.class.getName(), listIntent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(ProvConnectorsList.class, listIntent).setup().get();

        // the connectors came from the relay; the usage disclaimer comes first
        acceptDisclaimer(list);

        ListView connectors = (ListView) list.findViewById(android.R.id.list);
        assertEquals(3, connectors.getAdapter().getCount());
        shadowOf(connectors).performItemClick(0);
        Intent loginIntent = started(list);
        assertEquals(ProvLogin.class.getName(), loginIntent.getComponent().getClassName());
        final Activity login = Robolectric.buildActivity(ProvLogin.class, loginIntent).setup().get();
        assertNoEmptyTitle(login);

        // a wrong password: the relay refuses, the screen shows the error
        ((EditText) login.findViewById(R.id.user_name)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.next_button).performClick();
        // the error dialog (Robolectric's showDialog builds only onCreateDialog(int) dialogs, so its id is checked)
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.valueOf(1).equals(shadowOf(login).getLastShownDialogId());
            }
        });
        assertEquals(0, rows(Z7Content.Accounts.CONTENT_URI, null));

        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.next_button).performClick();
        Intent postIntent = started(login);
        assertEquals(ProvPost.class.getName(), postIntent.getComponent().getClassName());
        int accountId = postIntent.getIntExtra("account_id", 0);
        assertTrue(accountId > 0);
        assertEquals(1, rows(Z7Content.Accounts.CONTENT_URI, null));

        Activity post = Robolectric.buildActivity(ProvPost.class, postIntent).setup().get();
        assertNoEmptyTitle(post);
        post.findViewById(R.id.next_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        shadowOf(login).receiveResult(postIntent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        assertTrue(login.isFinishing());
        shadowOf(list).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(list.isFinishing());

        // Provisioning then starts the nickname screen with the result, which goes on to the services
        Intent result = shadowOf(list).getResultIntent();
        Activity nickname = Robolectric.buildActivity(ProvNickname.class,
                new Intent(RuntimeEnvironment.getApplication(), ProvNickname.class).putExtras(result)).setup().get();
        assertNoEmptyTitle(nickname);
        ((EditText) nickname.findViewById(R.id.nickname)).setText("Work mail");
        nickname.findViewById(R.id.next_button).performClick();
        assertEquals(ProvSelectServices.class.getName(), started(nickname).getComponent().getClassName());

        // the engine tells the app of the new sync setting (after 5 s), the app applies it; the list is open (started with
        // the intent EmailFront sends) when a mail is put in the relay's Inbox, and the mail shows in it, the link up
        RelaySetup.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED".equals(i.getAction())));
        final Activity mails = inbox(accountId);
        File inbox = new File(relay, "users/alice/mail/Inbox");
        inbox.mkdirs();
        Files.write(new File(inbox, "1.eml").toPath(), "From: Carol <carol@example.com>\r\nSubject: Quarterly numbers\r\n\r\nHi\r\n".getBytes("UTF-8"));
        RelaySetup.until(() -> ShadowView.innerText(mails.findViewById(R.id.list_content)).contains("Quarterly numbers"));
        assertTrue(ClientApplication.getApplication().isRelayConnected());
    }

    @Test
    public void relayUpgradeOfferShowsTheUpgradeScreen() throws Exception {
        File relay = tmp.newFolder("relay");
        Files.write(new File(relay, "upgrade.properties").toPath(), "version=28.49.9885.0\ntype=1\npackage=new.apk\n".getBytes("UTF-8"));
        byte[] apk = new byte[80000]; // three pieces
        new Random(28).nextBytes(apk);
        Files.write(new File(relay, "new.apk").toPath(), apk);
        setup = new RelaySetup(relay, "alice secret\n");
        tmp.stopAfter(setup.relay::stop);
        // a new user's connector list: the engine asks the relay for an upgrade, the app offers the newer build (the usage
        // disclaimer, which the list opens once its connectors come, accepted before, as on an earlier start)
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), ProvConnectorsList.class).putExtra("filter", 1)
                .putExtra("prov_id", ProvisioningState.createProvisioning(1).getId());
        accept(new Intent(RuntimeEnvironment.getApplication(), ProvWebDisclaimer.class).putExtras(listIntent));
        Activity list = Robolectric.buildActivity(ProvConnectorsList.class, listIntent).setup().get();
        RelaySetup.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // the offer, not the disclaimer's wait
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent upgrade = started(list);
        assertEquals(ProvUpgrade.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(1, upgrade.getIntExtra("upg_type", -1));
        // the screen downloads the package from the relay, shows it done and hands it to Android's installer
        Activity screen = Robolectric.buildActivity(ProvUpgrade.class, upgrade).setup().get();
        Intent install = started(screen);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void phoneNumberReachesEngine() throws Exception {
        RelaySetup.engineBound();
        // the phone number step, as ProvWelcome starts it for brands that ask for it
        Activity phone = Robolectric.buildActivity(ProvPhone.class, new Intent(RuntimeEnvironment.getApplication(), ProvPhone.class)
                .putExtra("filter", 1).putExtra("prov_id", ProvisioningState.createProvisioning(1).getId())).setup().get();
        ((EditText) phone.findViewById(R.id.phone_number)).setText("+15550100");
        phone.findViewById(R.id.next_button).performClick();
        assertEquals(ProvConnectorsList.class.getName(), started(phone).getComponent().getClassName());
        final int client = HostContextImpl.asUi(() -> ClientConfigurationManager.get(RuntimeEnvironment.getApplication()).getClientIdFromBinder());
        RelaySetup.until(() -> "+15550100".equals(Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(
                RuntimeEnvironment.getApplication(), client).getString("msisdn", null)));
    }

    /** A title bar the screen shows holds its title (a bar the screen does not fill stays hidden). */
    public static void assertNoEmptyTitle(Activity screen) {
        TextView title = (TextView) screen.findViewById(R.id.left_text);
        assertTrue(title.getVisibility() != View.VISIBLE || title.getText().length() > 0);
    }

    /** The connector list (filter 1 mail, 2 IM) as ProvWelcome starts it, the usage disclaimer accepted on its screen; the connector's screen. */
    public static Intent connector(int filter, int position) throws Exception {
        final Activity list = Robolectric.buildActivity(ProvConnectorsList.class, new Intent(RuntimeEnvironment.getApplication(),
                ProvConnectorsList.class).putExtra("filter", filter).putExtra("isFirst", true)
                .putExtra("prov_id", ProvisioningState.createProvisioning(filter).getId())).setup().get();
        acceptDisclaimer(list);
        RelaySetup.until(() -> list.findViewById(android.R.id.list) != null);
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(position);
        return started(list);
    }

    /** The usage disclaimer that the connector list opens before its connectors, accepted on its screen. */
    public static void acceptDisclaimer(Activity list) throws Exception {
        Intent disclaimerIntent = started(list);
        assertEquals(ProvWebDisclaimer.class.getName(), disclaimerIntent.getComponent().getClassName());
        accept(disclaimerIntent);
        shadowOf(list).receiveResult(disclaimerIntent, Activity.RESULT_CANCELED, null);
    }

    /** The usage disclaimer's screen: the page loaded, the box ticked, accepted. */
    private static void accept(Intent disclaimerIntent) {
        Activity disclaimer = Robolectric.buildActivity(ProvWebDisclaimer.class, disclaimerIntent).setup().get();
        WebView page = (WebView) disclaimer.findViewById(R.id.web_view);
        // Robolectric's WebView loads nothing; as a device's does once the page (the app's asset) is in, it tells the screen
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(disclaimer.findViewById(R.id.accept_button).isEnabled());
        ((CheckBox) disclaimer.findViewById(R.id.accept_checkbox)).setChecked(true);
        disclaimer.findViewById(R.id.accept_button).performClick();
        assertTrue(disclaimer.isFinishing());
    }

    /** ProvLogin filled in (alice) and sent. */
    public static Activity login(Intent intent, String email, String password) {
        Activity login = Robolectric.buildActivity(ProvLogin.class, intent).setup().get();
        if (email != null) {
            ((EditText) login.findViewById(R.id.email)).setText(email);
        }
        ((EditText) login.findViewById(R.id.user_name)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.next_button).performClick();
        return login;
    }

    /** The account's Inbox in EmailListActivity, started with the intent EmailFront sends. */
    public static EmailListActivity inbox(int id) {
        Context app = RuntimeEnvironment.getApplication();
        Cursor folder = app.getContentResolver().query(Z7Content.Folders.CONTENT_URI, null, "account_id=" + id + " AND special_id=1",
                null, null);
        assertTrue(folder.moveToFirst());
        EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class, new Intent(app, EmailListActivity.class)
                .putExtra("account_id", id).putExtra("am_type", AccountScreensJobTest.column(id, "am_type"))
                .putExtra("email", AccountScreensJobTest.column(id, "email"))
                .putExtra("folder", folder.getInt(folder.getColumnIndexOrThrow("_id"))).putExtra("folder_special_id", 1)
                .putExtra("folder_name", "Inbox")).setup().visible().get();
        folder.close();
        return list;
    }

    /** The number of the provider's rows that match. */
    public static int rows(Uri uri, String where) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
