/*
 * A check box preference that applies fonts and sizes set in XML to its title and summary each
 * time its row is bound, and can show a sync progress animation in that row. The constructors
 * store the context and call initStyling, which reads the font names and sizes once. onBindView
 * then caches the title and summary views and calls the two font setters, which rely on those
 * cached views. The summary color and the animation flag are stored state that reaches the view on
 * the next bind; the start and stop methods also act at once when a ProgressAnimation is already
 * cached.
 */
package com.pelvitec.Z7.app.widget.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.app.widget.ProgressAnimation;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * CustomCheckBoxPreference encapsulates functionality for 
 * CheckBoxPreference text views font settings.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference { 
    
    private final static String TAG = "CustomCheckBoxPreference";
    
    /**
     * Used when the title size attribute (index 1) is absent; TextView.setTextSize with a plain
     * float treats the value as scaled pixels.
     */
    private final static float DEFAULT_TITLE_FONT_SIZE = 22;
            
    private final static float DEFAULT_SUMMARY_FONT_SIZE = 22;
    
    private String mTitleFont;
    
    private String mSummaryFont;
    
    private float mTitleFontSize;
    
    private float mSummaryFontSize;
    
    /**
     * Applied only on bind and only while mIsCustomTextColorDefined is true, so setting it does
     * not change an already bound summary until the next onBindView.
     */
    private int mSummaryTextColor;
    
    private boolean mIsCustomTextColorDefined = false;
    
    /**
     * Read in onBindView to decide whether to look up and start the row's ProgressAnimation; the
     * start and stop methods also write it, so a later rebind follows the last request.
     */
    private boolean mHasProgressAnimation = false;
    
    /**
     * Cached by onBindView and null until the row is first bound, so the font setters depend on a
     * bind having happened.
     */
    private TextView mTitleView;
    
    private TextView mSummaryView;
    
    private final Context mContext;
    
    /**
     * Set only in onBindView while the flag is true; while it is null, start and stop change only
     * the flag.
     */
    private ProgressAnimation mProgressAnimation;
    
    public CustomCheckBoxPreference(Context context) {
        
        super(context);
        
        mContext = context;
        
        initStyling(null);
    }

    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        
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
            
            // An exception from the lookup or from the view update lands in the catch below and
            // turns into a false result.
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
     * Sets custom summary font color
     * @param color
     */
    public void setCustomSummaryTextColor(int color){
        
        // Only stored here; the color reaches the summary view on the next onBindView.
        mIsCustomTextColorDefined = true;
        mSummaryTextColor = color;
    }
    
    /**
     * Resets custom summary text color to use default one from theme
     */
    public void resetCustomSummaryTextColor(){
        
        mIsCustomTextColorDefined = false;
    }
    
    /**
     * Sets whether the preference shows the sync progress animation when bound
     * @param hasProgressAnimation - true, if progress animation is required; false - otherwise
     */
    public void setHasProgressAnimation(boolean hasProgressAnimation){
        
        mHasProgressAnimation = hasProgressAnimation;
    }
    
    /**
     * Shows and starts the sync progress animation
     */
    public void startProgressAnimation(){
        
        // The flag is set first, so if no animation view is cached yet, the next onBindView starts
        // the animation.
        mHasProgressAnimation = true;
        
        if (mProgressAnimation != null){

            mProgressAnimation.setVisibility(View.VISIBLE);
            mProgressAnimation.startSyncAnimation();
        }
    }
    
    /**
     * Hides and stops the sync progress animation
     */
    public void stopProgressAnimation(){
        
        // Clearing the flag keeps a later rebind from starting the animation again.
        mHasProgressAnimation = false;
        
        if (mProgressAnimation != null){

            mProgressAnimation.setVisibility(View.GONE);
            mProgressAnimation.stopSyncAnimation();
        }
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
        
        // The animation view is looked up by R.id.sync_animation only when requested, so while the
        // flag is false the bound layout is never searched for it.
        if (mHasProgressAnimation){
            
            mProgressAnimation = (ProgressAnimation)view.findViewById(R.id.sync_animation);
            
            mProgressAnimation.setVisibility(View.VISIBLE);
            mProgressAnimation.startSyncAnimation();
        }
        
        setCustomTitleFont(mTitleFont);
        
        // The summary view is null-checked because the bound layout may lack android.R.id.summary;
        // the title view is used without a check.
        if (mSummaryView != null){
            
            setCustomSummaryFont(mSummaryFont);
            
            if (mIsCustomTextColorDefined){
             
                mSummaryView.setTextColor(mSummaryTextColor);
            }
        }
    }
    
    /**
     * Reads the font related XML attributes
     */
    private void initStyling(AttributeSet attrs) {
        
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
        
        try {
            
            // Indices of R.styleable.CustomPreference as read here: 0 is the title font, 1 the
            // title size, 2 the summary font and 3 the summary size; getString gives null for an
            // unset font.
            mTitleFont = a.getString(0);
            mSummaryFont = a.getString(2);
            mTitleFontSize = a.getFloat(1, DEFAULT_TITLE_FONT_SIZE);
            mSummaryFontSize = a.getFloat(3, DEFAULT_SUMMARY_FONT_SIZE);
            
        } finally {
            
            // Recycling in finally releases the TypedArray even if a read throws; it must not be
            // used afterwards.
            a.recycle();
        }
    }
}
