/*
 * Converts calendar events in both directions between the tag stream read through nextTag,
 * getValue and skipTag and EasCalendarEvent objects, for protocol 2.5, 12.0 or 14.0. Inbound,
 * commandsParser sends each add, delete and change block to its own parser, which builds events
 * through addEvent and files them in ExchangeSyncContent; responsesParser records the server's add
 * and change results. Outbound, sendLocalChanges writes new, deleted and changed items through a
 * Serializer, and sendEvent writes each event's fields, attendees and exceptions. The protocol
 * version set in the constructor is the only per-instance state and decides which tags are
 * advertised and how bodies, subjects, locations, organizers, attendees and sensitivity are
 * written. Every parser reads the shared inherited tag field and loops until nextTag yields 3, so
 * each consumes its whole element before returning to its caller.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.ChangeResponse;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Responses;
import com.pelvitec.eas.protocol.entity.SyncItem;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarException;
import com.pelvitec.eas.protocol.entity.calendar.EasCategory;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.eas.util.Utility;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class CalendarSyncProvider extends AbstractSyncProvider<EasCalendarEvent> {
	public static final String TAG = "CalendarSyncProvider";
	public static final String SUPPORTED_PROTOCOL_EX2003 = "2.5";
	public static final String SUPPORTED_PROTOCOL_EX2007 = "12.0";
	public static final String SUPPORTED_PROTOCOL_EX2010 = "14.0";

	/**
	 * Tags advertised for protocol 12.0 and 14.0; SUPPORTED_TAGS_EX_2003 is this list plus 267,
	 * the tag addEvent reads as the plain description.
	 */
	private static final int COMMON_TAGS[] = new int[] { 261, 262, 269, 282, 281, 273, 274, 279, 292, 293, 294, 295, 296, 280, 263,
			270, 283, 276 };

	/**
	 * Sized one larger than COMMON_TAGS; the static block copies COMMON_TAGS in and puts 267 in
	 * the last slot.
	 */
	private static final int SUPPORTED_TAGS_EX_2003[] = new int[COMMON_TAGS.length + 1];
	public static final Double SUPPORTED_PROTOCOL_EX2003_DOUBLE;
	public static final Double SUPPORTED_PROTOCOL_EX2007_DOUBLE;
	public static final Double SUPPORTED_PROTOCOL_EX2010_DOUBLE;
	public static final Double DEFAULT_PROTOCOL_VERSION;

	public static final int SECONDS = 1000;
	public static final int MINUTES = SECONDS * 60;
	public static final int HOURS = MINUTES * 60;
	public static final int DAYS = HOURS * 24;
	public static final int WEEKS = DAYS * 7;

	/**
	 * Always holds one of the three shared Double constants, because the constructor only ever
	 * assigns those objects; getSupportedTags depends on this when it compares by identity.
	 */
	private Double mProtocolVersion = DEFAULT_PROTOCOL_VERSION;

	static {
		// Runs in declaration order after COMMON_TAGS is built, so the copy sees the filled array.
		System.arraycopy(COMMON_TAGS, 0, SUPPORTED_TAGS_EX_2003, 0, COMMON_TAGS.length);
		SUPPORTED_TAGS_EX_2003[COMMON_TAGS.length] = 267;

		// Parsed once so that the >= checks elsewhere compare numbers, for example 12.0 >= 12.0
		// for protocol "12.0".
		SUPPORTED_PROTOCOL_EX2003_DOUBLE = Double.valueOf(SUPPORTED_PROTOCOL_EX2003);
		SUPPORTED_PROTOCOL_EX2007_DOUBLE = Double.valueOf(SUPPORTED_PROTOCOL_EX2007);
		SUPPORTED_PROTOCOL_EX2010_DOUBLE = Double.valueOf(SUPPORTED_PROTOCOL_EX2010);
		DEFAULT_PROTOCOL_VERSION = SUPPORTED_PROTOCOL_EX2010_DOUBLE;
	}

	/**
	 * Matches the version string exactly; any other value, such as "16.0" or null, falls back to
	 * 14.0.
	 */
	public CalendarSyncProvider(String protocolVersion) {
		if (SUPPORTED_PROTOCOL_EX2010.equals(protocolVersion)) {
			mProtocolVersion = SUPPORTED_PROTOCOL_EX2010_DOUBLE;
		} else if (SUPPORTED_PROTOCOL_EX2007.equals(protocolVersion)) {
			mProtocolVersion = SUPPORTED_PROTOCOL_EX2007_DOUBLE;
		} else if (SUPPORTED_PROTOCOL_EX2003.equals(protocolVersion)) {
			mProtocolVersion = SUPPORTED_PROTOCOL_EX2003_DOUBLE;
		} else {
			mProtocolVersion = DEFAULT_PROTOCOL_VERSION;
		}
	}

	/**
	 * Identity comparison is enough here because mProtocolVersion is always the same object as
	 * SUPPORTED_PROTOCOL_EX2003_DOUBLE when the version is 2.5.
	 */
	@Override
	public int[] getSupportedTags() {
		if (mProtocolVersion == SUPPORTED_PROTOCOL_EX2003_DOUBLE) {
			return SUPPORTED_TAGS_EX_2003;
		} else {
			return COMMON_TAGS;
		}
	}

	/**
	 * Reads the children of element 22: tag 7 goes to addParser, 9 to deleteParser and 8 to
	 * changeParser, and anything else is skipped whole.
	 */
	@Override
	public void commandsParser(ExchangeSyncContent<EasCalendarEvent> serverContent) throws EasException, IOException {
		while (nextTag(22) != 3) {
			switch (tag) {
			case 7:
				addParser(serverContent);
				break;
			case 9:
				deleteParser(serverContent);
				break;
			case 8:
				changeParser(serverContent);
				break;
			default:
				skipTag();
			}
		}
	}

	/**
	 * Builds one new event from an add block and passes it to addNewItem, even when it is null
	 * because no tag 13 arrived.
	 */
	void addParser(ExchangeSyncContent<EasCalendarEvent> syncContent) throws IOException {
		EasCalendarEvent add = null;
		// Tag 13 has to come before 18 or 29, because add is only created there; otherwise
		// setParentId or addEvent receives null.
		while (nextTag(7) != 3) {
			switch (tag) {
			case 13:
				// The value of tag 13 becomes the event's id, and the collection id is its default
				// parent until a tag 18 replaces it.
				add = new EasCalendarEvent(getValue());
				add.setParentId(syncContent.getCollectionId());
				break;
			case 18:
				add.setParentId(getValue());
				break;
			case 29:
				addEvent(add);
				break;
			default:
				skipTag();
			}
		}
		syncContent.addNewItem(add);
	}

	/**
	 * Same shape as addParser without the event body; it only needs the id and parent, and it
	 * passes del to addDeleted even when it is null.
	 */
	void deleteParser(ExchangeSyncContent<EasCalendarEvent> syncContent) throws IOException {
		EasCalendarEvent del = null;
		while (nextTag(9) != 3) {
			switch (tag) {
			case 13:
				del = new EasCalendarEvent(getValue());
				del.setParentId(syncContent.getCollectionId());
				break;
			case 18:
				del.setParentId(getValue());
				break;
			default:
				skipTag();
			}
		}
		syncContent.addDeleted(del);
	}

	/**
	 * Mirrors addParser but passes the event to addUpdate; tag 13 must again come before 18 and
	 * 29.
	 */
	void changeParser(ExchangeSyncContent<EasCalendarEvent> syncContent) throws IOException {
		EasCalendarEvent change = null;
		while (nextTag(8) != 3) {
			switch (tag) {
			case 13:
				change = new EasCalendarEvent(getValue());
				change.setParentId(syncContent.getCollectionId());
				break;
			case 18:
				change.setParentId(getValue());
				break;
			case 29:
				addEvent(change);
				break;
			default:
				skipTag();
			}
		}
		syncContent.addUpdate(change);
	}

	/**
	 * Reads the client id (12), server id (13) and integer status (14) from one add result; the
	 * client id matches the one sendLocalChanges writes under tag 12 for new items.
	 */
	public void addResponsesParser(Responses responses) throws IOException {
		AddResponse addResponse = new AddResponse();
		while (nextTag(7) != 3) {
			switch (tag) {
			case 12:
				addResponse.setClientId(getValue());
				break;
			case 14:
				addResponse.setStatus(getValueInt());
				break;
			case 13:
				addResponse.setServerId(getValue());
				break;
			default:
				skipTag();
				break;
			}
		}
		responses.addAddResponse(addResponse);
	}

	/**
	 * Change results carry only the server id (13) and status (14).
	 */
	public void changeResponsesParser(Responses responses) throws IOException {
		ChangeResponse changeResponse = new ChangeResponse();
		while (nextTag(8) != 3) {
			switch (tag) {
			case 13:
				changeResponse.setServerId(getValue());
				break;
			case 14:
				changeResponse.setStatus(getValueInt());
				break;
			default:
				skipTag();
				break;
			}
		}
		responses.addChangeResponse(changeResponse);
	}

	/**
	 * Fills the event from the children of tag 29. Fields are set in stream order, so later tags
	 * overwrite earlier ones: a tag 1098 body replaces a tag 267 description, and the reverse also
	 * holds.
	 */
	public void addEvent(EasCalendarEvent event) throws IOException {
		String organizerName = null;
		String organizerEmail = null;
		// organizerName and organizerEmail keep only the values seen so far, so they reach
		// addOrganizerToAttendees only if their tags come before tag 276.
		while (nextTag(29) != 3) {
			switch (tag) {
			case 261:
				String timeZone = getValue();
				event.setUserTimeZone(CalendarUtilities.tziStringToTimeZone(timeZone));
				break;
			case 273:
				event.setDtStamp(Utility.parseDateTimeToMillis(getValue()));
				break;
			case 295:
				event.setStartTime(Utility.parseDateTimeToMillis(getValue()));
				break;
			case 294:
				event.setSubject(getValue());
				break;
			case 282:
				organizerName = getValue();
				event.setOrganizerName(organizerName);
				break;
			case 281:
				organizerEmail = getValue();
				event.setOrganizerEmail(organizerEmail);
				break;
			case 279:
				event.setLocation(getValue());
				break;
			case 274:
				event.setEndTime(Utility.parseDateTimeToMillis(getValue()));
				break;
			case 267:
				event.setDescription(getValue());
				break;
			case 262:
				event.setAllDayEvent(getValueInt());
				break;
			case 269:
				event.setBusyStatus(getValueInt());
				break;
			case 292:
				event.setReminder(getValueInt());
				break;
			case 280:
				event.setMeetingStatus(getValueInt());
				break;
			case 293:
				event.setSensitivity(getValueInt());
				break;
			case 296:
				event.setUid(getValue());
				break;
			case 270:
				event.addCategories(categoriesParser());
				break;
			case 283:
				// recurrenceParser can return null, and then any recurrence already on the event
				// is kept.
				String rrule = recurrenceParser();
				if (rrule != null) {
					event.setRecurrence(rrule);
				}
				break;
			case 1098:
				event.setDescription(bodyParser());
				break;
			case 276:
				addOrganizerToAttendees(event, organizerName, organizerEmail);
				parseExceptions(event);
				break;
			case 263:
				parseAttendees(event);
				break;
			default:
				skipTag();
			}
		}
	}

	/**
	 * Creates one exception per tag 275 child; other children are skipped.
	 */
	private void parseExceptions(EasCalendarEvent event) throws IOException {
		while (nextTag(276) != 3) {
			switch (tag) {
			case 275:
				parseException(event);
				break;
			default:
				skipTag();
			}
		}
	}

	/**
	 * Starts from the parent's subject, description, location and visibility, then overrides them
	 * with any tags inside the exception. Only parent values parsed before the exceptions element
	 * are copied.
	 */
	private void parseException(EasCalendarEvent event) throws IOException {
		EasCalendarException exception = event.createException();
		exception.setSubject(event.getSubject());
		exception.setDescription(event.getDescription());
		exception.setLocation(event.getLocation());
		exception.setVisibility(event.getVisibility());

		// The exception's own fields are read until nextTag(29) yields 3, using the same loop
		// shape as addEvent.
		while (nextTag(29) != 3) {
			switch (tag) {
			case 262:
				exception.setAllDayEvent(getValueInt());
				break;
			case 267:
				exception.setDescription(getValue());
				break;
			case 273:
				exception.setDtStamp(Utility.parseDateTimeToMillis(getValue()));
				break;
			case 294:
				exception.setSubject(getValue());
				break;
			case 295:
				exception.setStartTime(Utility.parseDateTimeToMillis(getValue()));
				break;
			case 274:
				exception.setEndTime(Utility.parseDateTimeToMillis(getValue()));
				break;
			case 279:
				exception.setLocation(getValue());
				break;
			case 283:
				String rrule = recurrenceParser();
				// Unlike addEvent, an empty rule string is also ignored here.
				if (rrule != null && rrule.length() > 0) {
					exception.setRecurrence(rrule);
				}
				break;
			case 1098:
				exception.setDescription(bodyParser());
				break;
			case 278:
				exception.setExceptionStartTime(Utility.parseDateTimeToMillis(getValue()));
				break;
			case 277:
				String deleted = getValue();
				// Tags 277 and 280 are parsed with Integer.valueOf only when not empty, so an
				// empty value leaves the field unset, while a non-numeric value throws
				// NumberFormatException.
				if (deleted != null && deleted.length() > 0) {
					exception.setDeleted(Integer.valueOf(deleted));
				}
				break;
			case 269:
				exception.setBusyStatus(getValueInt());
				break;
			case 280:
				String meetingstatus = getValue();
				if (meetingstatus != null && meetingstatus.length() > 0) {
					exception.setEventStatus(Integer.valueOf(meetingstatus));
				}
				break;
			case 293:
				exception.setVisibility(getValueInt());
				break;
			case 292:
				exception.setReminder(getValueInt());
				break;
			default:
				skipTag();
			}
		}
	}

	/**
	 * Builds an organizer attendee with relationship organizer, type 1 and status 3 when a name or
	 * email is known; empty strings leave the matching field unset.
	 */
	private void addOrganizerToAttendees(EasCalendarEvent event, String organizerName, String organizerEmail) {
		if (organizerName != null || organizerEmail != null) {
			EasAttendee organizerAsAttendee = new EasAttendee();
			if (organizerName != null && organizerName.length() > 0) {
				organizerAsAttendee.setName(organizerName);
			}
			if (organizerEmail != null && organizerEmail.length() > 0) {
				organizerAsAttendee.setEmail(organizerEmail);
			}
			organizerAsAttendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ORGANIZER);
			organizerAsAttendee.setType(1);
			organizerAsAttendee.setStatus(3);
		}
	}

	/**
	 * Adds one attendee per tag 264 child, in stream order.
	 */
	private void parseAttendees(EasCalendarEvent event) throws IOException {
		while (nextTag(263) != 3) {
			switch (tag) {
			case 264:
				event.addAttendee(parseAttendee());
				break;
			default:
				skipTag();
			}
		}
	}

	/**
	 * Relationship is set after the loop, so every parsed attendee is marked as an attendee
	 * whatever tags it carried.
	 */
	private EasAttendee parseAttendee() throws IOException {
		EasAttendee attendee = new EasAttendee();

		while (nextTag(264) != 3) {
			switch (tag) {
			case 265:
				attendee.setEmail(getValue());
				break;
			case 266:
				attendee.setName(getValue());
				break;
			case 297:
				attendee.setStatus(getValueInt());
				break;
			case 298:
				int type;
				// Types 1 and 2 are kept, and any other value maps to 3; for example 7 becomes 3.
				switch (getValueInt()) {
				case 1:
					type = 1;
					break;
				case 2:
					type = 2;
					break;
				case 3:
				default:
					type = 3;
					break;
				}
				attendee.setType(type);
				break;
			default:
				skipTag();
			}
		}
		attendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ATTENDEE);
		return attendee;
	}

	/**
	 * Returns the last tag 1099 value inside tag 1098, or "" when there is none, with CRLF turned
	 * into LF: "a\r\nb" becomes "a\nb". serializeCalendarBody reverses this for versions below
	 * 12.0.
	 */
	private String bodyParser() throws IOException {
		String body = null;
		while (nextTag(1098) != 3) {
			switch (tag) {
			case 1099:
				body = getValue();
				break;
			default:
				skipTag();
			}
		}
		return body == null ? "" : body.replace("\r\n", "\n");
	}

	/**
	 * Each tag 271 value becomes one EasCategory in a HashSet, so whether duplicates merge depends
	 * on EasCategory's equality.
	 */
	private Set<EasCategory> categoriesParser() throws IOException {
		Set<EasCategory> categories = new HashSet<EasCategory>();
		while (nextTag(270) != 3) {
			switch (tag) {
			case 271:
				categories.add(new EasCategory(getValue()));
				break;
			default:
				skipTag();
			}
		}
		return categories;
	}

	private String recurrenceParser() throws IOException {
		// -1 and a null until mark parts whose tags did not appear; all eight values go to
		// rruleFromRecurrence as they are.
		int rtype = -1;
		int occurrences = -1;
		int interval = -1;
		int dow = -1;
		int dom = -1;
		int wom = -1;
		int moy = -1;
		String until = null;

		while (nextTag(283) != 3) {
			switch (tag) {
			case 284:
				rtype = getValueInt();
				break;
			case 285:
				until = getValue();
				break;
			case 286:
				occurrences = getValueInt();
				break;
			case 287:
				interval = getValueInt();
				break;
			case 288:
				dow = getValueInt();
				break;
			case 289:
				dom = getValueInt();
				break;
			case 290:
				wom = getValueInt();
				break;
			case 291:
				moy = getValueInt();
				break;
			default:
				skipTag();
			}
		}
		return CalendarUtilities.rruleFromRecurrence(rtype, occurrences, interval, dow, dom, wom, moy, until);
	}

	/**
	 * Reads the children of tag 6: tag 7 is an add result, 8 a change result, and anything else is
	 * skipped.
	 */
	@Override
	public void responsesParser(EasSyncResponse<EasCalendarEvent> syncResponce) throws EasException, IOException {
		Responses responses = syncResponce.getResponses();
		while (true) {
			if (nextTag(6) == 3) {
				break;
			} else if (tag == 7) {
				addResponsesParser(responses);
			} else if (tag == 8) {
				changeResponsesParser(responses);
			} else {
				skipTag();
			}
		}
	}

	/**
	 * Writes element 22 with new items first, then deletions, then changes; every start has a
	 * matching end, so the serializer's nesting stays balanced.
	 */
	@Override
	public void sendLocalChanges(Serializer s, ExchangeSyncContent<EasCalendarEvent> localChanges) throws IOException {
		s.start(22);
		// Send new Calendar items
		for (EasCalendarEvent syncItem : localChanges.getNewItems()) {
			// New items have no server id yet, so they are keyed by the client id that
			// addResponsesParser later reads back.
			s.start(7).data(12, syncItem.getClientId());
			sendEvent(s, syncItem);
			s.end();
		}

		// Send deleted Calendar items
		for (SyncItem syncItem : localChanges.getDeleted()) {
			// A deletion or change without a server id cannot be addressed, so it is logged and
			// left out instead of being sent.
			if (syncItem.getServerId() != null) {
				s.start(9).data(13, syncItem.getServerId()).end();
			} else {
				EasLogger.getDefaultLogger().e(TAG, "DELETE: ServerId is null for item " + syncItem);
			}
		}

		// Then, send changed
		for (EasCalendarEvent syncItem : localChanges.getChanged()) {
			if (syncItem.getServerId() != null) {
				s.start(8).data(13, syncItem.getServerId());
				sendEvent(s, syncItem);
				s.end();
			} else {
				EasLogger.getDefaultLogger().e(TAG, "CHANGE: ServerId is null for item " + syncItem);
			}
		}
		s.end(); // Commands
	}

	/**
	 * Order inside tag 29 is the event's fields, then attendees, then exceptions.
	 */
	private void sendEvent(Serializer s, EasCalendarEvent syncItem) throws IOException {
		s.start(29);
		doSendEvent(syncItem, s);
		sendAttendees(syncItem, s);
		sendExceptions(s, syncItem);
		s.end();
	}

	/**
	 * The tag 276 wrapper opens only on the first exception, so a null or empty list writes
	 * nothing, and exFirst tells whether a closing end is owed.
	 */
	private void sendExceptions(Serializer s, EasCalendarEvent syncItem) throws IOException {
		boolean exFirst = true;
		Iterable<EasCalendarException> exceptions = syncItem.getExceptions();
		if (exceptions != null) {
			for (EasCalendarException exception : exceptions) {
				if (exFirst) {
					s.start(276);
					exFirst = false;
				}
				s.start(275);
				doSendException(exception, s);
				s.end();
			}
		}
		if (exFirst == false) {
			s.end(); // EXCEPTIONS
		}
	}

	/**
	 * getStartTime is unboxed into a long, so the event must have a start time. The time zone
	 * falls back to the JVM default, and that same zone is used for the recurrence.
	 */
	private void doSendEvent(EasCalendarEvent syncItem, Serializer s) throws IOException {
		boolean exists = syncItem.getServerId() != null;
		TimeZone tz = syncItem.getUserTimeZone();
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		String timeZone = CalendarUtilities.timeZoneToTziString(tz);
		s.data(261, timeZone);

		// AllDayEvent
		serializeAllDayFlag(s, syncItem.getAllDayEvent());

		long startTime = syncItem.getStartTime();
		// The end defaults to one hour after the start: a start of 0 gives an end of 3,600,000 ms.
		long endTime = startTime + HOURS;
		if (syncItem.getEndTime() != null) {
			endTime = syncItem.getEndTime();
		}
		s.data(295, CalendarUtilities.millisToEasDateTime(startTime));
		s.data(274, CalendarUtilities.millisToEasDateTime(endTime));
		// Tag 273 is stamped with the current time on every send, not with the stored value.
		s.data(273, CalendarUtilities.millisToEasDateTime(System.currentTimeMillis()));

		// Subject
		serializeSubject(s, syncItem.getSubject());

		// Location
		serializeLocation(s, syncItem.getLocation());

		// sensitivity
		serializeSensitivity(s, syncItem.getSensitivity());

		// body
		serializeCalendarBody(s, syncItem.getDescription());

		// On protocol 2.5 the organizer goes out only for events without a server id; from 12.0 it
		// is sent every time. An empty name is still written, while an empty email is not.
		if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE || !exists) {// send organizer only for new events for exchange 2003
			// organizer name and email
			String organizerName = syncItem.getOrganizerName();
			if (organizerName != null) {
				s.data(282, organizerName);
			}

			String organizerEmail = syncItem.getOrganizerEmail();
			if (organizerEmail != null && organizerEmail.length() > 0) {
				s.data(281, organizerEmail);
			}
		}

		// recurrence
		String rrule = syncItem.getRecurrence();
		if (rrule != null) {
			// recurrenceFromRrule writes straight into s, using the start, end and zone computed
			// above.
			CalendarUtilities.recurrenceFromRrule(rrule, startTime, endTime, tz, s);
		}

		serializeCalendarCategories(s, syncItem);
		serializeReminder(s, syncItem.getReminder());

		String uid = syncItem.getUid();
		if (uid != null) {
			s.data(296, uid);
		}
		serializeBusyStatus(s, syncItem.getBusyStatus());
		serializeMeetingStatus(s, syncItem.getMeetingStatus());
	}

	/**
	 * Nothing is written for a null or empty collection, so no empty tag 270 element is sent.
	 */
	private void serializeCalendarCategories(Serializer s, EasCalendarEvent syncItem) throws IOException {
		Collection<EasCategory> category = syncItem.getCategories();
		if (category != null && category.size() > 0) {
			s.start(270);
			for (EasCategory item : syncItem.getCategories()) {
				s.data(271, item.getCategory());
			}
			s.end();
		}
	}

	/**
	 * Tags 277 and 278 are written for every exception; a deleted one stops there, since its other
	 * fields are not sent.
	 */
	private void doSendException(EasCalendarException syncItem, Serializer s) throws IOException {
		boolean isDeleted = serializeExceptionDeletedFlag(s, syncItem);

		serializeExceptionStartTime(s, syncItem);

		if (!isDeleted) { // if exception is not deleted send all other tags
			// AllDayEvent
			serializeAllDayFlag(s, syncItem.getAllDayEvent());

			serializeExceptionStartEndTime(s, syncItem);

			// Subject
			serializeSubject(s, syncItem.getSubject());

			// Location
			serializeLocation(s, syncItem.getLocation());

			// body
			String body = syncItem.getDescription();
			serializeCalendarBody(s, body);

			// Reminder
			serializeReminder(s, syncItem.getReminder());

			// Exceptions send sensitivity from their visibility, and only from 12.0 on, while
			// doSendEvent always sends sensitivity for the event.
			if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
				// sensitivity
				serializeSensitivity(s, syncItem.getVisibility());
			}
		}
	}

	private void serializeMeetingStatus(Serializer s, Integer meetingStatus) throws IOException {
		if (meetingStatus != null) {
			s.data(280, String.valueOf(meetingStatus));
		}
	}

	private void serializeBusyStatus(Serializer s, Integer busyStatus) throws IOException {
		// A missing busy status is sent as 2, so tag 269 is always present.
		if (busyStatus == null) {
			busyStatus = Integer.valueOf(2);
		}
		s.data(269, Integer.toString(busyStatus));
	}

	private void serializeReminder(Serializer s, Integer reminder) throws IOException {
		if (reminder != null) {
			s.data(292, String.valueOf(reminder));
		}
	}

	/**
	 * From 12.0 the body goes in tag 1098 with tag 1094 set to "1" and the text in tag 1099, which
	 * bodyParser reads. Below 12.0 it goes as tag 267 with bare LF turned into CRLF, and an empty
	 * body is sent as "\r\n".
	 */
	private void serializeCalendarBody(Serializer s, String body) throws IOException {
		if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
			s.start(1098);
			s.data(1094, "1");
			s.data(1099, body == null ? "" : body);
			s.end();
		} else {
			if (body == null || body.length() == 0) {
				body = "\r\n";
			} else {
				body = Utility.replaceBareLfWithCrlf(body);
			}
			s.data(267, body);
		}
	}

	/**
	 * Tag 293 is always written, with 0 when no value is set.
	 */
	private void serializeSensitivity(Serializer s, Integer sensitivity) throws IOException {
		if (sensitivity != null) {
			s.data(293, sensitivity.intValue());
		} else {
			s.data(293, 0);
		}
	}

	/**
	 * An empty or null subject is sent as "" from 12.0 and left out below it.
	 */
	private void serializeSubject(Serializer s, String title) throws IOException {
		if (title != null && title.length() > 0) {
			s.data(294, title);
		} else if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
			s.data(294, "");
		}
	}

	private void serializeLocation(Serializer s, String location) throws IOException {
		if (location != null && location.length() > 0) {
			// Below 12.0 bare LF in the location becomes CRLF, as for the 267 body.
			if (mProtocolVersion < SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
				location = Utility.replaceBareLfWithCrlf(location);
			}
			s.data(279, location);
		}
	}

	/**
	 * Writes nothing when the exception has no start time. Otherwise the end defaults to start
	 * plus one hour, and tag 273 gets the current time as in doSendEvent.
	 */
	private void serializeExceptionStartEndTime(Serializer s, EasCalendarException syncItem) throws IOException {
		if (syncItem.getStartTime() != null) {
			long exceStartTime = syncItem.getStartTime();
			long exceEndTime = exceStartTime + HOURS;
			if (syncItem.getEndTime() != null) {
				exceEndTime = syncItem.getEndTime();
			}
			s.data(295, CalendarUtilities.millisToEasDateTime(exceStartTime));
			s.data(274, CalendarUtilities.millisToEasDateTime(exceEndTime));
			s.data(273, CalendarUtilities.millisToEasDateTime(System.currentTimeMillis()));
		}
	}

	private boolean serializeAllDayFlag(Serializer s, Integer allDayValue) throws IOException {
		// Only the value 1 counts as all day; null, 0 or any other number is sent as "0".
		boolean isAllDay = Integer.valueOf(1).equals(allDayValue);
		s.data(262, isAllDay ? "1" : "0");
		return isAllDay;
	}

	/**
	 * Sends the original occurrence time read from tag 278, so the exception can be matched to its
	 * occurrence.
	 */
	private void serializeExceptionStartTime(Serializer s, EasCalendarException syncItem) throws IOException {
		Long originalTime = syncItem.getExceptionStartTime();
		if (originalTime != null) {
			s.data(278, CalendarUtilities.millisToEasDateTime(originalTime.longValue()));
		}
	}

	/**
	 * Either a deleted flag of 1 or an event status of 5 writes "1" to tag 277, and the returned
	 * flag makes doSendException skip the remaining fields.
	 */
	private boolean serializeExceptionDeletedFlag(Serializer s, EasCalendarException syncItem) throws IOException {
		boolean isDeleted = Integer.valueOf(1).equals(syncItem.getDeleted());
		boolean isCanceled = Integer.valueOf(5).equals(syncItem.getEventStatus());

		s.data(277, isDeleted || isCanceled ? "1" : "0");
		return isDeleted || isCanceled;
	}

	/**
	 * Each attendee is written as name, email, status and type inside tag 264, all wrapped in one
	 * tag 263.
	 */
	private void sendAttendees(EasCalendarEvent syncItem, Serializer s) throws IOException {
		Iterable<EasAttendee> attendees = syncItem.getAttendees();

		//Если ни одного участника, пропускаем
		if (attendees == null || (!attendees.iterator().hasNext())) {
			return;
		}

		s.start(263);
		for (EasAttendee attendee : attendees) {
			s.start(264);

			// Write out the name and email from the attendee object
			String attendeeEmail = attendee.getEmail();
			String attendeeName = attendee.getName();
			if (attendeeName == null || attendeeName.length() == 0) {
				attendeeName = attendeeEmail; // fall back to the email address
			}
			s.data(266, attendeeName);
			s.data(265, attendeeEmail);

			Integer status = attendee.getStatus();
			// Attendee status is sent only from 12.0 on.
			if (status != null && mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
				s.data(297, status.intValue());
			}

			Integer attendeeType = attendee.getType();
			if (attendeeType != null) {
				s.data(298, attendeeType.intValue());
			} else {
				// A missing type is sent as "1" from 12.0 on and left out below it.
				if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
					s.data(298, "1");
				}
			}
			s.end(); // ATTENDEE
		}
		s.end();
	}
}
