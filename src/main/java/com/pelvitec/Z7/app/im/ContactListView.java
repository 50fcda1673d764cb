/*
 * Builds the instant-messaging contact screen: a header with avatar, status icon and presence
 * button, an expandable contact tree, and a search field that autocompletes against the stored
 * contacts. The hosting activity must call setAccountInfo before setService. The view must also be
 * inflated first, because setService installs the tree adapter on the list found in
 * onFinishInflate. Taps on the header ask the activity to show dialogs, which it builds from
 * getStatusListDialog and getPresenceDialog. Those dialogs route the chosen mode and text through
 * updatePresence to the service and into the shared mPresence. Contact and search selections leave
 * this view as chat or search intents.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.api.im.Presence;
import com.pelvitec.Z7.api.im.PresenceImpl;
import com.pelvitec.Z7.app.AlertHandler;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.im.Z7IMConstants;

import java.util.ArrayList;

/**
 * Expects to be inflated by an Activity, since the constructor casts its context and later code
 * uses it for dialogs, managed queries and starting activities.
 */
public class ContactListView extends LinearLayout {

    public static final String TAG = "ContactListView";
    /**
     * Column order here must match the COLUMN_ constants below and the literal indices used in
     * ContactListAdapter.bindView and convertToString.
     */
    public static final String[] PROJECTION = { "username", "nickname", "mode", "status",
            "avatars_data", "_id" };

    static final int COLUMN_CONTACT_USERNAME = 0;
    static final int COLUMN_CONTACT_NICKNAME = 1;
    static final int COLUMN_CONTACT_PRESENCE_STATUS = 2;
    static final int COLUMN_CONTACT_CUSTOM_STATUS = 3;
    static final int COLUMN_AVATAR_DATA = 4;
    static final int COLUMN_CONTACT_ID = 5;

    TextView mTitle;
    TextView mTitleText;
    InstantMessagingService mService;
    ContactListTreeAdapter mAdapter;
    private Presence mPresence;
    private String mFriendAddress;
    ImageButton mStatusIcon;
    View mPresenceView;
    ImageView mAvatarIcon;
    Activity mScreen;
    ExpandableListView mContactsList;
    ImageButton mSearchButton;
    private AutoCompleteTextView mSearchView;
    AlertHandler mHandler;

    /**
     * Holds -1 until setAccountInfo is called; setService treats -1 as "no account yet" and
     * refuses to run.
     */
    private int mAccountId;
    private String mAccountNameId;
    /**
     * Only applied when the tree adapter is first created in setService.
     */
    private boolean mHideOfflineContacts = false;

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScreen = (Activity) context;
        mHandler = new AlertHandler(mScreen);
        // 7 is the offline presence
        mPresence = new PresenceImpl(Z7IMConstants.Z7_PRESENCE_OFFLINE, null, false);
        // Marks the account as unset so that calling setService too early fails fast.
        mAccountId = -1;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountInfo(int accountId, String accountNameId) {
        this.mAccountId = accountId;
        this.mAccountNameId = accountNameId;
    }
    
    public Presence getPresence() {
        return mPresence;
    }

    /**
     * A null presence is ignored and leaves both the stored presence and the header unchanged.
     */
    public void setPresence(Presence presence, boolean isConnected) {
        if (presence != null) {
            mPresence = presence;
            updatePresenceView(presence, isConnected);
        }
    }

    /**
     * Stores the presence without repainting the header, for callers that refresh the view
     * separately.
     */
    void setPresenceInternal(Presence presence) {
        if (presence != null) {
            mPresence = presence;
        }
    }

