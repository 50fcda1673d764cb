/*
 * Fills one email row of the list from the current cursor row. The adapter calls extractViews once
 * on a freshly inflated row to cache its child views, then calls bindDataToViews each time that
 * row shows a cursor position. bindDataToViews wraps the cursor row in an EmailData and runs the
 * bind steps in a fixed sequence: subject, sender, date, preview, status icons, selection
 * checkbox, then the bindViews hook. The cached views, mId and the search fields are per-row
 * state, so one instance belongs to one row view and is rebound as that view is recycled, while
 * the three reply/forward drawables are static and loaded once for all instances.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Rfc822Token;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.app.FeatureVerifierHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.common.pim.MeetingRequestData;
import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailItemViewBinder implements EmailListAdapter.ViewBinder {
	/**
	 * Loaded once by initDrawables and shared by every instance; bindAction gives each view a new
	 * Drawable from their constant state rather than the shared object itself.
	 */
	private static Drawable reply_and_forward;
	private static Drawable reply;
	private static Drawable forward;
	private String TAG = "EmailItemViewBinder";
	private final ActivityApiResolver mApiResolver;
	/**
	 * Supplies the account email that turns the sender into the "me" string, and the folder type
	 * that decides whether recipients are shown instead of the sender.
	 */
	protected ActiveAccount mActiveAccount;

	protected TextView mSubject;
	protected TextView mSender;
	protected TextView mTimestamp;
	protected TextView mPreview;
	protected ImageView mPriorityIcon;
	protected ImageView mFavoriteIcon;
	protected ImageView mAttachmentIcon;
	protected ImageView mForwardAndReplyIcon;
	protected String mSearchString;
	private int mHighlightColor;
	protected SelectionState mSelections;
	protected SelectionCheckBox mSelectionCheckBox;
	protected String mConversationId;
	/**
	 * Built from the cursor on every bind and returned by getItemId, so it always names the item
	 * this row last displayed.
	 */
	private PIMItemId mId;

	public EmailItemViewBinder(ActivityApiResolver apiResolver,
			SelectionState selections, ActiveAccount activeAccount,
			String conversationId) {
		mApiResolver = apiResolver;
		mSelections = selections;
		mActiveAccount = activeAccount;
		mConversationId = conversationId;
	}

	/**
	 * Loads the three shared drawables once under the class lock; reply_and_forward serves as the
	 * marker that all three are loaded.
	 */
	private static void initDrawables(Context context) {
		if (reply_and_forward == null) {
			synchronized (EmailItemViewBinder.class) {
				if (reply_and_forward == null) {
					reply_and_forward = context.getResources().getDrawable(
							R.drawable.reply_and_forward);
					reply = context.getResources().getDrawable(
							R.drawable.reply);
					forward = context.getResources().getDrawable(
							R.drawable.forwarded);
				}
			}
		}
	}

	@Override
	public void extractViews(View view) {
		mSubject = (TextView) view.findViewById(R.id.email_subject);
		mSender = (TextView) view.findViewById(R.id.email_from);
		mTimestamp = (TextView) view.findViewById(R.id.email_date);
		mPreview = (TextView) view.findViewById(R.id.email_preview);
		mPriorityIcon = (ImageView) view
				.findViewById(R.id.mail_importance_icon);
		mFavoriteIcon = (ImageView) view
				.findViewById(R.id.mail_favorite_icon);
		mAttachmentIcon = (ImageView) view
				.findViewById(R.id.mail_attachment_icon);
		mForwardAndReplyIcon = (ImageView) view
				.findViewById(R.id.mail_reply_and_forward_icon);
		mSelectionCheckBox = (SelectionCheckBox) view
				.findViewById(R.id.mail_selection_checkbox);
	}

	@Override
	public final void bindDataToViews(Context context, Cursor data,
			boolean isSearchOpen, String search, Bundle savedState) {
		EmailData item = wrapCursor(context, data);
		mId = new PIMItemId(data);
		mSearchString = search;

		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.email_search_match_heighlight, tv, true);
		mHighlightColor = tv.data;
		// Replaces the value given to the constructor with the id of the item actually being
		// shown.
		mConversationId = item.getConversationId();
		bindSubject(context, item, isSearchOpen, 0);
		bindSender(context, item, isSearchOpen);
		bindTimestamp(context, item, isSearchOpen);
		bindPreview(context, item, isSearchOpen);
		bindGlyphs(context, item, 0, 0, 0 ,0);
		bindSelectionCheckbox(context, item);
		bindViews(context, item, savedState);
	}
	
	/**
	 * Runs last, after all standard bind steps, so subclasses see fully bound views; empty here.
	 */
	protected void bindViews(Context mContext, EmailData mData, Bundle savedState) {
		
	}

	/**
	 * Overridable so a subclass can read the cursor row through a different EmailData.
	 */
	protected EmailData wrapCursor(Context context, Cursor cursor) {
		return new EmailDataImpl(cursor, context);
	}

	@Override
	public PIMItemId getItemId() {
		return mId;
	}

	/**
	 * A non-zero unreadMailsCount forces the unread style even when this item itself is read.
	 */
	protected void bindSubject(Context context, EmailData item, boolean isSearchOpen,
			int unreadMailsCount) {
		if (mSubject != null) {
			String subject = item.getSubject();
			if (TextUtils.isEmpty(subject)){
				subject = context.getString(R.string.untitled_subject);
			}
			
			// Font and selected state are set both ways so a recycled view does not keep the
			// previous item's unread state.
			if (item.isUnread() || unreadMailsCount != 0) {
		        Typeface typeFace = FontFactory.getInstance().getFont(context, "SegoeWP-Semibold");                                                
				mSubject.setTypeface(typeFace);
				mSubject.setSelected(true);
			} else {
				mSubject.setTypeface(Typeface.DEFAULT);
				mSubject.setSelected(false);
			}

			// The prefix is added before setText, so search highlighting runs over the text as
			// displayed, including the prefix.
			if (item.isMeetingRequest()) {
				Z7Logger.d(TAG, "subject before meeting request check: " + subject);
				subject = insertMeetingToSubject(context, item, subject);
			}

			mSubject.setText(subject);
			// highlightText reads the text already in the view, so it must follow setText; an
			// empty search string skips highlighting.
			if (isSearchOpen && !mSearchString.equals(""))
				highlightText(mSubject);
		}
	}

	protected void bindSender(Context context, EmailData item, boolean isSearchOpen) {
		if (mSender != null) {
			String sender = getSenderText(context, item);

			String senderEmail = null;
			if (!TextUtils.isEmpty(sender)) {
				Rfc822Token[] tokens = CachedRfc822Tokenizer
						.tokenize(sender);
				StringBuffer sb = new StringBuffer(sender.length());
				StringBuffer sbEmail = new StringBuffer(sender.length());
				for (int i = 0; i < tokens.length; i++) {
					Rfc822Token token = tokens[i];
					if (!TextUtils.isEmpty(token.getName())) 
						sb.append(token.getName());
					else
						sb.append(token.getAddress());
					
					sbEmail.append(token.getAddress());

					if (i < tokens.length - 1) {
						sb.append(", ");
					}
				}
				sender = sb.toString();
				senderEmail = sbEmail.toString();
			}
			// Covers both an empty source field and tokens that produced no text.
			if (TextUtils.isEmpty(sender))
				sender = context.getString(R.string.unknown_address);

			// senderEmail stays null when the sender text was empty, so no match is possible then;
			// the comparison ignores case.
			if ((mActiveAccount.getAccountEmail() != null) && mActiveAccount.getAccountEmail().equalsIgnoreCase(senderEmail)) {
				sender = context.getString(R.string.email_sender_me);
			}
			mSender.setText(sender);
			// Sender text is drawn dimmer while search is open, and only a non-empty search string
			// is highlighted.
			if (isSearchOpen){
				mSender.setTextColor(context.getResources().getColor(R.color.color2_dark_opacity));
				if (!mSearchString.equals("")){
					highlightText(mSender);
				}
			}else {
				mSender.setTextColor(context.getResources().getColor(R.color.color2));
			}				
		}
	}

	protected String getSenderText(Context context, EmailData item) {
		// The folder type comes from the active account rather than the item, so every row in an
		// outgoing folder shows its TO recipients instead of its From address.
		return isOutgoingFolder(mActiveAccount.getFolderSpecialId()) ? item.getRecipient(EmailData.Recipient.TO)
				: item.getFromAddress();
	}

	protected void bindTimestamp(Context context, EmailData item,
			boolean isSearchOpen) {
		if (mTimestamp != null) {
			// The date is passed to Utility.getDateString as epoch milliseconds; the text color
			// dims while search is open, as in bindSender.
			long timestamp = item.getSentDate().getTime();
			mTimestamp.setTextColor(isSearchOpen ?
						context.getResources().getColor(R.color.color2_dark_opacity) :
							context.getResources().getColor(R.color.color2));
			mTimestamp.setText(Utility.getDateString(context, timestamp));
		}
	}

	protected void bindPreview(Context context, EmailData item, boolean isSearchOpen) {
		if (mPreview != null) {
			String preview = item.getPreview();
			if (preview != null)
				preview = preview.trim().replaceAll("[\\\r\\\n]+", " ");
			// A null preview is shown as empty text, so a recycled view does not keep the previous
			// item's preview.
			mPreview.setText(preview != null ? preview : "");
			if (isSearchOpen && !mSearchString.equals(""))
				highlightText(mPreview);

		}
	}

	/**
	 * Each count, when non-zero, forces its icon on regardless of the item's own flag.
	 * initDrawables must run before bindAction, which reads the shared drawables.
	 */
	protected void bindGlyphs(Context context, EmailData item,
			int followUpStatusMailCount, int importanceHighMailCount,
			int importanceLowMailCount, int attachmentMailCount) {
		initDrawables(context);
		bindAttachment(item, attachmentMailCount);
		bindImportance(item, importanceHighMailCount, importanceLowMailCount);
		bindAction(item);
		if (isFeatureSupported(item, "favorite")) {
			bindFavorite(item, followUpStatusMailCount);
		} else {
			mFavoriteIcon.setVisibility(View.GONE);
		}
		
	}

	private void bindAttachment(EmailData item, int attachmentMailCount) {
		if (mAttachmentIcon != null) {
			mAttachmentIcon
					.setVisibility(item.hasAttachments() || attachmentMailCount != 0 ? View.VISIBLE
							: View.GONE);
		}
	}

	private void bindImportance(EmailData item, int importanceHighMailCount,
			int importanceLowMailCount) {
		if (mPriorityIcon != null) {
			// A non-zero high count wins over a non-zero low count, and both win over the item's
			// own importance value.
			int importance;
			if (importanceHighMailCount != 0)
				importance = 7;
			else if (importanceLowMailCount != 0)
				importance = 3;
			else
				importance = item.getImportance();

			// 7 = high importance, 3 = low importance
			switch (importance) {
			case 7:
				mPriorityIcon.setVisibility(View.VISIBLE);
				mPriorityIcon.setImageResource(R.drawable.importance_high);
				break;
			case 3:
				mPriorityIcon.setVisibility(View.VISIBLE);
				mPriorityIcon.setImageResource(R.drawable.importance_low);
				break;
			default:
				mPriorityIcon.setVisibility(View.GONE);
				break;
			}
		}
	}

	private void bindAction(EmailData item) {
		if (mForwardAndReplyIcon != null) {
			int showAction = item.getShowAction();
			// Values 1 and 2 both show the reply icon, 3 the forward icon, 4 the combined icon;
			// any other value hides the icon.
			switch (showAction) {
			case 1:
			case 2:
				mForwardAndReplyIcon.setImageDrawable(reply.getConstantState().newDrawable());
				mForwardAndReplyIcon.setVisibility(View.VISIBLE);
				break;
			case 3:
				mForwardAndReplyIcon.setImageDrawable(forward.getConstantState().newDrawable());
				mForwardAndReplyIcon.setVisibility(View.VISIBLE);
				break;
			case 4:
				mForwardAndReplyIcon.setImageDrawable(reply_and_forward.getConstantState().newDrawable());
				mForwardAndReplyIcon.setVisibility(View.VISIBLE);
				break;
			default:
				mForwardAndReplyIcon.setVisibility(View.GONE);
				break;
			}
		}
	}

	private void bindFavorite(EmailData item, int followUpStatusMailCount) {
		if (mFavoriteIcon != null) {
			int status = item.getFollowUpStatus();
			// The favorite icon shows when either the item's follow-up status or the passed count
			// is non-zero.
			if (status == 0 && followUpStatusMailCount == 0) {
				mFavoriteIcon.setVisibility(View.GONE);
			} else {
				mFavoriteIcon.setVisibility(View.VISIBLE);
				mFavoriteIcon.setImageResource(R.drawable.favorite_check);
			}
		}
	}

	protected void bindSelectionCheckbox(Context context, EmailData item) {
		final PIMItemId emailItem = new PIMItemId(item.getId(), item.getFolderId(), item.getAccountId());

		// set the tag used to persist Checkbox check state in ListView during scroll
		mSelectionCheckBox.setTag(emailItem);

		// populate checkbox
		if (mSelections.isEnabled()) {
			mSelectionCheckBox.setEnabled(true);
			final boolean isChecked = mSelections.isSelected(emailItem);
			// The listener is detached while the saved state is restored, so setChecked on a
			// recycled checkbox does not report a selection change to mSelections; it is
			// reattached for user taps.
			mSelectionCheckBox.setOnCheckedChangeListener(null);
			mSelectionCheckBox.setChecked(isChecked);
			mSelectionCheckBox.setOnCheckedChangeListener(mSelections);
		} else
			mSelectionCheckBox.setEnabled(false);
	}

	private boolean isFeatureSupported(EmailData item, String feature) {
		// "favorite" is answered true without consulting the account; any other name asks the
		// account's mail feature verifier, with features disabled by default.
		boolean featureSupported = false;
		if (feature.equals("favorite")) {
			featureSupported = true;
		} else {
			ClientAccount account = mApiResolver.getAccountManager().getAccount(
					item.getAccountId());
			FeatureVerifier featureVerifier = FeatureVerifierHelper
					.getFeatureVerifier(account, Z7Constants.Z7_CONTENT_ID_MAIL,
							FeatureVerifierHelper.DEFAULT_FEATURE_DISABLED);
			featureSupported = featureVerifier.isFeatureSupported(feature);
		}
		return featureSupported;
	}

	protected boolean isOutgoingFolder(int specialFolderType) {
		// The three folder type values treated as outgoing; getSenderText shows recipients for
		// these.
		return (specialFolderType == 2
				|| specialFolderType == 5 || specialFolderType == 4);
	}

	protected void highlightText(TextView textField) {
		// Match offsets are taken from this plain copy, which has the same characters as the
		// spannable set below, so the span positions line up.
		String s = textField.getText().toString();

		// Setting the current text again as SPANNABLE makes getText return a Spannable that spans
		// can be added to.
		textField.setText(textField.getText(), TextView.BufferType.SPANNABLE);
		Spannable spans = (Spannable) textField.getText();

		// Each whitespace-separated word is matched literally and ignoring case, and every
		// occurrence is colored: search "re meet" on "Re: Meeting" colors "Re" and "Meet".
		String[] searches = mSearchString.split("\\s+");
		for (String search : searches) {
			Matcher m = Pattern.compile(search,
					Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(s);

			while (m.find()) {
				spans.setSpan(new ForegroundColorSpan(mHighlightColor), m.start(),
						m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private String insertMeetingToSubject(Context context, EmailData item,
			String subject) {
		MeetingRequestData mrData = item.getMeetingRequest();
		StringBuilder subjectBuilder = new StringBuilder(subject);

		if (mrData != null) {
			// Statuses 3 to 6 leave the subject unchanged; any other status, but not a missing
			// meeting request, gets the localized prefix and a space, so prefix P and subject S
			// become "P S".
			switch (mrData.getStatus()) {
			case 3:
			case 4:
			case 5:
			case 6:
				break;
			default:
				String meetingPrefix = context
						.getString(R.string.email_invitation_subject_prefix);
				subjectBuilder.insert(0, meetingPrefix);
				subjectBuilder.insert(meetingPrefix.length(), " ");
				break;
			}
		}
		return subjectBuilder.toString();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// noop
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		// noop
	}

	/**
	 * Returns the id from the last bound item, or the constructor value before the first bind.
	 */
	public String getConversationId() {
		return mConversationId;
	}
}
