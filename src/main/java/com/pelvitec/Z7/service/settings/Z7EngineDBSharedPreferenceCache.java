/*
 * Keeps process-wide, lazily built preference stores and layers them into lookup stacks. Account
 * stores are cached under an (account id, category) pair and client stores under a client id. Each
 * store runs loadCache once, before it is put in its map. getAccountSharedPreferences stacks the
 * account, client and global stores over the engine defaults, and getClientSharedPreferences
 * stacks one client store over the defaults. The two static maps are shared by all callers and are
 * read and written only inside the synchronized getters.
 */
package com.pelvitec.Z7.service.settings;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.pelvitec.Z7.shared.EngineDefaultPreferences;
import com.pelvitec.Z7.shared.PreferenceStack;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7DBSharedPreferencesImpl;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/** Cache used for the preferences cache (composite-key). */
public class Z7EngineDBSharedPreferenceCache {

    static final String TAG = "Z7DBSharedPreferenceCache";

    public static final int NO_ACCOUNT = 0;

    /**
     * android.util.Pair compares both fields in equals and hashCode, so a freshly built key with
     * the same id and category finds the existing entry. Nothing in this class removes entries.
     */
    private static Map< Pair<Integer, String>, Z7DBSharedPreferences> sDbSharedPreferencesInstances = new HashMap<Pair<Integer, String>, Z7DBSharedPreferences>();
    private static Map< Integer, Z7DBSharedPreferences> sDbClientSharedPreferencesInstances = new HashMap<Integer, Z7DBSharedPreferences>();

    /**
     * Get the Preferences of a specific account (Account, Client, Global, Default)
     */
    public static Z7DBSharedPreferences getAccountSharedPreferences(Context context, int accountId, int clientId) {
        // Zero is rejected along with negative ids because id 0 (NO_ACCOUNT) is used for the
        // account-less "Global" store two lines below.
        if (accountId <= 0) {
            throw new InvalidParameterException("Bad account ID for preferences: " + accountId);
        }
        final Z7DBSharedPreferences accountPrefs = getDBPrefencesInstance(context, accountId, "Account");
        final Z7DBSharedPreferences clientPrefs = getClientSharedPreferences(context, clientId);
        final Z7DBSharedPreferences globalPrefs = getDBPrefencesInstance(context, NO_ACCOUNT, "Global");
        // The layers are passed in the order account, client, global, engine defaults. A new stack
        // object is built on every call, but the layers come from the caches.
        return new PreferenceStack(accountPrefs, clientPrefs, globalPrefs, EngineDefaultPreferences.get(context));
    }

    /**
     * Get a preference by accountID and category.
     */
    public static synchronized Z7DBSharedPreferences getDBPrefencesInstance(
            Context context, int accountId, String category) {
        final Pair<Integer, String> instanceCacheKey = new Pair<Integer, String>(accountId, category);
        Z7DBSharedPreferences dbPrefsInstance = sDbSharedPreferencesInstances.get(instanceCacheKey);
        if (dbPrefsInstance == null) {
            Z7DBSharedPreferencesImpl dbSharedPreferencesImpl =
                    new Z7DBSharedPreferencesImpl(context.getApplicationContext(),
                    Looper.getMainLooper(), category, accountId);
            // The store is loaded before it goes into the map. Because the method is synchronized,
            // no other caller can get an instance whose cache is not yet loaded.
            dbSharedPreferencesImpl.loadCache();
            dbPrefsInstance = dbSharedPreferencesImpl;
            sDbSharedPreferencesInstances.put(instanceCacheKey, dbPrefsInstance);
        }
        return dbPrefsInstance;
    }


    /**
     * Get a preference by clientID, backed by the engine defaults.
     */
    public static synchronized Z7DBSharedPreferences getClientSharedPreferences(Context context, int clientId) {

        Z7DBSharedPreferences clientPrefs = sDbClientSharedPreferencesInstances.get(clientId);

        if (clientPrefs == null) {
            Z7EngineDbSharedPreferences dbSharedPreferencesImpl =
                    new Z7EngineDbSharedPreferences(context, clientId);
            dbSharedPreferencesImpl.loadCache();
            clientPrefs = dbSharedPreferencesImpl;
            sDbClientSharedPreferencesInstances.put(clientId, clientPrefs);
        }
        // Only the client store is cached. Each call wraps it in a new stack, so two calls for the
        // same client return different objects over the same store.
        return new PreferenceStack (clientPrefs, EngineDefaultPreferences.get(context));
    }

    /**
     * Get the global preferences
     */
    public static Z7DBSharedPreferences getGlobalSharedPreferences(Context context) {
        // This is the client-0 store, keyed in the client map. It is a separate instance from the
        // (0, "Global") entry that getDBPrefencesInstance builds, because its URI also carries
        // client_id=0.
        return getClientSharedPreferences(context, 0);
    }

}
