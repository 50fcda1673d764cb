package com.zalbera.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The Mycroft action bar view placed by layout abm__screen_actionbar.
 */
public class ActionBarView extends com.actionbarsherlock.internal.widget.ActionBarView {
    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
