package com.pelvitec.eas.protocol.entity.calendar;

import java.util.Date;
import java.util.TimeZone;

/**
 * The meeting data carried by a meeting request email.
 */
public class EasMeetingRequest extends BaseCalendarEvent {

    /** EAS InstanceType values 0 to 3. */
    public enum InstanceType {
        SINGLE, RECURRING_MASTER, RECURRING_INSTANCE, RECURRING_EXCEPTION;

        /** The type for an EAS value, or null for an unknown one. */
        public static InstanceType valueOf(Integer value) {
            return (value == null || value < 0 || value >= values().length) ? null : values()[value];
        }
    }

    public InstanceType getInstanceType() {
        return (InstanceType) getItem(PROEPRTY_INSTANCE_TYPE);
    }

    public void setInstanceType(InstanceType value) {
        addItem(PROEPRTY_INSTANCE_TYPE, value);
    }

    public TimeZone getTimeZone() {
        return getTimeZone(PROPERTY_TIMEZONE);
    }

    public void setTimeZone(TimeZone value) {
        addItem(PROPERTY_TIMEZONE, value);
    }

    /** Start of the occurrence this request is about, for a single occurrence. */
    public Date getRecurrencId() {
        return getDate(PROPERTY_RECURRENC_ID);
    }

    public void setRecurrencId(Date value) {
        addItem(PROPERTY_RECURRENC_ID, value);
    }

    public String getOrganizer() {
        return getString(PROPERTY_ORGANIZER);
    }

    public void setOrganizer(String value) {
        addItem(PROPERTY_ORGANIZER, value);
    }

    public Integer getResponseRequested() {
        return getInt(PROPERTY_RESPONSE_REQUESTED);
    }

    public void setResponseRequested(Integer value) {
        addItem(PROPERTY_RESPONSE_REQUESTED, value);
    }
}
