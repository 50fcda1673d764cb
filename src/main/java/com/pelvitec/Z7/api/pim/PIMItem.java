/*
 * Declares operations on a single email item: its identity, attachments by position, tracked body
 * downloads, folder moves, read state, deletion, action updates and extra key-value data.
 */
package com.pelvitec.Z7.api.pim;

import com.pelvitec.Z7.api.AsyncCallListener;

public interface PIMItem {

	long getId();

	int getFolder();

	PIMAttachment getAttachment(int attPosition);

	void downloadContentAttachments();

	boolean isDownloadingBody();

	void downloadComplete();

	void downloadBody(String contentType, AsyncCallListener<Boolean> callListener);

	void cancelDownloadBody();

	void moveToFolder(int targetFolder);

	void markAsJunk(boolean isJunk);

	public abstract void markAsRead();

	public abstract void markAsUnread();

	public abstract void delete();

	public abstract void updateAction(int actionId);

	void setExtra(String key, String value);

}
