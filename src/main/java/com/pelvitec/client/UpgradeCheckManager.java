/*
 * Runs a repeating upgrade check driven by an AlarmRegister broadcast. setInitialAlarmDelay builds
 * the PendingIntent, registers a receiver for the same action and arms the first alarm. Each time
 * the broadcast arrives, performUpgradeCheck stores the check time in the client's shared
 * preferences, re-arms the alarm mInterval later and submits the check to the task executor.
 * setNextAlarm uses mUpgradeCheckIntent, so setInitialAlarmDelay must run before any alarm is set.
 * deregisterAlarm, also reached from onDestroy, cancels the alarm and unregisters the receiver.
 */
package com.pelvitec.client;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;

public class UpgradeCheckManager {

    private static final String TAG = "UpgradeCheckManager";

    /**
     * The PendingIntent, the receiver's filter and the alarm registration are all built from this
     * one action string, which is how the alarm finds its receiver.
     */
    private static final String ACTION_UPGRADE_CHECK = "com.selnorel.Z7.client.UpgradeCheck";

    private int m_clientId;
    private final Context m_context;
    private final LegacyTaskExecutor m_scheduler;

    /**
     * This object acts as the alarm for the periodic upgrade check.
     */
    private PendingIntent mUpgradeCheckIntent;
    private final AlarmRegister mAlarmRegistry;
    private BroadcastReceiver mUpgradeCheckReceiver;

    private final ServerSettings mServerSettings;

    /**
     * Milliseconds between checks, added to the current wall-clock time after each check runs.
     */
    private long mInterval;

 
    public UpgradeCheckManager(ClientContext context, long interval) {
        m_context = context.getContext();
        m_clientId = context.getClientId();
        m_scheduler = context.getTaskExecutor();
        mAlarmRegistry = context.getAlarmRegistry();
        mServerSettings = context.getServerSettings();

        mInterval = interval;
    }

    /**
     * Any alarm and receiver from an earlier call are released before a new PendingIntent is
     * built, so only the newest schedule stays pending.
     */
    public void setInitialAlarmDelay(long upgradeCheckDelay) {
        Z7Logger.i(TAG, "Initial upgrade check delay: " + upgradeCheckDelay);

        deregisterAlarm();

        final Intent intent = new Intent(ACTION_UPGRADE_CHECK);
        mUpgradeCheckIntent = mAlarmRegistry.getBroadcast(intent);

        IntentFilter filter = new IntentFilter();
        filter.addAction(intent.getAction());
        // Any intent matching the filter triggers a check; the intent's contents are ignored.
        mUpgradeCheckReceiver = mAlarmRegistry.registerBroadcastReceiverWithFilter(filter, new Using<Intent>() {
            public void use(Intent with) {
                performUpgradeCheck();
            }
        });

        setNextAlarm(upgradeCheckDelay);
        
    }

    public void onDestroy() {
        try {
            Z7Logger.d(TAG, "onDestroy()");
            deregisterAlarm();

        } catch (Exception e) {
            Z7Logger.e(TAG, "Exception in onDestroy()", e);
        }
    }

    private void performUpgradeCheck() {

        Z7Logger.d(TAG, "performUpgradeCheck()");
        
        final long now = System.currentTimeMillis(); 
        
        // commit() writes "upgrade_last_check" synchronously, before the next alarm is armed.
        Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, m_clientId).edit().putLong("upgrade_last_check", now).commit();
        // The next check is measured from the time just stored. For example, an interval of
        // 86400000 puts the next alarm one day after this check.
        setNextAlarm(mInterval, now);
        m_scheduler.submitUpgradeCheck(true, false, false, mServerSettings, null);
    }

    private void deregisterAlarm() {
        if (mUpgradeCheckIntent != null) {
            mAlarmRegistry.cancelIntentWakeup(mUpgradeCheckIntent);
            mUpgradeCheckIntent = null;
        }
        // The receiver is only unregistered when the registry has a Context; otherwise the field
        // keeps its value.
        Context ctxt = mAlarmRegistry.getContext();
        if (ctxt != null && mUpgradeCheckReceiver != null) {
            ctxt.unregisterReceiver(mUpgradeCheckReceiver);
            mUpgradeCheckReceiver = null;
        }
    }

    private void setNextAlarm(long upgradeCheckDelay)
    {
        setNextAlarm(upgradeCheckDelay, System.currentTimeMillis());
    }
    
    private void setNextAlarm(long upgradeCheckDelay, long now) {

        Z7Logger.d(TAG, "addAlarmDelayed(" + upgradeCheckDelay + ", " + now + ")");

        // Setting the offset time for new alarm
        long upgradeCheckTime = now + (upgradeCheckDelay < 0 ? 0 : upgradeCheckDelay);

        Z7Logger.i(TAG, "Scheduling next upgrade check at " + new Date(upgradeCheckTime));
        
        mAlarmRegistry.registerIntentToWakeAtTime(mUpgradeCheckIntent, ACTION_UPGRADE_CHECK, upgradeCheckTime);
    }
}
