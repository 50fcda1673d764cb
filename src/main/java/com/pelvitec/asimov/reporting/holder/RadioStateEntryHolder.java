/*
 * Serializes radio-state report entries. The state field travels as one code byte through the
 * special-field hooks of ReportEntryHolder. writeRecord emits a three-value marshalled record: the
 * date, the state label as a dictionary string and the previous state time as an adaptive value.
 * getHeaders and getIncludes describe that record in the same order.
 */
package com.pelvitec.asimov.reporting.holder;

import com.pelvitec.asimov.reporting.entry.RadioStateReportEntry;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.entry.field.RadioStateFieldTypes;
import com.pelvitec.asimov.reporting.entry.mapping.AsimovReportingEntityMapper;
import com.pelvitec.report.ReportMarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RadioStateEntryHolder extends ReportEntryHolder {

	/**
	 * By position: 9 for the date, 7 for the state string and 5 for the previous-state time.
	 */
	private static int[] radioStateHeaders = new int[] { 9,
			7, 5 };
	private static boolean[] radioStateIncludes = new boolean[] { true,true,true };

	@Override
	public ReportEntry createReportEntry() {
		
		return new RadioStateReportEntry();
	}

	@Override
	public String getTransactionName() {
		return AsimovReportingEntityMapper.STRING_TRANSACTION_RADIO_STATE;
	}

	@Override
	public ReportMarshaller.RecordWriter writeRecord(ReportEntry entry, ReportMarshaller marshaller)
			throws IOException {
		// Returned as null when the entry is not a RadioStateReportEntry.
		ReportMarshaller.RecordWriter rt = null;
		if (entry instanceof RadioStateReportEntry) {
			RadioStateReportEntry reportEntry = (RadioStateReportEntry)entry;
			
			rt = marshaller.record();
			rt.appendIncrementalDate(reportEntry.getTimestamp())
				.appendDictionaryString(reportEntry.getState().getState())
				.appendAdaptive(reportEntry.getPreviousStateTime());
		}
		
		return rt;
	}
	
	public int[] getHeaders() {
		return radioStateHeaders;
	}
	
	public boolean[] getIncludes() {
		return radioStateIncludes;
	}

	@Override
	protected  void serializeSpecialField(int index, ReportEntry entry, DataOutputStream out) throws IOException {
		RadioStateReportEntry reportEntry = (RadioStateReportEntry)entry;
		
		switch (index) {
		case RadioStateFieldTypes.RADIO_FIELD_STATE :
			// Only the state key is special here; the code byte written is read back by
			// readSpecialField with readByte and used as an index into RadioState.values().
			out.write(reportEntry.getState().getNumber());
				break;
		default:
		
		}
	}

	@Override
	protected  void readSpecialField(int index, ReportEntry entry, DataInputStream in) throws IOException {
		RadioStateReportEntry reportEntry = (RadioStateReportEntry)entry;
		
		switch (index) {
		case RadioStateFieldTypes.RADIO_FIELD_STATE :
			reportEntry.setState(RadioStateFieldTypes.RadioState.values()[in.readByte()]);
				break;
		default:
		
		}
	}
}
