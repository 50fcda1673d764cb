/*
 * Takes the wake lock, connector and connection info from the ConnectionManager once, at
 * construction. executeTask sends each task to one of three executors based on its class and
 * passes the same lock to every executor. Non-ping tasks that go to the main executor also restart
 * the ping controller. The ping controller is given this service, and it can be swapped later
 * while keeping its started or stopped state.
 */
package com.pelvitec.eas;

import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.ping.PingController;
import com.pelvitec.eas.task.AttachmentDownloadTask;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.eas.task.EASTaskExecutor;
import com.pelvitec.eas.task.FetchItemTask;
import com.pelvitec.eas.task.PingTask;
import com.pelvitec.eas.task.SearchMailTask;
import com.pelvitec.eas.task.SendEmailTask;

public class EasSyncServiceImpl implements EasSyncService {
  private Logger mLogger = EasLogger.getDefaultLogger();
  private EasConnector mConnector;
  private ConnectionManager mConnectorManager;
  private EasConnectionInfo mEasConnectionInfo;
  private EASTaskExecutor mTaskExecutor;
  private EASTaskExecutor mHighPriorityTaskExecutor;
  private EASTaskExecutor mConcurrentTaskExecutor;
  private IPingController mPingController;
  private ILock mLock;
  
  public EasSyncServiceImpl(ConnectionManager connectionManager) {
    mConnectorManager = connectionManager;
    mLock = mConnectorManager.getWakeLock();
    mConnector = mConnectorManager.getEasConnector();
    mEasConnectionInfo = mConnectorManager.getEasConnectionInfo();
    mTaskExecutor = new EASTaskExecutor();
    mHighPriorityTaskExecutor = new EASTaskExecutor();
    mConcurrentTaskExecutor = new EASTaskExecutor(8);
    // The controller receives this service, so its pings go through the same executors and
    // connector.
    mPingController = new PingController(this);
  }
  
  @Override
  public void executeTask(EASTask task) {
    
    // The service is attached before dispatch, so the task already refers to this service when an
    // executor runs it.
    task.setSyncService(this);
    // Classes are checked with instanceof in this order, and the first match picks the executor.
    if(task instanceof SendEmailTask || task instanceof FetchItemTask) {
      
      //These tasks execute concurrently on the concurrent executor
      mConcurrentTaskExecutor.execute(task, mLock);
    }else if(task instanceof AttachmentDownloadTask || task instanceof SearchMailTask) {
      
      //Attachment downloads and searches use their own executor instead of the shared sync executor
      mHighPriorityTaskExecutor.execute(task, mLock);
    }else {
      mTaskExecutor.execute(task, mLock);
      // PingTask is excluded, so only non-ping work on the main executor restarts the ping cycle.
      if(!(task instanceof PingTask)) {
        mPingController.restart();
      }
    } 
  }

  public EasConnector getConnector() {
    return mConnector;
  }

  public EasConnectionInfo getConnectionInfo() {
    return mEasConnectionInfo;
  }
  
  public IPingController getPingController() {
    return mPingController;
  }

  /**
   * Keeps the running state across the swap. A started controller is stopped before the swap and
   * the new one is started. If the old one was stopped, the new one is left unstarted.
   */
  public void setPingController(IPingController pingController) {
    boolean oldPingControllerIsStarted = mPingController.isStarted();
    
    if(oldPingControllerIsStarted) {
      mPingController.stop();
    }
    
    mPingController = pingController;
    
    if(oldPingControllerIsStarted) {
      mPingController.start();
    }
  }
  
  @Override
  public void shutdown() {
    // All three executors are shut down before the connector.
    mTaskExecutor.shutdown();
    mHighPriorityTaskExecutor.shutdown();
    mConcurrentTaskExecutor.shutdown();
    mConnector.shutdown();
  }
  
  @Override
  public Logger getLogger() {
    return mLogger;
  }

  @Override
  public void restartFailedPing(long estimatedDelay) {
    // Passes the delay straight to the current ping controller.
    mPingController.restartFailedPing(estimatedDelay);  
  }

  @Override
  public long elapsedRealtime() {
    // Time comes from the connection manager, so ping timing uses the same clock as that manager.
    return mConnectorManager.elapsedRealtime();
  }
}
