/*
 * Presents conversations and the emails inside them as one flat list of email ids. A
 * ConversationListNavigator walks the conversations. For the current conversation a new
 * ConversationSetNavigator is built over that conversation's emails. next and previous step inside
 * that item navigator and cross into the neighbouring conversation at its ends.
 * mCurrentConversation and mCurrentConversationItems must describe the same conversation, so every
 * move of mConversations here is followed by building a new item navigator. When a refresh drops
 * or changes the current conversation, the wrapping strategy picks a nearby conversation or email
 * and then reports to the caller's strategy.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.pim.selections.Selection;
import com.pelvitec.Z7.common.pim.selections.Selections;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;
import java.util.NoSuchElementException;

public class ConversationNavigator implements Navigator<PIMItemId> {

    private static final String TAG = ConversationNavigator.class.getSimpleName();
    /**
     * Navigator over the conversation list; its current position is the current conversation.
     */
    Navigator<ConversationItemId> mConversations;
    /**
     * Item navigator for mCurrentConversation only; it stays null when the list was empty at
     * construction, which is why hasNext, hasPrevious, onActivate, onDeactivate and saveState
     * check it.
     */
    Navigator<PIMItemId> mCurrentConversationItems;
    private ConversationItemId mCurrentConversation;
    private Context mContext;

    /**
     * Given to the conversation list navigator. It forwards change and empty notifications to the
     * caller's item strategy, does the relocation itself and always returns null.
     */
    private CurrentItemRemovedStrategy<ConversationItemId> mRemoveConversationStrategy = null;

    public ConversationNavigator(Context context, final CurrentItemRemovedStrategy<PIMItemId> removeStrategy, String conversationSelection, Uri observableListUri) {
        mContext = context;

        mRemoveConversationStrategy = new CurrentItemRemovedStrategy<ConversationItemId>() {

            @Override
            public void onCurrentItemChanged(boolean naturalNaviNeeded) {
                removeStrategy.onCurrentItemChanged(naturalNaviNeeded);
            }

            @Override
            public void noItemsToNavigate() {
                removeStrategy.noItemsToNavigate();
            }

            @Override
            public ConversationItemId currentItemMissing(ConversationItemId oldItem, List<ConversationItemId> oldItemIds, List<ConversationItemId> newItemIds) {
                try {
                    boolean naturalNavi = true;

                    // If the old conversation is gone from the new list, move to a neighbouring
                    // one. Otherwise it still exists with changed content, so its item navigator
                    // is rebuilt and the same email is tried first.
                    if (indexConversationId(oldItem, newItemIds) == -1 ) {
                        navigateToPreviousConversation( oldItem, oldItemIds, newItemIds);
                    }
                    else {
                        mConversations.navigateTo(oldItem);
                        mCurrentConversation = mConversations.current();
                        final PIMItemId oldPIMId = mCurrentConversationItems.current();
                        Navigator<PIMItemId> newConversationItems = createCurrentConversationItemsNavigator();
                        //Try to locate the current conversation item in new conversation
                        try {
                            newConversationItems.navigateTo(oldPIMId);

                            mCurrentConversationItems = newConversationItems;

                            // The same email was found, so the current item itself was not
                            // removed.
                            naturalNavi = false;
                        }
                        catch (ItemNavigator.NotFoundException e ) {
                            navigateToPreviousItem(newConversationItems, oldItem, oldItemIds, newItemIds );
                        }
                    }
                    onCurrentItemChanged(naturalNavi);
                }
                catch (ItemNavigator.NotFoundException e ) {
                    // Any NotFoundException means no conversation or email could be chosen.
                    noItemsToNavigate();
                 }

                return null;
            }

            // Prefers the nearest earlier email of the old conversation that still exists. Only
            // when the conversation was first in the old list (index 0) or is missing from it (-1)
            // are later emails tried; otherwise it moves to another conversation. Example: old
            // index 2 and no earlier email survives, so the previous conversation is used. The new
            // navigator is kept only if one of its emails was located.
            private void navigateToPreviousItem(Navigator<PIMItemId> newConversationItems, ConversationItemId oldItem, List<ConversationItemId> oldItemIds,
                    List<ConversationItemId> newItemIds) throws ItemNavigator.NotFoundException {
            	
                if(!navigateToPreviousItem(mCurrentConversationItems, newConversationItems))
                {
                    //For the first conversation, try the following items before moving to another conversation
                    int oldIdx = indexConversationId(oldItem, oldItemIds);
                    if(oldIdx > 0 || !navigateToNextItem(mCurrentConversationItems, newConversationItems))
                    {
                        navigateToPreviousConversation( oldItem, oldItemIds, newItemIds);
                        return;
                    }
                }
                
                mCurrentConversationItems = newConversationItems;
            }
            
            // Steps the old navigator backwards and tries to position the new one on each id in
            // turn. It returns true at the first id found and false once the old navigator has no
            // earlier item. The old navigator's position moves as it goes.
            private boolean navigateToPreviousItem(Navigator<PIMItemId> oldConversationItems, Navigator<PIMItemId> newConversationItems) throws ItemNavigator.NotFoundException
            {
                while(oldConversationItems.hasPrevious())
                {
                    PIMItemId curItem = oldConversationItems.previous();
                    try
                    {
                        newConversationItems.navigateTo(curItem);
                        return true;
                    }
                    catch(ItemNavigator.NotFoundException e)
                    {
                        continue;
                    }
                }
                
                return false;
            }
            
            // Same search as the backward one, but stepping the old navigator forwards.
            private boolean navigateToNextItem(Navigator<PIMItemId> oldConversationItems, Navigator<PIMItemId> newConversationItems) throws ItemNavigator.NotFoundException
            {
                while(oldConversationItems.hasNext())
                {
                    PIMItemId curItem = oldConversationItems.next();
                    try
                    {
                        newConversationItems.navigateTo(curItem);
                        return true;
                    }
                    catch(ItemNavigator.NotFoundException e)
                    {
                        continue;
                    }
                }
                
                return false;
            }

            // Scans the old list backwards from the old index for the nearest conversation still
            // present, landing on its last email. Failing that, it scans forwards and lands on the
            // first email. Example: old list [A,B,C] with B removed and A present goes to A's last
            // email; if only C remains, it goes to C's first. With an index of -1 the backward
            // loop runs zero times and the forward loop checks the whole list.
            private void navigateToPreviousConversation(ConversationItemId oldCurrent, List<ConversationItemId> oldList, List<ConversationItemId> newList) throws ItemNavigator.NotFoundException
            {
                boolean moveConvFirst = true;
                int oldIdx = indexConversationId(oldCurrent, oldList);
                for(int idx = oldIdx - 1; idx >= 0; --idx)
                {
                    ConversationItemId id = oldList.get(idx);
                    if(indexConversationId(id, newList) != -1)
                    {
                        navigateConversation(id, moveConvFirst, newList);
                        return;
                    }
                }

                moveConvFirst = false;
                for(int idx = oldIdx + 1; idx < oldList.size(); ++idx)
                {
                    ConversationItemId id = oldList.get(idx);
                    if(indexConversationId(id, newList) != -1)
                    {
                        navigateConversation(id, moveConvFirst, newList);
                        return;
                    }
                }
                
                throw(new ItemNavigator.NotFoundException());
            }
            
            // When moveItemFirst is true the rebuilt item navigator goes to its last email,
            // otherwise to its first.
            private void navigateConversation(ConversationItemId convId, boolean moveItemFirst, List<ConversationItemId> newConvList) throws ItemNavigator.NotFoundException
            {
                mConversations.navigateTo(convId);
                mCurrentConversation = mConversations.current();
                mCurrentConversationItems = createCurrentConversationItemsNavigator();
                if (moveItemFirst) {
                    mCurrentConversationItems.last();
                }
                else {
                    mCurrentConversationItems.first();
                }
            }
        };

        // Built after the strategy, which reads mConversations only when a refresh calls it.
        mConversations = new ConversationListNavigator(context, mRemoveConversationStrategy, conversationSelection, observableListUri);
        try {
            // A current conversation and item are chosen only when there is at least one
            // conversation.
            if (mConversations.count() > 0) {

                mCurrentConversation = mConversations.first();
                mCurrentConversationItems = createCurrentConversationItemsNavigator();
                mCurrentConversationItems.first();
            }
        } catch (ItemNavigator.NotFoundException canthappen) {
            // we checked the collection size so we should never get
            // an exception.
        }
    }

    /**
     * Requires mCurrentConversation to be set. The account id becomes a path segment of the
     * processed-emails URI, and the selection filters by conversation id and account id. The new
     * navigator gets no removal strategy, and its position is left for the caller to set with
     * first, last, navigateTo or restoreState.
     */
    private Navigator<PIMItemId> createCurrentConversationItemsNavigator() {
        Uri uri = Z7Content.Emails.CONTENT_URI_EMAILS_PROCESSED;
        uri = uri.buildUpon().appendPath(String.valueOf(mCurrentConversation.getAccountId())).build();
        Selection conversationSelection = Selections.and(Selections.Emails.conversationId(mCurrentConversation.getId()),
                Selections.Emails.accountId(mCurrentConversation.getAccountId()));
        return new ConversationSetNavigator(mContext, null, conversationSelection.getSelection(),uri);
    }

    @Override
    public int count() {
        throw new UnsupportedOperationException();
    }

    /**
     * This still needs implementing!
     */
    @Override
    public int position() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public PIMItemIdWithConversation navigateTo(int i) throws ItemNavigator.NotFoundException {
        // i is a running index over all conversations. Example: item counts [3,2] and i=4 skip the
        // first conversation (3 <= 4), leaving lastTotalCount=3 and index 1 in the second.
        ConversationItemId curConv = mConversations.first();
        int lastTotalCount = 0;
        // Skip the conversations whose items all lie before the desired position
        while (curConv.getItemCount() + lastTotalCount <= i) {
            lastTotalCount += curConv.getItemCount();
            curConv = mConversations.next();
        }

        // The item navigator is rebuilt for the conversation the skip loop stopped on.
        mCurrentConversation = curConv;
        mCurrentConversationItems = createCurrentConversationItemsNavigator();
        try {
            // Position within that conversation; an out-of-range index is reported as
            // NotFoundException.
            mCurrentConversationItems.navigateTo(i - lastTotalCount);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ItemNavigator.NotFoundException("item : " + (i - lastTotalCount) + "not found.");
        }
        return current();
    }

    @Override
    public void navigateTo(PIMItemId pIMItemId) throws ItemNavigator.NotFoundException {
        boolean found = false;
        if (pIMItemId instanceof PIMItemIdWithConversation) {
            //it's expected that this item could hold a conversation id
            PIMItemIdWithConversation pimItemIdConv = (PIMItemIdWithConversation) pIMItemId;
            // Kept so that a failed search leaves both levels where they were, as
            // ItemNavigator.navigateTo does.
            final ConversationItemId oldConversation = mCurrentConversation;
            final Navigator<PIMItemId> oldConversationItems = mCurrentConversationItems;

            try {
                // An empty list makes first() throw NoSuchElementException, which is turned into
                // NotFoundException.
                mCurrentConversation = mConversations.first();
            } catch (NoSuchElementException e) {
                // there is no conversation to navigate in
                throw new ItemNavigator.NotFoundException("Empty conversation set");
            }
            try {
                do {
                    if (mCurrentConversation.getId().equals(pimItemIdConv.getConversationId())) {
                        // this is our conversation
                        mCurrentConversationItems = createCurrentConversationItemsNavigator();
                        // go to the item
                        mCurrentConversationItems.navigateTo(pIMItemId);
                        found = true;
                    } else {
                        if (!mConversations.hasNext()) {
                            // couldn't find the item
                            throw new ItemNavigator.NotFoundException("item " + pIMItemId + " not in navigable conversations set");
                        }
                        mCurrentConversation = mConversations.next();
                    }
                } while (!found);
            } catch (ItemNavigator.NotFoundException e) {
                mCurrentConversation = oldConversation;
                mCurrentConversationItems = oldConversationItems;
                // The scan moved the list navigator, so it is also put back on the old
                // conversation before rethrowing.
                mConversations.navigateTo(oldConversation);
                throw e;
            }
        } else {
            Z7Logger.w(TAG, "item " + pIMItemId + " is not PIMItemIdWithConversation");
            throw new ItemNavigator.NotFoundException("item " + pIMItemId + " not in navigable conversations set");
        }
    }

    @Override
    public boolean hasPrevious() {
        // True while the current conversation has earlier emails or an earlier conversation
        // exists.
        return (mCurrentConversationItems != null && mCurrentConversationItems.hasPrevious()) || mConversations.hasPrevious();
    }

    @Override
    public boolean hasNext() {
        return (mCurrentConversationItems != null && mCurrentConversationItems.hasNext()) || mConversations.hasNext();
    }

    @Override
    public PIMItemIdWithConversation next() throws ItemNavigator.NotFoundException {
        // Stays inside the conversation while it can; otherwise it moves to the first email of the
        // next conversation.
        if (mCurrentConversationItems.hasNext()) {
            mCurrentConversationItems.next();
        } else {
            mCurrentConversation = mConversations.next();
            mCurrentConversationItems = createCurrentConversationItemsNavigator();
            mCurrentConversationItems.first();
        }

        return current();
    }

    @Override
    public PIMItemIdWithConversation previous() throws ItemNavigator.NotFoundException {
        if (mCurrentConversationItems.hasPrevious()) {
            mCurrentConversationItems.previous();
        } else {
            // Crossing backwards lands on the last email of the previous conversation, mirroring
            // next().
            mCurrentConversation = mConversations.previous();
            mCurrentConversationItems = createCurrentConversationItemsNavigator();
            mCurrentConversationItems.last();
        }

        return current();
    }

    @Override
    public PIMItemIdWithConversation current() throws ItemNavigator.NotFoundException {
        final PIMItemId curPimId = mCurrentConversationItems.current();
        // position() counts from zero, so the third email reports 3. The conversation's id, item
        // count and unread count travel with the email id.
        return new PIMItemIdWithConversation(curPimId.getId(), curPimId.getFolder(), curPimId.getAccount(), mCurrentConversation.getId(), mCurrentConversation.getItemCount(),
                mCurrentConversationItems.position() + 1, mCurrentConversation.getUnreadCount() );
    }

    @Override
    public void onActivate() {
        // With no conversations there is no current one for the strategy to start from, so
        // nothing is observed.
        if (mCurrentConversationItems != null) {
            mConversations.onActivate();
            mCurrentConversationItems.onActivate();
        }
    }

    @Override
    public void onDeactivate() {
        if (mCurrentConversationItems != null) {
            mConversations.onDeactivate();
            mCurrentConversationItems.onDeactivate();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Both levels write into the same Bundle.
        mConversations.saveState(outState);
        if (mCurrentConversationItems != null) {
            mCurrentConversationItems.saveState(outState);
        }
    }

    @Override
    public void restoreState(Bundle savedState) throws ItemNavigator.NotFoundException {
        // Order matters: the item navigator is built from mCurrentConversation, which is only
        // known after the conversation list is restored.
        mConversations.restoreState(savedState);
        mCurrentConversation = mConversations.current();
        mCurrentConversationItems = createCurrentConversationItemsNavigator();
        mCurrentConversationItems.restoreState(savedState);
    }

    @Override
    public PIMItemIdWithConversation first() throws ItemNavigator.NotFoundException {
        // Without hasPrevious the list is already on its first conversation, so only the item
        // position is reset.
        if(mConversations.hasPrevious()) {
            mCurrentConversation = mConversations.first();
            mCurrentConversationItems = createCurrentConversationItemsNavigator();
        }
        mCurrentConversationItems.first();

        return current();
    }

    @Override
    public PIMItemIdWithConversation last() throws ItemNavigator.NotFoundException {
        // Without hasNext the list is already on its last conversation, so the current item
        // navigator is kept.
        if(mConversations.hasNext()) {
            mCurrentConversation = mConversations.last();
            mCurrentConversationItems = createCurrentConversationItemsNavigator();
        }
        mCurrentConversationItems.last();

        return current();
    }
    /*
     * Look for a ConversationItemId, return -1 if none
     */
    protected int indexConversationId(ConversationItemId pimItemId, List<ConversationItemId> pimItemIds) {
        // Compares by getId(), not by object equality, and returns the index of the first match.
        int index = 0;
        for (ConversationItemId id : pimItemIds) {
            if (id.getId().equals(pimItemId.getId())) {
                return index;
            }
            ++index;
        }
        return -1;
    }
}
