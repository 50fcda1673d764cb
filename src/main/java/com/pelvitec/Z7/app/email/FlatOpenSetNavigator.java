/*
 * Navigates email items by always running the initial selection again, so items added or removed
 * since the last refresh are included.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.api.pim.PIMItemId;

import java.util.List;

public class FlatOpenSetNavigator extends AbstractItemNavigator {

    protected FlatOpenSetNavigator(Context context, CurrentItemRemovedStrategy<PIMItemId> removeStrategy,
            String initialSelection, String sortOrder, Uri observableUri) {
        super(context, removeStrategy, initialSelection, sortOrder, observableUri);
    }

    @Override
    public List<PIMItemId> refresh(List<PIMItemId> oldItems) {
        // oldItems is ignored; the cursor is closed in finally even if the list conversion throws.
        Cursor c = itemsFromSelection();
        try {
            return asItemsList(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
