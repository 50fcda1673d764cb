/*
 * Records a power source event with its level, delta and interval as four int-keyed fields, all
 * given defaults by the constructor.
 */
package com.pelvitec.asimov.reporting.entry;

import com.pelvitec.asimov.reporting.entry.field.PowerSourceFieldTypes.Event;
import com.pelvitec.asimov.reporting.entry.mapping.AsimovReportingEntityMapper;

public class PowerSourceReportEntry extends ReportEntry {

	public static final int  POWER_SOURCE   = 1;
	public static final int  LEVEL          = 2;     // power level
	public static final int  DELTA          = 3;
	public static final int  INTERVAL       = 4;

	@Override
	public byte getEntryType() {
		return AsimovReportingEntityMapper.TRANSACTION_POWER_SOURCE;
	}

	public PowerSourceReportEntry() {
		setEvent(Event.UNKNOWN);
		setLevel(0);
		setDelta(0);
		setInterval(0);
	}

	/**
	 * The parameter is an Event, but it is stored under the POWER_SOURCE ID, 1.
	 */
	public final PowerSourceReportEntry setEvent(Event source) {
		put(POWER_SOURCE, source);
		return this;
	}

	public Event getEvent() {
		return (Event) get(POWER_SOURCE);
	}

	public final PowerSourceReportEntry setLevel(int level) {
		put(LEVEL, level);
		return this;
	}

	/**
	 * getLevel casts and unboxes the stored value, while getInterval and getDelta go through
	 * getInt with 0 as the default argument. The constructor stores all four fields either way.
	 */
	public int getLevel() {
		return (Integer) get(LEVEL);
	}
	public final PowerSourceReportEntry setInterval(int interval) {
		put(INTERVAL, interval);
		return this;
	}

	public int  getInterval() {
		return getInt(INTERVAL, 0);
	}

	public final PowerSourceReportEntry setDelta(int delta) {
		put(DELTA, delta);
		return this;
	}

	public int getDelta() {
		return getInt(DELTA, 0);
	}
}
