/*
 * Navigates email ids loaded from the remote search results for the given selection, with no sort
 * order. Each refresh reruns the query and rebuilds the list without using the old one.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.common.pim.PIMItemResolver;

import java.util.List;

public class RemoteSearchResultsNavigator extends AbstractItemNavigator {

	protected RemoteSearchResultsNavigator(Context context,
			CurrentItemRemovedStrategy<PIMItemId> itemStrategy, String initialSelection,
			Uri observableUri) {
		super(context, itemStrategy, initialSelection, null, observableUri);
	}

	@Override
	public List<PIMItemId> refresh(List<PIMItemId> oldList) {
		Cursor c = PIMItemResolver.emailsFromSearchRemoteResult(mCursorFactory, mSelection);
		
		try {
			return asItemsList(c);
		} finally {
			// The null check only guards close; the cursor is closed once asItemsList returns or
			// throws.
			if (c != null) {
				c.close();
			}
		}
	}

}
