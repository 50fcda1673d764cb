package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.common.pim.EmailData;

/**
 * A binder for Conversation items, which expands on Email items by
 * adding a folder name and a vertical divider hook.
 */
public class ConversationItemViewBinder extends EmailItemViewBinder {
    protected TextView mFolderName;
    private ResourceHelper mHelper;

    public ConversationItemViewBinder(ActivityApiResolver apiResolver,
            SelectionState selections, ActiveAccount activeAccount,
            ResourceHelper resourceHelper, String conversationId) {
        super(apiResolver, selections, activeAccount, conversationId);
        mHelper = resourceHelper;
    }


    @Override
    protected EmailData wrapCursor(Context context, Cursor c) {
        return super.wrapCursor(context, c);
    }

    /**
     * Get references to and cache any views we need.
     */
    @Override
    public void extractViews(View view) {
        super.extractViews(view);
        mFolderName = (TextView) view.findViewById(R.id.email_folder_name);
    }

    /**
     * Bind the cached views to the given item data.
     */
    @Override
    protected final void bindViews(Context context, EmailData item, Bundle params) {
        // Folder binding runs after the base binding, so the preview line count it sets is the one
        // that takes effect.
        super.bindViews(context, item, params);
        bindVerticalDivider(context, item);
        bindFolderName(context, item);
    }

    /**
     * Helper to set the string to be used by the sender field.
     */
    @Override
    protected String getSenderText(Context context, EmailData item) {
        return super.getSenderText(context, item);
    }

    /**
     * Set the value of the vertical divider in subclasses.
     */
    protected void bindVerticalDivider(Context context, EmailData item) {
        // Noop
    }

    @Override
    protected void bindPreview(Context context, EmailData item, boolean isSearchOpen) {
        // Unread items get the semibold font and are marked selected; read items get both reset.
        super.bindPreview(context, item, isSearchOpen);

        // Set preview- bold in case unread
        if (item.isUnread()) {
            Typeface font = FontFactory.getInstance().getFont(context, "SegoeWP-Semibold");
            mPreview.setTypeface(font);
            mPreview.setSelected(true);
        } else {
            mPreview.setTypeface(Typeface.DEFAULT);
            mPreview.setSelected(false);
        }
    }

    private void bindFolderName(Context ctx, EmailData item) {
        if (mFolderName != null) {
            // Resolve the folder name
            String folderName;
            int specialId = item.getSpecialFolderId();

            // A positive special id uses the predefined folder name from the resource helper. Zero
            // or negative uses the folder name stored on the item.
            if (specialId > 0) {
                ResourceHelper helper = mHelper;
                folderName = helper.getPredefinedFolderName(specialId);
            } else {
                folderName = item.getFolderName();
            }

            // The "{0}" placeholder in the resource string is replaced with the folder name.
            String text = ctx.getResources().getString(R.string.conversation_item_folder)
                .replace("{0}", folderName);
            mFolderName.setText(text);

            // If the active folder matches the item's folder, hide the folder
            // name and show two preview lines.
            if (item.getFolderId() == mActiveAccount.getFolderId()) {
                mPreview.setSingleLine(false);
                mPreview.setLines(2);
                mFolderName.setVisibility(View.GONE);
            } else {
                mPreview.setSingleLine(true);
                mPreview.setLines(1);
                mFolderName.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void bindSelectionCheckbox(Context context, EmailData item) {
        // Conversation selections require a different ID
        PIMItemId emailItem = new PIMItemIdWithConversation(item.getId(), item.getFolderId(),
                item.getAccountId(), mConversationId, 0, 0,
                0);

        // Set the tag to uniquely identify the email item
        mSelectionCheckBox.setTag(emailItem);
        // Queried with the same id object that was just set as the checkbox tag.
        boolean isChecked = mSelections.isSelected(emailItem);

        /*
         * Remove listener, otherwise the code which sets the check box status triggers
         * onCheckChanged making infinite loop.
        */
        mSelectionCheckBox.setOnCheckedChangeListener(null);
        mSelectionCheckBox.setChecked(isChecked);
        mSelectionCheckBox.setOnCheckedChangeListener(mSelections);
    }
}
