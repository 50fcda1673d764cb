/*
 * Base for handlers that require a registered client to read and that scope query rows by client.
 * Reads first assert a valid client id, and the query filter limits rows to the calling client's
 * id unless isCallingBinderSelf reports a self call.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

public abstract class ReadRegisteredWriteSelfOperationHandler extends AllowSelfOperationHandler {
	
	protected ReadRegisteredWriteSelfOperationHandler(
			ClientConfigurationManager clientConfigurationManager,
			Context context) {
		super(clientConfigurationManager, context);
		
	}

	@Override 
	public void assertReadPermission()  throws SecurityException {
		// Force client ID check to ensure client has been registered before reading
		mClientConfigurationManager.assertHasValidClientId();
	}
	
	@Override
	protected String getQueryWhere() {
		String where = null;
		
		// A caller with client id 5 gets "client_id=5"; a self call returns null, so no client_id
		// condition is produced here.
		if (!mClientConfigurationManager.isCallingBinderSelf()) {
			where = "client_id=" + mClientConfigurationManager.getClientIdFromBinder();
		}
		
		return where;
	}
}
