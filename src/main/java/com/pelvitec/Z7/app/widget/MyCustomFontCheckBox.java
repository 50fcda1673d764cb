/*
 * CheckBox that, when built with XML attributes, takes a font name from the TextViewCustom styled
 * attributes and applies the matching FontFactory typeface. Unlike the button, it applies no theme
 * styling. The one-argument constructor leaves the default typeface.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class MyCustomFontCheckBox extends CheckBox {
	
	private static final String TAG = "CheckBoxCustom";

    public MyCustomFontCheckBox(Context context) {
        super(context);
    }

    public MyCustomFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public MyCustomFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustom);
        String customFont = a.getString(1);
        setCustomFont(context, customFont);
        // Recycled only after the font is applied. The result of setCustomFont is ignored, so a
        // failed lookup leaves just a log entry.
        a.recycle();
    }

    /**
     * Can also be called at runtime. On any exception it logs the error and returns false without
     * changing the typeface.
     */
    public boolean setCustomFont(Context context, String font) {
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
}
