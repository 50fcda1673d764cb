/*
 * Report entry holding only a status; 20 of the 27 TransactionType constants use this field
 * layout.
 */
package com.pelvitec.Z7.service.reporting.entry.base;

import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportStatusField;

public class ReportStatusEntry extends FieldBasedReportEntry {

	private static final int FIELD_STATUS = 0;

	/**
	 * One field gives two-slot header and include arrays, with slot 0 for the timestamp.
	 */
	private static final ReportField[] REPORT_FIELDS = new ReportField[] { new ReportStatusField() };
	private static final int[] REPORT_HEADERS = FieldBasedReportEntry.initHeaders(REPORT_FIELDS);
	private static final boolean[] REPORT_INCLUDES = FieldBasedReportEntry.initIncludes(REPORT_FIELDS);

	public ReportStatusEntry(byte type) {
		super(type, REPORT_FIELDS, REPORT_HEADERS, REPORT_INCLUDES);
	}

	@Override
	public FieldBasedReportEntry create() {
		return new ReportStatusEntry(getEntryType());
	}

	/**
	 * Puts the status at slot 0 and returns this for chaining.
	 */
	public ReportStatusEntry setStatus(ReportStatus status) {
		put(FIELD_STATUS, status);
		return this;
	}

}
