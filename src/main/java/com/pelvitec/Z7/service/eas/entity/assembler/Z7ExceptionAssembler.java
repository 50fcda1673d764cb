package com.pelvitec.Z7.service.eas.entity.assembler;

import com.pelvitec.eas.protocol.entity.calendar.EasCalendarException;
import com.pelvitec.sync.Z7Appointment;

import java.util.Date;

public class Z7ExceptionAssembler {

  /**
   * Participants come from the parent event given by getCalendarEvent, not from the exception.
   */
  public static void buildZ7Exception(EasCalendarException a_exception,
      Z7Appointment z7exception, String emailAddr) {

    // base appointment with details of start/end etc
    Z7AppointmentAssembler.buildBaseAppointment(a_exception, z7exception);

    // attendee build it from the calendar event
    Z7AppointmentAssembler.buildZ7Participants(a_exception.getCalendarEvent(),
        z7exception, emailAddr);

    // exception start time - the instance date this exception overrides
    Long exceptionStart = a_exception.getExceptionStartTime();
    if (exceptionStart != null)
      z7exception.setRecurrenceId(new Date(exceptionStart));

    // fall back to the times of the parent event
    if (z7exception.getStartTime() == null)
      z7exception.setStartTime(new Date(a_exception.getCalendarEvent()
          .getStartTime()));
    if (z7exception.getEndTime() == null)
      z7exception.setEndTime(new Date(a_exception.getCalendarEvent()
          .getEndTime()));
  }

  public static void buildEasException(Z7Appointment z7exception,
      EasCalendarException a_exception) {
    // Unlike buildEasEvent, nothing overwrites the meeting status that buildBaseEvent copies here.
    Z7AppointmentAssembler.buildBaseEvent(z7exception, a_exception);

    // the recurrence id is the date that this exception belongs to
    Date an_date = z7exception.getRecurrenceId();
    if (an_date != null)
      a_exception.setExceptionStartTime(an_date.getTime());
  }
}
