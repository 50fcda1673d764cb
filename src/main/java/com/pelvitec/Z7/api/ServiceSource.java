package com.pelvitec.Z7.api;

import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A generic interface for binding to a service.
 * 
 * @param <T>
 *            The type of service
 */
public interface ServiceSource<T> {
	/**
	 * Get notified when this service is started.
	 * 
	 * @param connection
	 *            A connection handler to be notified about service changes
	 */
	void start(ServiceConnection connection);

	/**
	 * Create a service wrapper object around the given IBinder.
	 * 
	 * @param binder
	 *            The binder representing a live connection to a service
	 * @return A wrapper around the binder
	 */
	T create(IBinder binder);
}
