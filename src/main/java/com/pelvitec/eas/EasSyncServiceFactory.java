/*
 * Holds one EasSyncService per account id in a single process-wide instance. createEasService
 * returns the stored service or builds and stores a new one. destroyService removes the service,
 * stops its ping controller, drops the ping subscriptions and then shuts the service down.
 */
package com.pelvitec.eas;

import com.pelvitec.eas.network.ConnectionManager;

import java.util.HashMap;
import java.util.Map;

public class EasSyncServiceFactory {

  private static EasSyncServiceFactory INSTANCE = new EasSyncServiceFactory();
  private Map<Integer, EasSyncService> mServices = new HashMap<Integer, EasSyncService>();
  
  private EasSyncServiceFactory() {
  }
  
  public static EasSyncServiceFactory getInstance() {
    return INSTANCE;
  }
  
  public EasSyncService getEasService(int accountId) {
    return mServices.get(accountId);
  }

  /**
   * When a service already exists for this id, the given connectionManager is ignored.
   */
  public EasSyncService createEasService(ConnectionManager connectionManager, int accountId) {
    EasSyncService service = getEasService(accountId);
    
    if(service == null) {
      service = new EasSyncServiceImpl(connectionManager);
      mServices.put(accountId, service);
    }
    
    return service;
  }
  
  /**
   * An unknown id is a no-op. The ping controller is stopped and cleared before the executors and
   * connector are shut down.
   */
  public void destroyService(int accountId) {
    EasSyncService removed = mServices.remove(accountId);
    
    if(removed != null) {
      removed.getPingController().stop();
      removed.getPingController().unsubscribeAll();
      removed.shutdown();
    }
  }
}
