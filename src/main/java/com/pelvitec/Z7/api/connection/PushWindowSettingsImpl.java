/*
 * Caches push-window values read from Configuration. The stored checkboxes mean quiet time, so the
 * push flags hold their negation. refreshValues reloads all values, rebuilds the weekday pattern
 * and notifies every listener when any value changed. The constructor's first refresh compares
 * against Java defaults while the listener list is still empty, so it may log but reaches no
 * listener.
 */
package com.pelvitec.Z7.api.connection;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.common.settings.LongConfigurationKey;
import com.pelvitec.Z7.common.settings.WeekdaysPattern;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

public class PushWindowSettingsImpl implements PushWindowSettings {
	
	private final static String TAG = "PushWindowSettingsImpl";
	
	private final Configuration m_configuration;
	
	/**
	 * Keys read by refreshValues; an absent key falls back to false, or to 0 for the numeric keys.
	 */
	private ConfigurationKey<Boolean> QUIET_TIME_WEEKENDS = new BooleanConfigurationKey("checkbox_quiet_time_weekends");
	private ConfigurationKey<Boolean> QUIET_TIME_NIGHTS = new BooleanConfigurationKey("checkbox_quiet_time_nights");
	private ConfigurationKey<Long> PUSH_START_MINUTES = new LongConfigurationKey("long_quiet_time_weekdays_push_start");
	private ConfigurationKey<Long> PUSH_STOP_MINUTES = new LongConfigurationKey("long_quiet_time_weekdays_push_stop");
	private ConfigurationKey<Integer> PUSH_WEEKDAYS = new IntegerConfigurationKey("push_weekdays");
	
	private long pushStartMinutes;
	private long pushStopMinutes;
	private boolean pushDuringWeekends;
	private boolean pushDuringNights;
	private int pushWeekdays;
	private WeekdaysPattern mWeekdayPattern;
	
	private ArrayList<PushWindowChangedListener> listeners = new ArrayList<PushWindowChangedListener>();
	

	public PushWindowSettingsImpl(Configuration configuration) {
		m_configuration = configuration;
		mWeekdayPattern = new WeekdaysPattern();
		refreshValues();
	}

	@Override
	public long getPushStartMinutesOfDay() {
		return pushStartMinutes;
	}
	
	@Override
	public long getPushStopMinutesOfDay() {
		return pushStopMinutes;
	}
	
	@Override
	public boolean pushWindowContainsMidnight() {
		// A start later than the stop means the window runs over midnight, such as 1320 to 480.
		return pushStartMinutes > pushStopMinutes;
	}
	
	@Override
	public boolean isAlwaysOn() {
		// Always on only when neither quiet-time checkbox is set.
		return pushDuringWeekends && pushDuringNights;
	}
	
	@Override
	public boolean areWeekendsQuietTime() {
		return !pushDuringWeekends;
	}
	
	@Override
	public boolean areNightsQuietTime() {
		// Equal start and stop turn night quiet time off even when its checkbox is set, as with
		// the default 0 and 0.
		return !pushDuringNights && pushStartMinutes != pushStopMinutes;
	}
	
	@Override
	public boolean isWeekendDay(int i) {
		// The Calendar day is converted to the pattern's range before the lookup.
		return mWeekdayPattern.isDaySet(toProperDayValue(i));
	}
	
	
	@Override
	public void addPushWindowChangedListener(PushWindowChangedListener pushWindowChangedListener) {
		listeners.add(pushWindowChangedListener);
	}
	
	@Override
	public void refreshValues() {
		// Snapshot of the previous values so that a change can be detected after reloading.
		boolean oldContainsBox=pushDuringWeekends;
		boolean oldConainsNight=pushDuringNights;
		long oldConainsStartMinutes=pushStartMinutes;
		long oldConainsStopMinutes=pushStopMinutes;
		int oldPushWeekdays=pushWeekdays;
		pushDuringWeekends = !m_configuration.getValue(QUIET_TIME_WEEKENDS,false);
		pushDuringNights=!m_configuration.getValue(QUIET_TIME_NIGHTS,false);
		pushStartMinutes = m_configuration.getValue(PUSH_START_MINUTES,0L);
		pushStopMinutes = m_configuration.getValue(PUSH_STOP_MINUTES,0L);
		pushWeekdays = m_configuration.getValue(PUSH_WEEKDAYS,0);
		mWeekdayPattern = new WeekdaysPattern(pushWeekdays);
		// Listeners fire only when at least one value differs, so a refresh with no changes is
		// silent.
		if (oldConainsNight!=pushDuringNights || oldConainsStartMinutes!=pushStartMinutes 
				|| oldConainsStopMinutes!=pushStopMinutes || oldPushWeekdays!=pushWeekdays 
				|| oldContainsBox!=pushDuringWeekends)
			notifyPushWindowHasChanged();		
	}
	
	private void notifyPushWindowHasChanged() {
		Z7Logger.i(TAG, "Push during nights: "+pushDuringNights + " and weekends: " + pushDuringWeekends);
		// Listeners run synchronously in the order they were added; a listener added twice is
		// called twice.
		for (PushWindowChangedListener listener:listeners)
			listener.onPushWindowChanged();
	}
	
	/**
	 * Maps Calendar days 1..7 to 0..6 and wraps larger values, for example 8 to 0 and 9 to 1, as
	 * the calculator's day search needs.
	 */
	private int toProperDayValue(int value) {
		--value;
		return  value < 0 || value > 6 ? value % 7 : value;
	}

}
