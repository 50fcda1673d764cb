package com.pelvitec.Z7.service.settings;

import com.pelvitec.setting.Z7Setting;

/**
 * Called during commit, once per changed entry, before the editor persists. oldSetting may be null
 * when nothing was stored before.
 */
public interface SDSettingChangeListener
{
	/** Notify listeners that the setting has been persisted to store.
	 * @param oldSetting The previous setting
	 * @param newSetting The setting that was changed
	 */
	public void settingChanged(Z7Setting oldSetting, Z7Setting newSetting);
}
