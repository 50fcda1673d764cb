package com.pelvitec.Z7.app.widget.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.CustomDialogPreference;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.UnsupportedEncodingException;

/**
 * CustomEditTextPreference encapsulates functionality for EditTextPreference text views
 * font settings
 */
public class CustomEditTextPreference extends CustomDialogPreference {
    
    private static final String TAG = "CustomPreference";
    
    private static final float DEFAULT_TITLE_FONT_SIZE = 22;
            
    private static final float DEFAULT_SUMMARY_FONT_SIZE = 22;
    
    private static final float DEFAULT_EDIT_TEXT_FONT_SIZE = 18;
    
    private EditText mEditText;
    
    private String mText;
    
    private String mTitleFont;
    
    private String mSummaryFont;
    
    private String mEditTextFont;
    
    private float mTitleFontSize;
    
    private float mSummaryFontSize;
    
    private float mEditTextFontSize;
    
    // Max number of bytes for content entered in the edit text box.
    // If it is 0, there is no limit.
    private int mMaxTextBytesLen = 0;
    
    // Error message to show if the content in edit text box
    // exceeds the byte buffer limit.
    private int mOverLimitErrMsgId;
    
    private TextView mTitleView;
    
    private TextView mSummaryView;
    
    private final Context mContext;

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        
        // Built from the same attributes, so EditText attributes written on the preference in XML
        // apply to the text box.
        mEditText = new EditText(context, attrs);
        mEditText.setEnabled(true);
        
        mContext = context;
        
