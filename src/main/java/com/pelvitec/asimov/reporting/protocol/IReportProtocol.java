package com.pelvitec.asimov.reporting.protocol;

import com.pelvitec.asimov.reporting.entry.ReportEntry;

import java.io.OutputStream;
import java.util.Map;

/**
 * Protocol to send reporting data.
 *
 * After protocol creation the start method should be called. After that
 * client can call addEntry until it returns false. After that either client calls
 * finish and creates a new protocol instance or resetState and uses this instance
 */
public interface IReportProtocol {

	/**
	 * Start report data stream
	 * @param outputStream
	 * @return true if started successful
	 */
	public boolean start(OutputStream outputStream);

	/**
	 * Add entry to transport
	 * @param entry
	 * @return true if added. False means that buffer full. At this point client is allowed to finish & execute
	 */
	public boolean addEntry(ReportEntry entry);

	/**
	 * Finish marshaling process
	 * @return true if success
	 */
	public boolean finish();

	/**
	 * Send the report data to the NOC
	 * @return true if the data was handed over to the transport
	 */
	public boolean executeTransfer(Map<String, Object> transferParameters);

	/**
	 * Reset protocol state to start it again
	 */
	public void resetState();
	
	/**
	 * Listeners hear the server's answer later. A true from executeTransfer only means the data
	 * was handed to the transport.
	 */
	public void addListener(IProtocolListener protocolListener);
}
