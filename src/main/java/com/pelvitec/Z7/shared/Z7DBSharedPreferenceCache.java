package com.pelvitec.Z7.shared;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Preference stacks for the client side: UI over global, account over global, all over the
 * engine defaults. Each (account, category) store is created once and kept.
 */
public class Z7DBSharedPreferenceCache
{
    private static final int NO_ACCOUNT = 0;

    private static Map<Pair<Integer, String>, Z7DBSharedPreferences> sInstances = new HashMap<Pair<Integer, String>, Z7DBSharedPreferences>();

    private static synchronized Z7DBSharedPreferences getInstance(Context context, int accountId, String category)
    {
        final Pair<Integer, String> key = new Pair<Integer, String>(accountId, category);
        Z7DBSharedPreferences prefs = sInstances.get(key);
        if (prefs == null)
        {
            Z7DBSharedPreferencesImpl impl = new Z7DBSharedPreferencesImpl(context.getApplicationContext(),
                    Looper.getMainLooper(), category, accountId);
            impl.loadCache();
            prefs = impl;
            sInstances.put(key, prefs);
        }
        return prefs;
    }

    public static Z7DBSharedPreferences getGlobalSharedPreferences(Context context)
    {
        return new PreferenceStack(getInstance(context, NO_ACCOUNT, "Global"), EngineDefaultPreferences.get(context));
    }

    public static Z7DBSharedPreferences getAccountSharedPreferences(Context context, int accountId)
    {
        return new PreferenceStack(getInstance(context, accountId, "Account"), getInstance(context, NO_ACCOUNT, "Global"),
                EngineDefaultPreferences.get(context));
    }

    public static Z7DBSharedPreferences getUISharedPreferences(Context context)
    {
        return new PreferenceStack(getInstance(context, NO_ACCOUNT, "UIPrefs"), getInstance(context, NO_ACCOUNT, "Global"),
                EngineDefaultPreferences.get(context));
    }
}
