/*
 * Reads meetings joined to email_client_view, matching meetings._id to emails_renamed_id, and
 * writes to the meetings table. The insert and update hooks return values untouched without
 * calling the parent, so nothing is added or changed before writing. No default sort order is
 * given.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

public class MeetingsOperationHandler extends ReadRegisteredWriteSelfOperationHandler {

    protected MeetingsOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    protected String getModificationsTableName() {
        return "meetings";
    }

    @Override
    protected Map<String, String> getQueryProjectionMap() {
        return Z7Tables.sMeetingsProjectionMap;
    }

    @Override
    protected String getQueryTableName() {
        return "meetings" + " INNER JOIN email_client_view ON (meetings._id=emails_renamed_id)";
    }

    @Override
    protected String getDefaultSortOrder() {
        return null;
    }

    @Override
    protected ContentValues addCustomValuesForInsert(Uri uri, ContentValues values) {
        // Returns values as given and skips the parent's hook.
        return values;
    }

    @Override
    protected ContentValues addCustomValuesForUpdate(Uri uri, ContentValues values) {
        return values;
    }
}
