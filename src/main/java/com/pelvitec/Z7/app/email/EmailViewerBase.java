/*
 * Shows one email at a time and lets the user step or fling through a set of messages that
 * NavigatorLoader builds in the background into the mNavigator FutureSource. Each move runs
 * showCurrentMessage, then loadMessage and reloadDataItem to refresh m_data and m_item, then
 * makeView to inflate a fresh content view, which showMessage swaps into the ViewSwitcher before
 * the old web view is destroyed after a delay. Bodies render in a WebView, either as HTML (first
 * meta tag stripped, image sources blanked or mapped from cid: to cached attachment files) or as
 * linkified plain text converted on a background task. Missing body parts are downloaded through
 * the PIM item, with progress and errors arriving on mHandler, while attachment download events
 * arrive on EmbeddedAttachmentObserver. Read marking depends on how long an unread message stayed
 * open, and ids of deleted or moved messages go back to the caller in finish.
 */
package com.pelvitec.Z7.app.email;

import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.util.Linkify;
import android.text.util.Rfc822Token;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.pim.GlobalPIMService;
import com.pelvitec.Z7.api.pim.PIMItem;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.FeatureVerifierHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.notifications.Z7Notification;
import com.pelvitec.Z7.app.notifications.Z7NotificationFactory;
import com.pelvitec.Z7.app.notifications.Z7NotificationManager;
import com.pelvitec.Z7.app.widget.MyCustomFontTextView;
import com.pelvitec.Z7.app.widget.ScrollAwareWebView;
import com.pelvitec.Z7.app.widget.TouchDispatcher;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.pim.AttachmentData;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.common.pim.PIMItemResolver;
import com.pelvitec.Z7.common.pim.selections.Selections;
import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;
import com.pelvitec.Z7.common.util.FutureSource;
import com.pelvitec.Z7.common.util.HTMLConverter;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.Z7.util.ThemeManager;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for the delete confirmation dialog's positive button and for
 * clicks on the header fields, contact badge, attachment items, attachment count row and the two
 * body buttons.
 */
public class EmailViewerBase extends Z7AppBaseActivity implements DialogInterface.OnClickListener, View.OnClickListener {

	public static final String TAG = "EmailViewerBase";

	/**
	 * The selection, sort order and open flag are read from the combined intent extras and saved
	 * state in startNavigatorConstruction; when absent they default to the opened item's account
	 * and folder, "delivery_time DESC" and true.
	 */
	public static final String NAVIGABLE_SET_OPEN = "navigable_set_open"; // true or false -boolean
	public static final String NAVIGABLE_SET_SELECTION = "navigable_selection"; // selection -String
	public static final String NAVIGABLE_SET_SORTORDER = "sort"; // sort order -String
	/**
	 * When the conversations key is present, useConversations takes its value and skips the folder
	 * and preference check; the conversation id extra is passed into the PIMItemIdWithConversation
	 * built from intent ids.
	 */
	public static final String NAVIGATE_OVER_CONVERSATIONS = "navigate_conversations";
	public static final String NAVIGATE_CONVERSATION_ID = "navigate_conversation_id";
	/**
	 * useRemoteSearch only checks whether this key is present; its value is never read.
	 */
	public static final String NAVIGATE_OVER_REMOTESEARCH = "navigate_remotesearch"; //marker that we are in remote search mode

	/**
	 * displayBody runs the cid replacement only when this prefix occurs somewhere in the HTML;
	 * replaceImageAttachments builds each source to look for as this prefix plus the content id
	 * without angle brackets.
	 */
	static final String CID_PREFIX = "cid:";
	// Email extra key
	private static final String EXTRA_KEY_SHOW_HTML_IMAGES = "showHtmlImages";

	/**
	 * Case-insensitive; removeMetadata uses replaceFirst, so only the first meta tag in a body is
	 * removed.
	 */
	static final String META_FIND_REGEX = "(?i)<meta\\s+[^>]*>";
	/**
	 * Group 1 captures the src value between single or double quotes; a tag whose src value is
	 * unquoted does not match and is left as is.
	 */
	static final String IMG_FIND_REGEX = "(?i)<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
	/**
	 * The prefix ends with an open parenthesis that the suffix's first character closes, so
	 * replaceImageAttachments can put an alternation between them. The prefix has no (?i), but the
	 * joined pattern is compiled with CASE_INSENSITIVE.
	 */
	static final String IMG_FIND_REGEX_PREFIX = "<img[^>]+src\\s*=\\s*['\"](";
	static final String IMG_FIND_REGEX_SUFFIX = ")['\"][^>]*>";
	static final String IMG_SRC_HIDE_REPLACE = "src='about:blank'";
	/**
	 * The font face and font wrapper tags are only added around plain text bodies by
	 * addCustomFontCSS; HTML bodies keep their own styling.
	 */
	private static final String CUSTOM_FONT_PATH = "file:///android_asset/fonts/calibri.ttf";
	static final String styleCustomFontCSS = "" +
			"<style> @font-face { font-family: 'calibri'; src: url('" + CUSTOM_FONT_PATH + "');} </style>";
	static final String plainTextFontTag = "<font size='1' style='font-family: calibri;'><span style='font-size:15pt;'>";
	static final String plainTextFontEndTag = "</font>";

	/**
	 * Used as the default when a handler bundle has no errorCode entry, so a missing code counts
	 * as success.
	 */
	private static final int Z7_OK_VALUE = Z7Result.Z7_OK.getValue();
	/**
	 * Stored in every saved state so a recreated activity can tell it was restored;
	 * startNavigatorConstruction then finishes with RESULT_CANCELED instead of showing an error
	 * dialog when the message is gone.
	 */
	private static final String ACTIVITY_KILLED = "activity_killed";
	/**
	 * Column order must match EMAIL_ID_COLUMN_INDEX (0) and EMAIL_LOOKUP_STRING_COLUMN_INDEX (1)
	 * read in QueryHandler.
	 */
	static final String[] EMAIL_LOOKUP_PROJECTION = new String[] {
		"contact_id",
		"lookup",
	};
	/**
	 * Special id of the current message's folder, looked up again whenever m_item is reloaded; it
	 * is 0 when the folder row is missing. Compared with 2 and 6 for menu visibility and
	 * attachment clicks, and passed on when forwarding.
	 */
	protected int m_currentSpecialFolderId;
	/**
	 * m_item and m_data always describe the same message and are replaced together in
	 * reloadDataItem and refreshCurrentDataItem; m_data feeds the display while m_item carries out
	 * actions such as read marking, delete and body download.
	 */
	protected PIMItem m_item;
	protected EmailData m_data;
	/**
	 * Kept from onCreate because the navigator is built later, on the first onResume.
	 */
	protected Bundle mSavedBundle;
	/**
	 * Reset in onCreate so the first onResume builds the navigator once; later resumes only
	 * reactivate it.
	 */
	protected boolean mNavigatorConstructed = false;

	/**
	 * The conversation views and the header views below are rebound by every makeView, so they
	 * always point into the newest content view.
	 */
	View mConversationTag;
	View mMessageViewHeader;

	View mConversationInf;

	/**
	 * Next moves use the slide-left pair and previous moves the slide-right pair; mRemoveStrategy
	 * picks between them after a deletion.
	 */
	private Animation mInAnimationNext;
	private Animation mInAnimationPrev;
	private Animation mOutAnimationNext;
	private Animation mOutAnimationPrev;
	/**
	 * What values mHandler handles besides the body download callback.
	 */
	private static final int CALL_MARK_READ = 1001;
	private static final int CALL_NAVIGATOR_NOTFOUND = 1002;
	TextView mTo;
	TextView mCC;
	TextView mBCC;
	TextView mSubject;
	TextView mFrom;
	TextView mSent;
	LinearLayout mHeader;
	View mHeaderDetails;
	TextView mAttachments;
	Button mReadFullButton;
	Button mSwitchShowHtmlImagesButton;
	ScrollAwareWebView mBodyWebView;
	LayoutInflater mLayoutInflater;
	/**
	 * getFrom returns this trimmed value instead of the shown sender when it is set and not blank.
	 */
	String mReplyTo = null;
	// The plain text used by this view. Used to avoid running convertPlainTextBody more than once
	private String mCachedPlainText = null;
	/**
	 * Holds only the most recently started conversion; cancelDisplayPlainTextBodyAsyncTask can
	 * therefore cancel only that one.
	 */
	private DisplayPlainTextBodyAsyncTask dispalyPlainTextBodyAsyncTask = null;
	private final static int TOKEN_EMAIL_LOOKUP = 0;
	private static final int VIEW_PLAINTEXT = 0;
	private static final int VIEW_HTML = 1;
	/**
	 * displayHtmlBody switches this immediately, while the plain text task switches it only in
	 * onPostExecute, so during a conversion the previous mode is still reported.
	 */
	private int mCurrentView = VIEW_PLAINTEXT;
	/**
	 * Runs contact lookups off the UI thread; its stored lookup URI is read when the sender or
	 * badge is clicked.
	 */
	private QueryHandler mQueryHandler;
	/**
	 * True when the account preference "pref_email_format" is "text/html"; it steers
	 * updateBodyDisplay and which part downloadContent() requests.
	 */
	private boolean mIsHtmlPreferred = false;
	/**
	 * Account preference used when a message has no stored show-images choice.
	 */
	private boolean mAlwaysLoadImage = false;
	/**
	 * Set from the download onStart callback and from each chunk callback's "isDownloading";
	 * cleared on navigation, stop and error. Together with m_item.isDownloadingBody() it blocks
	 * new downloads and drives the busy bar and buttons.
	 */
	private boolean mDownloadingBodyStarted = false;
	/**
	 * Ids of messages deleted or moved from this screen; finish hands them back with RESULT_OK
	 * when the list is not empty.
	 */
	private ArrayList<PIMItemId> movedItems = new ArrayList<PIMItemId>();
	/**
	 * Only a true result is cached by isHtmlContainsImages; a false one is computed again on the
	 * next call. reloadDataItem resets it per message.
	 */
	boolean mHtmlContainsImages = false;
	/**
	 * Null means not yet resolved; isShowHtmlImages fills it lazily and stopping the attachment
	 * observer clears it again.
	 */
	Boolean mShowHtmlImages = null;
	/**
	 * True while the loader runs; onResume then skips activateNavigator and the loader's
	 * onPostExecute calls it instead.
	 */
	private boolean mLoadingNavigator = false;
	/**
	 * Set from the presence of the "is_remote_message" extra; hides actions that change the
	 * message and turns off read tracking.
	 */
	protected boolean isRemoteMessage = false;
	/**
	 * Linkify constants
	 */
	private final static int EMAIL_CHANNEL = 15;
	/**
	 * onFling compares these with the horizontal distance between the two events (pixels) and with
	 * the horizontal velocity.
	 */
	private final static int VERTICAL_FLING_THRESHOLD = 100;
	private final static int VERTICAL_FLING_SPEED_THRESHOLD = 1000;
	/**
	 * Created lazily by toggleAttachmentObserver and reused across messages.
	 */
	private EmbeddedAttachmentObserver mEmbeddedAttachmentObserver;
	ImageView mImportanceIcon;
	ImageView mFlagIcon;
	ImageView mReplyForwardIcon;

	/**
	 * Created in startNavigatorConstruction before the loader starts and filled by the loader; all
	 * navigation goes through mNavigator.get().
	 */
	private FutureSource<Navigator<PIMItemId>> mNavigator;

	/**
	 * Get the email address from the sender string
	 * @param sender - the full sender info
	 * @return - the user visible part that we can display in UI
	 */
	protected String formatSenderVisibleName(String sender) {

		// Only the first RFC 822 token is used: its display name when present, otherwise its
		// address. More than one token only logs a warning.
		String displayName = null;
		if (!TextUtils.isEmpty(sender)) {
			Rfc822Token[] ts = CachedRfc822Tokenizer.tokenize(sender);
			if (ts.length != 1) {
				String msg = "Unexpected sender #: " + ts.length;
				Z7Logger.w(TAG, msg);
			}

			// Sized to the sender length since at most the name or address of the first token is
			// appended.
			StringBuffer sb = new StringBuffer(sender.length());

			Rfc822Token t = null;
			if (ts.length > 0) {
				t = ts[0];
				if (!TextUtils.isEmpty(t.getName())) {
					sb.append(t.getName());
				}
				else {
					sb.append(t.getAddress());
				}
				displayName = sb.toString();
			}
		}

		// If no valid name can be found (missing or unparseable sender)
		// we return a string "unknown"
		if (TextUtils.isEmpty(displayName)) {
			// Reached for an empty sender and for a sender that yields no tokens or a token with
			// neither name nor address.
			displayName = getString(R.string.unknown_address);
		}

		return displayName;
	}

