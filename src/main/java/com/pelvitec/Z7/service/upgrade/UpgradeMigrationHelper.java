package com.pelvitec.Z7.service.upgrade;

import android.os.Build;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.sync.Z7SyncContentHandler;

import java.util.Collection;

public class UpgradeMigrationHelper {
	private static final String TAG = "UpgMigrHlpr";

	
    /**
     * Call this method just after ClientContext initialization finished to fix 
     * any known migration problems coming from other version.
     * 
     * @param clientContext
     * @param oldVersion Version number before migration
     */
    public static void handleVersionChange(ClientContext clientContext, int oldVersion){
        // handling version changes/migrations/upgrades
        // each fall thru is a fix for same or older version that versions after that still need
        Z7Logger.d(TAG, "Migrating engine from " + oldVersion);
        // Cases deliberately fall through. oldVersion 0 runs every step and 3 runs only the forced
        // upgrade. Any other value, including anything above 3, does nothing.
        switch (oldVersion) {
            case 0:
                // The refresh at 0 is conditional, but case 2 refreshes unconditionally
                // afterwards, so an upgrade from 0 can refresh accounts twice.
                if (clientContext.getNextAccountId()>=16) {
                    doRefreshAccounts(clientContext);
                }
            case 1:
                doActiveCalendarReenabling(clientContext);
            case 2:
            	doRefreshAccounts(clientContext);
             case 3:
                 // clear all the accounts
                 doForceUpgrade (clientContext);
                break;
        }
    }
	
	/**
	 * Removes every cached account, but only when SDK_INT is at least 14. On older devices this
	 * step has no effect.
	 */
	private static void doForceUpgrade(ClientContext clientContext) {
		if (Build.VERSION.SDK_INT >= 14) { // only for 4.0+ devices
			Z7Logger.d(TAG, "Force upgrade: remove all accounts for 4.0+ users.");
		    Collection <Z7Account> accounts = clientContext.getSystemDataCache().getAccounts();
		       for (Z7Account account : accounts) {
		    	   account.remove();
		       }
	}
	}

	private static void doRefreshAccounts(ClientContext clientContext) {
        Collection <Z7Account> accounts = clientContext.getSystemDataCache().getAccounts();
        for (Z7Account account : accounts) {
            account.refresh();
        }
	}   
	
	private static void doActiveCalendarReenabling(ClientContext clientContext) {
	    Collection <Z7Account> accounts = clientContext.getSystemDataCache().getAccounts();
	    for (Z7Account acc : accounts) {
	        boolean scheduleSync = false;
	        // 257 is the calendar service
	        byte status = acc.getServiceState(Z7Constants.Z7_CONTENT_ID_CALENDAR);
	        // Status 1 falls through into 2–4, so it gets both the re-enable flag and a scheduled
	        // send. Any other status leaves the account untouched.
	        switch (status) {
	            case 1:
	                scheduleSync = true;
	            case 2:
	            case 3:
	            case 4:
	                acc.setServiceReenablePending(Z7Constants.Z7_CONTENT_ID_CALENDAR);
	                break;
	        }
	        
	        if (scheduleSync) {
	            Z7SyncContentHandler handler = acc.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
	            // Without a handler the account stays marked pending but no send is scheduled.
	            if (handler != null) {
	                handler.getServiceInfo().scheduleSend(true);
	            }
	        }
	    }
	    
	}

}
