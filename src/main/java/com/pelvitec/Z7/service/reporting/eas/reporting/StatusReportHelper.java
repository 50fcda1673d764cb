package com.pelvitec.Z7.service.reporting.eas.reporting;

import com.pelvitec.Z7.service.reporting.ReportHelper;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.mapping.TransactionType;
import com.pelvitec.Z7.service.reporting.entry.base.ReportStatusEntry;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.IReportHandler;

/**
 * Base for contact and calendar status reporting. The six public methods share statusReport, and
 * each subclass picks its transaction type and log tag.
 */
public abstract class StatusReportHelper extends ReportHelper {

    public StatusReportHelper(IReportHandler reportHandler) {
        super(reportHandler);
    }

    abstract protected String getLogTag();

    /**
     * Chooses which half of the EventType pair this helper reports.
     */
    abstract protected TransactionType getTransactionType(EventType eventType);

    /**
     * Each event pairs a contact transaction with a calendar one. A new constant needs both, or
     * one helper would report the wrong type.
     */
    protected enum EventType {
        CLIENT_ADDS(TransactionType.CONTACT_CLIENT_ADDS,
                TransactionType.CALENDAR_CLIENT_MEETING_ADDS),
        CLIENT_CHANGES(TransactionType.CONTACT_CLIENT_CHANGES,
                TransactionType.CALENDAR_CLIENT_MEETING_CHANGES),
        CLIENT_DELETES(TransactionType.CONTACT_CLIENT_DELETES,
                TransactionType.CALENDAR_CLIENT_MEETING_DELETES), SERVER_ADDS(
                TransactionType.CONTACT_SERVER_ADDS,
                TransactionType.CALENDAR_SERVER_MEETING_ADDS), SERVER_CHANGES(
                TransactionType.CONTACT_SERVER_CHANGES,
                TransactionType.CALENDAR_SERVER_MEETING_CHANGES), SERVER_DELETES(
                TransactionType.CONTACT_SERVER_DELETES,
                TransactionType.CALENDAR_SERVER_MEETING_DELETES);

        private final TransactionType mContactTransaction;
        private final TransactionType mCalendarTransaction;

        EventType(TransactionType contactTransaction,
                TransactionType calendarTransaction) {
            mContactTransaction = contactTransaction;
            mCalendarTransaction = calendarTransaction;
        }

        public TransactionType getContactTransaction() {
            return this.mContactTransaction;
        }

        public TransactionType getCalendarTransaction() {
            return this.mCalendarTransaction;
        }
    }

    /**
     * Skipped entirely while reporting is off. Otherwise it logs under the subclass tag and adds a
     * plain status entry.
     */
    protected void statusReport(TransactionType type,
            ReportStatus status) {
        if (isReportingEnabled()) {
            Z7Logger.d(getLogTag(), "report " + type + ". status=" + status);
            addReportEntry(new ReportStatusEntry(
                    type.getEntryType()).setStatus(status));
        }
    }

    /**
     * Call to report when a client add status is reported by the device
     * 
     * @param status
     * @see ReportStatus
     */
    public void clientAdd(ReportStatus status) {
        // For example, ContactReportHelper reports CONTACT_CLIENT_ADDS here, and
        // CalendarReportHelper reports CALENDAR_CLIENT_MEETING_ADDS.
        statusReport(getTransactionType(EventType.CLIENT_ADDS), status);
    }

    /**
     * Call to report when a client change status is reported by the device
     * 
     * @param status
     * @see ReportStatus
     */
    public void clientChange(ReportStatus status) {
        statusReport(getTransactionType(EventType.CLIENT_CHANGES), status);
    }

    /**
     * Call to report when a client delete status is reported by the device
     * 
     * @param status
     * @see ReportStatus
     */
    public void clientDelete(ReportStatus status) {
        statusReport(getTransactionType(EventType.CLIENT_DELETES), status);
    }

    /**
     * Call to report when a server add remote operation status is reported
     * 
     * @param status
     * @see ReportStatus
     */
    public void serverAdd(ReportStatus status) {
        statusReport(getTransactionType(EventType.SERVER_ADDS), status);
    }

    /**
     * Call to report when a server change remote operation status is reported
     * 
     * @param status
     * @see ReportStatus
     */
    public void serverChange(ReportStatus status) {
        statusReport(getTransactionType(EventType.SERVER_CHANGES), status);
    }

    /**
     * Call to report when a server delete remote operation status is reported
     * 
     * @param status
     * @see ReportStatus
     */
    public void serverDelete(ReportStatus status) {
        statusReport(getTransactionType(EventType.SERVER_DELETES), status);
    }
}
