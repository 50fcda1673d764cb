/*
 * Retargets each accepted broadcast to SamsungLogService and starts the service with that same
 * intent.
 */
package com.pelvitec.Z7.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SamsungLogEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // isSupported() stays true until the service's first probe fails, so early events are
        // still forwarded.
        if(SamsungLogService.isSupported() && SamsungLogService.isIntentSupported(intent)) {
            //forward event to service
            intent.setClass(context, SamsungLogService.class);
            context.startService(intent);
        }
    }
}
