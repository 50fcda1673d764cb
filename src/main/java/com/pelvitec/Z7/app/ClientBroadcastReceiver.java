/*
 * Receives broadcasts and passes the actions in a fixed set on to ClientBroadcastHandlerService,
 * so the work runs off the main thread. A policy-change broadcast instead opens
 * PolicyChangeActivity in a new task, and all other actions are ignored.
 */
package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.app.policies.PolicyChangeActivity;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashSet;
import java.util.Set;

public class ClientBroadcastReceiver extends BroadcastReceiver {

    static final String TAG = "ClientBroadcastReceiver";

    /** Set of events that need to be forwarded to the ClientBroadcastHandlerService */
    private static final Set<String> FORWARDED_EVENTS = new HashSet<String>();
    static {
        // The set is filled once when the class loads and is only read after that.
        FORWARDED_EVENTS.add("com.selnorel.Z7.BatteryEvent");
        FORWARDED_EVENTS.add("com.selnorel.Z7.QuietTimeChanged");

        // The same string as ConnectivityManager.CONNECTIVITY_ACTION, which the service matches.
        FORWARDED_EVENTS.add("android.net.conn.CONNECTIVITY_CHANGE");
        FORWARDED_EVENTS.add("android.intent.action.SERVICE_STATE");

        // The time, date and timezone actions, like QuietTimeChanged, have no branch of their own
        // in the service and so trigger the quiet-time recompute.
        FORWARDED_EVENTS.add(Intent.ACTION_TIME_CHANGED); // changing device time
        FORWARDED_EVENTS.add(Intent.ACTION_DATE_CHANGED);
        FORWARDED_EVENTS.add(Intent.ACTION_TIMEZONE_CHANGED);

        FORWARDED_EVENTS.add("com.selnorel.Z7.UPDATE_ACCOUNT_CONNECTIONS");

        // account events
        FORWARDED_EVENTS.add("com.selnorel.Z7.ACCOUNT_ADDED");
        FORWARDED_EVENTS.add("com.selnorel.Z7.ACCOUNT_REMOVED");
        FORWARDED_EVENTS.add("com.selnorel.Z7.ACCOUNT_INFO_UPDATED");
        FORWARDED_EVENTS.add("com.selnorel.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
        FORWARDED_EVENTS.add("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED");
    }

    /**
     * intercept certain events and send them to the ClientBroadcastHandlerService
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Z7Logger.v(TAG, "onReceive: " + intent);
        final String action = intent.getAction();
        if (FORWARDED_EVENTS.contains(action)) {
            // setClass turns the broadcast into an explicit intent for the service while keeping
            // its action and extras, which the service uses to choose a handler.
            intent.setClass(context, ClientBroadcastHandlerService.class);
            // The policy-change branch reuses the same intent, retargeted to the activity with
            // FLAG_ACTIVITY_NEW_TASK because a receiver has no activity context.
            context.startService(intent);
        } else if ("com.selnorel.Z7.POLICIES_CHANGED".equals(action)) {
            // The engine asks for the device password after a policy change.
            context.startActivity(intent.setClass(context, PolicyChangeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
