package com.pelvitec.eas.protocol.entity.calendar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * A calendar item with its attendees, categories and exceptions.
 */
public class EasCalendarEvent extends BaseCalendarEvent {

    private final List<EasAttendee> mAttendees = new ArrayList<EasAttendee>();
    private final List<EasCalendarException> mExceptions = new ArrayList<EasCalendarException>();
    private final Set<EasCategory> mCategories = new LinkedHashSet<EasCategory>();

    public EasCalendarEvent() {
    }

    public EasCalendarEvent(String serverId) {
        super(serverId);
    }

    public TimeZone getUserTimeZone() {
        return getTimeZone(PROPERTY_TIME_ZONE);
    }

    public void setUserTimeZone(TimeZone value) {
        addItem(PROPERTY_TIME_ZONE, value);
    }

    /** Duration in minutes. */
    public Integer getDuration() {
        return getInt(PROPERTY_DURATION);
    }

    public void setDuration(Integer value) {
        addItem(PROPERTY_DURATION, value);
    }

    public String getOrganizerName() {
        return getString(PROPERTY_ORGANIZER_NAME);
    }

    public void setOrganizerName(String value) {
        addItem(PROPERTY_ORGANIZER_NAME, value);
    }

    public String getOrganizerEmail() {
        return getString(PROPERTY_ORGANIZER_EMAIL);
    }

    public void setOrganizerEmail(String value) {
        addItem(PROPERTY_ORGANIZER_EMAIL, value);
    }

    public void addAttendee(EasAttendee attendee) {
        mAttendees.add(attendee);
    }

    public List<EasAttendee> getAttendees() {
        return mAttendees;
    }

    public boolean hasAttendees() {
        return !mAttendees.isEmpty();
    }

    /** Creates an exception of this event and adds it to the event. */
    public EasCalendarException createException() {
        EasCalendarException exception = new EasCalendarException(this);
        mExceptions.add(exception);
        return exception;
    }

    public List<EasCalendarException> getExceptions() {
        return mExceptions;
    }

    public boolean hasExceptions() {
        return !mExceptions.isEmpty();
    }

    public void addCategories(Collection<EasCategory> categories) {
        mCategories.addAll(categories);
    }

    public Collection<EasCategory> getCategories() {
        return mCategories;
    }
}
