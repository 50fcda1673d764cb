/*
 * EditText that applies a FontFactory typeface named in its TextViewCustom styled attributes. It
 * remembers the last font name it was asked for so that name can be applied again. That stored
 * name, which restoreFont relies on, is set by every call to setCustomFont, including the one made
 * during inflation.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class MyCustomFontEditText extends EditText {
	
	private static final String TAG = "CustomFontEditText";
	private String mFont = null;

    public MyCustomFontEditText(Context context) {
        super(context);
    }

    public MyCustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public MyCustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustom);
        String customFont = a.getString(1);
        setCustomFont(context, customFont);
        a.recycle();
    }

    public boolean setCustomFont(Context context, String font) {
    	// Stored before the lookup, so a name that failed to load is still remembered and tried
    	// again by restoreFont.
    	mFont = font;
        Typeface typeface;
        try {
            typeface = FontFactory.getInstance().getFont(context, font);
        } catch (Exception e) {
        	Z7Logger.e(TAG, "Could not get font typeface: " + e.getMessage());
            return false;
        }
        setTypeface(typeface);
        return true;
    }
    
    /**
     * Does nothing if no font was ever requested, for example after the one-argument constructor,
     * which never calls setCustomFont.
     */
    public void restoreFont() {
        if (mFont != null) {
            setCustomFont(getContext(), mFont);
        }
    }
}
