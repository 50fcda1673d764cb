package com.pelvitec.Z7.app.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.eas.policies.FroyoSecurityPolicy;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.easserver.EasServer;

/**
 * The mail jobs' device: a relayless engine (the app is device administrator) with an Exchange account that
 * the app's own addAccount (as ProvEasLoginActivity sends it) added against the EAS stand-in.
 */
public final class MailAccount {

    public static final String USER = "alice@example.com";
    public final EasServer server;
    final Context app = RuntimeEnvironment.getApplication();
    final ActivityApiResolver api;
    public int accountId;
    int inboxId;

    MailAccount(File dir) throws Exception {
        server = new EasServer(dir);
        server.addUser(USER, "secret", "Alice Smith");
        server.addUser("bob@example.com", "pw", "Bob Stone");
        int port = server.start(0);
        final ClientConfigurationManager clients = ClientConfigurationManager.get(app);
        int clientId = HostContextImpl.asUi(new Callable<Integer>() {
            public Integer call() {
                return clients.getClientIdFromBinder();
            }
        });
        Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(app, clientId).edit().putBoolean("is_relayless", true).commit();
        for (Context c : new Context[] { app, HostContextImpl.service(Z7Service.class) }) {
            DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            shadowOf(dpm).setActiveAdmin(new ComponentName(c, FroyoSecurityPolicy.PolicyAdmin.class));
            shadowOf(dpm).setActivePasswordSufficient(true);
        }
        api = ClientApplication.getApplication().getApiResolver(app);
        idle();
        Bundle b = new Bundle();
        b.putString("_connector", "Exchange");
        b.putString("username", USER);
        b.putString("email", USER);
        b.putString("password", "secret");
        b.putString("url", "http://127.0.0.1:" + port);
        b.putInt("account_scope", 8);
        b.putString("am_type", "com.selnorel.Z7.eas");
        api.getProvisioningManager().addAccount(b, null);
        Cursor c = await(Z7Content.Folders.CONTENT_URI, "special_id=1", 1);
        c.moveToFirst();
        accountId = c.getInt(c.getColumnIndexOrThrow("account_id"));
        inboxId = c.getInt(c.getColumnIndexOrThrow("_id"));
        c.close();
    }

    /** The test's account and its stand-in, made by open() in a fresh folder and stopped after the test. */
    public static final class Device extends StandInFolder {
        public MailAccount open() throws Exception {
            MailAccount account = new MailAccount(newFolder());
            stopAfter(account.server::stop);
            return account;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a plain mail from Bob into Alice's Inbox on the server. */
    public String deliver(String subject, String body) throws Exception {
        return server.deliver(USER, ("From: Bob Stone <bob@example.com>\r\nTo: " + USER + "\r\nSubject: " + subject
                + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain\r\n\r\n" + body + "\r\n").getBytes("UTF-8"));
    }

    /** The screen started as the app starts it (setup), with the main looper idle. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return a;
    }

    /** EmailListActivity on the Inbox, started with the intent EmailFront sends, once it shows the subject. */
    EmailListActivity inbox(final String subject) throws Exception {
        final EmailListActivity list = start(EmailListActivity.class, new Intent(app, EmailListActivity.class)
                .putExtra("account_id", accountId).putExtra("am_type", "com.selnorel.Z7.eas").putExtra("email", USER)
                .putExtra("folder", inboxId).putExtra("folder_special_id", 1).putExtra("folder_name", "Inbox"));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, subject) != null;
            }
        });
        return list;
    }

    /** The list row that shows the text, or null. */
    static View row(Activity list, String text) {
        ListView lv = (ListView) list.findViewById(R.id.list_content);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (texts(lv.getChildAt(i)).contains(text)) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks the row as a tap does; returns the intent the list sends. */
    static Intent click(Activity list, String text) {
        ListView lv = (ListView) list.findViewById(R.id.list_content);
        View row = row(list, text);
        int position = lv.getPositionForView(row);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        idle();
        return shadowOf(list).getNextStartedActivity();
    }

    /** Polls (up to 60 s) while the clock moves with the wait, so the engine's delayed work runs as on a device. */
    static void until(Callable<Boolean> condition) throws Exception {
        RelaySetup.until(condition);
    }

    /** Polls until the provider query returns at least min rows; returns them. */
    Cursor await(final android.net.Uri uri, final String where, final int min) throws Exception {
        final Cursor[] c = new Cursor[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                if (c[0] != null) {
                    c[0].close();
                }
                c[0] = app.getContentResolver().query(uri, null, where, null, null);
                return c[0] != null && c[0].getCount() >= min;
            }
        });
        return c[0];
    }

    /** The texts a screen shows. */
    public static List<String> texts(View v) {
        List<String> texts = new ArrayList<String>();
        collect(v, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
