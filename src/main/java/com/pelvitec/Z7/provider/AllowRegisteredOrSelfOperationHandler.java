/*
 * Base for handlers that any caller with a valid client id may read and write, where queries from
 * other processes see only their own client's rows.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

abstract class AllowRegisteredOrSelfOperationHandler extends BasicOperationsHandler {

    protected AllowRegisteredOrSelfOperationHandler(ClientConfigurationManager clientConfigurationManager,
            Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    protected String getQueryWhere() {
        // The id is concatenated rather than bound because getQueryWhere must not need parameters;
        // being an int it stays a plain clause, e.g. client 4 gives client_id=4.
        if (!mClientConfigurationManager.isCallingBinderSelf())
            return "client_id=" + mClientConfigurationManager.getClientIdFromBinder();
        else
            return super.getQueryWhere();
    }

    public void assertReadPermission() throws SecurityException {
        mClientConfigurationManager.assertHasValidClientId();
    }

    public void assertWritePermission() throws SecurityException {
        mClientConfigurationManager.assertHasValidClientId();
    }
}
