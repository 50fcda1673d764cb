/*
 * Configuration backed by one Z7DBSharedPreferences store, leaving type conversion and storage
 * format to each ConfigurationKey.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

public class SharedPreferencesConfiguration implements Configuration {

    public static final String TAG = "SharedPreferencesConfiguration";

    private final Z7DBSharedPreferences preferences;

    public SharedPreferencesConfiguration(Z7DBSharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public <T> T getValue(ConfigurationKey<T> key, T defaultValue) {

        T returnValue = defaultValue;

        String keyString = key.name();
        // An absent name returns the default without asking the key.
        if (preferences.contains(keyString)) {
            returnValue = key.getDefaultFromSharedPreferences(preferences, defaultValue);
        }

        // A key read can give null, for example when the stored string is null, and the caller's
        // default then applies.
        if (returnValue == null) {
            returnValue = defaultValue;
        }
        return returnValue;
    }

    @Override
    public <T> boolean setValue(ConfigurationKey<T> key, T newValue) {
        boolean result = false;
        // Compares with the current value and writes and commits only on a change, returning true
        // then; setting "a" when "a" is stored returns false with no commit, as does setting null
        // when nothing is stored.
        T oldValue = getValue(key, null);
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
            Z7DBPrefsEditor editor = preferences.edit();
            key.setValueToPreferences(editor, newValue);
            editor.commit();
            result = true;
        }
        return result;
    }
}
