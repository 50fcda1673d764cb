/*
 * Reporting strategy that can also connect and report its connection state.
 */
package com.pelvitec.asimov.reporting.strategy;

public interface IConnectionStrategy extends IReportingStrategy {
    public void connect();
    public boolean isConnected();
}
