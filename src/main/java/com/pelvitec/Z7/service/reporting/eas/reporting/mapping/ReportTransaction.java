/*
 * Adapts a prototype FieldBasedReportEntry to the ReportEntryHolder interface. New entries come
 * from the prototype's create(), and the header and include arrays are the prototype's. Record
 * writing and per-field serialization are forwarded to the entry itself after a cast.
 */
package com.pelvitec.Z7.service.reporting.eas.reporting.mapping;

import com.pelvitec.Z7.service.reporting.entry.base.FieldBasedReportEntry;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.holder.ReportEntryHolder;
import com.pelvitec.report.ReportMarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReportTransaction extends ReportEntryHolder {

	private final FieldBasedReportEntry mTransactionType;
	private final String mTransactionName;

	public ReportTransaction(FieldBasedReportEntry type, String name) {
		mTransactionType = type;
		mTransactionName = name;
	}

	@Override
	public ReportEntry createReportEntry() {
		// Returns a fresh entry with the prototype's type byte rather than the prototype itself.
		return mTransactionType.create();
	}

	@Override
	public String getTransactionName() {
		return mTransactionName;
	}

	@Override
	public int[] getHeaders() {
		return mTransactionType.getHeaders();
	}

	@Override
	public boolean[] getIncludes() {
		return mTransactionType.getIncludes();
	}

	@Override
	public ReportMarshaller.RecordWriter writeRecord(ReportEntry entry,
			ReportMarshaller marshaller) throws IOException {
		// An entry that is not a FieldBasedReportEntry fails on the cast below with
		// ClassCastException. The writer is returned after the entry has appended its timestamp
		// and fields.
		ReportMarshaller.RecordWriter writer = marshaller.record();
		((FieldBasedReportEntry) entry).writeRecord(writer);
		return writer;
	}

	@Override
	protected void serializeSpecialField(int fieldId, ReportEntry entry,
			DataOutputStream out) throws IOException {
		((FieldBasedReportEntry) entry).serializeRecord(fieldId, out);
	}

	@Override
	protected void readSpecialField(int fieldId, ReportEntry entry,
			DataInputStream in) throws IOException {
		((FieldBasedReportEntry) entry).deserializeRecord(fieldId, in);
	}
}
