package com.pelvitec.Z7.service.reporting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.strategy.IStrategyListener;
import com.pelvitec.asimov.reporting.strategy.ITimeScheduleStrategy;

/**
 * Custom implementation of the ITimeScheduleStrategy. Uses simple AlarmManager for timing.
 */
public class TimeScheduledStrategy extends BroadcastReceiver implements ITimeScheduleStrategy {

    /************************************** Members ********************************************/
    private static final String TAG ="TimeScheduledStrategy";
    private AlarmManager alarmManager;
    private static final String EXTRA_CODE = "code";
    private static final String TIME_STRATEGY_FILTER = "com.pelvitec.action.reporting.TimeScheduledStrategy";
    private static final int ALARM_DAY_MARKER = 1, ALARM_HOUR_MARKER = 2;
    private PendingIntent hourIntent;
    private IStrategyListener listener;
    private Context context;
    /**
     * In milliseconds: 86,400,000 for a day and 3,600,000 for an hour, both within int range.
     */
    private static int ALARM_DAY = 1000*60*60*24, ALARM_HOUR = 1000*60*60;


    /************************************* Constructors ****************************************/
	public TimeScheduledStrategy(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Construction registers this receiver and arms the first day alarm at once.
        context.registerReceiver(this, new IntentFilter(TIME_STRATEGY_FILTER));
        setDayAlarm();
    }


    /***************************************** Methods *****************************************/
    /**
     *  @param code day or hour alarm marker
     *  @param time timeout for the alarm.
     *  @return created PendingIntent.
     */
    protected PendingIntent addAlarm(int code, long time) {
        // The marker is used as request code so day and hour alarms don't replace each other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code, new Intent(TIME_STRATEGY_FILTER).putExtra(EXTRA_CODE, code), 0x08000000);
        // Uses wall-clock time and wakes the device. Each alarm fires once; only the day alarm is
        // re-armed, from onReceive.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
        return pendingIntent;
    }

    /*
	 * (non-Javadoc)
	 * @see com.pelvitec.asimov.reporting.strategy.ITimeScheduleStrategy#isAllowToSend()
	 */
	public boolean isAllowToSend() {
		return true;
	}

    /*
     * (non-Javadoc)
     * @see com.pelvitec.asimov.reporting.strategy.IStrategy#addListener(com.pelvitec.asimov.reporting.strategy.IStrategyListener)
     */
    public void addListener(IStrategyListener listener) {
        this.listener = listener;
    }

    /**
     * Alarm handler.
     */
    public void onReceive(Context context, Intent intent){
        // With no listener set, alarms are ignored and the day alarm is not re-armed.
        if (listener != null){
            Z7Logger.d(TAG, "Alarm received!");
            boolean active = false;
            // An intent without a known marker (default -1) triggers nothing.
            switch (intent.getIntExtra(EXTRA_CODE, -1)) {
                case ALARM_DAY_MARKER: {
                    setDayAlarm();
                    active = true;
                    break;
                }
                case ALARM_HOUR_MARKER: {
                    // The hour alarm is one-shot; it fires again only after another setHourAlarm.
                    active = true;
                    break;
                }
            }
            if (active)
                listener.forceConnectionUp(this);
        }

    }
    /**
     *  Set Day alarm
     */
    public void setDayAlarm(){
        addAlarm(ALARM_DAY_MARKER, ALARM_DAY);
        Z7Logger.d(TAG, "Day alarm has been set.");
    }

    /**
     *  Set Hour alarm
     */
    public void setHourAlarm(){
        // Only the latest hour alarm is kept, and that is the one cancelHourAlarm cancels.
        hourIntent = addAlarm(ALARM_HOUR_MARKER, ALARM_HOUR);
        Z7Logger.d(TAG, "Hour alarm has been set.");
    }

    /**
     *  cancel Hour alarm, which was set by setHourAlarm
     */
    public void cancelHourAlarm(){
        cancelAlarm(hourIntent);
    }

    /**
     *  cancels specified in the input attribute PendingIntent.
     * @param intent which will be canceled.
     */
    private void cancelAlarm(PendingIntent intent){
        // Null until setHourAlarm has run, so cancelling first does nothing.
        if (intent != null)
            alarmManager.cancel(intent);
    }
}
