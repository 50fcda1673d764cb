package com.pelvitec.Z7.service.eas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.provisioning.ProvPost;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasActivity;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasLoginActivity;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.eas.policies.FroyoSecurityPolicy;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.easserver.EasServer;

/** The EAS jobs' common steps: the stand-in with alice and bob, a relayless engine, and the Exchange setup screens. */
final class EasJob {

    final Context app = RuntimeEnvironment.getApplication();
    final EasServer server;
    final int port;
    final ActivityApiResolver api;
    private ActivityController<ProvEasLoginActivity> login;

    EasJob(File state) throws Exception {
        this(state, 0);
    }

    /** port 0: a free port, entered on the credentials screen. */
    EasJob(File state, int port) throws Exception {
        server = new EasServer(state);
        server.addUser("alice@example.com", "secret", "Alice Smith");
        server.addUser("bob@example.com", "pw", "Bob Stone");
        this.port = server.start(port);
        ShadowChoreographer.setPaused(true); // frames on demand only: the progress spinner animates for ever
        // a relayless device: the engine's setting for this client, stored before the engine starts
        final ClientConfigurationManager clients = ClientConfigurationManager.get(app);
        int clientId = HostContextImpl.asUi(new Callable<Integer>() {
            public Integer call() {
                return clients.getClientIdFromBinder();
            }
        });
        Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(app, clientId).edit().putBoolean("is_relayless", true).commit();
        api = ClientApplication.getApplication().getApiResolver(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Polls (up to 60 s) while the main looper's clock moves with the wait and due alarms go off, as on a device. */
    static void until(Callable<Boolean> condition) throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
                boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
                if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    shadowOf(alarms).fireAlarm(a);
                }
            }
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next activity the screen starts with this action or class name, skipping others. */
    static Intent started(final Activity a, final String what) throws Exception {
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
                    if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                        next[0] = i;
                    }
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Rows of a provider query as the UI makes it, once it has some. */
    Cursor rows(final Uri uri, final String selection) throws Exception {
        final Cursor[] c = new Cursor[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                c[0] = HostContextImpl.asUi(new Callable<Cursor>() {
                    public Cursor call() {
                        return app.getContentResolver().query(uri, null, selection, null, null);
                    }
                });
                if (c[0] != null && c[0].moveToFirst()) {
                    return true;
                }
                if (c[0] != null) {
                    c[0].close();
                }
                return false;
            }
        });
        return c[0];
    }

    /** ProvEasActivity as ProvWE starts it (the state Provisioning made, the connector ProvConnectorsList got). */
    Intent loginIntent(String email) throws Exception {
        Class<?> state = Class.forName("com.pelvitec.Z7.app.provisioning.ProvisioningState");
        Method create = state.getDeclaredMethod("createProvisioning", int.class);
        create.setAccessible(true);
        Object s = create.invoke(null, 1);
        Field connectors = state.getDeclaredField("mConnectors");
        connectors.setAccessible(true);
        connectors.set(s, Collections.singletonList(new Connector("Exchange", "eas", (short) 8, 0, "", 1, null, false, "", null, false)));
        Method id = state.getDeclaredMethod("getId");
        id.setAccessible(true);
        Intent intent = new Intent(app, ProvEasActivity.class).putExtra("filter", 1).putExtra("prov_id", (Integer) id.invoke(s))
                .putExtra("owa_only", true).putExtra("eas", true).putExtra("provider", 0).putExtra("_connector", "Exchange");
        ActivityController<ProvEasActivity> first = Robolectric.buildActivity(ProvEasActivity.class, intent).setup();
        ((EditText) first.get().findViewById(R.id.email)).setText(email);
        first.get().findViewById(R.id.next_button).performClick();
        Intent next = started(first.get(), ProvEasLoginActivity.class.getName());
        first.pause().stop();
        return next;
    }

    /** The credentials screen, filled and sent. */
    Activity signIn(String email, String password) throws Exception {
        login = Robolectric.buildActivity(ProvEasLoginActivity.class, loginIntent(email)).setup();
        ((EditText) login.get().findViewById(R.id.password)).setText(password);
        ((EditText) login.get().findViewById(R.id.server)).setText("http://127.0.0.1:" + port);
        login.get().findViewById(R.id.next_button).performClick();
        return login.get();
    }

    /** The policy steps as the user takes them: device admin, then a device password. */
    void acceptPolicies(Activity login) throws Exception {
        Intent admin = started(login, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, FroyoSecurityPolicy.PolicyAdmin.class));
        shadowOf(login).receiveResult(admin, Activity.RESULT_OK, null);
        Intent password = started(login, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        shadowOf(dpm).setActivePasswordSufficient(true);
        shadowOf(login).receiveResult(password, Activity.RESULT_OK, null);
    }

    /** alice's account through the credentials screen and the policy steps, up to ProvPost; its id. */
    int aliceAccount() throws Exception {
        Activity login = signIn("alice@example.com", "secret");
        acceptPolicies(login);
        int account = started(login, ProvPost.class.getName()).getIntExtra("account_id", 0);
        assertTrue(account > 0);
        this.login.pause().stop(); // under ProvPost now
        return account;
    }
}
