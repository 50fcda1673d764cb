package com.zalbera.view;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.ActionBarContainer;
import com.pelvitec.uilib.R;

/**
 * Action bar over the Mycroft layout (abm__screen_actionbar), which holds the bar in a Sherlock
 * ActionBarContainer (abs__action_bar_container) beside an ActionBarContextView
 * (abs__action_context_bar). The bar lives inside the window content, so it overlays no Sherlock
 * content frame; the window's own Sherlock bar is hidden so only the Mycroft bar shows.
 */
public class ActionBarImpl extends com.actionbarsherlock.internal.app.ActionBarImpl {

    public ActionBarImpl(Activity activity, int features, ActionBar windowActionBar) {
        super(withSherlockIds(activity), features | (1 << Window.FEATURE_ACTION_BAR_OVERLAY));
        if (windowActionBar != null) {
            windowActionBar.hide();
        }
    }

    // The Sherlock bar and its container (which draws the bar's background around it) look the view up by
    // abs__action_bar; the Mycroft layout names it abm__action_bar.
    private static Activity withSherlockIds(Activity activity) {
        View bar = activity.getWindow().getDecorView().findViewById(R.id.abm__action_bar);
        if (bar != null) {
            bar.setId(R.id.abs__action_bar);
            ((ActionBarContainer) bar.getParent()).onFinishInflate();
        }
        return activity;
    }
}
