/*
 * Binds a preference name to a Z7Setting identity (content ID, context, property) and converts
 * between stored preference entries and Z7SettingValue or Z7SettingLimits objects. Reads go
 * through Z7DBSharedPreferences, writes through Z7DBPrefsEditor, with value conversion in both
 * directions handled by ANSettingsHelper. A key built with a null name reports itself as
 * read-only.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.service.settings.ANSettingsHelper;
import com.pelvitec.Z7.shared.Z7DBPreference;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;

/* Class that implements a synchronized configuration key */
public class SynchronizedConfigurationKey
{
	static final String TAG = "SynchronizedConfigurationKey";
	private final String m_name;
	private final Z7Setting m_setting;
	
	/**
	 * Convenience factory that builds the Z7Setting triple and pairs it with the preference name.
	 */
	public static SynchronizedConfigurationKey key(String name, short contentID, int context, int property)
	{
		return new SynchronizedConfigurationKey(name, new Z7Setting(contentID, context, property));
	}
		
	public SynchronizedConfigurationKey(String name, Z7Setting setting)
	{
		m_name = name;
		m_setting = setting;
	}
	
	public boolean isReadOnly()
	{
		return (m_name == null);
	}
	
	public String name()
	{
		return m_name;
	}
	
	public Z7Setting getSetting()
	{
		return m_setting;
	}

	/**
	 * Returns null when the key has no name or no preference is stored under it; otherwise copies
	 * the stored low and high bounds under this key's setting identity.
	 */
	public Z7SettingLimits getLimits(Z7DBSharedPreferences preferences)
	{
		Z7SettingLimits strippedLimits=null;
		if (m_name != null)
		{
			Z7DBPreference preference = preferences.getPreference(m_name);
			if (preference != null)
			{
				strippedLimits = new Z7SettingLimits(m_setting.getContentId(), m_setting.getContext(), m_setting.getProperty(), preference.low, preference.high);
			}
		}
		return strippedLimits;
	}
	
	public Z7SettingValue getValue(Z7DBSharedPreferences preferences)
	{
		// Presence is checked before lookup, so a missing key fails here with the key name rather
		// than dereferencing a null preference below.
		if (!preferences.contains(m_name))
		{
			throw new RuntimeException("No value found for preference key " + m_name);
		}
		Z7DBPreference preference = preferences.getPreference(m_name);
		final Object value = ANSettingsHelper.createValueForZ7Settings(m_setting, m_name, preference.value);
		return new Z7SettingValue(m_setting.getContentId(), m_setting.getContext(), m_setting.getProperty(), value, preference.flags);
	}
	
	public void setLimits(Z7DBPrefsEditor editor, Z7SettingLimits limits)
	{
		// Both limits are cast to Integer, so limits holding any other type throw
		// ClassCastException here.
		editor.putZ7SettingLimits(m_name, (Integer)limits.getLowLimit(), (Integer)limits.getHighLimit());
	}
	
	public void setValue(Z7DBPrefsEditor editor, Z7SettingValue value)
	{
		// The value is converted to its database form before being written together with its
		// flags.
		final Object dbValue = ANSettingsHelper.createValueForPreferences(value, value.getValue());
		editor.putZ7SettingValue(m_name, dbValue, value.getFlags());
	}
}
