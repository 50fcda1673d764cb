/*
 * Turns each meeting response into one remote handleMeetingRequestAction call. The call carries
 * the item's account, folder and id plus a fixed status code. It runs through
 * runIfConnectionAllowed with the item's own account as the last argument.
 */
package com.pelvitec.Z7.api.pim;

import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Email;

public class MeetingRequestImpl implements MeetingRequest {

	private static final int Z7_APPT_MEETING_STATUS_ACCEPTED = 3;

	private static final int Z7_APPT_MEETING_STATUS_CANCELLED = 6;

	private static final int Z7_APPT_MEETING_STATUS_DECLINED = 4;

	private static final int Z7_APPT_MEETING_STATUS_TENTATIVE = 5;

	private final PIMItemId m_id;

	private final ConnectedService<IZ7Email> m_service;

	MeetingRequestImpl(PIMItemId id, ConnectedService<IZ7Email> service) {
		m_id = id;
		m_service = service;
	}

	public void accept() {
		setMeetingStatus(Z7_APPT_MEETING_STATUS_ACCEPTED);
	}

	public void decline() {
		setMeetingStatus(Z7_APPT_MEETING_STATUS_DECLINED);
	}

	public void tentative() {
		setMeetingStatus(Z7_APPT_MEETING_STATUS_TENTATIVE);
	}

	public void cancel() {
		setMeetingStatus(Z7_APPT_MEETING_STATUS_CANCELLED);
	}

	/**
	 * All four public methods funnel here and differ only in the code passed as action.
	 */
	private void setMeetingStatus(final int action) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.handleMeetingRequestAction(m_id.getAccount(), m_id.getFolder(), m_id.getId(), action);
			}
		}, m_id.getAccount());
	}

}
