package com.pelvitec.Z7.shared;

import android.content.SharedPreferences;

import java.util.Set;

public interface Z7DBPrefsEditor extends SharedPreferences.Editor
{
    @Override
    public Z7DBPrefsEditor putString(String key, String value);

    @Override
    public Z7DBPrefsEditor putStringSet(String key, Set<String> values);

    @Override
    public Z7DBPrefsEditor putInt(String key, int value);

    @Override
    public Z7DBPrefsEditor putLong(String key, long value);

    @Override
    public Z7DBPrefsEditor putFloat(String key, float value);

    @Override
    public Z7DBPrefsEditor putBoolean(String key, boolean value);

    @Override
    public Z7DBPrefsEditor remove(String key);

    @Override
    public Z7DBPrefsEditor clear();

    /** Stores a value of any preference type; a byte[] goes to the blob column. */
    public Z7DBPrefsEditor putData(String key, Object value);

    /** Stores a setting value (Integer, Long, Float, Boolean, String or byte[]) with its flags. */
    public Z7DBPrefsEditor putZ7SettingValue(String key, Object value, short flags);

    public Z7DBPrefsEditor putZ7SettingLimits(String key, Integer low, Integer high);
}
