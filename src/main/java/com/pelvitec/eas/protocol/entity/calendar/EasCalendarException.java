package com.pelvitec.eas.protocol.entity.calendar;

/**
 * A changed or deleted occurrence of a recurring event.
 */
public class EasCalendarException extends BaseCalendarEvent {

    private final EasCalendarEvent mCalendarEvent;

    EasCalendarException(EasCalendarEvent calendarEvent) {
        mCalendarEvent = calendarEvent;
    }

    /** The recurring event this exception belongs to. */
    public EasCalendarEvent getCalendarEvent() {
        return mCalendarEvent;
    }

    /** Original start time of the occurrence this exception replaces. */
    public Long getExceptionStartTime() {
        return getLong(PROPERTY_EXCEPTION_START_TIME);
    }

    public void setExceptionStartTime(Long value) {
        addItem(PROPERTY_EXCEPTION_START_TIME, value);
    }

    /** 1 when the occurrence is deleted. */
    public Integer getDeleted() {
        return getInt(PROPERTY_DELETED);
    }

    public void setDeleted(Integer value) {
        addItem(PROPERTY_DELETED, value);
    }

    public Integer getEventStatus() {
        return getInt(PROPERTY_EVENT_STATUS);
    }

    public void setEventStatus(Integer value) {
        addItem(PROPERTY_EVENT_STATUS, value);
    }
}
