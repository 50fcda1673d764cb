/*
 * Converts meeting participants between the EAS attendee form and the Z7 form through fixed
 * integer mappings. buildParticipant fills a Z7MeetingParticipant from an EasAttendee, and
 * buildEasAttendee does the reverse, taking its status from convertZ7StatusToEasStatus.
 */
package com.pelvitec.Z7.service.eas.entity.assembler;

import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.sync.Z7MeetingParticipant;

public class Z7MeetingParticipantAssembler {

  public static void buildParticipant(EasAttendee a_attendee,
      Z7MeetingParticipant participant) {
    // A null name or email becomes an empty string.
    participant
        .setDisplayName(a_attendee.getName() == null ? "" : a_attendee
            .getName());
    participant.setEmailAddress(a_attendee.getEmail() == null ? "" : a_attendee
        .getEmail());

    // The organizer relationship takes precedence over the attendee type and gives role 0; a null
    // type or one outside 1 to 3 leaves the role unset.
    if (a_attendee.getRelationship() == EasAttendee.Relationship.RELATIONSHIP_ORGANIZER)
      participant.setRole(0);
    else {
      // EAS attendee type to Z7 role
      Integer iType = a_attendee.getType();
      if (iType != null) {
        switch (iType) {
        case 1:
          participant.setRole(1);
          break;
        case 2:
          participant.setRole(2);
          break;
        case 3:
          participant.setRole(3);
          break;
        }
      }
    }

    // EAS attendee status to Z7 status
    Integer iStatus = a_attendee.getStatus();
    // EAS statuses 1 and those above 5 leave the Z7 status unset; for example, EAS 3 becomes Z7 1.
    if (iStatus != null) {
      switch (iStatus) {
      case 0:
        participant.setStatus(4);
        break;
      case 2:
        participant.setStatus(3);
        break;
      case 3:
        participant.setStatus(1);
        break;
      case 4:
        participant.setStatus(2);
        break;
      case 5:
        participant.setStatus(0);
        break;
      }
    }
  }

  public static void buildEasAttendee(Z7MeetingParticipant participant,
      EasAttendee a_attendee) {
    a_attendee.setName(participant.getDisplayName());
    a_attendee.setEmail(participant.getEmailAddress());
    Integer iParticipantType = participant.getParticipantType();
    // Only types 1 and 2 are copied; any other value leaves the EAS type unchanged.
    switch (iParticipantType) {
    case 1:
      a_attendee.setType(1);
      break;
    case 2:
      a_attendee.setType(2);
      break;
    default:
      break;
    }
    a_attendee.setStatus(convertZ7StatusToEasStatus(participant.getStatus()));
  }

  // Maps a Z7 participant status to the EAS attendee status
  public static int convertZ7StatusToEasStatus(int status) {
    // Z7 statuses outside 1 to 3 map to EAS 0; for example, Z7 3 gives EAS 2, reversing
    // buildParticipant's mapping of EAS 2 to Z7 3.
    int easStatus = 0;
    switch (status) {
    case 1:
      easStatus = 3;
      break;
    case 2:
      easStatus = 4;
      break;
    case 3:
      easStatus = 2;
      break;
    }

    return easStatus;
  }
}
