package com.pelvitec.Z7.service.reporting.eas.reporting;

import com.pelvitec.Z7.service.reporting.eas.reporting.mapping.TransactionType;
import com.pelvitec.Z7.service.reporting.entry.base.MeetingResponseEntry;
import com.pelvitec.Z7.service.reporting.entry.base.MeetingStatus;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.IReportHandler;

/**
 * Class to handle all {@link TransactionType#CALENDAR Calendar} related stuff<br>
 */
public class CalendarReportHelper extends StatusReportHelper {
    public static final String TAG = "CalendarReportHelper";

    public CalendarReportHelper(IReportHandler reportHandler) {
        super(reportHandler);
    }

    /**
     * This makes the inherited clientAdd and serverDelete family report calendar meeting entry
     * types.
     */
    protected TransactionType getTransactionType(EventType eventType) {
        return eventType.getCalendarTransaction();
    }

    protected String getLogTag() {
        return TAG;
    }

    /**
     * Method to report responce for meeting requests. In response to a
     * meetingRequest, the client is notifying the server whether a user has
     * accepted, declined, or definitely declined the meetingRequest. The
     * response type is characterized by a {@link MeetingStatus} type on a
     * {@link TransactionType#CALENDAR_RESPOND_MEETING_REQUEST
     * CALENDAR_RESPOND_MEETING_REQUEST} type of entry.
     * 
     * @param status
     */
    public void respondMeetingRequest(int status) {
        if (isReportingEnabled()) {
            // A status code that yields no MeetingStatus is dropped silently, with no entry and no
            // log.
            MeetingStatus s = MeetingStatus.valueOf(status);
            if (s != null) {
                addReportEntry(new MeetingResponseEntry(
                        TransactionType.CALENDAR_RESPOND_MEETING_REQUEST
                                .getEntryType()).setStatus(s));
                Z7Logger.d(TAG, "report meetingRequestResponse. MeetingStatus="
                        + s.getReportString());
            }
        }
    }

}
