/*
 * Date and time math for the push window against the local Calendar clock. It reports whether now
 * falls in weekend or nightly quiet time and finds the next start or stop as a Date. Times are
 * minutes of the day from 0 to 1439, and days are Calendar DAY_OF_WEEK values passed on to
 * settings.isWeekendDay. Each method reads the clock again, so results from back-to-back calls can
 * fall on opposite sides of a boundary.
 */
package com.pelvitec.Z7.api.connection;

import java.util.Calendar;
import java.util.Date;

class PushWindowCalculator {
	private final PushWindowSettings settings;
	
	PushWindowCalculator(PushWindowSettings settings) {
		this.settings = settings;
	}
	
	boolean isNowWeekend() {
		Calendar cal = Calendar.getInstance();
		return settings.isWeekendDay(cal.get(Calendar.DAY_OF_WEEK));
	}
	
	boolean isNowWeekendQuietTime() {
		return isNowWeekend() && settings.areWeekendsQuietTime();
	}
	
	/**
	 * Example: start 480 (08:00) and stop 1320 (22:00) do not cross midnight, so 23:00 (1380) lies
	 * outside [480,1320) and is quiet. Start 1320 and stop 480 cross midnight, so quiet is
	 * [480,1320).
	 */
	boolean isNowQuietTimeOfDay() {
		boolean res = false;
		
		if (settings.areNightsQuietTime()) {
			long pushStart = settings.getPushStartMinutesOfDay();
			long pushStop = settings.getPushStopMinutesOfDay();
			int minutes = getMinutesOfToday();
			if (settings.pushWindowContainsMidnight())
				res = isBetweenTwoTimes(minutes, pushStop, pushStart);
			else
				res = !isBetweenTwoTimes(minutes, pushStart, pushStop);
		}
		return res;
	}
	
	/**
	 * Lands on the next non-weekend day at push start, or at midnight if there are no quiet
	 * nights; 0 days means today.
	 */
	Date calculateNextWeekdayPushTime() {
		int nextWeekdayInDays = getDaysToNextNonWeekendDay();
		if (settings.areNightsQuietTime())
			return getDateInDaysWromNowAtMinute(nextWeekdayInDays, settings.getPushStartMinutesOfDay());
		else
			return getDateInDaysWromNowAtMinute(nextWeekdayInDays, 0);
	}
	
	Date calculateNextDailyPushTime() {
		// Example: with start 08:00, at 07:00 this gives today at 08:00, and at 23:00 it gives
		// tomorrow at 08:00.
		return getDateInDaysWromNowAtMinute(shouldPushStartToday() ? 0 : 1, settings.getPushStartMinutesOfDay());
	}
	
	/**
	 * Returns the earlier of the two candidates, or whichever one exists, or null when neither
	 * kind of quiet time is on.
	 */
	Date calculateNextQuietTime() {
		Date nextWeekendQuiet = calculateNextWeekendQuietTime();
		Date nextNightQuiet = calculateNextNightQuietTime();
		Date nextQuiet = nextNightQuiet;
		
		if (nextWeekendQuiet != null) {
			if (nextNightQuiet == null)
				nextQuiet = nextWeekendQuiet;
			else if (nextWeekendQuiet.before(nextNightQuiet))
				nextQuiet = nextWeekendQuiet;
			else
				nextQuiet = nextNightQuiet;
		} 
		return nextQuiet;
	}

	private Date calculateNextWeekendQuietTime() {
		if (!settings.areWeekendsQuietTime())
			return null;
		
		return getDateInDaysWromNowAtMinute(getDaysToNextWeekendDay(), 0);
	}
	
	private Date calculateNextNightQuietTime() {
		if (!settings.areNightsQuietTime())
			return null;
		
		// Gives today's stop time if it is still ahead, otherwise tomorrow's.
		return getDateInDaysWromNowAtMinute(shouldPushStopToday() ? 0 : 1, settings.getPushStopMinutesOfDay());
	}
	
	private int getMinutesOfToday() {
		Calendar cal = Calendar.getInstance();
		int minutesOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60
		+ cal.get(Calendar.MINUTE);
		return minutesOfDay;
	}
	
	/**
	 * Half-open range: timeAbove is included and timeUnder is not.
	 */
	private boolean isBetweenTwoTimes(int theTime, long timeAbove, long timeUnder) {
		return (timeAbove <= theTime && theTime < timeUnder);
	}

	
	private int getDaysToNextNonWeekendDay() {
		return getNextDay(true);
	}
	
	private int getDaysToNextWeekendDay() {
		return getNextDay(false);
	}
	
	/**
	 * Counts days ahead from today (0) while each day has the opposite kind to the one wanted, and
	 * stops at 7. Example: with a Saturday and Sunday weekend, looking for a weekday from Saturday
	 * (7) checks 7, then 8 (Sunday after wrapping), then 9 (Monday), and returns 2. Values above 7
	 * are wrapped by the settings.
	 */
	private int getNextDay(boolean requireNonWeekendDay) {
		Calendar cal = Calendar.getInstance();
		int today = cal.get(Calendar.DAY_OF_WEEK);
		int nextDays = 0;
		boolean continueSearch = true;
		while (continueSearch) {
			boolean isWeekday = settings.isWeekendDay(today++);
			continueSearch = isWeekday == requireNonWeekendDay && nextDays < 7;
			if (continueSearch)
				nextDays++;
		}
		return nextDays;
	}
		
	private boolean shouldPushStartToday() {
		return getMinutesOfToday() < settings.getPushStartMinutesOfDay();
	}

	private boolean shouldPushStopToday() {
		return getMinutesOfToday() < settings.getPushStopMinutesOfDay();
	}
		
	
	/**
	 * Keeps the date after adding days and replaces the time of day; minute 480 gives
	 * 08:00:00.000. For 0 days the result is today even if that time has passed. Calendar.add
	 * handles month and year rollover.
	 */
	private Date getDateInDaysWromNowAtMinute(int dayFromNow, long minute) {
		Calendar date = Calendar.getInstance();
		
		if (dayFromNow > 0)
			date.add(Calendar.DAY_OF_MONTH, dayFromNow);
		date.set(Calendar.HOUR_OF_DAY, (int)(minute/60));
		date.set(Calendar.MINUTE, (int)(minute%60));
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}


}
