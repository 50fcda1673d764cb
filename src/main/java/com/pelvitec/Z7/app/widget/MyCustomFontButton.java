/*
 * Button that, when built with XML attributes, reads the TextViewCustom styled attributes, loads
 * the named typeface through FontFactory and by default passes itself to ThemeManager for button
 * styling. The one-argument constructor skips both steps, so a button created in code keeps the
 * default font and look until setCustomFont is called.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.ThemeManager;

public class MyCustomFontButton extends Button {
	
	private static final String TAG = "CustomFontButton";

    public MyCustomFontButton(Context context) {
        super(context);
    }

    public MyCustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public MyCustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustom);
        String customFont = a.getString(1);
        setCustomFont(context, customFont);
        // Defaults to true, so the theme styling is applied unless the attribute at index 3 is
        // explicitly false.
        boolean customColor = a.getBoolean(3, true);
        if (customColor) {
            setCustomColor(context);
        }
        a.recycle();
    }

    /**
     * If the lookup throws, this logs only the exception message and returns false, leaving the
     * current typeface in place.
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

    private void setCustomColor(Context context) {
        ThemeManager.setButtonStyle(context, this);
    }
}
