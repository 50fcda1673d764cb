/*
 * Records a radio state and, optionally, how long the previous state lasted, as int-keyed fields.
 */
package com.pelvitec.asimov.reporting.entry;

import com.pelvitec.asimov.reporting.entry.field.RadioStateFieldTypes.RadioState;
import com.pelvitec.asimov.reporting.entry.mapping.AsimovReportingEntityMapper;

public class RadioStateReportEntry extends ReportEntry {

	public static final int RADIO_STATE          = 1;
	public static final int PREVIOUS_STATE_TIME  = 2;

	@Override
	public byte getEntryType() {
		return AsimovReportingEntityMapper.TRANSACTION_RADIO_STATE;
	}

	/**
	 * Stores STATE_UNKNOWN. Neither constructor stores PREVIOUS_STATE_TIME, which
	 * getPreviousStateTime reads through getInt with 0 as the default argument.
	 */
	public RadioStateReportEntry() {
		setState(RadioState.STATE_UNKNOWN);
	}

	public RadioStateReportEntry(RadioState state) {
		setState(state);
	}

	public RadioState getState() {
		return (RadioState)get(RADIO_STATE);
	}

	public final RadioStateReportEntry setState(RadioState state) {
		put(RADIO_STATE, state);
		return this;
	}

	public int getPreviousStateTime() {
		return getInt(PREVIOUS_STATE_TIME, 0);
	}

	/**
	 * Returns this for chaining, as in new RadioStateReportEntry(state).setPreviousStateTime(30).
	 */
	public final RadioStateReportEntry setPreviousStateTime(int time) {
		put(PREVIOUS_STATE_TIME, time);
		return this;
	}
}
