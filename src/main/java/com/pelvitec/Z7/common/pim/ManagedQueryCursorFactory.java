package com.pelvitec.Z7.common.pim;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

/**
 * @ingroup UpdatesAndSync
 *
 * This class is a wrapper around activity's managedQuery method,
 * which, in turn, wraps ContentResolver's query for a given content.
 */
public class ManagedQueryCursorFactory implements CursorFactory {
	/** UI activity that uses managed cursor */
	private Activity mActivity;

	/**
	 * The activity owns the returned cursor. It closes and requeries it with the activity's
	 * lifecycle, so cursors from this factory are not closed by callers.
	 */
	public ManagedQueryCursorFactory(Activity activity) {
		mActivity = activity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mActivity.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
	}
}