    /**
     * The branches follow the service transition. The same service again only redraws the rows.
     * The first non-null service creates the tree adapter and installs it as both list adapter and
     * scroll listener. A later non-null service reconnects the existing adapter. Both non-null
     * cases then start automatic requeries. Null marks the adapter disconnected, which is how
     * onDestroy tears the screen down.
     */
    public void setService(InstantMessagingService service) {
        if (mAccountId == -1)
            throw new IllegalStateException("setAccountId() must be called before calling setConnection()");

        if (mService != service) {
            mService = service;
            if (mService != null) {
                if (mAdapter == null) {
                    mAdapter = new ContactListTreeAdapter(true, mScreen, mAccountId);
                    mAdapter.setHideOfflineContacts(mHideOfflineContacts);
                    mContactsList.setAdapter(mAdapter);
                    mContactsList.setOnScrollListener(mAdapter);
                } else {
                    mAdapter.changeConnection(true);
                }
                mAdapter.startAutoRequery();
            } else {
                mAdapter.changeConnection(false);
            }
        } else {
            mContactsList.invalidateViews();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Runs after the child views exist, so every findViewById below depends on the layout
        // containing these ids.
        super.onFinishInflate();

        mAvatarIcon = (ImageView) findViewById(R.id.avatar);
        mAvatarIcon.setVisibility(View.VISIBLE);
        mStatusIcon = (ImageButton) findViewById(R.id.statusIcon);
        mStatusIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The view ids double as dialog ids, so the activity's dialog callback must map
                // them to getStatusListDialog and getPresenceDialog.
                mScreen.showDialog(R.id.statusIcon);
            }
        });

        mPresenceView = findViewById(R.id.status_button);
        mPresenceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mScreen.showDialog(R.id.status_button);
            }
        });

        mTitle = (TextView) findViewById(R.id.title);
        mTitleText = (TextView) findViewById(R.id.titleText);
        mContactsList = (ExpandableListView) findViewById(R.id.contactsList);
        mContactsList.setOnChildClickListener(mOnChildClickListener);
        mSearchView = (AutoCompleteTextView) findViewById(R.id.im_search_edit);
        mSearchButton = (ImageButton) findViewById(R.id.searchButton);
        // Starts disabled because the field is empty; the text watcher below turns it on once
        // non-blank text is typed.
        mSearchButton.setEnabled(false);

        // Create a cursor over the IM contacts.
        Cursor cursor = mScreen.managedQuery(Z7ImContent.Contacts.CONTENT_URI, PROJECTION, null, null,
                "presence.mode=0,presence.mode=7,presence.mode asc, nickname COLLATE UNICODE ASC");

        /*
         * Setup the search field with a custom adapter that consists of
         * the IM contacts, filtered by the typed text.
         */
        ContactListAdapter contactListAdapter = new ContactListAdapter(
                mScreen, R.layout.im_contact_search_dropdown, cursor);
        mSearchView.setAdapter(contactListAdapter);

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The id is the _id of the chosen dropdown row, which is used directly as the chat id.
            // The field is cleared only after the chat intent has been sent.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSearch();
                closeSoftKeyboard(mSearchView);
                startChatFromList(id);
                mSearchView.setText("");
            }
        });

        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        
                        // Empty text still counts as handled, so the IME search key is consumed
                        // without launching anything; other editor actions return false and keep
                        // default handling.
                        if (!TextUtils.isEmpty(mSearchView.getText())) {
                            launchQuerySearch();
                            closeSoftKeyboard(mSearchView);
                        }
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        
        mSearchView.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit, so the button state always follows the current
                // trimmed text.
                updateSearchButtonState();
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchButton.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mSearchView.getText().toString())) {
                    launchQuerySearch();
                }
            }
        });
    }

    /**
     * Sends the field's raw text, untrimmed, to the search activity.
     */
    protected void launchQuerySearch() {
        String query = mSearchView.getText().toString();
        Intent intent = createIntent(query);
        launchIntent(intent);
    }

    /**
     * Create the search intent initialized with query.
     *
     * @param query query text
     */
    private Intent createIntent(String query) {

        // The activity receives the query text and account id as extras; FLAG_ACTIVITY_NO_HISTORY
        // keeps it out of the back stack once the user leaves it.
        Intent intent = new Intent("com.selnorel.Z7.ACTION_IM_SEARCH");
        intent.putExtra("buddy_search", query);
        intent.putExtra("accountId", mAccountId);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY;
        intent.addFlags(flags);
        return intent;
    }

    /**
     * A null intent is skipped. Any launch failure, such as no activity handling the action, is
     * logged instead of propagated.
     */
    private void launchIntent(Intent intent) {
        if (intent != null) {
            Z7Logger.d(TAG, "Launching " + intent);
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                Z7Logger.e(TAG, "Failed launch activity: " + intent, e);
            }
        }
    }
    
    private void updateSearchButtonState() {
        boolean enabled = !isSearchFieldEmpty();
        mSearchButton.setEnabled(enabled);
        // Also toggling focusability keeps focus navigation from landing on a disabled button.
        mSearchButton.setFocusable(enabled);
    }

    private boolean isSearchFieldEmpty() {
        // Uses trimmed length, so text like "   " counts as empty and keeps search disabled.
        return TextUtils.getTrimmedLength(mSearchView.getText()) == 0;
    }

    public Dialog getStatusListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mScreen);
        builder.setTitle(R.string.presence_dialog_title);
        builder.setIcon(R.drawable.arrow_popup);

        // Declared final so the click handler can map the clicked position back to the same list
        // the adapter shows.
        final ArrayList<IMUtils.StatusItem> items = IMUtils.getStatusItems(mScreen, mAccountNameId);
        ListAdapter adapter = IMUtils.getStatusAdapter(mScreen, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                IMUtils.StatusItem item = (IMUtils.StatusItem) items.get(which);
                // Picking a mode from this list keeps the current custom status text, using ""
                // when none is set.
                String status = mPresence.getStatus() != null ? mPresence.getStatus() : "";
                updatePresence(item.getStatus(), status);
            }
        });
        return builder.create();
    }

    public Dialog getPresenceDialog() {
        // Load the custom view from xml
        LayoutInflater factory = LayoutInflater.from(mScreen);
        final View view = factory.inflate(R.layout.im_presence_dialog_view, null);

        final EditText textEdit = (EditText) view.findViewById(R.id.presence_text);
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        // Whether the text box starts editable depends on the current presence mode, before the
        // spinner fires its first selection.
        textEdit.setEnabled(IMUtils.isActiveStatus(mPresence.getPresence()));  // Set the initial state based on the presence
        ArrayList<IMUtils.StatusItem> items = IMUtils.getStatusItems(mScreen, mAccountNameId);
        spinner.setAdapter(IMUtils.getStatusAdapter(mScreen, items));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // The adapter's item id is treated as the presence code. Active modes make the
                // text editable, focus it, select its contents and show the keyboard; other modes
                // hide the keyboard and lock the field.
                if (IMUtils.isActiveStatus((int) id)) {
                    textEdit.setEnabled(true);
                    textEdit.setFocusableInTouchMode(true);
                    textEdit.setFocusable(true);
                    textEdit.requestFocus();
                    textEdit.selectAll();
                    Utility.showSoftKeyboard(textEdit, mScreen);
                } else {
                    closeSoftKeyboard(textEdit);
                    textEdit.setEnabled(false);
                    textEdit.setFocusableInTouchMode(false);
                    textEdit.setFocusable(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(mScreen).setTitle(R.string.custom_presence_dialog_title).setView(view).setCancelable(true)
                .setPositiveButton(R.string.presence_set_button_label, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        IMUtils.StatusItem status = (IMUtils.StatusItem) spinner.getSelectedItem();
                        String presenceText;
                        /*
                         *  When the text field is disabled for the selected presence,
                         *  the existing custom status is kept.
                         */
                        if (textEdit.isEnabled()) {
                            presenceText = textEdit.getText().toString();
                        } else {
                            // A locked field means the user's text is ignored and the stored
                            // custom status is resent, with "" when there is none.
                            presenceText = (mPresence.getStatus() != null ? mPresence.getStatus() : "");
                        }
                        updatePresence(status.getStatus(), presenceText);
                        closeSoftKeyboard(view);
                    }
                }).setNegativeButton(R.string.presence_cancel_button_label, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        closeSoftKeyboard(view);
                    }
                }).create();
        return dialog;
    }

    void updatePresence(int status, String statusText) {
        // -1 means "keep the current mode". For example, updatePresence(-1, "away") with a stored
        // mode of 2 sends mode 2 with text "away".
        if (status == -1 && mPresence != null) {
            status = mPresence.getPresence();
        }

        Presence presence = new PresenceImpl(status, statusText, false);
        // Without a service only an alert is shown; the stored presence stays as it was because
        // nothing was sent.
        if (mService == null) {
            Z7Logger.e(TAG, "Trying to call updatePresence() when mConn is null");
            mHandler.showServiceErrorAlert();
        } else {
            mService.sendPresenceUpdate(new PresenceImpl(status, statusText, false), null);
            // The local presence is replaced only after the update has been handed to the service.
            mPresence = presence;
        }
    }

    void postUpdatePresence(final int status, final String statusText) {
        // Posting defers the update to the view's message queue, so it runs on the UI thread after
        // pending work, and callers may invoke this from other threads.
        post(new Runnable() {
            public void run() {
                updatePresence(status, statusText);
            }
        });
    }

    /**
     * Shows a dialog telling that the invitation is still pending
     *
     * @param address the buddy name address
     */
    public void showInvitePendingDialog(String address) {
        String requestPendingTitle = getResources().getString(R.string.im_invite_pending_title);
        String messageFormat = getResources().getString(R.string.im_invite_pending_desc);
        // The address is turned into a display name before being put into the localized message
        // format.
        String pingId = AddressBookUtils.getDisplayNameFromPingId(address, getContext());
        String message = String.format(messageFormat, pingId);
        new AlertDialog.Builder(mScreen).setIcon(android.R.drawable.ic_dialog_alert).setTitle(requestPendingTitle)
                .setMessage(message).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    // The OK button has no action; the builder's default dismiss closes the
                    // dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    private void setSubscriberName(String friendAddress) {

        // Records the contact whose subscription request is pending, so the activity's dialog can
        // read it back through getSubscriberName.
        this.mFriendAddress = friendAddress;
    }

    public String getSubscriberName() {

        return this.mFriendAddress;
    }

    /**
     * The id passed in comes from the search dropdown row and is sent unchanged as the chat id.
     */
    private void startChatFromList(long chatId) {
        Intent chat = new Intent("com.selnorel.Z7.ACTION_IM_CHAT");
        chat.putExtra("chatId", chatId);
        mScreen.startActivity(chat);
    }

    void startChat(Cursor c) {

        if (c != null) {
            // Columns are looked up by name, so the cursor must contain _id and username or
            // getColumnIndexOrThrow throws.
            int columnContactId = c.getColumnIndexOrThrow("_id");
            int idname = c.getInt(columnContactId);
            Integer cId = new Integer(idname);
            String username = c.getString(c.getColumnIndexOrThrow("username"));
            Z7Logger.d(TAG, "startChat " + username + " id:" + idname);

            Intent chat = new Intent("com.selnorel.Z7.ACTION_IM_CHAT");
            // The int _id is widened to long because the chat intent carries chatId as a long
            // extra.
            chat.putExtra("chatId", new Long(cId.longValue()).longValue());
            mScreen.startActivity(chat);
        }
    }

    private final ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            final ExpandableListAdapter expAdapter = parent.getExpandableListAdapter();

            // The clicked child row is read through a cursor returned by the tree adapter, using
            // fixed positions: 4 and 5 are read as the from and to subscription states and 2 as
            // the user name.
            Cursor cursor = (Cursor) expAdapter.getChild(groupPosition, childPosition);
            if (cursor != null) {
                int fromSubscriptionStatus = cursor.getInt(4);
                int toSubscriptionStatus = cursor.getInt(5);
                String userName = cursor.getString(2);
                // 3 marks a pending subscription
                if (fromSubscriptionStatus == Z7IMConstants.Z7_SUBSCRIPTION_PENDNG) {

                    if (cursor.getString(2) != null)
                        setSubscriberName(cursor.getString(2));

                    // The activity is asked for dialog 27, and that dialog relies on the
                    // subscriber name stored just above.
                    mScreen.showDialog(27);

                } else if (toSubscriptionStatus == Z7IMConstants.Z7_SUBSCRIPTION_PENDNG) {
                    // If it's not a ping account, start chat
                    if (mAccountId != PingUICommons.getPingChatAccountId(getContext())) {
                        startChat(cursor);
                    }
                    // else show invite pending dialog
                    else {
                        showInvitePendingDialog(userName);
                    }
                } else {
                    startChat(cursor);
                }

            } else {
                // The RuntimeException is passed only so the log records a stack trace. Returning
                // false leaves the click unconsumed, while every branch that had a cursor returns
                // true.
                Z7Logger.w(TAG, "[ContactListView.OnChildClickListener.onChildClick] cursor null! groupPos=" + groupPosition + ", childPos=" +
                        childPosition, new RuntimeException());
                return false;
            }
            return true;
        }
    };

    public ExpandableListView getListView() {
        return mContactsList;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * A null presence leaves the header untouched.
     */
    void updatePresenceView(Presence presence, boolean isConnected) {
        if (presence != null) {
            int statusCode = presence.getPresence();

            // When disconnected, the header always shows offline regardless of the stored mode,
            // and both presence controls stop accepting taps.
            if (!isConnected) {
                statusCode = Z7IMConstants.Z7_PRESENCE_OFFLINE;
                mStatusIcon.setClickable(false);
                mPresenceView.setClickable(false);
            } else {
                mStatusIcon.setClickable(true);
                mPresenceView.setClickable(true);
            }

            String titleText;

            // Show custom status if there is any and we have a valid
            // connection
            if (statusCode != Z7IMConstants.Z7_PRESENCE_OFFLINE && !TextUtils.isEmpty(presence.getStatus())) {
                titleText = presence.getStatus();
            } else {
                int resId = IMUtils.getPresenceTextResource(statusCode);
                titleText = mScreen.getResources().getString(resId);
            }

            mTitleText.setText(titleText);

            // The icon is chosen from the same possibly forced code, so a disconnected header
            // shows the offline icon.
            int iconId = IMUtils.getPresenceIconResource(statusCode);
            mStatusIcon.setImageResource(iconId);
            mStatusIcon.invalidate();
        }
    }

    /*
     * Search logic
     */

    public void toggleSearch() {
    }

    private void closeSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mScreen.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token; HIDE_NOT_ALWAYS hides the keyboard unless the user
        // explicitly forced it open.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onPause() {
        // Keeps the keyboard from staying up over another screen after the activity pauses.
        closeSoftKeyboard(mSearchView);
    }

    public void onDestroy() {
        // Passing null takes the disconnect branch of setService.
        setService(null);
    }

    /**
     * The CursorAdapter that is used to display the contacts that
     * are to be filtered. This also lets us create a filtered cursor via
     * the {@link #runQueryOnBackgroundThread(CharSequence)} method.
     */
    private final class ContactListAdapter extends ResourceCursorAdapter implements Filterable {
        /**
         * Saved by runQueryOnBackgroundThread so that bindView can highlight the text that
         * produced the current rows.
         */
        private CharSequence mConstraint;
        private ContentResolver mContent;

        public ContactListAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
            mContent = context.getContentResolver();
        }

        /**
         * Null bytes give a null drawable; undecodable bytes give a null bitmap from
         * BitmapFactory.
         */
        Drawable decodeAvatar(byte[] avatar) {
            Drawable avatarIcon = null;
            if (avatar != null) {
                Bitmap b = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                avatarIcon = new BitmapDrawable(b);
            }

            return avatarIcon;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater Inflater = LayoutInflater.from(context);
            // Inflates without attaching, because the dropdown list adds the row itself.
            return Inflater.inflate(R.layout.im_contact_search_dropdown, parent, false);
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            // Indices follow PROJECTION: 0 username, 1 nickname, 2 mode, 3 status.
            String username = cursor.getString(0);
            String nickname = cursor.getString(1);
            nickname = (nickname != null ? nickname : "");
            String status = cursor.getString(3);
            int statusCode = cursor.getInt(2);

            // The name falls back to the username when the nickname is empty. The second line
            // falls back to the localized mode label when there is no custom status.
            final CharSequence displayName = TextUtils.isEmpty(nickname) ? username : nickname;
            final CharSequence dataLabel = TextUtils.isEmpty(status) ? getResources().getText(IMUtils.getPresenceTextResource(statusCode)) : status;

            TextView r = (TextView) row.findViewById(R.id.searchresulttext);
            r.setText(displayName, TextView.BufferType.SPANNABLE);
            TextView p = (TextView) row.findViewById(R.id.presence_text);
            p.setText(dataLabel);

            // Highlight every occurrence of the filter text in the nickname
            Spannable htmlSpannable = (Spannable) r.getText();
            int index = 0;
            int newIndex = 0;

            if (mConstraint != null) {
                while (index != -1) {
                    // Each search restarts just after the previous match, and each found range is
                    // made bold and black. For example, nickname "annabel" with constraint "an"
                    // styles 0..2, then searches from 2 and finds nothing. indexOf is
                    // case-sensitive, so only exact-case occurrences get styled.
                    index = nickname.indexOf(mConstraint.toString(), newIndex);
                    newIndex = index + mConstraint.length();

                    if (index >= 0) {
                        htmlSpannable.setSpan(new StyleSpan(Typeface.BOLD), index, newIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        htmlSpannable.setSpan(new ForegroundColorSpan(mScreen.getResources().getColor(android.R.color.black)), index, newIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        @Override
        public String convertToString(Cursor cursor) {
            // The nickname is the text the autocomplete writes into the field when a row is
            // chosen.
            return cursor.getString(1);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // A registered filter provider takes over completely, in which case mConstraint is not
            // updated.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }
            mConstraint = constraint;

            StringBuilder buffer = null;
            String[] args = null;
            if (constraint != null) {
                buffer = new StringBuilder();
                // sqlEscapeString quotes the pattern, so the text cannot end the SQL literal,
                // while % and _ typed by the user still act as LIKE wildcards.
                String str = DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%");
                buffer.append(" ( ");
                buffer.append("nickname");
                buffer.append(" LIKE ");
                buffer.append(str);
                buffer.append(" OR ");
                buffer.append("username");
                buffer.append(" LIKE ");
                buffer.append(str);
                buffer.append(" ) ");
                // add account where criteria
                buffer.append(" AND ");
                buffer.append("account");
                // For example, "bo" on account 3 gives " ( nickname LIKE '%bo%' OR username LIKE
                // '%bo%' )  AND account=3".
                buffer.append("=" + mAccountId); 
            }

            // A null constraint queries every contact with no account filter and no sort order;
            // otherwise the built selection is used with no separate arguments.
            return (buffer != null) ? mContent.query(Z7ImContent.Contacts.CONTENT_URI, PROJECTION, buffer.toString(), args, null) : mContent.query(
                    Z7ImContent.Contacts.CONTENT_URI, PROJECTION, null, null, null);
        }
    }
}
