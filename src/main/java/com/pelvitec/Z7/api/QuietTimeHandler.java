package com.pelvitec.Z7.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;
import java.util.List;

public class QuietTimeHandler {

    private static final String TAG = "QuietTimeHandler";

    private final AlarmRegister mAlarmRegistry;

    private PendingIntent mQuietTimeChangedIntent;
    private final ClientAccountManager m_accountManager;

    public QuietTimeHandler(AlarmRegister alarmRegistry, ClientAccountManager accountManager, Context context) {
        mAlarmRegistry = alarmRegistry;
        m_accountManager = accountManager;
        // Setup intent for quiet time change alarming
        Intent changeIntent = new Intent("com.selnorel.Z7.QuietTimeChanged");
        mQuietTimeChangedIntent = alarmRegistry.getBroadcast(changeIntent);

        // Runs at construction, so an alarm is pending as soon as the handler exists.
        updateQuietTimesAndUpdateNextAlarm();
    }
    
    /**
     * Updates the quiet time for all accounts and schedules an alarm for the earliest
     * next quiet time change
     */
    public void updateQuietTimesAndUpdateNextAlarm() {
        // Let every account that is not being removed update its quiet time
        List<ClientAccount> accounts = m_accountManager.getAccounts("(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5");
        
        for(ClientAccount account : accounts) {
            // The account list is fetched again on every call, so newly added accounts are
            // included.
            account.updateQuietTime();
        }

        registerAlarms();
    }
    
    protected void deregisterAlarms() {
        mAlarmRegistry.cancelIntentWakeup(mQuietTimeChangedIntent);
    }

    protected void registerAlarms() {
        // Cancels first so at most one quiet time alarm is pending.
        deregisterAlarms();

        // Set an alarm called "com.selnorel.Z7.QuietTimeChanged" when the first (and hence nearest)
        // active quiet time passes, so that all accounts can update their quiet time
        Date changeTime = getNextQuietTimeChangeTime();
        
        addQuietTimeAlarmAtTime(mQuietTimeChangedIntent, changeTime);
    }

    /**
     * Returns the earliest change that is not in the past, or null if there is none. Example: at
     * 11:00, changes at 10:00, 12:00 and 11:30 give 11:30.
     */
    public Date getNextQuietTimeChangeTime() {
        Date foremostQuiet = null;
        Date rightNow = new Date();
        List<ClientAccount> accounts = m_accountManager.getAccounts("(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5");
        for(ClientAccount account : accounts) {
            Date nextActive = account.getNextQuietTimeChange();
            if(nextActive == null || nextActive.before(rightNow))
                continue;

            if(foremostQuiet == null) {
                foremostQuiet = nextActive;
                continue;
            }

            if(nextActive.before(foremostQuiet)) {
                foremostQuiet = nextActive;
            }
        }

        return foremostQuiet;
    }

    private void addQuietTimeAlarmAtTime(PendingIntent alarmingIntent, Date when) {
        // In the null and past cases nothing is scheduled, and since registerAlarms has already
        // cancelled the old alarm, none is pending.
        if(when == null) {
            Z7Logger.w(TAG, "Quiet time was not set when scheduling alarm");
        } else if(when.before(new Date())) {
            Z7Logger.w(TAG, "Trying to schedule quiet time is in the past.");
        } else {
            Z7Logger.i(TAG, "Scheduling next update to quiet times at "+when);
            mAlarmRegistry.registerIntentToWakeAtTime(alarmingIntent, "com.selnorel.Z7.QuietTimeChanged", when.getTime());
        }
    }

}
