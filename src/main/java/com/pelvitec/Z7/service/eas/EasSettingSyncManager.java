package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Setting sync manager to schedule sync setting task.
 * <p>
 * A retry mechanism is included. If there is any failure happened, manager will re-schedule it one
 * hour later {@link EasSettingSyncManager#RETRY_TIME_INTERVAL}.
 */
public class EasSettingSyncManager extends AlarmTaskManager {

    private static final String TAG = "EasSettingSyncManager";

    /** Period in millisecond of re-schedule sync setting task after a previous one failed. */
    public static final int RETRY_TIME_INTERVAL = 60 * 60 * 1000;

    public EasSettingSyncManager(EASAccount acct) {
        // The action string is the alarm action this manager is registered under.
        super(acct, "com.selnorel.Z7.client.EasSettingSync");
    }

    @Override
    public void start() {
        super.start();
        // Schedule sync setting task immediately.
        setNextAlarm(0L);
    }
    
    @Override
    protected void doRun() {
        Z7Logger.i(TAG, "schedule setting sync for account " + mAccountId);
        // Always a retrieving, non-manual sync of content type 2.
        mAccount.getEasEventHandler().scheduleSettingSync(true,
                false,
                2);
    }

    /**
     * Retry to be executed in {@link EasSettingSyncManager#RETRY_TIME_INTERVAL} when there is
     * error occuring.
     */
    public void retryAfterFailure() {
        // 60 * 60 * 1000 = 3,600,000 ms, so the next attempt comes one hour after a failure.
        setNextAlarm(RETRY_TIME_INTERVAL);
    }

}
