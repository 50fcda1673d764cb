package com.pelvitec.Z7.service.eas.entity.assembler;

import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.eas.protocol.entity.calendar.BaseCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarException;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7TimeZone;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Static converters between EasCalendarEvent and Z7Appointment in both directions; both sides use
 * their own integer codes, so every mapping method here must stay paired with its reverse.
 */
public class Z7AppointmentAssembler {

  /**
   * Convert an EasCalendarEvent object to a Z7Appointment
   * 
   * @param event
   *          the EasCalendarEvent object to be converted.
   * @param z7appt
   *          the Z7Appointment into which the values are to be stored
   * @param emailAddr
   *          - email address of the owner (exchange store)
   */
  public static void buildAppoitment(EasCalendarEvent event,
      Z7Appointment z7appt, String emailAddr) {
    // Base fields go first; the fields below only add to what buildBaseAppointment wrote.
    buildBaseAppointment(event, z7appt);
    // special extra fields for EasCalendarEvent
    String uid = event.getUid();
    // getBytes and the new String in buildEasEvent both use the platform default charset, so a uid
    // survives the round trip only when both run with the same charset.
    if (uid != null)
      z7appt.setGlobalMeetingId(uid.getBytes());
    // apply timezone
    TimeZone tz = event.getUserTimeZone();
    if (tz != null)
      z7appt.setTimeZone(Z7ClientCalendarSyncDataStore.timeZoneToZ7TimeZone(tz));

    // attendees
    buildZ7Participants(event, z7appt, emailAddr);

    // deal with any exceptions
    buildZ7Exceptions(event, z7appt, emailAddr);
  }

  /**
   * Build a base Z7Appointment
   * 
   * @param appt
   *          - the EasCalendarEvent to convert (also applies to
   *          EasCalendarException).
   * @param z7appt
   *          the Z7Appointment into which the values are to be stored
   */
  public static void buildBaseAppointment(BaseCalendarEvent appt,
      Z7Appointment z7appt) {
    Integer iAllDayEvent = appt.getAllDayEvent();
    // Only the value 1 marks all-day; any other non-null value clears it.
    if (iAllDayEvent != null)
      z7appt.setAllDay(iAllDayEvent.equals(1));

    Integer iBusyStatus = appt.getBusyStatus();
    if (iBusyStatus != null)
      z7appt.setBusyType(busytypeToType(iBusyStatus));

    Long iDtStamp = appt.getDtStamp();
    if (iDtStamp != null)
      z7appt.setDateTimeStamp(new Date(iDtStamp));

    z7appt.setDescription(appt.getDescription());

    Long iEndTime = appt.getEndTime();
    if (iEndTime != null)
      z7appt.setEndTime(new Date(iEndTime));

    z7appt.setLocation(appt.getLocation());

    String recurrence = appt.getRecurrence();
    if (recurrence != null) {
      z7appt.setRecurrenceRule(Z7ClientCalendarSyncDataStore
          .parseRule(recurrence));
      z7appt.setRecurring(true);
    }

    Integer iReminderMinsBefore = appt.getReminder();
    if (iReminderMinsBefore != null) {
      z7appt.setReminderMinutes(iReminderMinsBefore);
      z7appt.setReminder(true);
    }

    Long iStartTime = appt.getStartTime();
    if (iStartTime != null)
      z7appt.setStartTime(new Date(iStartTime));

    z7appt.setSummary(appt.getSubject());

    Integer iSensitivity = appt.getSensitivity();
    // A missing sensitivity gives type 1, the same result as EAS sensitivity 2.
    Integer type = 1;
    if (iSensitivity != null)
      type = sensitivityToType(iSensitivity);
    z7appt.setType(type);

  }
  
