package com.zalbera.view;

import android.app.Activity;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.pelvitec.uilib.R;

/**
 * Action bar over the Mycroft layout (abm__screen_actionbar); the window's own Sherlock bar is
 * hidden so only the Mycroft bar shows.
 */
public class ActionBarImpl extends com.actionbarsherlock.internal.app.ActionBarImpl {

    public ActionBarImpl(Activity activity, int features, ActionBar windowActionBar) {
        super(withSherlockIds(activity), features);
        if (windowActionBar != null) {
            windowActionBar.hide();
        }
    }

    // The Sherlock bar looks its view up by abs__action_bar; the Mycroft layout names it abm__action_bar.
    private static Activity withSherlockIds(Activity activity) {
        View bar = activity.getWindow().getDecorView().findViewById(R.id.abm__action_bar);
        if (bar != null) {
            bar.setId(R.id.abs__action_bar);
        }
        return activity;
    }
}
