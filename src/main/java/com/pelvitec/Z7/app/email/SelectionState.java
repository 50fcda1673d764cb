package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.CompoundButton;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks which emails are checked in a list. It listens to checkboxes whose tag is the email's
 * PIMItemId, and it is the Handler callback that runs the deferred check that selected emails
 * still exist.
 */
public class SelectionState implements Handler.Callback, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "SelectionState";
    
    /**
     * Projection for cursor query, used to validate selected items.
     */
    private static final String[] PROJECTION = new String[] { "account_id", "folder_id",
        "_id" };

    private static final int WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST = 1;

    private Context mContext;
    private Handler mHandler;
    
    private boolean mIsEnabled = false;
    private Set<PIMItemId> mSelectedEmails = new HashSet<PIMItemId>();
    private SelectionListener mSelectionListener = null;
    

    /**
     * Start time of the last validation. It starts at 0, so the first requested check gets a delay
     * of 0.
     */
    private long mSelectionValidationTimestamp;

    public SelectionState(Context context) {
        mContext = context;
        // The Handler uses the constructing thread's Looper, so validation queries run on that
        // thread.
        mHandler = new Handler(this);
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    public void notifySelectionChanged() {
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged();
        }
    }

    /**
     * Clear selection of email.
     * 
     * @param email
     *            Email item
     */
    public void clearSelection(PIMItemId email) {
        mSelectedEmails.remove(email);
        notifySelectionChanged();
    }

    /**
     * Clear selections for all the emails in the given collection.
     * 
     * @param emails
     *            Collection of emails
     */
    public void clearSelections(Collection<PIMItemId> emails) {
        // An empty collection changes nothing, so the listener is not notified.
        if (emails.size() != 0) {
            mSelectedEmails.removeAll(emails);
            notifySelectionChanged();
        }
    }

    /**
     * Clear all selections.
     */
    public void clearSelections() {
        mSelectedEmails.clear();
        notifySelectionChanged();
    }

    /**
     * Fast lookup of selection status of email.
     * 
     * @param email
     *            Email
     * @return <code>true</code> if the email is selected
     */
    public boolean isSelected(PIMItemId email) {
        return mSelectedEmails.contains(email);
    }

    /**
     * @return <code>true</code> if any of the email are selected
     */
    public boolean hasSelections() {
        return !mSelectedEmails.isEmpty();
    }

    /**
     * Return selected emails as an array.
     * 
     * @return Array of selected emails, empty if none are selected.
     */
    public PIMItemId[] getSelectedEmails() {
        PIMItemId []emailArray = new PIMItemId[mSelectedEmails.size()];
        int i = 0;
        for (PIMItemId email : mSelectedEmails) {
            emailArray[i++] = email;
        }
        return emailArray;
    }

    /**
     * Starts validation of selected items to see if they still exist in the db. If any of the selected items
     * have been removed, those selections are automatically cleared.
     */
    public void checkSelectedItemsStillExist() {
        if (mSelectedEmails.size() == 0) {
            // nothing to check
            return;
        }

        // At most one check is pending, so a burst of requests collapses into one validation.
        if (mHandler.hasMessages(WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST)) {
            // check already scheduled
            return;
        }

        // limit selection check frequency to once per second
        final long timeSinceLastCheck = System.currentTimeMillis() - mSelectionValidationTimestamp;
        // For example, a check 300 ms ago gives a 700 ms delay, and one 2000 ms ago gives 0.
        final long delay = Math.max(1000L - timeSinceLastCheck, 0);

        Z7Logger.v(TAG, "selection check requested, time until next check: " + delay);
        mHandler.sendEmptyMessageDelayed(WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST, delay);
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        boolean handled = false;
        switch (msg.what) {
        case WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST:
            validateSelections();
            handled = true;
            break;
        default:
            // leave handled at false
        }
        return handled;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag must be a PIMItemId, or the cast throws ClassCastException.
        PIMItemId emailId = (PIMItemId) buttonView.getTag();
        Z7Logger.v(TAG, "onChecked " + isChecked + " for email " + emailId);
        if (isChecked) {
            mSelectedEmails.add(emailId);
        }
        else {
            mSelectedEmails.remove(emailId);
        }
        // The checkbox is updated before the selection listener is notified.
        if (buttonView instanceof SelectionCheckBox) {
            ((SelectionCheckBox) buttonView).notifyChildStateChange(isChecked);
        }
        notifySelectionChanged();
    }

    /**
     * Checks if any of the emails of a given conversation has been selected.
     * 
     * @param conversationId
     *            Conversation ID string
     * @return <code>true</code> if any of the emails has been selected in the conversation.
     */
    public boolean hasSelectedConversationItems(String conversationId) {
        for (PIMItemId item : mSelectedEmails) {
            if ((item instanceof PIMItemIdWithConversation)
                    && conversationId.equals(((PIMItemIdWithConversation) item).getConversationId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the selections of the emails of a given conversation.
     * 
     * @param conversationId
     *            Conversation ID string
     */
    public void clearConversationSelections(String conversationId) {
        // Iterates over a copy because clearSelection removes from mSelectedEmails, and removing
        // from the live set while iterating would throw ConcurrentModificationException. Each
        // removal notifies the listener separately.
        Set<PIMItemId> selectedEmails = new HashSet<PIMItemId>(mSelectedEmails);
        for (PIMItemId item : selectedEmails) {
            if ((item instanceof PIMItemIdWithConversation)
                    && conversationId.equals(((PIMItemIdWithConversation) item).getConversationId())) {
                clearSelection(item);
            }
        }
    }

    private void validateSelections() {
        // Stamped before the query, so the one-second limit counts from when a check starts.
        mSelectionValidationTimestamp = System.currentTimeMillis();
        if (getSelectedCount() == 0) {
            // nothing to check
            return;
        }

        // create a copy of the list of selected items since it may be changed while we are
        // processing the results
        Set<PIMItemId> selections = new HashSet<PIMItemId>(mSelectedEmails);

        Cursor c = null;
        try {
            // Builds one placeholder per selection. Three selections give "_id=? OR _id=? OR
            // _id=?" with three args.
            StringBuilder query = new StringBuilder();
            String[] args = new String[selections.size()];
            int i = 0;
            for (PIMItemId email : selections) {
                if (query.length() > 0){
                    query.append(" OR ");
                }
                query.append("_id").append("=?");
                args[i++] = String.valueOf(email.getId());
            }
            
            c = mContext.getContentResolver().query(Z7Content.Emails.CONTENT_URI, PROJECTION, query.toString(), args,
                    null);
            if (c != null) {
                int cursorSize = c.getCount();
                Z7Logger.v(TAG, "cursor size: " + cursorSize);
                // No matching rows means every selected email is gone.
                if (cursorSize == 0) {
                    // no selected items exist, clear all selections
                    clearSelections();
                }
                else if (cursorSize < selections.size()) {
                    // some of the selected items still exist
                    if (c.moveToFirst()) {
                        // we iterate over the result set, and remove all items that still exist
                        do {
                            // Rows become PIMItemIds built from the projected columns. What
                            // remains in the set afterwards is only the selections with no row,
                            // and only if those ids equal the selected ones.
                            selections.remove((PIMItemId) new PIMItemId(c));
                        }
                        while (c.moveToNext());

                        Z7Logger.i(TAG, selections.size()
                                + " of the selected items have been removed, clear these selections");
                        clearSelections(selections);
                    }
                }
            }
        }
        finally {
            // Closed in finally, so the cursor is released even if the query or iteration throws.
            if (c != null) {
                c.close();
            }
        }

        long elapsedTime = System.currentTimeMillis() - mSelectionValidationTimestamp;
        Z7Logger.d(TAG, "Checking selected items took " + elapsedTime + "ms");
    }

    /**
     * Adds to the selection without notifying the listener.
     */
    public void setCheck(PIMItemId... emailItem) { 
        for (PIMItemId id : emailItem) {
        	mSelectedEmails.add(id);
        }
    }
    
    public int getSelectedCount(){
    	// Returns 0 when the set is null.
    	return mSelectedEmails != null ? mSelectedEmails.size() : 0;
    }
}