  // Maps a Z7 meeting status to the EAS meeting status
  private static Integer z7toEasEvent(Integer iMeetingStatus) {
    Integer iStatus = 0;
    // Unboxing a null status would throw NullPointerException, so callers check for null first. Z7
    // 2 becomes EAS 5; unknown values become 0.
    switch (iMeetingStatus) {
    case 0:
      iStatus = 0;
      break;
    case 1:
      iStatus = 1;
      break;
    case 2:
      iStatus = 5;
      break;
    default:
      break;
    }
    return iStatus;
  }

  /**
   * Build a EasCalendarEvent from a Z7Appointment.
   * 
   * @param z7appt
   *          the Z7Appointment to from which the values are extracted
   * @param appt
   *          the EasCalendarEvent into which the values are to be placed
   * @param emailAddr
   *          - email address of the owner (exchange store)
   */
  public static void buildEasEvent(Z7Appointment z7appt, EasCalendarEvent appt,
      String emailAddr) {
    // buildBaseEvent runs first because the timezone below is resolved at the start time it
    // copies. The meeting status it sets is always overwritten further down for a top-level event.
    buildBaseEvent(z7appt, appt);
    byte[] uid = z7appt.getGlobalMeetingId();
    if (uid != null)
      appt.setUid(new String(uid));

    Z7TimeZone tz = z7appt.getTimeZone();
    if (tz != null) {
      Long iStartTime = appt.getStartTime();
      if (iStartTime != null)
        appt.setUserTimeZone(tz.getTimeZone(new Date(iStartTime)));
      else
        appt.setUserTimeZone(tz.getStandardTimeZone());
    }

    appt.setDuration(z7appt.getDuration());

    Z7MeetingParticipant organizer = z7appt.getOrganizer();
    if (organizer != null) {
      String organizerEmail = organizer.getEmailAddress();

      // owner is the organizer: a meeting if there are attendees, otherwise
      // an appointment; else the meeting was received
      if (organizerEmail != null
          && organizerEmail.equalsIgnoreCase(emailAddr)) {
        // getNumberOfAttendees counts every list entry; an appointment from buildZ7Participants
        // holds its organizer in that list, so entries with the organizer's email are skipped.
        boolean hasAttendees = false;
        for (int i = 0; i < z7appt.getNumberOfAttendees(); i++) {
          Z7MeetingParticipant attendee = z7appt.getAttendee(i);
          if (attendee != null
              && !organizerEmail.equalsIgnoreCase(attendee.getEmailAddress())) {
            hasAttendees = true;
            break;
          }
        }
        appt.setMeetingStatus(hasAttendees ? 1 : 0);
      } else {
        appt.setMeetingStatus(3);
      }
    } else {
      appt.setMeetingStatus(0);
    }

    buildEasAttendees(z7appt, appt);

    // Only build the exception list if one is supplied
    if (z7appt.getExceptionsList() != null) {
      buildEasExceptions(z7appt, appt);
    }

    // Deal with deleted exceptions
    if (z7appt.getDeletedExceptionsList() != null) {
      // Each non-null date becomes an exception carrying only its start time and deleted = 1. Null
      // entries are skipped, and an entry that is not a Date throws ClassCastException.
      Iterator it = z7appt.getDeletedExceptionsList().iterator();
      while (it.hasNext()) {
        Date delDate = (Date) it.next();
        if (delDate != null) {
          EasCalendarException excep = appt.createException();
          excep.setExceptionStartTime(delDate.getTime());
          excep.setDeleted(1);
        }
      }
    }
  }

