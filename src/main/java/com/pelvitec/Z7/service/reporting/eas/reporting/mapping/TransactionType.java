/*
 * Lists the reported transaction kinds, each pairing a prototype report entry with the name used
 * for it in reports. The prototype's class fixes which fields a record carries: status alone, or
 * status with size, file type, contact flags or a meeting response. Its type byte is what
 * getEntryType reports. EasReportingEntityMapper walks values() and wraps each constant's
 * prototype and name in a ReportTransaction.
 */
package com.pelvitec.Z7.service.reporting.eas.reporting.mapping;

import com.pelvitec.Z7.service.reporting.entry.base.ClientContactAddEntry;
import com.pelvitec.Z7.service.reporting.entry.base.FieldBasedReportEntry;
import com.pelvitec.Z7.service.reporting.entry.base.MeetingResponseEntry;
import com.pelvitec.Z7.service.reporting.entry.base.ReportAttachmentEntry;
import com.pelvitec.Z7.service.reporting.entry.base.ReportEmailSizeEntry;
import com.pelvitec.Z7.service.reporting.entry.base.ReportStatusEntry;

public enum TransactionType {
	/**
	 * Type bytes run from 0 through 26 in declaration order, so across all 27 constants each byte
	 * equals the constant's ordinal. Several constants share an entry class but hold separate
	 * prototype instances that differ only in their byte.
	 */
	EMAIL_SENT(new ReportEmailSizeEntry((byte) 0), "email_sent"), 
	EMAIL_DELETE(new ReportStatusEntry((byte) 1), "email_delete"), 
	EMAIL_REPLY(new ReportEmailSizeEntry((byte) 2), "email_reply"), 
	EMAIL_FORWARD(new ReportEmailSizeEntry((byte) 3), "email_forward"), 
	EMAIL_ATTACHMENT_SENT(new ReportAttachmentEntry((byte) 4), "email_attachment_sent"), 
	EMAIL_MARK_READ(new ReportStatusEntry((byte) 5), "email_mark_read"), 
	EMAIL_MARK_UNREAD(new ReportStatusEntry((byte) 6), "email_mark_unread"), 
	EMAIL_READ_MORE(new ReportStatusEntry((byte) 7), "email_read_more"), 
	EMAIL_NEW_MAIL(new ReportStatusEntry((byte) 8), "email_new_mail"), 
	EMAIL_NEW_FOLDER(new ReportStatusEntry((byte) 9), "email_new_folder"), 
	EMAIL_DOWNLOAD_ATTACHMENT(new ReportAttachmentEntry((byte) 10), "email_download_attachment"), 
	EMAIL_MOVE(new ReportStatusEntry((byte) 11), "email_move"), 
	CONTACT_CLIENT_ADDS(new ClientContactAddEntry((byte) 12), "contact_client_adds"), 
	CONTACT_CLIENT_CHANGES(new ReportStatusEntry((byte) 13), "contact_client_changes"), 
	CONTACT_CLIENT_DELETES(new ReportStatusEntry((byte) 14), "contact_client_deletes"), 
	CONTACT_SERVER_ADDS(new ReportStatusEntry((byte) 15), "contact_server_adds"), 
	CONTACT_SERVER_CHANGES(new ReportStatusEntry((byte) 16), "contact_server_changes"), 
	CONTACT_SERVER_DELETES(new ReportStatusEntry((byte) 17), "contact_server_deletes"), 
	CONTACT_RETRIEVE_DETAILS(new ReportStatusEntry((byte) 18), "contact_retrieve_details"), 
	CONTACT_REMOTE_SEARCH(new ReportStatusEntry((byte) 19), "contact_remote_search"), 
	CALENDAR_RESPOND_MEETING_REQUEST(new MeetingResponseEntry((byte) 20), "calendar_respond_meeting_request"), 
	CALENDAR_CLIENT_MEETING_ADDS(new ReportStatusEntry((byte) 21), "calendar_client_meeting_adds"), 
	CALENDAR_CLIENT_MEETING_CHANGES(new ReportStatusEntry((byte) 22), "calendar_client_meeting_changes"), 
	CALENDAR_CLIENT_MEETING_DELETES(new ReportStatusEntry((byte) 23), "calendar_client_meeting_deletes"), 
	CALENDAR_SERVER_MEETING_ADDS(new ReportStatusEntry((byte) 24), "calendar_server_meeting_adds"), 
	CALENDAR_SERVER_MEETING_CHANGES(new ReportStatusEntry((byte) 25), "calendar_server_meeting_changes"), 
	CALENDAR_SERVER_MEETING_DELETES(new ReportStatusEntry((byte) 26), "calendar_server_meeting_deletes");
	
	/**
	 * Prototype kept for the enum's lifetime. ReportTransaction calls create(), getHeaders() and
	 * getIncludes() on it.
	 */
	private final FieldBasedReportEntry mFactoryEntry;
	/**
	 * Name passed to ReportTransaction as its transaction name.
	 */
	private final String mName;
	
	private TransactionType(FieldBasedReportEntry factoryEntry, String name) {
		mFactoryEntry = factoryEntry;
		mName = name;
	}
	
	public FieldBasedReportEntry getEntry() {
		return mFactoryEntry;
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * Delegates to the prototype, so the byte given in the constant's declaration is the one
	 * EasReportingEntityMapper registers.
	 */
	public byte getEntryType() {
		return mFactoryEntry.getEntryType();
	}
}
