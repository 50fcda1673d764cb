/*
 * Passes boot, package-added and package-removed broadcasts on to the service as a start request.
 * After a boot it also launches the ping central service when Ping IM is provisioned.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;

/**
 * Forwards boot and package broadcasts to {@link com.pelvitec.Z7.service.Z7Service}.
 */
public class Z7BroadcastReceiver extends BroadcastReceiver {

    static final String TAG = "Z7BroadcastReceiver";

    /**
     * Only these three actions are forwarded, and all other broadcasts are ignored.
     */
    String actionsToPropagate[] = {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED
            };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        for (String action2propagate : actionsToPropagate) {
            if (action.equals(action2propagate)) {
                // The action strings are distinct, so a matching broadcast starts the service
                // exactly once.
                Intent sendIntent = new Intent("com.selnorel.Z7.service.BROADCAST");
                // The received intent travels whole as an extra, so the service keeps its action,
                // data and extras.
                sendIntent.putExtra("original_intent", intent);
                context.startService(sendIntent);
                // on boot, launch the ping central service if Ping IM is provisioned
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    if(PingServiceCommons.isPingIMProvisioned(context)) {
                        PingServiceCommons.launchPingCentralService(context);
                    }
                }
            }
        }
    }
}
