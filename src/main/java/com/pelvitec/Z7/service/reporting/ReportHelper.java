package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.IReportHandler;
import com.pelvitec.asimov.reporting.entry.ReportEntry;

/** 
 * provide ability to reporting data
 */

public class ReportHelper {

    private static final String TAG = "ReportHelper";
    private IReportHandler mReportHandler;

    public ReportHelper(IReportHandler reportHandler) {
        mReportHandler = reportHandler;
    }

    /**
     * Check is reporting enabled
     * @return true if reporting is enabled, otherwise false
     */
    protected final boolean isReportingEnabled() {
        // A null handler switches reporting off.
        return mReportHandler != null;
    }

    /**
     * Has no null check of its own, so callers must test isReportingEnabled first.
     */
    protected void addReportEntry(ReportEntry entry) {
        Z7Logger.d(TAG, "addReportEntry " + entry);
        mReportHandler.reportEntry(entry);
    }

    public void sendReport() {
        if(isReportingEnabled())
            mReportHandler.flush();
    }
}
