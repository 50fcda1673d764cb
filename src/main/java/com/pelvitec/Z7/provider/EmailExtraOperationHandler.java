/*
 * Operation handler for email extras. Reads join email_extras to email_client_view, keeping only
 * extras whose email_id matches an emails_renamed_id there, while writes go to email_extras alone.
 * Query columns come from Z7Tables.sEmailExtrasProjectionMap, there is no default sort order, and
 * insert and update values pass through unchanged.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

public class EmailExtraOperationHandler
        extends ReadRegisteredWriteSelfOperationHandler {    
    
    protected EmailExtraOperationHandler(ClientConfigurationManager clientConfigurationManager,
            Context context) {    
        super(clientConfigurationManager, context);       
    }
    
    @Override
    protected String getQueryTableName() {
        return "email_extras INNER JOIN email_client_view ON (email_extras.email_id=emails_renamed_id)";
    }

    @Override
    protected String getModificationsTableName() {
        return "email_extras";
    }

    @Override
    protected String getDefaultSortOrder() {
        return null;
    }

    @Override
    protected Map<String, String> getQueryProjectionMap() {
        return Z7Tables.sEmailExtrasProjectionMap;
    }

    @Override
    protected ContentValues addCustomValuesForUpdate(Uri uri, ContentValues values) {
        return values;
    }

    @Override
    protected ContentValues addCustomValuesForInsert(Uri uri, ContentValues values) {
        return values;
    }
}
