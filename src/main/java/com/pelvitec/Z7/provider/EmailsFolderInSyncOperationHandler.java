/*
 * Serves email reads limited to folders with kept_in_sync=1, keeping the encryption on write and
 * the decrypting cursor inherited from EmailsOperationHandler and changing only the query source.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

public class EmailsFolderInSyncOperationHandler extends EmailsOperationHandler {

	public EmailsFolderInSyncOperationHandler(
			ClientConfigurationManager clientConfigurationManager,
			Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	protected String getQueryTableName() {
		// The inner join on folders drops any email whose folder is missing or not kept in sync
		// before the accounts join adds account columns.
		return new StringBuilder("emails")
				.append(" inner join folders")
				.append(" on (emails.folder_id=folders._id")
				.append(" and folders.kept_in_sync=1) inner join accounts USING (account_id)")
				.toString();
	}

	@Override
	protected String getModificationsTableName() {
		return "emails";
	}

	@Override
	protected Map<String, String> getQueryProjectionMap() {
		return Z7Tables.sEmailsAccountsJoinProjectionMap;
	}

	@Override
	protected String getDefaultSortOrder() {
		return "delivery_time DESC";
	}
}
