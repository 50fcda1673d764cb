/*
 * Base class for ping source modules. Each module handles source events one at a time on its own
 * handler thread, holding a per-source wake lock and a busy lock while it works. Observers call
 * onSourceChanged, which posts message 1. The handler sends that message to processChange, message
 * 3 to refreshAll, message 6 to checkServiceStatus and any other id to internalHandleMessage.
 * Subclasses write to the ping content provider through applyBatch and updateLastEvent, and can
 * schedule wake-up alarms whose broadcasts reach onAlarm. onDestroy stops the thread and detaches
 * the module from its observers and alarm receiver.
 */
package com.pelvitec.Z7.servicebundle.ping.sources;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public abstract class SourceModule implements ISourceChangeListener {
	public static final String TAG = "SourceModule";

	/**
	 * Observers passed in by the constructor; the constructor registers this module as a listener
	 * on each, and onDestroy unregisters it.
	 */
	protected ArrayList<ISourceObserver> mSrcObserverList = null;

	protected Handler mHandler;
	
	protected long mSrcID;
	
	protected String mIdStr;
	
	protected Context mContext = null;
	
	protected long mLastEventDate;
	
	protected PingWakeLockOwner mWakeLockOwner = null;
	protected String mWakeLockKey = null;
	
	
	protected boolean mDestroyed = false;
	
	/**
	 * Held for the whole of each handled message and by onDestroy while it unregisters observers,
	 * so destruction waits for a message in progress to finish.
	 */
	protected ReentrantLock mLockBusy = new ReentrantLock();
	
	protected ArrayList<IModuleBusyListener> mBusyStatusListeners = new ArrayList<IModuleBusyListener>();
	
	/**
	 * Shared empty array that applyBatch returns for empty input, a missing provider or a failed
	 * batch.
	 */
	private static final ContentProviderResult[] DEFAULT_RESULT = new ContentProviderResult[0];
	
	protected AlarmManager mAlarmManager;
	
	/**
	 * Cached client id; -1 means it has not been looked up yet, see getClientId.
	 */
	int mClientId = -1;
	
	/**
	 * Source change listener
	 */
	@Override
	public void onSourceChanged(Bundle data) {
		// Runs on the observer's thread and only hands the bundle to this module's handler thread,
		// where it is processed as message 1.
		Message msg = Message.obtain(mHandler, 1);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	// ---------- Update last event date ------------------
	
	protected void updateLastEvent(long startEventDate) {
		try
		{
			Date _date = new Date(startEventDate);
			
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "updating last event date: " + _date.toLocaleString());

			ContentValues values = new ContentValues();
			values.put("last_event_date", Long.valueOf(startEventDate));
			
			// The in-memory date is set before the provider update, so it holds the new value even
			// if the update below throws.
			mLastEventDate = startEventDate;
			
			// Targets this module's own row in the sources table, e.g. source id 7 appends /7 to
			// the sources URI.
			Uri uri = ContentUris.withAppendedId(PingContent.PingSources.CONTENT_URI, mSrcID);
			mContext.getContentResolver().update(uri, values, null, null);
		}
		catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "exception while updating last event date for souce id: " + mSrcID);
		}
	}
	
	// ------------------------------ Starting Up -----------------------------------------------
	
	public SourceModule(long _id, String idStr, long lastEventDate, ArrayList<ISourceObserver> sourceObservers, Context ctx, PingWakeLockOwner wlOwner) {
		mContext = ctx;
		mWakeLockOwner = wlOwner;
		// Key is per source, so each module acquires and releases its own wake lock entry.
		mWakeLockKey = "com.selnorel.Z7.PING::" + idStr;
		
		mSrcID = _id;
		mIdStr = idStr;
		mLastEventDate = lastEventDate;
		
		// The looper comes from a new thread keyed by the id string plus numeric id, so messages
		// for one module run in order and never in parallel with each other.
		mHandler = new Handler(PingServiceCommons.getNewHandlerThread(mIdStr + mSrcID).getLooper()) 
		{
			@Override
			public void handleMessage(Message msg) {
				
				// Messages still queued after onDestroy are ignored once the module is marked
				// destroyed.
				if(mDestroyed)
					return;
				
				// Both locks are released in finally even if the handler method throws; the
				// exception is only logged, so the thread keeps serving later messages.
				mWakeLockOwner.acquire(mWakeLockKey);
				mLockBusy.lock();
				try
				{
					switch (msg.what) {
					case 1:
						Bundle data = msg.getData();
						processChange(data);
						break;
					case 3:
						refreshAll(msg);
						break;
					case 6:
						// msg.obj must be a HashMap<String, Boolean>, e.g. sent through
						// sendTaskMessage(6, map).
						checkServiceStatus((HashMap<String, Boolean>) msg.obj);
						break;
					default:
						internalHandleMessage(msg);
						break;
					}
				} catch (Exception e) {
					if (Z7Logger.isLoggable(Level.SEVERE))
						Z7Logger.log(Level.SEVERE, TAG, mIdStr + " processChange failed ", e);
				}
				finally	{ 
					mWakeLockOwner.release(mWakeLockKey);
					mLockBusy.unlock();
				}
			}
		};

		mSrcObserverList = sourceObservers;
		// A null list is accepted here; the module then gets no source change callbacks.
		if(mSrcObserverList != null)
		{
			for(ISourceObserver observer:mSrcObserverList)
				observer.registerListener(this);
		}
		
		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Initialize the source module
	 */
	public abstract void initialize();

	public void onDestroy() {
		mDestroyed = true;
		
		//release all the locks, to prevent wake lock leakage
		mWakeLockOwner.release(mWakeLockKey);
		
		
		if (Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING, TAG, "destroy " + mIdStr);
		
		// Waits for any message being handled to finish before detaching from the observers.
		mLockBusy.lock();
		try {
			for(int i=0; i < mSrcObserverList.size(); i++)
				mSrcObserverList.get(i).unregisterListener(this);
		}
		finally
		{
			mLockBusy.unlock();
			
			try {
				mContext.unregisterReceiver(mAlarmreceiver);
			} catch (IllegalArgumentException e) {
				// the alarm receiver was never registered for this module
			}
			// Quitting the looper ends this module's handler thread; messages still queued are
			// discarded.
			mHandler.getLooper().quit();
			
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "destroy " + mIdStr + " complete");
		}
	}
	
	public long getSourceID() {
		return mSrcID;
	}
	
	public String getIdStr(){
		return mIdStr;
	}

	// ---------------- Messaging & Processing source changes -------------------------------
	public void internalHandleMessage(Message msg) {
		//do nothing in the base class
	}
	
	/**
	 * Process the event from the source observer
	 */
	public abstract void processChange(Bundle data);
	
	/**
	 * Synchronized on the module, so concurrent callers apply their batches one after another. It
	 * applies every operation through a client for the ping provider authority and always releases
	 * that client. A missing client or any exception gives the empty result array instead of an
	 * error.
	 */
	public synchronized  ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) 
	{
		if (operations == null || operations.size() <= 0) 
			return DEFAULT_RESULT;

		ContentProviderResult[] results = DEFAULT_RESULT;
		ContentResolver resolver = mContext.getContentResolver();
		ContentProviderClient smsprovider = resolver.acquireContentProviderClient("com.selnorel.Z7.PingContentProvider");

		if (smsprovider != null) 
		{
			try 
			{
				results = smsprovider.applyBatch(operations);				
			
			} 
			catch (Exception e) 
			{
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, TAG, "Error in applyBatch for " + mIdStr, e);
			} 
			finally 
			{
				smsprovider.release();
			}
		}
		
			return results;
	}
	
	// --------------- Access to PING Content Provider ---------------------------------
	/**
	 * Check if the item with the given key exists in the events list 
	 * @param sourceKey
	 * @return boolean indicating whether the item with the given key exists in the events table for this source module
	 */
	protected boolean sourceKeyExists(String sourceKey) {
		Cursor pingSourceKeyCursor = null;
		try {
			// Any event row with this module's source id and the given key counts as a match.
			pingSourceKeyCursor = mContext
					.getContentResolver()
					.query(PingContent.PingEvents.CONTENT_URI,
							PingServiceConstants.EVENT_ID_PROJECTION,
							"fk_source_id=?  AND source_key=?",
							new String[]{""+mSrcID,sourceKey}, 
							null);
			if (pingSourceKeyCursor != null) {
				if (pingSourceKeyCursor.moveToFirst())
					return true;
			}
		}
		catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG,	"exception while looking for source event key: ", e);
			}
			// A failed query reports the key as present, so callers treat the item as already
			// recorded.
			return true;
		} finally {
			if (pingSourceKeyCursor != null)
				pingSourceKeyCursor.close();
		}
		
		return false;
	}
	
	// --------------- Support for Refreshing / Checking Status -----------------------------------
	/**
	 * All source modules should provide an implementation for this function that will be called when the source
	 * wants to refresh from scratch.
	 */
	public abstract void refreshAll(Message msg);

	/**
	 * Called when the ping service status is checked
	 * 
	 * @param status
	 */
	protected void checkServiceStatus(HashMap<String, Boolean> status) {
	}
	
	// -------------------- Handling Alarms and Wake Up Calls --------------------------------------
	
	public void registerAlarmReceiver(IntentFilter alarmFilter) {
		mContext.registerReceiver(mAlarmreceiver, alarmFilter);
	}
	
	public void registerWakeUpAlarm(PendingIntent intent, long relMilisec) {
		// Wall-clock trigger time, e.g. relMilisec 60000 fires one minute from now and wakes the
		// device.
		long triggerMilis = System.currentTimeMillis()+ relMilisec;
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, TAG, "Registering alarm  for "+new Date(triggerMilis));
		
		// set cancels any earlier alarm that uses an equal PendingIntent before scheduling this
		// one.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerMilis, intent);
	}
	
	public void cancelWakeUpAlarm(PendingIntent intent) {
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, TAG, "Cancelling alarm "+intent);
		
		mAlarmManager.cancel(intent);
	}
	
	protected void onAlarm(Intent alarmIntent) {
	}
	
	/**
	 * Receives broadcasts only after registerAlarmReceiver, and runs onAlarm on the main thread
	 * rather than through mHandler.
	 */
	final BroadcastReceiver mAlarmreceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 if (Z7Logger.isLoggable(Level.WARNING))
				 Z7Logger.log(Level.WARNING, TAG, "Alarm triggered at "+new Date() + " by "+intent);
			 
			 onAlarm(intent);
		 }
	};
	
	/**
	 * Queues an id for the handler thread; ids other than 1, 3 and 6 reach internalHandleMessage.
	 */
	public void sendTaskMessage(int msgId) {
		Message msg = Message.obtain(mHandler,msgId);
		msg.sendToTarget();
	}
	
	public void sendTaskMessage(int msgId, Object data) {
		Message msg = Message.obtain(mHandler,msgId);
		msg.obj = data;
		msg.sendToTarget();
	}
	
	// ----------------- Support for Managing Source Modules State --------------------------------------
	public void registerModuleBusyListener(IModuleBusyListener l) {
		// A listener that is already registered is not added again, so it is notified once per
		// change.
		if (!mBusyStatusListeners.contains(l))
			mBusyStatusListeners.add(l);
	}
	
	public void unregisterModuleBusyListener(IModuleBusyListener l) {
		mBusyStatusListeners.remove(l);
	}
	
	public void notifyModuleBusyListeners(boolean isBusy) {
		// Listeners are called on the caller's thread, in registration order.
		for (IModuleBusyListener l : mBusyStatusListeners) {
			l.onBusyStatusChanged(isBusy);
		}
	}

	
	//------------------------------- Client Id helper functions -------------------------------
	protected int getClientId() {
		// The lookup runs once per module; if it returns -1 it runs again on the next call.
		if (mClientId != -1)
			return mClientId;
		
		mClientId = ClientConfigurationManager.get(mContext).getClientIdForPackage(mContext.getPackageName());
		
		return mClientId;
	}
	
	protected Uri withClientId(Uri uri) {
		// Adds the cached client id as a query parameter, e.g. client id 5 appends client_id=5.
		return uri.buildUpon().appendQueryParameter("client_id", ""+getClientId()).build();
	}

}
