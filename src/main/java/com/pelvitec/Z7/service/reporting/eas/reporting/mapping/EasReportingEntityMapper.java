/*
 * Registers one ReportTransaction holder per TransactionType constant with ReportEntryTypeMapper,
 * keyed by that constant's entry type byte.
 */
package com.pelvitec.Z7.service.reporting.eas.reporting.mapping;

import com.pelvitec.asimov.reporting.ReportEntryTypeMapper;

public class EasReportingEntityMapper {
	
	private static boolean sInitialized = false;
	
	public static void init() {
		if (!sInitialized) {
			for (TransactionType type : TransactionType.values()) {
				ReportEntryTypeMapper.addHolder(new ReportTransaction(type.getEntry(), type.getName()), 
						type.getEntryType());
			}
			// Set after the loop, so later calls skip registration.
			sInitialized = true;
		}
	}

}
