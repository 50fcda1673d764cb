package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.protocol.entity.Folder;

import java.util.List;

/**
 * Controls ping requests for a set of subscribed folders and binds a ping listener to them.
 */
public interface IPingController {

	/**
	 * Start listening folders for changes.
	 */
	void start();

	/**
	 * Starts performing ping requests.
	 */
	void enablePush();

	/**
	 * Stops PING from triggering further PING requests. To restart ping after calling disablePush() use
	 * enablePush() method.
	 */
	void disablePush();

	/**
	 * Stop ping controller to avoid further ping requests.
	 */
	void stop();

	/**
	 * Restart ping.
	 */
	void restart();

	/**
	 * Resets the ping timeout.
	 */
	public void resetPingTimeout();

	/**
	 * Restart ping in failure mode if needed.
	 */
	public void restartFailedPing( long delay );

	/**
	 * Allow to see if controller currently runs ping.
	 */
	public boolean isStarted();

	/**
	 * Allow to set listener callbacks for this specific ping controller.
	 */
	void setPingListener( IPingListener listener );

	/**
	 * Get callbacks listener of this controller.
	 */
	IPingListener getPingListener();

	/**
	 * Subscribe given folders to ping.
	 */
	void subscribe( Folder[] folder );

	/**
	 * Subscribe given folder to ping.
	 */
	void subscribe( Folder folder );

	/**
	 * Unsubscribe given folders from ping.
	 */
	void unsubscribe( Folder[] folders );

	/**
	 * Unsubscribe given folders from ping.
	 */
	void unsubscribe( List<Folder> folders );

	/**
	 * Unsubscribe given folder from ping.
	 */
	void unsubscribe( Folder folder );

	/**
	 * Unsubscribe all folders from ping.
	 */
	public void unsubscribeAll();

	/**
	 * Returns only list of subscribed folders.
	 * 
	 * @return List of folders subscribed for listening.
	 */
	public Folder[] getSubscribedFolders();

	/**
	 * Update subscribed folders.
	 * 
	 * @return true if list of subscribed folders just changed.
	 */
	public boolean refreshSubscribeFolders( Folder[] folders );

	/**
	 * Requests a single ping.
	 */
	void scheduleSinglePingRequest();

} // end of interface IPingController
