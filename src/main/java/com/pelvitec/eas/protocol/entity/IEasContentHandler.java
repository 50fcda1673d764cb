package com.pelvitec.eas.protocol.entity;

import com.pelvitec.eas.protocol.sync.SyncProperties;

/**
 * The interface that must be implemented on SDK level and available to EAS
 * Connection Engine for syncing actions availing (sdk or svc level)
 * repositories.
 */
public interface IEasContentHandler {
	/**
	 * Returns the last successfully completed {@code <SyncKey>} response data
	 * for the specified {@code Folder} .
	 * 
	 * @param targetFolder
	 *            the folder to get the key
	 * @return the last sync key successfully exchanged
	 */
	String getSyncKey(Folder targetFolder);

	/**
	 * Unlike the other methods, this one takes no folder argument.
	 */
	SyncProperties getSyncProperties();

	/**
	 * Returns the local changes.
	 * 
	 * @param targetFolder the folder to get
	 *            local changes for.
	 * 
	 * @return the list of the local items changed since the last sync
	 *         operation.
	 */
	ExchangeSyncContent<? extends SyncCollection> getLocalChanges(Folder targetFolder);

	/**
	 * Sync operations can succeed, failed etc. depending on the result status
	 * of the underlying operation and the message this handler must process to
	 * save the remote changes locally and process the action results.
	 * 
	 * @param targetFolder
	 *            the target folder
	 * @param response
	 *            contains sync response message.
	 */
	void handleSyncResponse(Folder targetFolder, EasSyncResponse response);

	/**
	 * This takes the target folder, like getLocalChanges(), so the answer is given per folder.
	 */
	boolean hasLocalChangeToSend(Folder targetFolder);
}
