/*
 * ConfigurationKey for Integer values stored under one preference name. It reads from shared
 * preferences or Properties and writes through a preferences editor. A value stored as a string is
 * parsed, so both storage forms read back as an Integer.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

import java.util.Properties;

public class IntegerConfigurationKey implements ConfigurationKey<Integer> {

    private final String name;

    public IntegerConfigurationKey(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Integer getDefaultFromSharedPreferences(Z7DBSharedPreferences preferences, Integer defaultValue) {
        // If getInt throws ClassCastException, the value is read again as a string and parsed; if
        // that read fails too, the default is returned unchanged.
        if (name == null) {
            defaultValue = null;
        } else if (preferences.contains(name)) {
            try {
                defaultValue = preferences.getInt(name, 0);
            } catch (ClassCastException e) {
                try {
                    defaultValue = parse(preferences.getString(name, null));
                } catch (ClassCastException e1) {
                }
            }
        }

        return defaultValue;
    }

    @Override
    public Integer getValueFromProperties(Properties properties, Integer defaultValue) {
        try {
            String prop = properties.getProperty(name);
            if (prop != null) {
                defaultValue = parse(prop);
            }
        } catch (ClassCastException e) {
        }

        return defaultValue;
    }

    @Override
    public Integer parse(Object value) {
        Integer result;
        if (value instanceof Number) {
            result = (Integer) value;
        } else {
            try {
                // Text that is not an integer gives -1, so "12" gives 12 and "abc" gives -1, the
                // same result as a stored -1.
                result = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                result = -1;
            }
        }

        return result;
    }

    @Override
    public void setValueToPreferences(Z7DBPrefsEditor preferencesEditor, Integer value) {
        if (name != null) {
            preferencesEditor.putInt(name, value);
        }
    }
}
