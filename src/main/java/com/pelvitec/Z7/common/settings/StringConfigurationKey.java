/*
 * ConfigurationKey for String values. Reads go straight to shared preferences or Properties with
 * no parsing, and writes go through putString; a null name makes reads give null and writes do
 * nothing.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

import java.util.Properties;

public class StringConfigurationKey implements ConfigurationKey<String> {

    private final String name;

    public StringConfigurationKey(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String getDefaultFromSharedPreferences(Z7DBSharedPreferences preferences, String defaultValue) {
        // A null name gives null; otherwise getString returns the default when the name is absent.
        String returnValue = null;
        if (name == null) {
            returnValue = null;
        } else {
            returnValue = preferences.getString(name, defaultValue);
        }

        return returnValue;
    }

    @Override
    public String getValueFromProperties(Properties properties, String defaultValue) {

        String result;

        // Properties returns defaultValue when the name is missing or maps to a value that is not
        // a String.
        result = properties.getProperty(name, defaultValue);

        return result;
    }

    @Override
    public String parse(Object value) {

        // Null stays null; anything else becomes its toString.
        return value == null ? null : value.toString();
    }

    @Override
    public void setValueToPreferences(Z7DBPrefsEditor preferencesEditor, String value) {
        if (name != null) {
            preferencesEditor.putString(name, value);
        }
    }
}
