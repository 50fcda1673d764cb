package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.pim.PIMItemResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigates the conversations matched by the selection. Each refresh rebuilds the whole list from
 * a new query.
 */
public class ConversationListNavigator extends ItemNavigator<ConversationItemId> {

    /** The selection clause to assign to queries to allow them to iterate over the desired set
     * of PIM Items. */
    private String mSelection;

    /** A cursor factory that delegates to the ContentResolver of the {@link Context} passed
     * into the constructor. */
    private com.pelvitec.Z7.common.pim.CursorFactory mCursorFactory;


    /**
     * @param context The {@link Context} from which a ContentResolver
     * can be obtained. This in turn will be used to perform content queries to
     * resolve the current set of conversations.
     * @param selection The selection clause to assign to queries to allow them to iterate over the desired set
     * of PIM Items.
     */
    protected ConversationListNavigator(final Context context, final CurrentItemRemovedStrategy<ConversationItemId> removeStrategy, final String selection, Uri observableUri) {
        super(context, removeStrategy, observableUri);
        mSelection = selection;

        // Delegate to context's ContentResolver, but this way we don't need to pass around a ContentResolver!
        mCursorFactory = new com.pelvitec.Z7.common.pim.CursorFactory() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            }
        };
    }


    @Override
    protected ConversationItemId navigateIteratorTo(final ListIteratorWrapper<ConversationItemId> iter, final ConversationItemId toItem) throws NotFoundException {
        ConversationItemId curConvItem;
        do {
            curConvItem = iter.next();

            // If we've found the conversation, return it...
            if(curConvItem.getId().equals(toItem.getId())) {
                return curConvItem;
            }

        } while(iter.hasNext());

        // The conversation is not in the list
        throw new NotFoundException();
    }


    @Override
    protected List<ConversationItemId> refresh(List<ConversationItemId> curItems) {
        // The list is always rebuilt from the query and curItems is ignored. A null cursor gives
        // an empty list rather than an error.
        final Cursor itemCursor = PIMItemResolver.emailConversations(mCursorFactory, mSelection);
        List<ConversationItemId> itemIdList = new ArrayList<ConversationItemId>();
        if (itemCursor != null) {
            try {
                if (itemCursor.moveToFirst()) {
                    do {
                        itemIdList.add(new ConversationItemId(itemCursor));
                    } while (itemCursor.moveToNext());
                }
            } finally {
                // Closed in finally so the cursor is released even if building a
                // ConversationItemId throws.
                itemCursor.close();
            }
        }
        return itemIdList;
    }
}
