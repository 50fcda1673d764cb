package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.Folder;

/**
 * Used to handle a server's push events.
 */
public interface IPingListener {

	/**
	 * Push handler has started performing pings.
	 */
	void pingStarted( long timeMs );

	/**
	 * Ping ( heartbeat ) to EAS server cancelled or interrupted.
	 */
	void pingCanceled();

	/**
	 * Ping ( heartbeat ) to EAS server completed.
	 */
	void pingFinished( Object heartbeat );

	/**
	 * Ping ( heartbeat ) to EAS server finished or was halted.
	 */
	void pingFinishedOrHalted();

	/**
	 * Used to inform about list of changed folders started syncing.
	 * 
	 * @param folders
	 *            Array of folders with detected changes.
	 */
	void sync( Folder[] folders );

	/**
	 * Ping failed with given error.
	 */
	void pingFailed( EasException e );

	/**
	 * Schedules ping after given delay.
	 */
	void scheduleDelayedPing( long timeMs );

	/**
	 * Cancels delayed ping scheduled before.
	 */
	void cancelDelayedPing();

	/**
	 * Changes made onto server force sync of folder hierarchy.
	 * 
	 * @param accountMailboxes
	 *            Folders of the account whose folder list was changed.
	 */
	void syncWithFolderHierarchy( Folder[] accountMailboxes );

} // end of interface IPingListener
