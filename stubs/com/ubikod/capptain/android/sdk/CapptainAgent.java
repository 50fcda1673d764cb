// Stands in for the Capptain analytics SDK agent (not served here): records nothing, sends nothing.
package com.ubikod.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class CapptainAgent {

    private static final CapptainAgent sInstance = new CapptainAgent();

    public static CapptainAgent getInstance(Context context) {
        return sInstance;
    }

    public void startActivity(Activity activity, String activityName, Bundle extras) {
    }

    public void endActivity() {
    }

    public void sendEvent(String name, Bundle extras) {
    }
}
