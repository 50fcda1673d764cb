/*
 * Push-mode strategy that forwards enable and disable to the account's remote manager, passing the
 * ignorePowerLevel flag through unchanged.
 */
package com.pelvitec.Z7.api.autosync;

import com.pelvitec.Z7.api.account.RemoteAccountManager;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.Z7Logger;

public class PushAutosyncStrategy implements IAutosyncStrategy {

	private static final String TAG = "PushAutosyncStrategy"; 
	
	private RemoteAccountManager mAccountManager;
	
	public PushAutosyncStrategy(RemoteAccountManager accountManager) {
		mAccountManager = accountManager;
	}
	
	@Override
	public void enableAutosync() {
		Z7Logger.v(TAG,"Enable autosync -> start push");
		mAccountManager.enablePush();
	}
	
	@Override
	public void disableAutosync(boolean ignorePowerLevel) {
		Z7Logger.v(TAG,"Disable autosync -> stop push (immediately="+ignorePowerLevel+")");
		mAccountManager.disablePush(ignorePowerLevel);
	}	
	
	@Override
	public AutosyncMode getAutosyncMode() {
		return AutosyncMode.PUSH;
	}

}
