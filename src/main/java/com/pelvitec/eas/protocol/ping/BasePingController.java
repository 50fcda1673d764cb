package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.protocol.entity.Folder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePingController implements IPingController {

	protected EasSyncService	mService;
	public static final String	TAG	= "BASE_PING_CONTROLLER";

	/**
	 * Keyed by server id, so subscribing a folder whose id is already present replaces the earlier
	 * Folder object.
	 */
	private Map<String, Folder>	mFoldersMap	= new HashMap<String, Folder>();

	public BasePingController( EasSyncService service ) {
		mService = service;
	} // end of constructor method

	public EasSyncService getEasSyncService() {
		return mService;
	}

	/**
	 * Log list of subscribed folders to let user know which folders ping monitors.
	 */
	private void logSubscribedFolders() {
		StringBuilder builder = new StringBuilder(200);
		builder.append("subscribed to folders: ");
		Collection<Folder> values = mFoldersMap.values();
		for ( Folder folder : values ) {
			builder.append(folder.getDisplayName() + " (" + folder.getServerId() + ");");
		}
		mService.getLogger().d(TAG, builder.toString());
	} // end of method logSubscribedFolders

	/**
	 * Subscribe given folders to ping.
	 */
	@Override
	public void subscribe( Folder[] folders ) {
		mService.getLogger().d(TAG, "subscribing to folders: ");
		for ( Folder folder : folders ) {
			// Null entries are skipped, so subscribe(null) is a no-op apart from logging.
			if ( folder != null ) {
				mService.getLogger().d(TAG, "subscribing to folder: " + folder.getDisplayName() + " (" + folder.getServerId() + ")");
				mFoldersMap.put(folder.getServerId(), folder);
			}
		}
		logSubscribedFolders();
	} // end of method subscribe

	/**
	 * Subscribe specified folder to ping.
	 */
	@Override
	public void subscribe( Folder folder ) {
		subscribe(new Folder[] { folder });
	} // end of method subscribe

	/**
	 * Unsubscribe given folders from ping.
	 */
	@Override
	public void unsubscribe( Folder[] folders ) {
		mService.getLogger().d(TAG, "unsubscribing folders: ");
		for ( Folder folder : folders ) {
			if ( folder != null ) {
				mService.getLogger().d(TAG, "unsubscribing folder: " + folder.getDisplayName() + " (" + folder.getServerId() + ")");
				// Removal matches by server id, so any Folder with the same id unsubscribes the
				// stored one.
				mFoldersMap.remove(folder.getServerId());
			}
		}
		logSubscribedFolders();
	} // end of method unsubscribe

	/**
	 * Unsubscribe given folders from ping.
	 */
	@Override
	public void unsubscribe( List<Folder> folders ) {
		unsubscribe(folders.toArray(new Folder[folders.size()]));
	} // end of method unsubscribe

	/**
	 * Unsubscribe specified folder from ping.
	 */
	@Override
	public void unsubscribe( Folder folder ) {
		unsubscribe(new Folder[] { folder });
	} // end of method unsubscribe

	/**
	 * Unsubscribe all folders from ping.
	 */
	@Override
	public void unsubscribeAll() {
		mService.getLogger().d(TAG, "unsubscribing ALL folders: ");
		mFoldersMap.clear();
	} // end of method unsubscribeAll

	/**
	 * Returns map of subscribed folders.
	 */
	public Map<String, Folder> getSubscribedFoldersMap() {
		// Returns the live map, not a copy, so caller changes alter the subscriptions directly.
		return mFoldersMap;
	} // end of method getSubscribedFoldersMap

	/**
	 * Returns array of subscribed folders.
	 */
	@Override
	public Folder[] getSubscribedFolders() {
	    // Returns a new array each call, so later subscription changes do not affect it.
	    return mFoldersMap.values().toArray(new Folder[0]);
	}
	
	/**
	 * Refreshes list of subscribed folders for ping.
	 * 
	 * @param folders
	 *            Array of folders to subscribe for ping.
	 * @return true if provided list of folders is different from existed before, false otherwise.
	 */
	@Override
	public boolean refreshSubscribeFolders( Folder[] folders ) {
		boolean result = false;
		// Changes are detected by server id only: equal size with every id already present counts
		// as unchanged, and a different size always counts as changed.
		if ( mFoldersMap.size() == folders.length ) {
			for ( Folder folder : folders ) {
				if ( folder == null || mFoldersMap.containsKey(folder.getServerId()) == false ) {
					result = true;
					break;
				}
			}
		} else {
			result = true;
		}
		if ( result ) {
			// The map is cleared and rebuilt, so ids missing from the new array drop out. Null
			// entries are skipped here, as in subscribe().
			mFoldersMap.clear();
			for ( Folder folder : folders ) {
				if ( folder != null ) {
					mService.getLogger().d(TAG, "subscribing to folder: " + folder.getDisplayName() + " (" + folder.getServerId() + ")");
					mFoldersMap.put(folder.getServerId(), folder);
				}
			}
		}
		return result;
	} // end of method refreshSubscribeFolders

} // end of class BasePingController
