/*
 * Registers one instant-messaging preference under property 1 and changes how it is read.
 * getValues answers requests for that property itself and hands every other request to the base
 * class.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.AccountSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationKey;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;

public class SDIMSettingsStorage extends AccountSynchronizedConfiguration
{
	private static final SynchronizedConfigurationKey[] keys = new SynchronizedConfigurationKey[]
    {
		SynchronizedConfigurationKey.key("hidden_preference_announce_me", Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING, 0, 1)
    };
	
	public SDIMSettingsStorage(Z7DBSharedPreferences sharedPrefs)
	{
		super(sharedPrefs, keys, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
	}
	
	@Override
	public Z7SettingValue getValues(Z7Setting setting, short valueFlag)
	{
		// Announce-me is always reported as disabled
		if(setting.getContentId() == Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING && setting.getProperty() == 1){
			// Built fresh on each call around a false Boolean, so whatever the preference store
			// holds for this key is never returned; the caller's valueFlag is passed through
			// unchanged.
			return new Z7SettingValue(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING, 0, 1, Boolean.valueOf(false), valueFlag);
		}
		
		return super.getValues(setting, valueFlag);
	}
}
