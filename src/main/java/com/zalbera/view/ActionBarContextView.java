package com.zalbera.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The action mode bar of the Mycroft action bar layout.
 */
public class ActionBarContextView extends com.actionbarsherlock.internal.widget.ActionBarContextView {
    public ActionBarContextView(Context context) {
        super(context);
    }

    public ActionBarContextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarContextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
