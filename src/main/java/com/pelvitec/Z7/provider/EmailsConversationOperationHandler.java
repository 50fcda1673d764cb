/*
 * Answers conversation queries with one row per conversation_id, built as one hand-written SQL
 * statement. query never calls the table-name or default-sort hooks, which all throw here. It
 * checks the requested columns against the conversation projection map and uses the caller's
 * selection to choose conversation ids. It then counts over emails in kept_in_sync=1 folders with
 * sync_flag=0 and joins back to take each conversation's newest email.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

/**
 * handler to group emails by conversation_id.
 */
public class EmailsConversationOperationHandler extends
		ReadRegisteredWriteSelfOperationHandler {
	private static final String TAG = "MailsConversationOperationHandler";
	public EmailsConversationOperationHandler(
			ClientConfigurationManager clientConfigurationManager,
			Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	protected String getQueryTableName() {

		throw new UnsupportedOperationException(
				"No table used by EmailsConversationOperationHandler");
	}

	@Override
	protected String getModificationsTableName() {
		throw new UnsupportedOperationException(
				"Not support getModificationsTableName() in EmailsConversationOperationHandler");
	}

	@Override
	protected String getDefaultSortOrder() {
		throw new UnsupportedOperationException("No default sort order for EmailsConversationOperationHandler");
	}

	@Override
	protected Map<String, String> getQueryProjectionMap() {
		// query uses this map's keys to reject any requested column that it does not list.
		return Z7Tables.sEmailsConversationProjectionMap;

	}

	@Override
	public Cursor query(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		// Joins the requested columns with commas, e.g. {"mail_count","unread_count"} gives
		// "mail_count,unread_count"; a null projection selects every column with *.
		String proj = "";
		if (projection != null) {
			for (int i = 0; i < projection.length; i++) {
				if (!getQueryProjectionMap().containsKey(projection[i])) {
					throw new IllegalArgumentException("Invalid column " + projection[i]);
				}
				proj += projection[i];
				if (i != projection.length - 1) {
					proj += ",";
				}
			}
		} else {
			proj = "*";
		}

		String where = "";
		// The caller's selection only decides which conversation ids enter the distinct subquery;
		// the aggregate and outer levels still keep only emails in synced folders with
		// sync_flag=0.
		if (selection != null) {
			where = " where (" + selection + ")";
		}

		String sort = "";

		if (sortOrder != null) {
			sort = " order by " + sortOrder;
		}

		// Subquery l holds, per conversation, the mail count, newest delivery_time, unread count,
		// attachment sum, counts of importance 7 and 3, and followup_status sum; the outer join
		// keeps that conversation's emails whose delivery_time equals the newest or is null, and
		// the last group by folds them to one row.
		String sql = "select "
				+ proj
				+ " from ("
				+ "select conversation_id as c_dc,count(*) as mail_count,max(delivery_time) as max_delivery_time,"
				+ "sum(case when is_unread then 1 else 0 end) as unread_count,sum(has_attachments) as attachments_count,"
				+ "sum(case when importance="
				+ "7"
				+ " then 1 else 0 end) as importance_high_count,"
				+ "sum(case when importance="
				+ "3"
				+ " then 1 else 0 end) as importance_low_count,"
				+ "sum(followup_status) as followup_status_count from ("
				+ "select distinct(conversation_id) as dc from emails"
				+ where
				+ ") as d left join emails on (c_dc=d.dc) where (("
				+ "emails.folder_id"
				+ " in (select folders._id"
				+ " from folders where folders."
				+ "kept_in_sync" + "=1)) and ("
				+ "emails.sync_flag" + "=0)) group by d.dc)"
				+ " as l left join emails on (" + "l.c_dc=emails." + "conversation_id"
				+ " and (l.max_delivery_time=emails." + "delivery_time"
				+ " or emails." + "delivery_time"
				+ " is null)) where ((" + "emails.folder_id"
				+ " in (select folders._id"
				+ " from folders where folders."
				+ "kept_in_sync" + "=1)) and ("
				+ "emails.sync_flag"
				+ "=0)) group by emails.conversation_id"
				+ sort;

		byte[] key = mClientConfigurationManager.getClientConfiguration(getClientId(uri)).getKey();
		// selectionArgs bind to ? placeholders the caller put in selection or sortOrder; a client
		// without a key gets a null factory, so values come back as stored.
		final Cursor c = db.rawQueryWithFactory(key == null ? null : new DecryptingSQLiteCursorFactory(EmailsOperationHandler.ENCRYPTED_COLUMNS, key), sql, selectionArgs, null);

		return c;
	}

}
