/*
 * Meeting responses, each with a report string and an integer code from 3 to 5.
 */
package com.pelvitec.Z7.service.reporting.entry.base;

public enum MeetingStatus {
	
	ACCEPT("accept", 3),
	DECLINE("decline", 4),
	TENTATIVE("tentative", 5);
	
	private final String mReportString;
	private final int mValue;
	
	private MeetingStatus(String reportString, int value) {
		mReportString = reportString;
		mValue = value;
	}
	
	public String getReportString() {
		return mReportString;
	}
	
	public int getValue() {
		return mValue;
	}
	
	/**
	 * Maps an integer code back to its constant; for example, 4 gives DECLINE. Any code other than
	 * 3, 4 or 5 returns null.
	 */
	public static MeetingStatus valueOf(int meetingStatus) {
		MeetingStatus val = null;
		switch(meetingStatus) {
		case 3:
			val = ACCEPT;
			break;
		case 4:
			val = DECLINE;
			break;
		case 5:
			val = TENTATIVE;
			break;
		}
		
		return val;
	}
}
