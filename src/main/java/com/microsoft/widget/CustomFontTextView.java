/*
 * Sets a custom typeface on a text view. Each constructor keeps the context and, outside the
 * layout editor, reads a font name from the first attribute of the TextViewCustom styleable and
 * passes it to setCustomFont, which resolves it through the font factory singleton. A failed
 * lookup is logged and returned as false instead of being thrown.
 */
package com.microsoft.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.microsoft.live.R;

public class CustomFontTextView extends TextView {
    
    private static final String TAG = "CustomFontTextView";
    private final Context mContext;
    
    public CustomFontTextView(final Context context) {
        super(context);
        mContext = context;
        initStyling(null);
    }
    
    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initStyling(attrs);
    }
    
    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initStyling(attrs);
    }
    
    private void initStyling(final AttributeSet attrs) {
        // In the layout editor preview styling is skipped, so the view shows its default typeface
        // there.
        if (!isInEditMode()) {
            final TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.TextViewCustom);
            try {
                setStyledCustomFont(ta);
            }
            finally {
                // Recycled in finally so the TypedArray is released even when font setup throws.
                ta.recycle();
            }
            
        }
    }
    
    /**
     * Sets the TextView font to font file with specified font name.
     * 
     * @param customFont name of the font
     * @return true if succeeded to set font or false if error happened.
     */
    public boolean setCustomFont(final String customFont) {
        boolean result = true;
        try {
            final Typeface font = FontFactory.getInstance().getFont(mContext, customFont);
            setTypeface(font);
        }
        catch (final Exception ex) {
            result = false;
            Log.e(TAG, "Live sdk: Could not get font typeface " + customFont
                    + " for view "
                    + (getId() == NO_ID ? "(no id)" : mContext.getResources().getResourceEntryName(getId()))
                    + ":" + ex.getMessage());
        }
        return result;
    }
    
    private void setStyledCustomFont(final TypedArray types) {
        final String customFont = types.getString(0);
        setCustomFont(customFont);
    }
}
