package com.pelvitec.Z7.shared;

import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;

import java.util.Arrays;

/**
 * Folder settings of an account type, keyed by the folder's special name. The setting
 * "[type.]folder_settings_view.&lt;name&gt;" holds '|'-separated flags (sync, visible, readonly) and
 * "[type.]folder_select_view.&lt;name&gt;" the flag selectable; the type-specific key wins. Without a
 * setting a folder is visible, selectable and changeable (FolderList enables its sync checkbox
 * when isReadOnly is true), but not synced.
 */
public class FilteredFolderSettings implements Z7FolderSettings
{
    private final String m_accountType;
    private final Configuration m_config;

    public FilteredFolderSettings(String accountType, Configuration config)
    {
        m_accountType = accountType;
        m_config = config;
    }

    private Boolean hasFlag(String base, String folder, String flag, boolean defaultValue)
    {
        String name = base + "." + folder;
        String value = (m_accountType != null && m_accountType.length() > 0)
                ? m_config.getValue(new StringConfigurationKey(m_accountType + "." + name), null) : null;
        if (value == null) value = m_config.getValue(new StringConfigurationKey(name), null);
        return value == null ? defaultValue : Arrays.asList(value.split("\\|")).contains(flag);
    }

    @Override
    public Boolean isSyncEnabled(String key)
    {
        return hasFlag(SETTING_BASE_NAME, key, "sync", false);
    }

    @Override
    public Boolean isVisible(String key)
    {
        return hasFlag(SETTING_BASE_NAME, key, "visible", true);
    }

    @Override
    public Boolean isReadOnly(String key)
    {
        return hasFlag(SETTING_BASE_NAME, key, "readonly", true);
    }

    @Override
    public Boolean isSelectable(String key)
    {
        return hasFlag(SELECT_VIEW_SETTING_BASE_NAME, key, "selectable", true);
    }
}
