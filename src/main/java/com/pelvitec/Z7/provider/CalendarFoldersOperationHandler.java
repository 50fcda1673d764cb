/*
 * Reads and writes the calendar_folders table for the provider's own process only, with no row
 * filter beyond the URI id and the caller's selection.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

public class CalendarFoldersOperationHandler extends AllowSelfOperationHandler {

    protected CalendarFoldersOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    protected String getQueryTableName() {
        return "calendar_folders";
    }

    @Override
    protected String getModificationsTableName() {
        return "calendar_folders";
    }

    @Override
    protected String getDefaultSortOrder() {
    	// No default order: a query without sortOrder passes null, leaving row order to SQLite.
    	return null;
    }

}
