/*
 * Holds one meeting request's uid, calendar collection id, mail request id and response status.
 * The three identifiers are fixed at construction; only the status can change, through setStatus.
 */
package com.pelvitec.Z7.service.eas.entity;

public class MeetingRequestMapItem{
	public enum MeetingRequestStatus{
		USER_RESPONSE_REQUIRED,
		SERVER_RESPONSE_PENDING,
		RESPONSE_SENT,
		RESPONSE_RETRY
	}
	
	/**
	 * Requests created without a status start as USER_RESPONSE_REQUIRED.
	 */
	public MeetingRequestMapItem(String uid, String calendarId, String mailId){
		this(uid, calendarId, mailId, MeetingRequestStatus.USER_RESPONSE_REQUIRED);
	}
	
	public MeetingRequestMapItem(String uid, String calendarId, String mailId, MeetingRequestStatus status){
		mUid = uid;
		mCollectionId = calendarId;
		mRequestId = mailId;
		mStatus = status;
	}
	
	private String mUid;
	private String mCollectionId;
	private String mRequestId;
	private MeetingRequestStatus mStatus;
	
	public String getUid() {
		return mUid;
	}

	public String getCollectionId() {
		return mCollectionId;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public MeetingRequestStatus getStatus() {
		return mStatus;
	}
	
	public void setStatus(MeetingRequestStatus status){
		mStatus = status;
	}
}
