/*
 * Reports contact events as entries while reporting is enabled. The six client and server add,
 * change and delete reports come from StatusReportHelper, which maps each event to its contact
 * transaction through getTransactionType and logs it under getLogTag. This class adds a remote
 * search report and a client add that also carries whether the contact has an email and a phone.
 */
package com.pelvitec.Z7.service.reporting.eas.reporting;

import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.mapping.TransactionType;
import com.pelvitec.Z7.service.reporting.entry.base.ClientContactAddEntry;
import com.pelvitec.Z7.service.reporting.entry.base.ReportStatusEntry;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.IReportHandler;

public class ContactReportHelper extends StatusReportHelper {

    private static final String TAG = "ContactReportHelper";
    public ContactReportHelper(IReportHandler reportHandler) {
        super(reportHandler);
    }

    public void remoteContactSearch(ReportStatus status) {
        if (isReportingEnabled()) {
            Z7Logger.d(TAG, "report remoteContactSearch. status=" + status);
            addReportEntry(new ReportStatusEntry(TransactionType.CONTACT_REMOTE_SEARCH.getEntryType())
                    .setStatus(status));
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Uses the same CONTACT_CLIENT_ADDS entry type as the inherited clientAdd, but writes a
     * ClientContactAddEntry carrying the email and phone flags.
     */
    public void clientAddContact(ReportStatus status, boolean hasEmail,
            boolean hasPhone) {
        if (isReportingEnabled()) {
            Z7Logger.d(TAG, "report clientContactAdd. status=" + status);
            ClientContactAddEntry entry = new ClientContactAddEntry(
                    TransactionType.CONTACT_CLIENT_ADDS.getEntryType());
            entry.setStatus(status).setHasEmail(hasEmail).setHasPhone(hasPhone);
            addReportEntry(entry);
        }
    }

    @Override
    protected TransactionType getTransactionType(EventType eventType) {
        // Each EventType maps to its contact transaction here, so the inherited status reports are
        // written with contact entry types.
        return eventType.getContactTransaction();
    }
}
