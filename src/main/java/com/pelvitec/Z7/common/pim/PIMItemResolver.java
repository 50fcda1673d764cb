package com.pelvitec.Z7.common.pim;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.pim.selections.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * @ingroup UpdatesAndSync
 *
 * Class runs queries to obtain mail data
 */
public class PIMItemResolver {
	private static final String TAG = "PIMItemResolver";
	/**
	 * Single mails sort newest first by their own delivery time. Conversation groups sort by the
	 * newest mail in the group.
	 */
	private static final String ORDER_BY_CONVERSATION_MAIL = "delivery_time DESC";
	private static final String ORDER_BY_CONVERSATION_GROUP = "max_delivery_time desc";
	private static final String FOLDER_TABLE_NAME = "folders";

	/**
	 * The account column is table-qualified here. The second argument binds special_id, not a
	 * folder id.
	 */
	private static final String SPECIAL_FOLDER_ID_WHERE = "emails.account_id=? AND special_id=?";

	private static final String WHERE = "account_id=? AND folder_id=?";

	/**
	 * Returns email with the speicified identifier
	 *
	 * @param context
	 *            context of query
	 * @param emailId
	 *            email identifier
	 * @return found EmailDataImpl or null if not found
	 */
	public static EmailData getEmail(Context context, long emailId) {
		EmailData result = null;

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			Uri emailUri = ContentUris.withAppendedId(Z7Content.Emails.CONTENT_URI, emailId);

			cursor = cr.query(emailUri, EmailDataImpl.PROJECTION, null, null, null);
			// A result is built only when exactly one row comes back. Zero rows or several rows
			// both give null.
			if (cursor.getCount() == 1 && cursor.moveToFirst())
				result = new EmailDataImpl(cursor, context);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns email id's folder identifier
	 * 
	 * @param context
	 *            context to run query with
	 * @param emailId
	 *            identifier of the email to get folder for
	 * @return 0 if not found, folder id otherwise
	 */
	public static int getEmailFolderId(Context context, long emailId) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(ContentUris.withAppendedId(Z7Content.Emails.CONTENT_URI, emailId), new String[] { "folder_id" }, null, null, null);
		try {
			// 0 doubles as the not-found value, so callers cannot tell it apart from a stored
			// folder id of 0.
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
				return cursor.getInt(cursor.getColumnIndex("folder_id"));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Gets result set Cursor for all mail on the device from the user's unified
	 * inbox
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @return resulting Cursor
	 */
	public static Cursor unifiedEmails(CursorFactory cursorFactory) {
		// Whether the caller must close this cursor depends on the factory. Managed cursors are
		// closed by their activity.
		return cursorFactory.query(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX, EmailDataImpl.PROJECTION, null, null, ORDER_BY_CONVERSATION_MAIL);
	}

	/**
	 * Gets result set Cursor for email identifiers from the unified inbox
	 *
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @return resulting Cursor
	 */
	public static Cursor unifiedEmailIds(CursorFactory cursorFactory) {
		return cursorFactory.query(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX, EmailDataImpl.ID_PROJECTION, null, null, ORDER_BY_CONVERSATION_MAIL);
	}

	/**
	 * Gets result set Cursor for email identifiers from the unified inbox
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param sortOrder
	 *            user-defined sort order
	 * 
	 * @return resulting Cursor
	 */
	public static Cursor unifiedEmailIds(CursorFactory cursorFactory, String sortOrder) {
		return cursorFactory.query(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX, EmailDataImpl.ID_PROJECTION, null, null, sortOrder);
	}

	/**
	 * Gets all email from the Unified Inbox that match the query
	 * 
	 * @param activity
	 *            activity to run query from
	 * @param searchQuery
	 *            search string
	 * @param sortOrder
	 *            user-defined sort order
	 * @returns Cursor to the query results
	 */
	public static Cursor unifiedEmails(Activity activity, String searchQuery, String sortOrder) {
		String where = null;
		// The whole search string is passed as one term. It is not split into keywords or
		// consolidated as in getSearchQuery, so "foo bar" matches only the literal "foo bar".
		if (searchQuery != null)
			where = getSearchQueryParameters(searchQuery);

		// This goes straight to the activity, not through a CursorFactory, so the cursor is always
		// a managed one.
		return activity.managedQuery(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX, EmailDataImpl.LIST_PROJECTION, where, null, sortOrder);
	}

	/**
	 * Gets all the emails in Folder corresponding to given account and folder id
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            account identifier
	 * @param folderId
	 *            folder identifier
	 * @returns Cursor to the query results
	 */
	public static Cursor emails(CursorFactory cursorFactory, int accountId, int folderId) {
		// Argument order must follow the placeholders: account first, then folder.
		final String[] ap = new String[] { Long.toString(accountId), Long.toString(folderId) };
		final String where = "account_id= ? AND folder_id= ?";

		return cursorFactory.query(Z7Content.Emails.CONTENT_URI, EmailDataImpl.PROJECTION, where, ap, ORDER_BY_CONVERSATION_MAIL);
	}

	/**
	 * Queries ContentProvider for ResultSet containing email identifiers of the
	 * given account and folder, excluding search result emails.
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            account identifier
	 * @param folderId
	 *            folder identifier
	 * @param sortOrder
	 *            user-defined sort order
	 * @return resulting Cursor
	 */
	public static Cursor emailIds(CursorFactory cursorFactory, int accountId, int folderId, String sortOrder) {
		final String[] ap = new String[] { Long.toString(accountId), Long.toString(folderId) };
		final String where = "account_id= ? AND folder_id= ?";

		// true selects the URI that leaves out search-result emails.
		return emailIds(cursorFactory, where, ap, sortOrder, true);
	}

	/**
	 * Gets result set Cursor for email identifiers that corresponds to given
	 * account and folder
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            account identifier
	 * @param folderId
	 *            folder identifier
	 * @return resulting Cursor
	 */
	public static Cursor emailIds(CursorFactory cursorFactory, int accountId, int folderId) {
		return emailIds(cursorFactory, accountId, folderId, ORDER_BY_CONVERSATION_MAIL);
	}

	/**
	 * Returns all emails in folder that match criteria in selector
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param selection
	 *            selection parameters to match in the query
	 * @param sortOrder
	 *            user-defined sort order
	 * @param noSearchEmails
	 *            indication whether to exclude search result emails
	 * @return resulting Cursor
	 */
	public static Cursor emailIds(CursorFactory cursorFactory, Selection selection, String sortOrder, boolean noSearchEmails) {
		// No selection arguments are passed, so the Selection string must carry its values inline
		// with no "?" placeholders.
		return emailIds(cursorFactory, selection.getSelection(), null, sortOrder, noSearchEmails);
	}

	/**
	 * Queries ContentProvider for ResultSet containing email identifiers
	 * (Implementation calls regular Content Provider API).
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param whereClause
	 *            WHERE clause for the query
	 * @param selectionArgs
	 *            WHERE clause parameters
	 * @param sortOrder
	 *            user-defined sort order
	 * @param noSearchEmails
	 *            indication whether to exclude search result emails
	 * 
	 * @return resulting Cursor
	 */
	public static Cursor emailIds(CursorFactory cursorFactory, String whereClause, String[] selectionArgs, String sortOrder, boolean noSearchEmails) {
		Cursor cursor;
		// Without the flag, the plain emails URI is queried and search-result emails are included.
		if (!noSearchEmails) {
			cursor = cursorFactory.query(Z7Content.Emails.CONTENT_URI, EmailDataImpl.ID_PROJECTION, whereClause, selectionArgs, sortOrder);
		} else {
			cursor = cursorFactory.query(Z7Content.Emails.CONTENT_URI_WITHOUT_SEARCH_EMAILS, EmailDataImpl.ID_PROJECTION, whereClause, selectionArgs, sortOrder);
		}
		return cursor;
	}

	/**
	 * Gets a set of email from the Unified Inbox that match the search query
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            account identifier
	 * @param specialFolderId
	 *            folder identifier
	 * @param searchQuery
	 *            search string
	 * @param sortOrder
	 *            user-defined sort order
	 * @return resulting Cursor
	 */
	public static Cursor emailsFromSpecialFolder(CursorFactory cursorFactory, long accountId, int specialFolderId, String searchQuery, String sortOrder) {
		// The second bound value is matched against special_id, so specialFolderId is a special
		// folder kind, not a folder row id.
		return queryFolder(cursorFactory, Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX, SPECIAL_FOLDER_ID_WHERE, accountId, specialFolderId, searchQuery, sortOrder);
	}

	/**
	 * Gets a set of email from the given folder that match the search query
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            account identifier
	 * @param folderId
	 *            folder identifier
	 * @param searchQuery
	 *            search string
	 * @param sortOrder
	 *            user-defined sort order
	 * @return resulting Cursor
	 */
	public static Cursor emailsFromFolder(CursorFactory cursorFactory, long accountId, int folderId, String searchQuery, String sortOrder) {
		return queryFolder(cursorFactory, Z7Content.Emails.CONTENT_URI, WHERE, accountId, folderId, searchQuery, sortOrder);
	}

	/**
	 * Queries a folder with a mail folder uri and where clause
	 */
	private static Cursor queryFolder(CursorFactory cursorFactory, Uri uri, String where, long accountId, int specialId, String searchQuery, String sortOrder) {
		// Exactly two arguments, in placeholder order. The search clause added below uses escaped
		// literals, so it needs no extra arguments.
		final String[] ap = new String[] { String.valueOf(accountId), String.valueOf(specialId) };

		if (searchQuery != null) {
			where = getSearchQuery(where, searchQuery);
		}

		return cursorFactory.query(uri, EmailDataImpl.LIST_PROJECTION, where, ap, sortOrder);
	}

	/**
	 * Create a search query string out of the given where clause and search
	 * query. Note, there is no sorting by relevance and all keywords are ANDed.
	 * 
	 * @param where
	 *            where clause
	 * @param searchQuery
	 *            search string
	 * 
	 * @return search query
	 */
	private static String getSearchQuery(String where, String searchQuery) {
		// trim() keeps split from yielding a leading empty token. For example, "  Foo  bar"
		// becomes ["foo", "bar"].
		searchQuery = searchQuery.trim().toLowerCase();
		List<String> queryKeywords = new ArrayList<String>(Arrays.asList(searchQuery.split("\\s+")));

		// remove unnecessary search keywords
		consolidateSearchKeywords(queryKeywords);

		if (!queryKeywords.isEmpty()) {
			// generate query string
			StringBuilder queryStringBuilder = new StringBuilder();
			// When where is null, the search clause stands alone, with no leading AND.
			if (where != null) {
				queryStringBuilder.append(where).append(" AND ");
			}
			// Result for where "account_id=? AND folder_id=?" and keywords foo, bar: "account_id=?
			// AND folder_id=? AND ((..foo..) AND ((..bar..)))". The outer brackets keep the ORs
			// inside each term from binding to the account and folder conditions.
			queryStringBuilder.append("(");
			queryStringBuilder.append(getSearchQueryParameters(queryKeywords));

			queryStringBuilder.append(')');

			where = queryStringBuilder.toString();
		}
		return where;
	}

	/**
	 * Generates query for all keywords to be ANDed.
	 * 
	 * @param searchQueryKeywords
	 *            search terms
	 * @return the resulting query string
	 */
	private static String getSearchQueryParameters(List<String> searchQueryKeywords) {
		// The list must not be empty, because the first next() is unguarded and would throw
		// NoSuchElementException. getSearchQuery checks isEmpty first.
		StringBuilder queryStringBuilder = new StringBuilder();

		// add all the keywords to query string
		Iterator<String> itr = searchQueryKeywords.iterator();

		// for the first one, we do not need to put brackets!
		String searchQueryKeyword = itr.next();
		queryStringBuilder.append(getSearchQueryParameters(searchQueryKeyword));

		while (itr.hasNext()) {
			searchQueryKeyword = itr.next();
			queryStringBuilder.append(" AND (");
			queryStringBuilder.append(getSearchQueryParameters(searchQueryKeyword));
			queryStringBuilder.append(")");
		}

		return queryStringBuilder.toString();
	}

	/**
	 * Generates search query string for given search term
	 * 
	 * @param term
	 *            search term
	 * @return the resulting query string
	 */
	private static String getSearchQueryParameters(String term) {
		// The % wrapping makes each column test a substring match. A % or _ typed by the user is
		// not escaped and still acts as a LIKE wildcard.
		String searchQueryKeyword = '%' + term + '%';
		StringBuilder queryStringBuilder = new StringBuilder();
		queryStringBuilder.append("(");

		// A term matches when any one of the seven columns contains it.
		queryStringBuilder.append("_from").append(" like ");
		// The term is embedded as a quoted, escaped literal rather than a "?" placeholder, so
		// callers' selection-argument arrays stay the same size.
		DatabaseUtils.appendEscapedSQLString(queryStringBuilder, searchQueryKeyword);
		queryStringBuilder.append(" OR ").append("_to").append(" like ");
		DatabaseUtils.appendEscapedSQLString(queryStringBuilder, searchQueryKeyword);
		queryStringBuilder.append(" OR ").append("cc").append(" like ");
		DatabaseUtils.appendEscapedSQLString(queryStringBuilder, searchQueryKeyword);
		queryStringBuilder.append(" OR ").append("reply_to").append(" like ");
		DatabaseUtils.appendEscapedSQLString(queryStringBuilder, searchQueryKeyword);
		queryStringBuilder.append(" OR ").append("subject").append(" like ");
		DatabaseUtils.appendEscapedSQLString(queryStringBuilder, searchQueryKeyword);
		queryStringBuilder.append(" OR ").append("body").append(" like ");
		DatabaseUtils.appendEscapedSQLString(queryStringBuilder, searchQueryKeyword);
		queryStringBuilder.append(" OR ").append("html_body").append(" like ");
		DatabaseUtils.appendEscapedSQLString(queryStringBuilder, searchQueryKeyword);
		queryStringBuilder.append(")");

		return queryStringBuilder.toString();
	}

	/**
	 * removes unnecessary search terms (i.e. those contained in others)
	 * 
	 * @param searchQueryKeywords
	 *            a list of keywords to consolidate, modified in place
	 */
	private static void consolidateSearchKeywords(List<String> searchQueryKeywords) {
		// order all the keywords according to no. of characters
		Collections.sort(searchQueryKeywords, new Comparator<String>() {
			/**
			 * return +ve if no. of elements in keyword1 > keyword2 0 if equals
			 * -ve otherwise
			 * 
			 */
			@Override
			public int compare(String keyword1, String keyword2) {
				// Shortest first, so each keyword only has to be checked against the keywords
				// after it. Length difference cannot overflow because both lengths are
				// non-negative.
				return keyword1.length() - keyword2.length();
			}
		});

		// remove unnecessary search query parameters
		// by iterating over all keywords
		for (ListIterator<String> itrNew = searchQueryKeywords.listIterator(); itrNew.hasNext();) {
			String currentKeyword = itrNew.next();

			// check relevance of current keyword with all the next keywords
			ListIterator<String> itrNext = searchQueryKeywords.listIterator(itrNew.nextIndex());
			while (itrNext.hasNext()) {
				// remove current if contained within next
				if (itrNext.next().contains(currentKeyword)) {
					// The inner iterator is abandoned right after this removal. Calling it again
					// would throw ConcurrentModificationException.
					itrNew.remove();
					break;
				}
			}
		}
	}

	/**
	 * Gets the value for an extra field in mail through content resolver. Will
	 * search in all mails.
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param emailId
	 *            mail identifier
	 * @param key
	 *            extra field name
	 * @param defaultValue
	 *            default value to return if field does not exist
	 * @return query result
	 */
	public static String getEmailExtra(CursorFactory cursorFactory, long emailId, String key, String defaultValue) {
		// The default is returned when the cursor is null or has no row. With several matching
		// rows, only the first is used.
		String result = defaultValue;

		final String criteria = "email_id=? AND key=?";
		final String[] ap = new String[] { String.valueOf(emailId), key };
		final String[] proj = new String[] { "value" };

		Cursor cr = cursorFactory.query(Z7Content.EmailExtra.CONTENT_URI, proj, criteria, ap, null);
		try {
			if (cr != null) {
				if (cr.moveToNext())
					result = cr.getString(0);
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return result;
	}

	/**
	 * Gets a cursor on conversations
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param selection
	 *            select with all the search parameters
	 * @return cursor with conversations that match the search
	 */
	public static Cursor emailConversations(CursorFactory cursorFactory, Selection selection) {
		return emailConversations(cursorFactory, selection.getSelection());
	}

	/**
	 * Gets a cursor on all the conversations based on a passed in a where
	 * clause string
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param where
	 *            filter for the query
	 * @return cursor with conversations that match the search
	 */
	public static Cursor emailConversations(CursorFactory cursorFactory, String where) {
		final Uri uri = Z7Content.Emails.CONTENT_URI_CONVERSATION;

		return queryEmailGroupByConversationId(cursorFactory, uri, where, null, null, ORDER_BY_CONVERSATION_GROUP);
	}

	/**
	 * Gets a cursor on conversations from the specified folder and account
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            account with the email
	 * @param folderId
	 *            folder Id with the email
	 * @param crossFolder
	 *            flag whether to filter grouping by the folder
	 * @return cursor with conversations that match the search
	 */
	public static Cursor emailConversations(CursorFactory cursorFactory, long accountId, int folderId, boolean crossFolder) {
		String where = null;

		ArrayList<String> ap = new ArrayList<String>();
		// 0 means "no filter" for both account and folder. With both 0, where stays null and
		// params is an empty array.
		if (accountId != 0) {
			ap.add(String.valueOf(accountId));
			where = "account_id=?";
		}
		if (folderId != 0) {
			ap.add(String.valueOf(folderId));
			if (where != null) {
				where += " AND folder_id=?";
			} else {
				where = "folder_id=?";
			}
		}

		// crossFolder only picks which conversation URI is queried. The filter and ordering are
		// the same either way.
		final Uri uri = (crossFolder) ? Z7Content.Emails.CONTENT_URI_CONVERSATION : Z7Content.Emails.CONTENT_URI_CONVERSATION_CURRENTFOLDER;
		final String sortOrder = ORDER_BY_CONVERSATION_GROUP;
		// Values were added in the same order as their placeholders were appended, so account
		// precedes folder when both are present.
		final String[] params = ap.toArray(new String[ap.size()]);

		return queryEmailGroupByConversationId(cursorFactory, uri, where, params, null, sortOrder);
	}

	/**
	 * Gets a cursor for all the emails in a specific conversation
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param selection
	 *            which conversations to retrieve
	 * @return cursor with emails for the conversation
	 */
	public static Cursor emailsFromConversation(CursorFactory cursorFactory, Selection selection) {
		final Uri uri = Z7Content.Emails.CONTENT_URI_FOLDER_IN_SYNC;
		final String where = selection.getSelection();
		final String sortOrder = ORDER_BY_CONVERSATION_MAIL;
		return queryEmailsByConversationId(cursorFactory, uri, where, null, null, sortOrder);
	}

	/**
	 * Gets a cursor for emails in the specified conversation
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param where
	 *            adds the where clause to the querying
	 * @return cursor with emails for the conversation
	 */
	public static Cursor emailsFromConversation(CursorFactory cursorFactory, String where) {
		final Uri uri = Z7Content.Emails.CONTENT_URI_FOLDER_IN_SYNC;
		final String sortOrder = ORDER_BY_CONVERSATION_MAIL;
		return queryEmailsByConversationId(cursorFactory, uri, where, null, null, sortOrder);
	}

	/**
	 * Gets a cursor for all the emails in a specified conversation in that
	 * account
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            account with the emails
	 * @param folderId
	 *            folder ID with the emails.
	 * @param conversationId
	 *            conversions ID which the email are part of
	 * @return cursor with emails for the specified conversation
	 */
	public static Cursor emailsFromConversation(CursorFactory cursorFactory, long accountId, int folderId, String conversationId) {
		Cursor c;
		ArrayList<String> ap = new ArrayList<String>();
		// conversation_id is always the first placeholder. Account and folder follow only when
		// they are non-zero.
		String where = "conversation_id=?";
		ap.add(conversationId);
		if (accountId != 0) {
			ap.add(String.valueOf(accountId));
			where += " AND account_id=?";
		}

		// With a folder given, the plain emails URI is queried. Without one, the folder-in-sync
		// URI is used.
		if (folderId != 0) {
			ap.add(String.valueOf(folderId));
			where += " AND folder_id=?";
			final String sortOrder = ORDER_BY_CONVERSATION_MAIL;
			c = queryEmailsByConversationId(cursorFactory, Z7Content.Emails.CONTENT_URI, where, ap.toArray(new String[ap.size()]), null, sortOrder);
		} else {
			final String sortOrder = ORDER_BY_CONVERSATION_MAIL;
			c = queryEmailsByConversationId(cursorFactory, Z7Content.Emails.CONTENT_URI_FOLDER_IN_SYNC, where, ap.toArray(new String[ap.size()]), null, sortOrder);
		}
		return c;

	}

	/**
	 * Get all conversations under all the Inbox folders
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @return cursor with all conversations in the inbox folders.
	 */
	public static Cursor emailAllInboxConversations(CursorFactory cursorFactory) {
		final Uri uri = Z7Content.Emails.CONTENT_URI_CONVERSATION;

		// The subquery matches every folders row with this special_id across all accounts, so mail
		// from each account's inbox is included.
		String where = "folder_id in (select _id from folders where special_id=?)";
		// special id of the inbox folder
		final String[] params = new String[] { String.valueOf(1) };

		final String sortOrder = ORDER_BY_CONVERSATION_GROUP;
		return queryEmailGroupByConversationId(cursorFactory, uri, where, params, null, sortOrder);
	}

	/**
	 * run a query with the given parameters.
	 */
	private static Cursor queryEmailGroupByConversationId(CursorFactory cursorFactory, Uri uri, String where, String[] params, String searchQuery, String sortOrder) {
		String whereStr = where;
		// Every caller in this class passes null, so the where clause is used as given. A non-null
		// searchQuery would be appended raw, with no escaping.
		if (searchQuery != null) {
			if (where != null)
				whereStr = where + " AND " + searchQuery;
			else
				whereStr = searchQuery;
		}
		return cursorFactory.query(uri, EmailDataImpl.CONVERSATION_GROUP_PROJECTION, whereStr, params, sortOrder);
	}

	/**
	 * Gets all the records for the specified where clause from the specified
	 * uri
	 */
	private static Cursor queryEmailsByConversationId(CursorFactory cursorFactory, Uri uri, String where, String[] params, String searchQuery, String sortOrder) {
		String whereStr = where;
		// Same merge rule as the group query, but this returns individual mails with the list
		// projection.
		if (searchQuery != null) {
			if (where != null)
				whereStr = where + " AND " + searchQuery;
			else
				whereStr = searchQuery;
		}

		return cursorFactory.query(uri, EmailDataImpl.LIST_PROJECTION, whereStr, params, sortOrder);
	}

	/**
	 * Runs query on Content Provider to retrieve Cursor for emails in folder
	 * matching certain criteria
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param selection
	 *            select with all the search parameters
	 * @param sortOrder
	 *            sort the records with the sort order
	 * @return cursor with emails that match the search
	 */
	public static Cursor queryEmailsWithSelector(CursorFactory cursorFactory, Selection selection, String sortOrder) {
		// Search-result emails are always excluded here. The Selection must carry its values
		// inline.
		return cursorFactory.query(Z7Content.Emails.CONTENT_URI_WITHOUT_SEARCH_EMAILS, EmailDataImpl.LIST_PROJECTION, selection.getSelection(), null, sortOrder);
	}

	/**
	 * Gets a cursor on emails from the remote search of a specific account
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param accountId
	 *            related account to look through for the remote search
	 * @return cursor with remote search emails for specified account
	 */
	public static Cursor emailsFromSearchRemoteResult(CursorFactory cursorFactory, int accountId) {
		final String[] ap = new String[] { String.valueOf(accountId) };
		// The search-result table filters on "account", not "account_id".
		final String where = "account=?";

		return cursorFactory.query(Z7Content.SearchEmails.CONTENT_URI_SEARCH_EMAILS_RESULT, EmailDataImpl.LIST_PROJECTION, where, ap, ORDER_BY_CONVERSATION_MAIL);
	}

	/**
	 * Gets a cursor on remote emails based on the where clause passed in
	 * 
	 * @param cursorFactory
	 *            wrapper around querying for the cursor
	 * @param where
	 *            WHERE clause for records to return
	 * @return cursor with remote emails
	 */
	public static Cursor emailsFromSearchRemoteResult(CursorFactory cursorFactory, String where) {
		return cursorFactory.query(Z7Content.SearchEmails.CONTENT_URI_SEARCH_EMAILS_RESULT, EmailDataImpl.LIST_PROJECTION, where, null, ORDER_BY_CONVERSATION_MAIL);
	}
}
