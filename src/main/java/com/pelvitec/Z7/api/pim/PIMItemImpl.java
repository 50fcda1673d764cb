/*
 * Acts on one email item through the remote IZ7Email, wrapping each call in a UsingRemote callback
 * run by the ConnectedService. Most operations use runIfConnectionAllowed with the item's account,
 * while read state and setExtra use runConnected. Body downloads are tracked in a caller-supplied
 * map from item id to remote task id, which downloadBody, downloadComplete and cancelDownloadBody
 * update.
 */
package com.pelvitec.Z7.api.pim;

import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.app.Z7Constants;

import java.util.HashMap;
import java.util.Map;

class PIMItemImpl implements PIMItem {

	public static final String TAG = "PIMItemImpl";

	/**
	 * Sent unchanged as the chunk-size argument of every downloadMailBody call.
	 */
	private static final int BODY_CHUNK_SIZE = 32768;

	/**
	 * Not final because moveToFolder replaces it with an id carrying the target folder.
	 */
	private PIMItemId m_id;

	private final ConnectedService<IZ7Email> m_service;

	/**
	 * Supplied by the caller, so entries written here are visible outside this object. A key is
	 * present only while a body download is recorded.
	 */
	private final Map<Long, Integer> m_bodyDownloadsMap;

	/**
	 * Caches one PIMAttachmentImpl per position, so repeated getAttachment calls return the same
	 * object.
	 */
	private Map<Integer, PIMAttachment> attachments = new HashMap<Integer, PIMAttachment>();

	PIMItemImpl(PIMItemId id, ConnectedService<IZ7Email> service, Map<Long, Integer> bodyDownloadsMap) {
		m_id = id;
		m_service = service;
		m_bodyDownloadsMap = bodyDownloadsMap;
	}

	public long getId() {
		return m_id.getId();
	}

	public int getFolder() {
		return m_id.getFolder();
	}

	public PIMAttachment getAttachment(int attPosition) {
		PIMAttachment attachment;
		if (attachments.containsKey(attPosition)) {
			attachment = attachments.get(attPosition);
		} else {
			attachment = new PIMAttachmentImpl(m_id, attPosition, m_service);
			attachments.put(attPosition, attachment);
		}
		return attachment;
	}

	public void downloadContentAttachments() {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.downloadMailContentAttachments(m_id.getAccount(), (int) m_id.getId());
			}
		}, m_id.getAccount());
	}

	public boolean isDownloadingBody() {
		return m_bodyDownloadsMap.containsKey(m_id.getId());
	}

	public void downloadComplete() {
		m_bodyDownloadsMap.remove(m_id.getId());
	}

	public void downloadBody(final String headerData, final AsyncCallListener<Boolean> callListener) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				// The entry is written only after downloadMailBody returns inside the callback, so
				// until then, or if the call throws, isDownloadingBody reports false.
				int downloadBodyTaskId = with.downloadMailBody(m_id.getAccount(), m_id.getId(), BODY_CHUNK_SIZE, true,
						headerData);

				// Map for identify body download
				m_bodyDownloadsMap.put(m_id.getId(), Integer.valueOf(downloadBodyTaskId));
			}
		}, callListener, m_id.getAccount());
	}

	public void cancelDownloadBody() {
		// The local check skips the remote round trip when nothing is recorded. Inside the
		// callback, the entry is removed again and checked for null, since downloadComplete may
		// have cleared it meanwhile.
		if (isDownloadingBody()) {
			m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
				public void use(IZ7Email with) throws RemoteException {
					Integer downloadBodyTaskId = m_bodyDownloadsMap.remove(m_id.getId());
					if (downloadBodyTaskId != null) {
						with.cancelDownloadMailBody(m_id.getAccount(), m_id.getId(), downloadBodyTaskId.intValue());
					}
				}
			}, m_id.getAccount());
		}
	}

	public void moveToFolder(final int targetFolder) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.moveMail(m_id.getAccount(), m_id.getFolder(), (int) m_id.getId(), targetFolder);
				// Rebuilt only after moveMail returns without throwing; the item id and account
				// stay the same.
				m_id = new PIMItemId(m_id.getId(), targetFolder, m_id.getAccount());
			}
		}, m_id.getAccount());
	}

	public void moveToSpecialFolder(final int targetSpecialFolder) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				// Unlike moveToFolder, this leaves m_id unchanged, so getFolder still reports the
				// old folder afterwards.
				Z7EmailId id = new Z7EmailId(m_id.getAccount(), m_id.getFolder(), m_id.getId());
				with.moveToSpecialFolder(new Z7EmailId[] { id }, targetSpecialFolder);
			}
		}, m_id.getAccount());
	}

	public void markAsJunk(boolean isJunk) {
		int targetFolderId;

		// special folders: 6 junk, 1 inbox
		if (isJunk) {
			targetFolderId = 6;
		} else {
			targetFolderId = 1;
		}

		// No move is requested when the current folder id already equals the target, e.g.
		// markAsJunk(false) on an item whose folder id is 1.
		if (targetFolderId != getFolder()) {
			moveToSpecialFolder(targetFolderId);
		}
	}

	public void markAsRead() {
		markRead(true);
	}

	public void markAsUnread() {
		markRead(false);
	}

	private void markRead(final boolean isRead) {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.markRead(m_id.getAccount(), m_id.getFolder(), m_id.getId(), isRead);
			}
		});
	}

	public void delete() {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.delete(m_id.getAccount(), Z7Constants.Z7_CONTENT_ID_MAIL, m_id.getFolder(), m_id.getId());
			}
		}, m_id.getAccount());
	}

	public void updateAction(final int actionId) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.updateItemAction(m_id.toZ7EmailId(), actionId);
			}
		}, m_id.getAccount());
	}

	public void setExtra(final String key, final String value) {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.setExtra(m_id.toZ7EmailId(), key, value);
			}
		});
	}
}
