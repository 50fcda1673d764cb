/*
 * Shows a sliding drawer with an account header and a ViewSwitcher that flips between a folder
 * list and an account list, fed by three cursor loaders. onResume starts the account loader. When
 * it finishes, refreshAccountList rebuilds mAccounts, picks the active account (falling back to
 * the first row) and restarts both folder loaders. Their results become a FolderTree that is
 * handed to the folder adapter. Clicks go to the hosting activity if it implements OnDrawerEvent.
 * onCreateView must run before onResume, and mApp must be set before any loader result arrives,
 * because both the view fields and mApp are used there.
 */
package com.pelvitec.Z7.app.email.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.email.ActiveAccount;
import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * This is the main menu fragment to represent accounts and folders
 */
public class MenuFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle keys for the data passed to OnDrawerEvent. The account click listener reads the
     * account id key, and refreshAccountList writes the id, name and type keys when it falls back
     * to the first account.
     */
    public static final String KEY_ACTIVE_ACCOUNT_ID = "key_sliding_menu_account_id";
    public static final String KEY_ACTIVE_ACCOUNT_NAME = "key_sliding_menu_account_name";
    public static final String KEY_ACTIVE_ACCOUNT_TYPE = "key_sliding_menu_account_type";
    public static final String KEY_ACTIVE_FOLDER_ID = "key_sliding_menu_folder_id";
    // special folder ID
    public static final String KEY_ACTIVE_SPECIAL_FOLDER_ID = "key_sliding_menu_special_folder_id";
    public static final String KEY_ACTIVE_FOLDER_NAME = "key_sliding_menu_folder_name";
    public static final String KEY_FOLDER_SYNC_STATUS = "key_sliding_menu_folder_sync_status";

    /* constants */
    private static final String KEY_SELECTED_VIEW_ID = "key_selected_view_id";

    /**
     * Tag passed to Z7Logger for this fragment's log lines.
     */
    private static final String TAG = MenuFragment.class.getSimpleName();

    // cursor LOADER
    private static final int FOLDER_LOADER_ID = 1;
    /**
     * The account loader drives everything else: each time it finishes with rows, both folder
     * loaders are restarted.
     */
    private static final int ACCOUNT_LOADER_ID = 2;
    /**
     * Its results are handled exactly like FOLDER_LOADER_ID's, so whichever folder loader delivers
     * last decides the tree that is shown.
     */
    private static final int FOLDER_UPDATED_LOADER_ID = 3;

    /**
     * Passed unchanged as the selection of the account CursorLoader. It keeps rows whose scope is
     * one of the listed values and drops rows with any of the excluded status values.
     */
    public static final String EMAIL_ACCOUNTS_WHERE = "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5 AND status!=1 AND status!=0";

    /**
     * Because of this order, mAccounts is sorted by email, and the fallback account at index 0 is
     * the one whose email sorts first.
     */
    public static final String EMAIL_ACCOUNT_SORT_ORDER = "email ASC";

    /**
     * Child indices of mViewSwitcher. With these two children, showNext toggles between them.
     */
    private static final int DRAWER_FOLDER_LIST_VIEW = 0;

    private static final int DRAWER_ACCOUNT_LIST_VIEW = 1;

    /**
     * Compared with mAccounts.size() to choose between showing the account list and showing the
     * no-other-account text.
     */
    private static final int ONLY_ONE_ACCOUNT_NUMBER = 1;

    /**
     * On a fresh create this keeps the int default of 0, so onCreateView still shows the folder
     * list with the down arrow. It is -1 only when a saved bundle lacks the key, and then
     * restoration is skipped.
     */
    private int mSelectedViewId;

    private ViewSwitcher mViewSwitcher;
    private ListAdapterLinearLayout mFolderList;
    /**
     * Rebuilt from each account cursor by refreshAccountList. refreshActiveAccountView searches it
     * for the active account.
     */
    private List<AccountItem> mAccounts = new ArrayList<AccountItem>();
    private ListAdapterLinearLayout mAccountList;
    private LinearLayout mAccountInfoContainer;
    private ImageButton mSettingsBtn;
    private TextView mActiveAccountUser;
    private TextView mActiveAccountEmail;
    private ImageView mArrowBtn;
    private LinearLayout mNoOtherAccountTextContainer;
    private View mAddAccountView;

    /**
     * Null when the activity does not implement OnDrawerEvent. Every call site checks it before
     * calling.
     */
    private OnDrawerEvent mDrawerEventListener;

    /**
     * Created lazily by refreshFolderData, which is also the only place the folder loaders are
     * started, so it exists before any folder result arrives.
     */
    private FolderTreeAdapter mFolderAdapter;
    private AccountAdapter mAccountAdapter;

    /**
     * Obtained in onCreate. Its getId() chooses whose folders are queried and which account row
     * and header count as active.
     */
    private ActiveAccount mActiveAccount;
    private ClientApplication mApp;

    /* folder list item click listener call-back */
    private ListAdapterLinearLayout.OnItemClickListener mFolderClickListener =  new ListAdapterLinearLayout.OnItemClickListener() {

        @Override
        public void onItemClick(ListAdapterLinearLayout parent, View view, int position, long id) {
            // The row's tag is expected to hold a Bundle. Rows without one are ignored.
            Bundle data = (Bundle) view.getTag();
            if (data != null && mDrawerEventListener != null) {
                mDrawerEventListener.onFolderItemClicked(data);
            }
        }
    };


    /* account list item click listener callback */
    private ListAdapterLinearLayout.OnItemClickListener mAccountClickListener = new ListAdapterLinearLayout.OnItemClickListener() {

        @Override
        public void onItemClick(ListAdapterLinearLayout parent, View view, int position, long id) {
            // Assumes every account row carries a Bundle tag with KEY_ACTIVE_ACCOUNT_ID.
            Bundle data = (Bundle) view.getTag();
            int clickedAccountId = data.getInt(KEY_ACTIVE_ACCOUNT_ID);
            // Clicking the account that is already active skips the refresh and only switches the
            // view.
            if (clickedAccountId != mActiveAccount.getId()) {
                // Moves the active indicator to the clicked position straight away, before the
                // adapter learns the new id.
                refreshAccountListView(parent, position);
                if(mDrawerEventListener != null)
                    mDrawerEventListener.onAccountItemClicked(data);
                mAccountAdapter.setActiveAccountId(clickedAccountId);
                refreshActiveAccountView();
                // The restarted folder loaders read mActiveAccount.getId() when they are created,
                // so they show the clicked account only if that id has changed by this point.
                refreshFolderData(true);
            }
            // Runs on every click, including the active account, so the drawer always switches
            // back from the account list.
            handleContentSwitch();
        }
    };

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Without this interface the drawer still works, but its events reach nobody.
        if (activity instanceof OnDrawerEvent) {
            mDrawerEventListener = (OnDrawerEvent) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which list is shown, so that onCreate and onCreateView can restore it after the
        // fragment is recreated.
        outState.putInt(KEY_SELECTED_VIEW_ID, mViewSwitcher.getDisplayedChild());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // -1 when the key is absent, and that value makes onCreateView skip restoration.
            mSelectedViewId = savedInstanceState.getInt(KEY_SELECTED_VIEW_ID, -1);
        }
        mActiveAccount = ActiveAccount.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "onResume()");
        }
        super.onResume();
        // Must be set before refreshAccountData, because getFolderData and
        // refreshActiveAccountView call mApp.getApiResolver when loader results arrive.
        mApp = (ClientApplication) getActivity().getApplication();
        // initLoader reuses an existing account loader and redelivers its last cursor instead of
        // creating a new one.
        refreshAccountData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.main_menu_fragment, null);

        mAccountInfoContainer = (LinearLayout) view.findViewById(R.id.account_info_container);
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        mFolderList = (ListAdapterLinearLayout) view.findViewById(R.id.account_folder_list);
        mAccountList = (ListAdapterLinearLayout) view.findViewById(R.id.account_list);
        mArrowBtn = (ImageView) view.findViewById(R.id.account_info_arrow_indicator);
        mNoOtherAccountTextContainer = (LinearLayout) view.findViewById(R.id.no_other_account_text_container);
        mAddAccountView = view.findViewById(R.id.add_account_container);

        // Restores the saved child and the matching arrow and description. The folder view gets
        // the down arrow and the account view the up arrow, the same mapping handleContentSwitch
        // uses.
        if (mSelectedViewId >= 0) {
            mViewSwitcher.setDisplayedChild(mSelectedViewId);

            Drawable arrow;
            if (mSelectedViewId == DRAWER_FOLDER_LIST_VIEW) {
                arrow = getActivity().getResources().getDrawable(R.drawable.arrow_down);
            } else {
                arrow = getActivity().getResources().getDrawable(R.drawable.arrow_up);
            }
            mArrowBtn.setImageDrawable(arrow);
            String arrowBtnContentDesc;
            if (mSelectedViewId == DRAWER_FOLDER_LIST_VIEW) {
                arrowBtnContentDesc = getActivity().
                        getString(R.string.content_desc_account_arrow_down);
            } else {
                arrowBtnContentDesc = getActivity().
                        getString(R.string.content_desc_account_arrow_up);
            }
            mArrowBtn.setContentDescription(arrowBtnContentDesc);

            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, TAG,
                        "onCreateView(), current view after restore [" +
                                mViewSwitcher.getDisplayedChild() + "]");
            }
        }

        View.OnClickListener addAccountClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    if (mDrawerEventListener != null)
                        mDrawerEventListener.onAddAccount();
            }
        };
        mAddAccountView.setOnClickListener(addAccountClickListener);

        mSettingsBtn = (ImageButton) view.findViewById(R.id.account_settings_btn);
        mActiveAccountUser = (TextView) view.findViewById(R.id.account_title);
        mActiveAccountEmail = (TextView) view.findViewById(R.id.account_subtitle);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tapping the account header toggles between the folder list and the account list.
        mAccountInfoContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleContentSwitch();
            }
        });

        mSettingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDrawerEventListener != null) {
                    mDrawerEventListener.onSettingsItemClicked();
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        StringBuilder where;
        Uri base;

        switch (id) {
        case FOLDER_LOADER_ID:
            where = new StringBuilder("account_id");
            where.append("=").append(mActiveAccount.getId());
            loader = new CursorLoader(getActivity().getApplicationContext(), Z7Content.Folders.CONTENT_URI,
                    null, where.toString(), null, "_id ASC");
            break;

        case ACCOUNT_LOADER_ID:
            loader = new CursorLoader(getActivity().getApplicationContext(),
                    Z7Content.Accounts.CONTENT_URI, null, EMAIL_ACCOUNTS_WHERE,
                    null, EMAIL_ACCOUNT_SORT_ORDER);
            break;

        case FOLDER_UPDATED_LOADER_ID:

            where = new StringBuilder("account_id");
            where.append("=").append(mActiveAccount.getId());

            base = Z7Content.Folders.CONTENT_URI_UPDATED_WITH_EMAILS_PROCESSED;
            // Appends the account id as the last path segment, so id 7 adds "/7" to the base URI.
            base = base.buildUpon().appendPath(
                    String.valueOf(mActiveAccount.getId())).build();

            loader = new CursorLoader(getActivity().getApplicationContext(),
                    base, null, where.toString(), null,
                    "_id ASC");
            break;

        default:
            throw new IllegalArgumentException("onCreateLoader(), invalid loader id!");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        switch (id) {
        case FOLDER_LOADER_ID:
        case FOLDER_UPDATED_LOADER_ID:
            /* update the UI */
            FolderTree tree = new FolderTree();
            List<FolderData> folderDataList = getFolderData(cursor);
            tree.addNodes(folderDataList);
            mFolderAdapter.setFolderData(tree);
            break;

        case ACCOUNT_LOADER_ID:
            /* update the UI */
            if ((cursor != null) && (cursor.getCount() > 0)) {
                mAccountAdapter.swapCursor(cursor);
                refreshAccountList(cursor);
                refreshActiveAccountView();
                mSettingsBtn.setEnabled(true);
            } else {
                mAccountAdapter.swapCursor(null);
                mActiveAccountUser.setText("");
                mActiveAccountEmail.setText("");
                mSettingsBtn.setEnabled(false);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();

        switch (id) {
        case FOLDER_LOADER_ID:
        case FOLDER_UPDATED_LOADER_ID:
            /* clear folder data from UI */
            mFolderAdapter.resetFolderData();
            break;
        case ACCOUNT_LOADER_ID:
            /* clear account data from UI */
            mAccountAdapter.swapCursor(null);
            break;
        }
    }

    /**
     * Kick off loading data using a loader.
     */
    public void refreshAccountData() {
        // Lazy creation attaches the adapter and its click listener only once, even though this
        // method runs on every resume.
        if (mAccountAdapter == null) {
            mAccountAdapter = new AccountAdapter(getActivity(), null, 0);
            mAccountList.setAdapter(mAccountAdapter);
            mAccountList.setOnItemClickListener(mAccountClickListener);
        }

        // Set before loading, so that rows bound from the next cursor mark the right account as
        // active.
        mAccountAdapter.setActiveAccountId(mActiveAccount.getId());
        getLoaderManager().initLoader(ACCOUNT_LOADER_ID, null, this);
    }

    private void refreshActiveAccountView() {
        AccountItem accountItem;
        String[] separatedEmailAddress;
        int current = mActiveAccount.getId();

        for (int index = 0; index < mAccounts.size(); index++) {
            accountItem = mAccounts.get(index);
            separatedEmailAddress = accountItem.getAccountEmail().split("@");
            if (accountItem.getAccountId() == current) {
                mActiveAccountUser.setText((separatedEmailAddress[0] != null) ?
                        separatedEmailAddress[0] : "");

                Utility.DisconnectedReason reason = Utility.getDisconnectedReason(
                        getActivity().getApplicationContext(),
                        mApp.getApiResolver(getActivity().getApplicationContext()), current);

                Context ctx = getActivity().getApplicationContext();

                // An account that needs a new login is drawn in the relogin color on both lines.
                // Otherwise the normal black and domain colors are restored, which matters because
                // these views are reused across accounts.
                if (reason == Utility.DisconnectedReason.RELOGIN_REQUIRED) {
                    mActiveAccountUser.setTextColor(
                            ctx.getResources().getColor(R.color.color_relogin_required));
                    mActiveAccountEmail.setTextColor(
                            ctx.getResources().getColor(R.color.color_relogin_required));
                } else {
                    mActiveAccountUser.setTextColor(
                            ctx.getResources().getColor(android.R.color.black));
                    mActiveAccountEmail.setTextColor(
                            ctx.getResources().getColor(R.color.account_domain_suffix_color));
                }

                mActiveAccountEmail.setText("@" + ((separatedEmailAddress.length > 1
                        && separatedEmailAddress[1] != null) ? separatedEmailAddress[1] : ""));
            }
        }
    }

    /*
     * Shows the "active" account indicator only on the item at the selected position.
     */
    private void refreshAccountListView(ListAdapterLinearLayout accountListView,
            int selectedAccountItemPos) {
        // Compares child indices with the position, so one child per adapter item is assumed.
        // Children without an indicator are skipped.
        if (accountListView != null) {
            for (int i = 0; i < accountListView.getChildCount(); i++) {
                ImageView selectedAcctIndicator = (ImageView) accountListView
                        .getChildAt(i).findViewById(R.id.active_account_indicator);
                if (selectedAcctIndicator != null) {
                    if (i == selectedAccountItemPos) {
                        selectedAcctIndicator.setVisibility(View.VISIBLE);
                    } else {
                        selectedAcctIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Builds the sorted list of predefined folders from the folder cursor.
     */
    private List<FolderData> getFolderData(Cursor cursor) {
        // Walks every row and keeps only predefined folders. For each, it swaps in
        // ResourceHelper's name when one exists and asks the account's folder sync settings
        // whether the folder is visible. A null or empty cursor yields an empty list.
        List<FolderData> folderDataList = new ArrayList<FolderData>();
        ResourceHelper resourceHelper = new ResourceHelper(getResources());

        if (cursor != null && cursor.moveToFirst()) {
            do {
                FolderData fData;
                final int idColumn = cursor.getColumnIndexOrThrow("_id");
                final int accIdColumn = cursor.getColumnIndexOrThrow("account_id");
                final int parentIdColumn = cursor.getColumnIndexOrThrow("folder_id");
                final int nameColumn = cursor.getColumnIndexOrThrow("name");
                final int specialIdColumn = cursor
                        .getColumnIndexOrThrow("special_id");
                final int syncColumn = cursor
                        .getColumnIndexOrThrow("kept_in_sync");
                final int unreadColumn = cursor.getColumnIndexOrThrow("unread_count");
                final int countColumn = cursor.getColumnIndexOrThrow("mail_count");

                String folderName = cursor.getString(nameColumn);
                int specialId = cursor.getInt(specialIdColumn);

                // Rows with a special id of 100 or more are dropped entirely, so user-created
                // folders never reach the tree.
                if (cursor.getInt(specialIdColumn) < 100) {
                    String name = resourceHelper
                            .getPredefinedFolderName(cursor.getInt(specialIdColumn));
                    if (name != null)
                        folderName = name;

                    ActivityApiResolver api = mApp.getApiResolver(getActivity().getApplicationContext());

                    // Makes one account lookup through the API resolver for each kept row.
                    boolean isSyncable = api.getAccount(cursor.getInt(accIdColumn))
                            .getFolderSyncSettings()
                            .isVisible(Utility.getFolderSpecialName(specialId));

                    fData = new FolderData(cursor.getInt(idColumn), cursor.getInt(accIdColumn),
                            folderName, cursor.getInt(parentIdColumn), specialId, cursor
                                    .getInt(syncColumn) > 0, isSyncable);
                    fData.setUnreadCount(cursor.getInt(unreadColumn));
                    fData.setCount(cursor.getInt(countColumn));

                    folderDataList.add(fData);
                }
            } while (cursor.moveToNext());
        }

        // The final order comes from FolderData's natural ordering, not from the query's _id ASC
        // order.
        Collections.sort(folderDataList);

        return folderDataList;
    }

    /**
     * Rebuilds mAccounts in cursor order while checking whether the active id is present. It then
     * sets visibility by count and restarts the folder loaders. For example, one account shows the
     * no-other-account text, and three accounts show the list.
     */
    private void refreshAccountList(Cursor cursor) {
        final int idColumn = cursor.getColumnIndexOrThrow("account_id");
        final int accUserName = cursor.getColumnIndexOrThrow("name");
        final int accEmail = cursor.getColumnIndexOrThrow("email");
        final int accType = cursor.getColumnIndexOrThrow("am_type");

        boolean activeAccountFound = false;
        int current = mActiveAccount.getId();

        if (cursor != null) {
            mAccounts.clear();

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(idColumn) == current) {
                        activeAccountFound = true;
                    }
                    mAccounts.add(new AccountItem(cursor.getInt(idColumn),
                                                cursor.getString(accUserName),
                                                cursor.getString(accEmail),
                                                cursor.getString(accType)));
                } while (cursor.moveToNext());

                // no accounts: hide both the account list and the no-other-account text
                if(mAccounts.size() < ONLY_ONE_ACCOUNT_NUMBER) {
                    mNoOtherAccountTextContainer.setVisibility(View.GONE);
                    mAccountList.setVisibility(View.GONE);
                }
                // only one account: show the no-other-account text
                else if(mAccounts.size() == ONLY_ONE_ACCOUNT_NUMBER){
                    mNoOtherAccountTextContainer.setVisibility(View.VISIBLE);
                    mAccountList.setVisibility(View.GONE);
               }
                else {
                    mNoOtherAccountTextContainer.setVisibility(View.GONE);
                    mAccountList.setVisibility(View.VISIBLE);
                }

                // When the active account is missing from the results, the first row (the email
                // that sorts first) is announced to the listener as if it had been clicked.
                if (!activeAccountFound && !mAccounts.isEmpty()) {
                    // update active account id to first account item in list
                    AccountItem account = mAccounts.get(0);
                    current = account.getAccountId();

                    Bundle data = new Bundle();
                    data.putInt(KEY_ACTIVE_ACCOUNT_ID, account.getAccountId());
                    data.putString(KEY_ACTIVE_ACCOUNT_NAME, account.getAccountName());
                    data.putString(KEY_ACTIVE_ACCOUNT_TYPE, account.getAccountType());
                    if (mDrawerEventListener != null) {
                        mDrawerEventListener.onAccountItemClicked(data);
                    }
                    refreshFolderData(true);
                } else {
                    // Both branches restart the folder loaders, so every non-empty account load
                    // also reloads folders.
                    refreshFolderData(true);
                }
                // Marks the resolved id as active, which is the fallback account's id when the
                // active one was missing.
                mAccountAdapter.setActiveAccountId(current);
            }
        }
    }

    /* fetch folder data and refresh UI */
    private void refreshFolderData(boolean forceLoaderReload) {

        if (mFolderAdapter == null) {
            mFolderAdapter = new FolderTreeAdapter(getActivity(), true);
            mFolderList.setAdapter(mFolderAdapter);
            mFolderList.setOnItemClickListener(mFolderClickListener);
        }

        if(forceLoaderReload) {
            getLoaderManager().restartLoader(FOLDER_LOADER_ID, null, this);
            getLoaderManager().restartLoader(FOLDER_UPDATED_LOADER_ID, null, this);
        }
        else {
            getLoaderManager().initLoader(FOLDER_LOADER_ID, null, this);
            getLoaderManager().initLoader(FOLDER_UPDATED_LOADER_ID, null,this);
        }
    }

    /**
     * Picks the animations from the direction of the switch, toggles the child, then updates the
     * arrow from the new child. For example, leaving child 0 slides the account list down into
     * view, and the result is child 1 with the up arrow.
     */
    private void handleContentSwitch() {
        int preViewId = mViewSwitcher.getDisplayedChild();

        Animation AcctListInAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.panel_move_down_in);
        Animation AcctListOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_move_up_out);
        Animation FolderListInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_move_up_in);
        Animation FolderListOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hold_on_out);

        if (preViewId == DRAWER_FOLDER_LIST_VIEW) {
            mViewSwitcher.setInAnimation(AcctListInAnim);
            mViewSwitcher.setOutAnimation(FolderListOutAnim);
            mViewSwitcher.showNext();
        } else if (preViewId == DRAWER_ACCOUNT_LIST_VIEW) {
            mViewSwitcher.setInAnimation(FolderListInAnim);
            mViewSwitcher.setOutAnimation(AcctListOutAnim);
            mViewSwitcher.showNext();
        }

        int childId = mViewSwitcher.getDisplayedChild();

        if (childId == DRAWER_FOLDER_LIST_VIEW) {
            mArrowBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.arrow_down));
            mArrowBtn.setContentDescription(getActivity().getString(R.string.content_desc_account_arrow_down));
        } else {
            mArrowBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.arrow_up));
            mArrowBtn.setContentDescription(getActivity().getString(R.string.content_desc_account_arrow_up));
        }
    }
}
