/*
 * Base for handlers whose reads need no check: assertReadPermission is empty and final, so it
 * never throws and subclasses cannot add a read check, while write checks stay with the parent.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

abstract class ReadEveryoneWriteSelfOperationHandler
		extends
		AllowSelfOperationHandler {
	protected ReadEveryoneWriteSelfOperationHandler(
			ClientConfigurationManager clientConfigurationManager,
			Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	public final void assertReadPermission() throws SecurityException {
		// Allow everyone to read this (but not write).
	}
}
