/*
 * A time picker preference that styles its title and summary with fonts and sizes set in XML and
 * sets up its dialog's buttons and title. initStyling reads the font settings once at
 * construction. onBindView caches the title and summary views and calls the two font setters.
 * onPrepareDialogBuilder reuses the cached title view's text as the dialog title, so the row must
 * be bound before the dialog is prepared.
 */
package com.pelvitec.Z7.app.widget.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.TimePickerPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * CustomTimePickerPreference encapsulates TimePickerPreference text views font settings
 */
public class CustomTimePickerPreference extends TimePickerPreference {

    private final static String TAG = "CustomTimePickerPreference";
    
    private final static float DEFAULT_TITLE_FONT_SIZE = 22;
            
    /**
     * Summary size used when index 3 is absent; setTextSize reads it as scaled pixels.
     */
    private final static float DEFAULT_SUMMARY_FONT_SIZE = 22;
    
    private String mTitleFont;
    
    private String mSummaryFont;
    
    private float mTitleFontSize;
    
    private float mSummaryFontSize;
    
    /**
     * Cached by onBindView and read again by onPrepareDialogBuilder for the dialog title.
     */
    private TextView mTitleView;
    
    private TextView mSummaryView;
    
    private final Context mContext;

    public CustomTimePickerPreference(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        
        mContext = context;
        
        initStyling(attrs);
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
            // Runs after the typeface call inside the same try, so a failed font lookup also
            // leaves the size unchanged.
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
     * {@inheritDoc}
     * Performs custom view font settings 
     */
    @Override
    protected void onBindView(View view) {
        
        super.onBindView(view);
        
        mTitleView = (TextView)view.findViewById(android.R.id.title);
        // Both views are reassigned on every bind, replacing references to any earlier row view.
        mSummaryView = (TextView)view.findViewById(android.R.id.summary);
        
        setCustomTitleFont(mTitleFont);
        // Each setter reports failure only through its return value, which is not used here; the
        // failure is still logged.
        setCustomSummaryFont(mSummaryFont);
    }
    
    @Override
    protected void onPrepareDialogBuilder(CustomAlertDialog.Builder builder) {
        
        super.onPrepareDialogBuilder(builder);
        
        // The cancel button gets a null listener, so only the OK button sends its click back to
        // this preference.
        builder.setNegativeButton(R.string.button_cancel_text, null);
        builder.setPositiveButton(R.string.button_ok_text, this);
        
        // Uses the text now shown in the bound title view, so the dialog title matches the row.
        builder.setTitle(mTitleView.getText());
    }
    
    /**
     * Reads the font related XML attributes
     */
    private void initStyling(AttributeSet attrs) {
        
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
        
        try {
            
            // Indices 0 to 3 are title font, title size, summary font and summary size, as in the
            // other readers of R.styleable.CustomPreference.
            mTitleFont = a.getString(0);
            mSummaryFont = a.getString(2);
            mTitleFontSize = a.getFloat(1, DEFAULT_TITLE_FONT_SIZE);
            mSummaryFontSize = a.getFloat(3, DEFAULT_SUMMARY_FONT_SIZE);
            
        } finally {
            
            // Recycled in finally so the array is released even if a read throws.
            a.recycle();
        }
    }
}
