package com.pelvitec.Z7.app.email.slidemenu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>FolderTreeAdapter</code> is the adapter class which 
 * populates the email folder data onto the list items of 
 * email folder list view.
 */
public class FolderTreeAdapter extends BaseAdapter {

	/**
	 * Pixels of indent per depth level.
	 */
	private static final int DEFAULT_SUBFOLDER_PADDING = 30;
	/** Inflater for the folder list item views. */
	private LayoutInflater mInflater;

	/**
	 * When false, counts are hidden and only syncable folders are enabled.
	 */
	private boolean showMailCount = true;

	/** Contains the list of folder data shown in the list. */
	private List<FolderData> mFolderData;

	/**
	 * Constructor which initializes the Array List used to
	 * populate the values for the list items.
	 */
	public FolderTreeAdapter(Context context, boolean showCount) {

        
		mFolderData = new ArrayList<FolderData>();
		mInflater = LayoutInflater.from(context);
		showMailCount = showCount;
	}

	/**
	 * Populates the folder data along with the hierarchy
	 * information needed for displaying.
	 * @param tree FolderTree containing the folder items.
	 */
	public void setFolderData(FolderTree tree) {
		mFolderData.clear();
		mFolderData.addAll(tree.getFolderData());
		notifyDataSetChanged();
	}

	/**
	 * Allows resetting of the list data.
	 * This should be called before setting up the data.
	 */
	public void resetFolderData() {
		mFolderData.clear();
	}

	public int getCount() {
		return mFolderData.size();

	}

	public Object getItem(int position) {
		// Rows carry their data in the view tag, not through getItem.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Must be false because isEnabled can differ per position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		if (showMailCount) {
			return true;
		} else {
			return mFolderData.get(position).isSyncable();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated every call, so padding from setFolderPadding never carries over
		// to another row.
		View v = mInflater.inflate(R.layout.folder_item, parent, false);
		FolderData folder = mFolderData.get(position);
		TextView folderName = (TextView) v.findViewById(R.id.folder_name);
		TextView folderMailCount = (TextView) v
				.findViewById(R.id.folder_mail_count);

		folderName.setText(folder.getName());
		int count = 0;
		// special folders 2 and 4 show the total mail count, others the unread count
		if (folder.getSpecialFolderId() != 2
				&& folder.getSpecialFolderId() != 4) {
			count = folder.getUnreadCount();
			// The unread count shows only for a synced folder, with counts on and above zero.
			folderMailCount
					.setVisibility((!folder.isSynced() || !showMailCount || folder
							.getUnreadCount() <= 0) ? View.GONE
							: View.VISIBLE);
		} else {
			count = folder.getCount();
			// The total count ignores sync state.
			folderMailCount.setVisibility((!showMailCount || folder.getCount() <= 0) ? View.GONE
					: View.VISIBLE);
		}
		folderMailCount.setText(String.valueOf(count));

		setFolderPadding(v, folderName, folder.getFolderDepth());

		// Click handling reads account, folder, special id, name and sync state from this tag.
		Bundle itemData = new Bundle();
		itemData.putInt("key_sliding_menu_account_id",
				folder.getAccountId());
		itemData.putInt("key_sliding_menu_folder_id",
				folder.getId());
		itemData.putInt("key_sliding_menu_special_folder_id",
				folder.getSpecialFolderId());
		itemData.putString("key_sliding_menu_folder_name",
				folder.getName());
		itemData.putBoolean("key_sliding_menu_folder_sync_status",
				folder.isSynced());
		v.setTag(itemData);

		return v;
	}

	// indents subfolder names in proportion to their depth
	private void setFolderPadding(View view, TextView tView, int level) {

		// Depths 0 and 1 keep the layout's padding. Depth 2 gives 60 px and depth 3 gives 90 px.
		// Top and bottom padding are set to 0.
		if (level > 1) {
			int padding = level * DEFAULT_SUBFOLDER_PADDING;
			tView.setPadding(padding, 0, view.getPaddingRight(), 0);
		}
	}
}
