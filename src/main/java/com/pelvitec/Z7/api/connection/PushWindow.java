/*
 * Answers whether push should be on now and when that next changes, using the settings for the
 * always-on case and the calculator for time checks against the device clock. Weekend quiet time
 * is checked before night quiet time, so on a quiet weekend the next push time is the next weekday
 * start. A null date means no change is foreseen.
 */
package com.pelvitec.Z7.api.connection;

import java.util.Date;

public class PushWindow {
	private final PushWindowSettings settings;
	private PushWindowCalculator push;
	

	public PushWindow(PushWindowSettings settings) {
		this.settings = settings;
		push = new PushWindowCalculator(settings);
	}

	public boolean shouldPushBeActive() {
		if (settings.isAlwaysOn())
			return true;
		if (push.isNowWeekendQuietTime() || push.isNowQuietTimeOfDay())
			return false;
		else
			return true;
	}
	
	/**
	 * Null when always on or when push is already active, since there is then no pending start.
	 */
	public Date getNextPushTime() {
		if (settings.isAlwaysOn())
			return null;
		if (push.isNowWeekendQuietTime())
			return push.calculateNextWeekdayPushTime();
		if (push.isNowQuietTimeOfDay())
			return push.calculateNextDailyPushTime();
		return null;
		
	}
	
	public Date getNextQuietTime() {
		if (settings.isAlwaysOn())
			return null;
		if (push.isNowWeekendQuietTime() || push.isNowQuietTimeOfDay())
			return null;
		else
			return push.calculateNextQuietTime();
	}
	
	
	/**
	 * Picks the boundary in the other direction: active leads to the next quiet start, and quiet
	 * leads to the next push start.
	 */
	public Date getNextPushTimeChange() {
		if (shouldPushBeActive())
			return getNextQuietTime();
		else
			return getNextPushTime();
	}
}
