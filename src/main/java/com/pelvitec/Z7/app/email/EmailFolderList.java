/*
 * Lets the user pick one folder of an account and hands the choice back to the calling screen as
 * an activity result. onCreate reads the account, message and origin-folder ids from the intent,
 * attaches a FolderTreeAdapter to the list and starts a cursor loader. onCreateLoader queries that
 * account's folders by _id, and onLoadFinished keeps only rows whose special id is below 100 and
 * whose sync settings report them visible, sorts them and passes a FolderTree to the adapter. A
 * row click reads the folder ids from the row's tag, sets RESULT_OK with them plus the
 * passed-through ids, and finishes.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.email.slidemenu.FolderData;
import com.pelvitec.Z7.app.email.slidemenu.FolderTree;
import com.pelvitec.Z7.app.email.slidemenu.FolderTreeAdapter;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * The class <code>EmailFolderList</code> shows a tree of folders of an account.
 */
public class EmailFolderList extends Z7AppBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * account id.
     */
    public static final String  EXTRA_ACCOUNT_ID = "account_id";
    /**
     * message id.
     */
    public static final String  EXTRA_MSG_ID = "msg_id";
    /**
     * The original folder Id.
     */
    public static final String  EXTRA_ORI_FOLDER_ID = "ori_folder_id";

    
    /**
     * Account whose folders are listed; it is -1 when the launching intent has no account extra.
     */
    private int mAccountId;
    /**
     * Message id copied into the result, but only when it is greater than 0, so 0 means no
     * message.
     */
    private int mMsgId;
    /**
     * Folder id received from the caller and returned unchanged in the result.
     */
    private int mOriFolderId;
    private ListView mFolderList;
    //The loader id of folder loader.
    private static final int FOLDER_LOADER_ID = 0;
    /** Projection for the folder queries. */
    private static final String[] FOLDER_PROJECTION = { BaseColumns._ID, "folder_id", "name", "special_id", "kept_in_sync" };

    /**
     * Get Intent Data & init tree view if failed, finish current activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_folder_list);
        getSupportActionBar().hide();
        
        Intent intent = getIntent();
        mAccountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, -1);
        if (mAccountId < 0) {
            // fatal error..
            finish();
        }

        mMsgId = intent.getIntExtra(EXTRA_MSG_ID, 0);
        mOriFolderId = intent.getIntExtra(EXTRA_ORI_FOLDER_ID, 0);
        mFolderList = (ListView)findViewById(R.id.folder_list);
        mAdapter = new FolderTreeAdapter(this, false);
        mFolderList.setAdapter(mAdapter);
        mFolderList.setOnItemClickListener(mFolderClickListener);
        // The loader calls onCreateLoader for FOLDER_LOADER_ID and delivers its cursor to
        // onLoadFinished; mAdapter must already exist because that callback writes into it.
        getSupportLoaderManager().initLoader(FOLDER_LOADER_ID, null, this);
    }

    /**
     * Get Intent folder id & folder special id, then return the folder id & folder special id in.
     */
    private android.widget.AdapterView.OnItemClickListener mFolderClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // Each row view's tag must be a Bundle carrying the folder id and special folder id
            // under these keys, since the position and row id arguments are not used.
            Bundle b = (Bundle)v.getTag();
            int folderId = b.getInt("key_sliding_menu_folder_id");
            int folderSpecialId = b
                .getInt("key_sliding_menu_special_folder_id");
            Intent intent=new Intent();
            intent.putExtra(EXTRA_ACCOUNT_ID, mAccountId);
            intent.putExtra("folder", folderId);
            intent.putExtra("folder_special_id", folderSpecialId);
            intent.putExtra(EXTRA_ORI_FOLDER_ID, mOriFolderId);
            if(mMsgId>0)
                intent.putExtra(EXTRA_MSG_ID, mMsgId);
            // The result carries the account id, the chosen folder id and special id, and the
            // origin folder id, so the caller can tell source and target apart.
            setResult(RESULT_OK, intent);
            finish();
        }};

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int
     * , android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds a selection such as "account_id=5" from the int field, so no selection arguments
        // are needed.
        StringBuilder where = new StringBuilder("account_id");
        where.append("=").append(mAccountId);

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7AppBaseActivity", "onCreateLoader(), folder query for account id [" + mAccountId + "]");
        }

        // Rows come back in ascending _id order; the visible order is fixed later by sorting in
        // onLoadFinished.
        return new CursorLoader(this, Z7Content.Folders.CONTENT_URI, FOLDER_PROJECTION,
            where.toString(), null, BaseColumns._ID + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        FolderTree folderTree = new FolderTree();
        List<FolderData> folderInfoList = new ArrayList<FolderData>();
        ResourceHelper resourceHelper = new ResourceHelper(getResources());
        int folderId;
        int parentId;
        int nameIndex;
        int folderSpecialId;
        int keepInSyncIndex;
        String folderName;
        // An empty cursor skips the loop and an empty tree still reaches the adapter, which clears
        // the list.
        if (data.moveToFirst()) {
            do {
                folderId = data.getColumnIndexOrThrow("_id");
                parentId = data.getColumnIndexOrThrow("folder_id");
                nameIndex = data.getColumnIndexOrThrow("name");
                folderSpecialId = data.getColumnIndexOrThrow("special_id");
                keepInSyncIndex = data.getColumnIndexOrThrow("kept_in_sync");
                folderName = data.getString(nameIndex);
                int specialFolderId = data.getInt(folderSpecialId);
                // Rows with a special id of 100 or more are dropped entirely; for example, a row
                // with special id 150 never reaches the tree.
                if (specialFolderId < 100) {
                    // only present predefined folders.
                    // get folder names for predefined folders using resource helper
                    String predefinedName = resourceHelper.getPredefinedFolderName(specialFolderId);
                    // When the helper has no predefined name, the name stored in the folder row is
                    // kept.
                    if (predefinedName != null) {
                        folderName = predefinedName;
                    }
                    ActivityApiResolver activityApiResolver = ((ClientApplication)getApplication()).getApiResolver(this);
                    // Visibility is looked up for each row through the account's folder sync
                    // settings, keyed by the special folder name, so only folders marked visible
                    // are listed.
                    boolean show = activityApiResolver.getAccount(mAccountId).getFolderSyncSettings().isVisible(Utility.getFolderSpecialName(specialFolderId));
                    if(show){
                        // folderId and parentId hold column indexes here; the actual ids are read
                        // with getInt, and the folder_id column serves as the parent link for the
                        // tree.
                        FolderData folderInfo = new FolderData(data.getInt(folderId), mAccountId, folderName, data.getInt(parentId),
                            specialFolderId, (data.getInt(keepInSyncIndex) > 0), show);
                        folderInfoList.add(folderInfo);
                    }
                }
            } while (data.moveToNext());
        }
        // Sorting relies on FolderData's natural ordering and must happen before the nodes are
        // added to the tree.
        Collections.sort(folderInfoList);
        folderTree.addNodes(folderInfoList);
        mAdapter.setFolderData(folderTree);
    }

    private FolderTreeAdapter mAdapter;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's folder data when the loader is reset.
        mAdapter.resetFolderData();
    }
}
