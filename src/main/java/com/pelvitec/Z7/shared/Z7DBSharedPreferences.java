package com.pelvitec.Z7.shared;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences over the provider's dbprefs table; each value keeps its type, flags and
 * limits in a Z7DBPreference.
 */
public interface Z7DBSharedPreferences extends SharedPreferences
{
    @Override
    public Z7DBPrefsEditor edit();

    public Z7DBPreference getPreference(String key);

    public Map<String, Z7DBPreference> getAllPreferences();

    public Object getData(String key);
}
