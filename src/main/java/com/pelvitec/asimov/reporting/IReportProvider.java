package com.pelvitec.asimov.reporting;

import com.pelvitec.asimov.reporting.entry.ReportEntry;

/**
 * When a provider also implements IReportingStrategy, ReportingAgent registers it as a strategy
 * and listens to it.
 */
public interface IReportProvider {

	/**
	 * Method should return ReportEntry stored in provider. 
	 * If provider contains no items it should return null
	 * 
	 * @return ReportEntry item or null
	 */
	ReportEntry getNext();
	
	/**
	 * Method should return number of entries currently stored in provider
	 * 
	 * @return number of stored items 
	 */
	int getEntryCount();
	
	/**
	 * Method should remove amount of saved entries and reset all counters or indexes
	 * with reference to stored data
	 * 
	 * @param submitted reported entries
	 */
	int removeEntries(Object submitted);
	
	/**
	 * Part of the provider contract; ReportingAgent never calls this itself.
	 */
	void resetState();
}
