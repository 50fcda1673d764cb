package com.pelvitec.Z7.shared;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.common.content.Z7Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preferences of one category and account in the provider's dbprefs table
 * (dbprefs/&lt;account id&gt;/&lt;category&gt;[/&lt;key&gt;]). Values are read from a cache that
 * loadCache fills; commits and changes notified by the provider reload it and call the listeners
 * for every key whose preference changed.
 */
public class Z7DBSharedPreferencesImpl implements Z7DBSharedPreferences
{
    private static final String TAG = "Z7DBSharedPreferencesImpl";
    private static final String[] PROJECTION = { "key", "value", "type", "flags", "low", "high", "blob" };

    private final Context m_context;
    private final Handler m_handler;
    private final String m_category;
    private final int m_accountId;
    private final Map<String, Z7DBPreference> m_cache = new HashMap<String, Z7DBPreference>();
    private final Map<OnSharedPreferenceChangeListener, Boolean> m_listeners = new HashMap<OnSharedPreferenceChangeListener, Boolean>();
    private ContentObserver m_observer;

    public Z7DBSharedPreferencesImpl(Context context, Looper looper, String category, int accountId)
    {
        m_context = context;
        m_handler = new Handler(looper);
        m_category = category;
        m_accountId = accountId;
    }

    protected Uri getContentUri()
    {
        return Uri.withAppendedPath(Z7Content.AUTHORITY_URI, "dbprefs").buildUpon()
                  .appendPath(String.valueOf(m_accountId)).appendPath(m_category).build();
    }

    private Uri getKeyUri(String key)
    {
        return getContentUri().buildUpon().appendPath(key).build();
    }

    /**
     * Reads the category from the provider and notifies the listeners of the keys that changed.
     * The first call also starts observing the provider.
     */
    public void loadCache()
    {
        Map<String, Z7DBPreference> loaded = new HashMap<String, Z7DBPreference>();
        Cursor c = m_context.getContentResolver().query(getContentUri(), PROJECTION, null, null, null);
        if (c != null)
        {
            try
            {
                while (c.moveToNext())
                {
                    String key = c.getString(0);
                    int type = c.getInt(2);
                    Integer low = c.isNull(4) ? null : c.getInt(4);
                    Integer high = c.isNull(5) ? null : c.getInt(5);
                    try
                    {
                        loaded.put(key, type == 6
                                ? new Z7DBPreference(key, c.getBlob(6), type, c.getShort(3), low, high)
                                : Z7DBPreference.parse(key, c.getString(1), type, c.getShort(3), low, high));
                    }
                    catch (RuntimeException e)
                    {
                        Z7Logger.w(TAG, "Skipping preference " + key + " of " + m_category, e);
                    }
                }
            }
            finally
            {
                c.close();
            }
        }
        synchronized (this)
        {
            if (m_observer == null)
            {
                m_observer = new ContentObserver(m_handler)
                {
                    @Override
                    public void onChange(boolean selfChange)
                    {
                        loadCache();
                    }
                };
                m_context.getContentResolver().registerContentObserver(getContentUri(), true, m_observer);
            }
        }
        List<String> changed = new ArrayList<String>();
        synchronized (m_cache)
        {
            Set<String> keys = new HashSet<String>(m_cache.keySet());
            keys.addAll(loaded.keySet());
            for (String key : keys)
            {
                Z7DBPreference old = m_cache.get(key);
                if (old == null ? loaded.get(key) != null : !old.equals(loaded.get(key))) changed.add(key);
            }
            m_cache.clear();
            m_cache.putAll(loaded);
        }
        List<OnSharedPreferenceChangeListener> listeners;
        synchronized (m_listeners)
        {
            listeners = new ArrayList<OnSharedPreferenceChangeListener>(m_listeners.keySet());
        }
        for (String key : changed)
        {
            for (OnSharedPreferenceChangeListener listener : listeners)
            {
                listener.onSharedPreferenceChanged(this, key);
            }
        }
    }

    @Override
    public Z7DBPreference getPreference(String key)
    {
        synchronized (m_cache)
        {
            return m_cache.get(key);
        }
    }

    @Override
    public Map<String, Z7DBPreference> getAllPreferences()
    {
        synchronized (m_cache)
        {
            return new HashMap<String, Z7DBPreference>(m_cache);
        }
    }

