/*
 * Two-valued outcome of a report: OK or FAIL.
 */
package com.pelvitec.Z7.service.reporting;

public enum ReportStatus {
    OK, FAIL
}