  /**
   * Build a base EasCalendarEvent from a Z7Appointment.
   * 
   * 
   * @param z7appt
   *          the Z7Appointment to from which the values are extracted
   * @param appt
   *          the EasCalendarEvent into which the values are to be placed
   */
  public static void buildBaseEvent(Z7Appointment z7appt, BaseCalendarEvent appt) {

    appt.setAllDayEvent(z7appt.isAllDay() ? 1 : 0);

    Integer busyType = z7appt.getBusyType();
    if (busyType != null)
      appt.setBusyStatus(typeToBusytype(busyType));

    Date dtstamp = z7appt.getDateTimeStamp();
    if (dtstamp != null)
      appt.setDtStamp(dtstamp.getTime());

    String desc = z7appt.getDescription();
    if (desc != null)
      appt.setDescription(desc);

    Date endTime = z7appt.getEndTime();
    if (endTime != null)
      appt.setEndTime(endTime.getTime());

    String location = z7appt.getLocation();
    if (location != null)
      appt.setLocation(location);

    // The rule is formatted only when the recurring flag is set; a rule without the flag is
    // dropped.
    if (z7appt.isRecurring())
      appt.setRecurrence(Z7ClientCalendarSyncDataStore.formatRule(z7appt
          .getRecurrenceRule()));

    if (z7appt.isReminderSet()) {
      appt.setReminder(z7appt.getReminderMinutes());
    }

    Date startTime = z7appt.getStartTime();
    if (startTime != null)
      appt.setStartTime(startTime.getTime());

    String subject = z7appt.getSummary();
    appt.setSubject(subject);

    Integer type = z7appt.getType();
    if (type != null) {
      appt.setSensitivity(typeToSensitivity(type));
    }

    Integer iMeetingStatus = z7appt.getMeetingStatus();
    if (iMeetingStatus != null)
      appt.setMeetingStatus(z7toEasEvent(iMeetingStatus));
  }

  /**
   * Converts all Z7 exceptions into equivalent EasCalendarExceptions.
   * 
   * @param z7appt
   *          the Z7Appointment to from which the values are extracted
   * @param easEvent
   *          the EasCalendarEvent into which the values are to be placed
   */
  private static void buildEasExceptions(Z7Appointment z7appt,
      EasCalendarEvent easEvent) {
    List exceptions = z7appt.getExceptionsList();
    Iterator it = exceptions.iterator();
    while (it.hasNext()) {
      // Exception list entries are IntArrayMap values, each wrapped in a Z7Appointment before
      // conversion.
      Z7Appointment ex = new Z7Appointment((IntArrayMap) it.next());
      EasCalendarException exception = easEvent.createException();
      Z7ExceptionAssembler.buildEasException(ex, exception);
    }
  }

  /**
   * Converts the attendees and organizer of a Z7Appointment to the
   * equivalent EasCalendarEvent values.
   * 
   * @param z7appt
   *          the source Z7Appointment .
   * @param appt
   *          the result EasCalendarEvent
   */
  private static void buildEasAttendees(Z7Appointment z7appt,
      EasCalendarEvent appt) {
    for (int i = 0; i < z7appt.getNumberOfAttendees(); i++) {
      Z7MeetingParticipant z7mp = z7appt.getAttendee(i);
      EasAttendee easAttendee = new EasAttendee();
      Z7MeetingParticipantAssembler.buildEasAttendee(z7mp, easAttendee);

      // Set after buildEasAttendee, so every list entry is sent as an attendee, including an
      // organizer held in the list.
      easAttendee
          .setRelationship(EasAttendee.Relationship.RELATIONSHIP_ATTENDEE);
      appt.addAttendee(easAttendee);
    }

    Z7MeetingParticipant organizer = z7appt.getOrganizer();
    if (organizer != null) {
      appt.setOrganizerName(organizer.getDisplayName());
      appt.setOrganizerEmail(organizer.getEmailAddress());
    }
  }

  // Maps a Z7 appointment type to the EAS sensitivity
  public static Integer typeToSensitivity(Integer type) {
    // Z7 1 becomes 2 and Z7 2 becomes 3; anything else becomes 0. Round trip example: Z7 3 gives
    // EAS 0, which sensitivityToType maps back to 3.
    Integer sensitivity = 0;
    switch (type) {
    case 1:
      sensitivity = 2;
      break;
    case 2:
      sensitivity = 3;
      break;
    }
    return sensitivity;
  }

