/*
 * ConfigurationKey for Long values stored under one preference name. It reads from shared
 * preferences or Properties and writes through a preferences editor. A value stored as a string is
 * parsed, so both storage forms read back as a Long.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

import java.util.Properties;

public class LongConfigurationKey implements ConfigurationKey<Long> {

    private final String name;

    public LongConfigurationKey(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Long getDefaultFromSharedPreferences(Z7DBSharedPreferences preferences, Long defaultValue) {
        // A null name gives null; if getLong throws ClassCastException, the value is re-read as a
        // string and parsed, and a second failure keeps the default.
        if (name == null) {
            defaultValue = null;
        } else if (preferences.contains(name)) {
            try {
                defaultValue = preferences.getLong(name, 0);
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
    public Long getValueFromProperties(Properties properties, Long defaultValue) {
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
    public Long parse(Object value) {
        Long result;

        if (value instanceof Long) {
            result = (Long) value;
        } else {
            try {
                // Non-Long values go through their text, so an Integer 7 or the string "7" gives
                // 7L, and text such as "x" gives -1.
                result = Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                result = (long)-1;
            }
        }

        return result;
    }

    @Override
    public void setValueToPreferences(Z7DBPrefsEditor preferencesEditor, Long value) {
        if (name != null) {
            preferencesEditor.putLong(name, value);
        }
    }
}
