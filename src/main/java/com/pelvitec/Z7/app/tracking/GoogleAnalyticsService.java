/*
 * Turns forwarded broadcasts into Google Analytics hits on the IntentService worker thread.
 * onCreate starts a tracker session only when the tracking code resource is non-empty.
 * onHandleIntent maps an install referrer to a referrer value, and an account add or remove to the
 * account-count custom variable plus an event. It then dispatches only when that mapping
 * succeeded. onDestroy stops the session, so intents handled within one service lifetime share one
 * session.
 */
package com.pelvitec.Z7.app.tracking;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.shared.Z7Logger;

public class GoogleAnalyticsService extends IntentService {
    private static final String TAG = "GoogleAnalyticsService";

    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String ACTION_ACCOUNT_ADDED = "com.selnorel.Z7.ACCOUNT_ADDED";
    private static final String ACTION_ACCOUNT_REMOVED = "com.selnorel.Z7.ACCOUNT_REMOVED";
    private static final String ACCOUNT_MANAGEMENT = "accountManagement";
    private static final String ACCOUNT_ADDED = "accountAdded";
    private static final String ACCOUNT_REMOVED = "accountRemoved";
    private static final String TOTAL_ACCOUNTS = "totalAccounts";

    /**
     * Null when the tracking code resource is empty; onHandleIntent and onDestroy check it, so the
     * private helpers below assume it is set.
     */
    private GoogleAnalyticsTracker mTracker;

    public GoogleAnalyticsService() {
        super("GoogleAnalyticsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String trackingCode = getResources().getString(R.string.ganalytics_tracking_code);
        if (TextUtils.isEmpty(trackingCode)) {
            Z7Logger.w(TAG, "Google Analytics tracking code not defined!");
        }
        else {
            mTracker = GoogleAnalyticsTracker.getInstance();

            // start new session
            mTracker.startNewSession(trackingCode, getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTracker != null) {
            mTracker.stopSession();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The null check must come first because the helpers dereference mTracker; dispatch is
        // skipped whenever the handler returns false.
        if (mTracker != null && handleTrackingEvent(intent)) {
            mTracker.dispatch();
        }
    }

    /**
     * Returns true for either account action, the referrer result for an install referrer, and
     * false for any other action, including a null one.
     */
    private boolean handleTrackingEvent(Intent intent) {
        boolean success = true;

        String action = intent.getAction();
        if (ACTION_INSTALL_REFERRER.equals(action)) {
            success = trackReferrer(intent);
        }
        else if (ACTION_ACCOUNT_ADDED.equals(action)) {
            trackTotalAccounts();
            // track event
            trackEvent(ACCOUNT_MANAGEMENT, ACCOUNT_ADDED, "", 1);
        }
        else if (ACTION_ACCOUNT_REMOVED.equals(action)) {
            trackTotalAccounts();
            // track event
            trackEvent(ACCOUNT_MANAGEMENT, ACCOUNT_REMOVED, "", 1);
        }
        else {
            success = false;
        }

        return success;
    }

    private void trackTotalAccounts() {
        // Overwrites custom variable slot 1 with the account count read when the intent is
        // handled, e.g. "3" for three accounts.
        mTracker.setCustomVar(1, TOTAL_ACCOUNTS, String.valueOf(Utility.getEmailAccountCount(getApplicationContext())));
    }

    private boolean trackReferrer(Intent intent) {
        // Stays false for a missing or empty referrer extra, so nothing is dispatched in that
        // case.
        boolean success = false;

        // get referrer intent data and track it
        String referrer = intent.getStringExtra("referrer");

        Z7Logger.i(TAG, String.format("tracking referrer: %s", referrer));
        if (!TextUtils.isEmpty(referrer)) {
            success = mTracker.setReferrer(referrer);
        }

        return success;
    }

    private void trackEvent(String category, String action, String label, int value) {
        Z7Logger.i(TAG, String.format("tracking event: %s, %s, %s, %s", category, action, label, String.valueOf(value)));
        mTracker.trackEvent(category, action, label, value);
    }
}
