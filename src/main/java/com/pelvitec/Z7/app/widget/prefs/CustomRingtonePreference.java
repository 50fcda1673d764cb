/*
 * A ringtone preference whose title gets a font and size from XML attributes each time its row is
 * bound. All three constructors store the context and call initStyling, which reads the font name
 * and title size once. onBindView caches the title view and passes the stored font to
 * setCustomFont. The summary and the ringtone picking itself are left to RingtonePreference.
 */
package com.pelvitec.Z7.app.widget.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.RingtonePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * CustomRingtonePreference encapsulates Ringtone preferences text views font settings
 */
public class CustomRingtonePreference extends RingtonePreference {
    
    private final static String TAG = "CustomRingTonePreference";
    
    /**
     * Used when index 1 of R.styleable.CustomPreference is absent; setTextSize reads the plain
     * float as scaled pixels.
     */
    private final static float DEFAULT_TITLE_FONT_SIZE = 22;
    
    private String mFont;
    
    /**
     * Assigned in onBindView; setCustomFont expects it to be set already.
     */
    private TextView mTitleView;
    
    private float mTitleFontSize;
    
    private final Context mContext;

    public CustomRingtonePreference(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        
        mContext = context;
        
        initStyling(attrs);
    }
    
    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        
        mContext = context;
        
        initStyling(attrs);
    }
    
    public CustomRingtonePreference(Context context) {
        
        super(context);
        
        mContext = context;
        
        // With no attribute set, any value not supplied elsewhere falls back to the defaults in
        // initStyling.
        initStyling(null);
    }
    
    /**
     * Sets custom title font
     * @param title font name
     * @return true, if correctly assigned; false - otherwise
     */
    public boolean setCustomFont(String font) {
        
        boolean isSuccess = false;
        
        try {
            
            Typeface typeface = FontFactory.getInstance().getFont(mContext, font);
            
            mTitleView.setTypeface(typeface);
            // The size was read once in initStyling, for example 22 when no size attribute is
            // given, and is applied together with the typeface.
            mTitleView.setTextSize(mTitleFontSize);
            
            isSuccess = true;
            
        } catch (Exception e) {
            
            Z7Logger.e( TAG, "Could not get font typeface " + font + " for view " + mContext.getResources().getResourceEntryName(mTitleView.getId()) + ":" + e.getMessage());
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
        
        setCustomFont(mFont);
    }
    
    /**
     * Reads the font related XML attributes
     */
    private void initStyling(AttributeSet attrs) {
        
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
        
        try {
            
            // Index 0 holds the title font name and index 1 the title size, the same layout the
            // other CustomPreference readers use.
            mFont = a.getString(0);
            mTitleFontSize = a.getFloat(1, DEFAULT_TITLE_FONT_SIZE);
            
        } finally {
            
            a.recycle();
        }
    }
}
