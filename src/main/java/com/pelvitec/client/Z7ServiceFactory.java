package com.pelvitec.client;

import android.os.RemoteException;

import com.pelvitec.Z7.service.persistence.Z7ClientService;

/**
 * Provides factory methods for allocating services
 * 
 */
public interface Z7ServiceFactory {
    /**
     * Returns an instance of a {@link Z7ClientService} for the requested
     * service
     * 
     * @param accountId The ID of the account
     * @param serviceId The id of the service to return
     * @return An instance of a {@link Z7ClientService} for the service.
     * @throws RemoteException if the requested service could not be created
     * @see Z7ClientService
     */
    public Z7ClientService getService(int accountId, short serviceId) throws RemoteException;
}
