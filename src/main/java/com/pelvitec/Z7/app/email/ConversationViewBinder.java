/*
 * Binds one conversation row of the email list. The anchor view shows the summary through the
 * inherited email binder, and a ListAdapterLinearLayout holds the conversation's emails once they
 * load. The parent checkbox shows whether any item of the conversation is selected in
 * SelectionState. Checking it checks the children in the active folder and expands the list;
 * unchecking it clears the conversation's selections. mConversationId is set in wrapCursor and
 * keys both the saved expand state and the selection lookups. The saved-state and load-completion
 * methods therefore use whatever id wrapCursor last stored.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.app.email.conversation.ConversationLoadListener;
import com.pelvitec.Z7.app.email.conversation.ConversationWrapper;
import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class ConversationViewBinder extends EmailItemViewBinder implements ConversationLoadListener{
    private static final String TAG = "ConversationViewBinder";
    private ListAdapterLinearLayout mConversation;
    private ChildAdapterFactory mAdapterFactory;
    private String mConversationId;
    private View mAnchor;
    /**
     * Children are updated before the list is expanded. Expanding is done by clicking the anchor,
     * and only for a check while the list is hidden.
     */
    private CompoundButton.OnCheckedChangeListener mParentCheckedStateListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
            if (isChecked) {
                checkChildren();
            }
            else {
                uncheckChildren();
            }
            if (isChecked && mConversation.getVisibility() == View.GONE) {
                mAnchor.performClick();

                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, TAG, "onCheckedChanged(), expanding conversation...");
                }
            }
        }

    };

    public ConversationViewBinder(ActivityApiResolver apiResolver, SelectionState selections, ChildAdapterFactory adapterFactory,
            ActiveAccount activeAccount, String conversationId) {
        super(apiResolver, selections, activeAccount, conversationId);
        mAdapterFactory = adapterFactory;
    }

    /**
     * Needs to extract/cache the list item views.
     * @param item The master (main) view for this rendering of the view item - we cached the 
     * different views and attach to the root view for easy access.
     */
    @Override
    public void extractViews(View item) {
        // Inherited views are looked up under the anchor only, so the summary fields must live
        // inside it.
        mAnchor = item.findViewById(R.id.conversation_anchor);
        super.extractViews(mAnchor);
        mConversation = (ListAdapterLinearLayout) item.findViewById(R.id.conversation_email_list);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        String key = savedStateKey();
        // The key includes the conversation id so several rows can share one Bundle; for id 42 it
        // is "42__conversation_visibility_state".
        savedState.putInt(key, mConversation.getVisibility());
    }

    private String savedStateKey() {
        return mConversationId + "__conversation_visibility_state";
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        // Collapsed when no state was saved for this conversation.
        int visibility = savedState.getInt(savedStateKey(), View.GONE);
        mConversation.setVisibility(visibility);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.app.email.EmailItemViewBinder#wrapCursor(android.content.Context, android.database.Cursor)
     */
    @Override
    protected EmailData wrapCursor(Context context, Cursor cursor) {
        ConversationWrapper wrap = new ConversationWrapper(cursor, context);
        // Stored for the adapter factory, the selection lookups and the saved-state key.
        mConversationId = wrap.getConversationId();
        return wrap;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.app.email.EmailItemViewBinder#bindViews(android.content.Context, com.pelvitec.Z7.common.pim.EmailData, android.os.Bundle)
     */
    @Override
    protected void bindViews(Context context, EmailData item, Bundle savedInstanceState) {
        // Make sure any cached adapter for the conversation doesn't get reused, and release its cursor
        ListAdapter oldAdapter = mConversation.getAdapter();
        // Leaving the adapter null makes the next onChildItemLoadCompleted build a fresh one.
        mConversation.setAdapter(null);
        if (oldAdapter instanceof EmailListConversationItemAdapter) {
            ((EmailListConversationItemAdapter) oldAdapter).closeCursor();
        }

        onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onChildItemLoadCompleted() {
        // Only build the child list once
        if (mConversation.getAdapter() == null) {
            // A checked parent with no selected children means the children are new, so they take
            // over the parent's check.
            mConversation.setAdapter(mAdapterFactory.create(mConversationId));

            // The state listener (and maybe the checked state) for the parent has to be changed now
            // since the newly create adapter for children could have changed the items.
            if (mSelectionCheckBox.isChecked() && !mSelections.hasSelectedConversationItems(mConversationId)) {
                checkChildren();
            }

            // Detached while the model sets the box, so the listener does not check or clear the
            // children.
            mSelectionCheckBox.setOnCheckedChangeListener(null);
            updateParentCheckedState();
            mSelectionCheckBox.setOnCheckedChangeListener(mParentCheckedStateListener);

            // Add listeners for the children selections
            setChildStateListeners();
        }
    }

    @Override
    protected void bindSubject(Context context, EmailData item, boolean isSearchOpen, int unreadMails) {
        // The conversation's unread count replaces the value passed in.
        int unreadMailsCount = ((ConversationWrapper) item).getUnreadMailsCount();
        super.bindSubject(context, item, isSearchOpen, unreadMailsCount);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.app.email.EmailItemViewBinder#bindPreview(android.content.Context, com.pelvitec.Z7.common.pim.EmailData, boolean)
     */
    @Override
    protected void bindPreview(Context context, EmailData item, boolean isSearchOpen) {
        int mailCount = ((ConversationWrapper) item).getMailCount();
        int unreadMailCount = ((ConversationWrapper) item).getUnreadMailsCount();
        
        // Example: 5 mails, 2 unread gives "5 <total label>, 2 <unread label>".
        mPreview.setText(mailCount + " " + context.getString(R.string.conversation_total_messages) +  ", "
                                   + unreadMailCount + " " + context.getString(R.string.conversation_unread_messages));
    }

    /**
     * Binds the glyphs using the counts over all mails of the conversation.
     */
    @Override
    protected void bindGlyphs(Context context, EmailData item, int followUpStatus, int importanceHigh, int importanceLow, int attachment) {
        // Per-conversation mail counts are passed in place of the single-mail flag values.
        int followUpStatusMailCount = ((ConversationWrapper) item).getFollowUpStatusMailCount();
        int importanceHighMailCount = ((ConversationWrapper) item).getImportanceHighMailCount();
        int importanceLowMailCount = ((ConversationWrapper) item).getImportanceLowMailCount();
        int attachmentMailCount = ((ConversationWrapper) item).getAttachmentMailCount();
        
        super.bindGlyphs(context, item, followUpStatusMailCount, importanceHighMailCount,
                      importanceLowMailCount, attachmentMailCount);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.app.email.EmailItemViewBinder#getItemId()
     */
    @Override
    public PIMItemId getItemId() {
        // A conversation row stands for many emails, so it has no single id.
        throw new UnsupportedOperationException("Conversation anchors don't have PIMItemId - don't ask for one!");
    }
    
    /**
     * Updates the parent selection checkbox from the selection state of the conversation's items.
     */
    @Override
    protected void bindSelectionCheckbox(Context context, EmailData item) {
        // Detached so that syncing the box from the model does not run the parent listener.
        mSelectionCheckBox.setOnCheckedChangeListener(null);
        updateParentCheckedState();
        mSelectionCheckBox.setOnCheckedChangeListener(mParentCheckedStateListener);
    }

    private void setChildStateListeners() {
        for (int i = 0; i < mConversation.getChildCount(); i++) {
            // Each child view's tag holds its EmailItemViewBinder; a child change makes the parent
            // recompute its state.
            View curView = mConversation.getChildAt(i);
            EmailItemViewBinder binder = (EmailItemViewBinder) curView.getTag();
            binder.mSelectionCheckBox.setChildCheckStateListener(new ConversationChildStateListener() {

                @Override
                public void onChildStateChanged(boolean newState) {
                    // Detach the listener before we update the state.
                    mSelectionCheckBox.setOnCheckedChangeListener(null);
                    updateParentCheckedState();
                    // Attach the listener again.
                    mSelectionCheckBox.setOnCheckedChangeListener(mParentCheckedStateListener);
                }
            });
        }
    }

    private void checkChildren() {
        // When the parent check box is selected, check all children in the active account's folder.
        for (int i = 0; i < mConversation.getChildCount(); i++) {
            View curView = mConversation.getChildAt(i);
            EmailItemViewBinder binder = (EmailItemViewBinder) curView.getTag();
            PIMItemId itemTag = (PIMItemId) binder.mSelectionCheckBox.getTag();
            
            int folder = itemTag.getFolder();
            // Children in other folders stay unchecked.
            if (folder == mActiveAccount.getFolderId()) {
                binder.mSelectionCheckBox.setChecked(true);
            }
        }
    }

    private void uncheckChildren() {
        // Should remove all child items that were selected.
        mSelections.clearConversationSelections(mConversationId);
        for (int i = 0; i < mConversation.getChildCount(); i++) {
            View curView = mConversation.getChildAt(i);
            EmailItemViewBinder binder = (EmailItemViewBinder) curView.getTag();
            binder.mSelectionCheckBox.setChecked(false);
        }
    }

    private void updateParentCheckedState() {
        // Checked exactly when at least one item of this conversation is selected.
        mSelectionCheckBox.setChecked(mSelections.hasSelectedConversationItems(mConversationId));
    }
}
