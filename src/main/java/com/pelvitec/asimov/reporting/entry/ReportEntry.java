/*
 * Base of all report entries: an int-keyed field map tagged with a byte entry type and two
 * creation times.
 */
package com.pelvitec.asimov.reporting.entry;

import com.pelvitec.util.IntArrayMap;

public abstract class ReportEntry extends IntArrayMap {

	/**
	 * Both times are taken once, when the object is built. The wall-clock millisecond value and
	 * the System.nanoTime value cannot be compared with each other.
	 */
	private long timestamp = System.currentTimeMillis();

	private long nanoTimestamp = System.nanoTime();

	public abstract byte getEntryType();

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final long getNanoTimestamp() {
		return nanoTimestamp;
	}

	public final void setNanoTimestamp(long nanoTimestamp) {
		this.nanoTimestamp = nanoTimestamp;
	}
}
