/*
 * Turns an account's autosync mode into the strategy that switches it on and off. Pull accounts
 * get a poll strategy that works through the shared handler from the resolver. Push and any other
 * non-manual mode get a push strategy bound to that account's remote manager. Manual gives null,
 * so callers must check for null.
 */
package com.pelvitec.Z7.api.autosync;

import com.pelvitec.Z7.api.ApiResolver;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.IAutosyncSettings;

public final class AutosyncStrategyFactory {

    private ApiResolver mApiResolver;
    
	public AutosyncStrategyFactory(ApiResolver resolver) {
		mApiResolver = resolver;
	}
	
	public IAutosyncStrategy createAutosyncStrategy(int accountId, IAutosyncSettings autosyncSettings) {
		IAutosyncStrategy res = null;
		
		AutosyncMode mode = autosyncSettings.getAutosyncMode();
		// The mode must not be null, because a switch on a null enum throws NullPointerException.
		switch (mode) {
			case PULL:
				res = createPullStrategy(autosyncSettings, accountId, mApiResolver.getAutoSyncHandler());
				break;
			case PUSH:
				res = createPushStrategy(accountId);
				break;
			case MANUAL:
				res = null;
				break;
			// Any mode that is not listed falls back to push, the same as PUSH.
			default:
				res = createPushStrategy(accountId);
				break;
		} 
		
		return res;
	}
	
	private IAutosyncStrategy createPullStrategy(IAutosyncSettings autosyncSettings, int accountId, AutoSyncHandler autoSyncHandler) {
		return new PullAutosyncStrategy(autosyncSettings.getPollInterval(), accountId, autoSyncHandler);
	}
	
	private IAutosyncStrategy createPushStrategy(int accountId) {
		return new PushAutosyncStrategy(mApiResolver.getRemoteAccountManager(accountId));
	}	
}
