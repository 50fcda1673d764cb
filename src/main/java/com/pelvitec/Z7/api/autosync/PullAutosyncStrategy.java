/*
 * Pull-mode strategy that does no timing of its own: enabling asks the shared handler to schedule
 * this account's first poll one interval ahead, and disabling clears that account's trigger. The
 * handler then keeps the single alarm for all accounts.
 */
package com.pelvitec.Z7.api.autosync;

import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.TimeInterval;
import com.pelvitec.Z7.shared.Z7Logger;

public class PullAutosyncStrategy implements IAutosyncStrategy {
	
	private static final String TAG = "PullAutosyncStrategy"; 
	
	/**
	 * Only used for logging; the handler reads the current interval from the account settings each
	 * time.
	 */
	private long mPollInterval;
	
	private int mAccountId;

	private AutoSyncHandler mAutoSyncHandler;
	
	/**
	 * pollInterval must be non-null, because it is converted at once.
	 */
	public PullAutosyncStrategy(TimeInterval pollInterval, int accountId, AutoSyncHandler autoSyncHandler) {
		mPollInterval = pollInterval.toMillis();
		mAccountId = accountId;
		mAutoSyncHandler = autoSyncHandler;
	}
	
	@Override
	public void enableAutosync() {
		Z7Logger.v(TAG,"Enable autosync -> start pull every " + mPollInterval + " ms");
		mAutoSyncHandler.startPolling(mAccountId);
	}
	
	@Override
	public void disableAutosync(boolean ignorePowerLevel) {
		Z7Logger.v(TAG,"Disable autosync -> stop pull (immediately="+ignorePowerLevel+")");
		mAutoSyncHandler.cancelPolling(mAccountId);
	}	
	
	@Override
	public AutosyncMode getAutosyncMode() {
		return AutosyncMode.PULL;
	}
}
