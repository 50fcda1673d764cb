package com.pelvitec.Z7.service.account;

import android.content.Context;

import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

/**
 * Hands out account ids from a counter kept in the engine's global preferences. Ids start at 1;
 * SystemDataCache.createAccount reuses free ids once the counter reaches 255, so ids fit a byte.
 */
public class AccountIdManager {

    private static final String KEY_NEXT_ACCOUNT_ID = "next_account_id";

    private final Context m_context;

    public AccountIdManager(Context context) {
        m_context = context;
    }

    public synchronized int getNextAccountId() {
        Z7DBSharedPreferences prefs = Z7EngineDBSharedPreferenceCache.getGlobalSharedPreferences(m_context);
        int id = prefs.getInt(KEY_NEXT_ACCOUNT_ID, 1);
        prefs.edit().putInt(KEY_NEXT_ACCOUNT_ID, Math.min(id + 1, 255)).commit();
        return id;
    }
}
