package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;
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
 * J27: the system's broadcasts and the app's alarms start the engine's work: boot reaches Z7Service through
 * Z7BroadcastReceiver (which stops again while there is no account); through ClientBroadcastReceiver and
 * ClientBroadcastHandlerService the autosync alarm polls a pull account, a low battery, roaming and a time zone change
 * make it quiet (its polling stopping) and the quiet-time alarm is set; a client app removed from the device leaves the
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

    @Test
    public void bootBatteryRoamingQuietTimeAndAutosyncReachTheEngineAndTheAccounts() throws Exception {
        Z7Service engine = HostContextImpl.service(Z7Service.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).isStoppedBySelf());

        tmp.stopAfter(new RelaySetup(tmp.newFolder("boot"), "alice secret\n").relay::stop);
        int id = RelaySetup.addAccount("alice", "secret");
        final Z7DBSharedPreferences account = Z7DBSharedPreferenceCache.getAccountSharedPreferences(app, id);
        // a pull account polls when its alarm fires, then sets the alarm one interval on
        account.edit().putString("autosync_mode", "pull").putString("autosync_pull_interval", "T15M").commit();
        app.sendBroadcast(new Intent("com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED").putExtra("account_id", id));
        RelaySetup.until(() -> at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED") > 0);
        account.edit().putLong("autosync_next_trigger_time", System.currentTimeMillis() - 1000).commit();
        final long fired = System.currentTimeMillis();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(alarm("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED"));
        RelaySetup.until(() -> account.getLong("autosync_next_trigger_time", 0) >= fired + 900000
                && account.getLong("autosync_next_trigger_time", 0) == at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED"));

        // a low battery makes the account quiet (its polling stops) when set so, and an ok battery lets it poll again
        assertFalse(account.getBoolean("battery_low", false));
        account.edit().putBoolean("checkbox_quiet_time_low_power", true).putBoolean("checkbox_quiet_time_roaming", true).commit();
        app.sendBroadcast(new Intent("com.selnorel.Z7.BatteryEvent").putExtra("battery_ok", false));
        RelaySetup.until(() -> account.getBoolean("battery_low", false));
        RelaySetup.until(() -> at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED") < 0);
        app.sendBroadcast(new Intent("com.selnorel.Z7.BatteryEvent").putExtra("battery_ok", true));
        RelaySetup.until(() -> at("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED") > 0);

        // a connected mobile network that roams makes it quiet too
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roaming);
        assertFalse(account.getBoolean("roaming", false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, roaming));
        RelaySetup.until(() -> account.getBoolean("roaming", false));

        // pushing two hours either side of now (UTC); twelve hours on, a time zone change makes it quiet time
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            System.gc(); // the account's settings listener must outlive a collection
            account.edit().putLong("long_quiet_time_weekdays_push_start", (minute + 1320) % 1440)
                    .putLong("long_quiet_time_weekdays_push_stop", (minute + 120) % 1440)
                    .putBoolean("checkbox_quiet_time_nights", true).commit();
            RelaySetup.until(() -> at("com.selnorel.Z7.QuietTimeChanged") > 0);
            assertFalse(account.getBoolean("is_quiet_time", false));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            RelaySetup.until(() -> account.getBoolean("is_quiet_time", false));
            // the alarm moves to the push window's next start, 10 hours on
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
    public void relayConfigurationAndSmsTriggerReachTheConnection() throws Exception {
        // the relay's instance brand settings shorten the link's inactivity timeout; the engine drops the link to apply it
        RelaySetup.engineBound();
        final int clientId = HostContextImpl.asUi(() -> ClientConfigurationManager.get(app).getClientIdFromBinder());
        final Z7DBSharedPreferences client = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(app, clientId);
        client.edit().putBoolean("dynamic_configuration_feature_enabled", true).commit();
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

            // the relay's request for the diagnostic logs is answered only with the user's setting on
            IntArrayMap list = new IntArrayMap();
            list.put(0, 1);
            assertEquals(Collections.emptyList(), ((IntArrayMap) setup.relay.diagnostics(list, false)).get(0));
            client.edit().putBoolean("checkbox_allow_log_download", true).commit();
            IntArrayMap log = (IntArrayMap) ((List<?>) ((IntArrayMap) setup.relay.diagnostics(list, false)).get(0)).get(0);
            IntArrayMap file = new IntArrayMap();
            file.put(0, 2);
            file.put(1, log.getString(0));
            String logText = new String((byte[]) setup.relay.diagnostics(file, true), StandardCharsets.UTF_8);
            assertTrue(logText, logText.contains("[Z7Service]"));
        } finally {
            setup.relay.stop();
        }
    }
}
