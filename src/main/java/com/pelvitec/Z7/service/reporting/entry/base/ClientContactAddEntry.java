/*
 * Report entry holding a status and two boolean flags, has_phone and has_email, each stored by
 * field index through put.
 */
package com.pelvitec.Z7.service.reporting.entry.base;

import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.entry.fields.BooleanReportField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportField;
import com.pelvitec.Z7.service.reporting.entry.fields.ReportStatusField;

public class ClientContactAddEntry extends FieldBasedReportEntry {

	/**
	 * These indices must equal the fields' positions in REPORT_FIELDS, because writeRecord and
	 * serialization pass each field its array position.
	 */
	private static final int FIELD_STATUS = 0;
	private static final int FIELD_HAS_PHONE = 1;
	private static final int FIELD_HAS_EMAIL = 2;

	private static final ReportField[] REPORT_FIELDS = new ReportField[] { new ReportStatusField(),
	                                                                      new BooleanReportField("has_phone"),
	                                                                      new BooleanReportField("has_email") };
	/**
	 * Three fields give four-slot header and include arrays, with slot 0 for the timestamp. All
	 * instances share these arrays.
	 */
	private static final int[] REPORT_HEADERS = FieldBasedReportEntry.initHeaders(REPORT_FIELDS);
	private static final boolean[] REPORT_INCLUDES = FieldBasedReportEntry.initIncludes(REPORT_FIELDS);

	public ClientContactAddEntry(byte type) {
		super(type, REPORT_FIELDS, REPORT_HEADERS, REPORT_INCLUDES);
	}

	@Override
	public FieldBasedReportEntry create() {
		return new ClientContactAddEntry(getEntryType());
	}

	public ClientContactAddEntry setStatus(ReportStatus status) {
		put(FIELD_STATUS, status);
		return this;
	}

	/**
	 * Setters return this so that several values can be chained onto one entry.
	 */
	public ClientContactAddEntry setHasEmail(boolean hasEmail) {
		put(FIELD_HAS_EMAIL, hasEmail);
		return this;
	}

	public ClientContactAddEntry setHasPhone(boolean hasPhone) {
		put(FIELD_HAS_PHONE, hasPhone);
		return this;
	}

}
