/*
 * Base for report entries whose values sit in numbered slots and are turned into records by an
 * ordered ReportField array. Subclasses pass shared static field, header and include arrays built
 * with initHeaders and initIncludes. writeRecord, serializeRecord and deserializeRecord all use a
 * field's array position as its slot number.
 */
package com.pelvitec.Z7.service.reporting.entry.base;

import com.pelvitec.Z7.service.reporting.entry.fields.ReportField;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.report.ReportMarshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class FieldBasedReportEntry extends ReportEntry {
	
	private final byte mTransactionType;
	private final ReportField[] mReportFields;
	private final int[] mHeaders;
	private final boolean[] mIncludes;
	
	public FieldBasedReportEntry(byte type, ReportField[] reportFields, 
			int[] headers, boolean[] includes) {
		mTransactionType = type;
		mReportFields = reportFields;
		mHeaders = headers;
		mIncludes = includes;
	}
	
	public abstract FieldBasedReportEntry create();
	
	/**
	 * Builds an array one longer than the field list. For two fields the result has three entries:
	 * slot 0 is fixed, and slots 1 and 2 hold each field's marshaller data type.
	 */
	protected static int[] initHeaders(ReportField[] reportFields) { 
		int reportFieldsSize = reportFields.length;
		int headerSize = reportFieldsSize + 1;
		int[] headers = new int[headerSize];
		// first column holds the incremental timestamp
		headers[0] = 9;
		for (int i=1; i<headerSize; i++) {
			headers[i] = reportFields[i-1].getMarshallerDataType();
		}
		
		return headers;
	}
	
	protected static boolean[] initIncludes(ReportField[] reportFields) {
		int reportFieldsSize = reportFields.length;
		int headerSize = reportFieldsSize + 1;
		boolean[] includes = new boolean[headerSize];
		// The timestamp column is always included; the other slots follow each field's isIncluded.
		includes[0] = true;
		for (int i=1; i<headerSize; i++) {
			includes[i] = reportFields[i-1].isIncluded();
		}
		
		return includes;
	}
	
	@Override
	public byte getEntryType() {
		return mTransactionType;
	}
	
	public void writeRecord(ReportMarshaller.RecordWriter writer) throws IOException {
		writer.appendIncrementalDate(getTimestamp());
		int fieldNum = 0;
		for (ReportField field : mReportFields) {
			// fieldNum counts from 0 in array order, matching the index constants that subclasses
			// use with put.
			field.writeRecord(writer, this, fieldNum++);
		}
	}
	
	public void serializeRecord(int fieldId, DataOutput out) throws IOException {
		// A fieldId outside the field array throws ArrayIndexOutOfBoundsException.
		mReportFields[fieldId].serialize(out, this, fieldId);
	}
	
	public void deserializeRecord(int fieldId, DataInput in) throws IOException {
		mReportFields[fieldId].deserialize(in, this, fieldId);
	}
	
	public int[] getHeaders() {
		return mHeaders;
	}
	
	public boolean[] getIncludes() {
		return mIncludes;
	}
	
	@Override
	public String toString() {
		return "FieldBasedReportEntry [mTransactionType=" + mTransactionType
				+ "\n" + super.toString();
	}
	
	
}
