/*
 * Report entry with a single field, the meeting response, stored at slot 0 as a MeetingStatus
 * through setStatus.
 */
package com.pelvitec.Z7.service.reporting.entry.base;

import com.pelvitec.Z7.service.reporting.entry.fields.MeetingResponseField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportField;

public class MeetingResponseEntry extends FieldBasedReportEntry {

	private static final int FIELD_MEETING_STATUS = 0;

	private static final ReportField[] REPORT_FIELDS = new ReportField[] { new MeetingResponseField() };
	/**
	 * One field yields two-slot header and include arrays, with the timestamp first.
	 */
	private static final int[] REPORT_HEADERS = FieldBasedReportEntry.initHeaders(REPORT_FIELDS);
	private static final boolean[] REPORT_INCLUDES = FieldBasedReportEntry.initIncludes(REPORT_FIELDS);

	public MeetingResponseEntry(byte type) {
		super(type, REPORT_FIELDS, REPORT_HEADERS, REPORT_INCLUDES);
	}

	@Override
	public FieldBasedReportEntry create() {
		// Copies only the type byte, not any value put on this entry.
		return new MeetingResponseEntry(getEntryType());
	}

	public MeetingResponseEntry setStatus(MeetingStatus status) {
		put(FIELD_MEETING_STATUS, status);
		return this;
	}

}
