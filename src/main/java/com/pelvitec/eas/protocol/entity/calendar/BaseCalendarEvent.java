package com.pelvitec.eas.protocol.entity.calendar;

import com.pelvitec.eas.protocol.entity.SyncCollection;

/**
 * Fields shared by calendar events, their exceptions and meeting requests. Times are UTC
 * milliseconds; visibility is the EAS sensitivity.
 */
public class BaseCalendarEvent extends SyncCollection {

    public BaseCalendarEvent() {
    }

    public BaseCalendarEvent(String serverId) {
        super(serverId);
    }

    public Integer getAllDayEvent() {
        return getInt(PROPERTY_ALL_DAY_EVENT);
    }

    public void setAllDayEvent(Integer value) {
        addItem(PROPERTY_ALL_DAY_EVENT, value);
    }

    public Integer getBusyStatus() {
        return getInt(PROPERTY_BUSY_STATUS);
    }

    public void setBusyStatus(Integer value) {
        addItem(PROPERTY_BUSY_STATUS, value);
    }

    public Long getDtStamp() {
        return getLong(PROPERTY_DTSTAMP);
    }

    public void setDtStamp(Long value) {
        addItem(PROPERTY_DTSTAMP, value);
    }

    public String getDescription() {
        return getString(PROPERTY_DESCRIPTION);
    }

    public void setDescription(String value) {
        addItem(PROPERTY_DESCRIPTION, value);
    }

    public Long getStartTime() {
        return getLong(PROPERTY_START_TIME);
    }

    public void setStartTime(Long value) {
        addItem(PROPERTY_START_TIME, value);
    }

    public Long getEndTime() {
        return getLong(PROPERTY_END_TIME);
    }

    public void setEndTime(Long value) {
        addItem(PROPERTY_END_TIME, value);
    }

    public String getLocation() {
        return getString(PROPERTY_LOCATION);
    }

    public void setLocation(String value) {
        addItem(PROPERTY_LOCATION, value);
    }

    /** Recurrence as an RRULE value. */
    public String getRecurrence() {
        return getString(PROPERTY_RECURRENCE);
    }

    public void setRecurrence(String value) {
        addItem(PROPERTY_RECURRENCE, value);
    }

    /** Reminder in minutes before the start. */
    public Integer getReminder() {
        return getInt(PROPERTY_REMINDER);
    }

    public void setReminder(Integer value) {
        addItem(PROPERTY_REMINDER, value);
    }

    public String getSubject() {
        return getString(PROPERTY_SUBJECT);
    }

    public void setSubject(String value) {
        addItem(PROPERTY_SUBJECT, value);
    }

    public Integer getSensitivity() {
        return getInt(PROPERTY_SENSITIVITY);
    }

    public void setSensitivity(Integer value) {
        addItem(PROPERTY_SENSITIVITY, value);
    }

    public Integer getVisibility() {
        return getSensitivity();
    }

    public void setVisibility(Integer value) {
        setSensitivity(value);
    }

    public Integer getMeetingStatus() {
        return getInt(PROPERTY_MEETING_STATUS);
    }

    public void setMeetingStatus(Integer value) {
        addItem(PROPERTY_MEETING_STATUS, value);
    }
}
