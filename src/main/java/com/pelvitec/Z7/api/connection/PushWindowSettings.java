/*
 * Push-window values the calculator needs, plus a way to reload them from storage and to register
 * for change notices. isWeekendDay receives Calendar DAY_OF_WEEK values, and values above 7 come
 * from the calculator's day search.
 */
package com.pelvitec.Z7.api.connection;

public interface PushWindowSettings {
	boolean isAlwaysOn();
	boolean areWeekendsQuietTime();
	boolean areNightsQuietTime();
	boolean pushWindowContainsMidnight();
	long getPushStartMinutesOfDay();
	long getPushStopMinutesOfDay();
	boolean isWeekendDay(int i);
	void refreshValues();
	void addPushWindowChangedListener(PushWindowChangedListener pushWindowChangedListener);
}
