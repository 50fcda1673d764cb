/*
 * Shows one contact as a list row: the name with an optional search underline, a presence icon, an
 * optional avatar, an account icon and a second line of status or last-message text. The
 * constructor reads the display and the avatar preference once, and onFinishInflate looks up the
 * child views, so bind only works after inflation. bind fills the views from fixed cursor columns
 * and picks the second-line text in order: blocked label, ellipsized last message, status text,
 * then presence label. The fields mLastMessage, mMarker and showLastMsg carry bind's choices into
 * onLayout, which ellipsizes the last message again to the second line's real width.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.im.Z7IMConstants;

public class ContactView extends LinearLayout{
    private Display mDisplay;
    private ImageView mPresenceIcon;
    private ImageView mAccountIcon;
    private ImageView mAvatarIcon;
    private TextView mLine1;
    private TextView mLine2;
    private String mLastMessage;
    
    private Markup mMarker;
    /**
     * Last positive measured width of mLine2; it stays 0 until mLine2 has been measured, and
     * markUpText then falls back to the display width.
     */
    private float  mViewWidth;
    Activity mScreen;
    private boolean mShowAvatars = false;
    /**
     * Set by bind and cleared for blocked contacts; onLayout reads it to decide whether to redo
     * the last-message text.
     */
    private boolean showLastMsg;
    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
         // The cast requires an Activity context; any other Context throws ClassCastException.
         mScreen = (Activity)context;
         mDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         // Read once per view, so changing the avatar preference later does not affect rows that
         // already exist.
         mShowAvatars = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getBoolean("im_load_avatars", false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPresenceIcon = (ImageView) findViewById(R.id.presence_icon);
        mAccountIcon = (ImageView) findViewById(R.id.user_account_icon);
        mLine1 = (TextView) findViewById(R.id.line1);
        mLine2 = (TextView) findViewById(R.id.line2);
        mLine2.setCompoundDrawablePadding(5);
        mAvatarIcon = (ImageView) findViewById(R.id.avatar);
    }

    /**
     * Passes setMsg as true, so rows bound this way show the last message unless the contact is
     * blocked.
     */
    public void bind(Cursor cursor, String highlight, boolean isScrolling) {
        bind(cursor,highlight,true,isScrolling);
    }
    public void bind(Cursor cursor, String highlight,boolean setMsg, boolean isScrolling) {
        showLastMsg = setMsg;
        // Column 1 is the account id, 2 the address, 3 the nick, 4 and 5 the subscription states,
        // 6 the presence, 7 the status text, 9 the last message and 10 the avatar bytes.
        String address = cursor.getString(2);
        String nick = cursor.getString(3);
        String status = cursor.getString(7);
        mLastMessage = cursor.getString(9);
        ClientAccountAdapter accountAdapter=ClientAccountManager.getAccountAdapter(
                cursor.getInt(1),getContext());

        // With no adapter for the account id, Markup gets an empty network name.
        String network = accountAdapter == null ? "" : accountAdapter.getIspName();
        mMarker = new Markup(mScreen, getContext().getResources(), network);
        
        // Before the first layout the measured width is 0, so the width from an earlier bind is
        // kept.
        if(mLine2.getMeasuredWidth() >0){
        
        mViewWidth=mLine2.getMeasuredWidth();
        }
        
        // Without a relay connection every contact is shown with presence 7
        int relayStatus = ClientApplication.getApplication().isRelayConnected()?
                                        cursor.getInt(6): Z7IMConstants.Z7_PRESENCE_OFFLINE;
        
        int fromSubscriptionStatus = cursor.getInt(4);
        int toSubscriptionStatus = cursor.getInt(5);
        // Only the from-subscription state is checked for blocking, and blocking replaces the
        // presence icon with the busy icon.
        boolean isBlocked =  fromSubscriptionStatus == Z7IMConstants.Z7_SUBSCRIPTION_BLOCKED;
        int status_icon = isBlocked ?
                    android.R.drawable.presence_busy: IMUtils.getPresenceIconResource(relayStatus);
        
            if (mShowAvatars) {
                byte[] avtar;

                avtar = cursor.getBlob(10);

                Drawable icon = decodeAvatar(avtar);

                if (icon != null) {
                    mAvatarIcon.setImageDrawable(icon);
                } else {
                    mAvatarIcon.setImageResource(R.drawable.contacts_button);
                }
                mAvatarIcon.setVisibility(View.VISIBLE);
            } else {
                mAvatarIcon.setVisibility(View.GONE);
            }

        // An empty or null nick falls back to the address.
        CharSequence Line1Name = TextUtils.isEmpty(nick) ? address : nick;
        // Underline the first case-insensitive match of the highlight text
        if (!TextUtils.isEmpty(highlight)) {
            String lcUser = Line1Name.toString().toLowerCase();
            String lcHighlight = highlight.toLowerCase();
            // For example, name "Alice Smith" and highlight "smi" give start 6 and end 9, which
            // underlines "Smi".
            int start = lcUser.indexOf(lcHighlight);
            if (start >= 0) {
                int end = start + highlight.length();
                SpannableString str = new SpannableString(Line1Name);
                str.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                Line1Name = str;
            }
        }
        mLine1.setText(Line1Name);
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without an icon stay
        // aligned.
        if(fromSubscriptionStatus == 0 && toSubscriptionStatus == 0){
            mPresenceIcon.setVisibility(INVISIBLE);
        }else{
        mPresenceIcon.setVisibility(VISIBLE);
        }
        CharSequence statusMsg = null;
      
            // The account icon is hidden unless the last-message branch runs, which never happens
            // for blocked contacts.
            mAccountIcon.setVisibility(View.GONE);
            if(isBlocked){
                showLastMsg = false;
                statusMsg = getResources().getText(R.string.presence_blocked);
            }  else if(setMsg){
                statusMsg = markUpText(mLastMessage, mViewWidth, mMarker);
                mAccountIcon.setVisibility(View.VISIBLE);
                int imgResourceId = Utility.getAccountImageResource(getContext(), cursor.getInt(1));
                mAccountIcon.setImageResource(imgResourceId);
            }  

        // If the chosen text is empty, the cursor's status text is used instead; if that is empty
        // too, the presence label for relayStatus follows.
        statusMsg = TextUtils.isEmpty(statusMsg) ? status : statusMsg;

        statusMsg = TextUtils.isEmpty(statusMsg) ? 
                        getResources().getText(IMUtils.getPresenceTextResource(relayStatus)) : statusMsg ;
        mLine2.setText(statusMsg);
       
        mPresenceIcon.setImageResource(status_icon);
    }

    /**
     * Returns null for null bytes or bytes that BitmapFactory cannot decode; bind then shows the
     * default contacts image.
     */
    Drawable decodeAvatar (byte[] avatar) {
        BitmapDrawable icon = null;

        if (avatar != null) {
            Bitmap b = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            if (b != null) {
                icon = new BitmapDrawable(b);
            }
        }
        return icon;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, 
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
            // bind may have ellipsized with a stale or fallback width, so each layout pass redoes
            // the text with the width mLine2 actually has now.
            if(showLastMsg && !TextUtils.isEmpty(mLastMessage)){
            mLine2.setText(markUpText(mLastMessage, mLine2.getWidth(), mMarker));
        }
    }

    /**
     * A positive cutOffPoint wins; otherwise the display width is used as the limit.
     */
    private CharSequence markUpText(String sourceStr, float cutOffPoint,Markup marker){
        

        CharSequence visibleStr = "";
        // An unknown width falls back to ellipsizing at the full display width; a missing
        // message gives empty text.
        if( null != sourceStr && cutOffPoint > 0 ){
            // Ellipsize text to previously calculated width
             visibleStr = TextUtils.ellipsize(sourceStr, mLine2.getPaint(), cutOffPoint, 
                     TextUtils.TruncateAt.END, false, null );
        }else if( null != sourceStr ){
            visibleStr = TextUtils.ellipsize(sourceStr, mLine2.getPaint(), mDisplay.getWidth(), 
                    TextUtils.TruncateAt.END, false, null );
        }
        // Markup runs on the already-truncated text, so it only sees what will be visible.
        CharSequence message = marker.markup(visibleStr);
       
        return message;
        
    }
    

}
