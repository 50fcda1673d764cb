/*
 * Forwards every broadcast it receives to GoogleAnalyticsService, keeping the action and extras,
 * by retargeting the same intent.
 */
package com.pelvitec.Z7.app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

public class GoogleAnalyticsReceiver extends BroadcastReceiver {
    private static final String TAG = "GoogleAnalyticsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Z7Logger.v(TAG, "onReceive: " + intent);
        // Making the intent explicit sends it straight to the service, and the unchanged action
        // still picks the event there.
        intent.setClass(context, GoogleAnalyticsService.class);
        context.startService(intent);
    }
}
