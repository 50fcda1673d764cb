/*
 * Serves the search table to any caller with a valid client id, sorted by name unless the caller
 * gives an order.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.util.WhereBuilder;

public class ContactSearchOperationHandler extends AllowRegisteredOrSelfOperationHandler {
    protected ContactSearchOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);

    }
    
    @Override
    protected String getModificationsTableName() {
        return "search";
    }

    @Override
    protected String getQueryTableName() {
        return "search";
    }

    @Override
    protected String getDefaultSortOrder() {
        return "name ASC";
    }


    @Override
    protected WhereBuilder combineUriInfoToSelection(Uri uri, String selection, String[] selectionArgs) {
        WhereBuilder wb = super.combineUriInfoToSelection(uri, selection, selectionArgs);
        
        // For other processes client_id is bound here on top of the inline clause from
        // getQueryWhere. Updates and deletes do not apply getQueryWhere, so this condition is what
        // holds them to the caller's rows.
        if (!mClientConfigurationManager.isCallingBinderSelf())
        {
            wb.addCondition("client_id=?", 
                Integer.toString(mClientConfigurationManager.getClientIdFromBinder()));
        }
        return wb;
    }

}
