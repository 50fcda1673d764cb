/*
 * Holds the one-byte transaction codes and the transaction names for the report entry kinds, and
 * registers one holder per code with ReportEntryTypeMapper. init must run before
 * ReportEntryHolder.convertToEntry is used, because that method looks up the holder by the first
 * byte of the data and returns null when the lookup yields none.
 */
package com.pelvitec.asimov.reporting.entry.mapping;

import com.pelvitec.asimov.reporting.ReportEntryTypeMapper;
import com.pelvitec.asimov.reporting.holder.NetlogEntryHolder;
import com.pelvitec.asimov.reporting.holder.PowerSourceEntryHolder;
import com.pelvitec.asimov.reporting.holder.RadioStateEntryHolder;
import com.pelvitec.asimov.reporting.holder.TrafficStatsEntryHolder;

public final class AsimovReportingEntityMapper {

	/**
	 * Codes passed to ReportEntryTypeMapper.addHolder in init; convertToEntry reads one byte and
	 * looks up the holder with it.
	 */
	public static final byte TRANSACTION_NETLOG = 0x01;
	public static final byte TRANSACTION_RADIO_STATE = 0x02;
	public static final byte TRANSACTION_POWER_SOURCE = 0x03;
	public static final byte TRANSACTION_TRAFFIC_STATS = 0x04;
	public static final byte TRANSACTION_ASIMOV_CRITICAL = 0x05;

	/**
	 * Names returned by the holders' getTransactionName.
	 */
	public static final String STRING_TRANSACTION_NETLOG = "netlog";
	public static final String STRING_TRANSACTION_RADIO_STATE = "radio";
	public static final String STRING_TRANSACTION_POWER_SORUCE = "power"; 
	public static final String STRING_TRANSACTION_TRAFFIC_STATS = "traffic"; 
	
	public static void init() {

		ReportEntryTypeMapper.addHolder(new NetlogEntryHolder(), TRANSACTION_NETLOG);
		ReportEntryTypeMapper.addHolder(new RadioStateEntryHolder(), TRANSACTION_RADIO_STATE);
		ReportEntryTypeMapper.addHolder(new PowerSourceEntryHolder(), TRANSACTION_POWER_SOURCE);
		ReportEntryTypeMapper.addHolder(new TrafficStatsEntryHolder(), TRANSACTION_TRAFFIC_STATS);
	}
}
