package com.pelvitec.sync.pim;

import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7PartialSyncDataInfo;

import java.util.List;

/**
 * A stored mail as the engine reads it back from the emails table: its local ids, the "_from"
 * column, the mail data and, for meeting requests, the meetings row.
 */
public class Z7EmailData {

    private final int m_id;
    private final int m_folderId;
    private final String m_from;
    private final Z7Mail m_mail;
    private final Z7MeetingRequestData m_meetingRequest;

    public Z7EmailData(int id, int folderId, String from, Z7Mail mail, Z7MeetingRequestData meetingRequest) {
        m_id = id;
        m_folderId = folderId;
        m_from = from;
        m_mail = mail;
        m_meetingRequest = meetingRequest;
    }

    public int getId() {
        return m_id;
    }

    public int getFolderId() {
        return m_folderId;
    }

    public String getFrom() {
        return m_from;
    }

    public String getSubject() {
        return m_mail.getSubject();
    }

    public String getBody() {
        return m_mail.getBody();
    }

    public Z7PartialSyncDataInfo getBodyInfo() {
        return m_mail.getBodyInfo();
    }

    /** Attachment maps in the order of their "pos" column. */
    public List getAttachmentList() {
        return m_mail.getAttachmentList();
    }

    public boolean hasAttachments() {
        return m_mail.hasAttachments();
    }

    public Z7MeetingRequestData getMeetingRequest() {
        return m_meetingRequest;
    }

    public Z7Mail asZ7Mail() {
        return m_mail;
    }
}
