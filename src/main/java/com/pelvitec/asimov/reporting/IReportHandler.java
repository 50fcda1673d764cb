/*
 * Receives report entries one at a time and can be told to flush them.
 */
package com.pelvitec.asimov.reporting;

import com.pelvitec.asimov.reporting.entry.ReportEntry;

public interface IReportHandler {

	void reportEntry(ReportEntry entry);

	void flush();
}