    @Override
    public Map<String, Object> getAll()
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Z7DBPreference pref : getAllPreferences().values())
        {
            map.put(pref.key, pref.value);
        }
        return map;
    }

    @Override
    public Object getData(String key)
    {
        Z7DBPreference pref = getPreference(key);
        return pref == null ? null : pref.value;
    }

    @Override
    public boolean contains(String key)
    {
        return getPreference(key) != null;
    }

    @Override
    public String getString(String key, String defValue)
    {
        Z7DBPreference pref = getPreference(key);
        return pref != null && pref.value != null ? pref.toString() : defValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        Z7DBPreference pref = getPreference(key);
        Set<String> value = pref == null ? null : pref.asStringSet();
        return value != null ? value : defValues;
    }

    @Override
    public int getInt(String key, int defValue)
    {
        Z7DBPreference pref = getPreference(key);
        Integer value = pref == null ? null : pref.asInteger();
        return value != null ? value : defValue;
    }

    @Override
    public long getLong(String key, long defValue)
    {
        Z7DBPreference pref = getPreference(key);
        Long value = pref == null ? null : pref.asLong();
        return value != null ? value : defValue;
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        Z7DBPreference pref = getPreference(key);
        Float value = pref == null ? null : pref.asFloat();
        return value != null ? value : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        Z7DBPreference pref = getPreference(key);
        Boolean value = pref == null ? null : pref.asBoolean();
        return value != null ? value : defValue;
    }

    @Override
    public Z7DBPrefsEditor edit()
    {
        return new Editor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        synchronized (m_listeners)
        {
            m_listeners.put(listener, Boolean.TRUE);
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        synchronized (m_listeners)
        {
            m_listeners.remove(listener);
        }
    }

    /**
     * Collects the changes; commit writes them row by row (update, or insert when the key has no
     * row yet) and reloads the cache.
     */
    private class Editor implements Z7DBPrefsEditor
    {
        private final Map<String, ContentValues> m_values = new LinkedHashMap<String, ContentValues>();
        private final Set<String> m_removed = new HashSet<String>();
        private boolean m_clear;

        private ContentValues valuesOf(String key)
        {
            m_removed.remove(key);
            ContentValues cv = m_values.get(key);
            if (cv == null)
            {
                cv = new ContentValues();
                m_values.put(key, cv);
            }
            return cv;
        }

        private Z7DBPrefsEditor put(String key, Object value)
        {
            ContentValues cv = valuesOf(key);
            int type = value instanceof Integer ? 1 : value instanceof Long ? 2 : value instanceof Float ? 3
                    : value instanceof Boolean ? 4 : value instanceof byte[] ? 6 : 5;
            cv.put("type", type);
            if (type == 6)
            {
                cv.put("blob", (byte[]) value);
                cv.putNull("value");
            }
            else
            {
                cv.put("value", value == null ? null : value.toString());
            }
            return this;
        }

        @Override
        public Z7DBPrefsEditor putString(String key, String value)
        {
            return value == null ? remove(key) : put(key, value);
        }

        @Override
        public Z7DBPrefsEditor putStringSet(String key, Set<String> values)
        {
            throw new UnsupportedOperationException("dbprefs keep no string sets");
        }

        @Override
        public Z7DBPrefsEditor putInt(String key, int value)
        {
            return put(key, value);
        }

        @Override
        public Z7DBPrefsEditor putLong(String key, long value)
        {
            return put(key, value);
        }

        @Override
        public Z7DBPrefsEditor putFloat(String key, float value)
        {
            return put(key, value);
        }

        @Override
        public Z7DBPrefsEditor putBoolean(String key, boolean value)
        {
            return put(key, value);
        }

        @Override
        public Z7DBPrefsEditor putData(String key, Object value)
        {
            return put(key, value);
        }

        @Override
        public Z7DBPrefsEditor putZ7SettingValue(String key, Object value, short flags)
        {
            put(key, value);
            m_values.get(key).put("flags", flags);
            return this;
        }

        @Override
        public Z7DBPrefsEditor putZ7SettingLimits(String key, Integer low, Integer high)
        {
            ContentValues cv = valuesOf(key);
            cv.put("low", low);
            cv.put("high", high);
            return this;
        }

        @Override
        public Z7DBPrefsEditor remove(String key)
        {
            m_values.remove(key);
            m_removed.add(key);
            return this;
        }

        @Override
        public Z7DBPrefsEditor clear()
        {
            m_clear = true;
            return this;
        }

        @Override
        public boolean commit()
        {
            ContentResolver cr = m_context.getContentResolver();
            try
            {
                if (m_clear) cr.delete(getContentUri(), null, null);
                for (String key : m_removed)
                {
                    cr.delete(getKeyUri(key), null, null);
                }
                for (Map.Entry<String, ContentValues> entry : m_values.entrySet())
                {
                    Uri uri = getKeyUri(entry.getKey());
                    if (cr.update(uri, entry.getValue(), null, null) == 0 && cr.insert(uri, entry.getValue()) == null)
                    {
                        Z7Logger.e(TAG, "Could not store preference " + entry.getKey() + " of " + m_category);
                        return false;
                    }
                }
            }
            finally
            {
                loadCache();
            }
            return true;
        }

        @Override
        public void apply()
        {
            commit();
        }
    }
}
