package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

import java.util.HashMap;

/**
 * Key-value store over Z7DBSharedPreferences. All values are copied into mValues once, at
 * construction, and every getter reads only that copy, so later changes made to the preferences
 * through other objects are not seen here. Writes go both to the copy and to a single editor taken
 * at construction.
 */
public class EasStorage {

    // Lightweight storage
    private Z7DBSharedPreferences mPreferences;
    private Z7DBPrefsEditor mEditor;
    HashMap<String, Object> mValues;

    public EasStorage(Z7DBSharedPreferences preferences) {
        mPreferences = preferences;
        // HashMap's copy constructor copies the entries, so local puts never change the map
        // returned by getAll.
        mValues = new HashMap<String, Object>(mPreferences.getAll());
        mEditor = mPreferences.edit();
    }

    public void save () {
    }

    /**
     * Returns the int value stored under the key.
     * @param key The key to look up.
     * @param defValue Value to return if key does not exist.
     * @return the key's value, or defValue if the key is not present.
     */
    public int getInt (String key, int defValue) {
        // The cast throws ClassCastException if the key holds another type. A missing key or a
        // null value returns defValue.
        Integer value = (Integer)mValues.get(key);
        return value != null ? value : defValue;
    }

    /**
     * Returns the long value stored under the key.
     * @param key The key to look up.
     * @param defValue Value to return if key does not exist.
     * @return the key's value, or defValue if the key is not present.
     */
    public long getLong (String key, long defValue) {
        // No widening: a value stored as Integer makes the cast to Long throw rather than return a
        // long.
        Long value = (Long)mValues.get(key);
        return value != null ? value : defValue;
    }

    /**
     * Returns the float value stored under the key.
     * @param key The key to look up.
     * @param defValue Value to return if key does not exist.
     * @return the key's value, or defValue if the key is not present.
     */
    public float getFloat (String key, float defValue) {
        Float value = (Float)mValues.get(key);
        return value != null ? value : defValue;
    }

    /**
     * Returns the boolean value stored under the key.
     * @param key The key to look up.
     * @param defValue Value to return if key does not exist.
     * @return the key's value, or defValue if the key is not present.
     */
    public boolean getBoolean (String key, boolean defValue) {
        Boolean value = (Boolean)mValues.get(key);
        return value != null ? value : defValue;
    }

    /**
     * Returns the String value stored under the key.
     * @param key The key to look up.
     * @param defValue Value to return if key does not exist.
     * @return the key's value, or defValue if the key is not present.
     */
    public String getString (String key, String defValue) {
        String value = (String)mValues.get(key);
        return value != null ? value : defValue;
    }

    public void putData (byte[] data) {

    }

    /**
     * Set an int value in the local cache and the preferences editor.
     * @param key The name of the preference to modify.
     * @param value The value to be stored under the name.
     */
    public void putInt (String key, int value) {
        // The cache is updated first, so a following getInt sees the new value from mValues,
        // independent of the editor.
        put(key, value);
        mEditor.putInt(key, value);
    }

    /**
     * Set a long value in the local cache and the preferences editor.
     * @param key The name of the preference to modify.
     * @param value The value to be stored under the name.
     */
    public void putLong (String key, long value) {
        put(key, value);
        mEditor.putLong(key, value);
    }

    /**
     * Set a float value in the local cache and the preferences editor.
     * @param key The name of the preference to modify.
     * @param value The value to be stored under the name.
     */
    public void putFloat (String key, float value) {
        put(key, value);
        mEditor.putFloat(key, value);
    }

    /**
     * Set a boolean value in the local cache and the preferences editor.
     * @param key The name of the preference to modify.
     * @param value The value to be stored under the name.
     */
    public void putBoolean (String key, boolean value) {
        put(key, value);
        mEditor.putBoolean(key, value);
    }

    /**
     * Set a String value in the local cache and the preferences editor.
     * @param key The name of the preference to modify.
     * @param value The value to be stored under the name.
     */
    public void putString (String key, String value) {
        put(key, value);
        mEditor.putString(key, value);
    }

    private void put (String key, Object value) {
        // Replaces any earlier value under the key, even one of another type; a later getter of
        // the old type then throws on its cast.
        mValues.put(key, value);
    }

}
