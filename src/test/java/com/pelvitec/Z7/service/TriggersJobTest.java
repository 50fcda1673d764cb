package com.pelvitec.Z7.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.app.AccountForTest;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

/**
 * J27: the system's broadcasts start the engine's work: boot reaches Z7Service through Z7BroadcastReceiver (which
 * stops again while there is no account), a low battery reaches the accounts (set to be quiet then) through
 * ClientBroadcastReceiver and ClientBroadcastHandlerService.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggersJobTest {

    @Test
    public void bootAndBatteryReachTheEngineAndTheAccounts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Z7Service engine = HostContextImpl.service(Z7Service.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).isStoppedBySelf());

        AccountForTest.add(1, "Work");
        Z7DBSharedPreferences account = Z7DBSharedPreferenceCache.getAccountSharedPreferences(app, 1);
        assertFalse(account.getBoolean("battery_low", false));
        account.edit().putBoolean("checkbox_quiet_time_low_power", true).commit();
        app.sendBroadcast(new Intent("com.selnorel.Z7.BatteryEvent").putExtra("battery_ok", false));
        for (int i = 0; i < 400 && !account.getBoolean("battery_low", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(account.getBoolean("battery_low", false));
    }
}
