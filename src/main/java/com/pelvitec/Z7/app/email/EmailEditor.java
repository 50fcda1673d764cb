/*
 * Runs the email compose screen: it turns the launching intent (an existing draft to edit, a reply
 * or forward of a stored message, a mailto link, or a share carrying text and files) into a draft
 * row written through the account's PIMService, then binds that row to the recipient, subject,
 * body and attachment views. onCreate builds a ContentValues from the original message or from the
 * intent. _oldOnCreate then either reuses a draft URI or inserts a new draft asynchronously, and
 * doOnResumeStuff fills the views once mUri is known, so onResume only refills when a draft
 * exists. onPause writes the fields back through saveToLocalFolder, or deletes the draft when the
 * user discarded it, while sendMessage saves once more with the quoted header appended and hands
 * the draft URI to the service. mUri, mEmailSendStatus, the saved and discard flags and the
 * initial input hash are shared by these steps and decide whether leaving the screen saves,
 * deletes or asks first.
 */
package com.pelvitec.Z7.app.email;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.api.pim.AttachmentInfo;
import com.pelvitec.Z7.api.pim.EmailData;
import com.pelvitec.Z7.api.pim.PIMItem;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.FileBrowserActivity;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.content.CursorHandler;
import com.pelvitec.Z7.app.content.EnumProjection;
import com.pelvitec.Z7.app.content.Projection;
import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.widget.CustomEmailRecipientBccField;
import com.pelvitec.Z7.app.widget.CustomEmailRecipientCcField;
import com.pelvitec.Z7.app.widget.CustomEmailRecipientToField;
import com.pelvitec.Z7.app.widget.CustomEmailSubjectField;
import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;
import com.pelvitec.Z7.app.widget.MyCustomFontTextView;
import com.pelvitec.Z7.common.SDTools;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;
import com.pelvitec.Z7.common.util.HTMLConverter;
import com.pelvitec.Z7.common.util.UriUtilities;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.Z7ErrorCode;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class EmailEditor extends Z7AppBaseActivity {
	/**
	 * Maps each editor field to its column in the draft row; toString returns the column name, so
	 * DEFAULT_PROJECTION, which is built from this enum, and every cursor.getString or getInt
	 * lookup through CursorHandler resolve to these strings.
	 */
	public enum EmailFields {
		id("_id"),
		folderId("folder_id"),
		subject("subject"),
		to("_to"),
		body("body"),
		delivered("delivery_time"),
		cc("cc"),
		bcc("bcc"),
		originalMessageAction("org_action"),
		originalMessageId("org_id"),
		hasAttachments("has_attachments"),
		importance("importance"), 
		from("_from_email");
		
		private final String value;
        EmailFields(String value) {
            this.value = value;
        }
        
        public String toString() {
            return value;
        }
	}
	
	/**
	 * Send lifecycle of the draft. INIT lets onPause save the draft and lets sendEmailAction go
	 * ahead. sendMessage moves it to SENDING before calling the service, the completion callback
	 * sets SENT, and a cancel reported by the service puts it back to INIT so the user can try
	 * again.
	 */
	public static enum EmailSendStatus {
		INIT("init"), SENDING("sending"), SENT("sent");
        private final String value;
        EmailSendStatus(String value) {
            this.value = value;
        }
        
        public String toString() {
            return value;
        }
	}
	
    private static final String TAG = "EmailEditor";
    /**
     * Paired by index for the account spinner's SimpleAdapter: the "account_name" value fills
     * R.id.text1 and the "account_id" value fills R.id.account_icon. Each map built in
     * initAccountSpinner supplies both keys as strings.
     */
    private static final  int[] ADAPTER_RES = { R.id.text1, R.id.account_icon };
    private static final String[] ADAPTER_KEYS = { "account_name", "account_id" };
    
    
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult; the three
     * CONTACT_PICKER codes also choose which recipient field gets the picked addresses, both at
     * once and again in doOnResumeStuff.
     */
    private static final int REQ_CODE_CONTACT_SEARCH = 2;
	private static final int REQ_CODE_EMAIL_MULTI = 3;
	private static final int REQ_CODE_GROUP_EMAIL = 4;
    private static final int REQ_CODE_ATTACHMENT = 5;
	private static final int REQ_CODE_SUBSCRIPTION_RENEWAL = 6;
	private static final int REQ_CODE_EMAIL_CONTACT_PICKER_TO = 7;
	private static final int REQ_CODE_EMAIL_CONTACT_PICKER_CC = 8;
	private static final int REQ_CODE_EMAIL_CONTACT_PICKER_BCC = 9;
	private static final int REQ_CODE_EMAIL_CHANGE_SENDER = 10;
	/**
	 * Bundle keys written in onSaveInstanceState. STATE_KEY_URI is read back in _oldOnCreate and
	 * STATE_KEY_SIGNATURE in onCreate, before the views exist; the other keys are read in
	 * onRestoreInstanceState.
	 */
	private static final String STATE_KEY_URI = "uri";
	private static final String STATE_KEY_FOCUS = "focus";
	private static final String STATE_KEY_SIGNATURE = "signature";
	private static final String STATE_KEY_CC_BCC_SHOWN = "show_cc_bcc";
	private static final String STATE_KEY_INITIAL_MESSAGE_HASH = "hash";
	private static final String STATE_KEY_IS_NEW_COMPOSED_MAIL = "is_new_composed_mail";

    private static Projection<EmailFields> DEFAULT_PROJECTION = EnumProjection.toProjection(EmailFields.class);
    /**
     * Wraps a managed query on the draft at mUri. It stays null until the first doOnResumeStuff,
     * and that null is how doOnResumeStuff tells a first load (fill the views) from a later resume
     * (only requery).
     */
    private CursorHandler<EmailFields> cursor;
    /**
     * Content URI of the draft row. For a new mail it stays null until insertDraft calls back;
     * sending and discarding set it back to null, which stops onResume from refilling the views
     * and onPause from updating the draft.
     */
    private Uri mUri;
    /**
     * 0 means a new mail; any other value means the draft answers or forwards a stored message,
     * and isReplyOrForward, the signature rules and the From choice all depend on it.
     */
    private int mOriginalAction = 0;
    public static final int Z7_MSG_ORIG_ACTION_FORWARD_AND_REPLY = 4;
    /**
     * Header block built by loadOrigData (reference line plus original From, Sent, To, Cc and
     * Subject). saveToLocalFolder appends it to the body only when sending, so the stored draft
     * keeps the user's text alone.
     */
    private String mOrigMessageHeader;
	/**
	 * Original To and Cc, kept for choosing the From alias in updateFromAddress; loadOrigData
	 * fills them through getCursorValue, so after a successful load they are never null.
	 */
	private String mOrigMessageTo;
	private String mOrigMessageCc;
    /**
     * Folder of the original message, used together with mOriginalMailID to fetch the original
     * PIMItem and record the reply or forward action after a successful send.
     */
    private int mOriginalFolderID = 1;
    /**
     * Taken from the "folder_special_id" intent extra; addOrigAttachments passes an original
     * attachment's URI along only when this is 5.
     */
    private int mSpecialFolderId = 0;
    private int mOriginalMailID = 0;
    private MultiAutoCompleteTextView mTo;
    private MultiAutoCompleteTextView mCc;
    private MultiAutoCompleteTextView mBcc;
    private View mCcLayout;
    private View mBccLayout;
    private ImageButton mToMoreContactBtn;
    private ImageButton mCcMoreContactBtn;
    private ImageButton mBccMoreContactBtn;
    private EditText mSubject;
    private EditText mBody;
    private EditText mOriginalBody;
    private MyCustomFontTextView mFromAddress;
    private MyCustomFontTextView mCustomMeetingResponseHeader;
    private int mAccountId = 0;
    /**
     * Survives recreation through STATE_KEY_SIGNATURE, so doOnResumeStuff inserts the signature at
     * most once for a given draft even when the activity is rebuilt.
     */
    private boolean mSignatureAdded = false;

    /**
     * -1 means the original attachment count is unknown. It is set from has_attachments in the
     * ContentValues, and a value above 0 makes initAttachments copy the original's attachments and
     * makes appendAttachmentUris include them in the change hash.
     */
    private int mOriginalAttachmentCount = -1;
    private EmailSendStatus mEmailSendStatus = EmailSendStatus.INIT;
    /**
     * isMailSaved is set after the discard dialog's save button has written the draft, so onPause
     * does not save it a second time; isDiscard makes onPause delete the draft instead of saving
     * it.
     */
    private boolean isMailSaved = false;
    private boolean isDiscard = false;
	/**
	 * isDestroyed is true when the activity was rebuilt with a saved draft URI. It keeps the
	 * initial hash from being recomputed and keeps the restored body text in doOnResumeStuff.
	 * isNewComposedMail marks a draft created by this activity, which leaving without changes
	 * deletes; isNeedToRefreshInitialMsgHash is set for ACTION_EDIT so the hash is taken once the
	 * stored draft is shown.
	 */
	private boolean isDestroyed = false;
	private boolean isNewComposedMail = false;
	private boolean isNeedToRefreshInitialMsgHash = false;
	
    private CustomEmailRecipientToField mCustomTo;
    private CustomEmailRecipientCcField mCustomCc;
    private CustomEmailRecipientBccField mCustomBcc;
    private CustomEmailSubjectField mCustomSubject;
    private boolean isCcBccVisible = false;
    private boolean mIsMeetingResponse = false;
    /**
     * Importance sent with the draft: 7, 5 or 3, matching the high, normal and low menu items;
     * initializeDefaultFields maps any other stored value to 5.
     */
    private int priorityLevel = 5;
    /**
     * Numbers the fallback names given to content attachments without a display name, so several
     * unnamed attachments in one session get distinct names.
     */
    private int mAnonAttachmentCounter = 0;

    /**
     * mAppendAddress, mPreFocusId and mContactPickerReqCode carry a contact-picker result (from
     * onActivityResult) and the focused view id (from onRestoreInstanceState) into the next
     * doOnResumeStuff, which applies them on a first load and then clears all three.
     */
    private String mAppendAddress = null;
    private int mPreFocusId;
    private int mContactPickerReqCode = 0;
    
    private EmailAddressAdapter mAddressAdapter;
    private Cursor mAccountCursor;
    private AttachmentAdapter attAdapter = null;
    
    private  Spinner mAccount;
    
    /**
     * Called by the attachment list when the user removes an entry; the deletion goes through the
     * PIM service of the account currently selected in the spinner and targets the draft at mUri.
     */
    private AttachmentAdapter.DeleteHandler mAttachmentDeleteHandler = new AttachmentAdapter.DeleteHandler() {
        
        @Override
        public void doDeleteAttachment(int attachmentId) {
            int accountId = getSelectedAccountId();
            PIMService service = mApi.getPIMService(accountId);
            service.deleteAttachment(mUri, attachmentId);
        }

    };

    /**
     * Hash of all inputs at the point editing started, compared by isMessageInputChanged on back
     * or cancel. 0 means not recorded, and then the editor treats the mail as unchanged.
     */
    long mInitialMessageTextHash = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAppLockable = true;
        // The account cursor must exist before anything else: an empty result sends the user to
        // provisioning, and initAccountSpinner later walks the same cursor.
        initAccountCursor();

        if (mAccountCursor.getCount() == 0) {
            // No accounts at all, so nothing can be sent; launchProvisioning forwards the intent
            // and finishes this activity, and none of the editor state below is set up.
            launchProvisioning();
        } else {

            ContentValues cv;

            Intent intent = getIntent();

            // A caller may pass a complete "cv" ContentValues; otherwise the values are built here
            // from the original message (for a reply or forward) and the special folder extra.
            if (intent.hasExtra("cv")) {
                Z7Logger.w(TAG, "ContentValues from Intent!");
                cv = intent.getParcelableExtra("cv");
            } else {
                cv = new ContentValues();
                // A nonzero "message_action" marks a reply or forward; loadOrigData then fills cv
                // with recipients, subject, quoted body, account and folder of the message given
                // by "orig_message_id".
                int origAct = intent.getIntExtra("message_action", 0);
                if (origAct != 0) {
                    long origId = intent.getLongExtra("orig_message_id", -1);
                    loadOrigData(origId, origAct, cv);
                }
                
                if (intent.hasExtra("folder_special_id")) {
                    cv.put("folder_special_id", intent.getIntExtra("folder_special_id", -1));
                }

            }
            // Read here rather than in onRestoreInstanceState because _oldOnCreate can already
            // trigger doOnResumeStuff, which checks this flag before adding a signature.
            mSignatureAdded = (savedInstanceState != null) ? savedInstanceState.getBoolean(STATE_KEY_SIGNATURE, false) : false;
            _oldOnCreate(savedInstanceState, cv);
            
			// Display a dialog box and direct to the renew web page in case of
			// expired
			checkSubscriptionStatus();
        }
    }

    
    /**
     * launch provisioning because there is no accounts
     */
    private void launchProvisioning() {
        Z7Logger.i(TAG, "No accounts, launching provisioning.");
        // The launching intent is reused so its action, data and extras reach Provisioning
        // unchanged; setClass only redirects it, and the "filter" extra of 1 is read by
        // Provisioning.
        Intent provIntent = getIntent();
        provIntent.setClass(getApplicationContext(), Provisioning.class);
        // Set initial filter to new account only
        provIntent.putExtra("filter", 1);
        startActivity(provIntent);
        finish();
    }

    
    /**
     * check email account status 
     */
    private void checkSubscriptionStatus() {
		// Only an expired account for the chosen mAccountId reaches the dialogs: with local
		// renewal available, dialog 14 offers renewal through ProvSubscriptionRenewal, otherwise
		// the carrier dialog is shown.
		if (SubscriptionStatus.isAccountExpired(this, mAccountId)) {
			boolean localSubscriptionRenewalAvailable = SubscriptionStatus
					.isLocalSubscriptionRenewalAvailable(this);
			Z7Logger.d(TAG, "Subscription expired: "
					+ localSubscriptionRenewalAvailable);
			if (localSubscriptionRenewalAvailable) {
				showDialog(14);
			} else {
				SubscriptionStatus.showConsultYourCarrierDialog(
						Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode(),
						this, true);
			}
		}
	}
    
    
    /**
     * load mail by Id in ContentValues
     * @param origId
     * @param origAction
     * @param cv
     */
	private void loadOrigData(long origId, int origAction, ContentValues cv) {
		// Fills cv for a reply or forward of message origId: recipients depend on origAction, the
		// subject gets a prefix, and the body becomes the header block plus the original text; it
		// also remembers the original To, Cc and header in fields and marks an unread original as
		// read. Any failure to load returns early and leaves cv as it was apart from keys already
		// put.
		boolean isReplyAll;

		if (origAction == 0) {
			return;
		}

		// Columns are read below by position (0 subject, 1 body, 2 html_body, 3 account_id, and so
		// on up to 13 conversation_id), so this order and the getXxx indices must change together.
		String[] projection = new String[] { "subject", "body",
				"html_body", "account_id", "_from",
				"reply_to", "_to", "cc", "importance",
				"folder_id", "has_attachments",
				"delivery_time", "is_unread", "conversation_id" };
		String selection = "_id=" + origId;

		String subject;
		String body;
		String htmlBody;
		int accountId;
		String from;
		String replyTo;
		int importance;
		int folderId;
		int hasAttachments;
		Date deliveryTime;
		boolean isUnread;
		String conversation_id;

		Cursor origMailCursor = null;
		try {
			origMailCursor = getContentResolver().query(Z7Content.Emails.CONTENT_URI, projection, selection, null, null);

			// A missing row, or any exception while reading, returns before anything is put into
			// cv, so the editor opens as an empty new mail.
			if (!origMailCursor.moveToFirst()) {
				Z7Logger.w(TAG, "Couldn't find original message");
				return;
			}

			subject = getCursorValue(origMailCursor, 0);
			body = getCursorValue(origMailCursor, 1);
			htmlBody = getCursorValue(origMailCursor, 2);
			accountId = origMailCursor.getInt(3);

			from = getCursorValue(origMailCursor, 4);
			replyTo = getCursorValue(origMailCursor, 5);
			mOrigMessageTo = getCursorValue(origMailCursor, 6);
			mOrigMessageCc = getCursorValue(origMailCursor, 7);
			importance = origMailCursor.getInt(8);
			folderId = origMailCursor.getInt(9);
			hasAttachments = origMailCursor.getInt(10);
			// delivery_time holds epoch milliseconds; the header shows it as a locale long date, a
			// space and a locale short time.
			deliveryTime = new Date(origMailCursor.getLong(11));
			isUnread = (origMailCursor.getInt(12) != 0);
			conversation_id = origMailCursor.getString(13);
		} catch (Exception e) {
			Z7Logger.w(TAG, "Failed loading original messsage data", e);
			return;
		} finally {
			if (origMailCursor != null) {
				origMailCursor.close();
			}
		}

		String deliverTimeStr = DateFormat.getDateInstance(DateFormat.LONG).format(deliveryTime) + " "
				+ DateFormat.getTimeInstance(DateFormat.SHORT).format(deliveryTime);

		// The draft keeps the id and action of its origin; _oldOnCreate reads them into
		// mOriginalAction and mOriginalMailID, and saveToLocalFolder writes them back on every
		// save.
		cv.put("org_action", origAction);
		cv.put("org_id", (int) origId);

		final Resources r = getResources();

		String prefix;
		String shortFrom;
		String ref;

		switch (origAction) {
		// Action 1 addresses only the original's Reply-To, or its sender when Reply-To is empty;
		// To and Cc of the original are not copied.
		case 1:

			shortFrom = !TextUtils.isEmpty(replyTo) ? replyTo : from;
			cv.put("_to", shortFrom);
			prefix = r.getString(R.string.email_reply_subject_prefix);
			ref = r.getString(R.string.email_reply_body_prefix);
			break;

		// Action 2 takes the Reply-To or sender plus every original To recipient, removes repeated
		// addresses, and copies the original Cc (an empty string when there was none).
		case 2:
			ref = r.getString(R.string.email_reply_body_prefix);
			shortFrom = !TextUtils.isEmpty(replyTo) ? replyTo : from;

			cv.put("_to", excludeDuplicateAddress(mOrigMessageTo, shortFrom));
			if (!TextUtils.isEmpty(mOrigMessageCc)) {
				cv.put("cc", mOrigMessageCc);
			} else {
				cv.put("cc", "");
			}

			prefix = r.getString(R.string.email_reply_subject_prefix);
			break;

		// Action 3 sets no recipients; it carries over the attachment flag and importance so
		// initAttachments can copy the attachments and the priority icon matches.
		case 3:
			cv.put("has_attachments", hasAttachments);
			cv.put("importance", importance);

			ref = r.getString(R.string.email_forward_body_prefix);
			prefix = r.getString(R.string.email_forward_subject_prefix);
			break;

		// An unknown action returns after org_action and org_id were already put, so cv records
		// the action but gets no subject or body.
		default:
			Z7Logger.w(TAG, "Unknown MESSAGE_ACTION:" + origAction);
			return;
		}

		// org_action was just set to origAction, so this is true exactly when origAction is 2, the
		// only case that copies the original To and Cc.
		isReplyAll =
				(cv.containsKey("org_action")
						&& cv.getAsInteger("org_action") == 2);

		if (isReplyAll) {
			// Removes the account's own address from To and Cc so the user does not mail
			// themselves; see removeSelfFromRecipients for the exception.
			removeSelfFromRecipients(cv, from, accountId);
		}

		// Compared without case so no second prefix is stacked: if the prefix resource is P and
		// the subject already begins with P in any case, the subject stays as is, otherwise it
		// becomes P, a space and the subject.
		if (subject.toLowerCase().startsWith(prefix.toLowerCase())) {
			prefix = "";
		} else {
			prefix = prefix + " ";
		}

		cv.put("subject", prefix + subject);
		// The HTML body wins whenever present and is converted to plain text, since the editor is
		// a plain EditText. "\r\n" is replaced before lone "\r", so "a\r\nb\rc" becomes "a\nb\nc"
		// rather than getting a doubled newline.
		body = TextUtils.isEmpty(htmlBody) ? body : HTMLConverter.convertToPlainText(htmlBody);
		// replace \r/\r\n to \n
		body = body.replaceAll("\r\n", "\n");
		body = body.replaceAll("\r", "\n");

		// The header is also stored in mOrigMessageHeader, because when the original is shown
		// read-only the body holds only the user's text and sendMessage must add the header back.
		StringBuilder headerBuilder = getMessageHeaderText(getResources(), subject, from, mOrigMessageTo, mOrigMessageCc, deliverTimeStr, ref);
		mOrigMessageHeader = headerBuilder.toString();

		// toString was already taken above, so appending the body here does not change
		// mOrigMessageHeader.
		String buf = headerBuilder.append(body).toString();
		cv.put("body", buf);
		
		cv.put("account_id", accountId);
		cv.put("folder_id", folderId);

		// Opening a reply or forward marks the original as read through the PIM service of the
		// original's account.
		if (isUnread) {
			PIMService service = mApi.getPIMService(accountId);
			final PIMItem item = service.getItem((int) origId, folderId);
			item.markAsRead();
		}
		cv.put("conversation_id", conversation_id);
	}

	/**
	 * Builds the quoted block placed before the original text: two newlines, the reference line
	 * and a newline, then one "\n<label> <value>" row for each non-empty header value, then two
	 * more newlines. With only from "a@x" and subject "Hi" set, the rows are "\n<From label>
	 * a@x\n<Subject label> Hi".
	 */
	public static StringBuilder getMessageHeaderText(Resources r, String subject, String from, String to, String cc,
			String deliverTimeStr, String ref) {
		final StringBuilder headerInfo = new StringBuilder();

		// This is the delimiter between the original message and this one
		headerInfo.append("\n\n");

		// This is the reference line introducing the original message
		headerInfo.append(ref);
		headerInfo.append('\n');

		// Then add the original sender, recipients, CC, subject
		getOriginalHeaderText(headerInfo, r, from, deliverTimeStr, to, cc, subject);

		headerInfo.append('\n');
		return headerInfo;
	}

    // exclude self address
    private void removeSelfFromRecipients(ContentValues cv, String from,
            int accountId) {
        // Looks up the account's own address; when no row exists the recipients are left
        // untouched.
        Cursor c = getContentResolver().query(
                Z7Content.Accounts.CONTENT_URI,
                new String[] { "email" },
                "account_id=" + accountId, null, null);
        try {
            if (!c.moveToFirst()) {
                return;
            }

            String accountAddress = c.getString(0);

            // To compare with "from" field, the 'from' was tokenized.
            Rfc822Token[] ts = CachedRfc822Tokenizer
                    .tokenize(from == null ? "" : from);
            String fromAddress = null;
            if (ts.length > 0) {
                fromAddress = ts[0].getAddress();
            }

            // if the original sender address equals to self address, no need
            // exclude.
            if (fromAddress == null
                    || !fromAddress.equalsIgnoreCase(accountAddress)) {
                excludeSelfAddress(cv, "_to", accountAddress);
                excludeSelfAddress(cv, "cc", accountAddress);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns "" for a SQL NULL so the later toLowerCase, replaceAll and string concatenation on
     * subject, body and recipients never meet null.
     */
    private String getCursorValue(Cursor cursor, int i) {
        String value = cursor.getString(i);
        if (value == null) {
            value = "";
        }

        return value;
    }

	/**
	 * Second stage of onCreate: sets up the account spinner, then branches on the intent action to
	 * either reuse a draft or create one, then binds every view. The draft may be created
	 * asynchronously, so the views bound at the end must not be touched by earlier steps.
	 */
	protected void _oldOnCreate(Bundle savedInstanceState, ContentValues cv) {
		Intent intent = getIntent();
		String action = intent.getAction();

		// clean up
		mIsMeetingResponse = false;

		Z7Logger.d(TAG, "EmailEditor " + action + " data:" + intent.getData() + "extras:" + intent.getExtras());

		setContentView(R.layout.email_editor);
		mAccount = (Spinner) findViewById(R.id.spinner_account);
		// Changing the account in the spinner recomputes the From address for that account's
		// address list.
		mAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				updateFromAddress(getSelectedAccountId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Account precedence: the cv value (from the caller or the original message), then the
		// intent extra, then the global "default_account_id" preference; initAccountSpinner may
		// still replace it with the first account allowed to compose.
		if (cv.containsKey("account_id")) {
			mAccountId = cv.getAsInteger("account_id");

		} else {
			mAccountId = intent.getIntExtra("account_id", getGlobalSharedPrefInt("default_account_id", 0));
		}

		mAccountId = initAccountSpinner(mAccountId);
		cv.put("account_id", mAccountId);

		// ACTION_EDIT opens an existing draft at the intent data; no new row is inserted, and the
		// initial hash is refreshed once its fields are loaded.
		if (Intent.ACTION_EDIT.equals(action)) {
			Z7Logger.v(TAG, "EmailEditor EDIT:" + intent.getData());
			mUri = intent.getData();
			isNeedToRefreshInitialMsgHash = true;
			mIsMeetingResponse = intent.getBooleanExtra("meeting_response", false);

		} else if (Intent.ACTION_INSERT.equals(action) ||
				Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
				|| Intent.ACTION_VIEW.equals(action) || "com.selnorel.Z7.ACTION_SENDTO_EMAIL".equals(action)) {
			
			if (cv.containsKey("folder_id")) {
				mOriginalFolderID = cv.getAsInteger("folder_id");
			}
			
            if (cv.containsKey("folder_special_id")) {
                mSpecialFolderId = cv.getAsInteger("folder_special_id");
                // Removed after being read so it is not written into the draft as a column by
                // insertDraft.
                cv.remove("folder_special_id");
            }

			if (cv.containsKey("org_action")) {
				mOriginalAction = cv.getAsInteger("org_action");
			}

			if (cv.containsKey("org_id")) {
				mOriginalMailID = cv.getAsInteger("org_id");
			}

			// Handle "mailto:<blah>" as needed
			Uri uri = intent.getData();
			// Values from a mailto link override the same keys set from an original message;
			// MailTo exposes To, Cc, Subject and Body, so Bcc is parsed by hand below.
			if (uri != null && uri.toString().toLowerCase().startsWith("mailto:")) {
				MailTo mailTo = MailTo.parse(uri.toString());

				if (mailTo.getTo() != null) {
					cv.put("_to", mailTo.getTo());
				}
				if (mailTo.getCc() != null) {
					cv.put("cc", mailTo.getCc());
				}
				if (mailTo.getSubject() != null) {
					cv.put("subject", mailTo.getSubject());
				}
				if (mailTo.getBody() != null) {
					cv.put("body", mailTo.getBody());
				}

				// Finds "bcc=" without case and takes the text up to the next '&', or to the end,
				// then URL-decodes it: "mailto:a@x?bcc=b%40y&subject=s" gives "b@y". ix is always
				// past "mailto:", so the check ix > 0 only rules out a missing bcc.
				int ix = uri.toString().toLowerCase().indexOf("bcc=");
				int bccLen = "bcc=".length();

				if (ix > 0) {
					int iend = uri.toString().indexOf('&', ix + bccLen);
					String bcc = Uri.decode(uri.toString().substring(ix + bccLen, iend > 0 ? iend : uri.toString().length()));

					cv.put("bcc", bcc);
				}
			}
			
			// Recipient extras are appended to whatever the mailto link or original message
			// already put, separated by "; ".
			seRecipientValueFromIntent(cv, intent, "_to", Intent.EXTRA_EMAIL);
			seRecipientValueFromIntent(cv, intent, "cc", Intent.EXTRA_CC);
			seRecipientValueFromIntent(cv, intent, "bcc", Intent.EXTRA_BCC);
			
			// Subject and text extras replace any earlier subject or body, including a quoted
			// original body.
			setStringValueFromIntent(cv, intent, "subject", Intent.EXTRA_SUBJECT);

			// Handle share event, which has extra text
			setStringValueFromIntent(cv, intent, "body", Intent.EXTRA_TEXT);

			// A rebuilt activity reuses its draft instead of inserting a second one; isDestroyed
			// then keeps the initial hash from being recomputed.
			if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_URI)) {
				mUri = Uri.parse(savedInstanceState.getString(STATE_KEY_URI));
				isDestroyed = true;
				Z7Logger.v(TAG, "Uri fetched. " + mUri);

				addAttachmentsAfterInitHack(intent, action);

			} else {
				isDestroyed = false;
				// New draft: the hash will be taken once its fields are shown, and leaving without
				// changes deletes it.
				isNewComposedMail = true;

				// Create a new message
				final int accountId = cv.getAsInteger("account_id");
				PIMService service = mApi.getPIMService(accountId);

				// Insertion is asynchronous; the callback is wrapped in InHandlerServiceCallback
				// with mHandler's looper, and until it runs mUri is null, so onResume skips
				// doOnResumeStuff.
				service.insertDraft(createEmailObject(cv), new InHandlerServiceCallback<>(mHandler.getLooper(), new ServiceCallback<Uri>() {

					public void onComplete(final Uri result) {
						Z7Logger.i(TAG, "Draft created at uri " + result);

						mUri = result;
						// Without a draft row nothing can be edited or saved, so the activity
						// closes.
						if (mUri == null) {
							Z7Logger.e(TAG, "Failed to insert new email into " + getIntent().getData());
							finish();

						} else {
							// The caller gets the new draft URI as the result action.
							setResult(RESULT_OK, new Intent().setAction(mUri.toString()));

							addAttachmentsAfterInitHack(intent, action);

							// Fills the views now, since the onResume that already ran had no URI
							// to load.
							continueAfterDraftCreated(accountId);
						}
					}
				}));
			}

			// For a forward this carries the original attachment flag into
			// mOriginalAttachmentCount, which makes initAttachments copy the attachments.
			Integer hasAttachments = cv.getAsInteger("has_attachments");
			if (hasAttachments != null) {
				mOriginalAttachmentCount = hasAttachments;
			}
		} else {
			// Unknown actions finish before any view is bound, so nothing below runs.
			Z7Logger.e(TAG, "Unknown action " + action + ", exiting");
			finish();
			return;
		}

		mBody = (EditText) findViewById(R.id.email_body);
		mOriginalBody = (EditText) findViewById(R.id.original_email_body);
		// The original-body view stays hidden and read-only unless doOnResumeStuff shows the
		// original as a separate, non-editable part.
		mOriginalBody.setVisibility(View.GONE);

		mOriginalBody.setEnabled(false);
		mOriginalBody.setKeyListener(null);

		mCustomSubject = (CustomEmailSubjectField) findViewById(R.id.email_subject);
		mCustomSubject.setHintText(getString(R.string.email_subject));
		mSubject = mCustomSubject.getSubjectEditTextView();

		mCustomTo = (CustomEmailRecipientToField) findViewById(R.id.to_auto_complete);
		mCustomTo.setHintText(getString(R.string.email_to));
		mTo = mCustomTo.getRecipientInputView();

		mToMoreContactBtn = mCustomTo.getMoreContactButton();
		mToMoreContactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLaunchContactPicker(EmailEditor.REQ_CODE_EMAIL_CONTACT_PICKER_TO);
			}
		});

		mCustomCc = (CustomEmailRecipientCcField) findViewById(R.id.cc_auto_complete);
		mCustomCc.setHintText(getString(R.string.email_cc));
		mCc = mCustomCc.getRecipientInputView();

		mCcMoreContactBtn = mCustomCc.getMoreContactButton();
		mCcMoreContactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLaunchContactPicker(EmailEditor.REQ_CODE_EMAIL_CONTACT_PICKER_CC);
			}
		});
		mCcLayout = findViewById(R.id.cc_auto_complete);

		mCustomBcc = (CustomEmailRecipientBccField) findViewById(R.id.bcc_auto_complete);
		mCustomBcc.setHintText(getString(R.string.email_bcc));
		mBcc = mCustomBcc.getRecipientInputView();

		mBccMoreContactBtn = mCustomBcc.getMoreContactButton();
		mBccMoreContactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLaunchContactPicker(EmailEditor.REQ_CODE_EMAIL_CONTACT_PICKER_BCC);
			}
		});

		mBccLayout = findViewById(R.id.bcc_auto_complete);

		mCustomMeetingResponseHeader = (MyCustomFontTextView) findViewById(R.id.meeting_response_header);
		
		mAddressAdapter = new EmailAddressAdapter(this);
        // Accepts any text, so AutoCompleteTextView never calls fixText and never rewrites what
        // the user typed; address syntax is only checked at send time by isValidRecipients.
        AutoCompleteTextView.Validator mAddressValidator = new AutoCompleteTextView.Validator() {

			@Override
			public boolean isValid(CharSequence text) {
				return true;
			}

			@Override
			public CharSequence fixText(CharSequence invalidText) {
				return "";
			}

        };

		mTo.setAdapter(mAddressAdapter);
		// Each field gets its own Rfc822Tokenizer, so completion works per comma-separated token
		// and understands "Name <address>" entries.
		mTo.setTokenizer(new Rfc822Tokenizer());
		mTo.setValidator(mAddressValidator);
		mCc.setAdapter(mAddressAdapter);
		mCc.setTokenizer(new Rfc822Tokenizer());
		mCc.setValidator(mAddressValidator);
		mBcc.setAdapter(mAddressAdapter);
		mBcc.setTokenizer(new Rfc822Tokenizer());
		mBcc.setValidator(mAddressValidator);

		mFromAddress = (MyCustomFontTextView) findViewById(R.id.email_from_address);

		mFromAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The sender list only opens when the selected account has more than one address;
				// the chosen address comes back under REQ_CODE_EMAIL_CHANGE_SENDER.
				int selectedAccountId = getSelectedAccountId();
				List<String> emailAddressList = getEmailAddresses(selectedAccountId);
				if(emailAddressList ==null || emailAddressList.size() <=1) {
					return;
				}

				final Intent intent = new Intent(EmailEditor.this, EmailSenderList.class);
				intent.putExtra("account_id", selectedAccountId);
				startActivityForResult(intent, REQ_CODE_EMAIL_CHANGE_SENDER);
			}
		});

		mEmailSendStatus = EmailSendStatus.INIT;
		
		// Actions are reached through the options menu; the action bar itself is hidden.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.hide();
		}
		
		// Meeting responses hide recipients and subject and show a fixed header instead.
		if (mIsMeetingResponse) {
			makeMeetingResponseView();
		}
		
		resetFocusOrder();
	}

	/**
	 * Chains next-focus-down from each "more contacts" button to the next visible field, skipping
	 * hidden Cc and Bcc rows: with Cc hidden, the To button leads straight to the subject. It must
	 * run again whenever Cc, Bcc or subject visibility changes.
	 */
	private void resetFocusOrder() {
		if (mToMoreContactBtn != null) {
			if (mCcLayout != null && mCcLayout.getVisibility() == View.VISIBLE) {
				mToMoreContactBtn.setNextFocusDownId(mCc.getId());
			} else {
				if (mSubject != null) {
					mToMoreContactBtn.setNextFocusDownId(mSubject.getId());
				}
			}
		}
		if (mCcLayout != null && mCcLayout.getVisibility() == View.VISIBLE) {
			if (mCcMoreContactBtn != null) {
				if (mBccLayout != null && mBccLayout.getVisibility() == View.VISIBLE) {
					mCcMoreContactBtn.setNextFocusDownId(mBcc.getId());
				} else {
					if (mSubject != null) {
						mCcMoreContactBtn.setNextFocusDownId(mSubject.getId());
					}
				}
			}
		}

		if (mBccLayout != null && mBccLayout.getVisibility() == View.VISIBLE) {
			if (mBccMoreContactBtn != null) {
				if (mSubject != null && mSubject.getVisibility() == View.VISIBLE) {
					mBccMoreContactBtn.setNextFocusDownId(mSubject.getId());
				} else {
					if (mBody != null) {
						mBccMoreContactBtn.setNextFocusDownId(mBody.getId());
					}
				}
			}
		}
	}
    
    /**
     * Used for meeting responses: only the body remains editable, under the fixed response header,
     * with a bordered background.
     */
    private void makeMeetingResponseView() {
        mCustomTo.setVisibility(View.GONE);
        mCustomBcc.setVisibility(View.GONE);
        mCustomCc.setVisibility(View.GONE);
        mCustomSubject.setVisibility(View.GONE);

        mCustomMeetingResponseHeader.setVisibility(View.VISIBLE);
        mCustomMeetingResponseHeader.setText(R.string.email_send_meeting_response_message);
        
        mBody.setBackgroundDrawable(getResources().getDrawable(R.drawable.body_solid_border));
    }

    /**
     * Add attachments, if any, to the editor
     * This is added as a hack using init state
     *
     * @param intent
     */
	private void addAttachmentsAfterInitHack(Intent intent, String action) {
		// Handle a share in of a single file
		if (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
			// A single shared stream becomes one attachment; a multiple share adds each URI in
			// turn.
			Parcelable uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			appendAttachment(uri);

			// Handle multiple files
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
			ArrayList<Parcelable> attachmentList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			for (Parcelable p : attachmentList) {
				appendAttachment(p);
			}
		}
	}

	/**
	 * Helper method
	 * 
	 * @param p
	 */
	private void appendAttachment(Parcelable p) {
		// The instanceof check also rejects null; anything that is not a Uri is skipped with a
		// warning instead of being inserted.
		if (null != p && p instanceof Uri) {
			insertLocalAttachment((Uri) p);
		} else {
			Z7Logger.w(TAG, "insertLocalAttachment method can't be used with null or non Uri , skip attachment insert.");
		}
	}

	/**
	 * Given an account, continue with the default non-intent configuration of
	 * the activity
	 * 
	 * @param accountId
	 */
	private void continueAfterDraftCreated(int accountId) {
		// Attachments are bound first, then doOnResumeStuff loads the draft row and fills the
		// fields for the account chosen during creation.
		initAttachments(accountId);
		doOnResumeStuff(accountId);
	}

	/**
	 * Helper method
	 * 
	 * @param cv
	 * @param intent
	 * @param EmailContentFieldName
	 * @param IntendFieldName
	 */
	private void setStringValueFromIntent(ContentValues cv, Intent intent, String EmailContentFieldName, String IntendFieldName) {
		// Overwrites the key whenever the extra is present; a null extra stores "" so the key
		// still ends up set.
		if (intent.hasExtra(IntendFieldName)) {
			CharSequence textExtra = intent.getCharSequenceExtra(IntendFieldName);

			if (textExtra == null) {
				Z7Logger.d(TAG, "null data in " + IntendFieldName);
				textExtra = "";
			}
			cv.put(EmailContentFieldName, textExtra.toString());
		}
	}

	/**
	 * Helper method
	 * 
	 * @param cv
	 * @param intent
	 * @param EmailContentFieldName
	 * @param IntendFieldName
	 */
	private void seRecipientValueFromIntent(ContentValues cv, Intent intent, String EmailContentFieldName,
			String IntendFieldName) {

		// Appends to the existing value: with "_to" = "a@x" and EXTRA_EMAIL {"b@y","c@z"} the
		// result is "a@x; b@y, c@z; ". A String extra is used when no String array is present, and
		// an empty extra adds no trailing separator.
		if (intent.hasExtra(IntendFieldName)) {
			String contentStr = "";
			if (cv.containsKey(EmailContentFieldName)) {
				contentStr = cv.getAsString(EmailContentFieldName);
			}

			if (contentStr == null) {
				contentStr = "";
			}

			final String[] recipients = intent.getStringArrayExtra(IntendFieldName);
			String textExtra = recipients != null ? arrayToString(recipients) : intent.getStringExtra(IntendFieldName);

			if (textExtra == null) {
				Z7Logger.d(TAG, "null data in " + IntendFieldName);
				textExtra = "";
			}

			final StringBuilder valueBuff = new StringBuilder(contentStr);
			valueBuff.append(contentStr.length() > 0 ? "; " : "");
			valueBuff.append(textExtra);
			valueBuff.append(textExtra.length() > 0 ? "; " : "");

			cv.put(EmailContentFieldName, valueBuff.toString());
		}
	}

	/**
	 * Drops the brackets from Arrays.toString: {"a","b"} gives "a, b", an empty array gives "" and
	 * null gives "".
	 */
	public static String arrayToString(final Object[] a) {
		if (a == null) {
			return "";
		}
		final String tmp = Arrays.toString(a);
		return tmp.substring(1, tmp.length() - 1);
	}

    /**
     * The spinner item is a map from initAccountSpinner holding the id as a string, so it is
     * parsed back to an int. When no map is selected, column 1 of the account cursor at the
     * spinner position is used, and failing that the intent's "account_id" extra, which may be 0.
     */
    private int getSelectedAccountId() {
        int acct = 0;
        if (mAccountCursor == null) {
            Z7Logger.w(TAG, "Account cursor is not ready");
            acct = getIntent().getIntExtra("account_id", 0);
        } else {
            int pos = 0;
            Object selected = null;
            if (mAccount != null) {
                pos = mAccount.getSelectedItemPosition();
                selected = mAccount.getSelectedItem();
            }
            if (selected instanceof Map) {
                acct = Integer.parseInt((String) ((Map<?, ?>) selected).get("account_id"));
            } else if (mAccountCursor.moveToPosition(pos)) {
                acct = mAccountCursor.getInt(1);
            } else {
                Z7Logger.w(TAG, "Account cursor is not ready");
                acct = getIntent().getIntExtra("account_id", 0);
            }
        }
        return acct;
    }

    /**
     * Rebuilds the spinner from the account cursor, keeping only accounts whose mail feature
     * supports "compose", and selects the requested account. It returns the id read from the
     * cursor row of the match; when nothing matches (for example account 0), both positions stay 0
     * and the first cursor row's id is returned.
     */
    private int initAccountSpinner(int account) {
        final List<Map<String, String>> data = new LinkedList<Map<String, String>>();
        int accCursorPos = 0;
        int accPos = 0;
        if (mAccountCursor.getCount() > 0) {
            if (mAccountCursor.moveToFirst()) {
                do {
                    final int acc = mAccountCursor.getInt(1);
                    final ClientAccount act = mApi.getAccount(acc);
                    if (null != act) {
                        if (act.getFeatureVerifier(Z7Constants.Z7_CONTENT_ID_MAIL).isFeatureSupported("compose")) {
                            // Only accounts with compose permission
                            final Map<String, String> dto = new HashMap<String, String>(2);
                            final String name = mAccountCursor.getString(2);
                            dto.put("account_id", Integer.toString(acc));
                            dto.put("account_name", name);
                            if (account != 0) {
                                if (account == acc) {
                                    // accPos is the index in the filtered spinner list while
                                    // accCursorPos is the row in the full cursor; they differ
                                    // whenever an earlier account was filtered out.
                                    accPos = data.size();
                                    accCursorPos = mAccountCursor.getPosition();
                                }
                            }
                            data.add(dto);
                        }
                    }
                } while (mAccountCursor.moveToNext());
            }
        }
        // With no account allowed to compose, the editor closes and 0 is returned; callers store
        // that 0 in mAccountId.
        if (data.size() == 0) {
            Z7Logger.w(TAG, "No accounts for sending email");
            finish();
            return 0;
        } else {
            final SimpleAdapter adapter = new AccountSpinnerSimpleAdapter(this, data, R.layout.email_editor_account_spinner, ADAPTER_KEYS, ADAPTER_RES);
            adapter.setDropDownViewResource(R.layout.email_account_spinner_item);
            mAccount.setAdapter(adapter);

            // The spinner is never shown, but its selection still drives getSelectedAccountId and
            // the per-account preferences.
            mAccount.setVisibility(View.GONE);
            mAccount.setSelection(accPos);

            // if the account spinner only have one item, put a hint to indicate
            // it's not dropdown-able.
            if (data.size() == 1 || mOriginalAction != 0) {
                mAccount.setClickable(false);
                mAccount.setBackgroundResource(android.R.drawable.btn_default);
            }

            // Leaves the cursor on the selected account's row before reading its id from column 1.
            mAccountCursor.moveToPosition(accCursorPos);
            return mAccountCursor.getInt(1);
        }
    }

    @Override
    protected void onDestroy() {
        // The account cursor is not a managed query, so it is closed here and set to null.
        if (mAccountCursor != null) {
            mAccountCursor.close();
            mAccountCursor = null;
        }
        super.onDestroy();
    }

    
    /**
     * Binds the attachment list for the draft at mUri and, for a forward with attachments that is
     * not a reopened draft, first copies the original's attachments. It runs from
     * continueAfterDraftCreated and again from each doOnResumeStuff.
     */
    private void initAttachments(int accountId) {
        // Setup attachments
        ListAdapterLinearLayout ll = (ListAdapterLinearLayout) findViewById(R.id.attached_files_layout);
        ll.makeCollapsable(R.id.collapser_button, R.drawable.email_icon_drop02, R.drawable.email_icon_drop01,
                new int[] {R.id.hidden_rows}, new int[] {R.id.attachment_remove});

        String[] projection = new String[] {
            "_id",
            "file_name",
            "size",
            "est_size",
            "mime_type",
            "uri",
            "display_name",
        };
        // The draft's row id is the last path segment of its URI; attachment rows point to it
        // through email_id.
        String id = mUri.getLastPathSegment();

        if (mOriginalAttachmentCount > 0 && !isDraftsStored()) {
            addOrigAttachments(accountId, Integer.parseInt(id), mOriginalMailID);
        }

        // A managed query, so the activity requeries and closes it with its own lifecycle.
        final Cursor c = queryByEmailId(projection,id, true);

        attAdapter = new AttachmentAdapter(this, c, R.layout.attachment_list_item_editor, true);
        attAdapter.setDeleteHandler(mAttachmentDeleteHandler);
        ll.setAdapter(attAdapter);
        
    }

    /**
     * Copies each attachment of message origMsgId, in "pos" order, into the draft mailID through
     * the PIM service. Because of the file-name check below, repeated calls from every resume
     * insert each name at most once.
     */
    private void addOrigAttachments(int accountId, int mailID, int origMsgId) {
        PIMService service = mApi.getPIMService(accountId);
        Cursor cursor;

        String[] projection = new String[] {
            "_id",
            "file_name",
            "size",
            "est_size",
            "uri",
            "status",
            "display_name",
        };

        String selection = "email_id=" + origMsgId;

        cursor = getContentResolver().query(Z7Content.Attachment.CONTENT_URI, projection, selection, null, "pos ASC");

        if (cursor == null) {
            return;
        }

		try {
			int c = cursor.getCount();
			if (c == 0) {
				stopManagingCursor(cursor);
				cursor.close();
				return;
			}

			cursor.moveToFirst();
			for (int i = 0; i < c; i++) {

				final String attachName = cursor.getString(1);
				// A draft attachment with the same file name counts as already copied; matching is
				// by name only, so two original attachments sharing a name yield one copy.
				selection = "email_id=" + mailID + " AND file_name=? ";
				Cursor dup_cursor = getContentResolver().query(Z7Content.Attachment.CONTENT_URI, new String[] { "_id" }, selection,
						new String[] { String.valueOf(attachName) }, "pos ASC");
				if (dup_cursor != null) {
					try {
						if (dup_cursor.getCount() != 0) {
							Z7Logger.w(TAG, "Orig attachment already exists: " + attachName);
							// The cursor is advanced before continue, since the loop counts rows
							// rather than relying on moveToNext's result.
							cursor.moveToNext();
							continue;
						}

					} finally {
						dup_cursor.close();
					}

				}

				AttachmentInfo info = new AttachmentInfo();
				info.setFilename(attachName);
				info.setSize(cursor.getLong(2));
				info.setEstimatedSize(cursor.getLong(3));
				info.setDisplayName(cursor.getString(6));

				String uri = cursor.getString(4);
				int attachment_status = cursor.getInt(5);

				// The stored URI is handed over only when the attachment status is 4 and the
				// editor came from special folder 5; otherwise only name, sizes and display name
				// are copied.
				if (uri != null && attachment_status == 4 && mSpecialFolderId == 5) {
					info.setUri(uri);
				}

				service.insertAttachment(mUri, info);
				Z7Logger.v(TAG, "Orig attachment inserted " + attachName);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }
    
	/**
	 * Unmanaged cursors belong to the caller and must be closed, as appendAttachmentUris does;
	 * managed ones are left to the activity.
	 */
	private Cursor queryByEmailId(final String[] projection, final String id, final boolean isManagedByActivity) {
		final Cursor attCursor = !isManagedByActivity ? getContentResolver().query(Z7Content.Attachment.CONTENT_URI, projection,
				"email_id=" + id,
				null, null)
				: managedQuery(Z7Content.Attachment.CONTENT_URI, projection,
						"email_id=" + id, null,
						null);
		return attCursor;
	}

    @Override
    protected void onResume() {
        Z7Logger.v(TAG, "onResume acc:"+mAccountId+" cursor:"+cursor);
        super.onResume();
        // For a new mail mUri is still null on the first resume; continueAfterDraftCreated does
        // this work once the draft exists.
        if (mUri != null) {
            doOnResumeStuff(mAccountId);
        }
        // The analytics session via CapptainAgent is only started on SDK 10 and later, and its
        // failures are logged without affecting the editor.
        if (Build.VERSION.SDK_INT >= 10) {
        	try {
        		CapptainAgent.getInstance(this).startActivity(this, "Compose",null);
        	} catch (Exception e) {
        		Z7Logger.w("capptain-test", "capptain failed", e);
        	}
        }
    }

    /**
     * Loads the draft row and, only on the first load, fills every field: body with signature and
     * possibly the read-only original, recipients, subject, priority, From, picked contacts and
     * focus. Later calls only requery and rebind attachments.
     */
    private void doOnResumeStuff(int accountId) {
        boolean restored = false;
        if (cursor == null) {
            cursor = new CursorHandler<EmailFields>(managedQuery(mUri, DEFAULT_PROJECTION.toProjection(), null, null, null), DEFAULT_PROJECTION);
        } else {
            cursor.requery();
            restored = true;
        }
        
        
        initAccountCursor();
        
        // A nonzero argument wins; otherwise the current account is kept, falling back to the
        // intent extra and then the global default preference.
        if (accountId != 0) {
            mAccountId = accountId;
        } else {
            if (mAccountId == 0) {
                mAccountId = getIntent().getIntExtra("account_id", getGlobalSharedPrefInt("default_account_id", 0));
            } 
        }
        mAccountId = initAccountSpinner(mAccountId);
        
        if (cursor != null) {

            cursor.moveToFirst();
            mOriginalAction = cursor.getInt(EmailFields.originalMessageAction, 0);
            if (!restored) { // Only fill the fields on the first load
                String body;
                body = cursor.getString(EmailFields.body, "");
                
                //Add Signature
                final boolean addSignatureForNewEmail = !isReplyOrForward() && useNewEmailSignature();
                final boolean addSignatureForReplyForwardEmail = isReplyOrForward() && useEmailReplyForwardSignature() && !isOriginalMessageNotEditable(); // don't need signature when the ORM is not editable

                if(!isDraftsStored() && !mSignatureAdded){
                    if (addSignatureForNewEmail) {
                        body += getEmailSignature();
                    } else if(addSignatureForReplyForwardEmail) {
                    	body = getEmailSignature() + body;
                    }
                    mSignatureAdded =true;
                }
                
                mBody.setText(body);
                
                // When the original must not be edited, the quoted original moves into the
                // separate read-only view and is reloaded from the original message rather than
                // taken from the draft body.
                if (isOriginalMessageNotEditable() && isReplyOrForward()) { // Append original message based on "original_message_not_editable" setting and original action.
    				final ContentValues cv = new ContentValues();
    				mOriginalMailID = cursor.getInt(EmailFields.originalMessageId, -1);
    				loadOrigData(mOriginalMailID, mOriginalAction, cv);
    				
    				// Reopened drafts, or originals whose folder_id is 4, keep the body as loaded
    				// and only fill the read-only view.
    				if (isDraftsStored() || Integer.valueOf(4).equals(cv.getAsInteger("folder_id"))) { // In case of drafts, just show the original message compose.
    					if(mOriginalMailID != -1 && isReplyOrForward()) {
                			mOriginalBody.setText(cv.getAsString("body"));
                        }
    				} else {
    					// After recreation the body already holds the user's text and a restored
    					// signature flag, so it is kept.
    					if (isDestroyed) { // restore from on orientation change.
    						mBody.setText(body);
    						mOriginalBody.setText(cv.getAsString("body"));
    					} else {
    						// On a fresh open the draft body contained the quoted original, which
    						// now lives in the read-only view, so the editable body is reduced to
    						// the signature when the reply/forward signature preference is on, or
    						// emptied.
    						final StringBuilder tmp = new StringBuilder();
    						tmp.append(useEmailReplyForwardSignature() ? getEmailSignature() : "");

    						mBody.setText(tmp.toString());
    						mOriginalBody.setText(cv.getAsString("body"));
    					}
    				}
    				
    				if (mOriginalMailID != -1 && isReplyOrForward()) {
    					mOriginalBody.setVisibility(View.VISIBLE);
    				}
                }
           
                initializeDefaultFields();
                // setField has just reset To, Cc and Bcc from the stored draft, which does not yet
                // hold addresses picked before this resume, so they are appended again.
                if(mContactPickerReqCode !=0 && !TextUtils.isEmpty(mAppendAddress)){
                    if(mContactPickerReqCode == REQ_CODE_EMAIL_CONTACT_PICKER_TO ){
                        addAddress(mTo, mAppendAddress);
                    }else if(mContactPickerReqCode == REQ_CODE_EMAIL_CONTACT_PICKER_CC){
                        addAddress(mCc, mAppendAddress);
                    }else if(mContactPickerReqCode == REQ_CODE_EMAIL_CONTACT_PICKER_BCC){
                        addAddress(mBcc, mAppendAddress);
                    }
                }
                // Restores the view that had focus before recreation, showing it first if it was
                // hidden; otherwise replies put the cursor in the body.
                if(mPreFocusId != 0){
                  View v = findViewById(mPreFocusId);
                  if(v!=null){
                      if(v.getVisibility() != View.VISIBLE){
                          v.setVisibility(View.VISIBLE);
                      }
                      v.requestFocus();
                  }
                }else if(mOriginalAction==2||mOriginalAction==1){
                    View v = findViewById(R.id.email_body);
                    if(v!=null){
                          v.requestFocus();
                    }
                }
            }

            // Reset
            mContactPickerReqCode = 0;
            mAppendAddress = null;
            mPreFocusId = 0;

            // Puts the caret at the start of a non-empty body, above a signature or quoted text,
            // on the first load only.
            if(mBody.getText().length()>0 && !restored){
                mBody.setSelection(0);
            }
            
            initAttachments(accountId);

            // Meeting responses show a placeholder hint; saveToLocalFolder clears the body if it
            // equals that placeholder text.
            if (mIsMeetingResponse) {
                mBody.setHint(getResources().getString(R.string.email_send_meeting_response_body_placeholder));
            } else {
                mBody.setTextColor(getResources().getColor(R.color.color2));
            }
        }
    }
    
    /**
     * Keeps the field a ", "-separated list: appending "b@y" to "a@x" gives "a@x, b@y, ". Null
     * views and empty addresses are ignored.
     */
    private void addAddress(MultiAutoCompleteTextView view, String address){
        if(view != null && !TextUtils.isEmpty(address)){
            if(view.length()> 0 && !view.getText().toString().endsWith(", ")){
                view.append(", ");
            }
            view.append(address);
            if(!address.endsWith(", ")){
                view.append(", ");
            }
        }
    }
    
    /**
     * The picker's result arrives in onActivityResult under resultId, which selects the target
     * field; a missing activity is only logged.
     */
    public void doLaunchContactPicker(int resultId) {
      Intent contactPickerActionIntent = new Intent(EmailEditor.this, ContactSearchV2.class);
      contactPickerActionIntent.setAction(Intent.ACTION_PICK);
      if (contactPickerActionIntent !=null) {
          try {
              startActivityForResult(contactPickerActionIntent, resultId);
          } catch (ActivityNotFoundException e) {
              Z7Logger.w(TAG,"ActivityNotFoundException for " + contactPickerActionIntent);
          }
      }

    }
    
    /**
     * For default email setting, check whether original message is editable in compose window
     * @return
     */
    private boolean isOriginalMessageNotEditable() {
    	// These settings are read from the preferences of the account selected in the spinner, so
    	// switching account can change signature and quoting behaviour.
    	return getSharedPrefBoolean("original_message_not_editable", false);
    }

    /**
     * Return whether we need to use signature when compose a new mail
     */
    private boolean useNewEmailSignature() {
        return getSharedPrefBoolean("checkbox_use_sig_new_emails", false);
    }

    /**
     * Return whether we need to use signature when reply or forward email.
     * @return
     */
    private boolean useEmailReplyForwardSignature() {
        return getSharedPrefBoolean("checkbox_use_sig_rep_or_fwd", false);
    }

    /**
     * Get common signature setting. if it is not defined, get default value
     * from string.xml
     */
    private String getEmailSignature() {
        // The signature always starts with two newlines; without a stored user signature the
        // default resource text is used.
        return "\n\n" + getSharedPrefString("edittext_preference_user_sig",
                getResources().getString(R.string.settings_mail_signature));
    }
	
    private boolean getSharedPrefBoolean(final String key, final boolean defValue) {
    	return Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, getSelectedAccountId()).getBoolean(key, defValue);
    }
    
    private String getSharedPrefString(final String key, final String defValue) {
    	return Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, getSelectedAccountId()).getString(key, defValue);
    }
    
    /**
     * Returns the account's email addresses, or null if there are none.
     */
    @SuppressWarnings("null")
	private List<String> getEmailAddresses(int accountId){
    	
        // Addresses come from the account's "email_addresses" preference, ';'-separated, with the
        // adapter's address as default: "a@x;;b@y" yields [a@x, b@y]. Empty tokens are dropped and
        // null is returned when none remain, which callers treat as no choice of sender.
        final ClientAccountAdapter accountAdapter = ClientAccountManager.getAccountAdapter(accountId, EmailEditor.this);
        final String emailAddressesStr = Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, accountId)
        		.getString("email_addresses", accountAdapter.getEmailAddress());
        final StringTokenizer stokenizer = new StringTokenizer(emailAddressesStr, ";");
        
        List<String> emailAddresses = null;
        while (stokenizer.hasMoreTokens()) {
            final String token = stokenizer.nextToken();
            if (token != null && token.length() > 0) {
            	if (emailAddresses == null) {
            		emailAddresses = new ArrayList<String>();
            	}
            	
            	emailAddresses.add(token);
            }
        }

        return emailAddresses;
        
	}
    
    
    private String getDefaultEmailAddress(){
        return getSharedPrefString("email_default_from_address", "");//This is the default From
    }
    
    private int getGlobalSharedPrefInt(final String key, final int defValue) {
    	return Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getInt(key, defValue);
    }
    
    /**
     * True only when the caller set "from_drafts" to 1, meaning the draft already holds its
     * signature and copied attachments.
     */
    private boolean isDraftsStored(){
        return getIntent().getIntExtra("from_drafts",0)==1;
    }
    
    private boolean isReplyOrForward(){
        return mOriginalAction!=0;
    }

    /**
     * Requerying the existing cursor keeps spinner data current after account changes without
     * opening a second cursor.
     */
    private void initAccountCursor() {
        if (mAccountCursor == null) {
            mAccountCursor = Utility.getEmailAccountsCursor(this);
        } else {
            mAccountCursor.requery();
        }
    }

    /**
     * Initialize those TextView from cursor.
     */
    private void initializeDefaultFields(){
        // Copies subject and recipients from the draft row into the views, overwriting whatever
        // they held.
        setField(mSubject, EmailFields.subject);
        setField(mTo, EmailFields.to);
        setField(mCc, EmailFields.cc);
    	setField(mBcc, EmailFields.bcc);

        // Any stored Cc or Bcc forces both rows visible, so stored addresses are not hidden.
        if(mCc.getText().length()>0||mBcc.getText().length()>0){
            mCcLayout.setVisibility(View.VISIBLE);
            mBccLayout.setVisibility(View.VISIBLE);
            isCcBccVisible = true;
        }
        // Only 7 and 3 are kept; anything else, such as a stored 1, is shown and sent as 5.
        int impt = cursor.getInt(EmailFields.importance, 5);
        // Sanitize priority value for email priority display
        if (impt != 7 && impt != 3) {
            impt = 5;
        }
        updatePriorityLevel(impt);
        // An address already shown (for example one picked in the sender list) is kept; only an
        // empty From is recomputed.
        final String fromAddr = (String)mFromAddress.getText();
        
        if (TextUtils.isEmpty(fromAddr)) {
        	updateFromAddress(mAccountId);
        } 
        
        // Taken after all fields are filled so that the back and cancel checks compare against
        // this loaded state.
        setInitialMessageInputHash();
        resetFocusOrder(); //reset things like cc/bcc/subject visibility changed
    }

    /**
     * Chooses the From address. A saved From that belongs to the account's address list wins.
     * Otherwise, for a mail whose original had no recipients, the default address is used if it is
     * in the list, else the first address. For a reply, the first original recipient equal to the
     * default address wins, then the first recipient that is one of the account's aliases, then
     * the default address, then the first address.
     */
    private void updateFromAddress(int accountId) {
    	List<String> emailAddressList = getEmailAddresses(accountId);
    	if (emailAddressList == null) {
    		// No account addresses to choose from: the default address is shown.
    		mFromAddress.setText(getDefaultEmailAddress());
    		return;
    	}
    	final String fromAddressStr = cursor.getString(EmailFields.from, "");
    	
    	final int fromAddrIdx = emailAddressList.indexOf(fromAddressStr);
    	
		Z7Logger.d(TAG, "Saved from address: " + fromAddressStr + ", index: " + fromAddrIdx );
        
    	if (fromAddrIdx != -1) {
    		mFromAddress.setText(fromAddressStr);
    	} else {
	    	final String defafultEmailAddr = getDefaultEmailAddress();

			if (TextUtils.isEmpty(mOrigMessageTo + mOrigMessageCc)) {
				mFromAddress.setText(defafultEmailAddr);
				if (emailAddressList.indexOf(defafultEmailAddr) == -1) {
					// no original recipients to match an alias
					mFromAddress.setText(emailAddressList.get(0));
				}
				return;
			}

	    	String concat = "";
	    	if (!TextUtils.isEmpty(mOrigMessageTo) && !TextUtils.isEmpty(mOrigMessageCc)) {
	    		concat = mOrigMessageTo + "," + mOrigMessageCc;
	    	} else {
	    		concat = mOrigMessageTo + mOrigMessageCc;
	    	}
	    	
	    	// Original To and Cc are joined with a comma when both exist and tokenized, so "Ann
	    	// <a@x>, b@y" yields addresses a@x and b@y in order.
	    	final Rfc822Token[] recipientList = CachedRfc822Tokenizer.tokenize(concat);
	        int firstMatchedAliasIndex = -1;
			for (int i = 0; i < recipientList.length; i++) {
				String recipient = recipientList[i].getAddress();
				if (!TextUtils.isEmpty(defafultEmailAddr) && defafultEmailAddr.equalsIgnoreCase(recipient)) {
					mFromAddress.setText(defafultEmailAddr);
					return;
				} else if (firstMatchedAliasIndex == -1 && emailAddressList.indexOf(recipient) != -1) {
					firstMatchedAliasIndex = i;
				}
			}

			if (firstMatchedAliasIndex != -1) {
				mFromAddress.setText(recipientList[firstMatchedAliasIndex].getAddress());
			} else if (emailAddressList.indexOf(defafultEmailAddr) != -1) {
				mFromAddress.setText(defafultEmailAddr);
			} else {
				// no alias among the original recipients
				mFromAddress.setText(emailAddressList.get(0));
			}
    	}
	}
    
    /**
     * Missing column values become "" so the field is cleared rather than left with old text.
     */
    private void setField(EditText item, EmailFields subjectField){
        item.setText(cursor.getString(subjectField, ""));
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These flags are saved because the views are rebuilt on recreation and doOnResumeStuff
        // and onPause depend on them.
        outState.putBoolean(STATE_KEY_CC_BCC_SHOWN, isCcBccVisible);//should save state before system release.
        outState.putBoolean(STATE_KEY_SIGNATURE, mSignatureAdded);//should save state before system release.
        if (mUri != null) {
            outState.putString(STATE_KEY_URI, mUri.toString());
        }
        if(getCurrentFocus() != null){
            outState.putInt(STATE_KEY_FOCUS, getCurrentFocus().getId());
        }
        
        outState.putLong(STATE_KEY_INITIAL_MESSAGE_HASH, mInitialMessageTextHash);
        outState.putBoolean(STATE_KEY_IS_NEW_COMPOSED_MAIL, isNewComposedMail);
    }
    
    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The Cc and Bcc rows are set from the saved flag before doOnResumeStuff runs, so a user
		// who opened them keeps them open.
		isCcBccVisible = savedInstanceState.getBoolean(STATE_KEY_CC_BCC_SHOWN);
		mCcLayout.setVisibility(isCcBccVisible ? View.VISIBLE : View.GONE);
		mBccLayout.setVisibility(isCcBccVisible ? View.VISIBLE  : View.GONE);
		mPreFocusId = savedInstanceState.getInt(STATE_KEY_FOCUS, 0);
		mInitialMessageTextHash = savedInstanceState.getLong(STATE_KEY_INITIAL_MESSAGE_HASH);
		isNewComposedMail = savedInstanceState.getBoolean(STATE_KEY_IS_NEW_COMPOSED_MAIL);
	}

    @Override
    protected void onPause() {
        // Leaving the screen either saves the draft, deletes it after a discard, or leaves it to
        // the service while sending; afterwards the attachment flag is synchronised.
        Z7Logger.v(TAG, "onPause");
        super.onPause();
        final int accountId = getSelectedAccountId();
        final PIMService service = mApi.getPIMService(accountId);

        // If we aren't sending, but this is a known, unsaved, not empty mail, save it.
        // If the mail is sending, the service will take care of its thing
        // If we're already saved or destroyed then we obviously don't want to save it.
        // If this is actually a destroy then we don't want to save it.
        boolean deleted = false;

        if (mEmailSendStatus == EmailSendStatus.INIT && !isMailSaved) {
            if (!isDiscard) {
                Z7Logger.v(TAG, "Saving to DRAFTS " + mUri);
                
                try {
                    // saveToLocalFolder throws when no account is selected; the editor then closes
                    // instead of staying with an unsaved draft.
                    saveToLocalFolder(false);
                } catch (Exception e) {
                    Z7Logger.w(TAG, "Finishing with save() error:" + e);
                    finish();
                }
            }

            // isDiscard is set by the discard dialog or by leaving an unchanged new mail, so the
            // draft row is deleted and mUri cleared, which keeps later steps from touching it.
            if (isDiscard && mUri != null) {
                service.deleteDraft(mUri);
                deleted = true;
                mUri = null;
            }
        }

        // Keep the draft's attachment flag in sync with the attachment list
        if (!deleted && mUri != null && attAdapter != null && attAdapter.getCursor() != null) {
            final ContentValues mailCV = new ContentValues();
            mailCV.put("has_attachments", attAdapter.getCount() > 0 ? 1 : 0);
            service.updateDraft(mUri, createEmailObject(mailCV));
        }

        if (mAccountCursor != null) {
            // Remembers the spinner's account so the next onResume reloads with the same account.
            mAccountId = getSelectedAccountId();
        }
        if (Build.VERSION.SDK_INT >= 10) {
        	try {
        		CapptainAgent.getInstance(this).endActivity();
        	} catch (Exception e) {
        		Z7Logger.w("capptain-test", "capptain failed", e);
        	}
        }
    }
    
    
    @Override
    protected void onStop() {
        Z7Logger.v(TAG, "onStop");
        super.onStop();
        if (mAccountCursor != null) {
            // Releases the account cursor's data while stopped; initAccountCursor requeries it on
            // the next resume.
            mAccountCursor.deactivate();
        }
    }

    private int getImportance() {
        return priorityLevel;
    }
    
    /**
     * Writes the views back to the draft through updateDraft and returns true, or returns false
     * when the draft row was never loaded or mUri is gone. When sending, the original header is
     * appended to the body. Throws when no account is selected.
     */
    private boolean saveToLocalFolder(final boolean sending) {
        if (cursor == null) {
            return false;
        }

        final int accountId = getSelectedAccountId();
        if (accountId == 0) {
            throw new RuntimeException("accountId must be set");
        }
        
        final String meetingBodyPlaceholder = this.getResources().getString(R.string.email_send_meeting_response_body_placeholder);
        // The meeting placeholder must never be saved or sent as body text.
        if (mBody.getText().toString().equals(meetingBodyPlaceholder)) { // clear the placeholder string 
            mBody.setText("");
        }

        final ContentValues values = new ContentValues();
        values.put("modified", System.currentTimeMillis());
        // Both timestamps are set to now on every save, so the draft sorts by its last edit.
        values.put("delivery_time", System.currentTimeMillis());
        values.put("account_id", accountId);
        
        if (sending && mOrigMessageHeader != null) {
        	values.put("body", mBody.getText().toString() + mOrigMessageHeader);
        } else {
        	values.put("body", mBody.getText().toString());
        }
        
        values.put("_from_email", mFromAddress.getText().toString());
        values.putNull("_from");
        
        values.put("_to", mTo.getText().toString());
        // Cc and Bcc are written only while their input views are visible; otherwise they are
        // saved as empty strings.
        values.put("cc", mCc.getVisibility() == View.VISIBLE ? mCc.getText().toString() : "");
        values.put("bcc", mBcc.getVisibility() == View.VISIBLE ? mBcc.getText().toString() : "");
        values.put("subject", mSubject.getText().toString());
        values.put("importance", getImportance());
        
        // Action and original id are re-read from the draft row, so the values kept in the row win
        // over what the fields held.
        mOriginalAction = cursor.getInt(EmailFields.originalMessageAction, 0);
        values.put("org_action", mOriginalAction);

        mOriginalMailID = cursor.getInt(EmailFields.originalMessageId, -1);
        values.put("org_id", mOriginalMailID);

        if (accountId > 0) {
            // if there is a reply-to key, override the values.
            String replyToAddress = getSharedPrefString("edittext_preference_reply_to", "");
            // A non-empty reply-to preference of the selected account is stored with the draft; an
            // empty one leaves reply_to untouched.
            if (replyToAddress.length() != 0) {
                values.put("reply_to", replyToAddress);
            }
        }

        // The sending account differs from the original one
        if (accountId != mAccountId) {
            setEmailMovingToResult();
        }

        //Saving to Local Folder: passing data(message) to Service implementation.
        final PIMService service = mApi.getPIMService(accountId);

            //Pass data to update drafts folder
        if (mUri != null) {
            service.updateDraft(mUri, createEmailObject(values));
            return true;
        }
        return false;
    }
    
	/**
	 * Concatenates body, To, Cc, Bcc, subject, importance, From and every attachment URI, then
	 * hashes the string; any change to one of them changes the input in most cases.
	 */
	private long calMessageTextHash() {
		final StringBuilder sb = new StringBuilder();
		sb.append(mBody.getText().toString()).append(mTo.getText().toString()).append(mCc.getText().toString()).append(mBcc.getText().toString())
				.append(mSubject.getText().toString()).append(getImportance()).append(mFromAddress.getText().toString());

		return getHash(appendAttachmentUris(sb).toString());
	}
	
	/**
	 * Only true when a hash was recorded and the current inputs hash differently; with no recorded
	 * hash the editor never warns before closing.
	 */
	private boolean isMessageInputChanged() {
		return 0 != mInitialMessageTextHash && calMessageTextHash() != mInitialMessageTextHash;
	}

	/**
	 * Adds the draft's attachment URIs and, when the original had attachments, the original's too,
	 * so adding or removing an attachment changes the hash. Temporary cursors are unmanaged and
	 * closed in finally.
	 */
	private StringBuilder appendAttachmentUris(StringBuilder sb) {
		if (mUri != null) {
			final String[] projection = { "uri" };
			Cursor attachmentCursor = null;
			Cursor attachCursor = null;
			Cursor origAttachCursor = null;
			try {
				attachCursor = queryByEmailId(projection, mUri.getLastPathSegment(), false);
				if (mOriginalAttachmentCount > 0) {
					origAttachCursor = queryByEmailId(projection, Integer.toString(mOriginalMailID), false);
					attachmentCursor = new MergeCursor(new Cursor[] { attachCursor, origAttachCursor });
				} else {
					attachmentCursor = attachCursor;
				}

				if (attachmentCursor.moveToFirst()) {
					while (!attachmentCursor.isAfterLast()) {
						sb.append(attachmentCursor.getString(0));
						attachmentCursor.moveToNext();
					}
				}
			} finally {
				closeCursor(attachmentCursor, attachCursor, origAttachCursor);
			}
		}

		return sb;
	}

    /**
     * Skips cursors already closed, as when closing the MergeCursor has already closed the cursors
     * it wraps.
     */
    private void closeCursor(Cursor ...cursors) {
		for (Cursor c : cursors) {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	private long getHash(String str) {
		str.hashCode();

		// Multiplies by 65599 and adds each byte, since (h<<6)+(h<<16)-h equals h*65599, starting
		// from 5381 and wrapping on int overflow. For "a": 5381*65599+97 = 352988316. Bytes use
		// the default charset and are signed.
		int hash = 5381;

		for (byte c : str.getBytes()) {
			hash = ((hash << 6) + c) + (hash << 16) - hash;
		}

		// The int result is widened to long, so negative hashes stay negative and the value always
		// fits the int range.
		return hash;
	}

	void setInitialMessageInputHash() {

		// set once when mail initially composed, OR, a reply mail is retrived
		// from db
		if (!isDestroyed && isNewComposedMail || isNeedToRefreshInitialMsgHash) {
			// Evaluated as (not rebuilt and new mail) or edit of an existing draft; a rebuilt
			// activity keeps the hash restored from its saved state.
			mInitialMessageTextHash = calMessageTextHash();
		}
	}

	/**
	 * Every token in To, Cc and Bcc must pass validateEmailAddress; empty fields produce no tokens
	 * and count as valid, so hasRecipient is checked separately.
	 */
	private boolean isValidRecipients() {
		return isValidAddressField(mTo) && isValidAddressField(mCc) && isValidAddressField(mBcc);
	}

	private boolean isValidAddressField(final MultiAutoCompleteTextView field) {
		final Editable e = field.getText();
		if (e != null && e.toString() != null) {
			final Rfc822Token[] ts = CachedRfc822Tokenizer.tokenize(e.toString());
			for (Rfc822Token t : ts) {
				if (!Utility.validateEmailAddress(t.getAddress())) {
					return false;
				}
			}
		}

		return true;
	}

    @Override
    public boolean onCreateSupportOptionsMenu(Menu menu) {
    	Z7Logger.d(TAG, "[onCreateSupportOptionsMenu] " + menu);
		super.onCreateSupportOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.email_edit, menu);
        
        // Adds entries for other activities that declare CATEGORY_ALTERNATIVE for the draft's data
        // URI.
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, EmailEditor.class), null, intent, 0, null);
        
        return true;
    }


    private boolean hasRecipient() {
        return !isEmpty(mTo) || !isEmpty(mCc) || !isEmpty(mBcc);
    }

    private boolean isEmpty(MultiAutoCompleteTextView e) {
        return e.getText() == null || e.getText().length() == 0;
    }

    @Override
	public boolean onPrepareSupportOptionsMenu(final Menu menu) {
    	Z7Logger.d(TAG, "[onPrepareSupportOptionsMenu] " + menu);
		super.onPrepareSupportOptionsMenu(menu);

		// Skipped while the activity is being destroyed, when the views and account data may be
		// gone.
		if (!isDestroying()) {
		  final MenuItem showCcBccMenuItem = menu.findItem(R.id.email_bcc);
		  // The show-Cc/Bcc item disappears once the rows are visible, since there is no menu item
		  // to hide them again.
		  showCcBccMenuItem.setEnabled(!isCcBccVisible);
		  showCcBccMenuItem.setVisible(!isCcBccVisible);
		  
		  int selectedAccountId = getSelectedAccountId();
		  if (selectedAccountId <= 0) {
		    selectedAccountId = mAccountId;
		  }
		  
		  final List<String> emailAddrs = getEmailAddresses(selectedAccountId);
		  final MenuItem changeSender = menu.findItem(R.id.email_from);
		  // Change sender is only offered when the account has more than one address, matching the
		  // click rule on the From view.
		  if (emailAddrs != null && emailAddrs.size() > 1) {
		    changeSender.setVisible(true);
		  } else {
		    changeSender.setVisible(false);
		  }
		}

		return true;
    }


	/**
	 * called when a menu item was finally selected. this method is needed for
	 * all items that were not directly added to the menu. an example is the
	 * Share intent.
	 */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Z7Logger.v(TAG, "onOptionsItemSelected... " + item);
	    boolean ret = true;
		switch (item.getItemId()) {
		case R.id.email_from:{
			final Intent intent = new Intent(this, EmailSenderList.class);
			intent.putExtra("account_id", mAccountId);
			startActivityForResult(intent, REQ_CODE_EMAIL_CHANGE_SENDER);
			break;
		}
		case R.id.email_send: { // Save and send the message
            sendEmailAction();
	    } break;
        case R.id.email_attach: { // Start attachment chooser
            addAttachmentAction();
        } break;
		// Cancel behaves like the back key: changed input asks first; an unchanged new mail is
		// marked for deletion in onPause, while an unchanged existing draft just closes.
		case R.id.email_cancel: // Abort editing
			if (isMessageInputChanged()) {
				showDiscardAlert();
			} else {
				if (isNewComposedMail) {
					isDiscard = true;
				}
				finish();
			}
			break;
            
        case R.id.priority_high: {
            updatePriorityLevel(7);
        } break;
        case R.id.priority_normal: {
            updatePriorityLevel(5);
        } break;
        case R.id.priority_low: {
            updatePriorityLevel(3);
        } break;
        case R.id.email_bcc: { // Show CC/BCC fields and show the option to hide
        	
        	// Focus and the soft keyboard go to Cc only when it was hidden, so repeated selection
        	// does not move the cursor.
        	if (mCcLayout.getVisibility() != View.VISIBLE) {
        		mCcLayout.setVisibility(View.VISIBLE);
        		mCcLayout.requestFocus();
        		Utility.showSoftKeyboard(mCc, this);
        	}

        	if (mBccLayout.getVisibility() != View.VISIBLE) {
        		mBccLayout.setVisibility(View.VISIBLE);
        	}

            isCcBccVisible = true;
            resetFocusOrder();

            
        } break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
    
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            // Back is always consumed here, with the same save-or-discard rule as the cancel menu
            // item.
            if(isMessageInputChanged()){
                showDiscardAlert();
            }else{
                if(isNewComposedMail) isDiscard = true;
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
  /**
   * Updates the priority level of the editor
   * @param level 3 (low), 5 (normal) or 7 (high)
   * @return always true
   */
  protected boolean updatePriorityLevel(int level) {

    // Stores the level and shows a high or low icon in the subject field; any other value hides
    // the icon but is still stored and sent.
    priorityLevel = level;
    final ImageView iv = mCustomSubject.getPriorityImageView();

    switch (level) {
        case 7: {
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(getResources().getDrawable(R.drawable.importance_high));
        } break;
        case 3: {
            iv.setVisibility(View.VISIBLE);             
            iv.setImageDrawable(getResources().getDrawable(R.drawable.importance_low));
        } break;
        default:
            iv.setVisibility(View.GONE);
        break;
    }

    return true;
}
    
    @Override
    protected Dialog onCreateDialog(final int id) {
		// Dialog 6 reports invalid recipients, 7 too large attachments, and 14 an expired
		// subscription; all are shown with showDialog.
		switch (id) {
		case 6:
			return getErrorDialog();
		case 7:
			return getAttachmentSizeErrorDialog();
		case 14:
			return getRenewSubscriptionOnDeviceDialog();
		default:
			return super.onCreateDialog(id);
		}
    }

	/**
	 * The limit comes from the account's "hidden_pref_max_attachment_size" preference as a byte
	 * count, formatted with Formatter.formatFileSize into the "{0}" slot of the message.
	 */
	private Dialog getAttachmentSizeErrorDialog() {
		int maxAttachSize = Integer.parseInt(Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, getSelectedAccountId())
				.getString("hidden_pref_max_attachment_size", "0"));

		String maxSizeString = Formatter.formatFileSize(EmailEditor.this, maxAttachSize);

		return new CustomAlertDialog.Builder(EmailEditor.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.general_error_text)
				.setMessage(
						getResources().getString(R.string.too_large_attachment_for_sending).replace("{0}",
								maxSizeString)).setPositiveButton(R.string.button_ok, null).create();
	}

	/**
	 * Renew opens ProvSubscriptionRenewal, whose result finishes the editor in onActivityResult;
	 * cancel finishes at once.
	 */
	private Dialog getRenewSubscriptionOnDeviceDialog() {
		return new CustomAlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.subscription_expired_title)
				.setMessage(R.string.subscription_expired_function_unavailable_text)
				.setPositiveButton(R.string.button_renew_now,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent(EmailEditor.this,
										ProvSubscriptionRenewal.class);
								startActivityForResult(i,
										REQ_CODE_SUBSCRIPTION_RENEWAL);
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create();
	}

	private Dialog getErrorDialog() {
		return new CustomAlertDialog.Builder(EmailEditor.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.general_error_text)
				.setMessage(R.string.error_invalid_email).setPositiveButton(
						R.string.button_ok, null).create();
	}
    
    /**
     * Sums the sizes of all attachment rows of the draft and compares the total with the account's
     * limit. With sizes 300 and 500 and a limit of 1000 the total 800 passes. Without a stored
     * limit the default is 0, so only attachments totalling 0 pass.
     */
    private boolean canUploadAttachments() {
        boolean canUpload = false;
        final String[] projection = new String[] {"size"};
        final String selection = "email_id=" + mUri.getLastPathSegment();
        Cursor c = null;
		final int maxAttachSize = Integer.parseInt(Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, getSelectedAccountId())
				.getString("hidden_pref_max_attachment_size", "0"));
		
		int sumAttachmentsSize = 0;

        try {
            c = getContentResolver().query(Z7Content.Attachment.CONTENT_URI, projection, selection, null, null);
            if (c.moveToFirst()) {
                do {
                    int size = c.getInt(0);
                    sumAttachmentsSize += size;
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

		if (sumAttachmentsSize <= maxAttachSize) {
			canUpload = true;
		}

		return canUpload;
	}

	/**
	 * Checks run in order: a valid account, at least one recipient with every address valid, then
	 * the attachment size limit; each failure shows its dialog and leaves the state at INIT.
	 */
	private void sendMessage() {
		int acc = getSelectedAccountId();

		if (acc == 0) {
			Z7Logger.w(TAG, "account id is incorrect!");
			return;
		} else if (!hasRecipient() || !isValidRecipients()) {
			showDialog(6);
			return;
		} else if (!canUploadAttachments()) {
			showDialog(7);
			return;
		}

		// Set before saving so the onPause triggered by finishing does not save the draft again.
		mEmailSendStatus = EmailSendStatus.SENDING;

		// Saves with the original header appended, so the sent text contains the quoted block even
		// when the original was shown read-only.
		saveToLocalFolder(true);

		final int fromAccount = getSelectedAccountId();
		final PIMService service = mApi.getPIMService(fromAccount);

		if (mUri != null) {
			// The callback clears mUri so later lifecycle steps no longer touch the sent draft.
			service.sendMessage(mUri, new ServiceCallback<Boolean>() {

				public void onComplete(final Boolean result) {
					mUri = null;
					mEmailSendStatus = EmailSendStatus.SENT;
					final boolean isResultSuccess = result.booleanValue();

					if (!isResultSuccess) {
						Z7Logger.e(TAG, "mail not sent/saved.");
						finish();
					} else {
						// After a successful reply or forward the original message records the
						// action, possibly combined with an earlier one by
						// getCombinedOrigMessageAction.
						if (mOriginalAction != 0) {
                            int action = getCombinedOrigMessageAction(mOriginalAction);
							final PIMItem item = service.getItem(mOriginalMailID, mOriginalFolderID);
                            item.updateAction(action);
						}

						// The result always reports the mail as moved after a successful send.
						setEmailMovingToResult();
						finish();
					}
				}

			}, new AbstractAsyncCallListener<Void>() {
				@Override
				public void onCancel() {
					// A cancelled send returns to INIT so sendEmailAction accepts another attempt
					// and onPause may save the draft.
					mEmailSendStatus = EmailSendStatus.INIT;
				}
			});
		}
		// The send event is only reported on SDK 10 and later; analytics failures are logged and
		// do not affect sending.
		if (Build.VERSION.SDK_INT >= 10) {
			try {
				CapptainAgent.getInstance(this).sendEvent("send_email", null);
			} catch (Exception e) {
				Z7Logger.w("capptain-test", "capptain failed", e);
			}
		}
	}

    /**
     * When the email_editor_combine_action resource is nonzero, replying (1 or 2) to a message
     * already forwarded (3), forwarding a message already replied to, or any action on a message
     * already marked 4 results in 4. For example, a reply to a forwarded message is recorded as 4;
     * otherwise the current action is returned.
     */
    private int getCombinedOrigMessageAction(int currentOriginalAction) {
        if (getResources().getInteger(R.integer.email_editor_combine_action) != 0) {
            int retAction = mOriginalAction;

            Cursor c = null;
            String mailID = "_id=" + mOriginalMailID;
            int prevOrigMessageAction = 0;
            try {
                c = getContentResolver().query(Z7Content.Emails.CONTENT_URI, new String[] { "show_action" },
                            mailID, null, null);
                if (c.moveToFirst()) {
                    prevOrigMessageAction = c.getInt(c.getColumnIndex("show_action"));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            boolean isForwardAndReply =
            		(currentOriginalAction == 1
            				|| currentOriginalAction == 2)
            				&& (prevOrigMessageAction == 3);

            boolean isReplyAndForward =
            		(prevOrigMessageAction == 1 ||
            				prevOrigMessageAction == 2)
            				&& currentOriginalAction == 3;

            if (isForwardAndReply || isReplyAndForward || prevOrigMessageAction==Z7_MSG_ORIG_ACTION_FORWARD_AND_REPLY) {
                retAction = Z7_MSG_ORIG_ACTION_FORWARD_AND_REPLY;
            }

            return retAction;
        }

        return currentOriginalAction;
    }

    /**
     * Turns a file or content URI into an AttachmentInfo and inserts it into the draft, then sets
     * has_attachments. Other schemes and files inside the app's own data directory are refused
     * with a warning.
     */
    private void insertLocalAttachment(Uri attachmentURI) {
        Z7Logger.d(TAG, "insertLocalAttachment: " + attachmentURI);
        Uri encodedUri = UriUtilities.getEncodedUri(attachmentURI);
        Uri decodedUri = UriUtilities.getDecodedUri(attachmentURI);
        Z7Logger.v(TAG, "encoded: " + encodedUri);
        Z7Logger.v(TAG, "decoded: " + decodedUri);

        AttachmentInfo ai = new AttachmentInfo();
        String uriScheme = encodedUri.getScheme();

        if (UriUtilities.isFileUri(encodedUri)) {
            File f = UriUtilities.fileFromUri(encodedUri);
            // Files inside the application data directory are refused, so private app files cannot
            // be attached.
            if (isInAppDataDir(f)) {
                Z7Logger.w(TAG, "Can't add attachment from application data folder: " + encodedUri);
                return;
            }
            ai.setFilename(f.getName());
            ai.setUri(decodedUri.toString());
            // The MIME type of a file is guessed from its name; content URIs ask the provider
            // instead.
            ai.setMimeType(URLConnection.guessContentTypeFromName(encodedUri.toString()));
            ai.setSize(f.length());
        } else if (UriUtilities.isContentUri(encodedUri)) {
            // Use the display name and size from the provider, if present.
            String fileName = null;
            long sizeFromDb = -1;

            // Mime type
            String mimeType = getContentResolver().getType(decodedUri);

            Cursor c = null;
            try {
                // Display name and size come from the provider's standard columns; a display name
                // that contains a path is cut down to its last component and URL-decoded.
                c = getContentResolver().query(decodedUri, new String[] { "_display_name", "_size" }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    String nameFromDB = c.getString(0);
                    Z7Logger.v(TAG, "name from DB: " + nameFromDB);
                    if (nameFromDB != null) {
                        File f = new File(nameFromDB);
                        fileName = UriUtilities.getDecodedUri(f.getName()).toString();
                    }
                    try {
                        sizeFromDb = c.getLong(1);
                        Z7Logger.v(TAG, "Size from DB: " + sizeFromDb);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } catch (Exception e) {
                // This can happen if someone shares something we don't
                // understand, or that lacks standard data columns
                Z7Logger.d(TAG, "Failed retrieving filename from _data field for '" + decodedUri + "'", e);
                // A provider that fails the query falls back to the URI's last path segment as the
                // name.
                fileName = decodedUri.getLastPathSegment();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Sanity check for file name
            if (fileName == null) {
                Z7Logger.v(TAG, "Retrieving file extension from uri: " + encodedUri);
                String extension = MimeTypeMap.getFileExtensionFromUrl(encodedUri.toString());
                Z7Logger.v(TAG, "Retrieved file extension: " + extension);

                if (extension == null) {
                    extension = "";
                } else if (extension.length() > 0) {
                    extension = "." + extension;
                }

                // No name found, so build a fallback name with the extension taken from the uri
                fileName = getString(R.string.attachment_fallback_name).replace("{0}", Integer.toString(++mAnonAttachmentCounter)) + extension;
            }

            // Size
            long fileSize = -1;
            // The provider's size is used only when positive; otherwise the size is read from a
            // file descriptor, and an unknown or negative size is stored as 0.
            if (sizeFromDb > 0) {
                fileSize = sizeFromDb;
            } else {
                try {
                    Z7Logger.v(TAG, "Retrieving data size from PFD for uri: " + decodedUri);
                    fileSize = SDTools.getSizeFromDescriptor(getContentResolver(), decodedUri);
                    Z7Logger.v(TAG, "Retrieved data size: " + fileSize);
                } catch (IOException e) {
                    Z7Logger.w(TAG, "Failed to retrieve data size from PFD for uri: " + decodedUri);
                }
            }

            ai.setFilename(fileName);
            ai.setUri(decodedUri.toString());
            ai.setMimeType(mimeType);
            // An unknown size may be negative
            if (fileSize < 0) {
                fileSize = 0;
            }
            ai.setSize(fileSize);
        } else {
            Z7Logger.w(TAG, "Can't add attachment, unknown scheme " + uriScheme);
            return;
        }

        Z7Logger.d(TAG, "Inserting attachment: " + ai);
        PIMService service = mApi.getPIMService(getSelectedAccountId());

        // Inserted into the draft at mUri through the selected account's PIM service, so a draft
        // must already exist.
        service.insertAttachment(mUri, ai);
        Z7Logger.v(TAG, "attachment inserted");
        final ContentValues mailCV = new ContentValues();
        mailCV.put("has_attachments", 1);
        service.updateDraft(mUri, createEmailObject(mailCV));
        Z7Logger.v(TAG, "email updated. ");
    }

    /**
     * Compares canonical paths, so links and ".." cannot escape the check; the separator test
     * keeps a sibling such as "/d/app2/x" from counting as inside "/d/app". Any IOException is
     * treated as inside, which refuses the attachment.
     */
    private boolean isInAppDataDir(File f) {
        try {
            final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            final String path = f.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Z7Logger.d(TAG, "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data);
        // Picker results are written into a field immediately and also stored for doOnResumeStuff,
        // which re-appends them after reloading the draft.
        switch (requestCode) {
            case REQ_CODE_EMAIL_CONTACT_PICKER_TO:
            case REQ_CODE_EMAIL_CONTACT_PICKER_CC:
            case REQ_CODE_EMAIL_CONTACT_PICKER_BCC:
            case REQ_CODE_EMAIL_MULTI:
            case REQ_CODE_GROUP_EMAIL:
            case REQ_CODE_CONTACT_SEARCH:
                if (resultCode == RESULT_OK) {
                    insertContactSearchResults(data,requestCode);
                }
                break;
            case REQ_CODE_SUBSCRIPTION_RENEWAL:
                // Any outcome of subscription renewal closes the editor.
                finish();
                break;
            case REQ_CODE_ATTACHMENT: {
                if (resultCode == RESULT_OK) {
                    // Update account info just in case something changed that will affect the compose. e.g.: max attachment size.
                    initAccountCursor();
                    if (data != null && data.getData() != null) {
                        insertLocalAttachment(data.getData());
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancel caused by removed or shared storage shows a toast; any other cancel
                    // does nothing.
                    if (data != null) {
                        final String action = data.getAction();
                        if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)
                                || Intent.ACTION_MEDIA_SHARED.equals(action)) {

                            Z7Logger.d(TAG, "File browsing canceled, SDCard unmounted");
                            Toast.makeText(this, R.string.memory_card_removed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // If the attachment chooser was canceled, just do nothing.
                break;
            }
            
            case REQ_CODE_EMAIL_CHANGE_SENDER: {
            	if (resultCode == RESULT_OK) {
                	// The chosen sender replaces the shown From address and is saved with the next
                	// draft write.
                	final String fromAddr = data.getStringExtra("from_address");
                	mFromAddress.setText(fromAddr);
            	} else {
            		super.onActivityResult(requestCode, resultCode, data);
            	}
            	break;
            }
            default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
        }
    }

	/**
	 * Joins the "emails" list with ", " and ends it with ", ": ["a@x","b@y"] gives "a@x, b@y, ".
	 * Only the three picker codes add the text to a field, but every code stores it with the
	 * request code.
	 */
	private void insertContactSearchResults(final Intent data, final int req) {
		final StringBuffer ret = new StringBuffer();
        String key = "emails";
		final ArrayList<String> results = data.getStringArrayListExtra(key);
        for (int i = 0; i < results.size(); i++) {
            if (ret.length() > 0 && !ret.toString().endsWith(", ")) {
                ret.append(", ");
            }
			final String addr = results.get(i);
            ret.append(addr);
        }
        if (ret.length() > 0 && !ret.toString().endsWith(", ")) {
            ret.append(", ");
        }
        if(req == REQ_CODE_EMAIL_CONTACT_PICKER_TO ){
            addAddress(mTo, ret.toString());
        }else if(req == REQ_CODE_EMAIL_CONTACT_PICKER_CC){
            addAddress(mCc, ret.toString());
        }else if(req == REQ_CODE_EMAIL_CONTACT_PICKER_BCC){
            addAddress(mBcc, ret.toString());
        }
        
        mAppendAddress = ret.toString();
        mContactPickerReqCode = req;

    }
    
    /**
     * Offers every openable content type through a chooser; when an SD card is present the
     * built-in FileBrowserActivity is added as an extra choice in file-selection mode.
     */
    private void addAttachmentAction(){
    	final Intent attachmentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        attachmentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        attachmentIntent.setType("*/*");
        attachmentIntent.putExtra("remain_size", 5242880);
        final Intent chooserIntent = Intent.createChooser(attachmentIntent, getString(R.string.email_add_attachment));
        if(SDTools.isSDCardAvailable()){
            final Parcelable[] p = {new Intent(this, FileBrowserActivity.class)};
            chooserIntent.putExtra("browse_mode", FileBrowserActivity.BrowserMode.FILE_SELECTION.getBrowseModeStr());
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, p);
        }
        startActivityForResult(chooserIntent, REQ_CODE_ATTACHMENT);
    }
    
    /**
     * Joins reply and to with "; ", tokenizes them, and keeps only the last occurrence of each
     * address, comparing without case. For reply "a@x" and to "b@y, a@x" the result is "b@y, a@x,
     * ", since terminateToken ends each entry with ", ". Named entries keep their "Name <address>"
     * form.
     */
    private String excludeDuplicateAddress(final String to, final String reply) {
        final String s = (TextUtils.isEmpty(to) ? reply : reply + "; " + to);
        final StringBuffer sb = new StringBuffer(s.length());
        if (!TextUtils.isEmpty(s)) {
            final Rfc822Token[] ts = CachedRfc822Tokenizer.tokenize(s);
            final Rfc822Tokenizer tzer = new Rfc822Tokenizer();
			for (int i = 0; i < ts.length; i++) {
				boolean found = false;
				Rfc822Token t1 = ts[i];
				for (int j = (i + 1); j < ts.length; j++) {
					Rfc822Token t2 = ts[j];
					if (t1.getAddress().equalsIgnoreCase(t2.getAddress())) {
						found = true;
						break;
					}
				}

				if (!found) {
					if (!TextUtils.isEmpty(t1.getName())) {
						sb.append(tzer.terminateToken(t1.toString()));
					} else {
						sb.append(tzer.terminateToken(t1.getAddress()));
					}
				}
			}
        }
        return sb.toString();
    }
    
    /**
     * Guards against a second send while one is running or after the activity started closing; the
     * ignored call is only logged.
     */
    private void sendEmailAction(){
        if(mEmailSendStatus == EmailSendStatus.INIT && !isDestroying()){
            sendMessage();
        } else {
        	Z7Logger.w(TAG, "sendEmailAction called when mEmailSendStatus = " + mEmailSendStatus.toString());
        }
    }

	/**
	 * Email was moved to another folder - Send result to the
	 * caller that handles the result.
	 */
	public void setEmailMovingToResult() {
		// Reports the mail as moved to the caller, echoing the account, folder and message ids
		// from the launching intent.
		final int originalAccountId = getIntent().getIntExtra("account_id", 0);
		final int folderId = getIntent().getIntExtra("folder", 0);
		final long msgId = getIntent().getLongExtra("message_id", 0);
		final Intent resultIntent = new Intent();
		resultIntent.putExtra("email_is_moved", true);
		resultIntent.putExtra("message_id", msgId);
		resultIntent.putExtra("folder", folderId);
		resultIntent.putExtra("account_id", originalAccountId);
		setResult(RESULT_OK, resultIntent);
	}
    
    /**
     * Rewrites the value only when the raw string contains self; every token whose address equals
     * self, ignoring case, is dropped. "Ann <a@x>, me@y" with self "me@y" becomes "Ann <a@x>, ".
     */
    static void excludeSelfAddress(final ContentValues cv, final String key, final String self) {
        final String addr = cv.getAsString(key);
        if (addr != null && addr.contains(self)) {
            final StringBuffer sb = new StringBuffer(addr.length());
            final Rfc822Token[] ts = CachedRfc822Tokenizer.tokenize(addr);
            final Rfc822Tokenizer tzer = new Rfc822Tokenizer();
			for (Rfc822Token t : ts) {
				if (!self.equalsIgnoreCase(t.getAddress())) {
					if (!TextUtils.isEmpty(t.getName())) {
						sb.append(tzer.terminateToken(t.toString()));
					} else {
						sb.append(tzer.terminateToken(t.getAddress()));
					}
				}

			}

			cv.put(key, sb.toString());
        }
    }
    
    /**
     * Save writes the draft and sets isMailSaved so onPause skips a second save; delete sets
     * isDiscard so onPause deletes the draft; both close the editor.
     */
    private void showDiscardAlert() {
        new CustomAlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getResources().getString(R.string.email_discard_dialog_title))
        .setMessage(R.string.email_discard_dialog_confirm_description)
        .setPositiveButton(R.string.email_discard_dialog_button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                saveToLocalFolder(false);
                isMailSaved = true;
                finish();
            }
        })
        .setNegativeButton(R.string.email_discard_dialog_button_delete, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	isDiscard = true;
            finish();
        }})
        .create().show();
    }
	
    /**
     * Appends the From, Sent, To, Cc and Subject rows in that order, skipping empty values, then a
     * newline; the labels come from string resources.
     */
    public static StringBuilder getOriginalHeaderText(StringBuilder sb, Resources r, String from, String sentTime, String to, String cc, String subject) {
        appendHeaderRow(sb, r, R.string.email_from, from);
        appendHeaderRow(sb, r, R.string.email_sent, sentTime);
        appendHeaderRow(sb, r, R.string.email_to, to);
        appendHeaderRow(sb, r, R.string.email_cc, cc);
        appendHeaderRow(sb, r, R.string.email_subject, subject);
        return sb.append('\n');
    }
	
    /**
     * Null or empty values add nothing, so missing header fields leave no empty label rows.
     */
    private static StringBuilder appendHeaderRow(StringBuilder sb, Resources r, int headerText, String headerValue) {
        return (headerValue == null || headerValue.length() <= 0)
                ? sb
                        : sb.append('\n').
                        append(r.getString(headerText)).
                        append(' ').
                        append(headerValue);
    }
    
    /**
     * Wraps only the given keys, so callers such as the attachment flag update pass partial values
     * and the service updates just those fields.
     */
    private static EmailData createEmailObject(ContentValues cv) {
        EmailData data = new EmailData();
        data.setFromContentValues(cv);
        return data;
    }
    
    @Override
	protected void accountRemoved(final int accId) {
		super.accountRemoved(accId);
		initAccountCursor();

		boolean scheduleFinish = false;
		if (!mAccount.isClickable() && mAccountId == accId) {
			scheduleFinish = true;
		}
		if (scheduleFinish) {
			Z7Logger.i(TAG, "Last account was removed, finshing activity");
			finish();
		} else {
			mAccountId = initAccountSpinner(mAccountId);
		}
	}
    
    /**
     * Holds an account's name and id as plain public fields.
     */
    static class AccountEntry {
        public String mAccountName;
        public int mAccountId;
        
    }
	
}
