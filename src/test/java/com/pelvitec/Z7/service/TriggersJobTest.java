package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TimePickerPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.app.AccountScreensJobTest;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.email.EmailListActivity;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.ProvisioningJobTest;
import com.pelvitec.Z7.app.widget.prefs.CustomListPreference;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.common.util.Base64;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.transport.Z7AESEncryptionCodec;
import com.pelvitec.transport.Z7CodecEncoder;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

/**
 * The system's broadcasts and the app's alarms start the engine's work: boot reaches Z7Service through
 * Z7BroadcastReceiver (which stops again while there is no account); through ClientBroadcastReceiver and
 * ClientBroadcastHandlerService the autosync alarm polls a pull account (pull and quiet times chosen on its settings
 * screen), a low battery, roaming and a time zone change make it quiet (its polling stopping) and the quiet-time alarm
 * is set; a client app removed from the device leaves the
 * engine's clients; the relay's dynamic configuration and an SMS trigger reach the engine's connection; the upgrade
 * check alarm goes off.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggersJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** When the alarm of this action goes off, or -1 while none is set. */
    private static long at(String action) {
        ShadowAlarmManager.ScheduledAlarm a = alarm(action);
        return a == null ? -1 : a.getTriggerAtMs();
    }

    /**
     * The autosync handler reads the device's clock through Robolectric (its package instrumented), so that the
     * clock can move on to the alarm's time as a device's does while it waits.
     */
    @Test
    @Config(instrumentedPackages = "com.pelvitec.Z7.api.autosync")
    public void batteryRoamingQuietTimeAndAutosyncReachTheEngineAndTheAccounts() throws Exception {
        File state = tmp.newFolder("relay");
        tmp.stopAfter(new RelaySetup(state, "alice secret\n").relay::stop);
        final int id = ProvisioningJobTest.started(ProvisioningJobTest.login(ProvisioningJobTest.connector(1, 0), null, "secret"))
                .getIntExtra("account_id", 0);
        final Z7DBSharedPreferences account = Z7DBSharedPreferenceCache.getAccountSharedPreferences(app, id);
        final EmailListActivity list = ProvisioningJobTest.inbox(id);
        TimeZone zone = TimeZone.getDefault();
        try {
            // the account's settings, opened from the list's menu: pull every 15 minutes; quiet when the battery is low,
            // when roaming, and at night, pushing two hours either side of now (UTC)
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_settings)));
            ActivityController<EmailAccountPreferencesActivity> screen = Robolectric.buildActivity(
                    EmailAccountPreferencesActivity.class, ProvisioningJobTest.started(list)).setup();
            pick(screen.get(), "Synchronize", "Every 15 minutes");
            tap(screen.get(), "Quiet when battery is low");
            tap(screen.get(), "Quiet when roaming");
            tap(screen.get(), "Quiet at night");
            time(screen.get(), "Quiet from", (minute + 120) % 1440);
            time(screen.get(), "Quiet until", (minute + 1320) % 1440);
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            final long chosen = ShadowSystem.currentTimeMillis();
            System.gc(); // the account's settings listener must outlive a collection
            screen.pause();
            // the engine tells the app of the new sync setting; the app sets the poll alarm one interval on, and the
            // quiet-time alarm; the account's link goes down until the poll
            RelaySetup.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED".equals(i.getAction()))
                    && at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED") >= chosen + 900000
                    && at("com.selnorel.Z7.QuietTimeChanged") > 0 && !ClientApplication.getApplication().isRelayConnected());
            assertFalse(account.getBoolean("is_quiet_time", false));

            // a mail reaches the relay's Inbox; the pull account gets it when its alarm goes off, and sets the alarm again
            File inbox = new File(state, "users/alice/mail/Inbox");
            inbox.mkdirs();
            Files.write(new File(inbox, "1.eml").toPath(), "From: Carol <carol@example.com>\r\nSubject: Polled\r\n\r\nHi\r\n"
                    .getBytes(StandardCharsets.UTF_8));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED")
                    - ShadowSystem.currentTimeMillis()));
            assertFalse(ShadowView.innerText(list.findViewById(R.id.list_content)).contains("Polled"));
            final long fired = ShadowSystem.currentTimeMillis();
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED"));
            RelaySetup.until(() -> ShadowView.innerText(list.findViewById(R.id.list_content)).contains("Polled")
                    && at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED") >= fired + 900000);

            // a low battery, as Android tells of it, makes the account quiet (its polling stops); an ok battery lets it poll
            assertFalse(account.getBoolean("battery_low", false));
            battery(10);
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
            RelaySetup.until(() -> account.getBoolean("battery_low", false) && at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED") < 0);
            battery(80);
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
            RelaySetup.until(() -> at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED") > 0);

            // a connected mobile network that roams makes it quiet too
            NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
            roaming.setRoaming(true);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roaming);
            assertFalse(account.getBoolean("roaming", false));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, roaming));
            RelaySetup.until(() -> account.getBoolean("roaming", false));

            // twelve hours on, a time zone change makes it quiet time; the alarm moves to the push window's next start
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            RelaySetup.until(() -> account.getBoolean("is_quiet_time", false));
            RelaySetup.until(() -> Math.abs(at("com.selnorel.Z7.QuietTimeChanged") - System.currentTimeMillis() - 36000000) < 120000);
        } finally {
            TimeZone.setDefault(zone);
        }

        // another app on the device that uses the engine: its manifest names the client permission it declares and holds
        final String other = "com.example.client";
        final int uid = Process.myUid() + 7, pid = HostContextImpl.UI_PID + 7;
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = other;
        info.applicationInfo.uid = uid;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("Z7MetaData.ClientConfig.Permission", other + ".CLIENT");
        PermissionInfo permission = new PermissionInfo();
        permission.name = other + ".CLIENT";
        permission.packageName = other;
        info.permissions = new PermissionInfo[] { permission };
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, other);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pid, uid, other + ".CLIENT");
        // its first query of the engine's provider registers it
        CallingIdentity test = ShadowBinder.setCallingIdentityForCurrentThread(
                CallingIdentity.newBuilder().setPid(pid).setUid(uid).build());
        app.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, null, null, null, null).close();
        ShadowBinder.setCallingIdentityForCurrentThread(test);
        assertTrue(ClientConfigurationManager.get(app).getClientIdForPackage(other) > 0);

        // the user uninstalls it: Android sends the package's removal, and the engine forgets the client
        shadowOf(app.getPackageManager()).deletePackage(other);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", other, null))
                .putExtra(Intent.EXTRA_UID, uid));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, ClientConfigurationManager.get(app).getClientIdForPackage(other));
    }

    @Test
    public void relayConfigurationSmsTriggerAndBootReachTheEngine() throws Exception {
        // the relay's instance brand settings shorten the link's inactivity timeout; the engine drops the link to apply it
        RelaySetup.engineBound();
        final int clientId = HostContextImpl.asUi(() -> ClientConfigurationManager.get(app).getClientIdFromBinder());
        final Z7DBSharedPreferences client = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(app, clientId);
        // the upgrade check alarm (every 25 h, the engine's default) asks for an upgrade when it goes off and is set again
        RelaySetup.until(() -> alarm("com.selnorel.Z7.client.UpgradeCheck") != null);
        final long checked = System.currentTimeMillis();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm("com.selnorel.Z7.client.UpgradeCheck"));
        RelaySetup.until(() -> client.getLong("upgrade_last_check", 0) >= checked
                && at("com.selnorel.Z7.client.UpgradeCheck") >= checked + 90000000);
        File state = tmp.newFolder("relay");
        Files.write(new File(state, "brand.properties").toPath(), "client.inactivity_timeout=3\n".getBytes(StandardCharsets.UTF_8));
        RelaySetup setup = new RelaySetup(state, "alice secret\n");
        try {
            final boolean[] listed = new boolean[1]; // the connectors request (as ProvConnectorsList sends it) registers the app
            ClientApplication.getApplication().getApiResolver(app).getProvisioningManager().getAvailableConnectors(new int[] { 1 },
                    new ServiceCallback<ConnectorsResponse>() {
                        public void onComplete(ConnectorsResponse data) {
                            listed[0] = true;
                        }
                    }, null);
            RelaySetup.until(() -> listed[0]);
            RelaySetup.until(() -> client.getInt("inactivity_timeout", 0) == 3000);
            RelaySetup.until(() -> { // the inactivity alarm goes off as on a device once it is due
                ShadowAlarmManager.ScheduledAlarm due = alarm("com.selnorel.Z7.service.InactivityAlarm");
                if (due != null && due.getTriggerAtMs() <= System.currentTimeMillis()) {
                    shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(due);
                }
                return !ClientApplication.getApplication().isRelayConnected();
            });

            // an SMS from the relay (its key on the link, the app's trigger prefix) wakes the engine, which connects
            Properties registry = new Properties();
            try (InputStream in = Files.newInputStream(new File(state, "relay.properties").toPath())) {
                registry.load(in);
            }
            byte[] key = null;
            for (String name : registry.stringPropertyNames()) {
                if (name.matches("client\\.\\d+\\.key")) {
                    key = java.util.Base64.getDecoder().decode(registry.getProperty(name));
                }
            }
            IntArrayMap trigger = new IntArrayMap();
            trigger.put(0, 1); // sticky connect, account 0
            ByteArrayOutputStream sealed = new ByteArrayOutputStream();
            OutputStream out = Z7AESEncryptionCodec.getEncoder(key, sealed);
            Marshaller.encode(trigger, out);
            ((Z7CodecEncoder) out).finishCodec();
            byte[] text = ("//wma::4010 //SV" + new String(Base64.encode(sealed.toByteArray()), StandardCharsets.ISO_8859_1)
                    + "//VS").getBytes(StandardCharsets.ISO_8859_1);
            ByteArrayOutputStream pdu = new ByteArrayOutputStream(); // SMS-DELIVER from 12345, 8-bit data
            pdu.write(new byte[] { 0, 4, 5, (byte) 0x91, 0x21, 0x43, (byte) 0xF5, 0, 4, 0x52, 0x21, 0x61, 0, 0, 0, 0, (byte) text.length });
            pdu.write(text);
            assertFalse(ClientApplication.getApplication().isRelayConnected());
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
            RelaySetup.until(() -> ClientApplication.getApplication().isRelayConnected());

            // the relay's request for the diagnostic logs is answered only once the user allows log upload in the settings
            IntArrayMap list = new IntArrayMap();
            list.put(0, 1);
            assertEquals(Collections.emptyList(), ((IntArrayMap) setup.relay.diagnostics(list, false)).get(0));
            ActivityController<GeneralPreferencesActivity> general = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup();
            ((CheckBoxPreference) general.get().getPreferenceScreen().findPreference("checkbox_allow_log_download")).setChecked(true);
            general.pause().stop().destroy();
            RelaySetup.until(() -> client.getBoolean("checkbox_allow_log_download", false));
            IntArrayMap log = (IntArrayMap) ((List<?>) ((IntArrayMap) setup.relay.diagnostics(list, false)).get(0)).get(0);
            IntArrayMap file = new IntArrayMap();
            file.put(0, 2);
            file.put(1, log.getString(0));
            String logText = new String((byte[]) setup.relay.diagnostics(file, true), StandardCharsets.UTF_8);
            assertTrue(logText, logText.contains("[Z7Service]"));
        } finally {
            setup.relay.stop();
        }

        // the device starts: boot reaches the engine, which stops again while there is no account
        Z7Service engine = HostContextImpl.service(Z7Service.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).isStoppedBySelf());
    }

    /** The battery's level (of 100, not charging) as Android keeps it in its sticky broadcast. */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Scrolls the settings screen to the setting's row (by its title) and taps it; returns the setting. */
    private static Preference tap(PreferenceActivity screen, String title) throws Exception {
        final ListView rows = screen.getListView();
        RelaySetup.until(() -> rows.getAdapter() != null); // the screen binds its rows once shown
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Preference setting = (Preference) rows.getAdapter().getItem(i);
            if (title.equals(String.valueOf(setting.getTitle()))) {
                final int row = i;
                rows.setSelection(row);
                RelaySetup.until(() -> rows.getFirstVisiblePosition() <= row && row <= rows.getLastVisiblePosition());
                shadowOf(rows).performItemClick(row);
                return setting;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the setting's row and, in the list it opens, the entry. */
    private static void pick(PreferenceActivity screen, String title, final String entry) throws Exception {
        final CustomListPreference setting = (CustomListPreference) tap(screen, title);
        ListView entries = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
        RelaySetup.until(() -> entry.equals(String.valueOf(setting.getEntry())));
    }

    /** Taps the time setting's row and sets the time of day (minutes after midnight) in the picker it opens. */
    private static void time(PreferenceActivity screen, String title, final int minutes) throws Exception {
        final TimePickerPreference setting = (TimePickerPreference) tap(screen, title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(minutes / 60);
        picker.setMinute(minutes % 60);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RelaySetup.until(() -> setting.getHour() * 60 + setting.getMinute() == minutes);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
