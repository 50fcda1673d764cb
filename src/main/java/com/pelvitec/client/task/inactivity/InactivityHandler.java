package com.pelvitec.client.task.inactivity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Inactivity dedicated class encapsulating and implementing the pieces needed 
 * to do the scheduling for all things inactivity related.
 *
 */
public class InactivityHandler implements InactivityListener
{
    private static final String INACTIVITY_ALARM        = "com.selnorel.Z7.service.InactivityAlarm";

    // callbacks due within this many milliseconds from now are posted right away
    private static final long POSTING_THRESHOLD         = 750;                  
    
    private static final String TAG                     = "InactivityHandler";

    // Inactivity callbacks; the enabled ones are ordered by their trigger time
    private final List<InactivityCallback> mDisabledCallbacks = new ArrayList<InactivityCallback>();
    /**
     * The broadcast receiver and the listener path both synchronize on this list before touching
     * either list.
     */
    private final List<InactivityCallback> mEnabledCallbacks = new ArrayList<InactivityCallback>();

    private final Handler mHandler;

    /**
     * 0 means no alarm is currently registered.
     */
    private long mNextAlarmTime;
    private final AlarmRegister	 mAlarmRegistry;
    private final PendingIntent mInactivityIntent;

    private static final Comparator<InactivityCallback> NEXT_UPDATE_SORTER = new Comparator<InactivityCallback>()
    {
        @Override
        public int compare(InactivityCallback lhs, InactivityCallback rhs)
        {
            long l = lhs.getTriggerTime();
            long r = rhs.getTriggerTime();
            // Compares rather than subtracts, so large trigger times cannot overflow an int
            // result. Disabled callbacks (0) sort to the front.
            return (l > r) ? 1 : ((l < r) ? -1 : 0);
        }
    };

    public InactivityHandler(Looper looper, AlarmRegister alarmRegistry)
    {
        mHandler = new Handler(looper);
        mAlarmRegistry = alarmRegistry;
        // A single PendingIntent and receiver serve all callbacks. Each alarm runs one
        // sort/post/reschedule pass.
        Intent i = new Intent(INACTIVITY_ALARM);
        mInactivityIntent = alarmRegistry.getBroadcast(i);
        alarmRegistry.registerBroadcastReceiverWithFilter(new IntentFilter(INACTIVITY_ALARM), new Using<Intent>()
        {

            @Override
            public void use(Intent with)
            {
                synchronized (mEnabledCallbacks)
                {
                    sortPostAndReschedule("Alarm processed", "");
                }               
            }
        });
    }

    /**
     * Creates an InactivityCallback that can be used to report user activity to the
     * InactivityHandler. A user activity is reported using the onActivityObserved() method. 
     * 
     * Once onActivityObserved() is called the next callback is scheduled and invoked at the following 
     * point in time in the future:
     * 
     * current time <in milliseconds> + inactivity interval <in milliseconds>
     * 
     * @param name Name of the callback, used for logging.
     * @param inactivityInterval Source of the inactivity interval in milliseconds for the next inactivity callback to be scheduled.
     * @param callback The callback to invoke once the inactivity interval passed without any user action
     */
    public InactivityCallback createInactivityCallback(String name, Source<Long> inactivityInterval, Runnable callback)
    {
        return createInactivityCallback(name, inactivityInterval, callback, true);
    }

    public InactivityCallback createInactivityCallback(String name, Source<Long> inactivityInterval, Runnable callback, boolean startEnabled)
    {
        InactivityCallback ic = new InactivityCallback(name, inactivityInterval, callback, this);
        
        if (!startEnabled) {
            synchronized (mEnabledCallbacks)
            {
                mDisabledCallbacks.add(ic);
            }
            Z7Logger.i(TAG, "Inactivity callback created (in disabled state): " + ic.getName());
        } else {
            synchronized (mEnabledCallbacks)
            {
                mEnabledCallbacks.add(ic);
                // A new callback's trigger time is still 0, so this sort moves it into the
                // disabled list. It joins the enabled list through onChangedTriggerTime() on its
                // first onActivityObserved().
                sortCallbacksByTriggerTime(null, null);
                StringBuilder logSb = new StringBuilder("Inactivity callback created (in enabled state): ").append(ic.getName())
                    .append(". ");
                rescheduleAlarmIfNeeded(logSb);
                Z7Logger.i(TAG, logSb.toString());
            }
        }

        return ic;
    }

    /**
     * Listener method called by Inactivity callback objects when their next trigger time has changed. 
     */
    @Override
    public void onChangedTriggerTime(InactivityCallback ic)
    {
        // Called after the callback released its own lock. A callback that became disabled is left
        // in the enabled list here; the sort moves it out.
        synchronized (mEnabledCallbacks)
        {
            String prefix;
            String name = ic.getName();
            
            if (ic.isEnabled()) {
                prefix = "Callback time changed: ";
                // An already-enabled callback is not in the disabled list, so it is only
                // re-sorted, never added twice.
                if (mDisabledCallbacks.remove(ic)) {
                    // callback switched from disabled to enabled state
                    mEnabledCallbacks.add(ic);
                    Z7Logger.d(TAG, "Inactivity callback was (re)enabled: " + name);
                }
            }
            else {
                prefix = "Callback being disabled: ";
            }

            sortPostAndReschedule(prefix, name);
        }
    }

