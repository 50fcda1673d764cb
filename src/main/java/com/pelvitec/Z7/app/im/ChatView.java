/*
 * Shows one instant-messaging conversation as a LinearLayout: a header with avatar, presence and
 * account icons, the message history list, an input box with an emoticon picker, and panels for
 * subscription requests. bindChat loads the contact row into mCursor, gets the messaging service
 * for its account and calls updateChat, which reads the contact fields and then asks the service
 * for presence on mHandler's looper before choosing the view type, header and message query.
 * Messages arrive through QueryHandler into MessageAdapter, and later changes come through the two
 * connection listeners, which schedule delayed requeries on mHandler that may post
 * mUpdateChatCallback after the messages are requeried. The host activity must call onResume,
 * onPause and onDestroy; while paused, most callbacks only set mNeedRefresh, and onResume acts on
 * it.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.im.GatewayStatus;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.api.im.Presence;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.AlertHandler;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.im.Z7IMConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class ChatView extends LinearLayout {

    private static final String TAG = "ChatView";

    // Projection columns for the regular (non-invitation) chat view
    /* package */static final String[] CHAT_PROJECTION = { "_id", // 0
            "account", // 1
            "username", // 2
            "nickname", // 3
            "mode", // 4
            "status", // 5
            "fromSubscriptionStatus", // 6
            "last_unread_message", // 7
            "avatars_data", // 8
            "toSubscriptionStatus", // 9
    };

    /* package */static final int CONTACT_ID_COLUMN = 0;

    /* package */static final int ACCOUNT_COLUMN = 1;

    /* package */static final int USERNAME_COLUMN = 2;

    /* package */static final int NICKNAME_COLUMN = 3;

    /* package */static final int PRESENCE_STATUS_COLUMN = 4;

    /* package */static final int PRESENCE_STATUS_TEXT_COLUMN = 5;

    /* package */static final int FROM_SUBSCRIPTION_STATUS_COLUMN = 6;

    /* package */static final int TO_SUBSCRIPTION_STATUS_COLUMN = 9;

    /* package */static final int LAST_UNREAD_MESSAGE_COLUMN = 7;

    /* package */static final int AVATAR_COLUMN = 8;

    // Query parameters for the invitation view
    /* package */static final String[] INVITATION_PROJECT = { "_id", // 0
            "sender", // 1
    };

    /* package */static final int INVITATION_ID_COLUMN = 0;

    /* package */static final int INVITATION_SENDER_COLUMN = 1;

    // UI
    /* package */Activity mScreen;
    /* package */ClientApplication mApp;
    /* package */Context mContext;

    /**
     * Made visible and filled only when updateChat finds a decoded avatar; otherwise it keeps its
     * layout state.
     */
    private ImageView mAvatarIcon;

    private ImageView mStatusIcon;

    private ImageView mAccountIcon;

    private TextView mTitle;

    private TextView mTitleText;

    private TextView mTitleMyAccount;

    /* package */ListView mHistory;

    /* package */EditText mEdtInput;

    private Button mSendButton;

    /* package */Cursor mCursor;

    private Markup mMarkup;

    private ImageButton mSmileyButton;

    private AlertDialog mSmileyDialog;

    private View mStatusWarningView;

    private TextView mWarningText;

    /* package */AlertHandler mHandler;

    /**
     * Row id of the contact currently bound; updateChat compares the value before and after
     * updateContactInfo to decide whether to reload the message history.
     */
    private long mChatId;

    /* package */Drawable mAvatar;

    /**
     * Presence code read from the contact cursor's "mode" column; it selects the header icon and
     * text and decides whether updateWarningView shows the contact-offline warning.
     */
    private int mPresenceStatus;

    private String mPresenceStatusText;

    /**
     * Compared with Z7_SUBSCRIPTION_BLOCKED by setTitle, setStatusIcon and setViewTypeByPresence,
     * so a blocked contact gets the blocked title, the busy icon and a disabled input.
     */
    private int mFromSubscriptionStatus;

    /* package */String mUserName;

    /* package */String mNickName;

    /* package */String mAccountName;

    /**
     * Set by bindChat or bindSubscription; it builds the messages URI and filters roster and
     * contact callbacks to this account.
     */
    int mAccountId;

    /**
     * Own user name on this account, found in updateContactInfo and shown under the title only
     * when mShowAccountUserName is true.
     */
    String mAccountUserName;

    /**
     * True only when another IM account has the same provider name as this one, so the header
     * tells the user which own account the chat belongs to.
     */
    boolean mShowAccountUserName;

    /* package */long mInvitationId;

    /**
     * Flipped by toggleSelection; while true, outgoing rows bind their checked state and a row
     * click no longer opens the link chooser.
     */
    private boolean mIsSelectedEnabled = false;

    /**
     * Created on the first startQuery and reused so that a pending query with QUERY_TOKEN can be
     * cancelled before a new one starts.
     */
    private QueryHandler mQueryHandler;

    /**
     * Registered with the application on every onResume and removed only in onDestroy, so it also
     * receives callbacks while the view is paused.
     */
    MyConnectionListener mListener;

    /**
     * Registered in onResume and removed in onPause, so it acts only while the chat is in front.
     */
    MyOnTopConnectionListener mOnTopListener;

    /**
     * Messaging service for mAccountId, obtained in bindChat or bindSubscription; it stays null
     * before either runs, which sendMessage and updateWarningView check for.
     */
    private InstantMessagingService mChatSession;

    /**
     * Starts as true, is set from the account state in bindChat and is updated by connection
     * callbacks; when false, the header shows offline and the view switches to the blocked type.
     */
    private boolean mIsConnected = true;

    /**
     * Created lazily by getMessageAdapter without a cursor; the cursor arrives later from
     * QueryHandler.
     */
    private MessageAdapter mMessageAdapter;

    /**
     * Holds one of the VIEW_TYPE constants and is written only by setViewType; onResume reloads
     * messages only for the chat and blocked types.
     */
    private int mViewType;

    /**
     * Whether in paused state now.
     */
    private boolean mIsPaused = false;

    /**
     * whether ChatView need query the data base when onResume() is called.
     */
    private boolean mNeedRefresh = false;

    /**
     * At most one pending requery runnable. Its continuation is fixed when it is created, so later
     * scheduleRequery calls only repost the same object and keep that first continuation until
     * cancelRequery clears the field.
     */
    private RequeryCallback mRequeryCallback = null;

    /**
     * Backs the emoticon grid in showSmileyDialog; its arrays are rebuilt each time
     * updateContactInfo runs.
     */
    private EmoAdapter mEmoAdapter;

    // Which View to show ?
    private static final int VIEW_TYPE_CHAT = 1;

    private static final int VIEW_TYPE_INVITATION = 2;

    private static final int VIEW_TYPE_SUBSCRIPTION = 3;

    /**
     * Used for an offline presence, a blocked subscription or a lost connection; it only disables
     * the input controls and detaches the history adapter.
     */
    private static final int VIEW_TYPE_BLOCKED = 4;

    static final int MIN_MSG_LENGTH = 5;

    /**
     * Size of an emoticon grid cell in density-independent units; getScaledPixels turns it into
     * pixels, e.g. 53 at density 1.5 gives 79 px.
     */
    static final int SMILEY_SIZE_BASE = 53;

    static final int SMILEY_PADDING = 10;

    static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    static final StyleSpan STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);

    /**
     * Identifies the message-history query, so startQuery can cancel a previous one that has not
     * finished.
     */
    private static final int QUERY_TOKEN = 10;

    /**
     * One minute in milliseconds; bindView uses it as the delay for periodic requeries when time
     * stamps are hidden.
     */
    private static final long SHOW_TIME_STAMP_INTERVAL = 60 * 1000;

    /* package */static final void log(String msg) {
        Z7Logger.d("Z7", "<ChatView> " + msg);
    }

    public ChatView(Context context, AttributeSet attrs) {

        // The context is cast to Activity, so this view must be inflated from an Activity or
        // construction throws ClassCastException.
        super(context, attrs);

        mContext = context;
        mScreen = (Activity) context;

        mApp = (ClientApplication) mScreen.getApplication();

        // Both listeners and every scheduled requery use this handler, so the callbacks and
        // requeries share its message queue.
        mHandler = new AlertHandler(mScreen);

        mListener = new MyConnectionListener(mHandler);

        mOnTopListener = new MyOnTopConnectionListener(mHandler);

        mEmoAdapter = new EmoAdapter();

    }

    void registerListener() {
        // update Z7ConnectionListener
        mApp.registerListener(mListener);
    }

    void unregisterListener() {
        // update Z7ConnectionListener
        mApp.unregisterListener(mListener);
    }

    @Override
    protected void onFinishInflate() {

        // All these ids must exist in the inflated layout; a missing one leaves a null field and
        // the listener setup below fails.
        mAvatarIcon = (ImageView) findViewById(R.id.avatar);
        mStatusIcon = (ImageView) findViewById(R.id.statusIcon);
        mAccountIcon = (ImageView) findViewById(R.id.accountIcon);

        mTitle = (TextView) findViewById(R.id.title);
        mTitleText = (TextView) findViewById(R.id.titleText);
        mTitleMyAccount = (TextView) findViewById(R.id.titleMyAccount);

        mHistory = (ListView) findViewById(R.id.history);
        mEdtInput = (EditText) findViewById(R.id.edtInput);
        mSendButton = (Button) findViewById(R.id.btnSend);

        mHistory.setOnItemClickListener(mOnItemClickListener);
        mHistory.setFooterDividersEnabled(false);
        mHistory.setHeaderDividersEnabled(false);
        mHistory.setDividerHeight(0);
        mHistory.setDivider(null);
        // Normal transcript mode scrolls to the newest row on data changes only when the list is
        // already at the bottom, so reading older messages is not interrupted.
        mHistory.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        mSmileyButton = (ImageButton) findViewById(R.id.smiley_button);
        mSmileyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog id is the button's view id; showSmileyDialog dismisses with the same
                // id, so the host activity must create the dialog under it.
                mScreen.showDialog(R.id.smiley_button);
            }
        });

        mStatusWarningView = findViewById(R.id.warning);
        mWarningText = (TextView) findViewById(R.id.warningText);

        Button b = (Button) findViewById(R.id.btnApproveSubscription);
        Button btnDecline = (Button) findViewById(R.id.btnDeclineSubscription);

        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                approveSubscription();
            }
        });
        btnDecline.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                declineSubscription();
            }
        });

        mEdtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Keeps the send button's enabled state in step with every edit, including
                // programmatic setText calls.
                setSendButtonStatus();
            }
        });
        mEdtInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down events are handled; key-up and any unhandled key return false so
                // the EditText still processes them normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        // When the input is a single emoticon on one line and the caret is past
                        // its first character, one delete clears the whole code, e.g. ":-)" with
                        // the caret at 3 is removed at once instead of leaving ":-".
                        int lines = mEdtInput.getLineCount();
                        int cursorStart = mEdtInput.getSelectionStart();
                        if (isOnlyEmoticon() && lines == 1 && cursorStart > 1) {
                            mEdtInput.setText("");
                        }
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        // Alt+Enter, or Enter after a lone emoticon, inserts a newline and
                        // consumes the key; a plain Enter falls through to the default EditText
                        // handling.
                        if (event.isAltPressed() || isOnlyEmoticon()) {
                            insertSpecial("\n");
                            return true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        sendMessage();
                        return true;

                    default:
                        break;
                    }
                }

                return false;
            }
        });
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    /**
     * A lone emoticon requires at least one ImageSpan in the text and a trimmed text of at most
     * five characters that exactly equals a key of Markup.mIconsMap; text that is not converted to
     * an image never counts.
     */
    private boolean isOnlyEmoticon() {
        int spancount = mEdtInput.getText()
                .getSpans(0, mEdtInput.getText().length(), ImageSpan.class).length;

        String trimmedMsg = mEdtInput.getText().toString().trim();
        boolean onlyEmoticon = false;
        if (trimmedMsg.length() <= 5 && spancount > 0) {
            onlyEmoticon = isEmoticon(trimmedMsg);
        }
        return onlyEmoticon;
    }

    public void onResume() {

        // Only chat and blocked views have a contact cursor and message history; a subscription
        // view bound without bindChat would have mCursor null here.
        if (mViewType == VIEW_TYPE_CHAT || mViewType == VIEW_TYPE_BLOCKED) {
            Cursor cursor = getMessageCursor();
            // No message cursor yet means the first query never completed, so it is started again;
            // otherwise the existing cursor is refreshed, deferred if the list is flinging.
            if (cursor == null) {
                startQuery();
            } else {
                requeryCursor();
            }
            // The contact row is requeried as well so presence and names are current; a failure is
            // only logged.
            boolean requeried = mCursor.requery();
            boolean movedToFirst = mCursor.moveToFirst();
            if (!requeried || !movedToFirst) {
                Z7Logger.d(TAG, "onResume(): Failed to requery chat " + mChatId);
            }
        }

        if (mEdtInput.isEnabled()) {
            final InputMethodManager imm = (InputMethodManager) mScreen
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is requested after a half-second delay on a new Handler, once the
            // window has its focus after resume.
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Make sure software input method activated
                    imm.showSoftInput(mEdtInput, 0);

                    // Screen rotation causes cursor jumping to the beginning of
                    // the input text, need to fix the cursor position here.
                    int cursorStart = mEdtInput.getSelectionStart();
                    // Resetting the text to itself and then restoring the saved caret puts the
                    // caret back where it was; the position is read first because setText moves
                    // it.
                    mEdtInput.setText(mEdtInput.getText());
                    mEdtInput.setSelection(cursorStart);
                    setSendButtonStatus();

                }
            };

            // do request with a small delay.
            h.postDelayed(r, 500);
        }

        mIsPaused = false;
        // Set by MyConnectionListener for callbacks that arrived while paused; the deferred update
        // is done once here and the flag is cleared first.
        if (mNeedRefresh) {
            mNeedRefresh = false;

            scheduleRequery(100, mUpdateChatCallback);
            try {
                // Any exception is logged so that the listener registration below still happens.
                mChatSession.getBuddy(mUserName).resetUnreadMessageCount();
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, e.getMessage(), e);
                }
            }
        }

        // update Z7ConnectionListener
        registerListener();

        // update MyOnTopConnectionListener
        mApp.registerListener(mOnTopListener);
    }

    /**
     * Deactivates rather than closes the message cursor so onResume can requery it, and cancels
     * any pending requery so nothing updates the view while it is hidden.
     */
    public void onPause() {
        Cursor cursor = getMessageCursor();
        if (cursor != null) {
            cursor.deactivate();
        }
        cancelRequery();

        closeSoftKeyboard();

        // From here MyConnectionListener defers updates by setting mNeedRefresh instead of
        // refreshing.
        mIsPaused = true;

        mApp.unregisterListener(mOnTopListener);
    }

    /**
     * Only the message cursor is closed here; mCursor comes from managedQuery and is left to the
     * activity.
     */
    public void onDestroy() {
        Cursor cursor = getMessageCursor();
        if (cursor != null) {
            cursor.close();
        }
        unregisterListener();
    }

    private void closeSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) mApp
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager
                .hideSoftInputFromWindow(mEdtInput.getWindowToken(), 0);
    }

    /**
     * Runs updateChat only when the contact cursor is open, requeries successfully and still has a
     * row; otherwise the header is left unchanged.
     */
    private Runnable mUpdateChatCallback = new Runnable() {
        @Override
        public void run() {
            if (mCursor != null && mCursor.requery() && mCursor.moveToFirst()) {
                Z7Logger.v(TAG, "updateChat callback");
                updateChat();
            }
        }
    };

    /**
     * Update view by chat contact. This method could be called when:
     * <ul>
     * <li>init view
     * <li>Chat contact presence updated.
     * </ul>
     * 
     */
    private void updateChat() {
        // Keep the current chat ID so the callback can tell whether
        // updateContactInfo() switched to a different chat.
        final long oldChatId = mChatId;

        // Load presence, status text, nickname, etc. from mCursor.
        updateContactInfo();

        // Presence is fetched asynchronously and the result is delivered on mHandler's looper, so
        // the view type, icons and title change only after this reply arrives.
        mChatSession.getPresence(new InHandlerServiceCallback<Presence>(mHandler
                .getLooper(), new ServiceCallback<Presence>() {

            @Override
            public void onComplete(Presence result) {

                // The activity may have finished, or the contact cursor been closed, between the
                // request and the reply; in that case nothing is touched.
                if (isViewFinished()) {
                    return;
                }

                // Runs first because it enables or disables the input and attaches or detaches the
                // history adapter, which the steps below rely on.
                setViewTypeByPresence(result.getPresence());

                setStatusIcon();

                setAccountIcon();

                setTitle();

                // Set up the avatar
                if (mAvatar != null) {
                    mAvatarIcon.setVisibility(View.VISIBLE);
                    mAvatarIcon.setImageDrawable(mAvatar);
                }

                // Show messages
                getMessageAdapter();

                // On the first bind mChatId is still 0, so any real row id differs and the history
                // is loaded; e.g. binding contact 42 gives old 0 and new 42, while a later
                // presence update for 42 leaves the history alone.
                if (mChatId != oldChatId) {
                    // Reload messages
                    mMessageAdapter.changeCursor(null);
                    startQuery();

                    mEdtInput.setText("");
                }

                setSendButtonStatus();
            }
        }));
    }

    /**
     * Requires mCursor to be positioned on a contact row, which bindChat and mUpdateChatCallback
     * ensure with moveToFirst.
     */
    private void updateContactInfo() {

        // First read chat attributes

        mChatId = mCursor.getLong(CONTACT_ID_COLUMN);
        mAccountId = mCursor.getInt(ACCOUNT_COLUMN);

        mAccountName = ClientAccountManager.getAccountAdapter(mAccountId,
                getContext()).getIspName();

        mShowAccountUserName = false;

        mFromSubscriptionStatus = mCursor.getInt(FROM_SUBSCRIPTION_STATUS_COLUMN);

        // Scans the IM accounts: the row for this account gives the own user name, and any other
        // account with the same provider name turns on the account line in the header, e.g. two
        // accounts of one provider both show it.
        Cursor cur = mApp.getContentResolver().query(
                Z7Content.Accounts.CONTENT_URI,
                new String[] { "account_id", "user_name", "name_id" },
                IMShared.IM_ACCOUNTS_WHERE,
                null, null);
        try {
            while (cur.moveToNext()) {
                long accountId = cur.getLong(0);
                if (accountId == mAccountId) {
                    mAccountUserName = cur
                            .getString(1);
                } else {
                    String name = cur
                            .getString(2);
                    if (name.equals(mAccountName)) {
                        mShowAccountUserName = true;
                    }
                }
            }
        } finally {
            // The accounts cursor is closed in finally so an exception while reading does not
            // leave it open.
            if (cur != null) {
                cur.close();
            }
        }

        // Created only once, with the account name of the first bind; later binds to other
        // contacts reuse the same Markup.
        if (mMarkup == null) {
            mMarkup = new Markup(mScreen, mContext.getResources(), mAccountName);
        }

        // Rebuilds the emoticon picker from Markup.mIconsMap, which therefore has to be filled
        // before this runs.
        mEmoAdapter.setAccountEmoticons(mAccountName);

        // Second, read mUserName like attributes

        mPresenceStatus = mCursor.getInt(PRESENCE_STATUS_COLUMN);

        mPresenceStatusText = mCursor.getString(PRESENCE_STATUS_TEXT_COLUMN);

        mUserName = mCursor.getString(USERNAME_COLUMN);

        mNickName = mCursor.getString(NICKNAME_COLUMN);

        // A missing or undecodable blob yields null, which updateChat treats as no avatar.
        mAvatar = decodeAvatar(mCursor.getBlob(AVATAR_COLUMN));

    }

    /* package */Drawable decodeAvatar(byte[] rawData) {
        // Returns null when there is no blob or BitmapFactory cannot decode it, so callers must
        // handle a null drawable.
        Drawable avatarDrawable = null;

        if (rawData != null) {
            Bitmap avatar = BitmapFactory.decodeByteArray(rawData, 0,
                    rawData.length);
            if (avatar != null) {
                avatarDrawable = new BitmapDrawable(avatar);
            }
        }
        return avatarDrawable;
    }

    /**
     * This method could be called when:
     * <ul>
     * <li>init view
     * <li>roster changed
     * </ul>
     */
    private void setTitle() {
        // The nickname is always shown; the own account line is shown or hidden here on every call
        // so a rebind does not keep a stale value.
        mTitle.setText(mNickName);
        if (mShowAccountUserName) {
            mTitleMyAccount.setVisibility(View.VISIBLE);
            mTitleMyAccount.setText(mAccountUserName);
        } else {
            mTitleMyAccount.setVisibility(View.GONE);
        }

        // While disconnected, the offline text replaces any contact status, whatever the contact's
        // own presence.
        if (mIsConnected) {
            // Check contact's "From" subscription before updating presence
            // because presence settings should only be shown for contacts with
            // an accepted subscription.
            boolean isBlocked = false;
            if (mFromSubscriptionStatus == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED) {
                isBlocked = true;
            }
            if (isBlocked) {
                mTitleText.setText(R.string.presence_blocked);
            } else {
                // update title text area
                if (TextUtils.isEmpty(mPresenceStatusText)) {
                    mTitleText
                            .setText(getResources().getText(
                                    IMUtils
                                            .getPresenceTextResource(mPresenceStatus)));
                } else {
                    mTitleText.setText(mPresenceStatusText);
                    mTitleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    // A repeat limit of -1 scrolls forever, and setSelected(true) is needed for
                    // the marquee to run without focus.
                    mTitleText.setMarqueeRepeatLimit(-1);
                    mTitleText.setSelected(true);
                }
            }
        } else {
            mTitleText.setText(getResources().getText(
                    IMUtils.getPresenceTextResource(Z7IMConstants.Z7_PRESENCE_OFFLINE)));
        }
    }

    /**
     * Follows the same order as setTitle: a lost connection gives the offline icon, a blocked
     * contact the busy icon, and otherwise the icon for the presence code.
     */
    private void setStatusIcon() {
        mStatusIcon.setVisibility(View.VISIBLE);
        int presenceResId = 0;
        if (mIsConnected) {
            // Check contact's "From" subscription before updating presence
            // because presence settings should only be shown for contacts with
            // an accepted subscription.
            boolean isBlocked = false;
            if (mFromSubscriptionStatus == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED) {
                isBlocked = true;
            }
            if (isBlocked) {
                presenceResId = android.R.drawable.presence_busy;
            } else {
                presenceResId = IMUtils.getPresenceIconResource(mPresenceStatus);
            }
        } else {
            presenceResId = IMUtils.getPresenceIconResource(Z7IMConstants.Z7_PRESENCE_OFFLINE);
        }

        mStatusIcon.setImageResource(presenceResId);
    }

    /**
     * The icon resource depends only on mAccountId.
     */
    private void setAccountIcon() {
        mAccountIcon.setVisibility(View.VISIBLE);
        int imgResourceId = Utility.getAccountImageResource(mContext,
                mAccountId);
        mAccountIcon.setImageResource(imgResourceId);
    }

    /**
     * Entry point for a normal chat: loads the contact row and, if there is none, logs and
     * finishes the activity instead of showing an empty chat.
     */
    public void bindChat(long chatId) {
        Uri contactUri = ContentUris.withAppendedId(Z7ImContent.Contacts.CONTENT_URI,
                chatId);

        mCursor = mScreen.managedQuery(contactUri, CHAT_PROJECTION, null, null,
                null);

        if (mCursor != null && mCursor.moveToFirst()) {
            mAccountId = mCursor.getInt(ACCOUNT_COLUMN);

            // Obtain initial network status.
            try {
                // Any exception while reading the account state is treated as connected, so the
                // view stays usable and a later connection callback corrects it.
                mIsConnected = Utility.isAccountConnectionEstablish(mContext,
                        mAccountId);
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, TAG,
                            "Could not obtain network status", e);
                }

                // Make a guess, connection should be alive.
                mIsConnected = true;
            }

            // The service must be set before updateChat, which calls getPresence on it.
            mChatSession = mApp.getApiResolver(mScreen)
                    .getInstantMessagingService(mAccountId);

            // mUserName is set inside updateChat before it returns, so the unread reset below uses
            // this contact; the rest of the header is finished later in the presence callback.
            updateChat();

            // update mUnreadCount. update Database first, then update UI.
            mChatSession.getBuddy(mUserName).resetUnreadMessageCount();
        } else {
            log("Failed to query chat: " + chatId);
            mScreen.finish();
        }
    }

    /**
     * Entry point for a pending friend request: no contact row is queried, and the view shows only
     * the approve and decline panel with the sender's address.
     */
    public void bindSubscription(int accountId, String from) {

        mChatSession = mApp.getApiResolver(mScreen)
                .getInstantMessagingService(accountId);
        mAccountId = accountId;
        mUserName = from;

        setViewType(VIEW_TYPE_SUBSCRIPTION);

        TextView textView = (TextView) this.findViewById(R.id.txtSubscription);

        String displayableAddr = from;

        textView.setText(mContext.getString(R.string.subscription_prompt,
                displayableAddr));
        mTitle.setText(mContext.getString(R.string.chat_with, displayableAddr));

        // update mUnreadCount. update Database first, then update UI.
        mChatSession.getBuddy(from).resetUnreadMessageCount();
    }

    /* package */void approveSubscription() {
        // Each answer is sent without a callback and the screen is closed at once, so no result of
        // the request is shown here.
        Z7Logger.v(TAG, "approveSubsription()");
        mChatSession.getBuddy(mUserName).acceptFriendRequest(null);
        mScreen.finish();
    }

    /* package */void declineSubscription() {
        Z7Logger.v(TAG, "declineSubscription()");
        mChatSession.getBuddy(mUserName).declineFriendRequest(null);
        mScreen.finish();
    }

    /**
     * Chat hides both request panels and enables input; invitation and subscription show their
     * panel and focus its button; blocked only disables input and leaves the panels as they were.
     */
    private void setViewType(int viewType) {

        mViewType = viewType;

        if (mViewType == VIEW_TYPE_CHAT) {
            findViewById(R.id.invitationPanel).setVisibility(View.GONE);
            findViewById(R.id.subscription).setVisibility(View.GONE);

            setChatViewEnabled(true);
        } else if (mViewType == VIEW_TYPE_INVITATION) {
            setChatViewEnabled(false);

            findViewById(R.id.invitationPanel).setVisibility(View.VISIBLE);

            // Workaround: Focus defaults to the EditText otherwise.
            findViewById(R.id.btnAccept).requestFocus();
        } else if (mViewType == VIEW_TYPE_SUBSCRIPTION) {
            setChatViewEnabled(false);
            findViewById(R.id.subscription).setVisibility(View.VISIBLE);

            findViewById(R.id.btnApproveSubscription).requestFocus();
        } else if (mViewType == VIEW_TYPE_BLOCKED) {
            setChatViewEnabled(false);
        }
    }

    /**
     * Null until the first call, so the first setChatViewEnabled always applies; later calls with
     * the same value do nothing and leave the adapter and focus as they are.
     */
    private Boolean mEnabled = null;

    private void setChatViewEnabled(boolean enable) {
        if (mEnabled == null || enable != mEnabled.booleanValue()) {
            mEnabled = enable;
            mEdtInput.setEnabled(enable);
            mEdtInput.setFocusableInTouchMode(enable);
            mEdtInput.setFocusable(enable);
            mSendButton.setEnabled(enable);
            mSmileyButton.setEnabled(enable);

            if (enable) {
                mEdtInput.requestFocus();
                mEdtInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                // Disabling detaches the history adapter, so the list shows no rows in the blocked
                // and request views; enabling attaches it again.
                mHistory.setAdapter(getMessageAdapter());
            } else {
                mHistory.setAdapter(null);
            }
        }
    }

    /**
     * Cancels any running history query before starting the next, so only the latest result
     * reaches onQueryComplete; the URI depends on mAccountId and mUserName, which must be set
     * first.
     */
    private void startQuery() {
        if (mQueryHandler == null) {
            mQueryHandler = new QueryHandler(mContext);
        } else {
            mQueryHandler.cancelOperation(QUERY_TOKEN);
        }

        Uri uri = Z7ImContent.Messages.getContentUriByContact(mAccountId,
                mUserName);

        mQueryHandler.startQuery(QUERY_TOKEN, null, uri, null, null, null, null);
    }

    /**
     * Debounces requeries on mHandler: each call removes the pending run and posts it again, e.g.
     * two incoming messages 50 ms apart with a 100 ms delay lead to one requery 100 ms after the
     * second.
     */
    void scheduleRequery(long delay, Runnable continuation) {
        if (mRequeryCallback == null) {
            mRequeryCallback = new RequeryCallback(continuation);
        } else {
            mHandler.removeCallbacks(mRequeryCallback);
        }

        log("scheduleRequery");
        mHandler.postDelayed(mRequeryCallback, delay);
    }

    void scheduleRequery(long delay) {
        scheduleRequery(delay, null);
    }

    /**
     * Also clears the field, so the next scheduleRequery creates a new runnable with the
     * continuation it is given.
     */
    void cancelRequery() {
        if (mRequeryCallback != null) {
            if (Log.isLoggable("Z7", Log.DEBUG)) {
                log("cancelRequery");
            }
            mHandler.removeCallbacks(mRequeryCallback);
            mRequeryCallback = null;
        }
    }

    /**
     * A fling defers the requery through a flag that onScrollStateChanged checks when the fling
     * ends; without a cursor nothing is done.
     */
    private void requeryCursor() {
        if (getMessageAdapter().isScrolling()) {
            mMessageAdapter.setNeedRequeryCursor(true);
        } else {
            Cursor c = getMessageCursor();
            if (c != null) {
                c.requery();
            }
        }
    }

    /**
     * Creating the adapter also attaches it to the list; an adapter that already exists is
     * returned without re-attaching.
     */
    private MessageAdapter getMessageAdapter() {
        if (mMessageAdapter == null) {
            mMessageAdapter = new MessageAdapter(mScreen, null);
            mHistory.setAdapter(mMessageAdapter);
        }

        return mMessageAdapter;
    }

    private Cursor getMessageCursor() {
        return getMessageAdapter().getCursor();
    }

    // Smiley button -------------------------------------------------

    public void insertSpecial(String s) {
        // Replaces the current selection with s after emoticon conversion, re-applies markup to
        // the whole text and puts the caret after the insert; e.g. "hi there" with the caret at 2
        // and ":) " gives "hi:)  there" with the caret at 2 plus the length of the inserted text.
        // mMarkup must already exist, which needs a prior bindChat.
        int cursorStart = mEdtInput.getSelectionStart();
        int cursorEnd = mEdtInput.getSelectionEnd();

        String orig = mEdtInput.getText().toString();

        CharSequence addText = mMarkup.applyEmoticons(s);

        StringBuffer newText = new StringBuffer(orig.substring(0, cursorStart));
        newText.append(addText).append(orig.substring(cursorEnd));

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(mMarkup.markup(newText));
        mEdtInput.setText(ssBuilder);

        mEdtInput.setSelection(addText.length() + cursorStart);
        setSendButtonStatus();
    }

    /**
     * Ends the chat with the contact and closes the screen.
     */
    public void closeChatSession() {
        // Tells the service the chat has ended before closing the screen.
        mChatSession.getBuddy(mUserName).endChat();
        mScreen.finish();
    }

    /**
     * Confirming blocks the contact without a callback; the view is updated only if a later
     * contact or roster callback reports the change.
     */
    public Dialog getBlockContactDialog() {
        return new AlertDialog.Builder(mContext).setIcon(
                android.R.drawable.ic_dialog_alert).setTitle(
                R.string.im_block_contact).setMessage(
                (getResources().getString(R.string.im_block_contact_confirm,
                        mNickName))).setPositiveButton(R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mChatSession.getBuddy(mUserName).block(null);
                    }
                }).setNegativeButton(R.string.button_no, null).create();
    }

    public int getAccountId() {
        return mAccountId;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Text made only of whitespace is not sent, but other text is sent untrimmed; with no session
     * only the landscape keyboard is closed and the text stays.
     */
    private void sendMessage() {
        String txt = mEdtInput.getText().toString();

        if (!TextUtils.isEmpty(txt.trim()))
            if (mChatSession == null) {
                closeKeyboard();
            } else {
                mChatSession.getBuddy(mUserName).sendMessage(txt);
                mEdtInput.setText("");
                mEdtInput.requestFocus();
                setSendButtonStatus();
                // Scrolls to the last existing row; the sent message itself appears only when a
                // later requery brings it in.
                mHistory.setSelection(mHistory.getCount() - 1);
                closeKeyboard();
            }
    }

    /**
     * The keyboard is hidden only in landscape, where it would cover most of the history; in
     * portrait it stays open for the next message.
     */
    private void closeKeyboard() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            closeSoftKeyboard();
        }
    }

    /**
     * Without a session the disconnected warning is shown; otherwise the gateway status is fetched
     * asynchronously and UNKNOWN counts as online.
     */
    void updateWarningView() {
        if (mChatSession == null) {
            updateWarningView(false);
        } else {
            mChatSession
                    .getGatewayStatus(new ServiceCallback<GatewayStatus>() {
                        @Override
                        public void onComplete(GatewayStatus gatewayStatus) {

                            // The reply may come after the activity finished or the contact cursor
                            // closed, in which case the warning is not touched.
                            if (isViewFinished()) {
                                // view has been closed, quit
                                return;
                            }

                            boolean isOnline = gatewayStatus == GatewayStatus.ONLINE
                                    || gatewayStatus == GatewayStatus.UNKNOWN;
                            Z7Logger.v(TAG, "GatewayStatus is "
                                    + gatewayStatus);
                            updateWarningView(isOnline);
                        }
                    });
        }
    }

    /**
     * Online with an offline contact shows the contact-offline warning, offline shows the
     * disconnected warning, and otherwise the bar is hidden.
     */
    private void updateWarningView(boolean isOnline) {

        String warnMessage = null;
        int visibility = View.GONE;

        if (isOnline) {
            // 7: contact is offline
            if (mPresenceStatus == Z7IMConstants.Z7_PRESENCE_OFFLINE) {
                visibility = View.VISIBLE;
                warnMessage = mContext.getString(
                        R.string.contact_offline_warning, mNickName);
            }
        } else {
            visibility = View.VISIBLE;
            warnMessage = mContext.getString(R.string.disconnected_warning);
        }

        mStatusWarningView.setVisibility(visibility);
        // The text is set only when the bar is shown, so a hidden bar keeps its last message.
        if (visibility == View.VISIBLE) {
            mWarningText.setText(warnMessage);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key, touch and trackball event passes through userActionDetected before normal
        // dispatch; the hook currently does nothing.
        userActionDetected();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        userActionDetected();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        userActionDetected();
        return super.dispatchTrackballEvent(event);
    }

    private void userActionDetected() {
    }

    /**
     * Message layout spacing in density-independent units, turned into pixels by getScaledPixels.
     */
    private static final int INCOMING_MSG_AREA_RIGHT_PADDING = 17;

    private static final int OUTGOING_MSG_AREA_LEFT_PADDING = 12;

    private static final int MSG_RIGHT_PADDING = 5;

    private static final int MSG_LEFT_PADDING = 10;

    private static final int MSG_AREA_RIGHT_PADDING = 6;

    /**
     * Converts density-independent units to pixels by the display density and truncates, e.g. 17
     * at density 1.5 gives 25.
     */
    private int getScaledPixels(int pixels) {
        Display display = ((WindowManager) mScreen
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return (int) (pixels * metrics.density);
    }

    /**
     * Lays out each message row by type: incoming rows get a right margin, outgoing rows left and
     * right margins, and other rows a divider background.
     */
    private class ChatBackgroundMaker {
        private final Drawable mDivider;

        public ChatBackgroundMaker(Context context) {
            Resources r = context.getResources();
            mDivider = r.getDrawable(R.drawable.text_divider_horizontal);
        }

        public void setBackground(MessageView msg, String nickName,
                int messageType) {
            View msgText = msg.findViewById(R.id.message);

            // to make the background drawable cover the message TextView we
            // have to stretch msgText View till the right border of
            // it's parent container(FrameLayout). To do so we just need apply
            // correct margins to the View which is in fact parent container
            // size of which depends on the length of the text set to TextView.
            RelativeLayout msgArea = (RelativeLayout) msg
                    .findViewById(R.id.message_container);
            // The container's margins set how far the bubble extends, so these params must be a
            // LinearLayout's params, as the message item layout provides.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) msgArea
                    .getLayoutParams();

            switch (messageType) {

            // Type 1 is incoming and types 0 and 8 are outgoing; every other type falls to the
            // system-message branch.
            case 1: // incoming
                lp.setMargins(0, 0, getScaledPixels(INCOMING_MSG_AREA_RIGHT_PADDING),
                        0);
                break;
            case 0: // outgoing
            case 8: // outgoing
                lp.setMargins(getScaledPixels(OUTGOING_MSG_AREA_LEFT_PADDING), 0,
                        getScaledPixels(MSG_AREA_RIGHT_PADDING), 0);
                break;
            default:
                // system message
                msgText.setBackgroundDrawable(mDivider);
            }
            // The same inner padding applies to all message types.
            msgText.setPadding(getScaledPixels(MSG_LEFT_PADDING), 0, getScaledPixels(MSG_RIGHT_PADDING),
                    0);

            msgArea.setLayoutParams(lp);
        }
    }

    /**
     * Adapter of CursorView
     */
    private class MessageAdapter extends CursorAdapter implements
            AbsListView.OnScrollListener {
        /**
         * Indexes of the message columns, resolved for each new cursor; bindView relies on them
         * being set before any row is bound.
         */
        private int mBodyColumn;

        private int mDateColumn;

        private int mTypeColumn;

        private int mErrCodeColumn;

        private LayoutInflater mInflater;

        private Activity mCursorActivity;

        private int mScrollState;

        private boolean mNeedRequeryCursor;

        private ChatBackgroundMaker mBgMaker;

        /**
         * Constructor.
         * 
         * @param context
         *            The context where the CursorView associated to
         * @param c
         *            The cursor from which to get the data.
         */
        public MessageAdapter(Activity context, Cursor c) {
            // autoRequery is false, so the adapter does not requery on content changes itself;
            // requeries come only from requeryCursor.
            super(context, c, false);

            mCursorActivity = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mBgMaker = new ChatBackgroundMaker(context);

            if (c != null) {
                resolveColumnIndex(c);
            }
        }

        private void resolveColumnIndex(Cursor c) {
            // Get the column index of the Body
            mBodyColumn = c.getColumnIndexOrThrow("body");

            // Get the column index of the Date
            mDateColumn = c.getColumnIndexOrThrow("date");

            // Get the column index of the Type
            mTypeColumn = c.getColumnIndexOrThrow("type");

            // Get the column index of err code
            mErrCodeColumn = c
                    .getColumnIndexOrThrow("err_code");
        }

        /**
         * Resolves column indexes for the new cursor, then stops the activity managing the old
         * one, which super.changeCursor has closed.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            Cursor oldCursor = getCursor();
            super.changeCursor(cursor);

            if (cursor != null) {
                resolveColumnIndex(cursor);
            }

            if (oldCursor != null && mCursorActivity != null) {
                mCursorActivity.stopManagingCursor(oldCursor);
            }
        }

        /**
         * The item layout's root must be a MessageView, since bindView casts every row to it.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflate a new view
            View view = mInflater.inflate(R.layout.im_new_message_item, parent,
                    false);
            return view;
        }

        /**
         * Outgoing rows show an error when err_code is non-zero, otherwise the text and optional
         * selection; incoming rows are bound with a null sender; other types become presence lines
         * using the contact's nickname.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MessageView chatMsgView = (MessageView) view;

            int messageType = cursor.getInt(this.mTypeColumn);
            long messageDate = cursor.getLong(this.mDateColumn);

            String nickName = mNickName;
            // Always true, so every row gets a Date, and on the last row the branch below cancels
            // any pending requery.
            boolean showTimeStamp = true;

            String bodyText = cursor.getString(mBodyColumn);

            Date timeStamp = showTimeStamp ? new Date(messageDate) : null;

            int pos = cursor.getPosition();

            switch (messageType) {
            case 0: // outgoing
            case 8: // outgoing
                int errCode = cursor.getInt(mErrCodeColumn);
                if (errCode != 0) {
                    chatMsgView.bindErrorMessage(errCode);
                } else {
                    chatMsgView.bindOutgoingMessage(bodyText, timeStamp,
                            mMarkup, isScrolling());
                    if (mIsSelectedEnabled) {
                        chatMsgView.bindSelection(mHistory.isItemChecked(pos));
                    }
                }
                break;

            case 1: // incoming
                chatMsgView.bindIncomingMessage(null, bodyText, timeStamp,
                        mMarkup, isScrolling());
                break;

            default: // System message
                chatMsgView.bindPresenceMessage(nickName, messageType,
                        isScrolling());
                break;
            }

            // During a fling the background and margins are skipped to keep binding cheap; rows
            // are bound again after the fling by notifyDataSetChanged or a requery.
            if (!isScrolling()) {
                mBgMaker.setBackground(chatMsgView, nickName, messageType);
            }

            // Only the last row decides whether periodic requeries continue, so the check runs
            // once per full pass of the list.
            if (cursor.getPosition() == cursor.getCount() - 1) {
                if (!showTimeStamp) { // request periodical updates
                    scheduleRequery(SHOW_TIME_STAMP_INTERVAL);
                } else {
                    // no periodical updates needed, drop a pending requery
                    cancelRequery();
                }
            }
        }

        /*
         * @see
         * android.widget.AbsListView.OnScrollListener#onScrollStateChanged
         * (android.widget.AbsListView, int)
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // After a fling either the requery deferred during it is done, or the rows are
            // refreshed so they get the backgrounds skipped while flinging.
            int oldState = mScrollState;
            mScrollState = scrollState;

            // When a fling ends, apply the cursor changes that could not be
            // done during the scroll.
            if (oldState == SCROLL_STATE_FLING) {
                if (mNeedRequeryCursor) {
                    requeryCursor();
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        /*
         * @see
         * android.widget.AbsListView.OnScrollListener#onScroll(android.widget
         * .AbsListView, int, int, int)
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // do nothing
        }

        /**
         * @return true if view is scrolling at the moment.
         */
        boolean isScrolling() {
            // Only a fling counts; a finger-driven scroll binds rows with full backgrounds.
            return mScrollState == SCROLL_STATE_FLING;
        }

        /**
         * Set flag to requery the cursor when scroll ends.
         * 
         * @param b
         *            The flag's value.
         */
        void setNeedRequeryCursor(boolean b) {
            mNeedRequeryCursor = b;
        }
    }

    /**
     * Linear scan of the emoticon keys for an exact, case-sensitive match; an empty string matches
     * only if it is a key.
     */
    private boolean isEmoticon(String s) {
        boolean matched = false;
        Set set = Markup.mIconsMap.entrySet();

        // Get an iterator
        Iterator i = set.iterator();

        Map.Entry me = null;

        while (i.hasNext()) {
            me = (Map.Entry) i.next();
            String key = (String) me.getKey();
            if (s.equals(key)) {
                matched = true;
                break;
            }
        }

        return matched;
    }

    /**
     * Feeds the emoticon grid from two parallel arrays: texts gives the code inserted on click and
     * icons the drawable shown.
     */
    public class EmoAdapter extends BaseAdapter {

        String[] texts;

        int[] icons;

        public EmoAdapter() {
            texts = mApp.getResources().getStringArray(
                    R.array.smiley_texts_gtalk);
            // icons starts as zeros with the length of the resource texts; real drawables are
            // filled in only by setAccountEmoticons.
            icons = new int[texts.length];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ImageView v = null;

            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                v = new ImageView(mApp);
                v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                v.setLayoutParams(new GridView.LayoutParams(
                        getScaledPixels(SMILEY_SIZE_BASE),
                        getScaledPixels(SMILEY_SIZE_BASE)));
            } else {
                v = (ImageView) convertView;
            }

            v.setImageResource(icons[position]);
            return v;
        }

        /**
         * The count comes from icons, so both arrays must keep the same length.
         */
        public final int getCount() {
            return icons.length;
        }

        public final Object getItem(int position) {
            return texts[position];
        }

        public final long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilds both arrays from the map with duplicates removed by Utility.removeDuplicates,
         * in the map's iteration order, so position n has code texts[n] and image icons[n].
         */
        @SuppressWarnings("unchecked")
        public void setAccountEmoticons(String accountName) {
            LinkedHashMap<String, Integer> emotsMap = Utility
                    .removeDuplicates(Markup.mIconsMap);

            texts = new String[emotsMap.size()];
            icons = new int[emotsMap.size()];

            Set set = emotsMap.entrySet();
            // Get an iterator
            Iterator i = set.iterator();
            int count = 0;
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                String key = (String) me.getKey();
                texts[count] = key;
                icons[count] = (Integer) me.getValue();
                count++;
            }

        }
    }

    /**
     * The dialog is built once and cached; each click inserts the chosen code with a trailing
     * space and dismisses the dialog by the id used in showDialog.
     */
    public Dialog showSmileyDialog() {
        if (mSmileyDialog == null) {
            View v = LayoutInflater.from(mScreen).inflate(
                    R.layout.im_smiley_menu_item, null);
            GridView g = (GridView) v.findViewById(R.id.emoticonGrid);

            g.setAdapter(mEmoAdapter);
            g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    insertSpecial(((String) parent
                            .getItemAtPosition(position))
                            + " ");
                    mScreen.dismissDialog(R.id.smiley_button);
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(mScreen);
            builder.setView(v);
            builder.setTitle(mContext.getString(R.string.emo_dialog_title));
            builder.setCancelable(true);
            mSmileyDialog = builder.create();
        }

        return mSmileyDialog;
    }

    protected class MyConnectionListener extends Z7ConnectionListener {

        public MyConnectionListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onCallback(Bundle callback) {
            Z7Logger.v(TAG, "ChatView listener. " + callback);
            ImServiceConstants.ImCallbackType ret = ImServiceConstants.ImCallbackType.fromId(callback
                    .getInt("event-id"));

            Z7ServiceConstants.SystemCallbackType retSystem = Z7ServiceConstants.SystemCallbackType
                    .fromId(callback.getInt("event-id"));

            // A send failure is always shown as a toast, even while paused.
            if (ret != null
                    && ret == ImServiceConstants.ImCallbackType.IM_CALLBACK_SEND_MESSAGE_ERROR) {
                Toast.makeText(mContext,
                        R.string.im_chat_sending_failed_message,
                        Toast.LENGTH_LONG).show();

            } else if (retSystem != null
                    && retSystem == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_CONNECT_STATE_CHANGED) {
                // The "is_connected" key is only a trigger; the real state is read again for this
                // account, and the header is refreshed only on a change and only while not paused.
                if (callback.containsKey("is_connected")) {
                    boolean isConnected = Utility.isAccountConnectionEstablish(
                            mContext, mAccountId);

                    if (isConnected != mIsConnected) {
                        // Connection status is changed. Update view
                        mIsConnected = isConnected;

                        if (!mIsPaused) {
                            // Update UI only if we're on the top
                            scheduleRequery(0, mUpdateChatCallback);
                        }
                    }
                }
            } else if (mIsPaused) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG,
                            "ChatView is not active, delay to update when it's resume again.");
                }
                mNeedRefresh = true;
            } else if (ret != null) {
                Z7Logger.v(TAG, "handling " + ret);

                switch (ret) {
                case IM_CALLBACK_INCOMING_MESSAGE:
                    // A short delay groups bursts of incoming messages into one requery, followed
                    // by a header update.
                    scheduleRequery(100, mUpdateChatCallback);
                    Z7Logger.d(TAG, "Incoming messageId:"
                            + callback
                                    .getInt("message_id"));
                    Z7Logger.d(TAG, "message:"
                            + callback
                                    .getString("message"));
                    break;

                case IM_CALLBACK_ROSTER_UPDATED:
                case IM_CALLBACK_CONTACT_CHANGED:
                    // Roster and contact changes from other accounts are ignored; for this account
                    // the header is refreshed at once after a requery.
                    int accountId = callback
                            .getInt("account-id");

                    // do requery when there are any presence changed.
                    if (mAccountId == accountId) {
                        // eg. my buddy change to online
                        Z7Logger.v(TAG, "Callback roster updated");
                        scheduleRequery(0, mUpdateChatCallback);
                    }
                    break;

                case IM_CALLBACK_CONTACT_JOINED:
                case IM_CALLBACK_CONTACT_LEFT:
                    // Joins and leaves only requery the messages, unless a pending RequeryCallback
                    // already carries a continuation.
                    scheduleRequery(0);
                    break;

                default:
                    break;
                }
            }
        }

    }

    /**
     * Active only between onResume and onPause; it resets the unread count for every
     * incoming-message event, without checking which contact sent it.
     */
    protected class MyOnTopConnectionListener extends Z7ConnectionListener {

        public MyOnTopConnectionListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onCallback(Bundle callback) {
            ImServiceConstants.ImCallbackType ret = ImServiceConstants.ImCallbackType.fromId(callback
                    .getInt("event-id"));

            if (ret == ImServiceConstants.ImCallbackType.IM_CALLBACK_INCOMING_MESSAGE) {
                mChatSession.getBuddy(mUserName).resetUnreadMessageCount();
            }
        }
    };

    /**
     * Runs the history query off the main thread; AsyncQueryHandler delivers the result on the
     * thread that created it.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            log("onQueryComplete: cursor.count=" + cursor.getCount());

            // Swapping in the new cursor closes the previous one and resolves the column indexes.
            mMessageAdapter.changeCursor(cursor);
        }
    }

    private class RequeryCallback implements Runnable {
        private Runnable mContinuation;

        public RequeryCallback(Runnable continuation) {
            mContinuation = continuation;
        }

        @Override
        public void run() {
            // Requeries the messages first and then posts the continuation, so the header update
            // runs as a later message after the history is current.
            Z7Logger.v(TAG, "RequeryCallback with continuation "
                    + mContinuation);
            requeryCursor();
            if (mContinuation != null) {
                mHandler.post(mContinuation);
            }
        }
    }

    /**
     * Swaps the delete bar and the normal footer each call, so calls must come in pairs to return
     * to normal mode.
     */
    public void toggleSelection() {

        mIsSelectedEnabled = !mIsSelectedEnabled;

        findViewById(R.id.chatDeleteLayout).setVisibility(
                mIsSelectedEnabled ? VISIBLE : GONE);
        findViewById(R.id.chatFooterLayout).setVisibility(
                mIsSelectedEnabled ? GONE : VISIBLE);
    }

    private void setSendButtonStatus() {
        // Enabled for any text, including whitespace only, which sendMessage then ignores.
        mSendButton.setEnabled(mEdtInput.getText().length() != 0);
    }

    /**
     * Update the view by different presence 
     * 
     * @param presence
     */
    private void setViewTypeByPresence(int presence) {
        // Any of offline presence, a blocked subscription or a lost connection leads to the
        // blocked view; only when none applies is the chat view enabled.
        if (presence == Z7IMConstants.Z7_PRESENCE_OFFLINE) {
            setViewType(VIEW_TYPE_BLOCKED);
        } else if (mFromSubscriptionStatus == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED) {
            setViewType(VIEW_TYPE_BLOCKED);
        } else if (!mIsConnected) {
            setViewType(VIEW_TYPE_BLOCKED);
        } else {
            setViewType(VIEW_TYPE_CHAT);
        }
    }

    
    /**
     * Only message rows respond; in selection mode clicks are just logged, otherwise the row's
     * links are listed.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (view instanceof MessageView) {
                Z7Logger.v(TAG, "item at " + position + " was "
                        + mHistory.isItemChecked(position));

                if (mIsSelectedEnabled) {
                    Z7Logger.v(TAG, "item at " + position + " is now "
                            + mHistory.isItemChecked(position));
                } else {
                    Z7Logger.d(TAG, "Item at position " + position
                            + " clicked..");
                    URLSpan[] urls = ((MessageView) view).getMessageLinks();
                    // A message without links does nothing; with links the user picks one from a
                    // list.
                    if (urls.length != 0) {
                        final ArrayList<String> linkUrls = new ArrayList<String>(
                                urls.length);
                        for (URLSpan url : urls) {
                            linkUrls.add(url.getURL());
                            Z7Logger.v(TAG, "Link '" + url.getURL()
                                    + "' found...");
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                mScreen,
                                android.R.layout.select_dialog_item,
                                linkUrls);
                        AlertDialog.Builder b = new AlertDialog.Builder(mScreen);

                        b.setTitle(R.string.select_link_title);
                        b.setCancelable(true);
                        b.setAdapter(adapter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Uri uri = Uri.parse(linkUrls
                                                .get(which));
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        // Tags the view request with this app's package name under
                                        // the browser's application-id extra before starting it.
                                        intent.putExtra(
                                                "com.android.browser.application_id",
                                                mScreen.getPackageName());
                                        mScreen.startActivity(intent);
                                    }
                                });
                        b.setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });
                        b.show();
                    }
                }
            }
        }
    };

    /**
     * Get the contact id
     * 
     * @return
     */
    public long getChatId() {
        return mChatId;
    }

    /**
     * True when the activity is finishing or the contact cursor is missing or closed; the async
     * callbacks use it to skip updates.
     */
    private boolean isViewFinished() {
        return mScreen.isFinishing() || mCursor == null || mCursor.isClosed();
    }
}
