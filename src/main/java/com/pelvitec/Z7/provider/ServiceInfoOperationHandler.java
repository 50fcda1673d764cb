/*
 * Binds the service_info table as both read and write target under the self-access base, with _id
 * ascending as the default sort order.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

class ServiceInfoOperationHandler extends AllowSelfOperationHandler {
	public ServiceInfoOperationHandler(
			ClientConfigurationManager clientConfigurationManager,
			Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	protected String getDefaultSortOrder() {
		return "_id" + " ASC";
	}

	@Override
	protected String getModificationsTableName() {
		return "service_info";
	}

	@Override
	protected String getQueryTableName() {
		return "service_info";
	}
}
