/*
 * Report entry carrying a status, a file-type string and a long size, set by chainable setters
 * that put each value at its field's index.
 */
package com.pelvitec.Z7.service.reporting.entry.base;

import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.entry.fields.LongReportField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportStatusField;
import com.pelvitec.Z7.service.reporting.entry.fields.StringReportField;

public class ReportAttachmentEntry extends FieldBasedReportEntry {

	/**
	 * Indices match REPORT_FIELDS order: status 0, type 1, size 2. This is also the order in which
	 * writeRecord emits them after the timestamp.
	 */
	private static final int FIELD_STATUS = 0;
	private static final int FIELD_FILE_EXTENSION = 1;
	private static final int FIELD_SIZE = 2;

	private static final ReportField[] REPORT_FIELDS = new ReportField[] { new ReportStatusField(),
	                                                                      new StringReportField("type"),
	                                                                      new LongReportField("size") };
	/**
	 * Three fields give four-slot header and include arrays shared by every instance.
	 */
	private static final int[] REPORT_HEADERS = FieldBasedReportEntry.initHeaders(REPORT_FIELDS);
	private static final boolean[] REPORT_INCLUDES = FieldBasedReportEntry.initIncludes(REPORT_FIELDS);

	public ReportAttachmentEntry(byte type) {
		super(type, REPORT_FIELDS, REPORT_HEADERS, REPORT_INCLUDES);
	}

	@Override
	public FieldBasedReportEntry create() {
		return new ReportAttachmentEntry(getEntryType());
	}

	public ReportAttachmentEntry setStatus(ReportStatus status) {
		put(FIELD_STATUS, status);
		return this;
	}

	/**
	 * Stored under the field named type; the parameter is the file extension.
	 */
	public ReportAttachmentEntry setType(String fileExt) {
		put(FIELD_FILE_EXTENSION, fileExt);
		return this;
	}

	public ReportAttachmentEntry setSize(long size) {
		put(FIELD_SIZE, size);
		return this;
	}
}
