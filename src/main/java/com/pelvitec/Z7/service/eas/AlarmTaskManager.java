/*
 * Runs a subclass task about once a day for one account through a wake-up alarm. start cancels any
 * pending alarm and creates a pending broadcast whose action is the given prefix plus the account
 * id. It registers a receiver for that action once and schedules the first run a day ahead. Each
 * broadcast calls RunAndSetNextAlarm, which runs doRun and schedules the next day while the
 * account is valid. stop cancels the alarm and unregisters the receiver, and a null mIntent marks
 * the manager as stopped.
 */
package com.pelvitec.Z7.service.eas;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;

public abstract class AlarmTaskManager {
   protected EASAccount mAccount; 
   protected int         mAccountId ; 
   protected ClientContext mClientContext; 
   private final AlarmRegister mAlarmRegistry; 
   private static final String TAG = "AlarmManager"; 
   /**
    * 86,400,000 ms, which fits in an int.
    */
   private static final int INTERVAL_VALIDATE = 24 * 60 * 60 * 1000; //  24 hours; 
   private PendingIntent mIntent= null; 
   private String       mAction ; 
   private BroadcastReceiver mReceiver = null;

   public AlarmTaskManager(EASAccount account, String action) {
      mAccount = account;
      mAccountId = account.getAccountId();
      mClientContext = account.getClientContext();
      mAlarmRegistry = mClientContext.getAlarmRegistry();
      mAction = action; 
   }

   public synchronized void start() {

      // if there is alarm already registered, remove it and set a new one.  
      deregisterAlarm();

      // Appending the account id keeps the action distinct per account: prefix "V" with id 3 gives
      // "V3".
      Intent intent = new Intent(mAction + mAccountId);
      mIntent = mAlarmRegistry.getBroadcast(intent); 

      if (mReceiver == null) {
         IntentFilter routeChangedFilter = new IntentFilter();
         routeChangedFilter.addAction(intent.getAction());
         mReceiver = mAlarmRegistry.registerBroadcastReceiverWithFilter(routeChangedFilter, new Using<Intent>() {
            @Override
            public void use(Intent with) {
               // A broadcast arriving after stop is ignored. The lock covers only this check, so
               // doRun runs outside the monitor.
               synchronized (AlarmTaskManager.this) {
                  if (mIntent == null) {
                     return;
                  }
               }
               RunAndSetNextAlarm();
            }
         });
      }
      
      // register the next alarm for initial start
      setNextAlarm(INTERVAL_VALIDATE); 
   }

   public synchronized void stop() {
      deregisterAlarm();
      if (mReceiver != null) {
         mAlarmRegistry.getContext().unregisterReceiver(mReceiver);
         mReceiver = null;
      }
   }

   private synchronized void deregisterAlarm() {
      if (mIntent != null) {
         mAlarmRegistry.cancelIntentWakeup(mIntent); 
         mIntent = null;
      }
   }

   /**
    * Does nothing once stopped; otherwise it cancels the pending wakeup before setting a new
    * absolute time, so one alarm is pending at a time.
    */
   protected synchronized void setNextAlarm(long delayMillis) {
      if (mIntent != null) { 
         mAlarmRegistry.cancelIntentWakeup(mIntent);
         long nextAlarmTime = System.currentTimeMillis() + delayMillis;
         mAlarmRegistry.registerIntentToWakeAtTime(mIntent, mAction + mAccountId ,nextAlarmTime);
         Z7Logger.i(TAG, "registerIntentToWakeAtTime" + mAccountId); 
      }
   }
   
   protected void RunAndSetNextAlarm() { 
      // If account is valid, call child function
      if (mAccount.isValid())  {
         doRun();
         // Set next alarm.
         setNextAlarm(INTERVAL_VALIDATE);         
      } else {
         Z7Logger.i(TAG,"scheduleValidateAccount: account " + mAccountId + " was removed");
      }
   }
   
    protected abstract void doRun();
}
