/*
 * Implements each operation by wrapping it in a UsingRemote callback that a
 * ConnectedService<IZ7Email> runs against the remote IZ7Email. Stopping, saving and clearing the
 * search, read-state changes and wipe go through runConnected. The search, deletion, favourite
 * changes and folder moves go through runIfConnectionAllowed with 0 as the last argument, and the
 * search also passes its listener. Batch methods convert their ids with toZ7EmailArray inside the
 * callback, not at call time.
 */
package com.pelvitec.Z7.api.pim;

import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.shared.Z7Logger;

public class GlobalPIMServiceImpl implements GlobalPIMService {

	private static final String TAG = "GlobalPIMServiceImpl";

	private final ConnectedService<IZ7Email> m_service;

	public GlobalPIMServiceImpl(ConnectedService<IZ7Email> service) {
		m_service = service;
	}

	public void searchContact(final String dispname, final boolean matchOnlyContactsWithEmail,
			final AsyncCallListener<Boolean> resultsAvailable) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				// The flag only chooses which remote search method runs; results are signalled
				// through resultsAvailable, not returned.
				if (matchOnlyContactsWithEmail) {
					with.searchContactMailRecipient(dispname);
				} else {
					with.searchContact(dispname);
				}
			}
		}, resultsAvailable, 0);
	}

	public void stopSearchContact() {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.stopSearchContact();
			}
		});
	}

	public void saveSearchContact(final long contactUri) {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.saveSearchContactResult(contactUri);
			}
		});
	}

	public void clearSearchContactResults() {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.clearSearchContactResults();
			}
		});
	}

	public void delete(final PIMItemId... ids) {
		Z7Logger.i(TAG, "Delete requested for " + ids.length + " messages");
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.massDelete(toZ7EmailArray(ids));
			}
		}, 0);
	}

	/**
	 * A null array yields an empty array instead of null. Otherwise each element is mapped through
	 * PIMItemId.toZ7EmailId, keeping order and length.
	 */
	Z7EmailId[] toZ7EmailArray(PIMItemId[] ids) {
		Z7EmailId[] emails;
		if (ids == null) {
			emails = new Z7EmailId[0];
		} else {
			emails = new Z7EmailId[ids.length];
			for (int i = 0; i < ids.length; i++) {
				emails[i] = ids[i].toZ7EmailId();
			}
		}
		return emails;
	}

	public void markAsRead(final PIMItemId... ids) {
		markRead(ids, true);
	}

	public void markAsUnRead(final PIMItemId... ids) {
		markRead(ids, false);
	}

	/**
	 * Shared by markAsRead and markAsUnRead. Unlike the other batch writes, it uses runConnected
	 * and passes no account argument.
	 */
	private void markRead(final PIMItemId[] ids, final boolean isRead) {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.massMarkRead(toZ7EmailArray(ids), isRead);
			}
		});
	}

	public void markFavorite(final PIMItemId... ids) {
		setFavoriteState(ids, true);
	}

	public void clearFavorite(final PIMItemId... ids) {
		setFavoriteState(ids, false);
	}

	/**
	 * Shared by markFavorite and clearFavorite, which differ only in the boolean sent to the
	 * remote markFavorite.
	 */
	private void setFavoriteState(final PIMItemId[] ids, final boolean isFavorite) {
		Z7Logger.i(TAG, "Set favorite state for " + ids.length + " messages");

		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.markFavorite(toZ7EmailArray(ids), isFavorite);
			}
		}, 0);
	}

	/**
	 * folderId goes to the remote moveToFolder unchanged, whereas markAsJunk and markAsNotJunk
	 * move by special-folder number.
	 */
	public void moveTo(final int folderId, final PIMItemId... ids) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.moveToFolder(toZ7EmailArray(ids), folderId);
			}
		}, 0);
	}

	public void markAsJunk(final PIMItemId... ids) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				// special folder 6: junk
				with.moveToSpecialFolder(toZ7EmailArray(ids), 6);
			}
		}, 0);
	}

	public void markAsNotJunk(final PIMItemId... ids) {
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				// special folder 1: inbox
				with.moveToSpecialFolder(toZ7EmailArray(ids), 1);
			}
		}, 0);
	}

	public void wipe() {
		m_service.runConnected(new UsingRemote<IZ7Email>() {
			public void use(IZ7Email with) throws RemoteException {
				with.wipeEmailData();
			}
		});
	}
}