	/**
	 * Format a date/time string based on current locale.
	 * @param d - the specified date
	 * @return the formatted date
	 */
	protected String formatDateTime(Date d) {
		// Builds the pattern piece by piece. For a month-first locale with 12-hour clock and a
		// message from the current year the result is "EEE M/d, h:mm a"; for a day-first, 24-hour
		// locale and an older message it is "EEE d/M/yyyy, H:mm".
		String pattern = "EEE";
		// format month and day depending on user locale
		if (DateFormat.getDateFormatOrder(this)[0] == 'd') {
			pattern += " d/M";
		}
		else {
			pattern += " M/d";
		}
		// add the year for emails from previous years
		if (d.getYear() < Calendar.getInstance().getTime().getYear()) {
			pattern += "/yyyy,";
		}
		else {
			pattern += ",";
		}

		if (DateFormat.is24HourFormat(this)) {
			pattern = pattern + " H:mm";
		}
		else {
			pattern = pattern + " h:mm a";
		}

		SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.getDefault());
		return fmt.format(d);
	}

	/**
	 * Shows the given recipient type in the text view, or hides the view if there is no such recipient.
	 */
	private void setRecipient(EmailData.Recipient recipient, TextView text, int formattable) {
		// Replaces the "{0}" placeholder of the format string with the recipient list; views
		// hidden here stay hidden, but every message gets freshly inflated views.
		if (m_data.hasRecipient(recipient)) {
			text.setText(getResources().getString(formattable).replace(
					"{0}", m_data.getRecipient(recipient)));
		}
		else {
			text.setVisibility(View.GONE);
		}
	}

	private void markRead() {
		// Goes through the current PIM item, so it requires m_item to be set.
		m_item.markAsRead();
	}

	/**
	 * Get a PIMService appropriate for current account.
	 */
	protected final PIMService getPimService() {
		// Depends on m_data being loaded; it picks the service of the current message's account.
		return mApi.getPIMService(m_data.getAccountId());
	}

	/**
	 * ACTIVITY_KILLED marks the bundle as coming from a killed instance, and the navigator writes
	 * its own state into the same bundle, which startNavigatorConstruction later lays over the
	 * intent extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ACTIVITY_KILLED, true);
		mNavigator.get().saveState(outState);
	}

	/**
	 * Only resolves ids, preferences, layout and animations; the navigator and the first message
	 * are loaded in onResume. Without a parsable message id the activity finishes with
	 * RESULT_CANCELED.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeManager.setTheme(this);
		super.onCreate(savedInstanceState);
		mLayoutInflater = LayoutInflater.from(this);
		mQueryHandler = new QueryHandler(getContentResolver());

		this.isAppLockable = true;

		Intent intent = this.getIntent();
		long messageId = getMessageId(intent);
		if (messageId == -1) {
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			int folderId = intent.getIntExtra("folder", -1);
			int accountId = intent.getIntExtra("account_id", -1);
			String conversationId = intent.getStringExtra(NAVIGATE_CONVERSATION_ID);
			final PIMItemId openedItemId;
			// Both ids are needed to build the item id without a database lookup; otherwise
			// queryPIMItemId fills them, with -1 when the message row is missing.
			if (folderId > -1 && accountId > -1) {
				openedItemId = new PIMItemIdWithConversation(messageId, folderId, accountId, conversationId, 0, 0, 0);
			}
			else {
				openedItemId = queryPIMItemId(messageId);
				folderId = openedItemId.getFolder();
				accountId = openedItemId.getAccount();
			}

			// An intent without extras is treated as an empty bundle so the folder and preference
			// check decides.
			mUseConversations = useConversations(intent.getExtras() != null ? intent.getExtras() : new Bundle(), openedItemId);

			mIsHtmlPreferred = "text/html".equals(Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, accountId)
					.getString("pref_email_format", null));
			// Only the presence of the extra counts, not its value.
			isRemoteMessage = intent.hasExtra("is_remote_message");

			mSavedBundle = savedInstanceState;
			mNavigatorConstructed = false;
			//show main content
			setContentView(R.layout.email_viewer_switch);
			// The switcher starts empty; showMessage adds each message view and removes the
			// previous one.
			mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
			Z7DBSharedPreferences sp = Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, accountId);
			mAlwaysLoadImage = sp.getBoolean("checkbox_email_load_images", false);

			ActionBar ab = this.getSupportActionBar();
			if (ab != null) {
				ab.hide();
			}
			mInAnimationPrev = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			mOutAnimationPrev = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
			mInAnimationNext = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
			mOutAnimationNext = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

			// Fed every touch through dispatchTouchEvent before the views see it.
			mGestureDetector = new GestureDetector(this, mGestureListener);
		}
	}

	/**
	 * Builds the navigator and shows the first message, in that order, since showCurrentMessage
	 * needs mNavigator. A missing item finishes quietly after a restore and shows an error dialog
	 * on a fresh start.
	 */
	private void startNavigatorConstruction() {
		boolean isActivityRestored = false;

		final Intent intent = this.getIntent();

		if (mSavedBundle != null && mSavedBundle.getBoolean(ACTIVITY_KILLED, false)) {
			isActivityRestored = true;
		}

		int folderId = intent.getIntExtra("folder", -1);
		int accountId = intent.getIntExtra("account_id", -1);
		final String conversationId  = intent
				.getStringExtra(NAVIGATE_CONVERSATION_ID);
		long messageId = getMessageId(intent);

		PIMItemId openedItemId;

		if (folderId > -1 && accountId > -1) {
			// No need to lookup ids
			openedItemId = new PIMItemIdWithConversation(messageId, folderId, accountId, conversationId, 0, 0, 0);
		}
		else {
			openedItemId = queryPIMItemId(messageId);
			folderId = openedItemId.getFolder();
			accountId = openedItemId.getAccount();
		}
		// Setup UI
		try {
			// Saved state is put over a copy of the intent extras, so values saved when the
			// activity was killed win over intent values with the same key.
			Bundle combinedState = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			if (mSavedBundle != null) {
				combinedState.putAll(mSavedBundle);
			}
			startNavigatorConstruction(combinedState, mSavedBundle, openedItemId);
		}
		catch (ItemNavigator.NotFoundException e) {
			Z7Logger.w(TAG, openedItemId + " not in navigable set");
			if (isActivityRestored) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			else {
				fatalError(R.string.email_not_found, R.string.general_error_text);
			}
			return;
		}
		// A message that cannot be loaded ends the activity; otherwise a "downloadBody" extra
		// requests the plain text part.
		if (!showCurrentMessage(null, null)) {
			this.finish();
		}
		else if (intent.getBooleanExtra("downloadBody", false)) {
			downloadContent("text/plain");
		}
	}

	/**
	 * Starts loading the navigator over the navigable set in the background.
	 */
	protected void startNavigatorConstruction(Bundle initialState, Bundle savedState,
	        PIMItemId initialItem) throws ItemNavigator.NotFoundException {
		// The loader flags loading while it runs; on success it activates the navigator, and on a
		// null result it posts CALL_NAVIGATOR_NOTFOUND so the activity finishes from the handler.
		final NavigatorLoader navigatorLoader = new NavigatorLoader(this, mRemoveStrategy) {
			@Override
			protected void onPreExecute() {
				mLoadingNavigator = true;
			};

			@Override
			protected void onPostExecute(Navigator<PIMItemId> result) {
				mLoadingNavigator = false;
				if (result != null) {
					activateNavigator();
				}
				else {
					mHandler.sendEmptyMessage(CALL_NAVIGATOR_NOTFOUND);
				}
			};
		};
		// Each setting comes from the combined state when present there, else a default built from
		// the opened item.
		String selection = getItemFromBundleOrDefault(initialState, NAVIGABLE_SET_SELECTION, defaultSelection(initialItem));
		String sortOrder = getItemFromBundleOrDefault(initialState, NAVIGABLE_SET_SORTORDER, "delivery_time DESC");
		boolean navigableSetOpen = getItemFromBundleOrDefault(initialState, NAVIGABLE_SET_OPEN, true);
		boolean useConversations = useConversations(initialState, initialItem);
		boolean useRemoteSearch = useRemoteSearch(initialState);
		// The FutureSource exists before execute returns, so callers of mNavigator.get() never
		// meet a null field after this call.
		mNavigator = new FutureSource<Navigator<PIMItemId>>();
		navigatorLoader.execute(selection, sortOrder, useConversations, useRemoteSearch, navigableSetOpen, initialItem,
		        savedState, mNavigator);
	}

	/**
	 * Query database to find out the special folder id for original folder
	 */
	private int findSpecialFolderId(int folder) {
		// Returns 0 when the query gives no cursor or no row; the cursor is closed in the finally
		// block either way.
		int folderId = 0;
		Uri uri = Z7Content.Folders.CONTENT_URI;
		String selection = "_id=?";
		String[] selectionArgs = new String[] {
		    Integer.toString(folder)
		};
		String[] projection = new String[] {
			"special_id"
		};

		Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					folderId = c.getInt(0);
				}
			}
			finally {
				c.close();
			}
		}

		return folderId;
	}

	/**
	 * When the message row is missing, returns an id whose message, folder and account are all -1
	 * instead of null, so callers can read folder and account without a null check.
	 */
	protected PIMItemId queryPIMItemId(long messageId) {
		Uri uri = Z7Content.Emails.CONTENT_URI;
		String selection = "_id= ?";
		String[] selectionArgs = new String[] {
			String.valueOf(messageId)
		};
		String[] projection = new String[] {
		    	"_id", "account_id", "folder_id", "conversation_id"
				};

		Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return new PIMItemIdWithConversation(c, 0, 0, 0);
				}
			}
			finally {
				c.close();
			}
		}

		return new PIMItemIdWithConversation(-1L, -1, -1, null, 0, 0, 0);
	}

	/**
	 * Wires D-pad focus from the sender down through the attachments, the show-images button or
	 * body, and the read-full button. It runs after each message swap and after each click because
	 * visibilities change.
	 */
	private void resetFocusOrder() {
		//reset focus order
		View currentView = mSwitcher.getCurrentView();
		// Both lookups are limited to the current switcher child, so views of the outgoing message
		// are not matched.
		View attachCountView = currentView.findViewById(R.id.attachment_count_view);
		View attachListView = currentView.findViewById(R.id.attachment_list);
		if (attachCountView != null && attachCountView.getVisibility() == View.VISIBLE) {
			mFrom.setNextFocusDownId(R.id.attachment_count_view);
			attachCountView.setNextFocusUpId(R.id.from);
			if (attachListView != null && attachListView.getVisibility() == View.VISIBLE) {
				attachCountView.setNextFocusDownId(R.id.attachment_list_item);
			}
			else {
				attachCountView.setNextFocusDownId(mSwitchShowHtmlImagesButton.getVisibility() == View.VISIBLE ?
						R.id.showHideImagesButton : R.id.html_body);
			}
		}
		// With no attachments the sender leads straight to the images button or the body; with
		// exactly one it leads to the single list item; with more the wiring above stays.
		if (m_data.getAttachmentCount() == 0) {
			if (mSwitchShowHtmlImagesButton.getVisibility() == View.VISIBLE) {
				mFrom.setNextFocusDownId(R.id.showHideImagesButton);
				mSwitchShowHtmlImagesButton.setNextFocusUpId(R.id.from);
			}
			else {
				mBodyWebView.setNextFocusUpId(R.id.from);
				mFrom.setNextFocusDownId(R.id.html_body);
			}
		}
		else if (m_data.getAttachmentCount() == 1) {
			mFrom.setNextFocusDownId(R.id.attachment_list_item);
		}
		// When the body is hidden, the images button's up link is set to the read-full button, and
		// the read-full button links up to the images button or the sender.
		if (mReadFullButton.getVisibility() == View.VISIBLE) {
			if (mBodyWebView.getVisibility() == View.VISIBLE) {
				mReadFullButton.setNextFocusUpId(R.id.html_body);
				mBodyWebView.setNextFocusDownId(R.id.readFullyButton);
			}
			else {
				if (mSwitchShowHtmlImagesButton.getVisibility() == View.VISIBLE) {
					mReadFullButton.setNextFocusUpId(R.id.showHideImagesButton);
				}
				else {
					mReadFullButton.setNextFocusUpId(R.id.from);
				}
				mSwitchShowHtmlImagesButton.setNextFocusUpId(R.id.readFullyButton);
			}
		}
	}

	/**
	 * Return the message ID we have been called to view
	 * @return - the requested message's ID
	 */
	private long getMessageId(Intent intent) {
		// Tries "message_id", then "msgId", accepting a String (parsed) or a Long; any other type
		// falls through to the last segment of the data URI. For "message_id" = "42" the result is
		// 42; an unparsable string or URI segment gives -1.
		if (intent.hasExtra("message_id") || intent.hasExtra("msgId")) {
			// try getting new extra's first, if not found get older one's
			Object o = intent.getExtras().get("message_id");
			if (o == null) {
				o = intent.getExtras().get("msgId");
			}

			Z7Logger.v(TAG, "Got message id: " + o + (o != null ? "(" + o.getClass() + ")" : ""));

			if (o instanceof String) {
				try {
					return Long.parseLong((String) o);
				}
				catch (NumberFormatException e) {
					Z7Logger.w(TAG, "extra 'message_id' could not be parsed, finishing");
					return -1;
				}
			}
			else if (o instanceof Long) {
				return (Long) o;
			}
		}

		Uri uri = intent.getData();
		if (uri != null) {
			try {
				return Long.parseLong(intent.getData().getLastPathSegment());
			} catch (Exception e) {
				return -1;
			}
		}

		return -1;
	}

	@Override
	protected void registerEvents() {
		super.registerEvents();
		// message body download callback
		mClient.registerCallback(ANSharedConstants.MSG_MAIL_BODY_CHUNK_DOWNLOADED, mHandler);
	}

	@Override
	protected void unregisterEvents() {
		super.unregisterEvents();
		mClient.unRegisterCallback(68, mHandler);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mDownloadingBodyStarted = false;
		toggleAttachmentObserver(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_item != null) {
			m_item.cancelDownloadBody();
		}

		View v = mSwitcher != null ? mSwitcher.getCurrentView() : null;
		// remove the current view
		if (v != null) {
			mSwitcher.removeView(v);
			// make sure its webview is destroyed
			destroyContentView(v);
		}
	}

	/**
	 * Rebuilds a plain id from the loaded data; onResume uses it to reload the shown message.
	 */
	private PIMItemId asPimId(EmailData emailData) {
		return new PIMItemId(emailData.getId(), emailData.getFolderId(), emailData.getAccountId());
	}

	/** Handles body download callbacks and internal messages. */
	protected final Handler mHandler = new Handler()
	{
		// Runs on the thread that created the handler, the activity's UI thread, for download
		// callbacks and the two internal codes.
		@Override
		public void handleMessage(Message msg)
		{

			// Registers the body chunk callback again on every message received.
			mClient.registerCallback(ANSharedConstants.MSG_MAIL_BODY_CHUNK_DOWNLOADED, mHandler);
			Bundle b = msg.getData();
			Z7Logger.v(TAG, "EmailViewer got a message " + msg + " with data " + b);

			switch (msg.what)
			{
				case ANSharedConstants.MSG_MAIL_BODY_CHUNK_DOWNLOADED: {
					// message body download callback
					if (m_item == null) {
						break;
					}

					long messageId = b.getLong("messageId");
					// A callback for another message is ignored while it is still downloading
					// fine; once it ends or fails, downloadComplete is called on that item, looked
					// up in the current message's folder.
					if (m_item.getId() != messageId) {
						Z7Logger.v(TAG, "Received a download notification for wrong message ID");
						if (b.getInt("errorCode", Z7_OK_VALUE) == Z7_OK_VALUE && b.getBoolean("isDownloading")) {
							break;
						}
						getPimService().getItem(messageId, m_data.getFolderId()).downloadComplete();
						break;
					}
					String contentType = b.getString("contentType");

					final int resultValue = b.getInt("errorCode", Z7_OK_VALUE);
					// On success the flag follows the callback; when downloading stops, the item
					// is told the download is complete, and if the body size changed the message
					// is reloaded and redrawn in the downloaded content type.
					if (resultValue == Z7_OK_VALUE) {
						mDownloadingBodyStarted = b.getBoolean("isDownloading");
						if (!mDownloadingBodyStarted) {
							m_item.downloadComplete();
						}

						boolean sizeChanged = b.getBoolean("sizeChanged");
						if (sizeChanged && !mDownloadingBodyStarted) {
							Z7Logger.v(TAG, "Body size changed");
							try {
								// Reloads the navigator's current item; if it is no longer in the
								// set, redrawing is skipped.
								reloadDataItem(false, mNavigator.get().current());
							}
							catch (ItemNavigator.NotFoundException e) {
								break;
							}
							updateBodyDisplay(contentType);
						}

						// Only HTML callbacks update the bar here; the plain text path hides it
						// when its conversion task finishes.
						if ("text/html".equals(contentType)) {
							updateBusyIndicator();
						}
					}
					else {
						// On failure all download state is cleared, buttons and menu are
						// re-enabled, and an error dialog is shown unless the activity is going
						// away.
						mDownloadingBodyStarted = false;
						m_item.downloadComplete();
						updateBusyIndicator();
						updateButtonFrame();
						supportInvalidateOptionsMenu();
						if (!isDestroying()) {
							displayMailBodyDownloadError(resultValue);
						}
					}
					break;
				}
				case CALL_MARK_READ: {
					if (!isDestroying()) {
						markRead();
					}
					break;
				}
				case CALL_NAVIGATOR_NOTFOUND: {
					Z7Logger.w(TAG, "cannot find item in navigator.");
					finish();
					break;
				}
				default:
					Z7Logger.d(TAG, "Received unknown message");
			}
		}
	};

	/**
	 * Picks where to go when the shown message leaves the set. With old list [A, B, C, D] and C
	 * removed, the candidate index is 1, so new list [A, B, D] gives B; B's old index 1 is not
	 * greater than 1, so the previous animation is used. If A is removed, the index is clamped to
	 * 0, giving B with the next animation.
	 */
	CurrentItemRemovedStrategy<PIMItemId> mRemoveStrategy =
			new CurrentItemRemovedStrategy<PIMItemId>() {
		// Written by currentItemMissing and read by the next onCurrentItemChanged to choose the
		// slide direction.
		boolean next = false;

		@Override
		public PIMItemId currentItemMissing(PIMItemId oldCurrent, List<PIMItemId> oldList, List<PIMItemId> newList) {
			// old index candidate, may be out of bounds in new list
			int nextIdx = oldList.indexOf(oldCurrent) - 1;

			// if out of bounds in new list then choose first item
			if (nextIdx < 0) {
				// Removing the first item yields index -1, which is clamped to the first item of
				// the new list.
				nextIdx = 0;
			}

			PIMItemId nextItem;
			if (nextIdx >= newList.size()) {
				// If the new list is shorter than the candidate index, its last item is used.
				nextItem = newList.get(newList.size() - 1);
			}
			else {
				nextItem = newList.get(nextIdx);
			}

			// is the item we are moving to older in list than requested move
			next = oldList.indexOf(nextItem) > nextIdx;
			return nextItem;
		}

		@Override
		public void onCurrentItemChanged(boolean deleted) {
			if (deleted) {
				final Animation in;
				if (next) {
					in = mInAnimationNext;
				}
				else {
					in = mInAnimationPrev;
				}

				final Animation out = next ? mOutAnimationNext :
						mOutAnimationPrev;

				mHandler.post(new Runnable() {
					//show next message or no message
					@Override
					public void run() {
						if (m_data.isUnread() && !isRemoteMessage) {
							checkMailDeletedUnreadState(m_data);
						}
						showCurrentMessage(in, out);
					}
				});

			}
			else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshCurrentDataItem();
						updateConversation();
						updateImportanceIcon(m_data.getImportance());
						updateFavouriteIcon(m_data.getFollowUpStatus());
						updateReplyForwardIcon(m_data.getShowAction());
					}
				});
			}
		}

		@Override
		public void noItemsToNavigate() {
			if (m_data.isUnread() && !isRemoteMessage) {
				checkMailDeletedUnreadState(m_data);
			}
			EmailViewerBase.this.finish();
		}
	};

	/**
	 * Update the data object to the given item.
	 */
	protected boolean reloadDataItem(boolean downloadContent, PIMItemId pimItemId) {
		// Returns false when the id is null or the email or PIM item cannot be found; on success
		// the current message's fields are replaced, its plain text cache cleared and its open
		// timer started.
		if (pimItemId == null) {
			return false;
		}

		mHtmlContainsImages = false;
		EmailData data = PIMItemResolver.getEmail(this.getApplicationContext(), pimItemId.getId());
		if (data == null) {
			return false;
		}

		m_data = data;
		// Clearing the cache makes the plain text task convert the new message's body instead of
		// showing the previous one.
		mCachedPlainText = null;
		m_item = getPimService().getItem(m_data.getId(), m_data.getFolderId());

		if (m_item != null) {
			m_currentSpecialFolderId  = getCurrentItemSpecialFolderId();
		}
		else {
			return false;
		}

		checkUnreadState(true);
		return true;
	}

	/**
	 * Like reloadDataItem but keeps the plain text cache, image flags and read timer, since the
	 * same message is only being refreshed after a change.
	 */
	private void refreshCurrentDataItem() {
		PIMItemId current;
		try {
			current = mNavigator.get().current();
			if (current == null) {
				return;
			}
		}
		catch (ItemNavigator.NotFoundException e) {
			return;
		}

		EmailData data = PIMItemResolver.getEmail(this.getApplicationContext(), current.getId());
		if (data == null) {
			return;
		}

		m_data = data;
		m_item = getPimService().getItem(m_data.getId(), m_data.getFolderId());

		if (m_item != null) {
			m_currentSpecialFolderId = getCurrentItemSpecialFolderId();
		}
	}

	/**
	 * Time when email was opened.
	 * <p>
	 * If (uninitialised) then -1
	 */
	private long openInterval = -1;

	/**
	 * Called after <code>reloadDataItem</code>, and when leaving the current message.
	 * @param isInit true when the message has just been loaded
	 */
	private void checkUnreadState(boolean isInit) {
		// On load, an unread local message starts the timer only if none is running, so the reload
		// in onResume keeps the first open time. On leave, it is marked read if open more than 300
		// ms: opened at t and left at t + 400 marks it read, left at t + 250 does not.
		if (isInit) {
			if (m_data.isUnread() && !isRemoteMessage) {
				if (openInterval == -1) {
					openInterval = System.currentTimeMillis();
				}
			}
			else {
				// if not an unread mail then ignore
				openInterval = -1;
			}
		}
		else {
			// leaving the message: mark as read if it has been open long enough
			if (m_data.isUnread() && !isRemoteMessage) {
				if (openInterval != -1) {
					if ((System.currentTimeMillis() - openInterval) > 300) {
						markRead();
					}
				}
			}
			openInterval = -1;
		}
	}

	/**
	 * Used when the message is deleted or moved: its current folder is looked up again so the read
	 * mark reaches the item where it now is. A folder id of 0 stops here, and the timer is cleared
	 * only after a successful mark.
	 */
	private void checkMailDeletedUnreadState(EmailData data) {
        if (data == null) {
            return;
        }
        if (openInterval != -1) {
            if ((System.currentTimeMillis() - openInterval) > 300) {
                // leaving within the timeout is ignored
                int folderid = PIMItemResolver.getEmailFolderId(this.getApplicationContext(), data.getId());
                if (folderid == 0) {
                    return;
                }
                PIMItem item = getPimService().getItem(data.getId(), folderid);
                if (item != null) {
                    item.markAsRead();
                    openInterval = -1;
                }
            }
        }
    }

	/**
	 * Load the data item, and potentially spawn network request for missing body data.
	 *
	 * @return The view for the content; null if message not found
	 */
	private View loadMessage(boolean downloadContent, PIMItemId itemId) {
		// Stops the observer first, which re-enables download notifications for the outgoing
		// message, then reloads; a message with neither part gets its preferred part requested
		// before the view is built.
		toggleAttachmentObserver(false);
		if (!reloadDataItem(downloadContent, itemId)) {
			return null;
		}
		mIsEmailHeaderOnly = !m_data.hasHtmlPart() && !m_data.hasPlainPart();
		if (mIsEmailHeaderOnly) {
			downloadContent();
		}

		toggleAttachmentObserver(true);

		return makeView();
	}

	/**
	 * Adds a save menu only for image hits in the body web view whose URL passes isValidImageUrl
	 * and yields a file name; in that case the superclass is skipped. Saving writes into the
	 * public Downloads directory through DownloadImageTask.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v instanceof ScrollAwareWebView) {
			ScrollAwareWebView webView = (ScrollAwareWebView) v;
			WebView.HitTestResult result = webView.getHitTestResult();
			if (result != null) {
				switch (result.getType()) {

				case WebView.HitTestResult.IMAGE_TYPE: // for selected image
				case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: { // anchor type with image as text
					final String url = result.getExtra();
					if (TextUtils.isEmpty(url)) {
						Z7Logger.d(TAG, "Save image not done for an empty URL");
						break;
					}
					if (!isValidImageUrl(url)) {
						Z7Logger.d(TAG, "Save image not done for an invalid image URL: " + url);
						break;
					}
					final String filename = URLUtil.guessFileName(url, null, null);
					if (TextUtils.isEmpty(filename)) {
						Z7Logger.d(TAG, "Save image not done for an empty file name: " + url);
						break;
					}
					getMenuInflater().inflate(R.menu.image_options, menu);
					android.view.MenuItem menuSaveImage = menu.findItem(R.id.image_menu_save);
					if (menuSaveImage != null) {
						menuSaveImage.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(android.view.MenuItem item) {
								File dir = Environment.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_DOWNLOADS);
								try {
									// The mkdirs result is ignored; a directory that cannot be
									// created shows up as a failure inside the task.
									dir.mkdirs();
									Z7Logger.v(TAG, "Save image: " + url);
									// run save image to file
									new DownloadImageTask().execute(new String[] {
											url, dir.getAbsolutePath(), filename
									});
								}
								catch (Exception e) {
									Z7Logger.d(TAG, "Save image error. Save to directory: " + dir, e);
								}
								return true;
							}
						});
					}
					return;
				}
				default:
					break;
				}
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Rejects invalid, about: and javascript: URLs and accepts network URLs without contacting
	 * them. Any other URL, such as content: or file:, is accepted only if the ContentResolver can
	 * open it; a failure to close the stream also counts as invalid.
	 */
	private boolean isValidImageUrl(String url) {
		if (!URLUtil.isValidUrl(url)) {
			return false;
		}
		if (URLUtil.isAboutUrl(url)) {
			return false;
		}
		if (URLUtil.isJavaScriptUrl(url)) {
			return false;
		}
		if (URLUtil.isNetworkUrl(url)) {
			return true;
		}

		// Android internal URL, check if it is available
		InputStream in = null;
		try {
			ContentResolver contentResolver = getContentResolver();
			Uri uri = Uri.parse(url);
			in = contentResolver.openInputStream(uri);
		}
		catch (Exception e) {
			Z7Logger.d(TAG, "Save image error: Can't open URL for read " + url, e);
			return false;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception e) {
				Z7Logger.d(TAG, "Save image error: Can't open URL for read " + url, e);
				return false;
			}
		}
		// OK
		return true;
	}

	/**
	 * Without a reply-to value this returns the sender text shown in the header, which may be a
	 * display name rather than an address.
	 */
	protected String getFrom() {
		if (mReplyTo != null && mReplyTo.trim().length() != 0) {
			return mReplyTo.trim();
		}
		else {
			return mFrom.getText().toString();
		}
	}

	/**
	 * Returns the body of the current view mode as plain text. For plain text, "a\r\nb\rc" becomes
	 * "a\nb\nc"; replacing CRLF first keeps it from becoming two line breaks.
	 */
	private String getVisibleBodyText() {
		String s;

		if (isViewHtml()) {
			String html = m_data.getHtmlBody();
			if (html == null) {
				html = "";
			}
			s = HTMLConverter.convertToPlainText(html);
		}
		else {
			// Replace <CR/LF> with <LF>. Replace any remaining lone <CR> characters to <LF>.
			String body = m_data.getPlainBody();
			if (body != null) {
				s = body.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
			}
			else {
				s = "";
			}
		}
		return s;
	}

	/**
	 * Builds an edit-event intent with the subject as title and the visible body as description.
	 */
	private Intent getSaveCalendarIntent() {
		Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
		calendarIntent.setType("vnd.android.cursor.item/event");
		calendarIntent.putExtra("title", mSubject.getText().toString());
		calendarIntent.putExtra("description", getVisibleBodyText());

		return calendarIntent;
	}

	@Override
	public boolean onPrepareSupportOptionsMenu(Menu menu) {
		boolean result = false;
		if (!isDestroying() && m_data != null) {
			boolean isOutbox = m_currentSpecialFolderId == 2; // outbox special folder
			ClientAccount account = mApi.getAccount(m_data.getAccountId());
			FeatureVerifier featureVerifier = FeatureVerifierHelper.getFeatureVerifier(account,
			        Z7Constants.Z7_CONTENT_ID_MAIL, FeatureVerifierHelper.DEFAULT_FEATURE_ENABLED);

			MenuItem mi;
			mi = menu.findItem(R.id.mark_unread);
			mi.setVisible(!isOutbox && featureVerifier.isFeatureSupported("mark-unread") && !isRemoteMessage);

			mi = menu.findItem(R.id.mark_read);
			mi.setVisible(!isOutbox && featureVerifier.isFeatureSupported("mark-read") && !isRemoteMessage);

			mi = menu.findItem(R.id.save_to_calendar);
			mi.setVisible(false);

			menu.findItem(R.id.menu_show_images).setVisible(false);

			boolean hasForceUpgrade = Utility.hasForcedUpgrade(this);

			mi = menu.findItem(R.id.mail_reply_forward);
			mi.setEnabled(!hasForceUpgrade);
			mi.setVisible(!isOutbox && featureVerifier.isFeatureSupported("forward"));

			mi = menu.findItem(R.id.mail_delete);
			mi.setVisible(!isOutbox && featureVerifier.isFeatureSupported("delete") && !isRemoteMessage);

			mi = menu.findItem(R.id.mail_set_flag);
			mi.setEnabled(!hasForceUpgrade);
			mi.setVisible(!isOutbox && !isRemoteMessage);

			mi = menu.findItem(R.id.mail_clear_flag);
			mi.setEnabled(!hasForceUpgrade);
			mi.setVisible(!isOutbox && !isRemoteMessage);

			boolean isJunkFolder = (m_currentSpecialFolderId == 6); // junk special folder
			// Queries the folder table each time the menu is prepared.
			boolean isSyncFolder = getFolderSyncStatus();

			mi = menu.findItem(R.id.mail_move_to_folder);
			mi.setVisible(!isOutbox && featureVerifier.isFeatureSupported("move") && isSyncFolder &&
					!isRemoteMessage);

			mi = menu.findItem(R.id.mail_junk);
			mi.setEnabled(!hasForceUpgrade);
			mi.setVisible(!isOutbox && !isJunkFolder && isSyncFolder && !isRemoteMessage);

			mi = menu.findItem(R.id.mail_not_junk);
			mi.setEnabled(!hasForceUpgrade);
			mi.setVisible(!isOutbox && isJunkFolder && isSyncFolder && !isRemoteMessage);

			mi = menu.findItem(R.id.mail_play_voicemail);
			mi.setEnabled(!hasForceUpgrade);
			mi.setVisible(!isOutbox && m_data.isVoicemail() && !isRemoteMessage);

			mi = menu.findItem(R.id.accept_meeting);
			mi.setEnabled(false);
			mi.setVisible(false);

			mi = menu.findItem(R.id.tentative_meeting);
			mi.setEnabled(false);
			mi.setVisible(false);

			mi = menu.findItem(R.id.decline_meeting);
			mi.setEnabled(false);
			mi.setVisible(false);

			mi = menu.findItem(R.id.remove_meeting);
			mi.setEnabled(false);
			mi.setVisible(false);

			mi = menu.findItem(R.id.mail_switch_body);
			// The switch item shows while in HTML mode or when the account supports HTML; its
			// title offers HTML only from plain mode with HTML supported.
			mi.setVisible(!isOutbox && (isViewHtml() || isHtmlFeature()));
			mi.setEnabled(mIsSwitchBodyMenuItemEnabled);
			if (!isViewHtml() && isHtmlFeature()) {
				mi.setTitle(getString(R.string.view_as_html));
			}
			else {
				mi.setTitle(getString(R.string.view_as_plain_text));
			}

			mi = menu.findItem(R.id.mail_read_full);
			mi.setVisible(mIsReadFullMenuItemVisible);
			mi.setEnabled(mIsReadFullMenuItemEnabled);
			result = true;
		}
		return result;
	}

	private int getCurrentItemSpecialFolderId()
	{
	    // Requires a loaded message; the folder lookup returns 0 when the folder row is missing.
	    assert(m_data != null);
	    return findSpecialFolderId(m_data.getFolderId());
	}

	@Override
	public boolean onCreateSupportOptionsMenu(Menu menu) {
		// The menu is inflated once; onPrepareSupportOptionsMenu then sets per-message state
		// before each show.
		getSupportMenuInflater().inflate(R.menu.email_view, menu);
		return true;
	}

	private boolean setFlag(int itemId) {
		// The flag icon changes right away to status 2 or 0, matching updateFavouriteIcon. Returns
		// false and changes nothing when no global PIM service is available.
		boolean result = false;

		PIMItemId[] pimItems = new PIMItemId[] {
				new PIMItemId(m_item.getId(), m_item.getFolder(), m_data.getAccountId()) };
		GlobalPIMService globalPIMService = mApi.getGlobalPIMService();
		if (null != globalPIMService) {
			boolean markFavorite = (itemId == R.id.mail_set_flag);
			if (markFavorite) {
				globalPIMService.markFavorite(pimItems);
				updateFavouriteIcon(2);
			}
			else {
				globalPIMService.clearFavorite(pimItems);
				updateFavouriteIcon(0);
			}
			result = true;
		}

		return result;
	}

	private boolean itemJunk(int itemId) {
		// Looks the item up again by the current id and folder; menu item mail_junk marks as junk
		// and mail_not_junk clears it.
		boolean result = false;
		boolean isJunk = (itemId == R.id.mail_junk);
		PIMService pimService = mApi.getPIMService(m_data.getAccountId());
		if (null != pimService) {
			PIMItem pimItem = pimService.getItem(m_item.getId(), m_item.getFolder());
			if (null != pimItem) {
				pimItem.markAsJunk(isJunk);
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.mail_delete: {
				// The default for the delete confirmation comes from a resource integer, where 1
				// means confirm; the positive button calls onClick(DialogInterface), which
				// deletes.
				Boolean confirmNeeded = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getBoolean("checkbox_email_delete_confirmation",
						mResourceHelper.getInteger(R.integer.email_delete_confirmation) == 1);
				if (confirmNeeded != null && confirmNeeded) {
					new CustomAlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getResources().getString(R.string.deleteConfirmation))
							.setMessage(R.string.email_confirm_discard)
							.setPositiveButton(R.string.button_yes, this)
							.setNegativeButton(R.string.button_no, null)
							.create().show();
				}
				else {
					// Records the id before deleting so finish can report it to the caller.
					setEmailMovingToResult();
					deleteCurrent();
				}
				break;
			}
			case R.id.mail_compose:
			case R.id.mail_forward:
			case R.id.mail_reply:
			case R.id.mail_reply_all:
				// Compose email
				createNewEmail(item.getItemId());
				break;
			case R.id.mail_move_to_folder: {
				//start folder list activity for result
				Intent intent = new Intent(this, EmailFolderList.class);
				intent.putExtra("account_id", m_data.getAccountId());
				// The id is passed as int; onActivityResult reads it back under the same key.
				intent.putExtra("msg_id", (int) m_item.getId());
				intent.putExtra("ori_folder_id", m_item.getFolder());
				startActivityForResult(intent, ACTIVITY_RESULT_MOVE_TARGET_SELECTED);
				break;
			}
			case R.id.mail_play_voicemail: {
				if (m_data.getAttachmentCount() > 0) {
					// The voicemail action plays the first listed attachment.
					AttachmentData attachment = m_data.getAttachments(false).get(0);
					downloadAttachment(attachment);
				}
				else {
					Toast.makeText(this, this.getResources().getString(R.string.no_attachment_message),
					        Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case R.id.mail_previous:
				moveToPreviousMessage();
				break;
			case R.id.mail_next:
				moveToNextMessage();
				break;
			case R.id.mail_read_full:
				doReadFullEmailContent();
				break;
			case R.id.mark_read:
				m_item.markAsRead();
				break;
			case R.id.mark_unread:
				m_item.markAsUnread();
				// stop tracking the open time so it is not marked read when leaving
				openInterval = -1;
				break;
			case R.id.mail_set_flag:
			case R.id.mail_clear_flag: {
				setFlag(item.getItemId());
				break;
			}
			case R.id.mail_junk:
			case R.id.mail_not_junk: {
				itemJunk(item.getItemId());
				break;
			}
			case R.id.mail_switch_body:
				if (isViewHtml()) {
					// If the target part is already stored it is shown directly; otherwise a
					// forced download is requested and the body is redrawn when the download
					// callback reports the new size.
					if (m_data.hasPlainPart()) {
						displayPlainTextBody(false);
					}
					else {
						downloadContent("text/plain", false, true);
					}
				}
				else {
					if (m_data.hasHtmlPart()) {
						displayHtmlBody(false);
					}
					else {
						downloadContent("text/html", false, true);
					}
				}
				break;
			case R.id.save_to_calendar: {
				try {
					startActivity(getSaveCalendarIntent());
				}
				catch (ActivityNotFoundException ex) {
					Z7Logger.i(TAG, "No activity found for save to calendar");
					Toast.makeText(this, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case R.id.menu_show_images: {
				showOrHideImages();
				break;
			}
			default:
				mBodyWebView.invalidate();
				handled = super.onMenuItemSelected(featureId, item);

		}
		return handled;
	}

	private void downloadAttachment(AttachmentData attachment){
		// Offline devices get an alert; online, a download activity is started only when
		// AttachmentUtil reports a download is needed and returns an intent.
		if (isDeviceConnectedToNetwork()) {
			if (AttachmentUtil.isDownloadNeeded(this, m_data, attachment)) {
				Intent i = AttachmentUtil.getDownloadIntent(this, m_data, attachment, m_currentSpecialFolderId);
				if (i != null) {
					startActivityForResult(i, ACTIVITY_RESULT_ATTACHMENT_DETAILS);
				}
			}
		}
		else {
			Utility.getSimpleTitleTextAlertDialog(this, getText(R.string.general_error_text).toString(),
			        getText(R.string.connection_failure).toString(), null).show();
		}
	}

	/** Construct the view; call <code>updateData()</code> once before returning the view. */
	protected View makeView() {
		// Inflates a new content view for each message and rebinds every view field to it before
		// updateData fills it. JavaScript and web storage are turned off for message bodies.
		int view = R.layout.email_viewer2;
		View v = mLayoutInflater.inflate(view, null);
		// Locate UI elements
		mSubject = (TextView) v.findViewById(R.id.subject);
		mHeaderDetails = v.findViewById(R.id.header_details);
		mTo = (TextView) v.findViewById(R.id.to);
		mCC = (TextView) v.findViewById(R.id.cc);
		mBCC = (TextView) v.findViewById(R.id.bcc);
		mFrom = (TextView) v.findViewById(R.id.from);
		mImportanceIcon = (ImageView) v.findViewById(R.id.mail_importance_icon);
		mFlagIcon = (ImageView) v.findViewById(R.id.mail_favorite_icon);
		mReplyForwardIcon = (ImageView) v.findViewById(R.id.mail_reply_and_forward_icon);
		mFrom.setOnClickListener(this);
		mTo.setOnClickListener(this);
		mCC.setOnClickListener(this);
		mReadFullButton = (Button) v.findViewById(R.id.readFullyButton);
		if (mReadFullButton != null) {
			// Underlines the button text so it reads as a link.
			mReadFullButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		}
		mBodyWebView = (ScrollAwareWebView) v.findViewById(R.id.html_body);

		mBodyWebView.getSettings().setJavaScriptEnabled(false);
		mBodyWebView.getSettings().setDatabaseEnabled(false);
		mBodyWebView.getSettings().setBuiltInZoomControls(true);
		mBodyWebView.setDisplayZoomControls(false);
		mBodyWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mBodyWebView.getSettings().setUseWideViewPort(true);
		mBodyWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mBodyWebView.getSettings().setUseWideViewPort(false);
		mBodyWebView.setFocusable(true);
	   	mSwitchShowHtmlImagesButton = (Button) v.findViewById(R.id.showHideImagesButton);
		mSent = (TextView) v.findViewById(R.id.sent);
		mHeader = (LinearLayout) v.findViewById(R.id.header);

		mFrom.setFocusable(true);
		mFrom.requestFocus();
		mContactBadge = (QuickContactBadge) v.findViewById(R.id.contactBadge);
		mContactBadge.setOnClickListener(this);
		mLoadingBar = (ProgressBar) v.findViewById(R.id.loadingProgress);
		// The loading bar shows when a page starts and hides when it finishes only if no body
		// download is still running.
		mBodyWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mLoadingBar != null && !m_item.isDownloadingBody() && !mDownloadingBodyStarted) {
					mLoadingBar.setVisibility(View.GONE);
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (mLoadingBar != null && !mLoadingBar.isShown()) {
					mLoadingBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens in an external browsable activity and the web view stays on the
				// message; if no activity can handle it, false lets the web view load the link
				// itself.
				Uri uri = Uri.parse(url.toString());
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					startActivity(browserIntent);
					return true;
				}
				catch (ActivityNotFoundException ex) {
					return false;
				}
			}
		});
		registerForContextMenu(mBodyWebView);
		// Touches landing on the dispatcher are forwarded to the body web view.
		TouchDispatcher tiv = (TouchDispatcher) v.findViewById(R.id.touch_dispatcher);
		tiv.setDispatchTouchTo(mBodyWebView);

		mReadFullButton.setOnClickListener(this);
		if (mSwitchShowHtmlImagesButton != null) {
			mSwitchShowHtmlImagesButton.setOnClickListener(this);
		}

		mConversationTag = v.findViewById(R.id.conversation_top_bar);
		mConversationInf = v.findViewById(R.id.conversation_counts_top_bar);

		// Must come last, since updateData reads the view fields bound above.
		updateData(v);
		return v;
	}

	private void updateData(View view) {
		// The body goes last because displayHtmlBody and the plain text task call
		// updateButtonFrame, which uses the buttons and message data set up before.
		updateHeader();
		updateConversation();
		updateAttachmentFrame(view);
		updateBodyDisplay();
	}

	private void updateHeader() {
		if (m_data != null) {
			String fromAddress = m_data.getFromAddress();
			// Starts the asynchronous contact lookup; its result is used only when the sender or
			// badge is clicked.
			lookUpContactUri(fromAddress);
			String s = null;
			if (!TextUtils.isEmpty(fromAddress)) {
				s = formatSenderVisibleName(fromAddress);
			}
			else {
				s = getString(R.string.unknown_address);
			}
			mFrom.setText(s);
			mSubject.setText(m_data.getSubject());
			setRecipient(EmailData.Recipient.TO, mTo, R.string.email_viewer_to);
			setRecipient(EmailData.Recipient.CC, mCC, R.string.email_viewer_cc);
			setRecipient(EmailData.Recipient.BCC, mBCC, R.string.email_viewer_bcc);
			mSent.setText(formatDateTime(m_data.getSentDate()));

			updateImportanceIcon(m_data.getImportance());
			updateFavouriteIcon(m_data.getFollowUpStatus());
			updateReplyForwardIcon(m_data.getShowAction());
		}
	}

	private void updateConversation()
	{
		PIMItemId current;
		try {
			current = mNavigator.get().current();
			if (current == null) {
				return;
			}
		}
		catch (ItemNavigator.NotFoundException e) {
			return;
		}
		// The bar appears only in conversation mode for a conversation with more than one message.
		// At position 2 of 5 with 1 unread, "{0}", "{1}" and "{2}" become 2, 5 and 1.
		if (mUseConversations && current instanceof PIMItemIdWithConversation &&
		        ((PIMItemIdWithConversation) current).getMessageCount() > 1) {
			int mailCount = ((PIMItemIdWithConversation) current).getMessageCount();
			int mailIndex = ((PIMItemIdWithConversation) current).getMessagePosition();
			int unreadCount = ((PIMItemIdWithConversation) current).getUnreadCount();
			String conversationText = getString(R.string.email_conversation_inf)
			        .replace("{0}", String.valueOf(mailIndex))
					.replace("{1}", String.valueOf(mailCount))
					.replace("{2}", String.valueOf(unreadCount));
			Z7Logger.v(TAG, " conversation text is " + conversationText);
			((MyCustomFontTextView) mConversationInf).setText(conversationText);
			mConversationTag.setVisibility(View.VISIBLE);
			mConversationInf.setVisibility(View.VISIBLE);
		}
		else {
			mConversationTag.setVisibility(View.GONE);
			mConversationInf.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing for a message without attachments. Below COLLAPSE_ATT_LIST_COUNT (2) listed
	 * attachments the list is shown open and the count row hidden; from 2 on the list is collapsed
	 * behind a count row the user can tap.
	 */
	private void updateAttachmentFrame(View view) {
		if (m_data != null && view != null) {
			short attachmentCount = m_data.getAttachmentCount();
			if (attachmentCount != 0) {

				ViewStub vs = (ViewStub) view.findViewById(R.id.stub_attachments);
				if (vs != null) {
					// The stub replaces itself on first inflation, so later calls for the same
					// view find null and reuse the existing list.
					vs.inflate();
				}

				view.findViewById(R.id.attachment_info).setVisibility(View.VISIBLE);

				Z7Logger.v(TAG, "Found " + attachmentCount + " attachments. getting Mail");
				LinearLayout attachmentList = (LinearLayout) view.findViewById(R.id.attachment_list);
				if (m_data.isVoicemail()) {
					((ImageView) view.findViewById(R.id.attachments)).setImageResource(R.drawable.email_attach_voicemail);
				}
				View attachCountView = view.findViewById(R.id.attachment_count_view);
				// Only attachments stored outside the app's files directory are listed; when none
				// are, the list is shown without the count row.
				if (createOrUpdateAttachments(attachmentList)) {
					TextView tv = (TextView) view.findViewById(R.id.attachment_title);
					if (attachmentCount < EmailViewerBase.COLLAPSE_ATT_LIST_COUNT) {
						attachCountView.setVisibility(View.GONE);
						attachmentList.setVisibility(View.VISIBLE);
						View firstAttachItemView = attachmentList.getChildAt(0);
						if (firstAttachItemView != null)
							firstAttachItemView.setNextFocusUpId(R.id.header);
					}
					else {
						attachCountView.setVisibility(View.VISIBLE);
						attachCountView.setOnClickListener(EmailViewerBase.this);
						tv.setVisibility(View.VISIBLE);
						if (attachmentCount > 1) {
							tv.setText(getString(R.string.attachments).replace(
							        "{0}", Integer.toString(attachmentCount)));
						}
						else {
							tv.setText(getString(R.string.attachment_singular));
						}
						attachmentList.setVisibility(View.GONE);
						ImageView collapserImage = (ImageView) attachCountView.findViewById(R.id.collapser_button);
						collapserImage.setImageResource(R.drawable.email_icon_drop02);
					}
				}
				else {
					attachmentList.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void toggleAttachmentObserver(boolean enable) {
		// Enabling registers the listener; disabling also re-enables download notifications for
		// the current account and forgets the resolved show-images choice, so it is read again for
		// the next message.
		if (enable) {
			if (mEmbeddedAttachmentObserver == null) {
				mEmbeddedAttachmentObserver = new EmbeddedAttachmentObserver(mHandler);
			}
			mEmbeddedAttachmentObserver.start();
		}
		else if (m_data != null && mEmbeddedAttachmentObserver != null) {
			// Enable download notifications again
			setDownloadNotificationsEnabled(m_data, true);
			mEmbeddedAttachmentObserver.stop();
			mShowHtmlImages = null;
		}
	}

	private void updateBusyIndicator() {
		// The bar shows while either the item or the local flag reports a body download.
		if (m_item != null && mLoadingBar != null) {
			if (m_item.isDownloadingBody() || mDownloadingBodyStarted) {
				mLoadingBar.setVisibility(View.VISIBLE);
			}
			else {
				mLoadingBar.setVisibility(View.GONE);
			}
		}
	}

	private void updateBodyDisplay() {
		// HTML is chosen when preferred and the message has HTML or lacks plain text, or when only
		// HTML exists. A plain-preferring account viewing an HTML-only message gets HTML; an
		// HTML-preferring account viewing a plain-only message gets plain text.
		if (m_data != null) {
			if ((mIsHtmlPreferred && (m_data.hasHtmlPart() || !m_data.hasPlainPart())) ||
			        (m_data.hasHtmlPart() && !m_data.hasPlainPart())) {
				displayHtmlBody(false);
			}
			else {
				displayPlainTextBody(false);
			}
		}
	}

	/**
	 * Used after a download whose size changed, to show the part that was just fetched.
	 */
	private void updateBodyDisplay(String contentType) {
		if ("text/html".equals(contentType)) {
			displayHtmlBody(false);
		}
		else {
			displayPlainTextBody(false);
		}
	}

	/**
	 * Receives attachment download events from the app, keeps the status of the shown message's
	 * attachments current, and redraws the HTML body once the embedded images it waits for have
	 * arrived.
	 */
	private class EmbeddedAttachmentObserver extends Z7ConnectionListener {
		public EmbeddedAttachmentObserver(Handler handler) {
			super(handler);
		}

		public void start() {
			mApp.registerListener(this);
		}

		public void stop() {
			mApp.unregisterListener(this);
		}

		/**
		 * Searches listed and embedded attachments together, since callbacks identify an
		 * attachment only by position; returns null when none matches.
		 */
		private AttachmentData findAttachmentByPosition(int position) {
			List<AttachmentData> attachments = new ArrayList<AttachmentData>(m_data.getAttachments(true));
			attachments.addAll(m_data.getEmbeddedAttachments(true));

			for (AttachmentData data : attachments) {
				if (data.getPosition() == position) {
					return data;
				}
			}

			return null;
		}

		@Override
		public void onCallback(Z7ServiceCallback callback) {
			Z7ServiceConstants.SystemCallbackType callbackType =
					Z7ServiceConstants.SystemCallbackType.fromId(callback.getEventId());
			if (callbackType == null) {
				return;
			}

			switch (callbackType) {
				case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED:
				case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED:
				case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS:
				case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED: {
					Z7Logger.v(TAG, "Embedded attachment download listener. " + callback);

					int messageId = callback.getInt("messageId");
					int position = callback.getInt("position");

					// Events for other messages are dropped without a lookup.
					if (messageId != m_item.getId()) {
						// Not our message
						break;
					}

					Z7Logger.v(TAG, "handling " + callbackType);
					AttachmentData attachment = findAttachmentByPosition(position);
					if (attachment == null) {
						Z7Logger.e(TAG, "Attachment doesn't exist. message: " + messageId + ", position: " + position);
						break;
					}

					// An attachment counts as embedded when it has a content id, the key used for
					// cid: image sources.
					boolean isEmbedded = !TextUtils.isEmpty(attachment.getContentId());

					// Need to refresh both embedded and normal attachments
					boolean refreshUI = false;
					switch (callbackType) {
						case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED:
							refreshUI = true;
							attachment.setStatus(ANSharedConstants.DOWNLOAD_STATUS_COMPLETED); // downloaded
							View view = mSwitcher.getCurrentView();
							updateAttachmentFrame(view);
							if (isEmbedded) {
								AttachmentUtil.removeAttachmentNotification(EmailViewerBase.this, m_data, attachment);
							}
							break;
						case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED:
							refreshUI = true;
							attachment.setStatus(ANSharedConstants.DOWNLOAD_STATUS_CANCELED); // cancelled
							break;
						case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED:
							refreshUI = true;
							break;
						default:
							break;
					}

					if (refreshUI) {
						updateBusyIndicator();
					}

					// The HTML body is redrawn only in HTML mode with images shown, and only after
					// a finished, cancelled or failed embedded download.
					if (refreshUI && isEmbedded && isViewHtml() && isShowHtmlImages()) {
						boolean refresh = true;
						HashSet<Integer> downloadingAttachments = new HashSet<Integer>(getPimService()
								.getDownloadingAttachments(messageId));
						// The attachment that just reported is removed from the downloading set,
						// so only other transfers can hold back the redraw.
						downloadingAttachments.remove(new Integer(position));
						if (!downloadingAttachments.isEmpty()) {
							// Is there any other embedded attachment being downloaded
							for (AttachmentData data : m_data.getEmbeddedAttachments(true)) {
								int pos = data.getPosition();
								if (pos == position || TextUtils.isEmpty(data.getContentId())) {
									continue;
								}
								if (downloadingAttachments.contains(new Integer(pos))) {
									// Yes, don't refresh now
									refresh = false;
									break;
								}
							}
						}

						// Redraws with refresh true, which keeps focus and starts no new
						// downloads.
						if (refresh) {
							displayHtmlBody(true);
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Stores "1" on the item under the show-images extra key, or clears it, so the choice persists
	 * for that message.
	 */
	private void setShowHtmlImages(boolean setValue) {
		mShowHtmlImages = setValue;
		m_item.setExtra(EXTRA_KEY_SHOW_HTML_IMAGES, setValue ? "1" : null);
	}

	/**
	 * A stored "1" means show; without it the account's always-load preference decides. The result
	 * is cached until the observer stops.
	 */
	private boolean isShowHtmlImages() {
		if (mShowHtmlImages == null) {
			String showImage = PIMItemResolver.getEmailExtra(new com.pelvitec.Z7.common.pim.CursorFactory() {
					@Override
					public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
					        String sortOrder) {
						return getContentResolver().query(uri, projection, selection,
						        selectionArgs, sortOrder);
					}
				}, m_item.getId(), EXTRA_KEY_SHOW_HTML_IMAGES, null);
			if (showImage != null && "1".equals(showImage)) {
				mShowHtmlImages = true;
			}
			else {
				mShowHtmlImages = mAlwaysLoadImage;
			}
		}
		return mShowHtmlImages;
	}

	/**
	 * Adds list items for the attachments that are not stored internally.
	 *
	 * @param attachmentList Linear layout which either contains the items or items should be added into.
	 * @return true if at least one attachment is listed; false otherwise
	 */
	private boolean createOrUpdateAttachments(LinearLayout attachmentList) {
		// Existing list items, found by their id tag, are reused, so repeated calls add only new
		// attachments; internal files are hidden and not counted.
		boolean hasAttachments = false;
		for (AttachmentData attachment : m_data.getAttachments(false)) {
			int id = (int) attachment.getId();

			View child = findAttachmentListItem(attachmentList, id);
			// Skip attachment if file is internal (contentUri startsWith file:)
			String contentUri = attachment.getContentUri();
			if (isInternal(this, contentUri)) {
				if (child != null) {
					child.setVisibility(View.GONE);
				}
				continue;
			}

			hasAttachments = true;
			if (child == null) {
				// Not yet in list
				child = inflateAttachment(id, attachment.getDisplayName(), attachment.getSize(), attachment.getEstimatedSize());
				attachmentList.addView(child);
			}
		}

		return hasAttachments;
	}

	/**
	 * True only for a file: URI whose path starts with the app's private files directory; other
	 * schemes, a null URI and an unparsable URI give false.
	 */
	private boolean isInternal(Context context, String contentUri) {
		boolean result = false;
		
		if (contentUri != null && contentUri.startsWith("file:")) {
			try {
				File contentFile = new File(new URI(contentUri));
				String contentPath = contentFile.getAbsolutePath();
				String storagePath = context.getFileStreamPath("").getAbsolutePath();
				result = contentPath.startsWith(storagePath);
			}
			catch (URISyntaxException e) {
				Z7Logger.w(TAG, "Can't parse attachment URI: " + contentUri);
			}
		}
		
		return (result);
	}

	/**
	 * Find the attachment list item tagged with the given attachment id.
	 *
	 * @return the list item, or null if not found
	 */
	private View findAttachmentListItem(LinearLayout attachmentList, int _id) {
		// Matches items by the Integer tag set in inflateAttachment; returns null when none
		// carries the id.
		View child = null;
		int childCount = attachmentList.getChildCount();
		for (int i = 0; i < childCount; i++) {
			child = attachmentList.getChildAt(i);
			if (child.getTag() instanceof Integer && ((Number) child.getTag()).intValue() == _id) {
				// Already in list
				return child;
			}
		}
		return null;
	}

	/**
	 * Inflate and setup details.
	 *
	 * @param filename The shown name of attachment
	 * @return A rendered list view item.
	 */
	private View inflateAttachment(int _id, String filename, long size, long estSize) {
		// Shows the estimated size when the real size is 0 or negative. All items share one view
		// id, so onClick dispatches on that id and reads the attachment id from the tag.
		View child;

		child = getLayoutInflater().inflate(R.layout.attachment_list_item, null);

		((TextView) child.findViewById(R.id.attachment_name)).setText(filename);
		((TextView) child.findViewById(R.id.attachment_size)).setText(Formatter.formatFileSize(this, size <= 0 ? estSize : size));
		// Items in special folder 2 are not clickable.
		if (m_currentSpecialFolderId != 2) { //if in outbox folder, do not open attachment
			child.setClickable(true);
			child.setOnClickListener(this);
		}
		else {
			child.setClickable(false);
		}
		child.setTag(Integer.valueOf(_id));
		child.setId(R.id.attachment_list_item);

		if (m_data.isVoicemail()) {
			((ImageView) child.findViewById(R.id.attachment_icon)).setImageResource(R.drawable.email_attach_voicemail);
		}

		return child;
	}

	/** Has touch moved over the header. */
	private boolean moveOverHeader(int x, int y) {
		// Compares the point with the header's drawing rectangle, which is in the header's own
		// coordinates starting at its scroll offset.
		LinearLayout header = (LinearLayout) findViewById(R.id.header);

		Rect outRect = new Rect();
		header.getDrawingRect(outRect);
		return (outRect.contains(x, y));
	}

	/**
	 * Uses screen coordinates on both sides: the button's global visible rectangle and the event's
	 * raw position.
	 */
	private boolean touchOverReadFullBtn(int x, int y) {
		boolean result = false;

		Rect rect = new Rect();
		if (mReadFullButton != null) {
			mReadFullButton.getGlobalVisibleRect(rect);
			if (rect.contains(x, y)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Clears the download flag, cancels a pending plain text conversion so it cannot draw into the
	 * next message, and applies read marking before moving. Without a next message the activity
	 * finishes and false is returned.
	 */
	protected boolean moveToNextMessage() {
		//reset mDownloadingBodyStarted flag
		mDownloadingBodyStarted = false;
		cancelDisplayPlainTextBodyAsyncTask();

		checkUnreadState(false);

		// cancel execution on no next message available
		boolean result = true;
		if (!mNavigator.get().hasNext()) {
			finish();
			result = false;
		}
		else {
			try {
				mNavigator.get().next();
			}
			catch (ItemNavigator.NotFoundException e) {
				finish();
				return false;
			}

			result = showCurrentMessage(mInAnimationNext, mOutAnimationNext);
		}

		return result;
	}

	/**
	 * Mirrors moveToNextMessage with the previous item and the slide-right animations.
	 */
	protected boolean moveToPreviousMessage() {

		//reset mDownloadingBodyStarted flag
		mDownloadingBodyStarted = false;
		cancelDisplayPlainTextBodyAsyncTask();

		checkUnreadState(false);

		// cancel execution on no previous message available
		boolean result = true;
		if (!mNavigator.get().hasPrevious()) {
			finish();
			result = false;
		}
		else {
			try {
				mNavigator.get().previous();
			}
			catch (ItemNavigator.NotFoundException e) {
				finish();
				return false;
			}
			result = showCurrentMessage(mInAnimationPrev, mOutAnimationPrev);
		}

		return result;
	}

	/** Showing the current message of the navigator. */
	protected boolean showCurrentMessage(Animation in, Animation out) {
		// Returns false when the navigator is not ready, the current item is gone, or the message
		// cannot be loaded; callers decide whether to finish.
		boolean result = false;

		if ((mNavigator == null) || (mNavigator.get() == null)) {
			return result;
		}

		try {
			View view = loadMessage(false, mNavigator.get().current());

			if (view == null) {
				result = false;
			}
			else {
				showMessage(view, in, out);
				result = true;
			}
		}
		catch (ItemNavigator.NotFoundException e) {
			// ignored, the caller handles a false result
		}

		return result;
	}

	/**
	 * Adds the new view, animates to it, then removes the old view and schedules its web view
	 * destruction; focus order is rebuilt for the new view.
	 */
	private void showMessage(View view, Animation in, Animation out) {
		mSwitcher.setInAnimation(in);
		mSwitcher.setOutAnimation(out);
		View current = mSwitcher.getCurrentView();
		mSwitcher.addView(view);
		mSwitcher.showNext();
		// remove the previous view
		if (current != null) {
			mSwitcher.removeView(current);
			// make sure its webview is destroyed
			destroyContentView(current);
		}
		mFrom.requestFocus();
		resetFocusOrder();
	}

	/**
	 * cancel(false) lets a running background step end; the task checks isCancelled so it does not
	 * cache its result, and onCancelled runs instead of onPostExecute.
	 */
	private void cancelDisplayPlainTextBodyAsyncTask() {
		if (dispalyPlainTextBodyAsyncTask != null && dispalyPlainTextBodyAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			Z7Logger.d(TAG, "try to cancel display plain text body async task");
			dispalyPlainTextBodyAsyncTask.cancel(false /*mayInterruptIfRunning*/);
		}
	}

	// Attachment activities
	private static final int ACTIVITY_RESULT_ATTACHMENT_DETAILS = 2;
	// Move activity
	private static final int ACTIVITY_RESULT_MOVE_TARGET_SELECTED = 1;

	/**
	 * After a folder pick, the message is moved only when the target folder differs from the
	 * original; its id is recorded for finish and timed read marking is applied to the shown
	 * message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Z7Logger.d(TAG, "onActivityResult :" + requestCode);
		if (requestCode == ACTIVITY_RESULT_MOVE_TARGET_SELECTED && resultCode == RESULT_OK) {

			int folderId = data.getIntExtra("folder", -1);
			int messageId = data.getIntExtra("msg_id", 0);
			int accountId = data.getIntExtra("account_id", 0);
			int current_folderId = data.getIntExtra("ori_folder_id", 0);
			if (messageId == 0) {
				Z7Logger.e(TAG, "Missing message id after move target selection");
			}
			else if (current_folderId != folderId) {
				Z7Logger.i(TAG, "Message " + messageId + " should be moved to folder " + folderId);
				// get the item based on the original folder id
				final PIMService pimService = mApi.getPIMService(accountId);
				final PIMItem temp_item = pimService.getItem(messageId, current_folderId);
				movedItems.add(new PIMItemId(messageId, current_folderId, accountId));
				if (temp_item != null) {
					temp_item.moveToFolder(folderId);
				}

				if (m_data != null && m_data.isUnread() && !isRemoteMessage) {
					checkMailDeletedUnreadState(m_data);
				}

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the current item and account; called before deleting so the caller learns about the
	 * removal.
	 */
	public void setEmailMovingToResult() {
		movedItems.add(new PIMItemId(m_item.getId(), m_item.getFolder(), m_data.getAccountId()));
	}

	/**
	 * Sets RESULT_OK with the moved ids only when the list is not empty; otherwise any result set
	 * earlier, such as RESULT_CANCELED, stays.
	 */
	@Override
	public void finish() {
		if (!movedItems.isEmpty()) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("email_is_moved", true);
			resultIntent.putExtra("moved_items", movedItems);
			setResult(RESULT_OK, resultIntent);
		}
		super.finish();
	}

	/**
	 * The first resume builds the navigator; each resume activates it unless it is still loading
	 * and reloads the shown message, finishing if that message is gone.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (!mNavigatorConstructed) {
			startNavigatorConstruction();
			mNavigatorConstructed = true;
		}

		if (!mLoadingNavigator) {
			activateNavigator();
		}

		if (m_data == null || !reloadDataItem(false, asPimId(m_data))) {
			finish();
			return;
		}
	}

	/**
	 * Requires mNavigator to hold a navigator.
	 */
	private void activateNavigator() {
		mNavigator.get().onActivate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mNavigator != null && mNavigator.get() != null) {
			mNavigator.get().onDeactivate();
		}
	}

	/**
	 * Only the delete confirmation's positive button uses the activity as dialog listener, so any
	 * call here deletes.
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Delete the message
		setEmailMovingToResult();
		deleteCurrent();
	}

	/**
	 * Deletes through the current PIM item.
	 */
	protected void deleteCurrent() {
		m_item.delete();
	}

	/** Gesture detection for switching between messages. */
	GestureDetector mGestureDetector;

	/* Gesture detection */
	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		/**
		 * Handle single tap up events
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Taps on the read-full button are clicked here by screen position, before the touch
			// reaches the views.
			boolean result = false;
			if (mReadFullButton != null && touchOverReadFullBtn((int) e.getRawX(), (int) e.getRawY())) {
				mReadFullButton.performClick();
				result = true;
			}
			return result;
		}

		/** Handle fling events */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Accepts a fling only with at least 100 px horizontal travel, horizontal travel at
			// least twice the vertical, and horizontal speed of at least 1000. For dx 150, dy 50
			// and velocityX -1500 it moves to the next message; with dy 80 it is rejected since
			// 150 < 160.
			int dx = Math.abs((int) e2.getX() - (int) e1.getX());
			int dy = Math.abs((int) e2.getY() - (int) e1.getY());
			if ((dx < EmailViewerBase.VERTICAL_FLING_THRESHOLD) || (dx < (2 * dy)) ||
					(Math.abs(velocityX) < EmailViewerBase.VERTICAL_FLING_SPEED_THRESHOLD)) {
				// Not a fling event
				return false;
			}

			boolean flingToPrevious = velocityX > 0;

			// A fling starting outside the header also needs the body web view to allow it in that
			// direction.
			boolean flingOverHeader = moveOverHeader((int) e1.getX(), (int) e1.getY());
			if (!flingOverHeader) {
				if (flingToPrevious && mBodyWebView.isMinFlingOK() == false) {
					return false;
				}
				else if (!flingToPrevious && mBodyWebView.isMaxFlingOK() == false) {
					return false;
				}
			}

			if (flingToPrevious) {
				moveToPreviousMessage();
			}
			else {
				moveToNextMessage();
			}

			return true;
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector first; a consumed fling or tap is not passed on
		// to the views.
		return (mGestureDetector.onTouchEvent(ev)) ? true : super.dispatchTouchEvent(ev);
	}

	@Override
	protected void accountRemoved(int accountId) {
		super.accountRemoved(accountId);
		if (m_data != null && m_data.getAccountId() == accountId) {
			Z7Logger.i(TAG, "Account " + accountId + " got removed, finishing activity");
			finish();
		}
	}

	protected boolean isViewPlainText() {
		return mCurrentView == VIEW_PLAINTEXT;
	}

	protected boolean isViewHtml() {
		return mCurrentView == VIEW_HTML;
	}

	/**
	 * Skipped when the activity is going away; both the OK button and cancelling finish with
	 * RESULT_CANCELED.
	 */
	protected void fatalError(int msg, int title) {
		if (isDestroying()) {
			return;
		}

		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		builder.show();
	}

	/**
	 * True only when the folder row has kept_in_sync equal to 1; a missing row or cursor gives
	 * false.
	 */
	private boolean getFolderSyncStatus() {
		String[] projection = {
		    "kept_in_sync"
		};
		String where = "account_id=" + m_data.getAccountId() + " AND _id=" + m_data.getFolderId();

		Cursor cursor = getContentResolver().query(Z7Content.Folders.CONTENT_URI, projection, where, null, null);

		if ((cursor != null)) {
			try {
				if (cursor.moveToFirst()) {
					return (cursor.getInt(0) == 1) ? true : false;
				}
			}
			finally {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * An explicit conversations key wins, with false when its value is null. Otherwise
	 * conversations are used only for special folder 1 and when the account preference, default
	 * true, is on.
	 */
	private boolean useConversations(Bundle initialState, PIMItemId initialItem) {
		boolean result = true;
		if (initialState.containsKey(NAVIGATE_OVER_CONVERSATIONS)) {
			result = getItemFromBundleOrDefault(initialState,
					NAVIGATE_OVER_CONVERSATIONS, false);
		} else {
			int specialFolder = findSpecialFolderId(initialItem.getFolder());
			Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache
					.getAccountSharedPreferences(this, initialItem.getAccount());
			// conversations are used only in the inbox special folder
			if (specialFolder != 1
					|| !prefs.getBoolean("checkbox_use_conversation_mode", true)) {
				result = false;
			}
		}
		return result;
	}

	private boolean useRemoteSearch(Bundle initialState) {
		return initialState.containsKey(NAVIGATE_OVER_REMOTESEARCH);
	}

	/**
	 * Returns the stored value cast to the caller's type, or the default when the key is missing
	 * or null; a stored false stays false. A value of another type fails with ClassCastException
	 * where it is used.
	 */
	private <K> K getItemFromBundleOrDefault(Bundle bundle, String key, K defaultValue) {
		Object value = bundle.get(key);
		if (value != null) {
			return (K) value;
		}
		else {
			return defaultValue;
		}
	}

	private String defaultSelection(PIMItemId openedItemId) {
		// Limits the set to the opened item's account and folder.
		String selection = Selections.and(
				Selections.Emails.accountId(openedItemId.getAccount()),
				Selections.Emails.folderId(openedItemId.getFolder())).getSelection();
		return selection;
	}

	private boolean mUseConversations = false;

	private boolean mIsEmailHeaderOnly = false;

	private boolean mIsSwitchBodyMenuItemEnabled = true;

	private boolean mIsReadFullMenuItemVisible = false;

	private boolean mIsReadFullMenuItemEnabled = true;

	private ViewSwitcher mSwitcher;

	private QuickContactBadge mContactBadge;

	/**
	 * Runs the contact lookup for the sender off the UI thread and keeps the latest result; each
	 * query replaces it, and the cursor is closed in every case.
	 */
	private class QueryHandler extends AsyncQueryHandler {
		private Uri mLookupUri = null;

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try {
				switch (token) {
					case TOKEN_EMAIL_LOOKUP: {
						// No match clears the URI, so a click falls back to assigning the contact
						// by email address.
						if (cursor != null && cursor.moveToFirst()) {
							long contactId = cursor.getLong(EMAIL_ID_COLUMN_INDEX);
							String lookupKey = cursor.getString(EMAIL_LOOKUP_STRING_COLUMN_INDEX);
							mLookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
						}
						else {
							mLookupUri = null;
						}
						break;
					}
					default:
						break;
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public Uri getLookupUri() {
			return mLookupUri;
		}
	}

	static int EMAIL_ID_COLUMN_INDEX = 0;
	static int EMAIL_LOOKUP_STRING_COLUMN_INDEX = 1;
	/**
	 * The address is encoded as one path segment of the email lookup URI.
	 */
	public void lookUpContactUri(String emailAddress) {
		mQueryHandler.startQuery(TOKEN_EMAIL_LOOKUP, null, Uri.withAppendedPath(
		        ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
		        Uri.encode(emailAddress)), EMAIL_LOOKUP_PROJECTION, null, null, null);
	}

	/**
	 * Shows the contact's photo and makes the badge clickable when a photo is found; otherwise it
	 * shows the default contacts icon.
	 */
	private void updateBadge(long contactId) {
		if (contactId != -1) {
			Bitmap photo = lookUpContactPhoto(contactId);
			if (photo != null) {
				mContactBadge.setImageBitmap(photo);
				makeBadgeVisible();
				return;
			}
		}
		mContactBadge.setImageResource(R.drawable.contacts_button);
	}

	private void makeBadgeVisible() {
		mContactBadge.setVisibility(View.VISIBLE);
		mContactBadge.setClickable(true);
	}

	private void updateImportanceIcon(int importance) {
		switch (importance) {
			case 3: // low importance
				mImportanceIcon.setVisibility(View.VISIBLE);
				mImportanceIcon.setImageResource(R.drawable.importance_low);
				break;
			case 7: // high importance
				mImportanceIcon.setVisibility(View.VISIBLE);
				mImportanceIcon.setImageResource(R.drawable.importance_high);
				break;
			default:
				mImportanceIcon.setVisibility(View.GONE);
				break;
		}
	}

	private void updateFavouriteIcon(int followUpStatus) {
		switch (followUpStatus) {
			case 2: // follow-up flag set
				mFlagIcon.setVisibility(View.VISIBLE);
				break;
			default:
				mFlagIcon.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Any value outside 1 to 4 hides the icon.
	 */
	private void updateReplyForwardIcon(int messageAction) {
		Z7Logger.d(TAG, "Entered updateReplyForwardIcon with " + messageAction);
		Z7Logger.d(TAG, "updateReplyForwardIcon choices: 1, 2, 3, 4");
		switch (messageAction) {
			case 1: // replied
			case 2: // replied to all
				mReplyForwardIcon.setVisibility(View.VISIBLE);
				mReplyForwardIcon.setImageResource(R.drawable.reply);
				break;
			case 3: // forwarded
				mReplyForwardIcon.setVisibility(View.VISIBLE);
				mReplyForwardIcon.setImageResource(R.drawable.forwarded);
				break;
			case 4: // replied and forwarded
				mReplyForwardIcon.setVisibility(View.VISIBLE);
				mReplyForwardIcon.setImageResource(R.drawable.reply_and_forward);
				break;
			default:
				mReplyForwardIcon.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Returns the address of the first token, or the input unchanged when it is null or gives no
	 * tokens.
	 */
	private String normalizeEmailAddress(String address) {
		if (address != null) {
			Rfc822Token[] tokens = CachedRfc822Tokenizer.tokenize(address);
			if (tokens != null && tokens.length > 0) {
				address = tokens[0].getAddress();
			}
		}
		return address;
	}

	private Bitmap lookUpContactPhoto(long contactId) {
		// Builds the contact URI from the id and asks the contacts provider for its photo stream,
		// which BitmapFactory decodes.
		Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
				contactPhotoUri);
		return BitmapFactory.decodeStream(photoDataStream);
	}

	@Override
	public void onClick(View view) {
		int maxEllipsizedLinesRecp = 2;
		switch (view.getId()) {
			case R.id.from:
			case R.id.contactBadge: {
				Uri lookupUri = mQueryHandler.getLookupUri();
				// A resolved lookup URI is preferred; otherwise the badge is given the sender's
				// normalized address.
				if (lookupUri != null) {
					mContactBadge.assignContactUri(lookupUri);
				}
				else {
					String fromAddress = normalizeEmailAddress(m_data.getFromAddress());
					if (fromAddress != null) {
						mContactBadge.assignContactFromEmail(fromAddress, false);
					}
				}
				mContactBadge.onClick(view);
				break;
			}
			case R.id.readFullyButton: {
				doReadFullEmailContent();
				break;
			}
			case R.id.attachment_list_item: {
				Integer _id = (Integer) view.getTag();
				AttachmentData attachment = m_data.getAttachment(_id);
				if (attachment != null) {
					downloadAttachment(attachment);
				}
				break;
			}
			case R.id.to:
				// The To line collapses to 4 lines and the CC line to 2; each click toggles
				// between collapsed with an end ellipsis and fully expanded.
				maxEllipsizedLinesRecp = 4;
				// fall through
			case R.id.cc: {
				TextView txtView = (TextView) view;
				if (txtView.getEllipsize() == null) {
					txtView.setEllipsize(TextUtils.TruncateAt.END);
					txtView.setMaxLines(maxEllipsizedLinesRecp);
				}
				else {
					txtView.setMaxLines(Integer.MAX_VALUE);
					txtView.setEllipsize(null);
				}
				break;
			}
			// attachment count view click event
			case R.id.attachment_count_view: {
				Z7Logger.v(TAG, "Attach count view clicked");
				// Looked up through the activity, which searches the whole window.
				View attachmentList = findViewById(R.id.attachment_list);
				ImageView collapserImage = (ImageView) findViewById(R.id.collapser_button);
				if (attachmentList.getVisibility() == View.VISIBLE) {
					attachmentList.setVisibility(View.GONE);
					collapserImage.setImageResource(R.drawable.email_icon_drop01);
				}
				else {
					attachmentList.setVisibility(View.VISIBLE);
					collapserImage.setImageResource(R.drawable.email_icon_drop02);
				}
				break;
			}
			case R.id.showHideImagesButton: {
				showOrHideImages();
				break;
			}
			case R.id.photo: {
				Z7Logger.v(TAG, "Photo clicked");
				Intent addContacts = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addContacts.putExtra("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
						"mailto:" + mFrom.getText());
				startActivity(addContacts);
				break;
			}
		}
		mBodyWebView.invalidate();
		resetFocusOrder();
	}

	private void doReadFullEmailContent() {
		// Read full passes readFull true, which requests the part even if some of it is already
		// stored.
		if (isDeviceConnectedToNetwork()) {
			downloadContent(isViewHtml() ? "text/html" : "text/plain", true, false);
		}
		else {

			displayMailBodyDownloadError(Z7Result.Z7_E_NO_CONNECTION.getValue());
		}
	}

	/**
	 * Requests the part matching the account's format preference.
	 */
	private void downloadContent() {
		if (mIsHtmlPreferred) {
			downloadContent("text/html");
		}
		else {
			downloadContent("text/plain");
		}
	}

	private void downloadContent(String contentType) {
		downloadContent(contentType, false, false);
	}

	private void downloadContent(String contentType, boolean readFull, boolean forced) {
		// Does nothing while a body download runs. A part already present is skipped unless forced
		// or readFull; content types other than text/html and text/plain are ignored.
		if (!m_item.isDownloadingBody() && !mDownloadingBodyStarted) {
			int missingBodyBytes;
			if ("text/html".equals(contentType)) {
				missingBodyBytes = m_data.getMissingHtmlBodySize();
				if (m_data.hasHtmlPart() && !forced && !readFull) {
					return;
				}
			}
			else if ("text/plain".equals(contentType)) {
				missingBodyBytes = m_data.getMissingBodySize();
				if (m_data.hasPlainPart() && !forced && !readFull) {
					return;
				}
			}
			else {
				return;
			}

			// Offline requests show the error dialog without contacting the service.
			if (!isDeviceConnectedToNetwork()) {
				displayMailBodyDownloadError(Z7Result.Z7_E_NO_CONNECTION.getValue());
			}
			else {
				Z7Logger.d(TAG, "Readmore request, Missing bytes:" + missingBodyBytes);

				// Registers the callback before the request so no chunk callback is missed.
				mClient.registerCallback(ANSharedConstants.MSG_MAIL_BODY_CHUNK_DOWNLOADED, mHandler);
				//display spinning progress
				m_item.downloadBody(contentType, new AbstractAsyncCallListener<Boolean>() {
					@Override
					public void onStart() {
						// The listener may call onStart off the UI thread, so the flag and widgets
						// are updated on it.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mDownloadingBodyStarted = true;
								updateBusyIndicator();
								updateButtonFrame();
							}
						});

					}
				});
			}
		}
	}

	/**
	 * Flips and stores the current choice, then redraws as HTML.
	 */
	private void showOrHideImages() {
		setShowHtmlImages(!isShowHtmlImages());
		displayHtmlBody(false);
	}

	private boolean isDeviceConnectedToNetwork() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network still connecting counts as connected.
		if (ni != null && ni.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (moveToNextMessage()) {
					return handled;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (moveToPreviousMessage()) {
					return handled;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				// mark as read when leaving the message
				checkUnreadState(false);
				break;
			default:
				// Skip this event
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	protected void createNewEmail(int action) {
		// Compose new email
		long orig_id = m_item.getId();
		// Stays 0 for compose; 1, 2 and 3 are set for reply, reply all and forward, and a forward
		// also carries the special folder id.
		int orig_act = 0;
		Intent intent = new Intent(Intent.ACTION_INSERT);

		switch (action) {
			case R.id.mail_reply:
				orig_act = 1; // reply
				break;
			case R.id.mail_reply_all:
				orig_act = 2; // reply all
				break;
			case R.id.mail_forward:
				orig_act = 3; // forward
				intent.putExtra("folder_special_id", m_currentSpecialFolderId);
				break;
			default:
				break;
		}

		intent.setType("vnd.android.cursor.item/vnd.seven.email");
		intent.setClass(this, EmailEditor.class); //Explicitly call this to avoid confusion
		intent.putExtra("message_action", orig_act);
		intent.putExtra("orig_message_id", orig_id);
		intent.putExtra("account_id", m_data.getAccountId());
		startActivity(intent);
	}

	/**
	 * Call this to update the read full and show images buttons depending on current mode.
	 */
	private void updateButtonFrame() {
		// During a body download the read-full button, its menu item, the switch item and the
		// images button are all disabled. Otherwise the read-full button hides when the shown part
		// is complete and shows the missing size when known, e.g. 3000 missing bytes shows
		// "2.93KB".
		if (mReadFullButton != null) {
			if (m_item.isDownloadingBody() || mDownloadingBodyStarted) {
				mReadFullButton.setEnabled(false);
				mIsReadFullMenuItemEnabled = false;
				mIsSwitchBodyMenuItemEnabled = false;
				mSwitchShowHtmlImagesButton.setEnabled(false);
			}
			else {
				if (isViewHtml()) {
					if ((m_data.hasHtmlPart() && m_data.getMissingHtmlBodySize() == 0)) {
						mReadFullButton.setVisibility(View.GONE);
						mIsReadFullMenuItemVisible = false;
					}
					else {
						mReadFullButton.setEnabled(true);
						mReadFullButton.setVisibility(View.VISIBLE);
						mIsReadFullMenuItemEnabled = true;
						mIsReadFullMenuItemVisible = true;
						if (m_data.getMissingHtmlBodySize() > 0) {
							mReadFullButton.setText(getString(R.string.read_full_text).replace(
									"{0}",
									formatMissingSize(m_data.getMissingHtmlBodySize())));
						}
						else {
							// With no part stored and no known missing size, the "({0})"
							// placeholder is removed.
							mReadFullButton.setText(getString(R.string.read_full_text).replace("({0})", "")
									.trim());
						}
					}
					mIsSwitchBodyMenuItemEnabled = true;

					// The images button appears only for HTML with an image tag while images are
					// hidden.
					if (isHtmlContainsImages() && !isShowHtmlImages()) {
						mSwitchShowHtmlImagesButton.setEnabled(true);
						mSwitchShowHtmlImagesButton.setVisibility(View.VISIBLE);
						mSwitchShowHtmlImagesButton.setText(isShowHtmlImages() ? R.string.hide_images : R.string.show_images);
					}
					else {
						mSwitchShowHtmlImagesButton.setVisibility(View.GONE);
					}
				}
				else {
					if ((m_data.hasPlainPart() && m_data.getMissingBodySize() == 0)) {
						mReadFullButton.setVisibility(View.GONE);
						mIsReadFullMenuItemVisible = false;
					}
					else {

						mReadFullButton.setVisibility(View.VISIBLE);
						mReadFullButton.setEnabled(true);
						mIsReadFullMenuItemEnabled = true;
						mIsReadFullMenuItemVisible = true;

						if (m_data.getMissingBodySize() > 0) {
							mReadFullButton.setText(getString(R.string.read_full_text).replace(
									"{0}",
									formatMissingSize(m_data.getMissingBodySize())));
						}
						else {
							mReadFullButton.setText(getString(R.string.read_full_text)
									.replace("({0})", "").trim());
						}
					}
					mSwitchShowHtmlImagesButton.setVisibility(View.GONE);
					if (isHtmlFeature()){
						mIsSwitchBodyMenuItemEnabled = true;
					}
				}
			}
		}
	}

	private boolean isHtmlContainsImages() {

		// Finds the earliest "<img" or "<IMG" and needs a ">" after it. "<p><IMG src=x>" gives
		// true and "text <img" without a closing bracket gives false; mixed case such as "<Img" is
		// not detected.
		if (!mHtmlContainsImages) {
			String html = m_data.getHtmlBody();
			if (html != null) {
				int indexOfImgTag = html.indexOf("<img");
				int indexOfImgTagCapital = html.indexOf("<IMG");
				if (indexOfImgTag == -1 && indexOfImgTagCapital == -1) {
					mHtmlContainsImages = false;
				}
				else {
					int imageTagStart = 0;
					if (indexOfImgTag != -1 && indexOfImgTagCapital != -1) {
						if (indexOfImgTag > indexOfImgTagCapital) {
							imageTagStart = indexOfImgTagCapital;
						}
						else {
							imageTagStart = indexOfImgTag;
						}
					}
					else if (indexOfImgTag != -1) {
						imageTagStart = indexOfImgTag;
					}
					else {
						imageTagStart = indexOfImgTagCapital;
					}
					int indexOfImgTagEnd = html.indexOf(">", imageTagStart);
					if (indexOfImgTagEnd == -1) {
						mHtmlContainsImages = false;
					}
					else {
						mHtmlContainsImages = true;
					}

				}
			}
			else {
				mHtmlContainsImages = false;
			}
		}

		return mHtmlContainsImages;
	}

	private boolean isHtmlFeature() {
		// Reads the "html" feature of the current account's mail verifier.
		return mApi.getAccount(m_data.getAccountId())
						   .getFeatureVerifier(Z7Constants.Z7_CONTENT_ID_MAIL)
							   .isFeatureSupported("html");
	}

	/**
	 * Display a dialog for a failed body download.
	 * @param resultValue the result code of the download
	 */
	private void displayMailBodyDownloadError(int resultValue) {
		// A not-ready result shows the messages mapped for the send-timeout error code; every
		// other result shows the general connection failure text.
		CharSequence title, text;

		if (resultValue == Z7Result.Z7_E_NOT_READY.getValue()) {
			// this is intermediate error thus required a try later message
			resultValue = Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT.hashCode();
			title = mResourceHelper.getErrorTitle(resultValue);
			text = mResourceHelper.getErrorText(resultValue);
		}
		else {
			title = getText(R.string.general_error_text);
			text = getResources().getString(R.string.connection_failure);
		}

		new CustomAlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Saves an image URL to a directory in the background, then triggers a media scan on success
	 * and posts a notification with the result either way.
	 */
	class DownloadImageTask extends AsyncTask<String, Void, Boolean> {

		String path = null;
		String fileName = null;

		/**
		 * Params are URL, directory and file name. On a name clash a number is inserted before the
		 * extension: "pic.jpg" becomes "pic(1).jpg", then "pic(2).jpg"; "pic" becomes "pic(1)".
		 * Each try starts from the original name, so numbers do not pile up, and fileName is
		 * updated for onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			String urlString = params[0];
			path = params[1];
			fileName = params[2];
			boolean result = false;
			InputStream in = null;
			try {
				if (URLUtil.isNetworkUrl(urlString)) {
					URL url = new URL(urlString);
					URLConnection conn = url.openConnection();
					in = conn.getInputStream();
				}
				else {
					ContentResolver contentResolver = getContentResolver();
					Uri uri = Uri.parse(urlString);
					in = contentResolver.openInputStream(uri);
				}
				File file = new File(path, fileName);
				if (file.exists()) {
					// add a "(n)" postfix before the extension until the name is free
					int extOffset = fileName.lastIndexOf('.');
					int n = 1;
					while (file.exists()) {
						String postfix = "(" + n + ")";
						StringBuilder sb = new StringBuilder(fileName);
						if (extOffset == -1) {
							sb.append(postfix);
						}
						else {
							sb.insert(extOffset, postfix);
						}
						file = new File(path, sb.toString());
						n++;
					}
					this.fileName = file.getName();
				}
				FileOutputStream out = new FileOutputStream(file);
				try {
					IOUtils.copy(in, out);
					out.flush();
				}
				finally {
					out.close();
				}
				Z7Logger.v(TAG, "Image saved: " + file.getAbsolutePath());
				result = true;
			}
			catch (Exception e) {
				Z7Logger.d(TAG, "Failed to download image: " + urlString, e);
			}
			finally {
				try {
					if (in != null) {
						in.close();
					}
				}
				catch (Exception e) {
					Z7Logger.d(TAG, "Failed to download image: " + urlString, e);
					result = false;
				}
			}
			return result;
		}

		/**
		 * The result is TRUE if downloaded successfully. FALSE, otherwise.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// The scan broadcast is sent only after a successful save; the notification reports
			// both outcomes using the final file name.
			if (result) {
				Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path,
						fileName)));
				sendBroadcast(scanFileIntent);
			}
			Z7NotificationManager nm = Z7NotificationManager.getInstance(getApplicationContext());
			Z7NotificationFactory notificationFactory = nm.getNotificationFactory();
			Z7Notification notification = notificationFactory.createImageDownloadNotification(path, fileName, result);
			nm.addNotification(0, notification);
		}
	}

	/**
	 * Removes only the first meta tag.
	 */
	private String removeMetadata(String html) {
		return html.replaceFirst(META_FIND_REGEX, "");
	}

	ProgressBar mLoadingBar;

	/**
	 * Lists with fewer listed attachments than this are shown open; larger ones are collapsed.
	 */
	static final int COLLAPSE_ATT_LIST_COUNT = 2;

	/**
	 * This function is used to convert plain text message.
	 *
	 * @param strIn input message
	 * @return converted message
	 */
	private String convertPlainTextBody(String strIn) {
		// Normalizes line breaks, adds a final newline to bodies over 2000 characters, marks links
		// with Linkify mask 15 (the sum of WEB_URLS, EMAIL_ADDRESSES, PHONE_NUMBERS and
		// MAP_ADDRESSES), and turns the spanned text into HTML. It runs on the plain text task's
		// background thread.
		String strOut = strIn.replaceAll("\r\n", "\n")
				.replaceAll("\r", "\n");

		// Long messages get a trailing newline if missing
		if (strOut.length() > 2000 && strOut.charAt(strOut.length() - 1) != '\n') {
			strOut = strOut.concat("\n");
		}
		SpannableString s = new SpannableString(strOut);

		// Link email addresses, web links, phone numbers and map addresses
		Linkify.addLinks(s, EmailViewerBase.EMAIL_CHANNEL);

		// Html.toHtml escapes the text and turns the link spans into anchor tags.
		return Html.toHtml(s);
	}

	private static final String CONTENT_TYPE_PLAIN = "text/plain";

	/**
	 * Starts a new conversion each time and replaces the stored task reference.
	 */
	private void displayPlainTextBody(boolean refresh) {
		String charSet = "UTF-8";
		dispalyPlainTextBodyAsyncTask = new DisplayPlainTextBodyAsyncTask(charSet, refresh);
		dispalyPlainTextBodyAsyncTask.execute();
	}

	private static final String CONTENT_TYPE_HTML = "text/html";

	/**
	 * Display email body in HTML format.
	 *
	 * @param refresh Set to true to only update content without moving the focus; false otherwise
	 */
	private void displayHtmlBody(boolean refresh) {
		// The mode is set before displayBody because displayBody and addCustomFontCSS branch on
		// it.
		String charSet = "UTF-8";
		String htmlBody = m_data.getHtmlBody();
		if (htmlBody == null || htmlBody == null) {
			htmlBody = "";
		}
		mCurrentView = VIEW_HTML;
		displayBody(htmlBody, charSet, refresh);
		// This is to change "View as html" MenuItem
		updateButtonFrame();
		supportInvalidateOptionsMenu();
	}

	/**
	 * For HTML, the first meta tag is removed, then cid images are mapped to local files when
	 * images are shown, or all quoted image sources are replaced when hidden. Image loading in the
	 * web view follows the same choice, and focus moves to the body only when refresh is false.
	 */
	private void displayBody(String mBody, String charSet, boolean refresh) {

		String formattedStr = mBody;

		if (isViewHtml()) {
			formattedStr = removeMetadata(formattedStr);
			if (isShowHtmlImages()) {
				if (formattedStr.indexOf(CID_PREFIX) >= 0) {
					// Passing !refresh starts attachment downloads only on a normal draw, so the
					// redraw the observer makes after a download does not start further downloads.
					formattedStr = replaceImageAttachments(formattedStr, !refresh);
				}
			}
			else {
				formattedStr = removeLinkedImages(formattedStr);
			}
		}

		mBodyWebView.freeMemory();
		mBodyWebView.getSettings().setLoadsImagesAutomatically(isShowHtmlImages());
		mBodyWebView.loadDataWithBaseURL(null, addCustomFontCSS(formattedStr),
		        CONTENT_TYPE_HTML, charSet, null);
		if (!refresh) {
			mBodyWebView.requestFocus();
		}
	}

	/**
	 * Wraps plain text in the font style and tags; HTML is returned unchanged.
	 */
	private String addCustomFontCSS(String html) {

		if (isViewPlainText()) {
			StringBuilder sb = new StringBuilder();
			sb.append(styleCustomFontCSS).append(plainTextFontTag).append(html).append(plainTextFontEndTag);
			html = sb.toString();
		}
		return html;
	}

	/**
	 * Toggles downloading notifications for the whole account.
	 */
	private void setDownloadNotificationsEnabled(EmailData emailData, boolean enabled) {
		Z7NotificationManager nm = Z7NotificationManager.getInstance(getApplicationContext());
		int accountId = emailData.getAccountId();
		if (enabled) {
			nm.enableNotifications(accountId, Z7Notification.NotificationType.DOWNLOADING);
		}
		else {
			nm.disableNotifications(accountId, Z7Notification.NotificationType.DOWNLOADING);
		}
	}

	/**
	 * The attachment id is cast to int to match the notification manager's per-item id.
	 */
	private void disableAttachmentDownloadNotification(int accountId, long attachmentId) {
		Z7NotificationManager nm = Z7NotificationManager.getInstance(getApplicationContext());
		nm.disableNotifications(accountId, Z7Notification.NotificationType.DOWNLOADING, (int) attachmentId);
	}

	/**
	 * Replace the source of every image with "about:blank".
	 */
	private String removeLinkedImages(String html) {
		// Copies the HTML and replaces only the text between the quotes of each matched src with
		// IMG_SRC_HIDE_REPLACE; the rest of each tag and everything between tags is kept. For <img
		// src='a.png'>, only a.png is replaced.
		Pattern pattern = Pattern.compile(IMG_FIND_REGEX);
		Matcher matcher = pattern.matcher(html);
		StringBuilder buffer = new StringBuilder(html.length());
		int startPos = 0;
		while (matcher.find()) {
			int start = matcher.start(1);
			buffer.append(html.subSequence(startPos, start)).append(IMG_SRC_HIDE_REPLACE);
			startPos = matcher.end(1);
		}
		buffer.append(html.subSequence(startPos, html.length()));
		return buffer.toString();
	}

	/**
	 * Replace img sources of the form "cid:..." with the local cache uri of the embedded attachment.
	 *
	 * @param str the html body
	 * @param createReplacements if true, start downloading the attachments missing from the cache
	 * @return the html with the replaced image sources
	 */
	private String replaceImageAttachments(String str, boolean createReplacements) {

		Z7Logger.v(TAG, "replaceImageAttachments");

		// Fetch all attachments that we might have in local storage cache
		List<AttachmentData> atts = m_data.getEmbeddedAttachments(true);
		// Collect image sources to replace and their replacements
		List<String> finds = new ArrayList<String>(atts.size());
		List<String> replaces = new ArrayList<String>(atts.size());
		List<AttachmentData> downloadAttachments = new ArrayList<AttachmentData>(atts.size());
		List<String> downloadAttachmentsUri = new ArrayList<String>(atts.size());
		for (AttachmentData attachmentInfo : atts) {
			String contentId = attachmentInfo.getContentId();
			if (contentId != null) {
				// Remove bracket if attachment contentId is enclosed in brackets
				if (contentId.startsWith("<") && contentId.endsWith(">")) {
					// Content ids such as "<abc>" are matched as "abc", since cid: sources carry
					// no angle brackets.
					contentId = contentId.substring(1, contentId.length() - 1);
				}
				String find = CID_PREFIX + contentId;
				if (str.indexOf(find) != -1) {
					String localAttachmentUri = attachmentInfo.getContentUri();
					if (localAttachmentUri != null) {
						Uri uri = Uri.parse(localAttachmentUri);
						String scheme = uri.getScheme();
						if ("content".equals(scheme)) {
							ParcelFileDescriptor fd = null;
							try {
								fd = getContentResolver().openFileDescriptor(uri, "r");
							}
							catch (Exception e) {
								// the cached file can't be accessed
								localAttachmentUri = null;
							}
							finally {
								if (fd != null) {
									try {
										fd.close();
									}
									catch (IOException e) {
										// Ignored
									}
								}
							}
						}
						else if ("file".equals(scheme)) {
							if (!new File(uri.getPath()).exists()) {
								localAttachmentUri = null;
							}
						}
					}
					// Create url to local cache for the image unless it is being loaded
					if ((localAttachmentUri == null) && (attachmentInfo.getStatus() != ANSharedConstants.DOWNLOAD_STATUS_INPROGRESS)) {
						File cacheDir = getCacheDir();
						localAttachmentUri = "file://" + cacheDir.getAbsolutePath() + "/" + m_data.getAccountId() + "_"
								+ m_data.getId() + "_" + cacheFileName(attachmentInfo.getFileName());
						downloadAttachments.add(attachmentInfo);
						downloadAttachmentsUri.add(localAttachmentUri);
					}
					finds.add(find);
					replaces.add(localAttachmentUri);
				}
			}
		}

		// Replace found (and cached) images
		if (!finds.isEmpty()) {
			// Group 1 opens at the end of IMG_FIND_REGEX_PREFIX and closes at the start of
			// IMG_FIND_REGEX_SUFFIX, so it spans the whole alternation. Each quoted source sits in
			// its own inner group. For finds "cid:a" and "cid:b" the middle part is
			// (\Qcid:a\E)|(\Qcid:b\E). Pattern.quote keeps dots, @ and other regex metacharacters
			// in content ids literal.
			StringBuilder pattern = new StringBuilder(IMG_FIND_REGEX_PREFIX);
			for (String f : finds) {
				pattern.append('(').append(Pattern.quote(f)).append(")|");
			}
			pattern.setLength(pattern.length() - 1);
			pattern.append(IMG_FIND_REGEX_SUFFIX);
			Pattern p = Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
			Matcher matcher = p.matcher(str);
			StringBuilder buffer = new StringBuilder(str.length());
			int startPos = 0;
			while (matcher.find()) {
				int start = matcher.start(1);
				String match = matcher.group(1);
				// Searches from the end, so when two attachments share a cid source the later one
				// supplies the replacement.
				for (int i = finds.size() - 1; i >= 0; --i) {
					if (finds.get(i).equals(match)) {
						buffer.append(str.subSequence(startPos, start)).append(replaces.get(i));
						break;
					}
				}
				startPos = matcher.end(1);
			}
			buffer.append(str.subSequence(startPos, str.length()));
			str = buffer.toString();
		}

		// Download missing attachments in background
		if (createReplacements && !downloadAttachments.isEmpty()) {
			// The item is fetched with folder -1; each queued attachment's download notification
			// is turned off and it is downloaded to the cache path placed in the HTML.
			PIMItem item = mApi.getPIMService(m_data.getAccountId()).getItem(m_data.getId(), -1);
			for (int i = 0; i < downloadAttachments.size(); i++) {
				AttachmentData attachmentInfo = downloadAttachments.get(i);
				disableAttachmentDownloadNotification(m_data.getAccountId(), attachmentInfo.getId());
				String uri = downloadAttachmentsUri.get(i);
				item.getAttachment(attachmentInfo.getPosition())
						.download(uri, new AbstractAsyncCallListener<Void>() { /* default listener */});
			}
		}

		return str;
	}

	/**
	 * Returns the last path component of the given attachment file name.
	 */
	private static String cacheFileName(String fileName) {
		// Keeps only the last path component: "a/b/c.png" becomes "c.png"; null stays null.
		if (fileName == null) {
			return null;
		}
		return new File(fileName).getName();
	}

	/**
	 * Below 1024 bytes shows whole bytes ("512B"); otherwise kilobytes with two decimals in the
	 * default locale ("2.93KB" for 3000).
	 */
	private final String formatMissingSize(int size) {
		if (size < 1024) {
			return String.format("%dB", size);
		}
		else {
			return String.format("%.2fKB", (float) size / 1024);
		}
	}

	/**
	 * Removes the given content view and destroys its web view once the zoom controls have timed out.
	 */
	public void destroyContentView(final View v) {
		// Turns built-in zoom controls on if they were off, then after the zoom controls timeout
		// plus one second removes the web view from its parent, removes its children and destroys
		// it. The handler is created on the calling thread.
		final WebView contentView = (ScrollAwareWebView) v.findViewById(R.id.html_body);
		if (contentView != null) {
			boolean builtInZoomControlsFlag = contentView.getSettings().getBuiltInZoomControls();
			Z7Logger.d(TAG, "The android SDK version is: " + Build.VERSION.SDK_INT
					+ ", BuiltInZoomControls setting is: " + builtInZoomControlsFlag);
			if (!builtInZoomControlsFlag) {
				contentView.getSettings().setBuiltInZoomControls(true);
			}
			long timeout = ViewConfiguration.getZoomControlsTimeout() + 1000L;
			Z7Logger.d(TAG, "The webView will be destoryed after: " + timeout + "ms");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (contentView != null) {
						((ViewGroup) v).removeView(contentView);
						contentView.removeAllViews();
						contentView.destroy();
						Z7Logger.d(TAG, "The webView is destroyed");
					}
				}
			}, timeout);
		}
	}

	/**
	 * Converts the plain body off the UI thread and shows it afterwards; the switch-body item
	 * stays disabled and the loading bar visible while it runs.
	 */
	public class DisplayPlainTextBodyAsyncTask extends AsyncTask<Void, Void, Void> {
		private String charSet;
		private String bodyText;
		private boolean refresh;

		/**
		 * The body starts empty so a task cancelled before its background step shows nothing
		 * stale.
		 */
		public DisplayPlainTextBodyAsyncTask(String charSet, boolean refresh) {
			this.charSet = charSet;
			this.bodyText = "";
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			Z7Logger.d(TAG, "displayPlainTextBody async task is onPreExecute");
			mIsSwitchBodyMenuItemEnabled = false;
			if (mLoadingBar != null && !mLoadingBar.isShown()) {
				mLoadingBar.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Reads m_data from the background thread; the converted text is cached only if the task
		 * was not cancelled meanwhile, so a cancelled conversion never fills the next message's
		 * cache.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			if (!isCancelled()) {
				Z7Logger.d(TAG, "displayPlainTextBody async task is doInBackground");
				bodyText = m_data.getPlainBody();
				if (bodyText != null) {
					if (mCachedPlainText == null) {
						bodyText = convertPlainTextBody(bodyText);
						if (!isCancelled()) {
							mCachedPlainText = bodyText;
						}
					}
					else {
						bodyText = mCachedPlainText;
					}
				}
				else {
					bodyText = "";
				}
			}
			return null;
		}

		/**
		 * Switches to plain text mode before displayBody so the font wrapper is applied, then
		 * updates buttons and menu and hides the bar.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Z7Logger.d(TAG, "displayPlainTextBody async task is onPostExecute");
			mCurrentView = VIEW_PLAINTEXT;
			displayBody(bodyText, charSet, refresh);
			// This is to change "View as html" MenuItem
			mIsSwitchBodyMenuItemEnabled = true;
			updateButtonFrame();
			supportInvalidateOptionsMenu();
			if (mLoadingBar != null) {
				mLoadingBar.setVisibility(View.GONE);
			}
		};

		/**
		 * Restores the switch item and hides the bar without drawing the body.
		 */
		@Override
		protected void onCancelled() {
			Z7Logger.d(TAG, "displayPlainTextBody async task is cancelled");
			mIsSwitchBodyMenuItemEnabled = true;
			if (mLoadingBar != null) {
				mLoadingBar.setVisibility(View.GONE);
			}
		}
	}
}