    /**
     * Order matters. Sort#1 drops disabled callbacks and orders the rest, so the loop can stop at
     * the first one not yet due. postCallback() zeroes trigger times without changing list
     * structure, so iterating stays valid. Sort#2 then moves the posted callbacks out before the
     * alarm is recomputed.
     */
    private void sortPostAndReschedule(String desc1, String desc2)
    {
        StringBuilder logSb = new StringBuilder(desc1).append(desc2).append(". ");
        int initLogLength = logSb.length();
        
        sortCallbacksByTriggerTime(logSb, "Sort#1");

        // See if any callbacks need to be posted 
        boolean anyPosted = false;
        for (InactivityCallback ic : mEnabledCallbacks)
        {
            long now = System.currentTimeMillis();
            long t = ic.getTriggerTime();
            // Example: now 10,000 ms posts a trigger of 10,600 (10,750 >= 10,600) but not one of
            // 10,800.
            if (now + POSTING_THRESHOLD >= t)
            {
                // post callbacks
                if (!anyPosted) {
                    // stop alarm only if needed
                    cancelAlarm();
    
                    anyPosted = true;
                    logSb.append("Posted: [");
                }
                else { 
                    logSb.append(", ");
                }
                 
                ic.postCallback(mHandler);
                logSb.append(ic.getName());
            }
            else {
                // the list is sorted, so the remaining callbacks are not due yet
                break;
            }
        }
        if (anyPosted) {
            logSb.append("]. ");
        }

        sortCallbacksByTriggerTime(logSb, "Sort#2");
        rescheduleAlarmIfNeeded(logSb);

        if (initLogLength == logSb.length()) {
            logSb.append("No actions taken. ");
        }
        Z7Logger.i(TAG, logSb.toString());
    }

    /**
     * Sorts the enabled Callbacks by their scheduled time and moves the disabled ones
     * to the disabled list
     * @param logSb log buffer, may be null
     */
    private void sortCallbacksByTriggerTime(StringBuilder logSb, String logLabel)
    {
        // Sorting first is required. The loop below relies on every disabled (0) callback being at
        // the front.
        Collections.sort(mEnabledCallbacks, NEXT_UPDATE_SORTER);
        
        // The trigger time (since sorted) of zero will be at the beginning of the list
        boolean anyDisabled = false;
        for (Iterator<InactivityCallback> i = mEnabledCallbacks.iterator(); i.hasNext(); )
        {
            InactivityCallback ic = i.next();
            if (ic.getTriggerTime() > 0) {
                // Sorted order means every remaining callback is enabled.
                break;
            }

            if (logSb != null) {
                if (!anyDisabled) {
                    logSb.append(logLabel).append(" disabled: [");
                }
                else {
                    logSb.append(", ");
                }
            }
            if (!anyDisabled) {
                anyDisabled = true;
            }
            
            // move callback to the disabled list
            i.remove();
            mDisabledCallbacks.add(ic);

            if (logSb != null) {
                logSb.append(ic.getName());
            }
        }
        if (logSb != null && anyDisabled) {            
            logSb.append("]. ");
        }
    }

    /**
     * logSb must be non-null. Index 0 is the earliest only if the list was sorted just before. An
     * empty list yields 0, which cancels the alarm without setting a new one.
     */
    private void rescheduleAlarmIfNeeded(StringBuilder logSb)
    {
        InactivityCallback earliest = (mEnabledCallbacks.size() > 0 ? mEnabledCallbacks.get(0) : null);
        long newAlarmTime = (earliest != null ? earliest.getTriggerTime() : 0);
        
        // set up the next alarm if needed
        if (newAlarmTime != mNextAlarmTime)
        {
            // stop next alarm
            cancelAlarm();

            // register the next alarm
            mNextAlarmTime = newAlarmTime;
            if (mNextAlarmTime > 0)
            {
                mAlarmRegistry.registerIntentToWakeAtTime(mInactivityIntent, 
                        INACTIVITY_ALARM, mNextAlarmTime);
                logSb.append("Scheduled new alarm. ");
            }
            else {
                logSb.append("Did not schedule new alarm. ");
            }
        }

        logCallbackList(logSb);
    }


    private long calcIntervalFromTime(long time) 
    {
        // Whole seconds until the given time, truncated toward zero. Past times give negative
        // values. Example: 90,500 ms ahead logs 90.
        return (time - System.currentTimeMillis()) / 1000;
    }
    
    private String logCallbackList(StringBuilder logSb) 
    {
        boolean firstTime = true;
        
        logSb.append("Callbacks enabled: [");
        for (InactivityCallback ic : mEnabledCallbacks) {
            if (firstTime) { 
                firstTime = false;
            } 
            else { 
                logSb.append(", "); 
            }
            
            long interval = calcIntervalFromTime(ic.getTriggerTime());
            logSb.append(ic.getName()).append(" in ").append(interval).append(" sec");
        }
        logSb.append("]. ");

        return logSb.toString();
    }
    
    
    private void cancelAlarm() 
    {
        // Cancels only when an alarm is registered. Resetting to 0 makes the next reschedule see a
        // change.
        if (mNextAlarmTime > 0)
        {
        	mAlarmRegistry.cancelIntentWakeup(mInactivityIntent);
            
            mNextAlarmTime = 0;
        }
    }
}
