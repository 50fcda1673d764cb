/*
 * Serializes power-source report entries. The base class's binary conversion calls
 * serializeSpecialField and readSpecialField here for the source event, stored as one code byte.
 * writeRecord emits a marshalled record of date, event label, level, delta and interval.
 * getHeaders and getIncludes describe that five-value record position by position.
 */
package com.pelvitec.asimov.reporting.holder;

import com.pelvitec.asimov.reporting.entry.PowerSourceReportEntry;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.entry.field.PowerSourceFieldTypes;
import com.pelvitec.asimov.reporting.entry.mapping.AsimovReportingEntityMapper;
import com.pelvitec.report.ReportMarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PowerSourceEntryHolder extends ReportEntryHolder {

	/**
	 * By position: 9 for the date, 7 for the event dictionary string and 5 for each of the three
	 * adaptive values.
	 */
	private static int[] powerSourceHeaders = new int[] { 9,
			7, 5,
			5, 5};
	private static boolean[] powerSourceIncludes = new boolean[] { true,true,true,true,true};

	@Override
	public ReportEntry createReportEntry() {
		
		return new PowerSourceReportEntry();
	}

	@Override
	public String getTransactionName() {
		return AsimovReportingEntityMapper.STRING_TRANSACTION_POWER_SORUCE;
	}

	@Override
	public ReportMarshaller.RecordWriter writeRecord(ReportEntry entry, ReportMarshaller marshaller)
			throws IOException {
		// Stays null for entries that are not PowerSourceReportEntry, and the caller receives that
		// null as the result.
		ReportMarshaller.RecordWriter rt = null;
		if (entry instanceof PowerSourceReportEntry) {
			PowerSourceReportEntry powerReportEntry = (PowerSourceReportEntry)entry;
			
			rt = marshaller.record();
			rt.appendIncrementalDate(powerReportEntry.getTimestamp())
				.appendDictionaryString(powerReportEntry.getEvent().getEvent())
				.appendAdaptive(powerReportEntry.getLevel())
				.appendAdaptive(powerReportEntry.getDelta())
				.appendAdaptive(powerReportEntry.getInterval());
		}
		
		return rt;
	}
	public int[] getHeaders() {
		return powerSourceHeaders;
	}
	public boolean[] getIncludes() {
		return powerSourceIncludes;
	}

	@Override
	protected  void serializeSpecialField(int index, ReportEntry entry, DataOutputStream out) throws IOException {
		PowerSourceReportEntry powerSourceReportEntry = (PowerSourceReportEntry)entry;
		switch (index) {
		case PowerSourceFieldTypes.POWER_FIELD_SOURCE :
			// Only the source key is special; its one code byte is what readSpecialField reads
			// back with readByte.
			out.write(powerSourceReportEntry.getEvent().getNumber());
				break;
		default:
		
		}
	}
	@Override
	protected  void readSpecialField(int index, ReportEntry entry, DataInputStream in) throws IOException {
		PowerSourceReportEntry powerSourceReportEntry = (PowerSourceReportEntry)entry;
		switch (index) {
		case PowerSourceFieldTypes.POWER_FIELD_SOURCE :
			// Example: a byte 2 decodes to values()[2], TO_BATTERY; bytes outside 0 to 4 throw
			// ArrayIndexOutOfBoundsException.
			powerSourceReportEntry.setEvent(PowerSourceFieldTypes.Event.values()[in.readByte()]);
				break;
		default:
		
		}
		
	}
	
}
