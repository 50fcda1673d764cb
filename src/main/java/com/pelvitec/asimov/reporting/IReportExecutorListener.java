/*
 * Callbacks an executor uses to say whether a transfer succeeded or failed.
 */
package com.pelvitec.asimov.reporting;

public interface IReportExecutorListener {
	void executionSuccess();

	void executionFailed();
}
