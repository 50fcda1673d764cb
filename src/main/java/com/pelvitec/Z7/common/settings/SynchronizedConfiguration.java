/*
 * Contract for a settings source that says which synchronised settings it handles, lists them,
 * returns values and limits, and gives an editor.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;

public interface SynchronizedConfiguration {
    boolean canHandle(Z7Setting setting);
    SynchronizedConfigurationEditor getEditor();
    Z7Setting[] getSynchronizedSettings();
    Z7SettingLimits getLimits(Z7Setting setting);
    Z7SettingValue getValues(Z7Setting setting, short sourceId);
}
