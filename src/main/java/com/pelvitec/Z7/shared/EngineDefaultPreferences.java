package com.pelvitec.Z7.shared;

import android.content.Context;
import android.os.Looper;

/**
 * The engine defaults: the "Defaults" category of dbprefs, which the provider fills from
 * assets/defaults.xml. One read-only layer shared by every preference stack.
 */
public class EngineDefaultPreferences
{
    private static Z7DBSharedPreferencesImpl sDefaults;

    public static synchronized Z7DBSharedPreferences get(Context context)
    {
        if (sDefaults == null)
        {
            sDefaults = new Z7DBSharedPreferencesImpl(context.getApplicationContext(), Looper.getMainLooper(), "Defaults", 0);
            sDefaults.loadCache();
        }
        return sDefaults;
    }
}
