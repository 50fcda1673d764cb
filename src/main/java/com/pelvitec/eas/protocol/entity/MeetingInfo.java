/*
 * Holds only string constants naming meeting fields such as the UID, organizer email, start, end,
 * stamp, location and title; it has no instance state.
 */
package com.pelvitec.eas.protocol.entity;

public class MeetingInfo {

	public static final String MEETING_UID = "UID";
	public static final String MEETING_ORGANIZER_EMAIL = "ORGMAIL";
	public static final String MEETING_DTSTART = "DTSTART";
	public static final String MEETING_DTEND = "DTEND";
	public static final String MEETING_DTSTAMP = "DTSTAMP";
	public static final String MEETING_LOCATION = "LOC";
	public static final String MEETING_TITLE = "TITLE";

}
