/*
 * Schedules wake-up alarms through the system AlarmManager and registers broadcast receivers that
 * run their handler on a given Looper thread. A reference-counted partial wake lock is acquired
 * when a broadcast arrives and released after the handler finishes, so the device stays awake
 * between the receiver and the posted work. A static map, shared by every instance, links each
 * scheduled PendingIntent to an action name; it is filled by registerIntentToWakeAtTime and
 * cleared by cancelIntentWakeup, and serves only to make log lines readable.
 */
package com.pelvitec.Z7.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Iterator;

public class AlarmRegister {
    private static final String                                  TAG             = "AlarmRegister";
    
    
    private final Context                            mContext;
    private final Handler                            mAlarmHandler;
    private final AlarmManager                       mAlarms;
    private final PowerManager.WakeLock              mAlarmLock;
    
    /**
     * Static, so a PendingIntent scheduled through one instance can be named when another instance
     * cancels it.
     */
    private static final HashMap<PendingIntent, String> REGISTERED_PENDINGINTENT_ACTIONS = new HashMap<PendingIntent, String>();

    public AlarmRegister(Looper alarmingLooper, Context context) {
        mContext = context;
        mAlarmHandler = new Handler(alarmingLooper);
        mAlarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mAlarmLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.selnorel.Z7.WakeLock.Alarms");
        // Reference counting makes each acquire need its own release, so two alarms arriving close
        // together keep the lock held until both handlers have run.
        mAlarmLock.setReferenceCounted(true);
    }
    
    public PendingIntent getBroadcast(Intent intent) {
        // Always uses request code 0 with FLAG_CANCEL_CURRENT, so any existing matching
        // PendingIntent for an equal intent is canceled and replaced by the new one.
        return PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    public BroadcastReceiver registerBroadcastReceiverWithFilter(IntentFilter filter, final Using<Intent> handler) {
        Z7Logger.i(TAG, logFilterActions(filter));
        
        BroadcastReceiver receiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Acquired on the receiving thread before posting, because the device could sleep
                // before the posted Runnable reaches the alarm looper.
                mAlarmLock.acquire();
                mAlarmHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Z7Logger.i(TAG, "Alarm triggered: " + intent);
                        handler.use(intent);
                        // Matches the acquire in onReceive, one release per received broadcast.
                        mAlarmLock.release();
                    }
                });
            }
        };
        
        mContext.registerReceiver(receiver, filter);
        
        return receiver;        
    }
    
    public void registerIntentToWakeAtTime(PendingIntent pendingIntent, String action, long eta) {
        // RTC_WAKEUP takes eta as wall-clock milliseconds and wakes the device when the alarm is
        // due.
        mAlarms.set(AlarmManager.RTC_WAKEUP, eta, pendingIntent);
        // The delay is integer-divided to whole seconds, so an eta 90,500 ms ahead logs as 90 sec
        // and a past eta logs a negative number.
        Z7Logger.d(TAG, "Alarm registered: " + action + ", in: " + ((eta - System.currentTimeMillis()) / 1000) + " sec");
        
        REGISTERED_PENDINGINTENT_ACTIONS.put(pendingIntent, action);
    }

    public void cancelIntentWakeup(PendingIntent pendingIntent) {
        mAlarms.cancel(pendingIntent);
        
        String action = REGISTERED_PENDINGINTENT_ACTIONS.remove(pendingIntent);
        if (action == null) {
            // Falls back to the PendingIntent's own string when it was not scheduled through
            // registerIntentToWakeAtTime or was already removed.
            action = pendingIntent.toString();
        }
        
        Z7Logger.d(TAG, "Alarm canceled: " + action);        
    }

    public Context getContext() {
        return mContext;
    }

    private String logFilterActions(IntentFilter filter) {
        boolean first = true;
        // Builds a line such as "Registering alarm BroadcastReceiver for [a, b]", with the first
        // flag keeping the comma off the first action; a filter with no actions gives "[]".
        StringBuilder logSb = new StringBuilder("Registering alarm BroadcastReceiver for [");
        
        for (Iterator<String> i = filter.actionsIterator(); i.hasNext();) {
            if (first) {
                first = false;
            } else {
                logSb.append(", ");
            }
            
            logSb.append(i.next());
        }
        
        logSb.append(']');
        return logSb.toString();
    }
}
