/*
 * Holds one meeting participant as typed entries in an integer-keyed map, with getters, setters
 * and presence checks for display name, email address, role, participant type and status. The
 * role, type and status getters fall back to fixed defaults when nothing is stored, so the has
 * methods are the only way to tell a stored value from a default. applyUpdates and
 * copyAttendeeData merge another participant into this one, but they treat absent fields
 * differently. isValidObject checks that each stored entry has the expected Java type.
 */
package com.pelvitec.sync;

import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

public class Z7MeetingParticipant extends IntArrayMap {
    
    /**
     * Role codes are kept as Integer values under the role key; isValidObject rejects a role entry
     * of any other type.
     */
    public static final int Z7_PARTICIPANT_ROLE_ORGANIZER       = 0;
    public static final int Z7_PARTICIPANT_ROLE_REQUIRED_ATTENDEE = 1;
    public static final int Z7_PARTICIPANT_ROLE_OPTIONAL_ATTENDEE = 2;
    public static final int Z7_PARTICIPANT_ROLE_OTHER           = 3;
    
    /**
     * Response status codes; getStatus falls back to NONE (0), so an absent status and a stored
     * NONE read the same, and only hasStatus tells them apart.
     */
    public static final int Z7_PARTICIPANT_STATUS_NONE          = 0;
    public static final int Z7_PARTICIPANT_STATUS_ACCEPTED      = 1;
    public static final int Z7_PARTICIPANT_STATUS_DECLINED      = 2;
    public static final int Z7_PARTICIPANT_STATUS_TENTATIVE     = 3;
    public static final int Z7_PARTICIPANT_STATUS_DELEGATED     = 4;
    
    /**
     * Participant kind codes; getParticipantType falls back to UNKNOWN (4) when no type is stored.
     */
    public static final int Z7_PARTICIPANT_TYPE_USER            = 0;
    public static final int Z7_PARTICIPANT_TYPE_GROUP           = 1;
    public static final int Z7_PARTICIPANT_TYPE_RESOURCE        = 2;
    public static final int Z7_PARTICIPANT_TYPE_ROOM            = 3;
    public static final int Z7_PARTICIPANT_TYPE_UNKNOWN         = 4;

    
    public Z7MeetingParticipant() {
    }

    /**
     * Support copy constructor.
     */
    public Z7MeetingParticipant(IntArrayMap oData) {
        super(oData);
    }

    public Z7Result setDisplayName(String displayName) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_DISPLAY_NAME, displayName);
        return Z7Result.Z7_OK;
    }

    public String getDisplayName() {
        return (String) get(Z7Constants.Z7_KEY_CALENDAR_PART_DISPLAY_NAME);
    }

    public Z7Result setEmailAddress(String emailAddress) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS, emailAddress);
        return Z7Result.Z7_OK;
    }

    public String getEmailAddress() {
        return (String) get(Z7Constants.Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS);
    }

    public Z7Result setRole(Integer role) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE, role);
        return Z7Result.Z7_OK;
    }
    
    public Integer getRole() {
        // Passes OTHER as getInt's fallback, so a participant with no role reads back as 3, the
        // same as one stored with role OTHER.
        return new Integer(getInt(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE, Z7_PARTICIPANT_ROLE_OTHER));
    }

    public boolean hasRole() {
        return containsKey(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE);
    }
    
    public Z7Result setParticipantType(Integer type) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE, type);
        return Z7Result.Z7_OK;
    }
    
    public Integer getParticipantType() {
        return new Integer(getInt(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE, Z7_PARTICIPANT_TYPE_UNKNOWN));
    }

    public boolean hasParticipantType() {
        return containsKey(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE);
    }

    public Z7Result setStatus(Integer status) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS, status);
        return Z7Result.Z7_OK;
    }
    
    public Integer getStatus() {
        return new Integer(getInt(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS, Z7_PARTICIPANT_STATUS_NONE));
    }

    public boolean hasStatus() {
        return containsKey(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS);
    }
    
    public Z7Result applyUpdates(Z7MeetingParticipant update) {

        // Display name is copied without a presence check, unlike role, type and status, and the
        // email address is not copied at all, so this participant keeps its own address.
        setDisplayName(update.getDisplayName());
        
        // Guarding with the has methods keeps a field that is absent from the update from
        // overwriting this one with the getter's default; for example, a missing role would
        // otherwise become OTHER (3).
        if (update.hasRole()) {
            setRole(update.getRole());
        }
        if (update.hasParticipantType()) {
            setParticipantType(update.getParticipantType());
        }
        if (update.hasStatus()) {
            setStatus(update.getStatus());
        }

        return Z7Result.Z7_OK;
    }

    /**
     * Any field may be absent (null), but a present display name or email must be a String, and a
     * present role, type or status must be an Integer; any mismatch gives false.
     */
    public boolean isValidObject() {
        boolean retval = false;
        
        if (this instanceof IntArrayMap) {
            Object tmp = get(Z7Constants.Z7_KEY_CALENDAR_PART_DISPLAY_NAME);
            if (tmp == null || tmp instanceof String) {
                tmp = get(Z7Constants.Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS);
                if (tmp == null || tmp instanceof String) {
                    tmp = get(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE);
                    if (tmp == null || tmp instanceof Integer) {
                        tmp = get(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE);
                        if (tmp == null || tmp instanceof Integer) {
                            tmp = get(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS);
                            if (tmp == null || tmp instanceof Integer) {
                                retval = true;
                            }
                        }
                    }
                }
            }
        }
        
        return retval;
    }

    /**
     * Compares display name, email address, role and type but not status, so the same attendee
     * with a changed response still compares equal. TextUtils.equals treats two null strings as
     * equal, and role and type compare by their defaulted values, so an absent role equals a
     * stored OTHER.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Z7MeetingParticipant) {
            Z7MeetingParticipant to = (Z7MeetingParticipant) o;
            
            return (TextUtils.equals(getDisplayName(), to.getDisplayName()) &&
                    TextUtils.equals(getEmailAddress(), to.getEmailAddress()) &&
                    getRole().equals(to.getRole()) &&
                    getParticipantType().equals(to.getParticipantType()));

        }
        
        return false;
    }

    
    public boolean isEqualsByEmail(Z7MeetingParticipant to) {
        String s = to.getEmailAddress();
        return s != null && s.equalsIgnoreCase(getEmailAddress());
    }
    
    /**
     * Copies role, status and type with no presence checks, so fields missing from from are
     * written here as their defaults: OTHER (3), NONE (0) and UNKNOWN (4). Name and email are left
     * as they are.
     */
    public void copyAttendeeData(Z7MeetingParticipant from) { 
        setRole(from.getRole());
        setStatus(from.getStatus());
        setParticipantType(from.getParticipantType());
    }
}
