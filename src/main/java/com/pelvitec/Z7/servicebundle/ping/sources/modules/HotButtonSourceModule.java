package com.pelvitec.Z7.servicebundle.ping.sources.modules;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.servicebundle.ping.PingDBUtility;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;
import com.pelvitec.Z7.servicebundle.ping.sources.SourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.util.HttpResourceFetcher;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.util.IHttpResourceFetcherListener;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.util.PingData;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.util.PingParser;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * The HotButton interface allows the ping code to receive
 * pushed applications that present a clickable notification
 * object on which the user may act.
 *
 */
public class HotButtonSourceModule extends SourceModule implements IHttpResourceFetcherListener {
	public static final String TAG = "HotButtonSourceModule";
	
	/**
	 * Holds intent extras used by the Ping application.
	 */
	public interface PingIntentExtras {
		public static final String EXTRA_SVC_KEY = "service_key"; 		// key for retrieving bundle
		public static final String EXTRA_TEXT_PAYLOAD = "text_payload"; 
		public static final String EXTRA_BINARY_PAYLOAD = "binary_payload"; 
		public static final String EXTRA_SVC_DESC = "service_descriptor"; 
		public static final String EXTRA_ERR_CODE = "err_code";
		public static final String EXTRA_ERR_MESSAGE = "message";
	}
	
	/**
	 * Starts true and is set false only when the app table is empty and the build defines no hot
	 * button resources. While false, processChange drops every incoming event.
	 */
	private boolean mHotButtonAppsFound=true;
		
	/**
	 * Constructor. 
	 * 
	 * Registers this module as a listener of the resource fetcher.
	 * 
	 * @param srcID The passed source id
	 * @param idStr The passed source id string
	 * @param lastEventDate The date of the last event
	 * @param sourceObservers The passed observers
	 * @param ctx The passed context
	 * @param pingWakeLockOwner The passed wake lock
	 */	
	public HotButtonSourceModule(long srcID, String idStr, long lastEventDate, ArrayList<ISourceObserver> sourceObservers, Context ctx, PingWakeLockOwner pingWakeLockOwner){
		super(srcID, idStr, lastEventDate, sourceObservers, ctx, pingWakeLockOwner);
		
		// Registering here makes this module receive the fetcher's onResourceFetched and
		// onResourceFetchedError callbacks.
		HttpResourceFetcher.getInstance(mContext, mWakeLockOwner).registerListener(this);
	}
	
	
	/**
	 * This interface updates all Ping Events. It is required to be implemented as it is in the abstract class
	 * but not needed here
	 * 
	 * @param msg needs to refresh the list or not
	 */	
    @Override
	public void refreshAll(Message msg) {
	}
	
    /**
     * This method is to make sure that the Ping application table is built correctly. 
     * Then it updates the fetch queue
     */	
    @Override
    public synchronized void initialize() {
    	
    	// The app table is seeded before the fetch queue is rebuilt.
    	initializeApplicationTable();
    	updateFetchQueue();
    }
    
