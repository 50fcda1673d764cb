// Stands in for the Capptain SDK's CapptainAgentUtils (not served here): there is no Capptain process.
package com.ubikod.capptain.android.sdk;

import android.content.Context;

public class CapptainAgentUtils {

    public static boolean isInDedicatedCapptainProcess(Context context) {
        return false;
    }
}
