/*
 * Binds the fieldmap table as both query and modification target under the self-access base, and
 * supplies null as the default sort order, leaving ordering to the caller's sortOrder.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

public class FieldMapOperationHandler extends AllowSelfOperationHandler {

	public FieldMapOperationHandler(
			ClientConfigurationManager clientConfigurationManager,
			Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	protected String getDefaultSortOrder() {
		return null;
	}

	@Override
	protected String getModificationsTableName() {
		return "fieldmap";
	}

	@Override
	protected String getQueryTableName() {
		return "fieldmap";
	}
}
