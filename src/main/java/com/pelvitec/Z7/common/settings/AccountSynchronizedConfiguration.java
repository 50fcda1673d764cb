/*
 * Serves a fixed array of SynchronizedConfigurationKey objects from one Z7DBSharedPreferences
 * store for one content id. Each key is indexed by its setting's property number; canHandle,
 * getLimits, getValues and hasValue look keys up there, and reads return null unless a preference
 * under the key's name exists. Writes go through editors from getEditor, which share the same
 * property map.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;

import java.util.HashMap;

public class AccountSynchronizedConfiguration implements SynchronizedConfiguration {

    static final String TAG = "AccountSynchronizedConfiguration";

    private HashMap<Integer, SynchronizedConfigurationKey> keyMappings = new HashMap<Integer, SynchronizedConfigurationKey>();

    private final Z7DBSharedPreferences m_preferences;
    private final SynchronizedConfigurationKey[] m_keys;
    private final int m_contentId;

    public AccountSynchronizedConfiguration(Z7DBSharedPreferences preferences, SynchronizedConfigurationKey[] keys,
            int contentId) {
        m_preferences = preferences;
        m_keys = keys;
        m_contentId = contentId;

        for (SynchronizedConfigurationKey key : m_keys) {
            // A later key with the same property replaces the earlier one in the map, while m_keys
            // keeps both, so getSynchronizedSettings can list settings the map no longer resolves.
            keyMappings.put(key.getSetting().getProperty(), key);
        }
    }

    @Override
    public boolean canHandle(Z7Setting setting) {
        // Handled only when the setting is non-null, has this content id and has a property that
        // one of the keys maps.
        if (setting == null || setting.getContentId() != m_contentId || !keyMappings.containsKey(setting.getProperty())) {
            return false;
        }

        return true;
    }

    @Override
    public SynchronizedConfigurationEditor getEditor() {
        // Each call opens a fresh preferences editor; nothing it sets is stored until persist is
        // called on that editor.
        return new SynchronizedConfigurationEditor(m_preferences.edit(), keyMappings);
    }

    @Override
    public Z7Setting[] getSynchronizedSettings() {
        Z7Setting[] settings = new Z7Setting[m_keys.length];
        for (int i = 0; i < m_keys.length; i++) {
            settings[i] = m_keys[i].getSetting();
        }

        return settings;
    }

    @Override
    public Z7SettingLimits getLimits(Z7Setting setting) {
        // Unlike canHandle, this lookup does not check the content id and expects a non-null
        // setting.
        SynchronizedConfigurationKey key = keyMappings.get(setting.getProperty());
        if (key != null && m_preferences.contains(key.name())) {
            return key.getLimits(m_preferences);
        }

        return null;
    }

    @Override
    public Z7SettingValue getValues(Z7Setting setting, short sourceId) {
        SynchronizedConfigurationKey key = keyMappings.get(setting.getProperty());
        if (key != null && m_preferences.contains(key.name())) {
            return key.getValue(m_preferences);
        }

        return null;
    }

    public boolean hasValue(Z7Setting setting) {
        SynchronizedConfigurationKey key = keyMappings.get(setting.getProperty());
        return key != null && m_preferences.contains(key.name());
    }
}
