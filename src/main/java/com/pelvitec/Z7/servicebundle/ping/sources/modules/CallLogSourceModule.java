/*
 * Mirrors the device call log into ping events. Each call newer than a cutoff whose number matches
 * a device contact becomes an insert into PingEvents, keyed by number and call log row id.
 * processChange runs reviewSourceDatabase on the caller's thread, while refreshAll and initialize
 * start it on a new thread. Each review first deletes events whose call log row is gone, then
 * inserts new events in date order and passes the newest date to updateLastEvent. Last, it
 * acknowledges all of this source's events once no unread missed call remains. Reviews are
 * serialized by the inherited busy lock and stop early once the module is destroyed.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.modules;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.servicebundle.ping.PingDBUtility;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;
import com.pelvitec.Z7.servicebundle.ping.sources.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

public class CallLogSourceModule extends SourceModule {

	public static final String TAG = "CallLogSourceModule";

	/**
	 * Columns read for each call row; the event's display name comes from the contacts lookup, not
	 * from CACHED_NAME.
	 */
	private static final String[] CALL_LOG_PROJECTION = new String[] {
			CallLog.Calls._ID, 
			CallLog.Calls.CACHED_NAME,
			CallLog.Calls.NUMBER, 
			CallLog.Calls.TYPE, 
			CallLog.Calls.DATE,
			CallLog.Calls.NEW };

	public CallLogSourceModule(long srcID, String moduleName,
			long lastEventDate, ArrayList<ISourceObserver> srcObservers,
			Context ctx, PingWakeLockOwner pingWakeLockOwner) {
		super(srcID, moduleName, lastEventDate, srcObservers, ctx,
				pingWakeLockOwner);
	}

	@Override
	public void processChange(Bundle bun) {

		// The bundle is ignored, and only calls newer than the stored last event date are
		// reviewed, synchronously.
		reviewSourceDatabase(mLastEventDate);
	}
	
	@Override
	public void refreshAll(Message msg) {
		
		// Ignoring event ts, since this can be multiple events,
		// only include recent
		
		long date = System.currentTimeMillis()
				- PingServiceCommons.getRelevancePeriod(mContext);
		initializeDatabase(date); // in own thread
	}
	
	/**
	 *  Create ping contacts based on relevance period.
	 */
	@Override
	public void initialize() {
		long date = System.currentTimeMillis()
				- PingServiceCommons.getRelevancePeriod(mContext);

		// The later date wins. If the last event was two days ago and the period is seven days,
		// the two day value is kept, so initialize never scans older than the relevance period.
		if (date > mLastEventDate) {
			mLastEventDate = date;
		}

		initializeDatabase(mLastEventDate);
	}

	/**
	 * Returns at once, so callers cannot wait for the review or see its errors.
	 */
	public void initializeDatabase(final long sinceDate) {
		
		// Start own thread.
		new Thread() {
			public void run() {
				reviewSourceDatabase(sinceDate);
			}
		}.start();
	}

	public void reviewSourceDatabase(final long sinceDate) {

		// Checked before taking the lock so a destroyed module does not block on a running review.
		if (mDestroyed) {
			return;
		}
		// The finally block below releases this on every exit from the try, including the early
		// return inside the loop.
		mLockBusy.lock();

		Date d = new Date(sinceDate);

		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, "reviewSourceDatabase for events greater than: " + d.toLocaleString());
		}

		// Runs before the new query so events for externally removed call rows are deleted before
		// new ones are inserted.
		checkForDeletes();	// External removal of sources entries.

		Cursor cCalls = null;

		try {

			notifyModuleBusyListeners(true);

			Date dt = new Date(sinceDate);
			
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE,TAG,"getting call log for events greater than " + dt.toLocaleString());
			}

			// The strict greater-than excludes a call stamped exactly at sinceDate. Ascending
			// order makes the last row read the newest call.
			cCalls = mContext.getContentResolver().query(
						CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION,
						android.provider.CallLog.Calls.DATE + " > " + sinceDate,
						null, android.provider.CallLog.Calls.DATE + " ASC");			

			// On an empty result, inserts and updateLastEvent are skipped but the missed call
			// check still runs.
			if (cCalls != null && cCalls.moveToNext()) {

				ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();

				long eventDate;

				do {

					// Returning here drops the pending inserts unapplied, while the finally block
					// still closes the cursor, clears busy state and unlocks.
					if (mDestroyed) {
						return;
					}

					eventDate = cCalls.getLong(cCalls
							.getColumnIndex(android.provider.CallLog.Calls.DATE));

					Date eventCheck = new Date(eventDate);
					
					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE,TAG,"Reviewing call with local time: "	+ eventCheck.toString());
					}

					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE,TAG,"Reviewing call with GMT time  : " + eventCheck.toGMTString());
					}

					String number = cCalls.getString(cCalls
							.getColumnIndex(android.provider.CallLog.Calls.NUMBER));

					long entryID = cCalls.getLong(cCalls
							.getColumnIndex(android.provider.CallLog.Calls._ID));

					// The number is URI-encoded into a phone lookup path, and only the first
					// matching contact is used.
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,	Uri.encode(number));

					Cursor cNative = null;

					try {

						cNative = mContext.getContentResolver()
								.query(uri,
										PingServiceConstants.NATIVE_CONTACTS_BASIC_PROJECTION,
										null, null, null);

						// Numbers with no matching contact get no event, and the loop moves on to
						// the next call.
						if (cNative != null && cNative.moveToNext()) {
							
							long nativeID = cNative.getLong(cNative
									.getColumnIndex("_id"));

							String name = cNative
									.getString(cNative
											.getColumnIndex("display_name"));

							// A NEW value of 1 marks a call the user has not yet seen.
							boolean newCall = 
									cCalls.getInt(cCalls.getColumnIndex(CallLog.Calls.NEW)) == 1;
							
							int type = cCalls.getInt(cCalls
									.getColumnIndex(android.provider.CallLog.Calls.TYPE));

							String srcKey = createSourceKey(number, entryID,
									eventDate);
							
							// Force new to false for outgoing calls.
							if (type  == CallLog.Calls.OUTGOING_TYPE) {
								newCall = false;
							}

							addPingEvent(nativeID, name, number, type,
									eventDate, newCall, srcKey, opsList);

						} else {

							if (Z7Logger.isLoggable(Level.FINEST)) {
								Z7Logger.log(Level.FINEST,TAG,"could not match number to the device contacts for number (not an error): "
												+ number);
							}
						}

					} catch (Exception e) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE,TAG,"exception while fetching contact: ", e);
						}

					} finally {
						if (cNative != null) {
							cNative.close();
						}
					}

				} while (cCalls.moveToNext());

				// All inserts from this pass go to the provider in one batch.
				if (opsList.size() > 0) {
					applyBatch(opsList);
				}

				// Because of the ascending order, eventDate is the newest call's date. It is
				// recorded even if no call matched a contact.
				updateLastEvent(eventDate);
			}
			
			// Runs whether or not any call rows were found.
			checkForMissedCallChanges();
			
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE,TAG,"exception fetching call log: ", e);
			}

		} finally {

			if (cCalls != null) {
				cCalls.close();
			}

			notifyModuleBusyListeners(false);

			mLockBusy.unlock();
		}
	}
	
	/**
	 * The date is ignored. Number "123" with row id 42 gives "123::42", and checkForDeletes reads
	 * the id back as token 1.
	 */
	private String createSourceKey(String number, long entryID, long date) {
		
		return number + "::" + entryID;
		
	}

	
	private void addPingEvent(long pingContactID, String name, String number,
			int callType, long eventDate, boolean newCall, String srcKey,
			ArrayList<ContentProviderOperation> opsList) {
		
		// Skipping known keys makes rescans of overlapping date ranges produce no duplicate
		// events.
		if (sourceKeyExists(srcKey)) {
			return;
		}
		
		// Maps the native contact id to the ping contact id used as the event's foreign key.
		long contactID = PingServiceCommons.getPingContact(pingContactID, mContext);

		Date d = new Date(eventDate);

		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE,TAG,"associating number " + number + " with " + name + " @ " + d.toLocaleString());
		}

		String eventDesc = name + " " + number;

		// Passes !newCall, so the flag is true for seen calls and for all outgoing calls.
		ContentValues cv = PingDBUtility.getCallLogEventCV(contactID, mSrcID,
				srcKey, eventDate, eventDesc, !newCall, callType);

		ContentProviderOperation insertOp = ContentProviderOperation
				.newInsert(PingContent.PingEvents.CONTENT_URI).withValues(cv).build();

		opsList.add(insertOp);
	}
	
	/**
	 * Counts missed calls still flagged NEW. At zero, one update marks every unacknowledged event
	 * of this source acknowledged. If the query fails, the count stays 0 and the update still
	 * runs.
	 */
	private void checkForMissedCallChanges() {
		
		int missedCalls = 0;
		Cursor cursor = null;
		
		try{
			 cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
						null,
						CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
						new String[]{Integer.toString(CallLog.Calls.MISSED_TYPE),
						"1"},
						CallLog.Calls.DATE + " DESC ");
			 if (cursor != null) {
				// Only tested against zero, so the sort order has no effect.
				missedCalls = cursor.getCount();
			 }
			 
		} catch (Exception e){
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "exception obtaining missed call count: ", e);
			}
		} finally {
			
			if (cursor != null) {
				cursor.close();
			}			
		}
		
		// All missed calls have been reviewed.  Acknowledge all events for this module.
		if (missedCalls == 0) {
			
			ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();			
			ContentValues values = new ContentValues();
			values.put("acknowledged", 1);		
			
			try {
		     	
				ContentProviderOperation newUpdate = ContentProviderOperation
						.newUpdate(PingContent.PingEvents.CONTENT_URI)
						.withValues(values)
						.withSelection(
								"fk_source_id = ? AND acknowledged = ?",
								new String[] {String.valueOf(mSrcID),"0"	}).build();

				opsList.add(newUpdate);

			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE,TAG, "exception while updating acks: ",e);
				}
			}
			 
			if (opsList.size() > 0) {
				applyBatch(opsList);
			}
		}		
	}
		

	  /**
	   * For each ping event of this source, the call log row id is taken from the source key and
	   * looked up. A missing row queues a delete by source key, and all deletes are applied in one
	   * batch at the end. A failure on one event skips only that event.
	   */
	  protected void checkForDeletes() {
		  
			ArrayList<ContentProviderOperation> opsList = 
				new ArrayList<ContentProviderOperation>();

		    Cursor cursorCallEvents = null;
		    
		    try {
		    	//find the call events we need to review
		    	
		    	cursorCallEvents = mContext.getContentResolver().query(
		    			PingContent.PingEvents.CONTENT_URI,
		    			new String[]{"source_key"},
		    			"fk_source_id = ?",
		    			new String[]{""+mSrcID},
		    			null);
		    	
		    	if (cursorCallEvents != null && cursorCallEvents.moveToFirst()) {
		    		do {
		    			String sourceKey = cursorCallEvents.getString(0);
		    			
		    			//get the pk of the call log item
		    			ArrayList<String> tokens = PingServiceCommons.getSourceKeyTokens(sourceKey);
		    			
		    			Cursor cursorCallLogItem = null;
		    			
		    			try {
		    				//attempt to find the call log item in the call log
		    				cursorCallLogItem = mContext.getContentResolver().query(
		    						CallLog.Calls.CONTENT_URI,
		    						new String[]{CallLog.Calls._ID},
		    						CallLog.Calls._ID + "= ?",
		    						new String[]{tokens.get(1)},
		    						null);
		    				
		    				//if we cannot find the call in the call log, it has been deleted and we
		    				//must delete all ping events that refer to it
		    				if (cursorCallLogItem == null || !cursorCallLogItem.moveToFirst()) {
		    					if (Z7Logger.isLoggable(Level.INFO)) {
		    						Z7Logger.log(Level.INFO,TAG,"deleting call log event as it is no longer in its source table: " + sourceKey);
		    					}
		    					
		    					//the call is no longer in the store
		    					//delete any ping event with this source key
		    					Uri pingEvent = Uri.withAppendedPath(
		    							PingContent.PingEvents.CONTENT_URI_SOURCE_KEY, sourceKey);
		    					
		    					// The yield point lets the provider yield between deletes during a
		    					// long batch.
		    					ContentProviderOperation deleteOp = ContentProviderOperation
		    						.newDelete(pingEvent)
		    						.withYieldAllowed(true)
		    						.build();
		    					
		    					opsList.add(deleteOp);
		    				}
		    				
		    			} catch (Exception e) {
		    				if (Z7Logger.isLoggable(Level.SEVERE)) {
		    					Z7Logger.log(Level.SEVERE,TAG,"exception while checking for deleted calls: ",e);
		    				}
		    			} finally {
		    				if (cursorCallLogItem != null) {
		    					cursorCallLogItem.close();
		    				}
		    			}
		    			
		    			
		    		} while (cursorCallEvents.moveToNext());
		    	}
		    
		    } catch (Exception e) {
		    	if (Z7Logger.isLoggable(Level.SEVERE)) {
		    		Z7Logger.log(Level.SEVERE,TAG,"exception while checking for deleted sms: ",e);		    
		    	}
		    } finally {
		    	if (cursorCallEvents != null) {
		    		cursorCallEvents.close();
		    	}
		    }
		    
		    // Nothing is sent to the provider when every referenced call still exists.
		    if (opsList.size() > 0) {
		    	applyBatch(opsList);
		    }
		    }

}
