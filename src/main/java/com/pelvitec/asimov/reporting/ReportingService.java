/*
 * Fans each report entry out to every registered handler. Handlers sit in a set, so adding the
 * same one twice returns false. Every method locks on the service, so the set cannot change
 * through these methods during a fan-out.
 */
package com.pelvitec.asimov.reporting;

import com.pelvitec.asimov.reporting.entry.ReportEntry;

import java.util.HashSet;
import java.util.Set;

public class ReportingService {

	private Set<IReportHandler> handlersList = new HashSet<IReportHandler>();

	public synchronized boolean addReportEntry(ReportEntry entry) {
		boolean result = false;
		// A null entry reaches no handler and returns false. Any other entry returns true, even
		// when no handler is registered.
		if (entry != null) {
			for (IReportHandler handler : handlersList) {
				handler.reportEntry(entry);
			}
			result = true;
		}
		return result;
	}

	public synchronized boolean addReportEntryAndFlush(ReportEntry entry) {
		boolean result = false;
		if (entry != null) {
			for (IReportHandler handler : handlersList) {
				handler.reportEntry(entry);
				handler.flush();
			}
			result = true;
		}	
		return result;
	}
	
	public synchronized boolean addHandler(IReportHandler handler) {
		return handler != null ? handlersList.add(handler) : false;
	}

	public synchronized boolean removeHandler(IReportHandler handler) {
		return handler != null ? handlersList.remove(handler) : false;
	}
}
