package com.pelvitec.Z7.servicebundle.ping.sources;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.pelvitec.Z7.common.ping.shared.PingConstants;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.servicebundle.ping.PingDBUtility;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.ContactsSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.RelevanceSourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * The modules manager class. 
 * It manages the Ping events source modules. 
 */
public class ModulesManager implements IModuleBusyListener {

	public static final String	TAG					= "ModulesManager";
	private ArrayList<SourceModule>	mModulesList;
	private Context	mContext;
    private PingWakeLockOwner mWakeLockOwner;

    private ContactsSourceModule mContactsSourceModule;
	private RelevanceSourceModule mRelevanceSourceModule;
	private int mSourceBusyCount 	= 0;
	private String			mWakeLockKey;
	ContentObserver	mServiceStatusObserver;

	private SourceModuleFactory mModuleFactory;

	/**
	 * Create an instance of ModulesManager.
	 * @param ctx The Context this runs in.
	 * @param pingWakeLockOwner The wake lock holder. 
	 */
	public ModulesManager(final Context ctx, final PingWakeLockOwner pingWakeLockOwner) {
		super();
		mContext			= ctx;
        mWakeLockOwner     = pingWakeLockOwner;
		mWakeLockKey 		= "com.selnorel.Z7.PING::" + TAG;
		mModulesList = new ArrayList<SourceModule>();
		
		mModuleFactory = new SourceModuleFactory(this, mContext, pingWakeLockOwner);
        // new Handler() binds to the constructing thread's Looper, so that thread needs one, and
        // checkServiceStatus runs on it.
        mServiceStatusObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                //The service status in DB was changed
                if (!selfChange) {
                    checkServiceStatus();
                }
            }
        };
        // Passing true also reports changes to descendant URIs of the services table.
        mContext.getContentResolver().registerContentObserver(PingContent.PingServices.CONTENT_URI, true, mServiceStatusObserver);
	}
	
	/**
	 * Perform one phase of the initialization of source modules per call.
	 *
     * Phase 1 (first call): initialize System Contacts and relevance manager. <br>
     * Phase 2 (later calls): initialize source modules.  <br>
	 *
	 */
	public void load()
	{
		Cursor cursor = null;

		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "ModulesManager load");
    	}
		
		if (mContactsSourceModule == null) {
			
			if (Z7Logger.isLoggable(Level.INFO)) 
				Z7Logger.log(Level.INFO, TAG, "phase 1: initialize contacts and relevance managers");
			
			// Each special module has its own try, so a failing relevance module doesn't stop the
			// contacts module from loading.
			try {
				if (mRelevanceSourceModule != null) {
					mRelevanceSourceModule.onDestroy();
				}
				mRelevanceSourceModule = (RelevanceSourceModule)
						mModuleFactory.createSourceModule(0, "com.selnorel.Z7.service.servicebundle.ping.relevance", 0);
				mRelevanceSourceModule.initialize();
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, "exception while initializing relevance source module: ", e);
				}				
			}
			
			try {
				mContactsSourceModule = (ContactsSourceModule)
						mModuleFactory.createSourceModule(0, "com.android.contacts", 0);
				mContactsSourceModule.initialize();
				// The contacts and relevance modules are kept outside mModulesList. They get no
				// service status or review messages and are destroyed separately.
				mContactsSourceModule.registerModuleBusyListener(this);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, "exception while initializing contacts source module: ", e);
				}				
			}
		
		} else {
			if (Z7Logger.isLoggable(Level.INFO)) 
			Z7Logger.log(Level.INFO, TAG, "phase 2: initialize source modules");
			
			try {
				// Phase 2 runs only while the list is empty. If no module was added, a later call
				// retries it.
				if (mModulesList.size() == 0) {
					cursor = mContext.getContentResolver().query(PingContent.PingSources.CONTENT_URI,null, null, null, null);
					
					if (cursor == null || cursor.getCount() == 0) {
						// An empty or unreadable sources table is filled with defaults. The
						// requery below lets the same cursor see the inserted rows.
						populateDefaultModules();
					}
						
					if (cursor != null)
						cursor.requery();

					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							long _id = cursor.getLong(cursor.getColumnIndex("_id"));
							String idStr = cursor.getString(cursor.getColumnIndex("source_idstr")); 
							long lastEventDate = cursor.getLong(cursor.getColumnIndex("last_event_date"));
							Date last = new Date(lastEventDate);
							
							if (Z7Logger.isLoggable(Level.INFO))
							Z7Logger.log(Level.INFO, TAG, "creating source module: id: " + _id + ", idStr: " + idStr + ", lastEventDate: " + last.toLocaleString());

							// A null module, such as one for an idStr the factory doesn't handle,
							// is skipped.
							SourceModule sm = mModuleFactory.createSourceModule(_id, idStr, lastEventDate);
							if (sm != null) {
								// The listener is registered before initialize, so busy changes
								// raised during initialization are counted.
								sm.registerModuleBusyListener(this);
								sm.initialize();
								addModule(sm);
							}
							cursor.moveToNext();
						}
					}			
				} else {
					if (Z7Logger.isLoggable(Level.WARNING)) 
						Z7Logger.log(Level.WARNING, TAG, "!initialize phase 2 called more then once.");
				}
			} catch (Exception e) {
				// An exception stops the loop at that row. Modules added before it stay in the
				// list.
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, "Exceptions in LoadAllModules ", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "ModulesManager load... done");
    	}
		
	}
	
    /**
	 * Populate Ping Service & Ping Sources tables with default data.   
	 */
    public void populateDefaultModules()
	{
	    // All rows go in one batch, and nothing checks for existing rows. The services rows are
	    // inserted even though only the sources table was found empty.
	    ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    
	    opsList.add(ContentProviderOperation.newInsert(PingContent.PingSources.CONTENT_URI)
	    		.withValues(PingDBUtility.getCallLogCV()).build());
		opsList.add(ContentProviderOperation.newInsert(PingContent.PingSources.CONTENT_URI)
				.withValues(PingDBUtility.getSMSCV()).build());
		opsList.add(ContentProviderOperation.newInsert(PingContent.PingSources.CONTENT_URI)
				.withValues(PingDBUtility.getZ7CV()).build());
		opsList.add(ContentProviderOperation.newInsert(PingContent.PingSources.CONTENT_URI)
				.withValues(PingDBUtility.getHotButtonCV()).build());
	    
	    opsList.add(ContentProviderOperation.newInsert(PingContent.PingServices.CONTENT_URI)
	    		.withValues(PingDBUtility.getSvcCV("email")).build());
		opsList.add(ContentProviderOperation.newInsert(PingContent.PingServices.CONTENT_URI)
				.withValues(PingDBUtility.getSvcCV("im")).build());
		opsList.add(ContentProviderOperation.newInsert(PingContent.PingServices.CONTENT_URI)
				.withValues(PingDBUtility.getSvcCV("call")).build());
		opsList.add(ContentProviderOperation.newInsert(PingContent.PingServices.CONTENT_URI)
				.withValues(PingDBUtility.getSvcCV("sms")).build());
		opsList.add(ContentProviderOperation.newInsert(PingContent.PingServices.CONTENT_URI)
				.withValues(PingDBUtility.getSvcCV("facebook")).build());
		
		PingSharedCommons.applyPingDBOpsBatch(opsList, mContext);

	}
	
	/**
	 * Add a Ping Source module to the list. 
	 * @param module SourceModule implementation
	 */
	public void addModule(final SourceModule module)
	{
		// Adding a module already in the list (by equals) does nothing.
		if (!mModulesList.contains(module))
			mModulesList.add(module);
	}
	
	/**
	 * Delete a Ping Source module from the list. 
	 * @param module SourceModule implementation to delete.
	 */
	public void deleteModule(final SourceModule module)
	{
		mModulesList.remove(module);
	}
	
	/**
	 * Delete a Ping Source module from the list. 
	 * @param srcID Source module id to delete.
	 */
	public void deleteModule(final int srcID)
	{
		// Removes only the first module with this source id.
		SourceModule m = null;
		for (SourceModule module : mModulesList){
			if (module.getSourceID() == srcID){
				m = module;
				break;
			}
		}
		if (m != null){
			deleteModule(m);
		}
	}
	
	/**
	 * Check if the source idStr is loaded as a module.
	 * @param sourceIdStr The source idStr to check.
	 * @return true, if module is loaded.
	 */
	public boolean hasModule(final String sourceIdStr){		
		boolean result = false;
		for(SourceModule module : mModulesList) {
			// idStr matching ignores case, here and in getModule.
			if (module.getIdStr().equalsIgnoreCase(sourceIdStr)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Get a reference to the source module. 
	 * @param sourceIdStr The source idStr of the module to get.
	 * @return SourceModule or null if module isn't loaded.
	 */
	public SourceModule getModule(final String sourceIdStr){		
		SourceModule result = null;
		Iterator<SourceModule> it = mModulesList.iterator();
		while (it.hasNext()) {
			SourceModule module = it.next();    		
			if (module.getIdStr().equalsIgnoreCase(sourceIdStr)){
				result = module;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Command all managed modules to re-analyze their source for events. 
	 */
	public void reviewAllSourceEvents(){		

		for(SourceModule module : mModulesList) {    		
			module.sendTaskMessage(3);
		}
	}

	/**
	 *  Perform a clean-up upon exit.<br>
     *  Unregister the service status content observer.<br>
     *  Remove all SourceModules from list.
     */
    public void onDestroy(){
    	
    	
    	if (mRelevanceSourceModule != null) {
    		mRelevanceSourceModule.onDestroy();
    		mRelevanceSourceModule = null;
    	}
    	
    	if (mContactsSourceModule != null) {
    		mContactsSourceModule.onDestroy();
    		mContactsSourceModule = null;
    	}
    	
    	for (SourceModule module : mModulesList) {
    		module.onDestroy();
    	}
    	
    	// Unregister errors are ignored so the list below is still cleared. A second call passes a
    	// null observer and lands here.
    	try {
        	mContext.getContentResolver().unregisterContentObserver(mServiceStatusObserver);
        	mServiceStatusObserver = null;
        	
        	
    	} catch (Exception e) {    		
    		//Nothing to do.
    	}
    	
    	mModulesList.removeAll(mModulesList);
	}

    @Override
	public synchronized void onBusyStatusChanged(boolean isBusy) {
		if (isBusy) {
			mSourceBusyCount++;
		} else {
			mSourceBusyCount--;
		}
		// An unmatched "not busy" is clamped to 0 rather than going negative, and so it also
		// triggers a relevance check.
		if (mSourceBusyCount < 0) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, TAG, "source busy count < 0");
			mSourceBusyCount = 0;
		}
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, TAG, "module busy count: " + mSourceBusyCount);

		// no module is busy any more: ask the relevance module to check relevance
		if (mSourceBusyCount == 0 && (mRelevanceSourceModule != null)) {
			try {
				mRelevanceSourceModule.sendTaskMessage(2);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.WARNING))
					Z7Logger.log(Level.WARNING, TAG, "Check Relevance not invoked.", e);
			}
		}
	}

    /**
     * Read each service's status (enabled or disabled) from the Services table
     * and send the statuses to every source module.
     */
    protected void checkServiceStatus()
    {
        Cursor cursor = null;

        try
        {
            cursor = mContext.getContentResolver().query(
                    PingContent.PingServices.CONTENT_URI, PingConstants.PING_SERVICES_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                HashMap<String, Boolean> statuses = new HashMap<String, Boolean>();
                String svc;
                int status;
                do
                {
                    svc = cursor.getString(cursor.getColumnIndex("svc_id"));
                    status = cursor.getInt(cursor.getColumnIndex("svc_status"));
                    statuses.put(svc, status == 1 ? true : false);
                } while (cursor.moveToNext());

                if (!statuses.isEmpty()) {
                    for (SourceModule module : mModulesList) {
                        // Every module receives the same map instance.
                        module.sendTaskMessage(6, statuses);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Erorr in checkServiceStatus");
            }
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    
}