  public static void buildZ7Exceptions(EasCalendarEvent appt,
      Z7Appointment z7appt, String emailAddr) {
    Iterable<EasCalendarException> exceptions = appt.getExceptions();
    if (exceptions != null) {
      Iterator<EasCalendarException> it = exceptions.iterator();
      while (it.hasNext()) {

        EasCalendarException ex = it.next();
        Z7Appointment zappt = new Z7Appointment();
        Z7ExceptionAssembler.buildZ7Exception(ex, zappt, emailAddr);
        // if the exception has been deleted do NOT add it to the list
        Integer deleted = ex.getDeleted();
        // A deleted exception contributes only its recurrence id; the other fields built into
        // zappt are discarded.
        if (deleted != null && deleted == 1)
          z7appt.addDeletedOccurrence(zappt.getRecurrenceId());
        else
          z7appt.addException(zappt);
      }
    }
  }

  public static void buildZ7Participants(EasCalendarEvent appt,
      Z7Appointment z7appt, String defaultEmailAddr) {
    // set the organizer
    // add the organizer as an attendee
    String organizerEmail = appt.getOrganizerEmail();
    String organizerName = appt.getOrganizerName();

    // Without an organizer email the EAS organizer name is also dropped, and the default address
    // fills both fields.
    if (organizerEmail == null) {
      organizerEmail = defaultEmailAddr;
      organizerName = defaultEmailAddr;
    }
    // addOrganizerToAttendees returns early only when defaultEmailAddr was null as well.
    addOrganizerToAttendees(z7appt, organizerName, organizerEmail);

    // Add each attendee
    Iterable<EasAttendee> attendees = appt.getAttendees();
    if (attendees != null) {
      Iterator<EasAttendee> it = attendees.iterator();
      while (it.hasNext()) {
        EasAttendee a = it.next();
        Z7MeetingParticipant z7mp = new Z7MeetingParticipant();
        Z7MeetingParticipantAssembler.buildParticipant(a, z7mp);
        z7appt.addAttendee(z7mp);
      }
    }
  }

  private static void addOrganizerToAttendees(Z7Appointment z7appt,
      String organizerName, String organizerEmail) {
    // If no details of the organizer are provided do not add them
    if (organizerName == null && organizerEmail == null)
      return;

    Z7MeetingParticipant meetingParticipant = new Z7MeetingParticipant();
    // Stored as empty strings, never null, once at least one value is present.
    meetingParticipant.setDisplayName(organizerName == null ? ""
        : organizerName);
    meetingParticipant
        .setEmailAddress(organizerEmail == null ? "" : organizerEmail);
    // organizer role
    meetingParticipant.setRole(0);

    // set the organizer
    z7appt.setOrganizer(meetingParticipant);

    // add the organizer to the list of attendees
    z7appt.addAttendee(meetingParticipant);
  }

  // Maps an EAS sensitivity to the Z7 appointment type
  public static Integer sensitivityToType(Integer iSensitivity) {
    // EAS 2 becomes 1 and EAS 3 becomes 2; anything else becomes 3. EAS 1 therefore comes back
    // from typeToSensitivity as 0.
    Integer type = 3;
    switch (iSensitivity) {
    case 2:
      type = 1;
      break;
    case 3:
      type = 2;
      break;
    }
    return type;
  }

  // Maps an EAS busy status to the Z7 busy type
  public static Integer busytypeToType(Integer busyType) {
    // EAS 0 becomes 2 and EAS 3 becomes 1; anything else becomes 0. Example: EAS 1 maps to 0,
    // which typeToBusytype returns as 2.
    Integer type = 0;
    switch (busyType) {
    case 0:
      type = 2;
      break;
    case 3:
      type = 1;
      break;
    }
    return type;
  }

  // Maps a Z7 busy type to the EAS busy status
  public static Integer typeToBusytype(Integer type) {
    // Z7 1 becomes 3 and Z7 2 becomes 0; anything else becomes 2.
    Integer busyType = 2;
    switch (type) {
    case 1:
      busyType = 3;
      break;
    case 2:
      busyType = 0;
      break;
    }
    return busyType;
  }
}
