// Stands in for the Google Analytics for Android v1 tracker (not served here): sends nothing, keeps a record of
// what the app tracked (getTracked) so that tests can read it.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    private final List<String> mTracked = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    private synchronized boolean track(String what) {
        mTracked.add(what);
        return true;
    }

    public synchronized List<String> getTracked() {
        return new ArrayList<String>(mTracked);
    }

    public void startNewSession(String accountId, Context context) {
        track("session " + accountId);
    }

    public void stopSession() {
        track("stop");
    }

    public boolean dispatch() {
        return track("dispatch");
    }

    public boolean setCustomVar(int index, String name, String value) {
        return track("var " + index + " " + name + "=" + value);
    }

    public boolean setReferrer(String referrer) {
        return track("referrer " + referrer);
    }

    public void trackEvent(String category, String action, String label, int value) {
        track("event " + category + "/" + action + "/" + label + "/" + value);
    }
}
