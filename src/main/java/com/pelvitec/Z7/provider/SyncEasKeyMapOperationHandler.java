/*
 * Reads sync rows paired with their easkeymap entries, matching sync_id to local_key within the
 * same account_id, ordered by sync._id by default. It has no write target, because
 * getModificationsTableName throws UnsupportedOperationException.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

public class SyncEasKeyMapOperationHandler extends AllowSelfOperationHandler {
    
    public SyncEasKeyMapOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    protected String getQueryTableName() {
        StringBuilder builder = new StringBuilder("sync");
        builder.append(" inner join easkeymap on " +
                    "(sync.sync_id=easkeymap.local_key and " +
                    "sync.account_id=easkeymap.account_id)");

        return builder.toString();
    }
    
    @Override
    protected String getModificationsTableName() {
        throw new UnsupportedOperationException("Not support this feature by SyncEasKeyMapOperationHandler");

    }

    @Override
    protected String getDefaultSortOrder() {

     // Qualified with sync. so the ordering names the sync table's _id inside the join.
     return "sync._id";

    }
}
