package com.pelvitec.asimov.reporting.strategy;

/**
 * Each callback receives the strategy that raised it.
 */
public interface IStrategyListener {
    public void triggerChanged(IReportingStrategy strategy);
    /**
     * For a strategy that returns isAllowToSend==false and after a successful connect
     * should return isAllowToSend==true.
     */
    public void forceConnectionUp(IReportingStrategy strategy);
}