        initStyling(attrs);
    }
    
    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        
        this(context, attrs, R.style.Z7_Theme_CustomEditTextPreference);
        
        initStyling(attrs);
    }
    
    public CustomEditTextPreference(Context context) {
        
        this(context, null);
        
        initStyling(null);
    }
    
    /**
     * Set max bytes-length of text content entered by the user in the edit text box.
     * @param maxLen: max num of bytes for the Length filter on the edit text box.
     * @param errMsgId: is the error message to show when entered text goes over the filter
     * {@hide} 
     */
    public void setTextBytesLenLimit(int maxLen, int errMsgId) {
        // The limit counts UTF-8 bytes, not characters. With maxLen 4, "ééé" is 3 characters but 6
        // bytes and is rejected. 0 turns the check off.
        mMaxTextBytesLen = maxLen;
        mOverLimitErrMsgId = errMsgId;
    }
    
    /**
     * Sets custom title font
     * @param title font name
     * @return true, if correctly assigned; false - otherwise
     */
    public boolean setCustomTitleFont(String font) {
        
        boolean isSuccess = false;
        
        try {
            
            Typeface typeface = FontFactory.getInstance().getFont(mContext, font);
            
            mTitleView.setTypeface(typeface);
            mTitleView.setTextSize(mTitleFontSize);
            
            isSuccess = true;
            
        } catch (Exception e) {
            
            Z7Logger.e( TAG, "Could not get font typeface " + font + " for view " + mContext.getResources().getResourceEntryName(mTitleView.getId()) + ":" + e.getMessage());
        }
        
        return isSuccess;
    }
    
    /**
     * Sets custom summary font
     * @param summary font name
     * @return true, if correctly assigned; false - otherwise
     */
    public boolean setCustomSummaryFont(String font) {
        
        boolean isSuccess = false;
        
        try {
            
            Typeface typeface = FontFactory.getInstance().getFont(mContext, font);
            
            mSummaryView.setTypeface(typeface);
            mSummaryView.setTextSize(mSummaryFontSize);
            
            isSuccess = true;
            
        } catch (Exception e) {
            
            Z7Logger.e( TAG, "Could not get font typeface " + font + " for view " + mContext.getResources().getResourceEntryName(mSummaryView.getId()) + ":" + e.getMessage());
        }
        
        return isSuccess;
    }
    
    /**
     * Sets custom edit text font
     * @param edit text font name
     * @return true, if correctly assigned; false - otherwise
     */
    public boolean setCustomEditTextFont(String font) {
        
        boolean isSuccess = false;
        
        try {
            
            Typeface typeface = FontFactory.getInstance().getFont(mContext, font);
            
            // This acts on mEditText, which exists from construction, so it works before any bind.
            mEditText.setTypeface(typeface);
            mEditText.setTextSize(mEditTextFontSize);
            
            isSuccess = true;
            
        } catch (Exception e) {
            
            Z7Logger.e( TAG, "Could not get font typeface " + font + " for view " + mEditText.getId() + ":" + e.getMessage());
        }
        
        return isSuccess;
    }
    
    /**
     * {@inheritDoc}
     * Performs custom view font settings 
     */
    @Override
    protected void onBindView(View view) {
        
        super.onBindView(view);
        
        mTitleView = (TextView)view.findViewById(android.R.id.title);
        mSummaryView = (TextView)view.findViewById(android.R.id.summary);
        mEditText = getEditText();
        
        setCustomTitleFont(mTitleFont);
        setCustomSummaryFont(mSummaryFont);
        setCustomEditTextFont(mEditTextFont);
    }
    
    /**
     * Reads the font related XML attributes
     */
    private void initStyling(AttributeSet attrs) {
        
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
        
        try {
            
            mTitleFont = a.getString(0);
            mSummaryFont = a.getString(2);
            mTitleFontSize = a.getFloat(1, DEFAULT_TITLE_FONT_SIZE);
            mSummaryFontSize = a.getFloat(3, DEFAULT_SUMMARY_FONT_SIZE);
            mEditTextFont = a.getString(0);
            mEditTextFontSize = a.getFloat(1, DEFAULT_EDIT_TEXT_FONT_SIZE);
            
        } finally {
            
            a.recycle();
        }
    }
    
    /**
     * Saves the new text string value and persists it
     * as a preference
     * @param text - new text string value 
     */
    public void setText(String text) {
        
        // Sampling before and after means dependents are notified only when the state flips, for
        // example from empty to non-empty text.
        final boolean wasBlocking = shouldDisableDependents();

        // mText must be updated before the second shouldDisableDependents() call, which reads it.
        mText = text;

        persistString(text);

        final boolean isBlocking = shouldDisableDependents();

        if (isBlocking != wasBlocking) {

            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Gets the current text string value
     * @return text string value
     */
    public String getText() {
        return mText;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final EditText editText = mEditText;
        // The box is refilled from the stored value each time the dialog is bound, so edits from a
        // cancelled dialog are dropped.
        editText.setText(getText());

        // One EditText instance is reused for every dialog. A View can have only one parent, so it
        // is removed from the old one before being added again.
        ViewParent oldParent = editText.getParent();

        if (oldParent != view) {

            if (oldParent != null) {
                
                ((ViewGroup)oldParent).removeView(editText);
            }

            // The base implementation is empty; a subclass decides where the box goes in the
            // dialog view.
            onAddEditTextToDialogView(view, editText);
        }
    }

    /**
     * Hook for subclasses to add the EditText to the dialog view
     * @param dialogView
     * @param editText
     */
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        
    }

    @Override
    protected void onPrepareDialogBuilder(CustomAlertDialog.Builder builder) {
        
        super.onPrepareDialogBuilder(builder);

        builder.setTitle(getDialogTitle());
        // The shared EditText is the dialog's content view.
        builder.setView(mEditText);

        builder.setPositiveButton(R.string.button_ok_text, this, false);
        builder.setNegativeButton(R.string.button_cancel_text, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            
            // This reads the box, not mText. If the change listener vetoes the value, nothing is
            // stored or persisted.
            final String value = mEditText.getText().toString();
            if (callChangeListener(value)) {
                
                setText(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current mText is the fallback if nothing is persisted. Otherwise the
        // XML default, which may be null, is stored.
        setText(restoreValue ? getPersistedString(mText) : (String)defaultValue);
    }

    @Override
    public boolean shouldDisableDependents() {
        
        // Null or empty text disables dependents, whatever the superclass decides.
        return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        super.onClick(dialog, which);

        // Verify that the edit text box content satisfies the filters
        // if specified.
        if (0 != mMaxTextBytesLen) {
        
            String edittext = mEditText.getText().toString(); 
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // reached in practice.
                byte[] editTextBytes = edittext.getBytes("UTF-8");
                
                if (editTextBytes.length > mMaxTextBytesLen) {
                    Utility.getSimpleTitleTextAlertDialog(mContext, 
                            mContext.getText(R.string.general_error_text).toString(), 
                            mContext.getText(mOverLimitErrMsgId).toString(), null).show();
                    // The click is marked as negative so the over-limit text is not treated as
                    // confirmed. The return also skips dismiss() below.
                    mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The dialog is dismissed here, only after the byte check passes or when no limit is set.
        dialog.dismiss();
    }

    /**
     * Gets the EditText widget that will be shown in the dialog.
     *
     * @return The {@link EditText} for this preference.
     * @hide
     */
    public EditText getEditText() {
        return mEditText;
    }

    @Override
    protected boolean needInputMethod() {
        /*
         * We want the input method to show, if possible, when dialog is
         * displayed
         */
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.text = getText();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Null or any other state type was not written by this class and goes straight to the
        // superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        setText(myState.text);
    }

    /**
     * This holds the text across instance-state saves, but only for non-persistent preferences.
     */
    private static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                    new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        String text;

        public SavedState(Parcel source) {
            super(source);
            // Reads must mirror writeToParcel: superclass fields first, then the text.
            text = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }
}
