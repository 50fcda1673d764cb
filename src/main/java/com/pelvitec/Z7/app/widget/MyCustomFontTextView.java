/*
 * TextView that, outside the layout editor, reads its TextViewCustom styled attributes once at
 * construction. From them it loads a FontFactory typeface and can force the shown text to upper or
 * lower case. All three constructors take the same initStyling path; the one-argument constructor
 * passes null attributes, so only the styled defaults are read. The font can be changed later
 * through setCustomFont, which returns false on failure.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class MyCustomFontTextView extends TextView {
	
    private final Context mContext;

    private static final String TAG = "TextViewCustom";

    public MyCustomFontTextView(Context context) {
        super(context);
        mContext = context;
        initStyling(null);
    }

    public MyCustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initStyling(attrs);
    }

    public MyCustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initStyling(attrs);
    }

    private void initStyling(AttributeSet attrs) {
    	if (!isInEditMode()) {	// Skip custom styling in the layout editor
    		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TextViewCustom);
    		// The finally block recycles the TypedArray even if font or case setup throws.
    		try {
    			setStyledCustomFont(a);
    			setStyledTextCase(a);
    		} finally {
    			a.recycle();
    		}
    	}
    }

    /**
     * On failure, this logs the font and the view's resource entry name (if it has an id), then returns false with
     * the typeface unchanged.
     */
    public boolean setCustomFont(String font) {
        try {
            Typeface typeface = FontFactory.getInstance().getFont(mContext, font);
            setTypeface(typeface);
            return true;
        } catch (Exception e) {
        	// Checking NO_ID first avoids asking Resources for the entry name of a view that has
        	// no id, which would throw again inside this catch block.
        	String viewName = this.getId() == View.NO_ID ? "(no id)" : mContext.getResources().getResourceEntryName(this.getId());
        	Z7Logger.e(TAG, "Could not get font typeface "+font+" for view "+viewName+":" + e.getMessage());
            return false;
        }
    }

    private void setStyledCustomFont(TypedArray a) {
        String customFont = a.getString(1);
        setCustomFont(customFont);
    }

    private void setStyledTextCase(TypedArray a) {
    	// A value of 1 selects upper case and 2 selects lower case. The -1 default, or any other
    	// value, leaves the transformation method unchanged.
    	switch (a.getInt(2, -1)) {
    	case 1:
    		setTransformationMethod(new ToUpperCase());
    		break;
    	case 2:
    		setTransformationMethod(new ToLowerCase());
    		break;
    	}
    }

    private static class ToUpperCase implements TransformationMethod {
		public CharSequence getTransformation(CharSequence source, View view) {
			// Converts using the default locale and returns a plain String, so any spans in the
			// source are dropped from the display.
			return source.toString().toUpperCase();
		}

		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
		}
    }
	
    private static class ToLowerCase implements TransformationMethod {
		public CharSequence getTransformation(CharSequence source, View view) {
			return source.toString().toLowerCase();
		}

		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
		}
    }
}
