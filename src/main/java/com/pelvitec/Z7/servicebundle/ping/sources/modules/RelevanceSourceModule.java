package com.pelvitec.Z7.servicebundle.ping.sources.modules;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;
import com.pelvitec.Z7.servicebundle.ping.sources.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

/**
 * Calculates and manages relevance for the Ping contacts.
 */
public class RelevanceSourceModule extends SourceModule {
	public static final String TAG = "RelevanceSourceModule";

	
	/**
	 * default constructor.
	 * @param srcID The passed source id
	 * @param idStr The passed source id string
	 * @param lastEventDate The date of the last event
	 * @param sourceObservers The passed observers
	 * @param ctx The passed context
	 * @param pingWakeLockOwner The passed wake lock
	 */	
	public RelevanceSourceModule(long srcID, String idStr, long lastEventDate, ArrayList<ISourceObserver> sourceObservers, Context ctx, PingWakeLockOwner pingWakeLockOwner){
		super(srcID, idStr, lastEventDate, sourceObservers, ctx, pingWakeLockOwner);
	}
	
	/**
	 * This is the main execution interfcace to the relevance module
	 * @param data the bundle data of the action to be performed
	 */	
	@Override
	public void processChange(Bundle data) {
		String action = data.getString("src_action");
		
		if (action != null) {
			// Only these two actions are handled. Anything else, or a missing action, is ignored.
			if (action.equals("com.selnorel.Z7.service.servicebundle.ping.CALCULATE_RELEVANCE")) {
				this.handleActionCalculateRelevance(data);
			} else if (action.equals("com.selnorel.Z7.service.servicebundle.ping.EVENT_ADDED")) {
				this.handleActionEventAdded(data);
			}
		}
	}

	/**
	 * Added events need no handling here.
	 * @param data the bundle data of the action to be performed
	 */	
	private void handleActionEventAdded(Bundle data) {
		
	}
	
    @Override
    public void internalHandleMessage(Message msg) {
      switch (msg.what) {
      // Code 2 is also what pruneEvents sends after deleting events, so a prune that removes rows
      // triggers another relevance check.
      case 2: // check relevance
    	  this.checkRelevance();
    	  break;
      }
    }

	/**
	 * This method should not do anything. It is required for abstract SourceModule
	 * @param msg the message of the action to be performed
	 */	
	@Override
	public void refreshAll(Message msg) {
	}
	
	/**
	 * This method should not do anything. It is required for abstract SourceModule
	 */	
    @Override
    public void initialize() {
    	
    }
    
	/**
	 * This method extract the relevance action from the bundle data
	 * @param data the bundle data of the action to be performed
	 */	
	private void handleActionCalculateRelevance(Bundle data) {
		long contacts[] = data.getLongArray("contact_id_array");
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		// Stops early once destroyed. Operations already collected are still applied as one batch.
		for (int i=0; i < contacts.length && !this.mDestroyed; ++i) {
			this.updateRelevance(batch, contacts[i]);
		}
		
		if (batch.size() > 0) {
			this.applyBatch(batch);
		}
	}

