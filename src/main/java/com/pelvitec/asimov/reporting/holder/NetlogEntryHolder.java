/*
 * Serializes network-log report entries through the shared ReportEntryHolder machinery. The base
 * class's covertToBinary and convertToEntry call serializeSpecialField and readSpecialField here
 * for the four enum-valued keys, which travel as one code byte each. writeRecord instead lays out
 * a marshalled record of a date, six adaptive byte counts and six dictionary strings. getHeaders
 * and getIncludes give one entry per value in that same order.
 */
package com.pelvitec.asimov.reporting.holder;

import com.pelvitec.asimov.reporting.entry.NetlogReportEntry;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.entry.field.NetlogFieldTypes;
import com.pelvitec.asimov.reporting.entry.mapping.AsimovReportingEntityMapper;
import com.pelvitec.report.ReportMarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NetlogEntryHolder extends ReportEntryHolder {

	
	public static final String TAG = "NetlogEntryHolder";
	/**
	 * One entry per value appended in writeRecord, by position: 9 matches the date, 5 each
	 * adaptive count and 7 each dictionary string, so changing the record layout means changing
	 * this array to match.
	 */
	private static int[] netlogHeaders = new int[] { 9,
	5, 5,
	5, 5,
	5, 5,
	7, 7,
	7, 7,
	7, 7 };
	/**
	 * Thirteen flags, one per record value, all true.
	 */
	private static boolean[] netlogIncludes = new boolean[] { true,true,true,true,true,true,true,
		true,true,true,true,true,true};

	@Override
	protected void readSpecialField(int index, ReportEntry entry, DataInputStream in)
																	throws IOException {
		NetlogReportEntry netlogReportEntry = (NetlogReportEntry) entry;
		switch (index) {
		case NetlogFieldTypes.NETLOG_FIELD_APPLICATION_STATUS:
			// The code byte is used directly as an index into values(), so a byte outside the
			// enum's range, negative ones included, throws ArrayIndexOutOfBoundsException instead
			// of yielding a value.
			netlogReportEntry.setAppStatus(NetlogFieldTypes.ApplicationStatus.values()[in.readByte()]);
			break;

		case NetlogFieldTypes.NETLOG_FIELD_OPERATION:
			netlogReportEntry.setOperation(NetlogFieldTypes.Operation.values()[in.readByte()]);
			break;
		case NetlogFieldTypes.NETLOG_FIELD_PROTOCOL:
			netlogReportEntry.setProtocol(NetlogFieldTypes.Protocol.values()[in.readByte()]);
			break;
		case NetlogFieldTypes.NETLOG_FIELD_NETWORK_INTERFACE:
			netlogReportEntry.setNetworkInterface(NetlogFieldTypes.NetworkInterface.values()[in.readByte()]);
			break;
		// Other keys read nothing, so the stream position is left unchanged.
		default:

		}

	}

	@Override
	protected  void serializeSpecialField(int index, ReportEntry entry, DataOutputStream out)
																	throws IOException {
		NetlogReportEntry netlogReportEntry = (NetlogReportEntry) entry;
		switch (index) {
		case NetlogFieldTypes.NETLOG_FIELD_APPLICATION_STATUS:
			// Writes the low eight bits of the code, matching the single readByte in
			// readSpecialField; the enum getters must return non-null here or the call throws
			// NullPointerException.
			out.write(netlogReportEntry.getAppStatus().getNumber());
			break;

		case NetlogFieldTypes.NETLOG_FIELD_OPERATION:
			out.write(netlogReportEntry.getOperation().getNumber());
			break;
		case NetlogFieldTypes.NETLOG_FIELD_PROTOCOL:
			out.write(netlogReportEntry.getProtocol().getNumber());
			break;
		case NetlogFieldTypes.NETLOG_FIELD_NETWORK_INTERFACE:
			out.write(netlogReportEntry.getNetworkInterface().getNumber());
			break;
		default:

		}

	}

	@Override
	public ReportEntry createReportEntry() {

		return new NetlogReportEntry();
	}

	@Override
	public String getTransactionName() {
		return AsimovReportingEntityMapper.STRING_TRANSACTION_NETLOG;
	}

	@Override
	public ReportMarshaller.RecordWriter writeRecord(ReportEntry entry,ReportMarshaller marshaller)
																						throws IOException {
		// Any other entry kind yields null instead of a record.
		if (!(entry instanceof NetlogReportEntry))
			return null;

		NetlogReportEntry netlogReportEntry = (NetlogReportEntry) entry;

		ReportMarshaller.RecordWriter rt = marshaller.record();

		// Appends in the order the headers array describes; the enum fields go in as their labels,
		// not their codes, and a null enum field throws NullPointerException.
		rt.appendIncrementalDate(netlogReportEntry.getTimestamp())
				.appendAdaptive(netlogReportEntry.getClientBytesIn())
				.appendAdaptive(netlogReportEntry.getClientBytesOut())
				.appendAdaptive(netlogReportEntry.getServerBytesIn())
				.appendAdaptive(netlogReportEntry.getServerBytesOut())
				.appendAdaptive(netlogReportEntry.getCacheBytesIn())
				.appendAdaptive(netlogReportEntry.getCacheBytesOut())

				.appendDictionaryString(netlogReportEntry.getHostname())
				.appendDictionaryString(netlogReportEntry.getApplication())
				.appendDictionaryString(netlogReportEntry.getAppStatus().getStatus())
				.appendDictionaryString(netlogReportEntry.getOperation().getOperation())
				.appendDictionaryString(netlogReportEntry.getProtocol().getProtocol())
				.appendDictionaryString(netlogReportEntry.getNetworkInterface().getNetwork());

		return rt;
	}
	public int[] getHeaders() {
		return netlogHeaders;
	}
	public boolean[] getIncludes() {
		return netlogIncludes;
	}
}
