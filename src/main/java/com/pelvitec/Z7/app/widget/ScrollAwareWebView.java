package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells whether a horizontal fling can leave it: only when the page cannot scroll
 * further in that direction.
 */
public class ScrollAwareWebView extends WebView {

    public ScrollAwareWebView(Context context) {
        super(context);
    }

    public ScrollAwareWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollAwareWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDisplayZoomControls(boolean enabled) {
        getSettings().setDisplayZoomControls(enabled);
    }

    /** True if the page is at its left edge, so a fling to the right may leave it. */
    public boolean isMinFlingOK() {
        return !canScrollHorizontally(-1);
    }

    /** True if the page is at its right edge, so a fling to the left may leave it. */
    public boolean isMaxFlingOK() {
        return !canScrollHorizontally(1);
    }
}
