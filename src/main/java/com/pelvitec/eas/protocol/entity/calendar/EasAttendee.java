package com.pelvitec.eas.protocol.entity.calendar;

import com.pelvitec.eas.protocol.entity.SyncCollection;

/**
 * A meeting participant: EAS attendee status (0-5) and type (1 required, 2 optional, 3 resource).
 */
public class EasAttendee extends SyncCollection {

    public enum Relationship {
        RELATIONSHIP_ORGANIZER, RELATIONSHIP_ATTENDEE
    }

    public String getName() {
        return getString(PROPERTY_NAME);
    }

    public void setName(String value) {
        addItem(PROPERTY_NAME, value);
    }

    public String getEmail() {
        return getString(PROPERTY_EMAIL);
    }

    public void setEmail(String value) {
        addItem(PROPERTY_EMAIL, value);
    }

    public Integer getStatus() {
        return getInt(PROPERTY_ATTENDEE_STATUS);
    }

    public void setStatus(Integer value) {
        addItem(PROPERTY_ATTENDEE_STATUS, value);
    }

    public Integer getType() {
        return getInt(PROPERTY_TYPE);
    }

    public void setType(Integer value) {
        addItem(PROPERTY_TYPE, value);
    }

    public Relationship getRelationship() {
        return (Relationship) getItem(PROPERTY_RELATIONSHIP);
    }

    public void setRelationship(Relationship value) {
        addItem(PROPERTY_RELATIONSHIP, value);
    }
}
