package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.common.pim.PIMItemResolver;
import com.pelvitec.Z7.common.pim.selections.Selection;
import com.pelvitec.Z7.common.pim.selections.Selections;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigator over email items identified by PIMItemId. All cursors come from the ContentResolver of
 * the context given at construction.
 */
public abstract class AbstractItemNavigator extends ItemNavigator<PIMItemId> {

    /** Where clause which must be added to the common one, if not null **/
    protected final String mSelection;

    /** Sort order **/
    protected final String mSortOrder;

    protected final com.pelvitec.Z7.common.pim.CursorFactory mCursorFactory;

    /**
     * @param selection The selection which Z7 content cursor should use
     * @param sortOrder The sort order which is used for the cursor or the list
     */
    protected AbstractItemNavigator(final Context context,
                                    CurrentItemRemovedStrategy<PIMItemId> removeStrategy,
                                    String selection, String sortOrder, Uri observableUri) {
        super(context, removeStrategy, observableUri);
        mSelection = selection;
        mSortOrder = sortOrder;
        // The anonymous factory captures the constructor's context, so that context stays
        // reachable for as long as the navigator does.
        mCursorFactory = new com.pelvitec.Z7.common.pim.CursorFactory() {
            @Override
            public Cursor query(Uri uri, String[] projection, String where, String[] params,
                                String sortOrder) {
                return context.getContentResolver().query(uri, projection, where, params,
                        sortOrder);
            }
        };
    }

   
    /**
     * Creates a {@link List} of {@link PIMItemId}s where each {@link PIMItemId} corresponds to the
     * data of one row (item) in the cursor.
     * 
     * @param c the cursor which contains the data of the items
     * @return the created list, which is empty if the passed in cursor is empty or null.
     */
    protected List<PIMItemId> asItemsList(final Cursor c) {
        List<PIMItemId> items = new ArrayList<PIMItemId>();
        // moveToFirst is false on an empty cursor, so no row is read in that case. The cursor is
        // left after its last row and is not closed here; the caller owns it.
        if (c != null && c.moveToFirst()) {
            do {
                items.add(new PIMItemId(c));
            } while (c.moveToNext());
        }
        return items;
    }

    /**
     * Queries the given items again and returns a cursor over the ones that still exist,
     * in the current sort order.
     * 
     * @param items the old item ids
     */
    protected Cursor refreshOldItemSet(final List<PIMItemId> items) {
        List<Selection> selectionClauses = new ArrayList<Selection>();
        // Builds one email clause per old item and ORs them together. An empty list passes an
        // empty array to Selections.or.
        for (PIMItemId item : items) {
            selectionClauses.add(Selections.Emails.email(item.getId(), item.getFolder(), item.getAccount()));
        }
        Selection setOfOldItems = Selections.or(selectionClauses.toArray(new Selection[selectionClauses.size()]));
        return PIMItemResolver.emailIds(mCursorFactory, setOfOldItems, mSortOrder, true);
    }

    protected Cursor itemsFromSelection() {
        // Applies mSelection with no selection arguments, in the configured sort order.
        return PIMItemResolver.emailIds(mCursorFactory, mSelection, null, mSortOrder, true);
    }
}