	/**
	 * This method calculates and updates the Ping contact relavance value based on the 
	 * favorite flag, number of events related to the contact and the most recent interaction
	 * @param batch the array of the database operation to be performed
	 * @param contactId the Ping contact id to for which to calculate relevance
	 */	
	private void updateRelevance(ArrayList<ContentProviderOperation> batch, long contactId) {
		
		// Held across both queries for one contact. It is released in the finally block even when
		// a query throws.
		this.mLockBusy.lock();
		
		Cursor contact = null;
		
		try {
			
			if (!this.mDestroyed) {
				Uri pingContactUri = ContentUris.withAppendedId(
						PingContent.PingContacts.CONTENT_URI, contactId);
							
				// get contact details
			
				contact = mContext.getContentResolver().query(
					pingContactUri, 
					new String[] { "favorite" },
					null,
					null,
					null);
		
				// On a fresh cursor moveToNext moves to the first row, so only the first row is
				// read.
				if (contact!= null && contact.moveToNext()) {
					int favoriteInt = contact.getInt(0);
					boolean startRelevance = false;
					if (favoriteInt == 0) {
						startRelevance = false;
					} else {
						startRelevance = true;
					}
					
					// get the most recent interaction
					Cursor events = null;
					try {
						events = mContext.getContentResolver().query(
							PingContent.PingEvents.CONTENT_URI,
							new String[] { "date" },
							"fk_contact_id = ?", 
							new String[] { String.valueOf(contactId) },
							"date DESC"
						); 
						
						long eventCount = events.getCount();
						
						ContentValues cr = new ContentValues();
						
						// New relevance has been calculated, set state
						// to unnecessary again
						cr.put("relevance_state", 1);
						
						// calculate relevance based on number of events and last interaction
						long last_interaction = 0;
						if (events.moveToFirst()) {
							last_interaction = events.getLong(events.getColumnIndex("date"));
						}
						
						int favoredEweight = 0;
						if (startRelevance) favoredEweight = 1000;
						
						// Relevance = last event time in ms + 1000 if favorite + event count.
						// Example: last event 5,000,000 ms, favorite, 4 events gives 5,001,004.
						// The timestamp dominates: the favorite bonus equals one second of
						// recency. A contact with no events gets only the bonus plus 0.
						long contactRelevance = last_interaction + favoredEweight + eventCount;
						cr.put("relevance", contactRelevance); 
						
						try {
							ContentProviderOperation op = ContentProviderOperation.newUpdate(pingContactUri)
								.withValues(cr).build();			
							batch.add(op);
						} catch(Exception ex) {
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.log(Level.SEVERE, TAG, "exception while updating contact's relevant attributes: ", ex);
							}
						}
						
					}catch(Exception ex){
						if(Z7Logger.isLoggable(Level.SEVERE)){
							Z7Logger.log(Level.SEVERE, TAG, "exception while reviewing latest event for contact: ", ex);
						}
					} finally {
			            if (events!= null) {
			            	events.close();
			            }
					}
				} else {
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, TAG, "failed to locate contact in native store");
					}
				}
			}
		} catch(Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "exception in while fetching contact: ", ex);
			}
		} finally {
            if (contact!= null) {
            	contact.close();
            }        		
			
			this.mLockBusy.unlock();
		}
		
	}
	
	/**
	 * This method checks if the relevance value of Ping contacts need to be recalculated
	 */	
	private void checkRelevance() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "checking for relevance recalcs");
		}
			
		Cursor relevance = null;
		
		try {
			relevance = mContext.getContentResolver().query(
				PingContent.PingContacts.CONTENT_URI, 
				new String[] { "_id" }, 
				"relevance_state = ? " , 
				new String[] { "0" }, 
				null
			); 
			
			if (relevance != null && relevance.moveToFirst()) {
				if (relevance.getCount() > 0 ) {
					long[] contacts = new long[relevance.getCount()];
					do {
						// getPosition runs from 0 to count-1, so each id fills its own array slot.
						contacts[relevance.getPosition()]
						    = relevance.getLong(0); // _id
					} while (relevance.moveToNext());
					
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, TAG, "relevance recalc required for " + contacts.length + " contacts");
					}
					
					// The ids are not recalculated here. They come back through processChange as
					// the CALCULATE_RELEVANCE action, where the batch update runs.
					Intent calcRelevance = new Intent("com.selnorel.Z7.service.servicebundle.ping.CALCULATE_RELEVANCE");
					calcRelevance.putExtra("contact_id_array", contacts);
					
					// send intent back to the service bundle
					this.mContext.sendBroadcast(calcRelevance);
				} else {
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, TAG, "no relevance changes to calculate");
					}
				}
			} 
		} catch(Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "exception while fetching relevance state: ", ex);
			}
		} finally {
            if (relevance!= null) {
            	relevance.close();
            }        		
		}

		long lastPruneDate = PingServiceCommons.getLastPruneDate(this.mContext);
		long now = System.currentTimeMillis();
		long age = now - lastPruneDate;
		
		// prune every 3 years
		long threeYears = (long)3 * (long)365 * (long)24 * (long)3600 * (long)1000;
		if (age > threeYears) {
			long threeYearsAgo = now - threeYears;
			
			this.pruneEvents(threeYearsAgo);
		}
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "checking for relevance recalcs - done");
		}
	}
	
   /**
    * This method performs old unused Ping event removal and databsae update
    * @param date the boundary date before which we prune the event table
    */	
	private void pruneEvents(long date) {
		int pruned = 0;
		
		try {
			// Only logs the rows. It runs before the delete so those rows still exist, and its own
			// exceptions are caught inside, so pruning still proceeds.
			dumpPruned(date);
			
			pruned = mContext.getContentResolver().delete(
					PingContent.PingEvents.CONTENT_URI, 
					"date < ? ", 
					new String[] { "" + date }
				);
			
			// Recorded even when nothing was deleted, which pushes the next prune out by three
			// years. An exception from the delete skips this update, so the next check tries
			// again.
			PingServiceCommons.setLastPruneDate(System.currentTimeMillis(), mContext);
			
			if (pruned > 0) {
				this.sendTaskMessage(2);
			}
		} catch(Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "exception while pruning events: ", ex);
			}
		} 
	
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, "pruned " + pruned + " events");
		}
	
	}
	
	/**
	 * This method gives a debugging info before the pruning is performed 
	 * @param date the boundary date before which we prune the event table
	 */	
	private void dumpPruned(long date) {
		Cursor events = null;

		try {
			events = mContext.getContentResolver().query(
					PingContent.PingEvents.CONTENT_URI, 
					null, 
					"date < ? ", 
					new String[] { "" + date }, 
					"date ASC"
				);
			
			if (events != null && events.moveToFirst()) {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, TAG, "pruning the following " + events.getCount() + " events:");
				}
				
				do { 
					// getColumnIndexOrThrow throws if a column is missing. That ends the log dump
					// only, not the prune.
					final int fks = events.getInt(events.getColumnIndexOrThrow("fk_source_id"));
					final int fkc = events.getInt(events.getColumnIndexOrThrow("fk_contact_id"));
					final long d = events.getLong(events.getColumnIndexOrThrow("date"));
					
					final String sk = events.getString(events.getColumnIndexOrThrow("source_key"));
					final Date day = new Date(d);
					
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, TAG, "pruning sk: " + sk + ", fks: " + fks + ", fkc: " + fkc + ", date: " + day.toLocaleString());
					}
					
				} while (events.moveToNext());
			}
		} catch(Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "exception while fetching events to prune: ", ex);
			}
		} finally {
            if (events != null) {
            	events.close();
            }        		
		}
	}

}
