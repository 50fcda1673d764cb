/*
 * Returns one process-wide SecurityPolicy, the device admin version above API level Eclair MR1 and
 * the no-op one otherwise; only the first caller's context is used.
 */
package com.pelvitec.Z7.service.eas.policies;

import android.content.Context;
import android.os.Build;

public class SecurityPolicyFactory {
    
    private static SecurityPolicy sInstance;
    public static final boolean IS_RUNTIME_FROYO_OR_ABOVE = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1;
    
    public static SecurityPolicy getSecurityPolicy(Context context) {
        if (sInstance == null) {
            sInstance = IS_RUNTIME_FROYO_OR_ABOVE ? new FroyoSecurityPolicy(context)
                    : new UnderFroyoSecurityPolicy();
        }
        return sInstance;
    }
}
