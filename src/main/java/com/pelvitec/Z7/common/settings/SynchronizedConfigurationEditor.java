/*
 * Applies incoming setting values and limits to one preferences editor, routing each by property
 * number through the key map shared with its configuration. Changes stay in the editor until
 * persist commits them, so callers set values and limits first and call persist last.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;

import java.util.HashMap;

public class SynchronizedConfigurationEditor {

    private static final String TAKI = "SynchronizedConfigurationEditor";

    private final Z7DBPrefsEditor m_editor;
    private final HashMap<Integer, SynchronizedConfigurationKey> m_keyMappings;

    public SynchronizedConfigurationEditor(Z7DBPrefsEditor editor,
            HashMap<Integer, SynchronizedConfigurationKey> keyMappings) {
        m_editor = editor;
        m_keyMappings = keyMappings;
    }

    /**
     * Commits everything setValue and setLimits buffered in this editor, in one step.
     */
    public void persist() {
        Z7Logger.d(TAKI, "persist settings");
        m_editor.commit();
    }

    public void setValue(Z7SettingValue value) {
        SynchronizedConfigurationKey key = m_keyMappings.get(value.getProperty());
        // Unknown or read-only properties are logged as warnings and skipped rather than thrown,
        // so one bad value does not stop the others in a batch.
        if (key == null || key.isReadOnly()) {
            Z7Logger.w(TAKI, "unsupported or read-only property " + value.getProperty() + ": " + value.getValueString());
        } else {
            key.setValue(m_editor, value);
        }
    }

    public void setLimits(Z7SettingLimits limits) {
        SynchronizedConfigurationKey key = m_keyMappings.get(limits.getProperty());
        // Limits follow the same rule as values: unknown or read-only properties are only logged.
        if (key == null || key.isReadOnly()) {
            Z7Logger.w(TAKI, "unsupported property limit " + limits.getProperty());
        } else {
            key.setLimits(m_editor, limits);
        }
    }

}
