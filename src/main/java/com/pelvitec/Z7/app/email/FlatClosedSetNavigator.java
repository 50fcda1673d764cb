package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.api.pim.PIMItemId;

import java.util.List;

/**
 * After the first load, a refresh re-queries only the items already held. Items newly matching the
 * selection are not added.
 */
public class FlatClosedSetNavigator extends AbstractItemNavigator {

    protected FlatClosedSetNavigator(Context context, CurrentItemRemovedStrategy<PIMItemId> removeStrategy,
            String initialSelection, String sortOrder, Uri observableUri) {
        super(context, removeStrategy, initialSelection, sortOrder, observableUri);
    }

    @Override
    public List<PIMItemId> refresh(List<PIMItemId> oldItems) {
        Cursor c = null;
        try {
            if (oldItems == null) {
                // we have no reference items, build from selection, using the selection criteria (folder)
                c = itemsFromSelection();
            } else {
                // we have a reference set of items, and want new data filtered on that set
                c = refreshOldItemSet(oldItems);
            }
            return asItemsList(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
