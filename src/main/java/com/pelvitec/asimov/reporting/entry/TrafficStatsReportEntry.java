/*
 * Records inbound and outbound traffic totals for one traffic type, with the totals kept as long
 * values.
 */
package com.pelvitec.asimov.reporting.entry;

import com.pelvitec.asimov.reporting.entry.field.TrafficStatsFieldTypes.TrafficType;
import com.pelvitec.asimov.reporting.entry.mapping.AsimovReportingEntityMapper;

public class TrafficStatsReportEntry extends ReportEntry {

	public static final int TRAFFIC_TYPE    = 1;
	public static final int TOTAL_IN        = 2;
	public static final int TOTAL_OUT       = 3;

	@Override
	public byte getEntryType() {
		return AsimovReportingEntityMapper.TRANSACTION_TRAFFIC_STATS;
	}

	public TrafficStatsReportEntry() {
		setTrafficType(TrafficType.TOTAL);
		setTotalIn(0);
		setTotalOut(0);
	}

	/**
	 * The interf argument becomes the traffic type, and in and out are stored as the two totals as
	 * given, with no check on their sign.
	 */
	public TrafficStatsReportEntry(TrafficType interf, long in, long out) {
		setTrafficType(interf);
		setTotalIn(in);
		setTotalOut(out);
	}

	public TrafficType getTrafficType() {
		return (TrafficType)get(TRAFFIC_TYPE);
	}

	public final TrafficStatsReportEntry setTrafficType(TrafficType state) {
		put(TRAFFIC_TYPE, state);
		return this;
	}

	/**
	 * The cast is to Long, not Integer, matching the long parameter of setTotalIn. The default
	 * constructor's setTotalIn(0) widens 0 to long before storing it, so the getter also works on
	 * a fresh entry.
	 */
	public long getTotalIn() {
		return (Long)get(TOTAL_IN);
	}

	public final TrafficStatsReportEntry setTotalIn(long value) {
		put(TOTAL_IN, value);
		return this;
	}


	public long getTotalOut() {
		return (Long)get(TOTAL_OUT);
	}

	public final TrafficStatsReportEntry setTotalOut(long value) {
		put(TOTAL_OUT, value);
		return this;
	}
}
