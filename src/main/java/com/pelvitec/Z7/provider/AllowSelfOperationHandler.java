/*
 * Base for handlers limited to the provider's own process: both read and write checks defer to
 * assertSelf, and no extra row filter is added.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

abstract class AllowSelfOperationHandler extends BasicOperationsHandler {
    protected AllowSelfOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    public void assertReadPermission() throws SecurityException {
        mClientConfigurationManager.assertSelf();
    }

    public void assertWritePermission() throws SecurityException {
        mClientConfigurationManager.assertSelf();
    }
}
