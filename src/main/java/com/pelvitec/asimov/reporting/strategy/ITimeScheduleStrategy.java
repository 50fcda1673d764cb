/*
 * Reporting strategy that sets hourly and daily alarms and cancels hourly ones.
 */
package com.pelvitec.asimov.reporting.strategy;

public interface ITimeScheduleStrategy extends IReportingStrategy {
    public void setHourAlarm();
    public void setDayAlarm();
    public void cancelHourAlarm();
}
