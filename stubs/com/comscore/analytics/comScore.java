// Stands in for the comScore analytics SDK (not served here): records nothing, sends nothing.
package com.comscore.analytics;

import android.content.Context;

public class comScore {

    public static void setAppContext(Context context) {
    }

    public static void onEnterForeground() {
    }

    public static void onExitForeground() {
    }
}
