/*
 * Binds the notification table as both read and write target under the self-access base, with
 * account_id ascending as the default sort order.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

class NotificationOperationHandler extends AllowSelfOperationHandler {
    public NotificationOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    protected String getDefaultSortOrder() {
        return "account_id ASC";
    }

    @Override
    protected String getModificationsTableName() {
        return "notification";
    }

    @Override
    protected String getQueryTableName() {
        return "notification";
    }
}
