package com.pelvitec.Z7.api;

import android.os.RemoteException;

/**
 * Allows a class to perform work when the remote is non-null and
 * ready to perform work.
 *
 * @param <ME> The type of remote to use.
 */
public interface UsingRemote<ME> {
	/**
	 * Does some work with a connected remote.
	 * 
	 * @param with The remote to use.
	 * @throws RemoteException If making the remote call results in a RemoteException.
	 */
	void use(ME with) throws RemoteException;
}
