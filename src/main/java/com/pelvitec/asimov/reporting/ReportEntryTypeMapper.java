/*
 * Keeps one static, process-wide map from a byte entry type to its ReportEntryHolder. Adding under
 * an existing type replaces the old holder, and lookups or removals of an unknown type return
 * null.
 */
package com.pelvitec.asimov.reporting;

import com.pelvitec.asimov.reporting.holder.ReportEntryHolder;

import java.util.HashMap;
import java.util.Map;

public final class ReportEntryTypeMapper {

	private static Map<Byte, ReportEntryHolder> typeHolderSet = new HashMap<Byte, ReportEntryHolder>();

	public static void addHolder(ReportEntryHolder holder, byte transactionType) {
		typeHolderSet.put(transactionType, holder);
	}

	public static ReportEntryHolder removeHolder(byte type) {
		return typeHolderSet.remove(type);
	}

	public static ReportEntryHolder getHolder(byte type) {
		return typeHolderSet.get(type);
	}
}
