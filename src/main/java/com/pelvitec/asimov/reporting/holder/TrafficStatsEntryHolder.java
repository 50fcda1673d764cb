/*
 * Builds, reads, writes and encodes traffic statistics entries for the reporting layer by filling
 * in the hooks of ReportEntryHolder. The only special field, the traffic interface, is read as one
 * byte that indexes TrafficType.values() and is written as one byte from getNumber(). writeRecord
 * turns an entry into one marshaller record of four values inside a block named "traffic", whose
 * header and include arrays are served by getHeaders and getIncludes.
 */
package com.pelvitec.asimov.reporting.holder;

import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.entry.TrafficStatsReportEntry;
import com.pelvitec.asimov.reporting.entry.field.TrafficStatsFieldTypes;
import com.pelvitec.report.ReportMarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrafficStatsEntryHolder extends ReportEntryHolder {

	/**
	 * Four header values, one for each value that writeRecord appends per record;
	 * SevenTPReportProtocol passes them to startBlock together with the include flags.
	 */
	private static int trafficSourceHeaders[] = {
		9, 7, 5, 5
		};

	private static boolean trafficSourceIncludes[] = {
		true, true, true, true
		};
	
	@Override
	public ReportEntry createReportEntry() {
		return new TrafficStatsReportEntry();
	}


	@Override
	public int[] getHeaders() {
		return trafficSourceHeaders;
	}

	
	@Override
	public boolean[] getIncludes() {
		return trafficSourceIncludes;
	}
	
	
	@Override
	protected void readSpecialField(int key, ReportEntry entry, DataInputStream dis) throws IOException {
		TrafficStatsReportEntry trafficEntry = (TrafficStatsReportEntry) entry;
		
		switch(key) {
		case TrafficStatsFieldTypes.TRAFFIC_FIELD_INTERFACE:
			// The byte is used as a position in values(), so reading assumes the number written by
			// serializeSpecialField equals the enum position; a negative or too-large byte throws
			// ArrayIndexOutOfBoundsException.
			trafficEntry.setTrafficType(TrafficStatsFieldTypes.TrafficType.values()[dis.readByte()]);
			break;

		default:
			break;
		}
	}

	@Override
	protected void serializeSpecialField(int key, ReportEntry entry, DataOutputStream dos) throws IOException {
		TrafficStatsReportEntry trafficEntry = (TrafficStatsReportEntry) entry;
		
		switch(key) {
		case TrafficStatsFieldTypes.TRAFFIC_FIELD_INTERFACE:
			// DataOutputStream.write(int) keeps only the low 8 bits of the number.
			dos.write(trafficEntry.getTrafficType().getNumber());
			break;

		default:
			break;
		}
	}

	
	@Override
	public ReportMarshaller.RecordWriter writeRecord(ReportEntry entry, ReportMarshaller marshaller) throws IOException {
		// Stays null for any entry that is not a TrafficStatsReportEntry.
		ReportMarshaller.RecordWriter recordWriter = null;
		
		if(entry instanceof TrafficStatsReportEntry) {
			TrafficStatsReportEntry trafficEntry = (TrafficStatsReportEntry) entry;

			recordWriter = marshaller.record();
			// Column order is timestamp, traffic type name, bytes in, bytes out, matching the four
			// header entries.
			recordWriter.appendIncrementalDate(entry.getTimestamp())
					.appendDictionaryString(trafficEntry.getTrafficType().getType())
					.appendAdaptive(trafficEntry.getTotalIn()).appendAdaptive(trafficEntry.getTotalOut());
		}
		
		return recordWriter;
	}

	@Override
	public String getTransactionName() {
		return "traffic";
	}

}
