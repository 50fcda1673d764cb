/*
 * Layers one writable preference store over any number of default stores and answers reads by
 * combining them. The constructor puts the target at index 0 and the defaults after it, in the
 * order given. Typed getters go through getPreference, where the store nearest the target wins
 * unless some store marks its entry as forced. In that case the forced entry from the last store
 * that has one wins. Edits and change listeners go only to the target, so nothing here writes to
 * the defaults.
 */
package com.pelvitec.Z7.shared;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PreferenceStack implements Z7DBSharedPreferences
{
    /**
     * Index 0 is the target, and indices 1 to m_max hold the defaults in constructor order.
     */
    private final Z7DBSharedPreferences m_configurations[];
    /**
     * The number of defaults, which is also the highest index in m_configurations.
     */
    private final int m_max;
    private Z7DBSharedPreferences m_target;

    public PreferenceStack(Z7DBSharedPreferences target, Z7DBSharedPreferences... defaults)
    {
        m_target = target;
        m_max = defaults.length;
        m_configurations = new Z7DBSharedPreferences[m_max + 1];
        m_configurations[0] = target;
        System.arraycopy(defaults, 0, m_configurations, 1, m_max);
    }

    @Override
    public Z7DBPrefsEditor edit()
    {
        return m_target.edit();
    }

    @Override
    public Z7DBPreference getPreference(String key)
    {
        Z7DBPreference result = null;
        // Walk from the last default towards the target; a forced value wins immediately
        for (int i = m_max; i >= 0; i--)
        {
            Z7DBPreference preference = m_configurations[i].getPreference(key);
            if (preference != null)
            {
                result = preference;
                // Example: the target holds 5 unforced and the first default holds 7 forced. Index
                // 1 is read before index 0, so 7 is returned. If neither is forced, the later
                // target value overwrites result and 5 is returned.
                if (isForced(preference)) return result;
            }
        }
        return result;
    }

    private boolean isForced(Z7DBPreference preference)
    {
        // Bit 0 of flags marks a preference as forced; the other bits are ignored here.
        return (preference.flags & 1) == 1;
    }

    @Override
    public Map<String, Z7DBPreference> getAllPreferences()
    {
        HashMap<String, Z7DBPreference> values = new HashMap<String, Z7DBPreference>();
        // Walks from the target outwards, so the first layer holding a key keeps it. A forced
        // entry from a later layer replaces it, which gives the same precedence as getPreference.
        for (Z7DBSharedPreferences from : m_configurations)
        {
            for (Z7DBPreference pref : from.getAllPreferences().values())
            {
                if (values.containsKey(pref.key) && !isForced(pref)) continue;
                values.put(pref.key, pref);
            }
        }
        return values;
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
    public boolean contains(String key)
    {
        for (Z7DBSharedPreferences prefs : m_configurations)
        {
            // Returns true as soon as any layer holds the key; the order of the layers does not
            // matter here.
            if (prefs.contains(key)) return true;
        }
        return false;
    }

    @Override
    public int getInt(String key, int defValue)
    {
        Z7DBPreference retVal = getPreference(key);
        return retVal != null ? retVal.asInteger() : defValue;
    }

    @Override
    public long getLong(String key, long defValue)
    {
        Z7DBPreference retVal = getPreference(key);
        return retVal != null ? retVal.asLong() : defValue;
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        Z7DBPreference retVal = getPreference(key);
        return retVal != null ? retVal.asFloat() : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        Z7DBPreference retVal = getPreference(key);
        return retVal != null ? retVal.asBoolean() : defValue;
    }

    @Override
    public String getString(String key, String defValue)
    {
        Z7DBPreference retVal = getPreference(key);
        return retVal != null ? retVal.toString() : defValue;
    }

    @Override
    public Object getData(String key)
    {
        Z7DBPreference retVal = getPreference(key);
        return retVal == null ? null : retVal.value;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        Z7DBPreference retVal = null;
        if (contains(key))
        {
            retVal = getPreference(key);
            if (retVal == null) return defValues;
        }
        // If a value is found but is not a Set, asStringSet returns null, and that null is
        // returned instead of defValues.
        return retVal != null ? retVal.asStringSet() : defValues;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        m_target.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        m_target.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
