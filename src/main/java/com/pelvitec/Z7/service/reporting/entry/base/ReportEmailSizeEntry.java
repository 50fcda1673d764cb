/*
 * Report entry with a status and a long size, written after the timestamp in that order.
 */
package com.pelvitec.Z7.service.reporting.entry.base;

import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.entry.fields.LongReportField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportStatusField;

public class ReportEmailSizeEntry extends FieldBasedReportEntry {

	/**
	 * Index constants must track REPORT_FIELDS positions, because serialization reads and writes
	 * by position.
	 */
	private static final int FIELD_STATUS = 0;
	private static final int FIELD_SIZE = 1;

	private static final ReportField[] REPORT_FIELDS = new ReportField[] { new ReportStatusField(),
	                                                                      new LongReportField("size") };
	/**
	 * Two fields give three-slot header and include arrays.
	 */
	private static final int[] REPORT_HEADERS = FieldBasedReportEntry.initHeaders(REPORT_FIELDS);
	private static final boolean[] REPORT_INCLUDES = FieldBasedReportEntry.initIncludes(REPORT_FIELDS);

	public ReportEmailSizeEntry(byte type) {
		super(type, REPORT_FIELDS, REPORT_HEADERS, REPORT_INCLUDES);
	}

	@Override
	public FieldBasedReportEntry create() {
		// Fresh instance with the same type byte, as used by ReportTransaction.createReportEntry.
		return new ReportEmailSizeEntry(getEntryType());
	}

	public ReportEmailSizeEntry setStatus(ReportStatus status) {
		put(FIELD_STATUS, status);
		return this;
	}

	/**
	 * Takes a long and puts it at slot 1, which the size field writes.
	 */
	public ReportEmailSizeEntry setSize(long size) {
		put(FIELD_SIZE, size);
		return this;
	}
}
