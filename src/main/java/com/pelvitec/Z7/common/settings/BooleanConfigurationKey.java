/*
 * ConfigurationKey for Boolean values stored under one preference name. Reads come from shared
 * preferences or Properties, with text turned into a Boolean by parse, and writes go to a
 * preferences editor. A null name makes the preference read return null and makes writes do
 * nothing.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

import java.util.Properties;

public class BooleanConfigurationKey implements ConfigurationKey<Boolean> {

    private String name;

    public BooleanConfigurationKey(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Boolean getDefaultFromSharedPreferences(Z7DBSharedPreferences preferences, Boolean defaultValue) {
        // A null name gives null whatever the default; a name absent from the store keeps the
        // caller's default.
        if (name == null) {
            defaultValue = null;
        } else if (preferences.contains(name)) {
            defaultValue = preferences.getBoolean(name, false);
        }

        return defaultValue;
    }

    @Override
    public Boolean getValueFromProperties(Properties properties, Boolean defaultValue) {
        try {
            // A missing property keeps the default; a present one is parsed.
            String prop = properties.getProperty(name);
            if (prop != null) {
                defaultValue = parse(prop);
            }
        } catch (ClassCastException e) {
        }

        return defaultValue;
    }

    @Override
    public Boolean parse(Object value) {
        // Accepts a Boolean, the exact lowercase strings "true" and "false", or an integer string
        // where any value above 0 is true: "2" gives true, "0" and "-1" give false, and "TRUE" or
        // "yes" give false after the NumberFormatException; a null value throws
        // NullPointerException.
        Boolean result;
        if (value instanceof Boolean) {
            result = (Boolean) value;
        } else {
            String stringValue = value.toString();
            if ("true".equals(stringValue)) {
                result = true;
            } else if ("false".equals(stringValue)) {
                result = false;
            } else {
                try {
                    result = Integer.parseInt(stringValue) > 0;
                } catch (NumberFormatException e) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public void setValueToPreferences(Z7DBPrefsEditor preferencesEditor, Boolean value) {
        if (name() != null) {
            preferencesEditor.putBoolean(name, value);
        }
    }
}
