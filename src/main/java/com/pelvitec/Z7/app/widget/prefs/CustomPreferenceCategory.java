/*
 * A preference category header that applies a font named in XML to its title text each time the
 * header row is bound. The constructors read the font name from R.styleable.TextViewCustom in
 * initStyling. onBindView caches the title view and then calls setCustomFont, which needs that
 * cached view. Only the typeface changes; the text size stays as the layout sets it.
 */
package com.pelvitec.Z7.app.widget.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.FontFactory;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * CustomPreferenceCategory encapsulates functionality for 
 * PreferenceCategory text views font settings.
 */
public class CustomPreferenceCategory extends PreferenceCategory { 
    
    private final static String TAG = "CustomPreferenceCategory";
    
    private String mFont;
    
    /**
     * Null until onBindView runs, and setCustomFont depends on it being set.
     */
    private TextView mTitleView;
    
    private final Context mContext;
    
    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        
        mContext = context;
        
        initStyling(attrs);
    }
    
    
    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        
        super(context, attrs, defStyle);
        
        mContext = context;
        
        initStyling(attrs);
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
            
            // No setTextSize call here, so the header keeps the size its layout or theme gives it.
            mTitleView.setTypeface(typeface);
            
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
        
        // Runs on every bind, so the font is applied again to whatever title view the row is
        // given.
        setCustomFont(mFont);
    }
    
    /**
     * Reads the font related XML attributes
     */
    private void initStyling(AttributeSet attrs) {
        
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TextViewCustom);
        
        try {
            
            // Index 1 of R.styleable.TextViewCustom holds the font name here; getString returns
            // null when the attribute is not set.
            mFont = a.getString(1);
            
        } finally {
            
            a.recycle();
        }
    }
}
