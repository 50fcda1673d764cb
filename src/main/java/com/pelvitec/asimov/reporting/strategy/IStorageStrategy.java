/*
 * Storage-related strategy subtype adding nothing to IReportingStrategy.
 */
package com.pelvitec.asimov.reporting.strategy;

public interface IStorageStrategy extends IReportingStrategy {
}
