/*
 * Supplies the Android side of the EAS network layer: a lazily created connection info, an HTTP
 * connector and a wake lock. The constructor wraps a partial wake lock and a full-mode Wi-Fi lock
 * in reference-counted ILock objects, so nested acquire and release pairs hold the system lock
 * only while the count is above zero. The same wake-lock wrapper goes to the connector and is
 * returned by getWakeLock, so outside callers share one count with the connector.
 */
package com.pelvitec.Z7.service.eas;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.network.impl.android.apache.ApacheHttpClientEasConnector;
import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.EasConnectionInfo;

public class AndroidConnectionManager implements ConnectionManager {

   public static final String TAG = "AndroidConnectionManager";
   private static final String WAKE_LOCK_NAME = "com.selnorel.Z7.ApacheHttpClientEasConnector";
   private Context fContext;
   private EasConnectionInfo mEasConnectionInfo;
   private EasConnector mEasConnector;
   private ILock mWakeLock;   
   /**
    * Shared across instances only to give each wake-lock wrapper a distinct id for its log lines.
    */
   private static int sLockCounter = 0;

   public AndroidConnectionManager(Context context){
      fContext = context;
      final PowerManager pm = (PowerManager)fContext.getSystemService(Context.POWER_SERVICE);
      
      final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
      mWakeLock = new ILock()
      {
         private int id = ++sLockCounter;
         private int lockCount = 0;
         @Override
         synchronized public void acquire() { 
            // The system lock is taken only when the count goes from 0 to 1 and released when it
            // goes from 1 to 0. For example, acquire, acquire, release leaves the count at 1 and
            // the device still held awake. A release with no matching acquire is logged and leaves
            // the count at 0.
            if (lockCount == 0) {
               wakeLock.acquire(); 
            }
            lockCount++; 
            Z7Logger.i(TAG, "[" + id + "] WakeLock acquire called. lock count: " + lockCount);
         }
         
         @Override
         synchronized public void release() {
            if (lockCount > 0) {
               lockCount--;
               Z7Logger.i(TAG, "[" + id + "] WakeLock release called. lock count: " + lockCount);
               if (lockCount == 0) {
                  wakeLock.release();  
               }
            } else {
               Z7Logger.w(TAG, "[" + id + "] WakeLock release called for not acquired wakelock.");
            }
         }
      };
      
      //Using wifi lock
      final WifiManager wfMan = (WifiManager)fContext.getSystemService(Context.WIFI_SERVICE);
      final WifiManager.WifiLock wifiLock = wfMan.createWifiLock(WifiManager.WIFI_MODE_FULL , TAG);
          
      mEasConnector = new ApacheHttpClientEasConnector(EasLogger.getDefaultLogger(), mWakeLock, new ILock()
      {
         private int cnt = 0;
         @Override
         synchronized public void acquire() {
            // Counts like the wake-lock wrapper: the Wi-Fi lock is taken on the first acquire and
            // released when release brings the count back to zero.
            if (cnt == 0) {
               wifiLock.acquire(); 
            }
            cnt++;  
         }
         
         @Override
         synchronized public void release() {
            cnt--;
            if (cnt == 0) {
               wifiLock.release();   
            }  
         }   
      });
   }
   
   @Override
   synchronized public EasConnectionInfo getEasConnectionInfo() {
      if (mEasConnectionInfo == null) {
         mEasConnectionInfo = new AndroidEasConnectionInfo(fContext);         
      }
      return mEasConnectionInfo;
   }
   
   @Override
   public EasConnector getEasConnector()
   {
      return mEasConnector;
   }
   
   @Override
   public ILock getWakeLock()
   {
      return mWakeLock;
   }

   @Override
   public long elapsedRealtime() {
      return SystemClock.elapsedRealtime();
   }

}
