/*
 * A named, typed setting key that parses raw values and moves them between Properties, shared
 * preferences and a preferences editor.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

import java.util.Properties;

public interface ConfigurationKey<T> {
    T parse(Object value);
    T getValueFromProperties(Properties properties, T defaultValue);
    T getDefaultFromSharedPreferences(Z7DBSharedPreferences preferences, T defaultValue);
    void setValueToPreferences(Z7DBPrefsEditor preferencesEditor, T value);
    String name();
}