    /**
     * This method initializes HotButton Applications table with pre-defined values
     */    
    private void initializeApplicationTable() {
		
		// check to see if the table has any applications defined.
		
		Cursor hbApps=null;
		
		try {
			
			hbApps = mContext.getContentResolver().query(
					PingContent.HotButtonApp.CONTENT_URI, 
					new String[] {"_id"}, 
					null, 
					null, 
					null);
			
			// Seeding happens only when the query returns null or no rows. Once any app row
			// exists, the resource lists are never read again, so later changes to them are not
			// applied.
			if (hbApps == null || !hbApps.moveToFirst()) {
				
				// the table is empty, let's look for pre-defined applications 
				// in the string resources.
				
				Resources res = mContext.getResources();
				
				int tagRes = res.getIdentifier("client_android_push_applications", "string", mContext.getPackageName());
				// getIdentifier returns 0 for an undefined name, and getString(0) then throws.
				// That lands in the catch below, so mHotButtonAppsFound stays true.
				String apps = res.getString(tagRes);
				
				tagRes = res.getIdentifier("client_android_push_applications_ids", "string", mContext.getPackageName());
				String appIds = res.getString(tagRes);
				
				if ((apps == null || apps.length() < 1) || (appIds == null || appIds.length() <1)) {
					
					// hot buttons are not defined.
					if(Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, TAG, "hot buttons are not defined for this build.");
					}
					this.mHotButtonAppsFound = false;

				} else {

					// Names and ids are paired by position: "a,b" with "1,2" gives (a,1) and
					// (b,2). Extra ids are ignored. Fewer ids than names throws inside the loop,
					// before the batch is applied, so nothing is inserted.
					ArrayList<String> appList = getTokens(apps);
					ArrayList<String> appIdList = getTokens(appIds);
					
					ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
					ContentProviderOperation insert = null;
					ContentValues cv;
					
					// All inserts go into one batch, which is applied only after every pair has
					// been built.
					for (int i=0; i<appList.size(); ++i) {
						
						cv = PingDBUtility.getHotButtonAppInsertCV(appList.get(i), appIdList.get(i), true);
						
						insert = ContentProviderOperation.newInsert(PingContent.HotButtonApp.CONTENT_URI)
								.withValues(cv).build();
						
						batch.add(insert);
					}
					
					this.applyBatch(batch);
					
				}
			}
		} catch(Exception ex) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, TAG, "exception while reading hot button apps table: ", ex);
			}
		} finally {
			
            if (hbApps != null) {
	            hbApps.close();
            }        		
		}
    }
    
    /**
     * Splits on commas only. StringTokenizer drops empty tokens and keeps whitespace, so "a,,b"
     * gives [a, b] and "a, b" gives [a, " b"]. Dropping empty tokens shifts the name and id
     * pairing.
     */
    public static ArrayList<String> getTokens(String src) {
    	StringTokenizer st = new StringTokenizer(src, ",");
    	
    	ArrayList<String> tokens = new ArrayList<String>();
    	
    	while (st.hasMoreTokens()) {
    		tokens.add(st.nextToken());
    	}
    	return tokens;
    }
	
	/**
	 * This method updates the Hot Buttons in the Fetch queue
	 */	
	private void updateFetchQueue(){
		Cursor cursorFetch = null;
		try {
			// Queues buttons that have an icon link, no local icon yet and fewer than 3 failed
			// downloads. onResourceFetchedError raises download_attempts, so a link stops being
			// retried after its third failure.
			cursorFetch = mContext.getContentResolver().query(
					PingContent.HotButton.CONTENT_URI, 
					new String[] {"app_id", "icon_link", "_id"}, 
					"icon_local_path IS NULL AND icon_link IS NOT NULL AND download_attempts < ?", 
					new String[] { "3" },
					null);

			if(cursorFetch != null && cursorFetch.moveToFirst()) { 
				do{
					String appId = cursorFetch.getString(0);
					String linkStr = cursorFetch.getString(1);
					
					// the app id is the key for the fetch queue
					HttpResourceFetcher.getInstance(mContext, mWakeLockOwner).submitTask(appId, linkStr) ;
				}while(cursorFetch.moveToNext());
			}
		}catch (Exception ex){
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "exception while reading hot button links", ex);
			}
		} finally {
            if (cursorFetch != null) {
            	cursorFetch.close();
            }        		
		}
	}
	
	
	/**
	 * This method processes incoming Ping notifications
	 * 
	 * @param data the change event with the action and the hot button payload
	 */	
	@Override
	public void processChange(Bundle data) {
		// Events are ignored after destroy, or when no hot button apps were defined at initialize.
		if (!this.mDestroyed && this.mHotButtonAppsFound) {
			try {
				
				String action = data.getString("src_action");
		        
		        if (Z7Logger.isLoggable(Level.INFO)) {
		        	Z7Logger.log(Level.INFO, TAG, "processChange action: " + action);
		        }
	        
		        if (action.equals("HotButtons")) {
		        	
		        	this.handleHotButtonReceived(data);
		        }
	        	
			} catch (Exception e) {
				if(Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, "Exception while processing new hot button: ", e);
				}
			}
		}
	}
	
	
	/**
	 * This method specifies the Hot Buttons and updates the new status of Hot Buttons
	 * 
	 * @param bundle the chage event with the Hot Button data
	 */	
	private void handleHotButtonReceived(Bundle bundle) {
		String txtPayload = bundle.getString(PingIntentExtras.EXTRA_TEXT_PAYLOAD);
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG,  "[Ping] - " + txtPayload);
		}
		
		// Field type codes: 0 app id, 2 title, 3 message, 4 action, 6 icon link. Any other type is
		// skipped.
		ArrayList<PingData> ping = PingParser.pingParser(txtPayload);
		if(ping != null){
			ContentValues content = new ContentValues();
			String appId = null;
			for (PingData pd : ping) {
	            switch (pd.getmType()) {
	            // The app is checked as soon as its id field is read. An unknown or disabled app
	            // discards the whole ping, including fields already collected. If several id
	            // fields appear, each is checked and the last one is stored.
	            case 0: // application id
	            	appId = pd.getmText();
	            	content.put("app_id", appId);
	    			if(!appExists(appId)){
	    				if (Z7Logger.isLoggable(Level.INFO)) {
	    					Z7Logger.log(Level.INFO, TAG, "hot button partner not found");
	    				}
	    				return;
	    			} 
	    			else if(!appEnabled(appId)) {
	    				if (Z7Logger.isLoggable(Level.INFO)) {
	    					Z7Logger.log(Level.INFO, TAG, "HB App Not enabled");
	    				}
	    				return;
	    			}
	                break;
	            case 2: // title
	            	content.put("title", pd.getmText());
	            	break;
	            case 6: // icon link
	            	content.put("icon_link", pd.getmText());
	            	break;
	            case 4: // action
	            	content.put("action", pd.getmText());
	            	break;
	            case 3: // message
	            	content.put("message", pd.getmText());
	            	break;
	            default:
	            	break;
	            }
			}
			
			// A ping without an app id field is logged and not saved.
			if (appId != null) {
				// Uses the local receive time, not a time carried in the payload.
				content.put("date_received", System.currentTimeMillis());
				saveHotButton(content);
			} else {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, TAG, "application id not found in hot button definition");
				}				
			}
		}
	}
	
	
	/**
	 * This method check whether a Ping Application is enabled and the user would like to receive HotButton 
	 * notifications for the app
	 * 
	 * @param appId the application id to look up
	 * @return boolean true if the user wishes to receive hot button events for the application and
	 * the application is enabled
	 */	
	private boolean appEnabled(String appId) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					PingContent.HotButtonApp.CONTENT_URI, 
					new String[] {"hb_status"}, 
					"app_id=?", 
					new String[]{ appId },
					null);

			if (cursor != null && cursor.moveToFirst()) { 
				int status = cursor.getInt(0);
				// Only hb_status 1 counts as enabled. A missing row or a failed query gives false.
				return (status == 1);
			}
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, TAG, "exception while looking for push app partner");
			}
		} finally {
            if (cursor != null) {
	            cursor.close();
            }        		
		}
		
		return false;
	}
	
	/**
	 * This method check if a Ping Application exists.
	 * 
	 * @param appId the application id to look up
	 * @return boolean true if the application exists in Ping DB
	 */	
	private boolean appExists(String appId) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					PingContent.HotButtonApp.CONTENT_URI, 
					new String[] {"_id"}, 
					"app_id=?", 
					new String[]{ appId },
					null);

			if (cursor != null && cursor.moveToFirst()) { 
				return true;
			}
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, TAG, "exception while looking for push app partner");
			}
		} finally {
            if (cursor != null) {
	            cursor.close();
            }        		
		}
		
		return false;
	}
	
	/**
	 * This method save/update a HotButton in the Ping DB
	 * @param cv The Content Value for the HotButton
	 */		
	private void saveHotButton(ContentValues cv){

		ContentProviderOperation op;
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		
		// Upsert keyed on app_id, so each app has at most one button. On update, columns not in
		// cv, such as icon_local_path and download_attempts, keep their stored values.
		if(buttonExists(cv.getAsString("app_id"))){
			op = ContentProviderOperation.newUpdate(PingContent.HotButton.CONTENT_URI).withSelection("app_id=?", new String[]{ cv.getAsString("app_id") }).withValues(cv).build();
		}
		else{
			op = ContentProviderOperation.newInsert(PingContent.HotButton.CONTENT_URI).withValues(cv).build();
		}

		batch.add(op);
		applyBatch(batch);
		
		// Rebuilt after the save so a newly stored icon link is submitted for download.
		this.updateFetchQueue();
	}
	
	/**
	 * This method checks whether a HotButton for the application exists in the HotButton table
	 * 
	 * @param appId the application id to look up
	 * @return boolean true if it is in the HotButton table
	 */	
	private boolean buttonExists(String appId) {
		Cursor cursor = null;
		
		try {
			cursor = mContext.getContentResolver().query(
					PingContent.HotButton.CONTENT_URI, 
					new String[] {"_id"}, 
					"app_id=?", 
					new String[]{ appId },
					null);

			if (cursor != null && cursor.moveToFirst()) { 
				return true;
			}
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, TAG, "exception while looking for push app partner");
			}
		} finally {
            if (cursor != null) {
            	cursor.close();
            }        		
		}
		
		return false;
	}
	
	/**
	 * This method handles the Hot Button resource fetching
	 * 
	 * @param key The URL of the fetched icon
	 * @param path local path of the fetched icon
	 */	
	@Override
	public void onResourceFetched(String key, String path) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		
		ContentValues cv = 
			PingDBUtility.getHotButtonUpdateCV(path);

		ContentProviderOperation op = 
			ContentProviderOperation.newUpdate(PingContent.HotButton.CONTENT_URI)
				.withSelection("icon_link=?", new String[] {key}).withValues(cv).build();

		batch.add(op);
		applyBatch(batch);
		
	}
	
	/**
	 * This function should be called to notify that an error has occured
	 * during the resource fetching process. It increments the download
	 * attempts counter of the hot button.
	 * 
	 * @param key the application id of the hot button
	 * @param url the URL of the resource that could not be fetched
	 */
	@Override
	public void onResourceFetchedError(String key, String url) {
		// Read-then-increment. A missing row or a failed read counts from 0. Example: 2 stored
		// becomes 3, and the button then falls out of the fetch queue's "download_attempts < 3"
		// filter. If no row matches app_id, the update changes nothing.
		int attempts = 0;
		Cursor c = null;
		try {
			c = this.mContext.getContentResolver().query(
					PingContent.HotButton.CONTENT_URI, 
					new String[]{ "download_attempts" }, 
					"app_id=?", 
					new String[]{ key }, 
					null);
			
			if (c != null && c.moveToFirst()) {
				attempts = c.getInt(0);
			}
				
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "exception while fetching failure count: ", ex);
			}
		} finally {
            if (c != null) {
	            c.close();
            }        		
		}
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation op = null;
		ContentValues cv = new ContentValues();
		cv.put("download_attempts", ++attempts);
		
		op = ContentProviderOperation.newUpdate(PingContent.HotButton.CONTENT_URI)
				.withSelection("app_id=?", new String[]{ key }).withValues(cv).build();

		batch.add(op);
		applyBatch(batch);

	}
}
