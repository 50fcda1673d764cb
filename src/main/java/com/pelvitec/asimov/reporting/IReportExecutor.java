/*
 * Runs a report transfer from a provider over a protocol and tells a listener how it ended.
 */
package com.pelvitec.asimov.reporting;

import com.pelvitec.asimov.reporting.protocol.IReportProtocol;

public interface IReportExecutor {

	boolean isActiveExecution();

	void startTransfer(IReportProtocol protocol, IReportProvider provider, IReportExecutorListener listener);
}
