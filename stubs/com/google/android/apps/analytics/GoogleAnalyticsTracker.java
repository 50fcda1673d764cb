// Stands in for the Google Analytics for Android v1 tracker (not served here): records nothing, sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public void startNewSession(String accountId, Context context) {
    }

    public void stopSession() {
    }

    public boolean dispatch() {
        return false;
    }

    public boolean setCustomVar(int index, String name, String value) {
        return true;
    }

    public boolean setReferrer(String referrer) {
        return true;
    }

    public void trackEvent(String category, String action, String label, int value) {
    }
}
