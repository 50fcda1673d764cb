/*
 * Navigates the emails of one conversation: it keeps FlatOpenSetNavigator's behaviour and replaces
 * only the query, reading that conversation's emails with the inherited cursor factory and
 * selection.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.common.pim.PIMItemResolver;

public class ConversationSetNavigator extends FlatOpenSetNavigator {


    protected ConversationSetNavigator(Context context, CurrentItemRemovedStrategy<PIMItemId> strategy,
                                              String selection, Uri uri) {
        super(context, strategy, selection, null, uri);
    }

    @Override
    protected Cursor itemsFromSelection() {
         return PIMItemResolver.emailsFromConversation(mCursorFactory, mSelection); 
    }
}
