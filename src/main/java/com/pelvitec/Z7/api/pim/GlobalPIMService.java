/*
 * Declares email operations that are not tied to one item object: a contact search reported
 * through a listener, with stop, clear and save controls; batch actions over any number of
 * PIMItemId values; and wipe.
 */
package com.pelvitec.Z7.api.pim;

import com.pelvitec.Z7.api.AsyncCallListener;

public interface GlobalPIMService {

	void searchContact(String dispname, final boolean matchOnlyContactsWithEmail,
			final AsyncCallListener<Boolean> resultsAvailable);

	void stopSearchContact();

	void clearSearchContactResults();

	public void saveSearchContact(final long contactUri);

	public abstract void delete(final PIMItemId... ids);

	public abstract void markAsRead(final PIMItemId... ids);

	public abstract void markAsUnRead(final PIMItemId... ids);

	void markFavorite(final PIMItemId... ids);

	void clearFavorite(final PIMItemId... ids);

	public abstract void moveTo(final int folderId, final PIMItemId... ids);

	public abstract void markAsJunk(final PIMItemId... ids);

	public abstract void markAsNotJunk(final PIMItemId... ids);

	public abstract void wipe();
}
