/*
 * Builds one email, one contact and one calendar report helper over the same report handler at
 * construction. The create methods return those same instances on every call rather than new ones.
 */
package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.service.reporting.eas.reporting.CalendarReportHelper;
import com.pelvitec.Z7.service.reporting.eas.reporting.ContactReportHelper;
import com.pelvitec.Z7.service.reporting.eas.reporting.EmailReportHelper;
import com.pelvitec.asimov.reporting.IReportHandler;

public class ReportFactory {

    private final EmailReportHelper mEmailReportHelper;
    private final ContactReportHelper mContactReportHelper;
    private final CalendarReportHelper mCalendarReportHelper;

    public ReportFactory(IReportHandler reportHandler) {
        mEmailReportHelper = new EmailReportHelper(reportHandler);
        mContactReportHelper = new ContactReportHelper(reportHandler);
        mCalendarReportHelper = new CalendarReportHelper(reportHandler);
    }

    /**
     * Repeated calls return one shared helper, so all callers write through one helper and one
     * handler.
     */
    public EmailReportHelper createEmailReport() {
        return mEmailReportHelper;
    }

    public ContactReportHelper createContactReport() {
        return mContactReportHelper;
    }

    public CalendarReportHelper createCalendarReport() {
        return mCalendarReportHelper;
    }
    
}
