/*
 * Shared contract: asks whether sending is allowed and registers listeners.
 */
package com.pelvitec.asimov.reporting.strategy;

public interface IReportingStrategy {
    public boolean isAllowToSend();
    public void addListener(IStrategyListener strategyListener);
}
