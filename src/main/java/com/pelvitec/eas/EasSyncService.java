/*
 * Describes one account's sync service. It runs tasks and exposes the connector, connection info,
 * logger and ping controller. It can also restart a failed ping after a delay, shut down, and give
 * the time from its elapsedRealtime clock.
 */
package com.pelvitec.eas;

import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.task.EASTask;

public interface EasSyncService {

  public void executeTask(EASTask task);
  public EasConnector getConnector();
  public EasConnectionInfo getConnectionInfo();
  public void setPingController(IPingController controller);
  public IPingController getPingController();
  public void shutdown();
  public Logger getLogger();
  public void restartFailedPing(long estimatedDelay);
  public long elapsedRealtime();
}
