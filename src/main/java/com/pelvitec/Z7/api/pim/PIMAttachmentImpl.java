/*
 * Names one attachment by its message's PIMItemId plus a position. Download and cancel requests
 * for it go to the remote IZ7Email through a ConnectedService, and the download outcome is
 * reported through the supplied listener.
 */
package com.pelvitec.Z7.api.pim;

import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Email;

public class PIMAttachmentImpl implements PIMAttachment {

	public static final String TAG = "PIMAttachmentImpl";

	private final PIMItemId m_id;

	private final int m_attachmentPosition;

	private final ConnectedService<IZ7Email> m_service;

	PIMAttachmentImpl(PIMItemId id, int attachmentPosition, ConnectedService<IZ7Email> service) {
		m_id = id;
		m_attachmentPosition = attachmentPosition;
		m_service = service;
	}

	public void cancelDownload() {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				// Cancel and download send the same account, the id narrowed to int, and the
				// position, so both name the same attachment. Cancel goes through runConnected and
				// takes no listener.
				with.cancelDownloadMailAttachment(m_id.getAccount(), (int) m_id.getId(), m_attachmentPosition);
			}
		});
	}

	public void download(final String fullOutputPath, final AsyncCallListener<Void> callListener) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.downloadMailAttachment(m_id.getAccount(), (int) m_id.getId(), m_attachmentPosition, fullOutputPath);
			}
		}, callListener, m_id.getAccount());
	}
}
