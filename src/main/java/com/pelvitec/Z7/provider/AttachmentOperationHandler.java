/*
 * Lists attachments in pos order by default.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

/**
 * Queries join the attachments table with the email client view on the
 * attachment's email id.
 */
public class AttachmentOperationHandler extends ReadRegisteredWriteSelfOperationHandler {

    protected AttachmentOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    protected String getModificationsTableName() {
        return "attachments";
    }

    @Override
    protected String getQueryTableName() {
        return "attachments INNER JOIN email_client_view ON (attachments.email_id=emails_renamed_id)";
    }

    @Override
    protected Map<String, String> getQueryProjectionMap() {
        // qualifyTableNames uses this map to prefix bare column names in selections and sort
        // orders with their table, so names present on both sides of the join stay unambiguous.
        return Z7Tables.sAttachmentsProjectionMap;
    }

    @Override
    protected String getDefaultSortOrder() {
        return "pos ASC";
    }
}
